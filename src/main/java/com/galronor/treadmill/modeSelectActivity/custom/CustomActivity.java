/*
 * Android screen for building a user-defined treadmill workout in two pages. Page one edits a
 * per-segment level profile on an interactive chart with up/down buttons, and page two collects
 * age, weight and duration through popup keypads beside a read-only copy of the profile. The start
 * and media buttons first copy the entered values into the UserInfoManager and RunningDataManager
 * singletons, then launch the next activity. An idle countdown message on mHandler is restarted by
 * resume, touches and nonzero hardware commands, and when it fires it presses home if the belt is
 * stopped.
 */
package com.galronor.treadmill.modeSelectActivity.custom;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.InitParam;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.modeSelectActivity.MediaSelectActivity;
import com.galronor.treadmill.runningActivity.userCustom.UserCustomRunningActivity;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.SafeKeyTimer;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.widget.LineChartView;
import com.galronor.treadmill.widget.LongClickImage;
import com.galronor.treadmill.widget.SelfTextView;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfOther;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfTime;

public class CustomActivity extends BaseActivity implements View.OnClickListener {
    private LineChartView lineChartView;
    private LineChartView select_line_chart;
    /**
     * This is the only draw type used: currType is private and never reassigned, so every currType
     * == TYPE_LEVEL check in this class is true.
     */
    private final int TYPE_LEVEL = 1;
    private int currType = TYPE_LEVEL;

    /**
     * Index into mLevelList of the selected chart point; it starts at 0 and changes only through
     * the chart's point callback.
     */
    private int mCurrPointNum = 0;
    /**
     * Holds one level per chart point; the chart's listValue callback can replace the whole array,
     * and setRunInfo hands this same reference to RunningDataManager.
     */
    private float[] mLevelList = new float[30];

    private ImageView btn_next;
    public ImageView btn_back;

    private ImageView min_chart_view_unit;
    private SelfTextView tv_custom_value;

    private LongClickImage btn_up, btn_down;

    private ImageView btn_start, btn_home;

    public TextView txt_select_age, txt_select_weight, txt_select_time;

    public CalculatorPopWindowOfTime timeCalc;
    public CalculatorPopWindowOfOther otherCalc;

    private RelativeLayout page1, page2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_workout);

        // Set before init so that setRunInfo later persists this idle custom mode through
        // StorageParam.
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_USER_CUSTOM.ordinal();

        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume, including the first one after onCreate, resets all segments to level 1, so
        // edits do not survive leaving the screen. Because setRunInfo shares this array's
        // reference, the reset also rewrites RunningDataManager.levelArray's contents.
        for (int i = 0; i < mLevelList.length; i++) {
            mLevelList[i] = 1.0f;
        }
        setRunProgSpeedSlope();

        // This starts the idle countdown. As in touch and command handling, a message that may
        // already be queued is removed first.
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
    }

    @Override
    public void onCmdEvent(Message msg) {
        // While a non-level error is active, commands are dropped entirely, and the idle countdown
        // is not restarted either.
        if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) {
            return;
        }
        // Command codes depend on the device type: E1200 uses 16 for start and 6 for quit, while
        // other devices use 100 and 98.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            if (msg.arg1 == 16) {
                // Start is honoured only when the button is enabled, a state that the
                // MSG_PROC_ENBLE_CONTINUE handler controls.
                if (btn_start.isEnabled()) {
                    btn_start.performClick();
                }
            } else if (msg.arg1 == 6) {
                Support.buzzerRingLong(1000L);
                releaseQuitProc(true, 0);
            }
        } else {
            if (msg.arg1 == 100) {
                if (btn_start.isEnabled()) {
                    btn_start.performClick();
                }
            } else if (msg.arg1 == 98) {
                Support.buzzerRingLong(1000L);
                releaseQuitProc(true, 0);
            }
        }
        // Any nonzero code counts as user activity and restarts the idle countdown, even a code
        // that matched no action above.
        if (msg.arg1 != 0 && mHandler != null) {
            mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
            mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
        }
    }

    @Override
    public void errorEventPro(int msg) {
        // Code 0 and level errors leave the screen as it is; every other error code is passed to
        // releaseQuitProc.
        if (msg == 0 || ErrorProcManager.getInstance().isLevelError(msg)) {

        } else {
            releaseQuitProc(false, msg);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The page-two chart is filled from the current profile before it is shown, and any
            // open keypad is closed first.
            case R.id.btn_next:
                Support.buzzerRingOnce();
                setRunProgLevel();
                shortDownPop();
                page1.setVisibility(View.GONE);
                page2.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_back:
                Support.buzzerRingOnce();
                shortDownPop();
                // Back steps from page two to page one, and only finishes the activity when page
                // one is already showing.
                if (page2.getVisibility() == View.VISIBLE) {
                    page1.setVisibility(View.VISIBLE);
                    page2.setVisibility(View.GONE);
                } else {
                    finish();
                }
                break;
            case R.id.txt_select_age:
                Support.buzzerRingOnce();
                // Age and weight share otherCalc, which is reconfigured here for its target view;
                // the time keypad is closed so only one popup is open.
                otherCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                otherCalc.setEditType(CTConstant.Calc.AGE);
                otherCalc.setContainTextView(txt_select_age);
                otherCalc.setCap(R.string.keyboard_edit_age, -1);

                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;
            case R.id.txt_select_time:
                Support.buzzerRingOnce();
                timeCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                timeCalc.setChainType(CTConstant.Calc.HR_MIN);
                timeCalc.setEditType(CTConstant.Calc.HR);
                timeCalc.setContainTextView(txt_select_time);
                timeCalc.setShowTimeUnit(true);

                if (otherCalc.isShowingPopWindow()) {
                    otherCalc.stopPopupWindow();
                }
                break;
            case R.id.txt_select_weight:
                Support.buzzerRingOnce();
                otherCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                otherCalc.setEditType(CTConstant.Calc.WEIGHT);
                otherCalc.setContainTextView(txt_select_weight);
                otherCalc.setCap(R.string.keyboard_edit_weight, -1);
                // The unit suffix follows isMetric, matching the format init writes, which
                // setRunInfo strips with removeUnit before parsing.
                otherCalc.setValueUnit(" " + (isMetric ? getString(R.string.unit_kg) : getString(R.string.unit_lbs)));

                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;
            case R.id.btn_up:
                // A tag of 1 silences the beep for this one click and is reset to -1, so only that
                // click is quiet.
                if ((int) btn_up.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_up.setTag(-1);
                }
                // upOrDown(1) raises the selected segment and upOrDown(-1) lowers it.
                upOrDown(1);
                break;
            case R.id.btn_down:
                if ((int) btn_down.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_down.setTag(-1);
                }
                upOrDown(-1);
                break;
            case R.id.btn_start:
                // setRunInfo must run before the launch so the running screen finds the entered
                // values in the managers.
                setRunInfo();
                Intent intent = new Intent(mContext, UserCustomRunningActivity.class);
                IntentUtils.leftAnimStartActivityForResult(this, intent, false);
                break;
            case R.id.btn_home:
                Support.buzzerRingOnce();
                Support.buzzerRingOnce();
                IntentUtils.signOutByHome(this, true);
                break;
            // Does the same as start, but leads to media selection instead of straight to running.
            case R.id.btn_media_start:
                Support.buzzerRingOnce();
                setRunInfo();
                Intent mIntent = new Intent(mContext, MediaSelectActivity.class);
                IntentUtils.leftAnimStartActivityForResult(this, mIntent, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void init() {
        page1 = findViewById(R.id.fl_custom_p1);
        page2 = findViewById(R.id.fl_custom_p2);

        txt_select_age = findViewById(R.id.txt_select_age);
        txt_select_weight = findViewById(R.id.txt_select_weight);
        txt_select_time = findViewById(R.id.txt_select_time);
        btn_next = (ImageView) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        txt_select_age.setOnClickListener(this);
        txt_select_weight.setOnClickListener(this);
        txt_select_time.setOnClickListener(this);

        timeCalc = new CalculatorPopWindowOfTime(mContext);
        otherCalc = new CalculatorPopWindowOfOther(mContext);

        int curAge = InitParam.defaultAge;
        float curWeight = InitParam.defaultWeight;
        // Without a login, the age and weight come from InitParam and the duration defaults to
        // 1800 seconds; a logged-in user's stored values replace all three.
        long curTime = 1800L;
        if (UserInfoManager.getInstance().isLogin()) {
            curAge = UserInfoManager.getInstance().getmAge();
            curWeight = UserInfoManager.getInstance().getmWeight();
            curTime = UserInfoManager.getInstance().getmProgramTime();
        }
        txt_select_age.setText("" + curAge);
        // The weight is held in kilograms and shown as an integer in kg, or converted to lbs in
        // imperial mode.
        txt_select_weight.setText(isMetric ?
                UnitUtil.getFloatToInt(curWeight) + " " + getString(R.string.unit_kg) :
                UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(curWeight)) + " " + getString(R.string.unit_lbs));
        txt_select_time.setText(TimeStringUtil.getSecToRemainHourMin(curTime));

        tv_custom_value = (SelfTextView) findViewById(R.id.tv_custom_value);
        min_chart_view_unit = (ImageView) findViewById(R.id.min_chart_view_unit);
        lineChartView = (LineChartView) findViewById(R.id.min_chart_view);
        assert lineChartView != null;
        lineChartView.setDrawType(TYPE_LEVEL);
        lineChartView.setSelectPoint(true, mCurrPointNum);
        // Selecting a point moves the selection and writes the chart's value into mLevelList;
        // listValue swaps in the chart's own array instead.
        lineChartView.setOnPointClick(new LineChartView.OnPointClick() {
            @Override
            public void selectPointNum(int pointNum, float value) {
                mCurrPointNum = pointNum;
                if (currType == TYPE_LEVEL) {
                    mLevelList[pointNum] = value;
                }
                setValue(value);
            }

            @Override
            public void listValue(float[] levelList) {
                mLevelList = levelList;
            }
        });
        select_line_chart = (LineChartView) findViewById(R.id.select_line_chart);
        select_line_chart.setDrawType(TYPE_LEVEL);
        // The page-two chart is display-only: it has no selection highlight and clicks are
        // disabled.
        select_line_chart.setSelectPoint(false, mCurrPointNum);
        select_line_chart.setClickAble(false);
        // Shows 0 until onResume's redraw displays the selected point's level.
        setValue(0f);

        setBg();

        tv_custom_value.setOnClickListener(this);
        btn_up = (LongClickImage) findViewById(R.id.btn_up);
        btn_down = (LongClickImage) findViewById(R.id.btn_down);

        findViewById(R.id.btn_media_start).setOnClickListener(this);

        btn_start = (ImageView) findViewById(R.id.btn_start);
        btn_home = (ImageView) findViewById(R.id.btn_home);

        btn_start.setOnClickListener(this);
        btn_home.setOnClickListener(this);

        // Both tags start at -1, so clicks beep unless the tag has been set to 1.
        btn_up.setTag(-1);
        btn_down.setTag(-1);

        btn_up.setOnClickListener(this);
        btn_down.setOnClickListener(this);
    }

    /**
     * Pushes mLevelList into the page-one chart and shows the selected level truncated to an
     * integer, e.g. 3.0 as "3". postInvalidate schedules the redraw rather than drawing at once.
     */
    private synchronized void setRunProgSpeedSlope() {

        lineChartView.setDrawType(currType);
        lineChartView.setLevelList(mLevelList);

        tv_custom_value.setText((int) mLevelList[mCurrPointNum] + "");
        lineChartView.setSelectPoint(true, mCurrPointNum);
        lineChartView.postInvalidate();
    }

    /**
     * Mirrors the current profile onto the read-only chart shown on page two.
     */
    private synchronized void setRunProgLevel() {
        select_line_chart.setDrawType(currType);
        select_line_chart.setLevelList(mLevelList);
        select_line_chart.postInvalidate();
    }

    /**
     * Steps one level within StorageParam's limits; for example, level 3 with a max of 20 becomes
     * 4. A value at or past a limit returns early without a redraw.
     */
    private void upOrDown(int type) {
        if (currType == TYPE_LEVEL) {
            if (type == 1) {
                if (mLevelList[mCurrPointNum] >= StorageParam.getMaxLevel(mContext)) {
                    return;
                } else {
                    mLevelList[mCurrPointNum]++;
                }
            } else {
                if (mLevelList[mCurrPointNum] <= StorageParam.getMinLevel(mContext)) {
                    return;
                } else {
                    mLevelList[mCurrPointNum]--;
                }
            }

        }
        setRunProgSpeedSlope();
    }

    private void setValue(float value) {
        if (currType == TYPE_LEVEL) {
            // The (int) cast truncates, so the text always shows a whole level.
            tv_custom_value.setText((int) value + "");
        }
    }

    private void setBg() {
        if (currType == TYPE_LEVEL) {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        }
    }

    private void setRunInfo() {
        // Integer.valueOf throws NumberFormatException if a field is not a plain integer once
        // trimmed and stripped of its unit.
        int editAge = Integer.valueOf(txt_select_age.getText().toString().trim());
        float editWeight = Integer.valueOf(StringUtil.removeUnit(txt_select_weight.getText().toString().trim()));
        // The weight is parsed as a whole number and converted to kg when the display is imperial.
        editWeight = isMetric ? editWeight : UnitUtil.getLbToKg1(editWeight);
        String[] curTime = txt_select_time.getText().toString().split(":");
        // The text is split on ':' into hours and minutes; for example, an hour part of 1 and a
        // minute part of 30 give 3600 + 1800 = 5400 seconds.
        int editTime = Integer.valueOf(StringUtil.removeUnit(curTime[0])) * 60 * 60 +
                Integer.valueOf(StringUtil.removeUnit(curTime[1])) * 60;

        UserInfoManager.getInstance().setmRunAge(editAge);
        UserInfoManager.getInstance().setmRunWeight(editWeight);
        UserInfoManager.getInstance().setmRunTime(editTime);
        StorageParam.setRunMode(mContext, RunningDataManager.getInstance().mRunMode);

        // This assigns the array reference without copying, so later changes to mLevelList's
        // contents also show up here.
        RunningDataManager.getInstance().levelArray = mLevelList;

        RunningDataManager.getInstance().age = UserInfoManager.getInstance().getmRunAge();
        RunningDataManager.getInstance().weight = UserInfoManager.getInstance().getmRunWeight();
        // Age and weight are read back after being set above, but height is whatever
        // UserInfoManager already held, since this screen does not edit it.
        RunningDataManager.getInstance().height = UserInfoManager.getInstance().getmRunHeight();
    }

    /**
     * Private message id, read by mHandler to enable or disable the start button.
     */
    private final int MSG_PROC_ENBLE_CONTINUE = 1004;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // idle timeout: go back home when the belt is not moving
                case CTConstant.MSG_PROC_BACK_TIMER:
                    // Goes home only while this activity is current and the belt rpm is 0. The
                    // countdown is not re-armed here, so another timeout needs a touch, a command
                    // or a resume.
                    if (isCurAct && MachineManager.getInstance().curRpm == 0) {
                        btn_home.performClick();
                    }
                    break;
                case MSG_PROC_ENBLE_CONTINUE:
                    // When the safety key is not safe, the message is ignored and the button keeps
                    // its state. When it is safe, a value of 0 enables start and any other value
                    // disables it.
                    if (SafeKeyTimer.getInstance().getIsSafe()) {
                        int[] vals = (int[]) msg.obj;
                        if (vals[0] == 0) {
                            if (SafeKeyTimer.getInstance().getIsSafe()) {
                                btn_start.setEnabled(true);
                            } else {
                                btn_start.setEnabled(false);
                            }
                        } else {
                            btn_start.setEnabled(false);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Wraps val in a one-element int array in obj, which is the shape the MSG_PROC_ENBLE_CONTINUE
     * case casts and reads.
     */
    public void sendMsgProc(int id, int val) {
        if (mHandler != null) {
            Message message = new Message();
            message.what = id;

            int[] vals = new int[1];
            vals[0] = val;
            message.obj = vals;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Closes whichever keypad popups are open; the null checks make it harmless before init
     * creates them.
     */
    public void shortDownPop() {
        if (otherCalc != null && otherCalc.isShowingPopWindow()) {
            otherCalc.stopPopupWindow();
        }
        if (timeCalc != null && timeCalc.isShowingPopWindow()) {
            timeCalc.stopPopupWindow();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending idle timeout so it cannot press home after destruction.
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch anywhere on the screen restarts the idle countdown before normal dispatch
        // continues.
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
        return super.dispatchTouchEvent(ev);
    }
}
