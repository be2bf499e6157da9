/*
 * Sets up a classic interval run on a single page, where the user edits a maximum level and a run
 * time through keypad popups alongside the base class's age and weight fields. Changing the
 * maximum level calls sendMsgProc(1005, 0). reFlashLineChart redraws the 30-entry stored profile
 * with each entry that is not 1 replaced by that maximum. setRunInfo writes fixed 20/20 work and
 * rest times, the profile values and the chart array into RunningDataManager and UserInfoManager,
 * and startRunning records the mode and opens IntervalsClassicRunningActivity.
 */
package com.galronor.treadmill.modeSelectActivity.intervals;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.InitParam;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.runningActivity.intervals.IntervalsClassicRunningActivity;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.widget.SelfTextView;

/**
 * 间歇经典模式选择界面
 */
public class IntervalsClassicActivity extends BaseIntervalsActivity {

    public TextView txt_select_max_level;
    /**
     * This level replaces every profile entry that is not 1. setInfo resets it to 12.
     */
    public int curMaxLevel=12;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The mode is set before the base onCreate so that setInfo and reFlashLineChart can index
        // runModeLevel with it.
        RunningDataManager.getInstance().mRunMode= CTConstant.RunMode.IDLE_INTERVAL_CLASSIC.ordinal();
        super.onCreate(savedInstanceState);
    }

    @Override
    public int setLayout() {
        return R.layout.activity_intervals_incline;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                shortDownPop();
                finish();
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
            // The time keypad edits hours and minutes, which matches the HR_MIN form that
            // setRunInfo parses back.
            case R.id.txt_select_time:
                timeCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                timeCalc.setChainType(CTConstant.Calc.HR_MIN);
                timeCalc.setEditType(CTConstant.Calc.HR);
                timeCalc.setContainTextView(txt_select_time);

                timeCalc.setShowTimeUnit(true);

                if (otherCalc.isShowingPopWindow()) {
                    otherCalc.stopPopupWindow();
                }
                break;    }
    }

    @Override
    public void init() {
        txt_select_max_level = (SelfTextView) findViewById(R.id.txt_select_max_level);
    }

    @Override
    public void setInfo() {
        System.arraycopy(RunParamTableManager.getInstance(this)
                .runModeLevel[RunningDataManager.getInstance().mRunMode], 0, mLevelList, 0, 30);

        linChart.setClickAble(false);
        linChart.setDrawType(1);
        linChart.setLevelList(mLevelList);

        linChartUnit.setImageDrawable(
                ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));


        int curAge = InitParam.defaultAge;
        float curWeight = InitParam.defaultWeight;
        // The default is passed to getSecToRemainHourMin, so it is a count of seconds.
        long curTime = 1800;

        curMaxLevel=12;
        if (isLogin) {
            // Logged-in users start from their profile age, weight and program time.
            curAge = UserInfoManager.getInstance().getmAge();
            curWeight = UserInfoManager.getInstance().getmWeight();
            curTime = UserInfoManager.getInstance().getmProgramTime();

        }
        txt_select_age.setText(curAge + "");
        txt_select_weight.setText(isMetric ? (UnitUtil.getFloatToInt(curWeight) + " " + getString(R.string.unit_kg))
                : (UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(curWeight)) + " " + getString(R.string.unit_lbs)));
        txt_select_time.setText(TimeStringUtil.getSecToRemainHourMin(curTime));
        txt_select_max_level.setText(curMaxLevel + "");
    }

    @Override
    public void setListener() {
        txt_select_weight.setOnClickListener(this);
        txt_select_time.setOnClickListener(this);

        txt_select_max_level.setOnClickListener(this);
        TextWatcher work = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Integer.valueOf throws NumberFormatException on decimal or non-numeric text.
                curMaxLevel = Integer.valueOf(StringUtil.removeUnit(txt_select_max_level.getText()
                        .toString()
                        .trim()));
                sendMsgProc(1005, 0);
            }
        };
        txt_select_max_level.addTextChangedListener(work);
    }

    @Override
    public void reFlashLineChart() {
        // The profile is recopied on every refresh. Without that, a maximum of 1 would turn every
        // entry into 1, and later maxima could no longer tell the low points apart.
        System.arraycopy(RunParamTableManager.getInstance(this)
                .runModeLevel[RunningDataManager.getInstance().mRunMode], 0, mLevelList, 0, 30);
        // Entries equal to 1 stay as the low points, and every other entry becomes curMaxLevel.
        // For example, a profile of 1, 4, 1, 6 with a maximum of 12 becomes 1, 12, 1, 12.
        for (int i=0;i<30;i++){
            if (mLevelList[i]!=1f)
            mLevelList[i]=curMaxLevel;
        }
        linChart.setLevelList(mLevelList);
        linChart.postInvalidate();
    }

    @Override
    public void setRunInfo() {
        RunningDataManager.getInstance().restTime = 20;
        RunningDataManager.getInstance().workTime =20;
        RunningDataManager.getInstance().workLevel = curMaxLevel;
        RunningDataManager.getInstance().restIncline = 1;

        // Age and weight are parsed as integers, so decimal text throws NumberFormatException. A
        // weight in pounds is converted to kilograms.
        int curAge = Integer.valueOf(txt_select_age.getText()
                .toString()
                .trim());
        float curWeight =Integer.valueOf(
                StringUtil.removeUnit(txt_select_weight.getText()
                .toString()
                .trim()));
        UserInfoManager.getInstance().setmRunAge(curAge);
        UserInfoManager.getInstance().setmRunWeight(isMetric ? curWeight : UnitUtil.getLbToKg1(curWeight));
        UserInfoManager.getInstance().setmRunTime(
                StringUtil.getMsFromString(txt_select_time.getText()
                .toString(), CTConstant.Calc.HR_MIN));
        RunningDataManager.getInstance().targetTime = UserInfoManager.getInstance().getmRunTime();

        Log.d(TAG, "----------1-------" + RunningDataManager.getInstance().targetTime);

        // This stores the chart array by reference, so later writes to mLevelList also show
        // through levelArray.
        RunningDataManager.getInstance().levelArray = mLevelList;
        // maxIncline is taken from the typed maximum level.
        RunningDataManager.getInstance().maxIncline =
                Integer.parseInt(StringUtil.removeUnit(txt_select_max_level.getText().toString()));
        // The stage count is fixed at 30 to match the profile length.
        RunningDataManager.getInstance().totalStageNum=30;
    }

    @Override
    public void startRunning() {
        StorageParam.setRunMode(mContext, RunningDataManager.getInstance().mRunMode);
        Intent intent = new Intent(this, IntervalsClassicRunningActivity.class);
        IntentUtils.leftAnimStartActivityForResult(this, intent, false);

    }
}
