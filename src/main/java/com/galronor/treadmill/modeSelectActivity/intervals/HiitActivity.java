/*
 * Lets the user set up a HIIT interval run across two pages, where the next button moves from page
 * one to page two. Picking one of four work-to-rest patterns, or editing the work level, rest
 * level or repetition count, updates the shared pattern and level fields and then calls
 * sendMsgProc(1005, 0). reFlashLineChart turns those fields into a per-segment level array, a
 * total time and a stage count, and stores them in RunningDataManager. setRunInfo copies the typed
 * profile and interval values into the managers, and startRunning records the mode and opens
 * HiitRunningActivity.
 */
package com.galronor.treadmill.modeSelectActivity.intervals;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.InitParam;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.runningActivity.intervals.HiitRunningActivity;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;

import java.util.Arrays;

/**
 * HIIT
 */
public class HiitActivity extends BaseIntervalsActivity {
    private ImageView btn_next;
    private RelativeLayout page1, page2;
    /**
     * The four pattern boxes, indexed 0 to 3 in the order 1v3, 2v1, 2v2, 2v3. radioClick checks
     * only the box at the chosen index, so together they act as a radio group.
     */
    private CheckBox radioButtons[];
    private TextView txt_select_level_work;//运动水平
    private TextView txt_select_level_rest;//休息水平
    private TextView txt_select_repetition;//调个数
    /**
     * These mirror the numbers in the two level fields. Each watcher re-parses both fields before
     * comparing them, and the rest level is kept no higher than the work level.
     */
    private float curWorkLevel, curRestLevel;
    /**
     * Number of work/rest cycles. reFlashLineChart multiplies it by the pattern length to get the
     * segment count.
     */
    private int curRepetition = 10;
    private float defWorkLevel = 8, defRestLevel = 2;
    /**
     * After reFlashLineChart this is the segment count times avgPiece. For example, 40 segments
     * give 400.
     */
    private long totalTime;
    /**
     * Length of one pattern unit. setRunInfo multiplies workTime and restTime by it, so the 1v3
     * pattern stores 10 for work and 30 for rest.
     */
    private final int avgPiece = 10;

    //1*次数(1v3、2v1、2v2、2v3)
    private int workTime = 1, restTime = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The mode is set before the base onCreate so that it is already in place. setInfo indexes
        // runModeLevel with it, and startRunning stores it.
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_INTERVAL_HIIT.ordinal();
        super.onCreate(savedInstanceState);
    }

    @Override
    public int setLayout() {
        return R.layout.activity_intervals_hiit;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_next:
                shortDownPop();
                page1.setVisibility(View.GONE);
                page2.setVisibility(View.VISIBLE);
                break;
            // Back steps from page two to page one. It only finishes the activity when page one is
            // already showing.
            case R.id.btn_back:
                shortDownPop();
                if (page2.getVisibility() == View.VISIBLE) {
                    page1.setVisibility(View.VISIBLE);
                    page2.setVisibility(View.GONE);
                } else {
                    finish();
                }
                break;
            // Each pattern box passes a fixed index to radioClick. That index must match both the
            // radioButtons order and the branch table in radioClick.
            case R.id.radioBtn_hiit_1v3:
                radioClick(0);
                break;
            case R.id.radioBtn_hiit_2v1:
                radioClick(1);
                break;
            case R.id.radioBtn_hiit_2v2:
                radioClick(2);
                break;
            case R.id.radioBtn_hiit_2v3:
                radioClick(3);
                break;
            case R.id.txt_select_level_rest:
                // Each level or repetition field opens the shared otherCalc keypad, bound to that
                // text view and with an edit type naming the value being edited. The time keypad
                // is closed so it does not stay open alongside it.
                otherCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                otherCalc.setEditType(CTConstant.Calc.LEVEL);
                otherCalc.setContainTextView(txt_select_level_rest);
                otherCalc.setCap(R.string.keyboard_edit_level, R.string.keyboard_edit_rest);
                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;
            case R.id.txt_select_level_work:
                otherCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                otherCalc.setEditType(CTConstant.Calc.LEVEL_WORK);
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
                otherCalc.setValueUnit(" TIMES");

                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;
        }
    }


    @Override
    public void init() {
        page1 = findViewById(R.id.fl_hiit_p1);
        page2 = findViewById(R.id.fl_hiit_p2);
        radioButtons = new CheckBox[4];

        radioButtons[0] = findViewById(R.id.radioBtn_hiit_1v3);
        radioButtons[1] = findViewById(R.id.radioBtn_hiit_2v1);
        radioButtons[2] = findViewById(R.id.radioBtn_hiit_2v2);
        radioButtons[3] = findViewById(R.id.radioBtn_hiit_2v3);

        txt_select_level_work = findViewById(R.id.txt_select_level_work);
        txt_select_level_rest = findViewById(R.id.txt_select_level_rest);
        txt_select_repetition = findViewById(R.id.txt_select_repetition);
        btn_next = findViewById(R.id.btn_next);
    }

    @Override
    public void setInfo() {
        // The screen starts on page one with the default values every time setInfo runs.
        page1.setVisibility(View.VISIBLE);
        page2.setVisibility(View.GONE);

        // This is a provisional value, 4 × 10 = 40 with the default 1v3 pattern, before the
        // per-segment multiplication done in reFlashLineChart.
        totalTime = (workTime + restTime) * curRepetition;

        // Seeds the chart with the first 30 stored levels for the HIIT mode. mLevelList must hold
        // at least 30 entries, or arraycopy throws.
        System.arraycopy(RunParamTableManager.getInstance(this)
                .runModeLevel[RunningDataManager.getInstance().mRunMode], 0, mLevelList, 0, 30);

        linChart.setClickAble(false);
        linChart.setDrawType(1);
        linChart.setLevelList(mLevelList);
        if (!isMetric) {
            linChartUnit.setImageDrawable(
                    ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        } else {
            linChartUnit.setImageDrawable(
                    ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        }

        // The chained assignment is partly overridden by the next line, which leaves work at 8 and
        // rest at 2.
        curRestLevel=curWorkLevel=defWorkLevel = 8;
        curRestLevel = defRestLevel = 2;

        int curAge = InitParam.defaultAge;
        float curWeight = InitParam.defaultWeight;
        long curTime = totalTime;

        // Logged-in users see their stored run age and weight instead of the defaults.
        if (isLogin) {
            curAge = UserInfoManager.getInstance().getmRunAge();
            curWeight = UserInfoManager.getInstance().getmRunWeight();
        }
        txt_select_level_work.setText((int) curWorkLevel + "");
        txt_select_level_rest.setText((int) curRestLevel + "");
        txt_select_repetition.setText(curRepetition + " " + getString(R.string.unit_times));

        txt_select_time.setText(TimeStringUtil.getSecToRemainHourMin(curTime));
        txt_select_age.setText(curAge + "");
        // Weight is held in kilograms and is converted to pounds for display when the unit system
        // is not metric.
        txt_select_weight.setText(isMetric ? (UnitUtil.getFloatToInt(curWeight) + " " + getString(R.string.unit_kg))
                : (UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(curWeight)) + " " + getString(R.string.unit_lbs)));

        // This must run after the fields are filled, because radioClick parses their text back
        // into curWorkLevel, curRestLevel and curRepetition.
        radioClick(0);
    }

    @Override
    public void setListener() {
        btn_next.setOnClickListener(this);
        for (CheckBox box : radioButtons) {
            box.setOnClickListener(this);
        }
        txt_select_level_work.setOnClickListener(this);
        txt_select_level_rest.setOnClickListener(this);
        txt_select_repetition.setOnClickListener(this);
        txt_select_time.setBackground(ContextCompat.getDrawable(mContext, R.drawable.btn_setting_field_1_3));

        // When work drops below rest, rest is pulled down to match; for example, work 5 with rest
        // 6 sets rest to 5. isChangLevel is raised around that setText so that the rest watcher,
        // which setText triggers, returns early instead of handling the change again.
        TextWatcher work = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Float.valueOf throws NumberFormatException if the text left after removeUnit is
                // not a number.
                curWorkLevel = Float.valueOf(StringUtil.removeUnit(txt_select_level_work.getText()
                        .toString()
                        .trim()));
                curRestLevel = Float.valueOf(StringUtil.removeUnit(txt_select_level_rest.getText()
                        .toString()
                        .trim()));


                if (curRestLevel > curWorkLevel) {
                    curRestLevel = curWorkLevel;

                    isChangLevel = true;
                    txt_select_level_rest.setText((int) curRestLevel + "");
                }
                isChangLevel = false;
                sendMsgProc(1005, 0);
            }
        };
        txt_select_level_work.addTextChangedListener(work);

        TextWatcher rest = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Skips the change caused by a watcher writing the clamped rest value.
                if (isChangLevel) return;
                curWorkLevel = Float.valueOf(StringUtil.removeUnit(txt_select_level_work.getText()
                        .toString()

                        .trim()));
                curRestLevel = Float.valueOf(StringUtil.removeUnit(txt_select_level_rest.getText()
                        .toString()
                        .trim()));
                // A rest level typed above the work level is not kept: buzzerRingMoreTime(50, 2)
                // is called, and rest is set back to the work level.
                if (curRestLevel > curWorkLevel) {
                    Support.buzzerRingMoreTime(50, 2);
                    curRestLevel = curWorkLevel;

                    isChangLevel = true;
                    txt_select_level_rest.setText((int) curRestLevel + "");
                }
                isChangLevel = false;
                sendMsgProc(1005, 0);
            }
        };
        txt_select_level_rest.addTextChangedListener(rest);
        TextWatcher repetition = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Integer.valueOf is used here, so decimal or empty repetition text throws
                // NumberFormatException.
                curRepetition = Integer.valueOf(StringUtil.removeUnit(txt_select_repetition.getText()
                        .toString()
                        .trim()));

                sendMsgProc(1005, 0);
            }
        };
        txt_select_repetition.addTextChangedListener(repetition);
    }

    @Override
    public void reFlashLineChart() {
        float curMinLevel = StorageParam.getMinLevel(mContext);
        // Chart positions not written later keep the stored minimum level.
        Arrays.fill(mLevelList, curMinLevel);

        // There is one segment per pattern unit. For example, 1v3 with 10 repetitions gives 4 × 10
        // = 40 segments and a total time of 400.
        long totalNum = (workTime + restTime) * curRepetition;
        RunningDataManager.getInstance().totalStageNum = (int) totalNum;
        totalTime = totalNum * avgPiece;
        txt_select_time.setText(TimeStringUtil.getSecToRemainTime(totalTime));

        int num;
        // first and second round the segment count up to whole 30-segment blocks. With 40 segments
        // the remainder is 10 and the quotient is 1, giving 2 blocks and a 60-entry array. The max
        // keeps the array at 30 entries even when there are zero segments.
        long first = totalNum % 30L;
        long second = totalNum / 30L;

        first = (first > 0 ? (second + 1) : second);

        float[] levelArray = new float[Math.max((int) (first * 30), 30)];
        // Entries past totalNum stay at the minimum level.
        Arrays.fill(levelArray, curMinLevel);
        int workRestSum = workTime + restTime;
        // Each cycle begins with rest and then work. For 2v3, positions 0 to 2 of every 5-segment
        // cycle get the rest level and positions 3 to 4 get the work level.
        for (num = 0; num < totalNum; num++) {
            int i = num % (workTime + restTime);
            if (i >= 0 && i < restTime) levelArray[num] = curRestLevel;
            if (i >= restTime && i < workRestSum) levelArray[num] = curWorkLevel;
        }
        RunningDataManager.getInstance().levelArray = levelArray;
        // Only the first 30 segments are drawn, while the full array goes to RunningDataManager.
        System.arraycopy(levelArray, 0, mLevelList, 0, 30);
        linChart.setLevelList(mLevelList);
        linChart.postInvalidate();
    }

    @Override
    void setRunInfo() {
        // Values are read back from the on-screen text rather than from the cur fields. A weight
        // shown in pounds is converted to kilograms before it is saved.
        float curWeight = UnitUtil.getFloatToInt(Float.parseFloat(StringUtil.removeUnit(txt_select_weight.getText().toString())));
        UserInfoManager.getInstance().setmRunAge(Integer.parseInt(txt_select_age.getText().toString()));
        UserInfoManager.getInstance().setmRunWeight(isMetric? curWeight:UnitUtil.getLbToKg1(curWeight));
        // The time field is parsed in MIN_SEC form here.
        UserInfoManager.getInstance().setmRunTime(UnitUtil.getFloatToInt(
                StringUtil.getMsFromString(txt_select_time.getText()
                        .toString(), CTConstant.Calc.MIN_SEC)));
        RunningDataManager.getInstance().age = UserInfoManager.getInstance().getmRunAge();
        RunningDataManager.getInstance().weight = UserInfoManager.getInstance().getmRunWeight();
        RunningDataManager.getInstance().height = UserInfoManager.getInstance().getmRunHeight();
        RunningDataManager.getInstance().gender = UserInfoManager.getInstance().getmSex();

        // Each phase is stored as its pattern units times avgPiece; for example, 2v3 gives 20 and
        // 30.
        RunningDataManager.getInstance().workTime = workTime * avgPiece;
        RunningDataManager.getInstance().restTime = restTime * avgPiece;

        // The repetition count and both levels come from the field text, so they match what the
        // user last saw.
        RunningDataManager.getInstance().repetitionTimes =
                Integer.parseInt(StringUtil.removeUnit(txt_select_repetition.getText().toString()));

        float workLevel = Float.parseFloat(StringUtil.removeUnit(txt_select_level_work.getText().toString()));
        float restLevel = Float.parseFloat(StringUtil.removeUnit(txt_select_level_rest.getText().toString()));
        RunningDataManager.getInstance().workLevel = workLevel;
        RunningDataManager.getInstance().restLevel = restLevel;

    }

    @Override
    void startRunning() {
        StorageParam.setRunMode(mContext, RunningDataManager.getInstance().mRunMode);
        Intent intent = new Intent(this, HiitRunningActivity.class);
        // The next activity is started for a result with the left-slide animation helper.
        IntentUtils.leftAnimStartActivityForResult(this, intent, false);
    }

    /**
     * Raised only while a watcher writes the clamped rest level, so that the rest watcher ignores
     * that write.
     */
    private boolean isChangLevel;

    /**
     * Reads the current field text into the cur fields, checks only the box at state, and maps the
     * index to a pattern: 0 is 1v3, 1 is 2v1, 2 is 2v2 and 3 is 2v3. Any other index leaves every
     * box unchecked and keeps the previous pattern.
     */
    private void radioClick(int state) {
        curWorkLevel = Float.valueOf(StringUtil.removeUnit(txt_select_level_work.getText().toString().trim()));

        curRestLevel = Float.valueOf(StringUtil.removeUnit(txt_select_level_rest.getText().toString().trim()));

        curRepetition = Integer.valueOf(StringUtil.removeUnit(txt_select_repetition.getText().toString().trim()));

        for (int i = 0; i < radioButtons.length; i++) {
            radioButtons[i].setChecked(false);
            radioButtons[i].setSelected(false);
            if (i == state) {
                radioButtons[i].setChecked(true);
                radioButtons[i].setSelected(true);
            }
        }
        //1*次(1v3、2v1、2v2、2v3)
        if (state == 0) {
            workTime = 1;
            restTime = 3;
        } else if (state == 1) {
            workTime = 2;
            restTime = 1;
        } else if (state == 2) {
            workTime = 2;
            restTime = 2;
        } else if (state == 3) {
            workTime = 2;
            restTime = 3;
        }

        sendMsgProc(1005, 0);
    }

}
