/*
 * Computes MD5 digests of strings and files as lowercase hex, and makes a random six-digit number
 * string; a new MessageDigest is made per call, so calls share no state.
 */
package com.galronor.treadmill.manager;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * MD5 工具：文件和字符串的 MD5（32 位小写十六进制）。
 */
public class Md5Manager {
    private static final String TAG = "Md5Manager";

    // 随机数，用在请求的 auth_key 中
    public static String anyNumber() {
        // nextInt(900000) gives 0..899999, so the result is always 100000..999999, six digits.
        return String.valueOf(100000 + new Random().nextInt(900000));
    }

    // 字符串的 MD5
    public static String UrlToMD5(String text) {
        MessageDigest md = newDigest();
        // The text is hashed as UTF-8 bytes; a null text throws.
        return toHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    // 文件的 MD5，读取失败返回 ""
    public static String fileToMD5(String path) {
        MessageDigest md = newDigest();
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int len;
            // The file is read in 8 KB blocks so large files are hashed without loading them
            // whole.
            while ((len = in.read(buffer)) > 0) {
                md.update(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.e(TAG, "fileToMD5 " + path + ": " + e.getMessage());
            return "";
        }
        return toHex(md.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required JDK algorithm, so this is turned into an unchecked error rather
            // than a checked one.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes positive, e.g. byte -1 becomes "ff"; 16
            // digest bytes give 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
