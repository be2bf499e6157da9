/*
 * Makes a SeekBar stand upright. Width and height are swapped in onMeasure and onSizeChanged, so
 * the superclass lays out a horizontal bar whose length is the view's height. onDraw rotates the
 * canvas to match. onTouchEvent sets the progress itself from the touch's height instead of
 * passing events to the superclass.
 */
package com.galronor.treadmill.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar turned upright: the bottom is 0 and the top is getMax(). It is laid out and drawn as a
 * horizontal SeekBar rotated by -90 degrees, and a drag sets the progress from the touch height.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Swaps the sizes, so the superclass sizes its track by the view's height.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // 横向 SeekBar 的宽高互换
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as a horizontal bar with the specs swapped, then swaps the result back, so the
        // view is as tall as that bar is wide.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Together with the translate, this maps a point (x, y) of the horizontal bar to (y,
        // height - x): x = 0 lands at the bottom and x = height at the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * After each progress change, onSizeChanged is called again with the current size so the thumb
     * is placed again for the vertical layout.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // 按竖直尺寸重新摆放滑块
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Stops the parent from intercepting, for example as a scroll, while the drag
                // lasts, and releases that hold on UP.
                getParent().requestDisallowInterceptTouchEvent(event.getActionMasked() != MotionEvent.ACTION_UP);
                // 旋转后横向的左右内边距落在底部和顶部
                int range = getHeight() - getPaddingLeft() - getPaddingRight();
                // The track length is the height minus the paddings that the rotation puts at the
                // bottom and top; no progress is set when it is zero.
                if (range > 0) {
                    // The distance from the track's bottom, clamped. Example: height 300, paddings
                    // 10, range 280, y 150 gives pos 140, so max 100 gives progress 50.
                    float pos = Math.max(0, Math.min(range, getHeight() - getPaddingLeft() - event.getY()));
                    setProgress(Math.round(getMax() * pos / range));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }
        // Every event is consumed so the whole drag stays with this view.
        return true;
    }
}
