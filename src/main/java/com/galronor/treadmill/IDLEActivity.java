/*
 * Runs the treadmill's home screen: it sends mode and settings buttons to their activities, shows
 * error, lubrication and update prompts, puts the screen to sleep on a timer, and drives the
 * fitness-app BLE button and the remote diagnosis dialog. Callbacks from the sleep timer,
 * SafeKeyTimer, WaHooUtils, RemoteDiagnoseManager and the overridden error and command hooks are
 * mostly turned into messages through sendMsgPro, and mMsgHandler applies them to the views. State
 * is shared with the MachineManager, ErrorProcManager, WaHooUtils, UserInfoManager and
 * StorageParam singletons. onCreate must run init() before setListener() and before any handler
 * message, because both read the view fields. onResume rebuilds the button layout, restarts the
 * sleep timer and may immediately launch a calibration or welcome screen.
 */
package com.galronor.treadmill;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.db.UserInfoDB;
import com.galronor.treadmill.dotars.DiagosePopupDialog;
import com.galronor.treadmill.dotars.OkHttpUtilOfError;
import com.galronor.treadmill.dotars.RemoteDiagnoseManager;
import com.galronor.treadmill.floatWindow.FloatWindowManager;
import com.galronor.treadmill.manager.DownloadApkManager;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.SelfAudioManager;
import com.galronor.treadmill.manager.SystemBrightManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.manager.WifiBTStateManager;
import com.galronor.treadmill.modeSelectActivity.classics.ClassicsSelectActivity;
import com.galronor.treadmill.modeSelectActivity.custom.CustomActivity;
import com.galronor.treadmill.modeSelectActivity.fitnessTests.FitnessTestsActivity;
import com.galronor.treadmill.modeSelectActivity.hrcs.HrcsSelectActivity;
import com.galronor.treadmill.modeSelectActivity.intervals.IntervalsSelectActivity;
import com.galronor.treadmill.modeSelectActivity.virtualScenes.VirtualScenesSelectActivity;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.runningActivity.quickStart.QuickStartRunningActivity;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.settingActivity.SystemSettingActivity;
import com.galronor.treadmill.settingActivity.factory.CalibrationActivity;
import com.galronor.treadmill.settingActivity.factory.FactoryActivity;
import com.galronor.treadmill.settingActivity.factory.UnmannedActivity;
import com.galronor.treadmill.settingActivity.factory.param.CalibrationParam;
import com.galronor.treadmill.userActivity.UserActivity;
import com.galronor.treadmill.util.BaseTimer;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.Logger;
import com.galronor.treadmill.util.NotificationBackend;
import com.galronor.treadmill.util.SafeKeyTimer;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.waHoo.WaHooCallBack;
import com.galronor.treadmill.waHoo.WaHooCommand;
import com.galronor.treadmill.waHoo.WaHooUtils;
import com.galronor.treadmill.widget.LongPressView;
import com.galronor.treadmill.widget.MultiClickAndLongPressView;
import com.galronor.treadmill.widget.dialog.IDLEUpdatedDialog;
import com.galronor.treadmill.widget.dialog.IdleLubeDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import org.litepal.LitePal;
import org.litepal.crud.callback.FindMultiCallback;

/**
 * The activity registers itself as the listener for several sources: BaseTimer for sleep,
 * SafeKeyTimer, WaHooUtils and RemoteDiagnoseManager. Each callback therefore lands on this one
 * object and shares its fields.
 */
public class IDLEActivity extends BaseActivity implements View.OnClickListener, BaseTimer.TimerCallBack,
        SafeKeyTimer.SafeTimerCallBack, BaseTimer.ParamRefreshTimerCallBack, WaHooCallBack
        , RemoteDiagnoseManager.RemoteDiagListener {

    /**
     * btn_home and btn_back are shown only while a user is logged in, and btn_user, btn_setting,
     * btn_logo, btn_welcome and btn_wahoo are hidden then; onResume and the error handler switch
     * between these two sets.
     */
    private ImageView btn_logo, btn_classics, btn_intervals, btn_home_custom, btn_fitness, btn_hrcs,
            btn_virtual_scenes, btn_user, btn_quick_start, btn_setting, btn_home, btn_back, btn_wahoo, btn_welcome,
            btn_home_incline_down;


    /**
     * The visibility of error_status_layout works as state: many branches test GONE or VISIBLE to
     * decide whether to disable buttons, buzz or update texts. rl_ad is shown on sleep and hidden
     * on wake.
     */
    private RelativeLayout error_status_layout, rl_incline_down, rl_ad;
    /**
     * error_text receives "E<code>:<description>" from enterErrorPageOther, and
     * txt_idle_error_text_reason receives the matching reason or a safe-key warning string.
     */
    private TextView error_text, txt_idle_error_text_reason, textview_cmd, txt_wahoo;
    private ImageView error_status_icon;
    /**
     * 60 * 10 * 1000 = 600000 ms; every startTimerToSleep call restarts the count from this value.
     */
    private final int SLEEP_TIME_VALUE = 60 * 10 * 1000; // 10min
    /**
     * Calls callback() when SLEEP_TIME_VALUE elapses without being closed and restarted.
     */
    private BaseTimer mSleepTimer = new BaseTimer();
    /**
     * Taken lazily from btn_wahoo's background on the first startWahooAnim, which casts it, so
     * that background must be an AnimationDrawable.
     */
    private AnimationDrawable animation;
    /**
     * btn_your opens UnmannedActivity on long press; btn_factory opens FactoryActivity after the
     * 3000 passed to setDaleyTime in setListener.
     */
    private LongPressView btn_your, btn_factory;
    /**
     * Made visible by enterErrorPageOther; a multi-click on it calls enterFac2.
     */
    private MultiClickAndLongPressView btn_install_app;
    /**
     * Set by each navigation button in onClick so that further clicks are ignored until onResume
     * clears it, which stops one tap burst from launching several activities.
     */
    private boolean clickFlag = false;
    /**
     * These codes share one switch in mMsgHandler with the WaHooCommand codes and the MSG_PROC_*
     * codes declared below, so the values must not collide.
     */
    private final int MSG_PRO_ENABLE_CONTINUE = 1001;
    private final int MSG_PRO_RESET_INCLINE = 1002;
    private final int MSG_PRO_UPDATE = 1003;
    private final int MSG_PRO_ERROR_CMD = 1004;
    private final int MSG_SLEEP = 1011;
    private final int MSG_BRIGHT = 1012;
    private final int MSG_SHOW_AD = 1013;

    /**
     * Created in onCreate; the MSG_PRO_UPDATE case and callback() use it, so they depend on
     * onCreate having run to that point.
     */
    private IDLEUpdatedDialog idleUpdatedDialog = null;
    private IdleLubeDialog idleLubeDialog = null;
    /**
     * True between onResume and onPause; callback() only sleeps or shows the ad while this
     * activity is in front.
     */
    private boolean isHomeActivity = false;
    /**
     * Cleared by onPause and by the first automatic welcome launch, so the reboot-calibration
     * condition and the automatic welcome screen in onResume apply only to the first resume after
     * creation.
     */
    private boolean isRebootOpen = true;
    /**
     * Set when SimpleCalibrationActivity is launched from onResume or onCmdEvent; onCmdEvent
     * checks it so command 221 does not launch it again, and nothing here resets it.
     */
    private boolean isEnterSimpleCalc = false;
    /**
     * Remembers that sleep happened with display mode off but sales mode set, so that MSG_BRIGHT
     * opens the welcome screen once on wake.
     */
    private boolean isSalesOnSleepOff = false;

    /**
     * Handles messages on the thread that created the activity. Messages from sendMsgPro carry an
     * int[] in obj; the MSG_PROC_* cases are sent with sendEmptyMessage and never read obj.
     */
    public Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Used only by the BLE connect-state case, which compares the first value as text.
            String value = "";
            switch (msg.what) {
                case MSG_SLEEP:
                    Log.d(TAG, "=========MSG_SLEEP========1");
                    // Display mode off with sales enabled: flag it so the next MSG_BRIGHT clicks
                    // btn_welcome.
                    if (!StorageParam.getIsOpenDisplayMode(mContext) && StorageParam.getIsSetSales(mContext)) {
                        isSalesOnSleepOff = true;
                    }
                    Log.d(TAG, "=========MSG_SLEEP========2");
                    // 更新当前级数为0
                    MachineManager.getInstance().curLevel = 0;
                    // rl_ad covers the screen while dark; rl_ad's click goes to onClick, whose
                    // dark-screen check wakes the screen.
                    rl_ad.setVisibility(View.VISIBLE);
                    // 省电模式处理;
                    SystemBrightManager.writePB3IO(0);
                    // Clearing the auto flag stops a later WaHOO_BLE_CONNECT_STATE report from
                    // calling reStartWaHoo while the screen is dark.
                    WaHooUtils.getInstance().isAutoBleAdvertising = false;
                    Log.d(TAG, "=========MSG_SLEEP========4");
                    // Same teardown as the manual disconnect branch in onClick: stop the
                    // animation, set isReboot and show the idle icon.
                    if (WaHooUtils.getInstance().isBLEConnected || isWahooAniming) {
                        stopWahooAnim();
                        WaHooUtils.getInstance().isReboot = true;
                        btn_wahoo.setImageResource(R.drawable.btn_fitness_app_1);
                    }
                    break;
                case MSG_BRIGHT:
                    Log.d(TAG, "=========MSG_BRIGHT========1");
                    // On a DC400 fold machine the return leaves the screen dark and rl_ad as it
                    // is, so nothing wakes it here.
                    if (MachineManager.getInstance().isDC400Fold)
                        return;
                    rl_ad.setVisibility(View.GONE);
                    SystemBrightManager.writePB3IO(1);
                    Log.d(TAG, "=========MSG_BRIGHT========2");
                    // Runs after writePB3IO(1) above and goes through onClick's btn_welcome
                    // branch, which still honours clickFlag.
                    if (isSalesOnSleepOff) {
                        isSalesOnSleepOff = false;
                        btn_welcome.performClick();
                    }
                    break;

                case MSG_SHOW_AD:
                    Log.d(TAG, "=======MSG_SHOW_AD===3=======");
                    // The automatic and manual welcome launches all use this same path and
                    // WelcomeSalesActivity target.
                    Intent intent = new Intent(mContext, WelcomeSalesActivity.class);
                    IntentUtils.leftAnimStartActivityForResult(IDLEActivity.this, intent, false);
                    break;
                // Expects obj to hold at least two values: element 0 must be 0 for any change, and
                // element 1 is compared with the stored minimum AD value to show or hide the
                // incline-down prompt.
                case MSG_PRO_RESET_INCLINE:
                    // When reboot calibration is selected and was not requested from factory mode,
                    // the prompt is left untouched.
                    if (StorageParam.getIsRebootCalibration(mContext) == CTConstant.RebootCalibration.REBOOT_CALIBRATION_SELECT.ordinal()
                            && !CalibrationParam.getInstance().isReBootCalByFactorMode) {
                        return;
                    }
                    if (StorageParam.getDeviceType(mContext) == CTConstant.Device.E1200.ordinal()) {
                        // E1200 shows the prompt when getMinAd > 257 - obj[1]. Example: minAd 20,
                        // obj[1] 240 gives 17, and 20 > 17 shows it; obj[1] 230 gives 27, and 20
                        // <= 27 hides it. The visibility tests make each branch act only on a
                        // change of state.
                        if ((StorageParam.getMinAd(mContext) > (257 - ((int[]) msg.obj)[1]))
                                && ((int[]) msg.obj)[0] == 0 && rl_incline_down.getVisibility() == View.GONE) {
                            rl_incline_down.setVisibility(View.VISIBLE);
                        }
                        if ((StorageParam.getMinAd(mContext) <= (257 - ((int[]) msg.obj)[1]))
                                && ((int[]) msg.obj)[0] == 0 && rl_incline_down.getVisibility() == View.VISIBLE) {
                            // Ends the lowering request started by btn_home_incline_down and
                            // re-enables that button once the level is back in range.
                            isGetInclineDownEvent = false;
                            rl_incline_down.setVisibility(View.GONE);
                            btn_home_incline_down.setEnabled(true);
                        }

                    } else if (StorageParam.getDeviceType(mContext) == CTConstant.Device.E1200.ordinal()) {
                        if ((((int[]) msg.obj)[1] - StorageParam.getMinAd(mContext) > StorageParam.getShrink(mContext))
                                && ((int[]) msg.obj)[0] == 0 && rl_incline_down.getVisibility() == View.GONE) {
                            rl_incline_down.setVisibility(View.VISIBLE);
                        }
                        if ((((int[]) msg.obj)[1] - StorageParam.getMinAd(mContext) <= StorageParam.getShrink(mContext))
                                && ((int[]) msg.obj)[0] == 0 && rl_incline_down.getVisibility() == View.VISIBLE) {
                            isGetInclineDownEvent = false;
                            rl_incline_down.setVisibility(View.GONE);
                            btn_home_incline_down.setEnabled(true);
                        }

                    } else {
                        //变形机 和 减震机最小级
                        if ((Math.abs(((int[]) msg.obj)[1] - StorageParam.getMinAd(mContext)) > StorageParam.getShrink(mContext))
                                && ((int[]) msg.obj)[0] == 0 && rl_incline_down.getVisibility() == View.GONE)
                            rl_incline_down.setVisibility(View.VISIBLE);
                        // Here the distance counts in either direction. Example: minAd 50, shrink
                        // 5: obj[1] 57 gives 7 > 5 and shows the prompt; obj[1] 53 gives 3 <= 5
                        // and hides it.
                        if ((Math.abs(((int[]) msg.obj)[1] - StorageParam.getMinAd(mContext)) <= StorageParam.getShrink(mContext))
                                && ((int[]) msg.obj)[0] == 0 && rl_incline_down.getVisibility() == View.VISIBLE) {
                            isGetInclineDownEvent = false;
                            rl_incline_down.setVisibility(View.GONE);
                            btn_home_incline_down.setEnabled(true);
                        }
                    }
                    break;
                case MSG_PRO_ENABLE_CONTINUE:
                    // Acts only while the safe key is present and the run lubrication distance is
                    // still below its maximum; otherwise quick start stays as it is.
                    if (SafeKeyTimer.getInstance().getIsSafe() && StorageParam.getMaxLubeDis(mContext) > StorageParam.getRunLubeDis(mContext)) {
                        // 开启本活动中界面响应
                        if (((int[]) msg.obj)[0] == 0) {
                            if (error_status_layout.getVisibility() == View.GONE && SafeKeyTimer.getInstance().getIsSafe()) {
                                // Quick start is re-enabled only when no error overlay is shown.
                                btn_quick_start.setEnabled(true);
                            }
                            // A STA_RESET status is kept; any other status returns to STA_NOR.
                            if (MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_RESET.ordinal()) {
                                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal();
                            }
                        }
                    }
                    break;
                case MSG_PRO_UPDATE:
                    // Sent by startTipIsUpdateApp, which already checks the dialog and error
                    // state.
                    idleUpdatedDialog.showToPopUpDialog(-1);
                    break;
                case MSG_PRO_ERROR_CMD:
                    // A non-level error while logged in signs the user out and restores the guest
                    // button set, matching the logged-out layout in onResume.
                    if (((int[]) msg.obj)[0] != 0) {
                        // 登入状态检查修改状态
                        if (UserInfoManager.getInstance().isLogin()) {
                            if (!ErrorProcManager.getInstance().isLevelError(((int[]) msg.obj)[0])) {
                                UserInfoManager.getInstance().signOut();
                                btn_user.setVisibility(View.VISIBLE);
                                btn_setting.setVisibility(View.VISIBLE);
                                btn_logo.setVisibility(View.VISIBLE);
                                btn_welcome.setVisibility(View.VISIBLE);
                                btn_back.setVisibility(View.GONE);
                                btn_home.setVisibility(View.GONE);
                                btn_wahoo.setVisibility(View.VISIBLE);
                                txt_wahoo.setVisibility(View.VISIBLE);

                            }
                        }
                    }

                    // On a DC400 fold machine with the screen lit, any error report signs out and
                    // forces sleep; the sleep timer is closed first, and MSG_SLEEP is queued
                    // behind this message.
                    if (MachineManager.getInstance().isDC400Fold && (SystemBrightManager.readPB3IO() != 0)) {
                        // 登入状态检查修改状态
                        UserInfoManager.getInstance().signOut();

                        stopTimerToSleep();
                        sendMsgPro(MSG_SLEEP, 0);
                    }

                    // Any non-zero error hides the lubrication dialog; the overlay texts set here
                    // are replaced by the branches below.
                    if (idleLubeDialog.isShowPopUpDialog() && ((int[]) msg.obj)[0] != 0) {
                        error_status_layout.setVisibility(View.GONE);
                        error_text.setText("");
                        txt_idle_error_text_reason.setText(R.string.warming_msg_7);
                        idleLubeDialog.hidePopUpDialog();
                    }

                    // 安全钥匙错误
                    if (((int[]) msg.obj)[0] == -2) {

                        // Safe-key error (-2). old_error = 1 primes isValid so that the next clear
                        // report returns true once.
                        if (isGetInclineDownEvent) isGetInclineDownEvent = false;
                        old_error = 1;
                        ErrorProcManager.getInstance().isHasERR = true;
                        // 记录错误码
                        ErrorProcManager.getInstance().err_status = -2;
                        // 复位减坡提示
                        if (rl_incline_down.getVisibility() == View.VISIBLE) {
                            rl_incline_down.setVisibility(View.GONE);
                            btn_home_incline_down.setEnabled(true);
                        }
                        // 当前错误提示界面没有出现, 处理主界面按键状态
                        if (error_status_layout.getVisibility() == View.GONE) {
                            // On first appearance only: buzz, show the overlay, disable the
                            // buttons and start the safe-key timer. Later -2 reports only update
                            // the text.
                            Support.buzzerRingMoreTime(100, 2);
                            error_status_layout.setVisibility(View.VISIBLE);
                            error_text.setText("");
                            txt_idle_error_text_reason.setText(R.string.warming_msg_7);
                            disableOnclickEvent();
                            startTimerOfSafe();
                        } else {
                            // safeKeyLeaveTimes counts consecutive -2 reports in errorEventPro, so
                            // the 19th one in a row switches the text to warming_msg_1.
                            // showSafeError makes that switch happen once per run of -2 reports.
                            if (safeKeyLeaveTimes >= 19 && showSafeError) {
                                showSafeError = false;
                                error_text.setText("");
                                txt_idle_error_text_reason.setText(R.string.warming_msg_1);
                            }
                        }
                        // 非安全钥匙所有需要进行处理的错误
                    } else if (((int[]) msg.obj)[0] == 0) {
                        // Clear report: new_error = 0 pairs with an earlier old_error = 1, so
                        // isValid returns true only for the first clear after an error.
                        new_error = 0;
                        ErrorProcManager.getInstance().isHasERR = false;
                        ErrorProcManager.getInstance().err_status = -1;
                        // While the lubrication dialog is open, the overlay and buttons are left
                        // for the dialog's resetInfo to restore.
                        if (idleLubeDialog.isShowPopUpDialog())
                            return;

                        // 进入提示界面的错误处理
                        if (error_status_layout.getVisibility() == View.VISIBLE) {
                            // 根据错误的回复，隐藏提示界面
                            error_status_layout.setVisibility(View.GONE);
                            enableOnclickEvent();
                            if (SafeKeyTimer.getInstance().getIsSafe())
                                btn_quick_start.setEnabled(true);
                        }
                        // isValid also resets the error pair, so the fitness-app enable and the
                        // lubrication check run once per recovery.
                        if (isValid()) {
                            if (WaHooUtils.getInstance().isPingSucceed) {
                                btn_wahoo.setEnabled(true);
                                txt_wahoo.setEnabled(true);
                            }
                            // Lubrication is due once the run distance reaches the maximum, and
                            // the dialog replaces the error overlay.
                            if (StorageParam.getMaxLubeDis(mContext) <= StorageParam.getRunLubeDis(mContext)) {
                                error_status_layout.setVisibility(View.GONE);
                                idleLubeDialog.showToPopUpDialog(R.drawable.img_pop_lube);
                            }
                        }

                    } else {
                        // Other error codes. isSafeKeyErr records whether the previously stored
                        // error was the safe key, so enterErrorPageOther redraws the overlay that
                        // is already visible.
                        old_error = 1;
                        boolean isSafeKeyErr = false;
                        if (ErrorProcManager.getInstance().err_status == -2) {
                            isSafeKeyErr = true;
                        }
                        ErrorProcManager.getInstance().isHasERR = true;
                        if (rl_incline_down.getVisibility() == View.VISIBLE) {
                            rl_incline_down.setVisibility(View.GONE);
                            btn_home_incline_down.setEnabled(true);
                        }
                        // 没有记录相同错误数据
                        if (ErrorProcManager.getInstance().err_status != ((int[]) msg.obj)[0]) {
                            ErrorProcManager.getInstance().err_status = ((int[]) msg.obj)[0];
                            Support.buzzerRingMoreTime(100, 2);
                            StorageParam.saveHistoryError(mContext, "E" + ((int[]) msg.obj)[0]);
                        }

                        // 登录出提示错误信息页面
                        if (!ErrorProcManager.getInstance().isLevelError()) {
                            enterErrorPageOther(((int[]) msg.obj)[0], isSafeKeyErr);
                        } else {
                            // 关闭提示错误页面
                            if (error_status_layout.getVisibility() == View.VISIBLE) {
                                // 根据错误的回复，隐藏提示界面
                                error_status_layout.setVisibility(View.GONE);
                                enableOnclickEvent();
                                if (SafeKeyTimer.getInstance().getIsSafe())
                                    btn_quick_start.setEnabled(true);
                            }
                        }
                    }
                    break;
                // A broadcast report re-enables the button and shows the idle icon; if the
                // animation was running, it sets isCloseHRScan and stops it.
                case WaHooCommand.WaHOO_BLE_BROADCAST:
                    btn_wahoo.setEnabled(true);
                    btn_wahoo.setImageResource(R.drawable.btn_fitness_app_1);
                    if (isWahooAniming) {
                        WaHooUtils.getInstance().isCloseHRScan = true;
                        stopWahooAnim();
                    }
                    break;
                case WaHooCommand.WaHOO_BLE_CONNECT_STATE:
                    // The first value is compared as text: "-1" takes the error path, and any
                    // other value is treated as success.
                    value = ((int[]) msg.obj)[0] + "";
                    btn_wahoo.setEnabled(true);
                    if (value.equals("-1")) {
                        //ERROR
                        btn_wahoo.setImageResource(R.drawable.btn_fitness_app_2);
                        if (isWahooAniming) {
                            stopWahooAnim();
                        }
                    } else {
                        //YES
                        btn_wahoo.setImageResource(R.drawable.btn_fitness_app_1);
                        // Advertising restarts only while auto mode is still set; MSG_SLEEP and
                        // the manual stop in onClick clear it.
                        if (WaHooUtils.getInstance().isAutoBleAdvertising) {
                            reStartWaHoo();
                        }
                    }
                    break;
                // Ping success is also what checkWaHoo and the recovery path in MSG_PRO_ERROR_CMD
                // require before enabling this button.
                case WaHooCommand.WAHOO_PING_SUCCESS:
                    btn_wahoo.setEnabled(true);
                    txt_wahoo.setEnabled(true);
                    break;

                case MSG_PROC_SHOW_DIAG:
                    // The main layout stays hidden until resetInfo(-3) or an onResume outside
                    // diagnosis shows it again.
                    findViewById(R.id.main).setVisibility(View.GONE);
                    mDiagosePopupDialog.showToPopUpDialog(-1);
                    break;
                case MSG_PROC_CLOSE_DIAG:
                    // Sends serial command 241 with value 1, then resets the dialog's repair
                    // parameters before hiding it.
                    SerialUtils.getInstance().sendCmdMesg(241, 1);
                    mDiagosePopupDialog.initRepairParam();
                    mDiagosePopupDialog.hidePopUpDialog();
                    break;
                case MSG_PROC_REPAIR_CALI:
                    // After this calibration returns, onResume calls endRepairCali when
                    // repairCaliSuc is not -1.
                    Intent intent1 = new Intent(mContext, CalibrationActivity.class);
                    intent1.putExtra("isRpairCali", true);
                    IntentUtils.leftAnimStartActivityForResult(IDLEActivity.this, intent1, false);
                    break;

                default:
                    break;
            }
        }

    };
    private boolean isREADY = true;
    /**
     * Set by the incline-down button; cleared when the prompt hides or a safe-key error arrives.
     */
    private boolean isGetInclineDownEvent = false;
    /**
     * Incremented by errorEventPro for each -2 report and reset to 0 by any other value.
     */
    private long safeKeyLeaveTimes = 0;
    /**
     * Reset to true by any report other than -2, so each new run of safe-key errors can switch the
     * text once.
     */
    private boolean showSafeError = true;

    /**
     * When true, the next clear report in errorEventPro restarts the sleep timer and clears this
     * flag.
     */
    private boolean isError = false;
    /**
     * -1 means idle, old_error 1 means an error was seen, and new_error 0 means a clear report
     * followed; isValid reads and resets both.
     */
    private int old_error = -1, new_error = -1;
    /**
     * Diagnosis message codes, posted with sendEmptyMessage by startDiag, closeDiag and resetInfo.
     */
    private final int MSG_PROC_SHOW_DIAG = 12002;
    private final int MSG_PROC_CLOSE_DIAG = 12003;
    private final int MSG_PROC_REPAIR_CALI = 12005;
    /**
     * Created in onCreate before the diagnosis listener is registered; used by the handler,
     * onResume and onCmdEvent.
     */
    private DiagosePopupDialog mDiagosePopupDialog;

    /*******************************************************************************
     * <p>Grants a runtime permission</p>
     *
     * @param packageName The package name you want to grant permission to
     * @param permission The permission name to be granted
     *
     * @return True if the permission is granted successfully, false if the permission is not granted succefully.
     *******************************************************************************/
    boolean grantPermission(String packageName, String permission) {
        // Looks up grantRuntimePermission by reflection and calls it for the current user. Any
        // exception, such as the method being absent or not accessible, makes the result false.
        try {
            PackageManager pm = this.getPackageManager();
            // getDeclaredMethod searches only the runtime class of pm and not its superclasses,
            // and no setAccessible call is made.
            Method grantPermissionMethod = pm.getClass().getDeclaredMethod(
                    "grantRuntimePermission",
                    String.class,
                    String.class,
                    UserHandle.class
            );

            grantPermissionMethod.invoke(
                    this.getPackageManager(),
                    packageName,
                    permission,
                    android.os.Process.myUserHandle());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The five results are ignored, so a failed grant shows up only later, when the permission
        // is used.
        grantPermission("com.galronor.treadmill", "android.permission.BLUETOOTH");
        grantPermission("com.galronor.treadmill", "android.permission.BLUETOOTH_ADMIN");
        grantPermission("com.galronor.treadmill", "android.permission.READ_EXTERNAL_STORAGE");
        grantPermission("com.galronor.treadmill", "android.permission.WRITE_EXTERNAL_STORAGE");
        grantPermission("com.galronor.treadmill", "android.permission.RECORD_AUDIO");
        //先判断当前系统语言

        Locale locale = getResources().getConfiguration().locale;
        // Only language codes ending in zh, en, fr or es continue. Any other, for example "de",
        // switches the system to English and returns before setContentView; changeSystemLanguage60
        // then finishes the activity.
        if (locale.getLanguage().endsWith("zh") || locale.getLanguage().endsWith("en") || locale.getLanguage().endsWith("fr") || locale.getLanguage().endsWith("es")) {
            //不做处理
        } else {
            //设置系统语言为英语
            changeSystemLanguage60(Locale.ENGLISH);
            return;
        }
        // A background thread clears the notification ban for each package in
        // CTConstant.mediaENPkgName, so the UI setup below does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String pkName : CTConstant.mediaENPkgName) {
                    NotificationBackend.setNotificationsBanned(mContext,
                            pkName, false);
                }
            }
        }).start();

        SelfAudioManager.getInstance(mContext).init(this);

        setContentView(R.layout.activity_idle);

        AndroidBug5497Workaround.assistActivity(findViewById(android.R.id.content));

        // These getInstance calls create the singletons early; their return values are not used
        // here.
        UserInfoManager.getInstance();
        RunParamTableManager.getInstance(mContext);
        FloatWindowManager.getInstance(mContext);

        // init() must precede setListener() and any handler message, since both dereference the
        // view fields it assigns.
        init();
        setListener();
        Support.hideBottomUIMenu(this);

        // Both dialogs must exist before the first MSG_PRO_UPDATE or MSG_PRO_ERROR_CMD is handled.
        idleUpdatedDialog = new IDLEUpdatedDialog(mContext, false);
        idleLubeDialog = new IdleLubeDialog(mContext, false);
        // 系统初始点亮屏幕
        SystemBrightManager.writePB3IO(1);

        // The LitePal query only measures and logs elapsed time; the loaded list is not used.
        final long start = System.currentTimeMillis();
        LitePal.findAllAsync(UserInfoDB.class).listen(new FindMultiCallback() {
            @Override
            public <T> void onFinish(List<T> t) {
                long end = System.currentTimeMillis();
                Logger.d("time1 == " + (end - start));
            }
        });
        WifiBTStateManager.openWifi(this);
        OkHttpUtilOfError.getInstance().initIpPort(mContext);

        // The dialog is built before the listener is set and the thread is started, so startDiag's
        // message always finds it.
        mDiagosePopupDialog = new DiagosePopupDialog(this, false);
        RemoteDiagnoseManager.getInstance().setRemoteLister(this);
        RemoteDiagnoseManager.getInstance().setContext(this);
        RemoteDiagnoseManager.getInstance().startThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        // E1200 with the stride-back option: stride is set to 21 and incline count to 3 on every
        // resume.
        if (StorageParam.getDeviceType(mContext) == CTConstant.Device.E1200.ordinal()) {
            if (StorageParam.getStrideBack21(mContext)) {
                MachineManager.getInstance().curStride = 21;
                SerialUtils.getInstance().setInclineCount(3);
            }
        }

        if (StorageParam.getDeviceType(mContext) == CTConstant.Device.E1200.ordinal()) {
            // The LED index is curStride - 18, so stride 19 lights 1 and stride 21 lights 3.
            SerialUtils.getInstance().setStrideLedOn((MachineManager.getInstance().curStride - 19 + 1));
        }

        // The guest layout is rebuilt first; the login check below then overrides it.
        FloatWindowManager.getInstance(mContext).killFloatWindow();
        isHomeActivity = true;
        btn_factory.setEnabled(true);

        btn_user.setVisibility(View.VISIBLE);
        btn_user.setEnabled(true);
        btn_home.setVisibility(View.GONE);
        btn_back.setVisibility(View.GONE);

        btn_setting.setVisibility(View.VISIBLE);
        btn_welcome.setVisibility(View.VISIBLE);
        btn_welcome.setEnabled(true);
        btn_logo.setVisibility(View.VISIBLE);
        btn_factory.setVisibility(View.VISIBLE);

        btn_wahoo.setVisibility(View.VISIBLE);
        txt_wahoo.setVisibility(View.VISIBLE);
        if (rl_ad.getVisibility() == View.VISIBLE) rl_ad.setVisibility(View.GONE);

        Log.d(TAG, "maxSpeed[" + StorageParam.getMaxSpeed(this) + "]; maxSpeedEnglish[" + StorageParam.getMaxSpeedEnglish(this) + "]; minSpeed[" + StorageParam.getMinSpeed(this) + "]; minSpeedEnglish[" + StorageParam.getMinSpeedEnglish(this) + "]");
        // btn_welcome needs sales mode and btn_user needs the user-setting option; both are
        // enabled above and then disabled here if the option is off.
        if (!StorageParam.getIsSetSales(mContext)) btn_welcome.setEnabled(false);
        if (!StorageParam.getIsOpenUserSetting(mContext)) btn_user.setEnabled(false);
        checkWaHoo();
        // Logged-in layout: only btn_home, btn_back and the mode buttons remain.
        if (UserInfoManager.getInstance().isLogin()) {
            btn_setting.setVisibility(View.GONE);
            btn_logo.setVisibility(View.GONE);
            btn_user.setVisibility(View.GONE);
            btn_factory.setVisibility(View.GONE);
            btn_home.setVisibility(View.VISIBLE);
            btn_back.setVisibility(View.VISIBLE);
            btn_welcome.setVisibility(View.GONE);
            btn_wahoo.setVisibility(View.GONE);
            txt_wahoo.setVisibility(View.GONE);
        }

        DownloadApkManager.getInstance().startThread(mContext);

        // Registration repeats on each resume; onDestroy unregisters.
        SafeKeyTimer.getInstance().registerSafeCb(this);

        // A stored run mode of -1 is replaced by 0.
        if (StorageParam.getRunMode(mContext) == -1)
            StorageParam.setRunMode(mContext, 0);

        Support.setLogoIcon(mContext, btn_logo);

        MachineManager.getInstance().fanStatus = SerialCommand.FANSTATUS.TURN_OFF.ordinal();
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_QUICK_START.ordinal();

        // onPause stops the timer, so sleep only counts while this screen is in front.
        startTimerToSleep();

        clickFlag = false;

        WaHooUtils.getInstance().regWaHooCallBack(this);

        // While a non-level error is active, no calibration, welcome or diagnosis screen is
        // launched from here.
        if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) {
            Log.d(TAG, "unable enter otherPage by error");

        } else {
            Log.d(TAG, "reBoot SimpleCalibrationActivity    01 isIncPanel " + MachineManager.getInstance().isIncPanel + " getDeviceType "
                    + StorageParam.getDeviceType(mContext) + " getIsRebootCalibration " + StorageParam.getIsRebootCalibration(mContext) + " "+SerialUtils.getInstance().isGetMachInfo);
            // Needs machine info from the serial side. Calibration starts when the panel flag does
            // not match the device type (isIncPanel on a non-E1200, or no isIncPanel on an E1200),
            // or on the first resume when reboot calibration is selected; the return skips the
            // welcome launch.
            if(!RemoteDiagnoseManager.getInstance().isStartDiag&&SerialUtils.getInstance().isGetMachInfo) {
                Log.d(TAG, "reBoot SimpleCalibrationActivity    0 isIncPanel " + MachineManager.getInstance().isIncPanel + " getDeviceType "
                        + StorageParam.getDeviceType(mContext) + " getIsRebootCalibration " + StorageParam.getIsRebootCalibration(mContext));
                if ((MachineManager.getInstance().isIncPanel && StorageParam.getDeviceType(mContext) != CTConstant.Device.E1200.ordinal())
                        || (StorageParam.getDeviceType(mContext) == CTConstant.Device.E1200.ordinal() &&
                        !MachineManager.getInstance().isIncPanel) || (isRebootOpen && StorageParam.getIsRebootCalibration(mContext) == CTConstant.RebootCalibration.REBOOT_CALIBRATION_SELECT.ordinal())) {
                    isEnterSimpleCalc = true;
                    Log.d(TAG, "reBoot SimpleCalibrationActivity    1");
                    Intent intent = new Intent(mContext, SimpleCalibrationActivity.class);
                    IntentUtils.leftAnimStartActivityForResult(IDLEActivity.this, intent, false);
                    return;
                }
            }
            if(!RemoteDiagnoseManager.getInstance().isStartDiag) {
                // The first resume with sales mode set opens the welcome screen, and clearing
                // isRebootOpen keeps it from repeating.
                if (isRebootOpen && StorageParam.getIsSetSales(mContext)) {
                    isRebootOpen = false;
                    Log.d(TAG, "=======MSG_SHOW_AD===5=======");
                    Intent intent = new Intent(mContext, WelcomeSalesActivity.class);
                    IntentUtils.leftAnimStartActivityForResult(IDLEActivity.this, intent, false);
                    return;
                }
            }
            // A value other than -1 means a repair calibration has run, so the dialog finishes
            // that flow.
            if(RemoteDiagnoseManager.getInstance().repairCaliSuc!=-1){
                Log.d(TAG, "=======repairCaliSuc===5=======");
                mDiagosePopupDialog.endRepairCali();
            }else{
                Log.d(TAG, "=======repairCaliSuc===6=======");
            }
            // During diagnosis the dialog re-registers and the main layout stays hidden; otherwise
            // the layout is shown.
            if(RemoteDiagnoseManager.getInstance().isStartDiag){
                mDiagosePopupDialog.registerCb();
            }else{
                findViewById(R.id.main).setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // After the first pause, the first-resume-only branches in onResume no longer apply.
        isRebootOpen = false;
        isHomeActivity = false;
        DownloadApkManager.getInstance().setMainFlag(false);
        stopTimerToSleep();
    }

    @Override
    protected void onStop() {
        super.onStop();
        btn_wahoo.clearAnimation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the diagnosis socket and stops SafeKeyTimer from calling this destroyed activity.
        RemoteDiagnoseManager.getInstance().closeSocketConnect();
        if (SafeKeyTimer.getInstance() != null)
            SafeKeyTimer.getInstance().unregisterSafeCb(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results with request code 3 are handled; all others are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 3:
                    // Registers this activity again as the callback target, then resumes
                    // advertising if returning from a workout with auto mode on.
                    WaHooUtils.getInstance().regWaHooCallBack(this);
                    if (WaHooUtils.getInstance().isPingSucceed && WaHooUtils.getInstance().isFromWorkout && WaHooUtils.getInstance().isAutoBleAdvertising) {
                        if (!WaHooUtils.getInstance().isBLEConnected) {
                            btn_wahoo.setImageResource(R.drawable.btn_fitness_app_1);
                        }
                        reStartWaHoo();
                    }
                    // These extras carry defaults: not finished, error 0, no summary, sales value
                    // 6000 and not from welcome.
                    boolean isFinish = data.getBooleanExtra("is_finish", false);
                    int errorCode = data.getIntExtra("error_code", 0);
                    boolean isSummary = data.getBooleanExtra("is_summary", false);
                    int isSales = data.getIntExtra("is_sales", 6000);
                    boolean isFromWelcome = data.getBooleanExtra("from_welcome_sales", false);
                    // An unfinished run restarts the safe-key timer and replays its error code
                    // through MSG_PRO_ERROR_CMD; the default 0 takes the clear path.
                    if (!isFinish) {
                        startTimerOfSafe();
                        sendMsgPro(MSG_PRO_ERROR_CMD, errorCode);
                    }
                    // A summary request opens UserActivity; otherwise a welcome return hides
                    // rl_ad, and a sales value of 6001 puts the screen to sleep.
                    if (isSummary) {
                        Intent intent = new Intent(IDLEActivity.this, UserActivity.class);
                        IntentUtils.leftAnimStartActivityForResult(IDLEActivity.this, intent, false);
                    } else {
                        if (isFromWelcome && rl_ad.getVisibility() == View.VISIBLE) {
                            rl_ad.setVisibility(View.GONE);
                        }
                        if (isSales == 6001) {
                            sendMsgPro(MSG_SLEEP, 0);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void resetInfo(int res) {
        // -3 restores the main layout hidden while diagnosis was shown.
        if(res==-3){
            findViewById(R.id.main).setVisibility(View.VISIBLE);
        }

        // The calibration drawable starts a repair calibration through the handler.
        if (res == R.drawable.img_pop_calibration) {
            mMsgHandler.sendEmptyMessage(MSG_PROC_REPAIR_CALI);
        }
        // 保养重置按钮响应
        if (res != -1) {
            // 重置保养距离
            StorageParam.setMaxLubeDis(mContext, StorageParam.getMaxLubeDis(mContext));
            // Any res other than -1, including -3 and the calibration drawable, resets the
            // lubrication counters; the maximum is saved back unchanged. -1 instead re-enables the
            // buttons.
            StorageParam.setRunLubeDis(mContext, 0);
            StorageParam.setIsFirstLube(mContext, false);
        } else {
            enableOnclickEvent();
            if (SafeKeyTimer.getInstance().getIsSafe())
                btn_quick_start.setEnabled(true);
        }
    }

    @Override
    public void startTipIsUpdateApp() {
        // The update prompt is skipped if already shown, and while a non-level error is active.
        if (idleUpdatedDialog.isShowPopUpDialog()) return;
        if (!ErrorProcManager.getInstance().isHasERR || ErrorProcManager.getInstance().isLevelError())
            sendMsgPro(MSG_PRO_UPDATE, -1);
    }

    @Override
    public void onCmdEvent(Message msg) {
        // During diagnosis, every command except 239 goes to the dialog.
        if (RemoteDiagnoseManager.getInstance().isStartDiag&&msg.arg1!=239) {
            mDiagosePopupDialog.onCmdEvent(msg.arg1);
            return;
        }
        // Command 221 outside diagnosis repeats onResume's panel or device mismatch test, without
        // the first-resume limit, unless calibration was already launched.
        if (msg.arg1 == 221&&!RemoteDiagnoseManager.getInstance().isStartDiag) {
            if(!isEnterSimpleCalc){
                Log.d(TAG, "reBoot SimpleCalibrationActivity    2 isIncPanel " + MachineManager.getInstance().isIncPanel + " getDeviceType "
                        + StorageParam.getDeviceType(mContext) + " getIsRebootCalibration " + StorageParam.getIsRebootCalibration(mContext));
                if ((MachineManager.getInstance().isIncPanel && StorageParam.getDeviceType(mContext) != CTConstant.Device.E1200.ordinal())
                        ||(StorageParam.getDeviceType(mContext) == CTConstant.Device.E1200.ordinal() && !MachineManager.getInstance().isIncPanel)
                        || StorageParam.getIsRebootCalibration(mContext)==CTConstant.RebootCalibration.REBOOT_CALIBRATION_SELECT.ordinal()) {
                    isEnterSimpleCalc = true;
                    Log.d(TAG, "reBoot SimpleCalibrationActivity    1");
                    Intent intent = new Intent(mContext,SimpleCalibrationActivity.class);
                    IntentUtils.leftAnimStartActivityForResult(IDLEActivity.this,intent, false);
                    return;
                }
            }

        }


        // Wakes the screen when it is dark and arg1 is neither 204 nor 0, or on 204 while curRpm
        // is non-zero. Example: 204 with curRpm 0 does nothing here. With sales mode set, the
        // welcome screen opens instead of only lighting the screen.
        if ((SystemBrightManager.readPB3IO() == 0 && msg.arg1 != 204 && msg.arg1 != 0)
                || (msg.arg1 == 204 && MachineManager.getInstance().curRpm != 0)) {
            if (StorageParam.getIsSetSales(mContext)) {
                Log.d(TAG, "=======MSG_SHOW_AD===2=======");
                sendMsgPro(MSG_SHOW_AD, 0);
            } else {
                sendMsgPro(MSG_BRIGHT, 0);
                startTimerToSleep();
            }
            return;
        }
        if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError())
            return;
    }

    @Override
    public void errorEventPro(int errorValue) {
        // Errors are ignored during diagnosis.
        if (RemoteDiagnoseManager.getInstance().isStartDiag) return;
        // Any value other than -2 resets the safe-key run. Example: -2, -2, 0 leaves
        // safeKeyLeaveTimes at 1, 2, 0.
        if (errorValue != -2) {
            safeKeyLeaveTimes = 0;
            showSafeError = true;
        }

        if (errorValue == 0) {
            sendMsgPro(MSG_PRO_ERROR_CMD, errorValue);
            if (isError) {
                startTimerToSleep();
                isError = false;
            }
        } else {
            if (errorValue == -2) safeKeyLeaveTimes++;
            sendMsgPro(MSG_PRO_ERROR_CMD, errorValue);
        }
    }

    @Override
    public synchronized void callback() {
        Log.d(TAG, "=======MSG_SHOW_AD===0=======");
        if (RemoteDiagnoseManager.getInstance().isStartDiag) {
            startTimerToSleep();
            return;
        }
        if (isHomeActivity && (MachineManager.getInstance().curRpm == 0) && !idleUpdatedDialog.isUpDating()) {
            if (SystemBrightManager.readPB3IO() == 1) {
                if (StorageParam.getIsOpenDisplayMode(mContext)) {
                    Log.d(TAG, "=======MSG_SHOW_AD===1=======");
                    sendMsgPro(MSG_SHOW_AD, 0);
                } else {
                    Log.d(TAG, "=======MSG_SHOW_AD===2=======");
                    sendMsgPro(MSG_SLEEP, 0);
                }
            }
            startTimerToSleep();
        } else {
            startTimerToSleep();
        }
    }

    @Override
    public void paramRefreshProc() {

    }

    @Override
    public void setSafeState() {
        // runOnUiThread puts the enable on the UI thread whatever thread SafeKeyTimer calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_quick_start.setEnabled(true);
            }

        });

    }

    @Override
    public void bleCtrlCallBack(int what, int arg1) {
        // arg1 becomes obj[0], which the WaHooCommand cases in mMsgHandler read.
        sendMsgPro(what, arg1);
    }



    @Override
    public synchronized void onClick(View view) {
        Log.d(TAG, "---1---SystemBrightManager.readPB3IO()---------" + SystemBrightManager.readPB3IO());
        if (SystemBrightManager.readPB3IO() == 0) {
            Support.buzzerRingOnce();
            sendMsgPro(MSG_BRIGHT, 0);
            startTimerToSleep();
            return;
        }
        if (clickFlag) return;

        // Quick start is excluded here because its own case buzzes twice.
        if (view.getId() != R.id.btn_quick_start) {
            Support.buzzerRingOnce();
        }

        Intent intent = null;
        switch (view.getId()) {
            case R.id.btn_user:
            case R.id.btn_back:
                intent = new Intent(mContext, UserActivity.class);
                clickFlag = true;
                break;
            case R.id.btn_home:
                // Calls onResume directly to rebuild the guest layout; onResume clears clickFlag
                // again, so the true set here does not last.
                UserInfoManager.getInstance().signOut();
                clickFlag = true;
                onResume();
                break;
            case R.id.btn_welcome:
                Log.d(TAG, "=======MSG_SHOW_AD===6=======");
                intent = new Intent(mContext, WelcomeSalesActivity.class);
                clickFlag = true;
                break;
            case R.id.btn_wahoo:
                if (WaHooUtils.getInstance().isPingSucceed) {
                    // Leaves auto mode off on the stop branch; on the start branch reStartWaHoo
                    // turns it back on.
                    WaHooUtils.getInstance().isAutoBleAdvertising = false;
                    if (!WaHooUtils.getInstance().isBLEConnected && !isWahooAniming) {
                        reStartWaHoo();
                        // The button stays disabled until a broadcast or connect-state report
                        // re-enables it.
                        btn_wahoo.setEnabled(false);
                    } else {
                        //连接就是断开
                        stopWahooAnim();
                        WaHooUtils.getInstance().isReboot = true;
                        btn_wahoo.setImageResource(R.drawable.btn_fitness_app_1);
                    }
                }
                break;

            case R.id.btn_classics:
                intent = new Intent(mContext, ClassicsSelectActivity.class);
                clickFlag = true;
                break;

            case R.id.btn_intervals:
                intent = new Intent(mContext, IntervalsSelectActivity.class);
                clickFlag = true;
                break;

            case R.id.btn_home_custom:
                intent = new Intent(mContext, CustomActivity.class);
                clickFlag = true;
                break;

            case R.id.btn_hrcs:
                intent = new Intent(mContext, HrcsSelectActivity.class);
                clickFlag = true;
                break;
            case R.id.btn_home_incline_down:
                // No activity is launched; the button stays disabled until MSG_PRO_RESET_INCLINE
                // hides the prompt.
                isGetInclineDownEvent = true;
                MachineManager.getInstance().curLevel = 0;
                btn_home_incline_down.setEnabled(false);
                break;
            case R.id.btn_fitness:
                intent = new Intent(mContext, FitnessTestsActivity.class);
                clickFlag = true;
                break;
            case R.id.btn_virtual_scenes:
                intent = new Intent(mContext, VirtualScenesSelectActivity.class);
                clickFlag = true;
                break;
            case R.id.btn_setting:
                intent = new Intent(mContext, SystemSettingActivity.class);
                clickFlag = true;
                break;
            case R.id.btn_quick_start: {
                Support.buzzerRingOnce();
                Support.buzzerRingOnce();
                Log.d(TAG,"=====btn_quick_start=======");
                StorageParam.setRunMode(mContext, CTConstant.RunMode.IDLE_QUICK_START.ordinal());
                RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_QUICK_START.ordinal();

                RunningDataManager.getInstance().age = UserInfoManager.getInstance().getmRunAge();
                RunningDataManager.getInstance().weight = UserInfoManager.getInstance().getmRunWeight();
                RunningDataManager.getInstance().height = UserInfoManager.getInstance().getmRunHeight();
                RunningDataManager.getInstance().levelArray = new float[30];
                // Copies the first 30 levels of the quick-start row into a new array, so that row
                // must hold at least 30 entries or arraycopy throws.
                System.arraycopy(RunParamTableManager.getInstance(this).runModeLevel[RunningDataManager.getInstance().mRunMode], 0, RunningDataManager.getInstance().levelArray, 0, 30);
                intent = new Intent(mContext, QuickStartRunningActivity.class);
                clickFlag = true;
                break;
            }
            default:
                break;
        }

        // The only launch point for the switch; btn_wahoo, btn_home and incline down leave intent
        // null.
        if (intent != null) {
            IntentUtils.leftAnimStartActivityForResult(IDLEActivity.this, intent, false);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch on a dark screen only wakes it. Otherwise ACTION_DOWN stops the sleep timer and
        // ACTION_UP restarts it, so the 10-minute count starts from the last release.
        if (SystemBrightManager.readPB3IO() == 0) {
            sendMsgPro(MSG_BRIGHT, 0);
            startTimerToSleep();
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            stopTimerToSleep();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            startTimerToSleep();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Must run after setContentView; the error overlay starts hidden.
     */
    private void init() {
        btn_logo = (ImageView) findViewById(R.id.btn_logo);
        error_status_layout = (RelativeLayout) findViewById(R.id.error_status_layout);
        error_text = (TextView) findViewById(R.id.txt_idle_error_text);
        txt_idle_error_text_reason = (TextView) findViewById(R.id.txt_idle_error_text_reason);
        error_status_icon = (ImageView) findViewById(R.id.img_idle_error_icon);
        error_status_layout.setVisibility(View.GONE);
        btn_classics = (ImageView) findViewById(R.id.btn_classics);
        btn_intervals = (ImageView) findViewById(R.id.btn_intervals);
        btn_home_custom = (ImageView) findViewById(R.id.btn_home_custom);
        btn_fitness = (ImageView) findViewById(R.id.btn_fitness);
        btn_hrcs = (ImageView) findViewById(R.id.btn_hrcs);
        btn_virtual_scenes = (ImageView) findViewById(R.id.btn_virtual_scenes);
        btn_user = (ImageView) findViewById(R.id.btn_user);
        btn_quick_start = (ImageView) findViewById(R.id.btn_quick_start);
        btn_setting = (ImageView) findViewById(R.id.btn_setting);
        btn_home = (ImageView) findViewById(R.id.btn_home);
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_wahoo = (ImageView) findViewById(R.id.btn_wahoo);
        txt_wahoo = (TextView) findViewById(R.id.txt_wahoo);
        btn_welcome = (ImageView) findViewById(R.id.btn_welcome);
        btn_your = (LongPressView) findViewById(R.id.btn_your);
        btn_factory = (LongPressView) findViewById(R.id.btn_ergo);
        rl_ad = (RelativeLayout) findViewById(R.id.rl_ad);
        rl_incline_down = (RelativeLayout) findViewById(R.id.rl_incline_down);
        btn_home_incline_down = (ImageView) findViewById(R.id.btn_home_incline_down);
        textview_cmd = (TextView) findViewById(R.id.textview_cmd);
        btn_install_app = (MultiClickAndLongPressView) findViewById(R.id.btn_install_app);
    }

    private void setListener() {
        btn_classics.setOnClickListener(this);
        btn_intervals.setOnClickListener(this);
        btn_home_custom.setOnClickListener(this);
        btn_fitness.setOnClickListener(this);
        btn_hrcs.setOnClickListener(this);
        btn_virtual_scenes.setOnClickListener(this);
        btn_user.setOnClickListener(this);
        btn_quick_start.setOnClickListener(this);
        btn_setting.setOnClickListener(this);
        btn_home.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        btn_wahoo.setOnClickListener(this);
        btn_welcome.setOnClickListener(this);
        btn_home_incline_down.setOnClickListener(this);

        // Returning false leaves the long click unconsumed.
        btn_your.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                IntentUtils.leftAnimStartActivityForResult(IDLEActivity.this,
                        new Intent(mContext, UnmannedActivity.class), false);
                return false;
            }
        });

        btn_factory.setDaleyTime(3000);
        btn_factory.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                IntentUtils.leftAnimStartActivityForResult(IDLEActivity.this,
                        new Intent(mContext, FactoryActivity.class), false);
                return false;
            }
        });

        // rl_ad's id has no case in onClick; a tap on it while dark wakes the screen, and while
        // lit it only buzzes.
        rl_ad.setOnClickListener(this);

        btn_install_app.setOnMultiClickListener(new MultiClickAndLongPressView.OnMultiClickListener() {
            @Override
            public void onMultiClick() {
                enterFac2();
            }
        });
    }

    /**
     * The value array is cloned into obj, so handlers read a private copy. Every caller here
     * passes at least one value, and MSG_PRO_RESET_INCLINE needs two.
     */
    public void sendMsgPro(int msg, int... values) {
        if (mMsgHandler != null) {
            Message message = Message.obtain();
            message.what = msg;
            message.obj = values.clone();
            mMsgHandler.sendMessage(message);
        }
    }

    private void startTimerToSleep() {
        Log.d(TAG, "=======startTimerToSleep===1=======");
        // Closing first keeps only one pending sleep timer and resets the countdown.
        mSleepTimer.closeTimer();
        mSleepTimer.startTimer(SLEEP_TIME_VALUE, this);
    }

    private void stopTimerToSleep() {
        mSleepTimer.closeTimer();
    }

    private void startTimerOfSafe() {
        // The timer starts only while the key is currently safe, with a delay chosen by speed.
        SafeKeyTimer.getInstance().registerSafeCb(this);
        if (SafeKeyTimer.getInstance().getIsSafe())
            SafeKeyTimer.getInstance().startTimer(getSafeKeyDelayTime(), this);
    }

    /**
     * Converts speed to an integer scale (E1200 rounds actualSpeed directly, others round curSpeed
     * * 10) and maps it to a delay. Example: curSpeed 3.5 gives 35 and then 4000 ms. Zero,
     * negative or above 210 returns 0.
     */
    public int getSafeKeyDelayTime() {

        int speed;
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            speed = Math.round(MachineManager.getInstance().actualSpeed);
        }else{
            speed = Math.round(MachineManager.getInstance().curSpeed*10);
        }
        Log.d(TAG, "getSafeKeyDelayTime speed = " + speed);
        if (speed > 0 && speed < 8) {
            return 1000 * 1;
        }

        if (speed >= 8 && 20 >= speed) {
            return 1000 * 2;
        }

        if (speed >= 21 && 40 >= speed) {
            return 1000 * 4;
        }

        if (speed >= 41 && 60 >= speed) {
            return 1000 * 6;
        }

        if (speed >= 61 && 80 >= speed) {
            return 1000 * 7;
        }

        if (speed >= 81 && 100 >= speed) {
            return 1000 * 8;
        }

        if (speed >= 101 && 120 >= speed) {
            return 1000 * 10;
        }

        if (speed >= 121 && 140 >= speed) {
            return 1000 * 12;
        }

        if (speed >= 141 && 160 >= speed) {
            return 1000 * 13;
        }

        if (speed >= 161 && 180 >= speed) {
            return 1000 * 14;
        }

        if (speed >= 181 && 210 >= speed) {
            return 1000 * 16;
        }

        return 0;
    }

    private void startTimerToLube() {
    }

    private void stopTimerToLube() {
    }

    private void checkWaHoo() {
        // Starts from disabled, so without ping success the button stays off.
        btn_wahoo.clearAnimation();
        btn_wahoo.setEnabled(false);
        txt_wahoo.setEnabled(false);
        if (WaHooUtils.getInstance().isPingSucceed) {
            btn_wahoo.setEnabled(true);
            txt_wahoo.setEnabled(true);
            // Returning from a workout is left to onActivityResult; otherwise the icon follows
            // connected, broadcasting or auto-advertise state in that order.
            if (!WaHooUtils.getInstance().isFromWorkout) {
                if (WaHooUtils.getInstance().isBLEConnected) {
                    btn_wahoo.setImageResource(R.drawable.btn_fitness_app_2);
                } else if (WaHooUtils.getInstance().isBroadcasting) {
                    startWahooAnim();
                } else if (WaHooUtils.getInstance().isAutoBleAdvertising) {
                    reStartWaHoo();
                }
            }
        }
    }

    /**
     * Sets the WaHooUtils flags for auto advertising and HR scan, with bleCMD 1, then starts the
     * animation.
     */
    private void reStartWaHoo() {
        WaHooUtils.getInstance().isFromWorkout = false;
        WaHooUtils.getInstance().isAutoBleAdvertising = true;
        WaHooUtils.getInstance().bleCMD = 1;
        WaHooUtils.getInstance().isOpenHRScan = true;
        startWahooAnim();
    }

    private void startWahooAnim() {
        // The flag is set before the animation starts; onClick and the sleep and broadcast
        // handlers use it to choose between start and stop.
        isWahooAniming = true;
        if (animation == null) {
            animation = (AnimationDrawable) btn_wahoo.getBackground();
        }
        animation.start();
    }

    /**
     * Only startWahooAnim sets this true, and it also assigns animation, so animation is non-null
     * whenever the flag is true.
     */
    private boolean isWahooAniming;

    private void stopWahooAnim() {
        if (animation != null) {
            isWahooAniming = false;
            // Returns to frame 0 so the stopped button shows its first image.
            animation.selectDrawable(0);
            animation.stop();
        }
    }

    /**
     * Quick start is left out; callers enable it separately when the safe key is present. btn_user
     * is disabled again if user setting is off.
     */
    public void enableOnclickEvent() {
        btn_classics.setEnabled(true);
        btn_intervals.setEnabled(true);
        btn_home_custom.setEnabled(true);
        btn_fitness.setEnabled(true);
        btn_hrcs.setEnabled(true);
        btn_virtual_scenes.setEnabled(true);
        btn_user.setEnabled(true);
        btn_setting.setEnabled(true);
        btn_factory.setEnabled(true);
        btn_user.setEnabled(true);
        if (!StorageParam.getIsOpenUserSetting(mContext))
            btn_user.setEnabled(false);
    }

    /**
     * Unlike enableOnclickEvent, this also disables quick start.
     */
    public void disableOnclickEvent() {
        btn_classics.setEnabled(false);
        btn_intervals.setEnabled(false);
        btn_home_custom.setEnabled(false);
        btn_fitness.setEnabled(false);
        btn_hrcs.setEnabled(false);
        btn_virtual_scenes.setEnabled(false);
        btn_user.setEnabled(false);
        btn_quick_start.setEnabled(false);
        btn_setting.setEnabled(false);
        btn_factory.setEnabled(false);
    }

    private void enterErrorPageOther(int errValue, boolean lastSafeKeyErr) {
        Log.d(TAG,"enterErrorPageOther "+errValue);
        btn_install_app.setVisibility(View.VISIBLE);
        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
        // The overlay is rebuilt only when hidden, or when the previous error was the safe key, so
        // repeats of the same error do not rewrite it.
        if (lastSafeKeyErr || error_status_layout.getVisibility() == View.GONE) {
            // 弹出错误界面, 按键需要禁用
            disableOnclickEvent();
            String errCode = "E" + errValue;
            String[] errorName;
            String[] errorDescription;
            String[] errorReason;
            if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
                errorName = mContext.getResources().getStringArray(R.array.errorName_ac);
                errorDescription = mContext.getResources().getStringArray(R.array.errorDescription_ac);
                errorReason = mContext.getResources().getStringArray(R.array.errorReason_ac);

            } else {
                errorName = mContext.getResources().getStringArray(R.array.errorName_dc);
                errorDescription = mContext.getResources().getStringArray(R.array.errorDescription_dc);
                errorReason = mContext.getResources().getStringArray(R.array.errorReason_dc);
            }

            int tg = 0;
            // Looks up "E<code>" in the AC or DC name array, for example 12 gives "E12". If it is
            // not found, index 0 is used, and the description and reason arrays are read at the
            // same index.
            for (int i = 0; i < errorName.length; i++) {
                if (errorName[i].equals(errCode)) {
                    tg = i;
                    break;
                }
            }

            if (error_status_layout.getVisibility() == View.GONE) {
                error_status_layout.setVisibility(View.VISIBLE);
                error_status_icon.setVisibility(View.VISIBLE);
            }
            error_text.setText(errCode + ":" + errorDescription[tg]);
            txt_idle_error_text_reason.setText(errorReason[tg]);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed, so it never leaves this screen.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public boolean isValid() {
        // True only for old 1 and new 0; every path resets both to -1. Example: an error then a
        // clear gives true, and a second clear gives old -1 and new 0, which is false.
        if (old_error != new_error) {
            if (old_error == 1 && new_error == 0) {
                old_error = -1;
                new_error = -1;
                return true;
            } else {
                old_error = -1;
                new_error = -1;
                return false;
            }
        }
        old_error = -1;
        new_error = -1;
        return false;
    }

    private void changeSystemLanguage60(Locale locale) {
        if (locale != null) {
            try {
                // Uses reflection on the hidden ActivityManagerNative and IActivityManager to read
                // the global configuration, set the locale with userSetLocale, apply it, and
                // notify BackupManager for the settings provider. Exceptions are only logged.
                Class classActivityManagerNative = Class.forName("android.app.ActivityManagerNative");
                Method getDefault = classActivityManagerNative.getDeclaredMethod("getDefault");
                Object objIActivityManager = getDefault.invoke(classActivityManagerNative);

                Class classIActivityManager = Class.forName("android.app.IActivityManager");
                Method getConfiguration = classIActivityManager.getDeclaredMethod("getConfiguration");
                Configuration config = (Configuration) getConfiguration.invoke(objIActivityManager);

                config.setLocale(locale);

                Class clzConfig = Class.forName("android.content.res.Configuration");
                Field userSetLocale = clzConfig.getField("userSetLocale");
                userSetLocale.set(config, true);

                Class[] clzParams = {Configuration.class};
                Method updateConfiguration = classIActivityManager.getDeclaredMethod("updateConfiguration", clzParams);
                updateConfiguration.invoke(objIActivityManager, config);

                BackupManager.dataChanged("com.android.providers.settings");
            } catch (final Exception e) {
                Log.d(TAG, "changeSystemLanguage: " + e.getLocalizedMessage());
            }
        }
        // Finishes even when the locale is null or the update failed.
        finish();
    }

    public void enterFac2() {
        try {
            // Opens the factory screen whenever err_status is not 0; exceptions are printed and
            // swallowed.
            if (ErrorProcManager.getInstance().err_status != 0) {
                Intent it = new Intent(mContext, FactoryActivity.class);
                it.putExtra("is_enter_fac2", true);
                IntentUtils.leftAnimStartActivityForResult(this, it, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void startDiag() {
        // Diagnosis open and close go through the handler, so the dialog is handled on the
        // activity's thread.
        mMsgHandler.sendEmptyMessage(MSG_PROC_SHOW_DIAG);
    }

    @Override
    public void closeDiag() {
        mMsgHandler.sendEmptyMessage(MSG_PROC_CLOSE_DIAG);
    }
}
