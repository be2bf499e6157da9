/*
 * Runs the hill workout screen. It loads a 30-entry incline profile and shows a start countdown.
 * On each refresh tick it adds to the workout totals and redraws the readouts, until the run ends,
 * moves to cool-down or is forced to finish. The timer and serial hooks (callback,
 * paramRefreshProc, HrBeatProc, errorEventPro) only post messages to mMsgHandler, and its
 * handleMessage does the view work. onCreate must run init before initParamDataAndRunTimer,
 * because the latter uses the chart that init looks up. Shared state lives in mRunningParam and in
 * the MachineManager and RunningDataManager singletons.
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
 * Overrides the timer, key and error hooks of BaseRunningActivity. initParamDataAndRunTimer
 * replaces mRunningParam with a HillRunningParam, and later code casts it back to that type to get
 * the lap image.
 */
public class HillRunningActivity extends BaseRunningActivity {

    /**
     * onCreate overwrites this value with a shorter one, so the initializer only applies until
     * then.
     */
    private String TAG = "HillRunningActivity";

    /**
     * A Handler built without a Looper binds to the thread that constructs the activity, which is
     * the main thread. Every message below is therefore handled there, whichever thread posted it.
     */
    private Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PRO_ERROR_CMD:
                    // obj is the one-element int array that sendMesgProc wraps around the error
                    // value.
                    checkErrorType((int[]) msg.obj);
                    break;
                // arg1 is mRunningParam.countDown after callback decremented it, and obj is the
                // prepare timer's continue flag. For arg1 values 1, 0, then -1: 1 beeps and shows
                // the start text, 0 only shows the text, and -1 starts the run.
                case MEG_COUNT_DOWN: {
                    int num = msg.arg1;
                    if (num <= 1) {
                        txt_running_countdown.setText(valueAndUnit(getString(R.string.running_countDown_let_go), getString(R.string.running_countDown_start), startTextSize));
                    }
                    if (num >= 1) {
                        if (MachineManager.getInstance().curRpm == 0 || mRunningParam.startInRpm) {
                            boolean startInRpm = mRunningParam.startInRpm;
                        }
                        Support.buzzerRingLong(500);
                    }
                    if (num == -1) {
                        // This reduces to "pedalling detected or startInRpm already set".
                        // Otherwise the overlay stays up until a refresh tick sees a nonzero rpm
                        // and hides it.
                        if ((MachineManager.getInstance().curRpm != 0 && !mRunningParam.startInRpm) || mRunningParam.startInRpm) {
                            txt_running_countdown.setText("");
                            layout_running_countdown.setVisibility(View.GONE);
                            txt_running_countdown.setVisibility(View.GONE);
                        }
                        // The Boolean from the prepare timer decides whether the first samples are
                        // recorded and stage 0 is applied.
                        initRunParamAndStartRun((boolean) msg.obj);
                        // The prepare timer is stopped before the refresh timer starts, so
                        // countdown and refresh ticks do not run together.
                        stopTimerForPrepare();
                        startTimerToRefreshParam();
                        WaHooUtils.getInstance().isChangeEquipmentState = 10;
                    }
                }
                break;
                // Each refresh tick first runs checkStartNoRpm. On the cool-down page it only
                // advances the cool-down countdown.
                case MSG_REFRESH_PARAM_VALUE:
                    checkStartNoRpm();
                    if (mRunningParam.isCoolDownPage) {
                        coolDownPageRefreshParam();
                    } else {
                        // The first nonzero rpm gives a long beep, latches startInRpm and hides
                        // the countdown overlay. Until then only flickerTip runs, so no totals
                        // build up before pedalling starts.
                        if (MachineManager.getInstance().curRpm != 0 && !mRunningParam.startInRpm) {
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
                // View ids double as message codes here. A click requested from another path, such
                // as coolDownPageRefreshParam, is then performed on the handler's thread.
                case R.id.txt_running_pause_quit:
                    txt_running_pause_quit.performClick();
                    break;
                case R.id.txt_running_cool_down:
                    txt_running_cool_down.performClick();
                    break;
                case MSG_REFRESH_HEART:
                    changePulse();
                    break;
                // Posted by callback when the pause page's timer expires; it leaves the pause page
                // for idle.
                case MSG_PAUSE_PAGE_OVER_TIME:
                    stopTimerForPrepare();
                    stopToIdleFromPause();
                    break;
                // Posted by callback when the maximum program time page times out, and handled
                // through the same path as the force-finish button.
                case MSG_MAX_PROGRAM_TIME_TIME:
                    txt_running_force_finish.performClick();
                    break;
                case MSG_PRO_ENABLE_CONTINUE:
                    // The isEnabled check makes a repeated message a no-op once the continue
                    // button has already been turned back on.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: init finds the views, then initParamDataAndRunTimer fills them and
        // sets up the run parameters.
        super.onCreate(savedInstanceState);
        TAG = "Hill";
        Support.hideBottomUIMenu(this);
        init();
        initParamDataAndRunTimer();
        // In media mode both timers are stopped and needResume is set before the third-party view
        // opens. Otherwise the countdown starts as a fresh run, not a continue.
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
        // The base class handles the shared buttons first; only the hill-specific ids are handled
        // here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_running_incline_down:
                // The tag must already hold an Integer, or the unboxing cast fails. A tag of 1
                // suppresses the beep once and resets the tag to -1; any other value beeps.
                int downFlag = (int) btn_running_incline_down.getTag();
                if (downFlag != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_down.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                // Passes a direction of -1 for one step down; the incline button below passes 1
                // for one step up.
                setInclineValue(-1, 0.0f, true);
                break;
            case R.id.btn_running_incline_up:
                int upFlag = (int) btn_running_incline_up.getTag();
                if (upFlag != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_up.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(1, 0.0f, true);
                break;
            case R.id.img_running_media_in:
            case R.id.txt_running_media_in:
            case R.id.img_running_media_in_pause:
            case R.id.txt_running_media_in_pause:
                Support.buzzerRingOnce();
                // Media-in and media-out toggle opposite views, so only one of the two controls is
                // visible at a time.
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
            case R.id.txt_running_force_finish:
                // Puts the machine in pause status and stops the max-time timer, then opens the
                // summary with the accumulated time, distance and calories.
                Support.buzzerRingLong(1000);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToMaxProgramTimeEnd();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
                break;
            case R.id.txt_running_cool_down:
                // Also reached when coolDownPageRefreshParam's countdown runs out. It stops the
                // heart-beat, max-time and refresh timers before the summary opens.
                Support.buzzerRingLong(1000);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToHrBeat();
                stopTimerToMaxProgramTimeEnd();
                stopTimerToRefreshParam();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
                break;
            default:
                break;
        }
    }


    @Override
    public void onCmdEvent(Message msg) {

        // Code 204 resumes only while the pause page is visible, and it always returns so it never
        // reaches the incline handling.
        if (msg.arg1 == 204) {
            if (running_pause_page.getVisibility() == View.VISIBLE) {
                Support.buzzerRingLong(500);
                pauseContinue();
                isRpmStart = true;
            }
            return;
        }
        // Code -1 only sets both buzzer flags on mRunningParam.
        if (msg.arg1 == -1) {
            mRunningParam.handBuzzer = true;
            mRunningParam.disableBuzzer = true;
            return;
        }
        // Any active error other than a level error blocks key handling, and so do the pause,
        // prepare and max-time pages.
        if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) {
            return;
        }
        if (mRunningParam.isPausePage || mRunningParam.isPreparePage || mRunningParam.isMaxProgramTimePage) {
            return;
        }
        switch (msg.arg1) {
            // Down keys: 136 and 144 beep, while 137, 138, 149 and 150 lower the incline silently.
            // The up keys below follow the same pattern with 140/148 and 141/142/145/146.
            case 136:
            case 144:
                Support.buzzerRingOnce();
                showInclineProfile();
                setInclineValue(-1, 0.0F, true);
                break;
            case 137:
            case 138:
            case 149:
            case 150:
                showInclineProfile();
                setInclineValue(-1, 0.0F, true);
                break;
            case 140:
            case 148:
                Support.buzzerRingOnce();
                showInclineProfile();
                setInclineValue(1, 0.0F, true);
                break;
            case 141:
            case 142:
            case 145:
            case 146:
                showInclineProfile();
                setInclineValue(1, 0.0F, true);
                break;
            default:
                break;
        }
        // The incline switch does not return, so on an E1200 every event that gets this far also
        // reaches the stride switch. resetStrideView runs even for codes that match no stride
        // case.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            // stride keys: preset stride lengths, or one step longer/shorter
            switch (msg.arg1) {
                // In each preset the count sent equals the stride minus 18; for example, keys
                // 12/13 set stride 22 and send 4. The stride button is clicked before the serial
                // command goes out.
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
                // The step keys send whatever strideChange returns as the count and do not assign
                // curStride here.
                case 28:
                case 29:
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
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
            resetStrideView();
        }
    }

    @Override
    public void errorEventPro(int value) {
        // With the fold flag set, every value is forwarded, including 0.
        if (MachineManager.getInstance().isDC400Fold) {
            sendMesgProc(MSG_PRO_ERROR_CMD, value);
            return;
        }
        if (value == 0) {
            return;
        }
        // -2 is forwarded without going through the level-error check.
        if (value == -2) {
            sendMesgProc(MSG_PRO_ERROR_CMD, value);
            return;
        }
        // A level error is forwarded only when it differs from the last one stored in
        // inclineError. For a sequence 5, 5, 7 of level errors, only 5 and 7 are posted. Other
        // errors are posted every time.
        if (ErrorProcManager.getInstance().isLevelError(value)) {
            if (value != inclineError) {
                inclineError = value;
                sendMesgProc(MSG_PRO_ERROR_CMD, value);
            }
        } else {
            sendMesgProc(MSG_PRO_ERROR_CMD, value);
        }
    }

    @Override
    public void callback() {
        // One timer hook serves three pages, checked in order: pause first, then prepare, then max
        // program time.
        if (mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_PAUSE_PAGE_OVER_TIME);
        } else if (mRunningParam.isPreparePage) {
            //准备页面，启动time clock
            mRunningParam.countDown--;
            // The decremented count is copied into arg1, so the handler sees this tick's value
            // even if countDown changes before the message is handled.
            Message message = new Message();
            message.what = MEG_COUNT_DOWN;
            message.arg1 = mRunningParam.countDown;
            message.obj = mPreparePageTimer.getIsContinue();
            mMsgHandler.sendMessage(message);
        } else if (mRunningParam.isMaxProgramTimePage) {
            stopTimerToMaxProgramTimeEnd();
            mMsgHandler.sendEmptyMessage(MSG_MAX_PROGRAM_TIME_TIME);
        }
    }

    @Override
    public void paramRefreshProc() {
        // Ticks outside the refresh page are dropped here and never reach the handler.
        if (mRunningParam.isRefreshPage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);
        }
    }

    @Override
    public void HrBeatProc() {
        // The pulse readout is not updated on the pause page, but waHooWorkDataUpData runs on
        // every beat regardless.
        if (!mRunningParam.isPausePage)
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_HEART);
        waHooWorkDataUpData();
    }

    @Override
    public void coolDownPageRefreshParam() {
        // The counter drops by one per refresh tick. Starting from 2, the ticks give 1 and 0,
        // which call the base refresh, and the third tick reaches -1, clamps to 0 and ends
        // cool-down. This is done by clearing the flag and posting the cool-down button id so the
        // handler clicks it.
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
     * Lap counter views, looked up in init and updated from the accumulated distance on every
     * refresh.
     */
    private ImageView img_running_loop;
    private SelfTextView txt_running_loop;

    private void init() {
        // If inflation fails the activity finishes. Otherwise the layout goes in at index 0, so it
        // is drawn beneath the container's other children.
        showWorkView = inflateRunningView(R.layout.activity_running_classics_hill);
        if (showWorkView == null) {
            finish();
            return;
        }
        running_mode_layout.addView(showWorkView, 0);
        lineChartView = (LineChartView) running_mode_layout.findViewById(R.id.min_chart_view);
        lineChartView.setClickAble(false);
        lineChartView.setDrawType(1);
        min_chart_view_unit = (ImageView) running_mode_layout.findViewById(R.id.min_chart_view_unit);

        txt_running_loop = (SelfTextView) running_mode_layout.findViewById(R.id.txt_running_loop);
        img_running_loop = (ImageView) running_mode_layout.findViewById(R.id.img_running_loop);
        // Starts at 0 laps; refreshes replace this with floor(distance / lap length).
        txt_running_loop.setText("0" + getString(R.string.running_text_laps));

        view_lap = (RelativeLayout) running_mode_layout.findViewById(R.id.view_lap);
        view_line_chart = (RelativeLayout) running_mode_layout.findViewById(R.id.view_line_chart);
        view_lap.setOnClickListener(this);
        view_line_chart.setOnClickListener(this);
        // The lap view starts hidden; both it and the chart view send clicks to this activity's
        // onClick.
        view_lap.setVisibility(View.GONE);
        //unit
        if (!isMetric) {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        } else {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        }
    }

    private void initParamDataAndRunTimer() {
        // Only the first 30 levels are copied. levelArray must hold at least 30 entries, or
        // arraycopy throws IndexOutOfBoundsException.
        mRunningParam = new HillRunningParam(mContext);
        System.arraycopy(RunningDataManager.getInstance().levelArray, 0, mRunningParam.mInclineItemValueArray, 0, 30);
        // 轮次重置为0;
        mRunningParam.round = 0;
        // round 0 matches this first slice; saveUnChangeRoundArray later copies the slice starting
        // at round × 30.
        lineChartView.setLevelList(mRunningParam.mInclineItemValueArray);
        lineChartView.postInvalidate();

        float tgDis = 0f;
        float tgCal = 0f;
        mRunningParam.isOpenProgramMaxTime = StorageParam.getIsOpenProgramMaxTime(mContext);
        // Both limits are stored in seconds and converted to milliseconds; a target of 1800
        // becomes runMaxTime 1,800,000.
        mRunningParam.programMaxTime = StorageParam.getProgramRunMaxTime(mContext) * 1000L;
        //时间目标
        mRunningParam.isSetTime = true;
        mRunningParam.runMaxTime = RunningDataManager.getInstance().targetTime * 1000;
        // A target of zero or less turns the time goal off, and the countdown readout stays
        // hidden.
        if (mRunningParam.runMaxTime <= 0) {
            mRunningParam.isSetTime = false;
        }
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setVisibility(View.VISIBLE);
        }

        float tgTime = mRunningParam.runMaxTime;
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(0));
        txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(tgTime));


        // E1000 and E1200 show twice the rpm, so 40 reads as 80. For those models the speed field
        // below shows curSteps with no unit instead of a speed worked out from rpm.
        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal()
                && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        } else {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm * 2);
        }
        //速度
        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal()
                && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()) {
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        } else {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        }
        // tgDis and tgCal are both zero, so distance and calories start at 0.00 and 0.
        if (!isMetric) {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(tgDis)), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(tgDis), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }

        //心率
        txt_running_pulse.setText("0");
        txt_running_mets.setText("0.0");
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(tgCal) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("0");
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            // The (int) cast truncates, so a first level of 3.7 shows as 3.
            txt_running_incline.setText(valueAndUnit("" + (int) mRunningParam.mInclineItemValueArray[0], unit_percentage, ctrlUnitTextSize));
        }
        mRunningParam.runStageNum = 0;
        // ecgSteps is stored as the step count at the start of the run.
        mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;
    }


    public void initRunParamAndStartRun(boolean isContinue) {
        //初始化配置参数
        if (!isContinue) {
            RunningDataManager.getInstance().addSpeedData(mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum], 0);
            RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum], 0);
            RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, 0);
            setRunProgSpeedSlope(mRunningParam.runStageNum, 1);
        }
        // The motor status is set only when isRelease is false.
        if (!mRunningParam.isRelease) {
            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
        }
        // The machine's current incline and speed are reloaded from the active stage on both fresh
        // start and continue.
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
        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        float showRunDistance = mRunningParam.mShowRunDistance;
        float showRunCalories = mRunningParam.mShowRunCalories;
        if (showRunCalories < 0) {
            showRunCalories = 0;
        }
        float runCaloriesStr = UnitUtil.getFloatBy1f(showRunCalories);
        if (showRunDistance < 0) {
            showRunDistance = 0;
        }
        float showRunTimes = mRunningParam.mShowRunTime;
        // Remaining time is runMaxTime minus alreadyRunTime, floored at 0. For example, a
        // 1,800,000 ms target with 600,000 ms run shows 1,200,000 ms.
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime)
                showRunTimes = 0;
            else
                showRunTimes = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
        }
        // Values at or above 10 h minus 1 s (35,999,000 ms) wrap, so 36,000,000 ms displays as
        // 1,000 ms.
        if (showRunTimes >= 10 * 3600 * 1000 - 1000)
            showRunTimes = showRunTimes % (10 * 3600 * 1000 - 1000);
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(showRunTimes));
        }
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) slope, unit_percentage, ctrlUnitTextSize));
        }
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("" + FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline));
        txt_running_pulse.setText("" + MachineManager.getInstance().ecgValue);

        // 距离
        if (!isMetric) {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(showRunDistance))), 2) + " ", unit_m, runParamUnitTextSize));
        } else {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showRunDistance), 2) + " ", unit_km, runParamUnitTextSize));
        }
        float mShowRunElevationGain = mRunningParam.mShowRunElevationGain;
        //速度与步频
        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal()
                && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()) {
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        } else {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        }
        //步频
        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal()
                && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        } else {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm * 2);
        }
        // 配速
        if (MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal()) {
            refreshPaceTimeString(speed, slope);
            float weight = RunningDataManager.getInstance().weight;
            txt_running_mets.setText("" + UnitUtil.getFloatBy1f(FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope)));
        }
        // A lap is 0.4 km, converted to miles in imperial mode together with the distance. For
        // example, 1.3 km gives floor(1.3 / 0.4) = 3 laps.
        float loopDistance;
        if (isMetric) {
            loopDistance = UnitUtil.getFloatBy1f(0.4f);
        } else {
            loopDistance = UnitUtil.getKmToMile(0.4f);
        }
        txt_running_loop.setText((int) Math.floor((isMetric ? mRunningParam.alreadyRunDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance)) / loopDistance) + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((HillRunningParam) mRunningParam).getDistance(isMetric));
        // fanStatus indexes FanImgs directly, so it must stay within that array's bounds.
        btn_running_fan.setImageResource(CTConstant.FanImgs[MachineManager.getInstance().fanStatus]);
    }

    /**
     * Runs once per refresh tick. It is synchronized, so two ticks cannot update the totals at the
     * same time.
     */
    public synchronized void runParamRefresh() {
        checkWiFiBleState();
        // If the step check fails, it pauses and returns before any totals are added.
        if (!checkStepsState()) {
            enterPausePage();
            return;
        }
        //获取该跑哪个阶段
        mRunningParam.getRunStageNum();
        //心率失控处理
        if (mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {
            // This pauses but does not return, so the rest of this tick still adds to the totals
            // once.
            stopTimerToRefreshParam();
            enterPausePage();
            mRunningParam.HRC_RUN_STATUS = 0;
        }
        float showRunTimes = mRunningParam.mShowRunTime;
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime)
                showRunTimes = 0;
            else
                showRunTimes = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
        }
        if (showRunTimes >= 10 * 3600 * 1000 - 1000) {
            showRunTimes = showRunTimes % (10 * 3600 * 1000 - 1000);
        }
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(showRunTimes));
        }
        // Gives a hint and two short beeps shortly before the run ends.
        if (mRunningParam.isRunEndBeforeTwoSecond()) {
            //发声提示
            txt_tip.setText(R.string.running_text_hint_32);
            Support.buzzerRingMoreTime(200, 2);
        }
        // 运动结束:
        if (mRunningParam.isRunEnd() != -1) {
            if (mRunningParam.isOpenProgramMaxTime && mRunningParam.isRunEnd == 1 && !mRunningParam.isMaxProgramTimePage) {
                Support.MusicPause(mContext);
                enterForceFinishPage();
            } else if (!mRunningParam.isCoolDownPage && mRunningParam.isRunEnd == 0 && !mRunningParam.isMaxProgramTimePage) {
                Support.MusicPause(mContext);
                Support.buzzerRingLong(1000);
                enterCoolDownPage();
            }
            return;
        }
        if (mRunningParam.isShowInclineAndSpeedIcon()) {
            // On a stage change to stage 0, history is loaded unless isFirst is set. The new
            // stage's speed and slope are then applied using the chart's draw type.
            if (mRunningParam.runStageNum == 0 && !mRunningParam.isFirst) {
                //历史数据
                loadLoginHistoryArray();
            }
            setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
        }
        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        float weight = RunningDataManager.getInstance().weight;
        // The per-second calorie rate is added once per tick, to both the run total and the
        // displayed total.
        float curRunCalories = FormulaUtil.getRunCaloriesPerSecond(weight, MachineManager.getInstance().curRpm, slope);
        mRunningParam.alreadyRunCalories += curRunCalories;
        mRunningParam.mShowRunCalories += curRunCalories;
        mRunningParam.alreadyRunWatt += (float) FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline);
        mRunningParam.alreadyRunSteps = MachineManager.getInstance().curSteps;
        // The stride is added every tick, so alreadyRunStride is a sum over ticks, not a length.
        mRunningParam.alreadyRunStride += (float) MachineManager.getInstance().curStride;
        float showRunCalories = mRunningParam.mShowRunCalories;
        // The display wraps above 9999, so 10,050 kcal shows as 51.
        if (showRunCalories > 9999) {
            showRunCalories = UnitUtil.getFloatBy4f(showRunCalories % 9999);
        }
        float runCaloriesStr = UnitUtil.getFloatBy1f(showRunCalories);
        // Passes one second expressed in hours. This assumes a one-second tick, and gives about
        // 0.00333 km per tick at 12 km/h.
        float curRunDistance = FormulaUtil.getRunDistances(speed, 1f / 3600);
        mRunningParam.alreadyRunDistance += curRunDistance;
        mRunningParam.mShowRunDistance += curRunDistance;
        float showRunDistance = mRunningParam.mShowRunDistance;
        // Displayed distance wraps at 999.99, while alreadyRunDistance keeps growing and still
        // drives the lap count.
        if (showRunDistance >= 999.99f) {
            showRunDistance = UnitUtil.getFloatBy1f(showRunDistance % 999.99f);
        }
        float loopDistance;
        if (isMetric) {
            loopDistance = UnitUtil.getFloatBy1f(0.4f);
        } else {
            loopDistance = UnitUtil.getKmToMile(0.4f);
        }

        txt_running_loop.setText((int) Math.floor((isMetric ? mRunningParam.alreadyRunDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance)) / loopDistance) + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((HillRunningParam) mRunningParam).getDistance(isMetric));
        // Lifetime run time gains one per tick. Each tick's distance is also added to the stored
        // total and lubrication distances.
        StorageParam.setRunTotalTime(mContext, StorageParam.getRunTotalTime(mContext) + 1);
        // 保存单次里程
        StorageParam.addRunTotalDis(mContext, curRunDistance);
        // 保存当前润滑里程
        StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + curRunDistance);
        // The slope is summed once per tick, so dividing by the tick count would give the average
        // incline.
        mRunningParam.alreadyRunIncline += slope;
        if (!isMetric) {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(showRunDistance)), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showRunDistance), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }

        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) slope, unit_percentage, ctrlUnitTextSize));
        }

        // The distance is converted from km to metres before the elevation gain is computed for
        // this tick's slope.
        float curElevationGain = FormulaUtil.getElevationGain(1000 * curRunDistance, slope);
        mRunningParam.alreadyRunElevationGain += curElevationGain;
        mRunningParam.mShowRunElevationGain += curElevationGain;
        float showElevationGain = mRunningParam.mShowRunElevationGain;
        if (showElevationGain >= 9999) {
            showElevationGain = UnitUtil.getFloatToIntUp(showElevationGain % 9999);
        }
        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal()
                && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()) {
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        } else {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        }
        //步频
        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal()
                && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        } else {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm * 2);
        }
        // 配速
        refreshPaceTimeString(speed, slope);
        // alreadyRunMets sums the METs of every tick, while mShowRunMets keeps only the current
        // value.
        float curMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope);
        mRunningParam.alreadyRunMets += curMets;
        mRunningParam.mShowRunMets = curMets;
        txt_running_mets.setText("" + UnitUtil.getFloatBy1f(curMets));
        txt_running_pulse.setText("" + MachineManager.getInstance().ecgValue);
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("" + FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline));
        if (mRunningParam.alreadyRunTime >= 2 * 3600 * 1000 && mRunningParam.isAccOneMin()) {
            saveRunningData(speed, slope, curMets);
        } else if (mRunningParam.alreadyRunTime > 30 * 60 * 1000 && mRunningParam.isAccHalfMin()
                && mRunningParam.alreadyRunTime <= 2 * 3600 * 1000) {
            saveRunningData(speed, slope, curMets);
        } else {
            saveRunningData(speed, slope, curMets);
        }
    }

    @Override
    public void saveUnChangeRoundArray() {
        // Moves the profile to its next 30-level slice. With a 60-entry levelArray, round 1 copies
        // entries 30–59. The next call finds 90 > 60, goes back to round 1, saves the history and
        // rebuilds the array.
        mRunningParam.round += 1;
        if ((mRunningParam.round + 1) * 30 <= RunningDataManager.getInstance().levelArray.length) {
            System.arraycopy(RunningDataManager.getInstance().levelArray, mRunningParam.round * 30,
                    mRunningParam.mInclineItemValueArray, 0, 30);
        } else {
            mRunningParam.round -= 1;
            saveHasRunHistory();
            reBuildRoundArray();
        }
    }

    @Override
    public void reBuildRoundArray() {
        // Every speed entry becomes the value of the last stage, index 29; the incline array is
        // left unchanged.
        for (int i = 0; i < 30; i++) {
            mRunningParam.mSpeedItemValueArray[i] = mRunningParam.mSpeedItemValueArray[29];
        }
    }

    public void sendMesgProc(int msg, int arg) {
        // The int is wrapped in a one-element array because checkErrorType in the handler reads
        // msg.obj as int[].
        if (mMsgHandler != null) {
            Message message = new Message();
            message.what = msg;
            int mesg[] = {arg};
            message.obj = mesg;
            mMsgHandler.sendMessage(message);
        }
    }

}
