/*
 * Counts rapid clicks inside performClick and calls onMultiClick when a chain reaches
 * MULTI_CLICK_COUNT. Every click still goes to super.performClick, so an ordinary OnClickListener
 * fires on each tap as well.
 */
package com.galronor.treadmill.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image that calls OnMultiClickListener.onMultiClick() after MULTI_CLICK_COUNT quick clicks,
 * each within MULTI_CLICK_INTERVAL of the one before (a hidden entry).
 */
public class MultiClickAndLongPressView extends ImageView {
    private static final int MULTI_CLICK_COUNT = 5;       // 连续点击次数
    private static final long MULTI_CLICK_INTERVAL = 500; // 两次点击的最大间隔 (ms)

    private OnMultiClickListener mOnMultiClickListener;
    private int mClickCount = 0;
    private long mLastClickTime = 0;

    public interface OnMultiClickListener {
        void onMultiClick();
    }

    public MultiClickAndLongPressView(Context context) {
        super(context);
    }

    public MultiClickAndLongPressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiClickAndLongPressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnMultiClickListener(OnMultiClickListener listener) {
        mOnMultiClickListener = listener;
        // Makes the view clickable, so taps reach performClick.
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // Uptime is monotonic, so changing the wall clock cannot break or join a chain.
        long now = SystemClock.uptimeMillis();
        // Example: clicks at 0, 300, 700, 1100 and 1500 ms count 1 through 5 and fire. A 600 ms
        // gap restarts the count at 1.
        mClickCount = (mClickCount > 0 && now - mLastClickTime <= MULTI_CLICK_INTERVAL) ? mClickCount + 1 : 1;
        mLastClickTime = now;
        if (mClickCount >= MULTI_CLICK_COUNT) {
            // The count is reset before the callback runs, so the next chain starts from zero.
            mClickCount = 0;
            if (mOnMultiClickListener != null) {
                mOnMultiClickListener.onMultiClick();
            }
        }
        return super.performClick();
    }
}
