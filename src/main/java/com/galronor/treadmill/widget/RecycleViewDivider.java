/*
 * Reserves a gap after each item in getItemOffsets and paints the divider drawable into that gap
 * in onDraw, which runs before the items are drawn. The gap's thickness comes from the drawable's
 * intrinsic height or width, depending on orientation.
 */
package com.galronor.treadmill.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Divider between RecyclerView items. orientation is the direction of the divider line:
 * LinearLayoutManager.HORIZONTAL draws a horizontal line under each item (a vertical list),
 * VERTICAL a vertical line to the right of each item (a horizontal list).
 * The line is the theme's android:listDivider, or a 1 px grey line without one.
 */
public class RecycleViewDivider extends RecyclerView.ItemDecoration {
    private final int mOrientation;
    private final Drawable mDivider;
    private final int mDividerSize; // 分割线粗细 (px)

    public RecycleViewDivider(Context context, int orientation) {
        // Any other value fails here, at construction.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("orientation must be HORIZONTAL or VERTICAL");
        }
        mOrientation = orientation;
        // Reads the theme's listDivider drawable; the TypedArray is recycled once it has been
        // read.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable divider = a.getDrawable(0);
        a.recycle();
        mDivider = divider != null ? divider : new ColorDrawable(Color.LTGRAY);
        // A horizontal line is as thick as the drawable's height, and a vertical one as thick as
        // its width.
        int size = mOrientation == LinearLayoutManager.HORIZONTAL
                ? mDivider.getIntrinsicHeight() : mDivider.getIntrinsicWidth();
        // A ColorDrawable reports an intrinsic size of -1, so the grey fallback, or any drawable
        // without a size, gets 1 px.
        mDividerSize = size > 0 ? size : 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == LinearLayoutManager.HORIZONTAL) {
            // The offset goes under every item, the last one included.
            outRect.set(0, 0, 0, mDividerSize);
        } else {
            outRect.set(0, 0, mDividerSize, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only the attached children are visited, not every adapter position.
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (mOrientation == LinearLayoutManager.HORIZONTAL) {
                // The line starts below the item's bottom margin and follows translationY, so it
                // moves with an animating item. It spans the parent's width inside its padding.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                mDivider.setBounds(parent.getPaddingLeft(), top,
                        parent.getWidth() - parent.getPaddingRight(), top + mDividerSize);
            } else {
                // Placed right of the item's margin, following translationX, across the parent's
                // height inside its padding.
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                mDivider.setBounds(left, parent.getPaddingTop(),
                        left + mDividerSize, parent.getHeight() - parent.getPaddingBottom());
            }
            mDivider.draw(c);
        }
    }
}
