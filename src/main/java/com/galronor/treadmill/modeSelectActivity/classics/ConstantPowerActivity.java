/*
 * Setup screen for the constant-power classic program. It adds a target-power field, defaulting to
 * 200 and mirrored into RunningDataManager.tarWatts, to the base screen's age, weight and time
 * fields. Each field tap opens the shared numeric or time keypad bound to that view and closes the
 * other keypad. Start stores the run mode and opens ConstantPowerRunningActivity, after setRunInfo
 * has saved age, weight in kg, time in seconds, the level list and the parsed target watts.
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
import com.galronor.treadmill.runningActivity.classics.ConstantPowerRunningActivity;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.widget.SelfTextView;

public class ConstantPowerActivity extends BaseClassicsActivity {
    public TextView txt_select_target_power;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The run mode must be set before super.onCreate, because the base setInfo copies the
        // incline row for mRunMode during creation.
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal();

        super.onCreate(savedInstanceState);
    }

    @Override
    public int setLayout() {
        return R.layout.activity_classics_constant_power;
    }

    @Override
    public void onClick(View v) {
        // super handles the buzzer and the start, media, back and home buttons. The switch below
        // handles only the field taps, which the base switch ignores.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.txt_select_age:
            {
                // Opens the numeric keypad at CALC_LEFT_X/CALC_LEFT_Y over the main view, set to
                // AGE and writing into txt_select_age.
                otherCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                otherCalc.setEditType(CTConstant.Calc.AGE);
                otherCalc.setContainTextView(txt_select_age);
                otherCalc.setCap(R.string.keyboard_edit_age, -1);

                if(timeCalc.isShowingPopWindow()){
                    timeCalc.stopPopupWindow();
                }
            }
            break;

            case R.id.txt_select_weight:
            {
                otherCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                otherCalc.setEditType(CTConstant.Calc.WEIGHT);
                otherCalc.setContainTextView(txt_select_weight);
                otherCalc.setCap(R.string.keyboard_edit_weight, -1);
                // The keypad's unit suffix follows isMetric, matching the kg or lbs suffix that
                // setInfo writes.
                otherCalc.setValueUnit((isMetric ? " " + getString(R.string.unit_kg) : " " + getString(R.string.unit_lbs)));

                if(timeCalc.isShowingPopWindow()){
                    timeCalc.stopPopupWindow();
                }
            }
            break;

            case R.id.txt_select_time:
            {
                timeCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                // The time keypad uses the HR_MIN chain starting on hours, with units shown, so
                // its text can be split on ':' in setRunInfo.
                timeCalc.setChainType(CTConstant.Calc.HR_MIN);
                timeCalc.setEditType(CTConstant.Calc.HR);
                timeCalc.setContainTextView(txt_select_time);
                timeCalc.setShowTimeUnit(true);

                if(otherCalc.isShowingPopWindow()){
                    otherCalc.stopPopupWindow();
                }
            }
            break;

            case R.id.txt_select_target_power:
            {
                otherCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                otherCalc.setEditType(CTConstant.Calc.TARGET_POWER);
                otherCalc.setContainTextView(txt_select_target_power);
                otherCalc.setCap(R.string.class_target_power, -1);

                if(timeCalc.isShowingPopWindow()){
                    timeCalc.stopPopupWindow();
                }
            }
            break;
        }
    }

    @Override
    public void init() {
        // Age is bound by the base class. These three views are cast to SelfTextView.
        txt_select_weight = (SelfTextView)findViewById(R.id.txt_select_weight);
        txt_select_time = (SelfTextView)findViewById(R.id.txt_select_time);
        txt_select_target_power = (SelfTextView)findViewById(R.id.txt_select_target_power);
    }

    public void setInfo(){
        super.setInfo();

        // Target power starts at 200 whether or not a user is logged in. The watcher is attached
        // later, in setListener, so this write posts no chart refresh.
        txt_select_target_power.setText("" + 200);
        RunningDataManager.getInstance().tarWatts = 200;
    }


    @Override
    void startRunning() {
        // Stores the run mode before the running screen opens.
        StorageParam.setRunMode(mContext, RunningDataManager.getInstance().mRunMode);
        Intent mIntentMovie = new Intent(mContext, ConstantPowerRunningActivity.class);
        IntentUtils.leftAnimStartActivityForResult(ConstantPowerActivity.this, mIntentMovie, false);
    }


    public void setListener(){

        // Age is left out because the base class already routes its clicks to onClick.
        txt_select_weight.setOnClickListener(this);
        txt_select_time.setOnClickListener(this);
        txt_select_target_power.setOnClickListener(this);

        TextWatcher mTextWatcherEdtAge = new TextWatcher() {
            public void beforeTextChanged(CharSequence charsequence, int i, int j, int k){}

            public void onTextChanged(CharSequence charsequence, int i, int j, int k){}

            // Every edit of the target-power text posts MSG_PROC_REFRESH_LINE_CHART, which the
            // base handler turns into a reFlashLineChart call.
            public void afterTextChanged(Editable editable){
                sendMsgProc(MSG_PROC_REFRESH_LINE_CHART, 0);
            }
        };
        txt_select_target_power.addTextChangedListener(mTextWatcherEdtAge);
    }


    /**
     * Recopies the mode's 30 default inclines into mLevelList in place, so the array reference
     * held by the chart and RunningDataManager stays the same. The values do not depend on the
     * target power.
     */
    public void reFlashLineChart(){

        // 获取默认值
        System.arraycopy(RunParamTableManager.getInstance(ConstantPowerActivity.this).runModeLevel[RunningDataManager.getInstance().mRunMode], 0, mLevelList, 0, 30);
    }

    /**
     * Replaces the base setRunInfo: it uses the same age, weight and time parsing, and adds the
     * target watts.
     */
    public void setRunInfo() {
        // 从 编辑框 获取值
        int age = Integer.valueOf(txt_select_age.getText().toString().trim());
        float weight = Integer.valueOf(StringUtil.removeUnit(txt_select_weight.getText().toString().trim()));
        if(!isMetric){
            weight = UnitUtil.getLbToKg1(weight);
        }
        String[] time_split = txt_select_time.getText().toString().split(":");
        int time = Integer.valueOf(StringUtil.removeUnit(time_split[0])) * 60 * 60;
        time += (Integer.valueOf(StringUtil.removeUnit(time_split[1]))) * 60;

        UserInfoManager.getInstance().setmRunAge(age);
        UserInfoManager.getInstance().setmRunWeight(weight);
        UserInfoManager.getInstance().setmRunTime(time);

        RunningDataManager.getInstance().levelArray = mLevelList;
        // The target-power text must be a plain integer with no unit; for example, "200" stores
        // tarWatts = 200.
        RunningDataManager.getInstance().tarWatts = Integer.valueOf(txt_select_target_power.getText().toString().trim());
    }
}
