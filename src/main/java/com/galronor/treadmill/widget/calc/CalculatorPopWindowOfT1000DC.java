/*
 * Calculator popup for four settings: level, speed ratio, maximum speed and minimum speed.
 * pressEnter closes the popup first. It then scales the typed text by ten to the power
 * getValuePoint into an integer and clamps it per editType with a double buzz. The result is
 * divided back and formatted through UnitUtil.getPoint into the bound label with the value unit.
 * Other edit types pass through unclamped. Since pressEnter writes to mTextView without a null
 * check, setContainTextView must run before Enter is pressed.
 */
package com.galronor.treadmill.widget.calc;

import android.content.Context;
import android.widget.TextView;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.UnitUtil;

import java.math.BigDecimal;

/**
 * <p> 描述：计算器弹窗
 */
public class CalculatorPopWindowOfT1000DC extends BaseCalculatorPopWindow {

	public CalculatorPopWindowOfT1000DC(Context context) {
		super(context);
	}

	@Override
	protected void pressEnter() {
		// The popup is dismissed before the value is processed, so Enter always closes it, whether
		// or not the value gets clamped.
		stopPopupWindow();
		// With one decimal place, "9.5" becomes 95; an empty or non-numeric editor makes the
		// BigDecimal constructor throw.
		int outValue = new BigDecimal(editText.getText().toString()).multiply(new BigDecimal(Math.pow(10, getValuePoint()))).intValue();

		/**
		 * 判断阻力级别
		 * */
		if (editType == CTConstant.Calc.LEVEL.ordinal()) {
			// Level is held between 10 and 15.
			if (outValue > 15) {
				Support.buzzerRingMoreTime(50, 2);
				outValue = 15;
			} else if (outValue < 10) {
				Support.buzzerRingMoreTime(50, 2);
				outValue = 10;
			}

		}else if (editType == CTConstant.Calc.SPEED_RATE.ordinal()) { //比例
			// Speed ratio is held between 300 and 1500 in scaled units.
			if (outValue > 1500) {
				Support.buzzerRingMoreTime(50, 2);
				outValue = 1500;
			} else if (outValue < 300) {
				Support.buzzerRingMoreTime(50, 2);
				outValue = 300;
			}
		}else if (editType == CTConstant.Calc.MAX_SPEED.ordinal()) {//最大值
			// Maximum speed limits depend on the unit system: 100 to 130 imperial and 160 to 210
			// metric, compared in scaled units.
			if(!isMetric){
				if (outValue > 130) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = UnitUtil.getFloatToInt(130);
				}else if (outValue < 100) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = UnitUtil.getFloatToInt(100);
				}
			}
			else{
				if (outValue > 210) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = 210;
				} else if (outValue < 160) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = 160;
				}
			}
		}else if (editType == CTConstant.Calc.MIN_SPEED.ordinal()) {//最小值
			// Minimum speed bounds are decimal values multiplied by ten to the power getValuePoint
			// with mulFloat before comparing.
			if(!isMetric){
				if (outValue > UnitUtil.mulFloat(0.6f, (float)Math.pow(10, getValuePoint()))) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = UnitUtil.getFloatToInt(6.0f);
				}else if (outValue < UnitUtil.mulFloat(0.5f, (float)Math.pow(10, getValuePoint()))) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = UnitUtil.getFloatToInt(5.0f);
				}
			}
			else{
				// With one decimal place, the metric range is 8 to 10 scaled, that is 0.8 to 1.0.
				if (outValue > UnitUtil.mulFloat(1f, (float)Math.pow(10, getValuePoint()))) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = (int)(1 * Math.pow(10, getValuePoint()));
				}
				else if (outValue < UnitUtil.mulFloat(0.8f, (float)Math.pow(10, getValuePoint()))) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = (int)(0.8f * Math.pow(10, getValuePoint()));
				}
			}
		}
		/* 设置显示 */
		mTextView.setText(UnitUtil.getPoint(Float.valueOf(""
				+ outValue / Math.pow(10, getValuePoint())), getValuePoint()) + getValueUnit());
	}

	@Override
	protected void setContainTextString(String textString){
		mTextView.setText(textString);
	}

	@Override
	public void setEditType(CTConstant.Calc type) {
		editType = type.ordinal();
	}

	/**
	 * 从哪个textview进入的修改，需要取出该textview里的数值填充value
	 * */
	@Override
	public void setContainTextView(TextView textview) {
		isFirstChick = true;
		if(mTextView != null){
			mTextView.setSelected(false);
		}
		mTextView = textview;
		mTextView.setSelected(true);

		if (textview.getText().toString().equals("")) {
			editText.setText("");
		} else {
			editText.setText(StringUtil.removeUnit(textview.getText().toString()));
			editText.setSelection(editText.getText().toString().length());
		}
	}
}
