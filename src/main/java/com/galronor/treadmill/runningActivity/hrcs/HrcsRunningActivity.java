/*
 * Runs a heart-rate-controlled workout through a prepare countdown, a warm-up phase, the main run
 * and a cool-down. onCreate builds the view and seeds mRunningParam from RunningDataManager, then
 * starts the prepare countdown, or hands off to media mode. Base-class timer hooks (callback,
 * paramRefreshProc, HrBeatProc) do no view work themselves; they post messages to MyHandler, which
 * calls warmUpParamRefresh, runParamRefresh or coolDownPageRefreshParam once per tick. Each tick
 * adds calories, distance and other totals into mRunningParam and writes speed and incline to the
 * MachineManager singleton. The action from actionByEcg goes through dealWithHr, which raises or
 * lowers incline, and the page flags on mRunningParam choose which branch each tick takes.
 */
package com.galronor.treadmill.runningActivity.hrcs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.runningActivity.BaseRunningActivity;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.util.FormulaUtil;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.waHoo.WaHooUtils;
import com.galronor.treadmill.widget.LineChartView;
import com.galronor.treadmill.widget.LongClickImage;
import com.galronor.treadmill.widget.SelfTextView;

import java.lang.ref.WeakReference;

/**
 * Heart-rate-controlled running screen built on BaseRunningActivity; most widgets and timers it
 * drives are inherited fields.
 */
public class HrcsRunningActivity extends BaseRunningActivity
{

	/**
	 * Small image beside the profile chart; the incline keys reset it to the level calibration
	 * drawable.
	 */
	private ImageView min_chart_view_unit;

	/**
	 * Container for the no-heart-rate notice; the incline text watcher and runParamRefresh read
	 * its visibility to decide whether the incline keys may be re-enabled.
	 */
	private RelativeLayout rl_ecg_null;

	private SelfTextView txt_ecg_null;

	/**
	 * tv_hr holds the target heart rate as a bare integer; the target keys parse it with
	 * Integer.parseInt, so it must stay numeric.
	 */
	private SelfTextView tv_hr, tv_hr_cap;

	/**
	 * A tag of 1 on either key skips the buzzer for one click and is then reset to -1; init sets
	 * both tags to -1 because onClick casts the tag to Integer.
	 */
	private LongClickImage btn_hr_down, btn_hr_up;

	private SelfTextView txt_running_loop;

	private ImageView img_running_loop;

	/**
	 * Every UI change triggered by a timer goes through this handler, so the refresh methods run
	 * on the looper of the thread that builds the activity.
	 */
	private Handler mMsgHandler = new MyHandler(this);

	/**
	 * Private and only ever set to true, so once auto control has been seen,
	 * setInclineUpDownEnable stops re-enabling the incline keys for the rest of the activity.
	 */
	private boolean enterAutoLevel = false;

	/**
	 * False until the first run tick; the first runParamRefresh uses it to send the warm-up hint
	 * status instead of a live heart-rate action.
	 */
	private boolean enterRun = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Log tag used by this screen's Log.d calls.
		TAG = "Hrcs";
		Support.hideBottomUIMenu(this);
		// Removes the base incline watcher before init installs this screen's own watcher.
		removeInclineTextWatcher();
		// init must run before initParamDataAndRunTimer, which uses lineChartView and the text
		// views that init looks up.
		init();
		initParamDataAndRunTimer();
		// In media mode both timers are stopped and the machine is put in warm-up status before
		// control passes to the third-party usage screen; needResume marks that resumeMethod must
		// restore this screen later.
		if (RunningDataManager.getInstance().isMediaMode)
		{
			disableOnclickEvent();
			needResume = true;
			stopTimerForPrepare();
			stopTimerToRefreshParam();
			MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_WARM_UP
					.ordinal();
			enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
		}
		else
		{
			// 开启准备倒计时
			startTimerForPrepare(false);
		}
	}

	@Override
	public void resumeMethod()
	{
		// Under auto control, quick-level and incline keys stay disabled after a resume while the
		// stride key remains usable.
		if (mRunningParam.isEnterAutoCtrl)
		{
			btn_quick_level_1.setEnabled(false);
			btn_quick_level_2.setEnabled(false);
			btn_quick_stride_length.setEnabled(true);
			btn_running_incline_up.setEnabled(false);
			btn_running_incline_down.setEnabled(false);
		}
		// Replays the last recorded heart-rate status so the tip and notice box match the state
		// from before the screen was left.
		dealWithHr(mRunningParam.HRC_RUN_STATUS);
		super.resumeMethod();
		// If the machine is already in motor status, the first refresh tick is treated as an
		// ongoing run rather than a fresh start.
		if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal())
		{
			enterRun = true;
		}
		// Still in warm-up status: redraws the chart for the current stage and disables clicks,
		// but leaves the start and media-back buttons active.
		if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal())
		{
			setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
			disableOnclickEvent();
			txt_running_stop_start_skip.setText(R.string.running_text_start);
			txt_running_stop_start_skip.setEnabled(true);
			img_running_media_back.setEnabled(true);
		}
	}

	@Override
	protected void pauseQuit()
	{
		// Quitting from pause moves to the cool-down page; the refresh timer is restarted because
		// it drives coolDownPageRefreshParam.
		Support.buzzerRingOnce();
		closePausePage();
		hideNullEcg();
		enterCoolDownPage();
		startTimerToRefreshParam();
	}

	@Override
	protected void pauseContinue()
	{
		// Passing true makes initRunParamAndStartRun skip recording a new first data point and
		// only push the current stage speed and incline to the machine.
		closePausePage();
		stopTimerForPrepare();
		initRunParamAndStartRun(true);
		stopTimerForPrepare();
		startTimerToRefreshParam();
		// Sets the shared equipment-state flag to 10, as the end of the prepare countdown also
		// does.
		WaHooUtils.getInstance().isChangeEquipmentState = 10;
	}

	@Override
	public void dealEndWarmUp()
	{
		// The skip button ends warm-up the same way the timer and the 80% heart-rate check do.
		endWarmUp();
	}

	@Override
	public void checkInclineClickEnable()
	{
		// Clamps a negative stage to 0 so the incline array index is valid.
		if (mRunningParam.runStageNum < 0)
		{
			mRunningParam.runStageNum = 0;
		}
		// Uses the stored stage incline, not the displayed text, to judge the limits.
		final float curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
		// Under auto control neither incline key is usable.
		if (mRunningParam.isEnterAutoCtrl)
		{
			btn_running_incline_down.setEnabled(false);
			btn_running_incline_up.setEnabled(false);
		}
		else
		{
			// Only the limit cases change the keys; between the limits they keep their state.
			// Example with minimum 0 and maximum 15: an incline of 15 disables up and enables
			// down.
			if (curIncline >= maxInclineSetting)
			{
				btn_running_incline_up.setEnabled(false);
				btn_running_incline_down.setEnabled(true);
			}
			if (curIncline <= minInclineSetting)
			{
				btn_running_incline_up.setEnabled(true);
				btn_running_incline_down.setEnabled(false);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// The base class handles the shared buttons first; the cases below add this screen's keys.
		super.onClick(v);
		switch (v.getId())
		{
		// Lowers the target by one only if the result is still at or above the age-based minimum;
		// if the minimum is 100 and the text shows 100, 99 is rejected and nothing changes.
		case R.id.btn_hr_down:
			if ((Integer) btn_hr_down.getTag() != 1)
			{
				Support.buzzerRingOnce();
			}
			else
			{
				btn_hr_down.setTag(-1);
			}
			if (FormulaUtil.getMinTHR(UserInfoManager.getInstance().getmRunAge()) <= Integer
					.parseInt(tv_hr.getText().toString()) - 1)
			{
				tv_hr.setText(Integer.parseInt(tv_hr.getText().toString()) - 1 + "");
				// The new target is read back from the text view, so tv_hr and
				// RunningDataManager.targetHrc stay equal.
				RunningDataManager.getInstance().targetHrc = Integer.parseInt(tv_hr.getText().toString());
			}
			break;

		// Raises the target by one only while the result does not exceed the age-based value from
		// getTHR with 100f.
		case R.id.btn_hr_up:
			if ((Integer) btn_hr_up.getTag() != 1)
			{
				Support.buzzerRingOnce();
			}
			else
			{
				btn_hr_up.setTag(-1);
			}
			if (FormulaUtil.getTHR(UserInfoManager.getInstance().getmRunAge(), 100f) >= Integer
					.parseInt(tv_hr.getText().toString()) + 1)
			{
				tv_hr.setText(Integer.parseInt(tv_hr.getText().toString()) + 1 + "");
				RunningDataManager.getInstance().targetHrc = Integer.parseInt(tv_hr.getText().toString());
			}
			break;
		// Sets pause status and stops the max-time timer, then goes to the summary with the totals
		// gathered so far; MSG_MAX_PROGRAM_TIME_TIME reaches this case through performClick.
		case R.id.txt_running_force_finish:
			Support.buzzerRingOnce();
			MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE
					.ordinal();
			stopTimerToMaxProgramTimeEnd();
			stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime,
					mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
			break;
		// Cool-down exit; besides what force finish does, it also stops the heart-rate and refresh
		// timers. The cool-down countdown reaches this case through a handler message.
		case R.id.txt_running_cool_down:
			Support.buzzerRingLong(1000);
			MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE
					.ordinal();
			stopTimerToHrBeat();
			stopTimerToMaxProgramTimeEnd();
			stopTimerToRefreshParam();
			stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime,
					mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
			break;
		// The third argument to setInclineValue is true only in the two IDLE_HRCS fat-burn and
		// cardio modes, for both the up and down keys.
		case R.id.btn_running_incline_up:
			if ((Integer) btn_running_incline_up.getTag() != 1)
			{
				Support.buzzerRingOnce();
			}
			else
			{
				btn_running_incline_up.setTag(-1);
			}
			min_chart_view_unit
					.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
			if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_FAT_BURN
					.ordinal()
					|| RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_CARDIO
							.ordinal())
			{
				setInclineValue(1, 0, true);
			}
			else
			{
				setInclineValue(1, 0, false);
			}
			break;
		case R.id.btn_running_incline_down:
			if ((Integer) btn_running_incline_down.getTag() != 1)
			{
				Support.buzzerRingOnce();
			}
			else
			{
				btn_running_incline_down.setTag(-1);
			}

			min_chart_view_unit
					.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
			if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_FAT_BURN
					.ordinal()
					|| RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_CARDIO
							.ordinal())
			{
				setInclineValue(-1, 0, true);
			}
			else
			{
				setInclineValue(-1, 0, false);
			}
			break;
		// Any of the four media-in controls opens the media-out layout and hides the media-in
		// button and text.
		case R.id.img_running_media_in:
		case R.id.img_running_media_in_pause:
		case R.id.txt_running_media_in:
		case R.id.txt_running_media_in_pause:
			Support.buzzerRingOnce();
			btn_running_media_out_layout.setVisibility(View.VISIBLE);
			img_running_media_in.setVisibility(View.GONE);
			txt_running_media_in.setVisibility(View.GONE);
			break;
		// Reverses the media-in case, hiding the media-out layout and showing the media-in
		// controls again.
		case R.id.img_running_media_out:
		case R.id.txt_running_media_out:
			Support.buzzerRingOnce();
			btn_running_media_out_layout.setVisibility(View.GONE);
			img_running_media_in.setVisibility(View.VISIBLE);
			txt_running_media_in.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 注册控制盒指令回调
	 */
	@Override
	public void onCmdEvent(Message msg)
	{
		// Command 204 only acts while the pause page is visible, continuing the run; it returns in
		// every case so it never reaches the incline handling below.
		if (msg.arg1 == 204)
		{
			if (running_pause_page.getVisibility() == View.VISIBLE)
			{
				// 开始键
				Support.buzzerRingLong(500);
				pauseContinue();
				isRpmStart = true;
			}
			return;
		}
		// Command -1 sets both buzzer flags and stops there.
		if (msg.arg1 == -1)
		{
			mRunningParam.handBuzzer = true;
			mRunningParam.disableBuzzer = true;
			return;
		}
		// Commands are dropped while any non-level error is active; a level error alone still lets
		// them through.
		if (!ErrorProcManager.getInstance().isHasERR
				|| ErrorProcManager.getInstance().isLevelError())
		{
			// 不在准备页或暂停页
			if (!mRunningParam.isPausePage && !mRunningParam.isPreparePage
					&& !mRunningParam.isMaxProgramTimePage)
			{
				// Manual incline commands are ignored while heart-rate auto control owns the
				// incline.
				if (!mRunningParam.isEnterAutoCtrl)
				{
					// 如果需要自动调节坡度则不响应
					switch (msg.arg1)
					{
					// Codes 136 and 144 buzz and lower the incline by one step; 137, 138, 149 and
					// 150 lower it without a buzz.
					case 136:
					case 144:
						Support.buzzerRingOnce();
						showInclineProfile();
						if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_FAT_BURN
								.ordinal()
								|| RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_CARDIO
										.ordinal())
						{
							setInclineValue(-1, 0, true);
						}
						else
						{
							setInclineValue(-1, 0, false);
						}
						break;
					case 137:
					case 138:
					case 149:
					case 150:
						showInclineProfile();
						if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_FAT_BURN
								.ordinal()
								|| RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_CARDIO
										.ordinal())
						{
							setInclineValue(-1, 0, true);
						}
						else
						{
							setInclineValue(-1, 0, false);
						}
						break;
					// Codes 140 and 148 buzz and raise the incline by one step; 141, 142, 145 and
					// 146 raise it without a buzz.
					case 140:
					case 148:
						Support.buzzerRingOnce();
						showInclineProfile();
						if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_FAT_BURN
								.ordinal()
								|| RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_CARDIO
										.ordinal())
						{
							setInclineValue(1, 0, true);
						}
						else
						{
							setInclineValue(1, 0, false);
						}
						break;
					case 141:
					case 142:
					case 145:
					case 146:
						showInclineProfile();
						if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_FAT_BURN
								.ordinal()
								|| RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_CARDIO
										.ordinal())
						{
							setInclineValue(1, 0, true);
						}
						else
						{
							setInclineValue(1, 0, false);
						}
						break;
					}

				}

				// Stride commands sit outside the auto-control check, so on the E1200 they work
				// even while incline is automatic.
				if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal())
				{
					switch (msg.arg1)
					{
					// Each code pair sets a fixed stride and sends its matching incline count, for
					// example 0x08 or 0x09 gives stride 20 and count 2.
					case 0x04:
					case 0x05:
					{
						MachineManager.getInstance().curStride = 19;
						Support.buzzerRingOnce();
						btn_quick_stride_length.performClick();
						SerialUtils.getInstance().setInclineCount(1);
					}
						break;
					case 0x08:
					case 0x09:
					{
						MachineManager.getInstance().curStride = 20;
						Support.buzzerRingOnce();
						btn_quick_stride_length.performClick();
						SerialUtils.getInstance().setInclineCount(2);
					}

						break;
					case 0x0C:
					case 0x0D:
					{
						MachineManager.getInstance().curStride = 22;
						Support.buzzerRingOnce();
						btn_quick_stride_length.performClick();
						SerialUtils.getInstance().setInclineCount(4);
					}
						break;
					case 0x10:
					case 0x11:
					{
						MachineManager.getInstance().curStride = 23;
						Support.buzzerRingOnce();
						btn_quick_stride_length.performClick();
						SerialUtils.getInstance().setInclineCount(5);
					}
						break;
					case 0x14:
					case 0x15:
					{
						MachineManager.getInstance().curStride = 25;
						Support.buzzerRingOnce();
						btn_quick_stride_length.performClick();
						SerialUtils.getInstance().setInclineCount(7);
					}
						break;
					// 0x1C/0x1D and 0x20/0x21 step the stride by strideChange(+1) or
					// strideChange(-1) instead of choosing a fixed value.
					case 0x1C:
					case 0x1D:
					{
						Support.buzzerRingOnce();
						btn_quick_stride_length.performClick();
						SerialUtils.getInstance().setInclineCount(strideChange(1));
					}
						break;
					case 0x20:
					case 0x21:
					{
						Support.buzzerRingOnce();
						btn_quick_stride_length.performClick();
						SerialUtils.getInstance().setInclineCount(strideChange(-1));
					}
						break;
					}
					// Runs after every E1200 command that gets this far, even codes that match no
					// case.
					resetStrideView();
				}
			}
		}
	}

	/**
	 * 异常事件处理
	 * @param errorValue  异常值
	 */
	@Override
	public void errorEventPro(int errorValue)
	{
		// On a DC400 fold machine every error value goes to the handler unfiltered.
		if (MachineManager.getInstance().isDC400Fold)
		{
			sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
			return;
		}

		// 0 returns at once and does not clear inclineError.
		if (errorValue == 0)
		{//等级恢复
			return;
		}
		else if (errorValue == -2)
		{// 特殊错误值,直接转发
			sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
			return;
		}

		//等级error
		if (ErrorProcManager.getInstance().isLevelError(errorValue))
		{
			if (errorValue != inclineError)
			{//新的等级异常
				inclineError = errorValue;
				sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
			}
		}
		else
		{
			// Any other error is always forwarded to the handler, which passes it to
			// checkErrorType.
			sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
		}
	}

	/**
	 * 回调函数
	 * 
	 */
	@Override
	public void callback()
	{
		// 暂停页计时器
		if (mRunningParam.isPausePage)
		{
			// The pause page check comes first, so a running pause timeout takes priority over the
			// other page timers.
			mMsgHandler.sendEmptyMessage(MSG_PAUSE_PAGE_OVER_TIME);
		}
		else if (mRunningParam.isPreparePage)
		{// 准备页计时器
			// Decrements the countdown here; the handler acts on the new value. obj carries the
			// continue flag that MyHandler later casts to Boolean.
			mRunningParam.countDown--;
			Message msg = new Message();
			msg.what = MEG_COUNT_DOWN;
			msg.arg1 = mRunningParam.countDown;
			msg.obj = mPreparePageTimer.getIsContinue();
			mMsgHandler.sendMessage(msg);
		}
		else if (mRunningParam.isMaxProgramTimePage)
		{//程序运行最长时间界面计时器,提醒用户停止跑步,提示完成后强制进入汇总界面
			// Stops its own timer before posting so the force-finish message is sent once.
			stopTimerToMaxProgramTimeEnd();
			mMsgHandler.sendEmptyMessage(MSG_MAX_PROGRAM_TIME_TIME);
		}
	}

	/**
	 * 参数刷新计时器
	 * 
	 */
	@Override
	public void paramRefreshProc()
	{
		// The refresh timer only posts while the page allows refreshing; the handler then chooses
		// warm-up, run or cool-down.
		if (mRunningParam.isRefreshPage)
		{
			mMsgHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);
		}
	}

	/**
	 * 心率上报
	 * 
	 */
	@Override
	public void HrBeatProc()
	{
		// The pulse display is not updated on the pause page, but the workout data push on the
		// next line runs on every call.
		if (!mRunningParam.isPausePage)
		{
			mMsgHandler.sendEmptyMessage(MSG_REFRESH_HEART);
		}

		// 运动数据更新到waHoo
		waHooWorkDataUpData();
	}

	/**
	 * 1s刷新整理页相关参数
	 */
	@Override
	public void coolDownPageRefreshParam()
	{
		// Counts down one per tick. Example: 1 becomes 0 and still refreshes; the next tick gives
		// -1, which is clamped to 0 and triggers the cool-down exit click.
		mRunningParam.coolDownTimer -= 1;
		if (mRunningParam.coolDownTimer < 0)
		{
			mRunningParam.coolDownTimer = 0;
			mRunningParam.isCoolDownPage = false;
			mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
		}
		else
		{
			super.coolDownPageRefreshParam();
			// During cool-down only the two no-heart-rate display cases are acted on, and the
			// incline is not changed.
			coolDownHr(((HrcsRunningParam) mRunningParam).actionByEcg());
		}
	}

	private void init()
	{
		// If the layout cannot be inflated the activity finishes.
		showWorkView = inflateRunningView(R.layout.activity_running_hrcs);
		if (showWorkView == null)
		{
			finish();
			return;
		}
		running_mode_layout.addView(showWorkView, 0);
		// The profile chart is display-only and uses draw type 1.
		lineChartView = (LineChartView) running_mode_layout.findViewById(R.id.min_chart_view);
		lineChartView.setClickAble(false);
		lineChartView.setDrawType(1);
		rl_ecg_null = (RelativeLayout) findViewById(R.id.rl_ecg_null);
		txt_ecg_null = (SelfTextView) findViewById(R.id.txt_ecg_null);
		min_chart_view_unit = (ImageView) running_mode_layout.findViewById(R.id.min_chart_view_unit);

		txt_running_loop = (SelfTextView) running_mode_layout
				.findViewById(R.id.txt_running_loop);
		img_running_loop = (ImageView) running_mode_layout
				.findViewById(R.id.img_running_loop);
		// The lap counter starts at 0 and is recomputed from total distance on each tick.
		txt_running_loop.setText("0" + getString(R.string.running_text_laps));
		view_lap = (RelativeLayout) running_mode_layout.findViewById(R.id.view_lap);
		view_lap.setVisibility(View.GONE);

		tv_hr_cap = (SelfTextView) running_mode_layout
				.findViewById(R.id.tv_hr_cap);

		tv_hr = (SelfTextView) running_mode_layout
				.findViewById(R.id.tv_hr);

		btn_hr_up = (LongClickImage) running_mode_layout
				.findViewById(R.id.btn_hr_up);
		btn_hr_down = (LongClickImage) running_mode_layout
				.findViewById(R.id.btn_hr_down);

		btn_hr_up.setOnClickListener(this);
		btn_hr_down.setOnClickListener(this);
		btn_hr_up.setTag(-1);
		btn_hr_down.setTag(-1);

		// In the fat-burn and cardio modes the target heart rate cannot be changed from the
		// screen.
		if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_FAT_BURN
				.ordinal()
				|| RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_CARDIO
						.ordinal())
		{
			btn_hr_up.setEnabled(false);
			btn_hr_down.setEnabled(false);
		}

		tv_hr.setText(RunningDataManager.getInstance().targetHrc + "");

		// A non-zero program maximum speed replaces the default limit, converted to miles when
		// imperial units are shown.
		if (RunningDataManager.getInstance().maxSpeed != 0)
		{
			maxSpeedSetting = (isMetric ? RunningDataManager.getInstance().maxSpeed
					: UnitUtil.getKmToMile(RunningDataManager.getInstance().maxSpeed));
		}
		if (!isMetric)
		{
			min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext,
					R.drawable.img_sportmode_profile_level_calibration_1));
		}
		else
		{
			min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext,
					R.drawable.img_sportmode_profile_level_calibration_1));
		}
		// Re-checks the incline keys whenever the incline text changes, because setInclineValue
		// and the refresh ticks change the value through this text view.
		txt_running_incline.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{

			}

			// Skipped during a level error; the cool-down page always re-checks; while the
			// no-heart-rate box is visible the keys keep the disabled state set by enterNullEcg.
			@Override
			public void afterTextChanged(Editable s)
			{
				//错误时,无效
				if (ErrorProcManager.getInstance().isLevelError())
					return;

				// 整理页
				if (mRunningParam.isCoolDownPage)
				{
					// 设置上下键的可用性
					setInclineUpDownEnable();
					return;
				}
				// 如果检测不到心率，上下键直接为false
				if (rl_ecg_null.getVisibility() == View.VISIBLE)
				{
					return;
				}

				// 设置上下键的可用性
				setInclineUpDownEnable();
			}

		});
	}

	/**
	 * 设置上下键的可用性
	 */
	private void setInclineUpDownEnable()
	{
		// Under auto control it latches enterAutoLevel and leaves the buttons alone.
		if (mRunningParam.isEnterAutoCtrl)
		{
			enterAutoLevel = true;
			return;
		}

		// 达到最大坡度后，无法继续增加
		if (Float.valueOf(StringUtil.removeUnit(txt_running_incline.getText().toString())) >= maxInclineSetting)
		{
			// At or above the maximum only down is allowed; at or below the minimum only up is
			// allowed.
			btn_running_incline_up.setEnabled(false);
			btn_running_incline_down.setEnabled(true);
		}
		// 到达最小坡度后，无法继续降低
		else if (Float.valueOf(StringUtil.removeUnit(txt_running_incline.getText().toString())) <= minInclineSetting)
		{
			btn_running_incline_up.setEnabled(true);
			btn_running_incline_down.setEnabled(false);
		}
		else
		{
			if (mRunningParam.isEnterAutoCtrl)
			{
				enterAutoLevel = true;
			}

			// Between the limits both keys are re-enabled, unless auto level has been latched.
			// Example with limits 0 and 15: "7%" gives 7, so both keys are enabled.
			if (!enterAutoLevel)
			{
				if (!btn_running_incline_up.isEnabled())
				{
					btn_running_incline_up.setEnabled(true);
				}
				if (!btn_running_incline_down.isEnabled())
				{
					btn_running_incline_down.setEnabled(true);
				}
			}

		}

	}

	// 初始化运动参数和显示数据
	private void initParamDataAndRunTimer()
	{

		// A fresh parameter object starting on the warm-up page, so the first refresh ticks go to
		// warmUpParamRefresh.
		mRunningParam = new HrcsRunningParam(mContext);
		mRunningParam.isWarmUpPage = true;
		// Copies 30 stage levels, so both levelArray and mInclineItemValueArray must hold at least
		// 30 entries.
		System.arraycopy(RunningDataManager.getInstance().levelArray, 0,
				mRunningParam.mInclineItemValueArray, 0, 30);

		mRunningParam.round = 0;
		// Warm-up runs at incline 1, and the same value is sent to the machine as the current
		// level.
		mRunningParam.warmUpIncline = 1;
		MachineManager.getInstance().curLevel = (int) mRunningParam.warmUpIncline;
		lineChartView.setLevelList(mRunningParam.mInclineItemValueArray);
		lineChartView.postInvalidate();

		// Distance and calories start at zero for the first display.
		final float tgDis = 0;
		final float tgCal = 0;

		mRunningParam.isOpenProgramMaxTime = StorageParam.getIsOpenProgramMaxTime(mContext);
		// The stored maximum program time is in seconds; it is widened to long milliseconds.
		mRunningParam.programMaxTime = StorageParam.getProgramRunMaxTime(mContext) * 1000l;

		// 初始化时间
		txt_running_time.setText(TimeStringUtil
				.getMsToTimeValueOnRunning(mRunningParam.warmUpTime * 1000));

		mRunningParam.isSetTime = true;
		// The target time is stored in seconds; 0 or less means no target, and the countdown is
		// then not shown.
		mRunningParam.runMaxTime = RunningDataManager.getInstance().targetTime * 1000f;
		if (mRunningParam.runMaxTime <= 0)
		{
			mRunningParam.isSetTime = false;
		}
		// 初始化其他参数
		float runMaxTime = mRunningParam.runMaxTime;
		// E1000 and E1200 show a step count instead of a speed, so the initial value is a bare 0
		// with no unit.
		if ((MachineManager.getInstance().deviceType == CTConstant.Device.E1000
.ordinal())||
				(MachineManager.getInstance().deviceType == CTConstant.Device.E1200
						.ordinal()))
		{
			txt_running_speed.setText(valueAndUnit("0 ", "", runParamUnitTextSize));
		}
		else
		{
			if (!isMetric)
			{
				txt_running_speed.setText(valueAndUnit(
						FormulaUtil.getSpeedMileOneP(0) + " ", unit_mpm, runParamUnitTextSize));
			}
			else
			{
				txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(0)
						+ " ", unit_kpm, runParamUnitTextSize));
			}
		}
		if (!isMetric)
		{
			String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil
					.getKmToMile(tgDis)), 2);
			txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m,
					runParamUnitTextSize));
		}
		else
		{
			String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(tgDis), 2);
			txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km,
					runParamUnitTextSize));
		}

		txt_running_pulse.setText("0");
		txt_running_mets.setText("0.0");
		txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(tgCal) + " ",
				unit_kCal, runParamUnitTextSize));
		txt_running_watt.setText("0");
		// During a level error the incline field shows the error state instead of a number.
		if (ErrorProcManager.getInstance().isLevelError())
		{
			setInclineError();
		}
		else
		{
			txt_running_incline.setText(valueAndUnit(
					("" + (int) mRunningParam.mInclineItemValueArray[0]), unit_percentage,
					ctrlUnitTextSize));
		}

		mRunningParam.runStageNum = 0;
		// Stores the current ecgSteps as the step count at the start of the run.
		mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;
	}

	// 进入热身状态
	private void enterWarmUp()
	{
		// Shows the warm-up hint and the skip button, and hides stop, cool-down and the quick keys
		// until warm-up ends.
		txt_running_status.setVisibility(View.VISIBLE);
		txt_running_status.setText(R.string.running_text_hint_9);
		img_running_media_in.setEnabled(true);
		txt_running_media_in.setEnabled(true);
		txt_running_stop_start_skip.setText(getString(R.string.running_text_skip));
		txt_running_stop_start_skip.setVisibility(View.VISIBLE);
		btn_running_cool_down.setVisibility(View.GONE);
		btn_running_stop.setVisibility(View.GONE);
		btn_quick_level_1.setVisibility(View.GONE);
		btn_quick_level_2.setVisibility(View.GONE);
		btn_quick_stride_length.setVisibility(View.GONE);
		img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar_cool_warm);
		// -1 marks speed and incline as not changed by hand; warmUpParamRefresh and
		// runParamRefresh only raise speed automatically while isChangeSpeed is -1.
		mRunningParam.isChangeIncline = -1;
		mRunningParam.isChangeSpeed = -1;
		btn_running_incline_up.setEnabled(true);
		btn_running_incline_down.setEnabled(false);
		// A level error overrides the key states set just above.
		if (ErrorProcManager.getInstance().isLevelError())
		{
			btn_running_incline_up.setEnabled(false);
			btn_running_incline_down.setEnabled(false);
		}

		// Puts the machine in motor status and sends it the warm-up speed and incline.
		MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
		MachineManager.getInstance().curSpeed = mRunningParam.warmUpSpeed;
		MachineManager.getInstance().curIncline = mRunningParam.warmUpIncline;
		txt_running_stop_start_skip.setEnabled(true);
		txt_running_time_down.setVisibility(View.GONE);
	}

	// 热身页面刷新
	private void warmUpParamRefresh()
	{
		// One second per tick. Example from 2: the display shows 1, then 0 with a long buzz, then
		// -1 ends warm-up with a second buzz.
		mRunningParam.warmUpTime -= 1;
		if (mRunningParam.warmUpTime == 0 && !mRunningParam.isInOneSecondHint)
		{
			Support.buzzerRingLong(1000);
		}
		if (mRunningParam.warmUpTime == -1)
		{// 热身时间结束
			mRunningParam.warmUpTime = 0;
			Support.buzzerRingLong(1000);
			endWarmUp();
		}
		else
		{
			Log.d(TAG,"============mRunningParam.warmUpTime===="+mRunningParam.warmUpTime+"  "+
					TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.warmUpTime * 1000));

			txt_running_time.setText(TimeStringUtil
					.getMsToTimeValueOnRunning(mRunningParam.warmUpTime * 1000));

			// At each whole-minute mark, 0 included, the warm-up speed rises by 1.6 unless speed
			// was changed by hand. Example: starting at 180, steps happen at 120, 60 and 0.
			if (mRunningParam.warmUpTime % 60 == 0)
			{
				if (mRunningParam.isChangeSpeed == -1)
				{
					mRunningParam.warmUpSpeed = mRunningParam.warmUpSpeed + 1.6f;
				}
			}
			// Displayed speed, calories and distance come from the measured cadence, not from the
			// warm-up speed sent to the machine.
			float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
			float slope = mRunningParam.warmUpIncline;
			final float weight = RunningDataManager.getInstance().weight;
			float curRunCalories = FormulaUtil.getRunCaloriesPerSecond(weight,
					MachineManager.getInstance().curRpm, slope);
			mRunningParam.alreadyRunCalories += curRunCalories;
			mRunningParam.mShowRunCalories += curRunCalories;
			float runCaloriesStr = UnitUtil.getFloatBy1f(mRunningParam.mShowRunCalories);

			// Distance for one tick is speed over 1/3600 of an hour, that is one second.
			float curRunDistance = FormulaUtil.getRunDistances(speed, 1 / 3600f);
			mRunningParam.alreadyRunDistance += curRunDistance;
			mRunningParam.mShowRunDistance += curRunDistance;
			float showRunDistance = mRunningParam.mShowRunDistance;
			// Laps are whole 0.4 km lengths, converted to miles when imperial. Example: 1.05 km /
			// 0.4 = 2.625, shown as 2 laps.
			float loopDistance;
			if (isMetric)
			{
				loopDistance = UnitUtil.getFloatBy1f(0.4f);
			}
			else
			{
				loopDistance = UnitUtil.getKmToMile(0.4f);
			}

			txt_running_loop
					.setText(((int) Math
							.floor(((isMetric ? mRunningParam.alreadyRunDistance : UnitUtil
									.getKmToMile(mRunningParam.alreadyRunDistance))
									/ loopDistance)))
							+ getString(R.string.running_text_laps));
			img_running_loop.setImageResource(((HrcsRunningParam) mRunningParam)
					.getDistance(isMetric));
			// The lifetime distance and the lube distance are saved to storage on every tick.
			StorageParam.addRunTotalDis(mContext, curRunDistance);
			StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext)
					+ curRunDistance);

			checkStepsState();

			if (!isMetric)
			{
				String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil
						.getKmToMile(showRunDistance)), 2);
				txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m,
						runParamUnitTextSize));
			}
			else
			{
				String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showRunDistance), 2);
				txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km,
						runParamUnitTextSize));
			}
			if (ErrorProcManager.getInstance().isLevelError())
			{
				setInclineError();
			}
			else
			{
				MachineManager.getInstance().curIncline = mRunningParam.warmUpIncline;
				txt_running_incline.setText(valueAndUnit(("" + (int) slope), unit_percentage,
						ctrlUnitTextSize));
			}
			// 速度
			MachineManager.getInstance().curSpeed = mRunningParam.warmUpSpeed;
			// Elevation gain uses this second's distance in metres and the warm-up incline.
			float curElevationGain = FormulaUtil.getElevationGain(curRunDistance * 1000, slope);
			mRunningParam.mShowRunElevationGain += curElevationGain;
			if ((MachineManager.getInstance().deviceType == CTConstant.Device.E1000
		.ordinal() ) ||
					MachineManager.getInstance().deviceType == CTConstant.Device.E1200
							.ordinal())
			{
				txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps
						+ " ", "", runParamUnitTextSize));
			}
			else
			{
				if (!isMetric)
				{
					txt_running_speed.setText(valueAndUnit(
							FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm)
									+ " ", unit_mpm, runParamUnitTextSize));
				}
				else
				{
					txt_running_speed.setText(valueAndUnit(
							FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ",
							unit_kpm, runParamUnitTextSize));
				}
			}
			if ((MachineManager.getInstance().deviceType == CTConstant.Device.E1000
.ordinal()) ||

					(MachineManager.getInstance().deviceType == CTConstant.Device.E1200
							.ordinal()))
			{
				// On E1000 and E1200 the shown cadence is twice the reported cadence.
				txt_running_rpm.setText("" + (MachineManager.getInstance().curRpm*2));
			}
			else
			{
				txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
			}
			refreshPaceTimeString(speed, slope);
			final float curMets = FormulaUtil.getMETs(weight,
					MachineManager.getInstance().curRpm, slope);
			mRunningParam.mShowRunMets = curMets;
			// 心率
			txt_running_pulse.setText("" + (MachineManager.getInstance().ecgValue));
			txt_running_mets.setText(("" + (UnitUtil.getFloatBy1f(curMets))));
			txt_running_calires.setText(valueAndUnit(
					(UnitUtil.getFloatToIntUp(runCaloriesStr) + " "), unit_kCal,
					runParamUnitTextSize));
			txt_running_watt.setText("" + FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline));

			// Reaching 80% of the target heart rate ends warm-up early. Example: a target of 150
			// ends it at 120 bpm.
			if (MachineManager.getInstance().ecgValue >= RunningDataManager.getInstance().targetHrc * 0.8)
			{
				Support.buzzerRingLong(1000);
				endWarmUp();
				return;
			}
		}

	}

	private void endWarmUp()
	{
		// Auto control is set before the guard, so a second call during the one-second hint only
		// repeats these lines and does not schedule another transition.
		mRunningParam.isEnterAutoCtrl = true;
		btn_quick_level_1.setEnabled(false);
		btn_quick_level_2.setEnabled(false);
		if (mRunningParam.isInOneSecondHint)
		{
			return;
		}
		// 1s倒计时
		txt_running_status.setVisibility(View.GONE);
		// The E1200 shows the second quick-level key and the stride key; other devices show only
		// the first quick-level key.
		if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal())
		{
			btn_quick_level_1.setVisibility(View.GONE);
			btn_quick_level_2.setVisibility(View.VISIBLE);
			btn_quick_stride_length.setVisibility(View.VISIBLE);
		}
		else
		{
			btn_quick_level_1.setVisibility(View.VISIBLE);
		}
		txt_running_stop_start_skip.setVisibility(View.GONE);
		btn_running_stop.setVisibility(View.VISIBLE);
		btn_running_cool_down.setVisibility(View.VISIBLE);
		img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar);
		mRunningParam.isInOneSecondHint = true;
		mRunningParam.isWarmUpPage = false;
		txt_running_countdown.setText(R.string.running_countDown_test_begin);
		txt_running_countdown.setVisibility(View.VISIBLE);
		running_warm_up_page.setVisibility(View.GONE);
		mRunningParam.isChangeIncline = -1;
		mRunningParam.isChangeSpeed = -1;

		// 关闭参数刷新计时器
		stopTimerToRefreshParam();
		// 关闭心率计时器
		stopTimerToHrBeat();
		mRunningParam.resetEcg = true;
		// 延时1秒
		mMsgHandler.sendEmptyMessageDelayed(MSG_END_WARM_UP_PAGE, 1000);
		txt_tip.setText("");
		txt_running_time_down.setVisibility(View.VISIBLE);
	}

	/**
	 * 运行参数刷新,开始跑步
	 * 
	 * @param isContinue
	 */
	public void initRunParamAndStartRun(final boolean isContinue)
	{
		// On a fresh start the first speed, incline and heart-rate points are recorded and the
		// chart is redrawn with draw type 1; a continue skips this.
		if (!isContinue)
		{
			RunningDataManager.getInstance().addSpeedData(
					mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum], 0);
			RunningDataManager.getInstance().addInclineData(
					mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum], 0);
			RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, 0);
			setRunProgSpeedSlope(mRunningParam.runStageNum, 1);
		}

		// The machine is put back in motor status only when isRelease is false.
		if (!mRunningParam.isRelease)
		{
			MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
		}

		// 点击开始键后的速度和坡度的设置，程序默认第一阶段的值
		MachineManager.getInstance().curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
		MachineManager.getInstance().curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];
	}

	/**
	 * 发送消息
	 * 
	 * @param msg
	 *            消息ID
	 * @param value
	 *            消息值
	 */
	public void sendMesgProc(int msg, int value)
	{
		// The value is wrapped in a one-element int array, which MSG_PRO_ERROR_CMD casts back
		// before checkErrorType.
		if (mMsgHandler != null)
		{
			Message message = new Message();
			message.what = msg;
			int[] mesg = new int[1];
			mesg[0] = value;
			message.obj = mesg;
			mMsgHandler.sendMessage(message);
		}
	}

	@Override
	public void reSettingParamShow()
	{
		// The media-back button shows only when a media type is set (not -1).
		if (RunningDataManager.getInstance().mediaType != -1)
		{
			img_running_media_back.setVisibility(View.VISIBLE);
		}
		else
		{
			img_running_media_back.setVisibility(View.GONE);
		}
		// Redraws every field from stored totals without adding anything, unlike runParamRefresh.
		float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);

		float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
		float showRunDistance = mRunningParam.mShowRunDistance;
		float showRunCalories = mRunningParam.mShowRunCalories;
		// Negative calorie or distance totals are shown as 0.
		if (showRunCalories < 0)
			showRunCalories = 0;
		float runCaloriesStr = UnitUtil.getFloatBy1f(showRunCalories);

		float showRunDistanceStr = showRunDistance < 0 ? 0 : showRunDistance;

		float showRunTimes = mRunningParam.mShowRunTime;

		// With a target time the countdown shows time left, with 0 as the lowest value.
		if (mRunningParam.isSetTime)
		{
			if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime)
			{
				showRunTimes = 0;
			}
			else
				showRunTimes = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
		}

		// Remaining time at or above 9:59:59 (35,999,000 ms) wraps. Example: 36,000,000 ms shows
		// as 1,000 ms; the elapsed-time field is not wrapped.
		if (showRunTimes >= (9f * 3600f + 59f * 60f + 59f) * 1000f)
			showRunTimes = showRunTimes % ((9f * 3600f + 59f * 60f + 59f) * 1000f);

		// 时间
		txt_running_time.setText(TimeStringUtil
				.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
		if (mRunningParam.isSetTime)
		{
			txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(showRunTimes));
		}
		if (ErrorProcManager.getInstance().isLevelError())
		{
			setInclineError();
		}
		else
		{
			txt_running_incline.setText(valueAndUnit(("" + (int) slope), unit_percentage,
					ctrlUnitTextSize));
		}
		txt_running_calires.setText(valueAndUnit(
				(UnitUtil.getFloatToIntUp(runCaloriesStr) + " "), unit_kCal, runParamUnitTextSize));
		txt_running_watt.setText("" + FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline));
		txt_running_pulse.setText("" + (MachineManager.getInstance().ecgValue));

		if (!isMetric)
		{
			String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getFloatBy2f(UnitUtil
					.getKmToMile(showRunDistanceStr))), 2);
			txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
		}
		else
		{
			String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showRunDistanceStr), 2);
			txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
		}

		if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()
				|| MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal())
		{
			txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps
					+ " ", "", runParamUnitTextSize));
		}
		else
		{
			if (!isMetric)
			{
				txt_running_speed.setText(valueAndUnit(
						FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ",
						unit_mpm, runParamUnitTextSize));
			}
			else
			{
				txt_running_speed.setText(valueAndUnit(
						FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ",
						unit_kpm, runParamUnitTextSize));
			}
		}

		if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()
				|| MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal())
		{
			txt_running_rpm.setText("" + (MachineManager.getInstance().curRpm*2));
		}
		else
		{
			txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
		}
		// Pace and METs are only refreshed when the machine status is not STA_NOR.
		if (MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_NOR
				.ordinal())
		{
			refreshPaceTimeString(speed, slope);
			final float weight = RunningDataManager.getInstance().weight;
			final float curMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm,
					slope);

			txt_running_mets.setText("" + UnitUtil.getFloatBy1f(curMets));
		}
		float loopDistance;
		if (isMetric)
		{
			loopDistance = UnitUtil.getFloatBy1f(0.4f);
		}
		else
		{
			loopDistance = UnitUtil.getKmToMile(0.4f);
		}
		txt_running_loop
				.setText(((int) Math
						.floor(((isMetric ? mRunningParam.alreadyRunDistance : UnitUtil
								.getKmToMile(mRunningParam.alreadyRunDistance))
								/ loopDistance)))
						+ getString(R.string.running_text_laps));
		img_running_loop.setImageResource(((HrcsRunningParam) mRunningParam).getDistance(isMetric));
		// fanStatus indexes FanImgs directly, so it must be within that array.
		btn_running_fan.setImageResource(CTConstant.FanImgs[MachineManager.getInstance().fanStatus]);

	}

	// 刷新运动参数
	public synchronized void runParamRefresh()
	{
		// If the step check fails the screen pauses and nothing is added for this tick.
		if (!checkStepsState())
		{
			enterPausePage();
			return;
		}
		// 强制暂停
		mRunningParam.getRunStageNum();
		// With no cadence the refresh timer stops and the pause page opens; the status is reset to
		// 0, and the rest of this tick still runs.
		if (mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS)
		{
			stopTimerToRefreshParam();
			enterPausePage();
			mRunningParam.HRC_RUN_STATUS = 0;
		}

		float showRunTimes = mRunningParam.mShowRunTime;

		if (mRunningParam.isSetTime)
		{
			if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime)
			{
				showRunTimes = 0;
			}
			else
				showRunTimes = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
		}

		if (showRunTimes >= (9f * 3600f + 59f * 60f + 59f) * 1000f)
			showRunTimes = showRunTimes % ((9f * 3600f + 59f * 60f + 59f) * 1000f);

		// 时间
		txt_running_time.setText(TimeStringUtil
				.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
		if (mRunningParam.isSetTime)
		{
			txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(showRunTimes));
		}

		// 该阶段时间内调速
		if (mRunningParam.alreadyRunTime <= mRunningParam.warmUpTime * 1000)
		{
			if (mRunningParam.alreadyRunTime % (60 * 1000) == 0 && mRunningParam.alreadyRunTime / (60 * 1000) < 3)
			{
				if (mRunningParam.isChangeSpeed == -1)
				{
					float speed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum] = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum] + 1.6f;
					setSpeedValue(1, speed, false);
				}
			}
		}

		// Warns two seconds before the run ends with a hint and a double buzz.
		if (mRunningParam.isRunEndBeforeTwoSecond())
		{
			txt_tip.setText(R.string.running_text_hint_32);
			Support.buzzerRingMoreTime(200, 2);
		}

		// isRunEnd 1 with the max program time enabled opens the force-finish page; 0 outside
		// cool-down opens cool-down. Either way the tick returns before adding totals.
		if (mRunningParam.isRunEnd() != -1)
		{// 结束提醒
			if (mRunningParam.isOpenProgramMaxTime
					&& mRunningParam.isRunEnd == 1
					&& !mRunningParam.isMaxProgramTimePage)
			{
				Support.MusicPause(mContext);
				enterForceFinishPage();
			}
			else if (!mRunningParam.isCoolDownPage
					&& mRunningParam.isRunEnd == 0
					&& !mRunningParam.isMaxProgramTimePage)
			{// 时间到,进入整理页
				Support.MusicPause(mContext);
				Support.buzzerRingLong(1000);
				enterCoolDownPage();
			}
			return;
		}

		if (mRunningParam.isShowInclineAndSpeedIcon())
		{
			Log.d(TAG, "isShowInclineAndSpeedIcon");
			// 更新跑步曲线
			if (mRunningParam.runStageNum == 0 && !mRunningParam.isFirst)
			{
				for (int i = 0; i < 30; i++)
				{
					mRunningParam.mSpeedItemValueArray[i] = mRunningParam.mSpeedItemValueArray[29];
					mRunningParam.mInclineItemValueArray[i] = mRunningParam.mInclineItemValueArray[29];
				}
			}
			setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
		}

		float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
		float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
		final float weight = RunningDataManager.getInstance().weight;

		final float curMets;
		float curRunCalories = FormulaUtil.getRunCaloriesPerSecond(weight,
				MachineManager.getInstance().curRpm, slope);
		// Calories and watts are summed each tick; steps are assigned from the machine count, and
		// stride is added each tick.
		mRunningParam.alreadyRunCalories += curRunCalories;

		mRunningParam.mShowRunCalories += curRunCalories;

		mRunningParam.alreadyRunWatt += FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline);

		int steps = MachineManager.getInstance().curSteps;
		mRunningParam.alreadyRunSteps = steps;

		int stride = MachineManager.getInstance().curStride;
		mRunningParam.alreadyRunStride += stride;

		float showRunCalories = mRunningParam.mShowRunCalories;
		// The calorie display wraps past 9999 (10000.5 shows about 1.5); the stored totals are
		// unchanged.
		if (showRunCalories > 9999)
			showRunCalories = UnitUtil.getFloatBy4f(showRunCalories % 9999);
		float runCaloriesStr = UnitUtil.getFloatBy1f(showRunCalories);

		float curRunDistance = FormulaUtil.getRunDistances(speed, 1 / 3600f);
		mRunningParam.alreadyRunDistance += curRunDistance;
		mRunningParam.mShowRunDistance += curRunDistance;
		float showRunDistance = mRunningParam.mShowRunDistance;
		// The distance display wraps at 999.99 in the same way.
		if (showRunDistance >= 999.99f)
			showRunDistance = UnitUtil.getFloatBy1f(showRunDistance % 999.99f);

		float loopDistance;
		if (isMetric)
		{
			loopDistance = UnitUtil.getFloatBy1f(0.4f);
		}
		else
		{
			loopDistance = UnitUtil.getKmToMile(0.4f);
		}

		txt_running_loop
				.setText(((int) Math
						.floor(((isMetric ? mRunningParam.alreadyRunDistance : UnitUtil
								.getKmToMile(mRunningParam.alreadyRunDistance))
								/ loopDistance)))
						+ getString(R.string.running_text_laps));
		img_running_loop.setImageResource(((HrcsRunningParam) mRunningParam).getDistance(isMetric));

		// Stored total run time grows by one per tick, and distance is saved alongside it.
		StorageParam.setRunTotalTime(mContext,
				StorageParam.getRunTotalTime(mContext) + 1);
		StorageParam.addRunTotalDis(mContext, curRunDistance);
		StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext)
				+ curRunDistance);

		mRunningParam.alreadyRunIncline += slope;

		if (!isMetric)
		{
			String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil
					.getKmToMile(showRunDistance)), 2);
			txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
		}
		else
		{
			String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showRunDistance), 2);
			txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
		}
		if (ErrorProcManager.getInstance().isLevelError())
		{
			setInclineError();
		}
		else
		{
			txt_running_incline.setText(valueAndUnit(("" + (int) slope), unit_percentage,
					ctrlUnitTextSize));
		}
		float curElevationGain = FormulaUtil.getElevationGain(curRunDistance * 1000, slope);
		mRunningParam.alreadyRunElevationGain += curElevationGain;
		mRunningParam.mShowRunElevationGain += curElevationGain;
		float showElevationGain = mRunningParam.mShowRunElevationGain;
		// The elevation display wraps at 9999 and is rounded up.
		if (showElevationGain >= 9999)
		{
			showElevationGain = UnitUtil.getFloatToIntUp(showElevationGain % 9999);
		}
		if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal())
		{
			txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps
					+ " ", "", runParamUnitTextSize));
		}
		else
		{
			if (!isMetric)
			{
				txt_running_speed.setText(valueAndUnit(
						FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ",
						unit_mpm, runParamUnitTextSize));
			}
			else
			{
				txt_running_speed.setText(valueAndUnit(
						FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ",
						unit_kpm, runParamUnitTextSize));
			}
		}
		if ((MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()) ||
				(MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()))
		{
			txt_running_rpm.setText("" + ((MachineManager.getInstance().curRpm)*2));
		}
		else
		{
			txt_running_rpm.setText("" + (MachineManager.getInstance().curRpm));
		}

		refreshPaceTimeString(speed, slope);

		curMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope);
		mRunningParam.alreadyRunMets += curMets;
		mRunningParam.mShowRunMets = curMets;

		txt_running_pulse.setText("" + (MachineManager.getInstance().ecgValue));
		txt_running_mets.setText("" + (UnitUtil.getFloatBy1f(curMets)));
		txt_running_calires.setText(valueAndUnit((UnitUtil.getFloatToIntUp(runCaloriesStr) + " "),
				unit_kCal, runParamUnitTextSize));
		txt_running_watt.setText("" + FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline));

		// The first tick sends the warm-up hint status so the reached-heart-rate messages run
		// once. Later ticks use the live action from actionByEcg.
		if (!enterRun)
		{
			dealWithHr(CTConstant.HRC_MORE_20_WARM_UP_STATUS);
			enterRun = true;
		}
		else
		{
			int action = ((HrcsRunningParam) mRunningParam).actionByEcg();
			dealWithHr(action);
			// The no-heart-rate box is hidden here only when a non-zero heart rate is read, the
			// action is not the five-second no-heart-rate status, and the box shows hint 17.
			if (MachineManager.getInstance().ecgValue != 0)
			{
				if (action != CTConstant.HRC_NO_HR_5_STATUS)
				{
					if (txt_ecg_null.getText().toString()
							.equals(getString(R.string.running_text_hint_17)))
					{
						if (rl_ecg_null.getVisibility() == View.VISIBLE)
						{
							rl_ecg_null.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		// 保存数据
		if (mRunningParam.alreadyRunTime >= 120 * 60 * 1000
				&& mRunningParam.isAccOneMin())
		{
			saveRunningData(speed, slope, curMets);
		}
		else if (mRunningParam.alreadyRunTime > 30 * 60 * 1000
				&& mRunningParam.isAccHalfMin()
				&& mRunningParam.alreadyRunTime <= 120 * 60 * 1000)
		{
			saveRunningData(speed, slope, curMets);
		}
		else
		{
			saveRunningData(speed, slope, curMets);
		}

	}

	/**
	 * Remembers whether the last check was at or above 80% of target, so the hint and delayed buzz
	 * fire only on the crossing. Example: target 150, 119 then 120 fires once; it can fire again
	 * after dropping below 120.
	 */
	private boolean isTargetHrcMore80 = false;

	/**
	 * 处理心率相关状态
	 * 
	 * @param action
	 */
	private void dealWithHr(int action)
	{
		Log.d(TAG,">>>>>>>>>>>>>>>>>>>>>>>>>>>>"+action);

		if (mRunningParam.isWarmUpPage
				&& action != CTConstant.HRC_MORE_20_WARM_UP_STATUS
				&& action != CTConstant.HRC_WORK_STATUS
				&& action != CTConstant.HRC_TARGET_HR_STATUS
				&& action != CTConstant.HRC_REST_STATUS)
		{

		}

		//当心率达到目标心率80%
		if (MachineManager.getInstance().ecgValue >= RunningDataManager.getInstance().targetHrc * 0.8)
		{
			if (!isTargetHrcMore80)
			{
				txt_tip.setText(R.string.running_text_hint_10);

				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						Support.buzzerRingOnce();
						if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_INTERVAL
								.ordinal())
						{
							txt_tip.setText(R.string.running_text_hint_12);
						}
						else
						{
							txt_tip.setText(R.string.running_text_hint_11);
						}
					}
				}, 2000);
			}

			// 禁止调坡,隐藏快捷等级键
			btn_running_incline_up.setEnabled(false);
			btn_running_incline_down.setEnabled(false);
			quick_level_bottom_layout.setVisibility(View.GONE);
			btn_quick_level_1.setEnabled(false);
			btn_quick_level_2.setEnabled(false);
			btn_quick_stride_length.setEnabled(true);
			isTargetHrcMore80 = true;
		}
		else
		{
			isTargetHrcMore80 = false;
		}
		switch (action)
		{
		// Outside warm-up, a normal status restores the mode hint.
		case CTConstant.HRC_NORMAL:// 正常状态
			hideNullEcg();
			if (!mRunningParam.isWarmUpPage)
			{
				txt_tip.setText(RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_INTERVAL
						.ordinal() ? R.string.running_text_hint_12 : R.string.running_text_hint_11);
			}
			break;
		case CTConstant.HRC_NO_HR_5_STATUS:// 心率值NULL
			Log.d(TAG, "========HRC_NO_HR_5_STATUS=========");
			enterNullEcg(getString(R.string.running_text_hint_17));
			break;
		case CTConstant.HRC_TARGET_HR_STATUS:
			hideNullEcg();
			break;
		// Losing heart rate long enough signs the user out and quits with code 0.
		case CTConstant.HRC_NO_HR_QUIT:
			UserInfoManager.getInstance().signOut();
			releaseQuitProc(0);
			break;
		case CTConstant.HRC_MORE_20_WARM_UP_STATUS:
			hideNullEcg();
			if (rl_ecg_null.getVisibility() == View.VISIBLE)
			{
				rl_ecg_null.setVisibility(View.GONE);
			}
			// The reached-heart-rate sequence only starts when the tip shows hint 9, hint 13 or
			// nothing, so it is not restarted while already shown.
			if (getString(R.string.running_text_hint_9).equals(txt_tip.getText().toString())
					|| getString(R.string.running_text_hint_13).equals(txt_tip.getText().toString())
					|| "".equals(txt_tip.getText().toString()))
			{
				txt_tip.setText(R.string.running_text_hint_10);

				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						Support.buzzerRingOnce();
						if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_INTERVAL
								.ordinal())
						{
							txt_tip.setText(R.string.running_text_hint_12);
						}
						else
						{
							txt_tip.setText(R.string.running_text_hint_11);
						}
					}
				}, 2000);
			}
			break;
		// The rest status sets speed to 2 mph converted to km and shows hint 13; setInclineValue
		// is called with 0, 1 and true.
		case CTConstant.HRC_REST_STATUS:
			hideNullEcg();

			setSpeedValue(0, UnitUtil.getMileToKm(2), false);
			txt_tip.setText(R.string.running_text_hint_13);
			setInclineValue(0, 1, true);

			break;
		case CTConstant.HRC_WORK_STATUS:
			// Buzzes only when the tip changes to hint 12, not on every tick of the work status.
			if (!getString(R.string.running_text_hint_12).equals(txt_tip.getText().toString()))
			{
				Support.buzzerRingOnce();
				txt_tip.setText(R.string.running_text_hint_12);
			}
			hideNullEcg();
			break;
		case CTConstant.HRC_NO_HR_BEFORE_QUIT:
			enterNullEcg(getString(R.string.running_text_hint_35));
			break;
		case CTConstant.HRC_NO_HRC:
			break;
		// 自动升坡
		case CTConstant.HRC_MORE_5_STATUS:
			Support.buzzerRingOnce();
			float baseIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
			if (baseIncline + 1 < maxInclineSetting)
			{
				setInclineValue(0, baseIncline + 1, false);
			}
			else
				setInclineValue(0, maxInclineSetting, false);
			break;
		case CTConstant.HRC_MORE_15_STATUS:
			Support.buzzerRingOnce();
			baseIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
			if (baseIncline + 2 < maxInclineSetting)
			{
				setInclineValue(0, baseIncline + 2, false);
			}
			else
				setInclineValue(0, maxInclineSetting, false);
			break;
		case CTConstant.HRC_MORE_25_STATUS:
			Support.buzzerRingOnce();
			baseIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
			if (baseIncline + 3 < maxInclineSetting)
			{
				setInclineValue(0, baseIncline + 3, false);
			}
			else
				setInclineValue(0, maxInclineSetting, false);
			break;

		// 自动降坡
		case CTConstant.HRC_LESS_5_STATUS:
			Support.buzzerRingOnce();
			baseIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
			if (baseIncline - 1 > minInclineSetting)
			{
				setInclineValue(0, baseIncline - 1, false);
			}
			else
				setInclineValue(0, minInclineSetting, false);
			break;
		case CTConstant.HRC_LESS_15_STATUS:
			Support.buzzerRingOnce();
			baseIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
			if (baseIncline - 2 > minInclineSetting)
			{
				setInclineValue(0, baseIncline - 2, false);
			}
			else
				setInclineValue(0, minInclineSetting, false);
			break;
		case CTConstant.HRC_LESS_25_STATUS:
			Support.buzzerRingOnce();
			baseIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
			if (baseIncline - 3 > minInclineSetting)
			{
				setInclineValue(0, baseIncline - 3, false);
			}
			else
				setInclineValue(0, minInclineSetting, false);
			break;

		default:
			hideNullEcg();
			break;
		}
	}

	/**
	 * 没有心率显示
	 *
	 * @param nullEcgStr
	 */
	private void enterNullEcg(String nullEcgStr)
	{
		// 提示内容变化时提示音
		if (!txt_ecg_null.getText().toString().equals(nullEcgStr))
		{
			Support.buzzerRingMoreTime(50, 2);
		}
		txt_ecg_null.setText(nullEcgStr);
		if (rl_ecg_null.getVisibility() == View.GONE)
		{
			// 显示提示框
			Support.buzzerRingMoreTime(50, 2);
			rl_ecg_null.setVisibility(View.VISIBLE);
		}

		// Both incline keys stay disabled while the box shows; the text watcher returns early
		// instead of re-enabling them.
		btn_running_incline_up.setEnabled(false);
		btn_running_incline_down.setEnabled(false);
	}

	/**
	 * 隐藏提示检测不到心率框
	 */
	private void hideNullEcg()
	{
		// Under auto control the box and keys are left as they are.
		if (mRunningParam.isEnterAutoCtrl)
		{
			return;
		}

		if (rl_ecg_null.getVisibility() == View.VISIBLE)
		{
			rl_ecg_null.setVisibility(View.GONE);
			if (mRunningParam.isWarmUpPage)
			{// 热身页
			}
			else
			{

			}
		}

		// 解锁上下键的禁用
		if (Float.valueOf(StringUtil.removeUnit(txt_running_incline.getText().toString())) < maxInclineSetting)
		{
			if (!btn_running_incline_up.isEnabled())
			{
				btn_running_incline_up.setEnabled(true);
			}
		}
		else if (Float.valueOf(StringUtil.removeUnit(txt_running_incline.getText().toString())) > minInclineSetting)
		{
			if (!btn_running_incline_down.isEnabled())
			{
				btn_running_incline_down.setEnabled(true);
			}
		}
		else
		{
			btn_running_incline_up.setEnabled(true);
			btn_running_incline_down.setEnabled(true);
		}
	}

	/**
	 * 整理界面处理心率
	 *
	 * @param action
	 *            动作
	 */
	private void coolDownHr(int action)
	{
		// Cool-down only toggles the notice box; unlike enterNullEcg it does not beep or touch the
		// incline keys.
		switch (action)
		{
		case CTConstant.HRC_NORMAL:// 正常状态
			if (rl_ecg_null.getVisibility() == View.VISIBLE)
			{
				rl_ecg_null.setVisibility(View.GONE);
			}
			break;
		case CTConstant.HRC_NO_HR_5_STATUS:// 心率值NULL
			txt_ecg_null.setText(mContext.getString(R.string.running_text_hint_17));
			if (rl_ecg_null.getVisibility() == View.GONE)
			{
				rl_ecg_null.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * Static with a weak reference so queued messages do not keep the activity alive; a message
	 * that arrives after the activity is gone is dropped.
	 */
	private static class MyHandler extends Handler
	{
		private WeakReference<HrcsRunningActivity> weakReference;

		public MyHandler(HrcsRunningActivity activity)
		{
			weakReference = new WeakReference<HrcsRunningActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			HrcsRunningActivity activity = weakReference.get();
			if (activity == null)
				return;
			switch (msg.what)
			{
			case MEG_COUNT_DOWN:
				// 切换至倒计时页面
				int count = msg.arg1;
				// From 3, callback gives 2 and 1 (buzz, with the go text at 1), then 0 (go text,
				// no buzz), then -1, which ends the countdown.
				if (count <= 1)
				{
					activity.txt_running_countdown.setText(
 activity.valueAndUnit(activity
							.getString(R.string.running_countDown_let_go), activity
							.getString(R.string.running_countDown_start), activity.startTextSize));
				}

				// 滴滴声

				if (count >= 1)
				{
					if (MachineManager.getInstance().curRpm == 0
							|| activity.mRunningParam.startInRpm
							)
					{

					}
					Support.buzzerRingLong(500);
				}

				// At -1 the prepare timer stops and the refresh timer starts; warm-up pages then
				// wait for cadence, and otherwise the run starts with the Boolean continue flag in
				// obj.
				if (count == -1)
				{
					activity.stopTimerForPrepare();
					// 开启参数刷新计时器(用于热身)
					activity.startTimerToRefreshParam();
					WaHooUtils.getInstance().isChangeEquipmentState = 10;
					if (activity.mRunningParam.isWarmUpPage)
					{
						// Equivalent to cadence being non-zero or startInRpm already set: in
						// either case the countdown overlay is hidden before warm-up begins.
						if ((MachineManager.getInstance().curRpm != 0 && !activity.mRunningParam.startInRpm)
								|| activity.mRunningParam.startInRpm)
						{
							activity.txt_running_countdown.setText("");
							activity.layout_running_countdown.setVisibility(View.GONE);
							activity.txt_running_countdown.setVisibility(View.GONE);
						}
						activity.enterWarmUp();
						// Pedalling when the countdown ends shows the warm-up hint at once and
						// marks the cadence start.
						if (MachineManager.getInstance().curRpm != 0 && !activity.mRunningParam.startInRpm)
						{
							Support.buzzerRingLong(500);
							activity.layout_running_countdown.setVisibility(View.VISIBLE);
							activity.txt_running_countdown.setVisibility(View.VISIBLE);
							activity.mRunningParam.startInRpm = true;
							activity.setCountDownTipCenter();
							activity.txt_running_countdown.setText(""
									+ activity.getString(R.string.running_text_hint_9));
						}
					}
					else
					{
						activity.initRunParamAndStartRun((Boolean) msg.obj);
					}
				}
				break;
			case MSG_REFRESH_PARAM_VALUE:
				// 1S刷新参数
				activity.checkStartNoRpm();
				// The first tick with cadence shows the warm-up hint, and the next tick clears it.
				// Warm-up counting only runs once both flags are set, so it starts on the second
				// tick after pedalling is detected.
				if (activity.mRunningParam.isWarmUpPage)
				{
					if (MachineManager.getInstance().curRpm != 0 && !activity.mRunningParam.startInRpm)
					{// 开始转动
						Support.buzzerRingLong(500);
						activity.layout_running_countdown.setVisibility(View.VISIBLE);
						activity.txt_running_countdown.setVisibility(View.VISIBLE);
						activity.mRunningParam.startInRpm = true;
						activity.setCountDownTipCenter();
						activity.txt_running_countdown.setText(""
								+ activity.getString(R.string.running_text_hint_9));
					}
					else if (activity.mRunningParam.startInRpm && !activity.mRunningParam.startInWarmupTip)
					{
						activity.mRunningParam.startInWarmupTip = true;
						activity.txt_running_countdown.setText("");
						activity.layout_running_countdown.setVisibility(View.GONE);
						activity.txt_running_countdown.setVisibility(View.GONE);
					}

					if (activity.mRunningParam.startInRpm && activity.mRunningParam.startInWarmupTip)
					{
						activity.warmUpParamRefresh();
						int action = ((HrcsRunningParam) activity.mRunningParam).actionByEcg();
						activity.dealWithHr(action);
						// Checks for zero cadence after each warm-up tick; a no-cadence status
						// pauses the workout and stops refreshing.
						activity.mRunningParam.checkRpmZero();
						if (activity.mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS)
						{
							activity.stopTimerToRefreshParam();
							activity.enterPausePage();
							activity.mRunningParam.HRC_RUN_STATUS = 0;
						}
					}
					else
					{
						// While waiting for the first cadence, a stopped pedal makes the tip
						// flicker.
						if (MachineManager.getInstance().curRpm == 0)
						{
							activity.flickerTip();
						}
					}
				}
				else
				{// 跑步
					// After warm-up each tick goes to cool-down or to the main run, depending on
					// the page flag.
					if (activity.mRunningParam.isCoolDownPage)
					{// 整理页
						activity.coolDownPageRefreshParam();
					}
					else
					{
						activity.runParamRefresh();
					}
				}
				break;
			case MSG_PRO_ERROR_CMD:
				int[] value1 = ((int[]) msg.obj);
				activity.checkErrorType(value1);
				break;
			case MSG_PRO_ENABLE_CONTINUE:
				// Enables the continue button only once, turning its text white.
				if (!activity.txt_running_pause_continue.isEnabled())
				{
					activity.txt_running_pause_continue.setTextColor(ContextCompat.getColor(
							activity.mContext, R.color.default_white));
					activity.txt_running_pause_continue.setClickable(true);
					activity.txt_running_pause_continue.setEnabled(true);
				}
				break;
			case MSG_REFRESH_HEART:
				activity.changePulse();
				break;
			case MSG_PAUSE_PAGE_OVER_TIME:
				// 从暂停页返回待机
				activity.stopTimerForPrepare();
				activity.stopToIdleFromPause();
				break;
			case MSG_MAX_PROGRAM_TIME_TIME:
				// 触发一键结束
				activity.txt_running_force_finish.performClick();
				break;
			// These message ids reuse view ids and route through performClick, so they take the
			// same path as a tap in onClick.
			case R.id.txt_running_pause_quit:
				// 暂停页时退出按钮
				activity.txt_running_pause_quit.performClick();
				break;
			case R.id.txt_running_cool_down:
				// 整理放松页时退出按钮
				activity.txt_running_cool_down.performClick();
				break;
			// Runs one second after endWarmUp: resets the elapsed clock, shows the countdown only
			// with a target time, and redraws the stage icons.
			case MSG_END_WARM_UP_PAGE:
				activity.txt_running_countdown.setText("");
				activity.txt_running_countdown.setVisibility(View.GONE);
				activity.img_running_media_in.setEnabled(true);
				activity.txt_running_media_in.setEnabled(true);
				activity.txt_running_stop_start_skip.setText(R.string.running_text_stop);
				// 设置图标
				activity.setRunProgSpeedSlope(
						activity.mRunningParam.runStageNum, activity.lineChartView
								.getDrawType());
				// 初始化时间
				activity.txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(0f));
				activity.txt_running_time_down.setText(TimeStringUtil
						.getMsToTimeValueOnRunning(activity.mRunningParam.runMaxTime));
				if (activity.mRunningParam.isSetTime)
				{
					activity.txt_running_time_down.setVisibility(View.VISIBLE);
				}

				activity.txt_running_incline.setText(activity
						.valueAndUnit(
 (""
								+ (int) activity.mRunningParam.mInclineItemValueArray[0]),
								activity.unit_percentage, activity.ctrlUnitTextSize));

				if(activity.img_running_media_back.getVisibility()!=View.GONE){
					activity.img_running_media_back.setEnabled(true);
				}


				// The run starts at stage 0 with incline 1, which is also sent to the machine.
				activity.mRunningParam.warmUpIncline = 1;
				MachineManager.getInstance().curIncline = activity.mRunningParam.warmUpIncline;
				activity.mRunningParam.runStageNum = 0;
				activity.mRunningParam.mInclineItemValueArray[activity.mRunningParam.runStageNum] = activity.mRunningParam.warmUpIncline;
				// Posts count -1 with false; as isWarmUpPage is now false, this restarts the
				// refresh timer and calls initRunParamAndStartRun(false), which records the first
				// data points.
				Message msg1 = Message.obtain();
				msg1.what = MEG_COUNT_DOWN;
				msg1.arg1 = -1;
				msg1.obj = false;
				activity.mMsgHandler.sendMessage(msg1);
				break;
			}
		}
	}
}
