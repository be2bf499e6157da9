/*
 * Runs one java.util.Timer at a time, either once after a delay or repeatedly at a fixed period,
 * and calls the caller's callback on the timer thread. Every start method first calls closeTimer,
 * so any earlier schedule is cancelled and only the latest one fires. The three periodic starts
 * pass method references into the shared private schedule. Start and close are synchronized on the
 * instance so they cannot interleave. The isContinue flag is separate state the caller stores and
 * reads back.
 */
package com.galronor.treadmill.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * java.util.Timer wrapper; the callbacks run on the timer thread, not on the UI thread.
 */
public class BaseTimer {

    private Timer mTimer = null;

    // 由调用者保存的标志 (如准备页是否为继续运动)
    private boolean isContinue = false;

    public interface TimerCallBack {
        void callback();
    }

    public interface ParamRefreshTimerCallBack {
        void paramRefreshProc();
    }

    public interface HrBeatTimerCallBack {
        void HrBeatProc();
    }

    // 延时 delay ms 后回调一次
    public synchronized void startTimer(long delay, final TimerCallBack callBack) {
        closeTimer();
        // A cancelled Timer cannot be scheduled again, so each start builds a new one. The true
        // argument makes its thread a daemon.
        mTimer = new Timer(true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                callBack.callback();
            }
        }, Math.max(0, delay));
    }

    // 延时 delay ms 后每 period ms 回调一次
    public synchronized void startTimer(long delay, long period, final TimerCallBack callBack) {
        schedule(delay, period, callBack::callback);
    }

    // 运动参数定时刷新
    public synchronized void startParamRefreshTimer(long delay, long period, final ParamRefreshTimerCallBack callBack) {
        schedule(delay, period, callBack::paramRefreshProc);
    }

    // 心率定时刷新
    public synchronized void startParamHrBeat(long delay, long period, final HrBeatTimerCallBack callBack) {
        schedule(delay, period, callBack::HrBeatProc);
    }

    // 延时 delay ms 后每 period ms 执行一次 task
    private void schedule(long delay, long period, final Runnable task) {
        // Timer.schedule throws IllegalArgumentException for a negative delay, which is why delay
        // is clamped to 0, and also for a period of 0 or less, which is passed through unchanged.
        closeTimer();
        mTimer = new Timer(true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        }, Math.max(0, delay), period);
    }

    public synchronized void closeTimer() {
        if (mTimer != null) {
            // cancel drops pending runs, but a callback that is already executing still finishes.
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void setIsContinue(boolean isContinue) {
        this.isContinue = isContinue;
    }

    public boolean getIsContinue() {
        return isContinue;
    }
}
