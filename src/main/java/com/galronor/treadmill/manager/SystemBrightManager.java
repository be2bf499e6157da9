/*
 * Reads and writes screen brightness in the system settings and reads or drives the backlight GPIO
 * pin directly, all through static methods.
 */
package com.galronor.treadmill.manager;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.softwinner.Gpio;

/**
 * 屏幕亮度（Settings.System）和背光开关（PB3 口，1 = 亮，0 = 灭）。
 */
public class SystemBrightManager {
    private static final String TAG = "SystemBrightManager";
    private static final int DEFAULT_BRIGHTNESS = 255;

    // 读取背光 PB3 口电平
    public static int readPB3IO() {
        return Gpio.readGpio('B', 3);
    }

    // 写背光 PB3 口：1 点亮，0 熄灭
    public static void writePB3IO(int value) {
        Gpio.writeGpio('B', 3, value);
    }

    // 当前系统亮度 0..255
    public static int getBrightness(Context context) {
        // Returns 255 when the setting has never been stored.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, DEFAULT_BRIGHTNESS);
    }

    // 设置系统亮度 0..255
    public static void setBrightness(Context context, int brightness) {
        try {
            // The value is not clamped; writing system settings needs a permission, and without it
            // the SecurityException is only logged.
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, brightness);
        } catch (SecurityException e) {
            Log.e(TAG, "setBrightness: " + e.getMessage());
        }
    }
}
