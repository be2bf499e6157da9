package com.galronor.treadmill.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the console font fonts/DIN_Condensed_Bold.ttf (same font as SelfEditTextView).
 */
public class SelfTextView extends TextView {
    private static final String FONT_PATH = "fonts/DIN_Condensed_Bold.ttf";

    public SelfTextView(Context context) {
        super(context);
        setFont(context);
    }

    public SelfTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }

    public SelfTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFont(context);
    }

    // 设置字体; a missing asset fails construction, like SelfEditTextView
    private void setFont(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), FONT_PATH));
    }
}
