/*
 * Scans the string once from left to right. It replaces each valid backslash-u escape with its
 * character and copies every other escape sequence, and all other text, unchanged.
 */
package com.galronor.treadmill.race.OkHttp;

/**
 * 把服务器回复中的 unicode 转义(反斜杠 u 加 4 位十六进制)还原成文字
 */
public class UtfUnicodeUtil {

    public static String unicodeToUtf8(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        int i = 0;
        while (i < str.length()) {
            char c = str.charAt(i);
            if (c == '\\' && i + 1 < str.length()) {
                // If the backslash is not followed by u, or fewer than four hex digits follow,
                // code is -1 and the keep branch runs.
                int code = str.charAt(i + 1) == 'u' ? hex4(str, i + 2) : -1;
                // 引号、反斜杠和控制字符保持转义，结果仍是合法的 JSON
                if (code >= 0x20 && code != '"' && code != '\\') {
                    sb.append((char) code);
                    // Skips the backslash, the u and four hex digits. For example, backslash u
                    // 0041 becomes A.
                    i += 6;
                } else {
                    // 其他转义原样保留，不拆开
                    sb.append(c).append(str.charAt(i + 1));
                    // Both characters are copied together, so an escaped backslash stays paired
                    // and its second backslash does not start a new escape.
                    i += 2;
                }
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * start 起 4 位十六进制的值，不是时返回 -1
     */
    private static int hex4(String str, int start) {
        if (start + 4 > str.length()) {
            return -1;
        }
        int value = 0;
        for (int i = start; i < start + 4; i++) {
            int d = Character.digit(str.charAt(i), 16);
            if (d < 0) {
                return -1;
            }
            // Example: 00e9 gives ((0*16+0)*16+14)*16+9 = 233.
            value = value * 16 + d;
        }
        return value;
    }
}
