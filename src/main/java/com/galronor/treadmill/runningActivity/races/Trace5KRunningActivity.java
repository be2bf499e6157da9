/*
 * Runs a distance race against a virtual pacer: each refresh tick adds the distance covered at the
 * current stage speed, while a target marker advances at a fixed average speed taken from the
 * stored target distance and target time. onCreate builds the views in init and seeds a
 * Trace5KRunningParam in initParamDataAndRunTimer. It then either starts the prepare countdown or
 * stops both timers and opens third-party media. Timer callbacks (callback, paramRefreshProc,
 * HrBeatProc) and error reports post messages to mMsgHandler, which does the view work. Hardware
 * key codes arrive in onCmdEvent and are mapped, per device type, to pause, continue, quit and
 * incline actions. State is shared through mRunningParam, the MachineManager and
 * RunningDataManager singletons, and two reused layout-param objects for the markers.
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

public class Trace5KRunningActivity extends BaseRunningActivity {

    /**
     * Speed the target marker runs at. It is set once as runMaxDistance divided by targetTime
     * converted from seconds to hours, rounded to three decimals. Example: 5 over 1800 s gives 5 /
     * 0.5 = 10.0.
     */
    private float avgSettingSpeed = 0; //平均配速
    public ImageView img_running_5k_u; //行走的人
    public ImageView img_running_5k_c; //目标人
    public FrameLayout layout_running_5k_track; //跑道
    public FrameLayout layout_running_5k_line_chart; //设定的曲线

    /**
     * Four indicator images. They are only ever made visible here, never hidden again, and the
     * count shown comes from getLightUpNum on the param object.
     */
    public ImageView[] lightUpImg = new ImageView[4]; //闪动的灯

    /**
     * Pixel offsets read from dimension resources in init. mLeft is subtracted from the x and
     * mRight from the y of every track point before it becomes a marker margin, so both markers
     * share the same origin shift.
     */
    private int mLeft;
    private int mRight;
    private TextView txt_running_5k_hint;
    private RelativeLayout view_line_chart_5k; //视图容器
    
    /**
     * Created once in init and mutated on every tick. setLayoutParams is called again after each
     * change so the new margins take effect.
     */
    FrameLayout.LayoutParams userParams;
    FrameLayout.LayoutParams targetParams;


    /**
     * Becomes true on the first tick where the target's computed distance reaches runMaxDistance.
     * After that runParamRefresh stops moving the target marker, so it stays at the finish.
     */
    private boolean isTargetRunFinish = false; //目标是否完成

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init must run before initParamDataAndRunTimer, because the latter writes to
        // lineChartView and the text views that init looks up. In media mode both timers are
        // stopped so no countdown or refresh ticks run behind the third-party screen, and
        // needResume is set for the return.
        super.onCreate(savedInstanceState);
        TAG = "Trace5K";
        Support.hideBottomUIMenu(this);
        init();
        initParamDataAndRunTimer();
        if (RunningDataManager.getInstance().isMediaMode) {
            needResume = true;

            stopTimerForPrepare(); //准备页计时器
            stopTimerToRefreshParam(); //刷新数据计时器

            enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
        } else {
            startTimerForPrepare(false);//准备页
        }
    }

    @Override
    protected void pauseQuit() {
        // Quitting from the pause page does not go straight to the summary. It restarts the
        // refresh timer and enters the cool-down page, and mMsgHandler then sends ticks to
        // coolDownPageRefreshParam while isCoolDownPage is true.
        Support.buzzerRingOnce();
        closePausePage();

        startTimerToRefreshParam(); //数据刷新计时器

        enterCoolDownPage(); //进入放松页面
    }

    @Override
    protected void pauseContinue() {
        // Resuming passes isContinue = true, so initRunParamAndStartRun skips recording the
        // index-0 samples and resending the stage speed and slope. It only restores the run status
        // and the current incline and speed before the refresh timer restarts.
        enableOnclickEvent(); //启用所有点击事件
        closePausePage(); //关闭暂停页面

        stopTimerForPrepare(); //准备页计时器
        initRunParamAndStartRun(true);
        stopTimerForPrepare();
        startTimerToRefreshParam(); //数据刷新计时器

        // Same value the countdown handler writes when a run first starts, so the WaHoo side sees
        // a start on both a fresh start and a resume.
        WaHooUtils.getInstance().isChangeEquipmentState = 10;
    }

    @Override
    public void onClick(View v) {
        // The base class handles its shared controls first. This switch adds the media panel
        // toggle, both finish paths, the incline buttons and the track/chart swap.
        super.onClick(v);
        switch (v.getId()) {
            // The four media-in ids all open the media-out layout and hide the two in-controls.
            // The two media-out ids undo exactly those three visibility changes.
            case R.id.txt_running_media_in:
            case R.id.img_running_media_in:
            case R.id.txt_running_media_in_pause:
            case R.id.img_running_media_in_pause:
                Support.buzzerRingOnce();
                btn_running_media_out_layout.setVisibility(View.VISIBLE);
                img_running_media_in.setVisibility(View.GONE);
                txt_running_media_in.setVisibility(View.GONE);
                break;

            case R.id.txt_running_media_out:
            case R.id.img_running_media_out:
                Support.buzzerRingOnce();
                btn_running_media_out_layout.setVisibility(View.GONE);
                img_running_media_in.setVisibility(View.VISIBLE);
                txt_running_media_in.setVisibility(View.VISIBLE);
                break;
            case R.id.txt_running_force_finish:
                Support.buzzerRingOnce();
                // Status is set to pause before the max-time timer is stopped and the summary is
                // opened with the totals accumulated so far. mMsgHandler also reaches this case by
                // performClick when the program's maximum time expires.
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToMaxProgramTimeEnd();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance,
                        mRunningParam.alreadyRunCalories, true);
                break;
            case R.id.txt_running_cool_down:
                // Unlike force finish, this path also stops the heart-beat and refresh timers
                // before the summary. It is reached by touch, by the start/stop key on the
                // cool-down page, and by coolDownPageRefreshParam when the cool-down timer runs
                // out.
                Support.buzzerRingLong(1000L);
                // set machine run status to pause.
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                // stop hr beat activity.
                stopTimerToHrBeat();
                // stop check MaxProgramTime timer.
                stopTimerToMaxProgramTimeEnd();
                // enter summary.
                stopTimerToRefreshParam();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance,
                        mRunningParam.alreadyRunCalories, true);
                break;
            case R.id.btn_running_incline_down: //降低坡度
                // A tag of 1 suppresses the beep for exactly one click and is then reset to -1, so
                // later clicks beep. Both branches still reset the chart unit image and step the
                // incline by one.
                if ((Integer) btn_running_incline_down.getTag() == 1) {
                    btn_running_incline_down.setTag(-1);
                } else {
                    Support.buzzerRingOnce();
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(-1, 0f, false);
                break;
            case R.id.btn_running_incline_up:  //升高坡度
                if ((Integer) btn_running_incline_up.getTag() == 1) {
                    btn_running_incline_up.setTag(-1);
                } else {
                    Support.buzzerRingOnce();
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(1, 0f, false);
                break;
            case R.id.view_line_chart_5k:
                // Each of the two views reacts only while it is the small one: the chart while
                // isViewChange is false, the track while it is true. changeSize flips the flag, so
                // taps on the already enlarged view do nothing.
                if (!isViewChange) {
                    changeSize(layout_running_5k_track, view_line_chart_5k);
                }
                break;
            case R.id.layout_running_5k_track:
                if (isViewChange) {
                    changeSize(layout_running_5k_track, view_line_chart_5k);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCmdEvent(Message mes) {
        // Checks run in a fixed order. The restore key and the -1 code are handled before the
        // error guard, so they work during any error. All other keys are dropped while a
        // non-incline error is active.
        if (mes.arg1 == 204) { // 还原键
            // The restore key only acts while the pause page is visible. It resumes the run and
            // sets isRpmStart.
            if (running_pause_page.getVisibility() == View.VISIBLE) {
                Support.buzzerRingLong(500L);
                pauseContinue();
                isRpmStart = true;
            }
            return;
        }
        if (mes.arg1 == -1) {
            // Setting both buzzer flags re-arms the single beep used by the incline keys below.
            mRunningParam.handBuzzer = true;
            mRunningParam.disableBuzzer = true;
            return;
        }

        if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) {
            return;
        }

        // E1200 machines send one set of key codes and other devices another. Both branches share
        // the same structure: sign-out, cool-down exit, ignore during the prepare or max-time
        // pages, start/stop and continue, then incline keys only while running.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            if (mes.arg1 == 6) {
                Support.buzzerRingLong(1000L);
                UserInfoManager.getInstance().signOut();
                releaseQuitProc(0);
                return;
            }
            // On the cool-down page the start/stop key ends cool-down through the handler, which
            // clicks the cool-down button and opens the summary.
            if (mRunningParam.isCoolDownPage && mes.arg1 == 4) {
                mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
                return;
            }
            if (mRunningParam.isPreparePage || mRunningParam.isMaxProgramTimePage) {
                return;
            }
            switch (mes.arg1) {
                case 4: // 开始/结束键
                    // When the button still shows the start label, the start/stop key quits.
                    // Otherwise an open pause page is quit through the handler, and a running
                    // motor (STA_MOT) is sent to the pause page, so the same key pauses a run and
                    // then quits a paused one.
                    if (txt_running_stop_start_skip.getText().toString().trim()
                            .equals(mContext.getString(R.string.running_text_start))) {
                        releaseQuitProc(0);
                    } else {
                        if (mRunningParam.isPausePage && txt_running_pause_quit.isEnabled()) {
                            mMsgHandler.sendEmptyMessage(R.id.txt_running_pause_quit);
                        }
                        if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal()) {
                            enterPausePage();
                        }
                    }
                    break;
                case 16:
                    // The continue key presses start while the start label is shown. Otherwise it
                    // presses continue, but only when the status is STA_PAUSE and the continue
                    // button is enabled.
                    if (txt_running_stop_start_skip.getText().toString().trim()
                            .equals(mContext.getString(R.string.running_text_start))) {
                        txt_running_stop_start_skip.performClick();
                    } else if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal()
                            && txt_running_pause_continue.isEnabled()){
                        txt_running_pause_continue.performClick();
                    }
                    break;
            }
            // Incline keys are ignored on the pause page and before the run has started.
            if (mRunningParam.isPausePage) {
                return;
            }
            if (txt_running_stop_start_skip.getText().toString().trim()
                    .equals(mContext.getString(R.string.running_text_start))) {
                return;
            }
            switch (mes.arg1) {
                case 8:  // 坡度降低
                case 9:  // 坡度降低
                case 10: // 坡度降低
                    if (btn_running_incline_down.isEnabled()) {
                        // Buzzer handshake: while the button is enabled, only the first press
                        // beeps and then swaps the flags, so repeated presses are silent. Once the
                        // button is disabled at a limit, one double beep (2 × 50 ms) plays and the
                        // flags swap back. The next enabled press beeps again.
                        if (mRunningParam.handBuzzer) {
                            mRunningParam.handBuzzer = false;
                            mRunningParam.disableBuzzer = true;
                            Support.buzzerRingOnce();
                        }
                        showInclineProfile();
                        setInclineValue(-1, 0f, false);
                    } else {
                        if (mRunningParam.disableBuzzer) {
                            mRunningParam.handBuzzer = true;
                            mRunningParam.disableBuzzer = false;
                            Support.buzzerRingMoreTime(50L, 2);
                        }
                    }
                    break;
                case 108:
                case 112:
                case 113:
                case 56: // 快捷坡度
                case 116:
                case 117:
                case 57: // 快捷坡度
                case 120:
                case 121:
                case 125:
                    // The raw key code is passed on, and quickKeyEventForIncline decides the
                    // target incline from it.
                    quickKeyEventForIncline(mes.arg1, false);
                    break;
                case 122:
                    // The saved incline is parsed back from the displayed text after removing the
                    // unit, so it equals what the user sees and not the value in mRunningParam.
                    StorageParam.setKeyCmdIncline2(mContext,
                            Float.parseFloat(StringUtil.removeUnit(txt_running_incline.getText().toString())));
                    showSavedInfo(getString(R.string.running_text_save_incline,
                            StringUtil.removeUnit(txt_running_incline.getText().toString()) + "  %"));
                    break;
                case 58:
                    StorageParam.setKeyCmdIncline10(mContext,
                            Float.parseFloat(StringUtil.removeUnit(txt_running_incline.getText().toString())));
                    showSavedInfo(getString(R.string.running_text_save_incline,
                            StringUtil.removeUnit(txt_running_incline.getText().toString()) + "  %"));
                    break;
                case 76: // 坡度增加
                case 77: // 坡度增加
                case 78: // 坡度增加
                    if (btn_running_incline_up.isEnabled()) {
                        if (mRunningParam.handBuzzer) {
                            mRunningParam.handBuzzer = false;
                            mRunningParam.disableBuzzer = true;
                            Support.buzzerRingOnce();
                        }
                        showInclineProfile();
                        setInclineValue(1, 0f, false);
                    } else {
                        if (mRunningParam.disableBuzzer) {
                            mRunningParam.handBuzzer = true;
                            mRunningParam.disableBuzzer = false;
                            Support.buzzerRingMoreTime(50L, 2);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Non-E1200 devices follow the same order of checks with a different numbering: 98
            // signs out, 96 is start/stop, 100 is continue, and separate codes step, remember and
            // quick-set the incline.
            if (mes.arg1 == 98) {
                Support.buzzerRingLong(1000L);
                UserInfoManager.getInstance().signOut();
                releaseQuitProc(0);
                return;
            }
            if (mRunningParam.isCoolDownPage && mes.arg1 == 96) {
                mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
                return;
            }
            if (mRunningParam.isPreparePage || mRunningParam.isMaxProgramTimePage) {
                return;
            }
            switch (mes.arg1) {
                case 96: // 开始/结束键
                    if (txt_running_stop_start_skip.getText().toString().trim()
                            .equals(mContext.getString(R.string.running_text_start))) {
                        releaseQuitProc(0);
                    } else {
                        if (mRunningParam.isPausePage && txt_running_pause_quit.isEnabled()) {
                            mMsgHandler.sendEmptyMessage(R.id.txt_running_pause_quit);
                        }
                        if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal()) {
                            enterPausePage();
                        }
                    }
                    break;
                case 100:
                    if (txt_running_stop_start_skip.getText().toString().trim()
                            .equals(mContext.getString(R.string.running_text_start))) {
                        txt_running_stop_start_skip.performClick();
                    } else if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal()
                            && txt_running_pause_continue.isEnabled()){
                        txt_running_pause_continue.performClick();
                    }
                    break;

            }
            if (mRunningParam.isPausePage) {
                return;
            }
            if (txt_running_stop_start_skip.getText().toString().trim()
                    .equals(mContext.getString(R.string.running_text_start))) {
                return;
            }
            switch (mes.arg1) {
                case 88:  // 坡度增加
                case 89:  // 坡度增加
                case 90:  // 坡度增加
                    if (btn_running_incline_up.isEnabled()) {
                        if (mRunningParam.handBuzzer) {
                            mRunningParam.handBuzzer = false;
                            mRunningParam.disableBuzzer = true;
                            Support.buzzerRingOnce();
                        }
                        showInclineProfile();
                        setInclineValue(1, 0f, false);
                    } else {
                        if (mRunningParam.disableBuzzer) {
                            mRunningParam.handBuzzer = true;
                            mRunningParam.disableBuzzer = false;
                            Support.buzzerRingMoreTime(50L, 2);
                        }
                    }
                    break;
                case 92:  // 坡度降低
                case 93:  // 坡度降低
                case 94:  // 坡度降低
                    if (btn_running_incline_down.isEnabled()) {
                        if (mRunningParam.handBuzzer) {
                            mRunningParam.handBuzzer = false;
                            mRunningParam.disableBuzzer = true;
                            Support.buzzerRingOnce();
                        }
                        showInclineProfile();
                        setInclineValue(-1, 0f, false);
                    } else {
                        if (mRunningParam.disableBuzzer) {
                            mRunningParam.handBuzzer = true;
                            mRunningParam.disableBuzzer = false;
                            Support.buzzerRingMoreTime(50L, 2);
                        }
                    }
                    break;
                case 6: // 记忆高度2
                    StorageParam.setKeyCmdIncline2(mContext,
                            Float.parseFloat(StringUtil.removeUnit(txt_running_incline.getText().toString())));
                    showSavedInfo(getString(R.string.running_text_save_incline,
                            StringUtil.removeUnit(txt_running_incline.getText().toString()) + "  %"));
                    break;
                case 38: // 记忆高度1
                    StorageParam.setKeyCmdIncline10(mContext,
                            Float.parseFloat(StringUtil.removeUnit(txt_running_incline.getText().toString())));
                    showSavedInfo(getString(R.string.running_text_save_incline,
                            StringUtil.removeUnit(txt_running_incline.getText().toString()) + "  %"));
                    break;
                case 4: // 快捷坡度1
                case 5: // 快捷坡度2
                case 12: // 快捷坡度
                case 13: // 快捷坡度
                case 20: // 快捷坡度
                case 21: // 快捷坡度5
                case 28: // 快捷坡度6
                case 29:
                case 36:
                case 37:
                    quickKeyEventForIncline(mes.arg1, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Filters errors before posting them to the UI thread. With the fold flag set, every value,
     * including 0, is forwarded. Otherwise 0 is dropped, -2 is always forwarded, and level errors
     * are forwarded only when they differ from the last one stored in inclineError. Example: the
     * same level error reported three times posts one message.
     */
    @Override
    public void errorEventPro(int errorValue) {
        if (MachineManager.getInstance().isDC400Fold) {
            sendMesgProc( MSG_PRO_ERROR_CMD, errorValue);
            return;
        }

        if (errorValue == 0) return;
        if (errorValue == -2) {
            sendMesgProc( MSG_PRO_ERROR_CMD, errorValue);
            return;
        }
        if (ErrorProcManager.getInstance().isLevelError(errorValue)) {
            if (errorValue != inclineError) {
                inclineError = errorValue;
                sendMesgProc( MSG_PRO_ERROR_CMD, errorValue);
            }
        } else {
            sendMesgProc( MSG_PRO_ERROR_CMD, errorValue);
        }
    }

    @Override
    public void callback() {
        if (mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_PAUSE_PAGE_OVER_TIME);
        } else if (mRunningParam.isPreparePage) {
            // The counter keeps falling below zero. The handler starts the run when it sees -1,
            // one tick after showing "go" at 0.
            mRunningParam.countDown--;
            Message message = new Message();
            message.what = MEG_COUNT_DOWN;
            message.arg1 = mRunningParam.countDown;
            // The continue flag travels with each countdown message and is read back in the
            // handler as the argument to initRunParamAndStartRun.
            message.obj = mPreparePageTimer.getIsContinue();
            mMsgHandler.sendMessage(message);
        } else if (mRunningParam.isMaxProgramTimePage) {
            stopTimerToMaxProgramTimeEnd();
            mMsgHandler.sendEmptyMessage(MSG_MAX_PROGRAM_TIME_TIME);
        }
    }

    @Override
    public void paramRefreshProc() {
        // Refresh messages are posted only while isRefreshPage is set, so timer ticks on other
        // pages are dropped.
        if (mRunningParam.isRefreshPage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);
        }
    }

    @Override
    public void HrBeatProc() {
        // The pulse text is frozen on the pause page, but the WaHoo workout data is pushed on
        // every beat either way.
        if (!mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_HEART);
        }
        waHooWorkDataUpData();
    }

    @Override
    public void coolDownPageRefreshParam() {
        // Counts down once per refresh tick. Example: starting at 2, the ticks give 1 and 0 with
        // the normal base refresh, and the third tick reaches -1. That tick clamps to 0, leaves
        // cool-down and clicks the cool-down button to open the summary.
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
     * All view updates triggered by timer and error callbacks go through this handler. It is built
     * with the no-argument constructor, so it uses the looper of the thread that creates the
     * activity.
     */
    private Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MEG_COUNT_DOWN:
                    // show count down
                    int countDown = msg.arg1;
                    // Values above 0 show the number with a 200 ms beep, and 0 shows "go" with a
                    // 500 ms beep. At -1 the label is cleared and hidden and the run starts.
                    // Example: 3, 2, 1, go, then start on the next tick.
                    if (countDown <= 0) {
                        txt_running_countdown.setText(R.string.running_countDown_go);
                    } else {
                        txt_running_countdown.setText("" + countDown);
                    }
                    if(countDown >= 1) {
                        Support.buzzerRingLong(200L);
                    } else if(countDown == 0) {
                        Support.buzzerRingLong(500L);
                    }
                    if (countDown == -1) { // in case run with count down to zero.
                        txt_running_countdown.setText("");
                        txt_running_countdown.setVisibility(View.GONE);

                        // 开始电机运行任务
                        initRunParamAndStartRun((boolean) msg.obj);

                        // The prepare timer is stopped only after the run parameters are set. The
                        // refresh timer then takes over the per-second ticks.
                        stopTimerForPrepare();
                        // 启动数据刷新计时器
                        startTimerToRefreshParam();
                        WaHooUtils.getInstance().isChangeEquipmentState = 10;
                    }
                    break;
                case MSG_REFRESH_PARAM_VALUE: // show refresh param
                    if (mRunningParam.isCoolDownPage) {
                        // After the run ends and the cool-down page is active, the same refresh
                        // message drives the cool-down countdown instead of accumulating run data.
                        coolDownPageRefreshParam();
                    } else {
                        runParamRefresh();
                    }
                    break;
                case MSG_PRO_ERROR_CMD: // error event pro
                    // obj is the one-element int[] built by sendMesgProc.
                    checkErrorType((int[]) msg.obj);
                    break;
                case MSG_PRO_ENABLE_CONTINUE: // continue control incline
                    // Re-enables the continue button and restores its color only if it is
                    // currently disabled, so repeated messages have no extra effect.
                    if (!txt_running_pause_continue.isEnabled()) {
                        txt_running_pause_continue.setTextColor(ContextCompat.getColor(mContext, R.color.default_white));
                        txt_running_pause_continue.setClickable(true);
                        txt_running_pause_continue.setEnabled(true);
                    }
                    break;
                case MSG_REFRESH_HEART: // 心跳信息刷新
                    changePulse();
                    break;
                case MSG_PAUSE_PAGE_OVER_TIME:
                    // The prepare timer also drives the pause-page timeout, so it is stopped
                    // before the run drops to idle.
                    stopTimerForPrepare();
                    stopToIdleFromPause();
                    break;
                case MSG_MAX_PROGRAM_TIME_TIME: // force finish back to sum activity
                    txt_running_force_finish.performClick();
                    break;
                case R.id.txt_running_pause_quit:
                    txt_running_pause_quit.performClick();
                    break;
                case R.id.txt_running_cool_down:
                    txt_running_cool_down.performClick();
                    break;
                default:
                    break;
            }
        }
    };

    private void init() {
        // The race layout is inserted at index 0 of running_mode_layout, so it is drawn beneath
        // the container's other children.
        showWorkView = inflateRunningView(R.layout.activity_running_race_5k);
        if (showWorkView == null) {
            finish();
            return;
        }
        mLeft = getResources().getDimensionPixelSize(R.dimen.dp_px_195_x);
        mRight = getResources().getDimensionPixelSize(R.dimen.dp_px_344_y);

        running_mode_layout.addView(showWorkView, 0);
        layout_running_5k_track = running_mode_layout.findViewById(R.id.layout_running_5k_track);
        // lineChartView, min_chart_view_unit and min_chart_view_bg are base-class fields filled
        // from this layout, so the base class's incline methods operate on these views.
        lineChartView = running_mode_layout.findViewById(R.id.min_chart_view);
        min_chart_view_unit = running_mode_layout.findViewById(R.id.min_chart_view_unit);
        min_chart_view_bg = running_mode_layout.findViewById(R.id.min_vhart_view_bg);
        view_line_chart_5k = running_mode_layout.findViewById(R.id.view_line_chart_5k);
        txt_running_5k_hint = running_mode_layout.findViewById(R.id.txt_running_5k_hint);
        img_running_5k_u = running_mode_layout.findViewById(R.id.img_running_5k_u);
        img_running_5k_c = running_mode_layout.findViewById(R.id.img_running_5k_c);

        lightUpImg[0] = running_mode_layout.findViewById(R.id.img_running_5k_light_up_1);
        lightUpImg[1] = running_mode_layout.findViewById(R.id.img_running_5k_light_up_2);
        lightUpImg[2] = running_mode_layout.findViewById(R.id.img_running_5k_light_up_3);
        lightUpImg[3] = running_mode_layout.findViewById(R.id.img_running_5k_light_up_4);

        // The hint stays hidden until the target reaches the finish with the user still behind, or
        // until the target finishes.
        txt_running_5k_hint.setVisibility(View.GONE);

        lineChartView.setClickAble(false);
        // Draw type 1 is later passed back through getDrawType to setRunProgSpeedSlope on each
        // stage change.
        lineChartView.setDrawType(1);

        userParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        targetParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        layout_running_5k_track.setOnClickListener(this);
        view_line_chart_5k.setOnClickListener(this);

        // The chart starts in the small, shifted state that changeSize also uses for its collapsed
        // position, which matches isViewChange starting false.
        translationView(view_line_chart_5k);

        if (!isMetric) {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        } else {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        }
    }

    private void initParamDataAndRunTimer() {
        // Copies exactly 30 incline levels, so both the RunningDataManager level array and the
        // param's incline array must hold at least 30 entries or arraycopy throws.
        mRunningParam = new Trace5KRunningParam(mContext);
        // init arrays data
        System.arraycopy(RunningDataManager.getInstance().levelArray, 0, mRunningParam.mInclineItemValueArray, 0, 30);

        mRunningParam.round = 0;

        lineChartView.setLevelList(mRunningParam.mInclineItemValueArray);
        lineChartView.postInvalidate();
        
        // init plain param
        float tgTime = 0;
        float tgDis = 0;
        float tgCal = 0;

        // 获取程序最长时间设置
        mRunningParam.isOpenProgramMaxTime = StorageParam.getIsOpenProgramMaxTime(mContext);
        // The stored maximum time is in seconds and is converted to milliseconds here.
        mRunningParam.programMaxTime = StorageParam.getProgramRunMaxTime(mContext) * 1000L;

        // Only a distance target is set. Time counts up from 0, and distance is shown as the
        // amount remaining.
        mRunningParam.isSetTime = false;
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(tgTime));

        mRunningParam.isSetDistance = true;
        mRunningParam.runMaxDistance = RunningDataManager.getInstance().targetDistance;


        tgDis = mRunningParam.runMaxDistance; //公里
        float time = RunningDataManager.getInstance().targetTime;
        // Worked example: runMaxDistance 5 and targetTime 1500 s give 5 / (1500/3600) = 12.0, kept
        // to three decimals by the round-then-divide by 1000.
        avgSettingSpeed = (float) (Math.round(mRunningParam.runMaxDistance / ((time / 60 / 60)) * 1000) / 1000.0);

        ((Trace5KRunningParam) mRunningParam).avgDis = (float) (Math.round((mRunningParam.runMaxDistance / ((Trace5KRunningParam) mRunningParam).xyPosition.length) * 100) / 100.0);
        ((Trace5KRunningParam) mRunningParam).avgLightDis = 1;

        // Before the run, speed shows 0 and distance shows the whole target, converted from km to
        // miles on imperial units.
        if (!isMetric) {
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(0) + " ", unit_mpm, runParamUnitTextSize));
            String curDis = UnitUtil.roundByScale(
                    UnitUtil.getFloatBy2f(
                            UnitUtil.getKmToMile(tgDis)
                    ), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(0) + " ", unit_kpm, runParamUnitTextSize));
            String curDis = UnitUtil.roundByScale(
                    UnitUtil.getFloatBy2f(tgDis), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }

        txt_running_pulse.setText("0");
        txt_running_mets.setText("0.0");
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(tgCal) + " ", unit_kCal, runParamUnitTextSize));

        // An active incline (level) error replaces the first stage's incline value on screen.
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit(mRunningParam.mInclineItemValueArray[0] + "", unit_percentage, ctrlUnitTextSize));
        }

        mRunningParam.runStageNum = 0;
        // Step count at the start of the run, kept as a baseline in the param object.
        mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;
    }

    /**
     * A fresh start records the first speed, incline and heart-rate samples at index 0 and sends
     * the stage's speed and slope to the machine. A resume skips that. Both paths set the motor
     * status unless isRelease is set, and publish the stage's incline and speed to MachineManager.
     */
    public void initRunParamAndStartRun(boolean isContinue) {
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
        if (RunningDataManager.getInstance().mediaType != -1)
            img_running_media_back.setVisibility(View.VISIBLE);
        else
            img_running_media_back.setVisibility(View.GONE);

        float speed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];

        float showRunDistance = mRunningParam.mShowRunDistance;
        // Shows the distance remaining while the user is at or below the target. Example: max 5
        // with 3.2 covered shows 1.8. Beyond the target, mShowRunDistance is shown instead, and
        // any negative value is clamped to 0.
        if (mRunningParam.alreadyRunDistance <= mRunningParam.runMaxDistance) {
            showRunDistance = mRunningParam.runMaxDistance - mRunningParam.alreadyRunDistance;
        }
        if (showRunDistance < 0) showRunDistance = 0;

        float showRunCalories = mRunningParam.mShowRunCalories;
        if (showRunCalories < 0) showRunCalories = 0;
        float runCaloriesStr = UnitUtil.getFloatBy1f(showRunCalories);

        int[] userPosition = ((Trace5KRunningParam) mRunningParam).getDistancePosition(mRunningParam.alreadyRunDistance);
        // alreadyRunTime is in ms and is converted to hours. For example, 1,800,000 ms becomes 0.5
        // h at avgSettingSpeed.
        float curTargetRunDistance = FormulaUtil.getRunDistances(avgSettingSpeed, mRunningParam.alreadyRunTime / 1000f / 60 / 60);
        int[] targetPosition = ((Trace5KRunningParam) mRunningParam).getDistancePosition(curTargetRunDistance);

        int curLightUpCount = ((Trace5KRunningParam) mRunningParam).getLightUpNum();

        // The hint appears when the target has reached the finish while the user is still behind
        // it.
        if (mRunningParam.alreadyRunDistance < curTargetRunDistance && curTargetRunDistance >= mRunningParam.runMaxDistance) {
            txt_running_5k_hint.setVisibility(View.VISIBLE);
        }
        userParams.leftMargin = userPosition[0] - mLeft;
        userParams.topMargin = userPosition[1] - mRight;
        targetParams.leftMargin = targetPosition[0] - mLeft;
        targetParams.topMargin = targetPosition[1] - mRight;

        img_running_5k_u.setLayoutParams(userParams);
        img_running_5k_u.postInvalidate();
        img_running_5k_c.setLayoutParams(targetParams);
        img_running_5k_c.postInvalidate();
        // The count is capped at the four images so the loop cannot index past the array.
        if (curLightUpCount > 0) {
            if (curLightUpCount >= lightUpImg.length) {
                curLightUpCount = lightUpImg.length;
            }
            for (int i = 0; i < curLightUpCount; i++) {
                lightUpImg[i].setVisibility(View.VISIBLE);
            }
        }

        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));

        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit(slope + "", unit_percentage, ctrlUnitTextSize));
        }
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));

        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");

        if (!isMetric) {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(
                    UnitUtil.getFloatBy2f(
                            UnitUtil.getKmToMile(showRunDistance)
                    )
            ), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            String curDis = UnitUtil.roundByScale(
                    UnitUtil.getFloatBy2f(showRunDistance), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }

        if (!isMetric) {
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
        } else {
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
        }

        // On E1000 and E1200 devices the displayed rpm is twice curRpm. Other devices show it
        // unchanged.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText((MachineManager.getInstance().curRpm * 2) + "");
        } else {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }
        // Pace and METs are refreshed only when the status is not STA_NOR.
        if (MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal()) {
            refreshPaceTimeString(speed, slope);
            float weight = RunningDataManager.getInstance().weight; //用户体重
            txt_running_mets.setText((UnitUtil.getFloatBy1f(FormulaUtil.getMETs(weight,
                    MachineManager.getInstance().curRpm, slope)) + ""));
        }
        // fanStatus is used directly as an index into FanImgs.
        btn_running_fan.setImageResource(CTConstant.FanImgs[MachineManager.getInstance().fanStatus]);
    }

    /**
     * Treats each call as one second: calories use a per-second rate, distance uses 1/3600 h, and
     * the stored total time grows by 1. The timer must therefore tick once per second. It is
     * synchronized on the activity.
     */
    public synchronized void runParamRefresh() {
        // check wifi is connected
        checkWiFiBleState();

        // check steps state.
        if (!checkStepsState()) {
            // A failed step check pauses the run and returns before anything is accumulated for
            // this tick.
            enterPausePage();
            return;
        }

        // The return value is ignored, and runStageNum is read from the field below.
        mRunningParam.getRunStageNum();

        // 系统停机, 进入暂停页
        if (mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) { //系统停机异常
            // The no-rpm status stops the refresh timer and pauses. It is then reset to 0 so this
            // handling happens once, but the rest of the current tick still runs.
            stopTimerToRefreshParam();
            enterPausePage();
            mRunningParam.HRC_RUN_STATUS = 0;
        }

        float showRunTimes = mRunningParam.mShowRunTime;
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(showRunTimes));


        //是否完成了
        if (mRunningParam.isRunEnd() != -1) {
            // A result other than -1 means the run has ended. A value of 1 with a maximum time
            // enabled opens the force-finish page. A value of 0 opens the cool-down page once and
            // puts the user marker back at the start of the track. Every ended tick returns here,
            // so nothing more is accumulated.
            if (mRunningParam.isOpenProgramMaxTime && mRunningParam.isRunEnd == 1 && !mRunningParam.isMaxProgramTimePage) {
                // stop music when run time up.
                Support.MusicPause(mContext);
                // run max time up, enter forceFinish page.
                enterForceFinishPage();
            } else if (!mRunningParam.isCoolDownPage && mRunningParam.isRunEnd == 0 && !mRunningParam.isMaxProgramTimePage) {
                Support.MusicPause(mContext);
                // not in cool down page, when run ends, enter cool down page.
                enterCoolDownPage();

                int userPosition[] = ((Trace5KRunningParam) mRunningParam).getDistancePosition(0);
                
                userParams.leftMargin = userPosition[0] - mLeft;
                userParams.topMargin = userPosition[1] - mRight;

                img_running_5k_u.setLayoutParams(userParams);
                img_running_5k_u.postInvalidate();
            }
            return;
        }

        if (mRunningParam.isShowInclineAndSpeedIcon()) {
            // On each stage change, stage 0 reloads the history array except on the first pass,
            // and then the stage's speed and slope are applied.
            if (mRunningParam.runStageNum == 0 && !mRunningParam.isFirst) { //0 段曲线、第一次不实现
                loadLoginHistoryArray();
            }
            setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
        }

        float speed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];

        float weight = RunningDataManager.getInstance().weight; //用户体重
        // Calories per second come from weight, rpm and slope and are added to both totals. The
        // display wraps past 9999 by modulo. Example: 10050 shows as 51.
        float curRunCalories = FormulaUtil.getRunCaloriesPerSecond(weight,
                MachineManager.getInstance().curRpm, slope); //每秒跑步卡路里
        mRunningParam.alreadyRunCalories += curRunCalories;
        mRunningParam.mShowRunCalories += curRunCalories;
        float showRunCalories = mRunningParam.mShowRunCalories;
        if (showRunCalories > 9999f) {
            showRunCalories = UnitUtil.getFloatBy4f(showRunCalories % 9999f);
        }
        float runCaloriesStr = UnitUtil.getFloatBy1f(showRunCalories);

        //每秒跑的距离
        float curRunDistance = FormulaUtil.getRunDistances(speed, 1 / 3600f);

        mRunningParam.alreadyRunDistance += curRunDistance;
        mRunningParam.mShowRunDistance += curRunDistance;

        float showRunDistance = mRunningParam.mShowRunDistance;
        // While the user is below the target, distance is shown as remaining. Once the target is
        // passed, the running total is shown.
        if (mRunningParam.isSetDistance && mRunningParam.alreadyRunDistance < mRunningParam.runMaxDistance) {
            showRunDistance = mRunningParam.runMaxDistance - mRunningParam.alreadyRunDistance;
        }
        // 记录运行时间数据和总运行距离
        StorageParam.setRunTotalTime(mContext,
                StorageParam.getRunTotalTime(mContext) + 1); // unit seconds
        StorageParam.addRunTotalDis(mContext, curRunDistance); // unit km
        // stored lubricate distance data to preference.
        StorageParam.setRunLubeDis(mContext,
                StorageParam.getRunLubeDis(mContext) + curRunDistance); // unit km

        mRunningParam.alreadyRunIncline += slope;

        int curLightUpCount = ((Trace5KRunningParam) mRunningParam).getLightUpNum();
        if (curLightUpCount > 0) {
            // Only the light for the current count is revealed on each tick. Lower lights rely on
            // having been shown on earlier ticks.
            if (lightUpImg[curLightUpCount - 1].getVisibility() == View.GONE) {
                lightUpImg[curLightUpCount - 1].setVisibility(View.VISIBLE);
            }
        }

        if (!isTargetRunFinish) {
            float curTargetRunDistance = FormulaUtil.getRunDistances(avgSettingSpeed, mRunningParam.alreadyRunTime / 1000f / 60 / 60);
            // When the target reaches the finish it is frozen by isTargetRunFinish and the hint is
            // shown, whether or not the user is ahead.
            if (curTargetRunDistance >= mRunningParam.runMaxDistance) { //目标到达终点
                isTargetRunFinish = true;
                txt_running_5k_hint.setVisibility(View.VISIBLE);
            }
            if (mRunningParam.alreadyRunDistance < curTargetRunDistance && curTargetRunDistance >= mRunningParam.runMaxDistance) {
                txt_running_5k_hint.setVisibility(View.VISIBLE);
            }
            int[] targetPosition = ((Trace5KRunningParam) mRunningParam).getDistancePosition(curTargetRunDistance);

            targetParams.leftMargin = targetPosition[0] - mLeft;
            targetParams.topMargin = targetPosition[1] - mRight;

            img_running_5k_c.setLayoutParams(targetParams);
            img_running_5k_c.postInvalidate();
        }
        int[] userPosition = ((Trace5KRunningParam) mRunningParam).getDistancePosition(mRunningParam.alreadyRunDistance);

        userParams.leftMargin = userPosition[0] - mLeft;
        userParams.topMargin = userPosition[1] - mRight;

        img_running_5k_u.setLayoutParams(userParams);
        img_running_5k_u.postInvalidate();

        if (!isMetric) {
            float dis = UnitUtil.getKmToMile(showRunDistance);
            // Small non-zero remainders are shown as 0.1. Example: 0.04 shows as 0.10, while 0.005
            // and 0 are left unchanged.
            if (dis <= 0.1f && dis > 0.01f) dis = 0.1f;
            String curDis = UnitUtil.roundByScale(
                    UnitUtil.getFloatBy2f(dis)
                    , 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            if (showRunDistance <= 0.1f && showRunDistance > 0.01f) showRunDistance = 0.1f;
            String curDis = UnitUtil.roundByScale(
                    UnitUtil.getFloatBy2f(showRunDistance),
                    2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }

        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit(slope + "", unit_percentage, ctrlUnitTextSize));
        }
        // 上升值不显示了
        float curElevationGain = FormulaUtil.getElevationGain(
                curRunDistance * 1000f, slope);     // 米
        mRunningParam.alreadyRunElevationGain += curElevationGain;
        mRunningParam.mShowRunElevationGain += curElevationGain;
        float showElevationGain = mRunningParam.mShowRunElevationGain;
        if (showElevationGain >= 9999f) {
            showElevationGain = UnitUtil.getFloatToIntUp(
                    showElevationGain % 9999f);
        }

        if (!isMetric) {
            txt_running_speed.setText(valueAndUnit((FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " "), unit_mpm, runParamUnitTextSize));
        } else {
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
        }

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText((MachineManager.getInstance().curRpm * 2) + "");
        } else {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }
        refreshPaceTimeString(speed, slope);
        float curMets = FormulaUtil.getMETs(weight,
                MachineManager.getInstance().curRpm, slope);
        // alreadyRunMets sums every tick's value, while mShowRunMets keeps only the latest.
        mRunningParam.alreadyRunMets += curMets;
        mRunningParam.mShowRunMets = curMets;
        txt_running_mets.setText("" + UnitUtil.getFloatBy1f(curMets));

        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));

        if (mRunningParam.alreadyRunTime >= 7.2E6f && mRunningParam.isAccOneMin()) {
            // 超过2小时，每1分钟累积一次
            saveRunningData(speed, slope, curMets);
        } else if (mRunningParam.alreadyRunTime > 1.8E6f
                && mRunningParam.isAccHalfMin() && mRunningParam.alreadyRunTime <= 7.2E6f) {
            // 大于30分钟，半分钟累积一次
            saveRunningData(speed, slope, curMets);
        } else {
            saveRunningData(speed, slope, curMets);
        }
    }

    /**
     * Wraps a single int in an int[] because the MSG_PRO_ERROR_CMD case casts obj to int[].
     * Nothing is posted while the handler is null.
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
     * Collapsed preview transform: 30% scale, shifted right by dp_px_530_x and up by dp_px_180_y.
     * changeSize animates back to exactly these values.
     */
    public void translationView(View view) {
        view.setTranslationX(getResources().getDimensionPixelSize(R.dimen.dp_px_530_x));
        view.setTranslationY(-getResources().getDimensionPixelSize(R.dimen.dp_px_180_y));
        view.setScaleX(0.3f);
        view.setScaleY(0.3f);
    }

    @Override
    public void changeSize(final View trackView, final View chartView) {
        Support.buzzerRingOnce();
        if (!isViewChange) {
            trackView.animate().translationY(getResources().getDimensionPixelSize(R.dimen.dp_px_180_y)).scaleX(0.3f)
                    .scaleY(0.3f).setDuration(1000);
            chartView.animate().translationX(0f).translationY(0f).scaleY(1f).scaleX(1f).setDuration(1000);
            isViewChange = true;
        } else {
            trackView.animate().translationY(0f).scaleX(1f).scaleY(1f).setDuration(1000);
            chartView.animate().translationX(getResources().getDimensionPixelSize(R.dimen.dp_px_530_x))
                    .translationY(-getResources().getDimensionPixelSize(R.dimen.dp_px_180_y)).scaleY(0.3f).scaleX(0.3f).setDuration(1000);
            isViewChange = false;
        }
    }
}
