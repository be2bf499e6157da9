/*
 * Fires a callback once after the given milliseconds, passing back that same time and the current
 * tag. Each start cancels the previous timer first, so only the latest start fires.
 */
package com.galronor.treadmill.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timer that hands its delay and tag to the callback (on the timer thread).
 */
public class CustomTimer {

    private Timer mTimer = null;

    private String tag = "";

    public interface TimerCallBack {
        void timerComply(long time, String tag);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public synchronized void startTimer(final long time, final TimerCallBack callBack) {
        closeTimer();
        mTimer = new Timer(true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // tag is read when the task runs, not when it is scheduled, so calling setTag
                // before firing changes what the callback receives.
                callBack.timerComply(time, tag);
            }
        }, Math.max(0, time));
    }

    public synchronized void closeTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
