/*
 * Drives the bottom control bar of a running session as an overlay window: startFloat inflates it,
 * picks its starting state from the run parameters and machine status, and adds it through
 * WindowManager, while stopFloat removes it. Button clicks, radio-group selections and serial
 * events passed to onCmdEvent lead into setInclineValue, stride updates, or the start, pause,
 * warm-up, cool-down and quit transitions. State is shared with the MachineManager,
 * RunningDataManager and ErrorProcManager singletons, the RunningParam handed in, and the
 * FloatWindowManager that owns refresh, the other windows and the incline limits. runStatus
 * records what the main button does next, and the incline text watchers and
 * checkInclineClickEnable keep the up and down buttons in step with those limits.
 */
package com.galronor.treadmill.floatWindow;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.SysSoundCheck;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.runningActivity.RunningParam;
import com.galronor.treadmill.serialutil.CmdMsgHandler;
import com.galronor.treadmill.serialutil.IEventProcess;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.util.EmptyMessageTask;
import com.galronor.treadmill.util.FormulaUtil;
import com.galronor.treadmill.util.SafeKeyTimer;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.waHoo.WaHooUtils;
import com.galronor.treadmill.widget.LongClickImage;

import java.util.Locale;
import java.util.Timer;

/**
 * Acts as the click listener for its own buttons, as the IEventProcess that the serial layer
 * reaches through getCmdMsgHandler and errorEventPro, and as a SafeKeyTimer callback registered in
 * startFloat.
 */
public class RunCtrlFloatWindow  implements View.OnClickListener, IEventProcess , SafeKeyTimer.SafeTimerCallBack
{
	/**
	 * Obtained from the application in the constructor; used only by AddView and RemoveView for
	 * mFloatWindow.
	 */
	private WindowManager	mWindowManager;
	/**
	 * Built by CreateFloatWindow and stored through setParams; AddView passes it to
	 * WindowManager.addView, so CreateFloatWindow has to run before AddView.
	 */
	private WindowManager.LayoutParams wmParams;
	private Context mContext;
	/**
	 * Same object as mContext, cast once; used for resources, for starting the mode's activity and
	 * for the application context.
	 */
	private Activity activity;

	/**
	 * Set in startFloat; owns parameter refresh, the parameter and back windows, and the incline
	 * limits read all through this class.
	 */
	private FloatWindowManager mFloatWindowManager;


	/*
	 * 控制面板
	 */
	private RelativeLayout mFloatWindow = null;
	/**
	 * True between a successful AddView and RemoveView; it keeps the window from being added or
	 * removed twice, which WindowManager does not accept.
	 */
	private boolean mFloatAdded = false;
									  

    /**
     * Overlay size in pixels, set in startFloat from the screen width and a dimension resource; -1
     * until then.
     */
    private int float_win_w = -1;
	private int float_win_h = -1;

	/*
	 * 运控界面UI控件
	 */
	private ImageView img_running_ctrl_bg;

	public TextView txt_running_pause_continue;
	public TextView txt_running_pause_quit;
	public TextView txt_running_pause_pause;

	private TextView text_incline;
	private LongClickImage btn_running_incline_up;
	private LongClickImage btn_running_incline_down;
	public ImageView btn_running_cool_down;
	public ImageView btn_running_stop;
	private TextView txt_running_stop_start_skip;
    public TextView txt_running_watt;
	/**
	 * runStatus values. START_STATUS means the session is stopped or paused and the main button
	 * starts it; PAUSE_STATUS means it is running with the stop and cool-down buttons shown;
	 * WARMUP_STATUS and COOLDOWN_STATUS mark those phases, where the label reads start or skip.
	 */
	private int START_STATUS = 0;
	private int WARMUP_STATUS = 1;
	private int PAUSE_STATUS = 2;
	private int COOLDOWN_STATUS = 3;

	/**
	 * Selects the branch in onClick and startOrStopRunning; startOrStopRunning moves START_STATUS
	 * to PAUSE_STATUS and each of the other values back to START_STATUS.
	 */
	private int runStatus = START_STATUS;
	private ImageView btn_running_pause_finish;

    /**
     * arg1 values posted through sendMesgProc and handled in onCmdEvent: the first locks the
     * stride button on a level error, the second enables the continue button on the pause bar.
     */
    private final int MSG_PROC_ERROR_CMD = 1003;
    private final int MSG_PROC_ENBLE_CONTINUE = 1004;

	private final String TAG = "RunCtrlFloatWindow";

	/**
	 * Run state shared with the rest of the session: page flags for warm-up, cool-down, pause and
	 * prepare, the stage index and round, and the per-stage speed and incline arrays. Set in
	 * startFloat and read by almost every method.
	 */
	private RunningParam mRunningParam = null;
                               
	/**
	 * Toggles for the quick level and stride panels; E1200 devices show btn_quick_level_2 and the
	 * stride button, other devices btn_quick_level_1.
	 */
	public  ImageView btn_quick_level_1;
	public  ImageView btn_quick_level_2;
	public ImageView btn_quick_stride_length;
	public LinearLayout quick_level_bottom_layout;
	public LinearLayout quick_stride_bottom_layout;
	private RadioButton btn_quick_key_level_03;
	private RadioButton btn_quick_key_level_06;
	private RadioButton btn_quick_key_level_09;
	private RadioButton btn_quick_key_level_12;
	private RadioButton btn_quick_key_level_15;
	private RadioButton btn_quick_key_level_20;

	/**
	 * Its listener is detached while resetLevelView checks a button, so a programmatic check does
	 * not send an incline.
	 */
	public  RadioGroup rg_quick_level;

	private RadioButton btn_quick_key_stride_19;
	private RadioButton btn_quick_key_stride_20;
	private RadioButton btn_quick_key_stride_21;
	private RadioButton btn_quick_key_stride_22;
	private RadioButton btn_quick_key_stride_23;
	private RadioButton btn_quick_key_stride_24;
	private RadioButton btn_quick_key_stride_25;


	public  RadioGroup rg_quick_stride;

	/**
	 * Ordinal of the run mode read from StorageParam in startFloat; it indexes className and
	 * selects the incline handling in setInclineValue and dealInclineByRunModel.
	 */
	private int curRunMode;
	/**
	 * what values for mMyHandler: MEG_HIDE_VIEW closes the quick panels, MEG_CTRL_HIDE_VIEW may
	 * hide the whole bar.
	 */
	private  final int MEG_HIDE_VIEW = 1005;
	private  final int MEG_CTRL_HIDE_VIEW = 1006;
	/**
	 * The pauseTimer pair drives the quick-panel auto-hide and the hideTimer pair the window
	 * auto-hide; each start method cancels its own pair before scheduling again.
	 */
	public Timer pauseTimer;
	public EmptyMessageTask pauseTimerTask;
	public Timer hideTimer;
	public EmptyMessageTask hideTimerTask;



	@Override
	public void setSafeState() {
		Log.d(TAG," setSafeState callback");
	}

	/**
	 * The context has to be an Activity, since both the cast and getApplication depend on it;
	 * nothing else is set up until startFloat.
	 */
	public RunCtrlFloatWindow(Context cxt)
	{
		mWindowManager = (WindowManager) ((Activity)cxt).getApplication()
				.getSystemService(Context.WINDOW_SERVICE);
		mContext = cxt;
		activity = (Activity) cxt;
	}
    /**
     * Steps run in a fixed order: read settings and limits, inflate, bind views, choose the
     * starting state, add the window, then wire listeners and apply mode locks, which need the
     * bound views.
     */
    public  void startFloat(RunningParam runningParam, FloatWindowManager floatWindowManager)
    {
        // Cleared so that a level error in this session is forwarded by errorEventPro again until
        // setE4E5E6Tip marks it shown.
        isMetric = StorageParam.getIsMetric(null);
        isFirstE4E5E6 = false;
		curRunMode = StorageParam.getRunMode(mContext);
		// Registers for serial events before the view exists; onCmdEvent ignores most events until
		// mFloatWindowManager.isStartFloatFinish is set.
		SerialUtils.getInstance().registerFloatWin(this);
		mFloatWindowManager = floatWindowManager;
		mFloatWindowManager.minSpeedSetting = StorageParam.getMinSpeed(mContext);
		mFloatWindowManager.maxInclineSetting = StorageParam.getMaxLevel(mContext);
		mFloatWindowManager.minInclineSetting = StorageParam.getMinLevel(mContext);
			// In the four heart-rate modes the upper incline limit comes from
			// RunningDataManager.maxHrcIncline instead of the stored maximum, so the watchers and
			// checkInclineClickEnable stop at that value.
			if(RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_TARGET.ordinal()
                    ||	RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_INTERVAL.ordinal()
					|| RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_FAT_BURN.ordinal()
					||	RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_CARDIO.ordinal()){
				mFloatWindowManager.maxInclineSetting = RunningDataManager.getInstance().maxHrcIncline;
			}

		mRunningParam = runningParam;

		DisplayMetrics dm = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(dm);
		// Full screen width with a fixed height, anchored bottom-left at offset 0,0.
		float_win_w = dm.widthPixels;
        float_win_h = activity.getResources().getDimensionPixelSize(R.dimen.win_dp_px_278_y);

		mFloatWindow = CreateFloatWindow(R.layout.float_window_running_ctrl, Gravity.BOTTOM | Gravity.LEFT, 0, 0, float_win_w, float_win_h);

		img_running_ctrl_bg    = (ImageView) mFloatWindow.findViewById(R.id.img_running_ctrl_bg);

		txt_running_pause_continue = (TextView) mFloatWindow.findViewById(R.id.txt_running_pause_continue);
		txt_running_pause_quit = (TextView) mFloatWindow.findViewById(R.id.txt_running_pause_quit);
		txt_running_pause_pause = (TextView) mFloatWindow.findViewById(R.id.txt_running_pause_pause);

		text_incline = (TextView) mFloatWindow.findViewById(R.id.txt_running_incline);
		btn_running_incline_up = (LongClickImage) mFloatWindow.findViewById(R.id.btn_running_incline_up);
		btn_running_incline_down   = (LongClickImage) mFloatWindow.findViewById(R.id.btn_running_incline_down);
		btn_running_cool_down    = (ImageView) mFloatWindow.findViewById(R.id.btn_running_cool_down);
		btn_running_stop = (ImageView) mFloatWindow.findViewById(R.id.btn_running_stop);
		txt_running_stop_start_skip = (TextView) mFloatWindow.findViewById(R.id.txt_running_stop_start_skip);
        txt_running_watt = (TextView) mFloatWindow.findViewById(R.id.txt_running_watt);

        btn_running_pause_finish = (ImageView) mFloatWindow.findViewById(R.id.btn_running_pause_finish);


		quick_level_bottom_layout = (LinearLayout) mFloatWindow.findViewById(R.id.quick_level_bottom_layout);

		btn_quick_key_level_03    = (RadioButton) mFloatWindow.findViewById(R.id.btn_quick_key_level_03);
		btn_quick_key_level_06   = (RadioButton) mFloatWindow.findViewById(R.id.btn_quick_key_level_06);
		btn_quick_key_level_09    = (RadioButton) mFloatWindow.findViewById(R.id.btn_quick_key_level_09);
		btn_quick_key_level_12   = (RadioButton) mFloatWindow.findViewById(R.id.btn_quick_key_level_12);
		btn_quick_key_level_15    = (RadioButton) mFloatWindow.findViewById(R.id.btn_quick_key_level_15);
		btn_quick_key_level_20   = (RadioButton) mFloatWindow.findViewById(R.id.btn_quick_key_level_20);
		// Runs before the group listener is attached; while the panel is GONE it returns at once.
		resetLevelView ();

		rg_quick_level = (RadioGroup) mFloatWindow.findViewById(R.id.rg_quick_level);
		rg_quick_level.setOnCheckedChangeListener(levelListener);

		quick_stride_bottom_layout = (LinearLayout) mFloatWindow.findViewById(R.id.quick_stride_bottom_layout);
		btn_quick_key_stride_19 = (RadioButton)mFloatWindow.findViewById(R.id.btn_quick_key_stride_19);
		btn_quick_key_stride_20 = (RadioButton)mFloatWindow.findViewById(R.id.btn_quick_key_stride_20);
		btn_quick_key_stride_21 = (RadioButton)mFloatWindow.findViewById(R.id.btn_quick_key_stride_21);
		btn_quick_key_stride_22 = (RadioButton)mFloatWindow.findViewById(R.id.btn_quick_key_stride_22);
		btn_quick_key_stride_23 = (RadioButton)mFloatWindow.findViewById(R.id.btn_quick_key_stride_23);
		btn_quick_key_stride_24 = (RadioButton)mFloatWindow.findViewById(R.id.btn_quick_key_stride_24);
		btn_quick_key_stride_25 = (RadioButton)mFloatWindow.findViewById(R.id.btn_quick_key_stride_25);
		resetStrideView ();

		rg_quick_stride = (RadioGroup) mFloatWindow.findViewById(R.id.rg_quick_stride);
		rg_quick_stride.setOnCheckedChangeListener(striderListener);

		btn_quick_level_1    = (ImageView) mFloatWindow.findViewById(R.id.btn_quick_level_1);
		btn_quick_level_2    = (ImageView) mFloatWindow.findViewById(R.id.btn_quick_level_2);
		btn_quick_stride_length = (ImageView) mFloatWindow.findViewById(R.id.btn_quick_stride_length);

		// E1200 devices show the second level button and the stride button; other devices show
		// only the first level button.
		if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()){
			btn_quick_level_1.setVisibility(View.GONE);
			btn_quick_level_2.setVisibility(View.VISIBLE);
			btn_quick_stride_length.setVisibility(View.VISIBLE);
		}else {
			btn_quick_level_1.setVisibility(View.VISIBLE);
		}

		// Four starting states: cool-down page, warm-up page, stopped or paused (any sysRunStatus
		// other than STA_MOT), or already running.
		if(mRunningParam.isCoolDownPage)
		{
			enterCoolDownInRunning ();
		}
		else if(mRunningParam.isWarmUpPage)
		{
			runStatus = WARMUP_STATUS;
			txt_running_stop_start_skip.setText(R.string.running_text_skip);
			if(MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal())
			{
				if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()){
					btn_quick_level_1.setVisibility(View.GONE);
					btn_quick_level_2.setVisibility(View.VISIBLE);
					btn_quick_stride_length.setVisibility(View.VISIBLE);
				}else {
					btn_quick_level_1.setVisibility(View.VISIBLE);
				}
				disableOnclickEvent();
			}
			else
			{
                // Warm-up already under way: the warm-up hint replaces the quit text in a large
                // font, the quick buttons are hidden and the controls enabled.
                txt_running_pause_quit.setVisibility(View.VISIBLE);
                txt_running_pause_quit.setTextColor(ContextCompat.getColor(mContext ,R.color.default_white));////////////开始热身显示
			    txt_running_pause_quit.setText(R.string.running_text_hint_9);
			    txt_running_pause_quit.setTextSize(mContext.getResources().getDimensionPixelSize(R.dimen.font_size_65pt));


				btn_quick_level_1.setVisibility(View.GONE);
				btn_quick_level_2.setVisibility(View.GONE);
				btn_quick_stride_length.setVisibility(View.GONE);
				enableOnclickEvent();
			}
			isContinueRun = true;
			img_running_ctrl_bg.setImageDrawable(ContextCompat.getDrawable(mContext , R.drawable.img_sportmode_under_bar_cool_warm));
			txt_running_stop_start_skip.setVisibility(View.VISIBLE);
			btn_running_stop.setVisibility(View.GONE);
			btn_running_cool_down.setVisibility(View.GONE);
			btn_running_incline_up.setVisibility(View.VISIBLE);
			btn_running_incline_down.setVisibility(View.VISIBLE);
			// A second STA_WARM_UP test: warm-up has not begun, so the skip label and background
			// set above are replaced by start; otherwise warm-up counts as running and
			// sysRunStatus is forced to STA_MOT.
			if(MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal())
			{
				runStatus = WARMUP_STATUS;
				txt_running_stop_start_skip.setText(R.string.running_text_start);
                img_running_ctrl_bg.setImageDrawable(ContextCompat.getDrawable(mContext , R.drawable.img_sportmode_under_bar_media_start));

			}
			else
			{
				mRunningParam.isWarmUpPage = true;
				MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
			}
		}
		else
		{
			// Any status other than STA_MOT counts as not running here.
			if(MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal())
			{
				if(mRunningParam.isPausePage)
				{
					// runStatus is set to PAUSE_STATUS first so that enterPausePage takes its
					// pause path through startOrStopRunning.
					runStatus = PAUSE_STATUS;
					enterPausePage ();
				}
				else
				{
					runStatus = START_STATUS;
					txt_running_stop_start_skip.setText(R.string.running_text_start);
					img_running_ctrl_bg.setImageDrawable(ContextCompat.getDrawable(mContext , R.drawable.img_sportmode_under_bar_media_start));
					txt_running_stop_start_skip.setVisibility(View.VISIBLE);
					btn_running_cool_down.setVisibility(View.GONE);
					btn_running_stop.setVisibility(View.GONE);
					// Stopped: everything but the start label is disabled until startOrStopRunning
					// starts the run.
					disableOnclickEvent();
					btn_running_incline_up.setEnabled(false);
					btn_running_incline_down.setEnabled(false);
					btn_quick_level_1.setEnabled(false);
					btn_quick_level_2.setEnabled(false);
					btn_quick_stride_length.setEnabled(false);
					isContinueRun = false;
				}
			}
			else
			{
				// Running: the stop and cool-down buttons replace the start label and the controls
				// are enabled.
				runStatus = PAUSE_STATUS;
				txt_running_stop_start_skip.setText(R.string.running_text_stop);
				isContinueRun = true;
				img_running_ctrl_bg.setImageDrawable(ContextCompat.getDrawable(mContext , R.drawable.img_sportmode_under_bar));
				txt_running_stop_start_skip.setVisibility(View.GONE);
				btn_running_cool_down.setVisibility(View.VISIBLE);
				btn_running_stop.setVisibility(View.VISIBLE);
				btn_running_incline_up.setVisibility(View.VISIBLE);
				btn_running_incline_down.setVisibility(View.VISIBLE);
				enableOnclickEvent();
			}
		}
		// The window is added only after the starting state is set, so it first appears in that
		// state.
		AddView(mFloatWindow);


		setListenerEvent();

		// isFitnessHrcMode is true for the fitness-test run mode; there speed and incline are
		// disabled through the manager.
		if(isFitnessHrcMode())
		{
			mFloatWindowManager.setSpeedAndInclineEnable(false , false);
		}

			// Tag -1 makes an incline click ring the buzzer in onClick; a tag of 1 silences one
			// click and is reset to -1 there.
			btn_running_incline_up.setTag(-1);
			btn_running_incline_down.setTag(-1);


		// While the safe key reports not safe, the start/skip label stays disabled.
		SafeKeyTimer.getInstance().registerSafeCb(this);
		if(!SafeKeyTimer.getInstance().getIsSafe())
		{
			txt_running_stop_start_skip.setEnabled(false);
		}

		// With a level error the incline text shows an error code in place of a number; otherwise
		// the incline of the warm-up, cool-down or current stage is shown.
		if (ErrorProcManager.getInstance().isLevelError())
		{
			setE4E5E6Tip ();
		}
		else
			{
				if (mRunningParam.isWarmUpPage) {
					upDateIncline(mRunningParam.warmUpIncline);
				} else if (mRunningParam.isCoolDownPage) {
					upDateIncline(mRunningParam.coolDownIncline);
				} else {
					upDateIncline(mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum]);
				}
			}
		// Fitness test on devices other than E1000 and E1200: the incline buttons stay locked
		// outside cool-down.
		if(RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()&&
				MachineManager.getInstance().deviceType!=CTConstant.Device.E1000.ordinal() &&
				MachineManager.getInstance().deviceType!=CTConstant.Device.E1200.ordinal()){
			if(!mRunningParam.isCoolDownPage) {
				btn_running_incline_up.setEnabled(false);
				btn_running_incline_down.setEnabled(false);
			}
		}
		//限制跑步机的坡度为无坡度
		if((RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal()&&
				!mRunningParam.isCoolDownPage)||mRunningParam.isEnterAutoCtrl){
			btn_running_incline_up.setEnabled(false);
			btn_running_incline_down.setEnabled(false);
			btn_quick_level_1.setEnabled(false);
			btn_quick_level_2.setEnabled(false);
		}
    }
	/**
	 * Fires when a quick level button becomes checked: the 5 s auto-hide restarts and an absolute
	 * incline is sent. The 20 button is capped at maxInclineSetting, so with a limit of 16 it sets
	 * 16.
	 */
	RadioGroup.OnCheckedChangeListener levelListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			Support.buzzerRingOnce();
			startHideViewTimer(5000, 1000);
			switch (checkedId) {
				case R.id.btn_quick_key_level_03:
					Support.buzzerRingOnce();
					setInclineValue(0,3);
					break;
				case R.id.btn_quick_key_level_06:
					Support.buzzerRingOnce();
					setInclineValue(0,6);
					break;
				case R.id.btn_quick_key_level_09:
					Support.buzzerRingOnce();
					setInclineValue(0,9);
					break;
				case R.id.btn_quick_key_level_12:
					Support.buzzerRingOnce();
					setInclineValue(0,12);
					break;
				case R.id.btn_quick_key_level_15:
					Support.buzzerRingOnce();
					setInclineValue(0,15);
					break;
				case R.id.btn_quick_key_level_20:
					Support.buzzerRingOnce();
					setInclineValue(0,Math.min(20, mFloatWindowManager.maxInclineSetting));
					break;

				default:
					break;
			}
		}
	};

	/**
	 * Stores the chosen stride (19 to 25) in MachineManager.curStride and sends stride minus 18 to
	 * setInclineCount, so 22 sends 4; strideChange and the E1200 panel keys use the same mapping.
	 */
	RadioGroup.OnCheckedChangeListener striderListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			 Support.buzzerRingOnce();
			startHideViewTimer(5000, 1000);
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
				default:
					break;
			}
		}
	};
	@Override
	public void onClick(View v){
		switch (v.getId()){
			// Finish and quit share this path: sysRunStatus becomes STA_MOT, the mode's activity
			// is brought back, refresh and the window stop, third-party media is closed, and the
			// release flags are set including the summary flag.
			case R.id.btn_running_pause_finish:
			case R.id.txt_running_pause_quit: // 退出
			{
				Support.buzzerRingLong(1000);
				MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
				// className is indexed by curRunMode; see className for its order.
				Support.doStartApplicationWithPackageName(activity, pkgName, className[curRunMode]);

				mFloatWindowManager.stopRefreshRunningParam ();
				mFloatWindowManager.stopFloatWindow();
                WaHooUtils.getInstance().isChangeEquipmentState = 1;
                WaHooUtils.getInstance().isSendEmptyData = true;
				//关闭第三方应用
				Locale locale = activity.getResources().getConfiguration().locale;
				String language = locale.getLanguage();
				Support.killThirdApp(language,activity, RunningDataManager.getInstance().mediaType);
				RunningDataManager.getInstance().isMediaMode = false;

				RunningDataManager.getInstance().isReleaseQuitFlag = true;
                RunningDataManager.getInstance().isReleaseSummary  = true;
				Log.d(TAG, "----------txt_running_pause_quit--------");
				break;
			}
			case R.id.btn_running_stop: // 暂停键 停止键
			case R.id.txt_running_stop_start_skip: // 暂停键 停止键 开始按钮 跳过按钮
			{
				// Branch order: a warm-up not yet begun (STA_WARM_UP) starts, a running warm-up
				// ends, cool-down is skipped and finished, PAUSE_STATUS forwards to the finish
				// button, and START_STATUS starts the run.
				if(runStatus == WARMUP_STATUS && MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal())
				{
					startWarmUp();
				}else if(runStatus == WARMUP_STATUS){
					Support.buzzerRingLong(1000);
					Log.d(TAG, "===endWarmUp==");
					endWarmUp();

				}
				else if(runStatus == COOLDOWN_STATUS)
				{
					mRunningParam.isSkipCooldown = true;
					finishCtrlCoolDown (true);
				}else if(runStatus == PAUSE_STATUS){
					// In PAUSE_STATUS a press on these buttons takes the finish path above through
					// performClick.
					btn_running_pause_finish.performClick();
				}
				 else {
					 // In the fitness test the stop button ends the test by returning to the
					 // running screen instead of changing state.
					 if(v.getId() == R.id.btn_running_stop&&
							 RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()){
						 mRunningParam.isClickEnd = true;
						 Log.d(TAG, "===backHomeOrRunningSurface=1=");
						 backHomeOrRunningSurface();
						 return;
					 }
					startOrStopRunning();
				}
				break;
			}
			case R.id.btn_running_cool_down: //冷身键
            {
				Support.buzzerRingLong(1000);
                // Fitness test: cool-down starts without the parameter window's cool-down step
                // (true) and the screen switches back at once; other modes show the parameter
                // window and let it enter cool-down too.
                if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal())
                {
                    enterCoolDown1(true);
					mRunningParam.isAutoEnd = false;
					mRunningParam.isEnterCooldowning = true;
					Log.d(TAG, "===backHomeOrRunningSurface=0=");
					backHomeOrRunningSurface();
                }
				else
                {
					mFloatWindowManager.showParamFloatWindow();
                    enterCoolDown1(false);
                }
				break;
			}
			case R.id.txt_running_pause_continue: // 暂停界面 继续按钮
			{
				// Restores the running layout, then re-enters onClick through btn_running_stop;
				// with runStatus at START_STATUS after a pause, that press resumes through
				// startOrStopRunning.
				img_running_ctrl_bg.setImageDrawable(ContextCompat.getDrawable(mContext , R.drawable.img_sportmode_under_bar));
                txt_running_pause_pause.setVisibility(View.GONE);

                txt_running_pause_quit.setVisibility(View.GONE);
                txt_running_pause_quit.setTextColor(ContextCompat.getColor(mContext ,R.color.default_white));

				txt_running_pause_continue.setVisibility(View.GONE);
				txt_running_stop_start_skip.setVisibility(View.GONE);
				btn_running_stop.setVisibility(View.VISIBLE);
				btn_running_cool_down.setVisibility(View.VISIBLE);
				btn_running_stop.setEnabled(true);
				btn_running_stop.performClick();
                break;
            }
			// Opening the level panel starts the 5 s auto-hide and checks the button matching
			// curLevel; closing it cancels the timer. The stride panel is closed either way, so at
			// most one panel shows.
			case R.id.btn_quick_level_1:
			case R.id.btn_quick_level_2:{
				Support.buzzerRingOnce();
				if(quick_level_bottom_layout.getVisibility() == View.VISIBLE) {
					quick_level_bottom_layout.setVisibility(View.GONE);
					stopHideViewTimer();
				}else {
					startHideViewTimer(5000, 1000);
					quick_level_bottom_layout.setVisibility(View.VISIBLE);
					resetLevelView();
				}
				quick_stride_bottom_layout.setVisibility(View.GONE);
				break;
			}
			case R.id.btn_quick_stride_length:{

				Support.buzzerRingOnce();
				if(quick_stride_bottom_layout.getVisibility() == View.VISIBLE){
					quick_stride_bottom_layout.setVisibility(View.GONE);
					stopHideViewTimer();
				}else {
					startHideViewTimer(5000, 1000);
					quick_stride_bottom_layout.setVisibility(View.VISIBLE);
					resetStrideView();
				}
				quick_level_bottom_layout.setVisibility(View.GONE);
				break;
			}
			case R.id.btn_running_incline_down: //坡度下降
			{
				// A tag of 1 skips the buzzer once and resets the tag; any other value rings it.
				// The step is one unit, never below 1 (see setInclineValue).
				if((Integer)btn_running_incline_down.getTag() != 1) {
					Support.buzzerRingOnce();
				}
				else{
					btn_running_incline_down.setTag(-1);
				}
                setInclineValue(-1 , 0);
				break;
			}
			case R.id.btn_running_incline_up: //坡度上升
			{
				// Same tag rule as the down button; the step stops at maxInclineSetting.
				if((Integer)btn_running_incline_up.getTag() != 1) {
					Support.buzzerRingOnce();
				}else{
					btn_running_incline_up.setTag(-1);
				}
                setInclineValue(1 , 0);
				 Log.d(TAG,"=====etInstance().curIncline========"+MachineManager.getInstance().curIncline);
                break;
            }
			default:
				break;
		}
   }
	/*
	 * 创建浮动窗口设置布局参数的通用方法
	 */
	private RelativeLayout CreateFloatWindow(int xmlPrm, int gravity, int x, int y, int width, int height)
	{
		// Builds overlay parameters: TYPE_PHONE places the bar above applications and
		// FLAG_NOT_FOCUSABLE leaves key focus with the window underneath. The parameters are only
		// stored here; AddView uses them.
		RelativeLayout mWinLayout = (RelativeLayout) GetView(xmlPrm);
		WindowManager.LayoutParams paramsPrm = new WindowManager.LayoutParams();
		paramsPrm.type = WindowManager.LayoutParams.TYPE_PHONE;
		paramsPrm.format = 1;
		paramsPrm.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
		paramsPrm.gravity = gravity;
		paramsPrm.x = x;
		paramsPrm.y = y;
		paramsPrm.width = width;
		paramsPrm.height = height;
		paramsPrm.windowAnimations = android.R.style.Animation_Translucent;
		setParams(paramsPrm);
		mWinLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		return mWinLayout;
	}

	/*
	 * 通过布局xml资源文件获取具体的view
	 */
	public View GetView(int xmlPrm)
	{
		RelativeLayout returnLay = null;
		// Inflated with the application context and no parent, so the layout root must be a
		// RelativeLayout or the cast fails. Measuring with UNSPECIFIED specs gives the view its
		// natural size before it is attached.
		returnLay = (RelativeLayout) LayoutInflater.from(activity.getApplication()).inflate(xmlPrm, null);
		returnLay.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return returnLay;
	}

	/*
	 * 保存WindowManager.LayoutParams对象信息
	 */
	private void setParams(WindowManager.LayoutParams paramsPrm)
	{
		wmParams = paramsPrm;
	}




	// 删除一个view
	private synchronized void RemoveView(View viewPrm)
	{
		// Only mFloatWindow is handled and any other view is ignored; the flag turns a second
		// removal into a no-op.
		if (viewPrm == mFloatWindow) {
			if (!mFloatAdded) {
				return;
			}
			mWindowManager.removeView(viewPrm);
			mFloatAdded = false;
		}
	}

	// 添加一个view
	private synchronized void AddView(View viewPrm)
	{
		// Mirror of RemoveView: a second add is skipped, and the flag is set only after addView
		// returns.
		if (viewPrm == mFloatWindow) {
			if (mFloatAdded) {
				return;
			}
			mWindowManager.addView(viewPrm, wmParams);
			mFloatAdded = true;
		}
	}



    public void stopFloat()
    {
		// Resets the last media type, cancels the quick-panel timer and unregisters from serial
		// events before removing the window; mFloatWindow is then null, so showFloatWindow and
		// hideFloatWindow do nothing afterwards.
		RunningDataManager.getInstance().mediaLastType = -1;
		stopHideViewTimer();
		SerialUtils.getInstance().unregisterFloatWin(this);
		if (mFloatWindow != null && mFloatAdded) {
			RemoveView(mFloatWindow);
			mFloatWindow = null;
		}
    }
	/*
	 * 模拟按键
	 */
	public static void simulateKey(final int KeyCode)
	{
		// Instrumentation.sendKeyDownUpSync may not run on the main thread, so the key is sent
		// from a new thread; failures are only logged.
		new Thread()
		{
			public void run()
			{
				try
				{
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyCode);
				}
				catch (Exception e)
				{
					Log.e("Exception", e.toString());
				}
			}
		}.start();
	}

	/*
	 * 设置按键监听事件
	 */
	public void setListenerEvent()
	{
		// The quick radio buttons also get this click listener, but onClick has no case for their
		// ids; selection is handled by the group listeners.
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

		btn_quick_level_1.setOnClickListener(this);
		btn_quick_level_2.setOnClickListener(this);
		btn_quick_stride_length.setOnClickListener(this);

		btn_running_pause_finish.setOnClickListener(this);
        btn_running_incline_up.setOnClickListener(this);
        btn_running_incline_down.setOnClickListener(this);
		txt_running_stop_start_skip.setOnClickListener(this);
		btn_running_cool_down.setOnClickListener(this);
		btn_running_stop.setOnClickListener(this);

		// One incline text watcher is attached, chosen by run mode; each reacts to every change of
		// the shown incline to bring the bar forward and to enable or disable the up and down
		// buttons.
		if(isFitnessHrcMode())
		{
			text_incline.addTextChangedListener(new TextWatcher() {

				// lastValue holds the text before each change; parsing can fail on an error code,
				// which is caught and leaves the previous value.
				float lastValue = -1;
				float afterValue = -1;
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					try
					{
						lastValue = Float.valueOf(StringUtil.removeUnit(text_incline.getText().toString().trim()));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					if(RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()
							&& MachineManager.getInstance().deviceType !=  CTConstant.Device.E1000.ordinal() &&
							MachineManager.getInstance().deviceType !=  CTConstant.Device.E1200.ordinal())
					{

					}
					// The level-error check comes before parsing: the text then holds the code set
					// by setE4E5E6Tip, which Float.valueOf cannot parse.
					if (ErrorProcManager.getInstance().isLevelError())
					{
							shouldShowWindow (1);
							return;
					}
					afterValue = Float.valueOf(StringUtil.removeUnit(text_incline.getText().toString().trim()));

					// A change of value brings this bar forward if the manager reports it hidden.
					shouldShowWindow (lastValue , afterValue , 1);

                    // R1000 and U1000 outside cool-down, and any sysRunStatus other than warm-up,
                    // cool-down or STA_MOT, leave the buttons as they are.
                    if(!mRunningParam.isCoolDownPage && (MachineManager.getInstance().deviceType == CTConstant.Device.R1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.U1000.ordinal()))
                    {
						return;
                    }
					else if(MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal()
							&&MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_COOL_DOWN.ordinal()
							&&MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal())
                    {
						return;
                    }
					// At or above the maximum up is disabled; at or below the minimum down is
					// disabled; between them both are re-enabled unless constant power holds the
					// incline outside cool-down.
					if(afterValue>=mFloatWindowManager.maxInclineSetting)
					{
						btn_running_incline_up.setEnabled(false);
					}
					else if(afterValue<=mFloatWindowManager.minInclineSetting)
					{
						btn_running_incline_down.setEnabled(false);
					}
					else
					{
						if(RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal()||
								mRunningParam.isCoolDownPage)
						{
							if(!btn_running_incline_up.isEnabled())
							{
								btn_running_incline_up.setEnabled(true);
							}
							if(!btn_running_incline_down.isEnabled())
							{
								btn_running_incline_down.setEnabled(true);
							}
						}
					}
				}
			});
		}
		else if(isFitnessDistanceMode())
		{
			text_incline.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					if (ErrorProcManager.getInstance().isLevelError())
					{
						shouldShowWindow (1);
						return;
					}

				}
			});
		}
		else
		{
			// Modes other than the four heart-rate modes.
			if(curRunMode != CTConstant.RunMode.IDLE_HRCS_CARDIO.ordinal() &&
					curRunMode != CTConstant.RunMode.IDLE_HRCS_TARGET.ordinal() &&
					curRunMode != CTConstant.RunMode.IDLE_HRCS_FAT_BURN.ordinal() &&
					curRunMode != CTConstant.RunMode.IDLE_HRCS_INTERVAL.ordinal()
					)
			{
				text_incline.addTextChangedListener(new TextWatcher() {

					float lastValue = -1;
					float afterValue = -1;
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						try
						{
							lastValue = Float.valueOf(StringUtil.removeUnit(text_incline.getText().toString().trim()));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						if (ErrorProcManager.getInstance().isLevelError())
						{
							shouldShowWindow (1);
							return;
						}

						afterValue = Float.valueOf(StringUtil.removeUnit(text_incline.getText().toString().trim()));

						shouldShowWindow (lastValue , afterValue , 1);

						// At the maximum, down is re-enabled; at the minimum or between the
						// limits, up is re-enabled only while sysRunStatus is STA_MOT. Example
						// with limits 1 and 20: text 20 disables up and enables down, text 1
						// disables down.
						if(afterValue>=mFloatWindowManager.maxInclineSetting)
						{
							btn_running_incline_up.setEnabled(false);
							if(!btn_running_incline_down.isEnabled() && (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal()||
									mRunningParam.isCoolDownPage))
							{
								btn_running_incline_down.setEnabled(true);
							}
						}
						else if(afterValue<=mFloatWindowManager.minInclineSetting)
						{
							btn_running_incline_down.setEnabled(false);
							if(!btn_running_incline_up.isEnabled() && (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal() ||
									mRunningParam.isCoolDownPage) && MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal())
							{
								btn_running_incline_up.setEnabled(true);
								Log.d(TAG,"=========btn_running_incline_up=1=======");
							}
						}
						else
						{
							if(!btn_running_incline_up.isEnabled() && (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal() ||
									mRunningParam.isCoolDownPage) && MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal())
							{
								btn_running_incline_up.setEnabled(true);
								Log.d(TAG,"=========btn_running_incline_up=2=======");
							}
							if(!btn_running_incline_down.isEnabled() && (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal() ||
									mRunningParam.isCoolDownPage))
							{
								btn_running_incline_down.setEnabled(true);
							}

						}
					}
				});
			}
			else
			{
				// Heart-rate modes: same limits, but once isEnterAutoCtrl is set the buttons are
				// kept disabled between the limits.
				text_incline.addTextChangedListener(new TextWatcher() {

					float lastValue = -1;
					float afterValue = -1;
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						try
						{
							lastValue = Float.valueOf(StringUtil.removeUnit(text_incline.getText().toString().trim()));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}



					@Override
					public void afterTextChanged(Editable s) {
						if (ErrorProcManager.getInstance().isLevelError())
						{
							shouldShowWindow (1);
							return;
						}
						afterValue = Float.valueOf(StringUtil.removeUnit(text_incline.getText().toString().trim()));

						shouldShowWindow (lastValue , afterValue , 1);

						// Parses the text again instead of using afterValue; both read the same
						// string.
						if(Float.valueOf(StringUtil.removeUnit(text_incline.getText().toString()))>=mFloatWindowManager.maxInclineSetting)
						{
							btn_running_incline_up.setEnabled(false);
						}
						else if(Float.valueOf(StringUtil.removeUnit(text_incline.getText().toString()))<=mFloatWindowManager.minInclineSetting)
						{
							btn_running_incline_down.setEnabled(false);
						}
						else
						{
							if(!btn_running_incline_up.isEnabled()&&
									(RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal() ||
											mRunningParam.isCoolDownPage))
							{
								if(mRunningParam.isEnterAutoCtrl)
								{
									btn_running_incline_up.setEnabled(false);
								}
								else
								btn_running_incline_up.setEnabled(true);
							}
							if(!btn_running_incline_down.isEnabled()&&
									(RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal() ||
											mRunningParam.isCoolDownPage))
							{
								if(mRunningParam.isEnterAutoCtrl)
								{
									btn_running_incline_down.setEnabled(false);
								}
								else
								btn_running_incline_down.setEnabled(true);
							}
						}
					}
				});
			}
		}

	}
	public void startOrStopRunning()
	{

			// Start or resume: incline and level buttons unlock unless constant power holds the
			// incline, the stride button also needs no level error, then the fitness test on U1000
			// and R1000 locks the quick buttons again. runStatus becomes PAUSE_STATUS and refresh
			// starts with isContinueRun.
			if (runStatus == START_STATUS)
            {
                Support.buzzerRingLong(500);
				if(RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal() ||
						mRunningParam.isCoolDownPage)
				{
					checkInclineClickEnable ();
					btn_quick_level_1.setEnabled(true);
					btn_quick_level_2.setEnabled(true);
					if(!ErrorProcManager.getInstance().isLevelError())
					{
								btn_quick_stride_length.setEnabled(true);
					}
				}
                if(RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()&&
                        (MachineManager.getInstance().deviceType == CTConstant.Device.U1000.ordinal()||
                                MachineManager.getInstance().deviceType == CTConstant.Device.R1000.ordinal())){
                    btn_quick_level_1.setEnabled(false);
                   btn_quick_level_2.setEnabled(false);
                    btn_quick_stride_length.setEnabled(false);
                }
                if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()){
                    btn_quick_level_1.setVisibility(View.GONE);
                    btn_quick_level_2.setVisibility(View.VISIBLE);
                    btn_quick_stride_length.setVisibility(View.VISIBLE);
                }else {
                    btn_quick_level_1.setVisibility(View.VISIBLE);
                }

                runStatus = PAUSE_STATUS;
                txt_running_stop_start_skip.setText(R.string.running_text_stop);
                txt_running_stop_start_skip.setVisibility(View.GONE);
				btn_running_stop.setVisibility(View.VISIBLE);
                btn_running_cool_down.setVisibility(View.VISIBLE);
                img_running_ctrl_bg.setImageDrawable(ContextCompat.getDrawable(mContext , R.drawable.img_sportmode_under_bar));
				btn_running_incline_up.setVisibility(View.VISIBLE);
                btn_running_incline_down.setVisibility(View.VISIBLE);

                mFloatWindowManager.startRefreshRunningParam(isContinueRun);
                mRunningParam.isPausePage = false;
			}
			else if(runStatus == PAUSE_STATUS || runStatus == WARMUP_STATUS || runStatus == COOLDOWN_STATUS)
			{
				// Pause path, skipped on the prepare page. sysRunStatus becomes STA_PAUSE; the
				// fitness test returns to the running screen instead of showing the pause bar.
				if(mRunningParam.isPreparePage)
				{
					return;
				}
				isContinueRun = true;
				MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();

				if(isFitnessHrcMode() || isFitnessDistanceMode())
				{
					Log.d(TAG, "===backHomeOrRunningSurface=2=");
					backHomeOrRunningSurface ();
				}
				else
				{
					Support.buzzerRingOnce();

					// Pause bar: start label hidden and disabled, stop and cool-down hidden and
					// disabled, finish button and pause texts shown; continue stays disabled until
					// setContinueEnable runs on MSG_PROC_ENBLE_CONTINUE.
					runStatus = START_STATUS;

					txt_running_stop_start_skip.setVisibility(View.GONE);
					txt_running_stop_start_skip.setText(R.string.running_text_start);
					txt_running_stop_start_skip.setEnabled(false);

					btn_running_stop.setVisibility(View.GONE);
					btn_running_cool_down.setVisibility(View.GONE);

					btn_running_stop.setEnabled(false);
					btn_running_cool_down.setEnabled(false);

					btn_running_pause_finish.setVisibility(View.VISIBLE);
                    txt_running_pause_quit.setTextSize(mContext.getResources().getDimensionPixelSize(R.dimen.font_size_29pt));
                    txt_running_pause_quit.setText(R.string.running_text_hint_39);
                    txt_running_pause_continue.setText(R.string.running_text_hint_40);
					quick_level_bottom_layout.setVisibility(View.GONE);
					quick_stride_bottom_layout.setVisibility(View.GONE);
					btn_quick_level_1.setVisibility(View.GONE);
					btn_quick_level_2.setVisibility(View.GONE);
					btn_quick_stride_length.setVisibility(View.GONE);
                    img_running_ctrl_bg.setImageDrawable(ContextCompat.getDrawable(mContext , R.drawable.img_sportmode_under_bar_media_pause));

					txt_running_pause_continue.setEnabled(false);
					txt_running_pause_continue.setVisibility(View.VISIBLE);
					txt_running_pause_quit.setEnabled(true);
					txt_running_pause_quit.setVisibility(View.VISIBLE);

					btn_running_incline_up.setVisibility(View.GONE);
					btn_running_incline_down.setVisibility(View.GONE);

					// Refresh stops and the buttons are disabled while paused; isPausePage makes
					// onCmdEvent ignore the panel keys.
					mFloatWindowManager.stopRefreshRunningParam ();
					disableOnclickEvent();
					WaHooUtils.getInstance().enterPause();
					mRunningParam.isPausePage = true;
				}
			}
	}

	@Override
	public CmdMsgHandler getCmdMsgHandler() {
		return mCmdMsgHandler;
	}

	/**
	 * Created at field initialisation with this object; getCmdMsgHandler hands it to the serial
	 * layer and sendMesgProc posts to it.
	 */
	private CmdMsgHandler mCmdMsgHandler = new CmdMsgHandler(this);

	/**
	 * Passed to startRefreshRunningParam and startRefreshRunningParamNoGo; false in the stopped
	 * starting state and after endWarmUp, true elsewhere.
	 */
	private boolean isContinueRun = true;
	/**
	 * Used with Support.doStartApplicationWithPackageName to return to the activity of the current
	 * mode.
	 */
	private String pkgName = "com.galronor.treadmill";

	/**
	 * Indexed by curRunMode, so each entry's position is the mode ordinal it serves; 18 entries,
	 * four of them the same heart-rate activity, and an ordinal of 18 or more has no entry.
	 */
	private String[] className = 	new String[] {
			pkgName + ".runningActivity.quickStart.QuickStartRunningActivity",  //快速开始
			pkgName + ".runningActivity.classics.GoalRunningActivity", //经典目标
			pkgName + ".runningActivity.classics.RandomInclineRunningActivity", //随机坡度训练
			pkgName + ".runningActivity.classics.HillRunningActivity", //山形模式
			pkgName + ".runningActivity.classics.PlateauRunningActivity", //高原坡度训练
			pkgName + ".runningActivity.classics.ConstantPowerRunningActivity", //经典恒功率训练
			pkgName + ".runningActivity.classics.RaceRunningActivity",	"com.galronor.treadmill.runningActivity.intervals.IntervalsClassicRunningActivity", //经典间隙训练
			pkgName + ".runningActivity.intervals.HiitRunningActivity", //高强度间隙训练
			pkgName + ".runningActivity.intervals.CustomRunningActivity", //自定义间隙训练
			pkgName + ".runningActivity.userCustom.UserCustomRunningActivity", //用户自定义训练
			pkgName + ".runningActivity.fitnessTests.FitnessTestHrcsRunningActivity", //适应性测试
			pkgName + ".runningActivity.hrcs.HrcsRunningActivity",
			pkgName + ".runningActivity.hrcs.HrcsRunningActivity",
			pkgName + ".runningActivity.hrcs.HrcsRunningActivity",
			pkgName + ".runningActivity.hrcs.HrcsRunningActivity",
			pkgName + ".runningActivity.virtualScenes.VirtualScenesRunningActivity",
			pkgName + ".runningActivity.userCustom.UserCustomRunningActivity",
	};


	/*
	 * 错误事件处理
	 */
	@Override
	public void errorEventPro(int err)
    {
        // On isDC400Fold machines every code, 0 included, is forwarded as FLOATWIN_ERROR_PROC,
        // which onCmdEvent turns into the teardown. Otherwise 0 is dropped, -2 and codes that are
        // not level errors tear down, and a level error goes out as MSG_PROC_ERROR_CMD only until
        // setE4E5E6Tip sets isFirstE4E5E6.
        if(MachineManager.getInstance().isDC400Fold)
        {
            sendMesgProc(SerialCommand.FLOATWIN_ERROR_PROC, err);
        }
        else
		{
            if (err == 0) {
                return;
            } else if (err == -2) {
                sendMesgProc(SerialCommand.FLOATWIN_ERROR_PROC, -2);
            }
			else if (ErrorProcManager.getInstance().isLevelError(err))
			{
				if(!isFirstE4E5E6) {
					sendMesgProc(MSG_PROC_ERROR_CMD, err);
				}
			} else {
				sendMesgProc(SerialCommand.FLOATWIN_ERROR_PROC, err);
			}
	    }
    }
	/**
	 * Set by setE4E5E6Tip and cleared at the top of startFloat.
	 */
	public  boolean isFirstE4E5E6 = false;
    public void sendMesgProc(int arg1, int err)
    {
		if (null != mCmdMsgHandler) {
			// Posts a message with what 202, arg1 the event kind and arg2 the error code;
			// onCmdEvent switches on arg1 and reads arg2.
			mCmdMsgHandler.sendMessage(mCmdMsgHandler.obtainMessage(202, arg1, err));
		}
    }

    @Override
    public void onCmdEvent(Message msg)
    {
        // 命令处理事件
		if(msg.arg1 == 204)
        {
            // arg1 204 resumes only while the pause bar shows (finish button visible) and is
            // handled before the isStartFloatFinish check. The three page branches all call
            // pauseContinue, which itself tells warm-up, cool-down and normal running apart.
            if(btn_running_pause_finish.getVisibility() == View.VISIBLE)
            {
                Support.buzzerRingLong(500);
                img_running_ctrl_bg.setImageDrawable(ContextCompat.getDrawable(mContext , R.drawable.img_sportmode_under_bar));
				txt_running_pause_pause.setVisibility(View.GONE);

                txt_running_pause_quit.setVisibility(View.GONE);
				txt_running_pause_quit.setTextColor(ContextCompat.getColor(mContext ,R.color.default_white));

                txt_running_pause_continue.setVisibility(View.GONE);
				txt_running_stop_start_skip.setVisibility(View.GONE);
                // During warm-up the stop and cool-down buttons stay hidden.
                if(!mRunningParam.isWarmUpPage) {
                    btn_running_stop.setVisibility(View.VISIBLE);
                    btn_running_cool_down.setVisibility(View.VISIBLE);
                }
				btn_running_stop.setEnabled(true);
                btn_running_pause_finish.setVisibility(View.GONE);

                if(mRunningParam.isCoolDownPage)
                {
					pauseContinue ();
                }
                else if(mRunningParam.isWarmUpPage)
                {
					pauseContinue ();
                }
                else
                {
					pauseContinue ();
                }
            }
            return;
        }
	    if(!mFloatWindowManager.isStartFloatFinish)
	    {
	    	return;
	    }

		// arg1 -1 sets both buzzer flags on the run parameters and nothing else.
		if(msg.arg1 == -1)
        {
		    mRunningParam.handBuzzer = true;
            mRunningParam.disableBuzzer = true;
			return;
        }
		switch (msg.arg1)
		{
				case MSG_PROC_ERROR_CMD:
				{
					// Level error: the stride button is locked and its image swapped.
					btn_quick_stride_length.setEnabled(false);
					btn_quick_stride_length.setImageResource(R.drawable.btn_quick_stride_length_e3);
					break;
				}
				case MSG_PROC_ENBLE_CONTINUE:
				{
					setContinueEnable();
					break;
				}
				case SerialCommand.FLOATWIN_ERROR_PROC:  //// 错误命令
				{
					// arg2 0 clears the error state; any other code marks an error, and a code
					// different from the last one is saved to history with an E prefix, -2
					// excepted. Either way the session is torn down and the mode's activity
					// restarted with sysRunStatus STA_NOR.
					if(msg.arg2 == 0)
                    {
                        ErrorProcManager.getInstance().isHasERR = false;
                        ErrorProcManager.getInstance().err_status = -1;
                    }
					else
                    {
                        ErrorProcManager.getInstance().isHasERR = true;
						if(msg.arg2 == -2)
                        {

                        }
                        else if(ErrorProcManager.getInstance().err_status != msg.arg2)
                        {
                            StorageParam.saveHistoryError(mContext,  "E" + msg.arg2);
                        }

						ErrorProcManager.getInstance().err_status = msg.arg2;
                    }

                    mRunningParam.isRelease = true;
                    mFloatWindowManager.stopRefreshRunningParam();
                    mFloatWindowManager.stopFloatWindow();
                    UserInfoManager.getInstance().signOut();
                    MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal();
                    Support.doStartApplicationWithPackageName(activity, pkgName, className[curRunMode]);

                    Locale locale1 = activity.getResources().getConfiguration().locale;
                    String language1 = locale1.getLanguage();
                    Support.killThirdApp(language1,activity, RunningDataManager.getInstance().mediaType);
                    RunningDataManager.getInstance().isMediaMode = false;

                    RunningDataManager.getInstance().isReleaseQuitFlag = true;
                    Support.MusicPause(mContext);
                    return;
				}
				default:
					break;
		}

		// Panel keys act only while running on a normal page; constant power outside cool-down
		// ignores them.
		if(!mRunningParam.isPausePage && !mRunningParam.isPreparePage && !mRunningParam.isMaxProgramTimePage)
		{
			if(RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal() &&
					!mRunningParam.isCoolDownPage)
			{
				return;
			}
			// Incline keys work when automatic control is off, or for the fitness test on E1000
			// and E1200 (&& binds tighter than ||). 136 and 144 step down with a buzzer, 137, 138,
			// 149 and 150 silently; 140 and 148 step up with a buzzer, 141, 142, 145 and 146
			// silently.
			if(!mRunningParam.isEnterAutoCtrl
					|| (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal())
					&& RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal())
			{
				// 面板坡度按键
				switch (msg.arg1)
				{
					case 136:
					case 144:
					{
						Support.buzzerRingOnce();

						setInclineValue(-1, 0);
						break;
					}
					case 137:
					case 138:
					case 149:
					case 150:
					{
						setInclineValue(-1, 0);
						break;
					}
					case 140:
					case 148:
                    {
						Support.buzzerRingOnce();

                        setInclineValue(1, 0);
                        break;
                    }
					case 141:
                    case 142:
                    case 145:
					case 146:
                    {
						setInclineValue(1, 0);
                        break;
                    }
					default:
						break;
				}
			}
			// E1200 stride keys: each pair sets a fixed stride and sends stride minus 18 (20 sends
			// 2, 25 sends 7); 28/29 and 32/33 step the stride through strideChange. performClick
			// toggles the stride panel, then resetStrideView checks the matching button if the
			// panel is open.
			if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()){
				// 步幅按键
				switch (msg.arg1){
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
				resetStrideView();
			}
		}
    }

	/**
	 * 快捷键坡度操作处理
	 * **/
	private synchronized void quickKeyEventForIncline(int mIncline){

		// Ignored when quick keys are off or in the fitness test. A key value above
		// maxInclineSetting rings twice and clamps: with a limit of 16 and a key value of 20 the
		// incline becomes 16.
		if(!MachineManager.getInstance().isOpenQuickKey){
			return;
		}
		if(isFitnessDistanceMode()){
			return;
		}

		float inclineValue = mFloatWindowManager.maxInclineSetting;
		if (SerialCommand.getKeyValue(mIncline) > inclineValue) {
			Support.buzzerRingMoreTime(50, 2);
		} else {//未超出最大坡度设置值
			inclineValue = SerialCommand.getKeyValue(mIncline);
			Support.buzzerRingOnce();
		}

		setInclineValue (0 , inclineValue);
	}

    public synchronized void setInclineValue(int isUp , float mIncline)
    {

        // isUp 1 steps up, -1 steps down, 0 sets mIncline directly; nothing happens while
        // runStageNum is -1.
        Integer mShowItemNum = 0;
        float mShowInclineValue = 0.0f;
        if(mRunningParam.runStageNum == -1)
        {
            return;
        }
        float oldIncline = 0;
        mShowItemNum = mRunningParam.runStageNum;
        // HIIT and custom intervals keep every round in levelArray at 30 stages per round, so
        // stage 4 of round 2 reads index 34.
        if(curRunMode == CTConstant.RunMode.IDLE_INTERVAL_HIIT.ordinal()
        ||curRunMode == CTConstant.RunMode.IDLE_INTERVAL_CUSTOM.ordinal())
        {
            mShowItemNum = mRunningParam.runStageNum + (mRunningParam.round - 1)* 30;
            oldIncline = RunningDataManager.getInstance().levelArray[mShowItemNum];
        }
        else
        {
            oldIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        }
        // Warm-up and cool-down pages start from their own incline instead of the stage value.
        if(mRunningParam.isWarmUpPage)
        {
            oldIncline = mRunningParam.warmUpIncline;
        }
        else if(mRunningParam.isCoolDownPage)
        {
            oldIncline = mRunningParam.coolDownIncline;
        }

        mShowInclineValue = oldIncline;
        if(isUp == 1)
        {

            // Up adds 1 while the integer part is below the maximum: 5 with a limit of 20 becomes
            // 6, 20 stays 20.
            if((int)oldIncline<mFloatWindowManager.maxInclineSetting)
            {
                mShowInclineValue = oldIncline   + 1.0f;
            }
			else
				{
					mShowInclineValue = oldIncline;
				}
            Log.d(TAG,"=====etInstance().curIncline========"+mShowInclineValue);
        }
        else if(isUp == -1)
        {
            // Down subtracts 1 only above 1, so 2 becomes 1 and 1 stays 1; minInclineSetting is
            // not consulted here.
            if(oldIncline>1.0f)
            {
                mShowInclineValue = oldIncline - 1.0f;
            }

        }
        else if(isUp == 0)
        {
            // The absolute value is used as given, with no clamping in this method.
            mShowInclineValue = mIncline;
        }
        // Warm-up and cool-down write their own incline and MachineManager.curIncline and clear
        // isChangeIncline; other pages go through dealInclineByRunModel, then setRunProgSpeedSlope
        // writes curIncline from the stage array.
        if(mRunningParam.isWarmUpPage)
        {
            mRunningParam.warmUpIncline = mShowInclineValue;
			MachineManager.getInstance().curIncline = mRunningParam.warmUpIncline;
            mRunningParam.isChangeIncline = 0;
			if(ErrorProcManager.getInstance().isLevelError())
			{
				setE4E5E6Tip ();
			}
			else
				{
					upDateIncline (mRunningParam.warmUpIncline);
				}
        }
        else if(mRunningParam.isCoolDownPage)
        {
            mRunningParam.coolDownIncline = mShowInclineValue;
			MachineManager.getInstance().curIncline =  mRunningParam.coolDownIncline;
			Log.d(TAG,"=====etInstance().curIncline========"+MachineManager.getInstance().curIncline);
            mRunningParam.isChangeIncline = 0;
			if(ErrorProcManager.getInstance().isLevelError())
			{
				setE4E5E6Tip ();
			}
			else
				{
					upDateIncline (mRunningParam.coolDownIncline);
				}
        }
        else
        {
            dealInclineByRunModel(mShowInclineValue , mShowItemNum);
            setRunProgSpeedSlope(mRunningParam.runStageNum);
        }

		// curLevel follows the truncated incline; the level panel is resynced through
		// runOnUiThread so the radio buttons change on the UI thread whichever thread calls this.
		MachineManager.getInstance().curLevel = (int)MachineManager.getInstance().curIncline;
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resetLevelView ();
			}
		});
    }

	/**
	 * 刷新当前运行段的坡度显示，并设置当前速度和坡度
	 *
	 * @param mShowItemNum
	 *            :当前的运行段
	 */
	public synchronized void setRunProgSpeedSlope(int mShowItemNum) {
		// A negative stage index is treated as stage 0. Shows the warm-up or stage incline, or the
		// error code, then copies that stage's speed and incline into MachineManager.
		if (mShowItemNum < 0) {
			mShowItemNum = 0;
		}

		if (ErrorProcManager.getInstance().isLevelError())
		{
			setE4E5E6Tip ();
		}
		else
		{
			upDateIncline(mRunningParam.isWarmUpPage ? mRunningParam.warmUpIncline
					: mRunningParam.mInclineItemValueArray[mShowItemNum]);
		}
		MachineManager.getInstance().curSpeed = mRunningParam.mSpeedItemValueArray[mShowItemNum] ;
		MachineManager.getInstance().curIncline = mRunningParam.mInclineItemValueArray[mShowItemNum];

	}


	private void dealInclineByRunModel(float finalIncline , Integer mRunningSectionNumber){
		// Classic intervals: a cycle has workTime/10 + restTime/10 stages, the first restTime/10
		// forming the first group. Example: workTime 60 and restTime 30 give 9-stage cycles; stage
		// 4 sits at position 4, in the second group, so every later stage at positions 3 to 8
		// takes the new incline. A first-group change applies only below workLevel.
		if(curRunMode == CTConstant.RunMode.IDLE_INTERVAL_CLASSIC.ordinal()){
			int temp = mRunningSectionNumber % (RunningDataManager.getInstance().workTime/10+RunningDataManager.getInstance().restTime/10);
			Log.d(TAG,"-----------------112  "+temp);
			if(temp>=0 && temp < RunningDataManager.getInstance().restTime/10){

				for(int i=mRunningSectionNumber;i<RunningDataManager.getInstance().totalStageNum;i++){
					temp = i % (RunningDataManager.getInstance().workTime/10+RunningDataManager.getInstance().restTime/10);
					Log.d(TAG,"-----------------113  "+temp);
					if(temp>=0 && temp < RunningDataManager.getInstance().restTime/10){
						if(finalIncline < RunningDataManager.getInstance().workLevel){
							Log.d(TAG,"-----------------114  "+temp);
							RunningDataManager.getInstance().levelArray[i] = finalIncline;
						}
					}
				}

			}else{
				for(int i=mRunningSectionNumber;i<RunningDataManager.getInstance().totalStageNum;i++){
					temp = i % (RunningDataManager.getInstance().workTime/10+RunningDataManager.getInstance().restTime/10);
					if(temp>=RunningDataManager.getInstance().restTime/10 && temp < (RunningDataManager.getInstance().workTime+RunningDataManager.getInstance().restTime)/10){
						RunningDataManager.getInstance().levelArray[i] = finalIncline;
					}
				}
			}
			// Copies the current round's 30 stages from levelArray into mInclineItemValueArray so
			// the stage arrays reflect the change.
			System.arraycopy(RunningDataManager.getInstance().levelArray, (mRunningParam.round - 1)* 30 , mRunningParam.mInclineItemValueArray , 0, 30);
		}else if(curRunMode == CTConstant.RunMode.IDLE_INTERVAL_HIIT.ordinal()){
			// HIIT: same cycle layout; a first-group change must stay below workLevel and also
			// sets restLevel, a second-group change must exceed restLevel and also sets workLevel,
			// keeping restLevel below workLevel.
			int temp = mRunningSectionNumber % (RunningDataManager.getInstance().workTime/10+RunningDataManager.getInstance().restTime/10);

			if(temp>=0 && temp < RunningDataManager.getInstance().restTime/10){

				for(int i=mRunningSectionNumber;i<RunningDataManager.getInstance().totalStageNum;i++){
					temp = i % (RunningDataManager.getInstance().workTime/10+RunningDataManager.getInstance().restTime/10);

					if(temp>=0 && temp < RunningDataManager.getInstance().restTime/10){
						if(finalIncline<RunningDataManager.getInstance().workLevel) {
							RunningDataManager.getInstance().levelArray[i] = finalIncline;
							RunningDataManager.getInstance().restLevel = finalIncline;
						}
					}
				}

			}else{
				for(int i=mRunningSectionNumber;i<RunningDataManager.getInstance().totalStageNum;i++){
					temp = i % (RunningDataManager.getInstance().workTime/10+RunningDataManager.getInstance().restTime/10);
					if(temp>=RunningDataManager.getInstance().restTime/10 && temp < (RunningDataManager.getInstance().workTime+RunningDataManager.getInstance().restTime)/10){
						if(finalIncline>RunningDataManager.getInstance().restLevel) {
							RunningDataManager.getInstance().levelArray[i] = finalIncline;
							RunningDataManager.getInstance().workLevel = finalIncline;
						}
					}
				}
			}
			System.arraycopy(RunningDataManager.getInstance().levelArray, (mRunningParam.round - 1)* 30 , mRunningParam.mInclineItemValueArray , 0, 30);
		}else if(curRunMode == CTConstant.RunMode.IDLE_INTERVAL_CUSTOM.ordinal()){


			// Custom intervals alternate stages: even indices form one group, odd the other, and
			// an even-stage change applies only below workLevel. Example: a change at stage 3
			// writes stages 3, 5, 7 and on up to totalStageNum.
			int temp = mRunningSectionNumber % 2;

			if(temp == 0){
				for(int i=mRunningSectionNumber;i<RunningDataManager.getInstance().totalStageNum;i++){
					temp = i % 2;

					if(temp == 0){
						if(finalIncline < RunningDataManager.getInstance().workLevel){
							RunningDataManager.getInstance().levelArray[i] = finalIncline;
						}
					}
				}

			}else{
				for(int i=mRunningSectionNumber;i<RunningDataManager.getInstance().totalStageNum;i++){
					temp = i % 2;
					if(temp == 1){
						RunningDataManager.getInstance().levelArray[i] = finalIncline;
					}
				}
			}
			System.arraycopy(RunningDataManager.getInstance().levelArray, (mRunningParam.round - 1)* 30 , mRunningParam.mInclineItemValueArray , 0, 30);

		}else if(curRunMode == CTConstant.RunMode.IDLE_QUICK_START.ordinal()
				|| curRunMode == CTConstant.RunMode.IDLE_CLASSIC_GOAL.ordinal()
				|| curRunMode == CTConstant.RunMode.IDLE_RACES_5K.ordinal()
				|| curRunMode == CTConstant.RunMode.IDLE_HRCS_INTERVAL.ordinal()
				|| curRunMode == CTConstant.RunMode.IDLE_HRCS_TARGET.ordinal()
                || curRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()
				){
			// These modes hold one incline for the rest of the program: every stage from
			// runStageNum to 29 gets the value, and isChangeIncline is cleared.
			mRunningParam.isChangeIncline = 0;

			for(int i=mRunningParam.runStageNum;i<30;i++){//一坡到顶
				mRunningParam.mInclineItemValueArray[i] = finalIncline;
			}
		}else{
			// Other modes change only the current stage and set isChangeIncline to 1.
			mRunningParam.isChangeIncline = 1;//改變爬坡角度標誌位
			mRunningParam.mInclineItemValueArray[mRunningSectionNumber] = finalIncline;
		}

	}
    /**
     * Both mode tests return true only for IDLE_FITNESS_TEST.
     */
    private boolean isFitnessDistanceMode()
    {
        return curRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal();
    }
	private boolean isFitnessHrcMode()
    {
        return curRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal();
    }

	/**
	 * True when stage i falls in the first workTime/10 stages of a HIIT cycle, counted from the
	 * program start as (round - 1) * 30 + i, or at an even index for custom intervals; false for
	 * any other mode.
	 */
	private boolean isWork(int i , int curMode) {
		boolean result = false;
		CTConstant.RunMode runModel = CTConstant.RunMode.getByValue(curMode);
		switch (runModel){
			case IDLE_INTERVAL_HIIT:
				int num = (mRunningParam.round  - 1) * 30 + i;
				int totalTimeScale = UnitUtil.getFloatToInt((RunningDataManager.getInstance().workTime + RunningDataManager.getInstance().restTime )/ 10);
				if(num % totalTimeScale >= 0 && num % totalTimeScale < RunningDataManager.getInstance().workTime / 10) {
					result = true;
				} else {
					result = false;
				}
				break;
			case IDLE_INTERVAL_CUSTOM:
				if(i % 2 == 0) {
					result = true;
				} else {
					result = false;
				}
				break;
		}
		return result;
	}


    public void checkInclineClickEnable()
    {
		// runStageNum is clamped to 0 first. The fitness test outside cool-down on devices other
		// than E1000 and E1200 is left unchanged.
		if(mRunningParam.runStageNum<0)
		{
			mRunningParam.runStageNum = 0;
		}

        if(RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()&&
                MachineManager.getInstance().deviceType !=  CTConstant.Device.E1000.ordinal() &&
                MachineManager.getInstance().deviceType !=  CTConstant.Device.E1200.ordinal() &&
				!mRunningParam.isCoolDownPage)
        {
            return;
        }
		// Compares MachineManager.curIncline, not the text. At or above the maximum up is disabled
		// and down enabled unless constant power holds the incline; at or below the minimum down
		// is disabled and up enabled unless a heart-rate mode is under automatic control. Between
		// the limits nothing changes.
		float curIncline = MachineManager.getInstance().curIncline;
        if(curIncline >= mFloatWindowManager.maxInclineSetting)
        {
            btn_running_incline_up.setEnabled(false);
			if(RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal() ||
					mRunningParam.isCoolDownPage)
			{
				btn_running_incline_down.setEnabled(true);
			}
		}
        if(curIncline <= mFloatWindowManager.minInclineSetting)
        {
				if(RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal() ||
						mRunningParam.isCoolDownPage)
				{
					if(mRunningParam.isEnterAutoCtrl &&
							(curRunMode == CTConstant.RunMode.IDLE_HRCS_CARDIO.ordinal() ||
								curRunMode == CTConstant.RunMode.IDLE_HRCS_FAT_BURN.ordinal() ||
								curRunMode == CTConstant.RunMode.IDLE_HRCS_INTERVAL.ordinal() ||
								curRunMode == CTConstant.RunMode.IDLE_HRCS_TARGET.ordinal()
								))
					{
							btn_running_incline_up.setEnabled(false);
					}
					else
					{
					btn_running_incline_up.setEnabled(true);
					Log.d(TAG,"=========btn_running_incline_up=3=======");
					}
				}


            btn_running_incline_down.setEnabled(false);
        }
    }

	public void backHomeOrRunningSurface()
    {
		Log.d(TAG,"backHomeOrRunningSurface");

        // Ignored on the prepare page. Returns to the mode's activity, restores system sound
        // output for two media types, closes the video app, closes two other media apps only if
        // the window started less than 4 s ago, then stops the window; exceptions are printed and
        // swallowed.
        if(mRunningParam.isPreparePage){
            return;
        }
        try
		{
            Support.doStartApplicationWithPackageName(activity,pkgName,className[curRunMode]);

			if(RunningDataManager.getInstance().mediaType == CTConstant.MediaItem.MEDIA_CAB.ordinal() || RunningDataManager.getInstance().mediaType== CTConstant.MediaItem.MEDIA_HDMI.ordinal() ) {
				SysSoundCheck.getInstance().initSysSoundOut();
			}
			if(RunningDataManager.getInstance().mediaType== CTConstant.MediaItem.MEDIA_VIDEO.ordinal()) {
				Support.killThirdApp("", mContext, RunningDataManager.getInstance().mediaType);
			}
			else if(System.currentTimeMillis() - mFloatWindowManager.startTime < 4 * 1000  && (RunningDataManager.getInstance().mediaType == CTConstant.MediaItem.MEDIA_FACEBOOK.ordinal() || RunningDataManager.getInstance().mediaType == CTConstant.MediaItem.MEDIA_YOUTUBE.ordinal() )) {
				Support.killThirdApp("", mContext, RunningDataManager.getInstance().mediaType);
			}

			mFloatWindowManager.stopFloatWindow();
			RunningDataManager.getInstance().isMediaMode = false;


        }
		catch (Exception e)
		{
            e.printStackTrace();
        }
	}

	private void shouldShowWindow (int buzzer_type)
	{
		// Triggers the back window through its performClick, only after startup and while that
		// window is hidden.
		if(mFloatWindowManager.isStartFloatFinish)
		{
			if(mFloatWindowManager.mBackFloatWindow != null)
			{
				if (!mFloatWindowManager.mBackFloatWindow.mIsShow)
				{
					mFloatWindowManager.mBackFloatWindow.performClick (buzzer_type);
				}
			}
		}
	}

	private void shouldShowWindow (float oldValue , float newValue , final int buzzer_type)
	{
		// Acts only when the incline value changed and the manager reports the window hidden: this
		// bar is shown and moved to the top, and outside cool-down it is scheduled to hide again
		// after 5 s.
		if(oldValue != newValue)
		{
			if (mFloatWindowManager.isShowFloatWindow ())
			{
			}
			else
			{
				{
					showFloatWindow();
					mFloatWindowManager.showPosToCtrlTop ();
					Log.d(TAG,"=============mFloatWindowManager========");
					if(!mRunningParam.isCoolDownPage)
					{
						startCtrlViewTimer (5000 ,1000);
					}
				}
            }
        }

	}

	public boolean quitBackHomeOrRunningSurface()
	{
		Log.d(TAG,"quitBackHomeOrRunningSurface");
		RunningDataManager.getInstance().isMediaMode = false;

		// Returns true only when the session is stopped (START_STATUS); the window is stopped and
		// music paused in both cases.
		if(runStatus == START_STATUS)
		{

			mFloatWindowManager.stopFloatWindow();
			Support.MusicPause(mContext);
			return true;
		}
		else
		{
			mFloatWindowManager.stopFloatWindow();
			Support.MusicPause(mContext);
		}
		return false;
	}

    public void setSpeedAndInclineEnable(boolean enableSpeed , boolean enableIncline)
    {
    }

    public void setSpeedUpEnable(boolean enable)
    {
    }
    public void setSpeedDownEnable(boolean enable)
    {
    }
    public void setInclineUpEnable(boolean enable)
    {
        // Enabling incline-up also drives both quick level buttons.
        btn_running_incline_up.setEnabled(enable);
		Log.d(TAG,"=========btn_running_incline_up=21=======");
		btn_quick_level_1.setEnabled(enable);
		btn_quick_level_2.setEnabled(enable);
    }
    public void setInclineDownEnable(boolean enable)
    {

        btn_running_incline_down.setEnabled(enable);
    }

    public float[] getInclineAndSpeedValue()
    {
        // Index 0 holds the incline parsed from the text and index 1 stays 0; parsing throws while
        // the text holds an error code.
        float[] mValue = new float[2];
		mValue[0] = Float.valueOf(StringUtil.removeUnit(text_incline.getText().toString()));
        return mValue;
    }
    public boolean[] getInclineAndSpeedStatus()
    {
        // Only the first two entries, up and down enabled, are set; the other two stay false.
        boolean[] mValue = new boolean[4];
        mValue[0] = btn_running_incline_up.isEnabled();
        mValue[1] = btn_running_incline_down.isEnabled();
        return mValue;
    }
	/*
	 * 开启所有按钮的点击功能
	 */
	public void enableOnclickEvent() {
		Log.d(TAG, "======enableOnclickEvent========1");
		// Nothing is enabled once isReleaseQuitFlag is set.
		if(RunningDataManager.getInstance().isReleaseQuitFlag){
			return;
		}
		// Cool-down is enabled only while curRpm is non-zero; at 0 it keeps its previous state.
		if(MachineManager.getInstance().curRpm != 0){
			btn_running_cool_down.setEnabled(true);
		}
		if(isFitnessHrcMode())
		{
			checkInclineClickEnable();
			if(MachineManager.getInstance().curRpm != 0){
				btn_running_cool_down.setEnabled(true);
			}
		}
		else if(isFitnessDistanceMode())
		{
			checkInclineClickEnable();
			if(MachineManager.getInstance().curRpm != 0){
				btn_running_cool_down.setEnabled(true);
			}
		}
		else
		{
			if(RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal() ||
					mRunningParam.isCoolDownPage)
			{
				checkInclineClickEnable();
			}
		if(!ErrorProcManager.getInstance().isLevelError())
		{
			checkInclineClickEnable();
		}

		}
		
		// The start/skip label, stop and stride buttons are enabled in every mode; the quick level
		// buttons follow isEnterAutoCtrl unless constant power holds the incline outside
		// cool-down.
		txt_running_stop_start_skip.setEnabled(true);
		btn_running_stop.setEnabled(true);
			btn_quick_stride_length.setEnabled(true);
			 Log.d(TAG, "======enableOnclickEvent========12");
		if(RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal()||
				mRunningParam.isCoolDownPage)
		{
			if(mRunningParam.isEnterAutoCtrl)
			{
				btn_quick_level_1.setEnabled(false);
				btn_quick_level_2.setEnabled(false);
			}
			else {
				btn_quick_level_1.setEnabled(true);
				btn_quick_level_2.setEnabled(true);
				Log.d(TAG, "======enableOnclickEvent========2");
			}
		}
		if(RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()&&
				(MachineManager.getInstance().deviceType == CTConstant.Device.U1000.ordinal()||
						MachineManager.getInstance().deviceType == CTConstant.Device.R1000.ordinal())){
			btn_quick_level_1.setEnabled(false);
			btn_quick_level_2.setEnabled(false);
			btn_quick_stride_length.setEnabled(false);
		}
	}

	/*
	 * 关闭所有按钮的功能
	 */
	public void disableOnclickEvent()
    {
        // Leaves the start/skip label and the pause texts untouched, so the bar can still be
        // started.
        btn_running_incline_up.setEnabled(false);
        btn_running_incline_down.setEnabled(false);
        btn_running_cool_down.setEnabled(false);
		btn_running_stop.setEnabled(false);
		btn_quick_level_1.setEnabled(false);
		btn_quick_level_2.setEnabled(false);
		btn_quick_stride_length.setEnabled(false);
    }
    public void setCooldownEnabled(boolean isEnable)
    {
        btn_running_cool_down.setEnabled(isEnable);
    }

    /*
     * 显示控制窗口
     */
    public void showFloatWindow() {
        if(mFloatWindow != null){
            mFloatWindow.setVisibility(View.VISIBLE);
        }
    }

    /*
     * 隐藏控制窗口
     */
    public void hideFloatWindow() {
        if(mFloatWindow != null){
            mFloatWindow.setVisibility(View.GONE);
        }
    }
    public void upDateIncline(float incline)
    {
        text_incline.setText(valueAndUnit(""+(int)incline ,"" , activity.getResources().getDimensionPixelSize(R.dimen.font_size_25pt)));
    }

    public  void  setContinueEnable()
    {
        // Acts only while continue is disabled, so repeated MSG_PROC_ENBLE_CONTINUE events leave
        // the pause bar as it is; it swaps the background and enables continue and quit.
        if(!txt_running_pause_continue.isEnabled())
        {
            img_running_ctrl_bg.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_under_bar_pause));
            txt_running_pause_continue.setEnabled(true);
            txt_running_pause_quit.setTextColor(ContextCompat.getColor(mContext ,R.color.default_white));
            txt_running_pause_quit.setEnabled(true);
        }
    }

    public void setE4E5E6Tip()
    {
    	// Marks the level error as shown, which stops errorEventPro forwarding further level
    	// errors, locks the incline buttons and shows a device-specific code in the incline text
    	// in the error colour.
    	isFirstE4E5E6 = true;
		btn_running_incline_up.setEnabled(false);
		btn_running_incline_down.setEnabled(false);
		text_incline.setTextColor(ContextCompat.getColor(mContext,R.color.color_incline));/////显示坡度错误代码

		if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()){
			text_incline.setText("E83");
		}else {
			text_incline.setText("E16");
		}

    }

    private SpannableString valueAndUnit(String value , String unit , int size)
    {

        // The size applies from (length - unit length) to the end of value + unit, so with an
        // empty unit that range is empty.
        return StringUtil.getBigAndSmall(value + unit , size, (value + unit).length() - unit.length(), (value + unit).length() ,18);
    }

    public void setWatt(float watt)
    {
        if(txt_running_watt!=null)
        {
                    // The text comes from FormulaUtil.getWattValue using curRpm and curIncline
                    // truncated to int; the watt argument is not read.
                    txt_running_watt.setText(""+ FormulaUtil.getWattValue(MachineManager.getInstance().curRpm , (int)MachineManager.getInstance().curIncline));
        }
    }

    public void startWarmUp ()
    {
        // Runs when start is pressed before warm-up: shows the warm-up hint, hides the quick
        // buttons, sets sysRunStatus to STA_MOT so the next press ends warm-up, starts refresh
        // with false and shows the warm-up incline.
        txt_running_pause_quit.setVisibility(View.VISIBLE);
        txt_running_pause_quit.setTextColor(ContextCompat.getColor(mContext ,R.color.default_white));
        txt_running_pause_quit.setText(R.string.running_text_hint_9);
        txt_running_pause_quit.setTextSize(mContext.getResources().getDimensionPixelSize(R.dimen.font_size_65pt));

	    btn_quick_level_1.setVisibility(View.GONE);
		btn_quick_level_2.setVisibility(View.GONE);
		btn_quick_stride_length.setVisibility(View.GONE);
		txt_running_stop_start_skip.setText(R.string.running_text_skip);
		MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();

		mFloatWindowManager.startRefreshRunningParam (false);

		mRunningParam.isWarmUpPage = true;
		img_running_ctrl_bg.setImageDrawable(ContextCompat.getDrawable(mContext , R.drawable.img_sportmode_under_bar_cool_warm));
		MachineManager.getInstance().curIncline =   mRunningParam.warmUpIncline;
		text_incline.setText(valueAndUnit(""+(int)mRunningParam.warmUpIncline ,"" , activity.getResources().getDimensionPixelSize(R.dimen.font_size_25pt)));
    }

    public void endWarmUp()
    {
		// Heart-rate modes enter automatic control here; it is set before enableOnclickEvent so
		// the quick level buttons come up disabled.
		if(curRunMode == CTConstant.RunMode.IDLE_HRCS_CARDIO.ordinal() ||
		curRunMode == CTConstant.RunMode.IDLE_HRCS_TARGET.ordinal() ||
		curRunMode == CTConstant.RunMode.IDLE_HRCS_FAT_BURN.ordinal() ||
		curRunMode == CTConstant.RunMode.IDLE_HRCS_INTERVAL.ordinal()
		)
		{
			mRunningParam.isEnterAutoCtrl = true;
		}
					txt_running_pause_quit.setVisibility(View.GONE);
					runStatus = PAUSE_STATUS;
					txt_running_stop_start_skip.setText(R.string.running_text_stop);
					isContinueRun = true;
					img_running_ctrl_bg.setImageDrawable(ContextCompat.getDrawable(mContext , R.drawable.img_sportmode_under_bar));
					txt_running_stop_start_skip.setVisibility(View.GONE);
					btn_running_cool_down.setVisibility(View.VISIBLE);
					btn_running_stop.setVisibility(View.VISIBLE);
					btn_running_incline_up.setVisibility(View.VISIBLE);
					btn_running_incline_down.setVisibility(View.VISIBLE);

					enableOnclickEvent();

        if(MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()){
            btn_quick_level_1.setVisibility(View.GONE);
            btn_quick_level_2.setVisibility(View.VISIBLE);
            btn_quick_stride_length.setVisibility(View.VISIBLE);
        }else {
            btn_quick_level_1.setVisibility(View.VISIBLE);
        }

				// isWarmUpPage is cleared before the manager switches refresh over to the program;
				// isContinueRun then becomes false.
				mRunningParam.isInOneSecondHint = true;
        mRunningParam.isWarmUpPage = false;
        mFloatWindowManager.endWarmupStartRefreshParam();
		isContinueRun = false;
		mFloatWindowManager.showParamFloatWindow();
    }
    /**
     * Runs the cool-down button's onClick path as if it were pressed.
     */
    public void performClickCtrlCoolDown()
    {
        btn_running_cool_down.performClick();
    }
    public void enterCoolDown ()
    {
        // Sets COOLDOWN_STATUS, shows the parameter window, then enters cool-down with the
        // parameter window's cool-down step.
        runStatus = COOLDOWN_STATUS;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 2000);


        mFloatWindowManager.showParamFloatWindow();
		enterCoolDown1(false);
    }

	public void enterCoolDown1 (boolean is1200Coldown)
	{
        // Cool-down always starts at incline 1 with automatic control off; sysRunStatus becomes
        // STA_COOL_DOWN after enableOnclickEvent. The argument only decides whether the parameter
        // window's cool-down step runs, and the fitness test passes true to skip it.
        mRunningParam.isEnterAutoCtrl = false;
		runStatus = COOLDOWN_STATUS;
		txt_running_stop_start_skip.setText(R.string.running_text_skip);
		txt_running_pause_quit.setVisibility(View.VISIBLE);
		txt_running_pause_quit.setTextColor(ContextCompat.getColor(mContext ,R.color.default_white));
		txt_running_pause_quit.setText(R.string.running_text_hint_16);
		isContinueRun = true;
		img_running_ctrl_bg.setImageDrawable(ContextCompat.getDrawable(mContext , R.drawable.img_sportmode_under_bar_cool_warm));
		txt_running_stop_start_skip.setVisibility(View.VISIBLE);
		btn_running_stop.setVisibility(View.GONE);
		btn_running_cool_down.setVisibility(View.GONE);
		btn_running_incline_up.setVisibility(View.VISIBLE);
		btn_running_incline_down.setVisibility(View.VISIBLE);
		btn_quick_level_1.setVisibility(View.GONE);
		btn_quick_level_2.setVisibility(View.GONE);
		btn_quick_stride_length.setVisibility(View.GONE);
		quick_stride_bottom_layout.setVisibility(View.GONE);
		quick_level_bottom_layout.setVisibility(View.GONE);
		mRunningParam.coolDownIncline = 1;
		MachineManager.getInstance().curIncline =   mRunningParam.coolDownIncline;
		MachineManager.getInstance().curLevel = (int) mRunningParam.coolDownIncline;
		text_incline.setText(valueAndUnit(""+(int)mRunningParam.coolDownIncline ,"" , activity.getResources().getDimensionPixelSize(R.dimen.font_size_25pt)));
		enableOnclickEvent();
		MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_COOL_DOWN.ordinal();

		if (!is1200Coldown){
			mFloatWindowManager.enterParamCoolDown();
		}

		// Constant power unlocks up and the level buttons in cool-down, while down stays off at
		// the starting incline of 1.
		if(RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal()){
			btn_running_incline_up.setEnabled(true);
			btn_running_incline_down.setEnabled(false);
			btn_quick_level_1.setEnabled(true);
			btn_quick_level_2.setEnabled(true);
		}
	}

	public void enterCoolDownInRunning ()
	{
		// Same cool-down bar as enterCoolDown1 but keeps the current cool-down incline, the
		// automatic-control flag and the parameter window as they are; used when the bar opens on,
		// or resumes into, a cool-down page.
		runStatus = COOLDOWN_STATUS;
		txt_running_stop_start_skip.setText(R.string.running_text_skip);
		txt_running_pause_quit.setVisibility(View.VISIBLE);
		txt_running_pause_quit.setTextColor(ContextCompat.getColor(mContext ,R.color.default_white));
		txt_running_pause_quit.setText(R.string.running_text_hint_16);
		isContinueRun = true;
		img_running_ctrl_bg.setImageDrawable(ContextCompat.getDrawable(mContext , R.drawable.img_sportmode_under_bar_cool_warm));
		txt_running_stop_start_skip.setVisibility(View.VISIBLE);
		btn_running_stop.setVisibility(View.GONE);
		btn_running_cool_down.setVisibility(View.GONE);
		btn_running_incline_up.setVisibility(View.VISIBLE);
		btn_running_incline_down.setVisibility(View.VISIBLE);
		btn_quick_level_1.setVisibility(View.GONE);
		btn_quick_level_2.setVisibility(View.GONE);
		btn_quick_stride_length.setVisibility(View.GONE);
		quick_stride_bottom_layout.setVisibility(View.GONE);
		quick_level_bottom_layout.setVisibility(View.GONE);
		enableOnclickEvent();
		MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_COOL_DOWN.ordinal();


	}

    public void finishCtrlCoolDown (boolean isClickSkipBtn)
    {
        // Ends the session like the quit path in onClick but with sysRunStatus STA_NOR, and
        // isReleaseSummary follows the argument.
        Log.d(TAG, "===finishCtrlCoolDown==");
        Support.buzzerRingLong(1000);
		MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal();
		Support.doStartApplicationWithPackageName(activity, pkgName, className[curRunMode]);

        mFloatWindowManager.stopRefreshRunningParam ();
		mFloatWindowManager.stopFloatWindow();
        WaHooUtils.getInstance().isChangeEquipmentState = 1;
        WaHooUtils.getInstance().isSendEmptyData = true;
			//冷身关闭三方
		Locale locale = activity.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		Support.killThirdApp(language,activity, RunningDataManager.getInstance().mediaType);
		RunningDataManager.getInstance().isMediaMode = false;
		RunningDataManager.getInstance().isReleaseQuitFlag = true;
        RunningDataManager.getInstance().isReleaseSummary  = isClickSkipBtn;
	}

	public void enterPausePage ()
	{
		// Only running-type states pause; in START_STATUS it just rings. After pausing the
		// parameter window is shown.
		Support.buzzerRingOnce();

		if (runStatus == PAUSE_STATUS || runStatus == WARMUP_STATUS || runStatus == COOLDOWN_STATUS) {
			startOrStopRunning ();
			mFloatWindowManager.showParamFloatWindow();
		}
	}
	protected void pauseContinue ()
	{
		// Resume after a pause, split by page: warm-up repeats the warm-up setup from startFloat,
		// cool-down reuses enterCoolDownInRunning, and normal running repeats the start branch of
		// startOrStopRunning. Each restarts refresh with startRefreshRunningParamNoGo and clears
		// isPausePage.
		if(mRunningParam.isWarmUpPage)
        {
			if(RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal() ||
					mRunningParam.isCoolDownPage)
			{
				checkInclineClickEnable ();
			}

			runStatus = WARMUP_STATUS;
			txt_running_stop_start_skip.setText(R.string.running_text_skip);
			txt_running_pause_quit.setVisibility(View.VISIBLE);
			txt_running_pause_quit.setTextColor(ContextCompat.getColor(mContext ,R.color.default_white));////////////开始热身显示
			txt_running_pause_quit.setText(R.string.running_text_hint_9);
			txt_running_pause_quit.setTextSize(mContext.getResources().getDimensionPixelSize(R.dimen.font_size_65pt));
			isContinueRun = true;
			img_running_ctrl_bg.setImageDrawable(ContextCompat.getDrawable(mContext , R.drawable.img_sportmode_under_bar_cool_warm));
			txt_running_stop_start_skip.setVisibility(View.VISIBLE);
			btn_running_stop.setVisibility(View.GONE);
			btn_running_cool_down.setVisibility(View.GONE);
			btn_running_incline_up.setVisibility(View.VISIBLE);
			btn_running_incline_down.setVisibility(View.VISIBLE);
			btn_quick_level_1.setVisibility(View.GONE);
			btn_quick_level_2.setVisibility(View.GONE);
			btn_quick_stride_length.setVisibility(View.GONE);
			enableOnclickEvent();
			if(MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal())
			{
				runStatus = WARMUP_STATUS;
				txt_running_stop_start_skip.setText(R.string.running_text_start);
				img_running_ctrl_bg.setImageDrawable(ContextCompat.getDrawable(mContext , R.drawable.img_sportmode_under_bar_media_start));

			}
			else
				{
			mRunningParam.isWarmUpPage = true;
			MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
				}
			mRunningParam.isPausePage = false;
			mFloatWindowManager.startRefreshRunningParamNoGo (isContinueRun);
        }
		else if(mRunningParam.isCoolDownPage)
        {
			enterCoolDownInRunning ();
			mRunningParam.isPausePage = false;
			mFloatWindowManager.startRefreshRunningParamNoGo (isContinueRun);
        }
		else
        {

			if(RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal() ||
					mRunningParam.isCoolDownPage)
			{
				checkInclineClickEnable ();
				btn_quick_level_1.setEnabled(true);
				btn_quick_level_2.setEnabled(true);
				if(!ErrorProcManager.getInstance().isLevelError())
				{
							btn_quick_stride_length.setEnabled(true);
				}
			}
			if(RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()&&
					(MachineManager.getInstance().deviceType == CTConstant.Device.U1000.ordinal()||
							MachineManager.getInstance().deviceType == CTConstant.Device.R1000.ordinal())){
				btn_quick_level_1.setEnabled(false);
				btn_quick_level_2.setEnabled(false);
				btn_quick_stride_length.setEnabled(false);
			}
			if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()){
				btn_quick_level_1.setVisibility(View.GONE);
				btn_quick_level_2.setVisibility(View.VISIBLE);
				btn_quick_stride_length.setVisibility(View.VISIBLE);
			}else {
				btn_quick_level_1.setVisibility(View.VISIBLE);
			}

			runStatus = PAUSE_STATUS;
			txt_running_stop_start_skip.setText(R.string.running_text_stop);
			txt_running_stop_start_skip.setVisibility(View.GONE);
			btn_running_stop.setVisibility(View.VISIBLE);
			btn_running_cool_down.setVisibility(View.VISIBLE);
			img_running_ctrl_bg.setImageDrawable(ContextCompat.getDrawable(mContext , R.drawable.img_sportmode_under_bar));
			btn_running_incline_up.setVisibility(View.VISIBLE);
			btn_running_incline_down.setVisibility(View.VISIBLE);

			mFloatWindowManager.startRefreshRunningParamNoGo (isContinueRun);
			mRunningParam.isPausePage = false;
		}
	}

	/**
	 * Moves the stride one step within 19 to 25 and returns the incline count the serial layer
	 * expects. That count is stride - 18, so 19 gives 1 and 25 gives 7. When the stride is already
	 * at the limit it stays put and the count for the current stride is returned.
	 */
	public int strideChange(int value){
		// Any value other than 1 or -1 leaves the stride unchanged and returns its current count.
		int num = MachineManager.getInstance().curStride-19+1;
		if(value == 1){
			if(MachineManager.getInstance().curStride < 25){
				MachineManager.getInstance().curStride++;
				num = MachineManager.getInstance().curStride-19+1;
			}
		}else if(value == -1){
			if(MachineManager.getInstance().curStride > 19){
				MachineManager.getInstance().curStride--;
				num = MachineManager.getInstance().curStride-19+1;
			}
		}
		return num;
	}
	public void resetStrideView (){
		// Skipped while the panel is hidden; the group listener is removed around setChecked so
		// checking the current stride does not send it again. A stride outside 19 to 25 leaves the
		// previous selection.
		if(quick_stride_bottom_layout.getVisibility() == View.GONE){
			return;
		}
		rg_quick_stride.setOnCheckedChangeListener(null);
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
			default:
				break;
		}
		rg_quick_stride.setOnCheckedChangeListener(striderListener);
	}
	public  void resetLevelView () {
		// Only levels 3, 6, 9, 12, 15 and 20 have a button; any other curLevel leaves the previous
		// check in place.
		if(quick_level_bottom_layout.getVisibility() == View.GONE){
			return;
		}
		rg_quick_level.setOnCheckedChangeListener(null);
		int level = MachineManager.getInstance().curLevel;
		switch (level) {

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

			default:
				break;
		}
		rg_quick_level.setOnCheckedChangeListener(levelListener);
	}
	protected void startHideViewTimer(long delay, long period) {
		// Cancels any running timer first, then schedules a task built with mMyHandler and
		// MEG_HIDE_VIEW after delay, repeating every period ms; the MEG_HIDE_VIEW case cancels the
		// timer when handled, so the panels close once.
		stopHideViewTimer();
		try {
			pauseTimerTask = new EmptyMessageTask(mMyHandler,MEG_HIDE_VIEW);
			pauseTimer = new Timer();
			pauseTimer.schedule(pauseTimerTask, delay, period);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Created at field initialisation, so it uses the Looper of the thread that constructs this
	 * object; the Timer tasks run on their own thread and reach the views through it.
	 */
	private Handler mMyHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			int what = msg.what;
			switch (what)
			{
				case MEG_HIDE_VIEW:
				{	quick_level_bottom_layout.setVisibility(View.GONE);
					quick_stride_bottom_layout.setVisibility(View.GONE);
					stopHideViewTimer();
					break;
				}
				case MEG_CTRL_HIDE_VIEW:
				{
						// Hides through the manager only when isShowFloatWindow reports false,
						// then cancels the timer.
						if (!mFloatWindowManager.isShowFloatWindow())
						{
							mFloatWindowManager.hideFloatWindow();
						}
					stopCtrlViewTimer();

					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * A cancelled Timer cannot be scheduled again, which is why the start methods create a new one
	 * each time; exceptions here are printed.
	 */
	protected void stopHideViewTimer() {
		try {
			if (pauseTimerTask != null) {
				pauseTimerTask.cancel();
			}
			if (pauseTimer != null) {
				pauseTimer.cancel();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same scheme as startHideViewTimer with the hideTimer pair and MEG_CTRL_HIDE_VIEW; started by
	 * shouldShowWindow.
	 */
	protected void startCtrlViewTimer(long delay, long period) {
		stopCtrlViewTimer();
		try {
			hideTimerTask = new EmptyMessageTask(mMyHandler,MEG_CTRL_HIDE_VIEW);
			hideTimer = new Timer();
			hideTimer.schedule(hideTimerTask, delay, period);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected void stopCtrlViewTimer() {
		try {
			if (hideTimerTask != null) {
				hideTimerTask.cancel();
			}
			if (hideTimer != null) {
				hideTimer.cancel();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Read from StorageParam in startFloat.
	 */
	private  boolean isMetric = false;

}
