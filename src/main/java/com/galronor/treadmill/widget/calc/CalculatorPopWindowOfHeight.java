/*
 * Collects a height through the shared calculator popup, either as one centimetre value or as two
 * steps, feet then inches. setContainTextView binds the target label and seeds the editor from it.
 * An imperial label is split into the oldValues pair. pressEnter clamps the typed number for the
 * current edit type and writes it back through setContainTextString. The feet step moves on to
 * inches instead of closing. oldValues is shared by these three methods, so an imperial label must
 * be bound with setContainTextView before feet or inches are confirmed.
 */
package com.galronor.treadmill.widget.calc;

import android.content.Context;
import android.widget.TextView;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.InitParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;

public class CalculatorPopWindowOfHeight extends BaseCalculatorPopWindow {
	private static String TAG = "CalculatorPopWindowOfTime";

	/**
	 * Feet at index 0 and inches at index 1, kept as strings taken from the bound label and
	 * overwritten as each step is confirmed, so the label can always be rebuilt with both parts.
	 */
	private String[] oldValues;

	public CalculatorPopWindowOfHeight(Context context) {
		super(context);
		setCap(R.string.keyboard_edit_time, -1);
	}

	@Override
	protected void pressEnter() {
		int num;
		// An empty editor confirms nothing and leaves the popup open on the same step.
		if (editText.getText().toString().isEmpty()) return;
		num = Integer.parseInt(editText.getText().toString());
		if (editType == CTConstant.Calc.HEIGHT_FT.ordinal()) {
			// Feet are capped at 6 with a double buzz; typing 8 stores and shows 6 FT.
			if (num > 6) {
				Support.buzzerRingMoreTime(50, 2);
				num = 6;
			}
			if (mTextView != null)
				setContainTextString(num+"");
			// Preloads the inches step with the inches already in the label, so the user only
			// retypes what changes.
			editText.setText(oldValues[1]);
			editText.setSelection(editText.getText().length());
			// Switching the edit type instead of closing keeps the popup open; the next Enter
			// lands in the inches branch.
			setEditType(CTConstant.Calc.HEIGHT_IN);
		} else if (editType == CTConstant.Calc.HEIGHT_IN.ordinal()) {
			// The inches limit depends on the feet already stored. At 6 ft or more, inches cap at
			// 6, so the top is 6 FT 6 IN. Below that they cap at 11, so 5 ft with 14 typed gives 5
			// FT 11 IN.
			if(Integer.valueOf(oldValues[0]) >= 6) {
				if(num > 6) {
					Support.buzzerRingMoreTime(50, 2);
					num = 6;
				}
			}else if (num > 11) {
				Support.buzzerRingMoreTime(50, 2);
				num = 11;
			}
			if (mTextView != null)
				setContainTextString(num+"");
			stopPopupWindow();
		} else if (editType == CTConstant.Calc.HEIGHT_CM.ordinal()) {
			// Metric height is clamped at both ends to the InitParam range, buzzing when it has to
			// adjust.
			if (num > InitParam.MaxHeight_metric) {
				Support.buzzerRingMoreTime(50, 2);
				num = InitParam.MaxHeight_metric;
			} else if (num < InitParam.MinHeight_metric) {
				Support.buzzerRingMoreTime(50, 2);
				num = InitParam.MinHeight_metric;
			}
			if (mTextView != null)
				setContainTextString(num+"");
			stopPopupWindow();
		}

	}

	@Override
	protected void setContainTextString(String num){
		// Each imperial branch rebuilds the whole label from oldValues, so the part not being
		// edited is kept.
		if(editType == CTConstant.Calc.HEIGHT_FT.ordinal()){
			oldValues[0] = num;
			mTextView.setText(oldValues[0] +" FT " +oldValues[1]+" IN");
		}if(editType == CTConstant.Calc.HEIGHT_IN.ordinal()){
			oldValues[1] = num;
			mTextView.setText(oldValues[0] +" FT " +oldValues[1]+" IN");
		}
		if(editType == CTConstant.Calc.HEIGHT_CM.ordinal()){
			mTextView.setText(num+" CM");
		}
	}

	@Override
	public void setEditType(CTConstant.Calc type) {
		editType = type.ordinal();
		if (editType == CTConstant.Calc.HEIGHT_FT.ordinal()) {
			setCap(R.string.keyboard_edit_height, R.string.keyboard_edit_height_ft);
		} else if (editType == CTConstant.Calc.HEIGHT_IN.ordinal()) {
			setCap(R.string.keyboard_edit_height, R.string.keyboard_edit_height_in);
		}else if (editType == CTConstant.Calc.HEIGHT_CM.ordinal()) {
			setCap(R.string.keyboard_edit_height, R.string.keyboard_edit_height_cm);
		}
	}

	@Override
	public void setContainTextView(TextView textview) {
		isFirstChick = true;
		if(mTextView !=null)
			mTextView.setSelected(false);
		mTextView = textview;
		mTextView.setSelected(true);

		if (textview.getText().toString().equals("")) {
			editText.setText("");
		} else {

			try {
				// A label containing "CM" is treated as metric and its number goes straight to the
				// editor; any other text is read as feet and inches.
				if(textview.getText().toString().trim().indexOf("CM") > 0){
					int num = Integer.valueOf(StringUtil.removeUnit(textview.getText().toString().trim()));
					editText.setText(num + "");
					editText.setSelection(editText.getText().toString().length());
				}else{
					// Splitting on "FT" leaves the feet before it and the inches text after it;
					// removeUnit then strips unit text from each piece, and the editor starts on
					// the feet value.
					oldValues = textview.getText().toString().trim().split("FT");
					oldValues[0] = StringUtil.removeUnit(oldValues[0]);
					oldValues[1] = StringUtil.removeUnit(oldValues[1]);
					int num = Integer.valueOf(oldValues[0]);
					editText.setText(num + "");
					editText.setSelection(editText.getText().toString().length());
				}
			} catch (Exception e) {
				// A label that does not parse is only printed, and the editor keeps whatever it
				// held before.
				e.printStackTrace();
			}
		}
	}


}
