/*
 * Runs the race-mode running screen on the treadmill. Serial command callbacks and timer ticks
 * from the base activity are turned into messages on mMsgHandler, so every UI change runs on that
 * handler's thread. A preparation countdown comes first and then the race starts. On each refresh
 * tick, runParamRefresh reads the live values from MachineManager, adds them to the shared
 * mRunningParam, which is a RaceRunningParam, and redraws the stats. The same tick moves the
 * user's marker, a pace flag and the other participants' markers along the track, and sends the
 * user's own distance over GameLinkManager. Ranking messages arrive through EventBus and replace
 * listJoinDis, which the next refresh draws.
 */
package com.galronor.treadmill.runningActivity.classics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.race.UserInfoMg;
import com.galronor.treadmill.race.bean.RankBean;
import com.galronor.treadmill.race.bean.RunDisBean;
import com.galronor.treadmill.race.bean.RunDisJoinBean;
import com.galronor.treadmill.race.event.MessageEvent;
import com.galronor.treadmill.race.socket.GameLinkManager;
import com.galronor.treadmill.runningActivity.BaseRunningActivity;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.util.FormulaUtil;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.waHoo.WaHooUtils;
import com.galronor.treadmill.widget.MyImageTextViewNew;

import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 跑步主页面（竞赛模式）
 */
public class RaceRunningActivity1 extends BaseRunningActivity {

    /**
     * Markers for the other participants, one per seat in the current room. They are created in
     * initParamDataAndRunTimer, and entry i lines up with joinParams[i] and listJoinDis[i].
     */
    public MyImageTextViewNew[] img_running_use;
    /**
     * Speed in km/h needed to cover runMaxDistance within targetTime seconds. It moves the pace
     * flag and sets the target distance shown in reSettingParamShow.
     */
    private float avgSettingSpeed = 0;
    /**
     * Horizontal pixel offset subtracted from the x coordinate returned by getDistancePosition to
     * get a marker's leftMargin.
     */
    private int mLeft;
    /**
     * Pixel offset subtracted from the y coordinate returned by getDistancePosition to get a
     * marker's topMargin, even though the name suggests a horizontal value.
     */
    private int mRight;
    /**
     * 竞赛模式五公里赛道
     */
    public FrameLayout layout_running_5k_track; //赛道
    /**
     * Four progress lights, shown as getLightUpNum grows. The code here only ever makes them
     * visible.
     */
    public ImageView[] lightUpImg = new ImageView[4];
    /**
     * Layout params that are reused and not reallocated: userParams for the user's marker and
     * targetParams for the pace flag. reSettingParamShow and runParamRefresh both change their
     * margins.
     */
    FrameLayout.LayoutParams userParams, targetParams;
    /**
     * One layout params object per participant marker, the same length as img_running_use.
     */
    FrameLayout.LayoutParams[] joinParams;
    /**
     * 竞赛模式五公里赛道  end
     */
    private RelativeLayout view_line_chart_5k;
    /**
     * While this stays false, each refresh moves the pace flag forward at avgSettingSpeed.
     */
    private boolean isTargetRunFinish = false;
    private TextView txt_running_5k_hint;
    public ImageView img_running_5k_c;
    public MyImageTextViewNew img_running_5k_u;
    public FrameLayout layout_running_5k_line_chart;
    /**
     * Null until the first ranking message. onMessageEvent replaces the whole list, and
     * runParamRefresh reads it.
     */
    public List<RunDisJoinBean> listJoinDis;

    /**
     * Parses the ranking JSON in onMessageEvent.
     */
    Gson gson = new Gson();

    //更新表盘界面
    private Handler mMsgHandler = new Handler() {
        // Every timer and serial callback ends up here as a message, so the view changes below run
        // on the thread that built the activity and not on the timer threads.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MEG_COUNT_DOWN://更新准备界面
                    int mDownNumber = msg.arg1;
                    // Counts of 1, 0 and -1 all show the "go" text, and a count of 1 also makes
                    // the buzzer sound.
                    if (mDownNumber <= 1) {
                        txt_running_countdown.setText(valueAndUnit(getString(R.string.running_countDown_let_go),
                                getString(R.string.running_countDown_start), startTextSize));
                    }
                    // Each tick from the starting count down to 1 gives a 500 ms beep.
                    if (mDownNumber >= 1) {
                        Support.buzzerRingLong(500);
                    }
                    // -1 follows the last decrement in callback. For example, countDown 3 posts 2,
                    // 1, 0 and then -1, and -1 starts the run.
                    if (mDownNumber == -1) { //倒计时结束
                        // The overlay is hidden only if the belt is already turning or has started
                        // before. Otherwise it stays up until the refresh case sees rpm for the
                        // first time.
                        if (((MachineManager.getInstance().curRpm != 0 && !mRunningParam.startInRpm)) ||
                                (mRunningParam.startInRpm)) {
                            txt_running_countdown.setText("");
                            layout_running_countdown.setVisibility(View.GONE);
                            txt_running_countdown.setVisibility(View.GONE);
                        }
                        // msg.obj is the boxed getIsContinue() value set in callback. true skips
                        // the initial data points.
                        initRunParamAndStartRun((Boolean) msg.obj);
                        stopTimerForPrepare();  //关闭准备页面定时器
                        startTimerToRefreshParam();  //启动刷新跑步界面定时器

                        // The same value is set in pauseContinue, and it marks a change in the run
                        // state for the WaHoo link.
                        WaHooUtils.getInstance().isChangeEquipmentState = 10;
                    }

                    break;

                case MSG_REFRESH_PARAM_VALUE://刷新跑步界面参数
                    // Runs on every tick, including cool-down ticks, before the branching below.
                    checkStartNoRpm();//检测是否有速度，无显示
                    // Cool-down ticks only count down the cool-down timer and never add distance
                    // or calories.
                    if (mRunningParam.isCoolDownPage) {
                        coolDownPageRefreshParam();
                        break;
                    }

                    // Runs once per start: the first tick with nonzero rpm sets startInRpm, and
                    // later ticks skip this block.
                    if (MachineManager.getInstance().curRpm != 0 && !mRunningParam.startInRpm) {
                        Support.buzzerRingLong(500);
                        mRunningParam.startInRpm = true;
                        txt_running_countdown.setText("");
                        layout_running_countdown.setVisibility(View.GONE);
                        txt_running_countdown.setVisibility(View.GONE);
                    }

                    // Until rpm has appeared, time, distance and calories do not grow, and only
                    // the tip flickers.
                    if (mRunningParam.startInRpm) {
                        runParamRefresh();
                    } else {
                        flickerTip();
                    }
                    break;

                case MSG_PRO_ERROR_CMD://出现错误
                    // obj is the one-element int array built by sendMesgProc.
                    checkErrorType((int[]) msg.obj);
                    break;

                // View ids are used as message codes so that non-UI callers can trigger the click
                // handlers. coolDownPageRefreshParam posts txt_running_cool_down this way.
                case R.id.txt_running_pause_quit://快捷暂停键
                    txt_running_pause_quit.performClick();
                    break;

                case R.id.txt_running_cool_down://快捷冷身键
                    txt_running_cool_down.performClick();
                    break;

                // Enables the continue button again and repaints it white, but only if it is
                // currently disabled.
                case MSG_PRO_ENABLE_CONTINUE://回复暂停按钮可点击
                    if (!txt_running_pause_continue.isEnabled()) {
                        txt_running_pause_continue.setTextColor(ContextCompat.getColor(mContext, R.color.default_white));
                        txt_running_pause_continue.setClickable(true);
                        txt_running_pause_continue.setEnabled(true);
                    }
                    break;

                case MSG_REFRESH_HEART://心跳波动
                    changePulse();
                    break;

                // The pause page has timed out, so the prepare timer stops and the machine goes
                // back to idle.
                case MSG_PAUSE_PAGE_OVER_TIME://暂停自动退出
                    stopTimerForPrepare();
                    stopToIdleFromPause();
                    break;

                // Handled by the same click path as the force-finish button.
                case MSG_MAX_PROGRAM_TIME_TIME://最大锻炼时长到达，强制结束
                    txt_running_force_finish.performClick();
                    break;
            }

        }
    };

    /**
     * init must run before initParamDataAndRunTimer, because the second one uses views that init
     * looks up. Media mode stops both timers and opens the third-party view in place of the
     * countdown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tag used by every Log call in this class.
        TAG = "Trace5K";
        Support.hideBottomUIMenu(this);
        init();
        initParamDataAndRunTimer();
        if (RunningDataManager.getInstance().isMediaMode) {
            needResume = true;
            stopTimerForPrepare();
            stopTimerToRefreshParam();
            enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
        } else {
            startTimerForPrepare(false); //开启准备定时器
        }
        // Registers onMessageEvent for ranking updates. onDestroy removes it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void pauseQuit() {
        Support.buzzerRingOnce();
        //关闭暂停页面
        closePausePage();

        startTimerToRefreshParam();
        enterCoolDownPage();
    }

    @Override
    protected void pauseContinue() {
        enableOnclickEvent();
        //关闭暂停页面
        closePausePage();

        stopTimerForPrepare();

        initRunParamAndStartRun(true);
        //关闭准备页面
        stopTimerForPrepare();
        startTimerToRefreshParam();   //启动刷新跑步界面定时器
        WaHooUtils.getInstance().isChangeEquipmentState = 10;
    }

    @Override
    public void onClick(View view) {
        // The base class handles the shared buttons first, and only ids specific to this screen
        // are handled below.
        super.onClick(view);
        switch (view.getId()) {
            // The four media-in ids show the media-out buttons and hide the media-in controls. The
            // media-out ids undo this.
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
            // A tap on the small chart while it is small swaps the two views. A tap on the track
            // swaps them back only when the chart is the large one.
            case R.id.view_line_chart_5k:
                if (!isViewChange) {
                    changeSize(layout_running_5k_track, view_line_chart_5k);
                }
                break;
            case R.id.layout_running_5k_track:
                if (isViewChange) {
                    changeSize(layout_running_5k_track, view_line_chart_5k);
                }
                break;
            case R.id.btn_running_incline_up: //坡度+
                // The button's tag must hold an Integer. A tag of 1 skips the beep once and is
                // reset to -1, and any other value makes the button beep.
                if ((int) btn_running_incline_up.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_up.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(1, 0, false);
                break;
            case R.id.btn_running_incline_down: //坡度-
                if ((int) btn_running_incline_down.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_down.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(-1, 0, false);
                break;

            // Ends the run from cool-down. It sets the pause status, stops the heart-beat,
            // max-time and refresh timers, and passes the running totals to the summary screen.
            case R.id.txt_running_cool_down:
                Support.buzzerRingLong(1000);
                //设置系统状态为暂停
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                //停止运动中心跳检测
                stopTimerToHrBeat();
                //停止最大锻炼时长
                stopTimerToMaxProgramTimeEnd();
                stopTimerToRefreshParam();
                //传递最后时间，距离，卡路里到统计页，并关闭运动页
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance,
                        mRunningParam.alreadyRunCalories, true);
                break;
            // Ends the run when the maximum program time is reached. Before passing the totals to
            // the summary screen, only the max-time timer is stopped here.
            case R.id.txt_running_force_finish:
                Support.buzzerRingLong(1000);
                //设置系统状态为暂停
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                //停止最大锻炼时长
                stopTimerToMaxProgramTimeEnd();
                //传递最后时间，距离，卡路里到统计页，并关闭运动页
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance,
                        mRunningParam.alreadyRunCalories, true);
                break;


        }
    }

    @Override
    public void onCmdEvent(Message msg) {
        if (msg.arg1 == 204) { //跑速从无到有
            //恢复跑步
            if (running_pause_page.getVisibility() == View.VISIBLE) {  //暂停界面重新开始
                Support.buzzerRingLong(500);
                pauseContinue();
                isRpmStart = true;
            }
            return;
        }
        // -1 only sets the two buzzer flags and does nothing else.
        if (msg.arg1 == -1) {
            mRunningParam.handBuzzer = true;
            mRunningParam.disableBuzzer = true;
            return;
        }


        // A level-calibration error does not block keys, so incline keys still work while only
        // that error is present.
        if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) {
            return;
        }

        // On the pause, prepare and max-time pages, every key code below is ignored.
        if (mRunningParam.isPausePage || mRunningParam.isPreparePage || mRunningParam.isMaxProgramTimePage) {
            return;
        }

        /*坡度控制*/
        switch (msg.arg1) {
            /**********坡度+     长按命令处理********************/
            case 140: //坡度+    短按
            // The short press and the start of a long press beep. Codes that end a long press
            // change the incline by the same step without a beep.
            case 148: //坡度+  长按开始
                Support.buzzerRingOnce();
                showInclineProfile();//坡度文字显示
                setInclineValue(1, 0, false);
                break;

            case 141: //坡度+  长按结束
            case 142: //爬坡+  长按结束
            case 145: //坡度+  长按结束
            case 146: //坡度+  长按结束
                showInclineProfile();//坡度文字显示
                setInclineValue(1, 0, false);
                break;
            /**********坡度-     长按命令处理********************/

            case 136://坡度-  短按
            case 144://坡度-  长按开始
                Support.buzzerRingOnce();
                //坡度文字显示
                showInclineProfile();
                setInclineValue(-1, 0, false);
                break;

            case 138://坡度-  长按结束
            case 137://坡度-  长按结束
            case 149://坡度-  长按结束
            case 150://坡度-  长按结束
                showInclineProfile();
                setInclineValue(-1, 0, false);
                break;


        }

        // Stride keys exist only on E1200. resetStrideView runs after every command that reaches
        // this point, including codes not matched below.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {

            switch (msg.arg1) {
                // Each pair of preset codes sets a fixed stride and an incline count. For example,
                // 4 or 5 sets stride 19 and count 1, and 20 or 21 sets stride 25 and count 7.
                case 4:      //设置步幅档位
                case 5:
                    MachineManager.getInstance().curStride = 19;
                    Support.buzzerRingOnce();
                    SerialUtils.getInstance().setInclineCount(1);
                    break;
                case 8:      //设置步幅档位
                case 9:
                    MachineManager.getInstance().curStride = 20;
                    Support.buzzerRingOnce();
                    SerialUtils.getInstance().setInclineCount(2);
                    break;
                case 12:      //设置步幅档位
                case 13:
                    MachineManager.getInstance().curStride = 22;
                    Support.buzzerRingOnce();
                    SerialUtils.getInstance().setInclineCount(4);
                    break;
                case 16:      //设置步幅档位
                case 17:
                    MachineManager.getInstance().curStride = 23;
                    Support.buzzerRingOnce();
                    SerialUtils.getInstance().setInclineCount(5);
                    break;
                case 20:      //设置步幅档位
                case 21:
                    MachineManager.getInstance().curStride = 25;
                    Support.buzzerRingOnce();
                    SerialUtils.getInstance().setInclineCount(7);
                    break;
                // strideChange gives the new count, which is sent directly to the board.
                case 28: //步幅+  短按/长按
                case 29: //步幅+  短按/长按
                    Support.buzzerRingOnce();
                    SerialUtils.getInstance().setInclineCount(strideChange(1));
                    break;
                case 32: //步幅-  短按/长按
                case 33: //步幅-  短按/长按
                    Support.buzzerRingOnce();
                    SerialUtils.getInstance().setInclineCount(strideChange(-1));
                    break;
            }
            resetStrideView();
        }
    }

    @Override
    public void errorEventPro(int errorValue) {
        if (MachineManager.getInstance().isDC400Fold) {
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            return;
        }
        if (errorValue == 0) return;
        if (errorValue == -2) {
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            return;
        }
        //增加水平未校准提示
        if (ErrorProcManager.getInstance().isLevelError(errorValue)) {
            if (errorValue != inclineError) {
                inclineError = errorValue;
                sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            }
        } else {
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
        }
    }

    @Override
    public void callback() {
        if (mRunningParam.isPausePage) {//暂停消失
            mMsgHandler.sendEmptyMessage(MSG_PAUSE_PAGE_OVER_TIME);
        } else if (mRunningParam.isPreparePage) {
            // The decrement happens before the message is built, so the first message carries the
            // starting count minus one.
            mRunningParam.countDown--;
            Message message = new Message();
            message.what = MEG_COUNT_DOWN;
            message.arg1 = mRunningParam.countDown;
            message.obj = mPreparePageTimer.getIsContinue();
            mMsgHandler.sendMessage(message);
        } else if (mRunningParam.isMaxProgramTimePage) {//程序最大时间到达强制结束
            stopTimerToMaxProgramTimeEnd();
            mMsgHandler.sendEmptyMessage(MSG_MAX_PROGRAM_TIME_TIME);
        }
    }

    @Override
    public void paramRefreshProc() {
        if (mRunningParam.isRefreshPage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);
        }
    }

    @Override
    public void HrBeatProc() {
        if (!mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_HEART);
        }
        waHooWorkDataUpData();
    }

    /*冷却页面参数刷新处理*/
    @Override
    public void coolDownPageRefreshParam() {
        // For example, coolDownTimer 1 refreshes at 0 on the next tick. The tick after that goes
        // to -1, which is clamped to 0, clears isCoolDownPage and clicks the cool-down button to
        // reach the summary.
        mRunningParam.coolDownTimer--;
        if (mRunningParam.coolDownTimer < 0) {
            mRunningParam.coolDownTimer = 0;
            mRunningParam.isCoolDownPage = false;
            mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
        } else {
            super.coolDownPageRefreshParam();
        }
    }

    private void init() {
        // If inflation returns null, the activity is finished and the rest of init is skipped.
        showWorkView = inflateRunningView(R.layout.activity_running_race_5k);
        if (showWorkView == null) {
            finish();
            return;
        }
        // Offsets that turn track coordinates into margins inside the track layout. See mLeft and
        // mRight.
        mLeft = getResources().getDimensionPixelSize(R.dimen.dp_px_195_x);
        mRight = getResources().getDimensionPixelSize(R.dimen.dp_px_344_y);
        running_mode_layout.addView(showWorkView, 0);

        layout_running_5k_track = running_mode_layout.findViewById(R.id.layout_running_5k_track);
        lineChartView = running_mode_layout.findViewById(R.id.min_chart_view);//曲线图
        min_chart_view_unit = running_mode_layout.findViewById(R.id.min_chart_view_unit);
        min_chart_view_bg = running_mode_layout.findViewById(R.id.min_vhart_view_bg);
        view_line_chart_5k = running_mode_layout.findViewById(R.id.view_line_chart_5k);
        txt_running_5k_hint = running_mode_layout.findViewById(R.id.txt_running_5k_hint);
        img_running_5k_u = running_mode_layout.findViewById(R.id.img_running_5k_u); //跑者标志
        // The user's own marker is labelled with the user_id of the logged-in user.
        img_running_5k_u.setText(UserInfoMg.getInstance().getmUserInfo().user_id);
        img_running_5k_c = running_mode_layout.findViewById(R.id.img_running_5k_c); //五公里小旗子标志
        lightUpImg[0] = running_mode_layout.findViewById(R.id.img_running_5k_light_up_1);
        lightUpImg[1] = running_mode_layout.findViewById(R.id.img_running_5k_light_up_2);
        lightUpImg[2] = running_mode_layout.findViewById(R.id.img_running_5k_light_up_3);
        lightUpImg[3] = running_mode_layout.findViewById(R.id.img_running_5k_light_up_4);

        txt_running_5k_hint.setVisibility(View.GONE);
        lineChartView.setClickAble(false);
        lineChartView.setDrawType(1);
        // Created once here and changed in place on each refresh.
        userParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        targetParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);


        layout_running_5k_track.setOnClickListener(this);
        view_line_chart_5k.setOnClickListener(this);

        // The chart starts hidden and scaled to 30% in the corner. changeSize expects these
        // starting transforms.
        translationView(view_line_chart_5k);
        view_line_chart_5k.setVisibility(View.GONE);

        /*初始化坡度表***********/
        if (!isMetric) {//美制
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        } else {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        }
    }

    /*初始化数据**/
    private void initParamDataAndRunTimer() {
        //运行参数初始化
        mRunningParam = new RaceRunningParam(mContext);

        //曲线初始化
        System.arraycopy(RunningDataManager.getInstance().levelArray, 0, mRunningParam.mInclineItemValueArray, 0, 30);
        // Starts the stage loop at round zero. The chart below shows the 30 incline values just
        // copied from RunningDataManager.
        mRunningParam.round = 0;

        lineChartView.setLevelList(mRunningParam.mInclineItemValueArray);
        lineChartView.postInvalidate();
        float tgCal = 0;
        float tgTime = 0;

        /*设置程序最大锻炼时长**/
        mRunningParam.isOpenProgramMaxTime = StorageParam.getIsOpenProgramMaxTime(mContext);
        // The stored maximum program time is in seconds and is converted to milliseconds here.
        mRunningParam.programMaxTime = StorageParam.getProgramRunMaxTime(mContext) * 1000L;

        mRunningParam.isSetTime = true;
        // targetTime is in seconds. With isSetTime true, the time field counts down from this
        // value.
        mRunningParam.runMaxTime = 1000 * RunningDataManager.getInstance().targetTime;  //运行最大时间 目标时间
        // tgTime is 0, so the time field starts at zero until the first refresh.
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(tgTime));

        // The distance is not a finishing target (isSetDistance is false). Even so, runMaxDistance
        // scales the track, sets the pace speed and triggers the hint.
        mRunningParam.isSetDistance = false;                                          //是否设置目标距离
        RunningDataManager.getInstance().targetDistance = 1.0F;
        mRunningParam.runMaxDistance = 1.0F;

        // The number of markers comes from the room's seat count, so the later loop never draws
        // more participants than there are seats.
        img_running_use = new MyImageTextViewNew[UserInfoMg.getInstance().getmCurRoom().getPeoples()];
        joinParams = new FrameLayout.LayoutParams[UserInfoMg.getInstance().getmCurRoom().getPeoples()];
        for (int i = 0; i < img_running_use.length; i++) {
            img_running_use[i] = new MyImageTextViewNew(mContext);
            joinParams[i] = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layout_running_5k_track.addView(img_running_use[i]);
            Log.d(TAG, "======img_running_use========= i " + i);
        }

        float tgDis = mRunningParam.runMaxDistance;
        // For example, runMaxDistance 1.0 and targetTime 600 s give 600/3600 = 0.16667 h and a
        // speed of 6.0 km/h, rounded to three decimals. targetTime must be positive. The next two
        // lines split the distance into one step per track point and into fifths for the lights.
        avgSettingSpeed = (float) ((Math.round((mRunningParam.runMaxDistance / (RunningDataManager.getInstance().targetTime / 60F / 60F)) * 1000) / 1000.0));
        ((RaceRunningParam) mRunningParam).avgDis = (mRunningParam.runMaxDistance / ((RaceRunningParam) mRunningParam).xyPosition.length);
        ((RaceRunningParam) mRunningParam).avgLightDis = (RunningDataManager.getInstance().targetDistance / 5);
        // E1000 and E1200 show the rpm doubled, and their speed field shows the step count in
        // place of a speed.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm * 2);
        } else {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        }

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        } else {
            if (!isMetric) { //mpm
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {  //km/h
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        }

        // Shows the full distance at the start, converted to miles for non-metric units.
        if (!isMetric) {
            //mi
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(tgDis)), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            //km 两位小数
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(tgDis), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }
        txt_running_pulse.setText("0");
        txt_running_mets.setText("0.0");
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(tgCal) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("0");

        // When there is a level error, the error state is shown in place of the starting incline.
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) mRunningParam.mInclineItemValueArray[0], unit_percentage, ctrlUnitTextSize));
        }

        mRunningParam.runStageNum = 0;
        // Stores the current step count as the baseline for this run.
        mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;
    }

    /*初始化运行参数并开始跑步 true 续跑 */
    public void initRunParamAndStartRun(boolean isContinue) {
        // For a fresh start, the first speed, incline and heart-rate points are recorded at time 0
        // and the chart is set to stage 0. A resume skips this and keeps the series.
        if (!isContinue) {
            RunningDataManager.getInstance().addSpeedData(mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum], 0f);        //初始化运行参数
            RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum], 0f);
            RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, 0f);
            setRunProgSpeedSlope(mRunningParam.runStageNum, 1);
        }
        // When isRelease is set, the motor status is left unchanged, but speed and incline are
        // still loaded from the current stage.
        if (!mRunningParam.isRelease) {
            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
        }
        MachineManager.getInstance().curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];//坡度
        MachineManager.getInstance().curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];
    }

    /*重新设置参数显示*/
    @Override
    public void reSettingParamShow() {
        // Redraws every field from the stored totals without adding anything, for example after
        // returning from media. The back button shows only when a media type is set.
        if (RunningDataManager.getInstance().mediaType != -1) {
            img_running_media_back.setVisibility(View.VISIBLE);
        } else {
            img_running_media_back.setVisibility(View.GONE);
        }

        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        float getShowRunDistance = mRunningParam.mShowRunDistance;
        // Shows the remaining distance. For example, runMaxDistance 1.0 and alreadyRunDistance
        // 0.35 show 0.65. Once the user passes the maximum, the stored mShowRunDistance is used,
        // clamped at 0.
        if (mRunningParam.alreadyRunDistance <= mRunningParam.runMaxDistance) {
            getShowRunDistance = mRunningParam.runMaxDistance - mRunningParam.alreadyRunDistance;
        }
        if (getShowRunDistance < 0) {
            getShowRunDistance = 0;
        }
        float curShowRunCalories = mRunningParam.mShowRunCalories;
        if (curShowRunCalories < 0) {
            curShowRunCalories = 0;
        }
        float runCaloriesStr = UnitUtil.getFloatBy1f(curShowRunCalories);
        //跑者坐标
        int[] userPosition = ((RaceRunningParam) mRunningParam).getDistancePosition(mRunningParam.alreadyRunDistance);
        //按平均设定速度计算目标已跑距离
        float curTargetRunDistance = FormulaUtil.getRunDistances(avgSettingSpeed, mRunningParam.alreadyRunTime / 1000F / 60F / 60F);
        //计算5公里小红旗的坐标
        int[] targetPosition = ((RaceRunningParam) mRunningParam).getDistancePosition(curTargetRunDistance);
        //計算5公里灯亮显示
        int curLightUpCount = ((RaceRunningParam) mRunningParam).getLightUpNum();
        // The hint appears once the pace target has finished and the user is still behind. For
        // example, 6.0 km/h for 0.1667 h gives 1.0 ≥ runMaxDistance while the user is at 0.8.
        if (mRunningParam.alreadyRunDistance < curTargetRunDistance && curTargetRunDistance >= mRunningParam.runMaxDistance) {
            txt_running_5k_hint.setVisibility(View.VISIBLE);
        }

        // Track coordinates minus the layout offsets. The flag is raised by a further dp_px_27_y.
        userParams.leftMargin = userPosition[0] - mLeft;
        userParams.topMargin = userPosition[1] - mRight;
        targetParams.leftMargin = targetPosition[0] - mLeft;
        targetParams.topMargin = targetPosition[1] - mRight - getResources().getDimensionPixelSize(R.dimen.dp_px_27_y);

        img_running_5k_u.setLayoutParams(userParams);
        img_running_5k_u.postInvalidate();

        // The light count is capped at four, so a larger getLightUpNum result just shows all of
        // them.
        if (curLightUpCount > 0) {
            if (curLightUpCount >= lightUpImg.length) {
                curLightUpCount = lightUpImg.length;
            }
            for (int i = 0; i < curLightUpCount; i++) {
                lightUpImg[i].setVisibility(View.VISIBLE);
            }
        }

        txt_running_time.setText("" + TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
        //坡度
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) slope, unit_percentage, ctrlUnitTextSize));
        }
        //卡路里
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("" + FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline));

        txt_running_pulse.setText("" + MachineManager.getInstance().ecgValue);

        //距离
        if (!isMetric) {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(getShowRunDistance))), 2) + " ", unit_m, runParamUnitTextSize));
        } else { //km 两位小数
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(getShowRunDistance), 2) + " ", unit_km, runParamUnitTextSize));
        }

        //速度
        if (!isMetric) { //mpm
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
        } else {  //km/h
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
        }

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm * 2);
        } else {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        }

        // Pace and METs are updated only when sysRunStatus is not STA_NOR.
        if (MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal()) {
            refreshPaceTimeString(speed, slope);
            //配速
            //代谢当量
            float weight = RunningDataManager.getInstance().weight;
            txt_running_mets.setText("" + UnitUtil.getFloatBy1f(FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope)));
        }
        // fanStatus indexes CTConstant.FanImgs directly, so it must stay within that array.
        btn_running_fan.setImageResource(CTConstant.FanImgs[MachineManager.getInstance().fanStatus]);
    }

    /*运行参数刷新**/
    public synchronized void runParamRefresh() {
        // One call is one tick, and each increment below assumes one second. It is synchronized on
        // the activity, like onMessageEvent, so listJoinDis is never swapped while it is being
        // read here.
        checkWiFiBleState();
        // If the step check fails, the pause page opens and nothing is added for this tick.
        if (!checkStepsState()) {
            enterPausePage();
            return;
        }
        mRunningParam.getRunStageNum();

        // A no-rpm status stops the refresh timer, opens the pause page and resets the status. The
        // rest of this tick still runs.
        if (mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {
            stopTimerToRefreshParam();
            enterPausePage();
            mRunningParam.HRC_RUN_STATUS = 0;
        }

        float showRunTimes = mRunningParam.mShowRunTime;
        //计算运动时间
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                showRunTimes = 0;
            } else {
                showRunTimes = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
            }
        }
        //显示时间
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(showRunTimes));

        //进入跑步结束页面
        if (mRunningParam.isRunEnd() != -1) {
            if (mRunningParam.isOpenProgramMaxTime && mRunningParam.isRunEnd == 1 && !mRunningParam.isMaxProgramTimePage) {//最大锻炼时长
                Support.MusicPause(mContext);
                enterForceFinishPage();
                return;
            } else if (!(mRunningParam.isCoolDownPage) && mRunningParam.isRunEnd == 0 && !mRunningParam.isMaxProgramTimePage) {//冷却页面
                Support.MusicPause(mContext);
                enterCoolDownPage();
                // Moves the user's marker parameters back to the start of the track for the
                // cool-down page.
                int[] userPosition = ((RaceRunningParam) mRunningParam).getDistancePosition(0);
                userParams.leftMargin = userPosition[0] - mLeft;
                userParams.topMargin = userPosition[1] - mRight - getResources().getDimensionPixelSize(R.dimen.dp_px_27_y);
            }
            return;
        }

        // When isShowInclineAndSpeedIcon returns true, the current stage's speed and slope are
        // sent to the chart. At stage 0, before isFirst is set, the saved history array is loaded
        // first.
        if (mRunningParam.isShowInclineAndSpeedIcon()) {
            if (mRunningParam.runStageNum == 0 && !mRunningParam.isFirst) {
                loadLoginHistoryArray();
            }
            setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
        }

        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];

        //卡路里
        float weight = RunningDataManager.getInstance().weight;
        // Calories for this one-second tick, from weight, rpm and the stage slope, added to both
        // the stored total and the shown total.
        float curRunCalories = FormulaUtil.getRunCaloriesPerSecond(weight, MachineManager.getInstance().curRpm, slope);
        mRunningParam.alreadyRunCalories += curRunCalories;
        mRunningParam.mShowRunCalories += curRunCalories;

        //获取瓦数，存入数据库
        mRunningParam.alreadyRunWatt += FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline);

        //步数赋值
        mRunningParam.alreadyRunSteps = MachineManager.getInstance().curSteps;
        //步幅赋值
        mRunningParam.alreadyRunStride += MachineManager.getInstance().curStride;

        //卡路里
        if (mRunningParam.mShowRunCalories > 9999) {
            curRunCalories = (mRunningParam.mShowRunCalories % 9999);
            curRunCalories = UnitUtil.getFloatBy4f(curRunCalories);
        } else {
            curRunCalories = mRunningParam.mShowRunCalories;
        }

        float runCaloriesStr = UnitUtil.getFloatBy1f(curRunCalories);

        //距离Km
        float curRunDistance = FormulaUtil.getRunDistances(speed, 0.00027777778F);  //计算的累计1秒的距离
        mRunningParam.alreadyRunDistance += curRunDistance;
        Log.d(TAG, "----------speed------1 " + speed + " alreadyRunDistance " + mRunningParam.alreadyRunDistance);
        mRunningParam.mShowRunDistance += curRunDistance;

        float mRunDistanceTemp = mRunningParam.mShowRunDistance;

        // initParamDataAndRunTimer leaves isSetDistance false, so this branch is skipped and the
        // field shows the distance covered.
        if (mRunningParam.isSetDistance && mRunningParam.alreadyRunDistance < mRunningParam.runMaxDistance) {
            mRunDistanceTemp = mRunningParam.runMaxDistance - mRunningParam.alreadyRunDistance;
        }
        //历史累计数据存储
        StorageParam.setRunTotalTime(mContext, (StorageParam.getRunTotalTime(mContext) + 1));
        StorageParam.addRunTotalDis(mContext, curRunDistance);
        StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + curRunDistance);

        //累计坡度
        mRunningParam.alreadyRunIncline += slope;
        // Shows only the newest light. This needs getLightUpNum to stay within the four lights.
        int curLightUpCount = ((RaceRunningParam) mRunningParam).getLightUpNum();
        if (curLightUpCount > 0) {
            if (lightUpImg[curLightUpCount - 1].getVisibility() == View.GONE) {
                lightUpImg[curLightUpCount - 1].setVisibility(View.VISIBLE);
            }
        }

        if (!isTargetRunFinish) {
            // The pace flag moves at avgSettingSpeed whatever the belt is doing, so it shows where
            // a runner at the target pace would be.
            mRunningParam.alreadyRunTargetDistance += FormulaUtil.getRunDistancesNoE1000(avgSettingSpeed, 0.00027777778F);  //计算的累计1秒的距离
            Log.d(TAG, "----------avgSettingSpeed------1 " + avgSettingSpeed + " alreadyRunTargetDistance " + mRunningParam.alreadyRunTargetDistance);
            //计算5公里小红旗的坐标
            int[] targetPosition = ((RaceRunningParam) mRunningParam).getDistancePosition(mRunningParam.alreadyRunTargetDistance);
            targetParams.leftMargin = targetPosition[0] - mLeft;
            targetParams.topMargin = targetPosition[1] - mRight;
            img_running_5k_c.setLayoutParams(targetParams);
            img_running_5k_c.postInvalidate();
        }

        // New margins for the user's marker, lifted by dp_px_27_y.
        int[] userPosition = ((RaceRunningParam) mRunningParam).getDistancePosition(mRunningParam.alreadyRunDistance);
        userParams.leftMargin = userPosition[0] - mLeft;
        userParams.topMargin = userPosition[1] - mRight - getResources().getDimensionPixelSize(R.dimen.dp_px_27_y);

        if (listJoinDis != null) {
            // The loop is bounded by all three lengths. Entries that are null, have no distance or
            // fail to parse are skipped and keep their last position.
            for (int i = 0; i < listJoinDis.size() && i < joinParams.length && i < img_running_use.length; i++) {
                RunDisJoinBean mRunDisJoinBean = listJoinDis.get(i);
                if (mRunDisJoinBean == null || mRunDisJoinBean.getDistance() == null) {
                    continue;
                }
                float joinDistance;
                try {
                    joinDistance = Float.parseFloat(mRunDisJoinBean.getDistance());
                } catch (NumberFormatException e) {
                    continue;
                }
                int[] joinPosition = ((RaceRunningParam) mRunningParam).getDistancePosition(joinDistance);
                joinParams[i].leftMargin = joinPosition[0] - mLeft;
                // Participant markers are lifted by dp_px_52_y, which is more than the user's own
                // marker.
                joinParams[i].topMargin = joinPosition[1] - mRight - getResources().getDimensionPixelSize(R.dimen.dp_px_52_y);
                img_running_use[i].setImgResource(R.drawable.img_animation_race_u);
                img_running_use[i].setLayoutParams(joinParams[i]);
                img_running_use[i].postInvalidate();
                Log.d(TAG, "======img_running_use========="+joinParams[i].leftMargin+" topMargin "+joinParams[i].topMargin+" "+ img_running_use[i] +" i " + i);
            }
        }

        if (!isMetric) {
            float dis = mRunDistanceTemp;
            dis = UnitUtil.getKmToMile(dis);
            // A distance between 0.01 and 0.1 is shown as 0.10. For example, 0.05 shows "0.10",
            // while 0.01 or less is shown as it is.
            if (dis <= 0.1f && dis > 0.01f) dis = 0.1f;
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(dis), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else { //km 两位小数
            float dis = mRunDistanceTemp;
            if (dis <= 0.1f && dis > 0.01f) dis = 0.1f;
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(dis), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }
        //坡度
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) slope, unit_percentage, ctrlUnitTextSize));
        }
        //累计爬升计算
        float curElevationGain = FormulaUtil.getElevationGain(curRunDistance * 1000, slope);
        mRunningParam.alreadyRunElevationGain += curElevationGain;
        mRunningParam.mShowRunElevationGain += curElevationGain;

        curElevationGain = mRunningParam.mShowRunElevationGain;

        // The shown elevation gain wraps at 9999 in the same way as calories.
        if (curElevationGain >= 9999) {
            curElevationGain = UnitUtil.getFloatToIntUp((curElevationGain % 9999));
        }

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        } else {
            if (!isMetric) { //mpm
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {  //km/h
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        }

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm * 2);
        } else {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        }

        refreshPaceTimeString(speed, slope);

        //代谢当量
        float curMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope);
        mRunningParam.alreadyRunMets += curMets;
        mRunningParam.mShowRunMets = curMets;
        txt_running_mets.setText("" + UnitUtil.getFloatBy1f(curMets));
        txt_running_pulse.setText("" + MachineManager.getInstance().ecgValue);
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("" + FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline));

        //保存运动数据
        if (mRunningParam.alreadyRunTime >= (2 * 60 * 60 * 1000) && mRunningParam.isAccOneMin()) {
            saveRunningData(speed, slope, curMets);
        } else if (mRunningParam.alreadyRunTime > (30 * 60 * 1000) && mRunningParam.isAccHalfMin()
                && mRunningParam.alreadyRunTime <= (2 * 60 * 60 * 1000)) {
            saveRunningData(speed, slope, curMets);
        } else {
            saveRunningData(speed, slope, curMets);
        }
        /*************客户端分数发送********************/
        RunDisBean mRunDisBean = new RunDisBean(
                "score",
                "" + UnitUtil.getFloatBy2f(mRunningParam.alreadyRunDistance)
        );
        // Every tick sends a "score" message with the total distance to two decimals, which lets
        // the other participants' markers follow this runner.
        Gson gson = new Gson();
        String json = gson.toJson(mRunDisBean);
        GameLinkManager.getInstance().sendSocketData(json);
    }

    public void sendMesgProc(int msg, int value) {
        // The value is wrapped in a one-element int array because checkErrorType reads msg.obj as
        // int[].
        if (mMsgHandler != null) {
            Message message = new Message();
            message.what = msg;
            int mesg[] = {value};
            message.obj = mesg;
            mMsgHandler.sendMessage(message);
        }
    }

    public void translationView(View router) {
        // Moves the view right by dp_px_530_x and up by dp_px_180_y and scales it to 30%, which is
        // the small corner position that changeSize animates away from.
        router.setTranslationX(getResources().getDimensionPixelSize(R.dimen.dp_px_530_x));
        router.setTranslationY(-getResources().getDimensionPixelSize(R.dimen.dp_px_180_y));
        router.setScaleX(0.3f);
        router.setScaleY(0.3f);
    }

    @Override
    public void changeSize(View bigView, View smallView) {
        // isViewChange records which view is large. Each call animates both views for 1000 ms into
        // the other layout and flips the flag, so calls alternate between the two layouts.
        Support.buzzerRingOnce();
        if (!isViewChange) {
            bigView.animate().translationY(getResources().getDimensionPixelSize(R.dimen.dp_px_180_y)).scaleX(0.3F).scaleY(0.3F).setDuration(1000);
            smallView.animate().translationX(0).translationY(0).scaleY(1F).scaleX(1F).setDuration(1000);
            isViewChange = true;
        } else {
            bigView.animate().translationY(0).scaleX(1F).scaleY(1F).setDuration(1000);
            smallView.animate().translationX(getResources().getDimensionPixelSize(R.dimen.dp_px_530_x)).translationY(-getResources().getDimensionPixelSize(R.dimen.dp_px_180_y)).scaleY(0.3F).scaleX(0.3F).setDuration(1000);
            isViewChange = false;
        }
    }

    /**
     * 接收排名消息，更新其他参赛者的距离
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onMessageEvent(MessageEvent message) {
        // Runs on the main thread. Only messages whose text contains "ranking" are parsed into
        // RankBean, and its items replace listJoinDis for the next refresh to draw.
        if (message.getMessage().contains("ranking")) {
            RankBean ret = gson.fromJson(message.getMessage(), RankBean.class);
            listJoinDis = ret.getItems();
            Log.d(TAG, "======onMessageEvent=========" + message.toString());
        }
    }

    @Override
    public void onDestroy() {
        //关闭socket
        GameLinkManager.getInstance().closeSocketConnect();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public static boolean isDoubleOrFloat(String str) {
        // The pattern allows an optional sign followed by any run of digits and dots. For example,
        // "+12" and ".5" match, while "1e3" does not.
        Pattern pattern = Pattern.compile("^[-\\+]?[.\\d]*$");
        return pattern.matcher(str).matches();
    }

}
