/*
 * Runs one interval (rest/work) exercise session screen on top of BaseRunningActivity. A session
 * moves through a prepare countdown, a warm-up phase, the staged main run, and then cool-down or a
 * forced finish. Timer callbacks inherited from the base class (callback, paramRefreshProc,
 * HrBeatProc) and serial events (onCmdEvent, errorEventPro) do no view work themselves; they post
 * messages to MyHandler, which chooses the per-second routine from the page flags in
 * mRunningParam. Incline levels come from RunningDataManager.levelArray, laid out as rounds of 30
 * stages. The current round is copied into mInclineItemValueArray for the chart and the machine,
 * and user incline changes write back into levelArray for either the rest stages or the work
 * stages.
 */
package com.galronor.treadmill.runningActivity.intervals;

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

import java.lang.ref.WeakReference;

/**
 * Interval session screen whose state lives in mRunningParam, created as a HiitRunningParam in
 * initParamData, and in the MachineManager and RunningDataManager singletons shared with the
 * serial layer.
 */
public class HiitRunningActivity extends BaseRunningActivity {

    /**
     * Built during construction, so it is bound to the Looper of the thread that creates the
     * activity, which for an Android Activity is the main thread. Timer and serial callbacks post
     * here so all view changes run on that thread.
     */
    private Handler mMsgHandler = new MyHandler(this);

    /**
     * Lap counter icon and text; both are rewritten on every warm-up and run tick from
     * alreadyRunDistance.
     */
    private ImageView img_running_loop;
    private SelfTextView txt_running_loop;

    /**
     * Order matters: init inflates the layout and finds lineChartView, which initParamData then
     * fills with the first round of levels.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "HiitInterval";
        init();
        initParamData();//初始化参数

        // Returning from a media app skips the prepare countdown: both timers are stopped and the
        // machine is put in warm-up status before control passes to enterThirdPartyUsage with the
        // stored media type.
        if (RunningDataManager.getInstance().isMediaMode) {
            needResume = true;//恢复正在运动
            stopTimerForPrepare();
            stopTimerToRefreshParam();

            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal();

            enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
        } else {
            // false marks a fresh start. The prepare timer ticks into callback, which decrements
            // countDown and posts MEG_COUNT_DOWN until the handler sees -1.
            startTimerForPrepare(false);
        }
    }

    /**
     * If the machine is still idle (STA_NOR) while the warm-up page is flagged, the session never
     * started, so the prepare countdown restarts. Otherwise the base resume runs and the media
     * buttons are re-enabled.
     */
    @Override
    public void resumeMethod() {
        if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal()
                && mRunningParam.isWarmUpPage) {
            startTimerForPrepare(false);
        } else {
            super.resumeMethod();

            img_running_media_in.setEnabled(true);
            txt_running_media_in.setEnabled(true);
            img_running_media_out.setEnabled(true);
            txt_running_media_out.setEnabled(true);
            img_running_media_back.setEnabled(true);
        }
    }

    /**
     * Quitting from pause leads into cool-down instead of ending at once. The refresh timer is
     * restarted first because its MSG_REFRESH_PARAM_VALUE ticks are what drive
     * coolDownPageRefreshParam to its end.
     */
    @Override
    protected void pauseQuit() {
        Support.buzzerRingOnce();
        closePausePage();
        startTimerToRefreshParam();
        enterCoolDownPage();
    }

    /**
     * Resumes from the pause page with isContinue true, so initRunParamAndStartRun skips the chart
     * start points and only restores curIncline and curSpeed from the current stage. The hardware
     * resume key (code 204 in onCmdEvent) also lands here.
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

    /**
     * endWarmUp ignores every call after the first through isInOneSecondHint, so a repeated skip
     * request is harmless.
     */
    @Override
    public void dealEndWarmUp() {
        endWarmUp();
    }

    /**
     * The base class handles the click first; this override adds incline steps, finish paths and
     * the media panel toggle.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_running_incline_up:
                Log.d(TAG, "btn_inclinemode_up" + btn_running_incline_up.getTag());

                //如果是按下状态,则不响停止掉起音频
                if ((int) btn_running_incline_up.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_up.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                // onlyCurr false makes the step apply to the current and all later stages of the
                // same kind (rest or work), not just the current stage.
                setInclineValue(1, 0, false);
                break;
            case R.id.btn_running_incline_down:
                Log.d(TAG, "btn_inclinemode_down");
                //如果是按下状态,则不响停止掉起音频
                if ((int) btn_running_incline_down.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_down.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(-1, 0, false);
                break;
            // Ends the session from cool-down: status goes to pause, the heart-rate, max-time and
            // refresh timers stop, and the accumulated totals go to the summary screen.
            // coolDownPageRefreshParam reaches this same path through the handler when its
            // countdown runs out.
            case R.id.txt_running_cool_down:
                Support.buzzerRingLong(1000L);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToHrBeat();
                stopTimerToMaxProgramTimeEnd();
                stopTimerToRefreshParam();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime,
                        mRunningParam.alreadyRunDistance,
                        mRunningParam.alreadyRunCalories, true);
                break;
            // Reached by the handler once the max-program-time countdown ends. Only that timer is
            // stopped before the totals go to the summary.
            case R.id.txt_running_force_finish:
                Support.buzzerRingOnce();
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToMaxProgramTimeEnd();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime,
                        mRunningParam.alreadyRunDistance,
                        mRunningParam.alreadyRunCalories, true);
                break;
            // All four entry buttons open the media-out panel and hide the entry controls; the out
            // buttons below reverse this.
            case R.id.img_running_media_in:
            case R.id.txt_running_media_in:
            case R.id.txt_running_media_in_pause:
            case R.id.img_running_media_in_pause:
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
            default:
                break;
        }
    }

    /**
     * arg1 carries a console key code. Filters are applied in order: resume key, buzzer mute,
     * blocking error, pages that swallow keys, and only then the incline and stride keys.
     */
    @Override
    public void onCmdEvent(Message msg) {
        //暂停页显示时继续运动
        if (msg.arg1 == 204) {
            if (running_pause_page.getVisibility() == View.VISIBLE) {
                Support.buzzerRingLong(500L);
                pauseContinue();
                isRpmStart = true;
            }
            return;
        }

        // -1 sets both buzzer flags and consumes the event.
        if (msg.arg1 == -1) {
            mRunningParam.handBuzzer = true;
            mRunningParam.disableBuzzer = true;
            return;
        }

        // A non-level error blocks every remaining key. A level error alone lets keys through,
        // because setInclineError handles the display separately.
        if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) {
            return;
        }

        if (mRunningParam.isPausePage ||
                mRunningParam.isPreparePage ||
                mRunningParam.isMaxProgramTimePage) {
            return;
        }

        // Incline keys come in beeping and silent groups: 136/144 step down with a beep,
        // 137/138/149/150 step down silently, 140/148 step up with a beep, and 141/142/145/146
        // step up silently. Each step goes through setInclineValue with onlyCurr false.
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
            case 140:
            case 148:
                Support.buzzerRingOnce();
                showInclineProfile();
                setInclineValue(1, 0, false);
                break;
            case 141:
            case 142:
            case 145:
            case 146:
                showInclineProfile();
                setInclineValue(1, 0, false);
                break;
            default:
                break;
        }

        // Stride keys exist only on E1200. Each fixed pair sets a stride and an incline count, for
        // example 12 or 13 gives curStride 22 and setInclineCount(4); 28/29 and 32/33 step the
        // stride through strideChange. resetStrideView runs after any command on E1200, even one
        // that matched no case.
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

    /**
     * On the isDC400Fold path every value, including 0, is forwarded without filtering. Otherwise
     * 0 is dropped, -2 is forwarded, and a level error is forwarded only when it differs from the
     * last one stored in inclineError; for example, the same level code reported on two ticks
     * posts one message. Any other error is forwarded every time.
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
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            return;
        }

        // --- 以下只剩错误号 ---
        if (ErrorProcManager.getInstance().isLevelError(errorValue)) {
            if (errorValue != inclineError) {
                inclineError = errorValue;
                sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            }
        } else {
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
        }
    }

    /**
     * One timer serves three pages, chosen by whichever flag is set. On the prepare page obj
     * carries the timer's continue flag, which the handler later reads as a Boolean for
     * initRunParamAndStartRun.
     */
    @Override
    public void callback() {
        if (mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_PAUSE_PAGE_OVER_TIME);
        } else if (mRunningParam.isPreparePage) {
            mRunningParam.countDown--;

            Message msg = new Message();
            msg.what = MEG_COUNT_DOWN;
            msg.arg1 = mRunningParam.countDown;
            msg.obj = mPreparePageTimer.getIsContinue();
            mMsgHandler.sendMessage(msg);
        } else if (mRunningParam.isMaxProgramTimePage) {
            // The timer is stopped before posting so the force-finish click is queued only once.
            stopTimerToMaxProgramTimeEnd();
            mMsgHandler.sendEmptyMessage(MSG_MAX_PROGRAM_TIME_TIME);
        }
    }

    /**
     * Ticks are dropped unless isRefreshPage is set; only posted ticks reach the warm-up, run and
     * cool-down routines.
     */
    @Override
    public void paramRefreshProc() {
        if (mRunningParam.isRefreshPage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);
        }
    }

    /**
     * The pulse display is frozen on the pause page, but waHooWorkDataUpData runs on every beat
     * either way.
     */
    @Override
    public void HrBeatProc() {
        if (!mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_HEART);
        }

        waHooWorkDataUpData();
    }

    @Override
    public synchronized void setSpeedValue(int isUp, float mSpeed, boolean onlyCurr) {
        //目前没有速度，所以什么都不做
    }

    /**
     * Synchronized with runParamRefresh, so levelArray and mInclineItemValueArray are not
     * rewritten halfway through a per-second refresh. Before the run starts (runStageNum -1),
     * during warm-up and during cool-down, the base class handles the change.
     */
    @Override
    public synchronized void setInclineValue(int isUp, float mIncline, boolean onlyCurr) {
        //热身、冷却或未开始阶段交给父类处理
        if (mRunningParam.runStageNum == -1 || mRunningParam.isWarmUpPage || mRunningParam.isCoolDownPage) {
            super.setInclineValue(isUp, mIncline, onlyCurr);
            return;
        }

        // Each round holds 30 stages, so the global index is the stage plus 30 per finished round;
        // for example, round 2 stage 5 gives 35.
        int allRunStageNum = mRunningParam.runStageNum + (mRunningParam.round - 1) * 30;
        float slope = RunningDataManager.getInstance().levelArray[allRunStageNum];

        //改当前阶段的坡度
        if (isUp == 1) {
            if (slope < maxInclineSetting) {
                slope += 1;
            }
        } else if (isUp == -1) {
            if (slope > minInclineSetting) {
                slope -= 1;
            }
        } else if (isUp == 0) {
            slope = mIncline;
        }

        if (!onlyCurr) {
            //改这一阶段和以后的坡度
            int num = allRunStageNum % ((RunningDataManager.getInstance().workTime/10) + (RunningDataManager.getInstance().restTime/10));
            if ((num >= 0) && (num < (RunningDataManager.getInstance().restTime/10))) {
                //当前是休息阶段,只改休息阶段
                for (int i = allRunStageNum; i < RunningDataManager.getInstance().totalStageNum; i++) {
                    int reg = i % ((RunningDataManager.getInstance().workTime/10) + (RunningDataManager.getInstance().restTime/10));

                    // Rest stages take the new level only while it stays below workLevel, so rest
                    // can never reach or pass work. A request that would cross it leaves the array
                    // unchanged.
                    if ((reg >= 0) && (reg < (RunningDataManager.getInstance().restTime/10)) && (slope < RunningDataManager.getInstance().workLevel)) {
                        RunningDataManager.getInstance().levelArray[i] = slope;
                        RunningDataManager.getInstance().restLevel = slope;
                    }
                }
            } else {
                //当前是运动阶段,只改运动阶段
                for (int i = allRunStageNum; i < RunningDataManager.getInstance().totalStageNum; i++) {
                    int reg = i % ((RunningDataManager.getInstance().workTime/10) + (RunningDataManager.getInstance().restTime/10));

                    // Work stages take the new level only while it stays above restLevel, which
                    // keeps the same ordering from the other side.
                    if ((reg >= (RunningDataManager.getInstance().restTime/10)) && (reg < ((RunningDataManager.getInstance().workTime + RunningDataManager.getInstance().restTime)/10)) && (slope > RunningDataManager.getInstance().restLevel)) {
                        RunningDataManager.getInstance().levelArray[i] = slope;
                        RunningDataManager.getInstance().workLevel = slope;
                    }
                }
            }

            //更新当前轮数之后的数据
            System.arraycopy(RunningDataManager.getInstance().levelArray, (mRunningParam.round - 1) * 30,
                    mRunningParam.mInclineItemValueArray, 0, 30);
        }
        // Pushes the current stage's values to the machine after any change, even when the arrays
        // were left as they were.
        setRunProgSpeedSlope(mRunningParam.runStageNum, 1);
    }

    /**
     * The timer is checked after the decrement, so the finish fires one tick after it reaches 0;
     * from 1, one tick shows 0 and the next one finishes. The finish is posted with the cool-down
     * view id as the message code, and the handler turns it into a click on that view.
     */
    @Override
    public void coolDownPageRefreshParam() {
        mRunningParam.coolDownTimer--;
        if (mRunningParam.coolDownTimer < 0) {
            mRunningParam.isCoolDownPage = false;
            mRunningParam.coolDownTimer = 0;
            mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
            return;
        }
        super.coolDownPageRefreshParam();
    }

    /**
     * Inflates the interval layout into slot 0 of running_mode_layout and closes the screen if
     * inflation fails. The chart is made non-clickable and set to draw type 1, and the lap view
     * starts hidden.
     */
    private void init() {
        showWorkView = inflateRunningView(R.layout.activity_running_intervals_incline);
        if (showWorkView == null) {
            finish();
            return;
        }

        running_mode_layout.addView(showWorkView, 0);
        lineChartView = running_mode_layout.findViewById(R.id.min_chart_view);
        lineChartView.setClickAble(false);
        lineChartView.setDrawType(1);

        min_chart_view_unit = running_mode_layout.findViewById(R.id.min_chart_view_unit);

        txt_running_loop = running_mode_layout.findViewById(R.id.txt_running_loop);
        img_running_loop = running_mode_layout.findViewById(R.id.img_running_loop);
        txt_running_loop.setText("0" + getString(R.string.running_text_laps));

        view_lap = running_mode_layout.findViewById(R.id.view_lap);
        view_line_chart = running_mode_layout.findViewById(R.id.view_line_chart);
        view_lap.setOnClickListener(this);
        view_line_chart.setOnClickListener(this);
        view_lap.setVisibility(View.GONE);

        if (!isMetric) {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        } else {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        }
    }

    /**
     * Builds a fresh HiitRunningParam for warm-up at incline 1 and shows the first 30 levels of
     * levelArray on the chart. Times taken from storage and RunningDataManager are multiplied by
     * 1000 because the time formatter and runMaxTime work in milliseconds.
     */
    private void initParamData() {
        mRunningParam = new HiitRunningParam(mContext);
        mRunningParam.isWarmUpPage = true;
        mRunningParam.curWorkStatus = ((HiitRunningParam)mRunningParam).isWork(0);
        txt_tip.setText("");
        mRunningParam.warmUpIncline = 1.0F;
        MachineManager.getInstance().curLevel = (int) mRunningParam.warmUpIncline;
        System.arraycopy(RunningDataManager.getInstance().levelArray, 0, mRunningParam.mInclineItemValueArray, 0, 30);
        lineChartView.setLevelList(mRunningParam.mInclineItemValueArray);
        lineChartView.postInvalidate();
        mRunningParam.isOpenProgramMaxTime = StorageParam.getIsOpenProgramMaxTime(mContext);
        mRunningParam.programMaxTime = StorageParam.getProgramRunMaxTime(mContext) * 1000L;
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.warmUpTime * 1000));

        mRunningParam.isSetTime = true;//是否运动前有设置时间
        mRunningParam.runMaxTime = RunningDataManager.getInstance().targetTime * 1000.0F;
        // On E1000 and E1200 the speed field shows a bare number, which later holds curSteps;
        // other devices show speed with mile or km units.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit("0 ", "", runParamUnitTextSize));
        } else {
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(0) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(0) + " ", unit_kpm, runParamUnitTextSize));
            }
        }

        if (!isMetric) {
            txt_running_distance.setText(valueAndUnit("0.00 ", unit_m, runParamUnitTextSize));
        } else {
            txt_running_distance.setText(valueAndUnit("0.00 ", unit_km, runParamUnitTextSize));
        }
        txt_running_pulse.setText("0");
        txt_running_mets.setText("0.0");
        txt_running_calires.setText(valueAndUnit("0 ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("0");
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("1", unit_percentage, ctrlUnitTextSize));
        }
        // The step count at session start is kept as a baseline in mBeginRunSteps.
        mRunningParam.runStageNum = 0;
        mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;

        // Before the run starts, only the skip button is offered; the stop and cool-down buttons
        // appear in endWarmUp.
        txt_running_stop_start_skip.setText(getString(R.string.running_text_skip));
        txt_running_stop_start_skip.setVisibility(View.VISIBLE);
        btn_running_stop.setVisibility(View.GONE);
        btn_running_cool_down.setVisibility(View.GONE);
        img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar_2);
    }

    /**
     * 进入热身
     */
    private void enterWarmUp() {
        txt_running_status.setVisibility(View.VISIBLE);
        txt_running_status.setText(R.string.running_text_hint_9);
        img_running_media_in.setEnabled(true);
        txt_running_media_in.setEnabled(true);
        txt_running_stop_start_skip.setText(getString(R.string.running_text_skip));
        txt_running_stop_start_skip.setVisibility(View.VISIBLE);
        btn_running_cool_down.setVisibility(View.GONE);
        btn_running_stop.setVisibility(View.GONE);

        //隐藏一键12和步幅长度选择按钮
        btn_quick_level_1.setVisibility(View.GONE);
        btn_quick_level_2.setVisibility(View.GONE);
        btn_quick_stride_length.setVisibility(View.GONE);

        img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar_cool_warm);

        // -1 means no manual change yet; warmUpParamRefresh only ramps the warm-up speed while
        // isChangeSpeed stays -1.
        mRunningParam.isChangeIncline = -1;
        mRunningParam.isChangeSpeed = -1;

        btn_running_incline_up.setEnabled(true);
        btn_running_incline_down.setEnabled(false);
        if (ErrorProcManager.getInstance().isLevelError()) {
            btn_running_incline_up.setEnabled(false);
            btn_running_incline_down.setEnabled(false);
        }

        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
        MachineManager.getInstance().curSpeed = mRunningParam.warmUpSpeed;
        MachineManager.getInstance().curIncline = mRunningParam.warmUpIncline;

        txt_running_time_down.setVisibility(View.GONE);
    }

    /**
     * 刷新热身动能的显示参数
     */
    private void warmUpParamRefresh() {
        checkWiFiBleState();
        mRunningParam.warmUpTime--;
        if (mRunningParam.warmUpTime == 0 && !mRunningParam.isInOneSecondHint) {
            Support.buzzerRingLong(1000L);
        }

        if (mRunningParam.warmUpTime == -1) {
            mRunningParam.warmUpTime = 0;
            Support.buzzerRingLong(1000L);
            endWarmUp();
            return;
        }

        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.warmUpTime * 1000));
        // Each time the remaining seconds hit a multiple of 60 with no manual speed change,
        // warmUpSpeed rises by 1.6.
        if (mRunningParam.warmUpTime % 60 == 0 && mRunningParam.isChangeSpeed == -1) {
            mRunningParam.warmUpSpeed += 1.6F;
        }

        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float slope = mRunningParam.warmUpIncline;
        float weight = RunningDataManager.getInstance().weight;

        float curRunCalories = FormulaUtil.getRunCaloriesPerSecond(weight, MachineManager.getInstance().curRpm, slope);
        mRunningParam.alreadyRunCalories += curRunCalories;
        mRunningParam.mShowRunCalories += curRunCalories;
        float runCaloriesStr = UnitUtil.getFloatBy1f(mRunningParam.mShowRunCalories);

        //一秒钟(1/3600小时)的距离
        float curRunDistance = FormulaUtil.getRunDistances(speed, 0.00027777778F);
        mRunningParam.alreadyRunDistance += curRunDistance;
        mRunningParam.mShowRunDistance += curRunDistance;
        float showRunDistance = mRunningParam.mShowRunDistance;

        // A lap is 0.4 km. In imperial mode both the distance and the lap length are converted to
        // miles, so the ratio is unchanged; for example, 1.0 km gives floor(1.0 / 0.4) = 2 laps.
        float loopDistance;
        if (isMetric) {
            loopDistance = UnitUtil.getFloatBy1f(0.4F);
        } else {
            loopDistance = UnitUtil.getKmToMile(0.4F);
        }
        txt_running_loop.setText((int) Math.floor(isMetric ? mRunningParam.alreadyRunDistance / loopDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance) / loopDistance) + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((HiitRunningParam) mRunningParam).getDistance(isMetric));

        // Lifetime and lubrication distances in storage grow during warm-up too.
        StorageParam.addRunTotalDis(mContext, curRunDistance);
        StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + curRunDistance);

        checkStepsState();

        if (!isMetric) {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(
                    showRunDistance)), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showRunDistance), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }

        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            MachineManager.getInstance().curIncline = mRunningParam.warmUpIncline;
            txt_running_incline.setText(valueAndUnit((int) slope + "", unit_percentage, ctrlUnitTextSize));
        }

        MachineManager.getInstance().curSpeed = mRunningParam.warmUpSpeed;

        // Elevation gain takes metres, hence 1000 times the km distance.
        float curElevationGain = FormulaUtil.getElevationGain(1000 * curRunDistance, slope);
        mRunningParam.mShowRunElevationGain += curElevationGain;

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        } else {
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        }

        // E1000 and E1200 show twice curRpm; other devices show it as it is.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm * 2 + "");
        } else {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }
        refreshPaceTimeString(speed, slope);
        float curMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope);
        mRunningParam.mShowRunMets = curMets;

        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
        txt_running_mets.setText(UnitUtil.getFloatBy1f(curMets) + "");
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline) + "");
    }


    /**
     * Runs only once per session: isInOneSecondHint is set here and checked first. It stops the
     * refresh and heart-rate timers, shows the begin text, and posts MSG_END_WARM_UP_PAGE after
     * one second. That message posts MEG_COUNT_DOWN -1, which restarts the refresh timer and, with
     * isWarmUpPage now false, starts the run.
     */
    private void endWarmUp() {
        if (mRunningParam.isInOneSecondHint) {
            return;
        }
        txt_running_status.setVisibility(View.GONE);

        // E1200 gets the second quick-level and stride buttons; other devices get only the first
        // quick-level button.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            btn_quick_level_1.setVisibility(View.GONE);
            btn_quick_level_2.setVisibility(View.VISIBLE);
            btn_quick_stride_length.setVisibility(View.VISIBLE);
        } else {
            btn_quick_level_1.setVisibility(View.VISIBLE);
        }

        txt_running_stop_start_skip.setVisibility(View.GONE);
        btn_running_stop.setVisibility(View.VISIBLE);
        btn_running_cool_down.setVisibility(View.VISIBLE);
        img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar);
        mRunningParam.isInOneSecondHint = true;
        mRunningParam.isWarmUpPage = false;
        txt_running_countdown.setText(R.string.running_countDown_test_begin);//开始咯
        txt_running_countdown.setVisibility(View.VISIBLE);
        running_warm_up_page.setVisibility(View.GONE);

        mRunningParam.isChangeIncline = -1;
        mRunningParam.isChangeSpeed = -1;

        stopTimerToRefreshParam();
        stopTimerToHrBeat();
        mMsgHandler.sendEmptyMessageDelayed(MSG_END_WARM_UP_PAGE, 1000);//文本, 开始倒数1秒
        txt_tip.setText(R.string.running_text_hint_0);

        txt_running_time_down.setVisibility(View.VISIBLE);
    }


    /**
     * init数据和run
     */
    public void initRunParamAndStartRun(boolean isContinue) {
        if (!isContinue) {
            RunningDataManager.getInstance().addSpeedData(mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum], 0f);
            RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum], 0f);

            RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, 0f);//初始化心率图的数据
            setRunProgSpeedSlope(mRunningParam.runStageNum, 1);
        }
        if (!mRunningParam.isRelease) {//没有释放
            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
        }
        MachineManager.getInstance().curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        MachineManager.getInstance().curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];
    }

    /**
     * Redraws every field from stored totals without adding to them. Negative calories and
     * distance are shown as 0. When a target time is set, the count-down field shows runMaxTime
     * minus alreadyRunTime, never below 0; for example, 1,800,000 ms target minus 600,000 ms run
     * shows 20:00.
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
        if (showRunCalories < 0) {
            showRunCalories = 0;
        }
        float runCaloriesStr = UnitUtil.getFloatBy1f(showRunCalories);
        if (showRunDistance < 0) {
            showRunDistance = 0;
        }

        float showRunTimes = mRunningParam.mShowRunTime;
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                showRunTimes = 0;
            } else {
                showRunTimes = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
            }
        }
        // 3.5999E07 ms is 9:59:59, so a value of 36,000,000 ms would display as 1,000 ms.
        if (showRunTimes >= 3.5999E07F) {//已运行时间接近10h
            showRunTimes = showRunTimes % 3.5999E07F;
        }

        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(showRunTimes));
        }

        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit((int) slope + "", unit_percentage, ctrlUnitTextSize));
        }
        btn_running_fan.setImageResource(CTConstant.FanImgs[MachineManager.getInstance().fanStatus]);

        // Before the first run second only the time fields are set (0 up, full target down) and
        // the rest stay at their initial values.
        if (mRunningParam.alreadyRunTime == 0) {
            if (mRunningParam.isSetTime) {
                txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(0) + "");
                txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.runMaxTime) + "");
            }
            return;
        }

        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline) + "");
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");

        if (!isMetric) {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getFloatBy2f(
                    UnitUtil.getKmToMile(showRunDistance))), 2) + " ", unit_m, runParamUnitTextSize));
        } else {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showRunDistance), 2) + " ", unit_km, runParamUnitTextSize));
        }

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        } else {
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        }

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm * 2 + "");
        } else {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }

        // Pace and METs are only redrawn once the machine has left idle status.
        if (MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal()) {
            refreshPaceTimeString(speed, slope);
            float weight = RunningDataManager.getInstance().weight;
            txt_running_mets.setText(UnitUtil.getFloatBy1f(FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope)) + "");
        }

        float loopDistance;
        if (isMetric) {
            loopDistance = UnitUtil.getFloatBy1f(0.4F);
        } else {
            loopDistance = UnitUtil.getKmToMile(0.4F);
        }
        txt_running_loop.setText((int) Math.floor(isMetric ? mRunningParam.alreadyRunDistance / loopDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance) / loopDistance) + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((HiitRunningParam) mRunningParam).getDistance(isMetric));

        mRunningParam.curWorkStatus = ((HiitRunningParam)mRunningParam).isWork(mRunningParam.runStageNum);
        // The tip follows the cycle position described in setInclineValue: positions below
        // restTime/10 are rest, the others work.
        if (mRunningParam.runStageNum > 0) {
            int allRunStageNum = mRunningParam.runStageNum + (mRunningParam.round - 1) * 30;
            int num = allRunStageNum % ((RunningDataManager.getInstance().workTime/10) + (RunningDataManager.getInstance().restTime/10));

            if ((num >= 0) && (num < (RunningDataManager.getInstance().restTime/10))) {
                txt_tip.setText(R.string.running_text_hint_7);//休息阶段的提示
            } else {
                txt_tip.setText(R.string.running_text_hint_6);//运动阶段的提示
            }
        }
    }

    /**
     * 运动数据刷新
     */
    public synchronized void runParamRefresh() {
        checkWiFiBleState();
        if (!checkStepsState()) {
            enterPausePage();
            return;
        }

        // The return value is ignored; the call runs before runStageNum is read below.
        mRunningParam.getRunStageNum();

        // When no pedalling is detected, the screen pauses and the status is reset, but this tick
        // still finishes.
        if (mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {
            stopTimerToRefreshParam();//停止定时器
            enterPausePage();
            mRunningParam.HRC_RUN_STATUS = 0;
        }

        float showRunTimes = mRunningParam.mShowRunTime;
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                showRunTimes = 0;
            } else {
                showRunTimes = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
            }
        }

        if (showRunTimes >= 3.5999E07F) {
            showRunTimes = showRunTimes % 3.5999E07F;
        }

        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(showRunTimes));
        }

        if (mRunningParam.isRunEndBeforeTwoSecond()) {
            txt_tip.setText(R.string.running_text_hint_32);
            Support.buzzerRingMoreTime(200L, 2);
        }
        // isRunEnd 1 with the max-time option on opens the force-finish page; isRunEnd 0 enters
        // cool-down unless it is already shown. Either way the method returns, so nothing more is
        // added after the end.
        if (mRunningParam.isRunEnd() != -1) {
            if (mRunningParam.isOpenProgramMaxTime && mRunningParam.isRunEnd == 1 && !mRunningParam.isMaxProgramTimePage) {
                Support.MusicPause(mContext);
                enterForceFinishPage();
            } else {
                if (!mRunningParam.isCoolDownPage && mRunningParam.isRunEnd == 0 && !mRunningParam.isMaxProgramTimePage) {
                    Support.MusicPause(mContext);
                    Support.buzzerRingLong(1000L);
                    enterCoolDownPage();
                }
            }
            return;
        }
        if (mRunningParam.isShowInclineAndSpeedIcon()) {
            // Wrapping back to stage 0 after the first pass starts a new round. Its 30 levels are
            // then copied in; for round 2 that is levelArray[30..59].
            if (mRunningParam.runStageNum == 0 && !mRunningParam.isFirst) {
                mRunningParam.round++;//轮数增加

                //更新当前轮数之后的数据
                System.arraycopy(RunningDataManager.getInstance().levelArray, (mRunningParam.round - 1) * 30,
                        mRunningParam.mInclineItemValueArray, 0, 30);
            }

            // A beep marks each switch between rest and work, and curWorkStatus is flipped to
            // match.
            if (((HiitRunningParam)mRunningParam).isWork(mRunningParam.runStageNum) != mRunningParam.curWorkStatus) {
                Support.buzzerRingOnce();

                mRunningParam.curWorkStatus = !mRunningParam.curWorkStatus;
            }

            if (mRunningParam.runStageNum > 0) {
                int allRunStageNum = mRunningParam.runStageNum + (mRunningParam.round - 1) * 30;
                int num = allRunStageNum % ((RunningDataManager.getInstance().workTime/10) + (RunningDataManager.getInstance().restTime/10));

                // While the global stage is still inside the first rest block, the start hint is
                // shown instead of the rest hint.
                if (allRunStageNum < (RunningDataManager.getInstance().restTime/10)) {
                    txt_tip.setText(R.string.running_text_hint_0);
                } else if ((num >= 0) && (num < (RunningDataManager.getInstance().restTime/10))) {
                    txt_tip.setText(R.string.running_text_hint_7);//休息阶段的提示
                } else {
                    txt_tip.setText(R.string.running_text_hint_6);//运动阶段的提示
                }
            }

            setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
        }

        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        float weight = RunningDataManager.getInstance().weight;

        float curRunCalories = FormulaUtil.getRunCaloriesPerSecond(weight, MachineManager.getInstance().curRpm, slope);//一秒钟的卡路里
        mRunningParam.alreadyRunCalories += curRunCalories;
        mRunningParam.mShowRunCalories += curRunCalories;
        mRunningParam.alreadyRunWatt += FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline);
        // Cadence is replaced each second, not added up.
        mRunningParam.alreadyRunSteps = MachineManager.getInstance().curSteps;//cadence
        mRunningParam.alreadyRunStride += MachineManager.getInstance().curStride;

        float showRunCalories = mRunningParam.mShowRunCalories;
        // Only the display wraps; the totals keep growing. For example, 10,005 kcal shows as 6.
        if (showRunCalories > 9999) {
            showRunCalories = UnitUtil.getFloatBy4f(showRunCalories % 9999);
        }
        float runCaloriesStr = UnitUtil.getFloatBy1f(showRunCalories);

        float curRunDistance = FormulaUtil.getRunDistances(speed, 0.00027777778F);
        mRunningParam.alreadyRunDistance += curRunDistance;
        mRunningParam.mShowRunDistance += curRunDistance;
        float showRunDistance = mRunningParam.mShowRunDistance;
        // The shown distance wraps at 999.99, while alreadyRunDistance keeps the full value for
        // laps and the summary.
        if (showRunDistance >= 999.99F) {
            showRunDistance = UnitUtil.getFloatBy1f(showRunDistance % 999.99F);
        }
        float loopDistance;
        if (isMetric) {
            loopDistance = UnitUtil.getFloatBy1f(0.4F);
        } else {
            loopDistance = UnitUtil.getKmToMile(0.4F);
        }
        txt_running_loop.setText((int) Math.floor(isMetric ? mRunningParam.alreadyRunDistance / loopDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance) / loopDistance) + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((HiitRunningParam) mRunningParam).getDistance(isMetric));

        // Adds one second of lifetime run time to storage on every run tick.
        StorageParam.setRunTotalTime(mContext, StorageParam.getRunTotalTime(mContext) + 1);
        StorageParam.addRunTotalDis(mContext, curRunDistance);
        StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + curRunDistance);
        mRunningParam.alreadyRunIncline += slope;

        if (!isMetric) {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(
                    showRunDistance)), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showRunDistance), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }

        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit((int) slope + "", unit_percentage, ctrlUnitTextSize));
        }

        float curElevationGain = FormulaUtil.getElevationGain(1000 * curRunDistance, slope);
        mRunningParam.alreadyRunElevationGain += curElevationGain;
        mRunningParam.mShowRunElevationGain += curElevationGain;
        float showElevationGain = mRunningParam.mShowRunElevationGain;
        if (showElevationGain >= 9999) {
            float runElevationGainStr = UnitUtil.getFloatToIntUp(showElevationGain % 9999);
        }

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        } else {
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        }

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm * 2 + "");
        } else {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }
        refreshPaceTimeString(speed, slope);
        float curMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope);
        mRunningParam.alreadyRunMets += curMets;
        mRunningParam.mShowRunMets = curMets;

        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
        txt_running_mets.setText(UnitUtil.getFloatBy1f(curMets) + "");
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline) + "");

        /**↓数据部分↓**/
        if (mRunningParam.alreadyRunTime >= 7.2E06F && mRunningParam.isAccOneMin()) {
            saveRunningData(speed, slope, curMets);
        } else if (mRunningParam.alreadyRunTime > 1.8E06F && mRunningParam.isAccHalfMin() && mRunningParam.alreadyRunTime <= 7.2E06F) {
            saveRunningData(speed, slope, curMets);
        } else {
            saveRunningData(speed, slope, curMets);
        }
        /**↑数据部分↑**/
    }

    /**
     * @param msg      信息Message
     * @param errorInt 错误值Message
     */
    public void sendMesgProc(int msg, int errorInt) {
        if (mMsgHandler != null) {
            Message message = new Message();
            message.what = msg;
            int[] mesg = new int[1];
            mesg[0] = errorInt;
            message.obj = mesg;
            mMsgHandler.sendMessage(message);
        }
    }

    /**
     * Static, so it holds no implicit outer reference, and it reaches the activity only through a
     * WeakReference. A pending delayed message, such as the one-second end-of-warm-up message, is
     * dropped once the activity has been collected.
     */
    private static class MyHandler extends Handler {
        private WeakReference<HiitRunningActivity> weakReference;

        public MyHandler(HiitRunningActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HiitRunningActivity activity = weakReference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Resets the time fields to 0 up and the full target down, draws the chart and the
                // first stage's incline, and then chains into MEG_COUNT_DOWN -1 to start the run.
                case MSG_END_WARM_UP_PAGE://热身结束后的1秒提示
                    activity.txt_running_countdown.setText("");
                    activity.txt_running_countdown.setVisibility(View.GONE);

                    activity.img_running_media_in.setEnabled(true);
                    activity.txt_running_media_in.setEnabled(true);

                    activity.txt_running_stop_start_skip.setText(R.string.running_text_stop);//停止
                    activity.txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(0) + "");
                    activity.txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(activity.mRunningParam.runMaxTime) + "");

                    activity.setRunProgSpeedSlope(activity.mRunningParam.runStageNum, activity.lineChartView.getDrawType());
                    activity.txt_running_incline.setText(activity.valueAndUnit((int) activity.mRunningParam.mInclineItemValueArray[0] + "",
                            activity.unit_percentage, activity.ctrlUnitTextSize));
                    if (activity.img_running_media_back.getVisibility() != View.GONE) {
                        activity.img_running_media_back.setEnabled(true);
                    }

                    Message msg1 = Message.obtain();
                    msg1.what = MEG_COUNT_DOWN;
                    msg1.arg1 = -1;
                    // obj false is passed on to initRunParamAndStartRun, so the start points are
                    // recorded.
                    msg1.obj = false;
                    activity.mMsgHandler.sendMessage(msg1);
                    break;
                case MEG_COUNT_DOWN://准备页倒数
                    int count = msg.arg1;

                    // Count 1 both beeps and shows the start text, count 0 only shows the text,
                    // and -1 shows it and starts the session.
                    if (count <= 1) {
                        activity.txt_running_countdown.setText(activity.valueAndUnit(activity.getString(R.string.running_countDown_let_go),
                                activity.getString(R.string.running_countDown_start), activity.startTextSize));
                    }

                    if (count >= 1) {
                        Support.buzzerRingLong(500L);
                    }

                    if (count == -1) {//准备页倒数结束后准备运动
                        activity.stopTimerForPrepare();
                        activity.startTimerToRefreshParam();
                        WaHooUtils.getInstance().isChangeEquipmentState = 10;

                        if (activity.mRunningParam.isWarmUpPage) {
                            // The condition reduces to curRpm != 0 or startInRpm, so the countdown
                            // overlay is hidden as soon as pedalling has begun or was already
                            // noticed.
                            if (!(MachineManager.getInstance().curRpm == 0 || activity.mRunningParam.startInRpm) || activity.mRunningParam.startInRpm) {
                                activity.txt_running_countdown.setText("");
                                activity.layout_running_countdown.setVisibility(View.GONE);
                                activity.txt_running_countdown.setVisibility(View.GONE);
                            }

                            activity.enterWarmUp();

                            // If the user is already pedalling at this moment, the warm-up hint is
                            // shown at once and startInRpm is set, so the first refresh tick can
                            // hide it.
                            if (!(MachineManager.getInstance().curRpm == 0) && !activity.mRunningParam.startInRpm) {
                                Support.buzzerRingLong(500L);

                                activity.layout_running_countdown.setVisibility(View.VISIBLE);
                                activity.txt_running_countdown.setVisibility(View.VISIBLE);

                                activity.mRunningParam.startInRpm = true;
                                activity.setCountDownTipCenter();
                                activity.txt_running_countdown.setText(activity.getString(R.string.running_text_hint_9) + "");
                            }
                        } else {
                            activity.initRunParamAndStartRun((Boolean) msg.obj);
                        }
                    }
                    break;
                // Warm-up counting needs pedalling. The first tick with rpm shows the hint and
                // sets startInRpm; the next tick sets startInWarmupTip, hides the hint and also
                // runs the first warmUpParamRefresh. Until rpm appears, the tip flickers instead.
                case MSG_REFRESH_PARAM_VALUE://刷新运动参数
                    activity.checkStartNoRpm();

                    if (activity.mRunningParam.isWarmUpPage) {
                        if (!(MachineManager.getInstance().curRpm == 0) && !activity.mRunningParam.startInRpm) {
                            Support.buzzerRingLong(500L);

                            activity.layout_running_countdown.setVisibility(View.VISIBLE);
                            activity.txt_running_countdown.setVisibility(View.VISIBLE);

                            activity.mRunningParam.startInRpm = true;
                            activity.setCountDownTipCenter();
                            activity.txt_running_countdown.setText(activity.getString(R.string.running_text_hint_9) + "");
                        } else if (activity.mRunningParam.startInRpm && !activity.mRunningParam.startInWarmupTip) {
                            activity.mRunningParam.startInWarmupTip = true;
                            activity.txt_running_countdown.setText("");
                            activity.layout_running_countdown.setVisibility(View.GONE);
                            activity.txt_running_countdown.setVisibility(View.GONE);
                        }

                        if (activity.mRunningParam.startInRpm && activity.mRunningParam.startInWarmupTip) {
                            activity.warmUpParamRefresh();

                            // After each warm-up second, a stop in pedalling pauses the session
                            // the same way runParamRefresh does.
                            activity.mRunningParam.checkRpmZero();
                            if (activity.mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {
                                activity.stopTimerToRefreshParam();//停止定时器
                                activity.enterPausePage();
                                activity.mRunningParam.HRC_RUN_STATUS = 0;
                            }
                        } else if (MachineManager.getInstance().curRpm == 0) {
                            activity.flickerTip();
                        }
                    } else if (activity.mRunningParam.isCoolDownPage) {
                        activity.coolDownPageRefreshParam();
                    } else {
                        if (activity.mRunningParam.isSetTime) {
                            activity.txt_running_time_down.setVisibility(View.VISIBLE);
                        }

                        activity.runParamRefresh();
                    }
                    break;

                case MSG_PRO_ERROR_CMD://错误处理
                    activity.checkErrorType((int[]) msg.obj);
                    break;

                // Only acts while the continue button is disabled, so repeated messages leave it
                // unchanged.
                case MSG_PRO_ENABLE_CONTINUE:
                    if (!activity.txt_running_pause_continue.isEnabled()) {
                        activity.txt_running_pause_continue.setTextColor(ContextCompat.getColor(activity.mContext, R.color.default_white));
                        activity.txt_running_pause_continue.setClickable(true);
                        activity.txt_running_pause_continue.setEnabled(true);
                    }
                    break;

                case MSG_REFRESH_HEART://刷新心率
                    activity.changePulse();
                    break;

                // The pause page countdown runs on the prepare timer (see callback), so it is
                // stopped before the screen returns to idle.
                case MSG_PAUSE_PAGE_OVER_TIME://暂停页倒数结束
                    activity.stopTimerForPrepare();
                    activity.stopToIdleFromPause();
                    break;

                // Message codes equal to view ids replay a click on the handler's thread; the
                // cool-down one is posted by coolDownPageRefreshParam.
                case R.id.txt_running_pause_quit:
                    activity.txt_running_pause_quit.performClick();
                    break;

                case R.id.txt_running_cool_down:
                    activity.txt_running_cool_down.performClick();
                    break;

                // Posted by callback when the max-program-time page's timer fires; the click ends
                // the session through the force-finish path in onClick.
                case MSG_MAX_PROGRAM_TIME_TIME://运动时间到了之后的停止倒计时结束
                    activity.txt_running_force_finish.performClick();
                    break;

                default:
                    break;
            }
        }
    }
}
