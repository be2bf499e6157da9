package com.galronor.treadmill.util;

import android.os.Handler;

import java.util.TimerTask;

/**
 * TimerTask that sends an empty message to a handler, so the work runs on the handler's thread.
 */
public class EmptyMessageTask extends TimerTask {

    private final Handler mHandler;
    private final int what;

    public EmptyMessageTask(Handler handler, int what) {
        this.mHandler = handler;
        this.what = what;
    }

    @Override
    public void run() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
    }
}
