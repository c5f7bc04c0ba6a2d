/*
 * Makes sure a file and its parent directories exist, logs each creation to standard output, and
 * returns absolute paths.
 */
package core.util;

import java.io.File;

public class FileUtil {

    public static String createFile(File file) {
        // 创建或者打开文件
        try {
            if (!file.exists()) {
                // A relative name with no parent, such as "a.txt", falls to the else branch. That
                // branch resolves the parent from the absolute path, so createDir still gets a
                // real directory.
                if (file.getParentFile() != null) {
                    createDir(file.getParentFile().getAbsolutePath());
                    System.out.println("创建文件:" + file.getAbsolutePath());
                }else{
                    createDir(file.getAbsoluteFile().getParent());
                    System.out.println("创建文件:" + file.getAbsolutePath());
                }
                // 首先要创建目录，不然会抛FileNotFoundException
                if (file.getAbsoluteFile().getParentFile().exists()) {
                    // 再创建文件
                    file.createNewFile();
                }
            }
        } catch (Exception e) {
            // Failures are printed and swallowed; the absolute path is returned whether or not the
            // file was created.
            e.printStackTrace();
        }
        return file.getAbsolutePath();

    }

    public static String createDir(String dirName) {
        // 创建目录
        File file = new File(dirName);
        if (!file.exists()) {
            System.out.println("创建文件夹:" + file.getAbsolutePath());
            // The boolean from mkdirs is ignored, and dirName is returned as passed, not made
            // absolute.
            file.mkdirs();
        }
        return dirName;
    }
}
