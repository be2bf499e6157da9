package com.galronor.treadmill.util;

import java.util.Locale;

/**
 * 时间字符串. The select-screen formats are the ones the time keypad writes and
 * StringUtil.getMsFromString reads back: "HH:MM" (HR_MIN), "MM:SS" (MIN_SEC), "HH:MM:SS"
 * (HR_MIN_SEC).
 */
public class TimeStringUtil {

    private static String hourMinSec(long sec) {
        return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60);
    }

    private static String hourMin(long sec) {
        return String.format(Locale.US, "%02d:%02d", sec / 3600, (sec % 3600) / 60);
    }

    private static String minSec(long sec) {
        return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
    }

    private static long msToSec(float ms) {
        return (ms <= 0) ? 0 : (long) (ms / 1000f);
    }

    // 运动界面时间 "H:MM:SS" (最大 9:59:59)
    public static String getMsToTimeValueOnRunning(float ms) {
        long sec = msToSec(ms);
        return String.format(Locale.US, "%d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60);
    }

    // "HH:MM:SS"
    public static String getMsToTimeValue(long ms) {
        return hourMinSec((ms <= 0) ? 0 : ms / 1000);
    }

    public static String getMsToTimeValue(float ms) {
        return hourMinSec(msToSec(ms));
    }

    // "MM:SS"
    public static String getMsToMinSecValue(float ms) {
        return minSec(msToSec(ms));
    }

    // "HH:MM"
    public static String getMsToHourMinValue(float ms) {
        return hourMin(msToSec(ms));
    }

    // 秒 -> "HH:MM", 如 1800 -> "00:30"
    public static String getSecToRemainHourMin(long sec) {
        return hourMin(Math.max(0, sec));
    }

    // 秒 -> "MM:SS", 如 90 -> "01:30"
    public static String getSecToRemainTime(long sec) {
        return minSec(Math.max(0, sec));
    }
}
