/*
 * Starts one background thread per process that polls GPIO pin L11 once a second and copies its
 * level onto pin E15. Whenever E15 is about to change, it tells the registered EarphoneSwicthCB:
 * true for level 1 and false for level 0. The thread starts inside the private constructor on the
 * first getInstance call and its loop never exits. The Context argument is not used.
 */
package com.galronor.treadmill.dotars;

import android.content.Context;

import com.softwinner.Gpio;

//FileName:EarphoneSoundCheck.java
//作用：用来检测设备的耳机插口是否插入

public class EarphoneSoundCheck implements Runnable {

    public final String TAG = getClass().getSimpleName();
    private static EarphoneSoundCheck ourInstance = null;

    private Thread mCheckThread = null;

    private EarphoneSoundCheck(Context context) {
        mCheckThread = new Thread(this);
        mCheckThread.start();
    }

    public static EarphoneSoundCheck getInstance(Context context) {
        if (ourInstance == null) {
            synchronized (EarphoneSoundCheck.class) {
                if (ourInstance == null) {
                    ourInstance = new EarphoneSoundCheck(context);
                }
            }
        }
        return ourInstance;
    }

    @Override
    public void run() {
        // Level 0 on L11 is written as 0 and level 1 as 1; any other reading leaves E15 untouched.
        // L11 is read a second time for the 1 check, so a change between the two reads can skip a
        // cycle.
        while (true) {
            try {
                Thread.sleep(1000);
                if (readPL11IO() == 0) {
                    writePE15IO(0);
                } else if (readPL11IO() == 1) {
                    writePE15IO(1);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取 L11 口的电平
     */
    public int readPL11IO() {
        return Gpio.readGpio('L', 11);
    }

    // 电平与 E15 口不同时通知回调并写入 E15 口
    private int writePE15IO(int value) {
        // If E15 already equals value, this returns 0 without a callback, so the listener sees
        // only changes. For example, L11 reads 1 while E15 reads 0, so the listener gets true and
        // then 1 is written. The result of writeGpio is returned but run ignores it.
        int e15Value = readPE15IO();
        if (e15Value == value) {
            return 0;
        } else {
            if (mEarphoneSwicthCB != null) {
                if (value == 1) {
                    mEarphoneSwicthCB.EarphoneSwicthProc(true);
                } else {
                    mEarphoneSwicthCB.EarphoneSwicthProc(false);
                }
            }
            return Gpio.writeGpio('E', 15, value);
        }
    }

    private int readPE15IO() {
        return Gpio.readGpio('E', 15);
    }

    /**
     * 添加一个监听耳机插拔消息的方法，在界面监听，并且处理
     */
    public interface EarphoneSwicthCB {
        void EarphoneSwicthProc(boolean isPlug);
    }

    /**
     * The callback runs on the polling thread, not the UI thread, so a listener that updates views
     * must switch threads itself.
     */
    public EarphoneSwicthCB mEarphoneSwicthCB = null;

    public void setEarphoneSwitchCallBackFun(final EarphoneSwicthCB cb) {
        mEarphoneSwicthCB = cb;
    }

}
