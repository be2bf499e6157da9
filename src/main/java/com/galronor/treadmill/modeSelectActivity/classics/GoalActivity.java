/*
 * Setup screen for the classic goal run. It fills age, weight, goal time, distance and calorie
 * fields from defaults or from the logged-in user's profile, and each field opens a pop-up keypad
 * for editing. Every change to a goal field re-runs isOk, which marks each goal valid or invalid
 * and zeroes its target in RunningDataManager when the goal is too small. setRunInfo later
 * converts the shown values to metric and writes them to UserInfoManager and RunningDataManager,
 * and startRunning opens GoalRunningActivity.
 */
package com.galronor.treadmill.modeSelectActivity.classics;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.InitParam;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.runningActivity.classics.GoalRunningActivity;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.SafeKeyTimer;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfGoalOther;

/**
 * 目标跑步Demo
 */
public class GoalActivity extends BaseClassicsActivity {
    private TextView txt_goal_time;
    private TextView txt_goal_distance;
    private TextView txt_goal_calories;

    /**
     * Keypad shared by the age, weight, distance and calorie fields; it is created in setInfo, so
     * clicks reach it only after setup has run.
     */
    private CalculatorPopWindowOfGoalOther goalCaculater;

    /**
     * Validity flags refreshed by isOk through the judge methods; setRunInfo writes a goal into
     * the shared run data only while its flag is true.
     */
    private boolean isTimeText = true;
    private boolean isCaloriesText = true;
    private boolean isDistanceTex = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so any use of the mode during base setup already sees the goal
        // mode; setInfo also uses it as the row index into the level table.
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_CLASSIC_GOAL.ordinal();
        super.onCreate(savedInstanceState);
    }

    @Override
    public int setLayout() {
        return R.layout.activity_classics_goal;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {

            // The age, weight, distance and calorie fields share one keypad, so each case
            // retargets it with a new edit type, target view and caption, and closes the separate
            // time keypad so only one pop-up is open at a time.
            case R.id.txt_select_age://年龄
                goalCaculater.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                goalCaculater.setEditType(CTConstant.Calc.AGE);
                goalCaculater.setContainTextView(txt_select_age);
                goalCaculater.setCap(R.string.keyboard_edit_age,-1);
                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;

            case R.id.txt_select_weight://体重
               goalCaculater.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
               goalCaculater.setEditType(CTConstant.Calc.WEIGHT);
               goalCaculater.setContainTextView(txt_select_weight);
               goalCaculater.setCap(R.string.keyboard_edit_weight,-1);
               goalCaculater.setValueUnit(getString(isMetric ? R.string.unit_kg : R.string.unit_lbs));
               if (timeCalc.isShowingPopWindow()) {
                   timeCalc.stopPopupWindow();
               }

                break;
            // Time uses its own hours/minutes keypad on the right, so both other keypads are
            // closed.
            case R.id.txt_goal_time:
                timeCalc.startPopupWindow(findViewById(R.id.main), CALC_RIGHT_X, CALC_RIGHT_Y);
                timeCalc.setChainType(CTConstant.Calc.HR_MIN);
                timeCalc.setEditType(CTConstant.Calc.HR);
                timeCalc.setContainTextView(txt_goal_time);
                if (goalCaculater.isShowingPopWindow()) {
                    goalCaculater.stopPopupWindow();
                }
                if(otherCalc.isShowingPopWindow()){
                    otherCalc.stopPopupWindow();
                }
                break;

            case R.id.txt_goal_distance:

                goalCaculater.startPopupWindow(findViewById(R.id.main), CALC_RIGHT_X, CALC_RIGHT_Y);
                goalCaculater.setEditType(CTConstant.Calc.DISTANCE);
                // Distance accepts one decimal place, matching the "0.0" starting text.
                goalCaculater.setValuePoint(1);
                goalCaculater.setContainTextView(txt_goal_distance);
                goalCaculater.setCap(R.string.keyboard_edit_distance,-1);
                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;

            case R.id.txt_goal_calories:

                goalCaculater.startPopupWindow(findViewById(R.id.main), CALC_RIGHT_X, CALC_RIGHT_Y);
                goalCaculater.setEditType(CTConstant.Calc.CALORIES);
                goalCaculater.setContainTextView(txt_goal_calories);
                goalCaculater.setCap(R.string.keyboard_edit_calories,-1);
                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;


        }

    }


    /**
     * The judge calls only refresh the validity flags and clear stale targets; whether the start
     * button is enabled depends solely on SafeKeyTimer's safe state.
     */
    @Override
    public void isOk() {
        judgeDistance(txt_goal_distance.getText().toString());
        judgeTime(txt_goal_time.getText().toString());
        judgeCalories(txt_goal_calories.getText().toString());
        if (SafeKeyTimer.getInstance().getIsSafe()) {
            btn_start.setEnabled(true);
        } else {
            btn_start.setEnabled(false);
        }
    }

    @Override
    public void init() {
        txt_goal_time = (TextView) findViewById(R.id.txt_goal_time);
        txt_goal_distance = (TextView) findViewById(R.id.txt_goal_distance);
        txt_goal_calories = (TextView) findViewById(R.id.txt_goal_calories);
        txt_select_age = (TextView) findViewById(R.id.txt_select_age);
        txt_select_weight = (TextView) findViewById(R.id.txt_select_weight);
    }

    @Override
    public void setInfo() {
        // Copies the 30 level values for the current run mode into mLevelList, which setRunInfo
        // hands on as the run's level array.
        System.arraycopy(RunParamTableManager.getInstance(this).runModeLevel[RunningDataManager.getInstance().mRunMode], 0,
                mLevelList, 0, 30);

        if (!isMetric) {//英制
            txt_goal_distance.setBackgroundResource(R.drawable.btn_goal_distance_mile);

        } else {//公制
            txt_goal_distance.setBackgroundResource(R.drawable.btn_goal_distance_km);
        }
        int curAge = InitParam.defaultAge;
        float curWeight = InitParam.defaultWeight;
        float curTime = 0;
        // Without a login, age and weight fall back to InitParam defaults and the goal time stays
        // 0.
        if (isLogin) {
            curAge = UserInfoManager.getInstance().getmAge();
            curWeight = UserInfoManager.getInstance().getmWeight();
            curTime = UserInfoManager.getInstance().getmProgramTime();
        }
        txt_select_age.setText(curAge+"");

        // Weight is kept in kg and shown as a whole number, converted to pounds first in imperial
        // mode.
        txt_select_weight.setText(isMetric ?
                UnitUtil.getFloatToInt(curWeight) + " " + getString(R.string.unit_kg) :
                UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(curWeight)) + " " + getString(R.string.unit_lbs));
        // curTime is multiplied by 1000 before formatting, so the profile time is taken as
        // seconds.
        txt_goal_time.setText(TimeStringUtil.getMsToHourMinValue(curTime * 1000));
        // Distance "0.0" and calories "0" both fail their judge checks, so these goals start out
        // inactive with cleared targets.
        txt_goal_distance.setText("0.0");
        txt_goal_calories.setText("0");
        goalCaculater = new CalculatorPopWindowOfGoalOther(mContext);
    }

    @Override
    public void setListener() {
        txt_goal_time.setOnClickListener(this);
        txt_goal_distance.setOnClickListener(this);
        txt_goal_calories.setOnClickListener(this);
        txt_select_weight.setOnClickListener(this);
        // The watcher is shared by the three goal fields; onTextChanged calls isOk, so every
        // keypad edit revalidates all goals and refreshes the start button.
        TextWatcher mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isOk();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        txt_goal_time.addTextChangedListener(mTextWatcher);
        txt_goal_distance.addTextChangedListener(mTextWatcher);
        txt_goal_calories.addTextChangedListener(mTextWatcher);
    }

    @Override
    public void reFlashLineChart() {

    }

    @Override
    public void setRunInfo() {
        try {
            // Age and weight text may carry a unit suffix, which removeUnit strips before parsing.
            UserInfoManager.getInstance().setmRunAge(Integer.valueOf(StringUtil.removeUnit(txt_select_age.getText().toString())));
            int mCurW = Integer.valueOf(StringUtil.removeUnit(txt_select_weight.getText().toString()));
            // Run weight is always stored in kg; imperial input is converted from pounds first.
            if (!isMetric) {
                UserInfoManager.getInstance().setmRunWeight(UnitUtil.getLbToKg1(mCurW));
            } else {
                UserInfoManager.getInstance().setmRunWeight(mCurW);
            }
            // Goal time text is "HH:MM" and is stored in seconds, e.g. "01:30" gives 1*3600 +
            // 30*60 = 5400.
            if (isTimeText) {
                String[] mTime = txt_goal_time.getText().toString().split(":");
                UserInfoManager.getInstance().setmRunTime(Integer.valueOf(mTime[0]) * 60 * 60 + Integer.valueOf(mTime[1]) * 60);
            }
            if (isDistanceTex) {
                float distance = Float.valueOf(txt_goal_distance.getText().toString());
                // Target distance is stored in km; imperial input is converted from miles.
                if (!isMetric) {
                    RunningDataManager.getInstance().targetDistance = UnitUtil.getMileToKm(distance);
                } else {
                    RunningDataManager.getInstance().targetDistance = distance;
                }

            }
            if (isCaloriesText) {
                RunningDataManager.getInstance().targetCalorie = Float.valueOf(txt_goal_calories.getText().toString());
            }
            UnitUtil.getFloatBy1f(StorageParam.getMinSpeed(mContext));
            // The array reference is passed on, not copied, so the run shares mLevelList with this
            // screen.
            RunningDataManager.getInstance().levelArray = mLevelList;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    void startRunning() {
        // The chosen mode is saved to storage before GoalRunningActivity is started for a result
        // with the left-slide animation.
        StorageParam.setRunMode(mContext, RunningDataManager.getInstance().mRunMode);
        Intent intent = new Intent(mContext, GoalRunningActivity.class);
        IntentUtils.leftAnimStartActivityForResult(this, intent, false);
    }

    @Override
    public void shortDownPop() {
        // Null checks cover calls made before the keypads have been created.
        if (timeCalc != null && timeCalc.isShowingPopWindow()) {
            timeCalc.stopPopupWindow();
        }
        if(goalCaculater != null && goalCaculater.isShowingPopWindow()){
            goalCaculater.stopPopupWindow();
        }

    }


    /**
     * A goal time is valid only as exactly two colon-separated parts that are not both zero:
     * "00:00" is rejected and clears the run time, while "00:30" is accepted.
     */
    private void judgeTime(String time) {
        String[] hrAndMin = time.split(":");
        if (hrAndMin.length != 2 || (Integer.valueOf(hrAndMin[0]) == 0 && Integer.valueOf(hrAndMin[1]) == 0)) {
            isTimeText = false;
            UserInfoManager.getInstance().setmRunTime(0L);

        } else {
            isTimeText = true;
        }
    }

    private void judgeDistance(String distance) {
        // Distances below 0.2 are rejected: "0.0" clears targetDistance, while "0.2" is accepted.
        if (distance.isEmpty() || Float.valueOf(distance) < 0.2) {
            isDistanceTex = false;
            RunningDataManager.getInstance().targetDistance = 0;
        } else {
            isDistanceTex = true;
        }
    }

    private void judgeCalories(String calories) {
        // The unit suffix is stripped first, then anything under 20 is rejected: "0" clears
        // targetCalorie, while "20" is accepted.
        calories = StringUtil.removeUnit(calories);
        if (calories.isEmpty() || Integer.valueOf(calories) < 20) {
            isCaloriesText = false;
            RunningDataManager.getInstance().targetCalorie = 0;
        } else {
            isCaloriesText = true;
        }
    }
}
