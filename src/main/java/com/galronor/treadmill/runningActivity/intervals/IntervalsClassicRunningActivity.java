/*
 * Runs a classic interval workout screen on an exercise machine, moving through a prepare
 * countdown, a warm-up, timed work and rest stages, a pause page, a cool-down and finally the
 * summary screen. Timer callbacks from the base activity (callback, paramRefreshProc, HrBeatProc)
 * mostly just post messages. MyHandler then makes the UI and state changes, so mRunningParam and
 * the MachineManager singleton are updated from one handler thread. Per-stage incline levels live
 * in RunningDataManager's levelArray in pages of 30 stages, and the active page is copied into
 * mInclineItemValueArray for the chart and the current stage. Hardware key codes arrive through
 * onCmdEvent and error codes through errorEventPro, and both feed the same incline and error paths
 * as the on-screen buttons.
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
 * Extends the base running activity with an interval-specific warm-up, work and rest stage hints,
 * and incline edits that can rewrite the remaining stages of the same phase.
 */
public class IntervalsClassicRunningActivity
        extends BaseRunningActivity {

    /**
     * Receives every message posted by this activity's timer callbacks and dispatches on msg.what.
     * It holds the activity through a WeakReference, so a destroyed activity can be collected
     * while messages are still queued; such messages are then dropped by the null check below.
     */
    private static class MyHandler
            extends Handler {
        private WeakReference<IntervalsClassicRunningActivity> weakReference;

        public MyHandler(IntervalsClassicRunningActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            IntervalsClassicRunningActivity runningActivity = weakReference.get();
            if (runningActivity == null) {
                return;
            }

            // Two cases reuse view ids as message codes, so a timer tick can trigger exactly the
            // same click handling as a tap on that view.
            switch (msg.what) {
                case R.id.txt_running_pause_quit:
                    runningActivity.txt_running_pause_quit.performClick();
                    break;
                case R.id.txt_running_cool_down:
                    runningActivity.txt_running_cool_down.performClick();
                    break;
                // arg1 is the countdown value that callback has already decremented, and obj is
                // the prepare timer's isContinue flag. The value -1 marks the switch from the
                // countdown into the warm-up or running state.
                case MEG_COUNT_DOWN: {
                    //倒计时Page
                    int countDown = msg.arg1;
                    // Values 1, 0 and -1 all show the start text; larger values leave the current
                    // overlay text as it is.
                    if (countDown <= 1) {
                        runningActivity.txt_running_countdown.setText(
                                runningActivity.valueAndUnit(runningActivity.getString(R.string.running_countDown_let_go),
                                        runningActivity.getString(R.string.running_countDown_start), runningActivity.startTextSize));
                    }

                    if (countDown >= 1) {
                        if (MachineManager.getInstance().curRpm != 0 && !runningActivity.mRunningParam.startInRpm) {
                        } else if (runningActivity.mRunningParam.startInRpm) {
                        }
                        // Each posted value of 1 or more rings for 500 ms, so a countdown posting
                        // 2 and then 1 rings twice before the start text stays on screen.
                        Support.buzzerRingLong(500);
                    }

                    //进入开始运动状态
                    if (countDown == -1) {
                        // Stops the countdown ticks and starts the refresh ticks that feed
                        // MSG_REFRESH_PARAM_VALUE, which from now on drives warm-up and running.
                        runningActivity.stopTimerForPrepare();
                        runningActivity.startTimerToRefreshParam();
                        // Sets the same Wahoo state value of 10 that pauseContinue sets when a run
                        // resumes.
                        WaHooUtils.getInstance().isChangeEquipmentState = 10;
                        if (runningActivity.mRunningParam.isWarmUpPage) {
                            //热身
                            if (MachineManager.getInstance().curRpm != 0 && !runningActivity.mRunningParam.startInRpm
                                    || runningActivity.mRunningParam.startInRpm) {
                                runningActivity.txt_running_countdown.setText("");
                                runningActivity.layout_running_countdown.setVisibility(View.GONE);
                                runningActivity.txt_running_countdown.setVisibility(View.GONE);
                            }

                            runningActivity.enterWarmUp();

                            // If the user is already pedalling when warm-up begins, startInRpm is
                            // latched here with a buzz and the hint text, so the first refresh
                            // tick does not repeat this step.
                            if (MachineManager.getInstance().curRpm != 0 && !runningActivity.mRunningParam.startInRpm) {
                                Support.buzzerRingLong(500);
                                runningActivity.layout_running_countdown.setVisibility(View.VISIBLE);
                                runningActivity.txt_running_countdown.setVisibility(View.VISIBLE);
                                runningActivity.mRunningParam.startInRpm = true;
                                runningActivity.setCountDownTipCenter();
                                runningActivity.txt_running_countdown.setText(runningActivity.getString(R.string.running_text_hint_9) + "");
                            }
                        } else {
                            // Off the warm-up page, obj false (a fresh start, as posted by
                            // MSG_END_WARM_UP_PAGE) records the initial samples, while true (a
                            // resume) skips them.
                            runningActivity.initRunParamAndStartRun((boolean) msg.obj);

                        }
                    }
                }
                    break;
                case MSG_REFRESH_PARAM_VALUE:
                    //运行参数刷新界面
                    runningActivity.checkStartNoRpm();
                    // Warm-up uses a two-step gate. startInRpm is latched on the first tick with
                    // nonzero rpm, and startInWarmupTip is set on the next tick, which hides the
                    // overlay. Warm-up counting only starts once both are set.
                    if (runningActivity.mRunningParam.isWarmUpPage) {
                        //热身
                        if (MachineManager.getInstance().curRpm != 0 && !runningActivity.mRunningParam.startInRpm) {
                            Support.buzzerRingLong(500);
                            runningActivity.layout_running_countdown.setVisibility(View.VISIBLE);
                            runningActivity.txt_running_countdown.setVisibility(View.VISIBLE);
                            runningActivity.mRunningParam.startInRpm = true;
                            runningActivity.setCountDownTipCenter();
                            runningActivity.txt_running_countdown.setText(runningActivity.getString(R.string.running_text_hint_9) + "");
                        } else {
                            if (runningActivity.mRunningParam.startInRpm && !runningActivity.mRunningParam.startInWarmupTip) {
                                runningActivity.mRunningParam.startInWarmupTip = true;
                                runningActivity.txt_running_countdown.setText("");
                                runningActivity.layout_running_countdown.setVisibility(View.GONE);
                                runningActivity.txt_running_countdown.setVisibility(View.GONE);
                            }
                        }
                        // Until both flags are set, warmUpParamRefresh is not called, so
                        // warmUpTime does not count down, and zero rpm makes the tip flicker
                        // instead.
                        if (runningActivity.mRunningParam.startInRpm && runningActivity.mRunningParam.startInWarmupTip) {
                            runningActivity.warmUpParamRefresh();
                            runningActivity.mRunningParam.checkRpmZero();// 无转速时进入暂停判断
                            // NO_RPM_STATUS stops refresh ticks and opens the pause page. The
                            // status is reset to 0 so each detection enters pause only once.
                            if (runningActivity.mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {//心率极速
                                runningActivity.stopTimerToRefreshParam();
                                runningActivity.enterPausePage();
                                runningActivity.mRunningParam.HRC_RUN_STATUS = 0;
                            }
                        } else {
                            if (MachineManager.getInstance().curRpm == 0) {
                                runningActivity.flickerTip();
                            }
                        }
                    } else if (runningActivity.mRunningParam.isCoolDownPage) {
                        //冷却
                        runningActivity.coolDownPageRefreshParam();
                    } else {
                        //运行、暂停
                        if (runningActivity.mRunningParam.isSetTime) {
                            // While running or paused, the remaining-time field is shown whenever
                            // a target time is set; initParamData always sets isSetTime.
                            runningActivity.txt_running_time_down.setVisibility(View.VISIBLE);
                        }
                        runningActivity.runParamRefresh();
                    }
                    break;
                case MSG_PRO_ERROR_CMD://错误事件
                    // obj is the one-element int array built by sendMesgProc.
                    runningActivity.checkErrorType((int[]) msg.obj);
                    break;
                case MSG_PRO_ENABLE_CONTINUE://可以继续按钮
                    // Enables the continue button once; later messages find it already enabled and
                    // change nothing.
                    if (!runningActivity.txt_running_pause_continue.isEnabled()) {
                        runningActivity.txt_running_pause_continue.setTextColor(ContextCompat.getColor(runningActivity.mContext, R.color.default_white));
                        runningActivity.txt_running_pause_continue.setClickable(true);
                        runningActivity.txt_running_pause_continue.setEnabled(true);
                    }
                    break;
                case MSG_REFRESH_HEART://心跳变化
                    runningActivity.changePulse();
                    break;
                case MSG_PAUSE_PAGE_OVER_TIME://回到待机
                    // The pause page timed out: the shared prepare timer is stopped before the
                    // activity returns to idle.
                    runningActivity.stopTimerForPrepare();
                    runningActivity.stopToIdleFromPause();
                    break;
                case MSG_MAX_PROGRAM_TIME_TIME://超过最大运动时间，直接进入总结界面
                    runningActivity.txt_running_force_finish.performClick();
                    break;
                case MSG_END_WARM_UP_PAGE://跳过热身
                    // Posted 1000 ms after endWarmUp. It resets the running displays to stage 0
                    // values (elapsed 0, remaining runMaxTime, incline of the first item) before
                    // the run begins.
                    runningActivity.txt_running_countdown.setText("");
                    runningActivity.txt_running_countdown.setVisibility(View.GONE);
                    runningActivity.img_running_media_in.setEnabled(true);
                    runningActivity.txt_running_media_in.setEnabled(true);
                    runningActivity.txt_running_stop_start_skip.setText(R.string.running_text_stop);
                    runningActivity.txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(0));
                    runningActivity.txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(runningActivity.mRunningParam.runMaxTime));
                    runningActivity.setRunProgSpeedSlope(runningActivity.mRunningParam.runStageNum, runningActivity.lineChartView.getDrawType());
                    runningActivity.txt_running_incline.setText(runningActivity.valueAndUnit("" + (int) runningActivity.mRunningParam.mInclineItemValueArray[0],
                            runningActivity.unit_percentage, runningActivity.ctrlUnitTextSize));
                    if (runningActivity.img_running_media_back.getVisibility() != View.GONE) {
                        //进入第三方使用
                        runningActivity.img_running_media_back.setEnabled(true);
                    }
                    // Re-enters MEG_COUNT_DOWN with arg1 -1 and obj false. isWarmUpPage is already
                    // false at this point, so that case restarts the refresh timer and calls
                    // initRunParamAndStartRun(false).
                    Message msg1 = Message.obtain();
                    msg1.what = MEG_COUNT_DOWN;//倒计时Page
                    msg1.arg1 = -1;//进入运行
                    msg1.obj = false;//isContinue
                    runningActivity.mMsgHandler.sendMessage(msg1);
                    break;
            }
        }
    }

    /**
     * Created with the activity, so it is bound to the looper of the thread that constructs the
     * activity; all timer callbacks post through it.
     */
    private Handler mMsgHandler = new MyHandler(this);
    /**
     * Lap counter label, recomputed each tick as whole 0.4 km laps of alreadyRunDistance.
     */
    private SelfTextView txt_running_loop;
    /**
     * Lap image, chosen each tick by IntervalsClassicRunningParam.getDistance for the current unit
     * system.
     */
    private ImageView img_running_loop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "IntervalsClassicRunningActivity";
        // init must run before initParamData, because initParamData writes to lineChartView and
        // the other views that init looks up.
        init();
        initParamData();

        // In media mode the prepare countdown is skipped. Both timers are stopped, the status is
        // forced to STA_WARM_UP and the third-party screen for mediaType opens, with needResume
        // set.
        if (RunningDataManager.getInstance().isMediaMode) {
            needResume = true;
            stopTimerForPrepare();
            stopTimerToRefreshParam();
            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal();
            enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
        } else {
            startTimerForPrepare(false);
        }
    }

    /**
     * On resume, if the machine is in STA_NOR and still on warm-up, the prepare countdown restarts
     * from scratch. Otherwise the base resume runs and all media buttons are re-enabled.
     */
    @Override
    public void resumeMethod() {
        if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal() &&
                mRunningParam.isWarmUpPage) {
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
     * Quitting from the pause page goes to cool-down rather than straight to the summary. The
     * refresh timer is restarted because cool-down counting happens in coolDownPageRefreshParam,
     * which only MSG_REFRESH_PARAM_VALUE reaches.
     */
    @Override
    protected void pauseQuit() {
        Support.buzzerRingOnce();
        closePausePage();
        startTimerToRefreshParam();
        enterCoolDownPage();
    }

    /**
     * Resumes the current stage. initRunParamAndStartRun(true) restores the stage's incline and
     * speed without recording new start samples, and then refresh ticks restart. Hardware code 204
     * in onCmdEvent also calls this.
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
    public void dealEndWarmUp() {
        endWarmUp();
    }

    @Override
    public void onClick(View v) {
        // The base class handles the shared views first; this switch adds the handling specific to
        // this program.
        super.onClick(v);
        switch (v.getId()) {
            // Reached by a tap or when the cool-down timer runs out, since
            // coolDownPageRefreshParam posts this id. The status is set to pause and the heart,
            // max-time and refresh timers are stopped before the totals are passed to the summary.
            case R.id.txt_running_cool_down: {//中途终结运动
                Support.buzzerRingLong(1000);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToHrBeat();
                stopTimerToMaxProgramTimeEnd();
                stopTimerToRefreshParam();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
            }
            break;
            // Reached through MSG_MAX_PROGRAM_TIME_TIME once the maximum program time is exceeded;
            // the collected totals are passed to the summary.
            case R.id.txt_running_force_finish: {//强制结束运动
                Support.buzzerRingLong(1000);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToMaxProgramTimeEnd();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
            }
            break;
            case R.id.btn_running_incline_down:{
                Log.d(TAG, "btn_inclinemode_down");
                // A tag of 1 suppresses the buzzer for this one click and is then reset to -1; any
                // other tag rings once. The cast expects an Integer tag.
                if ((int) btn_running_incline_down.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_down.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                // isUp -1 with onlyCurr false lowers the current stage by one level and may
                // rewrite the rest of its phase; see setInclineValue. The up button below mirrors
                // this with +1.
                setInclineValue(-1, 0, false);
            }
            break;
            case R.id.btn_running_incline_up: {
                Log.d(TAG, "btn_inclinemode_up" + btn_running_incline_up.getTag());
                if ((int) btn_running_incline_up.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_up.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(1, 0, false);
            }
            break;
            // The running and pause-page variants of media-in all show the media-out panel and
            // hide the media-in controls; the media-out case below reverses this.
            case R.id.img_running_media_in:
            case R.id.img_running_media_in_pause:
            case R.id.txt_running_media_in:
            case R.id.txt_running_media_in_pause: {//切换到多媒体
                Support.buzzerRingOnce();
                btn_running_media_out_layout.setVisibility(View.VISIBLE);
                img_running_media_in.setVisibility(View.GONE);
                txt_running_media_in.setVisibility(View.GONE);
            }
            break;
            case R.id.img_running_media_out:
            case R.id.txt_running_media_out: {
                Support.buzzerRingOnce();
                btn_running_media_out_layout.setVisibility(View.GONE);
                img_running_media_in.setVisibility(View.VISIBLE);
                txt_running_media_in.setVisibility(View.VISIBLE);
            }
            break;
        }
    }

    @Override
    public void onCmdEvent(Message msg) {
        // arg1 carries the hardware command code. Code 204 resumes only while the pause page is
        // visible, and isRpmStart is set after the resume.
        if (msg.arg1 == 204) {//LEDON
            if (running_pause_page.getVisibility() == View.VISIBLE) {//处于暂停页面
                Support.buzzerRingLong(500);
                pauseContinue();
                isRpmStart = true;
            }
        } else if (msg.arg1 == -1) {//取消蜂鸣器
            mRunningParam.handBuzzer = true;
            mRunningParam.disableBuzzer = true;
        } else {
            // Any active error other than a level error drops all remaining key codes; with only a
            // level error they are still handled.
            if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) {
                return;
            }
            // Key codes are ignored on the pause, prepare and max-time pages.
            if (!mRunningParam.isPausePage && !mRunningParam.isPreparePage && !mRunningParam.isMaxProgramTimePage) {
                switch (msg.arg1) {
                    // 136 and 144 ring the buzzer, then fall through to the same action as 137,
                    // 138, 149 and 150: show the profile and lower the current stage one level.
                    // 140 and 148 likewise ring and fall into the raise case with 141, 142, 145
                    // and 146.
                    case 136:
                    case 144:
                        Support.buzzerRingOnce();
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

                // E1200 only. Paired codes pick a fixed stride, stored in curStride, and send a
                // matching incline count over serial; for example, 12 or 13 sets stride 22 and
                // count 4. 28/29 and 32/33 step the stride through strideChange(1) or
                // strideChange(-1) and send its result.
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
                    }
                    // Runs for every code on an E1200, including codes that matched no case above.
                    resetStrideView();
                }
            }
        }

    }

    @Override
    public void errorEventPro(int errorValue) {
        // On a DC400 fold machine every value, 0 included, is forwarded. Otherwise 0 is ignored
        // and -2 is always forwarded. Level errors are forwarded only when they differ from the
        // last one kept in inclineError, and all other errors are forwarded every time. For
        // example, level error 5 arriving twice posts once, while 5 then 6 posts both.
        if (MachineManager.getInstance().isDC400Fold) {
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
        } else {
            if (errorValue == 0) return;
            else if (errorValue == -2)
                sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            else {
                if (ErrorProcManager.getInstance().isLevelError(errorValue)) {
                    if (errorValue != inclineError) {
                        inclineError = errorValue;
                        sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
                    }

                } else {
                    sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
                }
            }

        }
    }

    @Override
    public void callback() {
        // Shared tick for the pause, prepare and max-time timers; only the first of these flags
        // that is set gets handled on a tick.
        if (mRunningParam.isPausePage) {
            //暂停页面
            mMsgHandler.sendEmptyMessage(MSG_PAUSE_PAGE_OVER_TIME);
        } else if (mRunningParam.isPreparePage) {
            //开始运行之前的倒计时
            mRunningParam.countDown--;
            // countDown is decremented before posting, so a countDown of 3 posts 2 first. The
            // prepare timer's isContinue flag travels in obj for the -1 case.
            Message msg = new Message();
            msg.what = MEG_COUNT_DOWN;//倒计时Page
            msg.arg1 = mRunningParam.countDown;
            msg.obj = mPreparePageTimer.getIsContinue();
            mMsgHandler.sendMessage(msg);
        } else if (mRunningParam.isMaxProgramTimePage) {
            //超过设置的最大运动时间还没运动停止
            stopTimerToMaxProgramTimeEnd();
            // The max-time timer was stopped on the line above, so the finish message is posted
            // only once.
            mMsgHandler.sendEmptyMessage(MSG_MAX_PROGRAM_TIME_TIME);
        }
    }

    @Override
    public void paramRefreshProc() {
        // Refresh ticks reach the UI only while isRefreshPage is set.
        if (mRunningParam.isRefreshPage) {
            //refresh界面
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);
        }
    }

    @Override
    public void HrBeatProc() {
        // The heart display is skipped while paused, but Wahoo workout data is pushed on every
        // tick.
        if (!mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_HEART);//刷新心率
        }
        waHooWorkDataUpData();
    }

    /**
     * Overridden with an empty body, so speed change requests have no effect in this program.
     */
    @Override
    public synchronized void setSpeedValue(int isUp, float mSpeed, boolean onlyCurr) {
    }

    @Override
    public synchronized void setInclineValue(int isUp, float mIncline, boolean onlyCurr) {
        // With no stage (-1), or on warm-up or cool-down, the base behaviour applies. Otherwise
        // this edits levelArray: isUp 1 or -1 moves the current stage's level one step, kept
        // within minInclineSetting and maxInclineSetting, and 0 sets it to mIncline.
        if (mRunningParam.runStageNum == -1 || mRunningParam.isWarmUpPage || mRunningParam.isCoolDownPage) {
            super.setInclineValue(isUp, mIncline, onlyCurr);
            return;
        }

        //当前阶段在全部阶段中的位置
        int index = mRunningParam.runStageNum + (mRunningParam.round - 1) * 30;
        float value = RunningDataManager.getInstance().levelArray[index];

        //加减，更新设置值
        if (isUp == 1) {
            if (value < maxInclineSetting) {
                value = value + 1;
            }
        } else if (isUp == -1) {
            if (value > minInclineSetting) {
                value = value - 1;
            }
        } else if (isUp == 0) {
            value = mIncline;
        }

        Log.d(TAG, "-----------------111  " + index);


        //工作
        if (!onlyCurr) {
            // Each cycle is restTime/10 rest stages followed by workTime/10 work stages, and
            // workPosition is a stage's place in its cycle. For example, workTime 60 and restTime
            // 30 give a cycle of 9, with positions 0-2 rest and 3-8 work; index 13 gives position
            // 4, a work stage.
            int workPosition = index % ((RunningDataManager.getInstance().workTime / 10) + (RunningDataManager.getInstance().restTime / 10));
            Log.d(TAG, "-----------------112  " + workPosition);
            if (workPosition >= 0 && workPosition < (RunningDataManager.getInstance().restTime / 10)) {
                // Editing a rest stage: the current and every later rest stage up to totalStageNum
                // take the new value, but only when it is below workLevel. Otherwise no stage
                // changes.
                for (int i = index; i < RunningDataManager.getInstance().totalStageNum; i++) {
                    workPosition = i % ((RunningDataManager.getInstance().workTime / 10) + (RunningDataManager.getInstance().restTime / 10));
                    Log.d(TAG, "-----------------113  " + workPosition);
                    if (workPosition >= 0 && workPosition < (RunningDataManager.getInstance().restTime / 10)) {
                        if (value < RunningDataManager.getInstance().workLevel) {
                            Log.d(TAG, "-----------------114  " + workPosition);
                            RunningDataManager.getInstance().levelArray[i] = value;
                        }
                    }
                }
            } else {
                // Editing a work stage: the current and every later work stage up to totalStageNum
                // take the new value, with no workLevel check.
                for (int i = index; i < RunningDataManager.getInstance().totalStageNum; i++) {
                    workPosition = i % ((RunningDataManager.getInstance().workTime / 10) + (RunningDataManager.getInstance().restTime / 10));
                    if (workPosition >= (RunningDataManager.getInstance().restTime / 10)
                            && workPosition < ((RunningDataManager.getInstance().restTime + RunningDataManager.getInstance().workTime) / 10)) {
                        RunningDataManager.getInstance().levelArray[i] = value;
                    }
                }
            }
            // Recopies the current 30-stage page, so the chart and the current stage level reflect
            // the edit.
            System.arraycopy(RunningDataManager.getInstance().levelArray, (mRunningParam.round - 1) * 30,
                    mRunningParam.mInclineItemValueArray, 0, 30);
        }

        //设置当前档位（坡度图）
        setRunProgSpeedSlope(mRunningParam.runStageNum, 1);
    }

    @Override
    public void coolDownPageRefreshParam() {
        // Counts down once per refresh tick. For example, coolDownTimer 1 becomes 0 and the base
        // refresh runs; on the next tick it reaches -1, so the page closes, the timer is clamped
        // to 0 and the cool-down id is posted, whose handler clicks through to the summary.
        mRunningParam.coolDownTimer--;
        if (mRunningParam.coolDownTimer < 0) {
            mRunningParam.isCoolDownPage = false;
            mRunningParam.coolDownTimer = 0;
            mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
        } else {
            super.coolDownPageRefreshParam();
        }
    }

    private void init() {

        //inflate显示界面
        showWorkView = inflateRunningView(R.layout.activity_running_intervals_incline);
        if (showWorkView == null) {
            finish();
            return;
        }
        running_mode_layout.addView(showWorkView, 0);

        lineChartView = running_mode_layout.findViewById(R.id.min_chart_view);
        // The chart is set to incline drawing with clicks disabled. view_lap gets a click listener
        // but starts hidden.
        lineChartView.setClickAble(false);//不允许点击图表
        lineChartView.setDrawType(1);//坡度图
        min_chart_view_unit = (ImageView) running_mode_layout.findViewById(R.id.min_chart_view_unit);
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

    private void initParamData() {
        //参数相关
        mRunningParam = new IntervalsClassicRunningParam(mContext);
        mRunningParam.isWarmUpPage = true;
        mRunningParam.curWorkStatus = mRunningParam.isWork(0);
        txt_tip.setText("");
        mRunningParam.warmUpIncline = 1;
        MachineManager.getInstance().curLevel = (int) mRunningParam.warmUpIncline;
        // The chart shows the first page, levelArray[0..29].
        System.arraycopy(RunningDataManager.getInstance().levelArray, 0, mRunningParam.mInclineItemValueArray, 0, 30);
        lineChartView.setLevelList(mRunningParam.mInclineItemValueArray);
        lineChartView.postInvalidate();
        mRunningParam.isOpenProgramMaxTime = StorageParam.getIsOpenProgramMaxTime(mContext);
        // The stored program maximum is in seconds and is converted to milliseconds here.
        mRunningParam.programMaxTime = StorageParam.getProgramRunMaxTime(mContext) * 1000L;

        //运行页面数据初始化
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.warmUpTime * 1000));
        mRunningParam.isSetTime = true;
        // targetTime in seconds becomes runMaxTime in milliseconds; the remaining-time display
        // counts down from it.
        mRunningParam.runMaxTime = RunningDataManager.getInstance().targetTime * 1000f;
        // On E1000 and E1200 the speed field later shows the step count, so it starts at a plain 0
        // with no unit.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(0 + " ", "", runParamUnitTextSize));
        } else {
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(0) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(0) + " ", unit_kpm, runParamUnitTextSize));
            }
        }

        if (!isMetric) {
            txt_running_distance.setText(valueAndUnit("0.00" + " ", unit_m, runParamUnitTextSize));
        } else {
            txt_running_distance.setText(valueAndUnit("0.00" + " ", unit_km, runParamUnitTextSize));
        }
        txt_running_pulse.setText("0");
        txt_running_mets.setText("0.0");
        txt_running_calires.setText(valueAndUnit("0 ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("0");

        // A level error shows the error state in the incline field instead of the warm-up value of
        // 1.
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("1", unit_percentage, ctrlUnitTextSize));
        }

        mRunningParam.runStageNum = 0;
        // The step count at the start is kept as a baseline.
        mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;//运行开始步数

        //进入热身按钮显示界面
        txt_running_stop_start_skip.setText(getString(R.string.running_text_skip));
        txt_running_stop_start_skip.setVisibility(View.VISIBLE);
        btn_running_stop.setVisibility(View.GONE);
        btn_running_cool_down.setVisibility(View.GONE);
        img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar_2);
    }

    private void enterWarmUp() {
        // Switches the machine to STA_MOT with the warm-up speed and incline. Incline down is
        // disabled and up enabled because warm-up starts at level 1; a level error disables both.
        // Setting isChangeIncline and isChangeSpeed to -1 lets warmUpParamRefresh raise the speed
        // automatically.
        txt_running_status.setVisibility(View.VISIBLE);
        txt_running_status.setText(R.string.running_text_hint_9);
        img_running_media_in.setEnabled(true);
        txt_running_media_in.setEnabled(true);
        txt_running_stop_start_skip.setText(getString(R.string.running_text_skip));
        txt_running_stop_start_skip.setVisibility(View.VISIBLE);
        btn_running_cool_down.setVisibility(View.GONE);
        btn_running_stop.setVisibility(View.GONE);
        btn_quick_level_1.setVisibility(View.GONE);
        btn_quick_level_2.setVisibility(View.GONE);
        btn_quick_stride_length.setVisibility(View.GONE);
        img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar_cool_warm);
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
     * One warm-up tick: warmUpTime counts down in seconds. At 0 a long buzz warns; at -1 it is
     * clamped to 0 and endWarmUp runs. Otherwise calories, distance and elevation accumulate and
     * every display refreshes. Warm-up distance also counts toward alreadyRunDistance and the lap
     * count.
     */
    private void warmUpParamRefresh() {

        checkWiFiBleState();
        mRunningParam.warmUpTime--;
        // isInOneSecondHint becomes true in endWarmUp, so after a manual skip this warning no
        // longer rings.
        if (mRunningParam.warmUpTime == 0 && !mRunningParam.isInOneSecondHint) {
            Support.buzzerRingLong(1000);
        }

        //结束热身，进入运动
        if (mRunningParam.warmUpTime == -1) {
            mRunningParam.warmUpTime = 0;
            Support.buzzerRingLong(1000);
            endWarmUp();
        } else {
            txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.warmUpTime * 1000));

            // Each remaining time that is a multiple of 60 (for example 120, 60 and 0) raises
            // warmUpSpeed by 1.6, as long as the speed has not been changed by hand.
            if (mRunningParam.warmUpTime % 60 == 0 && mRunningParam.isChangeSpeed == -1) {
                mRunningParam.warmUpSpeed = mRunningParam.warmUpSpeed + 1.6f;
            }

            // Speed is derived from the current rpm rather than from warmUpSpeed, so distance
            // follows actual pedalling.
            float currentSpeed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
            float currentLevel = mRunningParam.warmUpIncline;
            float mUserWeight = RunningDataManager.getInstance().weight;
            float perSecondCalories = FormulaUtil.getRunCaloriesPerSecond(mUserWeight, MachineManager.getInstance().curRpm, currentLevel);
            mRunningParam.alreadyRunCalories = mRunningParam.alreadyRunCalories + perSecondCalories;
            mRunningParam.mShowRunCalories = mRunningParam.mShowRunCalories + perSecondCalories;
            float caloriesStr = UnitUtil.getFloatBy1f(mRunningParam.mShowRunCalories);


            //每秒距离（1秒 = 1/3600小时）
            float distancePerSecond = FormulaUtil.getRunDistances(currentSpeed, 0.00027777778f);
            mRunningParam.alreadyRunDistance = mRunningParam.alreadyRunDistance + distancePerSecond;
            mRunningParam.mShowRunDistance = mRunningParam.mShowRunDistance + distancePerSecond;
            float showDistance = mRunningParam.mShowRunDistance;
            float preDistance = 0.4F;
            if (isMetric) {
                preDistance = UnitUtil.getFloatBy1f(0.4F);
            } else {
                preDistance = UnitUtil.getKmToMile(0.4F);
            }
            // Laps are floor(distance / 0.4 km); imperial units compare miles against 0.4 km
            // converted to miles. For example, 1.0 km gives floor(2.5) = 2 laps.
            txt_running_loop.setText((int) Math.floor((isMetric ? mRunningParam.alreadyRunDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance)) / preDistance) + getString(R.string.running_text_laps));
            img_running_loop.setImageResource(((IntervalsClassicRunningParam) mRunningParam).getDistance(isMetric));

            //存储跑步数据
            StorageParam.addRunTotalDis(mContext, distancePerSecond);
            StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + distancePerSecond);
            checkStepsState();

            if (!isMetric) {
                String preStr = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(showDistance)), 2);
                txt_running_distance.setText(valueAndUnit(preStr + " ", unit_m, runParamUnitTextSize));
            } else {
                String preStr = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showDistance), 2);
                txt_running_distance.setText(valueAndUnit(preStr + " ", unit_km, runParamUnitTextSize));
            }

            if (ErrorProcManager.getInstance().isLevelError()) {
                setInclineError();
            } else {
                txt_running_incline.setText(valueAndUnit("" + (int) currentLevel, unit_percentage, ctrlUnitTextSize));
                MachineManager.getInstance().curIncline = mRunningParam.warmUpIncline;
            }

            MachineManager.getInstance().curSpeed = mRunningParam.warmUpSpeed;

            // Distance in km is multiplied by 1000 to give metres for the elevation gain at the
            // current level.
            float mPerSecondElevationGain = FormulaUtil.getElevationGain(distancePerSecond * 1000, currentLevel);
            mRunningParam.mShowRunElevationGain = mRunningParam.mShowRunElevationGain + mPerSecondElevationGain;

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
            // E1000 and E1200 display twice the rpm value.
            if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                    MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
                txt_running_rpm.setText(MachineManager.getInstance().curRpm * 2 + "");
            } else {
                txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
            }

            refreshPaceTimeString(currentSpeed, currentLevel);

            //心跳，mets，热量，瓦特，其他的数据显示
            float mets = FormulaUtil.getMETs(mUserWeight, MachineManager.getInstance().curRpm, currentLevel);
            mRunningParam.mShowRunMets = mets;

            txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
            txt_running_mets.setText(UnitUtil.getFloatBy1f(mets) + "");
            txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(caloriesStr) + " ", unit_kCal, runParamUnitTextSize));
            txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline) + "");
        }
    }

    private void endWarmUp() {
        // The isInOneSecondHint guard makes this run once. It switches to the running controls,
        // with E1200 getting level 2 and stride buttons and other devices level 1. It stops the
        // refresh and heart timers and posts MSG_END_WARM_UP_PAGE after 1000 ms, giving a
        // one-second gap before refresh ticks restart through the MEG_COUNT_DOWN -1 path.
        if (mRunningParam.isInOneSecondHint) return;
        txt_running_status.setVisibility(View.GONE);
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
        txt_running_countdown.setVisibility(View.VISIBLE);
        txt_running_countdown.setText(R.string.running_countDown_test_begin);
        running_warm_up_page.setVisibility(View.GONE);
        mRunningParam.isChangeIncline = -1;
        mRunningParam.isChangeSpeed = -1;

        stopTimerToRefreshParam();
        stopTimerToHrBeat();
        mMsgHandler.sendEmptyMessageDelayed(MSG_END_WARM_UP_PAGE, 1000);
        txt_tip.setText(R.string.running_text_hint_0);
        txt_running_time_down.setVisibility(View.VISIBLE);
    }

    public void initRunParamAndStartRun(boolean isContinue) {
        // A fresh start records time-0 speed, incline and heart samples and draws the current
        // stage, while a resume skips this. Both paths set STA_MOT unless isRelease, then push the
        // current stage's incline and speed to MachineManager.
        if (!isContinue) {
            RunningDataManager.getInstance().addSpeedData(mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum], 0);
            RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum], 0);
            RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, 0);
            setRunProgSpeedSlope(mRunningParam.runStageNum, 1);
        }

        if (!mRunningParam.isRelease) {
            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
        }
        MachineManager.getInstance().curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        MachineManager.getInstance().curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];
    }

    @Override
    public void reSettingParamShow() {
        // Repaints the running screen from mRunningParam without adding to any totals. Negative
        // totals are clamped to 0 for display only.
        if (RunningDataManager.getInstance().mediaType != -1) {
            img_running_media_back.setVisibility(View.VISIBLE);
        } else {
            img_running_media_back.setVisibility(View.GONE);
        }
        float currentSpeed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float currentLevel = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        float mShowRunDistance = mRunningParam.mShowRunDistance;
        float mShowRunCalories = mRunningParam.mShowRunCalories;

        if (mShowRunCalories < 0f) {
            mShowRunCalories = 0f;
        }
        float caloriesStr = UnitUtil.getFloatBy1f(mShowRunCalories);
        if (mShowRunDistance < 0f) {
            mShowRunDistance = 0f;
        }

        float mShowTimeDown = mRunningParam.mShowRunTime;
        // Remaining time is runMaxTime minus alreadyRunTime, floored at 0. For example, 1,800,000
        // ms max with 600,000 ms run shows 1,200,000 ms.
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                mShowTimeDown = 0f;
            } else {
                mShowTimeDown = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
            }
        }


        // Values of 35,999,000 ms (9:59:59) or more wrap by modulo; for example, 36,000,000 shows
        // as 1,000 ms.
        if (mShowTimeDown >= 35999000f) {
            mShowTimeDown %= 35999000f;
        }
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(mShowTimeDown));
        }

        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) currentLevel, unit_percentage, ctrlUnitTextSize));
        }
        btn_running_fan.setImageResource(CTConstant.FanImgs[MachineManager.getInstance().fanStatus]);

        //最初运动时，不更新UI
        if (mRunningParam.alreadyRunTime == 0){
            if (mRunningParam.isSetTime) {
                txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(0) + "");
                txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.runMaxTime) + "");
            }
            return;
        }
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(caloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline) + "");
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");

        if (!isMetric) {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(mShowRunDistance))), 2) + " ", unit_m, runParamUnitTextSize));
        } else {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(mShowRunDistance), 2) + " ", unit_km, runParamUnitTextSize));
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

        // Pace and METs are recomputed only when the machine is not in STA_NOR.
        if (MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal()) {
            refreshPaceTimeString(currentSpeed, currentLevel);
            float mUserWeight = RunningDataManager.getInstance().weight;
            float mets = FormulaUtil.getMETs(mUserWeight, MachineManager.getInstance().curRpm, currentLevel);
            txt_running_mets.setText(UnitUtil.getFloatBy1f(mets) + "");
        }

        //lap
        float preDistance = 0.4F;
        if (isMetric) {
            preDistance = UnitUtil.getFloatBy1f(0.4F);
        } else {
            preDistance = UnitUtil.getKmToMile(0.4F);
        }
        txt_running_loop.setText((int) Math.floor((isMetric ? mRunningParam.alreadyRunDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance)) / preDistance) + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((IntervalsClassicRunningParam) mRunningParam).getDistance(isMetric));


        //判断当前所处阶段
        mRunningParam.curWorkStatus = mRunningParam.isWork(mRunningParam.runStageNum);
        // Restores the work/rest hint for the current stage; stage 0 keeps whatever tip is shown.
        if (mRunningParam.runStageNum > 0) {
            int index = mRunningParam.runStageNum + (mRunningParam.round - 1) * 30;
            int workPosition = index % ((RunningDataManager.getInstance().workTime / 10) + (RunningDataManager.getInstance().restTime / 10));
            if (workPosition >= 0 && workPosition < (RunningDataManager.getInstance().restTime / 10)) {
                txt_tip.setText(R.string.running_text_hint_7);
            } else {
                txt_tip.setText(R.string.running_text_hint_6);
            }
        }
    }

    /**
     * One running tick, in a fixed order. A failed step check pauses and skips everything else.
     * Then the stage state is updated, the no-rpm pause is checked, time displays update, and the
     * end checks run. After that the round, phase and hint are handled, and finally the per-tick
     * totals, displays and stored samples.
     */
    public synchronized void runParamRefresh() {
        checkWiFiBleState();
        if (!checkStepsState()) {
            enterPausePage();
            return;
        }

        // The stage state must be current before the end checks and the runStageNum lookups below.
        mRunningParam.getRunStageNum();

        /************心率极速************/
        if (mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {
            stopTimerToRefreshParam();
            enterPausePage();
            mRunningParam.HRC_RUN_STATUS = 0;
        }
        float mShowTimeDown = mRunningParam.mShowRunTime;
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                mShowTimeDown = 0f;
            } else {
                mShowTimeDown = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
            }
        }

        if (mShowTimeDown >= 35999000f) {
            mShowTimeDown %= 35999000f;
        }
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(mShowTimeDown));
        }

        // Shows the near-end hint and rings twice for 200 ms.
        if (mRunningParam.isRunEndBeforeTwoSecond()) {
            txt_tip.setText(R.string.running_text_hint_32);
            Support.buzzerRingMoreTime(200, 2);
        }

        // isRunEnd() returning -1 means the run continues. Otherwise the isRunEnd field picks the
        // branch: 1 with the max-time option on opens the force-finish page, and 0 enters
        // cool-down unless already there. Either way the tick returns, so no totals accrue.
        if (mRunningParam.isRunEnd() != -1) {
            if (mRunningParam.isOpenProgramMaxTime && mRunningParam.isRunEnd == 1 && !mRunningParam.isMaxProgramTimePage) {//超过了最大运动时间
                Support.MusicPause(mContext);
                enterForceFinishPage();
            } else if (!mRunningParam.isCoolDownPage && mRunningParam.isRunEnd == 0 && !mRunningParam.isMaxProgramTimePage) {

                Support.MusicPause(mContext);
                //进入冷却模式
                Support.buzzerRingLong(1000);
                enterCoolDownPage();
            }
            return;
        }

        if (mRunningParam.isShowInclineAndSpeedIcon()) {
            //判断当前所处阶段,获取当前Level数据
            int index;
            // runStageNum back at 0 after the first pass means a new page of 30 stages. round
            // increases and that page is copied; for example, round 1 becoming 2 copies
            // levelArray[30..59].
            if (mRunningParam.runStageNum == 0 && !mRunningParam.isFirst) {
                mRunningParam.round++;
                System.arraycopy(RunningDataManager.getInstance().levelArray, (mRunningParam.round - 1) * 30, mRunningParam.mInclineItemValueArray, 0, 30);
            }

            // Crossing between work and rest rings once and flips curWorkStatus to match.
            if (mRunningParam.isWork(mRunningParam.runStageNum) != mRunningParam.curWorkStatus) {
                Support.buzzerRingOnce();
                mRunningParam.curWorkStatus = !mRunningParam.curWorkStatus;
            }

            if (mRunningParam.runStageNum > 0) {
                index = mRunningParam.runStageNum + (mRunningParam.round - 1) * 30;
                int workPosition = index % ((RunningDataManager.getInstance().workTime / 10) + (RunningDataManager.getInstance().restTime / 10));
                // While the overall index is still in the first rest block (below 3 when restTime
                // is 30), the opening hint is shown; after that the hint follows the phase.
                if (index < RunningDataManager.getInstance().restTime / 10) {
                    txt_tip.setText(R.string.running_text_hint_0);
                } else {
                    if (workPosition >= 0 && workPosition < (RunningDataManager.getInstance().restTime / 10)) {
                        txt_tip.setText(R.string.running_text_hint_7);
                    } else {
                        txt_tip.setText(R.string.running_text_hint_6);
                    }
                }
            }

            //设置当前档位
            setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
        }

        float currentSpeed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float currentLevel = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        float mUserWeight = RunningDataManager.getInstance().weight;

        //卡路里
        float perSecondCalories = FormulaUtil.getRunCaloriesPerSecond(mUserWeight, MachineManager.getInstance().curRpm, currentLevel);
        // Calories, watts and stride are summed every tick. Steps are a snapshot of the machine
        // counter, not a sum.
        mRunningParam.alreadyRunCalories = mRunningParam.alreadyRunCalories + perSecondCalories;
        mRunningParam.mShowRunCalories = mRunningParam.mShowRunCalories + perSecondCalories;

        //瓦特
        mRunningParam.alreadyRunWatt = mRunningParam.alreadyRunWatt + FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline);

        //步数
        mRunningParam.alreadyRunSteps = MachineManager.getInstance().curSteps;

        //步幅
        mRunningParam.alreadyRunStride = mRunningParam.alreadyRunStride + MachineManager.getInstance().curStride;

        float mShowRunCalories = mRunningParam.mShowRunCalories;
        // Displayed calories wrap above 9999 by modulo (for example 10,005 shows as 6), while
        // alreadyRunCalories keeps the full total.
        if (mShowRunCalories > 9999) {
            mShowRunCalories = UnitUtil.getFloatBy4f(mShowRunCalories % 9999f);
        }
        float caloriesStr = UnitUtil.getFloatBy1f(mShowRunCalories);

        //每秒距离（1秒 = 1/3600小时）
        float distancePerSecond = FormulaUtil.getRunDistances(currentSpeed, 0.00027777778f);
        mRunningParam.alreadyRunDistance = mRunningParam.alreadyRunDistance + distancePerSecond;
        mRunningParam.mShowRunDistance = mRunningParam.mShowRunDistance + distancePerSecond;
        float showDistance = mRunningParam.mShowRunDistance;
        // Displayed distance wraps at 999.99 the same way; alreadyRunDistance, which drives laps,
        // is not wrapped.
        if (showDistance >= 999.99f) {
            showDistance = UnitUtil.getFloatBy1f(showDistance % 999.99f);
        }

        float preDistance = 0.4F;
        if (isMetric) {
            preDistance = UnitUtil.getFloatBy1f(0.4F);
        } else {
            preDistance = UnitUtil.getKmToMile(0.4F);
        }
        txt_running_loop.setText((int) Math.floor((isMetric ? mRunningParam.alreadyRunDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance)) / preDistance) + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((IntervalsClassicRunningParam) mRunningParam).getDistance(isMetric));

        //存储跑步数据
        StorageParam.setRunTotalTime(mContext, StorageParam.getRunTotalTime(mContext) + 1);
        StorageParam.addRunTotalDis(mContext, distancePerSecond);
        StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + distancePerSecond);

        //记录每秒钟坡度总和，用于平均坡度
        mRunningParam.alreadyRunIncline = mRunningParam.alreadyRunIncline + currentLevel;
        if (!isMetric) {
            String preStr = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(showDistance)), 2);
            txt_running_distance.setText(valueAndUnit(preStr + " ", unit_m, runParamUnitTextSize));
        } else {
            String preStr = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showDistance), 2);
            txt_running_distance.setText(valueAndUnit(preStr + " ", unit_km, runParamUnitTextSize));
        }

        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) currentLevel, unit_percentage, ctrlUnitTextSize));
        }

        // Elevation gain uses this tick's distance in metres and the stage level, and adds to both
        // the running and the displayed totals.
        float mPerSecondElevationGain = FormulaUtil.getElevationGain(distancePerSecond * 1000, currentLevel);
        mRunningParam.alreadyRunElevationGain = mRunningParam.alreadyRunElevationGain + mPerSecondElevationGain;
        mRunningParam.mShowRunElevationGain = mRunningParam.mShowRunElevationGain + mPerSecondElevationGain;

        float mShowRunElevationGain = mRunningParam.mShowRunElevationGain;
        if (mShowRunElevationGain >= 9999f) {
            mShowRunElevationGain = UnitUtil.getFloatToIntUp(mShowRunElevationGain % 9999f);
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
        refreshPaceTimeString(currentSpeed, currentLevel);

        //心跳，mets，热量，瓦特，其他的数据显示
        float mets = FormulaUtil.getMETs(mUserWeight, MachineManager.getInstance().curRpm, currentLevel);
        // METs are summed for an average, while the display shows this tick's value.
        mRunningParam.alreadyRunMets = mRunningParam.alreadyRunMets + mets;
        mRunningParam.mShowRunMets = mets;

        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
        txt_running_mets.setText(UnitUtil.getFloatBy1f(mets) + "");
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(caloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline) + "");

        //插入跑步数据到数据库
        if (mRunningParam.alreadyRunTime >= 2 * 60 * 60 * 1000 && mRunningParam.isAccOneMin()) {//运行大于等于2个小时
            saveRunningData(currentSpeed, currentLevel, mets);
        } else if (mRunningParam.alreadyRunTime > 0.5 * 60 * 60 * 1000 && mRunningParam.isAccHalfMin()
                && mRunningParam.alreadyRunTime <= 2 * 60 * 60 * 1000) {//运行大于30min，小于等于2个小时
            saveRunningData(currentSpeed, currentLevel, mets);
        } else {
            saveRunningData(currentSpeed, currentLevel, mets);
        }
    }

    /**
     * Wraps the value in a one-element int array because the MSG_PRO_ERROR_CMD case casts obj to
     * int[] before calling checkErrorType.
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
