/*
 * Static helpers that join byte arrays, parse binary or hex text into bytes, and convert
 * big-endian between ints, shortest byte arrays and unsigned number strings.
 */
package core.util;

import java.math.BigInteger;

public class ByteUtil {

    // 合并两个数组，null按空数组处理
    public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
        if (bt1 == null) {
            bt1 = new byte[0];
        }
        if (bt2 == null) {
            bt2 = new byte[0];
        }
        byte[] result = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, result, 0, bt1.length);
        System.arraycopy(bt2, 0, result, bt1.length, bt2.length);
        return result;
    }

    // 每8位二进制字符转为一个字节，高位在前
    public static byte[] binaryString2bytes(String str) {
        // Rounds up to whole bytes and reads a short last group as its own value, so "1111111110"
        // gives 0xFF then 0x02.
        byte[] result = new byte[(str.length() + 7) / 8];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(str.substring(i * 8, Math.min(i * 8 + 8, str.length())), 2);
        }
        return result;
    }

    // 每2位十六进制字符转为一个字节
    public static byte[] hexStr2bytes(String str) {
        byte[] result = new byte[str.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    // 大端，无符号
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Masking stops negative bytes from sign-extending, so {0x01, 0xFF} gives 511; past
            // four bytes, the earliest bytes are shifted out.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    // 4个字节，大端
    public static byte[] int2ByteArray(int i) {
        return new byte[]{(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i};
    }

    // 能容纳该值的最少字节数，至少1个字节
    public static byte[] int2ByteArrayAuto(int i) {
        byte[] bytes = int2ByteArray(i);
        int start = 0;
        // Stops at the last byte, so 0 gives {0} and 300 gives {0x01, 0x2C}; negative values keep
        // all four bytes because their top byte is never zero.
        while (start < bytes.length - 1 && bytes[start] == 0) {
            start++;
        }
        byte[] result = new byte[bytes.length - start];
        System.arraycopy(bytes, start, result, 0, result.length);
        return result;
    }

    // 字节数组作为一个无符号数，转为指定进制的字符串
    public static String byte2String(byte[] bytes, int radix) {
        // Signum 1 reads the bytes as unsigned, so {0xFF} in radix 16 gives "ff" rather than a
        // negative number.
        return new BigInteger(1, bytes).toString(radix);
    }
}
