/*
 * Writes debug-level log lines for the race code under one fixed tag.
 */
package com.galronor.treadmill.race;

import android.util.Log;

/**
 * 比赛部分的调试日志
 */
public class Logutil {
    public static final String TAG = "Race";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
