package com.galronor.treadmill.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image button that repeats its click while held: after REPEAT_DELAY it calls performClick()
 * every REPEAT_PERIOD until the finger lifts, leaves the button or the button is disabled.
 * Each repeated click is made with tag 1, so the caller's onClick skips the beep and resets
 * the tag to -1; a plain tap is an ordinary click with the caller's tag (-1).
 */
public class LongClickImage extends ImageView {
    private static final int MSG_REPEAT_CLICK = 1;
    private static final int REPEAT_DELAY = 500;  // 按住多久开始连发 (ms)
    private static final int REPEAT_PERIOD = 100; // 连发间隔 (ms)

    private boolean isRepeating = false; // 本次按下已连发过

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != MSG_REPEAT_CLICK) {
                return;
            }
            // 松开、移出或被禁用时停止连发
            if (!isEnabled() || !isPressed()) {
                return;
            }
            isRepeating = true;
            setTag(1);
            performClick();
            sendEmptyMessageDelayed(MSG_REPEAT_CLICK, REPEAT_PERIOD);
        }
    };

    public LongClickImage(Context context) {
        super(context);
    }

    public LongClickImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LongClickImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopRepeat();
                if (isEnabled()) {
                    mHandler.sendEmptyMessageDelayed(MSG_REPEAT_CLICK, REPEAT_DELAY);
                }
                break;
            case MotionEvent.ACTION_UP:
                boolean wasRepeating = isRepeating;
                stopRepeat();
                if (wasRepeating) {
                    // 已连发: 松手不再补一次单击, 以取消事件结束按下状态
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopRepeat();
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRepeat();
        super.onDetachedFromWindow();
    }

    private void stopRepeat() {
        mHandler.removeMessages(MSG_REPEAT_CLICK);
        isRepeating = false;
    }
}
