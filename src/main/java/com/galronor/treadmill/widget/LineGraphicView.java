/*
 * Plots (time, value) samples as a polyline scaled into the view's padded area. setData copies the
 * samples into parallel lists and clamps the scale. onDraw maps each pair to a point and strokes
 * one path twice, first with the wide translucent halo paint and then with the thin line paint on
 * top. The colour setters and setData each invalidate to trigger a redraw.
 */
package com.galronor.treadmill.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Summary page line graph: values over the run's time, x from 0 to totalTime, y from 0 to maxY,
 * drawn as a line with a wider halo line under it.
 */
public class LineGraphicView extends View {
    /**
     * The halo stroke is this many times the line stroke, and the drawing margin is half of it.
     */
    private static final int HALO_WIDTH_TIMES = 4; // 光晕线宽 = 线宽 x 4

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    /**
     * Parallel lists: mValues.get(i) pairs with mTimes.get(i), and setData keeps their sizes
     * equal.
     */
    private final ArrayList<Double> mValues = new ArrayList<>();
    private final ArrayList<Double> mTimes = new ArrayList<>();
    /**
     * Never below 1, so the y scaling in onDraw never divides by zero.
     */
    private int mMaxY = 1;
    private long mTotalTime = 0; // ms, same unit as the times

    public LineGraphicView(Context context) {
        this(context, null);
    }

    public LineGraphicView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineGraphicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(mLinePaint, Color.WHITE);
        initPaint(mHaloPaint, Color.argb(0x55, 0xFF, 0xFF, 0xFF));
        setLineWidth(2);
    }

    private void initPaint(Paint paint, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
    }

    // 线的颜色
    public void setColor(int color) {
        mLinePaint.setColor(color);
        invalidate();
    }

    // 光晕颜色
    public void setHaloColor(int color) {
        mHaloPaint.setColor(color);
        invalidate();
    }

    /**
     * values[i] was sampled at times[i] (ms into the run); maxY is the top of the graph,
     * lineWidth the line's width in dp, totalTime (ms) the right end of the graph.
     */
    public void setData(ArrayList<Double> values, ArrayList<Double> times, int maxY, int lineWidth, long totalTime) {
        mValues.clear();
        mTimes.clear();
        if (values != null && times != null) {
            // Entries past the shorter list's length are dropped, and null entries become 0.
            int size = Math.min(values.size(), times.size());
            for (int i = 0; i < size; i++) {
                mValues.add(values.get(i) == null ? 0d : values.get(i));
                mTimes.add(times.get(i) == null ? 0d : times.get(i));
            }
        }
        // A maxY of zero or below becomes 1.
        mMaxY = Math.max(1, maxY);
        mTotalTime = totalTime;
        setLineWidth(lineWidth);
        invalidate();
    }

    private void setLineWidth(int lineWidthDp) {
        // Converts dp to px, with anything under 1 dp raised to 1. Example: 2 dp at density 1.5
        // gives a 3 px line and a 12 px halo.
        float width = Math.max(1, lineWidthDp) * getResources().getDisplayMetrics().density;
        mLinePaint.setStrokeWidth(width);
        mHaloPaint.setStrokeWidth(width * HALO_WIDTH_TIMES);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = mValues.size();
        if (size == 0) {
            return;
        }
        // 留出光晕的边距
        float margin = mHaloPaint.getStrokeWidth() / 2f;
        // Insets by half the halo width so even the widest stroke stays inside the padding.
        float left = getPaddingLeft() + margin;
        float top = getPaddingTop() + margin;
        float width = getWidth() - getPaddingRight() - margin - left;
        float height = getHeight() - getPaddingBottom() - margin - top;
        // Nothing is drawn in a view too small to hold the margins.
        if (width <= 0 || height <= 0) {
            return;
        }

        // x 轴跨度: 总时间, 没有时取最后一个采样时间, 仍为 0 时按序号均分
        double span = mTotalTime;
        // With no total time, the last sample's time sets the right end of the x axis.
        if (span <= 0) {
            span = mTimes.get(size - 1);
        }
        // If both give 0 or less, points are spaced by index: 5 samples give a span of 4 and x =
        // i/4 of the width, and a single sample gives a span of 1.
        boolean byIndex = span <= 0;
        if (byIndex) {
            span = Math.max(1, size - 1);
        }

        mPath.reset();
        for (int i = 0; i < size; i++) {
            double t = byIndex ? i : mTimes.get(i);
            double v = mValues.get(i);
            // Times are clamped to [0, span]. Example: t 30000 of span 60000 on a 400 px width
            // lands 200 px right of left.
            float x = left + (float) (Math.max(0, Math.min(span, t)) / span) * width;
            // Canvas y grows downward, so the value is subtracted from the bottom: v = maxY
            // reaches top and v = 0 sits at top + height.
            float y = top + height - (float) (Math.max(0, Math.min(mMaxY, v)) / mMaxY) * height;
            if (i == 0) {
                mPath.moveTo(x, y);
            } else {
                mPath.lineTo(x, y);
            }
        }
        // A path made only of moveTo draws nothing, so a tiny segment with round caps shows the
        // single sample as a dot.
        if (size == 1) {
            // 单点: 画一个点
            mPath.rLineTo(0.1f, 0);
        }
        // The halo goes first so the line is painted over it.
        canvas.drawPath(mPath, mHaloPaint);
        canvas.drawPath(mPath, mLinePaint);
    }
}
