/*
 * Formats serial bytes as upper-case hex text: one byte becomes two digits, and a byte range
 * becomes space-separated pairs.
 */
package com.galronor.treadmill.util;

/**
 * 串口数据的十六进制显示.
 */
public class SerialStringUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    // 一个字节 -> 两位十六进制, 如 0x0A -> "0A"
    public static String toHexString(byte b) {
        // Masking after the shift removes the sign extension of negative bytes: (byte) 0xF3 is
        // -13, -13 >> 4 is -1, and -1 & 0x0F is 15, which gives "F3".
        return new String(new char[]{HEX[(b >> 4) & 0x0F], HEX[b & 0x0F]});
    }

    // 前 len 个字节
    public static String byteArrayToHexString(byte[] data, int len) {
        // With len 0, end is -1, so the loop never runs and "" comes back.
        return byteArrayToHexString(data, 0, len - 1);
    }

    // data[start..end] (含 end) -> "12 34 AB"
    public static String byteArrayToHexString(byte[] data, int start, int end) {
        StringBuilder sb = new StringBuilder();
        // An end past the array stops at the last byte instead of throwing.
        for (int i = start; i <= end && i < data.length; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(toHexString(data[i]));
        }
        return sb.toString();
    }
}
