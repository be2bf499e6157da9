/*
 * Copies the level read from one GPIO pin to another to restore the sound output, through a lazily
 * created stateless singleton.
 */
package com.galronor.treadmill.manager;

import android.util.Log;

import com.softwinner.Gpio;

/**
 * 系统声音输出：按耳机检测口 L11 设置声音切换口 E15（与 EarphoneSoundCheck 相同的规则）。
 */
public class SysSoundCheck {
    private static final String TAG = "SysSoundCheck";
    private static SysSoundCheck instance;

    private SysSoundCheck() {
    }

    public static synchronized SysSoundCheck getInstance() {
        if (instance == null) {
            instance = new SysSoundCheck();
        }
        return instance;
    }

    // 其他应用（摄像头、CAB、HDMI）切换过声音后，恢复到耳机或喇叭输出
    public void initSysSoundOut() {
        int earphone = Gpio.readGpio('L', 11);
        // The value read is written unchanged, so each call re-applies the current level.
        Gpio.writeGpio('E', 15, earphone);
        Log.d(TAG, "initSysSoundOut earphone=" + earphone);
    }
}
