/*
 * Sets up the 5K race program before a run. The user picks age, weight, time and a target distance
 * on keypad popups. setInfo shows a default distance of 1 in the display unit, and both setInfo
 * and a TextWatcher convert the distance text into kilometres for
 * RunningDataManager.targetDistance. The level profile is this mode's table row, copied unchanged.
 * setRunInfo passes age, weight, time and that profile on, and startRunning then saves the mode
 * and opens RaceRunningActivity.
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
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.runningActivity.classics.RaceRunningActivity;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.widget.SelfTextView;

public class RaceActivity extends BaseClassicsActivity {

    private TextView txt_select_distance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //竞速模式
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_RACES_5K.ordinal();
        super.onCreate(savedInstanceState);
    }

    @Override
    public int setLayout() {
        return R.layout.activity_classics_race;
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

            case R.id.txt_select_distance:
                otherCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                otherCalc.setEditType(CTConstant.Calc.DISTANCE);
                otherCalc.setContainTextView(txt_select_distance);
                otherCalc.setCap(R.string.keyboard_edit_distance, -1);
                otherCalc.setValueUnit(getString(isMetric ? R.string.unit_km : R.string.unit_m));
                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;
        }
    }

    @Override
    public void init() {
        txt_select_weight = (SelfTextView) findViewById(R.id.txt_select_weight);
        txt_select_time = (SelfTextView) findViewById(R.id.txt_select_time);
        txt_select_distance = (SelfTextView) findViewById(R.id.txt_select_distance);
    }

    @Override
    public void setInfo() {
        super.setInfo();
        if (!isMetric) {
            // The default text is written with its unit and immediately parsed back through
            // StringUtil.removeUnit, so targetDistance is set even if the user never edits the
            // field. Metric values are kept as they are; other values are converted with
            // UnitUtil.getMileToKmByFloat1.
            txt_select_distance.setText("1 M");
        } else {
            txt_select_distance.setText("1 KM");
        }
        float curDistance = Float.valueOf(StringUtil.removeUnit(txt_select_distance.getText().toString().trim()));
        RunningDataManager.getInstance().targetDistance = isMetric ? curDistance : UnitUtil.getMileToKmByFloat1(curDistance);
    }

    @Override
    public void setListener() {
        txt_select_weight.setOnClickListener(this);
        txt_select_time.setOnClickListener(this);
        txt_select_distance.setOnClickListener(this);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The setInfo conversion is repeated after every edit, so targetDistance follows
                // the shown text. Empty or non-numeric text left after unit removal makes
                // Float.valueOf throw NumberFormatException. Message 1005 is then posted.
                float curDistance = Float.valueOf(StringUtil.removeUnit(txt_select_distance.getText().toString().trim()));
                RunningDataManager.getInstance().targetDistance = isMetric ? curDistance : UnitUtil.getMileToKmByFloat1(curDistance);
                sendMsgProc(1005, 0);
            }
        };
        txt_select_distance.addTextChangedListener(textWatcher);
    }


    @Override
    public void reFlashLineChart() {
        // This only copies the first 30 table entries for the race mode into mLevelList. Unlike
        // the plateau screen, there is no scaling and no redraw here.
        System.arraycopy(RunParamTableManager.getInstance(this).runModeLevel[RunningDataManager.getInstance().mRunMode], 0, mLevelList, 0, 30);
    }

    @Override
    public void setRunInfo() {
        int intAge;
        float intWeight;
        int intTime = 0;
        // Age and weight must be whole numbers for Integer.valueOf to parse them. Imperial weight
        // is converted from pounds to kilograms.
        intAge = Integer.valueOf(txt_select_age.getText().toString().trim());
        intWeight = Integer.valueOf(StringUtil.removeUnit(txt_select_weight.getText().toString().trim()));
        if (isMetric) {
            intWeight = intWeight;
        } else {
            intWeight = UnitUtil.getLbToKg1(intWeight);
        }
        String curTime = txt_select_time.getText().toString();
        // The time is read as hours and minutes and turned into seconds: "0:45" gives 0 + 45*60 =
        // 2700. A missing ':' throws ArrayIndexOutOfBoundsException.
        String strTime[] = curTime.split(":");
        intTime += Integer.valueOf(StringUtil.removeUnit(strTime[0])) * 60 * 60;
        intTime += Integer.valueOf(StringUtil.removeUnit(strTime[1])) * 60;
        // levelArray below takes the mLevelList reference itself, so RunningDataManager sees the
        // same array that this screen fills.
        UserInfoManager.getInstance().setmRunAge(intAge);
        UserInfoManager.getInstance().setmRunWeight(intWeight);
        UserInfoManager.getInstance().setmRunTime(intTime);
        //设置等级列表
        RunningDataManager.getInstance().levelArray = mLevelList;
    }

    @Override
    void startRunning() {
        // The race mode is persisted first, then RaceRunningActivity is opened for a result.
        StorageParam.setRunMode(mContext,RunningDataManager.getInstance().mRunMode);
        Intent activity = new Intent(mContext, RaceRunningActivity.class);
        IntentUtils.leftAnimStartActivityForResult(this, activity,false);
    }
}
