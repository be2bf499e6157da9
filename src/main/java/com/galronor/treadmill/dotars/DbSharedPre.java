/*
 * Stores the MAC address and the machine number in a private SharedPreferences file, reached
 * through the application context so that any Context works without keeping an Activity alive.
 */
package com.galronor.treadmill.dotars;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 远程诊断保存的 MAC 地址和设备编号
 */
public class DbSharedPre {
    private static final String PREFS_NAME = "dotars";
    private static final String KEY_MAC = "mac";
    private static final String KEY_MACH_NO = "mach_no";

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setMac(Context context, String mac) {
        // apply writes asynchronously, so the value can be read at once but reaches disk later.
        getPrefs(context).edit().putString(KEY_MAC, mac).apply();
    }

    public static void setMachNo(Context context, String machNo) {
        getPrefs(context).edit().putString(KEY_MACH_NO, machNo).apply();
    }

    /**
     * 未取得时为 ""
     */
    public static String getMachNo(Context context) {
        return getPrefs(context).getString(KEY_MACH_NO, "");
    }
}
