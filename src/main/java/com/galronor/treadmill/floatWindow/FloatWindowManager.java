/*
 * Carries the run while the running screen is hidden behind a media app. runningActivityStartMedia
 * stores the caller's RunningParam and builds the overlays, and a main-looper Handler posts a
 * one-second tick that routes to the cool-down, warm-up or program refresh. Each tick reads the
 * MachineManager singleton (rpm, incline, steps, status), adds that second to the RunningParam
 * counters, chart lists and stored totals, and leaves phase ends to the control bar, which calls
 * back into the start, warm-up-end and cool-down methods here. runningActivityStartMedia must run
 * first, because those methods use mRunningParam and the control bar directly.
 */
package com.galronor.treadmill.floatWindow;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.SelfAudioManager;
import com.galronor.treadmill.runningActivity.RunningParam;
import com.galronor.treadmill.runningActivity.fitnessTests.FitnessTestHrcsRunningParam;
import com.galronor.treadmill.util.FormulaUtil;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.widget.calc.CalCABFloatWindow;

/**
 * Owns the overlays of media mode (control bar, back button, CAB button and keypad) and of the
 * Android settings screen. While the running screen is behind a media app it carries the run on:
 * one tick a second advances the RunningParam through warm-up, program and cool-down.
 */
public class FloatWindowManager {
    /**
     * Single shared instance, created by the first getInstance call.
     */
    private static FloatWindowManager instance;

    // 悬浮窗都要强转为Activity
    private Context mContext;

    public long startTime;
    public float minSpeedSetting;
    public float maxInclineSetting;
    public float minInclineSetting;
    /**
     * Set once runningActivityStartMedia has created every overlay, and cleared again by
     * stopFloatWindow.
     */
    public boolean isStartFloatFinish = false;
    // CAB按钮, RunCtrlFloatWindow 用它弹出遥控键盘
    public CabFloatWindow mBackFloatWindow;

    private RunCtrlFloatWindow mRunCtrlFloatWindow;
    private MediaBackFloatWindow mMediaBackFloatWindow;
    private CalCABFloatWindow mCalCABFloatWindow;
    private RunStatusFloatWindow mRunStatusFloatWindow;
    private RunTipFloatWindow mRunTipFloatWindow;
    private HeightGoalReachedFloatWindow mHeightGoalReachedFloatWindow;
    private OtherBackFloatWindow mOtherBackFloatWindow;

    /**
     * The object handed in by runningActivityStartMedia, so the counters advanced here are seen by
     * every holder of that reference; it is kept after stopFloatWindow.
     */
    private RunningParam mRunningParam;
    // 控制栏是否常显
    private boolean isShowCtrl = true;
    // 当前提示窗显示的字符串, 0 为隐藏
    private int mTipResId = 0;

    /**
     * Message codes on mHandler; the delays below are in milliseconds.
     */
    private static final int MSG_REFRESH_PARAM = 1002;
    private static final int MSG_HIDE_GOAL_POP = 1003;
    private static final int MSG_HIDE_VOLUME = 1004;
    private static final int REFRESH_PERIOD = 1000;
    private static final int GOAL_POP_TIME = 3000;
    private static final int VOLUME_SHOW_TIME = 2000;

    private FloatWindowManager(Context context) {
        mContext = context;
    }

    /**
     * Keeps the latest Activity it is given, because every overlay casts the context to Activity.
     */
    public static synchronized FloatWindowManager getInstance(Context context) {
        // The first call stores any context; later calls replace it only with an Activity, so a
        // call from a service or the application context keeps the last Activity in place.
        if (instance == null) {
            instance = new FloatWindowManager(context);
        } else if (context instanceof Activity) {
            instance.mContext = context;
        }
        return instance;
    }

    /**
     * Bound to the main looper, so ticks and overlay changes run on the UI thread whichever thread
     * posts them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_PARAM:
                    // The next tick is queued before this one runs, so a stopRefreshRunningParam
                    // inside refreshRunningParam removes it. If it were queued afterwards, it
                    // would survive the stop and keep the run counting.
                    sendEmptyMessageDelayed(MSG_REFRESH_PARAM, REFRESH_PERIOD);
                    refreshRunningParam();
                    break;
                case MSG_HIDE_GOAL_POP:
                    if (mHeightGoalReachedFloatWindow != null) {
                        mHeightGoalReachedFloatWindow.stopFloat();
                        // Cleared so the next showGoalReached builds a new pop.
                        mHeightGoalReachedFloatWindow = null;
                    }
                    break;
                case MSG_HIDE_VOLUME:
                    if (mRunTipFloatWindow != null) {
                        mRunTipFloatWindow.hideFloatWindow();
                    }
                    // Reset so the next showTip is applied, even for the tip that was shown before
                    // the volume.
                    mTipResId = 0;
                    break;
                default:
                    break;
            }
        }
    };

    /** Removes every overlay (home screen). */
    public void killFloatWindow() {
        // The OtherBackFloatWindow is outside stopFloatWindow, so it is stopped separately here.
        stopFloatWindow();
        stopOtherBackFloatWindow();
    }

    /**
     * Bikes have no speed control, so only the level ceiling is kept; RunCtrlFloatWindow refines
     * the limits again in startFloat.
     */
    public void setFloatWinSpeedAndIncline(float maxSpeed, float maxIncline) {
        maxInclineSetting = maxIncline;
    }

    /**
     * Hands the run to the overlays. A run that is already going (STA_MOT or cool-down) keeps
     * counting at once; otherwise the bar's start button starts it.
     */
    public void runningActivityStartMedia(RunningParam runningParam) {
        // Clears the overlays and tick of an earlier call, so calling again does not stack
        // windows.
        stopFloatWindow();
        mRunningParam = runningParam;
        isShowCtrl = true;

        mRunCtrlFloatWindow = new RunCtrlFloatWindow(mContext);
        mRunCtrlFloatWindow.startFloat(runningParam, this);

        mMediaBackFloatWindow = new MediaBackFloatWindow(mContext);
        mMediaBackFloatWindow.startFloat(this);

        // The keypad and CAB button exist only in MEDIA_CAB mode; the other methods check them for
        // null.
        if (RunningDataManager.getInstance().mediaType == CTConstant.MediaItem.MEDIA_CAB.ordinal()) {
            mCalCABFloatWindow = new CalCABFloatWindow(mContext);
            mCalCABFloatWindow.startFloat(this);
            mBackFloatWindow = new CabFloatWindow(mContext);
            mBackFloatWindow.startFloat(this);
        }

        mRunStatusFloatWindow = new RunStatusFloatWindow(mContext);
        mRunStatusFloatWindow.startFloat(this);
        mRunTipFloatWindow = new RunTipFloatWindow(mContext);
        mRunTipFloatWindow.startFloat(this);

        isStartFloatFinish = true;

        int status = MachineManager.getInstance().sysRunStatus;
        if (status == SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal()
                || status == SerialCommand.SYSRUNSTATUS.STA_COOL_DOWN.ordinal()) {
            startRefresh();
        }
    }

    /** The running screen came back by itself: close the overlays there. */
    public void quitBackHomeOrRunningSurface() {
        // Without a control bar there is nothing to close, so only the media-mode flag is cleared.
        if (mRunCtrlFloatWindow != null) {
            mRunCtrlFloatWindow.quitBackHomeOrRunningSurface();
        } else {
            RunningDataManager.getInstance().isMediaMode = false;
        }
    }

    public void backHomeOrRunningSurface() {
        if (mRunCtrlFloatWindow != null) {
            mRunCtrlFloatWindow.backHomeOrRunningSurface();
        }
    }

    /** Closes all media overlays and stops carrying the run. */
    public void stopFloatWindow() {
        // Stops the tick first, then drops every pending message, including the goal-pop and
        // volume timers, because their windows are stopped directly below.
        stopRefreshRunningParam();
        mHandler.removeCallbacksAndMessages(null);
        isStartFloatFinish = false;
        if (mRunCtrlFloatWindow != null) {
            mRunCtrlFloatWindow.stopFloat();
            mRunCtrlFloatWindow = null;
        }
        if (mMediaBackFloatWindow != null) {
            mMediaBackFloatWindow.stopFloat();
            mMediaBackFloatWindow = null;
        }
        if (mBackFloatWindow != null) {
            mBackFloatWindow.stopFloat();
            mBackFloatWindow = null;
        }
        if (mCalCABFloatWindow != null) {
            mCalCABFloatWindow.stopFloat();
            mCalCABFloatWindow = null;
        }
        if (mRunStatusFloatWindow != null) {
            mRunStatusFloatWindow.stopFloat();
            mRunStatusFloatWindow = null;
        }
        if (mRunTipFloatWindow != null) {
            mRunTipFloatWindow.stopFloat();
            mRunTipFloatWindow = null;
        }
        if (mHeightGoalReachedFloatWindow != null) {
            mHeightGoalReachedFloatWindow.stopFloat();
            mHeightGoalReachedFloatWindow = null;
        }
        // Cleared so the first tip of the next run is not skipped as unchanged.
        mTipResId = 0;
    }

    public void startOtherBackFloatWindow() {
        // Independent of the media overlays: stopFloatWindow leaves it up, and only
        // stopOtherBackFloatWindow or killFloatWindow removes it.
        mOtherBackFloatWindow = new OtherBackFloatWindow(mContext);
        mOtherBackFloatWindow.startFloat(this);
    }

    public void stopOtherBackFloatWindow() {
        if (mOtherBackFloatWindow != null) {
            mOtherBackFloatWindow.stopFloat();
            mOtherBackFloatWindow = null;
        }
    }

    /** Shows the volume that the CAB keypad just changed, for two seconds. */
    public void setVolumeView() {
        if (mRunTipFloatWindow == null) {
            return;
        }
        mRunTipFloatWindow.setText(SelfAudioManager.getInstance(null).getCurrentPro(100) + "%");
        // Restarting the timer keeps the volume shown for two seconds after the last change; while
        // this message is pending, showTip changes nothing.
        mHandler.removeMessages(MSG_HIDE_VOLUME);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_VOLUME, VOLUME_SHOW_TIME);
    }

    // CabFloatWindow.mIsShow 由这里维护
    public void hideCalCabFloatWindow() {
        if (mCalCABFloatWindow != null) {
            mCalCABFloatWindow.hideFloatWindow();
            // This pair of methods keeps mIsShow on the keypad and on the CAB button in step.
            mCalCABFloatWindow.mIsShow = false;
        }
        if (mBackFloatWindow != null) {
            mBackFloatWindow.mIsShow = false;
        }
    }

    public void showCalCabWindow() {
        if (mCalCABFloatWindow != null) {
            mCalCABFloatWindow.showFloatWindow();
            mCalCABFloatWindow.mIsShow = true;
        }
        if (mBackFloatWindow != null) {
            mBackFloatWindow.mIsShow = true;
        }
    }

    public void setSpeedAndInclineEnable(boolean enableSpeed, boolean enableIncline) {
        if (mRunCtrlFloatWindow != null) {
            mRunCtrlFloatWindow.setInclineUpEnable(enableIncline);
            mRunCtrlFloatWindow.setInclineDownEnable(enableIncline);
        }
    }

    /**
     * Start or continue from the bar's start button. A fresh start records the first chart point,
     * as the running screen does when its countdown ends.
     */
    public void startRefreshRunningParam(boolean isContinueRun) {
        // A fresh program start records a time-0 point for speed, incline and heart rate. A
        // negative runStageNum is clamped, so -1 reads stage 0. Warm-up starts skip this point.
        if (!isContinueRun && !mRunningParam.isWarmUpPage) {
            int stage = Math.max(mRunningParam.runStageNum, 0);
            RunningDataManager.getInstance().addSpeedData(mRunningParam.mSpeedItemValueArray[stage], 0);
            RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[stage], 0);
            RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, 0);
        }
        startRefreshRunningParamNoGo(isContinueRun);
    }

    /** Continue after a pause without a new start point. */
    public void startRefreshRunningParamNoGo(boolean isContinueRun) {
        MachineManager mm = MachineManager.getInstance();
        // 热身未开始, 等开始键
        if (mRunningParam.isWarmUpPage && mm.sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal()) {
            return;
        }
        // In the program phase this marks the motor as running unless isRelease is set, applies
        // the current stage to the bar and copies the incline into curLevel truncated, so 5.7
        // becomes 5. Warm-up and cool-down only start the tick.
        if (!mRunningParam.isWarmUpPage && !mRunningParam.isCoolDownPage) {
            if (!mRunningParam.isRelease) {
                mm.sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
            }
            mRunCtrlFloatWindow.setRunProgSpeedSlope(mRunningParam.runStageNum);
            mm.curLevel = (int) mm.curIncline;
        }
        startRefresh();
    }

    public void stopRefreshRunningParam() {
        // Removes only the tick; goal-pop and volume timers keep running. Step counting stops and
        // the status overlay is hidden.
        mHandler.removeMessages(MSG_REFRESH_PARAM);
        MachineManager.getInstance().startCountSteps = false;
        if (mRunStatusFloatWindow != null) {
            mRunStatusFloatWindow.hideFloatWindow();
        }
    }

    /** Warm-up is over (time up or skipped): the program starts from its first stage. */
    public void endWarmupStartRefreshParam() {
        // Records the time-0 chart point only if the control bar has already cleared isWarmUpPage.
        startRefreshRunningParam(false);
    }

    /** The bar entered cool-down (its button or the program end). */
    public void enterParamCoolDown() {
        // Set before the tick restarts, so the very next tick goes to coolDownRefresh; any program
        // tip is hidden.
        mRunningParam.isCoolDownPage = true;
        showTip(0);
        startRefresh();
    }

    public void showParamFloatWindow() {
        if (mRunCtrlFloatWindow != null) {
            mRunCtrlFloatWindow.showFloatWindow();
        }
        // isShowCtrl follows the bar, and the CAB button moves with it, either above the bar or to
        // its hidden position.
        isShowCtrl = true;
        showPosToCtrlTop();
    }

    public void hideFloatWindow() {
        if (mRunCtrlFloatWindow != null) {
            mRunCtrlFloatWindow.hideFloatWindow();
        }
        isShowCtrl = false;
        if (mBackFloatWindow != null) {
            mBackFloatWindow.moveToHideDefaultXY();
        }
    }

    public boolean isShowFloatWindow() {
        return isShowCtrl;
    }

    /** Puts the CAB button just above the control bar. */
    public void showPosToCtrlTop() {
        if (mBackFloatWindow != null) {
            mBackFloatWindow.moveToDefaultXY();
        }
    }

    private void startRefresh() {
        // Removing before sending keeps a single tick queued however often this is called; two
        // queued ticks would count two seconds per second.
        MachineManager.getInstance().startCountSteps = true;
        mHandler.removeMessages(MSG_REFRESH_PARAM);
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_PARAM, REFRESH_PERIOD);
    }

    /**
     * One second of the run, as the running screen's own refresh does it. Ends of phases are left
     * to the control bar, which then calls back here.
     */
    private void refreshRunningParam() {
        // If the overlays are torn down or no run was handed in, the tick ends itself.
        if (mRunCtrlFloatWindow == null || mRunningParam == null) {
            stopRefreshRunningParam();
            return;
        }
        // Cool-down is handled before the pedalling check below.
        if (mRunningParam.isCoolDownPage) {
            coolDownRefresh();
            return;
        }
        // 没有踩踏之前不计数
        if (MachineManager.getInstance().curRpm != 0) {
            // startInRpm latches on the first tick with nonzero rpm and is not cleared in this
            // class; until then the status overlay is shown and nothing is counted.
            mRunningParam.startInRpm = true;
        }
        if (!mRunningParam.startInRpm) {
            mRunStatusFloatWindow.showFloatWindow();
            return;
        }
        mRunStatusFloatWindow.hideFloatWindow();
        if (mRunningParam.isWarmUpPage) {
            warmUpRefresh();
        } else {
            runRefresh();
        }
    }

    private void warmUpRefresh() {
        RunningParam p = mRunningParam;
        // Example with warmUpTime 2: the first tick leaves 1; the second leaves 0 and gives a long
        // beep unless isInOneSecondHint is set; the third reaches -1, which is reset to 0, beeps
        // again, stops the tick and ends the warm-up. The tick at 0 is still counted.
        p.warmUpTime--;
        if (p.warmUpTime == 0 && !p.isInOneSecondHint) {
            Support.buzzerRingLong(1000);
        }
        if (p.warmUpTime == -1) {
            p.warmUpTime = 0;
            Support.buzzerRingLong(1000);
            stopRefreshRunningParam();
            mRunCtrlFloatWindow.endWarmUp();
            return;
        }
        // checkRpmZero may mark NO_RPM_STATUS. The status is cleared before the bar shows its
        // pause page, so the next tick does not pause again, and this second is not counted.
        p.checkRpmZero();
        if (p.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {
            p.HRC_RUN_STATUS = 0;
            mRunCtrlFloatWindow.enterPausePage();
            return;
        }
        addSecond(p.warmUpIncline);
        // The fixed warm-up incline serves both for the calories and for the shown incline.
        MachineManager.getInstance().curIncline = p.warmUpIncline;
    }

    private void coolDownRefresh() {
        RunningParam p = mRunningParam;
        // Same scheme as warm-up: with coolDownTimer at 1, one more second is counted at 0, and
        // the next tick reaches -1 and ends cool-down, clearing isCoolDownPage and letting the bar
        // finish the run.
        p.coolDownTimer--;
        if (p.coolDownTimer < 0) {
            p.coolDownTimer = 0;
            p.isCoolDownPage = false;
            stopRefreshRunningParam();
            // 冷身结束, 回到运动界面出总结
            mRunCtrlFloatWindow.finishCtrlCoolDown(true);
            return;
        }
        p.checkRpmZero();
        if (p.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {
            p.HRC_RUN_STATUS = 0;
            mRunCtrlFloatWindow.enterPausePage();
            return;
        }
        addSecond(p.coolDownIncline);
        MachineManager.getInstance().curIncline = p.coolDownIncline;
    }

    private void runRefresh() {
        RunningParam p = mRunningParam;
        MachineManager mm = MachineManager.getInstance();
        boolean isFitness = RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal();

        // Called before the status checks below; its return value is not used, only what it leaves
        // in p.
        p.getRunStageNum();
        if (p.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {
            p.HRC_RUN_STATUS = 0;
            mRunCtrlFloatWindow.enterPausePage();
            return;
        }
        // Two short beeps as the program nears its end.
        if (p.isRunEndBeforeTwoSecond()) {
            Support.buzzerRingMoreTime(200, 2);
        }
        // 体适能测试的结束与判定留给运动界面
        if (isFitness && (p.HRC_RUN_STATUS == CTConstant.FITNESS_WITHOUT_END || p.isRunEnd() != -1)) {
            mRunCtrlFloatWindow.backHomeOrRunningSurface();
            return;
        }
        // On a normal end: a long beep, the goal pop, then the bar switches to cool-down; this
        // second is not counted.
        if (p.isRunEnd() == RunningParam.Run_End_By_Normal) {
            Support.buzzerRingLong(1000);
            showGoalReached();
            mRunCtrlFloatWindow.enterCoolDown();
            return;
        }
        // Reaching the program's maximum time skips cool-down and finishes at once.
        if (p.isRunEnd() == RunningParam.Run_End_By_Program_Max_time) {
            stopRefreshRunningParam();
            mRunCtrlFloatWindow.finishCtrlCoolDown(true);
            return;
        }

        // Stage settings are applied on every tick, so a stage change takes effect within one
        // second.
        mRunCtrlFloatWindow.setRunProgSpeedSlope(p.runStageNum);
        mm.curLevel = (int) mm.curIncline;
        // Stage level with the same -1 clamp as at start. It drives calories, METs, climb and the
        // chart, while watts use the machine's current incline truncated to int.
        float level = p.mInclineItemValueArray[Math.max(p.runStageNum, 0)];
        float speed = FormulaUtil.getSpeedKmOneP(mm.curRpm);
        int watt = FormulaUtil.getWattValue(mm.curRpm, (int) mm.curIncline);
        float mets = FormulaUtil.getMETs(RunningDataManager.getInstance().weight, mm.curRpm, level);
        addSecond(level);
        // Steps are copied from the machine as they are; the other totals add this second's value.
        p.alreadyRunWatt += watt;
        p.alreadyRunSteps = mm.curSteps;
        p.alreadyRunStride += mm.curStride;
        p.alreadyRunIncline += level;
        p.alreadyRunMets += mets;
        p.mShowRunMets = mets;
        p.alreadyRunRpm += mm.curRpm;
        // Lifetime run time grows by one second per counted tick and is written back through
        // StorageParam each time.
        StorageParam.setRunTotalTime(mContext, StorageParam.getRunTotalTime(mContext) + 1);
        mRunCtrlFloatWindow.setWatt(watt);

        // 总结页的曲线数据
        RunningDataManager rdm = RunningDataManager.getInstance();
        // Chart points for the summary page, keyed by p.alreadyRunTime.
        rdm.addSpeedData(speed, p.alreadyRunTime);
        rdm.addInclineData(level, p.alreadyRunTime);
        rdm.addHrData(mm.ecgValue, p.alreadyRunTime);
        rdm.addMetsData(mets, p.alreadyRunTime);
        // U1000 and R1000 store rpm as read; other devices store it doubled, so 40 rpm becomes 80.
        if (mm.deviceType == CTConstant.Device.U1000.ordinal() || mm.deviceType == CTConstant.Device.R1000.ordinal()) {
            rdm.addRpmList(mm.curRpm, p.alreadyRunTime);
        } else {
            rdm.addRpmList(mm.curRpm * 2, p.alreadyRunTime);
        }

        if (isFitness) {
            // In fitness mode p must be a FitnessTestHrcsRunningParam for this cast; the three
            // statuses checked next end the test on the running screen.
            int ecgStatus = ((FitnessTestHrcsRunningParam) p).actionByEcg();
            if (ecgStatus == CTConstant.FITNESS_TEST_85_TARGET_HR_STATUS || ecgStatus == CTConstant.HRC_NO_HR_QUIT || p.HRC_RUN_STATUS == CTConstant.FITNESS_WITHOUT_RANGE_END) {
                mRunCtrlFloatWindow.backHomeOrRunningSurface();
                return;
            }
            // Only one tip shows at a time: the heart-rate tip comes first, then the range tips,
            // and E1000 and E1200 get their own out-of-range text.
            if (ecgStatus == CTConstant.HRC_NO_HR_5_STATUS) {
                showTip(R.string.running_text_hint_17);
            } else if (p.HRC_RUN_STATUS == CTConstant.FITNESS_WITHOUT_RANGE_SHOW_TIP) {
                showTip(R.string.running_text_fitness_hint_1);
            } else if (p.HRC_RUN_STATUS == CTConstant.FITNESS_WITHOUT_RANGE) {
                showTip(mm.deviceType == CTConstant.Device.E1000.ordinal() || mm.deviceType == CTConstant.Device.E1200.ordinal()
                        ? R.string.running_text_fitness_hint_2 : R.string.running_text_fitness_hint_0);
            } else {
                showTip(0);
            }
        } else if (p.constantPowerRunStatus == CTConstant.CONSTANT_POWER_STATUS_FASTER) {
            // Outside fitness tests the tip follows the constant-power status, and any other
            // status hides it.
            showTip(R.string.txt_constant_power_faster);
        } else if (p.constantPowerRunStatus == CTConstant.CONSTANT_POWER_STATUS_SLOWER) {
            showTip(R.string.txt_constant_power_slower);
        } else {
            showTip(0);
        }
    }

    /** Calories, distance and climb of one second at this level. */
    private void addSecond(float level) {
        // Adds one second's calories, distance and climb to both the run totals and the shown
        // values, and adds the distance to the stored lifetime and lube distances.
        RunningParam p = mRunningParam;
        int rpm = MachineManager.getInstance().curRpm;
        float calories = FormulaUtil.getRunCaloriesPerSecond(RunningDataManager.getInstance().weight, rpm, level);
        p.alreadyRunCalories += calories;
        p.mShowRunCalories += calories;
        // The time argument is one second expressed in hours, 1/3600.
        float distance = FormulaUtil.getRunDistances(FormulaUtil.getSpeedKmOneP(rpm), 1f / 3600);
        p.alreadyRunDistance += distance;
        p.mShowRunDistance += distance;
        // The elevation formula receives this second's distance multiplied by 1000.
        float elevation = FormulaUtil.getElevationGain(1000 * distance, level);
        p.alreadyRunElevationGain += elevation;
        p.mShowRunElevationGain += elevation;
        StorageParam.addRunTotalDis(mContext, distance);
        StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + distance);
    }

    private void showTip(int resId) {
        // 音量显示期间不覆盖
        if (resId == mTipResId || mRunTipFloatWindow == null || mHandler.hasMessages(MSG_HIDE_VOLUME)) {
            return;
        }
        // Reached only when the id changed and no volume is showing; a call blocked by the volume
        // leaves mTipResId as it was, so the next tick applies it.
        mTipResId = resId;
        if (resId == 0) {
            mRunTipFloatWindow.hideFloatWindow();
        } else {
            mRunTipFloatWindow.setText(resId);
        }
    }

    /** The program reached its goal: a short pop before the cool-down. */
    private void showGoalReached() {
        // Reuses a pop that is still showing and restarts its three-second timer.
        if (mHeightGoalReachedFloatWindow == null) {
            mHeightGoalReachedFloatWindow = new HeightGoalReachedFloatWindow(mContext);
            mHeightGoalReachedFloatWindow.startFloat(this);
        }
        mHeightGoalReachedFloatWindow.setText(R.string.running_text_hint_16);
        mHandler.removeMessages(MSG_HIDE_GOAL_POP);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_GOAL_POP, GOAL_POP_TIME);
    }
}
