/*
 * Setup screen for the classic hill run. Age, weight and maximum level are edited through the
 * shared keypad and time through the time keypad. The chosen maximum level scales a fixed 30-step
 * level profile, which is drawn in a line chart. Editing the maximum level recomputes the scale
 * factor and triggers a chart refresh, and startRunning saves the mode and opens
 * HillRunningActivity.
 */
package com.galronor.treadmill.modeSelectActivity.classics;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.runningActivity.classics.HillRunningActivity;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.widget.LineChartView;
import com.galronor.treadmill.widget.SelfTextView;

/**
 * 山坡闯关Demo
 */
public class HillActivity extends BaseClassicsActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so base setup and the level-table lookup in reFlashLineChart
        // use the hill mode's row.
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_CLASSIC_HILL.ordinal();
        super.onCreate(savedInstanceState);
    }

    @Override
    public int setLayout() {
        return R.layout.activity_classics_hill;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {

            // The age, weight and level fields share otherCalc, so each case retargets it and
            // closes the time keypad so only one pop-up is open.
            case R.id.txt_select_age://年龄
                otherCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                otherCalc.setEditType(CTConstant.Calc.AGE);
                otherCalc.setContainTextView(txt_select_age);
                otherCalc.setCap(R.string.keyboard_edit_age,-1);
                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;

            case R.id.txt_select_weight://体重
               otherCalc.startPopupWindow(findViewById(R.id.main),CALC_LEFT_X,CALC_LEFT_Y);
               otherCalc.setEditType(CTConstant.Calc.WEIGHT);
               otherCalc.setContainTextView(txt_select_weight);
               otherCalc.setCap(R.string.keyboard_edit_weight,-1);
                // Unlike the goal screen, the unit here gets a leading space.
                otherCalc.setValueUnit(" " + (isMetric ? getString(R.string.unit_kg) : getString(R.string.unit_lbs)));
               if (timeCalc.isShowingPopWindow()) {
                   timeCalc.stopPopupWindow();
               }

                break;
            // Time uses timeCalc at the same left position, so the shared keypad is closed
            // instead.
            case R.id.txt_select_time:
                timeCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                timeCalc.setChainType(CTConstant.Calc.HR_MIN);
                timeCalc.setEditType(CTConstant.Calc.HR);
                timeCalc.setContainTextView(txt_select_time);
                timeCalc.setShowTimeUnit(true);
                if (otherCalc.isShowingPopWindow()) {
                    otherCalc.stopPopupWindow();
                }
                break;
            case R.id.txt_select_max_level:
                otherCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                otherCalc.setEditType(CTConstant.Calc.LEVEL);
                otherCalc.setContainTextView(txt_select_max_level);
                otherCalc.setCap(R.string.keyboard_edit_level,-1);
                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;



        }

    }



    @Override
    public void init() {
        linChart = (LineChartView) findViewById(R.id.select_line_chart);
        linChartUnit = (ImageView) findViewById(R.id.img_select_line_chart_unit);
        txt_select_weight = (SelfTextView) findViewById(R.id.txt_select_weight);
        txt_select_time = (SelfTextView) findViewById(R.id.txt_select_time);
        txt_select_max_level = (SelfTextView) findViewById(R.id.txt_select_max_level);
    }

    @Override
    public void setInfo() {
        super.setInfo();
        linChart.setDrawType(1);
        // The profile is designed around a maximum of 16; when the device maximum is lower, the
        // shown maximum is clamped to it and absLevel becomes the scale ratio, while otherwise
        // absLevel is left as set before.
        defLevel = 16;
        curMaxLevel = defLevel;
        if (curMaxLevel > StorageParam.getMaxLevel(mContext)) {
            curMaxLevel = StorageParam.getMaxLevel(mContext);
            absLevel = curMaxLevel / defLevel;
        }
        txt_select_max_level.setText((int) curMaxLevel + "");
    }

    @Override
    public void setListener() {
        txt_select_weight.setOnClickListener(this);
        txt_select_time.setOnClickListener(this);
        txt_select_max_level.setOnClickListener(this);
        TextWatcher mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-derives the ratio to the default 16, e.g. a typed 32 gives absLevel
                // 32/16 = 2, before the chart refresh is requested.
                curMaxLevel = Integer.valueOf(StringUtil.removeUnit(txt_select_max_level.getText().toString().trim()));
                absLevel = curMaxLevel / defLevel;
                // 1005: refresh the line chart
                sendMsgProc(1005, 0);

            }
        };
        txt_select_max_level.addTextChangedListener(mTextWatcher);
    }

    @Override
    public void reFlashLineChart() {
        // Recopying the unscaled row on every refresh keeps repeated scaling from compounding.
        System.arraycopy(RunParamTableManager.getInstance(this).runModeLevel[RunningDataManager.getInstance().mRunMode], 0,
                mLevelList, 0, 30);
        for (int i = 0; i < 30; i++) {
            // The last character of the scaled value's text decides the rounding: 7.5 rounds up to
            // 8, while 7.4 rounds down to 7.
            mLevelList[i] = UnitUtil.getFloatBy1f(mLevelList[i] * absLevel);
            // round half up on the first decimal digit
            if (Integer.parseInt(String.valueOf(mLevelList[i]).
                    substring(String.valueOf(mLevelList[i]).length() - 1, String.valueOf(mLevelList[i]).length())) < 5) {
                mLevelList[i] = UnitUtil.getFloatToIntClear(mLevelList[i]);
            } else {
                mLevelList[i] = UnitUtil.getFloatToIntClear(mLevelList[i]) + 1;
            }

            // Scaled levels never drop below 1, so a small ratio still gives a usable level.
            if (mLevelList[i] < 1.1f) {
                mLevelList[i] = 1;
            }

            Log.d(TAG, "" + mLevelList[i] + "," + ">>" + absLevel);
        }
        // postInvalidate asks for a redraw without needing to be on the UI thread.
        linChart.setLevelList(mLevelList);
        linChart.postInvalidate();
    }



    @Override
    void startRunning() {

        // The mode is saved to storage before HillRunningActivity is started for a result with the
        // left-slide animation.
        StorageParam.setRunMode(mContext,RunningDataManager.getInstance().mRunMode);
        Intent intent = new Intent(mContext, HillRunningActivity.class);
        IntentUtils.leftAnimStartActivityForResult(this, intent, false);
    }
}
