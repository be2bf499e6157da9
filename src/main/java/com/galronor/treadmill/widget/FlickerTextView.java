/*
 * Shows a fixed prefix of its text and reveals a trailing segment one character at a time, over
 * and over, using a background thread. setFlicker splits the text into the prefix (mText) and the
 * segment (flickerText). The worker thread writes the revealed part into subText and requests a
 * redraw, and onDraw rebuilds the visible text from mText plus subText. The isStop and
 * isCanFlicker flags are shared with the worker: startFlicker wakes it through the view's monitor,
 * and detaching interrupts it so the next attach creates a new one.
 */
package com.galronor.treadmill.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.galronor.treadmill.R;

public class FlickerTextView extends AppCompatTextView {

    /**
     * The segment still to be revealed, and its length further down. Both are volatile because the
     * worker thread reads them.
     */
    volatile String flickerText;
    volatile int flickerTextLength;
    /**
     * Starts true so that the first startFlicker passes its guard and creates the worker.
     */
    volatile boolean isStop = true;
    private volatile boolean isCanFlicker = false;// 是否可以创建线程
    private ShowTextThread mShowTextThread;
    String mText;
    /**
     * The part of flickerText revealed so far. The worker writes it and onDraw reads it.
     */
    volatile String subText;
    int start;

    /**
     * Worker that reveals flickerText one more character every 800 ms, then restarts from empty;
     * it exits when interrupted and parks on the view's monitor while flickering is stopped.
     */
    class ShowTextThread extends Thread {
        public void run() {
            int inx = 1;
            do {
                if (!isStop && isCanFlicker) {
                    try {
                        // After the last character inx is set to 0 without sleeping, so each cycle
                        // also shows an empty segment for one tick. With a count of 3 the sequence
                        // is "a", "ab", "abc", "", then "a" again.
                        if (inx <= flickerTextLength) {
                            subText = flickerText.substring(0, inx);
                            sleep(800);
                            postInvalidate();
                            inx++;
                        } else {
                            inx = 0;
                        }
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        return;
                    }
                } else {
                    /**
                     * 闪烁停止时等待，直到再次被唤醒
                     */
                    try {
                        synchronized (FlickerTextView.this) {
                            // The flags are checked again under the lock, so a start that came
                            // just before this point is not waited through.
                            if (isStop || !isCanFlicker) {
                                FlickerTextView.this.wait();
                            }
                        }
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        return;
                    }
                }
            } while (true);
        }
    }

    public FlickerTextView(Context context) {
        super(context);
        mText = "";
        subText = "";
    }

    public FlickerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface mTypeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/DIN_Condensed_Bold.ttf");
        setTypeface(mTypeface);
        mText = this.getText().toString();//描述字符串
        subText = "";
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlickerTextView);
        // Styled attribute index 1 gives the start index and index 0 gives the count. A missing
        // value becomes null, which turns flickering off, and a non-numeric value makes parseInt
        // throw.
        setFlicker(mText,
                a.getString(1) == null ? null : Integer.valueOf(Integer.parseInt(a.getString(1))),
                a.getString(0) == null ? null : Integer.valueOf(Integer.parseInt(a.getString(0))));
        a.recycle();
    }

    public FlickerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mText = this.getText().toString();
        subText = "";
    }

    /**
     * 设置文字，不闪烁
     *
     * @param text
     */
    public void setText(String text) {
        // A zero start and count turn flickering off and show the whole text.
        setFlicker(text, 0,0);
    }

    /**
     * @param retainStr 闪烁字符的开始index，为null或0代表不闪烁
     * @param count     闪烁的字符数量
     */
    public void setFlicker(String text, Integer retainStr, Integer count) {
        super.setText(text);
        this.mText = text;
        // For example, "Speed 12.5" with start 6 and count 4 passes the length check (10 >= 10).
        // This gives the segment "12.5" and the prefix "Speed ".
        if(retainStr==null||retainStr==0||count==null||count==0){
            isCanFlicker =false;
            stopFlicker();
            subText = "";
            return;
        }
        flickerTextLength = count;
        if (this.mText.length() < (retainStr + flickerTextLength)) {
            isCanFlicker = false;
            stopFlicker();
            subText = "";
            return;
        }
        isCanFlicker = true;
        flickerText = this.mText.substring(retainStr, retainStr + flickerTextLength);
        this.mText = this.mText.substring(0, retainStr);
        startFlicker();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Sets the displayed text to the prefix plus whatever the worker has revealed so far.
        super.setText(mText + subText);
        super.onDraw(canvas);
    }

    private void startFlicker() {
        // Only one worker runs while attached; later starts wake the parked thread instead of spawning
        // another.
        if (!isStop || !isCanFlicker) {
            return;
        }
        if (null == mShowTextThread) {
            // isStop must be cleared before the thread starts or is notified. Otherwise the
            // worker's recheck under the lock would park it again.
            isStop = false;
            mShowTextThread = new ShowTextThread();
            mShowTextThread.start();
        } else {
            isStop = false;
            synchronized (this) {
                this.notifyAll();
            }
        }
    }

    /**
     * Only raises the flag. The worker finishes its current sleep and redraw, then parks at the
     * top of its next pass.
     */
    private void stopFlicker() {
        isStop = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isCanFlicker) {
            // Detaching dropped the old thread, so this call creates a new worker.
            startFlicker();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopFlicker();
        if (mShowTextThread != null) {
            // The interrupt ends the worker whether it is sleeping or waiting. Clearing the
            // reference lets a later start create a new one.
            mShowTextThread.interrupt();
            mShowTextThread = null;
        }
    }

}
