/*
 * Checks a number typed on the pop-up keypad for the level, wheel, maximum-speed or minimum-speed
 * field, clamps it to a fixed range, and writes it with its unit back into the chosen TextView.
 * setContainTextView picks the target and copies its number into the inherited editText.
 * setEditType records which field is being edited. pressEnter then closes the pop-up, scales the
 * input to an integer, applies that field's range and the metric flag, and redraws the target.
 */
package com.galronor.treadmill.widget.calc;

import android.content.Context;
import android.widget.TextView;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.UnitUtil;

import java.math.BigDecimal;

public class CalculatorPopWindowOfT400DC extends BaseCalculatorPopWindow {

    public CalculatorPopWindowOfT400DC(Context mContext) {
        super(mContext);
    }

    @Override
    protected void pressEnter() {
        stopPopupWindow();
        // The text is scaled to an integer count of the smallest shown step and truncated rather
        // than rounded. With getValuePoint() of 1, "3.75" gives 37.5 and then 37, and every bound
        // below is compared in these scaled units.
        int outValue = new BigDecimal(editText.getText().toString()).multiply(new BigDecimal(Math.pow(10, getValuePoint()))).intValue();
        // Level bounds are not multiplied by the power-of-ten scale, so the scaled value must lie
        // in 10 to 15. A value outside that range sounds the buzzer twice and is replaced by the
        // nearest bound.
        if (editType == CTConstant.Calc.LEVEL.ordinal()) {
            if (outValue > 15) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = 15;
            } else if (outValue < 10) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = 10;
            }
        } else if (editType == CTConstant.Calc.WHEEL.ordinal()) {
            // Wheel takes 0.5 to 4 in display units. With one decimal place that is 5 to 40, so
            // "4.5" (45) becomes 40 and the buzzer sounds.
            if (outValue > 4 * Math.pow(10, getValuePoint())) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = (int) (4 * Math.pow(10, getValuePoint()));
            } else if (outValue < 0.5 * Math.pow(10, getValuePoint())) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = (int) (0.5 * Math.pow(10, getValuePoint()));
            }
        } else if (editType == CTConstant.Calc.MAX_SPEED.ordinal()) {
            // Maximum speed takes 10 to 11 when the inherited isMetric is false and 16 to 18 when
            // it is true.
            if (!isMetric) {
                if (outValue > 11 * Math.pow(10, getValuePoint())) {
                    Support.buzzerRingMoreTime(50, 2);
                    outValue = UnitUtil.getFloatToInt((float) (11 * Math.pow(10, getValuePoint())));
                } else if (outValue < 10 * Math.pow(10, getValuePoint())) {
                    Support.buzzerRingMoreTime(50, 2);
                    outValue = UnitUtil.getFloatToInt((float) (10 * Math.pow(10, getValuePoint())));
                }
            } else {
                if (outValue > 18 * Math.pow(10, getValuePoint())) {
                    Support.buzzerRingMoreTime(50, 2);
                    outValue = (int) (18 * Math.pow(10, getValuePoint()));
                } else if (outValue < 16 * Math.pow(10, getValuePoint())) {
                    Support.buzzerRingMoreTime(50, 2);
                    outValue = (int) (16 * Math.pow(10, getValuePoint()));
                }
            }
        } else if (editType == CTConstant.Calc.MIN_SPEED.ordinal()) {
            // Minimum speed takes 0.5 to 0.6 when isMetric is false and 0.8 to 1.0 when it is
            // true, both compared against float products from UnitUtil.mulFloat.
            if (!isMetric) {
                if (outValue > UnitUtil.mulFloat(0.6f, (float) Math.pow(10, getValuePoint()))) {
                    Support.buzzerRingMoreTime(50, 2);
                    outValue = UnitUtil.getFloatToInt((float) (0.6f * Math.pow(10, getValuePoint())));
                } else if (outValue < UnitUtil.mulFloat(0.5f, (float) Math.pow(10, getValuePoint()))) {
                    Support.buzzerRingMoreTime(50, 2);
                    outValue = UnitUtil.getFloatToInt((float) (0.5f * Math.pow(10, getValuePoint())));
                }
            } else {
                if (outValue > UnitUtil.mulFloat(1.0f, (float) Math.pow(10, getValuePoint()))) {
                    Support.buzzerRingMoreTime(50, 2);
                    outValue = (int) (1.0f * Math.pow(10, getValuePoint()));
                } else if (outValue < UnitUtil.mulFloat(0.8f, (float) Math.pow(10, getValuePoint()))) {
                    Support.buzzerRingMoreTime(50, 2);
                    outValue = (int) (0.8f * Math.pow(10, getValuePoint()));
                }
            }
        }
        // Divides the integer back down, formats it to getValuePoint() decimals and appends
        // getValueUnit(). An editType that matches no branch arrives here unclamped.
        mTextView.setText(UnitUtil.getPoint(new Float("" + ((float) outValue / Math.pow(10, getValuePoint()))), getValuePoint()) + getValueUnit());
    }

    @Override
    protected void setContainTextString(String s) {
        mTextView.setText(s);
    }

    @Override
    public void setEditType(CTConstant.Calc type) {
        editType = type.ordinal();
    }

    @Override
    public void setContainTextView(TextView textView) {
        // Moves the selected highlight from the old target to the new one. The new target's text,
        // with its unit stripped, is loaded into editText with the cursor at the end; an empty
        // target leaves editText empty.
        isFirstChick = true;
        if (mTextView != null) {
            mTextView.setSelected(false);
        }
        mTextView = textView;
        mTextView.setSelected(true);
        if (textView.getText().toString().equals("")) {
            editText.setText("");
        } else {
            String beforeData = StringUtil.removeUnit(textView.getText().toString());
            editText.setText(beforeData);
            editText.setSelection(editText.getText().toString().length());
        }

    }
}
