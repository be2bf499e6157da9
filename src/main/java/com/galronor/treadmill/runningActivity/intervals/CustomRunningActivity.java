/*
 * Drives a custom interval workout screen through a prepare countdown, a timed warm-up at incline
 * 1, a work phase whose per-stage incline comes from RunningDataManager.levelArray in windows of
 * 30 stages, and a cool-down that ends on the summary screen. Timer callbacks from the base
 * activity (callback, paramRefreshProc, HrBeatProc) and serial events only post messages to
 * MyHandler. MyHandler then runs warmUpParamRefresh, runParamRefresh or coolDownPageRefreshParam
 * once per tick, chosen by the page flags in mRunningParam. Those flags and the shared
 * MachineManager fields curSpeed, curIncline and sysRunStatus are the state the methods read and
 * write. The order matters: endWarmUp clears isWarmUpPage before the delayed end-of-warm-up
 * message re-sends a countdown value of -1, so that second -1 starts the work phase instead of the
 * warm-up again.
 */
package com.galronor.treadmill.runningActivity.intervals;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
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

import java.lang.ref.WeakReference;

/**
 * 自定义跑步页面界面主控制类，继承于BaseRunningActivity
 * 自定义跑步的运行流程：
 *      准备开始页面
 *      运行热身页面
 *      循环完成课表
 *      运行凉缓页面
 **/
public class CustomRunningActivity extends BaseRunningActivity {
    /**
     * Every timer tick and error report is turned into a message on this handler, so the view
     * updates in handleMessage run on the looper the activity was created on, not on the timer
     * thread that produced them.
     */
    private Handler mMsgHandler = new MyHandler(this);
    private SelfTextView txt_running_loop;
    private ImageView img_running_loop;
    /**
     * One-based index of the 30-stage block of levelArray currently copied into
     * mInclineItemValueArray. runParamRefresh increments it when runStageNum wraps back to 0.
     * setInclineValue uses it to map a stage to its absolute index: round 2 with runStageNum 5
     * gives index 35.
     */
    private int round = 1;

    static int counter = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first because init and initParamData use views and units it
        // provides. init also has to precede initParamData, which hands the level list to
        // lineChartView, the chart init looks up.
        super.onCreate(savedInstanceState);
        TAG = "CustomInterval";
        init();
        initParamData();
        // In media mode the prepare countdown is skipped. Both timers are stopped and the run
        // status is set to warm-up before control passes to the third-party view chosen by
        // mediaType. Otherwise the prepare countdown starts as a fresh run, with isContinue false.
        if(RunningDataManager.getInstance().isMediaMode){
            needResume = true;
            stopTimerForPrepare();
            stopTimerToRefreshParam();
            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal();
            enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
        }else {
            startTimerForPrepare(false);
        }

    }

    /**
     * 从其他页面跳入到本页面时重载的方法
     */
    @Override
    public void resumeMethod() {
        // If the machine is still idle (STA_NOR) while the warm-up page is showing, no run has
        // started yet, so the prepare countdown is restarted. In every other case the base resume
        // logic runs and the media controls are enabled again.
        if(MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal()
                && mRunningParam.isWarmUpPage) {
            startTimerForPrepare(false);
        }else {
            super.resumeMethod();
            img_running_media_in.setEnabled(true);
            txt_running_media_in.setEnabled(true);
            img_running_media_out.setEnabled(true);
            txt_running_media_out.setEnabled(true);
            img_running_media_back.setEnabled(true);
        }
    }

    /**
     * 暂停页面结束按钮方法
     */
    @Override
    protected void pauseQuit() {
        // The refresh timer is restarted before entering cool-down because the cool-down countdown
        // itself is driven by MSG_REFRESH_PARAM_VALUE ticks reaching coolDownPageRefreshParam.
        // Without it the cool-down would never count down or finish.
        Support.buzzerRingOnce();
        closePausePage();
        startTimerToRefreshParam();
        enterCoolDownPage();
    }

    /**
     * 暂停页面继续按钮方法
     */
    @Override
    protected void pauseContinue() {
        // Resuming passes isContinue true, so initRunParamAndStartRun only restores the run status
        // and the current stage's speed and incline. It does not record another set of starting
        // samples. Only after that does the refresh timer start ticking again.
        enableOnclickEvent();
        closePausePage();
        stopTimerForPrepare();
        initRunParamAndStartRun(true);
        stopTimerForPrepare();
        startTimerToRefreshParam();
        // 0x0A is the same value 10 that the countdown-end path writes, so resuming from pause and
        // starting a run report the same equipment state to WaHooUtils.
        WaHooUtils.getInstance().isChangeEquipmentState = 0x0A;
    }
    /**
     * 热身计时结束调用方法
     */
    @Override
    public void dealEndWarmUp() {
        // endWarmUp returns at once when isInOneSecondHint is already set, so a skip press and the
        // warm-up clock reaching its end cannot run the transition twice.
        endWarmUp();
    }

    /**
     * click事件分发
     * @param v
     */
    @Override
    public void onClick(View v) {
        // The base class handles the shared buttons first; the cases below only add the behaviour
        // specific to this workout.
        super.onClick(v);
        switch (v.getId()){
            case R.id.btn_running_incline_down://调整坡度低
                // A tag of 1 marks a click that should make no sound. It is reset to -1 straight
                // away, so only that one click is silent and later presses beep again.
                if((int)btn_running_incline_down.getTag() == 1){
                    btn_running_incline_down.setTag(-1);
                }else {
                    Support.buzzerRingOnce();
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                // With onlyCurr false, the one-step change is also written to every later stage of
                // the same parity; see setInclineValue.
                setInclineValue(-1,0,false);
                break;
            case R.id.btn_running_incline_up://调整坡度高
                if((int) btn_running_incline_up.getTag() == 1){
                    btn_running_incline_up.setTag(-1);
                }else {
                    Support.buzzerRingOnce();
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(1,0,false);
                break;
            // Any of the four media-in controls, whether on the running page or the pause page,
            // reveals the media-out layout and hides the media-in button and label.
            case R.id.txt_running_media_in:
            case R.id.txt_running_media_in_pause:
            case R.id.img_running_media_in:
            case R.id.img_running_media_in_pause:
                Support.buzzerRingOnce();
                btn_running_media_out_layout.setVisibility(View.VISIBLE);
                img_running_media_in.setVisibility(View.GONE);
                txt_running_media_in.setVisibility(View.GONE);
                break;
            // Reverses the media-in case: the media-out layout is hidden and the media-in controls
            // are shown again.
            case R.id.img_running_media_out:
            case  R.id.txt_running_media_out:
                Support.buzzerRingOnce();
                btn_running_media_out_layout.setVisibility(View.GONE);
                img_running_media_in.setVisibility(View.VISIBLE);
                txt_running_media_in.setVisibility(View.VISIBLE);
                break;
            // The cool-down timer also reaches this case when it expires, because
            // coolDownPageRefreshParam posts a message whose what is this view id and the handler
            // calls performClick on it. Marking the status PAUSE and stopping the refresh timer
            // first keeps further ticks from changing the totals passed to the summary.
            case R.id.txt_running_cool_down:
                Support.buzzerRingLong(1000);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToRefreshParam();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance,
                        mRunningParam.alreadyRunCalories, true);
                break;
            // Reached through MSG_MAX_PROGRAM_TIME_TIME when the program time limit ends the run.
            // It stops the max-program-time timer rather than the refresh timer, then hands the
            // same totals to the summary.
            case R.id.txt_running_force_finish:
                Support.buzzerRingOnce();
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToMaxProgramTimeEnd();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance,
                        mRunningParam.alreadyRunCalories, true);
                break;
            default:
                break;
        }
    }
    /**
     * OnCmdEvent
     * 接收串口返回值等操作执行的方法
     * @param msg 接收信息
     */
    @Override
    public void onCmdEvent(Message msg) {

        // Code 204 is consumed here whatever the page. If the pause page is visible it resumes the
        // run with a half-second beep and sets isRpmStart; otherwise it does nothing.
        if (msg.arg1 == 204) {
            Log.d(TAG, "============1===11");
            if (running_pause_page.getVisibility() == View.VISIBLE){
                Support.buzzerRingLong(500);
                pauseContinue();
                Log.d(TAG, "===============11");
                isRpmStart = true;
            }
            return;
        } else if (msg.arg1 == -1) {
            mRunningParam.handBuzzer = true;
            mRunningParam.disableBuzzer = true;
            return;
        } else if ((ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError())) {
            return;
        }

        // Incline and stride keys are ignored on the pause, prepare and max-program-time pages.
        if (mRunningParam.isPausePage || mRunningParam.isPreparePage || mRunningParam.isMaxProgramTimePage) {
            return;
        }
        // Codes 136 and 144 beep and lower the incline by one step. Codes 137, 138, 149 and 150
        // lower it silently. Codes 140 and 148 beep and raise it. Codes 141, 142, 145 and 146
        // raise it silently. Each group redraws the incline profile first.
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
        // Only the E1200 has stride keys. Each fixed pair sets curStride and sends a matching
        // count to the serial layer: 19 to 1, 20 to 2, 22 to 4, 23 to 5 and 25 to 7. The 28/29 and
        // 32/33 pairs step through strideChange by +1 or -1 instead.
        if(MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            // 步幅按键：固定档位或逐档调整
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
            // Runs after the switch for every code on an E1200, including codes that did not
            // change the stride.
            resetStrideView();
        }
    }

    /**
     * 设备信息报错代码处理方法
     * @param errorValue （int）
     */
    @Override
    public void errorEventPro(int errorValue) {
        // On a DC400 fold machine every value is forwarded, including 0, and none of the filters
        // below are applied.
        if (MachineManager.getInstance().isDC400Fold){
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            return;
        }
        // Otherwise 0 is ignored. -2 is forwarded without the level-error check.
        if (errorValue == 0) {
            return;
        }
        if (errorValue == -2) {
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            return;
        }
        // A level error is forwarded only when it differs from the last one stored in
        // inclineError, so the same level error reported every cycle is shown once. Any other
        // error is forwarded each time it arrives.
        if (ErrorProcManager.getInstance().isLevelError(errorValue)) {
            if(errorValue!=inclineError){
                inclineError = errorValue;
                sendMesgProc(MSG_PRO_ERROR_CMD,errorValue);
            }
        }else{
            sendMesgProc(MSG_PRO_ERROR_CMD,errorValue);
        }
    }


    /**
     * 计时器倒计时回调方法实现
     */
    @Override
    public void callback() {
        // The flags are tested in a fixed order: pause first, then prepare, then max program time.
        // Only one branch runs per tick.
        if (mRunningParam.isPausePage) {
            //暂停状态
            mMsgHandler.sendEmptyMessage(MSG_PAUSE_PAGE_OVER_TIME);
        } else if (mRunningParam.isPreparePage) {
            // Each tick lowers countDown by one and posts the new value. Starting from 3, the
            // handler receives 2, 1, 0 and then -1. It beeps for 2 and 1, shows the start text
            // from 1 down, and at -1 stops this timer and starts the run.
            mRunningParam.countDown--;
            Message message = new Message();
            message.what = MEG_COUNT_DOWN;
            message.arg1 = mRunningParam.countDown;
            // The Boolean from the prepare timer travels in obj and is cast back in the
            // MEG_COUNT_DOWN case, where it becomes the isContinue argument of
            // initRunParamAndStartRun.
            message.obj = mPreparePageTimer.getIsContinue();
            mMsgHandler.sendMessage(message);
        } else if (mRunningParam.isMaxProgramTimePage) {
            stopTimerToMaxProgramTimeEnd();
            mMsgHandler.sendEmptyMessage(MSG_MAX_PROGRAM_TIME_TIME);
        }
    }

    /**
     * 跑步数据刷新每1s一次
     */
    @Override
    public void paramRefreshProc() {
        // The page refresh is posted only while isRefreshPage is set, but the workout data upload
        // to WaHooUtils happens on every tick.
        if (mRunningParam.isRefreshPage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);
        }
        waHooWorkDataUpData();
    }

    /**
     * 心率数据采集刷新
     */
    @Override
    public void HrBeatProc() {
        // Heart-rate display updates are suppressed while the pause page is up.
        if (!mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_HEART);
        }
    }

    /**
     * 本实现类中坡度调节全部使用setInclineValue方法调整，所以直接覆写此方法且已空实现
     * @param isUp
     * @param mSpeed
     * @param onlyCurr
     */
    @Override
    public synchronized void setSpeedValue(int isUp, float mSpeed,boolean onlyCurr) {
        //此实现组中速度不调整
    }

    /**
     * 坡度调整方法，从seekbar变化调节，从quick键调节等调用
     * @param up
     * @param mIncline
     * @param onlyCurr 控制坡度是否只调整此时步骤，还是跳到此两步
     */
    @Override
    public synchronized void setInclineValue(int up, float mIncline,boolean onlyCurr) {
        // Before a stage is set (runStageNum -1), and during warm-up or cool-down, the base
        // behaviour handles the incline. Only the work phase edits the level table.
        if(mRunningParam.runStageNum==-1||mRunningParam.isWarmUpPage || mRunningParam.isCoolDownPage) {
            super.setInclineValue(up, mIncline,onlyCurr);
            return;
        }
        // Converts the stage within the current 30-stage round into an absolute levelArray index.
        // For example, round 3 with runStageNum 4 gives 4 + 2 * 30 = 64.
        int curSlopeStageNum = mRunningParam.runStageNum+(round-1)*30;
        // The starting slope is read from levelArray, not from the 30-entry copy shown on the
        // chart.
        float slope = RunningDataManager.getInstance().levelArray[curSlopeStageNum];
        // A step of +1 or -1 is applied only while the slope is strictly inside the limits. With
        // slope 15 and maxInclineSetting 15, pressing up leaves 15. up 0 sets the absolute value
        // mIncline without a range check.
        if (up == 1) {
            if (slope < maxInclineSetting) {
                slope += 1;
            }
        } else if (up == -1) {
            if (slope > minInclineSetting) {
                slope -= 1;
            }
        } else if (up == 0) {
            slope = mIncline;
        }
        mRunningParam.isWork(curSlopeStageNum);
        // When onlyCurr is false, the new slope is written to this stage and every later stage of
        // the same parity up to totalStageNum. For example, from index 4 with totalStageNum 10,
        // indices 4, 6 and 8 are written. Even indices are written only when the slope is below
        // workLevel; odd indices are written unconditionally.
        if(!onlyCurr){
            if(curSlopeStageNum%2 == 0) {
                for (int i = curSlopeStageNum; i < RunningDataManager.getInstance().totalStageNum; i++) {
                    if (i % 2 == 0) {
                        if (slope < RunningDataManager.getInstance().workLevel) {
                            RunningDataManager.getInstance().levelArray[i] = slope;
                        }
                    }
                }
            }else {
                for (int i = curSlopeStageNum; i < RunningDataManager.getInstance().totalStageNum; i++) {
                    if (i % 2 == 1) {
                        RunningDataManager.getInstance().levelArray[i] = slope;
                    }
                }
            }
            // Refreshes the chart's 30-entry window from the current round's block so the display
            // and the stage lookups see the edited values. levelArray must hold at least round *
            // 30 entries, or System.arraycopy throws.
            System.arraycopy(RunningDataManager.getInstance().levelArray, (round-1) * 30,
                    mRunningParam.mInclineItemValueArray, 0, 30);
        }
        // Re-applies the current stage so the machine picks up the new slope at once instead of
        // waiting for the next stage change.
        setRunProgSpeedSlope(mRunningParam.runStageNum,1);
    }

    /**
     * 冷缓倒计时
     */
    @Override
    public void coolDownPageRefreshParam() {
        // One decrement per refresh tick. A timer of 2 shows 1 and then 0 through the base
        // refresh, and the third tick takes it to -1. It is then clamped to 0, the cool-down flag
        // is cleared, and a message with the cool-down view id makes the handler click that view,
        // which opens the summary.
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
        // If the workout layout cannot be inflated the activity finishes, and none of the lookups
        // below run.
        showWorkView = inflateRunningView(R.layout.activity_running_intervals_incline);
        if (showWorkView == null) {
            finish();
            return;
        }
        running_mode_layout.addView(showWorkView, 0);
        // The chart is display-only here and uses draw type 1. The same draw type is later passed
        // back through lineChartView.getDrawType() when stages are applied.
        lineChartView = (LineChartView) running_mode_layout.findViewById(R.id.min_chart_view);
        lineChartView.setClickAble(false);
        lineChartView.setDrawType(1);
        min_chart_view_unit = (ImageView) running_mode_layout.findViewById(R.id.min_chart_view_unit);
        txt_running_loop = (SelfTextView) running_mode_layout.findViewById(R.id.txt_running_loop);
        img_running_loop = (ImageView) running_mode_layout.findViewById(R.id.img_running_loop);
        txt_running_loop.setText("0"+getString(R.string.running_text_laps));
        view_lap = (RelativeLayout) running_mode_layout.findViewById(R.id.view_lap);
        view_line_chart = (RelativeLayout) running_mode_layout.findViewById(R.id.view_line_chart);
        view_lap.setOnClickListener(this);
        view_line_chart.setOnClickListener(this);
        view_lap.setVisibility(View.GONE);

        // Both unit systems use the same calibration image.
        if(!isMetric) {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        }else {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        }
    }

    private void initParamData() {
        // A new CustomRunningParam is created for each activity. runParamRefresh and the lap image
        // casts mRunningParam back to this type, so it must not be replaced with another parameter
        // class.
        mRunningParam = new CustomRunningParam(mContext);
        mRunningParam.isWarmUpPage = true;
        mRunningParam.curWorkStatus = mRunningParam.isWork(0);
        txt_tip.setText("");
        // The warm-up incline is fixed at 1 and mirrored into curLevel as an int.
        mRunningParam.warmUpIncline = 1;//热身部分坡度固定为1
        MachineManager.getInstance().curLevel = (int)mRunningParam.warmUpIncline;
        // The chart starts with round 1, entries 0 to 29 of levelArray. runParamRefresh and
        // setInclineValue copy later blocks into the same array.
        System.arraycopy(RunningDataManager.getInstance().levelArray, 0, mRunningParam.mInclineItemValueArray, 0, 30);
        lineChartView.setLevelList(mRunningParam.mInclineItemValueArray);
        lineChartView.postInvalidate();
        // warmUpTime is kept in seconds and converted to milliseconds only for display.
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.warmUpTime * 1000));
        mRunningParam.isOpenProgramMaxTime = StorageParam.getIsOpenProgramMaxTime(mContext);
        // Stored times are in seconds and are scaled to milliseconds here. The long literal avoids
        // an int product.
        mRunningParam.programMaxTime = StorageParam.getProgramRunMaxTime(mContext) * 1000L;
        mRunningParam.runStageNum = 0;
        // The current ecgSteps value is kept as the step baseline at the moment the session opens.
        mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;
        mRunningParam.isSetTime = true;
        // isSetTime makes both refresh methods show a remaining-time countdown based on
        // runMaxTime, which is targetTime in milliseconds.
        mRunningParam.runMaxTime = RunningDataManager.getInstance().targetTime * 1000f;

        // 初始化速度数据
        if((MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal())||
                (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal())){
            txt_running_speed.setText(valueAndUnit("0 ", "", runParamUnitTextSize));
        }else {
            if(!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(0) + " ", unit_mpm, runParamUnitTextSize));
            }else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(0) + " ", unit_kpm, runParamUnitTextSize));
            }
        }
        if(!isMetric) {
            txt_running_distance.setText(valueAndUnit("0.00 ", unit_m, runParamUnitTextSize));
        }else {
            txt_running_distance.setText(valueAndUnit("0.00 ", unit_km, runParamUnitTextSize));
        }
        txt_running_pulse.setText("0");
        txt_running_mets.setText("0.0");
        txt_running_calires.setText(valueAndUnit("0 ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("0");
        // With a level error the incline field shows the error state instead of the fixed 1%.
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("1", unit_percentage, ctrlUnitTextSize));
        }
        // Before the run starts only the skip control is offered. The stop and cool-down buttons
        // stay hidden until endWarmUp shows them.
        txt_running_stop_start_skip.setText(getString(R.string.running_text_skip));
        txt_running_stop_start_skip.setVisibility(View.VISIBLE);
        btn_running_stop.setVisibility(View.GONE);
        btn_running_cool_down.setVisibility(View.GONE);
        img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar_2);
    }

    /**
     * 初始化参数，开始跑步前
     * @param isContinue
     */
    public void initRunParamAndStartRun(boolean isContinue) {
        // A fresh start records the first speed, incline and heart-rate samples at time 0 and
        // applies the stage to the machine. A resume skips this so the history gets no second
        // starting point.
        if(!isContinue) {
            RunningDataManager.getInstance().addSpeedData(mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum],0);
            RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum],0);
            RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue,0);
            setRunProgSpeedSlope(mRunningParam.runStageNum,1);
        }

        // The motor status is set only when the parameter object is not marked released.
        // curIncline and curSpeed are set from the current stage in both cases.
        if(!mRunningParam.isRelease) {
            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
        }
        MachineManager.getInstance().curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        MachineManager.getInstance().curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];
    }

    /**
     * 进入热身页面，跑步热身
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
        btn_quick_level_1.setVisibility(View.GONE);
        btn_quick_level_2.setVisibility(View.GONE);
        btn_quick_stride_length.setVisibility(View.GONE);
        img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar_cool_warm);


        // Setting both change markers to -1 lets warmUpParamRefresh apply its per-minute speed
        // ramp, which runs only while isChangeSpeed is -1.
        mRunningParam.isChangeIncline = -1;
        mRunningParam.isChangeSpeed = -1;
        // The warm-up starts at incline 1, so only the up button is enabled. With a level error
        // both buttons are disabled.
        btn_running_incline_up.setEnabled(true);
        btn_running_incline_down.setEnabled(false);
        if(ErrorProcManager.getInstance().isLevelError()){
            btn_running_incline_up.setEnabled(false);
            btn_running_incline_down.setEnabled(false);
        }
        // The machine is switched to the motor state with the warm-up speed and incline before the
        // first warm-up tick runs.
        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
        MachineManager.getInstance().curSpeed = mRunningParam.warmUpSpeed;
        MachineManager.getInstance().curIncline = mRunningParam.warmUpIncline;
        txt_running_time_down.setVisibility(View.GONE);

    }


    /**
     * 跑步热身界面参数刷新，除进入热身页面时和每1s心跳刷新
     */
    private void warmUpParamRefresh() {
        checkWiFiBleState();
        // Counts down in seconds. With warmUpTime 2 the ticks show 1 and then 0, with a long beep
        // at 0 unless the hint is already active. The third tick reaches -1, which is clamped back
        // to 0 and ends the warm-up, so a warm-up of N seconds lasts N + 1 ticks.
        mRunningParam.warmUpTime--;
        if (mRunningParam.warmUpTime == 0 && !mRunningParam.isInOneSecondHint) {
            Support.buzzerRingLong(1000);
        }
        if (mRunningParam.warmUpTime == -1) { //热身时间结束
            mRunningParam.warmUpTime = 0;
            Support.buzzerRingLong(1000);
            endWarmUp();
            return;
        }
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.warmUpTime * 1000));
        // Whenever the remaining time is a whole number of minutes, including 0, the speed rises
        // by 1.6. A warm-up of 180 seconds ramps at 120, 60 and 0, adding 4.8 in total.
        if (mRunningParam.warmUpTime % 60 == 0) {
            if (mRunningParam.isChangeSpeed == -1) {
                mRunningParam.warmUpSpeed += 1.6f;
            }
        }
        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float slope = mRunningParam.warmUpIncline;

        float weight = RunningDataManager.getInstance().weight;
        // Calories and distance for this one second are added both to the session totals
        // (alreadyRun...) and to the displayed totals (mShow...).
        float curRunCalories = FormulaUtil.getRunCaloriesPerSecond(weight, MachineManager.getInstance().curRpm, slope);
        mRunningParam.alreadyRunCalories += curRunCalories;
        mRunningParam.mShowRunCalories += curRunCalories;
        float runCaloriesStr = UnitUtil.getFloatBy1f(mRunningParam.mShowRunCalories);

        // The time span is one second expressed in hours, paired with the speed derived from the
        // current rpm.
        float curRunDistance = FormulaUtil.getRunDistances(speed, (float) 1 / 3600);
        mRunningParam.alreadyRunDistance += curRunDistance;
        mRunningParam.mShowRunDistance += curRunDistance;
        float runDistanceStr = mRunningParam.mShowRunDistance;
        // One lap is 0.4 km in metric units, or that distance in miles otherwise. The lap count is
        // the whole number of laps: 1.25 km / 0.4 = 3.125 shows 3.
        float k = isMetric ? UnitUtil.getFloatBy1f(0.4f) :UnitUtil.getKmToMile(0.4f);//一圈跑道的单位千米或英里
        txt_running_loop.setText(((int)Math.floor((isMetric ? mRunningParam.alreadyRunDistance: UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance))/k))+getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((CustomRunningParam)mRunningParam).getDistance(isMetric));
        // The lifetime distance and the lubrication distance stored on the device grow by the same
        // per-second distance during warm-up as during the work phase.
        StorageParam.addRunTotalDis(mContext, curRunDistance);
        StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + curRunDistance);
        checkStepsState();
        if (!isMetric) {
            // Imperial display converts the kilometre total to miles and rounds to two decimals.
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(runDistanceStr)), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(runDistanceStr), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) slope, unit_percentage, ctrlUnitTextSize));
            // curIncline is set again on every tick, so the warm-up incline stays at its fixed
            // value while no level error is present.
            MachineManager.getInstance().curIncline = mRunningParam.warmUpIncline;

        }
        // Pushing curSpeed on every tick is what lets the per-minute ramp above reach the machine.
        MachineManager.getInstance().curSpeed = mRunningParam.warmUpSpeed;

        // Distance is converted from kilometres to metres for the elevation formula. In warm-up
        // only the displayed elevation total grows, not the session total.
        float curElevationGain = FormulaUtil.getElevationGain(curRunDistance * 1000, slope);
        mRunningParam.mShowRunElevationGain += curElevationGain;
        float elevationGainStr = mRunningParam.mShowRunElevationGain;

        // 根据型号设置速度或者步速，1000和1200使用步速
        if((MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal())||
                (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal())) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));

        }else {
            if(!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            }else{
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        }
        // E1000 and E1200 show twice the reported rpm: a reading of 40 displays 80.
        if((MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal())||
                (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal())) {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm*2);
        }else {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        }
        refreshPaceTimeString(speed,slope);
        // In warm-up METs are only displayed; they are not added to alreadyRunMets as in the work
        // phase.
        float curMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope);

        mRunningParam.mShowRunMets = curMets;
        //将数据刷新到界面
        txt_running_pulse.setText(""+MachineManager.getInstance().ecgValue);
        txt_running_mets.setText(""+UnitUtil.getFloatBy1f(curMets));
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("" + FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int)MachineManager.getInstance().curIncline));

    }


    /**
     * 跑步热身时间结束，进入准备开始状态
     */
    private void endWarmUp() {
        // isInOneSecondHint is set below, so any second call during the one-second hint returns
        // here.
        if (mRunningParam.isInOneSecondHint) {
            return;
        }

        txt_running_status.setVisibility(View.GONE);
        // The E1200 gets the second quick-level button and the stride button; other machines get
        // the first quick-level button only.
        if((MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal())) {
            btn_quick_level_1.setVisibility(View.GONE);
            btn_quick_level_2.setVisibility(View.VISIBLE);
            btn_quick_stride_length.setVisibility(View.VISIBLE);
        }else {
            btn_quick_level_1.setVisibility(View.VISIBLE);
        }
        txt_running_stop_start_skip.setVisibility(View.GONE);
        btn_running_stop.setVisibility(View.VISIBLE);
        btn_running_cool_down.setVisibility(View.VISIBLE);
        img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar);
        // Clearing isWarmUpPage here is what makes the later countdown value -1 take the start-run
        // branch in the handler.
        mRunningParam.isInOneSecondHint = true;
        mRunningParam.isWarmUpPage = false;

        txt_running_countdown.setText(R.string.running_countDown_test_begin);
        txt_running_countdown.setVisibility(View.VISIBLE);
        running_warm_up_page.setVisibility(View.GONE);

        mRunningParam.isChangeIncline = -1;
        mRunningParam.isChangeSpeed = -1;

        // Both timers stop so no refresh tick runs during the one-second "begin" hint. The
        // MEG_COUNT_DOWN -1 case restarts the refresh timer afterwards.
        stopTimerToRefreshParam();
        stopTimerToHrBeat();

        // After one second the handler resets the controls and posts a countdown of -1 that starts
        // the work phase.
        mMsgHandler.sendEmptyMessageDelayed(MSG_END_WARM_UP_PAGE, 1000);
        txt_tip.setText(R.string.running_text_hint_0);
        txt_running_time_down.setVisibility(View.VISIBLE);
    }


    /**
     * 重置本页面进入后的参数调整
     */
    @Override
    public void reSettingParamShow() {
        // The media back button is offered only when a media type has been chosen, meaning
        // mediaType is not -1.
        if (RunningDataManager.getInstance().mediaType != -1) {
            img_running_media_back.setVisibility(View.VISIBLE);
        } else {
            img_running_media_back.setVisibility(View.GONE);
        }

        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];       //slope (incline) value

        float displayRunDistance = mRunningParam.mShowRunDistance;
        float displayRunCalories = mRunningParam.mShowRunCalories;
        // Negative totals are shown as 0.
        if (displayRunCalories < 0) {
            displayRunCalories = 0;
        }
        float runCaloriesStr = UnitUtil.getFloatBy1f(displayRunCalories);

        if (displayRunDistance < 0) {
            displayRunDistance = 0;
        }
        // With a set time, the remaining time is runMaxTime minus alreadyRunTime, never below 0. A
        // 1,800,000 ms target after 600,000 ms leaves 1,200,000 ms, shown as 20:00.
        float temp = mRunningParam.mShowRunTime;
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                temp = 0;
            } else {
                temp = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
            }
        }
        // Values of 35,999,000 ms (9:59:59) or more wrap around: 36,000,000 becomes 1,000 ms.
        if (temp >= 35999000f) {
            temp = temp % 35999000f;
        }

        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(temp));
        }
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) slope, unit_percentage, ctrlUnitTextSize));
        }
        btn_running_fan.setImageResource(CTConstant.FanImgs[MachineManager.getInstance().fanStatus]);

        // Before any run time has passed, the screen shows 0 elapsed and the full target and
        // returns without touching the other fields.
        if (mRunningParam.alreadyRunTime == 0) {
            if (mRunningParam.isSetTime) {
                txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(
                        0));
                txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.runMaxTime));
            }
            return;
        }
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("" + FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int)MachineManager.getInstance().curIncline));

        txt_running_pulse.setText(""+MachineManager.getInstance().ecgValue);
        if (!isMetric) {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(displayRunDistance))), 2) + " ", unit_m, runParamUnitTextSize));
        } else {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(displayRunDistance), 2) + " ", unit_km, runParamUnitTextSize));
        }

        // 根据型号设置速度或者步速，1000和1200使用步速
        if((MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal())||
                (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal())) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));

        }else {
            if(!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            }else{
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        }
        if((MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal())||
                (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal())) {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm*2);
        }else {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        }

        // Pace and METs are refreshed only while the machine is not idle.
        if (MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal()) {
            refreshPaceTimeString(speed, slope);
            float weight = RunningDataManager.getInstance().weight;

            txt_running_mets.setText(""+UnitUtil.getFloatBy1f(FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope)));
        }
        float k = isMetric ? UnitUtil.getFloatBy1f(0.4f) :UnitUtil.getKmToMile(0.4f);//一圈跑道的单位千米或英里
        txt_running_loop.setText(((int)Math.floor((isMetric ? mRunningParam.alreadyRunDistance: UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance))/k))+getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((CustomRunningParam)mRunningParam).getDistance(isMetric));

        // The work/rest state is re-read for the current stage so the next stage change in
        // runParamRefresh compares against the right value.
        mRunningParam.curWorkStatus = mRunningParam.isWork(mRunningParam.runStageNum);
        // Even absolute stage indices show hint 7 and odd ones hint 6. Stage 0 keeps the tip it
        // already has.
        if (mRunningParam.runStageNum > 0) {
            int curSlopeStageNum = mRunningParam.runStageNum + (mRunningParam.round - 1) * 30;
            if (curSlopeStageNum % 2 == 0) {
                txt_tip.setText(R.string.running_text_hint_7);
            } else {
                txt_tip.setText(R.string.running_text_hint_6);
            }
        }

    }


    /**
     * 实时参数的显示，包括seekbar的显示与实时修改，坡度变化可以用按钮修改
     */
    public synchronized void runParamRefresh() {
        // Runs once per second during the work phase. A failed step check moves to the pause page
        // and skips the rest of the tick.
        checkWiFiBleState();
        if (!checkStepsState()) {
            enterPausePage();
            return;
        }
        // Called before the stage-dependent reads below; its return value is not used.
        mRunningParam.getRunStageNum();
        // NO_RPM_STATUS stops the refresh timer and opens the pause page once, then is cleared so
        // it does not trigger again. There is no return, so this tick's figures are still added.
        if (mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {//Board to return no speed status
            stopTimerToRefreshParam();
            Log.d(TAG, "--------runParamRefresh---NO_RPM_STATUS-------" + MachineManager.getInstance().curRpm);
            enterPausePage();
            mRunningParam.HRC_RUN_STATUS = 0;
        }
        float temp = mRunningParam.mShowRunTime;
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                temp = 0;
            } else {
                temp = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
            }
        }
        if (temp >= 35999000f) {
            temp = temp % 35999000f;
        }
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(temp));
        }
        // Two seconds before the end, the tip changes and the buzzer sounds twice for 200 ms each.
        if (mRunningParam.isRunEndBeforeTwoSecond()) {
            txt_tip.setText(R.string.running_text_hint_32);
            Support.buzzerRingMoreTime(200L,2);
        }

        // When the run ends, a result of 1 with the program time limit enabled opens the
        // force-finish page, and 0 opens cool-down unless it is already running. The
        // isMaxProgramTimePage check keeps either page from opening twice. In both cases the tick
        // returns before any totals are added.
        if (mRunningParam.isRunEnd() != -1) {
            if (mRunningParam.isOpenProgramMaxTime && mRunningParam.isRunEnd == 1) {
                if (!mRunningParam.isMaxProgramTimePage) {
                    Support.MusicPause(mContext);
                    enterForceFinishPage();
                }
            } else if (!mRunningParam.isCoolDownPage && (mRunningParam.isRunEnd == 0)) {
                if (!mRunningParam.isMaxProgramTimePage) {
                    Support.MusicPause(mContext);
                    Support.buzzerRingLong(1000);
                    enterCoolDownPage();
                }
            }
            return;
        }
        if(mRunningParam.isShowInclineAndSpeedIcon()) {
            // A stage number back at 0 after the first pass marks a new round. The next 30 levels
            // are copied in, so round 2 shows levelArray[30..59]. levelArray must be long enough
            // for the new round.
            if(mRunningParam.runStageNum == 0 && !mRunningParam.isFirst){
                round += 1;
                System.arraycopy(RunningDataManager.getInstance().levelArray, (round-1) * 30,
                        mRunningParam.mInclineItemValueArray, 0, 30);
            }
            // A beep marks each switch between work and rest, and the stored state is flipped to
            // match.
            if(mRunningParam.isWork(mRunningParam.runStageNum)!=mRunningParam.curWorkStatus) {
                Support.buzzerRingOnce();
                mRunningParam.curWorkStatus = !mRunningParam.curWorkStatus;
            }
            if(mRunningParam.runStageNum>0) {
                int curSlopeStageNum = mRunningParam.runStageNum+(mRunningParam.round-1)*30;
                if (curSlopeStageNum < 1) {
                    txt_tip.setText(R.string.running_text_hint_0);
                } else if (curSlopeStageNum % 2 == 0) {
                    txt_tip.setText(R.string.running_text_hint_7);
                } else {

                    txt_tip.setText(R.string.running_text_hint_6);
                }
            }
            // Re-applies the current stage's speed and slope with the chart's draw type whenever a
            // stage change is reported.
            setRunProgSpeedSlope(mRunningParam.runStageNum,lineChartView.getDrawType());

        }
        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];       //slope (incline) value
        float weight = RunningDataManager.getInstance().weight;    //weight value

        float curRunCalories = FormulaUtil.getRunCaloriesPerSecond(weight, MachineManager.getInstance().curRpm, slope);
        mRunningParam.alreadyRunCalories += curRunCalories;
        mRunningParam.mShowRunCalories += curRunCalories;

        // Watts, incline, METs, distance and calories are summed per second. Steps are copied as
        // the machine's running count, and stride adds the current stride on every tick.
        mRunningParam.alreadyRunWatt += FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int)MachineManager.getInstance().curIncline);
        mRunningParam.alreadyRunSteps = MachineManager.getInstance().curSteps;
        mRunningParam.alreadyRunStride += MachineManager.getInstance().curStride;
        float displayRunCalories = mRunningParam.mShowRunCalories;
        // Displayed calories wrap at 9999: a total of 10050 shows 51.
        if (displayRunCalories > 9999) {
            displayRunCalories = UnitUtil.getFloatBy4f(displayRunCalories % 9999);
        }
        float runCaloriesStr = UnitUtil.getFloatBy1f(displayRunCalories);

        float curRunDistance = FormulaUtil.getRunDistances(speed, (float) 1 / 3600);
        mRunningParam.alreadyRunDistance += curRunDistance;
        mRunningParam.mShowRunDistance += curRunDistance;
        float displayRunDistance = mRunningParam.mShowRunDistance;
        // Displayed distance wraps at 999.99: 1000.49 shows 0.5.
        if (displayRunDistance >= 999.99f) {
            displayRunDistance = UnitUtil.getFloatBy1f(displayRunDistance % 999.99f);
        }
        float k = isMetric ? UnitUtil.getFloatBy1f(0.4f) :UnitUtil.getKmToMile(0.4f);//一圈跑道的单位千米或英里
        txt_running_loop.setText(((int)Math.floor((isMetric ? mRunningParam.alreadyRunDistance: UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance))/k))+getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((CustomRunningParam)mRunningParam).getDistance(isMetric));

        // The stored lifetime run time grows by one second per tick.
        StorageParam.setRunTotalTime(mContext, StorageParam.getRunTotalTime(mContext) + 1);
        StorageParam.addRunTotalDis(mContext, curRunDistance);
        StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + curRunDistance);
        mRunningParam.alreadyRunIncline += slope;
        if (!isMetric) {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(displayRunDistance)), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(displayRunDistance), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) slope, unit_percentage, ctrlUnitTextSize));
        }

        float curElevationGain = FormulaUtil.getElevationGain(curRunDistance * 1000, slope);
        mRunningParam.alreadyRunElevationGain += curElevationGain;
        mRunningParam.mShowRunElevationGain += curElevationGain;
        float displayElevationGain = mRunningParam.mShowRunElevationGain;

        if (displayElevationGain >= 9999) {
            displayElevationGain = UnitUtil.getFloatToIntUp(displayElevationGain % 9999);
        }

        // 根据型号设置速度或者步速，1000和1200使用步速
        if((MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal())||
                (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal())) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));

        }else {
            if(!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            }else{
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        }
        if((MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal())||
                (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal())) {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm*2);
        }else {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        }
        refreshPaceTimeString(speed, slope);
        float curMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope);

        mRunningParam.alreadyRunMets += curMets;
        mRunningParam.mShowRunMets = curMets;
        //将数据刷新到界面
        txt_running_pulse.setText(""+MachineManager.getInstance().ecgValue);
        txt_running_mets.setText(""+UnitUtil.getFloatBy1f(curMets));
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("" + FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int)MachineManager.getInstance().curIncline));

        // Each branch calls saveRunningData with the same arguments, so a sample is saved on every
        // tick whichever condition holds.
        if (mRunningParam.alreadyRunTime >= 2 * 60 * 60 * 1000 && mRunningParam.isAccOneMin()) {
            saveRunningData(speed, slope, curMets);
        } else if ((mRunningParam.alreadyRunTime > 30 * 60 * 1000) && mRunningParam.isAccHalfMin() && mRunningParam.alreadyRunTime <= 2 * 60 * 60 * 1000) {
            saveRunningData(speed, slope, curMets);
        } else {
            saveRunningData(speed, slope, curMets);
        }
    }

    /**
     * 发送消息
     * @param msg
     * @param value
     */
    public void sendMesgProc(int msg, int value) {
        // The value is wrapped in a one-element int array because the error case in the handler
        // passes msg.obj straight to checkErrorType as int[].
        if (mMsgHandler != null) {
            Message message = new Message();
            message.what = msg;
            int[] mesg = new int[1];
            mesg[0] = value;
            message.obj = mesg;
            mMsgHandler.sendMessage(message);
        }
    }

    /**
     * Static with a weak reference, so queued messages such as the one-second end-of-warm-up
     * message do not keep the activity alive. Once the activity has been collected, its messages
     * are dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<CustomRunningActivity> weakReference;

        public MyHandler(CustomRunningActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CustomRunningActivity activity = weakReference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // In warm-up nothing is counted until the rpm is nonzero. The first tick that sees
                // motion shows the warm-up hint. The next tick hides it and starts counting with
                // warmUpParamRefresh. Ticks before any motion only flicker the tip.
                case MSG_REFRESH_PARAM_VALUE://跑步数据刷新
                    activity.checkStartNoRpm();
                    if(activity.mRunningParam.isWarmUpPage){
                        if(MachineManager.getInstance().curRpm != 0 && !activity.mRunningParam.startInRpm) {
                            Support.buzzerRingLong(500);
                            activity.layout_running_countdown.setVisibility(View.VISIBLE);
                            activity.txt_running_countdown.setVisibility(View.VISIBLE);
                            activity.mRunningParam.startInRpm = true;
                            activity.setCountDownTipCenter();
                            activity.txt_running_countdown.setText(""+activity.getString(R.string.running_text_hint_9));
                        }else if(activity.mRunningParam.startInRpm && !activity.mRunningParam.startInWarmupTip) {
                            activity.mRunningParam.startInWarmupTip = true;
                            activity.txt_running_countdown.setText("");
                            activity.layout_running_countdown.setVisibility(View.GONE);
                            activity.txt_running_countdown.setVisibility(View.GONE);
                        }
                        if(activity.mRunningParam.startInRpm && activity.mRunningParam.startInWarmupTip){
                            activity.warmUpParamRefresh();
                            activity.mRunningParam.checkRpmZero();
                            // checkRpmZero sets status 10001 when there is no motion. The status is
                            // cleared after entering the pause page so that the pause is triggered
                            // only once.
                            if (activity.mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {
                                activity.stopTimerToRefreshParam();
                                activity.enterPausePage();
                                activity.mRunningParam.HRC_RUN_STATUS = 0;
                            }
                        }else if(MachineManager.getInstance().curRpm == 0){
                            activity.flickerTip();
                        }
                    }else {
                        // After warm-up each tick goes either to the cool-down countdown or to the
                        // work-phase refresh.
                        if (activity.mRunningParam.isCoolDownPage){
                            activity.coolDownPageRefreshParam();
                        }else{
                            if(activity.mRunningParam.isSetTime){
                                activity.txt_running_time_down.setVisibility(View.VISIBLE);
                            }
                            activity.runParamRefresh();
                        }
                    }
                    break;
                case MSG_PRO_ERROR_CMD://错误显示处理
                    activity.checkErrorType((int[]) msg.obj);
                    break;
                // Resets the controls for the work phase. Stop is enabled and cool-down is visible
                // but disabled. A countdown value of -1 with obj false is then posted; since
                // isWarmUpPage is already false, it starts a fresh run through
                // initRunParamAndStartRun(false).
                case MSG_END_WARM_UP_PAGE: //准备结束后时间开始计时
                    activity.txt_running_countdown.setText("");
                    activity.txt_running_countdown.setVisibility(View.GONE);
                    activity.img_running_media_in.setEnabled(true);
                    activity.txt_running_media_in.setEnabled(true);
                    activity.txt_running_stop_start_skip.setText(R.string.running_text_stop);
                    activity.txt_running_stop_start_skip.setEnabled(false);
                    activity.txt_running_stop_start_skip.setVisibility(View.GONE);
                    activity.img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar);
                    activity.btn_running_stop.setVisibility(View.VISIBLE);
                    activity.btn_running_cool_down.setVisibility(View.VISIBLE);
                    activity.btn_running_stop.setEnabled(true);
                    activity.btn_running_cool_down.setEnabled(false);

                    activity.txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(0));
                    if (activity.mRunningParam.isSetTime) {
                        activity.txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(activity.mRunningParam.runMaxTime));
                    }
                    activity.setRunProgSpeedSlope(activity.mRunningParam.runStageNum,activity.lineChartView.getDrawType());
                    // The incline field shows the first entry of the chart window, the incline of
                    // the first stage.
                    activity.txt_running_incline.setText(activity.valueAndUnit(((int) activity.mRunningParam.mInclineItemValueArray[0]) + "", activity.unit_percentage, activity.ctrlUnitTextSize));
                    if (activity.img_running_media_back.getVisibility() != View.GONE) {
                        activity.img_running_media_back.setEnabled(true);
                    }
                    Message msg1 = Message.obtain();
                    msg1.what = MEG_COUNT_DOWN;
                    msg1.arg1 = -1;
                    msg1.obj = false;
                    activity.mMsgHandler.sendMessage(msg1);
                    break;
                // When the pause page times out, the heart-rate timer stops and the machine
                // returns to idle.
                case MSG_PAUSE_PAGE_OVER_TIME://暂停状态
                    activity.stopTimerToHrBeat();
                    activity.stopToIdleFromPause();
                    break;
                case MSG_REFRESH_HEART://脉率数值刷新
                    activity.changePulse();
                    break;
                // The continue button is enabled only once; later messages find it already enabled
                // and do nothing.
                case MSG_PRO_ENABLE_CONTINUE://开放继续按钮
                    if (!activity.txt_running_pause_continue.isEnabled()) {
                        activity.txt_running_pause_continue.setTextColor(ContextCompat.getColor(activity.mContext, R.color.default_white));
                        activity.txt_running_pause_continue.setClickable(true);
                        activity.txt_running_pause_continue.setEnabled(true);
                    }
                    break;
                // These message codes are view ids, so a click can be posted through the handler
                // and run later on its thread.
                case R.id.txt_running_pause_quit:
                    activity.txt_running_pause_quit.performClick();
                    break;
                case R.id.txt_running_cool_down:
                    activity.txt_running_cool_down.performClick();
                    break;
                case MEG_COUNT_DOWN://准备阶段倒计时代码
                    int countDown = msg.arg1;
                    if (countDown <= 1) {
                        activity.txt_running_countdown.setText(activity.valueAndUnit(activity.getString(R.string.running_countDown_let_go),
                                activity.getString(R.string.running_countDown_start), activity.startTextSize));
                    }
                    if(countDown >= 1){
                        Support.buzzerRingLong(500);
                    }
                    // The -1 value ends the countdown. It stops the prepare timer, starts the
                    // refresh timer and reports equipment state 10.
                    if (countDown == -1) {  //Prepare to count down the end, judge whether it is a re-running
                        activity.stopTimerForPrepare();
                        activity.startTimerToRefreshParam();
                        WaHooUtils.getInstance().isChangeEquipmentState = 10;
                        if (activity.mRunningParam.isWarmUpPage) {
                            // The condition reduces to "rpm is nonzero or motion was already
                            // seen". In that case any leftover countdown text is hidden before the
                            // warm-up page opens.
                            if ((MachineManager.getInstance().curRpm != 0 && !activity.mRunningParam.startInRpm) || activity.mRunningParam.startInRpm) {
                                activity.txt_running_countdown.setText("");
                                activity.layout_running_countdown.setVisibility(View.GONE);
                                activity.txt_running_countdown.setVisibility(View.GONE);
                            }
                            activity.enterWarmUp();
                            // If the user is already moving when the warm-up opens, the warm-up
                            // hint is shown and marked at once, the same as the first moving tick
                            // in the refresh case.
                            if (MachineManager.getInstance().curRpm != 0 && !activity.mRunningParam.startInRpm) {
                                Support.buzzerRingLong(500);
                                activity.layout_running_countdown.setVisibility(View.VISIBLE);
                                activity.txt_running_countdown.setVisibility(View.VISIBLE);
                                activity.mRunningParam.startInRpm = true;
                                activity.setCountDownTipCenter();
                                activity.txt_running_countdown.setText("" + activity.getString(R.string.running_text_hint_9));
                            }
                        } else {
                            // Outside warm-up, obj carries the isContinue flag: the prepare
                            // timer's value from callback, or false from the end-of-warm-up
                            // message.
                            activity.initRunParamAndStartRun((Boolean) msg.obj);
                        }
                    }
                    break;
                // When the program time limit expires, the force-finish button is clicked, which
                // stops the run and opens the summary.
                case MSG_MAX_PROGRAM_TIME_TIME://强制结束
                    activity.txt_running_force_finish.performClick();
                    break;
                default:
                    break;
            }
        }
    }

}
