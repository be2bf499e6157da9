/*
 * Fires OnLongClickListener after a custom hold time, using a delayed Handler message posted on
 * ACTION_DOWN. Moving past the touch slop, lifting or cancelling removes that message through
 * cancelLongPress. If the message arrives, the pressed state is cleared and performLongClick runs.
 * onTouchEvent never calls super and consumes every event while enabled, so a plain tap here
 * produces no ordinary click.
 */
package com.galronor.treadmill.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Image that fires its OnLongClickListener only after being held for the set delay
 * (setDaleyTime, in ms); lifting, cancelling or moving away earlier fires nothing.
 */
public class LongPressView extends ImageView {
    private static final int MSG_LONG_PRESS = 1;

    /**
     * Defaults to the system long-press timeout until setDaleyTime replaces it.
     */
    private int mDelayTime = ViewConfiguration.getLongPressTimeout(); // 长按时长 (ms)
    private final int mTouchSlop;
    private float mDownX, mDownY;

    /**
     * Bound to the main looper so performLongClick runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LONG_PRESS) {
                setPressed(false);
                performLongClick();
            }
        }
    };

    public LongPressView(Context context) {
        this(context, null);
    }

    public LongPressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LongPressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // 设置长按触发时长 (ms)
    public void setDaleyTime(int delayTime) {
        mDelayTime = delayTime;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view declines the gesture and starts no timer.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                setPressed(true);
                // Removes any earlier pending message, so only one long press is counted per
                // press.
                mHandler.removeMessages(MSG_LONG_PRESS);
                mHandler.sendEmptyMessageDelayed(MSG_LONG_PRESS, mDelayTime);
                break;
            case MotionEvent.ACTION_MOVE:
                // 手指移开则取消
                if (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    cancelLongPress();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelLongPress();
                break;
            default:
                break;
        }
        // Returning true keeps later MOVE and UP events coming here, so the timer can be
        // cancelled.
        return true;
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        mHandler.removeMessages(MSG_LONG_PRESS);
        setPressed(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a pending long press from firing after the view leaves the window.
        mHandler.removeMessages(MSG_LONG_PRESS);
        super.onDetachedFromWindow();
    }
}
