/*
 * Runs the goal workout screen. It reads the target time, distance and calories from
 * RunningDataManager, shows one to three goal images plus a lap counter, and runs a countdown
 * before starting the run. After that, a refresh tick adds up calories, distance, elevation and
 * METs. Timer and device callbacks (callback, paramRefreshProc, HrBeatProc, errorEventPro) only
 * post messages to mMsgHandler, and the UI work happens in handleMessage on the handler's looper.
 * mRunningParam, arrayImgs, itemCount and distanceInx are shared by the layout setup, the per-tick
 * refresh and the redisplay after wake-up. init must run before initParamDataAndRunTimer because
 * the second one uses the views that init looks up.
 */
package com.galronor.treadmill.runningActivity.classics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

/**
 * <p>
 * 运动中页面
 */
public class GoalRunningActivity extends BaseRunningActivity {
    /**
     * 运动数据展示view
     */
    private ImageView running_classic_goal_1, running_classic_goal_2, running_classic_goal_3, img_goal_distance_finish;
    /**
     * Shows the remaining laps as "N\nLAPS TO GO". setWorkItemView makes it visible only when a
     * distance goal is set, and both refresh methods rewrite it.
     */
    private TextView tv_classic_goal_2;

    /**
     * 目标个数  图片id集合
     */
    int itemCount = 0;
    /**
     * Holds the image slot for each goal in the fixed order calories, distance, time, with
     * itemCount as the next free slot. A value of -1 tells setWorkViewImage to leave that
     * ImageView unchanged. itemCount is never reset, so setWorkItemView may run only once: a
     * second pass would index past slot 2 and throw.
     */
    int[] arrayImgs = {-1, -1, -1};

    /**
     * 距离值 在数组中的位置
     */
    int distanceInx = -1;


    /**
     * Sets TAG after super.onCreate and before any Log call in onClick. It builds the layout, then
     * the run parameters, then picks one of two start paths: resuming straight into third-party
     * media use, or the normal prepare countdown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "Goal";
        /*隐藏虚拟按键, 并且全屏*/
        Support.hideBottomUIMenu(this);
        // init can call finish() when the workout layout does not inflate.
        // initParamDataAndRunTimer still runs right after it and relies on lineChartView,
        // tv_classic_goal_2 and the other views being set.
        init();
        initParamDataAndRunTimer();
        // In media mode the screen skips the countdown. Both the prepare and the refresh timers
        // are stopped, needResume is set, and the media type stored in RunningDataManager is
        // handed to enterThirdPartyUsage.
        if (RunningDataManager.getInstance().isMediaMode) {
            needResume = true;
            stopTimerForPrepare();
            stopTimerToRefreshParam();
            enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
        } else {
            // While isPreparePage is set, each prepare-timer tick reaches callback(). callback()
            // decrements countDown and posts MEG_COUNT_DOWN, which this handler turns into the
            // countdown display and finally the run start.
            startTimerForPrepare(false);
        }
    }

    /**
     * 界面消息处理handler
     */
    private Handler mMsgHandler = new Handler() {
        // Every UI change requested by a timer or a device thread is applied here, with msg.what
        // picking the action. Several cases reuse button clicks through performClick, so a timer
        // or key path goes through the same onClick logic as a touch.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // View ids also serve as message codes. coolDownPageRefreshParam posts
                // txt_running_cool_down when its timer runs out, which ends the workout through
                // onClick.
                case R.id.txt_running_pause_quit:
                    txt_running_pause_quit.performClick();
                    break;
                case R.id.txt_running_cool_down:
                    txt_running_cool_down.performClick();
                    break;
                // arg1 holds the count after callback has already decremented it. Messages
                // carrying 2, 1, 0, -1 play out as follows: 2 buzzes; 1 buzzes and shows the start
                // text; 0 keeps the text with no buzz; -1 starts the run.
                case MEG_COUNT_DOWN:  //倒计时
                    int countDown = msg.arg1;
                    if (countDown <= 1) {
                        txt_running_countdown.setText(valueAndUnit(getString(R.string.running_countDown_let_go),
                                getString(R.string.running_countDown_start), startTextSize));
                    }
                    if (countDown >= 1) {//响
                        Support.buzzerRingLong(500L);
                    }
                    if (countDown == -1) {  //开始运动
                        // The condition reduces to curRpm != 0 || startInRpm. The overlay is
                        // hidden here only when the pedals are already turning or a start in rpm
                        // was already seen. Otherwise it stays up until the refresh branch sees
                        // the first nonzero rpm.
                        if (MachineManager.getInstance().curRpm != 0 && !mRunningParam.startInRpm
                                || (mRunningParam.startInRpm)) {
                            /*隐藏倒计时  显示 let——go*/
                            txt_running_countdown.setText("");
                            layout_running_countdown.setVisibility(View.GONE);
                            txt_running_countdown.setVisibility(View.GONE);
                        }
                        // msg.obj is the Boolean from mPreparePageTimer.getIsContinue() that
                        // callback() attached. The run state is set first, then the prepare timer
                        // is stopped and the refresh timer started, so later ticks go to
                        // MSG_REFRESH_PARAM_VALUE instead of the countdown.
                        initRunParamAndStartRun((Boolean) msg.obj);
                        stopTimerForPrepare();
                        startTimerToRefreshParam();
                        // Gets the same value as in pauseContinue, so both run-start paths leave
                        // the WaHoo state identical.
                        WaHooUtils.getInstance().isChangeEquipmentState = 10;
                    }
                    break;
                // Each refresh tick calls checkStartNoRpm first. The cool-down page takes its own
                // branch. Otherwise, until the first nonzero rpm the screen only calls flickerTip,
                // and after that every tick goes through runParamRefresh.
                case MSG_REFRESH_PARAM_VALUE: //从准备页面开始运行, 检测转速
                    checkStartNoRpm();
                    if (mRunningParam.isCoolDownPage) {//冷却页面刷新
                        coolDownPageRefreshParam();
                    } else {
                        // Setting startInRpm inside this block means the 500 ms buzz and hiding
                        // the overlay happen only once per run, on the first tick that reports
                        // rpm.
                        if ((MachineManager.getInstance().curRpm != 0 && !mRunningParam.startInRpm)) {
                            Support.buzzerRingLong(500L);
                            mRunningParam.startInRpm = true;
                            /*隐藏倒计时  显示 let——go*/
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
                // msg.obj is the one-element int array built by sendMesgProc, carrying the error
                // value from errorEventPro.
                case MSG_PRO_ERROR_CMD:  //错误提示
                    checkErrorType((int[]) msg.obj);
                    break;
                // The isEnabled check keeps repeated messages from reapplying the white color and
                // the click flags once the continue button is usable again.
                case MSG_PRO_ENABLE_CONTINUE: //恢复继续按钮可用
                    if (!txt_running_pause_continue.isEnabled()) {
                        txt_running_pause_continue.setTextColor(ContextCompat.getColor(mContext, R.color.default_white));
                        txt_running_pause_continue.setClickable(true);
                        txt_running_pause_continue.setEnabled(true);
                    }
                    break;
                case MSG_REFRESH_HEART:  //脉搏 心率改变
                    changePulse();
                    break;
                // Posted by callback() when the timer fires while the pause page is showing. It
                // stops the prepare timer and ends the run from pause.
                case MSG_PAUSE_PAGE_OVER_TIME: //暂停页面计时结束, 停止运动
                    stopTimerForPrepare();
                    stopToIdleFromPause();
                    break;
                // Reuses the force-finish click, so the max-program-time end follows the same
                // summary path as a manual force finish.
                case MSG_MAX_PROGRAM_TIME_TIME://超过系统时间强制结束
                    txt_running_force_finish.performClick();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Closes the pause page and restarts the refresh timer before entering cool-down. The refresh
     * branch of the handler checks isCoolDownPage and routes ticks to coolDownPageRefreshParam,
     * which counts the cool-down time down.
     */
    @Override
    protected void pauseQuit() {
        Support.buzzerRingOnce();
        closePausePage();
        startTimerToRefreshParam();
        enterCoolDownPage();
    }


    /**
     * Repeats the countdown's start step with isContinue true. initRunParamAndStartRun then skips
     * recording a new first speed, incline and heart-rate point, so the stored history keeps its
     * earlier entries.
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
     * 点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // super.onClick handles the shared controls first. This switch only adds the goal screen's
        // own behavior.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_running_incline_down:  //坡度-
                Log.d(TAG, "btn_inclinemode_down");
                // The incline button tag must already hold an Integer, or the cast fails. A tag of
                // 1 suppresses the buzz for this one click and resets the tag to -1. Any other tag
                // buzzes.
                if ((Integer) btn_running_incline_down.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_down.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                // Steps the incline down by one. The up button at the next case does the same with
                // +1.
                setInclineValue(-1, 0, false);
                break;
            case R.id.btn_running_incline_up:  //坡度+
                Log.d(TAG, "btn_inclinemode_up" + btn_running_incline_up.getTag());
                if ((Integer) btn_running_incline_up.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_up.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(1, 0, false);
                break;
            // The media out and in buttons only swap which controls are visible. The pause-page
            // variants share the "in" handling.
            case R.id.img_running_media_out:
            case R.id.txt_running_media_out:
                Support.buzzerRingOnce();
                btn_running_media_out_layout.setVisibility(View.GONE);
                img_running_media_in.setVisibility(View.VISIBLE);
                txt_running_media_in.setVisibility(View.VISIBLE);
                break;
            case R.id.img_running_media_in:
            case R.id.txt_running_media_in:
            case R.id.txt_running_media_in_pause:
            case R.id.img_running_media_in_pause:
                Support.buzzerRingOnce();
                btn_running_media_out_layout.setVisibility(View.VISIBLE);
                img_running_media_in.setVisibility(View.GONE);
                txt_running_media_in.setVisibility(View.GONE);
                break;
            // Sets the machine to STA_PAUSE and stops the max-program-time timer. It then opens
            // the summary with the accumulated time, distance and calories.
            case R.id.txt_running_force_finish: //强制结束
                Support.buzzerRingLong(1000L);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToMaxProgramTimeEnd();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime,
                        mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
                break;
            // Reached by a touch or by the cool-down timer running out. Compared with force
            // finish, it also stops the heart-rate and refresh timers before opening the summary
            // with the same totals.
            case R.id.txt_running_cool_down:  //冷却组件
                Support.buzzerRingLong(1000L);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToHrBeat();
                stopTimerToMaxProgramTimeEnd();
                stopTimerToRefreshParam();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime,
                        mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
                break;
            default:
                break;
        }
    }

    /**
     * 命令处理事件
     *
     * @param msg
     */
    @Override
    public void onCmdEvent(Message msg) {
        // Code 204 is checked before the error and page filters below, so it still works while
        // paused. It only acts when the pause page is visible, resuming the run and setting
        // isRpmStart.
        if (msg.arg1 == 204) {//暂停继续
            if (running_pause_page.getVisibility() == View.VISIBLE) {
                Support.buzzerRingLong(500);
                pauseContinue();
                isRpmStart = true;
            }
            return;
        }
        // Code -1 only sets both buzzer flags on mRunningParam and stops there.
        if (msg.arg1 == -1) {
            mRunningParam.handBuzzer = true;
            mRunningParam.disableBuzzer = true;
            return;
        }

        // While an error is flagged, only a level error lets keys continue. Any other active error
        // drops every remaining code.
        if (ErrorProcManager.getInstance().isHasERR) {
            if (!ErrorProcManager.getInstance().isLevelError())
                return;
        }
        // Incline and stride keys are ignored on the pause, prepare and max-program-time pages.
        if (mRunningParam.isPausePage || mRunningParam.isPreparePage ||
                mRunningParam.isMaxProgramTimePage) {
            return;
        }
        // Each code is mapped to a buzz choice and a direction. 136 and 144 step the incline down
        // with a buzz; 137, 138, 149 and 150 step it down silently; 140 and 148 step it up with a
        // buzz; 141, 142, 145 and 146 step it up silently. Every listed code first shows the
        // incline profile.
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

        /*步幅键  加减 速*/
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            // Only for E1200 devices. Each code pair sets a fixed curStride and sends a matching
            // count: 4/5 give 19 and 1, 8/9 give 20 and 2, 12/13 give 22 and 4, 16/17 give 23 and
            // 5, 20/21 give 25 and 7. Codes 28/29 and 32/33 step through strideChange(+1 or -1)
            // and send its return value instead.
            switch (msg.arg1) {
                case 8:
                case 9:
                    MachineManager.getInstance().curStride = 20;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(2);
                    break;

                case 4:
                case 5:
                    MachineManager.getInstance().curStride = 19;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(1);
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
                    int strideTimeChange = strideChange(1);
                    SerialUtils.getInstance().setInclineCount(strideTimeChange);
                    break;

                case 32:
                case 33:

                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    int speedTimeChange = strideChange(-1);
                    SerialUtils.getInstance().setInclineCount(speedTimeChange);
                    break;
            }
            // Runs for every E1200 code that reaches this point, including incline codes and codes
            // with no case above.
            resetStrideView();
        }
    }


    /**
     * 底层线程中接受的设备命令
     *
     * @param errorValue : 命令
     */
    @Override
    public void errorEventPro(int errorValue) {
        // On a folding DC400 every value is forwarded unfiltered, including 0, and the checks
        // below are skipped.
        if (MachineManager.getInstance().isDC400Fold) {//DC400 特别处理
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            return;
        }
        // A value of 0 means no error and posts nothing. -2 is forwarded as is.
        if (errorValue == 0) { //没有错误
            return;
        }
        if (errorValue == -2) {
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            return;
        }
        // A level error is handled on the Android side and deduplicated through inclineError. The
        // same value reported again and again is posted once, until a different level error
        // arrives. Errors that are not level errors are posted on every report.
        boolean isLevelError = ErrorProcManager.getInstance().isLevelError(errorValue);
        if (isLevelError) {    //android直接处理
            if (errorValue != inclineError) {
                inclineError = errorValue;
                sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            }
        } else {   //通知应用程序  跳一个错误提示页面  或者 冷却页
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
        }
    }

    /**
     * 计时器的回调
     */
    @Override
    public void callback() {
        // Only one page state acts per timer tick, checked in the order pause, prepare, max
        // program time. Ticks on any other page do nothing here.
        if (mRunningParam.isPausePage) {//暂停界面, 结束运动
            mMsgHandler.sendEmptyMessage(MSG_PAUSE_PAGE_OVER_TIME);
            return;
        }

        if (mRunningParam.isPreparePage) {
            // countDown is decremented before it is sent, so the first message is already one
            // below the starting count.
            mRunningParam.countDown--;
            Message msg = new Message();
            msg.what = MEG_COUNT_DOWN;
            msg.arg1 = mRunningParam.countDown;
            // The timer's continue flag goes with every countdown message and reaches
            // initRunParamAndStartRun when the count hits -1.
            msg.obj = mPreparePageTimer.getIsContinue();
            mMsgHandler.sendMessage(msg);
            return;
        }

        // Stops its own timer before posting, so MSG_MAX_PROGRAM_TIME_TIME is sent only once.
        if (mRunningParam.isMaxProgramTimePage) {   //大于系统允许的最大时间   强制跳到总结页面
            stopTimerToMaxProgramTimeEnd();
            mMsgHandler.sendEmptyMessage(MSG_MAX_PROGRAM_TIME_TIME);
            return;
        }
    }

    /**
     * 参数刷新回调
     */
    @Override
    public void paramRefreshProc() {
        // Ticks are dropped while isRefreshPage is false, so no refresh or cool-down work happens
        // until that flag is set.
        if (mRunningParam.isRefreshPage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);
        }
    }

    /**
     * 心率刷新回调
     */
    @Override
    public void HrBeatProc() {
        // The pulse display update is skipped on the pause page. The WaHoo workout data still goes
        // out on every heart-rate tick.
        if (!mRunningParam.isPausePage) {//暂停页面禁用脉搏改变的回调
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_HEART);
        }
        waHooWorkDataUpData();
    }

    /**
     * 冷却页面参数刷新
     */
    @Override
    public void coolDownPageRefreshParam() {
        // Counts the cool-down down once per refresh tick. With coolDownTimer at 2, the first two
        // ticks leave 1 and 0 and refresh the screen through super. The third tick goes to -1, is
        // clamped to 0, clears isCoolDownPage and posts the cool-down finish.
        mRunningParam.coolDownTimer--;
        if (mRunningParam.coolDownTimer < 0) {
            mRunningParam.coolDownTimer = 0;
            mRunningParam.isCoolDownPage = false;
            mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
            return;
        }
        super.coolDownPageRefreshParam();
    }

    /**
     * 初始化布局
     */
    private void init() {
        // Adds the inflated goal view at index 0 of running_mode_layout, so it is drawn before and
        // under that layout's other children.
        showWorkView = inflateRunningView(R.layout.activity_running_classics_goal);
        if (showWorkView == null) {
            finish();
            return;
        }
        running_mode_layout.addView(showWorkView, 0);
        lineChartView = running_mode_layout.findViewById(R.id.min_chart_view);
        min_chart_view_unit = running_mode_layout.findViewById(R.id.min_chart_view_unit);
        min_chart_view_bg = running_mode_layout.findViewById(R.id.min_chart_view_bg);
        // With no time, distance or calorie goal set, the chart, its background and its unit image
        // are all placed at the dp_px_224_x and dp_px_300_y margins. The chart is also given the
        // dp_px_1472_x by dp_px_388_y size.
        if ((RunningDataManager.getInstance().targetTime == 0) &&
                (RunningDataManager.getInstance().targetDistance == 0) &&
                (RunningDataManager.getInstance().targetCalorie == 0)) {
            RelativeLayout.LayoutParams min_chart_view_bgParams =
                    (RelativeLayout.LayoutParams) min_chart_view_bg.getLayoutParams();
            min_chart_view_bgParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            min_chart_view_bgParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            min_chart_view_bgParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_224_x);
            min_chart_view_bgParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_300_y);
            min_chart_view_bg.setLayoutParams(min_chart_view_bgParams);

            RelativeLayout.LayoutParams min_chart_view_unitParams =
                    (RelativeLayout.LayoutParams) min_chart_view_unit.getLayoutParams();
            min_chart_view_unitParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            min_chart_view_unitParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            min_chart_view_unitParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_224_x);
            min_chart_view_unitParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_300_y);
            min_chart_view_unit.setLayoutParams(min_chart_view_unitParams);

            RelativeLayout.LayoutParams lineChartParams =
                    (RelativeLayout.LayoutParams) lineChartView.getLayoutParams();
            lineChartParams.width = getResources().getDimensionPixelSize(R.dimen.dp_px_1472_x);
            lineChartParams.height = getResources().getDimensionPixelSize(R.dimen.dp_px_388_y);
            lineChartParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_224_x);
            lineChartParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_300_y);
            lineChartView.setLayoutParams(lineChartParams);

        }
        // The chart is display-only. Draw type 1 is read back by runParamRefresh through
        // getDrawType when speed and slope change.
        lineChartView.setClickAble(false);

        lineChartView.setDrawType(1);
        // Both unit branches load the same calibration drawable.
        if (!isMetric) {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        } else {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        }

        /*本页面自身的布局*/
        running_classic_goal_1 = (ImageView) showWorkView.findViewById(R.id.running_classic_goal_1);
        running_classic_goal_2 = (ImageView) showWorkView.findViewById(R.id.running_classic_goal_2);
        running_classic_goal_3 = (ImageView) showWorkView.findViewById(R.id.running_classic_goal_3);
        tv_classic_goal_2 = (TextView) showWorkView.findViewById(R.id.tv_classic_goal_2);
        img_goal_distance_finish = (ImageView) showWorkView.findViewById(R.id.img_goal_distance_finish);
    }

    /**
     * 一进入页面最开始的参数数据  和  启动计时器
     */
    private void initParamDataAndRunTimer() {
        // Starts from a fresh GoalRunningParam on every entry. The arraycopy copies exactly 30
        // levels, so both levelArray and mInclineItemValueArray must hold at least 30 values, or
        // it throws IndexOutOfBoundsException.
        mRunningParam = new GoalRunningParam(mContext);
        /*坡度  难度等级数组*/
        System.arraycopy(RunningDataManager.getInstance().levelArray, 0,
                mRunningParam.mInclineItemValueArray, 0, 30);
        mRunningParam.round = 0;
        lineChartView.setLevelList(mRunningParam.mInclineItemValueArray);
        lineChartView.postInvalidate();

        // These hold the starting display values and stay 0 for any goal that is not set.
        float tgTime = 0, tgDis = 0, tgCal = 0;
        /*最大 程序结束时间*/
        mRunningParam.isOpenProgramMaxTime = StorageParam.getIsOpenProgramMaxTime(mContext);
        // The stored maximum program time is in seconds and is kept in milliseconds. For example,
        // 3600 becomes 3,600,000.
        mRunningParam.programMaxTime = StorageParam.getProgramRunMaxTime(mContext) * 1000L;


        // The target time is also seconds turned into milliseconds. runMaxTime is later compared
        // with alreadyRunTime and formatted by getMsToTimeValueOnRunning.
        if (RunningDataManager.getInstance().targetTime > 0) {  //输入的时间
            mRunningParam.isSetTime = true;
            mRunningParam.runMaxTime = RunningDataManager.getInstance().targetTime * 1000;
            tgTime = mRunningParam.runMaxTime;
            txt_running_time_down.setVisibility(View.VISIBLE);
        }

        // The distance goal is kept in the internal unit. Display code converts it with
        // getKmToMile when the imperial setting is active.
        if (RunningDataManager.getInstance().targetDistance > 0) {//输入的距离
            mRunningParam.isSetDistance = true;
            mRunningParam.runMaxDistance = RunningDataManager.getInstance().targetDistance;
            tgDis = mRunningParam.runMaxDistance;
        }

        if (RunningDataManager.getInstance().targetCalorie > 0) { //输入的卡路里
            mRunningParam.isSetCalories = true;
            mRunningParam.runMaxCalorie = RunningDataManager.getInstance().targetCalorie;

            tgCal = mRunningParam.runMaxCalorie;
        }

        /*目标 view */
        setWorkItemView();

        //显示刚初始化的参数
        /*时间 秒*/
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(0));
        // Before the run starts, the countdown field shows the whole target time, or zero when no
        // time goal exists.
        txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(tgTime));

        /*转速*/
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            // On E1000 and E1200 the rpm field shows twice curRpm, and the speed field shows the
            // step count instead of a speed.
            txt_running_rpm.setText(MachineManager.getInstance().curRpm * 2 + "");
        } else {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        } else {
            /*速度*/
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        }

        /*里程距离*/
        if (!isMetric) {
            // At the start the distance field shows the full target distance, because nothing has
            // been covered yet.
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(tgDis)), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(tgDis), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }
        /*卡路里数*/
        txt_running_pulse.setText("0");
        txt_running_mets.setText("0.0");
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(tgCal) + " ", unit_kCal, runParamUnitTextSize));
        /*功率数*/
        txt_running_watt.setText("0");
        /*坡度值*/
        if (ErrorProcManager.getInstance().isLevelError()) {
            // With a level error active, the incline field shows the error state instead of the
            // first level value.
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit(((int) mRunningParam.mInclineItemValueArray[0]) + "", unit_percentage, ctrlUnitTextSize));
        }

        mRunningParam.runStageNum = 0;
        /*距离目标 圈数*/
        int loop = 0;
        // A lap is 0.4 in kilometres, or its mile equivalent when imperial. Because both distances
        // are converted the same way, the ratio, and so the lap count, matches the metric case
        // apart from rounding. Example: a 2.0 target with nothing run gives 2.0 / 0.4 = 5 before
        // getFloatToIntUp. Equal distances leave loop at 0.
        if (mRunningParam.isSetDistance) {
            float ttMeters, ddMiles;
            if (!isMetric) {
                ttMeters = UnitUtil.getKmToMile(mRunningParam.runMaxDistance);
                ddMiles = UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance);
            } else {
                ttMeters = UnitUtil.getFloatBy4f(mRunningParam.runMaxDistance);
                ddMiles = UnitUtil.getFloatBy4f(mRunningParam.alreadyRunDistance);
            }
            float onceMiles;
            if (isMetric) {
                onceMiles = UnitUtil.getFloatBy1f(0.4f);
            } else {
                onceMiles = UnitUtil.getKmToMile(0.4f);
            }
            if (ddMiles != ttMeters) {
                loop = UnitUtil.getFloatToIntUp((ttMeters - ddMiles) / onceMiles);
            }
            tv_classic_goal_2.setText(loop + "\nLAPS TO GO");
        }

        // Stores the step count at entry as the baseline for this run's steps.
        mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;
    }

    /*****************************************
     * 函数介绍：初始化运动参数及运动在各个运行状态下的赋值
     * 返回 值：无
     *
     * @param isContinue 是否为继续运动
     ****************************************/
    public void initRunParamAndStartRun(boolean isContinue) {
        // A fresh start records the current stage's speed, incline and heart rate as the first
        // history points and applies that stage's speed and slope. A continuation skips this to
        // avoid adding duplicate points.
        if (!isContinue) {
            RunningDataManager.getInstance().addSpeedData(mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum], 0);
            RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum], 0);
            RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, 0);
            setRunProgSpeedSlope(mRunningParam.runStageNum, 0);
        }
        // sysRunStatus is set to STA_MOT unless isRelease is set. The current stage's incline and
        // speed are always written to MachineManager.
        if (!mRunningParam.isRelease) {//强制释放或者检测转速时，命令也是运动中，波动数据指示灯之类开始显示
            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
        }
        MachineManager.getInstance().curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        MachineManager.getInstance().curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];

    }

    /**
     * 设置 运行界面 目标运动 view
     */
    private void setWorkItemView() {
        // Fills slots in the fixed order calories, distance, time. With all three goals set,
        // goal_1 shows calories, goal_2 distance and goal_3 time. Example: distance and time only
        // give itemCount 2 with distance in slot 0. distanceInx records the distance slot, which
        // drives the layout choices below.
        if (mRunningParam.isSetCalories) {
            /*目标卡路里 图片资源*/
            arrayImgs[itemCount] = ((GoalRunningParam) mRunningParam).getCaloriesImg();
            itemCount++;
        }
        if (mRunningParam.isSetDistance) {
            /*目标距离 图片资源*/
            arrayImgs[itemCount] = ((GoalRunningParam) mRunningParam).getDistance(isMetric);
            distanceInx = itemCount;
            itemCount++;
        }
        if (mRunningParam.isSetTime) {
            /*目标时间 图片资源*/
            arrayImgs[itemCount] = ((GoalRunningParam) mRunningParam).getTimeImg();
            itemCount++;
        }

        if (itemCount == 1) {//一个目标
            setWorkOneView(arrayImgs);
            running_classic_goal_1.setVisibility(View.VISIBLE);
        } else if (itemCount == 2) { //两个目标
            setWorkTwoView(arrayImgs);
            running_classic_goal_1.setVisibility(View.VISIBLE);
            running_classic_goal_2.setVisibility(View.VISIBLE);
        } else if (itemCount == 3) { //三个目标
            setWorkThreeView(arrayImgs);
            running_classic_goal_1.setVisibility(View.VISIBLE);
            running_classic_goal_2.setVisibility(View.VISIBLE);
            running_classic_goal_3.setVisibility(View.VISIBLE);
        }

        // Without a distance goal, the lap text and the finish image keep their layout positions
        // and the lap text stays hidden.
        if (distanceInx == -1) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) tv_classic_goal_2.getLayoutParams();
        RelativeLayout.LayoutParams layoutParams1 =
                (RelativeLayout.LayoutParams) img_goal_distance_finish.getLayoutParams();
        tv_classic_goal_2.setVisibility(View.VISIBLE);
        // The lap text and finish image move with the distance slot. With two goals, their height
        // depends on whether distance is the top slot (0) or the bottom slot (1).
        layoutParams1.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_377_x);
        if (itemCount == 1) {
            layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_480_y);
            layoutParams1.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_390_y);
        } else if (itemCount == 3) {
            layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_520_y);
            layoutParams1.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_436_y);
        }
        if ((itemCount == 2) && (distanceInx == 0)) {
            layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_350_y);
            layoutParams1.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_277_y);
        }
        if ((itemCount == 2) && (distanceInx == 1)) {
            layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_610_y);
            layoutParams1.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_536_y);
        }

        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_240_x);
        tv_classic_goal_2.setLayoutParams(layoutParams);
        img_goal_distance_finish.setLayoutParams(layoutParams1);

    }

    //一个目标运动的view
    private void setWorkOneView(int[] arrayImgs) {
        // When the single goal is distance, its image height is 70% of dp_px_225_y in integer
        // arithmetic. If that resolves to 225 px, the height is 225*70/100 = 157.
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) running_classic_goal_1.getLayoutParams();
        if (distanceInx != -1) {
            params1.height = getResources().getDimensionPixelSize(R.dimen.dp_px_225_y) * 70 / 100;
        }
        params1.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_90_x);
        params1.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_416_y);
        running_classic_goal_1.setLayoutParams(params1);
        setWorkViewImage(arrayImgs);
    }

    //两个目标运动的view
    private void setWorkTwoView(int[] arrayImgs) {
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) running_classic_goal_1.getLayoutParams();
        // Whichever of the two slots holds distance gets the reduced height. The other slot is
        // reset to wrap content in both dimensions.
        if ((distanceInx != -1) && (distanceInx == 0)) {
            params1.height = getResources().getDimensionPixelSize(R.dimen.dp_px_225_y) * 70 / 100;

        } else {
            params1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) running_classic_goal_2.getLayoutParams();
        if ((distanceInx != -1) && (distanceInx == 1)) {
            params2.height = getResources().getDimensionPixelSize(R.dimen.dp_px_225_y) * 70 / 100;

        } else {
            params2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        params1.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_90_x);
        params1.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_286_y);

        params2.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_547_y);

        running_classic_goal_1.setLayoutParams(params1);
        running_classic_goal_2.setLayoutParams(params2);
        setWorkViewImage(arrayImgs);
    }

    //三个目标运动的view
    private void setWorkThreeView(int[] arrayImgs) {
        /*目标卡路里  位置设置*/
        RelativeLayout.LayoutParams caloriesParams =
                (RelativeLayout.LayoutParams) running_classic_goal_1.getLayoutParams();
        caloriesParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_90_x);
        caloriesParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_210_y);
        running_classic_goal_1.setLayoutParams(caloriesParams);
        /*目标距离  位置设置*/
        RelativeLayout.LayoutParams distanceParams =
                (RelativeLayout.LayoutParams) running_classic_goal_2.getLayoutParams();
        // With three goals, slot 2 always holds distance, so it always gets the reduced height.
        distanceParams.height = getResources().getDimensionPixelSize(R.dimen.dp_px_225_y) * 70 / 100;
        distanceParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_90_x);
        distanceParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_454_y);
        running_classic_goal_2.setLayoutParams(distanceParams);
        /*目标时间  位置设置*/
        RelativeLayout.LayoutParams timeParams =
                (RelativeLayout.LayoutParams) running_classic_goal_3.getLayoutParams();
        timeParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_90_x);
        timeParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_623_y);
        running_classic_goal_3.setLayoutParams(timeParams);
        setWorkViewImage(arrayImgs);
    }

    /**
     * 设置目标view 的 图片资源
     *
     * @param arrayImgs 图片 数组
     */
    private void setWorkViewImage(int[] arrayImgs) {
        // Each slot at -1 keeps whatever image its view already shows. This lets the refresh
        // methods skip a slot on a given tick without clearing it.
        if (arrayImgs[0] != -1) {
            running_classic_goal_1.setImageResource(arrayImgs[0]);
        }
        if (arrayImgs[1] != -1) {
            running_classic_goal_2.setImageResource(arrayImgs[1]);
        }
        if (arrayImgs[2] != -1) {
            running_classic_goal_3.setImageResource(arrayImgs[2]);
        }
    }

    /**
     * 休眠唤醒后重新赋值设备上报的数据
     */
    @Override
    public void reSettingParamShow() {
        // Rebuilds the whole display from the stored totals after wake-up. Nothing is added to any
        // accumulator here, so calling it repeatedly leaves the run data unchanged.
        if (RunningDataManager.getInstance().mediaType != -1) {//影音应用
            img_running_media_back.setVisibility(View.VISIBLE);
        } else {
            img_running_media_back.setVisibility(View.GONE);
        }
        float getSpeedKmOneP = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float mShowRunExtraIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        float mShowRunDistance = mRunningParam.mShowRunDistance;
        int workCount = 0;
        float mShowRunCalories = mRunningParam.mShowRunCalories;

        if (mRunningParam.isSetCalories) {//设置了目标卡路里，判断卡路里是否开始反向累加
            // Before the target is reached, the calorie field shows the remainder, as in
            // runParamRefresh.
            if (mRunningParam.alreadyRunCalories < mRunningParam.runMaxCalorie) {
                mShowRunCalories = mRunningParam.runMaxCalorie - mRunningParam.alreadyRunCalories;
            }
            // When getCaloriesImg returns -1, the code falls back to caloriesImgs[9], sets
            // goal_cal to 2 and shows the calorie hint without a buzz.
            int img = ((GoalRunningParam) mRunningParam).getCaloriesImg();
            if (img == -1) {
                img = ((GoalRunningParam) mRunningParam).caloriesImgs[9];
                ((GoalRunningParam) mRunningParam).goal_cal = 2;
                txt_tip.setText(R.string.running_text_hint_3);
            }
            arrayImgs[workCount] = img;
            workCount++;
        }
        /*圈数*/
        int loop = 0;
        // Negative calories are clamped to 0 before rounding. The value is then rounded to one
        // decimal for the calorie field, even though the variable is named mHistoryDis.
        if (mShowRunCalories < 0.0f)
            mShowRunCalories = 0.0f;

        float mHistoryDis = UnitUtil.getFloatBy1f(mShowRunCalories);
        if (mRunningParam.isSetDistance) { //设置目标 里程
            if (mRunningParam.alreadyRunDistance < mRunningParam.runMaxDistance) {
                mShowRunDistance = mRunningParam.runMaxDistance - mRunningParam.alreadyRunDistance;
                if (!isMetric) {
                    UnitUtil.getKmToMile(mRunningParam.runMaxDistance);
                    UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance);
                } else {
                    UnitUtil.getFloatBy4f(mRunningParam.runMaxDistance);
                    UnitUtil.getFloatBy4f(mRunningParam.alreadyRunDistance);
                }
            } else {
                // When the distance goal is met and getDistance returns img_animation_distance_20,
                // goal_dis is set to 2 and the distance hint is shown. Unlike runParamRefresh,
                // there is no buzz here.
                if (((GoalRunningParam) mRunningParam).getDistance(isMetric) == R.drawable.img_animation_distance_20) {
                    ((GoalRunningParam) mRunningParam).goal_dis = 2;
                    txt_tip.setText(R.string.running_text_hint_2);
                }
                if (!isMetric) {
                    UnitUtil.getKmToMile(mRunningParam.runMaxDistance);
                } else {
                    UnitUtil.getFloatBy4f(mRunningParam.runMaxDistance);
                }
            }
            // The lap count subtracts runMaxDistance % 0.4 from the distance run, so lap
            // boundaries are counted back from the target. Example: target 1.0, run 0.5: IntUp(1.0
            // / 0.4 = 2.5) minus IntClear((0.5 - 0.2) / 0.4 = 0.75). Since 0.5 is at least 0.2 and
            // below 1.0, one more lap is subtracted.
            float onceMiles = UnitUtil.getFloatBy1f(0.4f);
            if (mRunningParam.alreadyRunDistance >= mRunningParam.runMaxDistance) {
                loop = 0;
            } else {
                loop = UnitUtil.getFloatToIntUp(mRunningParam.runMaxDistance / onceMiles)
                        - UnitUtil.getFloatToIntClear(
                        (mRunningParam.alreadyRunDistance - mRunningParam.runMaxDistance % onceMiles) / onceMiles);
            }

            if (mRunningParam.alreadyRunDistance < mRunningParam.runMaxDistance &&
                    mRunningParam.alreadyRunDistance >= mRunningParam.runMaxDistance % onceMiles) {
                loop = loop - 1;
            }
            tv_classic_goal_2.setText(loop + "\nLAPS TO GO");
            int img = ((GoalRunningParam) mRunningParam).getDistance(isMetric);
            // When the distance image equals the slot's last value, the slot becomes -1. The next
            // pass then sees -1 and writes the image again, so an unchanged image gets
            // setImageResource every other pass.
            if (arrayImgs[workCount] != img) {
                arrayImgs[workCount] = img;
            } else {
                arrayImgs[workCount] = -1;
            }
            workCount++;
        }
        if (mShowRunDistance < 0.0f)
            mShowRunDistance = 0.0f;
        /*time*/
        float mShowRunExtraTime = mRunningParam.mShowRunTime;
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime <= mRunningParam.runMaxTime) {
                mShowRunExtraTime = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
            }
            int img = ((GoalRunningParam) mRunningParam).getTimeImg();
            if (img == -1) {
                // A -1 time image falls back to timeImgs[12], marks goal_time as 2 and shows the
                // time hint.
                img = ((GoalRunningParam) mRunningParam).timeImgs[12];
                ((GoalRunningParam) mRunningParam).goal_time = 2;
                txt_tip.setText(R.string.running_text_hint_1);
            }
            arrayImgs[workCount] = img;
        }

        //  超过显示上限后取余
        if (mShowRunExtraTime >= 3.5999E07F) {
            // 35,999,000 ms is 9:59:59, so longer times wrap around instead of going past that
            // display width.
            mShowRunExtraTime = mShowRunExtraTime % 3.5999E07F;
        }

        // The elapsed-time field always shows mShowRunTime. The countdown field is updated only
        // when a time goal exists.
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
        if (mRunningParam.isSetTime)
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(mShowRunExtraTime));

        //显示坡度
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + ((int) mShowRunExtraIncline), unit_percentage, ctrlUnitTextSize));
        }
        //累计爬升
        float mShowRunElevationGain = mRunningParam.mShowRunElevationGain;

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
        //  RPM
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm * 2 + "");
        } else {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }


        // Pace and METs are recomputed only when sysRunStatus is not STA_NOR.
        if (MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal()) {
            refreshPaceTimeString(getSpeedKmOneP, mShowRunExtraIncline);

            float weight = RunningDataManager.getInstance().weight;
            float mShowRunExtraMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, mShowRunExtraIncline);
            txt_running_mets.setText(UnitUtil.getFloatBy1f(mShowRunExtraMets) + "");
        }
        setWorkViewImage(arrayImgs);

        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(mHistoryDis) + " ", unit_kCal, runParamUnitTextSize));
        /*功率数*/
        int watt = FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline);
        txt_running_watt.setText(watt + "");
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
        /*风扇等级*/
        btn_running_fan.setImageResource(CTConstant.FanImgs[MachineManager.getInstance().fanStatus]);

        // With no run time yet, the distance field shows a zero with unit_m and the method returns
        // before the distance formatting below.
        if (mRunningParam.alreadyRunTime == 0) {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(0.0f), 2) + " ", unit_m, runParamUnitTextSize));
            return;
        }
        if (!isMetric) {
            float mShowRunDistanceMi = UnitUtil.getKmToMile(mShowRunDistance);
            // Remaining or shown distances between 0.01 and 0.1 are raised to 0.1. For example,
            // 0.05 shows as 0.10 rather than rounding down.
            if ((mShowRunDistanceMi <= 0.1f) && (mShowRunDistanceMi > 0.01f)) {
                mShowRunDistanceMi = 0.1f;
            }
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(mShowRunDistanceMi), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));

        } else {
            if ((mShowRunDistance <= 0.1f) && (mShowRunDistance > 0.01f)) {
                mShowRunDistance = 0.1f;
            }
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(mShowRunDistance), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));

        }

    }

    /*****************************************
     * 函数介绍：运动中界面参数刷新
     * 参数说明：无
     * 返回 值：无
     ****************************************/
    synchronized public void runParamRefresh() {

        // Called once per refresh tick from the handler. It stops early, before adding anything,
        // when the steps check fails or when isRunEnd() reports an end, so no totals grow after
        // those points. The synchronized modifier keeps two calls from running at once.
        checkWiFiBleState();
        if (!checkStepsState()) {
            enterPausePage();
            return;
        }
        //运动中波动速度和坡度
        mRunningParam.getRunStageNum();
        /*HR 状态变化时跳转到暂停界面*/
        if (mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {
            stopTimerToRefreshParam();
            enterPausePage();
            mRunningParam.HRC_RUN_STATUS = 0;
        }
        /*运动结束提示*/
        if (mRunningParam.isRunEnd() != -1) {
            // When the run has ended, the force-finish page opens only if the max-program-time
            // option is on and isRunEnd equals 1. isMaxProgramTimePage keeps it from opening
            // twice. In every end case the method returns.
            if (mRunningParam.isOpenProgramMaxTime) {//打开了最大时间
                if (mRunningParam.isRunEnd == 1) {
                    if (!mRunningParam.isMaxProgramTimePage) {
                        Support.MusicPause(mContext);
                        enterForceFinishPage();
                    }
                }
            }
            return;
        }
        // When the stage calls for a speed or incline change, the first stage loads the history
        // once if isFirst is false. Then the stage's speed and slope are applied with the chart's
        // draw type.
        if (mRunningParam.isShowInclineAndSpeedIcon()) {//显示坡度和速度的增加图标
            if ((mRunningParam.runStageNum == 0) && (!mRunningParam.isFirst)) { //第一分钟记录速度坡度
                loadLoginHistoryArray();
            }
            setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
        }
        // This rpm-based speed is used below for distance, pace and saved data on every device
        // type.
        float getSpeedKmOneP = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);

        float mShowRunExtraIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];//当前坡度
        float weight = RunningDataManager.getInstance().weight;
        float onceCalories = 0;
        int watt = 0;
        // Calories go into two accumulators. alreadyRunCalories drives the goal checks and the
        // summary, while mShowRunCalories drives the display.
        onceCalories = FormulaUtil.getRunCaloriesPerSecond(weight, MachineManager.getInstance().curRpm, mShowRunExtraIncline);
        mRunningParam.alreadyRunCalories += onceCalories;
        mRunningParam.mShowRunCalories += onceCalories;
        watt = FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline);
        mRunningParam.alreadyRunWatt += watt;
        // Steps are a snapshot of the machine counter. Stride is summed from curStride on every
        // tick.
        mRunningParam.alreadyRunSteps = MachineManager.getInstance().curSteps;
        mRunningParam.alreadyRunStride += (float) MachineManager.getInstance().curStride;
        float mShowRunCalories = mRunningParam.mShowRunCalories;
        int loop = 0;
        int index = 0;
        // Before the calorie goal is reached, the field shows what remains. After it, the field
        // shows the running total. The goal_cal change from 1 to 2 makes the buzz and hint fire
        // only once.
        if (mRunningParam.isSetCalories) {//设置了目标卡路里，判断卡路里是否开始反向累加
            if (mRunningParam.alreadyRunCalories >= mRunningParam.runMaxCalorie) {
                mShowRunCalories = mRunningParam.mShowRunCalories;
                if (((GoalRunningParam) mRunningParam).goal_cal == 1) {
                    ((GoalRunningParam) mRunningParam).goal_cal = 2;
                    Support.buzzerRingLong(1000);
                    txt_tip.setText(R.string.running_text_hint_3);
                }
            } else {
                mShowRunCalories = mRunningParam.runMaxCalorie - mRunningParam.alreadyRunCalories;
            }
            arrayImgs[index] = ((GoalRunningParam) mRunningParam).getCaloriesImg();
            index++;
        }

        //  卡路里数
        if (mShowRunCalories > 9999.0f) {
            // Displayed calories above 9999 wrap around. For example, 10,000.5 becomes 1.5 and is
            // then rounded to four decimals.
            mShowRunCalories = mShowRunCalories % 9999.0f;
            mShowRunCalories = UnitUtil.getFloatBy4f(mShowRunCalories);
        }
        float mHistoryDis = UnitUtil.getFloatBy1f(mShowRunCalories);

        /*统计本次骑行访问的里程数*/
        float onceDistance = FormulaUtil.getRunDistances(getSpeedKmOneP, 0.00027777778F);

        // 0.00027777778 is 1/3600, so each call turns the current speed into the distance covered
        // over that fraction of an hour. The result is added to both the goal and the display
        // totals.
        mRunningParam.alreadyRunDistance += onceDistance;
        mRunningParam.mShowRunDistance += onceDistance;
        float mShowRunDistance = mRunningParam.mShowRunDistance;
        if (mRunningParam.isSetDistance) {
            if (mRunningParam.alreadyRunDistance >= mRunningParam.runMaxDistance) {
                mShowRunDistance = mRunningParam.mShowRunDistance;
                // Once the distance goal is met, the finish image is shown on every tick. The buzz
                // and hint fire once, guarded by goal_dis going from 1 to 2.
                img_goal_distance_finish.setVisibility(View.VISIBLE);
                if (((GoalRunningParam) mRunningParam).goal_dis == 1) {
                    ((GoalRunningParam) mRunningParam).goal_dis = 2;
                    Support.buzzerRingLong(1000);
                    txt_tip.setText(R.string.running_text_hint_2);
                }
                if (!isMetric) {
                    float runMaxDistance = UnitUtil.getKmToMile(mRunningParam.runMaxDistance);
                } else {
                    float runMaxDistance = mRunningParam.runMaxDistance;
                }
            } else {
                mShowRunDistance = mRunningParam.runMaxDistance - mRunningParam.alreadyRunDistance;
                if (!isMetric) {
                    UnitUtil.getKmToMile(mRunningParam.runMaxDistance);
                    UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance);
                } else {
                    UnitUtil.getFloatBy4f(mRunningParam.runMaxDistance);
                    UnitUtil.getFloatBy4f(mRunningParam.alreadyRunDistance);
                }
            }

            // Uses the same remainder-offset lap formula as reSettingParamShow, with a lap of 0.4
            // in the internal unit.
            float onceMiles = UnitUtil.getFloatBy1f(0.4f);

            if (mRunningParam.alreadyRunDistance >= mRunningParam.runMaxDistance) {
                loop = 0;
            } else {
                loop = UnitUtil.getFloatToIntUp(mRunningParam.runMaxDistance / onceMiles)
                        - UnitUtil.getFloatToIntClear(
                        (mRunningParam.alreadyRunDistance - mRunningParam.runMaxDistance % onceMiles) / onceMiles);
            }
            if (mRunningParam.alreadyRunDistance < mRunningParam.runMaxDistance &&
                    mRunningParam.alreadyRunDistance >= mRunningParam.runMaxDistance % onceMiles) {
                loop = loop - 1;
            }
            tv_classic_goal_2.setText(loop + "\nLAPS TO GO");
            // The distance image here is chosen from the unit setting read from StorageParam on
            // each tick, rather than the isMetric field.
            int img = ((GoalRunningParam) mRunningParam).getDistance(StorageParam.getIsMetric(this));
            if (arrayImgs[index] != img) {
                arrayImgs[index] = img;
            } else {
                arrayImgs[index] = -1;
            }
            index++;
        }

        //  总里程1000限制外推
        if (mShowRunDistance >= 999.99f) {
            // Displayed distance of 999.99 or more wraps around and is rounded to one decimal.
            mShowRunDistance = mShowRunDistance % 999.99f;
            mShowRunDistance = UnitUtil.getFloatBy1f(mShowRunDistance);
        }

        /*总时间累计*/
        StorageParam.setRunTotalTime(mContext, StorageParam.getRunTotalTime(mContext) + 1L);
        /*总里程累计*/
        StorageParam.addRunTotalDis(mContext, onceDistance);
        // 机器内部的计算累加是统一计量单位的  本地的界面显示才进行了切换单位或转码
        float mAlreadyRunDistance = StorageParam.getRunLubeDis(mContext) + onceDistance;
        // Persistent counters are updated on every tick: total time grows by 1 per call, and both
        // the total and lube distances grow by the distance just added, in the internal unit.
        StorageParam.setRunLubeDis(mContext, mAlreadyRunDistance);

        /*运动中实时坡度*/
        mRunningParam.alreadyRunIncline += mShowRunExtraIncline;
        //  终点计时
        float mShowRunExtraTime = mRunningParam.mShowRunTime;
        // The time goal check uses alreadyRunTime, while the remaining time shown is runMaxTime
        // minus mShowRunTime. After the goal, the field keeps mShowRunTime, and the hint and buzz
        // fire once through goal_time.
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime < mRunningParam.runMaxTime) {
                mShowRunExtraTime = mRunningParam.runMaxTime - mRunningParam.mShowRunTime;
            } else {
                if (((GoalRunningParam) mRunningParam).goal_time == 1) {
                    ((GoalRunningParam) mRunningParam).goal_time = 2;
                    Support.buzzerRingLong(1000);
                    txt_tip.setText(R.string.running_text_hint_1);
                }
            }

            // The time image is rewritten on every tick, without the -1 alternation used for
            // distance.
            arrayImgs[index] = ((GoalRunningParam) mRunningParam).getTimeImg();

        }
        //  超过显示上限后取余
        if (mShowRunExtraTime >= 3.5999E07F) {
            mShowRunExtraTime = mShowRunExtraTime % 3.5999E07F;
        }

        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
        if (mRunningParam.isSetTime)
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(mShowRunExtraTime));

        if (!isMetric) {
            // Converting to miles changes only this local display value. The stored totals stay in
            // the internal unit.
            mShowRunDistance = UnitUtil.getKmToMile(mShowRunDistance);
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(mShowRunDistance), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(mShowRunDistance), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));

        }

        //显示坡度
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + ((int) mShowRunExtraIncline), unit_percentage, ctrlUnitTextSize));
        }
        //  累计爬升
        float onceElevationGain = FormulaUtil.getElevationGain(onceDistance * 1000, mShowRunExtraIncline);
        // Elevation gain is computed from this tick's distance times 1000 and the current incline.
        // The shown value wraps above 9999 and is rounded.
        mRunningParam.alreadyRunElevationGain += onceElevationGain;
        mRunningParam.mShowRunElevationGain += onceElevationGain;
        float mShowRunElevationGain = mRunningParam.mShowRunElevationGain;

        if (mShowRunElevationGain >= 9999.0f) {
            mShowRunElevationGain = (float) UnitUtil.getFloatToIntUp(mShowRunElevationGain % 9999.0f);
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
        //  配速
        refreshPaceTimeString(getSpeedKmOneP, mShowRunExtraIncline);

        // alreadyRunMets adds up the per-tick METs for the whole run. mShowRunMets keeps only the
        // latest value.
        float mShowRunExtraMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, mShowRunExtraIncline);
        mRunningParam.alreadyRunMets += mShowRunExtraMets;
        mRunningParam.mShowRunMets = mShowRunExtraMets;
        txt_running_mets.setText(UnitUtil.getFloatBy1f(mShowRunExtraMets) + "");
        /*脉搏*/
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
        /*卡路里数*/
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(mHistoryDis) + " ", unit_kCal, runParamUnitTextSize));
        /*功率数*/
        watt = FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline);
        txt_running_watt.setText(watt + "");
        /*图片显示*/
        setWorkViewImage(arrayImgs);

        /*保存运动数据*/
        if ((mRunningParam.alreadyRunTime >= 7.2E06F) && (mRunningParam.isAccOneMin())) {
            // Every branch makes the same saveRunningData call, so data is saved on every tick.
            // Short-circuiting means isAccOneMin is called only past 7.2E06 ms (2 h), and
            // isAccHalfMin only between 1.8E06 ms (30 min) and 2 h.
            saveRunningData(getSpeedKmOneP, mShowRunExtraIncline, mShowRunExtraMets);
        } else if ((mRunningParam.alreadyRunTime > 1.8E06F) && (mRunningParam.isAccHalfMin()) && (mRunningParam.alreadyRunTime <= 7.2E06F)) {
            saveRunningData(getSpeedKmOneP, mShowRunExtraIncline, mShowRunExtraMets);
        } else {
            saveRunningData(getSpeedKmOneP, mShowRunExtraIncline, mShowRunExtraMets);
        }
    }

    /**
     * Wraps the value in a one-element int array, because the handler's error case casts msg.obj
     * to int[] before passing it to checkErrorType.
     */
    public void sendMesgProc(int msg, int value) {
        if (mMsgHandler != null) {
            Message message = new Message();
            message.what = msg;
            int[] mesg = new int[1];
            mesg[0] = value;
            message.obj = mesg;
            mMsgHandler.sendMessage(message);
        }
    }
}
