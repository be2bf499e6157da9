/*
 * Runs the workout screen for a user-set level profile: onCreate builds the layout, copies 30
 * profile levels into the run state and then starts either the countdown or third-party media
 * mode. The base class's timer hooks (callback, paramRefreshProc, HrBeatProc) only post messages
 * to mMsgHandler, and the handler does the UI work. The page flags in mRunningParam (prepare,
 * pause, cool-down, max program time, refresh) pick which branch each tick takes. Each per-second
 * refresh tick adds calories, distance, watts, incline and elevation to the totals, updates the
 * stored lifetime totals and redraws the labels until an end condition moves the run to cool-down,
 * force finish or the summary.
 */
package com.galronor.treadmill.runningActivity.userCustom;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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
import com.galronor.treadmill.widget.LineChartView;
import com.galronor.treadmill.widget.SelfTextView;

/**
 * Fills in the hooks of BaseRunningActivity for the custom-profile workout; most fields and views
 * it uses are inherited from that base.
 */
public class UserCustomRunningActivity extends BaseRunningActivity {

    /**
     * Lap counter label; it starts as "0" plus the laps string and is rewritten on every refresh
     * as whole 0.4 km laps.
     */
    private SelfTextView txt_running_loop;
    /**
     * Lap image, set from UserCustomRunningParam.getDistance(isMetric) at the same points as the
     * lap label.
     */
    private ImageView img_running_loop;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Some
     * message codes are view ids (R.id.txt_running_pause_quit, R.id.txt_running_cool_down), so a
     * tick can post a request that ends in the same click a tap would trigger.
     */
    private Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MEG_COUNT_DOWN: //准备页面初期显示
                    // arg1 is mRunningParam.countDown after callback has already decremented it.
                    int nubmer = msg.arg1;
                    // Worked trace from a countdown of 3: at 2 the handler only beeps, at 1 it
                    // beeps and shows the start text, at 0 it shows the text without a beep, and
                    // at -1 the run starts.
                    if (nubmer <= 1) {
                        txt_running_countdown.setText(valueAndUnit(getString(R.string.running_countDown_let_go), getString(R.string.running_countDown_start), startTextSize));
                    }
                    if (nubmer >= 1) {
                        Support.buzzerRingLong(500L);
                    }
                    // The countdown panel is hidden here only if the pedals already turn or
                    // startInRpm is set. Otherwise it stays up until the refresh branch sees rpm.
                    if (nubmer == -1) {
                        if (MachineManager.getInstance().curRpm != 0 || mRunningParam.startInRpm) {
                            txt_running_countdown.setText("");
                            layout_running_countdown.setVisibility(View.GONE);
                            txt_running_countdown.setVisibility(View.GONE);
                        }
                        // msg.obj is the Boolean from mPreparePageTimer.getIsContinue(). True
                        // skips seeding the first chart points in initRunParamAndStartRun.
                        initRunParamAndStartRun((Boolean) msg.obj);
                        // Hands control from the countdown timer to the per-second refresh timer.
                        // This is the same sequence pauseContinue uses.
                        stopTimerForPrepare();
                        startTimerToRefreshParam();
                        WaHooUtils.getInstance().isChangeEquipmentState = 10;
                    }
                    break;
                case MSG_REFRESH_PARAM_VALUE: // 跑步数据刷新
                    // Cool-down ticks skip the rpm checks and the accumulation in runParamRefresh
                    // entirely.
                    if (mRunningParam.isCoolDownPage) {
                        coolDownPageRefreshParam();
                    } else {
                        checkStartNoRpm();
                        //如果中途启动则关闭启动框
                        if (MachineManager.getInstance().curRpm != 0 && !mRunningParam.startInRpm) {
                            Support.buzzerRingLong(500L);
                            mRunningParam.startInRpm = true;
                            txt_running_countdown.setText("");
                            layout_running_countdown.setVisibility(View.GONE);
                            txt_running_countdown.setVisibility(View.GONE);
                        }
                        // Until pedalling starts, a tick only flickers the tip, so no time,
                        // distance or calories build up.
                        if (mRunningParam.startInRpm) {
                            runParamRefresh();
                        } else {
                            flickerTip();
                        }
                    }
                    break;
                case MSG_PRO_ERROR_CMD: // 错误处理
                    // obj is the one-element int[] that sendMesgProc builds.
                    checkErrorType((int[]) msg.obj);
                    break;
                case R.id.txt_running_pause_quit:
                    // A click is simulated so the listener for the quit view runs the same path as
                    // a tap.
                    txt_running_pause_quit.performClick();
                    break;
                case MSG_PRO_ENABLE_CONTINUE:
                    // The guard keeps this to a single change from disabled to white, clickable
                    // and enabled.
                    if (!txt_running_pause_continue.isEnabled()) {
                        txt_running_pause_continue.setTextColor(ContextCompat.getColor(mContext, R.color.default_white));
                        txt_running_pause_continue.setClickable(true);
                        txt_running_pause_continue.setEnabled(true);
                    }
                    break;
                // Posted by coolDownPageRefreshParam when the cool-down timer runs out. The click
                // leads to the summary screen.
                case R.id.txt_running_cool_down:
                    txt_running_cool_down.performClick();
                    break;
                case MSG_MAX_PROGRAM_TIME_TIME:
                    // Posted by callback when the max-program-time page timer fires. It ends the
                    // run through the force-finish click.
                    txt_running_force_finish.performClick();
                    break;
                case MSG_REFRESH_HEART:
                    changePulse();
                    break;
                case MSG_PAUSE_PAGE_OVER_TIME:
                    // The pause page timed out: the shared timer is stopped first, then the run
                    // drops back to idle.
                    stopTimerForPrepare();
                    stopToIdleFromPause();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init must run before initParamDataAndRunTimer, because the latter draws the profile into
        // lineChartView and sets labels that init lays out.
        super.onCreate(savedInstanceState);
        TAG = "QuickStart";
        Support.hideBottomUIMenu(this);
        init();
        initParamDataAndRunTimer();
        // In media mode the activity sets needResume, stops both timers and opens the third-party
        // screen instead of counting down.
        if (RunningDataManager.getInstance().isMediaMode) {
            needResume = true;
            stopTimerForPrepare();
            stopTimerToRefreshParam();
            enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
        } else {
            startTimerForPrepare(false);
        }
    }

    @Override
    protected void pauseQuit() {
        Support.buzzerRingOnce();
        closePausePage();
        startTimerToRefreshParam();
        enterCoolDownPage();
    }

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
    public void onClick(View v) {
        // The base class handles the shared views first; only the views specific to this screen
        // are handled below.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_running_incline_down:
                // A tag of 1 marks one click whose beep is skipped. The tag is then reset to -1 so
                // later clicks beep. The tag must already hold an Integer, or the cast fails.
                if (((Integer) btn_running_incline_down.getTag()) == 1) {
                    btn_running_incline_down.setTag(-1);
                } else {
                    Support.buzzerRingOnce();
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                // Passes -1 to step the level down; the up button passes 1. Both buttons also
                // reset the chart unit image.
                setInclineValue(-1, 0, true);
                break;
            case R.id.btn_running_incline_up:
                if (((Integer) btn_running_incline_up.getTag()) == 1) {
                    btn_running_incline_up.setTag(-1);
                } else {
                    Support.buzzerRingOnce();
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(1, 0, true);
                break;
            // The media "in" controls and the "out" layout are toggled as a pair, so exactly one
            // of them is visible after either click.
            case R.id.img_running_media_in:
            case R.id.img_running_media_in_pause:
            case R.id.txt_running_media_in:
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
            case R.id.txt_running_cool_down:
                Support.buzzerRingLong(1000L);
                // Marks the system as paused before the timers stop, so no later tick treats the
                // machine as running. The summary then gets the alreadyRun totals, not the wrapped
                // display values.
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToHrBeat();
                stopTimerToMaxProgramTimeEnd();
                stopTimerToRefreshParam();
                // The final true is passed the same way by force finish.
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
                break;
            case R.id.txt_running_force_finish:
                // Unlike the cool-down path, this path leaves the heart-rate and refresh timers
                // running; only the max-program-time timer is stopped here.
                Support.buzzerRingOnce();
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToMaxProgramTimeEnd();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
                break;
            default:
                break;
        }
    }


    @Override
    public void onCmdEvent(Message msg) {
        // Key 204 resumes the run only while the pause page is visible. It always returns, so it
        // never reaches the incline handling.
        if (msg.arg1 == 204) {
            if (running_pause_page.getVisibility() == View.VISIBLE) {
                Support.buzzerRingLong(500L);
                pauseContinue();
                isRpmStart = true;
            }
            return;
        }
        // -1 only sets both buzzer flags. An active error that is not a level error blocks all
        // keys below.
        if (msg.arg1 == -1) {
            mRunningParam.handBuzzer = true;
            mRunningParam.disableBuzzer = true;
            return;
        } else if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) {
            return;
        }
        // Keys are ignored on the pause, prepare and max-program-time pages.
        if (mRunningParam.isPausePage || mRunningParam.isPreparePage || mRunningParam.isMaxProgramTimePage) {
            return;
        }
        switch (msg.arg1) {
            // 136 and 144 beep and then fall through to the same level-down step as 137, 138, 149
            // and 150, which make no beep.
            case 136:
            case 144:
                Support.buzzerRingOnce();
            case 137:
            case 138:
            case 149:
            case 150:
                showInclineProfile();
                setInclineValue(-1, 0, true);
                break;

            // Same pattern for level-up: 140 and 148 beep, then fall through with 141, 142, 145
            // and 146.
            case 140:
            case 148:
                Support.buzzerRingOnce();
            case 141:
            case 142:
            case 145:
            case 146:
                showInclineProfile();
                setInclineValue(1, 0, true);
                break;
            default:
                break;
        }
        // Stride-preset keys exist only on E1200. Each key pair sets a fixed stride and incline
        // count; for example, 4 or 5 gives stride 19 and count 1, and 20 or 21 gives stride 25 and
        // count 7.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            switch (msg.arg1) {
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
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    // 28/29 and 32/33 step the stride by +1 or -1 through strideChange, whose
                    // result becomes the incline count.
                    SerialUtils.getInstance().setInclineCount(strideChange(1));
                    break;
                case 32:
                case 33:
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(strideChange(-1));
                    break;
                default:
                    break;
            }
            // Runs on every E1200 key event, including codes that matched no case.
            resetStrideView();
        }
    }


    @Override
    public void errorEventPro(int err) {
        // On DC400Fold machines every code, 0 included, goes straight to the handler.
        if (MachineManager.getInstance().isDC400Fold) {
            sendMesgProc(MSG_PRO_ERROR_CMD, err);
            return;
        }
        if (err == 0) {
            return;
        }
        // -2 is always forwarded, before the level-error check.
        if (err == -2) {
            sendMesgProc(MSG_PRO_ERROR_CMD, err);
            return;
        }
        if (ErrorProcManager.getInstance().isLevelError(err)) {
            // Repeated level errors are deduplicated through inclineError. The same code reported
            // twice in a row posts only once; a different level error code posts again.
            if (err != inclineError) {
                inclineError = err;
                sendMesgProc(MSG_PRO_ERROR_CMD, err);
            } else {
                return;
            }
        } else {
            sendMesgProc(MSG_PRO_ERROR_CMD, err);
        }
    }

    @Override
    public void callback() {
        if (mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_PAUSE_PAGE_OVER_TIME);
        } else if (mRunningParam.isPreparePage) {
            // The decrement happens here rather than in the handler, so countDown has already
            // moved on when the handler reads arg1.
            mRunningParam.countDown--;
            Message message = new Message();
            message.what = MEG_COUNT_DOWN;
            message.arg1 = mRunningParam.countDown;
            message.obj = mPreparePageTimer.getIsContinue();
            mMsgHandler.sendMessage(message);
        } else if (mRunningParam.isMaxProgramTimePage) {
            // The timer is stopped before posting, so the force-finish click is requested only
            // once.
            stopTimerToMaxProgramTimeEnd();
            mMsgHandler.sendEmptyMessage(MSG_MAX_PROGRAM_TIME_TIME);
        }
    }

    @Override
    public void paramRefreshProc() {
        // Ticks are dropped unless the refresh page is active.
        if (mRunningParam.isRefreshPage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);
        }
    }

    @Override
    public void HrBeatProc() {
        // The heart-rate label is not refreshed on the pause page, but the WaHoo upload runs on
        // every beat tick.
        if (!mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_HEART);
        }
        waHooWorkDataUpData();
    }

    @Override
    public void coolDownPageRefreshParam() {
        // Counts down one per refresh tick. From 2, the ticks see 1 and 0 and refresh normally;
        // the next tick reaches -1, clamps to 0, clears the flag and ends cool-down.
        mRunningParam.coolDownTimer--;
        if (mRunningParam.coolDownTimer < 0) {
            mRunningParam.coolDownTimer = 0;
            mRunningParam.isCoolDownPage = false;
            mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
        } else {
            super.coolDownPageRefreshParam();
        }
    }

    private void init() {
        // If the inflated view is null the activity finishes and no view lookups happen. Adding it
        // at index 0 puts it first in running_mode_layout's drawing order.
        showWorkView = inflateRunningView(R.layout.activity_running_user_custom);
        if (showWorkView == null) {
            finish();
            return;
        }
        running_mode_layout.addView(showWorkView, 0);
        lineChartView = (LineChartView) running_mode_layout.findViewById(R.id.min_chart_view);
        lineChartView.setClickAble(false);
        // Draw type 1 is read back through getDrawType when runParamRefresh sets the stage icons.
        lineChartView.setDrawType(1);
        min_chart_view_unit = (ImageView) running_mode_layout.findViewById(R.id.min_chart_view_unit);
        txt_running_loop = (SelfTextView) running_mode_layout.findViewById(R.id.txt_running_loop);
        img_running_loop = (ImageView) running_mode_layout.findViewById(R.id.img_running_loop);
        txt_running_loop.setText("0" + getString(R.string.running_text_laps));
        view_lap = (RelativeLayout) running_mode_layout.findViewById(R.id.view_lap);
        view_line_chart = (RelativeLayout) running_mode_layout.findViewById(R.id.view_line_chart);
        view_lap.setOnClickListener(this);
        view_line_chart.setOnClickListener(this);
        //lap按钮初始隐藏
        view_lap.setVisibility(View.GONE);
        // Both branches set the same drawable, so the unit setting does not change this image.
        if (!isMetric) {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        } else {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        }

    }


    private void initParamDataAndRunTimer() {
        // Both arrays must hold at least 30 elements, or System.arraycopy throws
        // IndexOutOfBoundsException.
        mRunningParam = new UserCustomRunningParam(mContext);
        System.arraycopy(RunningDataManager.getInstance().levelArray, 0, mRunningParam.mInclineItemValueArray, 0, 30);
        mRunningParam.round = 0;
        lineChartView.setLevelList(mRunningParam.mInclineItemValueArray);
        lineChartView.postInvalidate();
        // tgDis and tgCal stay 0 here, so the first labels show 0 distance and 0 calories.
        float tgDis = 0.0f;
        float tgCal = 0.0f;
        mRunningParam.isOpenProgramMaxTime = StorageParam.getIsOpenProgramMaxTime(mContext);
        // Stored times are in seconds and converted to milliseconds; for example, a targetTime of
        // 1800 gives a runMaxTime of 1.8E6 ms.
        mRunningParam.programMaxTime = StorageParam.getProgramRunMaxTime(mContext) * 1000L;
        // isSetTime is forced true, so the remaining-time label is always visible and counts down
        // from runMaxTime.
        mRunningParam.isSetTime = true;
        mRunningParam.runMaxTime = RunningDataManager.getInstance().targetTime * 1000.0f;
        float tgTime = mRunningParam.runMaxTime;
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(0));
        txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(tgTime));
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setVisibility(View.VISIBLE);
        }
        // E1000 and E1200 use the speed field for a unitless number (steps on later refreshes);
        // other devices show speed derived from rpm.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit("0 ", "", runParamUnitTextSize));
        } else {
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(0) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(0) + " ", unit_kpm, runParamUnitTextSize));
            }
        }
        if (!isMetric) {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(tgDis)), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(tgDis), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }
        txt_running_pulse.setText("0");
        txt_running_mets.setText("0.0");
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(tgCal) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("0");
        // The incline label shows either the level error display or the first profile level cut to
        // an int.
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) mRunningParam.mInclineItemValueArray[0], unit_percentage, ctrlUnitTextSize));
        }
        mRunningParam.runStageNum = 0;
        // The step counter value at the start of the run is kept as the baseline.
        mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;

    }



    public void initRunParamAndStartRun(boolean isContinue) {
        // A fresh start seeds the chart with speed, incline and heart rate at x 0 and sets the
        // stage icons; a resume skips this.
        if (!isContinue) {
            // 主页面表格底部数据(速度)
            RunningDataManager.getInstance().addSpeedData(mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum], 0.0f);
            // 主页面表格底部数据(坡度)
            RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum], 0.0f);
            // Heart
            RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, 0.0f);
            // 当前跑步阶段的速度和坡度要显示对应的ICON
            setRunProgSpeedSlope(mRunningParam.runStageNum, 1);
        }
        // The motor status is set unless isRelease is set; the current stage's incline and speed
        // are always pushed to MachineManager.
        if (!mRunningParam.isRelease) {
            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
        }
        MachineManager.getInstance().curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        MachineManager.getInstance().curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];
    }

    @Override
    public void reSettingParamShow() {
        if (RunningDataManager.getInstance().mediaType != -1) {
            img_running_media_back.setVisibility(View.VISIBLE);
        } else {
            img_running_media_back.setVisibility(View.GONE);
        }
        float speed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        float curDis = mRunningParam.mShowRunDistance;
        float curCal = mRunningParam.mShowRunCalories;
        if (curCal < 0) {
            curCal = 0;
        }
        curCal = UnitUtil.getFloatBy1f(curCal);
        if (curDis < 0) {
            curDis = 0;
        }
        float cntTime = mRunningParam.mShowRunTime;
        if (mRunningParam.isSetTime) {
            // The remaining time is clamped at 0. For example, a runMax of 1.8E6 ms with 1.5E6 ms
            // elapsed shows 300000 ms, which is 5 minutes.
            if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                cntTime = 0;
            } else {
                cntTime = mRunningParam.runMaxTime - mRunningParam
                        .alreadyRunTime;
            }
        }

        // 3.5999E07 ms is about 9 h 59 min 59 s. The modulo wraps longer times so the display
        // stays below that.
        if (cntTime >= 3.5999E07f) {
            cntTime = cntTime % 3.5999E07f;
        }
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(cntTime));
        }
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) slope, unit_percentage, ctrlUnitTextSize));
        }
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(curCal) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline) + "");
        //侧边心率
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
        if (!isMetric) {
            String curDisStr = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(curDis))), 2);
            txt_running_distance.setText(valueAndUnit(curDisStr + " ", unit_m, runParamUnitTextSize));
        } else {
            String curDisStr = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(curDis), 2);
            txt_running_distance.setText(valueAndUnit(curDisStr + " ", unit_km, runParamUnitTextSize));
        }
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        } else {
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        }
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            // E1000 and E1200 show twice the rpm, so 40 rpm reads "80".
            txt_running_rpm.setText(MachineManager.getInstance().curRpm * 2 + "");
        } else {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }
        // Pace and METs are refreshed only when the status is not STA_NOR.
        if (MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_NOR
                .ordinal()) {
            refreshPaceTimeString(speed, slope);
            float weight = RunningDataManager.getInstance().weight;
            float curMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope);
            txt_running_mets.setText(UnitUtil.getFloatBy1f(curMets) + "");
        }

        // A lap is 0.4 km, or its mile equivalent. Laps are the floor of distance divided by lap
        // length; for example, 1.25 km / 0.4 = 3.125 gives 3.
        float lapsDistance;
        if (isMetric) {
            lapsDistance = UnitUtil.getFloatBy1f(0.4f);
        } else {
            lapsDistance = UnitUtil.getKmToMile(0.4f);
        }
        txt_running_loop.setText(((int) Math.floor((isMetric ? mRunningParam.alreadyRunDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance)) / lapsDistance)) + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((UserCustomRunningParam) mRunningParam).getDistance(isMetric));
        btn_running_fan.setImageResource(CTConstant.FanImgs[MachineManager.getInstance().fanStatus]);
    }


    /**
     * One call equals one second of running. Failing the step check pauses the run before any
     * state changes; an end condition returns before anything is accumulated.
     */
    public synchronized void runParamRefresh() {
        checkWiFiBleState();
        if (!checkStepsState()) {
            enterPausePage();
            return;
        }
        mRunningParam.getRunStageNum();
        // After the no-rpm pause the status is reset, but there is no return, so the rest of this
        // tick still runs.
        if (mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {
            stopTimerToRefreshParam();
            enterPausePage();
            mRunningParam.HRC_RUN_STATUS = 0;
        }
        // 时间以时间设定为优先(设定了时间，显示的是当前剩余的时间，时间设定是利用RunningParam运行时间换算成时分秒显示)
        float tgTime = mRunningParam.mShowRunTime;
        // Once elapsed time passes runMaxTime, tgTime keeps mShowRunTime, so the down label shows
        // elapsed time.
        if (mRunningParam.isSetTime && mRunningParam.alreadyRunTime <= mRunningParam.runMaxTime) {
            tgTime = mRunningParam.runMaxTime - mRunningParam
                    .alreadyRunTime;
        }
        if (tgTime >= 3.5999E07f) {
            tgTime = tgTime % 3.5999E07f;
        }
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(tgTime));
        }
        // Warns with a tip and two short beeps when the run is two seconds from its end.
        if (mRunningParam.isRunEndBeforeTwoSecond()) {
            txt_tip.setText(R.string.running_text_hint_32);
            Support.buzzerRingMoreTime(200L, 2);
        }
        // 跑步结束(isRunEnd有对象值，结束原因)
        if (mRunningParam.isRunEnd() != -1) {
            // End reason 1 with max program time enabled opens the force-finish page once. Reason
            // 0 outside cool-down pauses music, beeps and enters cool-down. Any end returns early.
            if (mRunningParam.isOpenProgramMaxTime && mRunningParam
                    .isRunEnd == 1) {
                if (mRunningParam.isMaxProgramTimePage) {
                    return;
                }
                Support.MusicPause(mContext);
                enterForceFinishPage();
                return;
            } else {
                if (!mRunningParam.isCoolDownPage && mRunningParam.isRunEnd == 0) {
                    if (mRunningParam.isMaxProgramTimePage) {
                        return;
                    }
                    Support.MusicPause(mContext);
                    Support.buzzerRingLong(1000L);
                    enterCoolDownPage();
                }
            }
            return;
        }
        if (mRunningParam.isShowInclineAndSpeedIcon()) {
            // At stage 0 the login history is reloaded unless isFirst is set.
            if (mRunningParam.runStageNum == 0 && !mRunningParam.isFirst) {
                loadLoginHistoryArray();
            }
            setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
        }
        // 跑步速度：当前速度(单位：km/h)
        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        // 跑步坡度：当前Level级别
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        float weight = RunningDataManager.getInstance().weight;
        // 跑步时间：一次定时器的时间【单位：1秒】
        float time = 1.0f;
        // 跑步卡路里：当前速度下，每秒消耗卡路里累加(单位：kCal/s\仅仅显示用)
        float curCal = FormulaUtil.getRunCaloriesPerSecond(weight, MachineManager.getInstance().curRpm, slope);
        // 已经跑步卡路里：当前速度下，每秒消耗卡路里累加(单位：kCal/s)
        mRunningParam.alreadyRunCalories += curCal;
        mRunningParam.mShowRunCalories += curCal;

        mRunningParam.alreadyRunWatt += (float) FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline);
        // The step count is copied, while the stride is summed on every tick.
        mRunningParam.alreadyRunSteps = MachineManager.getInstance().curSteps;
        mRunningParam.alreadyRunStride += MachineManager.getInstance().curStride;
        float showCurCal = mRunningParam.mShowRunCalories;
        // Calories above 9999 wrap for display; for example, 10005 shows 6.
        if (showCurCal > 9999) {
            showCurCal = showCurCal % 9999;
            showCurCal = UnitUtil.getFloatBy4f(showCurCal);
        }
        showCurCal = UnitUtil.getFloatBy1f(showCurCal);
        // 跑步路程(当前路程：当前速度下每秒路程)
        float curDis = FormulaUtil.getRunDistances(speed, time / 3600);
        // 当前跑步路程
        mRunningParam.alreadyRunDistance += curDis;
        mRunningParam.mShowRunDistance += curDis;
        float showCurDistance = mRunningParam.mShowRunDistance;
        // Distance wraps at 999.99 for display; for example, 1000.5 becomes about 0.51 before
        // rounding.
        if (showCurDistance >= 999.99f) {
            showCurDistance = showCurDistance % 999.99f;
            showCurDistance = UnitUtil.getFloatBy1f(showCurDistance);
        }
        float lapsDistance;
        if (isMetric) {
            lapsDistance = UnitUtil.getFloatBy1f(0.4f);
        } else {
            lapsDistance = UnitUtil.getKmToMile(0.4f);
        }
        txt_running_loop.setText(((int) Math.floor((isMetric ? mRunningParam.alreadyRunDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance)) / lapsDistance)) + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((UserCustomRunningParam) mRunningParam).getDistance(isMetric));
        // The lifetime totals are persisted each tick: one second of run time, plus this tick's
        // distance added to the total distance and the lube distance.
        StorageParam.setRunTotalTime(mContext, StorageParam.getRunTotalTime(mContext) + 1);
        StorageParam.addRunTotalDis(mContext, curDis);
        StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + curDis);
        mRunningParam.alreadyRunIncline += slope;
        if (!isMetric) {
            String showCurDistanceStr = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(showCurDistance)), 2);
            txt_running_distance.setText(valueAndUnit(showCurDistanceStr + " ", unit_m, runParamUnitTextSize));
        } else {
            String showCurDistanceStr = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showCurDistance), 2);
            txt_running_distance.setText(valueAndUnit(showCurDistanceStr + " ", unit_km, runParamUnitTextSize));
        }
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) slope, unit_percentage, ctrlUnitTextSize));
        }

        // 已攀升高度
        float curHigh = FormulaUtil.getElevationGain(curDis * 1000, slope);
        mRunningParam.alreadyRunElevationGain += curHigh;
        mRunningParam.mShowRunElevationGain += curHigh;
        float showCurHight = mRunningParam.mShowRunElevationGain;
        if (showCurHight >= 9999) {
            showCurHight = showCurHight % 9999;
            showCurHight = UnitUtil.getFloatToIntUp(showCurHight);
        }
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        } else {
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        }

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm * 2 + "");
        } else {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }

        refreshPaceTimeString(speed, slope);

        // METs值:ML/KG/分钟)
        float curMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope);
        // alreadyRunMets sums each tick's value, while mShowRunMets keeps only the current value.
        mRunningParam.alreadyRunMets += curMets;
        mRunningParam.mShowRunMets = curMets;
        txt_running_mets.setText(UnitUtil.getFloatBy1f(curMets) + "");
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(showCurCal) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline) + "");
        // 7.2E06 ms is 2 hours and 1.8E06 ms is 30 minutes. Every branch calls saveRunningData the
        // same way, so each tick saves one sample.
        if (mRunningParam.alreadyRunTime >= 7.2E06f
                && mRunningParam.isAccOneMin()) {
            saveRunningData(speed, slope, curMets);
        } else if (mRunningParam.alreadyRunTime > 1.8E06f
                && mRunningParam.isAccHalfMin()
                && mRunningParam.alreadyRunTime <= 7.2E06f) {
            saveRunningData(speed, slope, curMets);
        } else {
            saveRunningData(speed, slope, curMets);
        }
    }


    /**
     * 发送Handler消息(可执行Ui操作,例如：弹出winPop窗口等)
     *
     * @param mesg 消息码
     */
    public void sendMesgProc(int mesg, int err) {
        // The error code is wrapped in a one-element int[] because the MSG_PRO_ERROR_CMD case
        // casts obj back to int[].
        if (mMsgHandler != null) {
            Message message = new Message();
            message.what = mesg;
            int[] mArray = {err};
            message.obj = mArray;
            mMsgHandler.sendMessage(message);
        }
    }
}
