/*
 * Thin static wrappers over android.util.Log. The one-argument forms log under a fixed tag, and
 * the two-argument forms log under the tag the caller gives.
 */
package com.galronor.treadmill.util;

import android.util.Log;

/**
 * 日志.
 */
public class Logger {
    private static final String TAG = "treadmill";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
