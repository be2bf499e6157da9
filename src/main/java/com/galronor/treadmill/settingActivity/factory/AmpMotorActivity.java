/*
 * Runs a factory test that drives the running-belt motor at a chosen speed and shows its current
 * draw. Pressing the test button hides the back button, sets the prepare status in MachineManager
 * and starts a 1 s timer. Each tick goes through mHandler, which counts currTime down on screen.
 * At zero it shows the result layout, sets the motor-run status and curSpeed, and starts a 200 ms
 * refresh timer that keeps pushing curSpeed and redrawing the current read from
 * MachineManager.motorElectricity. The stop button, the hardware stop key or a non-level error end
 * the run through stopAmpTest, which closes both timers and restores the normal status.
 */
package com.galronor.treadmill.settingActivity.factory;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.util.BaseTimer;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.widget.LongClickImage;
import com.galronor.treadmill.widget.SelfTextView;

/**
 * 跑步电机安培测试
 * 
 */
public class AmpMotorActivity extends BaseActivity implements
		View.OnClickListener, BaseTimer.TimerCallBack, BaseTimer.ParamRefreshTimerCallBack{

	private RelativeLayout amp_motor_layout_1;
	private RelativeLayout amp_motor_layout_2;
	private SelfTextView txt_amp_motor_countdown;
	private ImageView btn_back;
	private LongClickImage btn_amp_motor_down;
	private LongClickImage btn_amp_motor_up;
	private SelfTextView txt_amp_motor_speed;
	private SelfTextView txt_amp_motor_amp;
	private ImageView btn_stop;
	private ImageView btn_amp_motor_test;

	private final int MEG_COUNT_DOWN = 1001; // 更新倒计时
	private final int MSG_REFRESH_PARAM_VALUE = 1002; // 更新参数值
	private final int MSG_PROC_ENBLE_CONTINUE = 1004; // 启用/禁用连续按钮监听
	/**
	 * Starts as 3 in miles per hour; init converts it to km/h when the unit is metric, so it
	 * always holds the speed in the display unit.
	 */
	private float currSpeed = 3;
	private int currTime = 4; // 当前倒计时
	private BaseTimer cdTime = new BaseTimer(); // 倒计时定时器
	/**
	 * Gates callback so that late timer ticks after the countdown do not post countdown messages.
	 */
	private boolean isPreparePage = false; //是否处于倒计时界面
	/**
	 * Gates paramRefreshProc; only true between the end of the countdown and a stop or error.
	 */
	private boolean isRefresh = false; // 是否刷新跑带速度

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_factory_amp_motor);

		init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			Support.buzzerRingOnce();
			this.finish();
			break;
		case R.id.btn_amp_motor_down:
			// 防连续点击
			if ((Integer) btn_amp_motor_down.getTag() != 1) {
				Support.buzzerRingOnce();
			} else {
				btn_amp_motor_down.setTag(-1);
			}
			speedUpOrDown(-1, 0);
			break;
		case R.id.btn_amp_motor_up:
			// 防连续点击
			if ((Integer) btn_amp_motor_up.getTag() != 1) {
				Support.buzzerRingOnce();
			} else {
				btn_amp_motor_up.setTag(-1);
			}

			speedUpOrDown(1, 0);
			break;
		case R.id.btn_amp_motor_stop:
			Support.buzzerRingOnce();
			btn_back.setVisibility(View.VISIBLE);
			btn_back.setEnabled(true);
			
			// Cleared before the timers close, so a refresh tick already running writes no
			// curSpeed after the stop.
			isRefresh = false;
			
			stopAmpTest();
			
			// Stop and the speed buttons stay disabled after a stop; this class never re-enables
			// them.
			disableClick();
			break;
		case R.id.btn_amp_motor_test:
			// Back is hidden while the countdown and the run are active, so the page can only be
			// left after stop, a hardware stop key or an error.
			btn_back.setVisibility(View.GONE);
			btn_back.setEnabled(false);
			
			startTimerForPrepare();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCmdEvent(Message msg) {
		// The hardware stop key arrives with a different arg1 per device: 6 on E1200, 98 on other
		// devices.
		if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200
				.ordinal()) {
			
			if (msg.arg1 == 6) {	
				Support.buzzerRingLong(1000); // 长鸣1s	
				stopAmpTest(); // 设备按Stop按钮

				releaseQuitProc(true, 0);
			}	
		} else {		
			if (msg.arg1 == 98) {
				Support.buzzerRingLong(1000); // 长鸣1s	
				stopAmpTest(); // 设备按Stop按钮
				
				releaseQuitProc(true, 0);
			}
		}
	}
	
	@Override
	public void errorEventPro(int errorValue) {
		// On this machine flag, every error report ends the test whatever its value, without the
		// level check below.
		if(MachineManager.getInstance().isDC400Fold){
			stopAmpTest();
			releaseQuitProc(false, errorValue);
			return;
		}
		
		// A zero value is ignored, and level errors leave the test running; only other errors stop
		// it.
		if (errorValue != 0) {
			if (!ErrorProcManager.getInstance().isLevelError(errorValue)) {
				isRefresh = false;
				stopAmpTest();
				releaseQuitProc(false, errorValue);
				return;
			}
		}
	}
	
	/**
	 * 倒计时 1S中断回调
	 */
	@Override
	public void callback() {
		// Posted to mHandler so the countdown updates views on the thread that created the
		// handler, the activity's thread.
		if(isPreparePage){
			mHandler.sendEmptyMessage(MEG_COUNT_DOWN);
		}
	}

	/**
	 * 每200mS发送1次获取电流
	 */
	@Override
	public void paramRefreshProc() {
		if(isRefresh){
			// MachineManager.curSpeed is kept in km/h rounded to one decimal, so miles-per-hour
			// values are converted first.
			if (!isMetric) {			
				MachineManager.getInstance().curSpeed = UnitUtil
						.getFloatBy1f(UnitUtil.getMileToKm(currSpeed));
			} else {
				MachineManager.getInstance().curSpeed = UnitUtil
						.getFloatBy1f(currSpeed);
			}

			mHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);
		}
	}

	private void init() {
		amp_motor_layout_1 = (RelativeLayout) findViewById(R.id.amp_motor_layout_1);
		amp_motor_layout_2 = (RelativeLayout) findViewById(R.id.amp_motor_layout_2);
		txt_amp_motor_countdown = (SelfTextView) findViewById(R.id.txt_amp_motor_countdown);
		btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_amp_motor_down = (LongClickImage) findViewById(R.id.btn_amp_motor_down);
		btn_amp_motor_up = (LongClickImage) findViewById(R.id.btn_amp_motor_up);
		txt_amp_motor_speed = (SelfTextView) findViewById(R.id.txt_amp_motor_speed);
		txt_amp_motor_amp = (SelfTextView) findViewById(R.id.txt_amp_motor_amp);
		btn_stop = (ImageView) findViewById(R.id.btn_amp_motor_stop);
		btn_amp_motor_test = (ImageView) findViewById(R.id.btn_amp_motor_test);
		
		if (!isMetric) {
			txt_amp_motor_speed.setText(currSpeed + " " + getString(R.string.unit_mph));
		} else {
			// The starting 3 is converted to km/h and rounded to one decimal before it is shown.
			currSpeed = UnitUtil.getMileToKmByFloat1(currSpeed);
			txt_amp_motor_speed.setText(currSpeed + " " + getString(R.string.unit_kph));
		}

		// Gives both buttons an Integer tag so the cast in onClick never unboxes null.
		btn_amp_motor_down.setTag(-1);
		btn_amp_motor_up.setTag(-1);
		
		btn_back.setOnClickListener(this);
		btn_amp_motor_down.setOnClickListener(this);
		btn_amp_motor_up.setOnClickListener(this);
		btn_stop.setOnClickListener(this);
		btn_amp_motor_test.setOnClickListener(this);
	}

	/**
	 * 开启倒计时
	 */
	private void startTimerForPrepare() {
		// 切换到准备状态
		MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PREPAR
				.ordinal();

		amp_motor_layout_1.setVisibility(View.GONE);
		amp_motor_layout_2.setVisibility(View.GONE);
		txt_amp_motor_countdown.setVisibility(View.VISIBLE);
	
		isPreparePage = true;
		cdTime.startTimer(0, 1 * 1000, this);
	}

	/**
	 * 关闭倒计时
	 */
	private void stopTimerForPrepare() {
		cdTime.closeTimer();
		// Drops countdown ticks already queued, so a stopped countdown cannot take one more step.
		mHandler.removeMessages(MEG_COUNT_DOWN);
		isPreparePage = false;
	}

/*********************************** 电流检测任务  start ****************************************/
	private final int COUNT_DOWN_SPACE = 1 * 1000; // 倒计时间隔
	public final int RUN_ELE_GET_TIME_SPACE = 200; // 跑步时获取电机电流的时间间隔(单位:毫秒)

	public BaseTimer mEleTimer = new BaseTimer(); // 跑步时获取电机电流定时器

	private void startTimerToRefreshEle() {
		mEleTimer.closeTimer();
		mEleTimer.startParamRefreshTimer(RUN_ELE_GET_TIME_SPACE, RUN_ELE_GET_TIME_SPACE, this);
	}

	private void stopTimerToRefreshEle() {
		mEleTimer.closeTimer();
	}
/*********************************** 电流检测任务  end   ****************************************/
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_PARAM_VALUE:
				// motorElectricity is in tenths, so 123 is shown as 12.3.
				txt_amp_motor_amp.setText(""
						+ UnitUtil.getFloatBy1f(MachineManager.getInstance().motorElectricity / 10.0F));		
				
				break;
			case MEG_COUNT_DOWN:
				// Trace from currTime 4: ticks show 3, 2, 1, then the go text with currTime set to
				// 0, and the fifth tick starts the run.
				if (currTime == 0) {
					showTest();
					// Reset so that the next test press counts down from the start again.
					currTime = 4;
					
					isPreparePage = false;
					stopTimerForPrepare();
					
					initRunParamAndStartRun();
					startTimerToRefreshEle();
				} else if (currTime == 1) { 
					currTime--;
					txt_amp_motor_countdown.setText(getString(R.string.running_countDown_go));
					Support.buzzerRingLong(500);
				} else {
					Support.buzzerRingLong(200);
					txt_amp_motor_countdown.setText("" + (--currTime));
				}
				break;
			case MSG_PROC_ENBLE_CONTINUE: // 防止连续点击
				// The int[] comes from sendMsgPro: 0 enables the test button, any other value
				// disables it.
				int[] val = (int[]) msg.obj;
				if (val[0] == 0) {
					if (!btn_amp_motor_test.isEnabled()) {
						btn_amp_motor_test.setEnabled(true);
					}
				} else {
					if (btn_amp_motor_test.isEnabled()) {
						btn_amp_motor_test.setEnabled(false);
					}
				}
				break;
			}
		};
	};
	
	private void showTest() {
		txt_amp_motor_countdown.setVisibility(View.GONE);
		amp_motor_layout_2.setVisibility(View.VISIBLE);
	}
	
	private void disableClick(){
		btn_stop.setEnabled(false);
		btn_amp_motor_down.setEnabled(false);
		btn_amp_motor_up.setEnabled(false);
	}

	/**
	 * 开始跑步并初始化状态
	 */
	private void initRunParamAndStartRun() {
		// The run status is set together with curIncline 0 and the speed, so the machine starts
		// the belt flat at the chosen speed.
		MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT
				.ordinal();	
		
		MachineManager.getInstance().curIncline = 0;
		isRefresh = true;
		
		if (!isMetric) {			
			MachineManager.getInstance().curSpeed = UnitUtil
					.getFloatBy1f(UnitUtil.getMileToKm(currSpeed));
		} else {
			MachineManager.getInstance().curSpeed = UnitUtil
					.getFloatBy1f(currSpeed);
		}
	}

	/**
	 * 速度上升 / 下降 / 设定
	 * 
	 * @param upDown
	 *            1 :加1 ; -1 :减 1; 0: 设定;
	 */
	private void speedUpOrDown(int upDown, float speed) {
		if (upDown == 1) {
			// Steps by 0.1 through tenths, for example (3.0*10+1)/10 = 3.1, then clamps to the
			// stored maximum for the current unit.
			currSpeed = ((currSpeed * 10) + 1) / 10;
			
			if(!isMetric){
				if (currSpeed >= StorageParam.getMaxSpeedEnglish(mContext)) {
					currSpeed = StorageParam.getMaxSpeedEnglish(mContext);
				}
			}else{
				if (currSpeed >= StorageParam.getMaxSpeed(mContext)) {
					currSpeed = StorageParam.getMaxSpeed(mContext);
				}
			}
		} else if (upDown == -1) {
			// Same step downward, for example 3.0 to 2.9, clamped to the stored minimum for the
			// unit.
			currSpeed = ((currSpeed * 10) - 1) / 10;
			
			if(!isMetric){
				if (currSpeed <= StorageParam.getMinSpeedEnglish(mContext)) {
					currSpeed = StorageParam.getMinSpeedEnglish(mContext);
				}
			}else{
				if (currSpeed <= StorageParam.getMinSpeed(mContext)) {
					currSpeed = StorageParam.getMinSpeed(mContext);
				}
			}
		} else if (upDown == 0) {
			// Mode 0 takes the speed argument as given, with no clamping.
			currSpeed = speed;
		}
	
		if (!isMetric) {
			txt_amp_motor_speed.setText(currSpeed + " " + getString(R.string.unit_mph));
		} else {
			txt_amp_motor_speed.setText(currSpeed + " " + getString(R.string.unit_kph));
		}
	}

	/**
	 * 启用/禁用连续加速按钮监听
	 * 
	 * @param msg
	 *            用于区分上下按键
	 * @param value
	 *            0:启用, 1:禁用
	 */
	public void sendMsgPro(int msg, int value) {
		// Packs the value into a one-element int array so MSG_PROC_ENBLE_CONTINUE can read it as
		// msg.obj.
		if (mHandler != null) {
			Message message = new Message();
			message.what = msg;

			int[] mesg = new int[1];
			mesg[0] = value;
			message.obj = mesg;

			mHandler.sendMessage(message);
		}
	}

	/**
	 * 结束安培测试
	 */
	private void stopAmpTest() {
		// Both timers close before the status returns to normal, so no tick can set the prepare
		// status or send curSpeed afterward.
		stopTimerToRefreshEle();
		stopTimerForPrepare();
		MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal();	
	}
}
