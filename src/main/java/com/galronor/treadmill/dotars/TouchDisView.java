/*
 * Shows a 4 by 4 grid over the view and records which of its 16 cells have been pressed. Each
 * ACTION_DOWN marks every cell containing the point and requests a redraw, and onDraw fills marked
 * cells before drawing the six grid lines. Cell bounds come from the width and height stored in
 * onMeasure, so hit testing and drawing share one geometry. Once every cell is marked the
 * registered listener is called, and resetTouchFlag starts a new round.
 */
package com.galronor.treadmill.dotars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.galronor.treadmill.R;

public class TouchDisView extends View {
    private Context context;

    private Paint linePaint;
    private Paint p_gray;

    private int height;
    private int width;
    private static String TAG = "TouchDisView";

    private int COLOR_GRADIENT_TOP = Color.parseColor("#FF2FDDF0");
    private int COLOR_GRADIENT_CENTER = Color.parseColor("#005FAEE4");

    private int[] color = new int[]{COLOR_GRADIENT_TOP, COLOR_GRADIENT_CENTER};

    /**
     * One flag per cell in row-major order: index i is column i % 4 and row i / 4, so index 6 is
     * column 2 of row 1.
     */
    private boolean[] isTouch = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};

    private touchFinishListener touchFinishListener;

    /**
     * Sets up context and the paints the same way as the XML constructor.
     */
    public TouchDisView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TouchDisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public interface touchFinishListener {
        void onTouchFinishListener();
    }

    /**
     * Builds the white 2 px stroke for grid lines and the filled paint for marked cells; both
     * constructors call it.
     */
    private void init() {
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(context.getResources().getColor(android.R.color.white));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(2);

        p_gray = new Paint();
        p_gray.setColor(getResources().getColor(R.color.paint_aqua_bule));
        p_gray.setAntiAlias(true);
        p_gray.setStyle(Paint.Style.FILL);
        p_gray.setStrokeWidth(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the offered sizes whatever the spec mode; every cell boundary in drawing and hit
        // testing is computed from these two fields.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRect(canvas);
        drawLineXAxis(canvas);
        drawLineYAxis(canvas);
    }

    private void drawRect(Canvas canvas) {
        draw_rect(canvas);
    }

    /**
     * Returns true for every event, so this view consumes them all; only ACTION_DOWN marks a cell,
     * so dragging marks nothing further.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int left = (int) event.getRawX();
        int right = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "MotionEvent.ACTION_MOVE isMoved  getLeft() " + left + " getRight() " + right);
                Log.d(TAG, "MotionEvent.ACTION_DOWN");

                procScreenTouch(event);
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                Log.d("LongPressView", "MotionEvent.ACTION_UP");
                break;
        }
        return true;
    }

    /**
     * Bounds are inclusive on both sides, so a press exactly on a grid line marks both neighboring
     * cells. Example: width and height 400, press at (150, 50): cell 1 spans x 100 to 200 and y 0
     * to 100, so isTouch[1] becomes true.
     */
    private void procScreenTouch(MotionEvent event) {
        int i;
        for (i = 0; i < isTouch.length; i++) {
            // Multiplying before dividing keeps rounding small: for width 402, column 1 starts at
            // 100 and column 2 at 201.
            if (event.getX() >= (i % 4) * width / 4 && event.getX() <= (i % 4 + 1) * width / 4
                    && event.getY() >= (i / 4) * height / 4 && event.getY() <= (i / 4 + 1) * height / 4) {
                isTouch[i] = true;
            }
        }
        // Checked after every press, so once all cells are marked the listener fires again on each
        // later press until resetTouchFlag clears them.
        if (isAllTouch()) {
            if (null != touchFinishListener) {
                touchFinishListener.onTouchFinishListener();
            }
        }
    }

    private void draw_rect(Canvas canvas) {
        for (int i = 0; i < isTouch.length; i++) {
            if (isTouch[i] == true) {
                canvas.drawRect((i % 4) * width / 4, (i / 4) * height / 4, (i % 4 + 1) * width / 4, (i / 4 + 1) * height / 4, p_gray);
            }
        }
    }

    public void resetTouchFlag() {
        for (int i = 0; i < isTouch.length; i++) {
            isTouch[i] = false;
        }
        postInvalidate();
    }

    public boolean isAllTouch() {
        for (int i = 0; i < isTouch.length; i++) {
            if (isTouch[i] == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * Dividing before multiplying places the last line at width / 4 * 3, so for width 402 it sits
     * at 300.
     */
    private void drawLineYAxis(Canvas canvas) {
        //纵坐标
        canvas.drawLine(width / 4, height, width / 4, 0, linePaint);
        canvas.drawLine(width / 2, height, width / 2, 0, linePaint);
        canvas.drawLine(width / 4 * 3, height, width / 4 * 3, 0, linePaint);
    }

    private void drawLineXAxis(Canvas canvas) {
        //横坐标
        canvas.drawLine(0, height / 4, width, height / 4, linePaint);
        canvas.drawLine(0, height / 2, width, height / 2, linePaint);
        canvas.drawLine(0, height / 4 * 3, width, height / 4 * 3, linePaint);
    }

    /**
     * 根据手机的分辨率从 dp 的单位转成为 px(像素)
     */
    public int dip2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5, so
        // 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Registers the listener procScreenTouch calls once all 16 cells are marked; null disables it.
     */
    public void setOnDialogClickListener(touchFinishListener touchFinishListener) {
        this.touchFinishListener = touchFinishListener;
    }
}
