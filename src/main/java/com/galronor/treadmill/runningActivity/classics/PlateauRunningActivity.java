/*
 * Runs the hill-profile workout screen: it builds the layout, loads a 30-point incline profile
 * into a PlateauRunningParam held in mRunningParam, runs a start countdown, and then, on each
 * refresh tick, adds calories, distance, watts, stride and elevation to that object and redraws
 * the values. Timer callbacks (callback, paramRefreshProc, HrBeatProc) post messages to
 * mMsgHandler, and the view updates happen in its handleMessage. Hardware key codes arrive through
 * onCmdEvent and change incline, or stride on one device type. Error codes arrive through
 * errorEventPro and are also routed through the handler. Calls must run in this order: init,
 * initParamDataAndRunTimer, the countdown, initRunParamAndStartRun, then the refresh ticks.
 */
package com.galronor.treadmill.runningActivity.classics;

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
 * 上坡  跑步页面
 */

public class PlateauRunningActivity extends BaseRunningActivity {
    /**
     * Log tag string; onCreate replaces this initial value with "Hill".
     */
    private String TAG = "HillRunningActivity";
    /**
     * Lap-progress picture; each refresh sets it from the drawable id returned by
     * PlateauRunningParam.getDistance(isMetric).
     */
    private ImageView img_running_loop;
    /**
     * Completed-lap counter, shown as floor(distance / 0.4 km) followed by the localized laps
     * suffix.
     */
    private SelfTextView txt_running_loop;

    /**
     * init must run before initParamDataAndRunTimer, because the latter draws on lineChartView and
     * the text views that init looks up. In media mode, both timers are stopped before the
     * third-party screen opens, so no countdown or refresh tick runs behind it, and needResume is
     * set. Otherwise the prepare countdown starts. When it reaches -1, the handler starts the run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "Hill";

        Support.hideBottomUIMenu(this);
        init();
        initParamDataAndRunTimer();
        // 是否是通过第三方进入运动
        if (RunningDataManager.getInstance().isMediaMode) {
            needResume = true;
            stopTimerForPrepare();
            stopTimerToRefreshParam();
            enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
        } else {
            // 开始开机到运行的倒计时
            startTimerForPrepare(false);
        }
    }

    /**
     * Ends the run from the pause page through the cool-down stage, not straight to the summary.
     * The refresh timer is restarted first, because cool-down ticks (coolDownPageRefreshParam) are
     * driven by MSG_REFRESH_PARAM_VALUE.
     */
    @Override
    protected void pauseQuit() {
        Support.buzzerRingOnce();
        closePausePage();
        startTimerToRefreshParam();
        enterCoolDownPage();
    }

    /**
     * Resumes after a pause. Passing true to initRunParamAndStartRun skips the history samples and
     * stage setup done at first start. Only the motor status word and the current stage's incline
     * and speed are pushed back to MachineManager. The refresh timer then takes over, and the
     * equipment-state flag on the device utility is set to 10 again, as it is at first start.
     */
    @Override
    protected void pauseContinue() {
        enableOnclickEvent();
        closePausePage();
        // 更新运行参数，并开始跑步
        stopTimerForPrepare();
        initRunParamAndStartRun(true);
        stopTimerForPrepare();
        startTimerToRefreshParam();
        // 重置waho 行为状态
        WaHooUtils.getInstance().isChangeEquipmentState = 10;
    }

    /**
     * The base class handles the shared controls first. The media in/out cases swap the visibility
     * of the expanded media button group and its collapsed toggles. The two finishing cases differ
     * only in which timers they stop before going to the summary.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            // 前进 按钮操作
            case R.id.img_running_media_in:
            case R.id.img_running_media_in_pause:
            case R.id.txt_running_media_in:
            case R.id.txt_running_media_in_pause:
                // Expands the media buttons and hides the toggles that opened them. The case below
                // does the reverse.
                Support.buzzerRingOnce();
                btn_running_media_out_layout.setVisibility(View.VISIBLE);
                img_running_media_in.setVisibility(View.GONE);
                txt_running_media_in.setVisibility(View.GONE);
                break;
            // 缩进 按钮操作
            case R.id.img_running_media_out:
            case R.id.txt_running_media_out:
                Support.buzzerRingOnce();
                btn_running_media_out_layout.setVisibility(View.GONE);
                img_running_media_in.setVisibility(View.VISIBLE);
                txt_running_media_in.setVisibility(View.VISIBLE);
                break;
            // Force finish: marks the machine paused, stops the max-program-time timer, and sends
            // the accumulated time, distance and calories to the summary.
            // MSG_MAX_PROGRAM_TIME_TIME reaches this same path through performClick.
            case R.id.txt_running_force_finish:
                Support.buzzerRingLong(1000);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                // 结束各种定时器
                stopTimerToMaxProgramTimeEnd();
                // 跑步结束跳转到跑步总结页面
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance,
                        mRunningParam.alreadyRunCalories, true);
                break;
            // Also reached when the cool-down countdown runs out: the handler's
            // R.id.txt_running_cool_down message performs a click here. The heart-rate and refresh
            // timers are stopped as well, so no further tick adds to the totals after the summary
            // is launched.
            case R.id.txt_running_cool_down:
                Support.buzzerRingLong(1000);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                // 结束各种定时器
                stopTimerToHrBeat();
                stopTimerToMaxProgramTimeEnd();
                stopTimerToRefreshParam();
                // 跑步结束跳转到跑步总结页面
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance,
                        mRunningParam.alreadyRunCalories, true);
                break;
            // A tag of 1 marks a click that should make no sound. The tag is reset to -1, so only
            // that one click is silent. Every other click beeps. Either way the incline goes up
            // one step through setInclineValue.
            case R.id.btn_running_incline_up:
                // 倾斜度参数设置
                if ((int) btn_running_incline_up.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_up.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                    setInclineValue(1, 0.0f, true);
                    return;
            // Mirror of the up button with a step of -1. This case has no break and falls into
            // default, which returns, so nothing after the switch runs.
            case R.id.btn_running_incline_down:
                // 倾斜度参数设置
                if ((int) btn_running_incline_down.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_down.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                    setInclineValue(-1, 0.0f, true);
                default:
                    return;
        }
    }


    /**
     * Handles hardware command codes carried in arg1. Codes 204 and -1 are handled before the
     * error and page guards, so they still work on the pause page or during an error. Every other
     * code is ignored during a non-level error or while the pause, prepare or max-time page is
     * shown.
     */
    @Override
    public void onCmdEvent(Message msg) {
        // On the pause page this code resumes the run with a half-second beep and sets isRpmStart.
        // On any other page it is consumed and does nothing.
        if (msg.arg1 == 204) {
            if (running_pause_page.getVisibility() == View.VISIBLE) {
                Support.buzzerRingLong(500);
                pauseContinue();
                isRpmStart = true;
            }
            return;
        }
        // Sets both buzzer flags on the running parameters and stops further handling.
        if (msg.arg1 == -1) {
            mRunningParam.handBuzzer = true;
            mRunningParam.disableBuzzer = true;
            return;
        }

        // A level (incline) error still lets commands through, so incline keys keep working. Any
        // other active error blocks them.
        if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) {
            return;
        }
        if (mRunningParam.isPausePage || mRunningParam.isPreparePage || mRunningParam.isMaxProgramTimePage) {
            return;
        }

        // Each incline code lowers or raises the incline by one step and shows the incline
        // profile. Only 136/144 (down) and 140/148 (up) also beep.
        switch (msg.arg1) {
            // 倾斜度 down
            case 136:
            case 144:
                Support.buzzerRingOnce();
                showInclineProfile();
                setInclineValue(-1, 0.0f, true);
                break;
            case 137:
            case 138:
            case 149:
            case 150:
                showInclineProfile();
                setInclineValue(-1, 0.0f, true);
                break;
            // 倾斜度 Up
            case 140:
            case 148:
                Support.buzzerRingOnce();
                showInclineProfile();
                setInclineValue(1, 0.0f, true);
                break;
            case 141:
            case 142:
            case 145:
            case 146:
                showInclineProfile();
                setInclineValue(1, 0.0f, true);
                break;
            default:
                break;
        }
        // 1200 院用款额外需要支持步幅调节
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            // Each fixed-stride pair stores a stride in MachineManager.curStride, clicks the
            // quick-stride button and sends a matching count to the serial port. For example,
            // codes 12/13 set stride 22 and count 4. Codes 32/33 and 28/29 instead send whatever
            // strideChange returns for a step of -1 or +1.
            switch (msg.arg1) {
                // 步幅档位直接设置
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
                case 32:
                case 33:
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(strideChange(-1));
                    break;
                case 28:
                case 29:
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(strideChange(1));
                    break;
                default:
                    break;
            }
            resetStrideView();
        }
    }

    /**
     * Filters error codes before they reach the handler as MSG_PRO_ERROR_CMD. When the isDC400Fold
     * flag is set, every code is forwarded, including 0. Otherwise 0 is dropped, -2 is always
     * forwarded, and a level error is forwarded only when it differs from the last one stored in
     * inclineError. So the same incline error reported twice in a row reaches the handler only
     * once. Any other error is forwarded every time.
     */
    @Override
    public void errorEventPro(int format) {
        if (MachineManager.getInstance().isDC400Fold) {
            sendMesgProc(MSG_PRO_ERROR_CMD, format);
            return;
        }
        if (format == 0) {
            return;
        }
        if (format == -2) {
            sendMesgProc(MSG_PRO_ERROR_CMD, format);
            return;
        }

        if (ErrorProcManager.getInstance().isLevelError(format)) {
            if (format != inclineError) {
                inclineError = format;
                sendMesgProc(MSG_PRO_ERROR_CMD, format);
            }
        } else {
            sendMesgProc(MSG_PRO_ERROR_CMD, format);
        }
    }

    /**
     * One timer callback serves three pages, chosen in this order: pause, prepare, max program
     * time. On the prepare page it decrements countDown and posts the new value with the prepare
     * timer's continue flag. For example, a countdown at 1 posts 0 on the next tick and -1 on the
     * one after, which starts the run.
     */
    @Override
    public void callback() {
        if (mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_PAUSE_PAGE_OVER_TIME);
        } else if (mRunningParam.isPreparePage) {
            mRunningParam.countDown--;
            Message tempMsg = new Message();
            tempMsg.what = MEG_COUNT_DOWN;
            tempMsg.arg1 = mRunningParam.countDown;
            tempMsg.obj = mPreparePageTimer.getIsContinue();
            mMsgHandler.sendMessage(tempMsg);
        } else if (mRunningParam.isMaxProgramTimePage) {
            // The max-time timer is stopped before the message is posted, so the force-finish
            // click happens only once.
            stopTimerToMaxProgramTimeEnd();
            mMsgHandler.sendEmptyMessage(MSG_MAX_PROGRAM_TIME_TIME);
        }
    }

    /**
     * Only posts a refresh while isRefreshPage is set. The handler does the actual work on its own
     * thread.
     */
    @Override
    public void paramRefreshProc() {
        if (mRunningParam.isRefreshPage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);

        }
    }

    /**
     * The heart-rate display is skipped while paused, but workout data is still sent to the device
     * utility on every heartbeat tick.
     */
    @Override
    public void HrBeatProc() {
        if (!mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_HEART);
        }
        waHooWorkDataUpData();
    }

    /**
     * Counts the cool-down down by one per refresh tick. When it drops below zero, it is clamped
     * to 0, the cool-down flag is cleared and a message clicks the cool-down finish button. For
     * example, starting at 2: ticks at 1 and 0 go to the base class, and the third tick finishes
     * the run.
     */
    @Override
    public void coolDownPageRefreshParam() {
        mRunningParam.coolDownTimer--;
        if (mRunningParam.coolDownTimer < 0) {
            mRunningParam.coolDownTimer = 0;
            mRunningParam.isCoolDownPage = false;
            mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
        } else {
            super.coolDownPageRefreshParam();
        }
    }

    /**
     * Inflates the hill layout and inserts it at index 0 of running_mode_layout, so it sits
     * beneath the container's later children. The chart is made non-clickable and given draw type
     * 1. The lap view starts hidden and the lap text starts at 0. Both unit branches load the same
     * calibration image.
     */
    private void init() {
        showWorkView = inflateRunningView(R.layout.activity_running_classics_hill);
        if (showWorkView == null) {
            finish();
            return;
        }
        running_mode_layout.addView(showWorkView, 0);
        // 获取界面控件
        lineChartView = (LineChartView) running_mode_layout.findViewById(R.id.min_chart_view);
        lineChartView.setClickAble(false);
        lineChartView.setDrawType(1);
        min_chart_view_unit = (ImageView) running_mode_layout.findViewById(R.id.min_chart_view_unit);
        txt_running_loop = (SelfTextView) running_mode_layout.findViewById(R.id.txt_running_loop);
        img_running_loop = (ImageView) running_mode_layout.findViewById(R.id.img_running_loop);
        txt_running_loop.setText("0" +getString(R.string.running_text_laps));
        view_lap = (RelativeLayout) running_mode_layout.findViewById(R.id.view_lap);
        view_line_chart = (RelativeLayout) running_mode_layout.findViewById(R.id.view_line_chart);
        view_lap.setOnClickListener(this);
        view_line_chart.setOnClickListener(this);
        view_lap.setVisibility(View.GONE);
        if (isMetric) {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.img_sportmode_profile_level_calibration_1));
        } else {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        }
    }

    /**
     * 界面数据设置
     */
    private void initParamDataAndRunTimer() {
        // Copies the first 30 levels of the shared level array into the incline profile. arraycopy
        // throws if either array holds fewer than 30 entries. round is reset to 0 so that
        // saveUnChangeRoundArray later walks the level array in 30-entry windows from the start.
        mRunningParam = new PlateauRunningParam(mContext);
        // 更新速度/坡度到模拟器上
        System.arraycopy(RunningDataManager.getInstance().levelArray, 0, mRunningParam.mInclineItemValueArray, 0,
                30);
        // 显示爬坡圈数 重新计算
        mRunningParam.round = 0;
        lineChartView.setLevelList(mRunningParam.mInclineItemValueArray);
        lineChartView.postInvalidate();

        float showRunDistance = 0.0f;
        float showRunCalories = 0.0f;
        // 设置运行的最大时间
        mRunningParam.isOpenProgramMaxTime = StorageParam.getIsOpenProgramMaxTime(mContext);
        // The stored maximum program time is multiplied by 1000 into a long, and targetTime
        // likewise by 1000 into a float. A target of 0 or less means no countdown display:
        // isSetTime is cleared and the remaining-time view stays hidden.
        mRunningParam.programMaxTime = StorageParam.getProgramRunMaxTime(mContext) * 1000L;

        mRunningParam.isSetTime = true;
        mRunningParam.runMaxTime = RunningDataManager.getInstance().targetTime * 1000.0f;
        if (mRunningParam.runMaxTime <= 0) {
            mRunningParam.isSetTime = false;
        }

        // 设置运行时间显示
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setVisibility(View.VISIBLE);
        }
        float showRemainTime = mRunningParam.runMaxTime;
        // 计时器
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(0.0f));
        txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(showRemainTime));
        // The RPM field shows twice the machine RPM on the two device types checked here. On those
        // types the speed field shows the step count with no unit instead of a speed.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()
                || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm * 2 + "");
        } else {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()
                || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "",
                    runParamUnitTextSize));
        } else {
            if (!isMetric) {
                txt_running_speed.setText(
                        valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm
                                , runParamUnitTextSize));
            } else {
                txt_running_speed.setText(
                        valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm
                                , runParamUnitTextSize));
            }
        }

        // Distance starts at 0, so these branches only set the unit suffix. Imperial converts km
        // to miles first.
        if (!isMetric) {
            // 显示英里
            String disStr = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(showRunDistance)), 2);
            txt_running_distance.setText(valueAndUnit(disStr + " ", unit_m, runParamUnitTextSize));
        } else {
            // 显示公里 默认
            String disStr = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showRunDistance), 2);
            txt_running_distance.setText(valueAndUnit(disStr + " ", unit_km, runParamUnitTextSize));
        }

        txt_running_pulse.setText("0");
        txt_running_mets.setText("0.0");
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(showRunCalories) + " ", unit_kCal,
                runParamUnitTextSize));
        txt_running_watt.setText("0");

        // 获取当前的坡度作为第一个更新界面的坡度
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(
                    valueAndUnit(((int) mRunningParam.mInclineItemValueArray[0]) + "", unit_percentage,
                            ctrlUnitTextSize));

        }

        // Starts at stage 0, and records the machine's current step count as the baseline for this
        // run.
        mRunningParam.runStageNum = 0;
        // 默认开始步数
        mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;
    }

    /**
     * Starts or resumes the run. On a fresh start (isContinue false), it records the stage-0
     * speed, incline and heart rate as the first history samples at time 0 and applies the stage
     * with mode 1. runStageNum indexes the 30-entry profile arrays, so it must stay within 0 to
     * 29. The motor status is set only when isRelease is not set. curIncline and curSpeed are set
     * on every call.
     */
    public void initRunParamAndStartRun(boolean isContinue) {
        if (!isContinue) {
            RunningDataManager.getInstance().addSpeedData(mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum], 0f);
            RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum], 0f);
            RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, 0f);
            setRunProgSpeedSlope(mRunningParam.runStageNum, 1);
        }

        // 设置开始跑步的状态字
        if (!mRunningParam.isRelease) {
            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
        }
        // 设置当前阶段的坡度和速度
        MachineManager.getInstance().curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        MachineManager.getInstance().curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];

    }

    /**
     * Redraws every field from values already stored, without adding to any total, so it can be
     * called again without changing the workout data. The media back button is visible whenever
     * mediaType is not -1.
     */
    @Override
    public void reSettingParamShow() {
        if (RunningDataManager.getInstance().mediaType != -1) {
            img_running_media_back.setVisibility(View.VISIBLE);
        } else {
            img_running_media_back.setVisibility(View.GONE);
        }

        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);

        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];

        float showRunDistance = mRunningParam.mShowRunDistance;
        float showRunCalories = mRunningParam.mShowRunCalories;
        float showRunMets = 0f;
        // back 数据保护
        if (showRunCalories < 0) {
            showRunCalories = 0;
        }
        showRunCalories = UnitUtil.getFloatBy1f(showRunCalories);

        if (showRunDistance < 0) {
            showRunDistance = 0;
        }
        float showRemainTime = mRunningParam.mShowRunTime;
        // With a target time set, remaining = runMaxTime - alreadyRunTime, floored at 0. For
        // example, 1,800,000 - 600,000 = 1,200,000. Without a target, the elapsed display time is
        // used. Values at or above 3.5999E07 wrap by modulo: 36,000,000 becomes 1,000.
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                showRemainTime = 0;
            } else {
                showRemainTime = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
            }
        }
        if (showRemainTime >= 3.5999E07F) {
            showRemainTime = showRemainTime % 3.5999E07F;
        }
        // 计时器
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(showRemainTime));
        }

        // 坡度
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit(((int) slope) + "", unit_percentage, ctrlUnitTextSize));
        }
        // 显示卡路里
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(showRunCalories) + " ", unit_kCal,
                runParamUnitTextSize));
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm
                , (int) MachineManager.getInstance().curIncline) + "");
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
        if (!isMetric) {
            // 显示英里
            String disStr = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(
                    showRunDistance))), 2);
            txt_running_distance.setText(valueAndUnit(disStr + " ", unit_m, runParamUnitTextSize));
        } else {
            // 显示公里 默认
            String disStr = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showRunDistance), 2);
            txt_running_distance.setText(valueAndUnit(disStr + " ", unit_km, runParamUnitTextSize));
        }

        float showRunElevationGain;
        showRunElevationGain = mRunningParam.mShowRunElevationGain;
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()
                || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", ""
                    , runParamUnitTextSize));

        } else {
            if (!isMetric) {
                // 显示英里每分钟
                txt_running_speed.setText(
                        valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm
                                , runParamUnitTextSize));
            } else {
                // 显示公里每小时 默认
                txt_running_speed.setText(
                        valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm
                                , runParamUnitTextSize));
            }
        }

        // 跑步的rpm转速
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()
                || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm * 2 + "");
        } else {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }

        // Pace and METs are refreshed only when the run status is not STA_NOR. Otherwise they keep
        // their previous text.
        if (MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal()) {
            // 配速
            refreshPaceTimeString(speed, slope);
            // Mets
            float weight = RunningDataManager.getInstance().weight;
            showRunMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope);
            txt_running_mets.setText(UnitUtil.getFloatBy1f(showRunMets) + "");
        }

        // 每圈 0.4 公里
        float temp;
        if (isMetric) {
            temp = UnitUtil.getFloatBy1f(0.4f);
        } else {
            temp = UnitUtil.getKmToMile(0.4f);
        }
        float num = (isMetric ? mRunningParam.alreadyRunDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance)) / temp;
        txt_running_loop.setText(((int) Math.floor(num)) + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((PlateauRunningParam)mRunningParam).getDistance(isMetric));
        // fanStatus is used directly as an index into CTConstant.FanImgs, so it must stay inside
        // that array.
        btn_running_fan.setImageResource(CTConstant.FanImgs[MachineManager.getInstance().fanStatus]);
    }

    /**
     * Runs once per refresh tick on the handler thread and adds one second's worth of data to
     * every total. Each exit before the accumulation step (steps check failed, run ended) returns
     * without adding anything. Synchronized on the activity instance.
     */
    public synchronized void runParamRefresh() {

        // 检查wifi/蓝牙状态
        checkWiFiBleState();
        // 检测步数状态
        if (!checkStepsState()) {
            enterPausePage();
            return;
        }

        // 更新当前运行阶段
        mRunningParam.getRunStageNum();

        // hrc 状态处理
        if (mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {
            stopTimerToRefreshParam();
            enterPausePage();
            mRunningParam.HRC_RUN_STATUS = 0;
        }

        // 设置运行时间显示
        float showRemainTime = mRunningParam.mShowRunTime;
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                showRemainTime = 0;
            } else {
                showRemainTime = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
            }
        }
        if (showRemainTime >= 3.5999E07F) {
            showRemainTime = showRemainTime % 3.5999E07F;
        }
        // 计时器
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(showRemainTime));
        }

        // 结束前两秒提示
        if (mRunningParam.isRunEndBeforeTwoSecond()) {
            txt_tip.setText(R.string.running_text_hint_32);
            Support.buzzerRingMoreTime(200, 2);
        }
        // -1表示正常跑步中
        if (mRunningParam.isRunEnd() != -1) {
            if (mRunningParam.isOpenProgramMaxTime && mRunningParam.isRunEnd == 1 && !mRunningParam.isMaxProgramTimePage) {
                Support.MusicPause(mContext);
                enterForceFinishPage();
                return;
            }
            if (!mRunningParam.isCoolDownPage && mRunningParam.isRunEnd == 0 && !mRunningParam.isMaxProgramTimePage) {
                Support.MusicPause(mContext);
                Support.buzzerRingLong(1000);
                enterCoolDownPage();
            }
            return;
        }

        // 设置显示的坡度和速度相关的icon
        if (mRunningParam.isShowInclineAndSpeedIcon()) {
            if (mRunningParam.runStageNum == 0 && !mRunningParam.isFirst) {
                loadLoginHistoryArray();
            }
            setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
        }

        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        float temp;

        // Calories per second come from weight, RPM and the current stage slope. They are added to
        // both the run total and the display total.
        float weight = RunningDataManager.getInstance().weight;
        // 卡路里计算
        float showRunCalories = FormulaUtil.getRunCaloriesPerSecond(weight, MachineManager.getInstance().curRpm, slope);
        mRunningParam.alreadyRunCalories += showRunCalories;
        mRunningParam.mShowRunCalories += showRunCalories;

        // wigth 每秒数据累加
        mRunningParam.alreadyRunWatt += FormulaUtil.getWattValue(MachineManager.getInstance().curRpm
                , (int) MachineManager.getInstance().curIncline);
        // 总步数累计
        mRunningParam.alreadyRunSteps = MachineManager.getInstance().curSteps;

        // 步幅累计
        mRunningParam.alreadyRunStride += MachineManager.getInstance().curStride;

        // 显示卡路里在页面上
        temp = mRunningParam.mShowRunCalories;
        // The displayed calorie value wraps once it passes 9999. For example, 10005 shows as 6.
        if (temp > 9999) {
            temp = UnitUtil.getFloatBy4f(temp % 9999);
        }
        float showRunCalories_V = UnitUtil.getFloatBy1f(temp);

        // 每秒跑过的距离 (1 秒 = 1/3600 小时)
        float showRunDistanceTemp = FormulaUtil.getRunDistances(speed, 0.00027777778F);
        // 距离的累计
        mRunningParam.alreadyRunDistance += showRunDistanceTemp;
        mRunningParam.mShowRunDistance += showRunDistanceTemp;

        float showRunDistance = mRunningParam.mShowRunDistance;
        // The displayed distance wraps at 999.99. For example, 1000.49 becomes about 0.50, which
        // is then rounded to one decimal.
        if (showRunDistance >= 999.99f) {
            showRunDistance = UnitUtil.getFloatBy1f(showRunDistance % 999.99f);
        }

        // 每圈 0.4 公里
        float temp1;
        if (isMetric) {
            temp1 = UnitUtil.getFloatBy1f(0.4f);
        } else {
            temp1 = UnitUtil.getKmToMile(0.4f);
        }
        float num = (isMetric ? mRunningParam.alreadyRunDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance)) / temp1;
        txt_running_loop.setText(((int) Math.floor(num)) + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((PlateauRunningParam)mRunningParam).getDistance(isMetric));
        // 设置累计运行时间1S
        StorageParam.setRunTotalTime(mContext, StorageParam.getRunTotalTime(mContext) + 1);
        // 设置累计运行total distance
        StorageParam.addRunTotalDis(mContext, showRunDistanceTemp);
        StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + showRunDistanceTemp);

        // 坡度累计运行方式
        mRunningParam.alreadyRunIncline += slope;

        // 显示公里 默认
        if (isMetric) {
            String disStr = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showRunDistance), 2);
            txt_running_distance.setText(valueAndUnit(disStr + " ", unit_km, runParamUnitTextSize));
        } else {
            // 显示英里
            String disStr = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(showRunDistance)), 2);
            txt_running_distance.setText(valueAndUnit(disStr + " ", unit_m, runParamUnitTextSize));
        }
        // 坡度
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit(((int) slope) + "", unit_percentage, ctrlUnitTextSize));
        }
        // 总上升量累计
        showRunDistanceTemp = 1000 * showRunDistanceTemp;
        float showElevationGain = FormulaUtil.getElevationGain(showRunDistanceTemp, slope);
        mRunningParam.alreadyRunElevationGain += showElevationGain;
        mRunningParam.mShowRunElevationGain += showElevationGain;
        // 显示上升量
        showElevationGain = mRunningParam.mShowRunElevationGain;

        if (showElevationGain >= 9999) {
            showElevationGain = UnitUtil.getFloatToIntUp(showElevationGain % 9999);
        }

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()
                || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", ""
                    , runParamUnitTextSize));
        } else {
          if (isMetric) {
                // 显示公里每小时 默认
                txt_running_speed.setText(
                        valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm
                                , runParamUnitTextSize));
            } else {
                // 显示英里每分钟
                txt_running_speed.setText(
                        valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm
                                , runParamUnitTextSize));
            }
        }
        // 跑步的rpm转速
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()
                || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm * 2 + "");
        } else {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }


        // 配速
        refreshPaceTimeString(speed, slope);


        // METS
        float showRunMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope);

        // METs are summed for later totals, while the display shows only the latest value.
        mRunningParam.alreadyRunMets += showRunMets;
        mRunningParam.mShowRunMets = showRunMets;
        txt_running_mets.setText(UnitUtil.getFloatBy1f(showRunMets) + "");
        // 显示心率
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
        // 显示卡路里
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(showRunCalories_V) + " ", unit_kCal,
                runParamUnitTextSize));

        // 显示wigth 瓦数据
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm
                , (int) MachineManager.getInstance().curIncline) + "");

        if (mRunningParam.alreadyRunTime >= 3600 * 1000 * 2f && mRunningParam.isAccOneMin()) {
            saveRunningData(speed, slope, showRunMets);

        } else if (mRunningParam.alreadyRunTime > 30 * 60 * 1000f && mRunningParam.isAccHalfMin() && mRunningParam.alreadyRunTime <= 3600 * 1000 * 2f) {
            saveRunningData(speed, slope, showRunMets);

        } else {
            saveRunningData(speed, slope, showRunMets);

        }

    }

    /**
     * Moves to the next 30-entry window of the level array. With 90 levels, round 1 copies entries
     * 30 to 59 and round 2 copies 60 to 89. Round 3 would need 120 entries, so round goes back to
     * 2, history is saved and reBuildRoundArray runs.
     */
    @Override
    public void saveUnChangeRoundArray() {

        mRunningParam.round++;
        if ((mRunningParam.round + 1) * 30 <= RunningDataManager.getInstance().levelArray.length) {
            System.arraycopy(RunningDataManager.getInstance().levelArray, mRunningParam.round * 30, mRunningParam.mInclineItemValueArray,
                    0, 30);

        } else {
            mRunningParam.round--;
            saveHasRunHistory();
            reBuildRoundArray();
        }
    }

    /**
     * Fills all 30 speed entries with the value at index 29, so every stage after the profile runs
     * out uses the final speed.
     */
    @Override
    public void reBuildRoundArray() {
        // 数据全部置为最后一个数据
        for (int i = 0; i < 30; i++) {
            mRunningParam.mSpeedItemValueArray[i] = mRunningParam.mSpeedItemValueArray[29];
        }
    }

    /**
     * Wraps the code in a one-element int array as the message object, which MSG_PRO_ERROR_CMD
     * casts back to int[]. Nothing is sent if the handler is null.
     */
    public void sendMesgProc(int msg, int arg2) {
        if (mMsgHandler != null) {
            Message tempMsg = new Message();
            tempMsg.what = msg;
            int[] error = {arg2};
            tempMsg.obj = error;
            mMsgHandler.sendMessage(tempMsg);
        }
    }
    /**
     * Created without an explicit Looper, so it is bound to the thread that builds the activity.
     * All view changes requested by the timer callbacks happen here. R.id.txt_running_cool_down
     * and R.id.txt_running_pause_quit are used as message codes that trigger clicks on those
     * views.
     */
    private Handler mMsgHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 准备倒计时
                case MEG_COUNT_DOWN:
                    // A value of 1 both shows the start text and beeps. Values of 2 or more only
                    // beep.
                    if (msg.arg1 <= 1) {
                        txt_running_countdown.setText(valueAndUnit(getString(R.string.running_countDown_let_go),
                                getString(R.string.running_countDown_start), startTextSize));
                    }
                    if (msg.arg1 >= 1) {
                        // 倒计时过程中的提示音
                        Support.buzzerRingLong(500);
                    }

                    // -1 ends the countdown. The overlay is hidden only if RPM is non-zero or
                    // pedalling has already been detected. Otherwise it stays until
                    // MSG_REFRESH_PARAM_VALUE sees RPM. The run is started with the continue flag
                    // carried in obj, the prepare timer is stopped and refresh ticks begin.
                    if (msg.arg1 == -1) {

                        if ((MachineManager.getInstance().curRpm != 0 && !mRunningParam.startInRpm) || mRunningParam.startInRpm) {
                            txt_running_countdown.setText("");
                            layout_running_countdown.setVisibility(View.GONE);
                            txt_running_countdown.setVisibility(View.GONE);
                        }
                        // 开始运行
                        initRunParamAndStartRun((boolean) msg.obj);
                        // 停掉准备倒计时
                        stopTimerForPrepare();
                        // 启动刷新定时器
                        startTimerToRefreshParam();
                        // 重置waho 行为状态
                        WaHooUtils.getInstance().isChangeEquipmentState = 10;
                    }
                    break;
                case MSG_REFRESH_HEART:
                    changePulse();
                    break;
                // In cool-down, each tick only counts the cool-down timer down. Otherwise, the
                // first tick with non-zero RPM beeps, sets startInRpm and hides the countdown
                // overlay. Until then, ticks just flash the tip and nothing is added to the
                // totals.
                case MSG_REFRESH_PARAM_VALUE:
                    checkStartNoRpm();
                    if (mRunningParam.isCoolDownPage) {
                        // 显示cool down界面
                        coolDownPageRefreshParam();
                    } else {

                        if ((MachineManager.getInstance().curRpm != 0) && !mRunningParam.startInRpm) {
                            Support.buzzerRingLong(500);
                            mRunningParam.startInRpm = true;
                            txt_running_countdown.setText("");
                            layout_running_countdown.setVisibility(View.GONE);
                            txt_running_countdown.setVisibility(View.GONE);
                        }
                        if (mRunningParam.startInRpm) {
                            runParamRefresh();
                        } else {
                            flickerTip();
                        }
                    }
                    break;
                case MSG_PRO_ERROR_CMD:
                    checkErrorType((int[]) msg.obj);
                    break;
                // Goes through the force-finish button's click handler, so ending on max program
                // time follows the same path as a user tap.
                case MSG_MAX_PROGRAM_TIME_TIME:
                    // 强制完成页面
                    txt_running_force_finish.performClick();
                    break;
                case R.id.txt_running_cool_down:
                    txt_running_cool_down.performClick();
                    break;
                case R.id.txt_running_pause_quit:
                    txt_running_pause_quit.performClick();
                    break;
                // The pause page timed out: the prepare timer is stopped and the machine returns
                // to idle.
                case MSG_PAUSE_PAGE_OVER_TIME:
                    // 从暂停回到待机
                    stopTimerForPrepare();
                    stopToIdleFromPause();
                    break;
                // Makes the pause page's continue button usable. The check skips the work if it is
                // already enabled.
                case MSG_PRO_ENABLE_CONTINUE:
                    if (!txt_running_pause_continue.isEnabled()) {
                        txt_running_pause_continue.setTextColor(ContextCompat.getColor(mContext, R.color.default_white));
                        txt_running_pause_continue.setClickable(true);
                        txt_running_pause_continue.setEnabled(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
