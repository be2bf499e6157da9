/*
 * Runs a constant-power workout screen: the user sets a target wattage, kept between 50 and a
 * device-dependent ceiling, and the value is stored in RunningDataManager.tarWatts. Timer
 * callbacks (callback, paramRefreshProc, HrBeatProc) do not touch views directly; they post codes
 * to mMsgHandler, which drives the prepare countdown, per-tick refresh, error, heart-rate and
 * end-of-run handling. Each refresh tick, runParamRefresh adds per-second calories, distance,
 * elevation, METs and watts to the shared mRunningParam and adds to lifetime totals in
 * StorageParam. onCreate must bind views in init before initParamDataAndRunTimer uses them, and
 * the countdown reaching -1 swaps the prepare timer for the refresh timer.
 */
package com.galronor.treadmill.runningActivity.classics;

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
import com.galronor.treadmill.widget.LongClickImage;
import com.galronor.treadmill.widget.SelfTextView;

/**
 * Uses state inherited from BaseRunningActivity, chiefly mRunningParam, the page flags on it and
 * the timers; the overrides below plug this mode into those shared timer and key-event hooks.
 */
public class ConstantPowerRunningActivity extends BaseRunningActivity {

    /**
     * Reassigned in onCreate, so the log line in runParamRefresh carries that later value.
     */
    private String TAG = "ConstantPowerRunningActivity";// 日志标记

    /**
     * The no-argument Handler binds to the looper of the thread building the activity, the main
     * thread, so every view change posted here runs on the UI thread whatever thread sent the
     * message.
     */
    private Handler mMsgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Besides the MSG_ codes, two view ids are used as message codes; their cases replay a
            // button click so that path reaches onClick on the UI thread.
            switch (msg.what) {
                case MEG_COUNT_DOWN: {// 准备倒计时
                    // arg1 is mRunningParam.countDown, already decremented by callback before
                    // posting.
                    int countDown = msg.arg1;

                    // From 1 downward the start prompt is shown; with a countdown of 3, the values
                    // 2 and 1 buzz, 1 and 0 show the prompt, and -1 starts the run.
                    if (countDown <= 1) {
                        txt_running_countdown.setText(valueAndUnit(getString(R.string.running_countDown_let_go), getString(R.string.running_countDown_start), startTextSize));
                    }
                    // One long buzz per remaining count, so the last buzz comes at 1, not at 0 or
                    // -1.
                    if (countDown >= 1) {
                        if (MachineManager.getInstance().curRpm == 0 || mRunningParam.startInRpm) {
                            boolean startInRpm = mRunningParam.startInRpm;
                        }
                        Support.buzzerRingLong(500);
                    }
                    // -1 is the tick after 0, so the run starts one tick after the prompt appears.
                    if (countDown == -1) {
                        // The condition reduces to curRpm != 0 || startInRpm; when neither holds
                        // the overlay stays up until the refresh branch sees pedalling.
                        if (MachineManager.getInstance().curRpm != 0 && !mRunningParam.startInRpm || mRunningParam.startInRpm) {
                            txt_running_countdown.setText("");
                            layout_running_countdown.setVisibility(View.GONE);
                            txt_running_countdown.setVisibility(View.GONE);
                        }
                        // msg.obj is the Boolean from mPreparePageTimer.getIsContinue(); true
                        // keeps the data collected before a pause.
                        initRunParamAndStartRun((Boolean) msg.obj);

                        // The prepare timer stops before the refresh timer starts, so no further
                        // countdown messages reach this handler.
                        stopTimerForPrepare();
                        startTimerToRefreshParam();
                        WaHooUtils.getInstance().isChangeEquipmentState = 10;
                    }
                }
                break;
                case MSG_REFRESH_PARAM_VALUE: {// 参数刷新
                    // A refresh tick: the cool-down page only counts down, while the active run
                    // either accumulates data or flickers the start tip.
                    checkStartNoRpm();

                    if (mRunningParam.isCoolDownPage) {
                        coolDownPageRefreshParam();
                    } else {
                        // The first tick with nonzero rpm latches startInRpm, buzzes once and
                        // clears the overlay; until then runParamRefresh is not called, so nothing
                        // accumulates before pedalling begins.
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
                }
                break;
                case MSG_PRO_ERROR_CMD: {// 故障编码处理
                    // sendMesgProc always packs the code as a one-element int array, which this
                    // cast relies on.
                    int[] msgObj = (int[]) msg.obj;

                    checkErrorType(msgObj);
                }
                break;
                case MSG_PRO_ENABLE_CONTINUE: {
                    // Only acts while disabled, so repeated messages leave an enabled button
                    // untouched.
                    if (!txt_running_pause_continue.isEnabled()) {
                        txt_running_pause_continue.setTextColor(ContextCompat.getColor(mContext, R.color.default_white));
                        txt_running_pause_continue.setClickable(true);
                        txt_running_pause_continue.setEnabled(true);
                    }
                }
                break;
                case MSG_REFRESH_HEART: {
                    changePulse();
                }
                break;
                // The pause page timed out: prepare-timer ticks stop and the machine drops to
                // idle.
                case MSG_PAUSE_PAGE_OVER_TIME: {
                    stopTimerForPrepare();
                    stopToIdleFromPause();
                }
                break;
                case MSG_MAX_PROGRAM_TIME_TIME: {
                    // Clicking the view sends the max-time end through the same onClick path as
                    // the force-finish button.
                    txt_running_force_finish.performClick();
                }
                break;
                case R.id.txt_running_pause_quit: {// 退出
                    txt_running_pause_quit.performClick();
                }
                break;
                // Posted by coolDownPageRefreshParam when the cool-down time runs out, ending the
                // run as if the user pressed the button.
                case R.id.txt_running_cool_down: {// 结束运动
                    txt_running_cool_down.performClick();
                }
                break;
            }
        }
    };

    // 视图
    private ImageView img_running_loop;// 图标:运动状态下的图标：   距离达到0.4km，马上出现
    private SelfTextView txt_running_loop;// 文字:运动状态下的图标：   距离达到0.4km，马上出现

    /**
     * Both power buttons share a tag rule in onClick: a tag of 1 skips the buzzer for that click
     * and resets the tag to -1, while any other value buzzes.
     */
    private LongClickImage btn_conpower_up;// 按钮:功率增加
    private LongClickImage btn_conpower_down;// 按钮:功率降低

    /**
     * Holds the target watts as text; onClick parses it back with Integer.parseInt, so it must
     * always hold a plain integer string, as set in init and onClick.
     */
    private SelfTextView tv_conpower;// 文字：功率值

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init must run before initParamDataAndRunTimer, which uses lineChartView and the text
        // views bound there.
        super.onCreate(savedInstanceState);
        TAG = "Hill";

        Support.hideBottomUIMenu(this);
        init();
        initParamDataAndRunTimer();

        // In media mode both timers are stopped and needResume is set before handing off to
        // another app's screen; otherwise the prepare countdown starts and its ticks arrive
        // through callback.
        if (RunningDataManager.getInstance().isMediaMode) {
            needResume = true;
            stopTimerForPrepare();
            stopTimerToRefreshParam();
            //需要跳转到其他APP的界面
            enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
        } else {
            startTimerForPrepare(false);
        }
        // The on-screen incline buttons are disabled in this mode; hardware incline keys still act
        // in onCmdEvent, but only on the cool-down page.
        btn_running_incline_down.setEnabled(false);
        btn_running_incline_up.setEnabled(false);
    }

    @Override
    protected void pauseQuit() {// 暂停:退出
        // The refresh timer is restarted before entering cool-down so that
        // coolDownPageRefreshParam keeps receiving ticks.
        Support.buzzerRingOnce();
        closePausePage();
        startTimerToRefreshParam();
        enterCoolDownPage();
    }

    @Override
    protected void pauseContinue() {// 暂停:继续
        enableOnclickEvent();
        closePausePage();
        stopTimerForPrepare();

        // true skips the first chart points and stage setup, which a fresh start adds, so earlier
        // data stays intact.
        initRunParamAndStartRun(true);

        stopTimerForPrepare();
        startTimerToRefreshParam();
        WaHooUtils.getInstance().isChangeEquipmentState = 10;
    }

    @Override
    public void onClick(View v) {
        // The base class handles shared buttons first; only this mode's ids are matched below.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.txt_running_cool_down: // 结束
                Support.buzzerRingLong(1000);
                // Set to pause and the heart-rate, max-time and refresh timers stopped before the
                // summary, so no tick changes the totals being handed over.
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal(); // 暂停状态

                // 停止心率定时器
                stopTimerToHrBeat();
                // 停止定时器
                stopTimerToMaxProgramTimeEnd();
                stopTimerToRefreshParam();

                // Passes the accumulated time, distance and calories, not the wrapped display
                // values.
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
                break;
            case R.id.txt_running_force_finish:// 训练结束
                Support.buzzerRingLong(1000);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();

                stopTimerToMaxProgramTimeEnd();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
                break;
            // The four media-in views open the media-out bar; the two media-out views below
            // reverse it.
            case R.id.txt_running_media_in:
            case R.id.img_running_media_in:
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
            // Incline buttons follow the same tag and buzzer rule as the power buttons and step
            // the incline by one.
            case R.id.btn_running_incline_up:// 增益（斜率）
                if ((int) btn_running_incline_up.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_up.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(1, 0, true);
                break;
            case R.id.btn_running_incline_down:// 增益（斜率）
                if ((int) btn_running_incline_down.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_down.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(-1, 0, true);
                break;
            case R.id.btn_conpower_up:// 功率增加
                if ((int) btn_conpower_up.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_conpower_up.setTag(-1);
                }
                // The power ceiling is 500 W on E1200 and E1000 devices and 700 W on any other
                // device.
                int MaxTargetPower = MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ? 500 : 700;

                // Clamp at the ceiling: on an E1000 showing 499, 500 >= 500 sets 500; showing 500,
                // 501 stays at 500.
                if (Integer.parseInt(tv_conpower.getText().toString()) + 1 >= MaxTargetPower) {
                    tv_conpower.setText(MaxTargetPower + "");
                } else {
                    tv_conpower.setText((Integer.parseInt(tv_conpower.getText().toString()) + 1) + "");
                }
                // Re-reading the text stores the clamped value, so tarWatts never passes the
                // ceiling through this path.
                RunningDataManager.getInstance().tarWatts = Integer.parseInt(tv_conpower.getText().toString());
                break;
            case R.id.btn_conpower_down:// 功率降低
                if ((int) btn_conpower_down.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_conpower_down.setTag(-1);
                }
                // Clamp at 50: showing 51 gives 50; showing 50 stays 50; any value below 50 jumps
                // to 50.
                if (Integer.parseInt(tv_conpower.getText().toString()) - 1 <= 50) {
                    tv_conpower.setText(50 + "");
                } else {
                    tv_conpower.setText((Integer.parseInt(tv_conpower.getText().toString()) - 1) + "");
                }
                RunningDataManager.getInstance().tarWatts = Integer.parseInt(tv_conpower.getText().toString());
                break;
        }
    }

    @Override
    public void onCmdEvent(Message message) {
        // Code 204 resumes from the pause page if it is visible and marks isRpmStart; on any page
        // it stops further key handling.
        if (message.arg1 == 204) {
            if (running_pause_page.getVisibility() == View.VISIBLE) {
                Support.buzzerRingLong(500);
                pauseContinue();
                isRpmStart = true;
            }
            return;
        }
        // -1 only sets both buzzer flags on mRunningParam and ends handling.
        if (message.arg1 == -1) {
            mRunningParam.handBuzzer = true;
            mRunningParam.disableBuzzer = true;
            return;
        }
        // While a non-level error is active all keys are ignored; a level error alone still lets
        // keys through.
        if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) {
            return;
        }
        // 仅在非暂停页、非准备页、非最长运动时间页响应
        if (mRunningParam.isPausePage || mRunningParam.isPreparePage || mRunningParam.isMaxProgramTimePage) {
            return;
        }

        // Incline and gear keys change the incline only on the cool-down page; on other pages they
        // fall through to the E1200 check; only the plain incline codes 140, 148, 136 and 144
        // buzz.
        switch (message.arg1) {
            case 140://增益
            case 148://长按增益
                if (!mRunningParam.isCoolDownPage) {
                    break;
                }
                Support.buzzerRingOnce();
                showInclineProfile();
                setInclineValue(1, 0, false);
                break;
            case 136://下降
            case 144://长按下降
                if (!mRunningParam.isCoolDownPage) {
                    break;
                }
                Support.buzzerRingOnce();
                showInclineProfile();
                setInclineValue(-1, 0, false);
                break;
            case 141://档位放大
            case 142://档位放大
            case 145://长按档位放大
            case 146://长按档位放大
                if (!mRunningParam.isCoolDownPage) {
                    break;
                }
                showInclineProfile();
                setInclineValue(1, 0, false);
                break;
            case 137://档位缩小
            case 138://档位缩小
            case 149://长按档位缩小
            case 150://长按档位缩小
                if (!mRunningParam.isCoolDownPage) {
                    break;
                }
                showInclineProfile();
                setInclineValue(-1, 0, false);
                break;
        }
        // The stride keys are checked after the switch above, with no return in between, and only
        // on E1200 devices.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            switch (message.arg1) {
                case 28:
                case 29:
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    // strideChange(±1) supplies the count for a relative step, while the
                    // fixed-code cases below set both curStride and the incline count directly,
                    // for example 20 or 21 gives stride 25 and count 7.
                    SerialUtils.getInstance().setInclineCount(strideChange(1));
                    break;
                case 32:
                case 33:
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(strideChange(-1));
                    break;
                case 20:
                case 21:
                    MachineManager.getInstance().curStride = 25;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(7);
                    break;
                case 16:
                case 17:
                    MachineManager.getInstance().curStride = 23;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(5);
                    break;
                case 12:
                case 13:
                    MachineManager.getInstance().curStride = 22;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(4);
                    break;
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
            }
            // Runs for every code reaching here on an E1200, matched or not.
            resetStrideView();
        }
    }

    @Override
    public void errorEventPro(int errCode) {
        // With isDC400Fold set, every code, 0 included, is forwarded before any filtering.
        if (MachineManager.getInstance().isDC400Fold) {
            sendMesgProc(MSG_PRO_ERROR_CMD, errCode);
            return;
        }
        // 0 is ignored and -2 is always forwarded.
        if (errCode == 0) {
            return;
        }
        if (errCode == -2) {
            sendMesgProc(MSG_PRO_ERROR_CMD, errCode);
            return;
        }
        // Level errors are forwarded only when the code differs from the last one stored in
        // inclineError; the same code twice yields one message.
        if (ErrorProcManager.getInstance().isLevelError(errCode)) {// 等级故障只在变化时上报
            if (errCode != inclineError) {
                inclineError = errCode;
                sendMesgProc(MSG_PRO_ERROR_CMD, errCode);
            }
        } else {
            sendMesgProc(MSG_PRO_ERROR_CMD, errCode);
        }
    }

    @Override
    public void callback() {
        // One timer callback serves three pages, checked in order: pause, then prepare, then max
        // program time.
        if (mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_PAUSE_PAGE_OVER_TIME);
        } else if (mRunningParam.isPreparePage) {
            // Decremented before posting, so from a start value of 4 the first message carries 3.
            mRunningParam.countDown--;
            Message msg = new Message();
            msg.what = MEG_COUNT_DOWN;
            msg.arg1 = mRunningParam.countDown;
            msg.obj = mPreparePageTimer.getIsContinue();
            mMsgHandler.sendMessage(msg);
        } else if (mRunningParam.isMaxProgramTimePage) {
            // The timer is stopped before posting so the max-time end fires only once.
            stopTimerToMaxProgramTimeEnd();
            mMsgHandler.sendEmptyMessage(MSG_MAX_PROGRAM_TIME_TIME);
        }
    }

    @Override
    public void paramRefreshProc() {
        // Refresh ticks are dropped unless isRefreshPage is set.
        if (mRunningParam.isRefreshPage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);
        }
    }

    @Override
    public void HrBeatProc() {
        // Heart-rate views are not refreshed on the pause page, but the WaHoo data upload below
        // still runs every beat.
        if (!mRunningParam.isPausePage)// 暂停页不刷新心率
        {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_HEART);
        }
        waHooWorkDataUpData();
    }

    @Override
    public void coolDownPageRefreshParam() {
        // Decremented first: at 1 it becomes 0 and the base refresh runs; on the next tick it
        // becomes -1, is clamped to 0, and the cool-down end is posted.
        mRunningParam.coolDownTimer--;
        // 冷却倒计时结束后结束运动
        if (mRunningParam.coolDownTimer < 0) {
            mRunningParam.coolDownTimer = 0;
            // Clearing the flag sends later refresh ticks to the run branch of the handler instead
            // of back here.
            mRunningParam.isCoolDownPage = false;

            mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
            return;
        }
        super.coolDownPageRefreshParam();
    }

    // 初始化、按键功能、定时器
    private void init() {
        // When inflation returns null the activity is finished.
        showWorkView = inflateRunningView(R.layout.activity_running_classics_conpower);
        if (showWorkView == null) {
            finish();
            return;
        }
        // Inserted at index 0, so the mode layout is the first child and is drawn beneath the
        // layout's other children.
        running_mode_layout.addView(showWorkView, 0);

        this.lineChartView = (LineChartView) running_mode_layout.findViewById(R.id.min_chart_view);
        this.lineChartView.setClickAble(false);
        // runParamRefresh later passes this draw type back into setRunProgSpeedSlope.
        lineChartView.setDrawType(1);

        min_chart_view_unit = (ImageView) running_mode_layout.findViewById(R.id.min_chart_view_unit);
        txt_running_loop = (SelfTextView) running_mode_layout.findViewById(R.id.txt_running_loop);
        img_running_loop = (ImageView) running_mode_layout.findViewById(R.id.img_running_loop);
        // The lap count starts at zero until distance updates it.
        txt_running_loop.setText("0" + getString(R.string.running_text_laps));

        view_lap = (RelativeLayout) running_mode_layout.findViewById(R.id.view_lap);
        view_line_chart = (RelativeLayout) running_mode_layout.findViewById(R.id.view_line_chart);

        view_lap.setOnClickListener(this);
        view_line_chart.setOnClickListener(this);

        view_lap.setVisibility(View.GONE);
        if (!isMetric) {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        } else {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        }
        tv_conpower = (SelfTextView) running_mode_layout.findViewById(R.id.tv_conpower);
        btn_conpower_up = (LongClickImage) running_mode_layout.findViewById(R.id.btn_conpower_up);
        btn_conpower_down = (LongClickImage) running_mode_layout.findViewById(R.id.btn_conpower_down);

        btn_conpower_up.setOnClickListener(this);
        btn_conpower_down.setOnClickListener(this);

        // Tags start at -1 so the first click on either button buzzes.
        btn_conpower_up.setTag(-1);
        btn_conpower_down.setTag(-1);

        btn_quick_level_1.setEnabled(false);
        btn_quick_level_2.setEnabled(false);

        // Seeds the text from tarWatts, giving onClick an integer string to parse.
        tv_conpower.setText(RunningDataManager.getInstance().tarWatts + "");
    }

    // 参数更新、定时器
    private void initParamDataAndRunTimer() {
        // Must be a ConstantPowerRunningParam, since reSettingParamShow and runParamRefresh cast
        // to it.
        mRunningParam = new ConstantPowerRunningParam(mContext);

        // Copies the first 30 levels into the incline array; both arrays need at least 30 entries
        // or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(RunningDataManager.getInstance().levelArray, 0, mRunningParam.mInclineItemValueArray, 0, 30);
        // round 0 marks the first 30-entry block, which saveUnChangeRoundArray advances.
        mRunningParam.round = 0;
        lineChartView.setLevelList(mRunningParam.mInclineItemValueArray);
        lineChartView.postInvalidate();

        float tgDis = 0;
        float tgCal = 0;

        // 跑步界面其他常量的赋值
        mRunningParam.isOpenProgramMaxTime = StorageParam.getIsOpenProgramMaxTime(mContext);
        // The stored setting is in seconds; times on mRunningParam are kept in milliseconds.
        mRunningParam.programMaxTime = StorageParam.getProgramRunMaxTime(mContext) * 1000L;           // ms

        mRunningParam.isSetTime = true;
        // targetTime in seconds becomes ms, so 1800 s gives 1,800,000 ms; zero or less turns the
        // time goal off.
        mRunningParam.runMaxTime = RunningDataManager.getInstance().targetTime * 1000.0F;  // ms

        if (mRunningParam.runMaxTime <= 0) {
            mRunningParam.isSetTime = false;
        }

        if (mRunningParam.isSetTime) {
            txt_running_time_down.setVisibility(View.VISIBLE);
        }

        // 文字赋值
        float tgTime = mRunningParam.runMaxTime;

        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(0.0F));// 运动时间显示0:0:00
        txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(tgTime));// 剩余时间

        // On E1000 and E1200 the rpm shown is twice curRpm, as in every rpm update in this class.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm * 2 + "");
        } else {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            // Those two devices show the step count in the speed field, with no unit.
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        } else {
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        }
        // tgDis is zero here, so the distance always starts as 0.00 in miles or km.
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
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit(((int) mRunningParam.mInclineItemValueArray[0]) + "", unit_percentage, ctrlUnitTextSize));
        }

        // 更新参数
        mRunningParam.runStageNum = 0;
        // Stores the ecgSteps count at setup as the step baseline for this run.
        mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;
    }

    // 开始运动时初始化运行参数（isContinue为true时从暂停继续）
    public void initRunParamAndStartRun(boolean isContinue) {
        // A fresh start adds the first speed, incline and heart-rate chart points at time 0 and
        // applies the current stage's speed and slope.
        if (!isContinue)// 从暂停继续时保留之前的运动数据
        {
            RunningDataManager.getInstance().addSpeedData(mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum], 0);
            RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum], 0);    // 坡度作为第一个点
            RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, 0);

            setRunProgSpeedSlope(mRunningParam.runStageNum, 1);
        }
        // The motor status is set only when isRelease is false.
        if (!mRunningParam.isRelease) {
            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
        }
        // Both run paths copy the current stage's incline and speed into MachineManager.
        MachineManager.getInstance().curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        MachineManager.getInstance().curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];
    }

    /**
     * Redraws every field from values already stored, without adding anything, for use when the
     * screen is shown again.
     */
    @Override
    public void reSettingParamShow() {
        if (RunningDataManager.getInstance().mediaType != -1)
            img_running_media_back.setVisibility(View.VISIBLE);
        else
            img_running_media_back.setVisibility(View.GONE);
        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];

        float distance = mRunningParam.mShowRunDistance;
        float tgCal = mRunningParam.mShowRunCalories;

        if (tgCal < 0) {
            tgCal = 0;
        }
        // Holds the calorie total rounded to one decimal; it feeds the calorie text below.
        float tgTime = UnitUtil.getFloatBy1f(tgCal);
        float curDis = (distance >= 0) ? distance : 0;

        float timeDisplay = mRunningParam.mShowRunTime;

        // With a time goal the countdown shows the remainder: goal 1,800,000 ms after 600,000 ms
        // run shows 1,200,000 ms, and never below 0.
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                timeDisplay = 0;
            } else {
                timeDisplay = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
            }
        }
        // Values at or above 35,999,000 ms, which is 9:59:59, wrap by modulo; only the remaining
        // time wraps, not the elapsed time.
        if (timeDisplay >= 3.5999E07F) {
            timeDisplay %= 3.5999E07F;
        }

        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));// 运动时间
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(timeDisplay));// 剩余时间
        }
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit(((int) slope) + "", unit_percentage, ctrlUnitTextSize));
        }
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(tgTime) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("0");

        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
        if (!isMetric) {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(curDis))), 2) + " ", unit_m, runParamUnitTextSize));
        } else {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(curDis), 2) + " ", unit_km, runParamUnitTextSize));
        }

        float elevationDisplay = mRunningParam.mShowRunElevationGain;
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
        // Pace and METs are updated only when the status differs from STA_NOR.
        if (MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal()) {
            refreshPaceTimeString(speed, slope);

            float weight = RunningDataManager.getInstance().weight;
            txt_running_mets.setText(UnitUtil.getFloatBy1f(FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope)) + "");
        }
        // A lap is 0.4 km, or its mile equivalent in imperial; the count is the floor of distance
        // over lap, so 1.0 km gives floor(2.5) = 2 laps.
        float km = 0.4f;
        if (isMetric) {
            km = UnitUtil.getFloatBy1f(km);
        } else {
            km = UnitUtil.getKmToMile(km);
        }
        txt_running_loop.setText((int) Math.floor((isMetric ? mRunningParam.alreadyRunDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance)) / km) + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((ConstantPowerRunningParam) mRunningParam).getDistance(isMetric));
        btn_running_fan.setImageResource(CTConstant.FanImgs[MachineManager.getInstance().fanStatus]);
    }

    // 运动计算 (同步)
    public synchronized void runParamRefresh() {
        checkWiFiBleState();
        // When the step pulse check fails the run pauses and nothing is added this tick.
        if (!checkStepsState())// 电机脉冲异常
        {
            enterPausePage();
            return;
        }
        // 判断当前阶段数
        mRunningParam.getRunStageNum();
        // A no-rpm status stops the refresh timer and pauses, then resets the status; the rest of
        // this tick still runs.
        if (mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {// hrc:系统状态异常
            stopTimerToRefreshParam();
            enterPausePage();
            mRunningParam.HRC_RUN_STATUS = 0;
        }
        float timeDisplay = mRunningParam.mShowRunTime;// ms
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                timeDisplay = 0;
            } else {
                timeDisplay = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
            }
        }
        if (timeDisplay >= 3.5999E07F) {
            timeDisplay %= 3.5999E07F;
        }
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));// 运动时间
        if (mRunningParam.isSetTime) {
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(timeDisplay));// 剩余时间
        }
        if (mRunningParam.isRunEndBeforeTwoSecond())// 结束前两秒
        {
            txt_tip.setText(R.string.running_text_hint_32);
            Support.buzzerRingMoreTime(200, 2);
        }
        // Once the run has ended no totals are added: an isRunEnd of 1 with the max-time option on
        // opens the force-finish page, and 0 enters cool-down unless already there.
        if (mRunningParam.isRunEnd() != -1)// 如果已经结束
        {
            if (mRunningParam.isOpenProgramMaxTime && 1 == mRunningParam.isRunEnd && !mRunningParam.isMaxProgramTimePage) {
                Support.MusicPause(mContext);
                enterForceFinishPage();
                return;
            }
            if (!mRunningParam.isCoolDownPage && 0 == mRunningParam.isRunEnd && !mRunningParam.isMaxProgramTimePage) {
                Support.MusicPause(mContext);
                Support.buzzerRingLong(1000);
                enterCoolDownPage();
            }
            return;
        }

        // 读取上次历史数据
        if (mRunningParam.isShowInclineAndSpeedIcon()) {
            // At stage 0, when isFirst is false, the history from the last run is loaded before
            // the stage's speed and slope are applied.
            if (0 == mRunningParam.runStageNum && !mRunningParam.isFirst) {
                loadLoginHistoryArray();
            }

            setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
        }
        // 当前状态下的速度、斜度、体重
        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        float weight = RunningDataManager.getInstance().weight;
        // Calories for this second come from weight, rpm and the current stage slope, and go to
        // both the full and display totals.
        float curRunCalories = FormulaUtil.getRunCaloriesPerSecond(weight, MachineManager.getInstance().curRpm, slope);// cal

        mRunningParam.alreadyRunCalories += curRunCalories;// 卡路里(千卡)
        mRunningParam.mShowRunCalories += curRunCalories;// 卡路里(千卡)

        // Watts use curIncline truncated to int; the same formula feeds the watt text below.
        mRunningParam.alreadyRunWatt += FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline);
        Log.d(TAG, "------------mRunningParam.alreadyRunWatt-----" + mRunningParam.alreadyRunWatt);

        // Steps are the device's running count, so they are assigned; stride is added once per
        // tick.
        mRunningParam.alreadyRunSteps = MachineManager.getInstance().curSteps;
        mRunningParam.alreadyRunStride += MachineManager.getInstance().curStride;

        float calDisplay = mRunningParam.mShowRunCalories;
        // Above 9999 the shown calories wrap, for example 10,050 becomes 51; alreadyRunCalories
        // keeps the full sum.
        calDisplay = calDisplay > 9999 ? UnitUtil.getFloatBy4f(calDisplay % 9999) : calDisplay;
        float tgCal = UnitUtil.getFloatBy1f(calDisplay);

        // 距离(循环统计)=距离(km/h)*1(s)
        float curRunDistance = FormulaUtil.getRunDistances(speed, 1f / 3600f);
        mRunningParam.alreadyRunDistance += curRunDistance;
        mRunningParam.mShowRunDistance += curRunDistance;

        float distance = mRunningParam.mShowRunDistance;
        // The shown distance wraps at 999.99, while alreadyRunDistance, used for laps and the
        // summary, does not.
        distance = distance >= 999.99f ? UnitUtil.getFloatBy1f(distance % 999.99f) : distance;

        float km = 0.4f;
        if (isMetric) {
            km = UnitUtil.getFloatBy1f(km);
        } else {
            km = UnitUtil.getKmToMile(km);
        }
        txt_running_loop.setText((int) Math.floor((isMetric ? mRunningParam.alreadyRunDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance)) / km) + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((ConstantPowerRunningParam) mRunningParam).getDistance(isMetric));
        // Lifetime totals: one second of time and this tick's distance, also added to the distance
        // since lubrication.
        StorageParam.setRunTotalTime(mContext, StorageParam.getRunTotalTime(mContext) + 1);// 总时间(s)
        StorageParam.addRunTotalDis(mContext, curRunDistance);// 总距离(km）
        StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + curRunDistance);
        mRunningParam.alreadyRunIncline += slope;

        if (!isMetric) {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(distance)), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(distance), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }

        // 开始数据更新
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit(((int) slope) + "", unit_percentage, ctrlUnitTextSize));
        }

        // km-->m
        float elevationGain = FormulaUtil.getElevationGain(curRunDistance * 1000, slope);
        mRunningParam.alreadyRunElevationGain += elevationGain;
        mRunningParam.mShowRunElevationGain += elevationGain;

        // 超过9999时取余
        float elevation = mRunningParam.mShowRunElevationGain;
        // The shown elevation wraps at 9999 and is rounded up, while alreadyRunElevationGain keeps
        // the full sum.
        elevation = elevation >= 9999 ? UnitUtil.getFloatToIntUp(elevation % 9999) : elevation;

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
        // METs
        float curMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope);
        // alreadyRunMets sums every tick, while mShowRunMets holds only this tick's value.
        mRunningParam.alreadyRunMets += curMets;
        mRunningParam.mShowRunMets = curMets;
        txt_running_mets.setText(UnitUtil.getFloatBy1f(curMets) + "");
        // 更新心率
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");

        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(tgCal) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline) + "");

        // 保存运动数据
        if (mRunningParam.alreadyRunTime >= 7.2E06F && mRunningParam.isAccOneMin()) {
            saveRunningData(speed, slope, curMets);
        } else if (mRunningParam.alreadyRunTime > 1.8E06F && mRunningParam.isAccHalfMin() && mRunningParam.alreadyRunTime <= 7.2E06F) {
            saveRunningData(speed, slope, curMets);
        } else {
            saveRunningData(speed, slope, curMets);
        }

        // Because isShowTip flips each tick, a faster or slower hint shows on one tick and is
        // blank on the next, so it blinks.
        if (mRunningParam.constantPowerRunStatus == CTConstant.CONSTANT_POWER_STATUS_FASTER) {
            txt_tip.setText(isShowTip ? R.string.txt_constant_power_faster : R.string.txt_empty);
        } else if (mRunningParam.constantPowerRunStatus == CTConstant.CONSTANT_POWER_STATUS_SLOWER) {
            txt_tip.setText(isShowTip ? R.string.txt_constant_power_slower : R.string.txt_empty);
        } else {
            txt_tip.setText("");
        }
        isShowTip = !isShowTip;
    }

    /**
     * Toggled at the end of each runParamRefresh to blink the constant-power hint.
     */
    private boolean isShowTip = false;

    /**
     * 每轮取levelArray中的30段
     */
    @Override
    public void saveUnChangeRoundArray() {
        // With a 90-entry levelArray, round 1 copies entries 30 to 59 and round 2 copies 60 to 89;
        // round 3 would need 120, so it is set back to 2 and the run history is saved.
        mRunningParam.round++;
        if ((mRunningParam.round + 1) * 30 <= RunningDataManager.getInstance().levelArray.length) {
            System.arraycopy(RunningDataManager.getInstance().levelArray, mRunningParam.round * 30, mRunningParam.mInclineItemValueArray, 0, 30);
        } else {
            mRunningParam.round--;
            saveHasRunHistory();
            reBuildRoundArray();
        }
    }

    @Override
    public void reBuildRoundArray() {
        // Fills all 30 speed slots with the value in slot 29, so the last stage's speed carries
        // over every slot.
        for (int i = 0; i < 30; i++) {
            mRunningParam.mSpeedItemValueArray[i] = mRunningParam.mSpeedItemValueArray[29];
        }
    }

    /**
     * Wraps the value in a one-element int array, the form the MSG_PRO_ERROR_CMD case casts back;
     * nothing is sent if the handler is null.
     */
    public void sendMesgProc(int what, int value) {
        if (mMsgHandler != null) {
            Message msg = new Message();
            msg.what = what;
            int[] msgObj = {value};

            msg.obj = msgObj;
            mMsgHandler.sendMessage(msg);
        }
    }

}
