/*
 * Sets up the plateau classic program before a run. The user picks age, weight, time and a maximum
 * level on keypad popups, and that maximum rescales a 30-step level profile taken from
 * RunParamTableManager's table for this run mode. setInfo starts the maximum at 16, so the scale
 * factor begins at 1, and a TextWatcher recomputes the factor whenever the maximum text changes.
 * setRunInfo moves the entered values into UserInfoManager and the profile into
 * RunningDataManager, and startRunning saves the mode and opens PlateauRunningActivity.
 */
package com.galronor.treadmill.modeSelectActivity.classics;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.runningActivity.classics.PlateauRunningActivity;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.widget.LineChartView;
import com.galronor.treadmill.widget.SelfTextView;

public class PlateauActivity extends BaseClassicsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_CLASSIC_PLATEAU.ordinal();
        super.onCreate(savedInstanceState);
    }

    @Override
    public int setLayout() {
        return R.layout.activity_classics_walk;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.txt_select_age:
                otherCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                otherCalc.setEditType(CTConstant.Calc.AGE);
                otherCalc.setContainTextView(txt_select_age);
                otherCalc.setCap(R.string.keyboard_edit_age, -1);
                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;
            case R.id.txt_select_weight:
                otherCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                otherCalc.setEditType(CTConstant.Calc.WEIGHT);
                otherCalc.setContainTextView(txt_select_weight);
                otherCalc.setCap(R.string.keyboard_edit_weight, -1);
                otherCalc.setValueUnit(" " + (isMetric ? getString(R.string.unit_kg) : getString(R.string.unit_lbs)));
                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;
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
                otherCalc.setCap(R.string.keyboard_edit_max, R.string.keyboard_edit_level);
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
        if (!isMetric) {
            linChartUnit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        } else {
            linChartUnit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        }
        //数据对应值
        defLevel = 16f;
        curMaxLevel = defLevel;
        //选择上去的level比例
        absLevel = curMaxLevel / defLevel;
        //显示的最大值
        txt_select_max_level.setText((int) curMaxLevel + "");

    }

    @Override
    public void setListener() {
        txt_select_weight.setOnClickListener(this);
        txt_select_time.setOnClickListener(this);
        txt_select_max_level.setOnClickListener(this);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs after every edit of the maximum-level text. The unit is stripped and
                // the rest is parsed as a float, so empty or non-numeric text makes Float.valueOf
                // throw NumberFormatException. absLevel is the ratio to 16: a maximum of 20 gives
                // 1.25 and 8 gives 0.5. Message 1005 is posted afterwards.
                curMaxLevel = Float.valueOf(StringUtil.removeUnit(txt_select_max_level.getText().toString().trim()));
                absLevel = curMaxLevel / defLevel;
                sendMsgProc(1005, 0);
            }
        };
        txt_select_max_level.addTextChangedListener(textWatcher);
    }


    @Override
    public void reFlashLineChart() {
        // The first 30 entries of this mode's table row are copied into mLevelList, so the scaling
        // below changes only the copy and not the table.
        System.arraycopy(RunParamTableManager.getInstance(this).runModeLevel[RunningDataManager.getInstance().mRunMode], 0, mLevelList, 0, 30);
        for (int i = 0; i < 30; i++) {
            // Each step is scaled by absLevel and passed through UnitUtil.getFloatBy1f, and
            // anything at or below 1.1 is then set to 1. For example, a table value of 2 with
            // absLevel 0.5 gives 1.0, which becomes 1.
            mLevelList[i] = UnitUtil.getFloatBy1f(mLevelList[i] * absLevel);
            mLevelList[i] = mLevelList[i] <= 1.1 ? 1 : mLevelList[i];
        }
        linChart.postInvalidate();
    }

    @Override
    public void setRunInfo() {
        int intAge;
        float intWeight;
        int intTime = 0;
        // Age and weight are parsed with Integer.valueOf, so decimal or empty text throws
        // NumberFormatException. Imperial weight is converted from pounds to kilograms before it
        // is stored.
        intAge = Integer.valueOf(txt_select_age.getText().toString().trim());
        intWeight = Integer.valueOf(StringUtil.removeUnit(txt_select_weight.getText().toString().trim()));
        if (isMetric) {
            intWeight = intWeight;
        } else {
            intWeight = UnitUtil.getLbToKg1(intWeight);
        }
        String curTime = txt_select_time.getText().toString();
        // The time text is read as hours before the first ':' and minutes after it, then converted
        // to seconds: "1:30" gives 1*3600 + 30*60 = 5400. Text without a ':' makes strTime[1]
        // throw ArrayIndexOutOfBoundsException.
        String strTime[] = curTime.split(":");
        intTime += Integer.valueOf(StringUtil.removeUnit(strTime[0])) * 60 * 60;
        intTime += Integer.valueOf(StringUtil.removeUnit(strTime[1])) * 60;
        // levelArray below receives the mLevelList reference itself, not a copy. Later refreshes
        // of the list therefore change what RunningDataManager holds.
        UserInfoManager.getInstance().setmRunAge(intAge);
        UserInfoManager.getInstance().setmRunWeight(intWeight);
        UserInfoManager.getInstance().setmRunTime(intTime);
        //设置等级列表
        RunningDataManager.getInstance().levelArray = mLevelList;
    }

    @Override
    void startRunning() {
        // The mode is persisted through StorageParam before PlateauRunningActivity is opened for a
        // result.
        StorageParam.setRunMode(mContext,RunningDataManager.getInstance().mRunMode);
        Intent activity = new Intent(mContext, PlateauRunningActivity.class);
        IntentUtils.leftAnimStartActivityForResult(this, activity,false);
    }
}
