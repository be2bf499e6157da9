/*
 * Runs a treadmill race screen in which the user covers a target distance while a second marker
 * advances at the average speed implied by the target distance and target time. onCreate builds
 * the views, loads the incline profile and targets into a Trace10KRunningParam, then starts the
 * prepare countdown or enters media mode. Base-class timer hooks (callback, paramRefreshProc,
 * HrBeatProc) post to mMsgHandler, which does all view work. Each refresh tick, runParamRefresh
 * adds one second of calories, distance and elevation to mRunningParam and moves both markers.
 * Hardware key codes reach onCmdEvent, which reads one code set on E1200 devices and another on
 * all other devices.
 */
package com.galronor.treadmill.runningActivity.races;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.runningActivity.BaseRunningActivity;
import com.galronor.treadmill.util.FormulaUtil;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.waHoo.WaHooUtils;
import com.galronor.treadmill.widget.LineChartView;

/**
 * Trace 10KM 比赛跑步界面
 */

public class Trace10KRunningActivity extends BaseRunningActivity {

    //10km的跑道
    private FrameLayout layout_running_10k_track;

    // 10km提示
    private TextView txt_running_10k_hint;

    // line chart view container
    private RelativeLayout view_line_chart_10k;

    // 用户和目标的位置图标
    private ImageView img_running_10k_u, img_running_10k_c;

    //4个小灯泡
    private ImageView[] lightUpImg = new ImageView[4];

    /**
     * 目标平均速度。
     */
    private float avgSettingSpeed = 0;

    // left and top margin
    private int mLeft, mRight;

    //目标的跑步和当前的跑步
    private FrameLayout.LayoutParams userParams, targetParams;

    //目标是否已跑完全程

    private boolean isTargetRunFinish = false;

    /**
     * Setup order matters: init() must find the views before initParamDataAndRunTimer() writes
     * into them. In media mode both timers are stopped and needResume is set, so no countdown runs
     * until the third-party screen returns; otherwise the prepare countdown starts with false, and
     * that flag later reaches initRunParamAndStartRun as a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "Trace10K";
        Support.hideBottomUIMenu(this);
        init();
        initParamDataAndRunTimer();
        if (RunningDataManager.getInstance().isMediaMode) {
            needResume = true;
            stopTimerForPrepare();
            stopTimerToRefreshParam();
            enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
        } else {
            startTimerForPrepare(false);
        }
    }


    /**
     * Restarting the refresh timer before entering the cool-down page is what makes the page count
     * down: MSG_REFRESH_PARAM_VALUE goes to coolDownPageRefreshParam while isCoolDownPage is set.
     */
    @Override
    protected void pauseQuit() {
        Support.buzzerRingOnce();
        closePausePage();
        startTimerToRefreshParam();
        enterCoolDownPage();
    }

    /**
     * Resumes from the pause page. initRunParamAndStartRun(true) skips recording new first data
     * points and only restores machine status, speed and incline from the current stage. The
     * refresh timer then takes over from the prepare timer.
     */
    @Override
    protected void pauseContinue() {
        enableOnclickEvent();

        //关闭暂停页面
        closePausePage();

        stopTimerForPrepare();

        //再次初始化跑步界面参数
        initRunParamAndStartRun(true);
        stopTimerForPrepare();

        //开启刷新定时器
        startTimerToRefreshParam();
        WaHooUtils.getInstance().isChangeEquipmentState = 10;

    }

    /**
     * Clicks are also produced by mMsgHandler through performClick, so these branches run for both
     * touch and hardware-key or timer input.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Marks the machine paused and stops the heart-rate, max-program-time and refresh
            // timers before handing the accumulated time, distance and calories to the summary
            // screen, so no further tick changes those totals.
            case R.id.txt_running_cool_down:
                //跳转到运动总结界面
                Support.buzzerRingLong(1000);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToHrBeat();
                stopTimerToMaxProgramTimeEnd();
                stopTimerToRefreshParam();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
                break;

            // The track and chart swap sizes; a tap only acts on whichever view is currently
            // shrunk. The track reacts when isViewChange is true and the chart when it is false,
            // so tapping the large view does nothing.
            case R.id.layout_running_10k_track:
                if (isViewChange) {
                    changeSize(layout_running_10k_track, view_line_chart_10k);
                }
                break;

            case R.id.view_line_chart_10k:
                if (!isViewChange) {
                    changeSize(layout_running_10k_track, view_line_chart_10k);
                }
                break;
            // Unlike the cool-down path, this path stops only the max-program-time timer before
            // jumping to the summary.
            case R.id.txt_running_force_finish:

                Support.buzzerRingOnce();

                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToMaxProgramTimeEnd();

                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);

                break;
            // The media-out and media-in buttons only toggle which control set is visible;
            // playback is not touched here.
            case R.id.img_running_media_out:
            case R.id.txt_running_media_out:
                Support.buzzerRingOnce();
                btn_running_media_out_layout.setVisibility(View.GONE);
                img_running_media_in.setVisibility(View.VISIBLE);
                txt_running_media_in.setVisibility(View.VISIBLE);

                break;

            case R.id.txt_running_media_in:
            case R.id.img_running_media_in:
            case R.id.img_running_media_in_pause:
            case R.id.txt_running_media_in_pause:
                Support.buzzerRingOnce();
                btn_running_media_out_layout.setVisibility(View.VISIBLE);
                img_running_media_in.setVisibility(View.GONE);
                txt_running_media_in.setVisibility(View.GONE);

                break;
            // The tag must hold an Integer, because the cast unboxes it. A tag of 1 suppresses the
            // beep for exactly one press and is then reset to -1, so the next press beeps again.
            case R.id.btn_running_incline_up:
                if ((int) btn_running_incline_up.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_up.setTag(-1);
                }

                // Each incline step restores the chart unit image and changes incline by +1
                // through setInclineValue; the down button below does the same with -1.
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(1, 0, false);
                break;
            case R.id.btn_running_incline_down:
                if ((int) btn_running_incline_down.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_down.setTag(-1);
                }


                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(-1, 0, false);
                break;
        }


    }


    /**
     * An arg1 of -1 re-arms both buzzer flags, so the next incline-key press that takes effect
     * beeps once, and the next press at a limit double-beeps once.
     */
    @Override
    public void onCmdEvent(Message msg) {

        if (msg.arg1 == -1) {
            mRunningParam.handBuzzer = true;
            mRunningParam.disableBuzzer = true;
            return;
        }
        // While a non-incline error is active, every key event after the -1 check is ignored;
        // incline errors still allow key handling.
        if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) {
            return;
        }

        // E1200 devices send one set of codes and all other devices another. Both halves follow
        // the same order: sign-out code, cool-down stop code, ignore during prepare or max-time
        // pages, then start/stop handling, then incline keys.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            // Sign-out beeps long, signs the user out and quits at once; it is checked before the
            // page guards, so it works on every page.
            if (msg.arg1 == 6) {

                Support.buzzerRingLong(1000);
                UserInfoManager.getInstance().signOut();
                releaseQuitProc(0);
                return;

            }
            // On the cool-down page the stop code ends the workout through the same cool_down
            // click a finished countdown uses.
            if (mRunningParam.isCoolDownPage) {
                if (msg.arg1 == 4) {
                    mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
                    return;
                }
            }
            // Prepare and max-program-time pages handle their own timing, so start, stop and
            // incline keys are dropped there.
            if (mRunningParam.isPreparePage || mRunningParam.isMaxProgramTimePage) {
                return;
            }

            switch (msg.arg1) {

                case 4://设备返回暂停状态信号
                    //与start按钮互斥-如果存在start按钮，表示目前处于start状态,只能停下机器，准备页面自动触发
                    if (txt_running_stop_start_skip.getText().toString().trim().equals(mContext.getString(R.string.running_text_start))) {
                        Support.buzzerRingOnce();
                        releaseQuitProc(0);
                    }
                    //如果已经存在暂停按钮，就直接执行跳转操作
                    else {
                        //原有暂停按钮高亮
                        if (mRunningParam.isPausePage && txt_running_pause_quit.isEnabled()) {
                            // Posting to the handler instead of clicking directly keeps the quit
                            // click on the main thread.
                            mMsgHandler.sendEmptyMessage(R.id.txt_running_pause_quit);
                        }
                        //准备页面等待时间结束后，机器状态才会变为MOT
                        if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal()) {
                            Support.buzzerRingOnce();
                            enterPausePage();
                        }
                    }
                    break;

                case 16://设备返回运行状态信号
                    //与Start按钮互斥-如果存在start按钮，表示目前处于暂停状态，只能点击start按钮，进行准备页数据初始化
                    if (txt_running_stop_start_skip.getText().toString().trim().equals(mContext.getString(R.string.running_text_start))) {
                        // The Start label on this button decides which action the run code
                        // triggers: a fresh start through the start button, or a resume through
                        // the continue button if it is enabled while the machine is paused.
                        txt_running_stop_start_skip.performClick();
                    }
                    //否则就执行已经点亮的continue 按钮点击事件
                    else {
                        if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal() && txt_running_pause_continue.isEnabled()) {
                            txt_running_pause_continue.performClick();
                        }
                    }
                    break;
            }


            //1.跑步界面ODM16键上下调节功能【非暂停状态， 出现Start，表示目前处于暂停状态，不做任何动作】
            if (mRunningParam.isPausePage || txt_running_stop_start_skip.getText().toString().trim().equals(mContext.getString(R.string.running_text_start))) {
                return;
            } else {
                switch (msg.arg1) {
                    // These codes are passed unchanged to quickKeyEventForIncline, which picks the
                    // incline for the code itself.
                    case 108:
                        quickKeyEventForIncline(msg.arg1, false);

                        break;
                    case 112:
                        quickKeyEventForIncline(msg.arg1, false);

                        break;
                    case 113:
                        quickKeyEventForIncline(msg.arg1, false);
                        break;
                    case 116:
                        quickKeyEventForIncline(msg.arg1, false);
                        break;
                    case 117:
                        quickKeyEventForIncline(msg.arg1, false);
                        break;
                    case 120:
                        quickKeyEventForIncline(msg.arg1, false);
                        break;
                    case 121:
                        quickKeyEventForIncline(msg.arg1, false);
                        break;
                    case 125:
                        quickKeyEventForIncline(msg.arg1, false);
                        break;
                    case 56:
                        quickKeyEventForIncline(msg.arg1, false);
                        break;
                    case 57:
                        quickKeyEventForIncline(msg.arg1, false);
                        break;
                    case 58:
                        // Saves the incline currently shown on screen as a preset: the unit is
                        // stripped from the label text and the rest parsed as a float, so the
                        // label must hold a plain number at this point.
                        StorageParam.setKeyCmdIncline10(mContext, Float.parseFloat(StringUtil.removeUnit(txt_running_incline.getText().toString())));
                        showSavedInfo(getString(R.string.running_text_save_incline, StringUtil.removeUnit(txt_running_incline.getText().toString()) + "  %"));
                        break;
                    case 122:
                        StorageParam.setKeyCmdIncline2(mContext, Float.parseFloat(StringUtil.removeUnit(txt_running_incline.getText().toString())));
                        showSavedInfo(getString(R.string.running_text_save_incline, StringUtil.removeUnit(txt_running_incline.getText().toString()) + "  %"));
                        break;
                    case 78:
                    case 77:
                    case 76:
                        // Holding the key repeats the code. Only the first accepted step beeps,
                        // because handBuzzer is cleared at once. When the up button is disabled at
                        // its limit, a double beep sounds once and handBuzzer is re-armed for the
                        // next valid press.
                        if (btn_running_incline_up.isEnabled()) {
                            if (mRunningParam.handBuzzer) {
                                mRunningParam.handBuzzer = false;
                                mRunningParam.disableBuzzer = true;
                                Support.buzzerRingOnce();
                            }
                            showInclineProfile();
                            setInclineValue(1, 0, false);
                        } else {
                            if (mRunningParam.disableBuzzer) {
                                mRunningParam.handBuzzer = true;
                                mRunningParam.disableBuzzer = false;
                                Support.buzzerRingMoreTime(50, 2);
                            }
                        }
                        break;
                    case 9:
                    case 10:
                    case 8:
                        // Mirror of the incline-up block using the down button and a -1 step, with
                        // the same beep-once and limit double-beep rule.
                        if (btn_running_incline_down.isEnabled()) {
                            if (mRunningParam.handBuzzer) {
                                mRunningParam.handBuzzer = false;
                                mRunningParam.disableBuzzer = true;
                                Support.buzzerRingOnce();
                            }
                            showInclineProfile();
                            setInclineValue(-1, 0, false);
                        } else {
                            if (mRunningParam.disableBuzzer) {
                                mRunningParam.handBuzzer = true;
                                mRunningParam.disableBuzzer = false;
                                Support.buzzerRingMoreTime(50, 2);
                            }
                        }
                        break;

                }
            }
        } else {

            // Non-E1200 counterpart of the E1200 sign-out code.
            if (msg.arg1 == 98) {
                Support.buzzerRingLong(1000);
                UserInfoManager.getInstance().signOut();
                releaseQuitProc(0);
                return;

            }

            if (mRunningParam.isCoolDownPage) {
                if (msg.arg1 == 96) {
                    mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
                    return;
                }
            }
            if (mRunningParam.isPreparePage || mRunningParam.isMaxProgramTimePage) {
                return;
            }

            switch (msg.arg1) {

                // Same stop handling as the E1200 branch: quit if Start is showing, otherwise
                // press quit on an open pause page and open the pause page only once the machine
                // is in STA_MOT.
                case 96://设备返回暂停状态信号-1 表示Stop键按下
                    //与start按钮互斥-如果存在start按钮，表示目前处于start状态,只能停下机器，准备页面自动触发
                    if (txt_running_stop_start_skip.getText().toString().trim().equals(mContext.getString(R.string.running_text_start))) {
                        Support.buzzerRingOnce();
                        releaseQuitProc(0);
                    }
                    //如果已经存在暂停按钮，就直接执行跳转操作
                    else {
                        //原有暂停按钮高亮
                        if (mRunningParam.isPausePage && txt_running_pause_quit.isEnabled()) {
                            mMsgHandler.sendEmptyMessage(R.id.txt_running_pause_quit);
                        }
                        //准备页面等待时间结束后，机器状态才会变为MOT
                        if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal()) {
                            Support.buzzerRingOnce();
                            enterPausePage();
                        }
                    }
                    break;

                case 100://设备返回运行状态信号-1 表示Start键按下
                    //与Start按钮互斥-如果存在start按钮，表示目前处于暂停状态，只能点击start按钮，进行准备页数据初始化
                    if (txt_running_stop_start_skip.getText().toString().trim().equals(mContext.getString(R.string.running_text_start))) {
                        txt_running_stop_start_skip.performClick();
                    }
                    //否则就执行已经点亮的continue 按钮点击事件
                    else {
                        if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal() && txt_running_pause_continue.isEnabled()) {
                            txt_running_pause_continue.performClick();
                        }
                    }
                    break;
            }


            //1.跑步界面ODM16键上下调节功能【非暂停状态， 出现Start，表示目前处于暂停状态，不做任何动作】
            if (mRunningParam.isPausePage || txt_running_stop_start_skip.getText().toString().trim().equals(mContext.getString(R.string.running_text_start))) {
                return;
            } else {
                switch (msg.arg1) {
                    case 12:
                        quickKeyEventForIncline(msg.arg1, false);

                        break;
                    case 13:
                        quickKeyEventForIncline(msg.arg1, false);
                        break;
                    case 4:
                        quickKeyEventForIncline(msg.arg1, false);
                        break;
                    case 5:
                        quickKeyEventForIncline(msg.arg1, false);
                        break;
                    // Stores the displayed incline into the same preset slot that code 122 uses on
                    // E1200 devices.
                    case 6:
                        StorageParam.setKeyCmdIncline2(mContext, Float.parseFloat(StringUtil.removeUnit(txt_running_incline.getText().toString())));
                        showSavedInfo(getString(R.string.running_text_save_incline, StringUtil.removeUnit(txt_running_incline.getText().toString()) + "  %"));
                        break;
                    case 28:
                        quickKeyEventForIncline(msg.arg1, false);
                        break;
                    case 29:
                        quickKeyEventForIncline(msg.arg1, false);
                        break;
                    // Counterpart of E1200 code 58 for the other stored incline preset.
                    case 38:
                        StorageParam.setKeyCmdIncline10(mContext, Float.parseFloat(StringUtil.removeUnit(txt_running_incline.getText().toString())));
                        showSavedInfo(getString(R.string.running_text_save_incline, StringUtil.removeUnit(txt_running_incline.getText().toString()) + "  %"));
                        break;
                    case 88:
                    case 89:
                    case 90:
                        if (btn_running_incline_up.isEnabled()) {
                            if (mRunningParam.handBuzzer) {
                                mRunningParam.handBuzzer = false;
                                mRunningParam.disableBuzzer = true;
                                Support.buzzerRingOnce();
                            }
                            showInclineProfile();
                            setInclineValue(1, 0, false);
                        } else {
                            if (mRunningParam.disableBuzzer) {
                                mRunningParam.handBuzzer = true;
                                mRunningParam.disableBuzzer = false;
                                Support.buzzerRingMoreTime(50, 2);
                            }
                        }
                        break;
                    case 94:
                    case 93:
                    case 92:
                        if (btn_running_incline_down.isEnabled()) {
                            if (mRunningParam.handBuzzer) {
                                mRunningParam.handBuzzer = false;
                                mRunningParam.disableBuzzer = true;
                                Support.buzzerRingOnce();
                            }
                            showInclineProfile();
                            setInclineValue(-1, 0, false);
                        } else {
                            if (mRunningParam.disableBuzzer) {
                                mRunningParam.handBuzzer = true;
                                mRunningParam.disableBuzzer = false;
                                Support.buzzerRingMoreTime(50, 2);
                            }
                        }
                        break;
                    case 20:
                    case 21:
                    case 36:
                    case 37:
                        quickKeyEventForIncline(msg.arg1, false);
                        break;
                }
            }
        }


    }

    /**
     * Filters error codes before they reach the handler. On DC400 fold machines every code is
     * passed on, including 0. Elsewhere 0 is dropped and -2 always passed on. Incline errors are
     * passed on only when they differ from the last one stored in inclineError, so the sequence 5,
     * 5, 7 sends 5 and 7. Other errors always pass.
     */
    @Override
    public void errorEventPro(int error) {
        if (MachineManager.getInstance().isDC400Fold) {
            sendMesgProc(MSG_PRO_ERROR_CMD, error);
        } else {
            if (error == 0) {
                return;
            }

            if (error == -2) {
                sendMesgProc(MSG_PRO_ERROR_CMD, error);
            } else {
                if (ErrorProcManager.getInstance().isLevelError(error)) {
                    if (error != inclineError) {
                        inclineError = error;
                        sendMesgProc(MSG_PRO_ERROR_CMD, error);
                    }
                } else {
                    sendMesgProc(MSG_PRO_ERROR_CMD, error);
                }
            }
        }

    }

    /**
     * One shared timer callback whose meaning depends on which page flag is set: pause timeout,
     * prepare countdown tick, or the end of the max program time.
     */
    @Override
    public void callback() {
        if (mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_PAUSE_PAGE_OVER_TIME);
        } else if (mRunningParam.isPreparePage) {
            // The countdown is decremented before posting, so a start value of 3 posts 2, 1, 0 and
            // then -1, which starts the run. The continue flag travels in msg.obj to
            // initRunParamAndStartRun.
            mRunningParam.countDown--;
            Message msgm = new Message();
            msgm.what = MEG_COUNT_DOWN;
            msgm.arg1 = mRunningParam.countDown;
            msgm.obj = mPreparePageTimer.getIsContinue();
            mMsgHandler.sendMessage(msgm);
        } else if (mRunningParam.isMaxProgramTimePage) {
            // The timer is stopped here first, so the force-finish click is posted only once.
            stopTimerToMaxProgramTimeEnd();
            mMsgHandler.sendEmptyMessage(MSG_MAX_PROGRAM_TIME_TIME);
        }
    }

    @Override
    public void paramRefreshProc() {
        // Ticks are posted only while isRefreshPage is set; otherwise the timer keeps running but
        // nothing is refreshed.
        if (mRunningParam.isRefreshPage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);
        }
    }

    @Override
    public void HrBeatProc() {
        // The heart-rate display freezes on the pause page, but the WaHoo workout data is still
        // sent every beat.
        if (!mRunningParam.isPausePage) {
            //心跳监听
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_HEART);
        }
        //广播
        waHooWorkDataUpData();
    }

    /**
     * Counts the cool-down page down by one per refresh tick. With coolDownTimer at 1, the next
     * tick makes it 0 and still refreshes through the base class; the tick after that sees -1,
     * clamps it to 0, clears the page flag and triggers the cool_down click, which opens the
     * summary.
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
     * Created with no Looper argument, so it posts to the thread that builds the activity, which
     * lets timer threads reach views only through this handler.
     */
    private Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MEG_COUNT_DOWN://开启倒计时
                    // At 0 the text shows the "go" string with a 500 ms beep, counts of 1 or more
                    // show the number with a 200 ms beep, and -1 hides the label silently and
                    // starts the run.
                    if (msg.arg1 <= 0) {
                        txt_running_countdown.setText(R.string.running_countDown_go);
                    } else {
                        txt_running_countdown.setText(msg.arg1 + "");
                    }
                    if (msg.arg1 >= 1) Support.buzzerRingLong(200);
                    else if (msg.arg1 == 0) Support.buzzerRingLong(500);
                    if (msg.arg1 == -1) {
                        txt_running_countdown.setText("");
                        txt_running_countdown.setVisibility(View.GONE);
                        // msg.obj must be a Boolean here; it is the prepare timer's continue flag
                        // set in callback.
                        initRunParamAndStartRun((boolean) msg.obj);
                        stopTimerForPrepare();
                        startTimerToRefreshParam();
                        WaHooUtils.getInstance().isChangeEquipmentState = 10;
                    }
                    break;
                case MSG_REFRESH_PARAM_VALUE://刷新运动界面的参数
                    if (mRunningParam.isCoolDownPage) {
                        coolDownPageRefreshParam();
                    } else {
                        runParamRefresh();
                    }
                    break;
                // sendMesgProc always wraps the code in a one-element int array, which is the
                // shape checkErrorType expects.
                case MSG_PRO_ERROR_CMD://错误事件
                    checkErrorType((int[]) msg.obj);
                    break;
                case MSG_PRO_ENABLE_CONTINUE://暂停事件
                    // Enables the continue button only once; later messages find it already
                    // enabled and leave it alone.
                    if (!txt_running_pause_continue.isEnabled()) {
                        txt_running_pause_continue.setTextColor(ContextCompat.getColor(mContext, R.color.default_white));
                        txt_running_pause_continue.setClickable(true);
                        txt_running_pause_continue.setEnabled(true);
                    }
                    break;
                case MSG_REFRESH_HEART://心跳监听进程
                    changePulse();
                    break;
                // When the pause page times out, the machine goes back to idle instead of
                // resuming.
                case MSG_PAUSE_PAGE_OVER_TIME://设备返回暂停状态信号
                    stopTimerForPrepare();
                    stopToIdleFromPause();
                    break;
                case MSG_MAX_PROGRAM_TIME_TIME://时间程序结束按键
                    txt_running_force_finish.performClick();
                    break;
                case R.id.txt_running_cool_down:
                    txt_running_cool_down.performClick();
                    break;
                case R.id.txt_running_pause_quit:
                    txt_running_pause_quit.performClick();

                default:
                    break;
            }
        }
    };

    /**
     * Inflates the race layout and caches every view the refresh code moves or shows. If inflation
     * fails the activity finishes and returns, so none of the fields below is set.
     */
    private void init() {
        showWorkView = inflateRunningView(R.layout.activity_running_race_10k);
        if (showWorkView == null) {
            finish();
            return;
        }
        // mLeft and mRight are pixel offsets subtracted from every getDistancePosition result, to
        // turn track coordinates into margins inside the track FrameLayout.
        mLeft = getResources().getDimensionPixelSize(R.dimen.dp_px_195_x);
        mRight = getResources().getDimensionPixelSize(R.dimen.dp_px_344_y);
        running_mode_layout.addView(showWorkView, 0);

        // Lookups go through running_mode_layout, which now holds the inflated race view at index
        // 0.
        layout_running_10k_track = (FrameLayout) running_mode_layout.findViewById(R.id.layout_running_10k_track);
        lineChartView = (LineChartView) running_mode_layout.findViewById(R.id.min_chart_view);
        min_chart_view_unit = (ImageView) running_mode_layout.findViewById(R.id.min_chart_view_unit);
        min_chart_view_bg = (ImageView) running_mode_layout.findViewById(R.id.min_vhart_view_bg);

        txt_running_10k_hint = (TextView) running_mode_layout.findViewById(R.id.txt_running_10k_hint);
        view_line_chart_10k = (RelativeLayout) running_mode_layout.findViewById(R.id.view_line_chart_10k);
        img_running_10k_u = (ImageView) running_mode_layout.findViewById(R.id.img_running_10k_u);
        img_running_10k_c = (ImageView) running_mode_layout.findViewById(R.id.img_running_10k_c);
        // The four bulbs are indexed 0 to 3 and lit in order as getLightUpNum grows.
        lightUpImg[0] = (ImageView) running_mode_layout.findViewById(R.id.img_running_10k_light_up_1);
        lightUpImg[1] = (ImageView) running_mode_layout.findViewById(R.id.img_running_10k_light_up_2);
        lightUpImg[2] = (ImageView) running_mode_layout.findViewById(R.id.img_running_10k_light_up_3);
        lightUpImg[3] = (ImageView) running_mode_layout.findViewById(R.id.img_running_10k_light_up_4);
        // The "target finished" hint stays hidden until the target marker reaches the full
        // distance.
        txt_running_10k_hint.setVisibility(View.GONE);
        lineChartView.setClickAble(false);
        lineChartView.setDrawType(1);
        layout_running_10k_track.setOnClickListener(this);
        view_line_chart_10k.setOnClickListener(this);
        // One LayoutParams object per marker is reused on every tick; only its margins change.
        userParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        targetParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Puts the chart in its shrunk corner state (offset and 0.3 scale), matching the state
        // changeSize restores when isViewChange is false.
        translationView(view_line_chart_10k);

        if (!isMetric) {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        } else {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        }

    }

    /**
     * Builds the race parameters from RunningDataManager and paints the starting values.
     * mRunningParam is created here as a Trace10KRunningParam, which is why later code can cast it
     * to that type.
     */
    private void initParamDataAndRunTimer() {

        // Exactly 30 incline levels are copied, so levelArray and mInclineItemValueArray must each
        // hold at least 30 entries, or System.arraycopy throws.
        mRunningParam = new Trace10KRunningParam(mContext);

        //设置坡度
        System.arraycopy(RunningDataManager.getInstance().levelArray, 0, mRunningParam.mInclineItemValueArray, 0, 30);
        mRunningParam.round = 0;
        lineChartView.setLevelList(mRunningParam.mInclineItemValueArray);
        lineChartView.postInvalidate();

        //时间
        float tgTime = 0;
        float tgCal = 0f;
        mRunningParam.isOpenProgramMaxTime = StorageParam.getIsOpenProgramMaxTime(mContext);
        // The stored max program time is multiplied by 1000 to match the millisecond values of
        // alreadyRunTime.
        mRunningParam.programMaxTime = StorageParam.getProgramRunMaxTime(mContext) * 1000L;
        //时间
        mRunningParam.isSetTime = false;
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(tgTime));

        //距离
        float tgDis;
        // With isSetDistance true, runParamRefresh shows the remaining distance instead of the
        // distance covered.
        mRunningParam.isSetDistance = true;
        mRunningParam.runMaxDistance = RunningDataManager.getInstance().targetDistance;
        tgDis = mRunningParam.runMaxDistance;
        //根据目标距离和目标时间，计算平均速度
        float tempSpeed = (float) (Math.round(tgDis / (RunningDataManager.getInstance().targetTime / 60.F / 60.F) * 1000.0f) / 1000.0);
        avgSettingSpeed = tempSpeed;
        // Splits the target distance evenly across the track position table and rounds to two
        // decimals; for example 10 over 40 entries gives 0.25 per entry.
        float tempD = (float) (Math.round(tgDis / ((Trace10KRunningParam) mRunningParam).xyPosition.length * 100) / 100.0);
        ((Trace10KRunningParam) mRunningParam).avgDis = tempD;
        ((Trace10KRunningParam) mRunningParam).avgLightDis = (float) 2.0;

        // Before the run, speed is shown for an rpm of 0 and distance shows the full target,
        // converted to miles for non-metric users.
        if (!isMetric) {
            //速度
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(0) + " ", unit_mpm, runParamUnitTextSize));

            //设置目标距离
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(tgDis)), 2);

            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            //速度
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(0) + " ", unit_kpm, runParamUnitTextSize));

            //设置目标距离
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(tgDis), 2);

            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }

        //心率
        txt_running_pulse.setText("0");

        //mets
        txt_running_mets.setText("0.0");
        //卡路里
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(tgCal) + " ", unit_kCal, runParamUnitTextSize));
        //坡度
        if (!ErrorProcManager.getInstance().isLevelError()) {
            txt_running_incline.setText(valueAndUnit(mRunningParam.mInclineItemValueArray[0] + "", unit_percentage, ctrlUnitTextSize));
        } else {
            setInclineError();
        }
        mRunningParam.runStageNum = 0;
        // The current step count is stored as the starting point, so steps are counted from here.
        mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;
    }

    /**
     * @param tag false代表正常启动，true代表从暂停继续
     */
    public void initRunParamAndStartRun(boolean tag) {
        // Only a fresh start records the first speed, incline and heart-rate samples and sends the
        // program speed and slope for the current stage; a resume keeps the data already recorded.
        if (!tag) {
            RunningDataManager.getInstance().addSpeedData(mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum], 0);
            RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum], 0);
            RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, 0);
            setRunProgSpeedSlope(mRunningParam.runStageNum, 1);
        }

        // While isRelease is set, the machine status is not switched to STA_MOT.
        if (!mRunningParam.isRelease) {
            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
        }

        // Speed and incline for the machine always come from the current stage of the profile
        // arrays, on fresh start and resume alike.
        MachineManager.getInstance().curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        MachineManager.getInstance().curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];
    }

    /**
     * Repaints every value and both markers from the state already accumulated, without adding
     * anything, unlike runParamRefresh.
     */
    @Override
    public void reSettingParamShow() {
        if (RunningDataManager.getInstance().mediaType != -1) {
            img_running_media_back.setVisibility(View.VISIBLE);
        } else {
            img_running_media_back.setVisibility(View.GONE);
        }

        float curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];
        //当前坡度
        float curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];

        float distance = mRunningParam.mShowRunDistance;
        // The remaining distance is shown while the user is within the target, for example 10
        // minus 3.2 gives 6.8. Past the target, the cumulative shown distance is used instead, and
        // negatives are clamped to 0.
        if (mRunningParam.alreadyRunDistance <= mRunningParam.runMaxDistance) {
            distance = mRunningParam.runMaxDistance - mRunningParam.alreadyRunDistance;
        }
        if (distance < 0f) {
            distance = 0f;
        }
        //卡路里
        float calories = mRunningParam.mShowRunCalories;
        if (calories < 0) {
            calories = 0f;
        }
        float caloriesStr = UnitUtil.getFloatBy1f(calories);

        //小车的位置
        int[] position = ((Trace10KRunningParam) mRunningParam).getDistancePosition(mRunningParam.alreadyRunDistance);

        int[] position2;
        int l;

        //根据时间，获取目标值
        float tempDis = FormulaUtil.getRunDistances(avgSettingSpeed, mRunningParam.alreadyRunTime / 1000.0f / 60.0f / 60.0f);
        position2 = ((Trace10KRunningParam) mRunningParam).getDistancePosition(tempDis);
        l = ((Trace10KRunningParam) mRunningParam).getLightUpNum();
        // The hint appears if the target marker has reached the full distance while the user is
        // still behind it.
        if (mRunningParam.alreadyRunDistance < tempDis) {//距离没有达到 目标时
            if (tempDis >= mRunningParam.runMaxDistance) {//大于 跑量
                txt_running_10k_hint.setVisibility(View.VISIBLE);
            }
        }

        //位置计算
        userParams.leftMargin = position[0] - mLeft;
        userParams.topMargin = position[1] - mRight;

        targetParams.leftMargin = position2[0] - mLeft;
        targetParams.topMargin = position2[1] - mRight;

        img_running_10k_u.setLayoutParams(userParams);
        img_running_10k_u.postInvalidate();

        img_running_10k_c.setLayoutParams(targetParams);
        img_running_10k_c.postInvalidate();

        // The bulb count is capped at the array length, so a count above 4 lights all four bulbs
        // without going out of bounds.
        if (l > 0) {
            l = l >= lightUpImg.length ? lightUpImg.length : l;
            for (int i = 0; i < l; i++) {
                lightUpImg[i].setVisibility(View.VISIBLE);
            }
        }

        //时间
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime) + "");

        //坡度
        if (!ErrorProcManager.getInstance().isLevelError()) {
            txt_running_incline.setText(valueAndUnit(curIncline + "", unit_percentage, ctrlUnitTextSize));
        } else {
            setInclineError();
        }

        //卡路里
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(caloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        //心率
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");

        if (!isMetric) {

            //距离
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(distance))), 2) + " ", unit_m, runParamUnitTextSize));
        } else {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(distance), 2) + " ", unit_km, runParamUnitTextSize));
        }

        //速度
        if (!isMetric) {
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
        } else {
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
        }


        // E1000 and E1200 devices show twice curRpm; for example 60 is shown as 120.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm * 2 + "");
        } else {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }

        // Pace and METs are recomputed only when the machine is not in STA_NOR.
        if (MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal()) {
            refreshPaceTimeString(curSpeed, curIncline);
            float curWeight = RunningDataManager.getInstance().weight;
            float METs = FormulaUtil.getMETs(curWeight, MachineManager.getInstance().curRpm, curIncline);
            txt_running_mets.setText(UnitUtil.getFloatBy1f(METs) + "");
        }
        btn_running_fan.setImageResource(CTConstant.FanImgs[MachineManager.getInstance().fanStatus]);
    }

    /**
     * One refresh tick. Every tick counts as one second of running: distance uses one second of
     * travel at the stage speed and the stored total time grows by 1. Synchronized so two ticks
     * cannot add to the running totals at the same time.
     */
    public synchronized void runParamRefresh() {
        //检查wifi和ble状态
        checkWiFiBleState();

        // If the step check fails, the pause page opens and nothing is added for this tick.
        if (!checkStepsState()) {
            enterPausePage();
            return;
        }

        // Updates runStageNum before the profile arrays are read with it.
        mRunningParam.getRunStageNum();
        //时间
        float time = mRunningParam.mShowRunTime;
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(time));

        // Any result other than -1 ends normal refreshing for this tick. A result of 1 with the
        // max program time on opens the force-finish page; 0 opens the cool-down page once and
        // moves the user marker back to the start position.
        if (mRunningParam.isRunEnd() != -1) {
            //时间程序结束
            if (mRunningParam.isOpenProgramMaxTime && mRunningParam.isRunEnd == 1 && !mRunningParam.isMaxProgramTimePage) {
                Support.MusicPause(mContext);
                enterForceFinishPage();
            } else if (!mRunningParam.isCoolDownPage && mRunningParam.isRunEnd == 0 && !mRunningParam.isMaxProgramTimePage) {
                Support.MusicPause(mContext);
                enterCoolDownPage();
                int[] position = ((Trace10KRunningParam) mRunningParam).getDistancePosition(0);
                userParams.leftMargin = position[0] - mLeft;
                userParams.topMargin = position[1] - mRight;
                img_running_10k_u.setLayoutParams(userParams);
                img_running_10k_u.postInvalidate();
            }
            return;
        }

        // The speed and slope icons update only when the parameters ask for it; on stage 0, before
        // the first run has been marked, the stored history is loaded first.
        if (mRunningParam.isShowInclineAndSpeedIcon()) {
            //设置坡度标志显示
            if (mRunningParam.runStageNum == 0 && !mRunningParam.isFirst) {
                loadLoginHistoryArray();
            }
            setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
        }

        //速度
        float curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];

        //当前坡度
        float curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];

        //当前体重
        float curWeight = RunningDataManager.getInstance().weight;

        //1.更新卡路里
        float curCal = FormulaUtil.getRunCaloriesPerSecond(curWeight, MachineManager.getInstance().curRpm, curIncline);
        mRunningParam.alreadyRunCalories += curCal;
        mRunningParam.mShowRunCalories += curCal;
        float caloriesStr = mRunningParam.mShowRunCalories;

        // The shown calories wrap past 9999; for example 10050 shows as 51. The total passed to
        // the summary is not wrapped.
        if (caloriesStr > 9999) {
            caloriesStr = caloriesStr % 9999;
            caloriesStr = UnitUtil.getFloatBy4f(caloriesStr);
        }

        caloriesStr = UnitUtil.getFloatBy1f(caloriesStr);


        //2.更新距离
        //得到速度,计算路程
        float curDistance = FormulaUtil.getRunDistances(curSpeed, 1.0f * 1 / 60 / 60);
        mRunningParam.alreadyRunDistance += curDistance;
        mRunningParam.mShowRunDistance += curDistance;
        float distance = mRunningParam.mShowRunDistance;
        if (mRunningParam.isSetDistance) {
            //更新依据路程时剩下的路程
            if (mRunningParam.alreadyRunDistance <= mRunningParam.runMaxDistance) {
                distance = mRunningParam.runMaxDistance - mRunningParam.alreadyRunDistance;
            }
        }

        // Lifetime time, distance and lube distance counters are updated every tick, whatever page
        // state the display is in.
        StorageParam.setRunTotalTime(mContext, StorageParam.getRunTotalTime(mContext) + 1L);
        StorageParam.addRunTotalDis(mContext, curDistance);
        StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + curDistance);

        //3.更新坡度
        mRunningParam.alreadyRunIncline += curIncline;
        // Only the bulb for the current count is checked, so lower bulbs rely on having been lit
        // on earlier ticks or by reSettingParamShow.
        int l = ((Trace10KRunningParam) mRunningParam).getLightUpNum();

        if (l > 0) {
            if (lightUpImg[l - 1].getVisibility() == View.GONE) {
                lightUpImg[l - 1].setVisibility(View.VISIBLE);
            }
        }

        // Once the target marker has reached the full distance it stops moving and this block is
        // skipped for the rest of the run.
        if (!isTargetRunFinish) {
            //随时间变化的定点小车
            float tempDis = FormulaUtil.getRunDistances(avgSettingSpeed, mRunningParam.alreadyRunTime / 1000.0f / 60.0f / 60.0f);

            if (tempDis >= mRunningParam.runMaxDistance) {
                isTargetRunFinish = true;
                txt_running_10k_hint.setVisibility(View.VISIBLE);
            }

            int[] position2;


            if (mRunningParam.alreadyRunDistance < tempDis) {//距离没有达到 目标时

                if (tempDis >= mRunningParam.runMaxDistance) {//大于 跑量
                    txt_running_10k_hint.setVisibility(View.VISIBLE);
                }
            }

            position2 = ((Trace10KRunningParam) mRunningParam).getDistancePosition(tempDis);
            targetParams.leftMargin = position2[0] - mLeft;
            targetParams.topMargin = position2[1] - mRight;
            img_running_10k_c.setLayoutParams(targetParams);
            img_running_10k_c.postInvalidate();
        }

        //小车的位置
        int[] position = ((Trace10KRunningParam) mRunningParam).getDistancePosition(mRunningParam.alreadyRunDistance);

        //位置计算
        userParams.leftMargin = position[0] - mLeft;
        userParams.topMargin = position[1] - mRight;

        img_running_10k_u.setLayoutParams(userParams);
        img_running_10k_u.postInvalidate();

        // A remaining distance between 0.01 and 0.1 is shown as 0.1, for example 0.05 shows as
        // 0.10, so a small remainder is not shown as nearly zero; values at or below 0.01 are
        // shown as they are.
        if (!isMetric) {
            //距离
            //换算成英里
            float tempD = UnitUtil.getKmToMile(distance);
            if (tempD <= 0.1f && tempD > 0.01f) {
                tempD = 0.1f;
            }
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(tempD), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            if (distance <= 0.1f && distance > 0.01f) {
                distance = 0.1f;
            }
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(distance), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }

        if (!ErrorProcManager.getInstance().isLevelError()) {
            txt_running_incline.setText(valueAndUnit(curIncline + "", unit_percentage, ctrlUnitTextSize));
        } else {
            setInclineError();
        }

        // Distance is scaled by 1000 before the elevation gain for this second is computed at the
        // current incline.
        float currentGain = FormulaUtil.getElevationGain(curDistance * 1000.0f, curIncline);
        mRunningParam.alreadyRunElevationGain += currentGain;
        mRunningParam.mShowRunElevationGain += currentGain;

        //爬升海拔
        float elevationGain = mRunningParam.mShowRunElevationGain;
        // The shown elevation wraps past 9999 the same way calories do; 10000 becomes 1 and is
        // rounded up to a whole number.
        if (elevationGain >= 9999L) {
            elevationGain = elevationGain % 9999L;
            elevationGain = UnitUtil.getFloatToIntUp(elevationGain);
        }

        if (!isMetric) {
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
        } else {
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
        }

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm * 2 + "");
        } else {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }
        //配速
        refreshPaceTimeString(curSpeed, curIncline);

        //4.更新Mets
        float curMets = FormulaUtil.getMETs(curWeight, MachineManager.getInstance().curRpm, curIncline);
        mRunningParam.alreadyRunMets += curMets;
        mRunningParam.mShowRunMets = curMets;

        //设置mets
        txt_running_mets.setText(UnitUtil.getFloatBy1f(curMets) + "");

        //心率
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");

        //卡路里
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(caloriesStr) + " ", unit_kCal, runParamUnitTextSize));

        if (mRunningParam.alreadyRunTime >= 1000 * 60 * 60 * 2 && mRunningParam.isAccOneMin()) {
            saveRunningData(curSpeed, curIncline, curMets);
        } else if (mRunningParam.alreadyRunTime > 1000 * 60 * 30 && mRunningParam.isAccHalfMin() && mRunningParam.alreadyRunTime <= 1000 * 60 * 60 * 2) {
            saveRunningData(curSpeed, curIncline, curMets);
        } else {
            saveRunningData(curSpeed, curIncline, curMets);
        }
    }

    /**
     * Posts an error or command code to the UI thread wrapped in an int array, the form read back
     * by MSG_PRO_ERROR_CMD; nothing is sent if the handler is null.
     */
    public void sendMesgProc(int msg, int data1) {
        if (mMsgHandler != null) {
            Message msgm = new Message();
            msgm.what = msg;
            int[] data = new int[1];
            data[0] = data1;
            msgm.obj = data;
            mMsgHandler.sendMessage(msgm);
        }
    }


    /**
     * Moves the view to the upper-right corner at 30% size, using the same offsets changeSize uses
     * for the shrunk chart.
     */
    public void translationView(View view) {
        view.setTranslationX(getResources().getDimensionPixelSize(R.dimen.dp_px_530_x));
        view.setTranslationY(-getResources().getDimensionPixelSize(R.dimen.dp_px_180_y));
        view.setScaleX(0.3f);
        view.setScaleY(0.3f);
    }

    /**
     * Swaps which view is large with 1-second animations and flips isViewChange. When it is false,
     * the track shrinks to 0.3 and moves down while the chart returns to full size at the origin.
     * When it is true, the track is restored and the chart returns to the corner state set by
     * translationView.
     */
    @Override
    public void changeSize(View view1, View view2) {
        Support.buzzerRingOnce();
        if (!isViewChange) {
            view1.animate().translationY(getResources().getDimensionPixelSize(R.dimen.dp_px_180_y)).scaleX(0.3f).scaleY(0.3f).setDuration(1000);
            view2.animate().translationX(0).translationY(0).scaleY(1.0f).scaleX(1.0f).setDuration(1000);
            isViewChange = true;
        } else {
            view1.animate().translationY(0).scaleX(1.0f).scaleY(1.0f).setDuration(1000);
            view2.animate().translationX(getResources().getDimensionPixelSize(R.dimen.dp_px_530_x)).translationY(-getResources().getDimensionPixelSize(R.dimen.dp_px_180_y)).scaleY(0.3f).scaleX(0.3f).setDuration(1000);
            isViewChange = false;
        }
    }

}
