/*
 * Runs the shared workout screen through its phases: prepare countdown, warm-up, main run, pause,
 * cool-down and finish. Run state is split between mRunningParam and the MachineManager and
 * RunningDataManager singletons, whose sysRunStatus, curSpeed, curIncline, curLevel and mediaType
 * fields this class both reads and writes. Six BaseTimer instances are started with this object as
 * their callback, and subclasses supply reSettingParamShow, pauseQuit, pauseContinue and the empty
 * deal and vr hooks. Launching a media app sets needResume and isMediaMode, so onResume can
 * rebuild the screen from sysRunStatus. Each exit path closes the media apps through
 * shortDownThirtyApk before finishing or opening SummaryActivity.
 */
package com.galronor.treadmill.runningActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galronor.android.ShellCmdUtils;
import com.galronor.csafe.CsafeHelper;
import com.galronor.csafe.cab.CabCsafe;
import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.SummaryActivity;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.floatWindow.FloatWindowManager;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.SelfAudioManager;
import com.galronor.treadmill.manager.SysSoundCheck;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.manager.WifiBTStateManager;
import com.galronor.treadmill.manager.WinOverlayManager;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.util.BaseTimer;
import com.galronor.treadmill.util.EmptyMessageTask;
import com.galronor.treadmill.util.FormulaUtil;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.Logger;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.waHoo.RunParam;
import com.galronor.treadmill.waHoo.WaHooUtils;
import com.galronor.treadmill.widget.LineChartView;
import com.galronor.treadmill.widget.LongClickImage;
import com.galronor.treadmill.widget.SelfTextView;
import com.galronor.treadmill.widget.VerticalSeekBar;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Timer;

/**
 * Passes itself as the callback object to every BaseTimer it starts, so timer ticks arrive on this
 * instance.
 */
public abstract class BaseRunningActivity extends BaseActivity implements View.OnClickListener, BaseTimer.TimerCallBack, BaseTimer.ParamRefreshTimerCallBack, BaseTimer.HrBeatTimerCallBack {
    public ImageView btn_running_media_volume, img_running_bottom_param_bg;
    public View showWorkView;
    public ImageView img_running_wifi, img_running_bt, img_running_pulse;
    public ImageView btn_running_fan, btn_running_cool_down, btn_running_stop;
    public LongClickImage btn_running_incline_down, btn_running_incline_up;
    public RelativeLayout layout_running_countdown;
    public RelativeLayout running_top_layout;
    public TextView txt_running_countdown, txt_running_time_down;
    public TextView txt_running_rpm, txt_running_rpm_title, txt_running_speed, txt_running_speed_title, txt_running_distance, txt_running_time, txt_running_calires, txt_running_watt, txt_running_force_finish;
    public TextView txt_running_pulse, txt_running_mets;
    public TextView txt_running_stop_start_skip, txt_running_pause_continue;
    public ImageView txt_running_pause_quit, min_chart_view_bg, min_chart_view_unit;
    public TextView txt_running_cool_down, txt_running_incline, txt_running_media_in, txt_running_media_out, txt_running_media_in_pause;
    public RelativeLayout running_bottom_layout, btn_running_media_out_layout, media_select_no_cab_pop;
    public RelativeLayout sb_running_volume_layout;
    public RelativeLayout running_pause_page, running_cool_down_page;
    public SelfTextView txt_running_warm_up, txt_running_end_status, txt_running_tip;
    public RelativeLayout view_lap, view_line_chart;
    public RelativeLayout rl_ecg_null, rl_saved;
    public SelfTextView txt_saved_val, txt_tip;
    public VerticalSeekBar sb_running_media_volume;
    public LineChartView lineChartView;
    public ImageView img_running_media_back, img_running_media_in, img_running_media_in_pause;
    public ImageView img_running_media_out;
    public RelativeLayout running_mode_layout;
    public RelativeLayout running_warm_up_page;
    public RelativeLayout running_tip_page;
    public SelfTextView txt_running_status;

    /**
     * Pixel sizes read from dimension resources in onCreate; the unit sizes go to valueAndUnit so
     * the unit suffix is drawn at a different size from the number.
     */
    public int runParamUnitTextSize, ctrlUnitTextSize;
    public int startTextSize;

    /**
     * Lower-cased copies of string resources set in onCreate; unit_percentage is left empty there,
     * so incline readings carry no suffix.
     */
    public String unit_mpm, unit_kpm;
    public String unit_mph, unit_kph, unit_kCal, unit_percentage, unit_km, unit_m, unit_ft;

    /**
     * Limits loaded in onCreate. The speed maximum follows isMetric, and heart-rate-control modes
     * replace the incline maximum.
     */
    public float maxInclineSetting, minInclineSetting;
    public float minSpeedSetting, maxSpeedSetting;
    public ImageView btn_quick_stride_length, btn_quick_level_1, btn_quick_level_2;
    public RadioGroup rg_quick_level, rg_quick_stride;
    private RadioButton btn_quick_key_level_03, btn_quick_key_level_06, btn_quick_key_level_09, btn_quick_key_level_12, btn_quick_key_level_15, btn_quick_key_level_20,
            btn_quick_key_stride_19, btn_quick_key_stride_20, btn_quick_key_stride_21, btn_quick_key_stride_22, btn_quick_key_stride_23, btn_quick_key_stride_24, btn_quick_key_stride_25;
    public LinearLayout quick_level_bottom_layout, quick_stride_bottom_layout;

    public ConstraintLayout btn_running_media_device_layout;
    public ImageView btn_media_chrome, btn_media_youtube, btn_media_netflix, btn_media_hulu, btn_media_facebook, btn_media_disney_plus, btn_media_instagram,
            btn_media_prime_video, btn_media_spotity, btn_media_device, btn_device_start, img_pop_media_device_x;

    /**
     * Period of the parameter refresh timer in milliseconds, also used as its first delay.
     */
    public final int RUN_VALUE_GET_TIME = 1000;
    /**
     * Period of the heart-beat timer in milliseconds; that timer starts with no delay.
     */
    public final int RUN_HEART_RATE = 500;

    public final int PREPARE_PAGE_TIMER_DELAY = 1000;
    /**
     * Delay in milliseconds before the force-finish timer fires.
     */
    public final int MAX_PROGRAM_TIME_DELAY = 5 * 1000;
    /**
     * Pause page timeout: 600 * 1000 ms is ten minutes. It is static and not final, so one value
     * is shared by every instance and can be changed at runtime.
     */
    public static int PAUSE_PAGE_TIMER_DELAY = 600 * 1000;

    /**
     * Timer and task behind the quick-panel auto-hide; both are replaced on each
     * startHideViewTimer call and cancelled by stopHideViewTimer.
     */
    public Timer pauseTimer;
    public EmptyMessageTask pauseTimerTask;

    /**
     * One BaseTimer per phase. Every start method closes its timer first, so a restart never
     * leaves two schedules running on the same timer.
     */
    public BaseTimer mPausePageTimer = new BaseTimer();
    public BaseTimer mPreparePageTimer = new BaseTimer();
    public BaseTimer mRunParamRefreshTimer = new BaseTimer();
    public BaseTimer mHrBeatTimer = new BaseTimer();
    public BaseTimer mMaxProgramTimePageTimer = new BaseTimer();
    public BaseTimer testResultTimer = new BaseTimer();
    /**
     * needResume is set when a media app is launched and tells onResume to rebuild the screen;
     * isEnterPause is set in onPause so onResume can tell it is coming back from the background.
     */
    public boolean needResume = false;
    public boolean isEnterPause = false;
    private InclineTextWatcher mInclineTextWatcher;

    public RunningParam mRunningParam;

    public RunParam.Builder waHooRunParamBuilder;

    public int inclineError = -1;

    /**
     * Message codes for myHandler; MyHandler handles only MEG_HIDE_VIEW.
     */
    public static final int MEG_COUNT_DOWN = 1001;
    public static final int MSG_REFRESH_PARAM_VALUE = 1002;
    public static final int MSG_PRO_ERROR_CMD = 1003;
    public static final int MSG_PRO_ENABLE_CONTINUE = 1004;
    public static final int MSG_REFRESH_HEART = 1005;
    public static final int MSG_PAUSE_PAGE_OVER_TIME = 1006;
    public static final int MSG_MAX_PROGRAM_TIME_TIME = 1007;
    public static final int MSG_END_WARM_UP_PAGE = 1008;
    public static final int MSG_FITNESS_TEST_FINISH = 1009;
    public static final int MEG_HIDE_VIEW = 1010;
    public final int CLICK_TAG = -1;
    public final int defStepCount = 0;
    public final int maxNoStepCount = 21;
    public int noStepCount = defStepCount;

    public boolean isRpmStart = false;
    private boolean isDestroy = false;

    /**
     * Created once in onCreate and used as the target of the auto-hide timer task.
     */
    public MyHandler myHandler;
    /**
     * Static handler that reaches the activity only through a WeakReference, so queued timer
     * messages cannot keep a finished activity in memory. A message that arrives after the
     * activity is collected is dropped.
     */
    public static class MyHandler extends Handler {

        private WeakReference<BaseRunningActivity> weakReference;
        private BaseRunningActivity mActivity;
        MyHandler(BaseRunningActivity activity) {
            weakReference = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            mActivity = weakReference.get();
            if(mActivity == null) {
                return;
            }
            switch (msg.what) {
                // Auto-hide closes both quick panels and cancels the timer. The 5 s first delay
                // therefore acts as a one-shot, even though the timer is scheduled with a 1 s
                // period.
                case MEG_HIDE_VIEW:
                    mActivity.quick_level_bottom_layout.setVisibility(View.GONE);
                    mActivity.quick_stride_bottom_layout.setVisibility(View.GONE);
                    mActivity.stopHideViewTimer();
                    break;
            }
        }
    }

    /**
     * Order matters here. initParamAndCtrl looks the views up before setOnClickListener attaches
     * to them, and mInclineTextWatcher must exist before setOnClickListener registers it on the
     * incline text.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("onCreate", "---------savedInstanceState------------2");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_running);

        // Step counting starts from zero and stays off until startTimerToRefreshParam turns it on.
        MachineManager.getInstance().curSteps = 0;
        MachineManager.getInstance().startCountSteps = false;

        unit_mpm = getString(R.string.unit_mpm).toLowerCase();
        unit_kpm = getString(R.string.unit_kpm).toLowerCase();
        unit_mph = getString(R.string.unit_mph).toLowerCase();
        unit_kph = getString(R.string.unit_kph).toLowerCase();
        unit_kCal = getString(R.string.unit_kcal).toLowerCase();
        unit_ft = getString(R.string.unit_ft).toLowerCase();
        unit_percentage = "";
        unit_km = getString(R.string.unit_km).toLowerCase();
        unit_m = getString(R.string.unit_m).toLowerCase();

        runParamUnitTextSize = getResources().getDimensionPixelSize(R.dimen.font_size_33pt);
        ctrlUnitTextSize = getResources().getDimensionPixelSize(R.dimen.font_size_25pt);
        startTextSize = getResources().getDimensionPixelSize(R.dimen.font_size_125pt);

        // Only the speed maximum has separate metric and imperial stored values. In imperial mode
        // maxSpeedSetting is therefore a mile value, which setSpeedValue compares against miles.
        maxSpeedSetting = isMetric ? StorageParam.getMaxSpeed(mContext) : StorageParam.getMaxSpeedEnglish(mContext);
        minSpeedSetting = StorageParam.getMinSpeed(mContext);
        maxInclineSetting = StorageParam.getMaxLevel(mContext);
        minInclineSetting = StorageParam.getMinLevel(mContext);
        // In the four heart-rate-control modes the incline ceiling becomes the maximum stored in
        // RunningDataManager for those modes.
        if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_TARGET.ordinal()
                || RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_INTERVAL.ordinal()
                || RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_FAT_BURN.ordinal()
                || RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_CARDIO.ordinal()) {
            maxInclineSetting = RunningDataManager.getInstance().maxHrcIncline;
        }

        unmannedMode = StorageParam.getUnmannedMode(mContext);

        mInclineTextWatcher = new InclineTextWatcher();

        initParamAndCtrl();

        setOnClickListener();

        waHooRunParamBuilder = new RunParam.Builder();

        // Drops samples from any earlier run before this run starts adding speed, incline and
        // heart-rate data.
        RunningDataManager.getInstance().clearData();

        Log.d("onCreate", "---------savedInstanceState------------3");
        if (myHandler == null) {
            myHandler = new MyHandler(this);
        }

        TAG = "BaseRunningActivity";
        // Binds the four device entries used by setSelectMedia and startRun.
        initDevice();
    }

    /**
     * Rebuilds the screen after returning from a media app or from the background. Release flags
     * are read and resumeMethod is called only when needResume is set; otherwise the method just
     * shows the main layout again.
     */
    @Override
    public void onResume() {
        Log.d("onCreate", "---------savedInstanceState------------310");
        super.onResume();

        // Each call counts toward the periodic Wi-Fi and Bluetooth icon refresh.
        checkWiFiBleState();

        Log.d("onCreate", "---------savedInstanceState------------31");
        // Back from the background while media mode was active, so FloatWindowManager leaves its
        // float window path.
        if (isEnterPause && RunningDataManager.getInstance().isMediaMode && needResume) {
            isEnterPause = false;
            FloatWindowManager.getInstance(mContext).quitBackHomeOrRunningSurface();
        }

        if (!RunningDataManager.getInstance().isMediaMode && needResume) {
            // A quit was requested while the app was away. It either finishes to the summary or
            // releases straight to idle. The stored error code is passed only for errors that are
            // not level errors.
            if (RunningDataManager.getInstance().isReleaseQuitFlag) {
                RunningDataManager.getInstance().isReleaseQuitFlag = false;
                Log.d(TAG,"----------txt_running_pause_quit-------1-");
                if (RunningDataManager.getInstance().isReleaseSummary) {
                    Log.d(TAG,"----------txt_running_pause_quit-------2-");
                    RunningDataManager.getInstance().isReleaseSummary = false;
                    // A fitness test goes through its own stop or skip button, so that button's
                    // onClick branch runs, including the buzzer and the doubleClick guard.
                    if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()) {
                        reSettingParamShow();
                        resumeMethod();
                        if (mRunningParam.isSkipCooldown) {
                            mRunningParam.isSkipCooldown = false;
                            txt_running_stop_start_skip.performClick();
                        } else {
                            btn_running_stop.performClick();
                        }
                    } else {
                        Log.d(TAG, "=======SkipToSumActivity 5=");
                        stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, false);
                    }
                } else {
                    Log.d(TAG,"----------txt_running_pause_quit-------3-");
                    if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) {
                        releaseQuitProc(ErrorProcManager.getInstance().err_status);
                    } else {
                        releaseQuitProc(0);
                    }
                }
                // Returns before the main layout is made visible, because the activity is being
                // left.
                return;
            } else {
                reSettingParamShow();
                resumeMethod();

                // Before the belt moves (idle, or the warm-up page while in warm-up status), the
                // rpm and speed readouts are reset to zero so stale values are not shown.
                if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal()
                        || ((MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal()) && mRunningParam.isWarmUpPage)) {
                    txt_running_rpm.setText("0");
                    // E1000 and E1200 show a bare number in the speed field; other devices show a
                    // speed with a unit.
                    if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()
                            || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
                        txt_running_speed.setText(valueAndUnit("0 ", "", runParamUnitTextSize));
                    } else {
                        if (!isMetric){
                            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(0) + " ", unit_mpm, runParamUnitTextSize));
                        } else {
                            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(0) + " ", unit_kpm, runParamUnitTextSize));
                        }
                    }
                }
            }
        }
        Log.d("onCreate", "---------savedInstanceState------------4");
        // The main layout hidden in onPause becomes visible again on every resume that does not
        // return early.
        RelativeLayout main = findViewById(R.id.main);
        main.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the main layout while in the background, except when isDestroy was set on the way to
     * the summary screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        isEnterPause = true;
        if (!isDestroy) {
            RelativeLayout main = findViewById(R.id.main);
            main.setVisibility(View.GONE);
        }
    }

    /**
     * Does not call super, so the back key does not close the screen; it only stops the parameter
     * refresh timer.
     */
    @Override
    public void onBackPressed() {
        stopTimerToRefreshParam();
    }

    /**
     * Cancels the auto-hide timer so no MEG_HIDE_VIEW is handled after destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopHideViewTimer();
    }

    /**
     * Subclass hook called from onResume before resumeMethod, to redraw the run values.
     */
    public abstract void reSettingParamShow();

    /**
     * Central click dispatch for the views registered in setOnClickListener and initDevice. An id
     * without a case here does nothing in this class.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The two level buttons share one case. Opening a panel starts a 5 s auto-hide and
            // syncs its radio check with the current value, and the other panel is always closed.
            case R.id.btn_quick_level_1:
            case R.id.btn_quick_level_2:
                Support.buzzerRingOnce();
                if (quick_level_bottom_layout.getVisibility() == View.VISIBLE) {
                    stopHideViewTimer();
                    quick_level_bottom_layout.setVisibility(View.GONE);
                } else {
                    startHideViewTimer(5 * 1000, 1 * 1000);
                    quick_level_bottom_layout.setVisibility(View.VISIBLE);
                    resetLevelView();
                }
                quick_stride_bottom_layout.setVisibility(View.GONE);
                break;
            case R.id.btn_quick_stride_length:
                Support.buzzerRingOnce();
                if (quick_stride_bottom_layout.getVisibility() == View.VISIBLE) {
                    stopHideViewTimer();
                    quick_stride_bottom_layout.setVisibility(View.GONE);
                } else {
                    startHideViewTimer(5 * 1000, 1 * 1000);
                    quick_stride_bottom_layout.setVisibility(View.VISIBLE);
                    resetStrideView();
                }
                quick_level_bottom_layout.setVisibility(View.GONE);
                break;

            // Starts cool-down after a 1 s long beep. Refresh is restarted here, but
            // enterCoolDownPage stops it again before its delayed page switch.
            case R.id.btn_running_cool_down:
                Support.buzzerRingLong(1000);
                startTimerToRefreshParam();
                if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_VIRTUAL_SCENE.ordinal()) {
                    dealVideoPlayerStartPause();
                }
                enterCoolDownPage();
                break;
            case R.id.btn_running_fan:
                Support.buzzerRingOnce();
                setFanStatus();
                break;
            // Toggles the volume slider. When it opens, its position is set from the current audio
            // level scaled to the slider maximum.
            case R.id.btn_running_media_volume:
                Support.buzzerRingOnce();
                if (sb_running_volume_layout.getVisibility() == View.VISIBLE) {
                    sb_running_volume_layout.setVisibility(View.GONE);
                } else if (sb_running_volume_layout.getVisibility() == View.GONE) {
                    sb_running_volume_layout.setVisibility(View.VISIBLE);
                    sb_running_media_volume.setProgress(SelfAudioManager.getInstance(null).getCurrentPro(sb_running_media_volume.getMax()));
                }
                break;
            case R.id.btn_running_stop:
                Log.d(TAG, "===========btn_running_stop=======1======");
                Support.buzzerRingLong(1000);
                // doubleClick starts at -1 and is set to 0 on the first stop or pause-quit. Any
                // later tap on either returns at once, so the summary opens only once per
                // activity.
                if (doubleClick == 0) {
                    return;
                }
                doubleClick = 0;
                // Stops the run timers before handing off, so no refresh tick changes the totals
                // while they are being copied.
                stopTimerToPause();
                stopTimerToHrBeat();
                stopTimerToMaxProgramTimeEnd();
                stopTimerToRefreshParam();
                Log.d(TAG, "=======SkipToSumActivity 6=");
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, false);
                break;
            case R.id.txt_running_pause_continue:
                pauseContinue();
                break;
            case R.id.txt_running_pause_quit:
                if (doubleClick == 0) {
                    return;
                }
                Support.buzzerRingLong(1000);
                doubleClick = 0;
                stopTimerToPause();
                stopTimerToHrBeat();
                stopTimerToMaxProgramTimeEnd();
                stopTimerToRefreshParam();
                Log.d(TAG, "=======SkipToSumActivity 7=");
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, false);
                break;
            case R.id.txt_running_stop_start_skip:
                // The button's current text picks its role. Start begins the prepare countdown;
                // otherwise the cool-down and warm-up pages give it skip behaviour.
                if (txt_running_stop_start_skip.getText().toString().equals(mContext.getString(R.string.running_text_start))) {
                    txt_running_stop_start_skip.setText(R.string.running_text_stop);
                    txt_running_stop_start_skip.setVisibility(View.GONE);
                    btn_running_cool_down.setVisibility(View.VISIBLE);
                    btn_running_stop.setVisibility(View.VISIBLE);
                    img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar);
                    startTimerForPrepare(false);
                    return;
                }
                // On the cool-down page, skip is passed on to the click of the cool-down text
                // view.
                if (mRunningParam.isCoolDownPage) {
                    txt_running_cool_down.performClick();
                    return;
                }
                if (mRunningParam.isWarmUpPage) {
                    // While still in warm-up status the machine has not started, so the tap starts
                    // the countdown. Once the machine is moving, the tap ends warm-up through the
                    // subclass hook.
                    if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal()) {
                        Support.buzzerRingLong(500);
                        Log.d(TAG, "=======isWarmUpPage=====txt_running_stop_start_skip=====");
                        startTimerForPrepare(false);
                    } else {
                        Support.buzzerRingLong(1000);
                        Log.d(TAG, "=======isWarmUpPage==1===txt_running_stop_start_skip=====");
                        dealEndWarmUp();
                    }
                    return;
                }
                break;
            case R.id.view_lap:
                // Each chart view reacts only while it is the small one, so tapping the enlarged
                // view does nothing.
                if (!isViewChange) {
                    changeSize(view_lap, view_line_chart);
                }
                break;
            case R.id.view_line_chart:
                if (isViewChange) {
                    changeSize(view_lap, view_line_chart);
                }
                break;

            case R.id.img_pop_media_device_x:
                btn_running_media_device_layout.setVisibility(View.GONE);
                resetDevice();
                break;

            case R.id.btn_device_start:
                startRun();
                break;

            // CAB and HDMI go through the device pop-up selection. Subtracting 13 turns the
            // MediaItem ordinal into an index into medias, and startRun adds 13 back.
            case R.id.btn_media_cab:
                setSelectMedia(CTConstant.MediaItem.MEDIA_CAB.ordinal() - 13);
                break;
            case R.id.btn_media_hdmi:
                setSelectMedia(CTConstant.MediaItem.MEDIA_HDMI.ordinal() - 13);
                break;
            // Each app button stores its MediaItem ordinal in mediaType before launching, so the
            // back button and startThirdOfCover know which app is active.
            case R.id.btn_media_music:
                RunningDataManager.getInstance().mediaType = CTConstant.MediaItem.MEDIA_MUSIC.ordinal();
                enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
                break;
            case R.id.btn_media_video:
                RunningDataManager.getInstance().mediaType = CTConstant.MediaItem.MEDIA_VIDEO.ordinal();
                enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
                break;

            case R.id.btn_media_chrome:
                RunningDataManager.getInstance().mediaType = CTConstant.MediaItem.MEDIA_CHROME.ordinal();
                enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
                break;
            case R.id.btn_media_youtube:
                RunningDataManager.getInstance().mediaType = CTConstant.MediaItem.MEDIA_YOUTUBE.ordinal();
                enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
                break;
            case R.id.btn_media_netflix:
                RunningDataManager.getInstance().mediaType = CTConstant.MediaItem.MEDIA_NETFLIX.ordinal();
                enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
                break;
            case R.id.btn_media_hulu:
                RunningDataManager.getInstance().mediaType = CTConstant.MediaItem.MEDIA_HULU.ordinal();
                enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
                break;
            case R.id.btn_media_facebook:
                RunningDataManager.getInstance().mediaType = CTConstant.MediaItem.MEDIA_FACEBOOK.ordinal();
                enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
                break;
            case R.id.btn_media_disney_plus:
                RunningDataManager.getInstance().mediaType = CTConstant.MediaItem.MEDIA_TWITTER.ordinal();
                enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
                break;
            case R.id.btn_media_instagram:
                RunningDataManager.getInstance().mediaType = CTConstant.MediaItem.MEDIA_INSTAGRAM.ordinal();
                enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
                break;
            case R.id.btn_media_prime_video:
                RunningDataManager.getInstance().mediaType = CTConstant.MediaItem.MEDIA_PINTEREST.ordinal();
                enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
                break;
            case R.id.btn_media_spotity:
                RunningDataManager.getInstance().mediaType = CTConstant.MediaItem.MEDIA_SPOTIFY.ordinal();
                enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
                break;
            // Opens the device pop-up with Start hidden until an entry is selected.
            case R.id.btn_media_device:
                btn_running_media_device_layout.setVisibility(View.VISIBLE);
                btn_device_start.setVisibility(View.GONE);
                break;

            // Returns to the last media. It is blocked during a fitness-test pause, during the
            // prepare countdown and when no media has been chosen (mediaType -1). CAB skips the
            // connection probe and enters directly.
            case R.id.img_running_media_back:
                if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()
                        && MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal()) {
                    break;
                }
                if (mRunningParam.isPreparePage) return;
                if (RunningDataManager.getInstance().mediaType == -1) return;
                if (RunningDataManager.getInstance().mediaType == CTConstant.MediaItem.MEDIA_CAB.ordinal()) {
                    Log.d("csafe", " img_running_media_back " + CabCsafe.isRead);
                    media_select_no_cab_pop.setVisibility(View.GONE);
                    enterThirdPartyUsage2(CTConstant.MediaItem.MEDIA_CAB.ordinal());
                    resetDevice();
                } else {
                    enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
                }
                break;

            // The Wi-Fi and Bluetooth icons open the system settings through the same media path,
            // so the run also comes back through onResume.
            case R.id.img_running_bt:
                RunningDataManager.getInstance().mediaType = CTConstant.MediaItem.MEDIA_BLE.ordinal();
                enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
                break;
            case R.id.img_running_wifi:
                RunningDataManager.getInstance().mediaType = CTConstant.MediaItem.MEDIA_WIFI.ordinal();
                enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
                break;

        }
    }

    /**
     * Binds the four device entries. Their index order must match the MediaItem ordinals minus 13
     * used by setSelectMedia and startRun; both the image and the label of each entry are
     * registered for clicks.
     */
    private void initDevice() {
        medias[0] = findViewById(R.id.btn_media_cab);
        medias[1] = findViewById(R.id.btn_media_hdmi);
        medias[2] = findViewById(R.id.btn_media_music);
        medias[3] = findViewById(R.id.btn_media_video);
        names[0] = findViewById(R.id.txt_running_cab);
        names[1] = findViewById(R.id.txt_running_hdmi);
        names[2] = findViewById(R.id.txt_running_music);
        names[3] = findViewById(R.id.txt_running_video);

        for (int i = 0; i < names.length; i++) {
            medias[i].setOnClickListener(this);
            names[i].setOnClickListener(this);
        }
    }

    /**
     * Guard for the stop and pause-quit branches in onClick.
     */
    private int doubleClick = -1;
    private ImageView[] medias = new ImageView[4];
    private TextView[] names = new TextView[4];

    /**
     * Indices into medias of the previous and the current device selection, -1 when none.
     */
    private int oldSelect = -1;
    private int nowSelect = -1;

    /**
     * Radio-like toggle over medias. Example: select 0, then 1, giving oldSelect 0 and nowSelect
     * 1; entry 1 is selected and entry 0 cleared. Tapping 1 again finds it selected, clears it,
     * resets both indices to -1 and hides Start. oldSelect is then -1, so no other entry is
     * touched.
     */
    private void setSelectMedia(int index) {
        oldSelect = nowSelect;
        nowSelect = index;
        if (medias[index].isSelected()) {
            medias[nowSelect].setSelected(false);
            btn_device_start.setVisibility(View.GONE);
            oldSelect = -1;
            nowSelect = -1;
        } else {
            medias[nowSelect].setSelected(true);
            btn_device_start.setVisibility(View.VISIBLE);
        }
        if (oldSelect != -1) {
            medias[oldSelect].setSelected(false);
        }
    }

    /**
     * Start is shown only while an entry is selected (see setSelectMedia), so nowSelect is a valid
     * index here; adding 13 restores the MediaItem ordinal.
     */
    private void startRun() {
        RunningDataManager.getInstance().mediaType = nowSelect + 13;
        enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
        resetDevice();
    }

    /**
     * Clears the selection and hides Start. Called after a launch, when the pop-up is closed and
     * when the CAB probe times out.
     */
    private void resetDevice() {
        if (nowSelect != -1) {
            medias[nowSelect].setSelected(false);
        }
        oldSelect = -1;
        nowSelect = -1;
        btn_device_start.setVisibility(View.GONE);
    }

    /**
     * Pause-page actions left to subclasses; onClick sends the continue tap to pauseContinue.
     */
    protected abstract void pauseQuit();

    protected abstract void pauseContinue();

    /**
     * Synchronized, so concurrent callers run one after another. CAB goes through the asynchronous
     * connection probe in enterCab; every other item launches directly.
     */
    public synchronized void enterThirdPartyUsage(int mediaItem) {
        if (mediaItem == CTConstant.MediaItem.MEDIA_CAB.ordinal()) {
            enterCab();
        } else {
            enterThirdPartyUsage2(mediaItem);
        }
    }

    /**
     * Launch step shared by all media. It sets needResume and isMediaMode, which onResume reads,
     * stops the refresh timer and starts the app or settings page. It then passes the current
     * limits and RunningParam to the float window shown over the app.
     */
    private void enterThirdPartyUsage2(int mediaItem) {
        Support.buzzerRingOnce();
        needResume = true;
        stopTimerToRefreshParam();
        RunningDataManager.getInstance().isMediaMode = true;
        if(mediaItem == CTConstant.MediaItem.MEDIA_WIFI.ordinal()) {
            Support.doStartApplicationWithPackageName(this, "com.android.settings", "com.android.settings.wifi.WifiSettings");
        } else if (mediaItem == CTConstant.MediaItem.MEDIA_BLE.ordinal()) {
            Support.doStartApplicationWithPackageName(this, "com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
        } else if (mediaItem == CTConstant.MediaItem.MEDIA_FACEBOOK.ordinal()) {
            ShellCmdUtils.getInstance().execCommand("am start -n com.facebook.katana/.LoginActivity");
        }  else if (mediaItem == CTConstant.MediaItem.MEDIA_MUSIC.ordinal()) {
            Support.doStartApplicationWithPackageName(this, "com.android.music", "com.android.music.MusicBrowserActivity");
        } else {
            Log.d(TAG, " CTConstant.mediaENPkgName[item] " + CTConstant.mediaENPkgName[mediaItem]);
            Support.doStartApplicationWithPackageName(mContext, CTConstant.mediaENPkgName[mediaItem]);
        }

        btn_running_media_out_layout.setVisibility(View.GONE);
        btn_running_media_device_layout.setVisibility(View.GONE);
        // Virtual-scene mode never shows the media-in controls.
        if (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_VIRTUAL_SCENE.ordinal()) {
            img_running_media_in.setVisibility(View.VISIBLE);
            txt_running_media_in.setVisibility(View.VISIBLE);
        }
        FloatWindowManager.getInstance(mContext).setFloatWinSpeedAndIncline(maxSpeedSetting, maxInclineSetting);
        FloatWindowManager.getInstance(mContext).runningActivityStartMedia(mRunningParam);
    }

    /**
     * Returns null when mContext is unset. The view is inflated with no parent, so root layout
     * params are not applied and the caller must attach it.
     */
    public View inflateRunningView(int layoutID) {
        View workView = null;
        if (mContext != null) {
            workView = LayoutInflater.from(mContext).inflate(layoutID, null);
        }
        return workView;
    }

    /**
     * Looks each view up once; later methods use these fields without null checks. Also applies
     * the device layout: E1200 shows the second level button and the stride button instead of the
     * first level button.
     */
    private void initParamAndCtrl() {
        running_mode_layout = findViewById(R.id.running_mode_layout);

        running_top_layout = findViewById(R.id.running_top_layout);

        btn_running_media_volume = findViewById(R.id.btn_running_media_volume);
        btn_running_fan = findViewById(R.id.btn_running_fan);
        img_running_pulse = findViewById(R.id.img_running_pulse);
        img_running_wifi = findViewById(R.id.img_running_wifi);
        img_running_bt = findViewById(R.id.img_running_bt);
        txt_running_rpm = findViewById(R.id.txt_running_rpm);
        txt_running_speed = findViewById(R.id.txt_running_speed);
        txt_running_distance = findViewById(R.id.txt_running_distance);
        txt_running_time = findViewById(R.id.txt_running_time);
        txt_running_time_down = findViewById(R.id.txt_running_time_down);
        txt_running_pulse = findViewById(R.id.txt_running_pulse);
        txt_running_mets = findViewById(R.id.txt_running_mets);
        txt_running_calires = findViewById(R.id.txt_running_calires);
        txt_running_watt = findViewById(R.id.txt_running_watt);
        running_bottom_layout = findViewById(R.id.running_bottom_layout);
        img_running_bottom_param_bg = findViewById(R.id.img_running_bottom_param_bg);
        btn_running_incline_down = findViewById(R.id.btn_running_incline_down);
        btn_running_incline_up = findViewById(R.id.btn_running_incline_up);
        txt_running_incline = findViewById(R.id.txt_running_incline);
        txt_running_stop_start_skip = findViewById(R.id.txt_running_stop_start_skip);
        btn_running_cool_down = findViewById(R.id.btn_running_cool_down);
        btn_running_stop = findViewById(R.id.btn_running_stop);
        sb_running_volume_layout = findViewById(R.id.sb_running_volume_layout);
        sb_running_media_volume = findViewById(R.id.sb_running_media_volume);
        img_running_media_back = findViewById(R.id.img_running_media_back);
        img_running_media_in = findViewById(R.id.img_running_media_in);
        txt_running_media_in = findViewById(R.id.txt_running_media_in);
        btn_running_media_out_layout = findViewById(R.id.btn_running_media_out_layout);
        img_running_media_out = findViewById(R.id.img_running_media_out);
        txt_running_media_out = findViewById(R.id.txt_running_media_out);
        btn_running_media_device_layout = findViewById(R.id.btn_running_media_device_layout);
        media_select_no_cab_pop = findViewById(R.id.media_select_no_cab_pop);
        btn_media_chrome = findViewById(R.id.btn_media_chrome);
        btn_media_youtube = findViewById(R.id.btn_media_youtube);
        btn_media_netflix = findViewById(R.id.btn_media_netflix);
        btn_media_hulu = findViewById(R.id.btn_media_hulu);
        btn_media_facebook = findViewById(R.id.btn_media_facebook);
        btn_media_disney_plus = findViewById(R.id.btn_media_disney_plus);
        btn_media_instagram = findViewById(R.id.btn_media_instagram);
        btn_media_prime_video = findViewById(R.id.btn_media_prime_video);
        btn_media_spotity = findViewById(R.id.btn_media_spotity);
        btn_media_device = findViewById(R.id.btn_media_device);
        img_pop_media_device_x = findViewById(R.id.img_pop_media_device_x);
        btn_device_start = findViewById(R.id.btn_device_start);
        txt_running_stop_start_skip.setOnClickListener(this);
        running_pause_page = findViewById(R.id.running_pause_page);
        txt_running_pause_quit = findViewById(R.id.txt_running_pause_quit);
        txt_running_pause_continue = findViewById(R.id.txt_running_pause_continue);

        layout_running_countdown = findViewById(R.id.layout_running_countdown);
        txt_running_countdown = findViewById(R.id.txt_running_countdown);
        txt_running_force_finish = findViewById(R.id.txt_running_force_finish);

        running_warm_up_page = findViewById(R.id.running_warm_up_page);
        txt_running_warm_up = findViewById(R.id.txt_running_warm_up);
        running_cool_down_page = findViewById(R.id.running_cool_down_page);
        txt_running_cool_down = findViewById(R.id.txt_running_cool_down);
        running_tip_page = findViewById(R.id.running_tip_page);
        txt_running_tip = findViewById(R.id.txt_running_tip);
        rl_ecg_null = findViewById(R.id.rl_ecg_null);
        rl_saved = findViewById(R.id.rl_saved);
        txt_saved_val = findViewById(R.id.txt_saved_val);
        txt_tip = findViewById(R.id.txt_tip);
        btn_running_incline_down.setTag(CLICK_TAG);
        btn_running_incline_up.setTag(CLICK_TAG);

        //设置WiFi BT
        WifiBTStateManager.setBTWifiStatus(img_running_wifi, img_running_bt, this);


        quick_level_bottom_layout = findViewById(R.id.quick_level_bottom_layout);
        btn_quick_key_level_03 = findViewById(R.id.btn_quick_key_level_03);
        btn_quick_key_level_06 = findViewById(R.id.btn_quick_key_level_06);
        btn_quick_key_level_09 = findViewById(R.id.btn_quick_key_level_09);
        btn_quick_key_level_12 = findViewById(R.id.btn_quick_key_level_12);
        btn_quick_key_level_15 = findViewById(R.id.btn_quick_key_level_15);
        btn_quick_key_level_20 = findViewById(R.id.btn_quick_key_level_20);
        // Each radio group is synced from MachineManager before its listener is attached; the sync
        // helpers return early while their panel is hidden.
        resetLevelView();
        rg_quick_level = findViewById(R.id.rg_quick_level);
        rg_quick_level.setOnCheckedChangeListener(levelListener);
        quick_stride_bottom_layout = findViewById(R.id.quick_stride_bottom_layout);
        btn_quick_key_stride_19 = findViewById(R.id.btn_quick_key_stride_19);
        btn_quick_key_stride_20 = findViewById(R.id.btn_quick_key_stride_20);
        btn_quick_key_stride_21 = findViewById(R.id.btn_quick_key_stride_21);
        btn_quick_key_stride_22 = findViewById(R.id.btn_quick_key_stride_22);
        btn_quick_key_stride_23 = findViewById(R.id.btn_quick_key_stride_23);
        btn_quick_key_stride_24 = findViewById(R.id.btn_quick_key_stride_24);
        btn_quick_key_stride_25 = findViewById(R.id.btn_quick_key_stride_25);
        resetStrideView();
        // For a logged-in E1200 user, loads the stored stride and sends it to the machine before
        // the stride group gets its listener.
        initMyStirdeOfLogin();
        rg_quick_stride = findViewById(R.id.rg_quick_stride);
        rg_quick_stride.setOnCheckedChangeListener(striderListener);

        btn_quick_level_1 = findViewById(R.id.btn_quick_level_1);
        btn_quick_level_2 = findViewById(R.id.btn_quick_level_2);
        btn_quick_stride_length = findViewById(R.id.btn_quick_stride_length);
        if(MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            btn_quick_level_1.setVisibility(View.GONE);
            btn_quick_level_2.setVisibility(View.VISIBLE);
            btn_quick_stride_length.setVisibility(View.VISIBLE);
        }
        txt_running_status = findViewById(R.id.txt_running_status);
        txt_running_rpm_title = findViewById(R.id.txt_running_rpm_title);
        txt_running_speed_title = findViewById(R.id.txt_running_speed_title);
        // E1000 and E1200 retitle the rpm and speed fields, matching the different readouts that
        // refreshPaceTimeString and coolDownPageRefreshParam write for them.
        if(MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()
                || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm_title.setText(R.string.summary_page2_text_0);
            txt_running_speed_title.setText(R.string.summary_page1_text_9);
        }
        txt_running_end_status = findViewById(R.id.txt_running_end_status);

        img_running_media_in_pause = findViewById(R.id.img_running_media_in_pause);
        txt_running_media_in_pause = findViewById(R.id.txt_running_media_in_pause);
    }

    /**
     * Read from StorageParam in onCreate and checked in checkStepsState.
     */
    private boolean unmannedMode;
    private void setOnClickListener() {

        btn_running_fan.setOnClickListener(this);

        btn_running_media_volume.setOnClickListener(this);
        // Every slider move sets the volume at once, scaled by the slider maximum; starting and
        // stopping a drag need no action.
        sb_running_media_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SelfAudioManager.getInstance(null).setAudioVolume(progress, seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        btn_running_fan.setOnClickListener(this);
        txt_running_incline.addTextChangedListener(mInclineTextWatcher);
        // The Wi-Fi and Bluetooth icons stay unclickable in virtual-scene mode.
        if (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_VIRTUAL_SCENE.ordinal()) {
            img_running_wifi.setOnClickListener(this);
            img_running_bt.setOnClickListener(this);
        }

        btn_running_incline_down.setOnClickListener(this);
        btn_running_incline_up.setOnClickListener(this);
        txt_running_stop_start_skip.setOnClickListener(this);
        btn_running_cool_down.setOnClickListener(this);
        btn_running_stop.setOnClickListener(this);
        txt_running_pause_quit.setOnClickListener(this);
        txt_running_pause_continue.setOnClickListener(this);
        img_running_media_back.setOnClickListener(this);
        img_running_media_in.setOnClickListener(this);
        txt_running_media_in.setOnClickListener(this);
        img_running_media_out.setOnClickListener(this);
        txt_running_media_out.setOnClickListener(this);
        btn_media_chrome.setOnClickListener(this);
        btn_media_youtube.setOnClickListener(this);
        btn_media_netflix.setOnClickListener(this);
        btn_media_hulu.setOnClickListener(this);
        btn_media_facebook.setOnClickListener(this);
        btn_media_disney_plus.setOnClickListener(this);
        btn_media_instagram.setOnClickListener(this);
        btn_media_prime_video.setOnClickListener(this);
        btn_media_spotity.setOnClickListener(this);
        btn_media_device.setOnClickListener(this);
        img_pop_media_device_x.setOnClickListener(this);
        btn_device_start.setOnClickListener(this);
        // Returning true consumes a long press on the media and device buttons, so a long press
        // never also fires a click.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        };
        btn_media_chrome.setOnLongClickListener(longClickListener);
        btn_media_youtube.setOnLongClickListener(longClickListener);
        btn_media_netflix.setOnLongClickListener(longClickListener);
        btn_media_hulu.setOnLongClickListener(longClickListener);
        btn_media_facebook.setOnLongClickListener(longClickListener);
        btn_media_disney_plus.setOnLongClickListener(longClickListener);
        btn_media_instagram.setOnLongClickListener(longClickListener);
        btn_media_prime_video.setOnLongClickListener(longClickListener);
        btn_media_spotity.setOnLongClickListener(longClickListener);
        btn_media_device.setOnLongClickListener(longClickListener);
        img_pop_media_device_x.setOnLongClickListener(longClickListener);
        btn_device_start.setOnLongClickListener(longClickListener);
        txt_running_cool_down.setOnClickListener(this);
        txt_running_warm_up.setOnClickListener(this);

        txt_running_force_finish.setOnClickListener(this);
        btn_quick_key_level_03.setOnClickListener(this);
        btn_quick_key_level_06.setOnClickListener(this);
        btn_quick_key_level_09.setOnClickListener(this);
        btn_quick_key_level_12.setOnClickListener(this);
        btn_quick_key_level_15.setOnClickListener(this);
        btn_quick_key_level_20.setOnClickListener(this);
        btn_quick_key_stride_19.setOnClickListener(this);
        btn_quick_key_stride_20.setOnClickListener(this);
        btn_quick_key_stride_21.setOnClickListener(this);
        btn_quick_key_stride_22.setOnClickListener(this);
        btn_quick_key_stride_23.setOnClickListener(this);
        btn_quick_key_stride_24.setOnClickListener(this);
        btn_quick_key_stride_25.setOnClickListener(this);

        btn_quick_level_1.setOnClickListener(this);
        btn_quick_level_2.setOnClickListener(this);
        btn_quick_stride_length.setOnClickListener(this);
        img_running_media_in_pause.setOnClickListener(this);
        txt_running_media_in_pause.setOnClickListener(this);
    }

    /**
     * Applies a preset level as an absolute value (mode 0) and restarts the 5 s auto-hide, so the
     * panel stays open while the user keeps choosing. The 20 preset is capped by the incline
     * maximum: with a maximum of 16 it sets 16.
     */
    RadioGroup.OnCheckedChangeListener levelListener = new RadioGroup.OnCheckedChangeListener(){

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Support.buzzerRingOnce();
            startHideViewTimer(5 * 1000, 1 * 1000);
            switch (checkedId) {
                case R.id.btn_quick_key_level_03:
                    setInclineValue(0, 3, RunningDataManager.getInstance().isChangeCurLevel());
                    break;
                case R.id.btn_quick_key_level_06:
                    setInclineValue(0, 6, RunningDataManager.getInstance().isChangeCurLevel());
                    break;
                case R.id.btn_quick_key_level_09:
                    setInclineValue(0, 9, RunningDataManager.getInstance().isChangeCurLevel());
                    break;
                case R.id.btn_quick_key_level_12:
                    setInclineValue(0, 12, RunningDataManager.getInstance().isChangeCurLevel());
                    break;
                case R.id.btn_quick_key_level_15:
                    setInclineValue(0, 15, RunningDataManager.getInstance().isChangeCurLevel());
                    break;
                case R.id.btn_quick_key_level_20:
                    setInclineValue(0, Math.min(20, maxInclineSetting), RunningDataManager.getInstance().isChangeCurLevel());
                    break;
            }
        }
    };


    /**
     * Stores the chosen stride in MachineManager and sends its position 1..7 (19 gives 1, 25 gives
     * 7) through SerialUtils.setInclineCount. It also restarts the auto-hide.
     */
    RadioGroup.OnCheckedChangeListener striderListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Support.buzzerRingOnce();
            startHideViewTimer(5 * 1000, 1 * 1000);
            switch (checkedId) {
                case R.id.btn_quick_key_stride_19:
                    MachineManager.getInstance().curStride = 19;
                    Support.buzzerRingOnce();
                    SerialUtils.getInstance().setInclineCount(1);
                    break;
                case R.id.btn_quick_key_stride_20:
                    MachineManager.getInstance().curStride = 20;
                    Support.buzzerRingOnce();
                    SerialUtils.getInstance().setInclineCount(2);
                    break;
                case R.id.btn_quick_key_stride_21:
                    MachineManager.getInstance().curStride = 21;
                    Support.buzzerRingOnce();
                    SerialUtils.getInstance().setInclineCount(3);
                    break;
                case R.id.btn_quick_key_stride_22:
                    MachineManager.getInstance().curStride = 22;
                    Support.buzzerRingOnce();
                    SerialUtils.getInstance().setInclineCount(4);
                    break;
                case R.id.btn_quick_key_stride_23:
                    MachineManager.getInstance().curStride = 23;
                    Support.buzzerRingOnce();
                    SerialUtils.getInstance().setInclineCount(5);
                    break;
                case R.id.btn_quick_key_stride_24:
                    MachineManager.getInstance().curStride = 24;
                    Support.buzzerRingOnce();
                    SerialUtils.getInstance().setInclineCount(6);
                    break;
                case R.id.btn_quick_key_stride_25:
                    MachineManager.getInstance().curStride = 25;
                    Support.buzzerRingOnce();
                    SerialUtils.getInstance().setInclineCount(7);
                    break;
            }
        }
    };

    /**
     * Re-enables controls after prepare or pause. The incline buttons go through
     * checkInclineClickEnable so the limits are respected, and incline and stride stay off while a
     * level error is active. Quick level stays off in constant-power mode, in a fitness test on
     * U1000 or R1000 and under auto control.
     */
    public void enableOnclickEvent() {
        btn_running_media_volume.setEnabled(true);
        img_running_media_in.setEnabled(true);
        txt_running_media_in.setEnabled(true);
        img_running_media_out.setEnabled(true);
        txt_running_media_out.setEnabled(true);

        txt_running_stop_start_skip.setEnabled(true);
        btn_running_cool_down.setEnabled(true);
        btn_running_stop.setEnabled(true);
        if (!ErrorProcManager.getInstance().isLevelError()){
            checkInclineClickEnable();
        }
        btn_running_fan.setEnabled(true);
        if (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal()
                && !(RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()
                 && (MachineManager.getInstance().deviceType == CTConstant.Device.U1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.R1000.ordinal())) &&
                !mRunningParam.isEnterAutoCtrl ) {
            btn_quick_level_1.setEnabled(true);
            btn_quick_level_2.setEnabled(true);
        }

        if(!ErrorProcManager.getInstance().isLevelError()) {
            btn_quick_stride_length.setEnabled(true);
        }
    }

    /**
     * Locks controls for the countdown, pause and cool-down setup. The media-in and media-out
     * images are disabled only on the prepare page, so a paused user can still leave for media;
     * their labels are always disabled.
     */
    public void disableOnclickEvent() {
        sb_running_volume_layout.setVisibility(View.GONE);
        if (mRunningParam.isPreparePage) {
            img_running_media_in.setEnabled(false);
        }
        txt_running_media_in.setEnabled(false);
        if (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_VIRTUAL_SCENE.ordinal()) {
            img_running_media_in.setVisibility( View.VISIBLE);
            txt_running_media_in.setVisibility(View.VISIBLE);
        } else {
            img_running_media_in.setVisibility(View.GONE);
            txt_running_media_in.setVisibility(View.GONE);
        }
        if (mRunningParam.isPreparePage) {
            img_running_media_out.setEnabled(false);
        }
        txt_running_media_out.setEnabled(false);
        btn_running_media_out_layout.setVisibility(View.GONE);
        btn_running_media_device_layout.setVisibility(View.GONE);
        txt_running_stop_start_skip.setEnabled(false);
        btn_running_cool_down.setEnabled(false);
        btn_running_stop.setEnabled(false);
        btn_running_incline_up.setEnabled(false);
        btn_running_incline_down.setEnabled(false);
        btn_quick_level_1.setEnabled(false);
        btn_quick_level_2.setEnabled(false);
        btn_quick_stride_length.setEnabled(false);
    }

    /**
     * Rebuilds the controls from MachineManager.sysRunStatus after onResume. Idle and warm-up show
     * Start. Moving restarts refresh and enables the controls. Pause reopens the pause page, and
     * cool-down resumes either the cool-down page or the force-finish page.
     */
    public void resumeMethod() {
        if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal()) {
            // Idle with the cool-down hint already shown means the run has ended, so nothing is
            // redrawn.
            if (txt_running_end_status.getText().toString().equals(getString(R.string.running_text_hint_16))) return;

            setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
            disableOnclickEvent();
            txt_running_stop_start_skip.setText(R.string.running_text_start);
            txt_running_stop_start_skip.setEnabled(true);
            txt_running_stop_start_skip.setVisibility(View.VISIBLE);
            img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar_media_start);
            btn_running_cool_down.setVisibility(View.GONE);
            btn_running_stop.setVisibility(View.GONE);

            img_running_media_in.setEnabled(true);
            txt_running_media_in.setEnabled(true);
            img_running_media_out.setEnabled(true);
            txt_running_media_out.setEnabled(true);
        } else if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal()) {
            closePausePage();
            // Moving during the warm-up page: the button becomes Skip and the quick keys stay
            // hidden until warm-up ends.
            if (mRunningParam.isWarmUpPage) {
                txt_running_stop_start_skip.setText(R.string.running_text_skip);
                txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.warmUpTime * 1000));
                txt_running_stop_start_skip.setEnabled(true);
                img_running_media_back.setEnabled(true);
                txt_running_stop_start_skip.setVisibility(View.VISIBLE);
                img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar_cool_warm);
                btn_running_cool_down.setVisibility(View.GONE);
                btn_running_stop.setVisibility(View.GONE);
                txt_running_status.setVisibility(View.VISIBLE);
                txt_running_status.setText(R.string.running_text_hint_9);
                btn_quick_level_1.setVisibility(View.GONE);
                btn_quick_level_2.setVisibility(View.GONE);
                btn_quick_stride_length.setVisibility(View.GONE);
            } else {
                txt_running_status.setVisibility(View.GONE);
                if(MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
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
            }
            Log.d(TAG, "=================sysRunStatus=======STA_MOT======");
            startTimerToRefreshParam();
            // Virtual scene redraws with draw type 0; other modes pass the chart's current type.
            if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_VIRTUAL_SCENE.ordinal()) {
                setRunProgSpeedSlope(mRunningParam.runStageNum, 0);
            } else {
                setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
            }

            enableOnclickEvent();
        } else if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal()) {
            txt_running_stop_start_skip.setText(R.string.running_text_stop);
            if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_VIRTUAL_SCENE.ordinal()) {
                setRunProgSpeedSlope(mRunningParam.runStageNum, 0);
            } else {
                setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
            }
            enterPausePage();
        } else if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_COOL_DOWN.ordinal()) {
            // A fitness test in cool-down status without the cool-down page enters that page by
            // simulating a tap on the cool-down button.
            if(RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal() && !mRunningParam.isCoolDownPage) {
                btn_running_cool_down.performClick();
                return;
            }
            // If the program time limit has been reached (isRunEnd 1) and its page is not yet
            // shown, the force-finish page opens instead of the cool-down page.
            if(mRunningParam.isOpenProgramMaxTime && mRunningParam.isRunEnd == 1 && !mRunningParam.isMaxProgramTimePage) {
                mRunningParam.isPausePage = false;
                Support.MusicPause(mContext);
                enterForceFinishPage();
            } else {
                if (mRunningParam.isCoolDownPage) {
                    resumeCoolDownPage();
                }
                mRunningParam.isPausePage = false;
                if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_VIRTUAL_SCENE.ordinal()) {
                    setRunProgSpeedSlope(mRunningParam.runStageNum, 0);
                } else {
                    setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
                }
            }
            txt_running_status.setVisibility(View.VISIBLE);
            txt_running_status.setText(R.string.running_text_hint_16);
        } else if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal()) {
            txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.warmUpTime * 1000));
            setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
            disableOnclickEvent();
            txt_running_stop_start_skip.setText(R.string.running_text_start);
            txt_running_stop_start_skip.setEnabled(true);
            img_running_media_back.setEnabled(true);
            txt_running_stop_start_skip.setVisibility(View.VISIBLE);
            img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar_media_start);
            btn_running_cool_down.setVisibility(View.GONE);
            btn_running_stop.setVisibility(View.GONE);
        }
    }

    /**
     * Counts calls; the icons refresh when the count is 11 on entry. Starting from zero, the first
     * refresh happens on the 12th call and then once every 11 calls.
     */
    private int wifiBtStatusCount = 0;
    public void checkWiFiBleState() {
        if (wifiBtStatusCount == 11) {
            wifiBtStatusCount = 0;
            WifiBTStateManager.setBTWifiStatus(img_running_wifi, img_running_bt, this);
        }
        wifiBtStatusCount++;
    }

    /**
     * Measures the steps since the last call from a counter that wraps after 65535. Example:
     * baseline 65530 and reading 4 give (65535 - 65530) + 4 + 1 = 10.
     */
    public boolean checkStepsState() {
        int diffSteps = 0;
        if (MachineManager.getInstance().ecgSteps < mRunningParam.mBeginRunSteps) {
            diffSteps = (65535 - (int)mRunningParam.mBeginRunSteps) + MachineManager.getInstance().ecgSteps + 1;
        } else {
            diffSteps = MachineManager.getInstance().ecgSteps - (int)mRunningParam.mBeginRunSteps;
        }
        // The current reading becomes the baseline for the next call.
        mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;

        if (!unmannedMode) {
            return true;
        }
        return true;
    }

    /**
     * Counter of consecutive calls for isAccMin; checkStartNoRpm resets it.
     */
    public int oneMinCount = 0;
    /**
     * Writes the speed field from the machine's current rpm, not from the curSpeed argument. E1000
     * and E1200 show the step count instead.
     */
    public void refreshPaceTimeString(float curSpeed, float curIncline) {
        FormulaUtil.getPaceTimeString(curSpeed, isMetric);

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()
        || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        } else {
            if (!isMetric){
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        }
    }

    /**
     * Quits to idle after 300 consecutive calls with zero rpm while pedalling has not started
     * (startInRpm false). Any call with rpm, or after startInRpm is set, resets the count.
     */
    public void checkStartNoRpm(){
        if (MachineManager.getInstance().curRpm == 0 && !mRunningParam.startInRpm) {
            if (isAccMin(5 * 60)) {
                releaseQuitProc(0);
            }
        } else {
            oneMinCount = 0;
        }
    }

    /**
     * Increments before comparing, so it returns true exactly on the count-th call. Later calls
     * return false again unless the counter is reset.
     */
    public boolean isAccMin(int count){
        oneMinCount++;
        if (oneMinCount == count) return true;
        return false;
    }

    /**
     * Cycles off, low, middle, high, then off again. The current step is read back from the
     * button's drawable by comparing ConstantState objects, so the image is the only fan state
     * kept on screen. An image outside these four leaves both the image and fanStatus unchanged.
     */
    public void setFanStatus() {
        int fanStatus = MachineManager.getInstance().fanStatus;
        if (btn_running_fan.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.img_fan_0_1).getConstantState())) {
            btn_running_fan.setImageResource(R.drawable.img_fan_1_1);
            MachineManager.getInstance().fanStatus = SerialCommand.FANSTATUS.TURN_ON_LOWEST_SPEED.ordinal();
        } else if (btn_running_fan.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.img_fan_1_1).getConstantState())) {
            btn_running_fan.setImageResource(R.drawable.img_fan_2_1);
            MachineManager.getInstance().fanStatus = SerialCommand.FANSTATUS.TURN_ON_MIDDLE_SPEED.ordinal();
        } else if  (btn_running_fan.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.img_fan_2_1).getConstantState())) {
            btn_running_fan.setImageResource(R.drawable.img_fan_3_1);
            MachineManager.getInstance().fanStatus = SerialCommand.FANSTATUS.TURN_ON_HIGHEST_SPEED.ordinal();
        } else if (btn_running_fan.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.img_fan_3_1).getConstantState())) {
            btn_running_fan.setImageResource(R.drawable.img_fan_0_1);
            MachineManager.getInstance().fanStatus = SerialCommand.FANSTATUS.TURN_OFF.ordinal();
        }
    }

    /**
     * Alternates the two pulse images on each call while a heart rate is read, and rests on the
     * first image when ecgValue is 0 or less.
     */
    public void changePulse() {
        if (MachineManager.getInstance().ecgValue > 0) {
            if (img_running_pulse.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.img_pulse_1).getConstantState())) {
                img_running_pulse.setImageResource(R.drawable.img_pulse_2);
            } else {
                img_running_pulse.setImageResource(R.drawable.img_pulse_1);
            }
        } else {
            img_running_pulse.setImageResource(R.drawable.img_pulse_1);
        }
    }

    /**
     * Under a level error the stride button is disabled and shown with the error image; the
     * incline text is left as it is.
     */
    public void setInclineError() {
        btn_quick_stride_length.setEnabled(false);
        btn_quick_stride_length.setImageResource(R.drawable.btn_quick_stride_length_e3);
    }

    /**
     * Mode 1 adds 1 and mode -1 subtracts 1 within the limits; mode 0 sets sliderPoint as given.
     * Warm-up and cool-down change only their own incline. Otherwise the current stage changes,
     * and unless isChangeCurPoint is set, every later stage of the 30 changes too.
     */
    public synchronized void setInclineValue(int isAddOrSubtract, float sliderPoint, boolean isChangeCurPoint) {
        // runStageNum -1 means no stage yet, so nothing changes.
        if (mRunningParam.runStageNum == -1) {
            return;
        }
        float curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        if (mRunningParam.isWarmUpPage) {
            curIncline = mRunningParam.warmUpIncline;
        } else if (mRunningParam.isCoolDownPage) {
            curIncline = mRunningParam.coolDownIncline;
        }

        // A step is skipped at a limit. Example: incline 15 with a maximum of 15 stays at 15 for
        // mode 1.
        if (isAddOrSubtract == 1) {  //加
            if (curIncline < maxInclineSetting) {
                curIncline += 1;
            }
        } else if (isAddOrSubtract == -1) { //减
            if (curIncline > minInclineSetting) {
                curIncline -= 1;
            }
        } else if (isAddOrSubtract == 0){
            curIncline = sliderPoint;
        }

        if (mRunningParam.isWarmUpPage) {
            mRunningParam.warmUpIncline = curIncline;
            MachineManager.getInstance().curIncline = mRunningParam.warmUpIncline;
            mRunningParam.isChangeIncline = 0;
            if (ErrorProcManager.getInstance().isLevelError()) {
                setInclineError();
            } else {
                txt_running_incline.setText(valueAndUnit("" + (int) mRunningParam.warmUpIncline, unit_percentage, ctrlUnitTextSize));
            }
        } else if (mRunningParam.isCoolDownPage) {
            mRunningParam.coolDownIncline = curIncline;
            MachineManager.getInstance().curIncline = mRunningParam.coolDownIncline;
            Log.d(TAG, "===============MachineManager.getInstance().curIncline===========" + MachineManager.getInstance().curIncline);
            mRunningParam.isChangeIncline = 0;
            if (ErrorProcManager.getInstance().isLevelError()) {
                setInclineError();
            } else {
                txt_running_incline.setText(valueAndUnit("" + (int) mRunningParam.coolDownIncline, unit_percentage, ctrlUnitTextSize));
            }
        } else {
            mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum] = curIncline;
            // isChangeIncline 1 marks a single-stage edit; loadLoginHistoryArray reads it when a
            // round ends.
            mRunningParam.isChangeIncline = 1;
            if (!isChangeCurPoint) {
                mRunningParam.isChangeIncline = 0;
                // Example: stage 5 set to 7 with isChangeCurPoint false makes stages 5..29 all 7
                // and leaves isChangeIncline at 0.
                for (int stageNum = mRunningParam.runStageNum; stageNum < 30; stageNum++) {
                    mRunningParam.mInclineItemValueArray[stageNum] = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
                }
            }
            setRunProgSpeedSlope(mRunningParam.runStageNum, 1);
        }
        // curLevel is the integer part of curIncline, which setRunProgSpeedSlope has already set
        // in the stage branch.
        MachineManager.getInstance().curLevel = (int)MachineManager.getInstance().curIncline;

        // Posted with runOnUiThread so the radio group is touched only on the UI thread, whichever
        // thread called this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetLevelView();
            }
        });
    }

    /**
     * Speeds are stored as kilometre values with one decimal. In imperial mode a step is 0.1 mile:
     * the value is converted to miles, stepped, capped at maxSpeedSetting (a mile value) and
     * converted back. In metric mode a step is 0.1 and is skipped if it would pass the maximum;
     * with a maximum of 10.0, 9.9 becomes 10.0 and 10.0 stays.
     */
    public synchronized void setSpeedValue(int isAddOrSubtract, float sliderPoint, boolean isChangeCurPoint) {
        if (mRunningParam.runStageNum == -1) {
            return;
        }
        float curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];

        //处于预热页 && 不是心率模式
        if ((mRunningParam.isWarmUpPage)
                && (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_HRCS_TARGET.ordinal()
                                && RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_HRCS_INTERVAL.ordinal()
                                && RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_HRCS_FAT_BURN.ordinal()
                                && RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_HRCS_CARDIO.ordinal())){
            curSpeed = mRunningParam.warmUpSpeed;
        } else if (mRunningParam.isCoolDownPage) {
            curSpeed = mRunningParam.coolDownSpeed;
        }

        if (isAddOrSubtract == 1) {  //加
            if (!isMetric) {
                curSpeed = UnitUtil.getKmToMileByFloat1(curSpeed);
                if (UnitUtil.addFloat(curSpeed, 0.1f) > maxSpeedSetting) {
                    curSpeed = UnitUtil.getMileToKm(maxSpeedSetting);
                } else {
                    curSpeed = UnitUtil.getMileToKm(curSpeed + 0.1f);
                }
            } else {
                if (UnitUtil.addFloat(0.1F, curSpeed) <= maxSpeedSetting) {
                    curSpeed += 0.1F;
                }
            }
        } else if (isAddOrSubtract == -1) { //减
            //判断是否最低速度
            if (curSpeed - minSpeedSetting > 0.05F) {
                if (!isMetric) {
                    curSpeed = UnitUtil.getKmToMileByFloat1(curSpeed);
                    curSpeed = UnitUtil.getMileToKm(curSpeed - 0.1F);
                } else {
                    curSpeed -= 0.1F;
                }
            }
        } else if (isAddOrSubtract == 0) {
            curSpeed = sliderPoint;
        }
        if ((mRunningParam.isWarmUpPage)
                && (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_HRCS_TARGET.ordinal()
                                && RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_HRCS_INTERVAL.ordinal()
                                && RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_HRCS_FAT_BURN.ordinal()
                                && RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_HRCS_CARDIO.ordinal())){
            mRunningParam.warmUpSpeed = UnitUtil.getFloatBy1f(curSpeed);
            MachineManager.getInstance().curSpeed = mRunningParam.warmUpSpeed;
            mRunningParam.isChangeSpeed = 0;
        } else if (mRunningParam.isCoolDownPage) {
            mRunningParam.coolDownSpeed = UnitUtil.getFloatBy1f(curSpeed);
            MachineManager.getInstance().curSpeed = mRunningParam.coolDownSpeed;
            mRunningParam.isChangeSpeed = 0;
        } else {
            // Stage values are rounded to one decimal through getFloatBy1f; unless
            // isChangeCurPoint is set, the value is copied to every later stage as in
            // setInclineValue.
            mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum] = UnitUtil.getFloatBy1f(curSpeed);
            mRunningParam.isChangeSpeed = 1;
            if (!isChangeCurPoint) {
                mRunningParam.isChangeSpeed = 0;
                for (int stageNum = mRunningParam.runStageNum; stageNum < 30; stageNum++) {
                    mRunningParam.mSpeedItemValueArray[stageNum] = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];
                }
            }
            setRunProgSpeedSlope(mRunningParam.runStageNum, 0);
        }
    }

    /**
     * Quick incline key. It is ignored when quick keys are off or both incline buttons are
     * disabled. A key value above maxInclineSetting is replaced by the maximum with a double beep,
     * while a valid value gets one beep; the value is applied as an absolute setting.
     */
    public synchronized void quickKeyEventForIncline(int keyIndex, boolean isChangeCurPoint) {
        if (!MachineManager.getInstance().isOpenQuickKey) return;
        if (!btn_running_incline_up.isEnabled() && !btn_running_incline_down.isEnabled()) {
            return;
        }

        showInclineProfile();
        float curIncline = maxInclineSetting;
        if (SerialCommand.getKeyValue(keyIndex) <= maxInclineSetting) {
            curIncline = SerialCommand.getKeyValue(keyIndex);
            Support.buzzerRingOnce();
        } else {
            Support.buzzerRingMoreTime(50, 2);
        }
        setInclineValue(0, curIncline, isChangeCurPoint);
    }

    /**
     * 开始预跑
     * @param  isContinueRun  true 暂停 继续跑
     */
    public void startTimerForPrepare(boolean isContinueRun) {
        // countDown starts at 2 for the prepare timer's ticks. Status STA_PREPAR is set before the
        // timer starts with no delay and a 1 s period.
        mRunningParam.isPreparePage = true;
        mRunningParam.countDown = 2;
        layout_running_countdown.setVisibility(View.VISIBLE);
        txt_running_countdown.setVisibility(View.VISIBLE);
        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PREPAR.ordinal();

        mPreparePageTimer.closeTimer();
        // isContinueRun tells the timer whether this countdown resumes a paused run.
        mPreparePageTimer.setIsContinue(isContinueRun);
        mPreparePageTimer.startTimer(0, PREPARE_PAGE_TIMER_DELAY, this);
        disableOnclickEvent();
    }

    /**
     * 结束预跑
     */
    public void stopTimerForPrepare() {
        // Ends the countdown and re-enables the controls. enterForceFinishPage calls
        // disableOnclickEvent after this to undo that re-enable.
        mPreparePageTimer.closeTimer();
        mRunningParam.isPreparePage = false;
        enableOnclickEvent();
    }

    public void startTimerToRefreshParam() {
        // Turns step counting on, restarts the 1 s refresh after a 1 s delay and also restarts the
        // heart-beat timer, so the two always start together.
        MachineManager.getInstance().startCountSteps = true;
        mRunParamRefreshTimer.closeTimer();
        mRunningParam.isRefreshPage = true;
        mRunParamRefreshTimer.startParamRefreshTimer(RUN_VALUE_GET_TIME, RUN_VALUE_GET_TIME, this);
        startTimerToHrBeat();
    }

    public void stopTimerToRefreshParam() {
        // Does not stop the heart-beat timer; callers that need it stopped call stopTimerToHrBeat
        // themselves.
        MachineManager.getInstance().startCountSteps = false;
        mRunParamRefreshTimer.closeTimer();
        mRunningParam.isRefreshPage = false;
    }

    /**
     * 开启获取心跳的定时器
     */
    public void startTimerToHrBeat() {
        mHrBeatTimer.closeTimer();
        mHrBeatTimer.startParamHrBeat(0, RUN_HEART_RATE, this);
    }

    /**
     * 停止获取心跳的定时器
     */
    public void stopTimerToHrBeat() {
        mHrBeatTimer.closeTimer();
    }


    public void starTimerToPause() {
        // Marks the pause page and arms the ten-minute pause timeout.
        mRunningParam.isPausePage = true;
        mPausePageTimer.closeTimer();
        mPausePageTimer.startTimer(PAUSE_PAGE_TIMER_DELAY, this);
    }

    public void stopTimerToPause() {
        mPausePageTimer.closeTimer();
        mRunningParam.isPausePage = false;
    }

    public void startTimerToMaxProgramTimeEnd() {
        // Arms the 5 s force-finish timer; isMaxProgramTimePage is set by enterForceFinishPage,
        // not here.
        mMaxProgramTimePageTimer.closeTimer();
        mMaxProgramTimePageTimer.startTimer(MAX_PROGRAM_TIME_DELAY, this);
    }

    public void stopTimerToMaxProgramTimeEnd() {
        mMaxProgramTimePageTimer.closeTimer();
        mRunningParam.isMaxProgramTimePage = false;
    }

    /**
     * 开始获取测试结果
     */
    public void startTimerForTestResult(long delay) {
        testResultTimer.closeTimer();
        testResultTimer.startTimer(delay, this);
    }

    /**
     * 停止获取测试结果
     */
    public void stopTimerForTestResult() {
        testResultTimer.closeTimer();
    }

    /**
     * 加载登入前的数据重新制定曲线
     */
    public void loadLoginHistoryArray() {
        // Prepares the next 30-stage round when a round ends. RunningDataManager.levelArray holds
        // a history of rounds of 30 entries each. Guests append the round and repeat its last
        // stage. A logged-in user whose round changed only incline moves to the next stored round
        // if 30 more entries exist; otherwise the round is appended and repeated.
        if (!UserInfoManager.getInstance().isLogin()) { //游客时
            saveHasRunHistory();
            reBuildRoundArray();
        } else {
            if (mRunningParam.isChangeIncline == 1
                    && mRunningParam.isChangeSpeed == -1) {
                mRunningParam.round++;
                // Example: round becomes 1 and levelArray holds 60 entries. Since 2 * 30 <= 60,
                // entries 30..59 become the working profile; with only 30 entries, round is
                // stepped back and the round is appended instead.
                if ((mRunningParam.round + 1) * 30 <= RunningDataManager.getInstance().levelArray.length) {
                    System.arraycopy(RunningDataManager.getInstance().levelArray, mRunningParam.round * 30, mRunningParam.mInclineItemValueArray, 0, 30);
                } else {
                    mRunningParam.round--;
                    saveHasRunHistory();
                    reBuildRoundArray();
                }
            } else { //修改的为速度或者既没有修改速度也没有修改坡度
                // Speed changed, or nothing changed: saveUnChangeRoundArray decides between
                // reusing stored rounds and appending.
                saveUnChangeRoundArray();
            }
        }
    }

    /**
     * 保存更改后的登入前历史数据
     */
    public void saveHasRunHistory() {
        // Appends the working incline profile as a new round. For round 1 this writes the first 30
        // entries, which requires levelArray to hold at least 30.
        mRunningParam.round++;
        if (mRunningParam.round == 1) {
            System.arraycopy(mRunningParam.mInclineItemValueArray, 0, RunningDataManager.getInstance().levelArray, 0, 30);
        } else {
            // From the second round on, the history array grows by 30 slots and the earlier rounds
            // are copied in; the new slots take the current round's profile.
            float[] curLevelArray = new float[mRunningParam.round * 30];
            // Example for round 3: a 90-entry array receives the 60 stored entries, then this
            // round's 30 at offset 60.
            System.arraycopy(RunningDataManager.getInstance().levelArray, 0, curLevelArray, 0, (mRunningParam.round - 1) * 30);
            System.arraycopy(mRunningParam.mInclineItemValueArray, 0, curLevelArray, (mRunningParam.round - 1) * 30, 30);
            RunningDataManager.getInstance().levelArray = curLevelArray;
        }
    }

    /**
     * 登入后 曲线没有变化的保存方法
     */
    public void saveUnChangeRoundArray() {
        // If either change flag is -1 (set when cool-down starts), the next stored round is reused
        // when present. Otherwise the round is appended and its last stage repeated.
        if (mRunningParam.isChangeIncline == -1
                || mRunningParam.isChangeSpeed == -1){
            mRunningParam.round++;
            if ((mRunningParam.round + 1) * 30 <= RunningDataManager.getInstance().levelArray.length) {
                rePlaceLoginHistoryArray();
            } else {
                mRunningParam.round--;
                saveHasRunHistory();
                reBuildRoundArray();
            }
        } else {
            saveHasRunHistory();
            reBuildRoundArray();
        }
    }

    /**
     * 登入后后续拼接无变化的历史数组
     */
    public void rePlaceLoginHistoryArray() {
        // When incline was edited, every stored entry from this round on is overwritten with the
        // last stage's incline, so later rounds keep the edited level.
        if (mRunningParam.isChangeIncline != -1) {
            for (int item = mRunningParam.round * 30; item < RunningDataManager.getInstance().levelArray.length; item++) {
                RunningDataManager.getInstance().levelArray[item] = mRunningParam.mInclineItemValueArray[29];
            }
        }
        // Loads this round's 30 stored entries into the working profile.
        System.arraycopy(RunningDataManager.getInstance().levelArray, mRunningParam.round * 30, mRunningParam.mInclineItemValueArray, 0, 30);
    }

    /**
     * 游客或者登入状态到了最后一轮拼接
     * 此时拼接一定没有之前的数据需要拼接
     */
    public void reBuildRoundArray() {
        // Fills all 30 stages of both profiles with stage 29's values, so the next round holds the
        // final speed and incline flat.
        for (int item = 0; item < 30; item++) {
            mRunningParam.mInclineItemValueArray[item] = mRunningParam.mInclineItemValueArray[29];
            mRunningParam.mSpeedItemValueArray[item] = mRunningParam.mSpeedItemValueArray[29];
        }
    }

    /**
     * 设置曲线坡度 速度配置
     *
     * @param showItemNum 显示的坐标点
     */
    public synchronized void setRunProgSpeedSlope(int showItemNum, int drawType) {
        // Pushes the incline for the shown stage to the display and to MachineManager, then
        // redraws the chart. A negative stage is treated as stage 0.
        if (showItemNum < 0) {
            showItemNum = 0;
        }
        // Warm-up and cool-down use their own incline and leave curSpeed alone. Only the main
        // branch records an incline sample and sets curSpeed from the stage.
        if (mRunningParam.isWarmUpPage) {
            if (ErrorProcManager.getInstance().isLevelError()) {
                setInclineError();
            } else {
                txt_running_incline.setText(valueAndUnit("" + (int)mRunningParam.warmUpIncline, unit_percentage, ctrlUnitTextSize));
            }
            MachineManager.getInstance().curIncline = mRunningParam.warmUpIncline;
        } else if (mRunningParam.isCoolDownPage) {
            if (ErrorProcManager.getInstance().isLevelError()) {
                setInclineError();
            } else {
                txt_running_incline.setText(valueAndUnit("" + (int)mRunningParam.coolDownIncline, unit_percentage, ctrlUnitTextSize));
            }
            MachineManager.getInstance().curIncline = mRunningParam.coolDownIncline;
        } else {
            if (ErrorProcManager.getInstance().isLevelError()) {
                setInclineError();
            } else {
                txt_running_incline.setText(valueAndUnit("" + (int)mRunningParam.mInclineItemValueArray[showItemNum], unit_percentage, ctrlUnitTextSize));
            }
            RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[showItemNum], mRunningParam.alreadyRunTime);
            MachineManager.getInstance().curSpeed = mRunningParam.mSpeedItemValueArray[showItemNum];
            MachineManager.getInstance().curIncline = mRunningParam.mInclineItemValueArray[showItemNum];
        }
        // curLevel always mirrors the integer part of the incline just chosen.
        MachineManager.getInstance().curLevel = (int)MachineManager.getInstance().curIncline;
        // The chart receives the whole incline profile and draw type 1, with showItemNum marking
        // the current stage.
        if (lineChartView != null) {
            lineChartView.setShowItemNum(showItemNum);
            lineChartView.setDrawType(1);
            lineChartView.setLevelList(mRunningParam.mInclineItemValueArray);
            lineChartView.postInvalidate();
        }
    }

    public void showInclineProfile(){
        if (min_chart_view_unit != null) {
            min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
        }
    }

    public void checkInclineClickEnable() {
        // A negative stage number is written back as 0 before the profile is indexed.
        if (mRunningParam.runStageNum < 0) {
            mRunningParam.runStageNum = 0;
        }
        // A fitness test on devices other than E1000 and E1200 leaves the incline buttons
        // untouched.
        if(RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()
                && MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal()
                && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal() ) {
            return;
        }
        float curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        // At or above the maximum, up is disabled and down enabled; at or below the minimum the
        // reverse; in between nothing changes. In constant-power mode the re-enable is skipped
        // unless on the cool-down page.
        if (curIncline >= maxInclineSetting) {
            btn_running_incline_up.setEnabled(false);
            if (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal() || mRunningParam.isCoolDownPage)
                btn_running_incline_down.setEnabled(true);

        }
        if (curIncline <= minInclineSetting) { //最低
            if (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal() || mRunningParam.isCoolDownPage)
                btn_running_incline_up.setEnabled(true);
            btn_running_incline_down.setEnabled(false);

        }
    }

    /**
     *  实时更新跑步的数据
     */
    public void saveRunningData(float curSpeed,  float curIncline, float curMets) {
        // Adds one sample of each series at alreadyRunTime.
        RunningDataManager.getInstance().addSpeedData(curSpeed, mRunningParam.alreadyRunTime);
        RunningDataManager.getInstance().addInclineData(curIncline, mRunningParam.alreadyRunTime);
        RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, mRunningParam.alreadyRunTime);
        RunningDataManager.getInstance().addMetsData(curMets, mRunningParam.alreadyRunTime);
        // The raw rpm is summed into alreadyRunRpm, which later becomes the summary's rpm total.
        mRunningParam.alreadyRunRpm += MachineManager.getInstance().curRpm;
        // R1000 和 U1000 记录单脚踏频，其他机型乘 2
        if(MachineManager.getInstance().deviceType == CTConstant.Device.U1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.R1000.ordinal()) {
            RunningDataManager.getInstance().addRpmList(MachineManager.getInstance().curRpm, mRunningParam.alreadyRunTime);
        } else {
            RunningDataManager.getInstance().addRpmList(MachineManager.getInstance().curRpm * 2, mRunningParam.alreadyRunTime);
        }
    }

    /**
     * Enters pause. Panels are closed, controls disabled and the refresh and heart-beat timers
     * stopped before the pause page shows. Continue stays greyed and disabled here until
     * closePausePage restores it. Status becomes STA_PAUSE and the ten-minute timeout starts.
     */
    public synchronized void enterPausePage() {
        quick_level_bottom_layout.setVisibility(View.GONE);
        quick_stride_bottom_layout.setVisibility(View.GONE);
        btn_running_media_out_layout.setVisibility(View.GONE);
        btn_running_media_device_layout.setVisibility(View.GONE);
        if (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_VIRTUAL_SCENE.ordinal()) {
            img_running_media_in.setVisibility(View.VISIBLE);
            txt_running_media_in.setVisibility(View.VISIBLE);
        } else {
            img_running_media_in_pause.setVisibility(View.GONE);
            txt_running_media_in_pause.setVisibility(View.GONE);
        }
        // Subclass hook for extra pause handling, empty in this class.
        vrEnterPausePage();
        txt_running_pause_continue.setTextColor(ContextCompat.getColor(mContext, R.color.running_continue_false));
        txt_running_pause_continue.setClickable(false);
        txt_running_pause_continue.setEnabled(false);
        disableOnclickEvent();
        stopTimerToHrBeat();
        stopTimerToRefreshParam();
        running_pause_page.setVisibility(View.VISIBLE);
        starTimerToPause();
        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();

        WaHooUtils.getInstance().enterPause();
    }

    /**
     * Leaves the pause page without restarting any timer; resumeMethod restarts refresh itself.
     * Cool-down and stop stay hidden on the warm-up and cool-down pages.
     */
    public void closePausePage() {
        stopTimerToPause();
        if (!mRunningParam.isWarmUpPage && !mRunningParam.isCoolDownPage){
            btn_running_cool_down.setVisibility(View.VISIBLE);
            btn_running_stop.setVisibility(View.VISIBLE);
        }
        btn_running_media_out_layout.setVisibility(View.GONE);
        btn_running_media_device_layout.setVisibility(View.GONE);
        if (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_VIRTUAL_SCENE.ordinal()) {
            img_running_media_in.setVisibility(View.VISIBLE);
            txt_running_media_in.setVisibility(View.VISIBLE);
        }
        txt_running_pause_continue.setTextColor(ContextCompat.getColor(mContext, R.color.default_white));
        txt_running_pause_continue.setClickable(true);
        txt_running_pause_continue.setEnabled(true);
        txt_running_pause_quit.setClickable(true);
        txt_running_pause_quit.setEnabled(true);
        running_pause_page.setVisibility(View.GONE);
    }

    /**
     * Stops all run timers, then shows the force-finish message and arms the 5 s timer.
     * stopTimerForPrepare re-enables the controls, so disableOnclickEvent must come after it.
     */
    public void enterForceFinishPage() {
        stopTimerToRefreshParam();
        stopTimerToHrBeat();
        stopTimerToPause();
        stopTimerForPrepare();
        disableOnclickEvent();
        mRunningParam.isMaxProgramTimePage = true;
        txt_running_force_finish.setVisibility(View.VISIBLE);
        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
        startTimerToMaxProgramTimeEnd();
        WaHooUtils.getInstance().enterPause();
    }

    /**
     * First cool-down step: clears auto control and the tip, stops refresh and shows the cool-down
     * hint, then switches pages 1 s later. In heart-rate modes, a visible missing-ECG notice is
     * hidden first.
     */
    public synchronized void enterCoolDownPage() {

        if(rl_ecg_null.getVisibility() == View.VISIBLE
                && (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_TARGET.ordinal()
                    || RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_INTERVAL.ordinal()
                    || RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_FAT_BURN.ordinal()
                    || RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_CARDIO.ordinal())) {
            rl_ecg_null.setVisibility(View.GONE);
        }
        mRunningParam.isEnterAutoCtrl = false;
        txt_tip.setVisibility(View.GONE);
        stopTimerToRefreshParam();
        txt_running_end_status.setText(R.string.running_text_hint_16);
        txt_running_end_status.setVisibility(View.VISIBLE);

        btn_running_incline_up.setEnabled(true);
        btn_running_incline_down.setEnabled(true);

        // new Handler() binds to the calling thread's looper, so this method must run on a thread
        // that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                enterCoolDownPage1();
            }
        }, 1000);
    }

    /**
     * Switches the screen to cool-down. It records a final main-phase sample, appends the round to
     * history and sets cool-down incline to 1. The cool-down speed is lowered to the current stage
     * speed when that is lower. Status becomes STA_COOL_DOWN, one refresh runs at once and the 1 s
     * timer takes over.
     */
    public synchronized void enterCoolDownPage1(){
        txt_tip.setVisibility(View.GONE);
        txt_running_end_status.setVisibility(View.GONE);
        quick_level_bottom_layout.setVisibility(View.GONE);
        quick_stride_bottom_layout.setVisibility(View.GONE);

        txt_running_status.setVisibility(View.VISIBLE);
        txt_running_status.setText(R.string.running_text_hint_16);
        txt_running_stop_start_skip.setText(R.string.running_text_skip);
        txt_running_stop_start_skip.setTextColor(ContextCompat.getColor(mContext, R.color.default_white));
        txt_running_stop_start_skip.setVisibility(View.VISIBLE);

        btn_running_cool_down.setVisibility(View.GONE);
        btn_running_stop.setVisibility(View.GONE);
        btn_quick_level_1.setVisibility(View.GONE);
        btn_quick_level_2.setVisibility(View.GONE);
        btn_quick_stride_length.setVisibility(View.GONE);
        img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar_cool_warm);
        RunningDataManager.getInstance().addSpeedData(mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum], mRunningParam.alreadyRunTime);
        RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum], mRunningParam.alreadyRunTime);
        RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, mRunningParam.alreadyRunTime);
        disableOnclickEvent();
        saveHasRunHistory();
        // Both flags become -1, so coolDownPageRefreshParam applies its automatic speed steps and
        // saveUnChangeRoundArray reuses stored rounds.
        mRunningParam.isChangeSpeed = -1;
        mRunningParam.isChangeIncline = -1;
        if (ErrorProcManager.getInstance().isLevelError()) {
            btn_running_incline_up.setEnabled(false);
            btn_running_incline_down.setEnabled(false);
        }
        txt_running_stop_start_skip.setEnabled(true);
        mRunningParam.isCoolDownPage = true;
        mRunningParam.coolDownIncline = 1;
        MachineManager.getInstance().curIncline = mRunningParam.coolDownIncline;
        txt_running_incline.setText(valueAndUnit("" + (int)mRunningParam.coolDownIncline, unit_percentage, ctrlUnitTextSize));

        float curSpeed = 0f;
        if (mRunningParam.runStageNum < 0) {
            curSpeed = mRunningParam.mSpeedItemValueArray[0];
        } else {
            // The modulo keeps the index inside the 30-stage profile.
            curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum % 30];
        }
        if (curSpeed < mRunningParam.coolDownSpeed) {
            mRunningParam.coolDownSpeed = curSpeed;
        }


        // enterCoolDownSpeed is the reference for the 2/3 and 1/3 steps in
        // coolDownPageRefreshParam.
        mRunningParam.enterCoolDownSpeed = mRunningParam.coolDownSpeed;
        MachineManager.getInstance().curSpeed = mRunningParam.coolDownSpeed;

        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_COOL_DOWN.ordinal();
        coolDownPageRefreshParam();
        startTimerToRefreshParam();

        // A fitness test on U1000 or R1000, and constant-power mode, end with up enabled and down
        // disabled, overriding the states set above.
        if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()
                && (MachineManager.getInstance().deviceType == CTConstant.Device.U1000.ordinal()
                || MachineManager.getInstance().deviceType == CTConstant.Device.R1000.ordinal())) {
            btn_running_incline_up.setEnabled(true);
            btn_running_incline_down.setEnabled(false);
        }

        if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal()) {
            btn_running_incline_up.setEnabled(true);
            btn_running_incline_down.setEnabled(false);
        }
    }

    /**
     * Rebuilds the cool-down page after returning to the screen. Unlike enterCoolDownPage1, it
     * keeps the stored coolDownIncline, has no delay and does not call disableOnclickEvent. It
     * still appends a round to history and resets both change flags.
     */
    public synchronized void resumeCoolDownPage(){
        txt_running_end_status.setVisibility(View.GONE);
        quick_level_bottom_layout.setVisibility(View.GONE);
        quick_stride_bottom_layout.setVisibility(View.GONE);
        txt_running_stop_start_skip.setText(R.string.running_text_skip);
        txt_running_stop_start_skip.setTextColor(ContextCompat.getColor(mContext, R.color.default_white));
        txt_running_stop_start_skip.setVisibility(View.VISIBLE);
        btn_running_cool_down.setVisibility(View.GONE);
        btn_running_stop.setVisibility(View.GONE);
        btn_quick_level_1.setVisibility(View.GONE);
        btn_quick_level_2.setVisibility(View.GONE);
        btn_quick_stride_length.setVisibility(View.GONE);
        img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar_cool_warm);
        RunningDataManager.getInstance().addSpeedData(mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum], mRunningParam.alreadyRunTime);
        RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum], mRunningParam.alreadyRunTime);
        RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, mRunningParam.alreadyRunTime);

        saveHasRunHistory();
        mRunningParam.isChangeSpeed = -1;
        mRunningParam.isChangeIncline = -1;

        btn_running_incline_down.setEnabled(true);
        btn_running_incline_up.setEnabled(true);
        if (ErrorProcManager.getInstance().isLevelError()) {
            btn_running_incline_up.setEnabled(false);
            btn_running_incline_down.setEnabled(false);
        }
        txt_running_stop_start_skip.setEnabled(true);
        mRunningParam.isCoolDownPage = true;
        MachineManager.getInstance().curIncline = mRunningParam.coolDownIncline;
        txt_running_incline.setText(valueAndUnit("" + (int)mRunningParam.coolDownIncline, unit_percentage, ctrlUnitTextSize));

        float curSpeed = 0f;
        if (mRunningParam.runStageNum < 0) {
            curSpeed = mRunningParam.mSpeedItemValueArray[0];
        } else {
            curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum % 30];
        }
        if (curSpeed < mRunningParam.coolDownSpeed) {
            mRunningParam.coolDownSpeed = curSpeed;
        }
        // The speed-step reference is taken again from the possibly lowered cool-down speed.
        mRunningParam.enterCoolDownSpeed = mRunningParam.coolDownSpeed;
        MachineManager.getInstance().curSpeed = mRunningParam.coolDownSpeed;

        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_COOL_DOWN.ordinal();
        coolDownPageRefreshParam();
        startTimerToRefreshParam();
    }

    /**
     * Builds the data sent through WaHooUtils. On the warm-up and cool-down pages the time is that
     * page's timer. Otherwise it is the elapsed time, or the remaining time when a time target is
     * set.
     */
    public void waHooWorkDataUpData() {
        float showRunTime;
        if (mRunningParam.isWarmUpPage) {
            showRunTime = mRunningParam.warmUpTime;
        } else if (mRunningParam.isCoolDownPage) {
            showRunTime = mRunningParam.coolDownTimer;
        } else {
            showRunTime = mRunningParam.mShowRunTime;
            // Example: runMaxTime 1800 and mShowRunTime 600 send 1200; once alreadyRunTime reaches
            // the target, 0 is sent.
            if (mRunningParam.isSetTime) {
                if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                    showRunTime = 0;
                } else {
                    showRunTime = mRunningParam.runMaxTime - mRunningParam.mShowRunTime;
                }
            }
        }

        if (showRunTime <= 0) {
            showRunTime = 0;
        }

        // The last argument is the run distance divided by an elevation step derived from 0.4,
        // rounded down; imperial mode converts both the distance and the step.
        float levelHeight = 0.4f;
        float showRunElevationGain = isMetric ? UnitUtil.getFloatBy1f(levelHeight) : UnitUtil.getKmToMile(levelHeight);
        WaHooUtils.getInstance().isSendEmptyData = false;
        WaHooUtils.getInstance().buildWaHooRunParam(showRunTime,
                0, MachineManager.getInstance().ecgValue, FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm),
                MachineManager.getInstance().curIncline, FormulaUtil.getPaceSpeed(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm), isMetric) ,
                mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories,
                (int)Math.floor(isMetric ? (mRunningParam.alreadyRunDistance / showRunElevationGain) : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance)/ showRunElevationGain)
        );
    }

    /**
     * One cool-down refresh tick. It pauses if RunningParam reports no rpm. Otherwise it adds one
     * second of calories, distance and elevation gain, lowers the target speed in steps and
     * redraws every readout.
     */
    public void coolDownPageRefreshParam() {
        mRunningParam.checkRpmZero();

        // NO_RPM_STATUS moves to the pause page; the status is cleared so the next tick does not
        // pause again.
        if (mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {
            stopTimerToRefreshParam();
            enterPausePage();
            mRunningParam.HRC_RUN_STATUS = 0;
        }

        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.coolDownTimer * 1000));
        txt_running_time_down.setVisibility(View.GONE);
        float curSpeed = 0;
        // Automatic steps apply only while isChangeSpeed is -1, that is, while no speed edit has
        // been made in cool-down. Example: entry speed 9.0 gives 6.0 when the timer reads 120 and
        // 2.997 at 60.
        if (mRunningParam.isChangeSpeed == -1) {
            if (mRunningParam.coolDownSpeed > minSpeedSetting) {
                if (mRunningParam.coolDownTimer == 120) {
                    mRunningParam.coolDownSpeed = mRunningParam.enterCoolDownSpeed * 0.6666F;
                } else if (mRunningParam.coolDownTimer == 60) {
                    mRunningParam.coolDownSpeed = mRunningParam.enterCoolDownSpeed * 0.333F;
                }
            }
        }

        // Whatever the steps produce, the cool-down speed never drops below minSpeedSetting.
        if (mRunningParam.coolDownSpeed <= minSpeedSetting) {
            mRunningParam.coolDownSpeed = minSpeedSetting;
        }

        // Displayed speed, distance and calories come from the machine's rpm, not from
        // coolDownSpeed.
        curSpeed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float curIncline = mRunningParam.coolDownIncline;
        float weight = RunningDataManager.getInstance().weight;
        float runOnseCal = FormulaUtil.getRunCaloriesPerSecond(weight, MachineManager.getInstance().curRpm, curIncline);
        mRunningParam.alreadyRunCalories += runOnseCal;
        mRunningParam.mShowRunCalories += runOnseCal;
        mRunningParam.alreadyRunSteps = MachineManager.getInstance().curSteps;
        float showRunCalories = UnitUtil.getFloatBy1f(mRunningParam.mShowRunCalories);
        //计算距离一秒的距离
        float distance = FormulaUtil.getRunDistances(curSpeed, 1 / 3600f);
        mRunningParam.alreadyRunDistance += distance;
        mRunningParam.mShowRunDistance += distance;
        float showRunDistance = mRunningParam.mShowRunDistance;

        // The distance is in kilometres, so multiplying by 1000 gives metres for the elevation
        // formula.
        float elevationDistance = 1000 * distance;
        float tempElevationGain = FormulaUtil.getElevationGain(elevationDistance, curIncline);
        mRunningParam.mShowRunElevationGain += tempElevationGain;

        float showRunElevationGain = mRunningParam.mShowRunElevationGain;

        //检测steps是否异常
        checkStepsState();

        // Imperial distance is converted from kilometres and shown with unit_m; both paths round
        // to two decimals.
        if (!isMetric) {
            float mRunningDistance = UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(showRunDistance));
            String distanceStr = UnitUtil.roundByScale(mRunningDistance, 2);
            txt_running_distance.setText(valueAndUnit(distanceStr + " ", unit_m, runParamUnitTextSize));
        } else {
            float mRunningDistance = UnitUtil.getFloatBy2f(showRunDistance);
            String distanceStr = UnitUtil.roundByScale(mRunningDistance, 2);
            txt_running_distance.setText(valueAndUnit(distanceStr + " ", unit_km, runParamUnitTextSize));

        }
        MachineManager.getInstance().curSpeed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        if(MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()
           || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        } else {
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        }

        // Under a level error, the incline text and MachineManager's incline are left as they are.
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int)curIncline, unit_percentage, ctrlUnitTextSize));
            MachineManager.getInstance().curIncline = mRunningParam.coolDownIncline;
            MachineManager.getInstance().curLevel = (int)mRunningParam.coolDownIncline;
        }
        txt_running_pulse.setText("" + MachineManager.getInstance().ecgValue);
        // E1000 and E1200 display rpm doubled.
        if(MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()
                || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText("" + (MachineManager.getInstance().curRpm * 2));
        } else {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        }
        refreshPaceTimeString(curSpeed, curIncline);

        float curMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, curIncline);
        mRunningParam.mShowRunMets = curMets;
        txt_running_pulse.setText("" + MachineManager.getInstance().ecgValue);
        txt_running_mets.setText("" + UnitUtil.getFloatBy1f(curMets));
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(showRunCalories) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("" + FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline));
    }
    /**
     * run keeps the CAB probe loop going; cabOpenThread is the probe thread, replaced on each
     * enterCab call.
     */
    private boolean run = false;
    private Thread cabOpenThread = new Thread();
    /**
     * Ends the CAB probe. It clears run so the loop exits, interrupts and drops the thread, then
     * re-enables the device buttons on the UI thread. It is called from the probe thread itself.
     */
    private synchronized void interrupted() {
        run = false;
        if (cabOpenThread != null) {
            cabOpenThread.interrupt();
            cabOpenThread = null;
        }
        runOnUiThread(() -> {
            setDeviceBtEnable(true);
        });
    }

    /**
     * Enables or disables Start, the close button and the four device entries together.
     */
    private void setDeviceBtEnable(boolean enable) {
        btn_device_start.setEnabled(enable);
        img_pop_media_device_x.setEnabled(enable);
        for (int i = 0; i < names.length; i++) {
            medias[i].setEnabled(enable);
            names[i].setEnabled(enable);
        }
    }

    /**
     * Probes for the CAB connection on a background thread before launching. Each second it sends
     * a test heartbeat and counts timeOutCount down from 5. Below 0 (after the sixth send) the
     * no-CAB pop-up is shown once and the selection cleared. At -5 (the tenth send) the pop-up is
     * hidden and the probe ends.
     */
    private void enterCab() {
        setDeviceBtEnable(false);
        CabCsafe.timeOutCount = 5;
        CabCsafe.isRead = false;
        run = true;
        cabOpenThread = new Thread(() -> {
            // isRead is reset just above, so only a reply received during this probe can end the
            // loop early.
            while (!CabCsafe.isRead && run) {
                Logger.e(TAG, "Thread " + Thread.currentThread().getName() + "  running");
                CsafeHelper.getInstance().mCsafe.sendTestHeart();
                CabCsafe.timeOutCount--;
                Log.d("csafe", " CabCsafe.timeOutCount " + CabCsafe.timeOutCount);
                if (CabCsafe.timeOutCount < 0){
                    Logger.e(TAG, "CAB连接超时");
                    Log.d("csafe", "CAB连接超时");
                    runOnUiThread(() -> {
                        if (btn_running_media_device_layout.getVisibility() == View.VISIBLE) {
                            btn_running_media_device_layout.setVisibility(View.GONE);
                        }
                        // The GONE check shows the pop-up and clears the selection only once,
                        // although every send below 0 reaches here.
                        if (media_select_no_cab_pop.getVisibility() == View.GONE) {
                            media_select_no_cab_pop.setVisibility(View.VISIBLE);
                            resetDevice();
                        }
                    });
                    if (CabCsafe.timeOutCount == -5){
                        runOnUiThread(() -> {
                            media_select_no_cab_pop.setVisibility(View.GONE);
                        });
                        interrupted();
                    }
                }
                // After interrupted(), this sleep can throw InterruptedException. The exception is
                // caught, and the loop ends because run is false.
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A reply launches CAB on the UI thread, clears the selection and ends the probe.
            if (CabCsafe.isRead) {
                Log.d("csafe", " CabCsafe.isRead " + CabCsafe.isRead);
                runOnUiThread(() -> {
                    media_select_no_cab_pop.setVisibility(View.GONE);
                    enterThirdPartyUsage2(CTConstant.MediaItem.MEDIA_CAB.ordinal());
                    resetDevice();
                });
                interrupted();
            }
        });
        cabOpenThread.start();
    }

    /**
     * Handles an error report whose code is error[0]. A fold state or code -2 releases the run at
     * once.
     */
    public void checkErrorType(int[] error) {
        int err_code = error[0];

        if (MachineManager.getInstance().isDC400Fold) {
            releaseQuitProc(err_code);
            return;
        }

        ErrorProcManager.getInstance().isHasERR = true;
        if (err_code == -2) {
            WaHooUtils.getInstance().isChangeEquipmentState = 1;
            releaseQuitProc(err_code);
            return;
        }
        // A new code beeps twice and is saved to the history as E followed by the code; a repeat
        // of the current code does neither.
        if (ErrorProcManager.getInstance().err_status != err_code) {
            Support.buzzerRingMoreTime(100, 2);
            ErrorProcManager.getInstance().err_status = err_code;
            StorageParam.saveHistoryError(mContext, "E" + err_code);
        }
        // A level error keeps the run going with the stride button disabled; any other error
        // releases the run.
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            WaHooUtils.getInstance().isChangeEquipmentState = 1;
            WaHooUtils.getInstance().isSendEmptyData = true;
            releaseQuitProc(err_code);
        }
    }

    public void showTipPage(SpannableString tipStr) {
        txt_running_tip.setText(tipStr);
        running_tip_page.setVisibility(View.VISIBLE);
    }

    public void hideTipPage() {
        txt_running_tip.setText("");
        running_tip_page.setVisibility(View.GONE);
    }

    /**
     * Each of the three exit methods calls this to mark the end of the workout in WaHooUtils.
     */
    public void disconnectWaHoo(boolean isHasError) {
        WaHooUtils.getInstance().isChangeEquipmentState = -128;
        WaHooUtils.getInstance().isSendEmptyData = true;
        WaHooUtils.getInstance().bleCMD = 4;
        WaHooUtils.getInstance().isFromWorkout = true;
    }

    /**
     * Leaves the run without a summary. It stops all six BaseTimers, resets status to STA_NOR and
     * closes the media apps. It then finishes with is_finish false and the error code, which is 0
     * for a normal quit. A non-zero error also stops the buzzer.
     */
    public void releaseQuitProc(int error) {
        if (error != 0) {
            Support.buzzerStop();
        }
        MachineManager.getInstance().curLevel = 0;
        mRunningParam.isRelease = true;
        stopTimerForPrepare();
        stopTimerToPause();
        stopTimerToMaxProgramTimeEnd();
        stopTimerToRefreshParam();
        stopTimerToHrBeat();
        stopTimerForTestResult();
        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal();
        shortDownThirtyApk();

        disconnectWaHoo(error != 0);

        Intent intent = new Intent();
        intent.putExtra("is_finish", false);
        intent.putExtra("error_code", error);

        IntentUtils.animLeftFinishActivity(this, intent);
    }

    /**
     * Ends the run and opens SummaryActivity, copying the totals into RunningDataManager.
     */
    public void stopRunAndSkipToSumActivity(float returnRunTime, float returnRunDistance, float runCalories, boolean isCoolDown) {
        dealVideoPlayer();
        txt_running_end_status.setText(R.string.running_text_hint_161);
        txt_running_end_status.setVisibility(View.VISIBLE);
        MachineManager.getInstance().curLevel = 0;
        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
        stopTimerToPause();

        shortDownThirtyApk();
        // isDestroy makes onPause keep the main layout visible while the screen is left.
        isDestroy = true;
        Intent intent = new Intent(mContext, SummaryActivity.class);
        intent.putExtra("is_finish", true);
        // Warm-up lasts 300 s in a fitness test and 180 s otherwise; cool-down lasts 180 s.
        // Example: a 600000 ms run with 120 s of warm-up left and cool-down unused (180) gives
        // 600000 + (60 + 0) * 1000 = 660000.
        if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()) {
            RunningDataManager.getInstance().totalTime = (long) returnRunTime + ((300 - mRunningParam.warmUpTime)
                    + (180 - mRunningParam.coolDownTimer)) * 1000;
        } else {
            RunningDataManager.getInstance().totalTime = (long) returnRunTime + ((180 - mRunningParam.warmUpTime)
                    + (180 - mRunningParam.coolDownTimer)) * 1000;
        }

        RunningDataManager.getInstance().totalRunTime = (long) returnRunTime;
        Log.d("onCreatesUM", "---------savedItotalTime " + returnRunTime + "InitParam.WARM_UP_TIME 180InitParam.warmUpTime " + mRunningParam.warmUpTime + "InitParam.COOL_DOWN_TIME 180InitParam.coolDownTimer " + mRunningParam.coolDownTimer + " runCalories " + runCalories);
        RunningDataManager.getInstance().totalDistance = returnRunDistance;
        RunningDataManager.getInstance().totalCalories = runCalories;
        RunningDataManager.getInstance().totalInlcine = mRunningParam.alreadyRunIncline;
        RunningDataManager.getInstance().totalRpm = mRunningParam.alreadyRunRpm;
        RunningDataManager.getInstance().totalWatt = mRunningParam.alreadyRunWatt;
        RunningDataManager.getInstance().totalStride = mRunningParam.alreadyRunStride;
        // HIIT average speed is a time-weighted mean of 6 for work and 2 for rest in integer
        // arithmetic, then converted from miles to kilometres. With workTime 300, restTime 600, 3
        // repetitions and one full program, work is 30 and rest 60: (540 + 360) / 270 = 3.
        if(RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_INTERVAL_HIIT.ordinal()) {
            float runTime = returnRunTime / 1000f;
            int wmoveTime = (int)runTime/((RunningDataManager.getInstance().workTime + RunningDataManager.getInstance().restTime) * RunningDataManager.getInstance().repetitionTimes);
            int workTime = RunningDataManager.getInstance().workTime/10;
            int restTime = RunningDataManager.getInstance().restTime/10;
            int repetitionTimes = RunningDataManager.getInstance().repetitionTimes;
            // With less than one full program, wmoveTime becomes the number of whole
            // work-plus-rest cycles and leavetime the length of the cycles not run. Example with
            // the values above and 1000 s: 1 cycle and leavetime 1800, so work 60, rest 210 and
            // average 780 / 270 = 2.
            if(wmoveTime < 1) {
                wmoveTime = (int)runTime/(RunningDataManager.getInstance().workTime + RunningDataManager.getInstance().restTime);
                int leavetime = (RunningDataManager.getInstance().workTime + RunningDataManager.getInstance().restTime) * RunningDataManager.getInstance().repetitionTimes
                        - (RunningDataManager.getInstance().workTime + RunningDataManager.getInstance().restTime) * wmoveTime;
                if(leavetime >= RunningDataManager.getInstance().workTime) {
                    workTime = (wmoveTime + 1) * workTime;
                    restTime = (leavetime - RunningDataManager.getInstance().workTime)/10 + restTime * wmoveTime;
                } else {
                    workTime = workTime * wmoveTime + leavetime / 10;
                    restTime = restTime * wmoveTime;
                }
                RunningDataManager.getInstance().avgSpeed = (workTime * 6 + restTime * 2)/(workTime + restTime);
            } else {
                RunningDataManager.getInstance().avgSpeed = (workTime * 6 * repetitionTimes + restTime * 2 * repetitionTimes)/(workTime * repetitionTimes + restTime * repetitionTimes);
            }
            RunningDataManager.getInstance().avgSpeed = UnitUtil.getMileToKm(RunningDataManager.getInstance().avgSpeed);
        }
        // A negative elevation gain or step total is reported as 0.
        if (mRunningParam.alreadyRunElevationGain <= 0) {
            mRunningParam.alreadyRunElevationGain = 0;
        }
        RunningDataManager.getInstance().totalElevationGain = mRunningParam.alreadyRunElevationGain;

        if (mRunningParam.alreadyRunSteps <= 0) {
            mRunningParam.alreadyRunSteps = 0;
        }
        RunningDataManager.getInstance().totalSteps = mRunningParam.alreadyRunSteps;

        disconnectWaHoo(false);

        // Unless called from cool-down, a final sample of the current stage is added.
        if (!isCoolDown) {
            RunningDataManager.getInstance().addSpeedData(mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum], mRunningParam.alreadyRunTime);
            RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum], mRunningParam.alreadyRunTime);
            RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, mRunningParam.alreadyRunTime);
        }

        IntentUtils.leftAnimStartActivityForResult(this, intent, false);
    }

    /**
     * Quits from pause to idle. It re-enables the controls, stops the pause timeout, closes the
     * media apps and signs the user out, then finishes with is_finish false.
     */
    public void stopToIdleFromPause() {
        enableOnclickEvent();
        Support.buzzerRingOnce();
        stopTimerToPause();
        shortDownThirtyApk();
        MachineManager.getInstance().curLevel = 0;
        Intent intent = new Intent();
        intent.putExtra("is_finish", false);
        // The is_sales extra is picked from the display-mode and sales settings.
        if (!StorageParam.getIsOpenDisplayMode(mContext)) {
            intent.putExtra("is_sales", 6001);
        } else {
            if (StorageParam.getIsSetSales(mContext)) {
                intent.putExtra("is_sales", 6002);
            } else {
                intent.putExtra("is_sales", 6000);
            }
        }

        disconnectWaHoo(true);
        UserInfoManager.getInstance().signOut();

        IntentUtils.animLeftFinishActivity(this, intent);
    }

    /**
     * Pauses music, kills the named input method process and each package in mediaENPkgName. For
     * the camera package it also re-initialises the system sound output.
     */
    public void shortDownThirtyApk() {
        Support.MusicPause(mContext);
        Support.killInputmethodPid(mContext, "com.google.android.inputmethod.pinyin");
        for(String pkg : CTConstant.mediaENPkgName) {
            Support.killCommonApp(mContext, pkg);
            if (pkg.contains("com.android.cameraSelf")) {
                SysSoundCheck.getInstance().initSysSoundOut();
            }
        }

    }

    /**
     * 保存数据显示
     */
    public void showSavedInfo(String text) {
        // Only with the custom key option on, shows the text with a half-second beep for 2 s.
        if (!StorageParam.getIsOpenCustomKey(mContext)) return;
        txt_saved_val.setText(text);
        rl_saved.setVisibility(View.VISIBLE);
        Support.buzzerRingLong(500);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rl_saved.setVisibility(View.GONE);
            }
        }, 2 * 1000);
    }

    /**
     * True while the lap view is enlarged and the chart shrunk.
     */
    public boolean isViewChange = false;

    /**
     * Swaps emphasis over 1 s. Either the lap view grows three times while the chart shrinks to
     * 0.3 and moves aside, or both animate back to their layout positions.
     */
    public void changeSize(View view_lap, View view_line_chart) {
        Support.buzzerRingOnce();
        if (!isViewChange) {
            view_lap.animate().translationY(-getResources().getDimensionPixelSize(R.dimen.dp_px_150_y)).scaleX(3f).scaleY(3f).setDuration(1000);
            view_line_chart.animate().translationX(getResources().getDimensionPixelSize(R.dimen.dp_px_530_x)).translationY(-getResources().getDimensionPixelSize(R.dimen.dp_px_180_y)).scaleY(0.3f).scaleX(0.3f).setDuration(1000);
            isViewChange = true;
        } else {
            view_lap.animate().translationY(0).scaleX(1f).scaleY(1f).setDuration(1000);
            view_line_chart.animate().translationX(0).translationY(0).scaleY(1f).scaleX(1f).setDuration(1000);
            isViewChange = false;
        }
    }

    /**
     * Builds a span whose styled range runs from the end of value to the end of value plus unit.
     * Example: "5.2 " with "kph" styles characters 4 to 7; an empty unit gives a zero-length
     * range.
     */
    public SpannableString valueAndUnit(String value, String unit, int unitSize) {
        return StringUtil.getBigAndSmall(value + unit, unitSize, value.length(), (value + unit).length(), 18);
    }

    /**
     * After removal, incline text changes no longer toggle the incline buttons.
     */
    public void removeInclineTextWatcher() {
        if (mInclineTextWatcher != null) {
            txt_running_incline.removeTextChangedListener(mInclineTextWatcher);
        }
    }


    /**
     * Steps curStride within 19..25 and returns its 1-based position. Example: 22 with mod 1
     * becomes 23 and returns 5, while 25 with mod 1 stays and returns 7. Any other mod leaves the
     * stride unchanged and returns 1.
     */
    public int strideChange(int mod) {
        int view_stride = 1;
        if (mod == 1) {
            if (MachineManager.getInstance().curStride < 25) {
                MachineManager.getInstance().curStride += 1;
                view_stride = MachineManager.getInstance().curStride - 19 + 1;
            } else {
                view_stride = MachineManager.getInstance().curStride - 19 + 1;
            }
        } else if (mod == -1) {
            if (MachineManager.getInstance().curStride > 19) {
                MachineManager.getInstance().curStride -= 1;
                view_stride = MachineManager.getInstance().curStride - 19 + 1;
            } else {
                view_stride = MachineManager.getInstance().curStride - 19 + 1;
            }
        }

        return view_stride;
    }

    /**
     * Checks the radio button matching curStride with the listener removed, so the programmatic
     * check does not resend the stride to the machine. It does nothing while the panel is hidden,
     * and a stride outside 19..25 leaves the old check.
     */
    public void resetStrideView() {
        if (quick_stride_bottom_layout.getVisibility() == View.GONE) return;
        rg_quick_stride.setOnCheckedChangeListener(null);
        Log.d(TAG, "===========curStride=========" + MachineManager.getInstance().curStride);
        switch (MachineManager.getInstance().curStride) {
            case 19:
                btn_quick_key_stride_19.setChecked(true);
                break;
            case 20:
                btn_quick_key_stride_20.setChecked(true);
                break;
            case 21:
                btn_quick_key_stride_21.setChecked(true);
                break;
            case 22:
                btn_quick_key_stride_22.setChecked(true);
                break;
            case 23:
                btn_quick_key_stride_23.setChecked(true);
                break;
            case 24:
                btn_quick_key_stride_24.setChecked(true);
                break;
            case 25:
                btn_quick_key_stride_25.setChecked(true);
                break;
        }
        rg_quick_stride.setOnCheckedChangeListener(striderListener);
    }

    /**
     * Same pattern for levels. Only 3, 6, 9, 12, 15 and 20 have a button; any other level keeps
     * the previous check.
     */
    public void resetLevelView() {
        if (quick_level_bottom_layout.getVisibility() == View.GONE) return;
        rg_quick_level.setOnCheckedChangeListener(null);
        switch (MachineManager.getInstance().curLevel) {
            case 3:
                btn_quick_key_level_03.setChecked(true);
                break;
            case 6:
                btn_quick_key_level_06.setChecked(true);
                break;
            case 9:
                btn_quick_key_level_09.setChecked(true);
                break;
            case 12:
                btn_quick_key_level_12.setChecked(true);
                break;
            case 15:
                btn_quick_key_level_15.setChecked(true);
                break;
            case 20:
                btn_quick_key_level_20.setChecked(true);
                break;
        }
        rg_quick_level.setOnCheckedChangeListener(levelListener);
    }

    class SpeedTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {


        }
    }

    /**
     * Keeps the incline buttons in step with the displayed incline after each text change. At the
     * maximum up is disabled, at the minimum down is disabled, and in between both are re-enabled;
     * re-enabling is skipped in constant-power mode outside cool-down.
     */
    class InclineTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A fitness test on devices other than E1000 and E1200 leaves the buttons alone, as
            // does a level error below.
            if(RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()
                    && MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal()
                    && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal() ) {
                return;
            }
            if (!ErrorProcManager.getInstance().isLevelError()) {
                // The text is parsed after StringUtil.removeUnit, so Float.valueOf throws unless
                // the text holds a number.
                if (Float.valueOf(StringUtil.removeUnit(txt_running_incline.getText().toString().trim())) >= maxInclineSetting) {
                    btn_running_incline_up.setEnabled(false);
                    if (btn_running_incline_down.isEnabled() == false && (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal() || mRunningParam.isCoolDownPage)) {
                        btn_running_incline_down.setEnabled(true);
                    }
                } else if (Float.valueOf(StringUtil.removeUnit(txt_running_incline.getText().toString().trim())) <= minInclineSetting) {
                    btn_running_incline_down.setEnabled(false);
                    if (btn_running_incline_up.isEnabled() == false && (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal() || mRunningParam.isCoolDownPage)) {
                        btn_running_incline_up.setEnabled(true);
                    }
                } else {
                    if (btn_running_incline_up.isEnabled() == false && (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal() || mRunningParam.isCoolDownPage)) {
                        btn_running_incline_up.setEnabled(true);
                    }
                    if (btn_running_incline_down.isEnabled() == false && (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal() || mRunningParam.isCoolDownPage)) {
                        btn_running_incline_down.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * For a logged-in user on E1200 (device type read from StorageParam), sets curStride from the
     * profile and sends its position 1..7. A stored stride outside 19..25 is kept, but nothing is
     * sent.
     */
    public void initMyStirdeOfLogin(){
        if(UserInfoManager.getInstance().isLogin()
                && StorageParam.getDeviceType(mContext) == CTConstant.Device.E1200.ordinal()) {
            MachineManager.getInstance().curStride = UserInfoManager.getInstance().getmMyStrideLength();
            switch (MachineManager.getInstance().curStride) {
                case 19:
                    SerialUtils.getInstance().setInclineCount(1);
                    break;
                case 20:
                    SerialUtils.getInstance().setInclineCount(2);
                    break;
                case 21:
                    SerialUtils.getInstance().setInclineCount(3);
                    break;
                case 22:
                    SerialUtils.getInstance().setInclineCount(4);
                    break;
                case 23:
                    SerialUtils.getInstance().setInclineCount(5);
                    break;
                case 24:
                    SerialUtils.getInstance().setInclineCount(6);
                    break;
                case 25:
                    SerialUtils.getInstance().setInclineCount(7);
                    break;
            }
        }
    }

    protected void startHideViewTimer(long firstTime, long periodTime) {
        // Cancels any earlier schedule first, then schedules an EmptyMessageTask built with
        // myHandler and MEG_HIDE_VIEW after firstTime ms, repeating every periodTime ms.
        stopHideViewTimer();
        try{
            pauseTimerTask = new EmptyMessageTask(myHandler, MEG_HIDE_VIEW);
            pauseTimer = new Timer();
            pauseTimer.schedule(pauseTimerTask, firstTime, periodTime);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    protected void stopHideViewTimer(){
        // Timer.cancel and TimerTask.cancel may be repeated, so this can run when nothing is
        // scheduled.
        try{
            if (pauseTimerTask != null) {
                pauseTimerTask.cancel();
            }
            if (pauseTimer != null) {
                pauseTimer.cancel();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Toggles the countdown text between the go text alone and go plus start, so repeated calls
     * make the start word blink.
     */
    public void flickerTip() {
        layout_running_countdown.setVisibility(View.VISIBLE);
        txt_running_countdown.setVisibility(View.VISIBLE);
        if (txt_running_countdown.getText().toString().equals(getString(R.string.running_countDown_let_go) + getString(R.string.running_countDown_start))) {
            txt_running_countdown.setText(valueAndUnit(getString(R.string.running_countDown_let_go), "", startTextSize));
        } else {
            txt_running_countdown.setText(valueAndUnit(getString(R.string.running_countDown_let_go),  getString(R.string.running_countDown_start), startTextSize));
        }
    }

    /**
     * Re-centres the countdown text in its parent with no top margin.
     */
    public void setCountDownTipCenter() {
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) txt_running_countdown.getLayoutParams();
        params1.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        params1.topMargin = 0;
        txt_running_countdown.setLayoutParams(params1);
        txt_running_countdown.setGravity(Gravity.CENTER);
    }

    /**
     * Empty hooks for subclasses: pause extras, ending warm-up, fitness handling and video player
     * control.
     */
    public void vrEnterPausePage() {}

    public void dealEndWarmUp() {}

    public void dealFitness() {}

    public void dealVideoPlayerStartPause() {}

    public void dealVideoPlayer() {}

    /**
     * Brings this screen back over a media app. It clears the in-third flag and restarts this
     * activity class by name. If a mediaType is set, it kills that app using the current locale's
     * language.
     */
    @Override
    public synchronized void startThirdOfCover() {
        Log.d(TAG, "-----startThirdOfCover--");
        WinOverlayManager.getInstance().setIsInThird(false);
        Support.doStartApplicationWithPackageName(this, "com.galronor.treadmill", this.getClass().getName());
        Locale myLocale = getResources().getConfiguration().locale;
        if(RunningDataManager.getInstance().mediaType != -1) {
            Support.killThirdApp(myLocale.getLanguage(), this, RunningDataManager.getInstance().mediaType);
        }
    }
}
