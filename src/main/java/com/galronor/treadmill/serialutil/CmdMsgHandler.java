package com.galronor.treadmill.serialutil;

import android.os.Handler;
import android.os.Message;

import com.galronor.treadmill.manager.MachineManager;

/**
 * Runs on an Android Handler and forwards key-event messages (what 202) to an IEventProcess
 * callback. While MachineManager reports an rpm of 0, keys in a fixed set are dropped. Every
 * message then reaches the base Handler.
 */
public final class CmdMsgHandler extends Handler {
    private final String TAG = "MyHandler";
    private IEventProcess mIEventProcess = null;// 回调函数

    public CmdMsgHandler(IEventProcess iEventProcess) {
        this.mIEventProcess = iEventProcess;
    }

    @Override
    public void handleMessage(Message msg) {
        // 事件监听.
        if (msg.what == 202) {
            //实际的按键事件监听.
            if (MachineManager.getInstance().curRpm != 0 || !isStrideKey(msg.arg1)) {

                if (mIEventProcess != null) {
                    mIEventProcess.onCmdEvent(msg);
                }
            }
        }
        super.handleMessage(msg);
    }

    /**
     * Returns true for exactly 14 key codes: 4, 5, 8, 9, 12, 13, 16, 17, 20, 21, 28, 29, 32 and
     * 33. Every other code returns false.
     */
    public boolean isStrideKey(int key) {
        boolean ret = false;

        if (key == 32) {
            ret = true;
        } else if (key == 33) {
            ret = true;
        } else if (key == 28) {
            ret = true;
        } else if (key == 29) {
            ret = true;
        } else if (key == 4) {
            ret = true;
        } else if (key == 5) {
            ret = true;
        } else if (key == 8) {
            ret = true;
        } else if (key == 9) {
            ret = true;
        } else if (key == 12) {
            ret = true;
        } else if (key == 13) {
            ret = true;
        } else if (key == 16) {
            ret = true;
        } else if (key == 17) {
            ret = true;
        } else if (key == 20) {
            ret = true;
        } else if (key == 21) {
            ret = true;
        }
        return ret;
    }
}
