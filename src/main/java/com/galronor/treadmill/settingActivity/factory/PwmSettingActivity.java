/*
 * Factory screen for editing the brake PWM value of each level for the current device type, shown
 * only after a password is accepted. On creation the main layout is hidden and a password keypad
 * pops up shortly after. A matching entry reveals the layout. A wrong entry shows an error image
 * that a three-second timer dismisses, and closing the keypad finishes the activity. init loads
 * the stored PWM array into the shared calculator's counter, which the level and PWM fields edit
 * and the save button writes back. A ten-minute inactivity timer, restarted on each click and on
 * resume, leaves the screen if it expires while the belt is stopped.
 */
package com.galronor.treadmill.settingActivity.factory;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.util.BaseTimer;
import com.galronor.treadmill.util.CustomTimer;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.widget.SelfTextView;
import com.galronor.treadmill.widget.calc.BaseCalculatorPopWindow;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfOther;

/**
 * Implements both timer callbacks: BaseTimer drives callback() for the error dialog, and
 * CustomTimer drives timerComply() for the inactivity timeout.
 */
public class PwmSettingActivity extends BaseActivity implements View.OnClickListener,
		BaseTimer.TimerCallBack, CustomTimer.TimerCallBack {

	private ImageView btn_back;
	private BaseCalculatorPopWindow caculaterPopWin;
	private SelfTextView tv_setting_brake_level;
	private SelfTextView tv_setting_brake_pwm;

	private ImageView btn_save_value;
	private BaseTimer popTimer = new BaseTimer();
	/**
	 * Inactivity timeout in milliseconds: 10 × 60 × 1000 = 600000, or ten minutes.
	 */
	private final int SLEEP_TIME_VALUE = 10 * 60 * 1000;
	private CustomTimer waiteTimer = new CustomTimer();
	/**
	 * The `what` code posted to handler when the inactivity timeout fires with the belt stopped.
	 */
	private final int ENTER_SLEEP = 300024;
	private CalculatorPopWindowOfOther caculaterPopWindowOfOther;
	private AlertDialog mAlertDialog;
	/**
	 * The keypad entry must equal this string exactly (String.equals) before the settings layout
	 * is shown.
	 */
	private String originPwd = "7699";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_factory_pwm_setting);
		init();
		// The layout stays hidden until the password matches; the keypad is opened 100 ms later
		// through the view's queue and is anchored to that same view.
		findViewById(R.id.main).setVisibility(View.GONE);
		findViewById(R.id.main).postDelayed(new Runnable() {
			@Override
			public void run() {
				resetByPassWin();
			}
		}, 100);
	}

	@Override
	public void onClick(View v) {
		// Any click, including back and save, restarts the ten-minute inactivity countdown.
		startTimer();
		switch (v.getId()) {
		case R.id.btn_back:
			Support.buzzerRingOnce();
			finish();
			break;
		case R.id.btn_save_value:
			// Slot i is stored as the PWM of level i+1 for the current device type, so the
			// counter's length decides how many levels are written.
			for (int i = 0; i < caculaterPopWin.counter.length; i++) {
				StorageParam.setPwm(mContext, MachineManager.getInstance().deviceType, i, caculaterPopWin.counter[i]);

			}
			// Runs only after every slot is stored; then the watt table is rebuilt for the same
			// device type.
			SerialUtils.getInstance().setCounter();
			RunParamTableManager.getInstance(mContext).setWattTable(MachineManager.getInstance().deviceType);
			break;
		case R.id.tv_setting_brake_level:

			// Both fields share one calculator: the tapped field becomes the main text view, the
			// other the secondary one, and the edit type says which value is changing.
			caculaterPopWin.startPopupWindow(findViewById(R.id.main), 1200, 182);
			caculaterPopWin.setEditType(CTConstant.Calc.BRAKE_LEVEL);
			caculaterPopWin.setContainTextView(tv_setting_brake_level);
			caculaterPopWin.setContainSecTextView(tv_setting_brake_pwm);

			caculaterPopWin.setCap(R.string.string_factory2_level, -1);

			break;
		case R.id.tv_setting_brake_pwm:

			caculaterPopWin.startPopupWindow(findViewById(R.id.main), 1200, 182);
			caculaterPopWin.setEditType(CTConstant.Calc.BRAKE_PWM);
			caculaterPopWin.setContainTextView(tv_setting_brake_pwm);
			caculaterPopWin.setContainSecTextView(tv_setting_brake_level);
			caculaterPopWin.setCap(R.string.string_factory2_pwm, -1);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCmdEvent(Message msg) {
	}

	@Override
	public void errorEventPro(int curError) {
		// Zero (no error) and level errors keep the screen open; any other error quits through
		// releaseQuitProc with false and the error code.
		if (curError == 0 || ErrorProcManager.getInstance().isLevelError(curError)) {
		} else {
			releaseQuitProc(false,curError);
		}
	}

	private void init() {
		caculaterPopWin = new CalculatorPopWindowOfOther(this);

		btn_back = (ImageView) findViewById(R.id.btn_back);
		tv_setting_brake_level = (SelfTextView) findViewById(R.id.tv_setting_brake_level);
		tv_setting_brake_pwm = (SelfTextView) findViewById(R.id.tv_setting_brake_pwm);
		btn_save_value = (ImageView) findViewById(R.id.btn_save_value);

		btn_back.setOnClickListener(this);
		tv_setting_brake_level.setOnClickListener(this);   
		tv_setting_brake_pwm.setOnClickListener(this);
		btn_save_value.setOnClickListener(this);
        // Loads the stored PWM array for the current device type into the calculator's counter,
        // which the fields and save button share.
        caculaterPopWin.counter=StorageParam.getPwmArray(mContext, MachineManager.getInstance().deviceType);
		for (int i = 0; i <  caculaterPopWin.counter.length; i++) {
			caculaterPopWin.counter[i] = StorageParam.getPwmArray(mContext, MachineManager.getInstance().deviceType)[i];
		}
		// Starts at level 1, and the PWM shown is counter[level - 1] cast to int, so level 1 reads
		// counter[0].
		tv_setting_brake_level.setText("1");
		tv_setting_brake_pwm.setText("" + (int)caculaterPopWin.counter[Integer.parseInt(tv_setting_brake_level.getText().toString()) - 1]); 
		 
	}

	@Override
	public void onPause() {
		super.onPause();
		 
		// Closes a calculator pop-up left open so it is not still showing while the screen is
		// paused.
		if (caculaterPopWin!=null&&caculaterPopWin.isShowingPopWindow()) {
			caculaterPopWin.stopPopupWindow();
		}
		// Cleared on pause and set again in onResume, so the flag tracks whether this screen is in
		// front.
		SerialUtils.getInstance().isInPwmSetting=false;
		stopTimer();
		stopTimeToPop();
	}

	@Override
	public void onResume() {
		super.onResume();
		SerialUtils.getInstance().isInPwmSetting=true;
		startTimer();
	}

	private void resetByPassWin() {
		findViewById(R.id.main).setVisibility(View.GONE);
		// A separate calculator instance handles the password, so the brake-edit calculator and
		// its counter are not touched.
		caculaterPopWindowOfOther = new CalculatorPopWindowOfOther(this);
		caculaterPopWindowOfOther.startPopupWindow(findViewById(R.id.main),
				getDimenValue(R.dimen.dp_px_726_x),
				getDimenValue(R.dimen.dp_px_255_y));
		caculaterPopWindowOfOther.setEditType(CTConstant.Calc.PASSWORD);
		caculaterPopWindowOfOther.setCap(R.string.keyboard_edit_psw, -1);
		caculaterPopWindowOfOther
				.setCaculaterCallBackListener(new BaseCalculatorPopWindow.CaculaterCallBack() {

					@Override
					public void caculaterValue(CTConstant.Calc type, String value) {

						if (type == CTConstant.Calc.PASSWORD) {
							// An exact match closes the keypad and reveals the settings; otherwise
							// an error image appears and the three-second dismissal timer starts.
							if (value.equals(originPwd)) {
								caculaterPopWindowOfOther.stopPopupWindow();
								findViewById(R.id.main).setVisibility(View.VISIBLE);
							} else {
								showPwdErrorPopWin();
								startTimerToPop();
							}
						}
					}

					@Override
					public void onClacClose() {
						// Closing the keypad without a correct password leaves the activity.
						finish();
					}
				});

	}

	private void showPwdErrorPopWin() {
		ImageView pwdErrorImg = new ImageView(this);
		pwdErrorImg.setImageResource(R.drawable.img_pop_password_ng);
		mAlertDialog = new AlertDialog.Builder(this,
				R.style.AlertDialog_no_bg).setView(pwdErrorImg).create();
		mAlertDialog.show();
	}

	/**
	 * 启动定时器，3秒后自动关闭窗口
	 */
	private void startTimerToPop() {
		// Closes any running countdown before starting a new 3000 ms one, so each wrong entry
		// restarts the dismissal delay.
		popTimer.closeTimer();
		popTimer.startTimer(3000L, this);
	}

	/**
	 * 停止定时器关闭窗口
	 */
	private void stopTimeToPop() {
		popTimer.closeTimer();
	}

	@Override
	public void callback() {
		// Dismisses the last error dialog on the UI thread; the wrapping Thread serves only as a
		// Runnable and is never started.
		runOnUiThread(new Thread(new Runnable() {

			@Override
			public void run() {
				if (mAlertDialog != null) {
					mAlertDialog.dismiss();
				}
			}
		}));
	}

	private int getDimenValue(int id) {
		return getResources().getDimensionPixelSize(id);
	}

	private void startTimer() {
		// Close-then-start restarts the 600000 ms countdown on every call; the activity's class
		// name is set as the tag.
		waiteTimer.closeTimer();
		waiteTimer.startTimer(SLEEP_TIME_VALUE, this);
		waiteTimer.setTag(getLocalClassName());
	}

	private void stopTimer() {
		waiteTimer.closeTimer();
	}

	@Override
	public void timerComply(long rebackTime, String tag) {
		// On expiry, sleep is entered only when the rpm reads zero; otherwise the countdown
		// restarts for another ten minutes.
		if  (MachineManager.getInstance().curRpm== 0) {
			handler.sendEmptyMessage(ENTER_SLEEP);
			stopTimer();
		} else {
			startTimer();
		}
	}

	/**
	 * Created with the activity on the main thread and bound to its looper, so the sleep
	 * transition runs there after timerComply posts to it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// Buzzes once and leaves with a result intent carrying is_finish true and the value
			// 6019 under is_sales.
			if (msg.what == ENTER_SLEEP) {
				Log.d(TAG, "=========ENT1ER_SLEEP==0=========");
				Support.buzzerRingOnce();
				Intent intent = new Intent();
				intent.putExtra("is_finish", true);
				intent.putExtra("is_sales", 6019);
				IntentUtils.animLeftFinishActivity(PwmSettingActivity.this, intent);
			}
		}
	};

}
