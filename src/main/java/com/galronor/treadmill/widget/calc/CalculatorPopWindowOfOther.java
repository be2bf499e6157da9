/*
 * Handles calculator entry for most numeric settings: resistance, age, weight, distance, calories,
 * levels, power, wheel, speed, heart rate, stride, repetitions, lubrication, brake values and a
 * password. setContainTextView copies the bound label's number into the editor. pressEnter scales
 * the typed value by ten to the power getValuePoint into an integer and clamps it for the current
 * editType, buzzing twice when it adjusts. The clamp limits come from fixed bounds, InitParam,
 * stored settings or the metric flag. pressEnter then writes the value and unit back to the label
 * and closes. Some types also store settings or send a brake PWM over serial, with
 * setContainSecTextView providing the second label those brake branches use.
 */
package com.galronor.treadmill.widget.calc;

import android.content.Context;
import android.widget.TextView;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.InitParam;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.UnitUtil;

import java.math.BigDecimal;

/**
 * <p> 描述：计算器弹窗
 */
public class CalculatorPopWindowOfOther extends BaseCalculatorPopWindow {
	private static String TAG = "CalculatorPopWindowOfOther";

	public CalculatorPopWindowOfOther(Context context) {
		super(context);
	}
	
	@Override
	protected void pressEnter() {
		// Stays 0 for the password type, whose text is not treated as a number.
		int outValue = 0;
		if(this.editType != CTConstant.Calc.PASSWORD.ordinal()){
			// With one decimal place, "3.5" becomes 35, and intValue drops any further digits, so
			// "3.57" also gives 35. The editor must hold a number here, since an empty or
			// non-numeric string makes the BigDecimal constructor throw.
			outValue = new BigDecimal(editText.getText().toString()).multiply(new BigDecimal(Math.pow(10, getValuePoint()))).intValue();
		}

		/**
		 * 判断阻力级别
		 * */
		if (editType == CTConstant.Calc.RESISTANCE_LEVEL.ordinal()) {
			// Resistance is held between 5 and 30 in scaled units.
			if (outValue > 30) {
				outValue = 30;
				Support.buzzerRingMoreTime(50, 2);
			} else if (outValue < 5) {
				outValue = 5;
				Support.buzzerRingMoreTime(50, 2);
			}

		}else if (editType == CTConstant.Calc.AGE.ordinal()) { //年龄
			if (outValue > InitParam.MaxAge) {
				outValue = InitParam.MaxAge;
				Support.buzzerRingMoreTime(50, 2);
			} else if (outValue < InitParam.MinAge) {
				outValue = InitParam.MinAge;
				Support.buzzerRingMoreTime(50, 2);
			}

		}else if (editType == CTConstant.Calc.WEIGHT.ordinal()) {//体重
			// Imperial limits come from the kilogram bounds converted with getKgToLb1 and
			// getFloatToInt; metric compares with the kilogram bounds directly.
			if(!isMetric){
				if (outValue > UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(InitParam.MaxWeight))) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(InitParam.MaxWeight));
				}else if (outValue < UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(InitParam.MinWeight))) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(InitParam.MinWeight));
				}
			}
			else{
				if (outValue > InitParam.MaxWeight) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = InitParam.MaxWeight;
				}
				else if(outValue < InitParam.MinWeight){
					Support.buzzerRingMoreTime(50, 2);
					outValue = InitParam.MinWeight;
				}
			}

		}else if (editType == CTConstant.Calc.DISTANCE.ordinal()) {//距离
			// Zero passes through unclamped for distance, so it can be entered; only nonzero
			// values are limited.
			if (outValue != 0) {
				// MaxDis is scaled by the same power of ten as the input, so both sides compare in
				// the same units.
				if (outValue > ((InitParam.MaxDis) * Math.pow(10 , getValuePoint()))) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = (int) ((InitParam.MaxDis) *  Math.pow(10 , getValuePoint()));
				}else if (outValue < (0 * Math.pow(10 , getValuePoint()))) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = (int) (0 * Math.pow(10 , getValuePoint()));
				}
			}
		}else if (editType == CTConstant.Calc.CALORIES.ordinal()) {//卡路里
			if (outValue != 0) {
				if (outValue > InitParam.MaxCalories) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = InitParam.MaxCalories;
				} else if (outValue < InitParam.MinCalories) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = InitParam.MinCalories;
				}
			}

		}else if (editType == CTConstant.Calc.LEVEL.ordinal()) {//计算器级别
			// Level bounds are read from stored settings on each Enter, so changes to them apply
			// at once.
			if (outValue > StorageParam.getMaxLevel(mContext)) {
				Support.buzzerRingMoreTime(50, 2);
				outValue = StorageParam.getMaxLevel(mContext);
			} else if (outValue < StorageParam.getMinLevel(mContext)) {
				Support.buzzerRingMoreTime(50, 2);
				outValue = StorageParam.getMinLevel(mContext);
			}
		}else if (editType == CTConstant.Calc.TARGET_POWER.ordinal()) {//目标功率
			int max;
			// The E1200 and E1000 device types use their own power ceiling; every other type uses
			// the UR ceiling, with one shared minimum.
			if(MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal() ||MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal())
				max = InitParam.MaxTargetPowerOfE;
			else
				max = InitParam.MaxTargetPowerOfUR;
			if (outValue > max) {
				Support.buzzerRingMoreTime(50, 2);
				outValue = max;
			} else if (outValue < InitParam.MinTargetPower) {
				Support.buzzerRingMoreTime(50, 2);
				outValue = InitParam.MinTargetPower;
			}
		}else if(editType == CTConstant.Calc.WHEEL.ordinal()){
			// Metric wheel size is held between 50 and 400; imperial uses the same bounds
			// converted by getCmToInByFloat2.
			if(!isMetric){
				if(outValue > UnitUtil.getCmToInByFloat2(400)){
					Support.buzzerRingMoreTime(50, 2);
					outValue = (int) UnitUtil.getCmToInByFloat2(400);
				}
				else if(outValue < UnitUtil.getCmToInByFloat2(50)){
					Support.buzzerRingMoreTime(50, 2);
					outValue = (int) UnitUtil.getCmToInByFloat2(50);
				}
			}
			else{
				if(outValue > 400){
					Support.buzzerRingMoreTime(50, 2);
					outValue = 400;
				}
				else if(outValue < 50){
					Support.buzzerRingMoreTime(50, 2);
					outValue = 50;
				}
			}
		}
		else if (editType == CTConstant.Calc.SPEED.ordinal()) {//速度
			// The imperial maximum is the stored imperial top speed rounded by getFloatBy1f. The
			// minimum is the metric minimum converted by getKmToMileByFloat1. Both are scaled by
			// the same power of ten as the input.
			if(!isMetric){
				if(outValue > UnitUtil.getFloatBy1f(StorageParam.getMaxSpeedEnglish(mContext)) * Math.pow(10, getValuePoint())){
					Support.buzzerRingMoreTime(50, 2);
					outValue = (int) (UnitUtil.getFloatBy1f(StorageParam.getMaxSpeedEnglish(mContext)) * Math.pow(10, getValuePoint()));
				}

				else if(outValue < (UnitUtil.getKmToMileByFloat1(StorageParam.getMinSpeed(mContext)) * Math.pow(10, getValuePoint()))){
					Support.buzzerRingMoreTime(50, 2);
					outValue = (int) (UnitUtil.getKmToMileByFloat1(StorageParam.getMinSpeed(mContext)) * Math.pow(10, getValuePoint()));
				}
			}
			else{
				if (outValue > StorageParam.getMaxSpeed(mContext) * Math.pow(10, getValuePoint())) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = (int) (StorageParam.getMaxSpeed(mContext) * Math.pow(10, getValuePoint()));
				}
				else if (outValue < UnitUtil.getFloatBy1f((float)(StorageParam.getMinSpeed(mContext) * Math.pow(10, getValuePoint())))) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = (int) (StorageParam.getMinSpeed(mContext) * Math.pow(10, getValuePoint()));
				}
			}
		} else if (editType == CTConstant.Calc.LEVEL_WORK.ordinal()) {//工作级别
			// The work level shares the stored maximum level but has a fixed floor of 5.
			if (outValue > StorageParam.getMaxLevel(mContext)) {
				Support.buzzerRingMoreTime(50, 2);
				outValue = StorageParam.getMaxLevel(mContext);
			} else if (outValue < 5) {
				Support.buzzerRingMoreTime(50, 2);
				outValue = 5;
			}
		} else if (editType == CTConstant.Calc.LEVEL_REST.ordinal()) {//休息级别
			// The rest level is limited by the same speed bounds as the speed branch.
			if(!isMetric){
				if(outValue > UnitUtil.getFloatBy1f(StorageParam.getMaxSpeedEnglish(mContext)) * Math.pow(10, getValuePoint())){
					Support.buzzerRingMoreTime(50, 2);
					outValue = (int) (UnitUtil.getFloatBy1f(StorageParam.getMaxSpeedEnglish(mContext)) * Math.pow(10, getValuePoint()));
				}
				else if(outValue < (UnitUtil.getKmToMileByFloat1(StorageParam.getMinSpeed(mContext)) * Math.pow(10, getValuePoint()))){
					Support.buzzerRingMoreTime(50, 2);
					outValue = (int) (UnitUtil.getKmToMileByFloat1(StorageParam.getMinSpeed(mContext)) * Math.pow(10, getValuePoint()));
				}
			}
			else{
				if (outValue > (StorageParam.getMaxSpeed(mContext) * Math.pow(10, getValuePoint()))) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = (int) (StorageParam.getMaxSpeed(mContext) * Math.pow(10, getValuePoint()));
				} else if (outValue < UnitUtil.getFloatBy1f((float)(StorageParam.getMinSpeed(mContext) * Math.pow(10, getValuePoint())))) {
					Support.buzzerRingMoreTime(50, 2);
					outValue = (int) (StorageParam.getMinSpeed(mContext) * Math.pow(10, getValuePoint()));
				}
			}
		}else if (editType == CTConstant.Calc.PASSWORD.ordinal()) {//密码
			String value = editText.getText().toString();
			/* 设置显示 */
			if(mCaculaterCallBack != null){
				// When a callback is registered, the raw text goes to it and the method returns at
				// once, without touching the label or closing.
				mCaculaterCallBack.caculaterValue(CTConstant.Calc.PASSWORD, value);
				return;
			}
			if (mTextView == null)
				return;
			// Without a callback, an empty password or one of exactly four characters is accepted.
			// Any other length buzzes and leaves the popup open.
			if (value.length() > 0 && value.length() != 4) {
				Support.buzzerRingMoreTime(50, 2);
				return;
			}
			mTextView.setText(value);
			stopPopupWindow();
			return;
		}else if (editType == CTConstant.Calc.HEART_RATE.ordinal()) {//心率
			int maxHrValue, minHrValue;
			// A value of -1 from getMaxHr or getMinHr means no override, so the InitParam target
			// range applies.
			if(getMaxHr() != -1){
				maxHrValue = getMaxHr();
			}else{
				maxHrValue = InitParam.MAX_TARGET_HEART_RATE;
			}

			if(getMinHr() != -1){
				minHrValue = getMinHr();
			}else{
				minHrValue = InitParam.MIN_TARGET_HEART_RATE;
			}
			if(outValue > maxHrValue){
				Support.buzzerRingMoreTime(50, 2);
				outValue = maxHrValue;
			}else if(outValue < minHrValue){
				Support.buzzerRingMoreTime(50, 2);
				outValue = minHrValue;
			}
		}else if (editType == CTConstant.Calc.STRIDE.ordinal()) {//步幅
			int maxStrideValue = InitParam.MAX_MY_STRIDE_LENGHTH, minStrideValue = InitParam.MIN_MY_STRIDE_LENGHTH;
			if(outValue > maxStrideValue){
				Support.buzzerRingMoreTime(50, 2);
				outValue = maxStrideValue;
			}else if(outValue < minStrideValue){
				Support.buzzerRingMoreTime(50, 2);
				outValue = minStrideValue;
			}
		} else if (editType == CTConstant.Calc.REPETITION.ordinal()) {//重复
			int maxStrideValue = InitParam.MAX_REPETITION, minStrideValue = InitParam.MIN_REPETITION;
			if(outValue > maxStrideValue){
				Support.buzzerRingMoreTime(50, 2);
				outValue = maxStrideValue;
			}else if(outValue < minStrideValue){
				Support.buzzerRingMoreTime(50, 2);
				outValue = minStrideValue;
			}
		} else if (editType == CTConstant.Calc.LUBE.ordinal()) {//润滑
			// Zero or negative lubrication input returns early, leaving the popup open and nothing
			// stored.
			if (outValue <= 0) {//小于等于0
				return;
			}
			if(!isMetric){
				// Only an in-range value is stored, which also resets the run distance and clears
				// the first-lube flag. An over-limit value is clamped and shown but not stored.
				if (outValue > InitParam.MAX_LUB_DIS_ENGLISH) {//英里范围
					Support.buzzerRingMoreTime(50,  2);
					outValue = InitParam.MAX_LUB_DIS_ENGLISH;
				}else{
					// Imperial input is converted with getMileToKm before storing.
					StorageParam.setMaxLubeDis(mContext, UnitUtil.getMileToKm(outValue));
					StorageParam.setRunLubeDis(mContext, 0);
					StorageParam.setIsFirstLube(mContext, false);
				}
			}
			else{
				if (outValue > InitParam.MAX_LUB_DIS) {//公里范围
					Support.buzzerRingMoreTime(50, 2);
					outValue = InitParam.MAX_LUB_DIS;
				} else {
					StorageParam.setMaxLubeDis(mContext, (float)outValue);
					StorageParam.setRunLubeDis(mContext, 0);
					StorageParam.setIsFirstLube(mContext, false);
				}
			}
		} else if (editType == CTConstant.Calc.BRAKE_LEVEL.ordinal()) {//刹车级别
			// Levels 1 to 30 index the counter table at level minus one; anything else closes the
			// popup without changing the label.
			if (outValue > 30 || outValue <= 0) {//超出范围时不修改，直接关闭
				stopPopupWindow();
				return;
			}else{
				// Shows the table's PWM for this level in the second label and sends it out.
				// mSecTextView must already be set through setContainSecTextView.
				mSecTextView.setText((int)counter[outValue-1] + "");
				SerialUtils.getInstance().setFacPWM(counter[outValue-1]);
			}

		}else if (editType == CTConstant.Calc.BRAKE_PWM.ordinal()) {//刹车PWM
			// PWM values from 1 to 1000 are accepted; anything else closes the popup without
			// sending.
			if (outValue > 1000 || outValue <= 0) {//超出范围时不修改，直接关闭
				stopPopupWindow();
				return;
			}else{
				// Sends the PWM, then writes it into the table slot for the level shown in the
				// second label, so the table follows manual edits. With "3" shown and 450 entered,
				// counter[2] becomes 450.
				SerialUtils.getInstance().setFacPWM(outValue);
				counter[Integer.parseInt(mSecTextView.getText().toString())-1] = (short)(outValue & 0xffff);
			}
		}

		/* 设置显示 */
		if (mTextView != null) {
			// With decimals the division gives a double, so 35 with one decimal place shows 3.5
			// plus the unit; types without decimals print the integer.
			mTextView.setText((getValuePoint() != 0) ? (outValue / Math.pow(10, getValuePoint())) + getValueUnit() : outValue + getValueUnit());
		}

		stopPopupWindow();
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
			// removeUnit strips the unit text so the editor holds only the number that pressEnter
			// will parse.
			editText.setText(StringUtil.removeUnit(textview.getText().toString()));
			editText.setSelection(editText.getText().toString().length());
		}

	}
	@Override
	public void setContainSecTextView(TextView textview) {
		// Kept for the brake branches of pressEnter, which read and write this label.
		mSecTextView = textview;
	}

}
