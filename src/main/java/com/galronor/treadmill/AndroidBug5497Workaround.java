/*
 * Shrinks the layout root under the content view to the visible window area while the soft
 * keyboard is open: a global-layout listener compares the visible frame's bottom with the root
 * view height and rewrites the height in the view's own LayoutParams.
 */
package com.galronor.treadmill;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Full-screen windows are not resized for the soft keyboard (Android bug 5497): the content
 * view is shrunk by hand to the visible part of the window while the keyboard is up.
 */
public class AndroidBug5497Workaround {

    /**
     * The new object stays reachable through the listener it registers, so nothing needs to hold
     * it.
     */
    public static void assistActivity(View content) {
        new AndroidBug5497Workaround(content);
    }

    private final View mChildOfContent;
    private int usableHeightPrevious;
    private final ViewGroup.LayoutParams frameLayoutParams;

    private AndroidBug5497Workaround(View content) {
        // 调整 android.R.id.content 下的布局根视图
        if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
            mChildOfContent = ((ViewGroup) content).getChildAt(0);
        } else {
            mChildOfContent = content;
        }
        // This is the view's own LayoutParams object, so changing its height and calling
        // requestLayout resizes the view.
        frameLayoutParams = mChildOfContent.getLayoutParams();
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // Runs only when the visible bottom changed; usableHeightPrevious starts at 0, so the
        // first layout with a nonzero bottom passes.
        if (usableHeightNow != usableHeightPrevious && frameLayoutParams != null) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // Example: root 800 and bottom 400 give a difference of 400, which is over 200, so the
            // height becomes 400; bottom 780 gives 20, so the height goes back to 800.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // 软键盘弹出
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                // 软键盘收起
                frameLayoutParams.height = usableHeightSansKeyboard;
            }
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // 全屏时可见区域从 0 开始
        return r.bottom;
    }
}
