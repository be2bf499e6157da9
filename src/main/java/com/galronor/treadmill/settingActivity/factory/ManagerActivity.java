/*
 * Runs a factory settings screen with five panels (system, information, program update, logo,
 * sales), and changeShowType shows one at a time as the radio group changes. Toggles and
 * calculator pop-ups write straight into StorageParam. U-disk actions check for a file under the
 * drive path from StorageStateManager, then copy, install or flash it. Firmware comes either from
 * the drive through updateUBin or from the network through getOtaBin, onSuccess, the download
 * callbacks and updateOtaBin; both paths end in an MD5 check and BaseUpdate.procBin. mHandler
 * moves background results onto the UI thread, and an inactivity timer restarted by every
 * interaction sends the screen to sleep.
 */
package com.galronor.treadmill.settingActivity.factory;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.bean.BinOtaBean;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.http.DownloadListener;
import com.galronor.treadmill.http.OkHttpCallBack;
import com.galronor.treadmill.http.OkHttpHelper;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.Md5Manager;
import com.galronor.treadmill.manager.OTAMd5Manager;
import com.galronor.treadmill.manager.Storage;
import com.galronor.treadmill.manager.StorageStateManager;
import com.galronor.treadmill.manager.UpgradeManager;
import com.galronor.treadmill.manager.VersionManager;
import com.galronor.treadmill.runningActivity.BaseRunningActivity;
import com.galronor.treadmill.serialutil.BaseUpdate;
import com.galronor.treadmill.serialutil.BinReUpdate;
import com.galronor.treadmill.serialutil.BinUpdate;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.util.BaseTimer;
import com.galronor.treadmill.util.CustomTimer;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.Logger;
import com.galronor.treadmill.util.OTAUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.widget.MultiClickAndLongPressView;
import com.galronor.treadmill.widget.SelfTextView;
import com.galronor.treadmill.widget.calc.BaseCalculatorPopWindow;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfOther;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfTime;
import com.galronor.treadmill.widget.dialog.FactoryManagerDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.Call;

/**
 * Acts as its own listener for clicks, both timer types, drive mount events, the HTTP request and
 * the file download, so every callback below reads and writes the same view fields.
 */
public class ManagerActivity extends BaseActivity implements View.OnClickListener, BaseTimer.TimerCallBack, CustomTimer.TimerCallBack, StorageStateManager.MountCallBack, OkHttpCallBack,DownloadListener {
	private FactoryManagerDialog managerDialog;  //弹窗方式提示
	private ToggleButton toggle_display_mode,toggle_custom_key,toggle_stride_back,toggle_user_setting;  //系统设置开关
	private TextView tv_stride_back;
	private ImageView btn_reset_factory;  //出厂设置按钮
	private ToggleButton toggle_buzzer,toggle_program_max_timer,toggle_commercial;  //声音, 程序最大运行时间,商业模式
	private TextView txt_max_program_time,txt_lube_distance;
	private TextView txt_information_total_time,txt_information_total_dis; 
	private ImageView btn_otabin_update,btn_updatebin_pop_yes,btn_updatebin_pop_no,btn_otaok; //信息界面: OTABIN升级
	private RelativeLayout rl_otabin_tip,rl_otabin_update,rl_otaerror_tip; //信息界面: OTABIN升级
	private TextView tv_ota_tip,tv_ota_tip_2,tv_otaerror_tip; //信息界面: OTABIN升级
	private ImageView img_ota_loading; //正在请求
	private ImageView btn_update_sw,btn_update_pop_yes,btn_update_pop_no,btn_ok;  //程序升级部分
	private MultiClickAndLongPressView btn_ubin_update; //升级U盘BIN文件
	private RelativeLayout rl_ota_update,rl_error_tip;  //程序升级部分
	private TextView tv_error_tip;  //程序升级部分
	private ImageView btn_local_select_1,btn_local_select_2;  //本地自带logo
	private ImageView btn_update_logo,btn_select;  //升级logo部分     logo升级,自定义
	private ImageView img_usb_icon;
	private String usbFilePath = ""; //U盘的文件路径
	private ToggleButton toggle_sales;  //销售模式
	private ImageView btn_update_sales; //升级销售的系统文件
	private RelativeLayout rl_upload;  //旋转图标
	private ImageView img_loading;
	/**
	 * Panel roots by index: 0 system, 1 information, 2 update, 3 logo, 4 sales. changeShowType
	 * takes an index into this array, and two logo clicks check views[3] to ignore presses while
	 * that panel is hidden.
	 */
	private View[] views = new View[5];
	/**
	 * While true, onCmdEvent and errorEventPro return at once. The SD_ERROR and CLOSE_ANIM handler
	 * cases clear it again.
	 */
	private boolean isUpData = false;  //对于错误弹窗: 错误警告的事件消息,将被禁止处理了
	/**
	 * Message codes for mHandler; each handleMessage case matches one of these values.
	 */
	private final int RESET_LUBE = 4001;
	private final int RESET_TIME_DISTANCE = 4002;
	private final int SD_ERROR = 4003;
	private final int CLOSE_SD_ERROR = 4004;
	private final int CLOSE_ANIM = 4005;
	private final int LOGO_REPLACE_SHOWSUC = 4006;
	private final int LOGO_REPLACE_SHOWSUCEND = 4007;
	/**
	 * Delay in milliseconds, as Handler.sendEmptyMessageDelayed takes it, before the error or
	 * logo-success banner is hidden again.
	 */
	private final long ERROR_WAITE_TIME = 2000L;
	private RelativeLayout error_status_layout;
	private ImageView img_update_error;
	/**
	 * Inactivity period that startTimer passes to waiteTimer; ENTER_SLEEP is the message sent when
	 * it expires with the machine at rest.
	 */
	private final int SLEEP_TIME_VALUE = 600000;
	private CustomTimer waiteTimer = new CustomTimer();
	private final int ENTER_SLEEP = 300024;
	private CalculatorPopWindowOfTime calcTime;
	private CalculatorPopWindowOfOther calcOther;
	/**
	 * Read once from the launching intent; when true, errorEventPro ignores machine errors.
	 */
	private boolean isEnterFac2 = false;
	/**
	 * Created on the first verified image and not cleared in this class, so each activity instance
	 * starts flashing at most once across both update paths.
	 */
	private BaseUpdate binUpdate;  //更新类
	/**
	 * The password typed into the keypad in resetByPassWin must equal this value before the master
	 * clear broadcast is sent.
	 */
	private String originPwd = "2189";
	/**
	 * Times how long the wrong-password dialog stays up; its expiry arrives in callback().
	 */
	private BaseTimer popTimer = new BaseTimer();
	private AlertDialog mAlertDialog;
	private CalculatorPopWindowOfOther caculaterPopWindowOfOther;
	/**
	 * Tag attached to both the OTA request and the download, so the back button can cancel either
	 * with OkHttpHelper.cacel.
	 */
	private final String DL_TAG = "ManagerActivity";

	/**
	 * Set by onSuccess when checkUpdate reports a newer image; the information tab copies it into
	 * the enabled state of btn_otabin_update.
	 */
	private boolean isNeedOtaUpdate = false; //是否需要OTABin升级


	/**
	 * Created as a field while the activity is constructed on the main thread, so every case runs
	 * on the UI thread even when MyThread or a timer sends the message.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case RESET_LUBE:  //重置润滑液
					if (!isMetric) {
						// Imperial display: the stored maximum, which the metric branch shows as
						// km, is converted with getKmToMile before being formatted.
						int curLube = UnitUtil.getFloatToIntUp(UnitUtil.getKmToMile(StorageParam.getMaxLubeDis(mContext)));
						txt_lube_distance.setText(curLube + " " + getString(R.string.unit_m));
					} else {
						int curLube = UnitUtil.getFloatToIntUp(StorageParam.getMaxLubeDis(mContext));
						txt_lube_distance.setText(curLube + " " + getString(R.string.unit_km));
					}
					break;
				case RESET_TIME_DISTANCE: // 重置 历史记录中的时间与距离
					txt_information_total_time.setText("00:00:00");
					if (!isMetric) {
						txt_information_total_dis.setText("0.0 " + getString(R.string.unit_m));
					} else {
						txt_information_total_dis.setText("0.0 " + getString(R.string.unit_km));
					}
					break;
				case SD_ERROR:
					isUpData = false;
					// The visibility check keeps a second error from scheduling another close
					// while the banner is up; the close follows 2000 ms later.
					if (error_status_layout.getVisibility() == View.GONE) {
						error_status_layout.setVisibility(View.VISIBLE);
						mHandler.sendEmptyMessageDelayed(CLOSE_SD_ERROR, ERROR_WAITE_TIME);
					}
					break;
				case CLOSE_SD_ERROR:
					error_status_layout.setVisibility(View.GONE);
					break;
				case CLOSE_ANIM:
					isUpData = false;
					stopAnim();
					break;
				case LOGO_REPLACE_SHOWSUC:
					// Reuses the error banner: it swaps in the logo-success image, and
					// LOGO_REPLACE_SHOWSUCEND restores the SD-card image so a later SD_ERROR shows
					// the right picture.
					if (error_status_layout.getVisibility() == View.GONE) {
						img_update_error.setImageResource(R.drawable.img_pop_logo);
						error_status_layout.setVisibility(View.VISIBLE);
						mHandler.sendEmptyMessageDelayed(LOGO_REPLACE_SHOWSUCEND, ERROR_WAITE_TIME);
					}
					break;
				case LOGO_REPLACE_SHOWSUCEND:
					if (error_status_layout.getVisibility() == View.VISIBLE) {
						img_update_error.setImageResource(R.drawable.img_pop_sd_card);
						error_status_layout.setVisibility(View.GONE);
					}
					break;
				case ENTER_SLEEP:
					Log.d(TAG, "=========ENT1ER_SLEEP==0=========");
					Support.buzzerRingOnce();
					// Builds the result intent with the finish flag and the is_sales extra, which
					// IntentUtils.animLeftFinishActivity receives along with this activity.
					Intent intent = new Intent();
					intent.putExtra("is_finish", true);
					intent.putExtra("is_sales", 6019);
					IntentUtils.animLeftFinishActivity(ManagerActivity.this, intent);
					break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "ManagerActivity";
		setContentView(R.layout.activity_factory_manager);
		// init must run first because setFactoryInfo and setListener use the views it looks up.
		// setFactoryInfo runs before any listener is attached, so restoring stored toggle states
		// neither writes them back nor rings the buzzer.
		init();
		setFactoryInfo();
		setListener();
		changeShowType(0); //默认显示系统设置
		if (getIntent() != null) {
			isEnterFac2 = getIntent().getBooleanExtra("is_enter_fac2", false);
			// Removing the extra keeps a later getIntent call from seeing it again.
			getIntent().removeExtra("is_enter_fac2");
		}

		// Silent version check: the tip panel is still hidden, so onSuccess only records that an
		// update exists and does not download it.
		getOtaBin();

	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Applies only to the device type that enables the stride-back toggle in setFactoryInfo,
		// and only when that setting is on; the incline count of 3 goes out over serial.
		if (StorageParam.getDeviceType(mContext) == CTConstant.Device.E1200.ordinal() && StorageParam.getStrideBack21(mContext)) {
			MachineManager.getInstance().curStride = 21;
			// 恢复步幅21
			SerialUtils.getInstance().setInclineCount(3);
		}
		stopTimeToPop();
		stopTimer(); //关闭计数, 此时已经不需要计数了
		StorageStateManager.getInstance().setMountCallBackFun(null); //不监听U盘的插拔状态
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause, so the sleep timer and mount callback exist only while this screen
		// is in front.
		startTimer();
		StorageStateManager.getInstance().setMountCallBackFun(this);   //监听U盘的插拔状态
	}

	@Override
	public void onClick(View v) {
		// Every click rings once and restarts the sleep timer before dispatch, so any touch
		// postpones ENTER_SLEEP.
		Support.buzzerRingOnce();
		startTimer();
		switch (v.getId()) {
			case R.id.btn_reset_factory:
				resetByPassWin();
				break;

			/*****************************************系统设置: (0)*****************************************/
			case R.id.btn_user_profile_reset: // 删除用户资料  (0)系统设置
				// The guard stops confirmation dialogs from stacking. resetInfo switches on the
				// same drawable ids used here for the lube and information dialogs.
				if (!managerDialog.isShowPopUpDialog()) {
					managerDialog.showToPopUpDialog(R.drawable.img_pop_delete_user, 1);
				}
				break;
			case R.id.btn_lube_reset:  // 润滑液重置 (0)系统设置
				rl_ota_update.setVisibility(View.GONE);  //隐藏 程序升级: 单片机升级弹窗
				rl_error_tip.setVisibility(View.GONE);   //隐藏 程序升级 :  系统错误
				if (!managerDialog.isShowPopUpDialog()) {
					managerDialog.showToPopUpDialog(R.drawable.img_pop_lube_reset, 1);
				}
				break;
			case R.id.btn_information_reset:  // 信息重置(时间,距离) (1)重置时间里程
				if (!managerDialog.isShowPopUpDialog()) {
					managerDialog.showToPopUpDialog(R.drawable.img_pop_reset, 1); 
				}
				break;

			case R.id.btn_otabin_update:  // (1)OTA升级	Bin文件
				Log.d(TAG, "mUdiskPath == " + StorageStateManager.getInstance().getUdiskPath());
				// Only opens the confirm panel; the information tab enables this button from
				// isNeedOtaUpdate.
				rl_otabin_update.setVisibility(View.VISIBLE);
				break;
			case R.id.btn_ok: //OK按钮
				rl_error_tip.setVisibility(View.GONE); //(2)程序升级部分: 升级安装包APK
				break;
			case R.id.btn_otaok: //OK按钮
				rl_otaerror_tip.setVisibility(View.GONE); //(1)信息部分: OTA_Bin升级
				break;
			case R.id.btn_update_logo:  // (3) logo升级  升级logo部分      升级自定义logo
				// Ignored unless the logo panel is the one showing.
				if (views[3].getVisibility() == View.GONE) {
					break;
				}
				// The file name is appended directly to the drive path returned by
				// StorageStateManager.
				usbFilePath = StorageStateManager.getInstance().getUdiskPath() + "logo.png";
				if (Support.isCheckExist(usbFilePath)) {  //判断U盘是否有logo.png文件
					isUpData = true; //由于正在升级
					// isUpData is raised around the copy so machine errors and commands are
					// ignored meanwhile; if the copy throws, SD_ERROR clears it again.
					try {
						Support.CopySdcardFile(this, usbFilePath, CTConstant.rootPath + "/logo.png");
						isUpData = false;
						try {
							// The preview is decoded from the file on the drive. If decoding
							// throws, SD_ERROR is shown and the custom-logo mode is not saved.
							Bitmap bmpDefaultPic = BitmapFactory.decodeFile(usbFilePath, null);
							if (bmpDefaultPic != null) {
								img_usb_icon.setImageBitmap(bmpDefaultPic);
							}
						} catch (Exception e) {
							mHandler.sendEmptyMessage(SD_ERROR);
							break;
						}
						StorageParam.setIsInnerLogo(this, 2);  //StorageParam.STATUS_CUSTOM 2
						mHandler.sendEmptyMessage(LOGO_REPLACE_SHOWSUC);
						btn_local_select_1.setSelected(false);
						btn_local_select_2.setSelected(false);
						btn_select.setSelected(true);
					} catch(Exception e) {
						mHandler.sendEmptyMessage(SD_ERROR); //复制失败
					}
				}
				break;
			case R.id.btn_update_sw:  // (2) apk升级 (2)程序升级部分  检查U盘下的更新包   APK
				// Only this fixed file name is accepted; the update tab enables the button by
				// checking the same path.
				usbFilePath = StorageStateManager.getInstance().getUdiskPath()  + "AC0044L-22B-01.apk";
				if (Support.isCheckExist(usbFilePath)) {  //检查U盘中是否有这个文件
					// Machine errors and commands are ignored during the install; if installApk
					// throws, SD_ERROR clears the flag.
					isUpData = true;
					try {
						UpgradeManager.getInstance().installApk(mContext, new File(usbFilePath));
					} catch (Exception e) {
						mHandler.sendEmptyMessage(SD_ERROR);
					}
				}
				break;
			case R.id.btn_update_sales:  // (4)销售系统文件升级
				usbFilePath = StorageStateManager.getInstance().getUdiskPath() + "sales";
				if (Support.isCheckExist(usbFilePath)) {
					isUpData = true;
					// The spinner stays up until MyThread posts CLOSE_ANIM, which also clears
					// isUpData.
					startAnim();
					new MyThread().start();
					 
				}

				break;
			case R.id.btn_select: //自定义logo选择模式
				btn_local_select_1.setSelected(false);
				btn_local_select_2.setSelected(false);
				btn_select.setSelected(true);
				// Compares drawable constant states to tell whether the preview still shows the
				// built-in character logo, which selects mode 3 instead of 2.
				if (img_usb_icon.getDrawable().getConstantState() != null && img_usb_icon.getDrawable().getConstantState()
						.equals(getResources().getDrawable(R.drawable.logo_character).getConstantState())) {  //若是默认的logo图片
					StorageParam.setIsInnerLogo(this, 3);  // StorageParam.STATUS_CUSTOM_LOGO_CHAR 3 
				} else {
					StorageParam.setIsInnerLogo(this, 2); // StorageParam.STATUS_CUSTOM 2
				}
				mHandler.sendEmptyMessage(LOGO_REPLACE_SHOWSUC);
				break;
			case R.id.btn_local_select_1: //本地自带logo选择模式
				btn_local_select_1.setSelected(true);
				btn_local_select_2.setSelected(false);
				btn_select.setSelected(false);
				StorageParam.setIsInnerLogo(this, 0);
				mHandler.sendEmptyMessage(LOGO_REPLACE_SHOWSUC);
				break;
			case R.id.btn_local_select_2: //本地自带logo选择模式
				// Like the logo upload, the second built-in logo is ignored unless the logo panel
				// is visible.
				if (views[3].getVisibility() == View.GONE) {
					break;
				}
				btn_local_select_1.setSelected(false);
				btn_local_select_2.setSelected(true);
				btn_select.setSelected(false);
				StorageParam.setIsInnerLogo(this, 1);
				mHandler.sendEmptyMessage(LOGO_REPLACE_SHOWSUC);
				break;
			case R.id.btn_update_pop_yes: //单片机升级按钮(对话框版): 是否确定升级
				// Runs the drive firmware flow only after the user confirms the panel opened by
				// the multi-click on btn_ubin_update.
				updateUBin();
				break;
			case R.id.btn_update_pop_no: //单片机升级按钮(对话框版):取消升级
			case R.id.btn_updatebin_pop_no:
				rl_ota_update.setVisibility(View.GONE);
				rl_otabin_update.setVisibility(View.GONE);
				rl_otabin_tip.setVisibility(View.GONE);
				break;
			case R.id.btn_updatebin_pop_yes:  //OTABIN升级确定
				// A visible tip means a request is already running, so repeated presses do not
				// start another. showLoading makes the tip visible, and onSuccess reads that to
				// download the image instead of only flagging it.
				if (rl_otabin_tip.getVisibility() == View.GONE) {
					showLoading();
					getOtaBin();
				}
				break;
			case R.id.txt_lube_distance: // 润滑液
				// Opening one calculator closes the other, so only one edits a field at a time;
				// the unit shown follows isMetric.
				calcOther.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
				calcOther.setEditType(CTConstant.Calc.LUBE);
				calcOther.setContainTextView(txt_lube_distance);
				calcOther.setValueUnit(getString(isMetric ? R.string.unit_km : R.string.unit_m));
				if (calcTime.isShowingPopWindow()) {
					calcTime.stopPopupWindow();
				}
				break;
			case R.id.txt_max_program_time:
				calcTime.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);  //打开弹窗
				calcTime.setChainType(CTConstant.Calc.HR_MIN);  //设置输入时间格式 小时: 分钟
				calcTime.setEditType(CTConstant.Calc.HR);
				calcTime.setContainTextView(txt_max_program_time);
				calcTime.setShowTimeUnit(true);
				if (calcOther.isShowingPopWindow()) {
					calcOther.stopPopupWindow();
				}
				break;
				
			// Tapping the tip dismisses the loading or failure message set up by showLoading and
			// showFailure.
			case R.id.rl_otabin_tip: // 隐藏OTA提示
				rl_otabin_tip.setVisibility(View.GONE);
				tv_ota_tip.setVisibility(View.GONE);
				tv_ota_tip_2.setVisibility(View.GONE);
				break;
		}
	}
	
	@Override
	public void onCmdEvent(Message msg) {
		// No machine command is acted on while an upload is running.
		if (isUpData) {
			return;
		}
		// The quit code depends on device type: arg1 6 for the type checked here, 98 for every
		// other type. Either one stops the password-error timer and leaves through
		// releaseQuitProc.
		if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
			if (msg.arg1 == 6 && !isUpData) {
				Support.buzzerRingLong(1000);
				stopTimeToPop();
				releaseQuitProc(true, 0);
			}
		} else {
			if (msg.arg1 == 98 && !isUpData) {
				Support.buzzerRingLong(1000);
				stopTimeToPop();
				releaseQuitProc(true, 0);
			}
		}
	}

	@Override
	public void errorEventPro(int cur_err_value) {
		if (isUpData) {
			return;
		}
		if (isEnterFac2) {  // 若是通过接口进入的.
			return;
		}
		// With the fold flag set, any error value, zero included, leaves the screen. Otherwise
		// only non-zero errors that ErrorProcManager does not class as level errors do.
		if (MachineManager.getInstance().isDC400Fold) {
			releaseQuitProc(false, cur_err_value);
		} else {
			if (cur_err_value != 0) {
				if (!ErrorProcManager.getInstance().isLevelError(cur_err_value)) {
					stopTimeToPop();
					releaseQuitProc(false, cur_err_value);
				}
			}
		}
	}

	@Override
	public void resetInfo(int resId) {
		switch (resId) {
			case R.drawable.img_pop_lube_reset:  //更新 润滑液部分,
				// The first reset sets the maximum to 400, and later resets write the stored
				// maximum back unchanged. Both clear the run distance, so the remaining distance
				// equals the maximum, which is what RESET_LUBE displays.
				if (StorageParam.getIsFirstLube(mContext)) {
					StorageParam.setMaxLubeDis(mContext, 400);
				} else {
					StorageParam.setMaxLubeDis(mContext, StorageParam.getMaxLubeDis(mContext));
				}
				StorageParam.setRunLubeDis(mContext, 0);  //重置距离，
				StorageParam.setIsFirstLube(mContext, false);
				mHandler.sendEmptyMessage(RESET_LUBE);
				break;
			case R.drawable.img_pop_reset:  //更新 信息历史记录的,历史时间,和距离
				// Clears the stored totals; the handler then writes zeros into the two fields
				// instead of reading storage again.
				StorageParam.setRunTotalTime(mContext, 0);
				StorageParam.resetRunTotalDis(mContext, 0);
				mHandler.sendEmptyMessage(RESET_TIME_DISTANCE);
				break;
		}
	}

	/*****************************************Init*****************************************/
	private void init() {
		// Shows reset confirmations chosen by drawable id.
		managerDialog = new FactoryManagerDialog(mContext, false);
		// Order matters: the array index is the panel number used by changeShowType and by the
		// radio group cases.
		views[0] = findViewById(R.id.item_manager_system);  //  系统
		views[1] = findViewById(R.id.item_manager_information);  // 信息
		views[2] = findViewById(R.id.item_manager_update);  //更新
		views[3] = findViewById(R.id.item_manager_logo);  //logo
		views[4] = findViewById(R.id.item_manager_sales);  //销售

		//系统界面
		toggle_display_mode = (ToggleButton) views[0].findViewById(R.id.toggle_display_mode);
		// System panel controls are looked up inside views[0], so each id is resolved within its
		// own panel.
		toggle_custom_key = (ToggleButton) views[0].findViewById(R.id.toggle_custom_key);
		tv_stride_back = (TextView) views[0].findViewById(R.id.tv_stride_back);
		toggle_stride_back = (ToggleButton) views[0].findViewById(R.id.toggle_stride_back);
		toggle_user_setting = (ToggleButton) views[0].findViewById(R.id.toggle_user_setting);
		btn_reset_factory = (ImageView) views[0].findViewById(R.id.btn_reset_factory);
		toggle_buzzer = (ToggleButton) views[0].findViewById(R.id.toggle_buzzer);
		toggle_program_max_timer = (ToggleButton) views[0].findViewById(R.id.toggle_program_max_timer);
		toggle_commercial = (ToggleButton) views[0].findViewById(R.id.toggle_commercial);
		txt_max_program_time = (TextView) views[0].findViewById(R.id.txt_max_program_time);
		txt_lube_distance = (TextView) views[0].findViewById(R.id.txt_lube_distance);

		/* 信息界面 */
		txt_information_total_time = (TextView) views[1].findViewById(R.id.txt_information_total_time);
		txt_information_total_dis = (TextView) views[1].findViewById(R.id.txt_information_total_dis);

		/* 信息界面: OTABIN升级 */
		btn_otabin_update = (ImageView) views[1].findViewById(R.id.btn_otabin_update); //OTA Bin升级
		rl_otabin_tip = (RelativeLayout) views[1].findViewById(R.id.rl_otabin_tip); //OTABIN 正在请求, 是否需要OTABIN升级
		tv_ota_tip = (TextView) views[1].findViewById(R.id.tv_ota_tip);
		tv_ota_tip_2 = (TextView) views[1].findViewById(R.id.tv_ota_tip_2); 
		img_ota_loading = (ImageView) views[1].findViewById(R.id.img_ota_loading);
		rl_otabin_update = (RelativeLayout) views[1].findViewById(R.id.rl_otabin_update); //OTABIN  是否安装
		btn_updatebin_pop_yes = (ImageView) views[1].findViewById(R.id.btn_updatebin_pop_yes);
		btn_updatebin_pop_no = (ImageView) views[1].findViewById(R.id.btn_updatebin_pop_no);
		rl_otaerror_tip = (RelativeLayout) views[1].findViewById(R.id.rl_otaerror_tip); //OTABIN  Bin升级错误提示
		tv_otaerror_tip = (TextView) views[1].findViewById(R.id.tv_otaerror_tip);
		btn_otaok = (ImageView) views[1].findViewById(R.id.btn_otaok);


		/* 程序升级(APK)界面 */
		btn_update_sw= (ImageView) views[2].findViewById(R.id.btn_update_sw);  //程序升级
		SelfTextView tv_update_tip = (SelfTextView) views[2].findViewById(R.id.tv_update_tip);
		// The tip names the same fixed APK file that btn_update_sw looks for on the drive.
		tv_update_tip.setText(getString(R.string.factory_msg_1, "AC0044L-22B-01.apk")); //设置提示某个APK文件安装

		/* BIN文本升级 */
		btn_ubin_update= (MultiClickAndLongPressView) views[2].findViewById(R.id.btn_ubin_update); //BIN文件,更新
		rl_ota_update = (RelativeLayout) views[2].findViewById(R.id.rl_ota_update);  //程序升级: 单片机升级按钮
		btn_update_pop_yes = (ImageView) views[2].findViewById(R.id.btn_update_pop_yes);
		btn_update_pop_no = (ImageView) views[2].findViewById(R.id.btn_update_pop_no);
		rl_error_tip = (RelativeLayout) views[2].findViewById(R.id.rl_error_tip);

		btn_ok = (ImageView) views[2].findViewById(R.id.btn_ok);
		tv_error_tip = (TextView) views[2].findViewById(R.id.tv_error_tip);

		//logo 部分 logo界面
		img_usb_icon = (ImageView) views[3].findViewById(R.id.img_usb_icon);
		btn_update_logo = (ImageView) views[3].findViewById(R.id.btn_update_logo);
		btn_local_select_1 = (ImageView) views[3].findViewById(R.id.btn_local_select_1); 
		btn_local_select_2 = (ImageView) views[3].findViewById(R.id.btn_local_select_2);
		btn_select = (ImageView) views[3].findViewById(R.id.btn_select);

		//销售界面
		toggle_sales = (ToggleButton) views[4].findViewById(R.id.toggle_sales);
		btn_update_sales = (ImageView) views[4].findViewById(R.id.btn_update_sales); // 升级销售文件
		 
		// These overlays belong to the whole layout rather than to a panel, so they stay visible
		// across tab changes.
		rl_upload = (RelativeLayout) findViewById(R.id.rl_upload);
		img_loading = (ImageView) findViewById(R.id.img_loading);
		//错误提示
		error_status_layout= (RelativeLayout) findViewById(R.id.error_status_layout);
		img_update_error = (ImageView) findViewById(R.id.img_update_error); // 设置成功的图片
		//实例配置
		calcTime = new CalculatorPopWindowOfTime(mContext);
		calcOther = new CalculatorPopWindowOfOther(mContext);
	}

	private void setFactoryInfo() {
		// Loads every stored setting into the controls before any listener exists, so these
		// setChecked calls cause no writes.
		toggle_display_mode.setChecked(StorageParam.getIsOpenDisplayMode(mContext));
		// The stride-back toggle works only for one device type. On other types it is greyed,
		// disabled and shown off, and the stored value is not changed.
		if (StorageParam.getDeviceType(mContext) != CTConstant.Device.E1200.ordinal()) {
			tv_stride_back.setTextColor(getResources().getColor(R.color.gary));
			toggle_stride_back.setEnabled(false);
			toggle_stride_back.setChecked(false);
		} else {
			toggle_stride_back.setChecked(StorageParam.getStrideBack21(mContext));
		}
		toggle_custom_key.setChecked(StorageParam.getIsOpenCustomKey(mContext));
		toggle_user_setting.setChecked(StorageParam.getIsOpenUserSetting(mContext));
		toggle_buzzer.setChecked(StorageParam.getBuzzer(mContext));
		toggle_program_max_timer.setChecked(StorageParam.getIsOpenProgramMaxTime(mContext));
		toggle_commercial.setChecked(StorageParam.getIsOpenCommercial(mContext));
		// 获取的秒数,并且转换为时,分格式
		txt_max_program_time.setText(TimeStringUtil.getSecToRemainHourMin(StorageParam.getProgramRunMaxTime(mContext)));
		// The time field can be edited only when the max-time switch is on; the two backgrounds
		// mark it editable or locked.
		if (StorageParam.getIsOpenProgramMaxTime(mContext)) {
			txt_max_program_time.setBackgroundResource(R.drawable.btn_setting_field_2_1);
			txt_max_program_time.setClickable(true);
			txt_max_program_time.setEnabled(true);
		} else {
			txt_max_program_time.setBackgroundResource(R.drawable.btn_setting_field_2_3);
			txt_max_program_time.setClickable(false);
			txt_max_program_time.setEnabled(false);
		}

		// Remaining lube distance is the stored maximum minus the distance run since the last
		// reset.
		float lubeDis = StorageParam.getMaxLubeDis(mContext) - StorageParam.getRunLubeDis(mContext);
		if (!isMetric) {
			lubeDis = UnitUtil.getKmToMile(lubeDis);
			// With a stored maximum of 6000, the imperial figure starts from a fixed 3750 instead
			// of a converted maximum. For example, with 100 km run it shows 3750 minus the mile
			// value of 100 km.
			if ((int)StorageParam.getMaxLubeDis(mContext) == 6000) {
				lubeDis = 3750f - UnitUtil.getKmToMile(StorageParam.getRunLubeDis(mContext));
			}
			txt_lube_distance.setText(UnitUtil.getFloatToIntUp(lubeDis) + " " + getString(R.string.unit_m));
		} else {
			txt_lube_distance.setText(UnitUtil.getFloatToIntUp(lubeDis) + " " + getString(R.string.unit_km));
		}
		
		// Total run time is stored in seconds and shown through the same hour-minute formatter as
		// the max program time.
		txt_information_total_time.setText(TimeStringUtil.getSecToRemainHourMin(StorageParam.getRunTotalTime(mContext)));
		float curTotalDis = StorageParam.getRunTotalDis(mContext);
		// 距离保留一位小数显示
		if (!isMetric) {
			txt_information_total_dis.setText(UnitUtil.getFloatBy1f(UnitUtil.getKmToMile(curTotalDis)) + " " + getString(R.string.unit_m));
		} else {
			txt_information_total_dis.setText(UnitUtil.getFloatBy1f(curTotalDis) + " " + getString(R.string.unit_km));
		}
		
		((TextView) views[1].findViewById(R.id.btn_information_ver_sdk)).setText(VersionManager.getSdkVersion());
		((TextView) views[1].findViewById(R.id.btn_information_ver_firmware)).setText(VersionManager.getFireWareVersion());
		String appVer = VersionManager.getAppVersionName(mContext);
		// Inserts a space before every V in the version name for display.
		if (appVer.contains("V")) {
			appVer = appVer.replaceAll("V", " V");
		}
		((TextView) views[1].findViewById(R.id.btn_information_ver_software_1)).setText(appVer);
		
		// Firmware version is shown as year and day joined directly, then a space and the version
		// part. onSuccess builds the same string without the space for its comparison.
		String ver_2 = MachineManager.getInstance().mcuInfoYear;
		ver_2 = ver_2 + MachineManager.getInstance().mcuInfoDay;
		ver_2 = ver_2 + " " + MachineManager.getInstance().mcuInfoVer;
		((TextView) views[1].findViewById(R.id.btn_information_ver_software_2)).setText(ver_2);
		
		String ver_stide = MachineManager.getInstance().strideInfoYear;
		ver_stide = ver_stide + MachineManager.getInstance().strideInfoDay;
		// The stride version row stays hidden unless the device type matches and the serial layer
		// has received stride info.
		if (StorageParam.getDeviceType(mContext) == CTConstant.Device.E1200.ordinal() && SerialUtils.getInstance().isGetStrideInfo) {
			((TextView) views[1].findViewById(R.id.txt_information_ver_stride_cap)).setVisibility(View.VISIBLE);
			((TextView) views[1].findViewById(R.id.btn_information_ver_stride)).setVisibility(View.VISIBLE);
			((TextView) views[1].findViewById(R.id.btn_information_ver_stride)).setText(ver_stide);
		}

			
		// Upload buttons start disabled; the radio group enables them when their tab opens and the
		// expected file is on the drive.
		btn_update_logo.setEnabled(false); //默认logo升级是不能选择的
		btn_update_sw.setEnabled(false);  //默认APK更新是不能选择的
		toggle_sales.setChecked(StorageParam.getIsSetSales(mContext));
		btn_update_sales.setEnabled(false);
		error_status_layout.setVisibility(View.GONE);
	}

	private void setListener() {
		// Back is refused while a bin is being sent. Otherwise it cancels OTA network work, stops
		// the spinner and, if max time is on, saves the field before finishing.
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() { // 返回
			@Override
			public void onClick(View v) {
				Support.buzzerRingOnce();
				if (SerialUtils.getInstance().isSendBinCnt) {
					return;
				}
				OkHttpHelper.cacel(DL_TAG);
				hideLoading();
				if (StorageParam.getIsOpenProgramMaxTime(mContext)) {
					try {
						calcTime.stopPopupWindow();
						// The field holds hours and minutes split by a colon, each possibly with a
						// unit. For example, 2 and 30 give (2·60 + 30)·60 = 9000 seconds stored.
						// If parsing fails, the error is printed and the stored value stays as it
						// was.
						String[] times = txt_max_program_time.getText().toString().trim().split(":");
						int h = Integer.valueOf(StringUtil.removeUnit(times[0]));
						int min = Integer.valueOf(StringUtil.removeUnit(times[1]));
						long time = (h * 60 + min) * 60;
						StorageParam.setProgramRunMaxTime(mContext, time);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				ManagerActivity.this.finish();
			}
		});
		((RadioGroup) findViewById(R.id.rg_manager)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Tab changes are refused during a bin transfer and while the OTA tip is up, so
				// the flashing or download feedback stays on screen.
				if (SerialUtils.getInstance().isSendBinCnt) {
					return;
				}
				if (rl_otabin_tip.getVisibility() == View.VISIBLE) { //如果正在下载OTABIn文件。
					return;
				}
				Support.buzzerRingOnce();
				hideBinUpdateWinInfo();  //隐藏升级弹窗
				startTimer();
				switch (checkedId) {
					case R.id.btn_manager_system:
						if (SerialUtils.getInstance().isSendBinCnt) {
							return;
						}
						changeShowType(0);
						break;
					case R.id.btn_manager_information:
						if (SerialUtils.getInstance().isSendBinCnt) {
							return;
						}
						changeShowType(1);
						// The OTA button reflects what onSuccess found in the startup check.
						btn_otabin_update.setEnabled(isNeedOtaUpdate);
						break;
					case R.id.btn_manager_update:
						if (SerialUtils.getInstance().isSendBinCnt) {
							return;
						}
						changeShowType(2);
						// Enabled only when a drive is mounted and the fixed APK file exists at
						// its root.
						usbFilePath = StorageStateManager.getInstance().getUdiskPath() + "AC0044L-22B-01.apk";
						if (StorageStateManager.getInstance().getUdiskState()) {
							btn_update_sw.setEnabled(Support.isCheckExist(usbFilePath));
						} else {
							btn_update_sw.setEnabled(false);
						}
						break;
					case R.id.btn_manager_logo:  // logo升级
						if (SerialUtils.getInstance().isSendBinCnt) {
							return;
						}
						changeShowType(3);
						usbFilePath = StorageStateManager.getInstance().getUdiskPath() + "logo.png";
						btn_select.setVisibility(View.VISIBLE);
						Log.d(TAG, "================" + StorageStateManager.getInstance().getUdiskState());
						Log.d(TAG, "================" + Support.isCheckExist(usbFilePath));
						if (StorageStateManager.getInstance().getUdiskState()) {  //检查是否插入U盘
							btn_update_logo.setEnabled(Support.isCheckExist(usbFilePath));  //激活,选中
						} else {
							btn_update_logo.setEnabled(false);
						}
						// Modes 2 and 3 load the preview through Support.setLogoIcon. For other
						// modes, a previously copied logo.png under rootPath is previewed if
						// present; otherwise the built-in character logo is shown.
						if (StorageParam.getIsInnerLogo(mContext) == 2) { // StorageParam.STATUS_CUSTOM
							Support.setLogoIcon(mContext, img_usb_icon); // 设置自定义logo
						} else if (StorageParam.getIsInnerLogo(mContext) == 3) { //  StorageParam.STATUS_CUSTOM_LOGO_CHAR
							Support.setLogoIcon(mContext, img_usb_icon); // 设置自定义logo
						} else if (Support.isCheckExist(CTConstant.rootPath + "/logo.png")) {
							Bitmap bmpDefaultPic = BitmapFactory.decodeFile(CTConstant.rootPath + "/logo.png", null);
							img_usb_icon.setImageBitmap(bmpDefaultPic);
						} else {
							img_usb_icon.setImageResource(R.drawable.logo_character);
						}
						// 根据不同值进行切换选择内容
						if (StorageParam.getIsInnerLogo(mContext) == 0) {
							// Selection marks mirror the stored mode: 0 and 1 pick the built-in
							// logos, and any other value picks the custom one.
							btn_local_select_1.setSelected(true);
							btn_local_select_2.setSelected(false);
							btn_select.setSelected(false);
						} else if (StorageParam.getIsInnerLogo(mContext) == 1) {
							btn_local_select_1.setSelected(false);
							btn_local_select_2.setSelected(true);
							btn_select.setSelected(false);	
						} else {
							btn_local_select_1.setSelected(false);
							btn_local_select_2.setSelected(false);
							btn_select.setSelected(true);
						}
						break;
					case R.id.btn_manager_sales:
						if (SerialUtils.getInstance().isSendBinCnt) {
							return;
						}
						changeShowType(4);
						usbFilePath = StorageStateManager.getInstance().getUdiskPath() + "sales";
						// With a drive mounted but no sales folder, the button keeps its previous
						// enabled state.
						if (StorageStateManager.getInstance().getUdiskState()) {
							if (Support.isCheckExist(usbFilePath)) {
								btn_update_sales.setEnabled(true);
							}
						} else {
							btn_update_sales.setEnabled(false);
						}
						break;
				}
		   }
		});
		//开关按钮
		CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton v, boolean status) {
				// One listener serves every toggle; each change rings, restarts the sleep timer
				// and writes its setting at once.
				Support.buzzerRingOnce();
				startTimer();
				switch (v.getId()) {
					case R.id.toggle_display_mode:
						StorageParam.setIsOpenDisplayMode(mContext, status);
						break;
					case R.id.toggle_custom_key:
						StorageParam.setIsOpenCustomKey(mContext, status);
						StorageParam.clearKeyCmdHistory(mContext);  //清空用户配置Key值
						break;
					case R.id.toggle_stride_back:
						Log.d(TAG, "---------toggle_stride_back----" + String.valueOf(toggle_stride_back));
						StorageParam.setStrideBack21(mContext, status);
						break;
					case R.id.toggle_user_setting:
						StorageParam.setIsOpenUserSetting(mContext, status);
						break;
					case R.id.toggle_buzzer:
						StorageParam.setBuzzer(mContext, status);
						break;
					case R.id.toggle_program_max_timer:
						StorageParam.setIsOpenProgramMaxTime(mContext, status);
						// Turning max time off also closes an open time calculator, so no value is
						// entered into the locked field.
						if (status) {
							txt_max_program_time.setBackgroundResource(R.drawable.btn_setting_field_2_1);
							txt_max_program_time.setEnabled(true);
						} else {
							txt_max_program_time.setBackgroundResource(R.drawable.btn_setting_field_2_3);
							txt_max_program_time.setEnabled(false);
							if (calcTime != null) {
								calcTime.stopPopupWindow();
							}
						}
						break;
					case R.id.toggle_commercial:
						StorageParam.setIsOpenCommercial(mContext, status);
						// Commercial mode forces display mode on, user settings off and safety
						// mode off, and sets PAUSE_PAGE_TIMER_DELAY to 30000. Turning it off
						// restores safety mode and 600000 but leaves the other two settings as
						// they are.
						if (status) {
							StorageParam.setIsOpenDisplayMode(mContext, true);
							StorageParam.setIsOpenUserSetting(mContext, false);
							StorageParam.setSafetyMode(mContext, false);
							BaseRunningActivity.PAUSE_PAGE_TIMER_DELAY = 30000;

						} else {
							StorageParam.setSafetyMode(mContext, true);
							BaseRunningActivity.PAUSE_PAGE_TIMER_DELAY = 600000;
						}
						Logger.e(TAG, "点击了商业按钮");
						// Re-syncing the toggles fires this listener again for any toggle whose
						// state actually changes, which writes the same values again and rings
						// again.
						toggle_display_mode.setChecked(StorageParam.getIsOpenDisplayMode(mContext));
						toggle_user_setting.setChecked(StorageParam.getIsOpenUserSetting(mContext));
						break;
					case R.id.toggle_sales:
						StorageParam.setIsSetSales(mContext, status);
						break;
				}
			}
		};
		toggle_display_mode.setOnCheckedChangeListener(switchListener);
		toggle_custom_key.setOnCheckedChangeListener(switchListener);
		toggle_stride_back.setOnCheckedChangeListener(switchListener);
		toggle_user_setting.setOnCheckedChangeListener(switchListener);
		toggle_buzzer.setOnCheckedChangeListener(switchListener);
		toggle_program_max_timer.setOnCheckedChangeListener(switchListener);
		toggle_commercial.setOnCheckedChangeListener(switchListener);

		// The calculator fields and action buttons share onClick, which dispatches by view id.
		txt_max_program_time.setOnClickListener(this); //点击设置程序运行的最大时间
		txt_lube_distance.setOnClickListener(this); //润滑液距离部分

		views[0].findViewById(R.id.btn_user_profile_reset).setOnClickListener(this); //用户资料重置
		views[0].findViewById(R.id.btn_lube_reset).setOnClickListener(this);  //润滑液重置
		views[1].findViewById(R.id.btn_information_reset).setOnClickListener(this); // 信息重置(时间,距离)

		btn_update_sw.setOnClickListener(this); //导入更新的APK,安装,升级
		btn_update_logo.setOnClickListener(this); //logo升级,copy操作
		btn_local_select_1.setOnClickListener(this); //本地自带logo选择模式
		btn_local_select_2.setOnClickListener(this); //本地自带logo选择模式
		btn_select.setOnClickListener(this); //自定义logo选择模式 
		
		btn_update_sales.setOnClickListener(this);//销售界面
		toggle_sales.setOnCheckedChangeListener(switchListener);
		btn_reset_factory.setOnClickListener(this);
		btn_update_pop_yes.setOnClickListener(this);
		btn_update_pop_no.setOnClickListener(this); // 不更新
		btn_ok.setOnClickListener(this);


		// The firmware upload opens on a multi-click rather than a plain click. It shows a
		// missing-file error or the confirm panel, depending on OTAUtils.checkOtaFileExist.
		btn_ubin_update.setOnMultiClickListener(new MultiClickAndLongPressView.OnMultiClickListener() {
			@Override
			public void onMultiClick() {
				Log.d(TAG, "mUdiskPath == " + StorageStateManager.getInstance().getUdiskPath());
				if (!OTAUtils.checkOtaFileExist(StorageStateManager.getInstance().getUdiskPath())) {
					tv_error_tip.setText(getString(R.string.no__update_files));
					rl_error_tip.setVisibility(View.VISIBLE);
				} else {
					rl_ota_update.setVisibility(View.VISIBLE);
				}
			}
		});
		rl_otabin_tip.setOnClickListener(this);
		btn_otabin_update.setOnClickListener(this);
		btn_updatebin_pop_yes.setOnClickListener(this);
		btn_updatebin_pop_no.setOnClickListener(this);
		btn_otaok.setOnClickListener(this);
	}

	// 改变显示内容
	private void changeShowType(int type) {
		// Exactly one panel is visible for a type from 0 to 4; any other value hides all five.
		for (int i = 0; i < views.length; i++) {
			if (i == type) {
				views[i].setVisibility(View.VISIBLE);
			} else {
				views[i].setVisibility(View.GONE);
			}
		}

		// Open calculators are closed because they edit fields on the panel being hidden.
		if (calcTime.isShowingPopWindow()) {
			calcTime.stopPopupWindow();
		}
		if (calcOther.isShowingPopWindow()) {
			calcOther.stopPopupWindow();
		}
	}

	/**
	 * Copies the sales folder, limited to CTConstant.salesFileNames, from the drive to the
	 * external sales directory off the UI thread. It reads usbFilePath as set by the click that
	 * started it and reports back only through mHandler messages.
	 */
	private class MyThread extends Thread {
		@Override
		public void run() {
			try {
				Support.copyDir(mContext,
								usbFilePath,
								Storage.EXTERNAL + File.separator + "sales",
								CTConstant.salesFileNames);
				mHandler.sendEmptyMessage(CLOSE_ANIM);
			} catch (FileNotFoundException e) {
				// Stops the spinner, then shows the error banner; both messages are queued in this
				// order on the UI thread.
				mHandler.sendEmptyMessage(CLOSE_ANIM);
				mHandler.sendEmptyMessage(SD_ERROR);
			}
		}
	}

	/**
	 * Shows the upload overlay and spins img_loading with the rotate animation at a constant rate.
	 */
	private void startAnim() {
		rl_upload.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		LinearInterpolator interpolator = new LinearInterpolator();
		animation.setInterpolator(interpolator);
		img_loading.startAnimation(animation);
	}
	
	private void stopAnim() {
		if (img_loading == null) {
			return;
		}
		img_loading.clearAnimation();
		rl_upload.setVisibility(View.GONE);
	}
	
	/** 
	 * 密码弹出提示框
	 */
	private void resetByPassWin() {
		// Hides the main layout while the password keypad is up; a correct password or closing the
		// keypad shows it again.
		findViewById(R.id.main).setVisibility(View.GONE);
		// A new keypad is built on each press, separate from calcOther.
		caculaterPopWindowOfOther = new CalculatorPopWindowOfOther(this);
		caculaterPopWindowOfOther.startPopupWindow(findViewById(R.id.main), getDimenValue(R.dimen.dp_px_726_x), getDimenValue(R.dimen.dp_px_255_y));
		caculaterPopWindowOfOther.setEditType(CTConstant.Calc.PASSWORD);  //密码输入
		caculaterPopWindowOfOther.setCap(R.string.keyboard_edit_psw, -1);
		caculaterPopWindowOfOther.setCaculaterCallBackListener(new BaseCalculatorPopWindow.CaculaterCallBack() {
			@Override
			public void caculaterValue(CTConstant.Calc type, String value) {
				if (type == CTConstant.Calc.PASSWORD) {
					// A match closes the keypad and broadcasts the master clear. A mismatch shows
					// the error image and starts the timer that dismisses it.
					if (value.equals(originPwd)) {
						caculaterPopWindowOfOther.stopPopupWindow();
						findViewById(R.id.main).setVisibility(View.VISIBLE);
						doMasterClear();
					} else {
						showPwdErrorPopWin();
						startTimerToPop();
					}
				}
			}
			
			@Override
			public void onClacClose() {
				findViewById(R.id.main).setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void showPwdErrorPopWin() {
		ImageView pwdErrorImg = new ImageView(this);
		pwdErrorImg.setImageResource(R.drawable.img_pop_password_ng);
		// Shows only the image, in a dialog style without background; mAlertDialog keeps the
		// latest one so callback can dismiss it.
		mAlertDialog =  new AlertDialog.Builder(this, R.style.AlertDialog_no_bg)
				.setView(pwdErrorImg)
				.create();
		mAlertDialog.show();
	}
	
	private void startTimerToPop() {
		// Closing first means each wrong entry restarts the dismissal delay instead of running two
		// timers.
		popTimer.closeTimer();
		popTimer.startTimer(3000, this);
		
	}
	
	private void stopTimeToPop() {
		popTimer.closeTimer();
	}
	
	@Override
	public void callback() {
		// Moves the timer callback onto the UI thread before dismissing the dialog.
		runOnUiThread(new Thread(new Runnable() {
			@Override
			public void run() {
				if (mAlertDialog != null) {
					mAlertDialog.dismiss();
				}
			}
		}));
		
	}
	
	private int getDimenValue(int res) {
		return getResources().getDimensionPixelSize(res);
	}

	public void doMasterClear() {
		// Asks the system for a factory reset through the MASTER_CLEAR broadcast, flagged as
		// foreground, with external storage kept.
		Intent intent = new Intent("android.intent.action.MASTER_CLEAR");
		intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
		intent.putExtra("android.intent.extra.REASON", "MasterClearConfirm");
		intent.putExtra("android.intent.extra.WIPE_EXTERNAL_STORAGE", false);
		mContext.sendBroadcast(intent);
	}

	private void startTimer() {
		// Closing before starting makes every call restart the full inactivity period instead of
		// adding another timer.
		waiteTimer.closeTimer();
		waiteTimer.startTimer(SLEEP_TIME_VALUE, this);
		waiteTimer.setTag(getLocalClassName());
	}
	
	private void stopTimer() {
		waiteTimer.closeTimer();
	}
	
	@Override
	public void timerComply(long createTime, String tag) {
		// At expiry the screen sleeps only when MachineManager reports a curRpm of zero; otherwise
		// the period starts over.
		if (MachineManager.getInstance().curRpm == 0) {
			mHandler.sendEmptyMessage(ENTER_SLEEP);
			stopTimer();
		} else {
			startTimer();
		}
	}
	
	@Override
	public void MountEventProc(boolean insert) {
		// A drive inserted while the logo panel shows enables the upload only if logo.png is at
		// its root. Removal, or insertion while another panel shows, disables it.
		if (insert && findViewById(R.id.item_manager_logo).getVisibility() == View.VISIBLE) {
			usbFilePath = StorageStateManager.getInstance().getUdiskPath() + "logo.png";
			if (Support.isCheckExist(usbFilePath)) {
				btn_update_logo.setEnabled(true);
			}
		} else {
			btn_update_logo.setEnabled(false);
		}
	}

	/**
	 * 隐藏升级的结果.
	 */
	public void hideBinUpdateWinInfo() {
		rl_ota_update.setVisibility(View.GONE);  //隐藏 程序升级: 单片机升级弹窗
		rl_error_tip.setVisibility(View.GONE);  //隐藏 程序升级 :  系统错误
	}

	/**
	 * 程序更新 . 自动更新单片机
	 */
	public void updateUBin() {
		// 1.处理copy操作 : 都是用系统级别处理操作
		String mUdiskPath = StorageStateManager.getInstance().getUdiskPath();
		// Copies update files from the drive into rootPath/OTA; a false result is reported the
		// same way as a missing file.
		boolean isSuc = OTAUtils.copyUpanToAn(mUdiskPath, CTConstant.rootPath + "/OTA");
		if (!isSuc) { // 未copy成功
			tv_error_tip.setText(getString(R.string.no__update_files));
			rl_error_tip.setVisibility(View.VISIBLE);  // 程序升级 : 显示升级错误
			rl_ota_update.setVisibility(View.GONE);  // 隐藏升级弹窗
			return;
		}
		// If a bin is already being sent, the panel just closes and no second flash starts.
		if (SerialUtils.getInstance().isSendBinCnt) {
			rl_ota_update.setVisibility(View.GONE);
			return;
		}
		File anOtaDir = new File(CTConstant.rootPath + "/OTA");
		// The first entry listed in the OTA directory is taken as the image.
		File otaFile = anOtaDir.listFiles()[0];
		String otaFileName = otaFile.getName();
		// The expected MD5 is the part of the file name from index 26 up to the first dot; it is
		// compared below with the MD5 computed from the file.
		String MD5FromFileName = otaFileName.substring(26, otaFileName.indexOf("."));
		String anOtaFilePath = CTConstant.rootPath + "/OTA/" + otaFileName;
		if (!Support.isCheckExist(anOtaFilePath)) {
			tv_error_tip.setText(getString(R.string.no__update_files));
			rl_error_tip.setVisibility(View.VISIBLE);
			rl_ota_update.setVisibility(View.GONE);
		} else {  // 检查MD5
			String apkMD5 = OTAMd5Manager.fileToMD5(anOtaFilePath);
			Log.d(TAG, "比对MD5: apkMD5==" + apkMD5 + "  MD5FromFileName==" + MD5FromFileName);
			// compareTo returns zero only for identical strings, so the case of the hex digits
			// must match too.
			if (apkMD5.compareTo(MD5FromFileName) == 0) { // MD5校验成功,执行
				if (binUpdate == null) {
					Log.d(TAG, "准备更新 " + otaFileName);
					// When ErrorProcManager's err_status is 1, the re-update variant is used
					// instead of the normal one.
					if (ErrorProcManager.getInstance().err_status == 1) {
						Log.d(TAG, "通信超时，使用 BinReUpdate");
						binUpdate = new BinReUpdate();
					} else {
						Log.d(TAG, "使用 BinUpdate");
						binUpdate = new BinUpdate();
					}
					binUpdate.procBin(this, anOtaFilePath);

					// The confirm buttons are hidden once flashing starts, so the panel cannot
					// start it again.
					btn_update_pop_yes.setVisibility(View.GONE);
					btn_update_pop_no.setVisibility(View.GONE);
				}
			} else {  // MD5  错误提示 Incorrect signature
				tv_error_tip.setText(getString(R.string.incorrect_signature));
				rl_error_tip.setVisibility(View.VISIBLE);
				rl_ota_update.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks and flashes a downloaded image; name is the file name from onDownloadSuccess, looked
	 * up under DOWNLOAD_OTA_PATH.
	 */
	public void updateOtaBin(String name) {
		String otaFileName = name;
		// For a name built in onSuccess, indexes 0 to 13 hold the 14-character model prefix, 14 a
		// dash, 15 to 24 the formatted version such as 123456_789, and 25 a dash. Index 26
		// therefore begins the sign field, and the first dot begins .bin.
		String MD5FromFileName = otaFileName.substring(26, otaFileName.indexOf("."));
		String anOtaFilePath = CTConstant.DOWNLOAD_OTA_PATH + "/" + otaFileName;
		if (!Support.isCheckExist(anOtaFilePath)) {
			tv_otaerror_tip.setText(getString(R.string.no__update_files));
			rl_otaerror_tip.setVisibility(View.VISIBLE);
			rl_otabin_update.setVisibility(View.GONE);
		} else {  // 检查MD5
			// Uses Md5Manager here, while the drive path uses OTAMd5Manager.
			String apkMD5 = Md5Manager.fileToMD5(anOtaFilePath);
			Log.d(TAG, "比对MD5: apkMD5==" + apkMD5 + "  MD5FromFileName==" + MD5FromFileName);
			if (apkMD5.compareTo(MD5FromFileName) == 0) { // MD5校验成功,执行
				if (binUpdate == null) {
					Log.d(TAG, "准备更新 " + otaFileName);
					if (ErrorProcManager.getInstance().err_status == 1) {
						Log.d(TAG, "通信超时，使用 BinReUpdate");
						binUpdate = new BinReUpdate();
					} else {
						Log.d(TAG, "使用 BinUpdate");
						binUpdate = new BinUpdate();
					}
					binUpdate.procBin(this, anOtaFilePath);

					rl_otabin_update.setVisibility(View.GONE);
				}
			} else {  // MD5  错误提示 Incorrect signature
				tv_otaerror_tip.setText(getString(R.string.incorrect_signature));
				rl_otaerror_tip.setVisibility(View.VISIBLE);
				rl_otabin_update.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * 网络加载
	 */
	public void showLoading() {
		// Making the tip visible is what onSuccess reads to choose between downloading and only
		// flagging an update.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		LinearInterpolator interpolator = new LinearInterpolator();
		animation.setInterpolator(interpolator);
		rl_otabin_tip.setVisibility(View.VISIBLE);
		img_ota_loading.startAnimation(animation);
	}

	/**
	 * 隐藏Loading
	 */
	public void hideLoading() {
		// Posted to the UI thread because network callbacks call it as well as the back button.
		ManagerActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				img_ota_loading.clearAnimation();
			}
		});
	}

	public void showFailure() {
		hideLoading();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Failure text is added only when the tip is already up, that is, during a
				// user-started request; the silent startup check shows nothing.
				if (rl_otabin_tip.getVisibility() == View.VISIBLE) {
					rl_otabin_tip.setVisibility(View.VISIBLE);
					tv_ota_tip.setVisibility(View.VISIBLE);
					tv_ota_tip_2.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	private void getOtaBin() {
		// 请求OTA的地址
		StringBuilder reqUrl = new StringBuilder();
		reqUrl.append("https://update.vendor.example/");
		reqUrl.append("restapi/ota/");
		String ersionType = "AC0044L-22B-01";
		reqUrl.append(ersionType).append("/update");

		Log.d(TAG, "url = " + reqUrl.toString());

		// Results come back in onSuccess or onFailure on this activity, and DL_TAG lets the back
		// button cancel the request.
		OkHttpHelper.get(reqUrl.toString(), DL_TAG, this);
	}

	@Override
	public void onSuccess(Call call, String response) {
		Gson gson = new Gson();
		Log.d(TAG, "==========1=response=" + response + " " + rl_otabin_tip.getVisibility());
		BinOtaBean binOtaBean;
		try {
			// Malformed JSON is treated like an empty body and reported through showFailure.
			binOtaBean = gson.fromJson(response, BinOtaBean.class);
		} catch (JsonParseException e) {
			binOtaBean = null;
		}
		if (binOtaBean == null) {
			showFailure();
			return;
		}

		Log.d(TAG, "==========1==" + binOtaBean.toString());
		// Current firmware version is year, day and version part joined without separators, the
		// form passed to checkUpdate.
		String ver_2 = MachineManager.getInstance().mcuInfoYear;
		ver_2 = ver_2 + MachineManager.getInstance().mcuInfoDay;
		ver_2 = ver_2 + MachineManager.getInstance().mcuInfoVer;
		String newVer = binOtaBean.getVersion();
		// Reformats the server version as characters 2 to 7, an underscore, then characters 8 to
		// 10; for example, XY123456789 becomes 123456_789. The version must be at least 11
		// characters long.
		String formatVer = binOtaBean.getVersion().substring(2, 8) + "_" + binOtaBean.getVersion().substring(8, 11);

		if (binOtaBean.checkUpdate(ver_2, newVer)) {
			isNeedOtaUpdate = true;
			// A hidden tip means the silent startup check, so only the button is enabled. A
			// visible tip means the user confirmed, so the image is downloaded under a name whose
			// sign field updateOtaBin later checks against the file's MD5.
			if (rl_otabin_tip.getVisibility() == View.GONE) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btn_otabin_update.setEnabled(true);
					}
				});
			} else {
				String name = "AC0044L-22B-01" + "-" + formatVer + "-" + binOtaBean.getSign() + ".bin";
				OkHttpHelper.download(binOtaBean.getUrl(), CTConstant.DOWNLOAD_OTA_PATH, name, DL_TAG, this);
			}
		}

		Log.d(TAG, "==========1==" + binOtaBean.checkUpdate(ver_2, newVer));
	}

	@Override
	public void onFailure(Call call, IOException e) {
		// Stops the spinner and shows the failure text only if a user-started request had the tip
		// showing.
		Log.d(TAG, "==========2=response= " + rl_otabin_tip.getVisibility());
		hideLoading();
		showFailure();
	}

	@Override
	public void onDownloadSuccess(File file) {
		// Stops the spinner, then checks and flashes on the UI thread because updateOtaBin changes
		// views.
		hideLoading();
		ManagerActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "==========onDownloadSuccess==" + file.getName());
				updateOtaBin(file.getName());
			}
		});
	}

	/**
	 * Download progress is not shown.
	 */
	@Override
	public void onDownLoading(int progress) {

	}

	@Override
	public void onDownloadFailed(Exception e) {
		// A failed download is reported the same way as a failed request.
		hideLoading();
		showFailure();
	}

}
