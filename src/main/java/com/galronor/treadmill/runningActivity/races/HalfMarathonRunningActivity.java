/*
 * Runs a half-marathon race screen on a treadmill. It draws a track with a user marker and a pacer
 * marker, and a small incline chart that can be swapped with the track. Timer callbacks, error
 * reports and heart-rate ticks arrive through callback, paramRefreshProc, HrBeatProc and
 * errorEventPro, which post messages to mMsgHandler so the views are changed on the main thread.
 * Call order is onCreate, then init, then initParamDataAndRunTimer, then the prepare countdown,
 * then initRunParamAndStartRun, then runParamRefresh once per refresh tick. Each tick adds one
 * second of distance and calories, moves both markers and shows the finish hint. The run ends in
 * the cool-down or force-finish page and then the summary. Hardware key codes are handled in
 * onCmdEvent, which uses one code table for the E1200 and another for all other devices.
 */
package com.galronor.treadmill.runningActivity.races;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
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

public class HalfMarathonRunningActivity extends BaseRunningActivity {

    /**
     * 布局部分
     */
    public ImageView img_running_half_c, img_running_half_u;
    /**
     * Layout params for the user marker and the pacer marker. They are reused on every refresh:
     * only their margins are rewritten before being set on the markers again.
     */
    FrameLayout.LayoutParams userParams, targetParams;
    /**
     * 赛道View
     */
    private FrameLayout layout_running_half_track;
    /**
     * 折现图view
     */
    private RelativeLayout view_line_chart_half;
    /**
     * Hint made visible once the pacer reaches the full race distance. It is never hidden again in
     * this class.
     */
    private TextView txt_running_half_hint;
    /**
     * 目标速度
     */
    private float avgSettingSpeed = 0;
    /**
     * Pixel offsets subtracted from the track coordinates returned by getDistancePosition. mLeft
     * comes from an x dimension and mRight from a y dimension, so mRight is used for the top
     * margin despite its name.
     */
    private int mLeft, mRight;
    /**
     * 点亮view集合
     */
    public ImageView[] lightUpImg = new ImageView[3];
    // 是否目标完成
    private boolean isTargetRunFinish = false;
    /**
     * 消息机制
     */
    private Handler mMsgHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case R.id.txt_running_cool_down:
                    txt_running_cool_down.performClick();
                    break;
                case R.id.txt_running_pause_quit:
                    txt_running_pause_quit.performClick();
                    break;
                // Countdown tick posted by callback with the already decremented countDown in
                // arg1. For example, 3, 2 and 1 show the number with a 200 ms beep, 0 shows the go
                // text with a 500 ms beep, and -1 clears the text and starts the run.
                case MEG_COUNT_DOWN:
                    int countDown = msg.arg1;
                    if (countDown <= 0) {
                        txt_running_countdown.setText(R.string.running_countDown_go);
                    } else {
                        txt_running_countdown.setText(countDown + "");
                    }
                    if (countDown >= 1) {
                        Support.buzzerRingLong(200);
                    } else if (countDown == 0) {
                        Support.buzzerRingLong(500);
                    }
                    //倒计时结束
                    if (countDown == -1) {
                        txt_running_countdown.setText("");
                        txt_running_countdown.setVisibility(View.GONE);
                        // msg.obj holds the prepare timer's continue flag. True means resume, so
                        // initRunParamAndStartRun skips recording the first samples and re-setting
                        // speed and slope.
                        initRunParamAndStartRun((boolean) msg.obj);
                        stopTimerForPrepare();
                        startTimerToRefreshParam();
                        // Tells the WaHoo helper that the equipment state changed; the same value
                        // is set when continuing from pause.
                        WaHooUtils.getInstance().isChangeEquipmentState = 10;
                    }
                    break;
                case MSG_REFRESH_PARAM_VALUE:
                    // One refresh tick drives either the cool-down countdown or the normal running
                    // update, never both.
                    if (mRunningParam.isCoolDownPage) {
                        coolDownPageRefreshParam();
                    } else {
                        runParamRefresh();
                    }
                    break;
                case MSG_PRO_ERROR_CMD:
                    // Error codes arrive wrapped in a one-element int array by sendMesgProc, which
                    // is why obj is cast to int[] here.
                    checkErrorType((int[]) msg.obj);
                    break;
                // Re-enables the continue button and restores its white text. The isEnabled check
                // keeps repeated messages from redoing the work.
                case MSG_PRO_ENABLE_CONTINUE:
                    if (!txt_running_pause_continue.isEnabled()) {
                        txt_running_pause_continue.setTextColor(ContextCompat.getColor(mContext,
                                R.color.default_white));
                        txt_running_pause_continue.setClickable(true);
                        txt_running_pause_continue.setEnabled(true);
                    }
                    break;
                case MSG_REFRESH_HEART:
                    changePulse();
                    break;
                // The pause-page timer ran out, so the prepare timer is stopped and the machine is
                // returned to idle from pause.
                case MSG_PAUSE_PAGE_OVER_TIME:
                    stopTimerForPrepare();
                    stopToIdleFromPause();
                    break;
                case MSG_MAX_PROGRAM_TIME_TIME:
                    // 点击强制结束表示收尾和最大运动时间结束
                    txt_running_force_finish.performClick();
                    break;
            }
        }
    };

    /**
     * Builds the views, then loads the race parameters. It then either hands over to a media app,
     * with both timers stopped and needResume set, or starts the prepare countdown with a
     * non-continue flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "HalfMarathon";
        Support.hideBottomUIMenu(this);
        init();
        // 参数和计时器
        initParamDataAndRunTimer();
        if (RunningDataManager.getInstance().isMediaMode) {
            needResume = true;
            stopTimerForPrepare();
            stopTimerToRefreshParam();
            enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
        } else {
            // 开启准备计时器
            startTimerForPrepare(false);
        }
    }

    /**
     * 退出中断
     */
    @Override
    protected void pauseQuit() {
        Support.buzzerRingOnce();
        closePausePage();
        startTimerToRefreshParam();
        enterCoolDownPage();
    }

    /**
     * 继续中断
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
     * Handles this screen's own views after the base class has processed the click. Force finish
     * and cool-down both set STA_PAUSE and go straight to the summary with the accumulated time,
     * distance and calories.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // 结束点击方法
            case R.id.txt_running_force_finish:
                Support.buzzerRingOnce();
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.
                        ordinal();
                stopTimerToMaxProgramTimeEnd();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam
                        .alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
                break;
            // 收尾点击方法
            case R.id.txt_running_cool_down:
                // Cool-down finish also stops the heart-beat and refresh timers, which force
                // finish leaves to the summary step, and it uses a longer 1000 ms beep.
                Support.buzzerRingLong(1000L);
                //重置设备状态为STA_PAUSE
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.
                        ordinal();
                stopTimerToHrBeat();
                stopTimerToMaxProgramTimeEnd();
                stopTimerToRefreshParam();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam
                        .alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
                break;
            // 赛道scaleView点击方法
            case R.id.layout_running_half_track: {
                // Only the view that is currently shrunk reacts to a click. The track is small
                // when isViewChange is true and the chart is small when it is false, so clicking
                // the thumbnail swaps the two.
                if (isViewChange) {
                    changeSize(layout_running_half_track, view_line_chart_half);
                }
            }
            break;
            // 折现图View点击方法
            case R.id.view_line_chart_half: {
                if (!isViewChange) {
                    changeSize(layout_running_half_track, view_line_chart_half);
                }
            }
            break;
            // A tag of 1 silences the beep for this press and resets the tag to -1, so the next
            // press beeps again. The incline then steps up by one unit and the chart unit image is
            // reset.
            case R.id.btn_running_incline_up: {
                if (((int) btn_running_incline_up.getTag()) != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_up.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(1, 0, false);
            }
            break;
            case R.id.btn_running_incline_down: {
                if (((int) btn_running_incline_down.getTag()) != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_down.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(-1, 0, false);
            }
            break;
            // The four media-in ids share one handler: they show the media-out bar and hide the
            // media-in button and text. The media-out ids below reverse this.
            case R.id.img_running_media_in:
            case R.id.img_running_media_in_pause:
            case R.id.txt_running_media_in:
            case R.id.txt_running_media_in_pause: {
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
            default:
                break;
        }
    }

    /**
     * Translates hardware key codes into actions. arg1 of -1 only resets the buzzer flags, so the
     * next incline press beeps once again.
     */
    @Override
    public void onCmdEvent(Message cmdMsg) {
        if (cmdMsg.arg1 == -1) {
            // 重置手把蜂鸣状态
            mRunningParam.handBuzzer = true;
            mRunningParam.disableBuzzer = true;
            return;
        }
        // 有错误时只有坡度错误才继续处理按键
        if (!ErrorProcManager.getInstance().isHasERR || ErrorProcManager.getInstance().isLevelError()) {
            // The E1200 uses its own key code table; every other device type uses the table in the
            // else branch, whose codes differ but lead to the same actions.
            if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
                if (cmdMsg.arg1 == 6) {// Home键退出
                    Support.buzzerRingLong(1000L);
                    UserInfoManager.getInstance().signOut();
                    releaseQuitProc(0);
                    return;
                }

                // While the cool-down page is showing, the stop key finishes the cool-down at
                // once. On the prepare page and the max-time page all further keys are dropped.
                if (mRunningParam.isCoolDownPage && cmdMsg.arg1 == 4) {
                    mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
                    return;
                }

                if (mRunningParam.isPreparePage || mRunningParam.isMaxProgramTimePage) {
                    return;
                }

                switch (cmdMsg.arg1) {
                    // 暂停方法
                    case 4:
                        if (txt_running_stop_start_skip.getText().toString().trim()
                                .equals(mContext.getString(R.string.running_text_start))) {
                            Support.buzzerRingOnce();
                            releaseQuitProc(0);
                        } else {
                            if (mRunningParam.isPausePage) {
                                if (txt_running_pause_quit.isEnabled()) {
                                    // 暂停点击方法
                                    mMsgHandler.sendEmptyMessage(R.id.txt_running_pause_quit);
                                }
                            }
                            if (MachineManager.getInstance().sysRunStatus == SerialCommand
                                    .SYSRUNSTATUS.STA_MOT.ordinal()) {
                                //进入暂停页
                                Support.buzzerRingOnce();
                                enterPausePage();
                            }
                        }
                        break;
                    // "开始"与"暂停/继续"按键优先处理
                    case 16:
                        if (txt_running_stop_start_skip.getText().toString().trim()
                                .equals(mContext.getString(R.string.running_text_start))) {
                            txt_running_stop_start_skip.performClick();
                        } else {
                            if (MachineManager.getInstance().sysRunStatus == SerialCommand.
                                    SYSRUNSTATUS.STA_PAUSE.ordinal()) {
                                if (txt_running_pause_continue.isEnabled()) {
                                    txt_running_pause_continue.performClick();
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Incline and quick keys are handled only while running: not on the pause page and
                // not before start.
                if (mRunningParam.isPausePage || txt_running_stop_start_skip.getText().toString()
                        .trim().equals(mContext.getString(R.string.running_text_start))) {
                    return;
                }

                switch (cmdMsg.arg1) {
                    // 上坡
                    case 76:
                    case 77:
                    case 78:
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
                    // 下坡
                    case 8:
                    case 9:
                    case 10:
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
                    // 快捷键坡度
                    case 56:
                    case 57:
                    case 108:
                    case 112:
                    case 113:
                    case 116:
                    case 117:
                    case 120:
                    case 121:
                    case 125:
                        quickKeyEventForIncline(cmdMsg.arg1, false);
                        break;
                    // Saves the incline currently shown, with its unit removed and parsed as a
                    // float, through setKeyCmdIncline10, then shows a confirmation. Code 122 does
                    // the same through setKeyCmdIncline2.
                    case 58:
                        StorageParam.setKeyCmdIncline10(mContext, Float.parseFloat(StringUtil
                                .removeUnit(txt_running_incline.getText().toString())));
                        showSavedInfo(getString(R.string.running_text_save_incline,
                                StringUtil.removeUnit(txt_running_incline.getText().toString())
                                        + "  %"));
                        break;
                    case 122:
                        StorageParam.setKeyCmdIncline2(mContext, Float.parseFloat(StringUtil
                                .removeUnit(txt_running_incline.getText().toString())));
                        showSavedInfo(getString(R.string.running_text_save_incline,
                                StringUtil.removeUnit(txt_running_incline.getText().toString())
                                        + "  %"));
                        break;
                }
            } else {
                // Non-E1200 table: 98 quits the screen, 96 stops or pauses, and 100 starts or
                // continues, mirroring the E1200 codes 6, 4 and 16.
                if (cmdMsg.arg1 == 98) {// Home键退出
                    Support.buzzerRingLong(1000L);
                    UserInfoManager.getInstance().signOut();
                    releaseQuitProc(0);
                    return;
                }

                if (mRunningParam.isCoolDownPage && cmdMsg.arg1 == 96) {
                    mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
                    return;
                }

                if (mRunningParam.isPreparePage || mRunningParam.isMaxProgramTimePage) {
                    return;
                }

                switch (cmdMsg.arg1) {
                    // 暂停方法
                    case 96:
                        if (txt_running_stop_start_skip.getText().toString()
                                .trim().equals(mContext.getString(R.string.running_text_start))) {
                            Support.buzzerRingOnce();
                            releaseQuitProc(0);
                        } else {
                            if (mRunningParam.isPausePage) {
                                if (txt_running_pause_quit.isEnabled()) {
                                    // 暂停点击方法
                                    mMsgHandler.sendEmptyMessage(R.id.txt_running_pause_quit);
                                }
                            }
                            if (MachineManager.getInstance().sysRunStatus == SerialCommand
                                    .SYSRUNSTATUS.STA_MOT.ordinal()) {
                                //进入暂停页
                                Support.buzzerRingOnce();
                                enterPausePage();
                            }
                        }
                        break;
                    // "开始"与"暂停/继续"按键优先处理
                    case 100:
                        if (txt_running_stop_start_skip.getText().toString().
                                trim().equals(mContext.getString(R.string.running_text_start))) {
                            txt_running_stop_start_skip.performClick();
                        } else {
                            if (MachineManager.getInstance().sysRunStatus == SerialCommand
                                    .SYSRUNSTATUS.STA_PAUSE.ordinal()) {
                                if (txt_running_pause_continue.isEnabled()) {
                                    txt_running_pause_continue.performClick();
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }

                if (mRunningParam.isPausePage || txt_running_stop_start_skip.getText().toString()
                        .trim().equals(mContext.getString(R.string.running_text_start))) {
                    return;
                }

                switch (cmdMsg.arg1) {
                    // 快捷键坡度
                    case 4:
                    case 5:
                    case 12:
                    case 13:
                    case 20:
                    case 21:
                        quickKeyEventForIncline(cmdMsg.arg1, false);
                        break;
                    // 快捷键坡度
                    case 28:
                    case 29:
                    case 36:
                    case 37:
                        quickKeyEventForIncline(cmdMsg.arg1, false);
                        break;
                    case 38:
                        StorageParam.setKeyCmdIncline10(mContext, Float.parseFloat(StringUtil
                                .removeUnit(txt_running_incline.getText().toString())));
                        showSavedInfo(getString(R.string.running_text_save_incline,
                                StringUtil.removeUnit(txt_running_incline.getText().toString())
                                        + "  %"));
                        break;
                    case 6:
                        StorageParam.setKeyCmdIncline2(mContext, Float.parseFloat(StringUtil
                                .removeUnit(txt_running_incline.getText().toString())));
                        showSavedInfo(getString(R.string.running_text_save_incline,
                                StringUtil.removeUnit(txt_running_incline.getText().toString())
                                        + "  %"));
                        break;
                    // 上坡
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
                    // 下坡
                    case 92:
                    case 93:
                    case 94:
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
        }
    }

    /**
     * Filters errors before posting them to the handler. On a DC400Fold machine every value is
     * forwarded, even 0. Elsewhere 0 is dropped and -2 is always forwarded. A level error is
     * forwarded only when it differs from the last one stored in inclineError, so a repeated
     * report of the same error is posted once.
     */
    @Override
    public void errorEventPro(int errorValue) {
        if (MachineManager.getInstance().isDC400Fold) {
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
        } else {
            if (errorValue == 0) {
                return;
            }

            if (errorValue == -2) {
                sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            } else {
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

    /**
     * Shared timer callback whose meaning depends on the page: timeout on the pause page,
     * countdown step on the prepare page, or end of the maximum program time.
     */
    @Override
    public void callback() {
        if (mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_PAUSE_PAGE_OVER_TIME);
        } else if (mRunningParam.isPreparePage) {
            // The counter is decremented before posting, so a countdown that starts at 3 posts 2,
            // 1, 0 and then -1, and -1 starts the run.
            mRunningParam.countDown--;
            //执行倒计时
            Message message = new Message();
            message.what = MEG_COUNT_DOWN;
            message.arg1 = mRunningParam.countDown;
            message.obj = mPreparePageTimer.getIsContinue();
            mMsgHandler.sendMessage(message);
        } else if (mRunningParam.isMaxProgramTimePage) {
            // The max-time timer is stopped before posting, so the force-finish click is queued
            // only once.
            stopTimerToMaxProgramTimeEnd();
            mMsgHandler.sendEmptyMessage(MSG_MAX_PROGRAM_TIME_TIME);
        }
    }

    /**
     * Runs on the refresh timer thread and only posts a message, so the views are updated by the
     * handler on the main thread. Ticks are dropped while isRefreshPage is false.
     */
    @Override
    public void paramRefreshProc() {
        if (mRunningParam.isRefreshPage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);
        }
    }

    /**
     * The heart-rate display is frozen on the pause page, but WaHoo workout data is still sent on
     * every beat.
     */
    @Override
    public void HrBeatProc() {
        if (!mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_HEART);
        }
        waHooWorkDataUpData();
    }

    /**
     * 刷新收尾阶段的界面：注意有没有要刷新数据
     */
    @Override
    public void coolDownPageRefreshParam() {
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
     * Inflates the race layout into running_mode_layout at index 0 and finds the track, chart and
     * marker views. If inflation returns null, the activity finishes and the rest of init is
     * skipped.
     */
    private void init() {
        showWorkView = inflateRunningView(R.layout.activity_running_race_half_marathon);
        if (showWorkView == null) {
            finish();
            return;
        }
        mLeft = getResources().getDimensionPixelSize(R.dimen.dp_px_195_x);
        mRight = getResources().getDimensionPixelSize(R.dimen.dp_px_344_y);
        running_mode_layout.addView(showWorkView, 0);
        lineChartView = running_mode_layout.findViewById(R.id.min_chart_view);
        min_chart_view_unit = running_mode_layout.findViewById(R.id.min_chart_view_unit);
        min_chart_view_bg = running_mode_layout.findViewById(R.id.min_vhart_view_bg);
        layout_running_half_track = running_mode_layout.findViewById(R.id.layout_running_half_track);
        view_line_chart_half = running_mode_layout.findViewById(R.id.view_line_chart_half);
        txt_running_half_hint = running_mode_layout.findViewById(R.id.txt_running_half_hint);
        // half marathon
        img_running_half_u = running_mode_layout.findViewById(R.id.img_running_half_u);
        img_running_half_c = running_mode_layout.findViewById(R.id.img_running_half_c);
        lightUpImg[0] = running_mode_layout.findViewById(R.id.img_running_half_light_up_1);
        lightUpImg[1] = running_mode_layout.findViewById(R.id.img_running_half_light_up_2);
        lightUpImg[2] = running_mode_layout.findViewById(R.id.img_running_half_light_up_3);
        layout_running_half_track.setOnClickListener(this);
        view_line_chart_half.setOnClickListener(this);
        // The chart is drawn with type 1 and does not take clicks itself; the wrapper
        // view_line_chart_half handles clicks for the size swap.
        lineChartView.setClickAble(false);
        lineChartView.setDrawType(1);
        // 平移并缩小折线图
        translationView(view_line_chart_half);
        // 1.赛道View刷新的参数
        userParams = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        targetParams = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (!isMetric) {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable
                    .img_sportmode_profile_level_calibration_1));
        } else {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable
                    .img_sportmode_profile_level_calibration_1));
        }
    }

    /**
     * Creates the half-marathon parameter object, which must exist before any refresh. It copies
     * the first 30 incline levels from RunningDataManager, so both arrays need at least 30
     * entries.
     */
    private void initParamDataAndRunTimer() {
        mRunningParam = new HalfMarathonRunningParam(mContext);
        // 初始化坡度值
        System.arraycopy(RunningDataManager.getInstance().levelArray, 0,
                mRunningParam.mInclineItemValueArray, 0, 30);
        // round变量置0
        mRunningParam.round = 0;
        // 坡度参数
        lineChartView.setLevelList(mRunningParam.mInclineItemValueArray);
        lineChartView.postInvalidate();
        // 设置各项参数初始值
        float tgTime = 0;
        float tgDis = 0;
        float tgCal = 0;
        // The max program time is read in seconds and stored in milliseconds; for example, 3600
        // becomes 3600000.
        mRunningParam.isOpenProgramMaxTime = StorageParam.getIsOpenProgramMaxTime(mContext);
        mRunningParam.programMaxTime = StorageParam.getProgramRunMaxTime(mContext) * 1000L;
        mRunningParam.isOpenProgramMaxTime = StorageParam.getIsOpenProgramMaxTime(mContext);
        mRunningParam.programMaxTime = StorageParam.getProgramRunMaxTime(mContext) * 1000L;
        // 设置跑步时间
        mRunningParam.isSetTime = false;
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(tgTime));
        mRunningParam.isSetDistance = true;
        // 设置跑步距离
        mRunningParam.runMaxDistance = RunningDataManager.getInstance().targetDistance;
        tgDis = mRunningParam.runMaxDistance;
        // 目标速度 = 目标距离 / 目标时间，保留3位小数
        // 设置速度
        avgSettingSpeed = (float) (Math.round(mRunningParam.runMaxDistance / (RunningDataManager
                .getInstance().targetTime / 60f / 60f) * 1000) / 1000.0);
        ((HalfMarathonRunningParam) mRunningParam).avgDis = (float) (Math.round(mRunningParam
                .runMaxDistance / ((HalfMarathonRunningParam) mRunningParam).xyPosition.length *
                100f) / 100.0);
        ((HalfMarathonRunningParam) mRunningParam).avgLightDis = 1f;

        // Before the run, speed shows the value for 0 and distance shows the whole target,
        // converted to miles when not metric.
        if (!isMetric) {
            // 速度:0km/h变量为整
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(0) + " ",
                    unit_mpm, runParamUnitTextSize));
            // 距离:0km变量为整
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile
                    (tgDis)), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            // 速度:0km/h变量为整
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(0) + " ",
                    unit_kpm, runParamUnitTextSize));
            // 距离:0km变量为整
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(tgDis), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }
        // 心率和METs
        txt_running_pulse.setText("0");
        txt_running_mets.setText("0.0");
        // 卡路里,加一个空格用来修改字体对齐
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(tgCal) + " ", unit_kCal, runParamUnitTextSize));
        // 当前坡度的显示--图形界面
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + mRunningParam.mInclineItemValueArray[0],
                    unit_percentage, ctrlUnitTextSize));
        }
        // 当前步骤
        mRunningParam.runStageNum = 0;
        mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;
    }

    /**
     * 初始化速度、坡度并开始运行，在倒计时结束或暂停继续时调用
     */
    public void initRunParamAndStartRun(boolean isContinue) {
        if (!isContinue) {
            // 记录第一条速度、坡度和心率数据
            RunningDataManager.getInstance().addSpeedData(mRunningParam.mSpeedItemValueArray[mRunningParam
                    .runStageNum], 0.0f);
            RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[mRunningParam
                    .runStageNum], 0.0f);
            RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, 0);
            // 设定速度和坡度
            setRunProgSpeedSlope(mRunningParam.runStageNum, 1);
        }

        // 设置机器为运行状态
        if (!mRunningParam.isRelease) {
            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
        }
        MachineManager.getInstance().curIncline = mRunningParam.mInclineItemValueArray[mRunningParam
                .runStageNum];
        MachineManager.getInstance().curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam
                .runStageNum];
    }

    /**
     * 重新设置参数并显示
     */
    @Override
    public void reSettingParamShow() {
        // 判断是否为媒体点击的界面
        if (RunningDataManager.getInstance().mediaType != -1) {
            img_running_media_back.setVisibility(View.VISIBLE);
        } else {
            img_running_media_back.setVisibility(View.GONE);
        }
        // 当前速度为km单位下的km/h
        float speed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];
        // 当前坡度值
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        // 当前的跑步距离
        float showRunDistance = mRunningParam.mShowRunDistance;
        // Remaining distance is target minus run distance. For example, 21.0975 minus 5 shows
        // 16.10. Once the run exceeds the target, the accumulated mShowRunDistance is used
        // instead, and any negative value is clamped to 0.
        if (mRunningParam.alreadyRunDistance <= mRunningParam.runMaxDistance) {
            showRunDistance = mRunningParam.runMaxDistance - mRunningParam.alreadyRunDistance;
        }
        if (showRunDistance < 0) {
            showRunDistance = 0;
        }
        // 当前卡路里计算
        float showRunCalories = mRunningParam.mShowRunCalories;
        if (showRunCalories < 0) {
            showRunCalories = 0;
        }
        // 当前卡路里保留一位小数位
        float runCaloriesStr = UnitUtil.getFloatBy1f(showRunCalories);
        // 跑步距离
        int[] userPosition = ((HalfMarathonRunningParam) mRunningParam).getDistancePosition(mRunningParam
                .alreadyRunDistance);
        // Pacer distance uses the elapsed time converted from ms to hours. For example, 1800000 ms
        // becomes 0.5 h at avgSettingSpeed.
        float curTargetRunDistance = FormulaUtil.getRunDistances(avgSettingSpeed,
                mRunningParam.alreadyRunTime / 1000f / 60 / 60);
        // 目标跑步距离
        int[] targetPosition = ((HalfMarathonRunningParam) mRunningParam).getDistancePosition
                (curTargetRunDistance);
        // 当前点亮数量
        int curLightUpCount = ((HalfMarathonRunningParam) mRunningParam).getLightUpNum();
        // 目标已跑完，用户还没跑完
        if (mRunningParam.alreadyRunDistance < curTargetRunDistance &&
                curTargetRunDistance >= mRunningParam.runMaxDistance) {
            txt_running_half_hint.setVisibility(View.VISIBLE);
        }
        // Marker margins are the track coordinates minus the fixed offsets. The same arithmetic is
        // used in runParamRefresh and when the user marker is reset to distance 0.
        userParams.leftMargin = userPosition[0] - mLeft;
        userParams.topMargin = userPosition[1] - mRight;
        targetParams.leftMargin = targetPosition[0] - mLeft;
        targetParams.topMargin = targetPosition[1] - mRight;
        img_running_half_u.setLayoutParams(userParams);
        img_running_half_u.postInvalidate();
        img_running_half_c.setLayoutParams(targetParams);
        img_running_half_c.postInvalidate();
        if (curLightUpCount > 0) {
            for (int i = 0; i < curLightUpCount; i++) {
                if (lightUpImg[i].getVisibility() == View.GONE) {
                    lightUpImg[i].setVisibility(View.VISIBLE);
                }
            }
        }
        // 跑步时间
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam
                .mShowRunTime));
        // 坡度
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + slope, unit_percentage,
                    ctrlUnitTextSize));
        }
        // 卡路里
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ",
                unit_kCal, runParamUnitTextSize));
        // 心跳时的显示
        txt_running_pulse.setText("" + MachineManager.getInstance().ecgValue);
        // 跑步距离
        if (!isMetric) {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil
                    .getFloatBy2f(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(showRunDistance))),
                    2) + " ", unit_m, runParamUnitTextSize));
        } else {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil
                    .getFloatBy2f(showRunDistance), 2) + " ", unit_km, runParamUnitTextSize));
        }
        // 速度
        if (!isMetric) {
            // Displayed speed comes from the measured curRpm, not from the program speed array.
            // That array only feeds pace and calories.
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager
                    .getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
        } else {
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager
                    .getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
        }
        // 转速显示，E1000和E1200显示两倍
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager
                .getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm * 2);
        } else {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        }
        // Pace and METs are updated only while the status is not STA_NOR.
        if (MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_NOR
                .ordinal()) {
            refreshPaceTimeString(speed, slope);// 跑步配速
            // METs是通过公式计算而来的
            float weight = RunningDataManager.getInstance().weight;
            txt_running_mets.setText("" + UnitUtil.getFloatBy1f(FormulaUtil.getMETs(weight,
                    MachineManager.getInstance().curRpm, slope)));
        }
        // The fan icon is picked by using fanStatus as an index into FanImgs.
        btn_running_fan.setImageResource(CTConstant.FanImgs[MachineManager.getInstance()
                .fanStatus]);
    }

    /**
     * 跑步状态参数的刷新
     */
    public synchronized void runParamRefresh() {
        // 定时刷新跑步机的时候,顺便检测一下WIFI
        checkWiFiBleState();
        //检查步数状态
        if (!checkStepsState()) {
            // A failed step-state check sends the user to the pause page and skips this tick's
            // accumulation.
            enterPausePage();
            return;
        }
        mRunningParam.getRunStageNum();
        // 跑步时间
        float showRunTimes = mRunningParam.mShowRunTime;
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(showRunTimes));
        // 判断是否跑完结束
        if (mRunningParam.isRunEnd() == -1) {
            if (mRunningParam.isShowInclineAndSpeedIcon()) {
                // Login history is loaded only when stage 0 is reached and isFirst is false.
                if (mRunningParam.runStageNum == 0 && !mRunningParam.isFirst) {
                    // 将历史记录装到内存中
                    loadLoginHistoryArray();
                }
                setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
            }
            // 当前速度为km单位下的km/h
            float speed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];
            // 当前坡度值
            float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
            // 体重(Kg)和METs
            float weight = RunningDataManager.getInstance().weight;
            // 当前每秒卡路里
            float curRunCalories = FormulaUtil.getRunCaloriesPerSecond(weight, MachineManager
                    .getInstance().curRpm, slope);
            // 总卡路里
            mRunningParam.alreadyRunCalories += curRunCalories;
            mRunningParam.mShowRunCalories += curRunCalories;
            // 当前的卡路里计算显示
            float showRunCalories = mRunningParam.mShowRunCalories;
            // The calorie display wraps past 9999 while the stored totals keep growing. For
            // example, 10005 is shown as 6.
            if (showRunCalories > 9999) {
                showRunCalories = UnitUtil.getFloatBy4f(showRunCalories % 9999);
            }
            // 当前卡路里保留一位小数位
            float runCaloriesStr = UnitUtil.getFloatBy1f(showRunCalories);
            // 当前每秒的距离
            float curRunDistance = FormulaUtil.getRunDistances(speed, 1f / 60 / 60);
            // 总中的距离
            mRunningParam.alreadyRunDistance += curRunDistance;
            mRunningParam.mShowRunDistance += curRunDistance;
            // 当前的跑步距离
            float showRunDistance = mRunningParam.mShowRunDistance;
            if (mRunningParam.isSetDistance && (mRunningParam.alreadyRunDistance < mRunningParam
                    .runMaxDistance)) {
                showRunDistance = mRunningParam.runMaxDistance - mRunningParam.alreadyRunDistance;
            }
            // 保存存储数据
            StorageParam.setRunTotalTime(mContext, StorageParam.getRunTotalTime(mContext) + 1);
            StorageParam.addRunTotalDis(mContext, curRunDistance);
            StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + curRunDistance);
            // 当前的坡度计算显示
            float showRunIncline = slope;
            mRunningParam.alreadyRunIncline += showRunIncline;
            // 当前点亮数量（数量等于索引 + 1）
            int curLightUpCount = ((HalfMarathonRunningParam) mRunningParam).getLightUpNum();
            // The lit count equals the newest index plus one, so only that marker is revealed
            // here; reSettingParamShow reveals any that were missed.
            if (curLightUpCount > 0) {
                if (lightUpImg[curLightUpCount - 1].getVisibility() == View.GONE) {
                    lightUpImg[curLightUpCount - 1].setVisibility(View.VISIBLE);
                }
            }
            if (!isTargetRunFinish) {
                // 目标跑步的距离
                float curTargetRunDistance = FormulaUtil.getRunDistances(avgSettingSpeed,
                        mRunningParam.alreadyRunTime / 1000f / 60 / 60);
                // When the pacer reaches the full distance, isTargetRunFinish stops further pacer
                // updates and the hint is shown. The pacer marker is still positioned once more in
                // this tick.
                if (curTargetRunDistance >= mRunningParam.runMaxDistance) {
                    isTargetRunFinish = true;
                    txt_running_half_hint.setVisibility(View.VISIBLE);
                }
                // 目标已跑完，用户还没跑完
                if (mRunningParam.alreadyRunDistance < curTargetRunDistance &&
                        curTargetRunDistance >= mRunningParam.runMaxDistance) {
                    txt_running_half_hint.setVisibility(View.VISIBLE);
                }
                int[] targetPosition = ((HalfMarathonRunningParam) mRunningParam)
                        .getDistancePosition(curTargetRunDistance);
                targetParams.leftMargin = targetPosition[0] - mLeft;
                targetParams.topMargin = targetPosition[1] - mRight;
                img_running_half_c.setLayoutParams(targetParams);
                img_running_half_c.postInvalidate();
            }
            // 跑步距离
            int[] userPosition = ((HalfMarathonRunningParam) mRunningParam)
                    .getDistancePosition(mRunningParam.alreadyRunDistance);
            userParams.leftMargin = userPosition[0] - mLeft;
            userParams.topMargin = userPosition[1] - mRight;
            img_running_half_u.setLayoutParams(userParams);
            img_running_half_u.postInvalidate();
            // 距离参数显示
            if (!isMetric) {
                float dis = UnitUtil.getKmToMile(showRunDistance);
                // Remaining distances above 0.01 and up to 0.1 are shown as 0.1. For example, 0.05
                // shows 0.10, while 0.005 is not raised.
                if (dis <= 0.1f && dis > 0.01f) {
                    dis = 0.1f;
                }
                String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(dis), 2);
                txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
            } else {
                if (showRunDistance <= 0.1f && showRunDistance > 0.01f) {
                    showRunDistance = 0.1f;
                }
                String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showRunDistance), 2);
                txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
            }
            // 坡度参数显示
            if (ErrorProcManager.getInstance().isLevelError()) {
                setInclineError();
            } else {
                txt_running_incline.setText(valueAndUnit("" + slope, unit_percentage,
                        ctrlUnitTextSize));
            }
            // 当前每秒的爬升
            float curElevationGain = FormulaUtil.getElevationGain(curRunDistance * 1000, slope);
            mRunningParam.alreadyRunElevationGain += curElevationGain;
            mRunningParam.mShowRunElevationGain += curElevationGain;
            // 当前的爬升显示
            float showElevationGain = mRunningParam.mShowRunElevationGain;
            if (showElevationGain >= 9999) {
                showElevationGain = UnitUtil.getFloatToIntUp(showElevationGain % 9999);
            }
            // 在跑动时候，变换速度
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager
                        .getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager
                        .getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
            if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager
                    .getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
                txt_running_rpm.setText("" + MachineManager.getInstance().curRpm * 2);
            } else {
                txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
            }
            // 跑步配速的计算显示
            refreshPaceTimeString(speed, slope);
            // 当前的METs计算显示
            float curMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm,
                    slope);
            mRunningParam.alreadyRunMets += curMets;
            mRunningParam.mShowRunMets = curMets;
            txt_running_mets.setText("" + UnitUtil.getFloatBy1f(curMets));
            // 心跳时的显示
            txt_running_pulse.setText("" + MachineManager.getInstance().ecgValue);
            // 卡路里
            txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) +
                    " ", unit_kCal, runParamUnitTextSize));
            // 两个小时以上
            if (mRunningParam.alreadyRunTime >= 2 * 60 * 60 * 1000f && mRunningParam.isAccOneMin()) {
                // 保存数值
                saveRunningData(speed, slope, curMets);
            } else if (mRunningParam.alreadyRunTime > 30 * 60 * 1000f && mRunningParam
                    .isAccHalfMin() && mRunningParam.alreadyRunTime <= 2 * 60 * 60 * 1000f) {
                // 保存数值
                saveRunningData(speed, slope, curMets);
            } else {
                // 保存数值
                saveRunningData(speed, slope, curMets);
            }
        } else {
            // The max-time page is entered only if the max program time is enabled and isRunEnd is
            // 1. Cool-down is entered only when isRunEnd is 0 and neither the cool-down nor the
            // max-time page is already open. In both cases music is paused first.
            if (mRunningParam.isOpenProgramMaxTime && mRunningParam.isRunEnd == 1 &&
                    // 最大运动时间
                    !mRunningParam.isMaxProgramTimePage) {
                Support.MusicPause(mContext);
                enterForceFinishPage();
            } else if (!mRunningParam.isCoolDownPage && mRunningParam.isRunEnd == 0 && !
                    mRunningParam.isMaxProgramTimePage) {
                Support.MusicPause(mContext);
                enterCoolDownPage();
                // Entering cool-down moves the user marker back to the distance-0 position on the
                // track.
                int[] userPosition = ((HalfMarathonRunningParam) mRunningParam)
                        .getDistancePosition(0);
                userParams.leftMargin = userPosition[0] - mLeft;
                userParams.topMargin = userPosition[1] - mRight;
                img_running_half_u.setLayoutParams(userParams);
                img_running_half_u.postInvalidate();
            }
        }
    }

    /**
     * Wraps the value in a one-element int array because the MSG_PRO_ERROR_CMD case casts obj to
     * int[]. Nothing is posted if the handler is null.
     */
    public void sendMesgProc(int msg, int value) {
        if (mMsgHandler != null) {
            Message message = new Message();
            message.what = msg;
            int[] mesg = {value};
            message.obj = mesg;
            mMsgHandler.sendMessage(message);
        }
    }

    /**
     * 平移并缩小View
     */
    public void translationView(View view) {
        view.setTranslationX((float) getResources().getDimensionPixelSize(R.dimen.dp_px_530_x));
        view.setTranslationY((float) -getResources().getDimensionPixelSize(R.dimen.dp_px_180_y));
        view.setScaleX(0.3f);
        view.setScaleY(0.3f);
    }

    @Override
    public void changeSize(View view1, View view2) {
        Support.buzzerRingOnce();
        if (!isViewChange) {
            // view1平移并缩小
            view1.animate().translationY((float) getResources().getDimensionPixelSize(R.dimen
                    .dp_px_180_y)).scaleX(0.3f).scaleY(0.3f).setDuration(1000);
            // view2还原位置和大小
            view2.animate().translationX(0).translationY(0).scaleY(1f).scaleX(1f).setDuration(1000);
            isViewChange = true;
        } else {
            // view1还原位置和大小
            view1.animate().translationY(0).scaleX(1f).scaleY(1f).setDuration(1000);
            // view2平移并缩小
            view2.animate().translationX((float) getResources().getDimensionPixelSize(R.dimen
                    .dp_px_530_x)).translationY((float) -getResources().getDimensionPixelSize
                    (R.dimen.dp_px_180_y)).scaleY(0.3f).scaleX(0.3f).setDuration(1000);
            isViewChange = false;
        }
    }
}
