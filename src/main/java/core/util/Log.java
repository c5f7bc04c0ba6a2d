/*
 * Prints info messages to standard output, optionally prefixed with a tag and a colon, and error
 * messages to standard error.
 */
package core.util;

public class Log {

    public static void i(String msg) {
        System.out.println(msg);
    }

    public static void i(String tag, String msg) {
        System.out.println(tag + ": " + msg);
    }

    public static void e(String msg) {
        System.err.println(msg);
    }
}
