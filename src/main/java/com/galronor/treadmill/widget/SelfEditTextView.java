/*
 * Edit text field that, when inflated from XML, replaces its typeface with a condensed bold font
 * loaded from the app assets; views built in code keep the default font.
 */
package com.galronor.treadmill.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.galronor.treadmill.util.Logger;

public class SelfEditTextView extends EditText {
    public SelfEditTextView(Context context) {
        super(context);
    }

    public SelfEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger.e("设置字体");
        // The path is relative to the assets folder, and the font is loaded again for every view
        // constructed.
        Typeface typeFromAsset = Typeface.createFromAsset(context.getAssets(), "fonts/DIN_Condensed_Bold.ttf");
        this.setTypeface(typeFromAsset);
    }

    public SelfEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
