package com.galronor.treadmill.util;

import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;

import com.galronor.treadmill.common.CTConstant;

import java.util.regex.Pattern;

/**
 * 字符串工具.
 */
public class StringUtil {

    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");

    // 去掉单位, 只留数字和小数点, 如 "5 FT" -> "5", "01 HR" -> "01"
    public static String removeUnit(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= '0' && c <= '9') || c == '.') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }

    // 含有汉字
    public static boolean isChineseByREG(String text) {
        return text != null && CHINESE.matcher(text).find();
    }

    /**
     * Reads a time text back into seconds: "HH:MM" for HR_MIN, "MM:SS" for MIN_SEC, "HH:MM:SS"
     * for HR_MIN_SEC, a single number for HR, MIN or SEC; units such as "01 HR:30 MIN" are
     * allowed. Returns 0 for a text that does not fit.
     */
    public static int getMsFromString(String text, CTConstant.Calc type) {
        if (isNullOrEmpty(text)) {
            return 0;
        }
        String[] parts = text.trim().split(":");
        int[] values = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                String value = removeUnit(parts[i]);
                values[i] = value.isEmpty() ? 0 : (int) Float.parseFloat(value);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        switch (type) {
            case HR_MIN_SEC:
                if (values.length >= 3) {
                    return values[0] * 3600 + values[1] * 60 + values[2];
                }
                break;
            case HR_MIN:
                if (values.length >= 2) {
                    return values[0] * 3600 + values[1] * 60;
                }
                break;
            case MIN_SEC:
                if (values.length >= 2) {
                    return values[0] * 60 + values[1];
                }
                break;
            case HR:
                return values[0] * 3600;
            case MIN:
                return values[0] * 60;
            case SEC:
                return values[0];
            default:
                break;
        }
        return 0;
    }

    // [start, end) 用 unitSize (px) 显示, flags 为 Spanned 的 SPAN_* 标志
    public static SpannableString getBigAndSmall(String text, int unitSize, int start, int end, int flags) {
        SpannableString sp = new SpannableString(text);
        if (start < end && end <= text.length()) {
            sp.setSpan(new AbsoluteSizeSpan(unitSize), start, end, flags);
        }
        return sp;
    }
}
