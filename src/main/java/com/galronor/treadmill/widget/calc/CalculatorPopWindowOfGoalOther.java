/*
 * A goal-entry keypad whose enter key turns the typed decimal into a fixed-point integer with
 * getValuePoint() implied decimals. It then clamps that integer to the limits for the current edit
 * type, with a double buzz when a limit applies, and writes the result with its unit into the
 * target text view.
 */
package com.galronor.treadmill.widget.calc;

import android.content.Context;
import android.widget.TextView;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.InitParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.UnitUtil;

import java.math.BigDecimal;

public class CalculatorPopWindowOfGoalOther extends BaseCalculatorPopWindow {
    public CalculatorPopWindowOfGoalOther(Context context) {
        super(context);
    }

    /**
     * The popup is stopped first. Scaling example: with a value point of 1 and the text "5.25",
     * 5.25 × 10 = 52.5 truncates to 52, and the target shows "5.2" plus the unit.
     */
    @Override
    protected void pressEnter() {
        stopPopupWindow();
        int outValue = new
                BigDecimal(editText.getText().toString()).
                multiply(new BigDecimal(Math.pow(10, getValuePoint()))).intValue();
        // For distance and calories, a zero skips clamping and passes through unchanged. Distance
        // limits are scaled by 10^point to match outValue, while the calorie limits are compared
        // as they are.
        if (editType == CTConstant.Calc.DISTANCE.ordinal()) {
            if (outValue != 0) {
            if (outValue > Math.pow(10, getValuePoint()) * InitParam.MaxGoalDis) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = (int) (Math.pow(10, getValuePoint()) * InitParam.MaxGoalDis);
            } else if (outValue < Math.pow(10, getValuePoint()) * InitParam.MinGoalDis) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = (int) (Math.pow(10, getValuePoint()) * InitParam.MinGoalDis);
            }
            }
        } else if (editType == CTConstant.Calc.CALORIES.ordinal()) {
            if (outValue != 0) {
            if (outValue > InitParam.MaxCalories) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = InitParam.MaxCalories;
            } else if (outValue < InitParam.MinCalories) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = InitParam.MinCalories;
            }
            }
        } else if (editType == CTConstant.Calc.AGE.ordinal()) {
            // Age is always clamped, so an entry of 0 becomes MinAge.
            if (outValue > InitParam.MaxAge) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = InitParam.MaxAge;
            } else if (outValue < InitParam.MinAge) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = InitParam.MinAge;
            }
        } else if (editType == CTConstant.Calc.WEIGHT.ordinal()) {
            // In imperial mode the kilogram weight limits are converted to pounds and then to int
            // before the comparison; in metric mode they are used directly.
            if (!isMetric) {
                if (outValue > UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(InitParam.MaxWeight))) {
                    Support.buzzerRingMoreTime(50, 2);
                    outValue = UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(InitParam.MaxWeight));
                } else if (outValue < UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(InitParam.MinWeight))) {
                    Support.buzzerRingMoreTime(50, 2);
                    outValue =  UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(InitParam.MinWeight));
                }

            } else {
                if (outValue >  InitParam.MaxWeight) {
                    Support.buzzerRingMoreTime(50, 2);
                    outValue = InitParam.MaxWeight;
                } else if (outValue < InitParam.MinWeight) {
                    Support.buzzerRingMoreTime(50, 2);
                    outValue = InitParam.MinWeight;
                }
            }

        }
        // With a nonzero value point the division yields a double, so the text shows a decimal (52
        // → "5.2"); with point 0 the integer is shown as it is.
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

    /**
     * Highlights the new target and loads its text without the unit into the field. The flag is
     * set so the first digit typed replaces the loaded value.
     */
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
