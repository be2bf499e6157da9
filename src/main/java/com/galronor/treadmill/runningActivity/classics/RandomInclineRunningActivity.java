/*
 * Runs a random-incline workout screen on top of BaseRunningActivity. Incline targets come in
 * rounds of 30 values copied from RunningDataManager.levelArray, and random values are generated
 * once those rounds run out. Timer callbacks (callback, paramRefreshProc, HrBeatProc) and error
 * reports post messages to mMsgHandler. The handler then drives the countdown, the per-tick
 * refresh, pausing, cool-down and finishing. Key events from the machine arrive through onCmdEvent
 * and change incline or stride. Run state is shared through mRunningParam and the MachineManager
 * and RunningDataManager singletons. onCreate must call init before initParamDataAndRunTimer,
 * because the second one writes to the chart view that init looks up.
 */
package com.galronor.treadmill.runningActivity.classics;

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

import java.util.Random;

/**
 * Workout screen whose incline profile is chosen round by round, with the counters and page flags
 * of a RandomInclineRunningParam kept in mRunningParam.
 */
public class RandomInclineRunningActivity extends BaseRunningActivity {

    /**
     * Shows the lap count, which refreshes compute as the floor of the distance run divided by a
     * 0.4 lap length.
     */
    private SelfTextView txt_running_loop;
    /**
     * Image picked by RandomInclineRunningParam.getDistance for the current metric or imperial
     * setting.
     */
    private ImageView img_running_loop;

    /**
     * Created with the no-argument Handler constructor while the activity is built, so it uses
     * that thread's Looper and every UI change posted from timer callbacks runs there.
     */
    private Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 is the countdown value that callback has already decremented, and obj is
                // the continue flag from the prepare timer.
                case MEG_COUNT_DOWN:
                    int countDown = msg.arg1;
                    if (countDown <= 1) {
                        txt_running_countdown.setText(valueAndUnit(getString(R.string.running_countDown_let_go), getString(R.string.running_countDown_start), startTextSize));
                    }
                    // Each countdown step from the start value down to 1 gives a 500 ms buzz. At 0
                    // only the "let go" text is set again, with no buzz.
                    if (countDown >= 1) {
                        if (MachineManager.getInstance().curRpm == 0 || mRunningParam.startInRpm) {
                        }
                        Support.buzzerRingLong(500);
                    }
                    if (countDown == -1) {
                        // Reduces to "curRpm is non-zero or startInRpm is set". If the machine is
                        // not turning yet, the countdown overlay stays up until the first refresh
                        // tick that sees a non-zero rpm.
                        if ((!(MachineManager.getInstance().curRpm == 0) || mRunningParam.startInRpm) && !mRunningParam.startInRpm ||
                                mRunningParam.startInRpm) {
                                txt_running_countdown.setText("");
                                layout_running_countdown.setVisibility(View.GONE);
                                txt_running_countdown.setVisibility(View.GONE);
                        }
                        // The run starts at -1 whether or not the overlay was hidden. The prepare
                        // timer is then swapped for the refresh timer, so MSG_REFRESH_PARAM_VALUE
                        // messages begin to arrive.
                        initRunParamAndStartRun((boolean) msg.obj);
                        stopTimerForPrepare();
                        startTimerToRefreshParam();
                        WaHooUtils.getInstance().isChangeEquipmentState = 10;
                    }
                    break;
                // One refresh tick. While the cool-down page is active, the tick only counts the
                // cool-down timer down and no workout totals are added.
                case MSG_REFRESH_PARAM_VALUE:
                    checkStartNoRpm();//检测不在Rpm内的开始
                    if (mRunningParam.isCoolDownPage) {
                        coolDownPageRefreshParam();
                    } else {
                        // The first tick with a non-zero rpm marks the run as started, buzzes once
                        // and removes the countdown overlay. Later ticks skip this because
                        // startInRpm stays true.
                        if (!(MachineManager.getInstance().curRpm == 0) && !mRunningParam.startInRpm) {
                            // 跑步模式下 - 在Rpm内
                            Support.buzzerRingLong(500);
                            mRunningParam.startInRpm = true;
                            txt_running_countdown.setText("");
                            layout_running_countdown.setVisibility(View.GONE);
                            txt_running_countdown.setVisibility(View.GONE);
                        }
                        // Until startInRpm is set, only the flashing tip runs, so time, distance
                        // and calories do not accumulate while the machine is still.
                        if (!mRunningParam.startInRpm) {
                            flickerTip();
                        } else {
                            runParamRefresh();
                        }
                    }
                    break;
                // obj must be the one-element int[] built by sendMesgProc; any other type fails
                // the cast.
                case MSG_PRO_ERROR_CMD:
                    int[] mesgWhat = (int[]) msg.obj;
                    checkErrorType(mesgWhat);
                    break;
                // Makes the pause page's continue button usable again. It changes nothing if the
                // button is already enabled.
                case MSG_PRO_ENABLE_CONTINUE:
                    if (!txt_running_pause_continue.isEnabled()) {
                        txt_running_pause_continue.setTextColor(ContextCompat.getColor(mContext, R.color.default_white));
                        txt_running_pause_continue.setClickable(true);
                        txt_running_pause_continue.setEnabled(true);
                    }
                    break;
                case MSG_REFRESH_HEART:
                    changePulse();
                    break;
                // The pause page timed out: the prepare timer is stopped and the machine returns
                // to idle from pause.
                case MSG_PAUSE_PAGE_OVER_TIME:
                    stopTimerForPrepare();
                    stopToIdleFromPause();
                    break;
                // Posted by callback after the max-program-time page's timer has been stopped, so
                // the forced finish is clicked once per expiry.
                case MSG_MAX_PROGRAM_TIME_TIME:
                    txt_running_force_finish.performClick();
                    break;
                // View ids serve as message codes here so that other code can trigger these
                // buttons through the handler. coolDownPageRefreshParam posts
                // txt_running_cool_down when the cool-down time runs out.
                case R.id.txt_running_cool_down:
                    txt_running_cool_down.performClick();
                    break;
                case R.id.txt_running_pause_quit:
                    txt_running_pause_quit.performClick();
                    break;
            }
        }
    };

    //---------------------------------------------------------------------------------------------------------------------//
    //-------------------------------------------------------------- 初始化 ---------------------------------------------------//

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the log tag used by this screen's Log calls, such as the one in runParamRefresh.
        TAG = "RandomIncline";
        Support.hideBottomUIMenu(this);
        // Inflates the layout and looks up the chart. It must come before
        // initParamDataAndRunTimer, which pushes the first incline round into lineChartView.
        init();
        initParamDataAndRunTimer();
        // In media mode the countdown and refresh timers are stopped and a third-party media
        // screen is opened instead. needResume marks that the run must be resumed afterwards.
        if (RunningDataManager.getInstance().isMediaMode) {
            needResume = true;
            stopTimerForPrepare();
            stopTimerToRefreshParam();
            enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
        } else {
            // false means the countdown ends with initRunParamAndStartRun(false), which records
            // the first speed, incline and heart-rate points.
            startTimerForPrepare(false);
        }
    }

    /**
     * Quitting from the pause page leads to cool-down rather than straight to the summary. The
     * refresh timer is restarted so cool-down ticks reach coolDownPageRefreshParam.
     */
    @Override
    protected void pauseQuit() {
        Support.buzzerRingOnce();
        closePausePage();
        startTimerToRefreshParam();
        enterCoolDownPage();
    }

    /**
     * Resumes from the pause page without a countdown. initRunParamAndStartRun(true) skips
     * recording new data points and resending the program speed and incline, and only restores the
     * run status and the current stage's incline and speed.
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
    public void onClick(View view) {
        // The base class handles shared controls first, and then the ids specific to this screen
        // are matched below.
        super.onClick(view);
        switch (view.getId()) {
            // A tag of 1 silences the buzzer for one click and is then reset to -1, so only that
            // single press is quiet. The tag must hold an Integer, or the cast fails.
            case R.id.btn_running_incline_down:
                if ((int) btn_running_incline_down.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_down.setTag(-1);
                }
                // The calibration image is the same in both units; it is set again each time the
                // incline changes.
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(-1, 0.0f, true);
                break;
            case R.id.btn_running_incline_up:
                if ((int) btn_running_incline_up.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_up.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(1, 0.0f, true);
                break;
            // The media in and out buttons only swap which button group is visible; they do not
            // start or stop any media here.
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
            // Cool-down finish: marks the machine as paused and stops the heart-rate,
            // max-program-time and refresh timers. The accumulated time, distance and calories are
            // then passed to the summary.
            case R.id.txt_running_cool_down:
                Support.buzzerRingLong(1000);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToHrBeat();
                stopTimerToMaxProgramTimeEnd();
                stopTimerToRefreshParam();
                //跳转至总结页面
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime,
                        mRunningParam.alreadyRunDistance,
                        mRunningParam.alreadyRunCalories,
                        true);
                break;
            // Forced finish at max program time. Unlike cool-down, only the max-program timer is
            // stopped here before the totals go to stopRunAndSkipToSumActivity.
            case R.id.txt_running_force_finish:
                Support.buzzerRingLong(1000);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToMaxProgramTimeEnd();
                //跳转至总结页面
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime,
                        mRunningParam.alreadyRunDistance,
                        mRunningParam.alreadyRunCalories,
                        true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCmdEvent(Message mesg) {
        /** 从暂停页继续运动 */
        if(mesg.arg1 == 0xCC){
            // 0xCC is checked before any error or page filter. It resumes the run only while the
            // pause page is visible and is ignored otherwise.
            if(running_pause_page.getVisibility() == View.VISIBLE){
                Support.buzzerRingLong(500);
                pauseContinue();
                isRpmStart = true;
            }
            return;
        }
        // -1 sets both buzzer flags and applies no incline or stride change.
        if (mesg.arg1 == -1) {
            mRunningParam.handBuzzer = true;
            mRunningParam.disableBuzzer = true;
        } else if (!ErrorProcManager.getInstance().isHasERR || ErrorProcManager.getInstance().isLevelError()) {
            // Incline and stride keys are ignored while the pause, prepare or max-program-time
            // page is shown, and when a non-level error is present.
            if (mRunningParam.isPausePage || mRunningParam.isPreparePage || mRunningParam.isMaxProgramTimePage) {
                return;
            }

            // Each code below 136 in this switch lowers the incline by one step and each one from
            // 140 raises it. Only 136, 144, 140 and 148 buzz; the others change the incline
            // silently.
            switch (mesg.arg1) {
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

            // Stride keys apply only on the E1200. Their codes (0x04 to 0x21) do not overlap the
            // incline codes above, so one event matches at most one of the two switches.
            if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
                switch (mesg.arg1) {
                    // Each pair of codes sets a fixed stride and sends a matching count; for
                    // example, 0x0C gives curStride 22 and setInclineCount(4).
                    case 0x04:
                    case 0x05:
                        MachineManager.getInstance().curStride = 19;
                        Support.buzzerRingOnce();
                        btn_quick_stride_length.performClick();
                        SerialUtils.getInstance().setInclineCount(1);
                        break;
                    case 0x08:
                    case 0x09:
                        MachineManager.getInstance().curStride = 20;
                        Support.buzzerRingOnce();
                        btn_quick_stride_length.performClick();
                        SerialUtils.getInstance().setInclineCount(2);
                        break;
                    case 0x0C:
                    case 0x0D:
                        MachineManager.getInstance().curStride = 22;
                        Support.buzzerRingOnce();
                        btn_quick_stride_length.performClick();
                        SerialUtils.getInstance().setInclineCount(4);
                        break;
                    case 0x10:
                    case 0x11:
                        MachineManager.getInstance().curStride = 23;
                        Support.buzzerRingOnce();
                        btn_quick_stride_length.performClick();
                        SerialUtils.getInstance().setInclineCount(5);
                        break;
                    case 0x14:
                    case 0x15:
                        MachineManager.getInstance().curStride = 25;
                        Support.buzzerRingOnce();
                        btn_quick_stride_length.performClick();
                        SerialUtils.getInstance().setInclineCount(7);
                        break;
                    // 0x1C/0x1D step the stride up and 0x20/0x21 step it down through
                    // strideChange, which returns the count that is sent.
                    case 0x1C:
                    case 0x1D:
                        Support.buzzerRingOnce();
                        btn_quick_stride_length.performClick();
                        SerialUtils.getInstance().setInclineCount(strideChange(1));
                        break;
                    case 0x20:
                    case 0x21:
                        Support.buzzerRingOnce();
                        btn_quick_stride_length.performClick();
                        SerialUtils.getInstance().setInclineCount(strideChange(-1));
                        break;
                    default:
                        break;
                }
                // Runs after every E1200 key event that reaches here, even when no stride code
                // matched.
                resetStrideView();
            }
        }
    }

    // 异常结束
    @Override
    public void errorEventPro(int errorValue) {
        // When isDC400Fold is set, every value, including 0, is forwarded to the handler without
        // filtering.
        if (MachineManager.getInstance().isDC400Fold) {
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            return;
        }
        switch (errorValue) {
            case 0:
                // 无错误
                break;
            case -2:
                sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
                break;
            default:
                if (ErrorProcManager.getInstance().isLevelError(errorValue)) {
                    // A level error is forwarded only when it differs from the last one stored in
                    // inclineError, so the same incline error value reported repeatedly posts a
                    // single message. Other non-zero errors post every time.
                    if (errorValue != inclineError) {
                        inclineError = errorValue;
                        sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
                    }
                } else {
                    sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
                }
                break;
        }
    }

    /**
     * One timer callback shared by three pages, checked in this order: pause page, then prepare
     * countdown, then max-program-time page.
     */
    @Override
    public void callback() {
        if (mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_PAUSE_PAGE_OVER_TIME);
        } else if (mRunningParam.isPreparePage) {
            // The countdown is decremented before posting, so a start value of 3 posts 2, 1, 0 and
            // then -1, which starts the run.
            mRunningParam.countDown--;
            Message msg = new Message();
            msg.what = MEG_COUNT_DOWN;
            msg.arg1 = mRunningParam.countDown;
            msg.obj = mPreparePageTimer.getIsContinue();
            mMsgHandler.sendMessage(msg);
        } else if (mRunningParam.isMaxProgramTimePage) {
            // The timer is stopped before the finish message is posted, so the page cannot post it
            // twice.
            stopTimerToMaxProgramTimeEnd();
            mMsgHandler.sendEmptyMessage(MSG_MAX_PROGRAM_TIME_TIME);
        }
    }

    //--------------------------------	逻辑控制模块接口    ----------------------	//

    @Override
    public void paramRefreshProc() {
        // Refresh ticks are dropped unless isRefreshPage is set.
        if (mRunningParam.isRefreshPage) {
            // 跑步页面刷新主函数
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);
        }
    }

    /**
     * Heart-rate display updates are skipped on the pause page.
     */
    @Override
    public void HrBeatProc() {
        if (!mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_HEART);
        }
        // Workout data is handed to waHooWorkDataUpData on every beat, including while paused.
        waHooWorkDataUpData();
    }

    //--------------------------------	逻辑控制页面    ----------------------	//

    @Override
    public void coolDownPageRefreshParam() {
        // Counts down once per refresh tick. With a start value of N, the base refresh runs N
        // times and the (N+1)th tick ends the cool-down.
        mRunningParam.coolDownTimer--;
        // Below zero the timer is clamped to 0 and the page flag is cleared, so later ticks stop
        // coming here. The cool-down button click is then posted, which leads to the summary.
        if (mRunningParam.coolDownTimer < 0) {
            mRunningParam.coolDownTimer = 0;
            mRunningParam.isCoolDownPage = false;
            mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
            return;
        }
        super.coolDownPageRefreshParam();
    }

    //---------------------------------------------------------------------------------------------------------------------//
    //-------------------------------------------------------------- 控件初始化 ------------------------------------------------//

    private void init() {
        // Inflates the workout-specific layout and inserts it at index 0 of running_mode_layout
        // before any of its children are looked up.
        showWorkView = inflateRunningView(R.layout.activity_running_classics_random_incline);
        // With no layout available the activity is asked to finish and the view lookups are
        // skipped.
        if (showWorkView == null) {
            finish();
            return;
        } else {
            running_mode_layout.addView(showWorkView, 0);
        }
        lineChartView = running_mode_layout.findViewById(R.id.min_chart_view);
        // The chart is display-only here, drawn with draw type 1. runParamRefresh later reads that
        // type back when sending stage targets.
        lineChartView.setClickAble(false);
        lineChartView.setDrawType(1);
        min_chart_view_unit = running_mode_layout.findViewById(R.id.min_chart_view_unit);

        txt_running_loop = running_mode_layout.findViewById(R.id.txt_running_loop);
        img_running_loop = running_mode_layout.findViewById(R.id.img_running_loop);
        // Starts at zero laps; both refresh paths then recompute the count from the distance run.
        txt_running_loop.setText("0"+getString(R.string.running_text_laps));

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

    //---------------------------------------------------------------------------------------------------------------------//
    //-------------------------------------------------------------- 参数初始化 ------------------------------------------------//

    /** 初始化参数 运行参数 定时器 */
    private void initParamDataAndRunTimer() {
        // A fresh param object per screen. The first 30 levels of RunningDataManager.levelArray
        // form round 0, so levelArray needs at least 30 entries or the copy throws
        // IndexOutOfBoundsException.
        mRunningParam = new RandomInclineRunningParam(mContext);
        //每次进来，显示第一轮的坡度数组
        System.arraycopy(RunningDataManager.getInstance().levelArray, 0, mRunningParam.mInclineItemValueArray, 0, 30);
        mRunningParam.round = 0;
        lineChartView.setLevelList(mRunningParam.mInclineItemValueArray);
        lineChartView.postInvalidate();

        /** ====================	0  已经运行的参数	  =====================	*/
        float alreadyRunTime = 0;                              // 已经跑的时间
        float tgDis = 0;                               // 已经跑动的距离[km]
        float tgCal = 0;                               // 消耗热量[kcal]

        /** ====================	1  设定参数	      =====================	*/

        mRunningParam.isOpenProgramMaxTime = StorageParam.getIsOpenProgramMaxTime(mContext);    // 是否开启程序运行超时
        // The stored max program time is multiplied by 1000 here, and the run target is also
        // scaled by 1000, so both limits are kept in milliseconds.
        mRunningParam.programMaxTime = StorageParam.getProgramRunMaxTime(mContext) * 1000L;      // 程序最大运行时间

        mRunningParam.isSetTime = true;

        // A target time of 0 or less turns off the countdown display, and time then only counts
        // up.
        mRunningParam.runMaxTime = RunningDataManager.getInstance().targetTime * 1000.0f;
        if (mRunningParam.runMaxTime <= 0) {
            mRunningParam.isSetTime = false;
        }

        /** ====================	2  其他参数    =====================	*/
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setVisibility(View.VISIBLE);
        }
        float tgTime = mRunningParam.runMaxTime;

        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(alreadyRunTime));
        txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(tgTime));
        // On E1000 and E1200 the rpm is shown doubled and the speed field shows the step count
        // instead of a speed.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText("" + (MachineManager.getInstance().curRpm) * 2);
        } else {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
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
        if (!isMetric) {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(tgDis)), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(tgDis), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }
        txt_running_pulse.setText("" + 0);
        txt_running_mets.setText("" + 0.0f);
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(tgCal) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("" + 0);

        // A current level error replaces the incline figure with the error display; otherwise the
        // first value of the round is shown.
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) mRunningParam.mInclineItemValueArray[0], unit_percentage, ctrlUnitTextSize));
        }
        mRunningParam.runStageNum = 0;
        // Records the step count at start as the baseline for this run's step totals.
        mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;
    }

    /** 初始化跑步参数并开始跑步
     * @param isContinue 是继续 ps是从暂停中继续
     */
    public void initRunParamAndStartRun(boolean isContinue) {
        // A fresh start (not a continue) records the first speed, incline and heart-rate points
        // and sends the current stage's targets with draw type 1.
        if (!isContinue) {
            RunningDataManager.getInstance().addSpeedData(mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum], 0);
            RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum], 0);
            RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, 0);
            setRunProgSpeedSlope(mRunningParam.runStageNum, 1);
        }
        // The motor run status is set only when isRelease is false; the current stage's incline
        // and speed are copied to MachineManager in both cases.
        if(!mRunningParam.isRelease){
            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
        }
        MachineManager.getInstance().curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        MachineManager.getInstance().curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];
    }

    /**
     * Redraws every field from the current totals without adding anything. This is for showing the
     * screen again, not for counting a tick.
     */
    @Override
    public void reSettingParamShow() {
        if (RunningDataManager.getInstance().mediaType != -1) {
            img_running_media_back.setVisibility(View.VISIBLE);
        } else {
            img_running_media_back.setVisibility(View.GONE);
        }
        // Speed is derived from the current rpm, while incline comes from the stage's target value
        // rather than the machine's reported incline.
        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);          // 速度 km/h
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        float showRunDistance = mRunningParam.mShowRunDistance;                                // 显示运动的距离
        float showRunCalories = mRunningParam.mShowRunCalories;                                // 显示燃烧的卡路里
        if (showRunCalories < 0) {
            showRunCalories = 0;
        }
        float runCaloriesStr = UnitUtil.getFloatBy1f(showRunCalories);
        if (showRunDistance < 0) {
            showRunDistance = 0;
        }
        float showRunTimes = mRunningParam.mShowRunTime;                // 显示已经运动的时间
        // With a target time, the second clock shows time remaining: for example, a target of
        // 1,800,000 ms after 600,000 ms run shows 1,200,000 ms, and never less than 0.
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                showRunTimes = 0;
            } else {
                showRunTimes = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
            }
        }
        // Only the remaining-time value wraps: 36,000,000 ms becomes 1,000 ms. The elapsed clock
        // below is not wrapped.
        if (showRunTimes >= (35999 * 1000)) {
            showRunTimes = showRunTimes % (35999 * 1000);
        }
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(showRunTimes));
        }
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) slope, unit_percentage, ctrlUnitTextSize));           // 坡度
        }
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));      // 卡路里
        txt_running_watt.setText("" + FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline));
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");                                                             // 脉搏
        if (!isMetric) {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(showRunDistance))), 2) + " ", unit_m, runParamUnitTextSize));
        } else {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showRunDistance), 2) + " ", unit_km, runParamUnitTextSize));
        }
        float mShowRunElevationGain = mRunningParam.mShowRunElevationGain;                                              // 显示爬升
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        } else {
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));        // 速度
            }
        }
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText("" + (MachineManager.getInstance().curRpm * 2));
        } else {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        }
        // Pace and METs are refreshed only when the run status is not STA_NOR.
        if (!(MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal())) {
            refreshPaceTimeString(speed, slope);
            float weight = Float.valueOf(RunningDataManager.getInstance().weight);                                          // weight 体重
            txt_running_mets.setText("" + UnitUtil.getFloatBy1f(FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope)));           // 代谢
        }
        float loopDistance;
        if (isMetric) {
            loopDistance = UnitUtil.getFloatBy1f(0.4f);
        } else {
            loopDistance = UnitUtil.getKmToMile(0.4f);
        }
        // Laps are the floor of the distance divided by 0.4, with both converted to miles in
        // imperial mode; for example, 1.0 km gives floor(2.5) = 2 laps.
        txt_running_loop.setText(((int) Math.floor((isMetric ? mRunningParam.alreadyRunDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance)) / loopDistance)) + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((RandomInclineRunningParam) mRunningParam).getDistance(isMetric));

        // fanStatus is used as an index into FanImgs, so it must stay within that array's range.
        btn_running_fan.setImageResource(CTConstant.FanImgs[MachineManager.getInstance().fanStatus]);
    }

    /** 跑步页面刷新主函数 */
    public synchronized void runParamRefresh() {
        // One workout tick, synchronized so that two ticks never update the totals at the same
        // time. Nothing accumulates when the steps check fails; the pause page opens instead.
        checkWiFiBleState();
        boolean check = checkStepsState();
        if (!check) {
            enterPausePage();
            return;
        }

        // Updates runStageNum before it is used to read the stage's incline further down. An HRC
        // pause signal stops the refresh timer, opens the pause page and clears the status, and
        // the rest of this tick still runs.
        mRunningParam.getRunStageNum();
            // 如果hrc传来暂停信号
            if(mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS)
            {
                stopTimerToRefreshParam();
                enterPausePage();
                mRunningParam.HRC_RUN_STATUS = 0;
            }

        // 显示已经运行的时间
        float showRunTimes = mRunningParam.mShowRunTime;
        // Same remaining-time calculation and wrap as in reSettingParamShow.
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                showRunTimes = 0;
            } else {
                showRunTimes = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
            }
        }
        if (showRunTimes >= (35999 * 1000)) {
            showRunTimes = showRunTimes % (35999 * 1000);
        }
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(showRunTimes));
        }

        // Warning tip and two short buzzes shortly before the end.
        if (mRunningParam.isRunEndBeforeTwoSecond()) {
            txt_tip.setText(R.string.running_text_hint_32);//结束前2秒
            Support.buzzerRingMoreTime(200,2);
        }
        // isRunEnd() returns -1 while running. Otherwise this tick adds nothing: 1 with max
        // program time enabled opens the forced-finish page, and 0 opens cool-down once.
        if (mRunningParam.isRunEnd() != -1) {
            if (mRunningParam.isOpenProgramMaxTime && mRunningParam.isRunEnd == 1 && !mRunningParam.isMaxProgramTimePage) {
                Support.MusicPause(mContext);
                enterForceFinishPage();
                return;
            }
            if ((!mRunningParam.isCoolDownPage) && mRunningParam.isRunEnd == 0 && !mRunningParam.isMaxProgramTimePage) {
                Support.MusicPause(mContext);
                Support.buzzerRingLong(1000);
                enterCoolDownPage();
            }
            return;
        }
        // On a stage change the new targets are sent. The login history array is loaded first only
        // at stage 0 when isFirst is false.
        if (mRunningParam.isShowInclineAndSpeedIcon()) {           //设置Incline和Speed变化的图标
            Log.d(TAG, "isShowInclineAndSpeedIcon");
            //第一个，load记录
            if(mRunningParam.runStageNum == 0&&!mRunningParam.isFirst){
                loadLoginHistoryArray();
            }

            setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
        }
        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);                          // 当前速度
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];                               // 当前坡度
        // 燃烧卡路里
        float weight = Float.valueOf(RunningDataManager.getInstance().weight);                                         // weight 体重
        // Calories depend on weight, rpm and the stage incline. They go into both the run total
        // and the shown total, so the two can be tracked separately.
        float curRunCalories = FormulaUtil.getRunCaloriesPerSecond(weight, MachineManager.getInstance().curRpm, slope);
        mRunningParam.alreadyRunCalories += curRunCalories;
        mRunningParam.mShowRunCalories += curRunCalories;
        mRunningParam.alreadyRunWatt += FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline);
        // Steps are overwritten with the machine's running count, while stride is summed every
        // tick.
        mRunningParam.alreadyRunSteps = MachineManager.getInstance().curSteps;
        mRunningParam.alreadyRunStride += MachineManager.getInstance().curStride;
        float showRunCalories = mRunningParam.mShowRunCalories;
        // The shown calories wrap past 9999: 10,500 is displayed as 501, while alreadyRunCalories
        // keeps the full value.
        if (showRunCalories > 9999) {
            showRunCalories = UnitUtil.getFloatBy4f(showRunCalories % 9999);
        }
        float runCaloriesStr = UnitUtil.getFloatBy1f(showRunCalories);
        // 运动距离
        float curRunDistance = FormulaUtil.getRunDistances(speed, 0.00027777778f);
        // The distance for this tick comes from the current speed and a time factor of 1/3600.
        mRunningParam.alreadyRunDistance += curRunDistance;
        mRunningParam.mShowRunDistance += curRunDistance;
        float showRunDistance = mRunningParam.mShowRunDistance;                          // 显示运动的距离
        // The shown distance wraps at 999.99, while alreadyRunDistance keeps the full value and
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
        txt_running_loop.setText(((int) Math.floor((isMetric ? mRunningParam.alreadyRunDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance)) / loopDistance)) + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((RandomInclineRunningParam) mRunningParam).getDistance(isMetric));

        // Machine totals kept in storage: the run-time counter goes up by 1 per tick, and this
        // tick's distance is added to the total and lubrication distances.
        StorageParam.setRunTotalTime(mContext, StorageParam.getRunTotalTime(mContext) + 1);
        StorageParam.addRunTotalDis(mContext, curRunDistance);
        StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + curRunDistance);

        mRunningParam.alreadyRunIncline += slope;
        if (!isMetric) {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(showRunDistance)), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showRunDistance), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }
        // 运动坡度
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) slope, unit_percentage, ctrlUnitTextSize));
        }
        // 运动爬升
        float curElevationGain = FormulaUtil.getElevationGain(curRunDistance * 1000, slope);
        // Elevation gain uses this tick's distance scaled by 1000 and the stage incline.
        mRunningParam.alreadyRunElevationGain += curElevationGain;
        mRunningParam.mShowRunElevationGain += curElevationGain;
        float showElevationGain = mRunningParam.mShowRunElevationGain;
        if (showElevationGain >= 9999f) {
            showElevationGain = UnitUtil.getFloatToIntUp(showElevationGain % 9999f);
        }
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        } else {
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));        // Speed
            }
        }
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText("" + (MachineManager.getInstance().curRpm * 2));
        } else {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        }
        /** 配速时间 */
        refreshPaceTimeString(speed, slope);
        // mets
        float curMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope);
        // METs are summed into a run total, while mShowRunMets keeps only the latest value.
        mRunningParam.alreadyRunMets += curMets;
        mRunningParam.mShowRunMets = curMets;
        txt_running_mets.setText("" + UnitUtil.getFloatBy1f(curMets));
        // 脉搏
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("" + FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline));
        // 保存运动数据
        if (mRunningParam.alreadyRunTime >= 2 * 3600 * 1000 && mRunningParam.isAccOneMin()) {
            // Records this tick's speed, incline and METs through saveRunningData.
            saveRunningData(speed, slope, curMets);
        } else if (mRunningParam.alreadyRunTime > 30 * 60 * 1000 && mRunningParam.isAccHalfMin() && mRunningParam.alreadyRunTime <= 2 * 3600 * 1000) {
            saveRunningData(speed, slope, curMets);
        } else {
            saveRunningData(speed, slope, curMets);
        }
    }

    /**
     * Advances to the next 30-value round of levelArray. For example, with 90 levels, rounds 1 and
     * 2 copy indexes 30 to 59 and 60 to 89.
     */
    @Override
    public void saveUnChangeRoundArray() {
        mRunningParam.round++;
        // For round 3 of 90 levels the check is 120 > 90, which goes to the else branch.
        if ((mRunningParam.round + 1) * 30 <= RunningDataManager.getInstance().levelArray.length) {
            System.arraycopy(RunningDataManager.getInstance().levelArray, mRunningParam.round * 30, mRunningParam.mInclineItemValueArray, 0, 30);
        } else {
            // Once no full round remains, the counter goes back to the last valid round, the
            // history is saved and a random round is generated.
            mRunningParam.round--;
            saveHasRunHistory();
            reBuildRoundArray();
        }
    }

    /**
     * Fills one round with random inclines and holds the speed at the round's last value.
     */
    @Override
    public void reBuildRoundArray() {
        Random random = new Random();
        for (int i = 0; i < 30; i++) {
            // Each incline is an integer from 0 up to maxInclineSetting minus 1. A setting below 1
            // makes Random.nextInt throw IllegalArgumentException.
            mRunningParam.mInclineItemValueArray[i] = random.nextInt((int) maxInclineSetting);
            // Index 29 is copied onto itself on the last pass, so every speed becomes the old
            // final speed.
            mRunningParam.mSpeedItemValueArray[i] = mRunningParam.mSpeedItemValueArray[29];
        }
        // The first and last inclines of a random round are capped at 3, which keeps the change at
        // the round boundaries moderate.
        if (mRunningParam.mInclineItemValueArray[0] >= 3) {
            mRunningParam.mInclineItemValueArray[0] = 3;
        }
        if (mRunningParam.mInclineItemValueArray[29] >= 3) {
            mRunningParam.mInclineItemValueArray[29] = 3;
        }
    }

    /**
     * Wraps the value in a one-element int[] because the handler's error case casts obj to int[]
     * before passing it to checkErrorType.
     */
    public void sendMesgProc(int msg, int value) {
        if (mMsgHandler != null) {
            Message mesg = new Message();
            mesg.what = msg;
            int[] mesgWhat = new int[1];
            mesgWhat[0] = value;
            mesg.obj = mesgWhat;
            mMsgHandler.sendMessage(mesg);
        }
    }


}
