/*
 * Provides a factory screen for choosing the machine model and running a calibration over the
 * serial link. Tapping the calibrate button, or opening the screen with the repair extra, locks
 * the controls, spins an image and starts a background thread. That thread polls SerialUtils until
 * its finish flag is set or 260 rounds pass. Serial replies arrive in onCmdEvent and errors arrive
 * in errorEventPro; both are routed through mMsgHandler, which updates views on the main thread.
 * MachineManager.isCalibration is the shared flag: it is set when calibration starts, cleared on
 * success, failure, error or destroy, and it gates both error handling and the 10-minute idle
 * sleep timer.
 */
package com.galronor.treadmill.settingActivity.factory;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.dotars.RemoteDiagnoseManager;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.settingActivity.factory.param.CalibrationParam;
import com.galronor.treadmill.util.BaseTimer;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.waHoo.WaHooUtils;
import com.galronor.treadmill.widget.SelfTextView;

/**
 * Handles its own clicks and the BaseTimer idle callback, and overrides onCmdEvent and
 * errorEventPro from BaseActivity to react to serial replies and error codes.
 */
public class CalibrationActivity extends BaseActivity implements
		View.OnClickListener, BaseTimer.TimerCallBack {
	private ImageView btn_back, btn_calibrate_now, img_circle,
			btn_calibration_activate, img_model_selection, btn_confirm,
			simple_cali_pop_circle_bg;

	private RadioButton btn_u1000, btn_r1000, btn_e1000, btn_e1200;
	private RadioGroup rg_model;
	private SelfTextView tv_setting_max_ad, tv_setting_min_ad, cali_title,
			calibration_activate_title, max_ad_title, min_ad_title;

	private RelativeLayout rl_error, simple_cali_pop;
	private ImageView cali_title_line;

	/**
	 * The model constants 0 to 3 are compared with the stored device type and used to index
	 * srcIndex, so their order must match the order of the drawables in that array.
	 */
	private final int model_u1000 = 0;
	private final int model_r1000 = 1;
	private final int model_e1000 = 2;

	private final int model_e1200 = 3;

	/**
	 * mMsgHandler dispatches on these codes (1005, 1006, 1007, 2001, 2002, 1009, 1010, 1011),
	 * along with MSG_PROC_ERROR_CMD (1003), MSG_PROC_CALI_TIMER (1060) and ENTER_SLEEP, so every
	 * value must stay distinct.
	 */
	private final int MSG_PROC_CAL_START_FAIL = 1000 + 5;
	private final int CALIBRATION_FINISH = 1000 + 6;
	private final int CALIBRATION_FINISH_QUIT = 1000 + 7;
	private final int CALIBRATION_SHOW_MAX_AD = 1000 + 1001;
	private final int CALIBRATION_SHOW_MIN_AD = 1000 + 1002;
	/**
	 * This 3000 ms delay is shared by three waits: before the success popup, before the setup
	 * popup closes, and before the failure screen closes.
	 */
	private final int DELAY_TIME = 3000;
	private final int SET_POP_RES = 1000 + 9;
	private final int CALIBRATION_POP_CLOSE = 1000 + 10;
	private final int MSG_PROC_CAL_FAIL_SHOW_CLOSE = 1000 + 11;

	/**
	 * Holds the selected model index (0 to 3); setModeSelection uses it directly as an index into
	 * srcIndex.
	 */
	private int currModel;

	/**
	 * Stores the last incline calibration error code that was reported, with -1 meaning none; it
	 * filters repeated codes and also blocks the success popup in CALIBRATION_FINISH.
	 */
	public int calcError = -1;

	/**
	 * Idle time before sleep: 10 * 60 * 1000 = 600000 ms.
	 */
	private final int SLEEP_TIME_VALUE = 10 * 60 * 1000;

	private BaseTimer waiteTimer = new BaseTimer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_factory_calibration);
		init();
	}

	/**
	 * Runs on every resume: it restarts the idle timer and places the activate controls for the
	 * current model. The repair extra is removed after it is read, so a later resume does not
	 * start a second repair calibration.
	 */
	@Override
	public void onResume() {
		super.onResume();
		startTimer();
		btn_calibration_activate.setVisibility(View.VISIBLE);
		calibration_activate_title.setVisibility(View.VISIBLE);
		// For E1200 the title sits on the same row as the button, at x 580, and the BELOW rule is
		// dropped; for other models the title is laid out beneath the button.
		if (currModel == model_e1200) {
			setViewLayout(
					btn_calibration_activate,
					getResources().getDimensionPixelSize(R.dimen.dp_px_959_x),
					getResources().getDimensionPixelSize(R.dimen.dp_px_920_y));
			setViewLayout(calibration_activate_title, getResources()
					.getDimensionPixelSize(R.dimen.dp_px_580_x), getResources()
					.getDimensionPixelSize(R.dimen.dp_px_920_y));
			setViewBelow(calibration_activate_title, false);
		} else {
			setViewLayout(
					btn_calibration_activate,
					getResources().getDimensionPixelSize(R.dimen.dp_px_1270_x),
					getResources().getDimensionPixelSize(R.dimen.dp_px_892_y));
			setViewLayout(calibration_activate_title, getResources()
					.getDimensionPixelSize(R.dimen.dp_px_1200_x), 0);
			setViewBelow(calibration_activate_title, true);
		}

		Intent in = getIntent();
		isRepairCali = in.getBooleanExtra("isRpairCali", false);
		in.removeExtra("isRpairCali");
		if (isRepairCali) {
			// Acts as a repair watchdog: if no result arrives within 3 * 60 * 1000 = 180000 ms,
			// MSG_PROC_CALI_TIMER reports failure and closes the screen.
			mMsgHandler.sendEmptyMessageDelayed(MSG_PROC_CALI_TIMER,
					3 * 60 * 1000);
			calibration_activate_title.setTextColor(getResources().getColor(
					R.color.gary));
			disenabledOnClick();
			btn_calibrate_now.setVisibility(View.GONE);
			img_circle.setVisibility(View.VISIBLE);
			startAnim(img_circle);
			startCalibration();
		}
	}

	/**
	 * Replaces all four margins, setting right and bottom to 0. The view's parent must be a
	 * RelativeLayout, or the cast throws.
	 */
	public void setViewLayout(View view, int left, int top) {
		RelativeLayout.LayoutParams mImageParams = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		mImageParams.setMargins(left, top, 0, 0);
		view.setLayoutParams(mImageParams);
	}

	/**
	 * Adds the rule placing the view below the activate button when param is true, and removes the
	 * rule when it is false.
	 */
	public void setViewBelow(View view, boolean param) {
		RelativeLayout.LayoutParams mImageParams = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		if (param)
			mImageParams.addRule(RelativeLayout.BELOW, R.id.btn_calibration_activate);
		else
			mImageParams.removeRule(RelativeLayout.BELOW);

		view.setLayoutParams(mImageParams);
	}

	@Override
	public void onClick(View v) {
		// Every click beeps and restarts the full 10-minute idle countdown.
		Support.buzzerRingOnce();
		startTimer();
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// Runs the same start sequence as the repair path in onResume. Controls are disabled
		// before the thread starts, so a second tap cannot start a second polling thread.
		case R.id.btn_calibrate_now:
			calibration_activate_title.setTextColor(getResources().getColor(
					R.color.gary));
			disenabledOnClick();
			btn_calibrate_now.setVisibility(View.GONE);
			img_circle.setVisibility(View.VISIBLE);
			startAnim(img_circle);
			startCalibration();
			break;
		case R.id.btn_confirm:
			setTypeValue();
			break;

		case R.id.img_error_msg:
			if (rl_error.getVisibility() == View.VISIBLE) {
				rl_error.setVisibility(View.GONE);
			}
			break;
		// Toggles the stored power-off calibration state: NORMAL or FINISH becomes SELECT, and
		// SELECT becomes NORMAL. Any other stored value leaves both the state and the image
		// unchanged.
		case R.id.btn_calibration_activate:// 断电校准
			int calType = StorageParam.getIsRebootCalibration(mContext);
			if (calType == CTConstant.RebootCalibration.REBOOT_CALIBRATION_NORMAL
					.ordinal()
					|| calType == CTConstant.RebootCalibration.REBOOT_CALIBRATION_FINISH
							.ordinal()) {
				StorageParam
						.setIsRebootCalibration(
								mContext,
								CTConstant.RebootCalibration.REBOOT_CALIBRATION_SELECT
										.ordinal());
				btn_calibration_activate.setImageResource(R.drawable.btn_activate_2);
				CalibrationParam.getInstance().isReBootCalByFactorMode = true;
			} else if (calType == CTConstant.RebootCalibration.REBOOT_CALIBRATION_SELECT
					.ordinal()) {
				StorageParam
						.setIsRebootCalibration(
								mContext,
								CTConstant.RebootCalibration.REBOOT_CALIBRATION_NORMAL
										.ordinal());
				btn_calibration_activate.setImageResource(R.drawable.btn_activate_1);
				CalibrationParam.getInstance().isReBootCalByFactorMode = false;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Dispatches serial replies by the code in arg1. 0xC1 and 0xC2 carry the max and min AD in
	 * arg2. 0xF1 ends a repair as a failure. 0xFC marks success.
	 */
	@Override
	public void onCmdEvent(Message msg) {
		Log.d(TAG, " onCmdEvent is : " + msg.arg1);
		// Code 0x62 received while no calibration is running makes the screen quit at once with a
		// long beep.
		if (!MachineManager.getInstance().isCalibration
				&& msg.arg1 == 0x62) {
			Support.buzzerRingLong(1000);
			releaseQuitProc(true, 0);
			return;
		}

		switch (msg.arg1) {
		case 0xC1:
			sendMsgPro(CALIBRATION_SHOW_MAX_AD, msg.arg2);
			break;
		case 0xC2:
			sendMsgPro(CALIBRATION_SHOW_MIN_AD, msg.arg2);
			break;
		case 0xF1:
			RemoteDiagnoseManager.getInstance().repairCaliSuc = 0;
			finish();
			break;
		case 0xFC:
			// The handler for MSG_PROC_ERROR_CMD sets STA_FITT_FAIL, so a 0xFC that arrives after
			// a calibration error is ignored here.
			if (MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_FITT_FAIL
					.ordinal()) {
				// On success this step sets stride 19 and incline count 1, persists FINISH and the
				// chosen model, and clears isCalibration before the popup is scheduled.
				MachineManager.getInstance().curStride = 19;
				SerialUtils.getInstance().setInclineCount(1);

				StorageParam
						.setIsRebootCalibration(
								mContext,
								CTConstant.RebootCalibration.REBOOT_CALIBRATION_FINISH
										.ordinal());
				MachineManager.getInstance().deviceType = currModel;
				StorageParam.setDeviceType(mContext, currModel);
				WaHooUtils.getInstance().resetType();
				MachineManager.getInstance().isCalibration = false;

				Message calSuccess = Message.obtain();
				calSuccess.what = CALIBRATION_FINISH;
				calSuccess.arg1 = 0;
				mMsgHandler.sendMessageDelayed(calSuccess, DELAY_TIME);

				SerialUtils.getInstance().readInclineMaxCount();
				// In repair mode, success is reported to RemoteDiagnoseManager and the screen
				// closes at once, without waiting for the success popup.
				if (isRepairCali) {
					RemoteDiagnoseManager.getInstance().repairCaliSuc = 1;
					finish();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// When leaving the screen on an E1200 with the stride-back-21 setting on, this sets stride
		// 21 and incline count 3.
		if (StorageParam.getDeviceType(mContext) == CTConstant.Device.E1200
				.ordinal() && StorageParam.getStrideBack21(mContext)) {
			MachineManager.getInstance().curStride = 21;
			SerialUtils.getInstance().setInclineCount(3);
		}
	}

	/**
	 * Checks error codes in order. In repair mode, any nonzero code fails and closes the screen. A
	 * level error outside calibration is ignored. A new incline calibration code is sent once as
	 * MSG_PROC_ERROR_CMD. A repeat of the same code skips that branch and falls through to the
	 * level-error and nonzero checks.
	 */
	@Override
	public void errorEventPro(int errorNum) {
		if (isRepairCali && errorNum != 0) {
			RemoteDiagnoseManager.getInstance().repairCaliSuc = 0;
			finish();
			return;
		}

		if (ErrorProcManager.getInstance().isLevelError(errorNum)
				&& !MachineManager.getInstance().isCalibration) {
			return;
		}

		if (ErrorProcManager.getInstance().isInclineCalError(errorNum)
				&& errorNum != calcError) {
			calcError = errorNum;
			sendMsgPro(MSG_PROC_ERROR_CMD, errorNum);
		} else if (ErrorProcManager.getInstance().isLevelError(errorNum)) {
			return;
		} else {
			// Error 0 is never acted on here. Any other unhandled code ends calibration and quits
			// with that code.
			if (0 != errorNum) {
				MachineManager.getInstance().isCalibration = false;
				releaseQuitProc(false, errorNum);
			}
		}
	}

	private static final int MSG_PROC_ERROR_CMD = 1000 + 3;

	/**
	 * Reads the stored model and decides which controls the user gets. For E1200, only its radio
	 * is enabled, the calibration views are shown and the settings are applied at once. For other
	 * models, three radios are enabled, the calibration views are hidden, and a choice takes
	 * effect only after confirm.
	 */
	private void init() {
		currModel = StorageParam.getDeviceType(mContext);
		cali_title = (SelfTextView) findViewById(R.id.cali_title);
		cali_title_line = (ImageView) findViewById(R.id.cali_title_line);
		max_ad_title = (SelfTextView) findViewById(R.id.max_ad_title);
		min_ad_title = (SelfTextView) findViewById(R.id.min_ad_title);

		tv_setting_max_ad = (SelfTextView) findViewById(R.id.tv_setting_max_ad);
		tv_setting_min_ad = (SelfTextView) findViewById(R.id.tv_setting_min_ad);

		btn_calibrate_now = (ImageView) findViewById(R.id.btn_calibrate_now);

		calibration_activate_title = (SelfTextView) findViewById(R.id.calibration_activate_title);
		btn_calibration_activate = (ImageView) findViewById(R.id.btn_calibration_activate);

		btn_confirm = (ImageView) findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(this);
		simple_cali_pop = (RelativeLayout) findViewById(R.id.simple_cali_pop);
		simple_cali_pop_circle_bg = (ImageView) findViewById(R.id.simple_cali_pop_circle_bg);
		// 设置断电校准默认值
		int calType = StorageParam.getIsRebootCalibration(mContext);
		if (calType == CTConstant.RebootCalibration.REBOOT_CALIBRATION_NORMAL
				.ordinal()
				|| calType == CTConstant.RebootCalibration.REBOOT_CALIBRATION_FINISH
						.ordinal()) {
			btn_calibration_activate.setImageResource(R.drawable.btn_activate_1);
		} else if (calType == CTConstant.RebootCalibration.REBOOT_CALIBRATION_SELECT
				.ordinal()) {
			btn_calibration_activate.setImageResource(R.drawable.btn_activate_2);
		}
		btn_calibration_activate.setOnClickListener(this);

		img_model_selection = (ImageView) findViewById(R.id.img_model_selection);
		img_circle = (ImageView) findViewById(R.id.img_circle);

		btn_u1000 = (RadioButton) findViewById(R.id.btn_u1000);
		btn_r1000 = (RadioButton) findViewById(R.id.btn_r1000);
		btn_e1000 = (RadioButton) findViewById(R.id.btn_e1000);
		btn_e1200 = (RadioButton) findViewById(R.id.btn_e1200);

		btn_back = (ImageView) findViewById(R.id.btn_back);

		rl_error = (RelativeLayout) findViewById(R.id.rl_error);

		btn_u1000.setChecked(false);
		btn_r1000.setChecked(false);
		btn_e1000.setChecked(false);
		btn_e1200.setChecked(false);

		btn_u1000.setEnabled(false);
		btn_r1000.setEnabled(false);
		btn_e1000.setEnabled(false);
		btn_e1200.setEnabled(false);
		
		// Without the incline panel, a stored E1200 is treated as U1000 at runtime only; the
		// stored value is left as it is, so the else branch below is taken.
		if (!MachineManager.getInstance().isIncPanel
				&& StorageParam.getDeviceType(mContext) == model_e1200) {
			MachineManager.getInstance().deviceType = CTConstant.Device.U1000
					.ordinal();
		}

		if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200
				.ordinal()) {
			btn_e1200.setEnabled(true);
			showCaliView(true);
			btn_confirm.setVisibility(View.GONE);
			// currModel is forced to 3 here, so the check below always passes and E1200 is
			// persisted and applied.
			currModel = 3;
			if (currModel == model_e1200) {
				MachineManager.getInstance().deviceType = currModel;
				StorageParam.setDeviceType(mContext, currModel);
				WaHooUtils.getInstance().resetType();
				SerialUtils.getInstance().setCounter();
				RunParamTableManager.getInstance(mContext).setWattTable(
						currModel);// 设置Watt表
				setModeSelection();
			}
		} else {
			btn_u1000.setEnabled(true);
			btn_r1000.setEnabled(true);
			btn_e1000.setEnabled(true);
			showCaliView(false);
			setModeSelection();
		}

		btn_calibrate_now.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		// The radios are checked before the listener is attached below, so this initial selection
		// does not trigger initDefaultValue.
		if (StorageParam.getDeviceType(mContext) == model_u1000) {
			btn_u1000.setChecked(true);
		} else if (StorageParam.getDeviceType(mContext) == model_r1000) {
			btn_r1000.setChecked(true);
		} else if (StorageParam.getDeviceType(mContext) == model_e1000) {
			btn_e1000.setChecked(true);
		} else {
			btn_e1200.setChecked(true);
			btn_confirm.setVisibility(View.GONE);
		}

		rg_model = (RadioGroup) findViewById(R.id.rg_model);
		rg_model.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Support.buzzerRingOnce();
				startTimer();
				switch (checkedId) {
				case R.id.btn_u1000:
					initDefaultValue(model_u1000);
					break;
				case R.id.btn_r1000:
					initDefaultValue(model_r1000);
					break;
				case R.id.btn_e1000:
					initDefaultValue(model_e1000);
					break;
				case R.id.btn_e1200:
					initDefaultValue(model_e1200);
					break;
				}
			}
		});

	}

	/**
	 * Shows or hides, together, the title, its line, both AD readouts and the calibrate button.
	 */
	public void showCaliView(boolean isshow) {
		cali_title.setVisibility(isshow ? View.VISIBLE : View.GONE);
		cali_title_line.setVisibility(isshow ? View.VISIBLE : View.GONE);
		max_ad_title.setVisibility(isshow ? View.VISIBLE : View.GONE);
		min_ad_title.setVisibility(isshow ? View.VISIBLE : View.GONE);
		tv_setting_max_ad.setVisibility(isshow ? View.VISIBLE : View.GONE);
		tv_setting_min_ad.setVisibility(isshow ? View.VISIBLE : View.GONE);
		btn_calibrate_now.setVisibility(isshow ? View.VISIBLE : View.GONE);
	}

	/*
	 * 设置当前选择的型号
	 */
	private int srcIndex[] = new int[] {
			R.drawable.img_model_selection_u1000,
			R.drawable.img_model_selection_r1000,
			R.drawable.img_model_selection_e1000,
			R.drawable.img_model_selection_e1200 };

	/**
	 * For E1200 (index 3), the image is placed by left and top margins with centering removed;
	 * other models are centered horizontally. A currModel outside 0 to 3 would throw when indexing
	 * srcIndex.
	 */
	public void setModeSelection() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) img_model_selection
				.getLayoutParams();
		layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
		if (currModel == 3) {
			layoutParams.leftMargin = getResources().getDimensionPixelSize(
					R.dimen.dp_px_350_x);
			layoutParams.topMargin = getResources().getDimensionPixelSize(
					R.dimen.dp_px_350_y);
		} else {
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
					RelativeLayout.TRUE);
			layoutParams.topMargin = getResources().getDimensionPixelSize(
					R.dimen.dp_px_350_y);
		}

		img_model_selection.setLayoutParams(layoutParams);
		img_model_selection.setImageResource(srcIndex[currModel]);
	}

	/**
	 * E1200 is applied and persisted as soon as it is selected. The other models only update the
	 * image and reveal confirm; setTypeValue persists them when confirm is tapped.
	 */
	private void initDefaultValue(int model) {
		currModel = model;
		if (currModel == model_e1200) {
			MachineManager.getInstance().deviceType = currModel;
			StorageParam.setDeviceType(mContext, currModel);
			WaHooUtils.getInstance().resetType();
			SerialUtils.getInstance().setCounter();
			RunParamTableManager.getInstance(mContext).setWattTable(currModel);// 设置Watt表
			setModeSelection();
		} else {
			btn_confirm.setVisibility(View.VISIBLE);
			setModeSelection();
		}
	}

	/*
	 * 确定参数类型
	 */
	private void setTypeValue() {
		// Persists currModel and reloads the values that depend on the model. SET_POP_RES then
		// shows the completed popup, which closes the screen after 3 s.
		MachineManager.getInstance().deviceType = currModel;
		StorageParam.setDeviceType(mContext, currModel);
		WaHooUtils.getInstance().resetType();
		SerialUtils.getInstance().setCounter();
		RunParamTableManager.getInstance(mContext).setWattTable(currModel);// 设置Watt表
		mMsgHandler.sendEmptyMessage(SET_POP_RES);
	}

	/**
	 * Reuses the same popup that CALIBRATION_FINISH uses, here with the setup-completed image.
	 */
	private void show_U_R_E_Pop(boolean isSucceed) {
		simple_cali_pop_circle_bg.setImageDrawable(ContextCompat.getDrawable(mContext,
				R.drawable.img_pop_setup_completed));
		simple_cali_pop.setVisibility(View.VISIBLE);
	}

	/**
	 * Reverses disenabledOnClick: it enables the same radios that init enabled for the current
	 * device type, and redraws the activate image from the stored state, replacing btn_activate_3.
	 */
	private void enabledOnClick() {
		if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200
				.ordinal()) {
			btn_e1200.setEnabled(true);
		} else {
			btn_u1000.setEnabled(true);
			btn_r1000.setEnabled(true);
			btn_e1000.setEnabled(true);
		}
		btn_calibration_activate.setEnabled(true);

		int calType = StorageParam.getIsRebootCalibration(mContext);
		if (calType == CTConstant.RebootCalibration.REBOOT_CALIBRATION_NORMAL
				.ordinal()
				|| calType == CTConstant.RebootCalibration.REBOOT_CALIBRATION_FINISH
						.ordinal()) {
			btn_calibration_activate.setImageResource(R.drawable.btn_activate_1);
		} else if (calType == CTConstant.RebootCalibration.REBOOT_CALIBRATION_SELECT
				.ordinal()) {
			btn_calibration_activate.setImageResource(R.drawable.btn_activate_2);
		}
		btn_back.setVisibility(View.VISIBLE);
	}

	/**
	 * The activate button stays clickable; only its image changes to btn_activate_3 here.
	 */
	private void disenabledOnClick() {
		btn_u1000.setEnabled(false);
		btn_r1000.setEnabled(false);
		btn_e1000.setEnabled(false);
		btn_e1200.setEnabled(false);

		btn_calibration_activate.setImageResource(R.drawable.btn_activate_3);
		btn_back.setVisibility(View.GONE);
	}

	/**
	 * A linear interpolator keeps the rotation at a constant speed rather than easing in and out.
	 */
	private void startAnim(View v) {
		Animation operatingAnim = AnimationUtils.loadAnimation(this,
				R.anim.rotate);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		v.startAnimation(operatingAnim);
	}

	/**
	 * Besides hiding the spinner, this restores the controls and the calibrate button, so every
	 * end-of-calibration path goes through it. A null view does nothing.
	 */
	private void stopAnim(View v) {
		if (v == null) {
			return;
		}
		v.clearAnimation();
		v.setVisibility(View.GONE);
		enabledOnClick();
		btn_calibrate_now.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears the AD values and the finish flag before sending status 6, so that a leftover true
	 * flag cannot end the polling immediately.
	 */
	private void startCalibration() {
		CalibrationParam.getInstance().maxAD = 0;
		CalibrationParam.getInstance().minAD = 0;
		SerialUtils.getInstance().isCaliFinish = false;
		SerialUtils.getInstance().setInclineStatus(6);
		MachineManager.getInstance().isCalibration = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(250);

					// Worst case runs 261 reads, about 250 + 260 * 150 = 39250 ms plus the time
					// the reads take. The limit is tested before the flag, so a finish seen on the
					// final read still counts as a failure.
					final int maxReadCount = 260; // 最多轮询次数
					int index = 0;

					while (true) {

						SerialUtils.getInstance().readCaliInclineStatus();
						SerialUtils.getInstance().readCaliInclineCount();
						if (index >= maxReadCount) {
							break;
						}
						if (SerialUtils.getInstance().isCaliFinish) {
							// Resetting index to 0 marks success, so any nonzero index below means
							// the loop timed out.
							index = 0;
							break;
						}
						index++;
						Thread.sleep(150);
					}
					SerialUtils.getInstance().clearReadCaliInclineParam();

					if (index != 0) {
						sendMsgPro(MSG_PROC_CAL_START_FAIL, 0);
					} else {
						SerialUtils.getInstance().readInclineMaxCount();
					}

				} catch (Exception e) {
					// An interrupted sleep ends the thread here without sending any message to the
					// handler.
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Resets the shared MachineManager state to not calibrating and STA_NOR so other screens never
	 * see a half-finished calibration, and removes the repair watchdog.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopTimer();
		stopAnim(img_circle);
		enabledOnClick();
		MachineManager.getInstance().isCalibration = false;
		MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_NOR
				.ordinal();
		btn_calibrate_now.setVisibility(View.VISIBLE);
		img_circle.setVisibility(View.GONE);
		mMsgHandler.removeMessages(MSG_PROC_CALI_TIMER);
	}

	/**
	 * Created during construction on the main thread, so messages sent from the polling thread are
	 * handled on the UI thread. obj is an int[] only for messages built by sendMsgPro.
	 */
	private Handler mMsgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int[] values = (int[]) msg.obj;
			switch (msg.what) {
			case MSG_PROC_ERROR_CMD:
				// Acts only while calibration is running. Setting STA_FITT_FAIL makes onCmdEvent
				// ignore a later success code.
				if (MachineManager.getInstance().isCalibration) {
					MachineManager.getInstance().isCalibration = false;
					MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_FITT_FAIL
							.ordinal();
					stopAnim(img_circle);
					if (rl_error.getVisibility() == View.GONE) {
						rl_error.setVisibility(View.VISIBLE);
					}
				}

				break;
			case MSG_PROC_CALI_TIMER:
				stopAnim(img_circle);
				RemoteDiagnoseManager.getInstance().repairCaliSuc = 0;
				finish();
				break;
			case CALIBRATION_SHOW_MAX_AD:
				tv_setting_max_ad.setText(values[0] + "");
				break;
			case CALIBRATION_SHOW_MIN_AD:
				tv_setting_min_ad.setText(values[0] + "");
				break;
			// Shows the NG image, resets the shared state, and closes the screen after 3 s through
			// MSG_PROC_CAL_FAIL_SHOW_CLOSE.
			case MSG_PROC_CAL_START_FAIL:
				stopAnim(img_circle);
				if (!isRepairCali) {
					enabledOnClick();
				} else {
					RemoteDiagnoseManager.getInstance().repairCaliSuc = 0;
				}
				MachineManager.getInstance().isCalibration = false;
				MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_NOR
						.ordinal();
				btn_calibrate_now.setVisibility(View.VISIBLE);
				img_circle.setVisibility(View.GONE);
				if (rl_error.getVisibility() == View.GONE) {
					ImageView img_error_msg = (ImageView) findViewById(R.id.img_error_msg);
					img_error_msg.setImageResource(R.drawable.img_pop_calibration_ng);
					rl_error.setVisibility(View.VISIBLE);
				}

				mMsgHandler.sendEmptyMessageDelayed(MSG_PROC_CAL_FAIL_SHOW_CLOSE, DELAY_TIME);
				break;
			case MSG_PROC_CAL_FAIL_SHOW_CLOSE:
				if (rl_error.getVisibility() == View.VISIBLE) {
					rl_error.setVisibility(View.GONE);
				}
				// Plays two short beeps (50, 2) before closing.
				Support.buzzerRingMoreTime(50, 2);
				finish();
				break;
			case CALIBRATION_FINISH:
				// If an incline calibration error was recorded after success was scheduled, the
				// success popup is suppressed.
				if(ErrorProcManager.getInstance().isInclineCalError(calcError)){
					return;
				}
				stopAnim(img_circle);
				simple_cali_pop_circle_bg.setImageDrawable(ContextCompat.getDrawable(mContext,
						R.drawable.img_pop_calibration_ok));
				simple_cali_pop.setVisibility(View.VISIBLE);
				// The success popup stays on screen for 6000 ms before releaseQuitProc closes the
				// screen.
				mMsgHandler.sendEmptyMessageDelayed(
						CALIBRATION_FINISH_QUIT, 6000);
				break;
			case CALIBRATION_FINISH_QUIT:
				releaseQuitProc(true, 0);
				break;
			case SET_POP_RES:
				show_U_R_E_Pop(true);
				Message calpopClose = Message.obtain();
				calpopClose.what = CALIBRATION_POP_CLOSE;
				mMsgHandler.sendMessageDelayed(calpopClose, DELAY_TIME);
				break;
			case CALIBRATION_POP_CLOSE:
				Log.d(TAG, "CALIBRATION_POP_CLOSE");
				finish();
				break;
			case ENTER_SLEEP:
				Support.buzzerRingOnce();
				Intent intent = new Intent();
				// Leaves the screen with these extras through IntentUtils; the values are passed
				// along as they are.
				intent.putExtra("is_finish", true);
				intent.putExtra("is_sales", 6019);
				IntentUtils.animLeftFinishActivity(CalibrationActivity.this,
						intent);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Set from the intent in onResume. In repair mode, failures are reported through repairCaliSuc
	 * and the screen closes instead of re-enabling its controls.
	 */
	private boolean isRepairCali = false;
	private final int MSG_PROC_CALI_TIMER = 1000 + 60;

	private final int ENTER_SLEEP = 300024;// 进入sleep；

	/**
	 * send msg to do something
	 */
	private void sendMsgPro(int type, int errorValue) {
		// Wraps the value in a one-element array because handleMessage reads it as values[0].
		if (mMsgHandler != null) {
			Message actMsg = new Message();
			actMsg.what = type;
			int[] arg = new int[1];
			arg[0] = errorValue;
			actMsg.obj = arg;
			mMsgHandler.sendMessage(actMsg);
		}
	}

	/**
	 * Closes any running countdown first, so only one timer is ever active; each call restarts the
	 * full 600000 ms.
	 */
	private void startTimer() {
		waiteTimer.closeTimer();
		waiteTimer.startTimer(SLEEP_TIME_VALUE, this);
	}

	private void stopTimer() {
		waiteTimer.closeTimer();
	}

	@Override
	public void callback() {
		// Sleep is entered only when no calibration is running and curRpm is 0; otherwise the
		// countdown restarts for another 10 minutes.
		if (!MachineManager.getInstance().isCalibration) {
			if (MachineManager.getInstance().curRpm == 0) {
				mMsgHandler.sendEmptyMessage(ENTER_SLEEP);
				stopTimer();
			} else
				startTimer();
		} else {
			startTimer();
		}
	}
}
