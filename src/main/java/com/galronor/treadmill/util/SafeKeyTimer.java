/*
 * Keeps one process-wide lockout flag. startTimer clears isSafe and schedules a one-shot task on a
 * daemon Timer; that task sets the flag back and then calls every registered callback, and the one
 * passed in, on the timer thread. A later startTimer cancels and replaces the pending timer, so
 * only the latest call ends the lockout. Callbacks can be added or removed at any time, because
 * the copy-on-write list lets the timer thread iterate over a snapshot.
 */
package com.galronor.treadmill.util;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Safe-key lockout: after startTimer the state is unsafe until the given time has passed, then
 * safe again, and every registered callback (and the one passed to startTimer) gets
 * setSafeState() on the timer thread.
 */
public class SafeKeyTimer {

    private static SafeKeyTimer ourInstance = null;

    public static synchronized SafeKeyTimer getInstance() {
        if (ourInstance == null) {
            ourInstance = new SafeKeyTimer();
        }
        return ourInstance;
    }

    public interface SafeTimerCallBack {
        void setSafeState();
    }

    private volatile boolean isSafe = true;

    private Timer mTimer = null;

    private final List<SafeTimerCallBack> mCallBacks = new CopyOnWriteArrayList<>();

    private SafeKeyTimer() {
    }

    public boolean getIsSafe() {
        return isSafe;
    }

    public void registerSafeCb(SafeTimerCallBack callBack) {
        if (callBack != null && !mCallBacks.contains(callBack)) {
            mCallBacks.add(callBack);
        }
    }

    public void unregisterSafeCb(SafeTimerCallBack callBack) {
        mCallBacks.remove(callBack);
    }

    // ms 毫秒内不安全, 之后恢复安全并通知
    public synchronized void startTimer(int ms, final SafeTimerCallBack callBack) {
        // Cancelling drops the old task if it has not run yet; a task that is already running is
        // caught by the identity check in run().
        if (mTimer != null) {
            mTimer.cancel();
        }
        isSafe = false;
        final Timer timer = new Timer(true);
        mTimer = timer;
        // A negative ms is clamped to 0, so the task runs at once.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The check runs under the same lock as startTimer, so a task that fired just as a
                // newer timer replaced it sees the new timer and leaves isSafe false.
                synchronized (SafeKeyTimer.this) {
                    // 已被新的计时取代
                    if (mTimer != timer) {
                        return;
                    }
                    mTimer = null;
                    isSafe = true;
                }
                // Stop this timer's thread, which would otherwise keep waiting for further tasks.
                timer.cancel();
                for (SafeTimerCallBack cb : mCallBacks) {
                    cb.setSafeState();
                }
                // Skip the passed callback when it is also registered, so it is told only once.
                if (callBack != null && !mCallBacks.contains(callBack)) {
                    callBack.setSafeState();
                }
            }
        }, Math.max(0, ms));
    }
}
