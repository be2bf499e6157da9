package com.galronor.treadmill.widget.calc;

import android.content.Context;
import android.widget.TextView;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.UnitUtil;

import java.math.BigDecimal;

/**
 * Goal keypad that clamps the entered value to a per-type range on Enter. An out-of-range value
 * beeps twice and is snapped to the nearest limit.
 */
public class CalculatorPopWindowOfGoalOther extends BaseCalculatorPopWindow {
    public CalculatorPopWindowOfGoalOther(Context context) {
        super(context);
    }

    @Override
    protected void pressEnter() {
        stopPopupWindow();
        // Scales by 10^valuePoint so fractional entries can be compared as integers. For example,
        // "12.5" with one decimal becomes 125. An empty field makes BigDecimal throw.
        int outValue = new
                BigDecimal(editText.getText().toString()).
                multiply(new BigDecimal(Math.pow(10, getValuePoint()))).intValue();
        if (editType == CTConstant.Calc.DISTANCE.ordinal()) {
            // Zero is left as is for distance and calories. It is not raised to the minimum.
            if (outValue != 0) {
            // With one decimal the range is 2..999, which is 0.2 to 99.9.
            if (outValue > Math.pow(10, getValuePoint()) * 99.9f) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = (int) (Math.pow(10, getValuePoint()) * 99.9f);
            } else if (outValue < Math.pow(10, getValuePoint()) * 0.2f) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = (int) (Math.pow(10, getValuePoint()) * 0.2f);
            }
            }
        } else if (editType == CTConstant.Calc.CALORIES.ordinal()) {
            if (outValue != 0) {
            if (outValue > 999) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = 999;
            } else if (outValue < 20) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = 20;
            }
            }
        } else if (editType == CTConstant.Calc.AGE.ordinal()) {
            if (outValue > 99) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = 99;
            } else if (outValue < 10) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = 10;
            }
        } else if (editType == CTConstant.Calc.WEIGHT.ordinal()) {
            if (!isMetric) {
                // In imperial mode the 10 to 226 kg limits are converted to pounds before
                // comparing.
                if (outValue > UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(226f))) {
                    Support.buzzerRingMoreTime(50, 2);
                    outValue = UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(226f));
                } else if (outValue < UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(10f))) {
                    Support.buzzerRingMoreTime(50, 2);
                    outValue =  UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(10f));
                }

            } else {
                if (outValue >  226) {
                    Support.buzzerRingMoreTime(50, 2);
                    outValue = 226;
                } else if (outValue < 10) {
                    Support.buzzerRingMoreTime(50, 2);
                    outValue = 10;
                }
            }

        }
        // Scales the value back for display and appends the unit. For example, 125 with one
        // decimal shows as "12.5" plus the unit.
        mTextView.setText(getValuePoint() != 0 ? ((outValue / Math.pow(10, getValuePoint())) + getValueUnit()) : (outValue + getValueUnit()));
    }

    @Override
    protected void setContainTextString(String str) {
        mTextView.setText(str);

    }

    @Override
    public void setEditType(CTConstant.Calc type) {
        editType = type.ordinal();
    }

    @Override
    public void setContainTextView(TextView str) {
        isFirstChick = true;
        if (mTextView != null) {
            mTextView.setSelected(false);
        }
        this.mTextView = str;
        str.setSelected(true);
        if (str.getText().toString().equals("")) {
            editText.setText("");
        } else {
            editText.setText(StringUtil.removeUnit(str.getText().toString()));
            editText.setSelection(editText.getText().toString().length());
        }
    }
}
