/*
 * Sets up a custom interval run across two pages toggled by next and back, with calculator popups
 * editing the work and rest times, work and rest levels and repetition count. A text watcher
 * recomputes the total time from the two durations and the repetitions. reFlashLineChart turns the
 * levels into an alternating rest and work profile shown on the chart. When a run starts,
 * setRunInfo rebuilds that profile and copies every field into RunningDataManager and
 * UserInfoManager, then startRunning stores the run mode and opens the running screen.
 */
package com.galronor.treadmill.modeSelectActivity.intervals;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.InitParam;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.runningActivity.intervals.CustomRunningActivity;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;

import java.util.Arrays;

/**
 * Receives the text watcher callbacks for the work time, rest time and repetition fields.
 */
public class CustomActivity extends BaseIntervalsActivity implements TextWatcher {
    private RelativeLayout page1;
    private RelativeLayout page2;

    private TextView txt_select_time_work;
    private TextView txt_select_time_rest;
    private TextView txt_select_level_work;
    private TextView txt_select_level_rest;
    private TextView txt_select_repetition;

    private ImageView btn_next;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, because the base calls setInfo from there and setInfo
        // indexes runModeLevel by mRunMode.
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_INTERVAL_CUSTOM.ordinal();
        super.onCreate(savedInstanceState);
    }

    @Override
    public int setLayout() {
        return R.layout.activity_intervals_custom;
    }

    @Override
    public void onClick(View v) {
        // The base handles start, media, home, age and weight, and rings the buzzer for every id
        // except start, including the ids handled below.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                shortDownPop();
                // Back on the second page returns to the first; on the first page it closes this
                // screen.
                if (page2.getVisibility() == View.VISIBLE) {
                    page1.setVisibility(View.VISIBLE);
                    page2.setVisibility(View.GONE);
                } else {
                    finish();
                }
                break;
            case R.id.btn_next:
                shortDownPop();
                // The redraw is queued through the handler, so it runs after the page switch
                // below, with the field values as they are at that moment.
                sendMsgProc(MSG_PROC_REFRESH_LINE_CHART, 0);
                page1.setVisibility(View.GONE);
                page2.setVisibility(View.VISIBLE);
                break;
            case R.id.txt_select_level_rest:
                // Rest level and repetition open the calculator at the left anchor and work level
                // at the right; each opening closes the time calculator so one popup shows at a
                // time.
                otherCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                otherCalc.setEditType(CTConstant.Calc.LEVEL);
                otherCalc.setContainTextView(txt_select_level_rest);
                otherCalc.setCap(R.string.keyboard_edit_level, R.string.keyboard_edit_rest /* 休息 */);
                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;
            case R.id.txt_select_level_work:
                otherCalc.startPopupWindow(findViewById(R.id.main), CALC_RIGHT_X, CALC_RIGHT_Y);
                otherCalc.setEditType(CTConstant.Calc.LEVEL);
                otherCalc.setContainTextView(txt_select_level_work);
                otherCalc.setCap(R.string.keyboard_edit_level, R.string.keyboard_edit_work);
                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;
            case R.id.txt_select_repetition:
                otherCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                otherCalc.setEditType(CTConstant.Calc.REPETITION);
                otherCalc.setContainTextView(txt_select_repetition);
                otherCalc.setCap(R.string.keyboard_edit_repetition, -1);
                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;
            case R.id.txt_select_time_rest:
                timeCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                // Both time fields edit in minutes and seconds with the time unit shown; rest
                // opens at the left anchor and work at the right, and each closes the other
                // calculator.
                timeCalc.setChainType(CTConstant.Calc.MIN_SEC);
                timeCalc.setEditType(CTConstant.Calc.MIN);
                timeCalc.setContainTextView(txt_select_time_rest);
                timeCalc.setCap(R.string.keyboard_edit_time, R.string.keyboard_edit_min);
                timeCalc.setShowTimeUnit(true);
                if (otherCalc.isShowingPopWindow()) {
                    otherCalc.stopPopupWindow();
                }
                break;
            case R.id.txt_select_time_work:
                timeCalc.startPopupWindow(findViewById(R.id.main), CALC_RIGHT_X, CALC_RIGHT_Y);
                timeCalc.setChainType(CTConstant.Calc.MIN_SEC);
                timeCalc.setEditType(CTConstant.Calc.MIN);
                timeCalc.setContainTextView(txt_select_time_work);
                timeCalc.setCap(R.string.keyboard_edit_time, R.string.keyboard_edit_min);
                timeCalc.setShowTimeUnit(true);
                if (otherCalc.isShowingPopWindow()) {
                    otherCalc.stopPopupWindow();
                }
                break;
        }
    }

    @Override
    public void init() {
        page1 = (RelativeLayout) findViewById(R.id.fl_custom_p1);
        page2 = (RelativeLayout) findViewById(R.id.fl_custom_p2);
        txt_select_time_work = (TextView) findViewById(R.id.txt_select_time_work);
        txt_select_time_rest = (TextView) findViewById(R.id.txt_select_time_rest);
        txt_select_level_work = (TextView) findViewById(R.id.txt_select_level_work);
        txt_select_level_rest = (TextView) findViewById(R.id.txt_select_level_rest);
        txt_select_repetition = (TextView) findViewById(R.id.txt_select_repetition);
        btn_next = (ImageView) findViewById(R.id.btn_next);
        // Default Setting
        txt_select_time_work.setText(TimeStringUtil.getSecToRemainTime(60L));
        txt_select_time_rest.setText(TimeStringUtil.getSecToRemainTime(60L));
    }

    @Override
    public void setInfo() {

        page1.setVisibility(View.VISIBLE);
        page2.setVisibility(View.GONE);
        // Seeds the chart with the first 30 levels of this mode's default table; the table row
        // must hold at least 30 values, or arraycopy throws.
        System.arraycopy(RunParamTableManager.getInstance(this).runModeLevel[RunningDataManager.getInstance().mRunMode], 0, mLevelList, 0, 30);
        linChart.setClickAble(false);
        linChart.setDrawType(1);
        linChart.setLevelList(mLevelList);
        if (!isMetric) {
            linChartUnit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_speed_calibration_mile_1));
        } else {
            linChartUnit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_speed_calibration_km_1));
        }
        // Default values
        txt_select_level_work.setText("16");
        txt_select_level_rest.setText("2");
        txt_select_repetition.setText("10");
        int curAge = InitParam.defaultAge;
        float curWeight = InitParam.defaultWeight;
        // Logged-in users get their stored age and weight; otherwise the InitParam defaults stay.
        if (isLogin) {
            curAge = UserInfoManager.getInstance().getmAge();
            curWeight = UserInfoManager.getInstance().getmWeight();
        }
        // Written directly because the text watchers are attached later, in setListener, so
        // afterTextChanged does not run while the defaults are set.
        txt_select_time.setText(TimeStringUtil.getMsToTimeValue(1200000f));
        txt_select_age.setText(curAge + "");
        // The weight is held in kilograms and shown rounded; when not metric, it is converted to
        // pounds first.
        txt_select_weight.setText(isMetric ? UnitUtil.getFloatToInt(curWeight) + " " + getString(R.string.unit_kg) : UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(curWeight)) + " "
                + getString(R.string.unit_lbs));
    }

    @Override
    public void setListener() {
        btn_next.setOnClickListener(this);
        txt_select_time_work.setOnClickListener(this);
        txt_select_time_rest.setOnClickListener(this);
        txt_select_level_work.setOnClickListener(this);
        txt_select_level_rest.setOnClickListener(this);
        txt_select_repetition.setOnClickListener(this);
        txt_select_level_rest.setOnClickListener(this);
        txt_select_level_rest.setOnClickListener(this);
        // Watchers go only on the two durations and the repetitions, the inputs to the total;
        // level changes leave the total alone and reach the profile through reFlashLineChart.
        txt_select_time_work.addTextChangedListener(this);
        txt_select_time_rest.addTextChangedListener(this);
        txt_select_repetition.addTextChangedListener(this);
    }

    @Override
    public void reFlashLineChart() {
        StorageParam.getMinSpeed(mContext);
        // Integer.parseInt throws NumberFormatException if the repetition text is not a plain
        // integer.
        int repetitionNum = Integer.parseInt(txt_select_repetition.getText().toString());
        // Each repetition yields two stages, rest then work.
        int totalNum = repetitionNum * 1 * 2;
        float stageLevel = Float.parseFloat(StringUtil.removeUnit(txt_select_level_work.getText().toString()));
        float restLevel = Float.parseFloat(StringUtil.removeUnit(txt_select_level_rest.getText().toString()));
        // Rounds the stage count up to whole blocks of 30, with at least one block. For example,
        // 10 repetitions give 20 stages in 30 slots, 20 repetitions give 40 stages in 60 slots,
        // and 0 repetitions give 30 zeros.
        int curFreSection = totalNum % 30 > 0 ? (totalNum / 30 + 1) : totalNum / 30;
        int curAllSection = Math.max(curFreSection * 30, 30);
        float[] levelList = new float[curAllSection];
        Arrays.fill(levelList, 0);
        // 休息
        for (int i = 0; i < totalNum / 2; i++) {
            // Even slots take the rest level and odd slots the work level; with the defaults 2 and
            // 16 the list starts 2, 16, 2, 16, and slots past totalNum stay 0.
            levelList[i * 2] = restLevel;
            levelList[i * 2 + 1] = stageLevel;
        }
        // The running side gets the full list, which may exceed 30 entries; the chart gets only
        // the first 30, through mLevelList.
        RunningDataManager.getInstance().levelArray = levelList;
        System.arraycopy(levelList, 0, mLevelList, 0, 30);
        linChart.setLevelList(mLevelList);
        linChart.postInvalidate();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Adds the work and rest values from getMsFromString, multiplies by the repetitions, then
        // by 1000 before formatting. It runs after any of the three watched fields changes, so all
        // three must parse.
        int second = (StringUtil.getMsFromString(txt_select_time_work.getText().toString(), CTConstant.Calc.MIN_SEC) + StringUtil.getMsFromString(
                txt_select_time_rest.getText().toString(), CTConstant.Calc.MIN_SEC)) * Integer.parseInt(txt_select_repetition.getText().toString());
        txt_select_time.setText(TimeStringUtil.getMsToTimeValue(second * 1000));
    }


    @Override
    public void setRunInfo() {
        // The level profile is built from the fields as they are now, whichever page the run starts from.
        reFlashLineChart();
        // The weight is parsed from the displayed text after its unit is stripped, rounded, then
        // stored in kilograms, using getLbToKg1 when the display is in pounds.
        float weight = UnitUtil.getFloatToInt(Float.parseFloat(StringUtil.removeUnit(txt_select_weight.getText().toString())));
        UserInfoManager.getInstance().setmRunAge(Integer.parseInt(txt_select_age.getText().toString()));
        UserInfoManager.getInstance().setmRunWeight(isMetric ? weight : UnitUtil.getLbToKg1(weight));
        // Total run time is parsed from the hours-minutes-seconds text kept up to date by the
        // watcher.
        UserInfoManager.getInstance().setmRunTime(UnitUtil.getFloatToInt(StringUtil.getMsFromString(txt_select_time.getText().toString(), CTConstant.Calc.HR_MIN_SEC)));
        // Work and rest durations are read in the same minutes-seconds format the time calculator
        // edits.
        RunningDataManager.getInstance().workTime = StringUtil.getMsFromString(txt_select_time_work.getText().toString(), CTConstant.Calc.MIN_SEC);
        RunningDataManager.getInstance().restTime = StringUtil.getMsFromString(txt_select_time_rest.getText().toString(), CTConstant.Calc.MIN_SEC);
        RunningDataManager.getInstance().workLevel = Float.parseFloat(StringUtil.removeUnit(txt_select_level_work.getText().toString()));
        RunningDataManager.getInstance().restLevel = Float.parseFloat(StringUtil.removeUnit(txt_select_level_rest.getText().toString()));
        RunningDataManager.getInstance().repetitionTimes = Integer.parseInt(txt_select_repetition.getText().toString());
        // Matches totalNum in reFlashLineChart: repetitions times two.
        RunningDataManager.getInstance().totalStageNum = Integer.parseInt(txt_select_repetition.getText().toString()) * 1 * 2;
        Log.d(TAG, " --- RunningDataManager.getInstance().totalStageNum " + RunningDataManager.getInstance().totalStageNum);
    }

    @Override
    public void startRunning() {
        // The run mode is saved before the running activity is launched.
        StorageParam.setRunMode(mContext, RunningDataManager.getInstance().mRunMode);
        Intent intent = new Intent(this, CustomRunningActivity.class);
        IntentUtils.leftAnimStartActivityForResult(this, intent, false);
    }
}
