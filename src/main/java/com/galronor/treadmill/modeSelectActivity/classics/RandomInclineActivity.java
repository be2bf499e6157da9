/*
 * Sets up the random-incline classic program. The user picks age, weight, time and a maximum
 * level, and reFlashLineChart fills a 30-step profile with random levels from 1 up to that
 * maximum, capping the first and last steps. setInfo shows a starting maximum of 20, a TextWatcher
 * reads each new maximum, and onResume posts message 1005 every time the screen resumes.
 * startRunning saves the mode and opens RandomInclineRunningActivity.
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
import com.galronor.treadmill.runningActivity.classics.RandomInclineRunningActivity;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.widget.LineChartView;
import com.galronor.treadmill.widget.SelfTextView;

import java.util.Random;

public class RandomInclineActivity extends BaseClassicsActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This is set first so the mode is in place before any base-class lifecycle code runs.
        // startRunning later persists it.
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_CLASSIC_RANDOM_INCLINE.ordinal();
        super.onCreate(savedInstanceState);
    }

    @Override
    public int setLayout() {
        return R.layout.activity_classics_random_incline;
    }


    @Override
    public void onResume() {
        super.onResume();
        // This is posted on every resume, including after returning from an activity this screen
        // started, and it is the same message that an edited maximum posts.
        sendMsgProc(1005, 0);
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
                otherCalc.setCap(R.string.keyboard_edit_level, -1);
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
        // The chart uses draw type 1, and the displayed maximum starts at 20. That maximum bounds
        // the random levels until the user edits it.
        linChart.setDrawType(1);
        linChartUnit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        curMaxLevel = StorageParam.getMaxLevel(mContext);
        //默认最大等级为20
        curMaxLevel = 20;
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
                // The maximum is parsed with Integer.valueOf after unit removal, so decimal or
                // empty text throws NumberFormatException. The parsed value is the upper bound
                // that reFlashLineChart draws against.
                curMaxLevel = Integer.valueOf(StringUtil.removeUnit(txt_select_max_level.getText().toString().trim()));
                sendMsgProc(1005, 0);
            }
        };
        txt_select_max_level.addTextChangedListener(textWatcher);

    }

    @Override
    public void reFlashLineChart() {
        // A new Random is created on each call, so every refresh gives a different profile.
        // nextInt(max + 1) returns 0 to max, and 0 is raised to 1, so levels run from 1 to max.
        // With a maximum of 20, draws of 0 and 1 both end up as 1; with a maximum of 0, every step
        // becomes 1.
        Random random = new Random();
        for (int i = 0; i < 30; i++) {
            mLevelList[i] = random.nextInt((int) curMaxLevel + 1);
            mLevelList[i] = mLevelList[i] == 0 ? 1 : mLevelList[i];
        }
        //开始和结束缓慢
        if (mLevelList[0] >= 3) {
            // Only the first and last steps are capped at 3: a draw of 17 becomes 3, while 2 stays
            // 2.
            mLevelList[0] = 3;
        }
        if (mLevelList[29] >= 3) {
            mLevelList[29] = 3;
        }
        //设置数据
        linChart.setLevelList(mLevelList);
        // Unlike the plateau screen, the list is handed to the chart with setLevelList before
        // postInvalidate schedules the redraw.
        linChart.postInvalidate();
    }

    @Override
    void startRunning() {
        // The mode is persisted before RandomInclineRunningActivity is opened for a result.
        StorageParam.setRunMode(mContext, RunningDataManager.getInstance().mRunMode);
        Intent activity = new Intent(mContext, RandomInclineRunningActivity.class);
        IntentUtils.leftAnimStartActivityForResult(this, activity,false);
    }
}
