/*
 * An ImageView that draws a short text centred over its image. setText stores the text and asks
 * for a new layout. onMeasure enlarges the image's measured size to fit the text plus padding,
 * within the parent's spec. onDraw paints the image through super and then the text over it.
 */
package com.galronor.treadmill.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * Race runner marker: an image with a short text (the runner's id) drawn centred over it.
 * It is an ImageView, so the same layout item also serves screens that cast it to ImageView.
 */
public class MyImageTextViewNew extends ImageView {
    /**
     * Given in sp, so the text follows the user's font scale.
     */
    private static final float TEXT_SIZE_SP = 14f;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mText = "";

    public MyImageTextViewNew(Context context) {
        this(context, null);
    }

    public MyImageTextViewNew(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyImageTextViewNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics()));
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        // The text's width feeds onMeasure, so a new layout is needed as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setImgResource(int resId) {
        setImageResource(resId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // wrap_content 时至少容下文字
        int textWidth = (int) Math.ceil(mTextPaint.measureText(mText)) + getPaddingLeft() + getPaddingRight();
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        int textHeight = (int) Math.ceil(fm.descent - fm.ascent) + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the result within the spec: under EXACTLY the spec size wins even if
        // the text is wider, and under AT_MOST the result is capped.
        setMeasuredDimension(resolveSize(Math.max(getMeasuredWidth(), textWidth), widthMeasureSpec),
                resolveSize(Math.max(getMeasuredHeight(), textHeight), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mText.isEmpty()) {
            return;
        }
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their mean centres the glyph box
        // vertically. Example: ascent -13, descent 3 gives a baseline at height/2 + 5.
        float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        // With Align.CENTER, x is the middle of the text.
        canvas.drawText(mText, getWidth() / 2f, baseline, mTextPaint);
    }
}
