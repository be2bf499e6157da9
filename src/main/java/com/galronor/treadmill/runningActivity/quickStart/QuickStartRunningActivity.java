/*
 * Drives the quick-start workout screen. It inflates the quick-start layout into the base running
 * screen, seeds the incline profile from RunningDataManager's level array, and shows zeroed
 * readouts. The countdown, refresh, heart-rate and max-time timer callbacks only post messages to
 * mMsgHandler, so view changes happen in handleMessage. The run starts when the prepare countdown
 * reaches -1. After that, each refresh tick accumulates calories, distance, elevation, watts and
 * METs into mRunningParam, persists lifetime totals and redraws the readouts. Machine key codes
 * arrive through onCmdEvent. Quitting from pause, cool-down and force finish all end in
 * stopRunAndSkipToSumActivity.
 */
package com.galronor.treadmill.runningActivity.quickStart;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.runningActivity.BaseRunningActivity;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.util.FormulaUtil;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.waHoo.WaHooUtils;
import com.galronor.treadmill.widget.SelfTextView;

public class QuickStartRunningActivity extends BaseRunningActivity {

    static int flag = 0;

    /**
     * Lap icon and lap text. Both are found in init and rewritten on every refresh from the
     * distance run divided by a 0.4 km lap.
     */
    private ImageView img_running_loop;

    private SelfTextView txt_running_loop;

    /**
     * Timer and serial events reach this handler as messages. A message's what is either a button
     * view id, which is replayed as a click, or one of the MSG_ constants.
     */
    @SuppressLint("HandlerLeak")
    private Handler mMsgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Posting a button id here replays that button's click. coolDownPageRefreshParam
                // ends the cool-down this way, so it goes through the same onClick path as a user
                // tap.
                case R.id.txt_running_pause_quit:
                    txt_running_pause_quit.performClick();
                    break;

                case R.id.txt_running_cool_down:
                    txt_running_cool_down.performClick();
                    break;

                // 倒计时
                case MEG_COUNT_DOWN:

                    // arg1 is mRunningParam.countDown after callback has already decremented it.
                    int count = msg.arg1;

                    // From 1 down the start text is shown. For example, if countDown starts at 3,
                    // callback posts 2, 1, 0 and -1. The text appears at 1, and the buzzer rings
                    // for 2 and 1 only.
                    if (count <= 1) {
                        txt_running_countdown.setText(valueAndUnit(getString(R.string.running_countDown_let_go), getString(R
                                        .string.running_countDown_start),
                                startTextSize));
                    }

                    if (count >= 1) {
                        Support.buzzerRingLong(500L);
                    }

                    // At -1 the run begins. The condition reduces to curRpm != 0 or startInRpm, so
                    // the overlay stays visible when nobody is pedalling yet. It is hidden later
                    // by the MSG_REFRESH_PARAM_VALUE branch once rpm appears.
                    if (count == -1) {
                        if (MachineManager.getInstance().curRpm != 0 && !mRunningParam.startInRpm || mRunningParam.startInRpm) {
                            txt_running_countdown.setText("");
                            layout_running_countdown.setVisibility(View.GONE);
                            txt_running_countdown.setVisibility(View.GONE);
                        }
                        // msg.obj is the prepare timer's isContinue flag. A resumed run therefore
                        // skips recording first samples in initRunParamAndStartRun.
                        initRunParamAndStartRun((boolean) msg.obj);
                        stopTimerForPrepare();
                        startTimerToRefreshParam();
                        WaHooUtils.getInstance().isChangeEquipmentState = 10;
                    }
                    break;

                // 刷新运动参数
                case MSG_REFRESH_PARAM_VALUE:

                    // The cool-down page has its own per-tick countdown. Regular accumulation does
                    // not run while it is shown.
                    if (mRunningParam.isCoolDownPage) {
                        coolDownPageRefreshParam();
                    } else {
                        // 未启动前
                        checkStartNoRpm();

                        // The first tick with nonzero rpm sets startInRpm, so the buzzer and
                        // overlay hiding happen only once. Until then flickerTip runs in place of
                        // runParamRefresh, and nothing is accumulated in this class.
                        if (MachineManager.getInstance().curRpm != 0 && !mRunningParam.startInRpm) {
                            Support.buzzerRingLong(500L);
                            mRunningParam.startInRpm = true;
                            txt_running_countdown.setText("");
                            layout_running_countdown.setVisibility(View.GONE);
                            txt_running_countdown.setVisibility(View.GONE);
                        }
                        // 已经启动后
                        if (mRunningParam.startInRpm) {
                            runParamRefresh();
                        } else {
                            flickerTip();
                        }
                    }
                    break;

                case MSG_REFRESH_HEART:
                    changePulse();
                    break;

                case MSG_PRO_ERROR_CMD:

                    // obj is the one-element int array built by sendMesgProc.
                    checkErrorType((int[]) msg.obj);
                    break;

                case MSG_PAUSE_PAGE_OVER_TIME:
                    // The pause page stayed open past its time limit, so the run drops back to
                    // idle.
                    stopTimerForPrepare();
                    stopToIdleFromPause();
                    break;

                case MSG_PRO_ENABLE_CONTINUE:
                    // 恢复继续按键
                    if (!txt_running_pause_continue.isEnabled()) {
                        txt_running_pause_continue.setTextColor(ContextCompat.getColor(mContext, R.color.default_white));
                        txt_running_pause_continue.setClickable(true);
                        txt_running_pause_continue.setEnabled(true);
                    }
                    break;

                case MSG_MAX_PROGRAM_TIME_TIME:
                    // The maximum program time is reached. The run goes through the same
                    // force-finish branch as the button in onClick.
                    txt_running_force_finish.performClick();
                    break;
            }
        }
    };

    /**
     * Starts at -1 and is set to 0 by the first pauseQuit. Any later pauseQuit then returns at
     * once, so the summary screen is opened only once. Nothing in this class resets it.
     */
    private int doubleClick = -1;

    /**
     * Quits from the pause page. It stops the pause, heart-rate, max-time and refresh timers
     * before leaving. It passes false as the last argument, whereas force finish and cool-down
     * pass true.
     */
    @Override
    protected void pauseQuit() {

        if (doubleClick == 0) {
            return;
        }
        Support.buzzerRingOnce();
        doubleClick = 0;
        stopTimerToPause();
        stopTimerToHrBeat();
        stopTimerToMaxProgramTimeEnd();
        stopTimerToRefreshParam();
        stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam
                .alreadyRunDistance, mRunningParam.alreadyRunCalories, false);
    }

    /**
     * Resumes without a new countdown. initRunParamAndStartRun(true) skips recording first samples
     * and resending stage speed and slope, then the refresh timer restarts.
     */
    @Override
    protected void pauseContinue() {
        enableOnclickEvent();
        closePausePage();
        stopTimerForPrepare();
        initRunParamAndStartRun(true);
        stopTimerForPrepare();
        startTimerToRefreshParam();
        WaHooUtils.getInstance().isChangeEquipmentState = 10;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init must run before initParamDataAndRunTimer, because the latter writes to views,
        // including lineChartView, that init looks up.
        super.onCreate(savedInstanceState);
        TAG = "QuickStart";
        Support.hideBottomUIMenu(this);

        Log.d("onCreate", "---------savedInstanceState------------310-0");
        init();

        Log.d("onCreate", "---------savedInstanceState------------310-1");
        initParamDataAndRunTimer();

        Log.d("onCreate", "---------savedInstanceState------------310-2");

        // In media mode the countdown and refresh timers are stopped, and control passes to the
        // third-party media screen with needResume set. Otherwise the countdown starts as a fresh
        // run (isContinue false).
        if (RunningDataManager.getInstance().isMediaMode) {
            needResume = true;
            stopTimerForPrepare();
            stopTimerToRefreshParam();
            enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
        } else {
            startTimerForPrepare(false);
        }

        Log.d("onCreate", "---------savedInstanceState------------310-3");
        // The machine level is set to 1 after the run state has been prepared.
        MachineManager.getInstance().curLevel = 1;
    }

    private void init() {

        // If no layout is inflated the activity finishes.
        showWorkView = inflateRunningView(R.layout.activity_running_quick_start);
        if (showWorkView == null) {
            finish();
            return;
        }
        // Inserted at index 0, ahead of the base layout's existing children.
        running_mode_layout.addView(showWorkView, 0);

        lineChartView = running_mode_layout.findViewById(R.id.min_chart_view);
        lineChartView.setClickAble(false);
        // This draw type is later passed back to setRunProgSpeedSlope from runParamRefresh.
        lineChartView.setDrawType(1);
        min_chart_view_unit = running_mode_layout.findViewById(R.id
                .min_chart_view_unit);

        txt_running_loop = running_mode_layout.findViewById(R.id
                .txt_running_loop);
        img_running_loop = running_mode_layout.findViewById(R.id
                .img_running_loop);
        // Lap count starts at zero and is recomputed from distance on every refresh.
        txt_running_loop.setText("0" + getString(R.string.running_text_laps));

        view_lap = running_mode_layout.findViewById(R.id.view_lap);
        view_line_chart = running_mode_layout.findViewById(R.id
                .view_line_chart);
        // This activity is the click listener for both views. Their ids are not in this class's
        // switch, so only super.onClick can act on them.
        view_lap.setOnClickListener(this);
        view_line_chart.setOnClickListener(this);
        view_lap.setVisibility(View.GONE);

        if (!isMetric) {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(
                    mContext, R.drawable
                            .img_sportmode_profile_level_calibration_1));
        } else {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(
                    mContext, R.drawable
                            .img_sportmode_profile_level_calibration_1));
        }

        // Cool-down stays disabled at the start of a quick-start run.
        btn_running_cool_down.setEnabled(false);

    }

    /**
     * Builds the run state and fills every readout with its starting value before any timer runs.
     */
    private void initParamDataAndRunTimer() {

        mRunningParam = new QuickStartRunningParam(mContext);

        // Copies exactly 30 profile entries. Both levelArray and mInclineItemValueArray must hold
        // at least 30, or arraycopy throws.
        System.arraycopy(RunningDataManager.getInstance().levelArray, 0,
                mRunningParam
                        .mInclineItemValueArray, 0, 30);

        mRunningParam.round = 0;
        lineChartView.setLevelList(mRunningParam.mInclineItemValueArray);
        lineChartView.postInvalidate();

        // Zero targets, so the readouts show zero values in the same format used during the run.
        float tgTime = 0;
        float tgDis = 0;
        float tgCal = 0;

        mRunningParam.isOpenProgramMaxTime = StorageParam
                .getIsOpenProgramMaxTime(mContext);
        // The stored limit is scaled by 1000, so a stored 60 becomes 60000, the unit compared
        // against the run's accumulated time.
        mRunningParam.programMaxTime = StorageParam
                .getProgramRunMaxTime(mContext) * 1000L;

        mRunningParam.isSetTime = false;

        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning
                (tgTime));

        // 显示0
        if (MachineManager.getInstance().deviceType == CTConstant.Device
                .E1000.ordinal() || MachineManager.getInstance().deviceType ==
                CTConstant
                .Device.E1200.ordinal()) {
            // Example: curRpm 30 is shown as 60 on these two devices.
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm * 2);
        } else {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        }
        if (MachineManager.getInstance().deviceType == CTConstant.Device
                .E1000.ordinal() || MachineManager.getInstance().deviceType ==
                CTConstant
                        .Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance()
                    .curSteps + " ", "", runParamUnitTextSize));
        } else {
            // 显示0.0
            if (!isMetric) {// 英制
                txt_running_speed.setText(valueAndUnit(FormulaUtil
                        .getSpeedMileOneP(MachineManager.getInstance()
                                .curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil
                        .getSpeedKmOneP(MachineManager.getInstance().curRpm) +
                        " ", unit_kpm, runParamUnitTextSize));
            }
        }

        // 显示0.00
        if (!isMetric) {
            // 英制
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil
                    .getKmToMile(tgDis)), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m,
                    runParamUnitTextSize));
        } else {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(tgDis),
                    2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km,
                    runParamUnitTextSize));

        }

        // 显示0
        txt_running_pulse.setText("0");
        // 显示0.0
        txt_running_mets.setText("0.0");
        // 显示0
        txt_running_watt.setText("0");
        // 显示0
        txt_running_calires.setText(valueAndUnit(UnitUtil
                .getFloatToIntUp(tgCal) + " ", unit_kCal, runParamUnitTextSize));

        // When a level error is active the incline shows the error state. Otherwise it shows the
        // first profile entry truncated to an int.
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int)
                            mRunningParam.mInclineItemValueArray[0],
                    unit_percentage, ctrlUnitTextSize));
        }

        mRunningParam.runStageNum = 0;
        // Keeps the machine's step counter at start as the baseline for this run.
        mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;
    }

    /**
     * Starts or resumes motion at the current stage. A fresh start records the first speed,
     * incline and heart-rate samples at time 0 and sends the stage's speed and slope with draw
     * type 1. A resume skips both steps.
     */
    public void initRunParamAndStartRun(boolean isContinue) {

        if (!isContinue) {
            RunningDataManager.getInstance().addSpeedData(mRunningParam
                    .mSpeedItemValueArray[mRunningParam.runStageNum], 0.0F);
            RunningDataManager.getInstance().addInclineData(mRunningParam
                    .mInclineItemValueArray[mRunningParam.runStageNum],
                    0.0F);
            RunningDataManager.getInstance().addHrData(MachineManager
                    .getInstance().ecgValue, 0.0F);
            setRunProgSpeedSlope(mRunningParam.runStageNum, 1);
        }

        // The motor status is set only while the run is not released.
        if (!mRunningParam.isRelease) {
            MachineManager.getInstance().sysRunStatus = SerialCommand
                    .SYSRUNSTATUS.STA_MOT.ordinal();
        }

        // The machine's current incline and speed mirror the current stage entry, on a fresh start
        // and on a resume alike.
        MachineManager.getInstance().curIncline = mRunningParam
                .mInclineItemValueArray[mRunningParam.runStageNum];
        MachineManager.getInstance().curSpeed = mRunningParam
                .mSpeedItemValueArray[mRunningParam.runStageNum];
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own buttons first. This switch adds only the quick-start
        // behaviour.
        super.onClick(v);

        switch (v.getId()) {
            // Media-in and media-out swap which control group is visible. The show and hide pairs
            // are exact mirrors.
            case R.id.img_running_media_in:
            case R.id.txt_running_media_in:
            case R.id.img_running_media_in_pause:
            case R.id.txt_running_media_in_pause:
                Support.buzzerRingOnce();
                btn_running_media_out_layout.setVisibility(View.VISIBLE);
                img_running_media_in.setVisibility(View.GONE);
                txt_running_media_in.setVisibility(View.GONE);
                break;

            case R.id.img_running_media_out:
            case R.id.txt_running_media_out:
                Support.buzzerRingOnce();
                btn_running_media_out_layout.setVisibility(View.GONE);
                img_running_media_in.setVisibility(View.VISIBLE);
                txt_running_media_in.setVisibility(View.VISIBLE);
                break;

            // Marks the machine paused and stops only the max-time timer before going to the
            // summary with true. Unlike cool-down, the heart-rate and refresh timers are not
            // stopped here.
            case R.id.txt_running_force_finish:
                Support.buzzerRingOnce();
                MachineManager.getInstance().sysRunStatus = SerialCommand
                        .SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToMaxProgramTimeEnd();

                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime,
                        mRunningParam.alreadyRunDistance, mRunningParam
                                .alreadyRunCalories, true);
                break;

            // Reached by a user tap or by the message posted when the cool-down timer runs out.
            // All three run timers stop before the summary.
            case R.id.txt_running_cool_down:
                Support.buzzerRingLong(1000L);
                MachineManager.getInstance().sysRunStatus = SerialCommand
                        .SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToHrBeat();
                stopTimerToMaxProgramTimeEnd();
                stopTimerToRefreshParam();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime,
                        mRunningParam.alreadyRunDistance, mRunningParam
                                .alreadyRunCalories, true);
                break;

            case R.id.btn_running_incline_up:
                // A tag of 1 silences the buzzer for one click, then resets to -1. The tag must
                // already be a non-null Integer, or the cast and unboxing throw.
                if ((int) btn_running_incline_up.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_up.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable
                        .img_sportmode_profile_level_calibration_1);
                // Raises the level by one step.
                setInclineValue(1, 0, false);
                break;

            case R.id.btn_running_incline_down:
                if ((int) btn_running_incline_down.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_down.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable
                        .img_sportmode_profile_level_calibration_1);
                // Lowers the level by one step.
                setInclineValue(-1, 0, false);
                break;

        }
    }

    /**
     * Handles machine key codes in a fixed order. 0xCC (resume), 239 (rpm refresh) and -1 (mute)
     * are handled before the error and page checks. A non-level error, or the pause, prepare or
     * max-time page, then blocks every other code.
     */
    @Override
    public void onCmdEvent(Message msg) {

        // Resumes only when the pause page is visible. The code is consumed either way.
        if (msg.arg1 == 0xCC) {
            if (running_pause_page.getVisibility() == View.VISIBLE) {
                Support.buzzerRingLong(500L);
                Support.buzzerRingLong(500L);
                pauseContinue();
                isRpmStart = true;
            }
            return;
        }

        // Only redraws rpm, and only on the refresh, cool-down or warm-up page.
        if (msg.arg1 == 239) {
            if (mRunningParam.isRefreshPage || mRunningParam.isCoolDownPage ||
                    mRunningParam.isWarmUpPage) {
                if (MachineManager.getInstance().deviceType == CTConstant
                        .Device.E1000.ordinal() || MachineManager
                        .getInstance().deviceType == CTConstant.Device
                        .E1200.ordinal()) {
                    txt_running_rpm.setText("" + MachineManager.getInstance()
                            .curRpm * 2);
                } else {
                    txt_running_rpm.setText("" + MachineManager.getInstance()
                            .curRpm);
                }
            }
            return;
        }

        if (msg.arg1 == -1) {

            // Both buzzer flags are set. The code does not reach the key handling below.
            mRunningParam.handBuzzer = true;
            mRunningParam.disableBuzzer = true;
            return;
        }

        // A level error still lets keys through, so incline keys work during an incline warning.
        // Any other error blocks them.
        if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager
                .getInstance().isLevelError()) {
            return;
        }

        if (mRunningParam.isPausePage || mRunningParam.isPreparePage || mRunningParam
                .isMaxProgramTimePage) {
            return;
        }

        if (msg.arg1 != 0) {
            Log.d(TAG, "-----------msg.arg1-----------" + msg.arg1);
        }
        // Codes 136 and 144 lower the level with a beep. Codes 137, 138, 149 and 150 lower it
        // silently. Codes 141, 142, 145 and 146 raise it silently.
        switch (msg.arg1) {
            case 136:
            case 144:
                Support.buzzerRingOnce();
                showInclineProfile();
                setInclineValue(-1, 0, false);
                break;
            case 137:
            case 138:
            case 149:
            case 150:
                showInclineProfile();
                setInclineValue(-1, 0, false);
                break;

            // There is no break here. Codes 140 and 148 beep, then fall through to the silent
            // raise below.
            case 140:
            case 148:
                Support.buzzerRingOnce();
            case 141:
            case 142:
            case 145:
            case 146:
                showInclineProfile();
                setInclineValue(1, 0, false);
                break;
        }

        // On E1200 these codes change stride. Pairs 4/5, 8/9, 12/13, 16/17 and 20/21 set curStride
        // to 19, 20, 22, 23 or 25 and the incline count to 1, 2, 4, 5 or 7. Pairs 28/29 and 32/33
        // step via strideChange.
        if (MachineManager.getInstance().deviceType == CTConstant.Device
                .E1200.ordinal()) {

            switch (msg.arg1) {
                // 固定步幅档位
                case 4:
                case 5:
                    MachineManager.getInstance().curStride = 19;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(1);
                    break;

                case 8:
                case 9:
                    MachineManager.getInstance().curStride = 20;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(2);
                    break;

                case 12:
                case 13:
                    MachineManager.getInstance().curStride = 22;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(4);
                    break;

                case 16:
                case 17:
                    MachineManager.getInstance().curStride = 23;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(5);
                    break;

                case 20:
                case 21:
                    MachineManager.getInstance().curStride = 25;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(7);
                    break;

                case 28:
                case 29:
                    // 步幅加
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(strideChange(1));
                    break;

                case 32:
                case 33:
                    // 步幅减
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(strideChange(-1));
                    break;

            }
            // Runs for every E1200 code that got past the early returns, including codes no case
            // matched.
            resetStrideView();
        }
    }

    /**
     * Filters error codes before they reach the handler. On a DC400 fold machine every value, even
     * 0, is forwarded. Otherwise 0 is dropped and -2 is forwarded. A level error is forwarded only
     * when it differs from the last one stored, so 5, 5, 7 posts 5 then 7. Any other error is
     * always forwarded.
     */
    @Override
    public void errorEventPro(int errorValue) {
        if (MachineManager.getInstance().isDC400Fold) {
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            return;
        }

        if (errorValue == 0) {
            return;
        }
        if (errorValue == -2) {
            // ERR
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            return;
        }

        if (ErrorProcManager.getInstance().isLevelError(errorValue)) {
            // Incline ERR Waring
            if (errorValue != inclineError) {
                inclineError = errorValue;
                sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            }
        } else {
            // ERR
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
        }
    }

    @Override
    public void callback() {

        // One timer callback serves three pages, checked in order: pause, prepare, then max
        // program time. If none is showing, nothing happens.
        if (mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_PAUSE_PAGE_OVER_TIME);

        } else if (mRunningParam.isPreparePage) {
            // countDown is decremented here, so the handler sees the value after this tick.
            mRunningParam.countDown--;
            Message message = new Message();
            message.what = MEG_COUNT_DOWN;
            message.arg1 = mRunningParam.countDown;
            message.obj = mPreparePageTimer.getIsContinue();
            mMsgHandler.sendMessage(message);

        } else if (mRunningParam.isMaxProgramTimePage) {
            // The timer is stopped before posting, so the finish message is sent once.
            stopTimerToMaxProgramTimeEnd();
            mMsgHandler.sendEmptyMessage(MSG_MAX_PROGRAM_TIME_TIME);
        }
    }

    @Override
    public void paramRefreshProc() {
        // Posts only while the refresh page is active, so ticks during pause or prepare do nothing
        // here.
        if (mRunningParam.isRefreshPage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);
        }
    }

    @Override
    public void HrBeatProc() {

        // The heart-rate readout is frozen on the pause page, but the WaHoo data upload below runs
        // on every tick.
        if (!mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_HEART);
        }

        waHooWorkDataUpData();
    }

    @Override
    public void coolDownPageRefreshParam() {
        super.coolDownPageRefreshParam();

        // One count per call after the base refresh. Starting from 2, calls leave 1, 0, then -1.
        // The third call clamps to 0, clears the cool-down page and posts the cool-down id to open
        // the summary.
        mRunningParam.coolDownTimer--;

        if (mRunningParam.coolDownTimer < 0) {
            mRunningParam.coolDownTimer = 0;
            mRunningParam.isCoolDownPage = false;
            mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
            return;
        }
    }

    /**
     * Redraws every readout from the values already stored in mRunningParam without accumulating
     * anything. It is the read-only counterpart of runParamRefresh.
     */
    @Override
    public void reSettingParamShow() {

        if (RunningDataManager.getInstance().mediaType != -1) {
            img_running_media_back.setVisibility(View.VISIBLE);
        } else {
            img_running_media_back.setVisibility(View.GONE);
        }

        float speed = mRunningParam.mSpeedItemValueArray[mRunningParam
                .runStageNum];
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam
                .runStageNum];

        float showRunDistance = mRunningParam.mShowRunDistance;
        float showRunCalories = mRunningParam.mShowRunCalories;

        // Negative shown totals are drawn as zero. The stored values are not changed.
        if (showRunCalories < 0) {
            showRunCalories = 0;
        }

        // Calories are cut to one decimal, then rounded up to a whole number when drawn.
        float runCaloriesStr = UnitUtil.getFloatBy1f(showRunCalories);

        if (showRunDistance < 0) {
            showRunDistance = 0;
        }

        txt_running_time.setText("" + TimeStringUtil.getMsToTimeValueOnRunning
                (mRunningParam.mShowRunTime));

        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) slope,
                    unit_percentage, ctrlUnitTextSize));
        }

        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp
                (runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_pulse.setText("" + MachineManager.getInstance().ecgValue);

        float weight = RunningDataManager.getInstance().weight;
        // METs use body weight, live rpm and the stage slope. Watts use rpm and the machine's
        // current incline cast to int.
        txt_running_mets.setText("" + UnitUtil.getFloatBy1f(FormulaUtil
                .getMETs(weight, MachineManager.getInstance().curRpm, slope)));

        // watt
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager
                .getInstance().curRpm, (int) MachineManager.getInstance()
                .curIncline) + "");

        if (!isMetric) {

            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale
                    (UnitUtil.getFloatBy2f(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile
                            (showRunDistance))), 2) + " ", unit_m, runParamUnitTextSize));
        } else {

            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale
                    (UnitUtil.getFloatBy2f(showRunDistance), 2) + " ", unit_km, runParamUnitTextSize));
        }

        float elevationGain = mRunningParam.mShowRunElevationGain;

        // 显示速度
        if (MachineManager.getInstance().deviceType == CTConstant.Device
                .E1000.ordinal() || MachineManager.getInstance().deviceType ==
                CTConstant
                .Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance()
                    .curSteps + " ", "", runParamUnitTextSize));
        } else {
            if (!isMetric) {
                // 英制
                txt_running_speed.setText(valueAndUnit(FormulaUtil
                        .getSpeedMileOneP(MachineManager.getInstance()
                                .curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil
                        .getSpeedKmOneP(MachineManager.getInstance().curRpm) +
                        " ", unit_kpm, runParamUnitTextSize));
            }
        }

        if (MachineManager.getInstance().deviceType == CTConstant.Device
                .E1000.ordinal() || MachineManager.getInstance().deviceType ==
                CTConstant
                .Device.E1200.ordinal()) {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm * 2);
        } else {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        }
        refreshPaceTimeString(speed, slope);

        // 一圈的距离
        float temp = isMetric ? UnitUtil.getFloatBy1f(0.4F) :
                UnitUtil.getKmToMile(0.4F);
        txt_running_loop.setText(((int) Math.floor((isMetric ?
                mRunningParam.alreadyRunDistance : UnitUtil.getKmToMile
                (mRunningParam.alreadyRunDistance)) / temp)) + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((QuickStartRunningParam) mRunningParam).getDistance(isMetric));

        // fanStatus indexes FanImgs directly, so it must stay within that array's bounds.
        btn_running_fan.setImageResource(CTConstant.FanImgs[MachineManager
                .getInstance().fanStatus]);
    }

    /**
     * Runs once per refresh tick and treats each call as one second of running. It can stop early
     * to pause or end the run. Otherwise it adds one second of calories, distance, watts,
     * elevation, incline and METs to the accumulators, updates stored lifetime totals, redraws the
     * readouts and saves a sample.
     */
    public synchronized void runParamRefresh() {

        checkWiFiBleState();

        // If the step check fails, the pause page opens and nothing is accumulated this tick.
        if (!checkStepsState()) {
            enterPausePage();
            return;
        }

        mRunningParam.getRunStageNum();
        // With no rpm the refresh timer stops and the pause page opens. The status is reset to 0,
        // and this tick still runs to the end.
        if (mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {
            stopTimerToRefreshParam();
            Log.d(TAG, "--------runParamRefresh---NO_RPM_STATUS-------" +
                    MachineManager.getInstance().curRpm);
            enterPausePage();
            mRunningParam.HRC_RUN_STATUS = 0;
        }

        float showRunTimes = mRunningParam.mShowRunTime;

        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning
                (showRunTimes));

        // Any value other than -1 means the run is over, and nothing more is accumulated. When the
        // max-time option is on and isRunEnd is 1, the force-finish page opens once, with music
        // paused.
        if (mRunningParam.isRunEnd() != -1) {
            if (mRunningParam.isOpenProgramMaxTime && mRunningParam.isRunEnd ==
                    1 && !mRunningParam.isMaxProgramTimePage) {
                Support.MusicPause(mContext);
                enterForceFinishPage();
            }
            return;
        }

        if (mRunningParam.isShowInclineAndSpeedIcon()) {

            // The login history is loaded only on stage 0 while isFirst is false. Then the stage's
            // speed and slope are sent with the chart's draw type.
            if (mRunningParam.runStageNum == 0 && !mRunningParam.isFirst) {
                loadLoginHistoryArray();
            }
            setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView
                    .getDrawType());// 显示当前阶段的坡度和跑力
        }

        // Speed comes from live rpm, not from the stage table. Slope comes from the current stage.
        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance()
                .curRpm);
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam
                .runStageNum];
        float weight = RunningDataManager.getInstance().weight;
        // 卡路里。
        float curRunCalories = FormulaUtil.getRunCaloriesPerSecond(weight,
                MachineManager.getInstance().curRpm, slope);// 每速度下每秒
        // 累积总里程的卡路里
        mRunningParam.alreadyRunCalories += curRunCalories;
        // 公英制转换后的卡路里数
        mRunningParam.mShowRunCalories += curRunCalories;
        // 总里程的瓦
        mRunningParam.alreadyRunWatt += FormulaUtil.getWattValue
                (MachineManager.getInstance().curRpm, (int) MachineManager
                        .getInstance().curIncline);

        float showRunCalories = mRunningParam.mShowRunCalories;
        // Only the display wraps: 10050 calories would be shown as 51.0. The accumulators keep the
        // full value.
        if (showRunCalories > 9999.0F) {
            showRunCalories = UnitUtil.getFloatBy1f(showRunCalories %
                    9999.0F);
        }
        float runCaloriesStr = UnitUtil.getFloatBy1f(showRunCalories);

        // One second at this speed: 12 per hour times 1/3600 gives about 0.00333 km per tick.
        float curRunDistance = FormulaUtil.getRunDistances(speed, 1f / 3600f);
        mRunningParam.alreadyRunDistance += curRunDistance;
        mRunningParam.mShowRunDistance += curRunDistance;

        float showRunDistance = mRunningParam.mShowRunDistance;
        // The shown distance wraps past 999.99, so 1000.5 would be shown as 0.51.
        if (showRunDistance >= 999.99F) {
            showRunDistance = UnitUtil.getFloatBy4f(showRunDistance % 999.99F);
        }

        // 一圈的距离
        float temp = isMetric ? UnitUtil.getFloatBy1f(0.4F) :
                UnitUtil.getKmToMile(0.4F);
        txt_running_loop.setText(((int) Math.floor(
                (isMetric ? mRunningParam.alreadyRunDistance
                        : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance)) /
                        temp)) + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((QuickStartRunningParam) mRunningParam).getDistance(isMetric));

        float curElevationGain;
        // 跑步时间
        StorageParam.setRunTotalTime(mContext, StorageParam.getRunTotalTime(mContext) + 1L);
        StorageParam.addRunTotalDis(mContext, curRunDistance);
        StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) +
                curRunDistance);

        // Sums the stage slope once per tick.
        mRunningParam.alreadyRunIncline += slope;

        if (!isMetric) {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil
                    .getKmToMile(showRunDistance)), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            Log.d(TAG, "----------------showRunDistance-----" +
                    showRunDistance);

            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f
                    (showRunDistance), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }

        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            // 坡度
            txt_running_incline.setText(valueAndUnit("" + (int) slope,
                    unit_percentage, ctrlUnitTextSize));
        }
        // 上升高度
        curElevationGain = FormulaUtil.getElevationGain(curRunDistance * 1000,
                slope);
        mRunningParam.alreadyRunElevationGain += curElevationGain;
        // 转换后的爬升高度（英制、米）
        mRunningParam.mShowRunElevationGain += curElevationGain;
        float elevationGain = mRunningParam.mShowRunElevationGain;

        if (elevationGain >= 9999.0F) {
            elevationGain = UnitUtil.getFloatToIntUp(elevationGain %
                    9999.0F);
        }

        // 显示速度

        if (MachineManager.getInstance().deviceType == CTConstant.Device
                .E1000.ordinal() || MachineManager.getInstance().deviceType ==
                CTConstant
                .Device.E1200.ordinal()) {
            // On E1000 and E1200 the step count is drawn as plain text without the unit span.
            txt_running_speed.setText("" + MachineManager.getInstance().curSteps);
        } else {
            if (!isMetric) {// 英制
                txt_running_speed.setText(valueAndUnit(FormulaUtil
                        .getSpeedMileOneP(MachineManager.getInstance()
                                .curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else { // 公制
                txt_running_speed.setText(valueAndUnit(FormulaUtil
                        .getSpeedKmOneP(MachineManager.getInstance().curRpm) +
                        " ", unit_kpm, runParamUnitTextSize));
            }
        }

        if (MachineManager.getInstance().deviceType == CTConstant.Device
                .E1000.ordinal() || MachineManager.getInstance().deviceType ==
                CTConstant
                .Device.E1200.ordinal()) {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm * 2);
        } else {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        }

        // curSteps is the machine's running counter, so it is assigned here. Stride is added on
        // each tick.
        mRunningParam.alreadyRunSteps = MachineManager.getInstance().curSteps;

        mRunningParam.alreadyRunStride += MachineManager.getInstance()
                .curStride;

        // 配速
        refreshPaceTimeString(speed, slope);

        float curMets = FormulaUtil.getMETs(weight, MachineManager
                .getInstance().curRpm, slope);
        // The total keeps every tick's METs. The shown value keeps only the latest.
        mRunningParam.alreadyRunMets += curMets;// 阶段累积Mets
        mRunningParam.mShowRunMets = curMets;// 每个阶段的Mets

        txt_running_mets.setText("" + UnitUtil.getFloatBy1f(curMets));
        txt_running_pulse.setText("" + MachineManager.getInstance().ecgValue);
        // 显示总卡路里
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp
                (runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        // 显示瓦
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager
                .getInstance().curRpm, (int) MachineManager.getInstance()
                .curIncline) + "");

        // Each branch calls saveRunningData with the same arguments, so one sample is saved on
        // every tick whatever the run time.
        if (mRunningParam.alreadyRunTime >= 7.2E06F &&
                mRunningParam.isAccOneMin()) {
            saveRunningData(speed, slope, curMets);
        } else if (mRunningParam.alreadyRunTime > 1.8E06F &&
                mRunningParam.isAccHalfMin() && mRunningParam.alreadyRunTime <=
                7.2E06F) {
            saveRunningData(speed, slope, curMets);
        } else {
            saveRunningData(speed, slope, curMets);
        }
    }

    /**
     * Wraps the value in a one-element int array, which the MSG_PRO_ERROR_CMD case casts back.
     * Nothing is posted if the handler is null.
     */
    public void sendMesgProc(int msg, int value) {

        if (mMsgHandler != null) {
            Message message = new Message();
            message.what = msg;
            int[] mesg = new int[]{value};
            message.obj = mesg;
            mMsgHandler.sendMessage(message);
        }
    }
}
