/*
 * Lets the user choose one of four machine models and saves that choice as the device type,
 * running an incline calibration over the serial link first when the model is E1200. On start a
 * spinner shows for three seconds, then setClickInfo restores the stored model and enables only
 * the buttons that apply. For non-E1200 models, confirming saves at once and closes after a "setup
 * completed" popup. For E1200, a background thread polls the calibration status. Command 252 from
 * onCmdEvent then saves the model and shows success, while errorEventPro shows failure and later
 * re-enables confirm. Views change only inside mHandler, and calibration progress is shared
 * through the MachineManager, SerialUtils and CalibrationParam singletons.
 */
package com.galronor.treadmill;

import android.Manifest;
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
import android.widget.RelativeLayout;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.settingActivity.factory.param.CalibrationParam;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.PermissionUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.waHoo.WaHooUtils;

import java.util.List;

public class SimpleCalibrationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Model indices, the values selectDevice and the stored device type take; setClickInfo also
     * compares selectDevice to CTConstant.Device.E1200.ordinal(), so that branch depends on it
     * matching model_e1200.
     */
    private final int model_u1000 = 0;
    private final int model_r1000 = 1;
    private final int model_e1000 = 2;
    private final int model_e1200 = 3;

    private RadioButton btn_u1000;
    private RadioButton btn_r1000;
    private RadioButton btn_e1000;
    private RadioButton btn_e1200;
    private ImageView btn_confirm;
    /**
     * One popup serves every state: the calibrating spinner, the ok/ng result and the
     * setup-completed picture, chosen by swapping the image in simple_cali_pop_circle_bg.
     */
    private RelativeLayout simple_cali_pop;
    private ImageView simple_cali_pop_circle_bg;
    private ImageView simple_cali_pop_circle;
    /**
     * Error overlay, shown only when calibration times out, just before the activity closes.
     */
    private RelativeLayout rl_error;

    // LoadingView
    private RelativeLayout simple_cali_pop_load;
    private ImageView simple_cali_pop_circle_load;

    /**
     * Message codes handled by mHandler; each must be distinct from the others, including the ones
     * declared below.
     */
    private final int CALIBRATION_ERROR = 1002;
    private final int CALIBRATION_FINISH = 1004;
    private final int CALIBRATION_POP_CLOSE = 1005;
    private final int CALIBRATION_POP_RE_CALC = 1006;

    private final int MSG_PROC_CAL_FAIL_SHOW_CLOSE = 1011;
    private final int MSG_PROC_CAL_START_FAIL = 1007;
    private final int LOADING_FINISH = 1008;
    private final int SET_POP_RES = 1009;
    /**
     * Milliseconds a result popup stays on screen before the next step runs.
     */
    private final int DELAY_TIME = 5000;
    /**
     * Index of the chosen model, 0 to 3; written to MachineManager and storage on every path that
     * saves the selection.
     */
    private int selectDevice = 0;

    /**
     * Last incline-calibration error code handled, or -1 for none; reset when a run starts or
     * times out, it filters repeated errors and blocks the success popup after a failure.
     */
    public int calcError = -1;

    /**
     * The no-argument Handler binds to the main looper of the thread creating the activity, so the
     * polling thread reaches the views only through the messages posted here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Last step of the timeout path, 3 s after the error overlay appears.
                case MSG_PROC_CAL_FAIL_SHOW_CLOSE:
                    if (rl_error.getVisibility() == View.VISIBLE) {
                        rl_error.setVisibility(View.GONE);
                    }
                    finish();
                    break;
                case CALIBRATION_ERROR:
                    // Acts only while a calibration runs, so a second error does nothing; setting
                    // STA_FITT_FAIL also makes onCmdEvent ignore a later 252, and after 5 s
                    // CALIBRATION_POP_RE_CALC hides the popup so the user can confirm again.
                    if (MachineManager.getInstance().isCalibration) {
                        MachineManager.getInstance().isCalibration = false;
                        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_FITT_FAIL.ordinal();
                        showCalcPop(false);
                        Message msg3 = Message.obtain();
                        msg3.what = CALIBRATION_POP_RE_CALC;
                        msg3.arg1 = msg.arg1;
                        mHandler.sendMessageDelayed(msg3, DELAY_TIME);
                    }
                    break;
                case CALIBRATION_FINISH:
                    // If errorEventPro recorded an incline-calibration error during the 5 s delay,
                    // the failure popup stays and no success flow starts.
                    if (ErrorProcManager.getInstance().isInclineCalError(calcError)) {
                        return;
                    }
                    Log.d(TAG, "CALIBRATION_FINISH");
                    showCalcPop(true);
                    Message msg2 = Message.obtain();
                    msg2.what = CALIBRATION_POP_CLOSE;
                    msg2.arg1 = msg.arg1;
                    mHandler.sendMessageDelayed(msg2, DELAY_TIME);
                    break;
                // Both success paths end here, closing the activity with is_finish set to true.
                case CALIBRATION_POP_CLOSE:
                    Log.d(TAG, "CALIBRATION_POP_CLOSE");
                    calibrationFinish(true);
                    break;
                case CALIBRATION_POP_RE_CALC:
                    btn_confirm.setEnabled(true);
                    closePop();
                    break;
                // The poll gave up after 300 reads; calibration state is cleared, yet the selected
                // model, device type and watt table are saved exactly as on success before the
                // error overlay shows.
                case MSG_PROC_CAL_START_FAIL:
                    stopAnim();
                    MachineManager.getInstance().isCalibration = false;
                    MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal();
                    calcError = -1;
                    simple_cali_pop_circle.setVisibility(View.GONE);
                    simple_cali_pop.setVisibility(View.GONE);
                    btn_confirm.setEnabled(true);
                    MachineManager.getInstance().deviceType = selectDevice;
                    StorageParam.setIsRebootCalibration(mContext, CTConstant.RebootCalibration.REBOOT_CALIBRATION_FINISH.ordinal());
                    StorageParam.setDeviceType(mContext, selectDevice);
                    WaHooUtils.getInstance().resetType();
                    SerialUtils.getInstance().setCounter();
                    RunParamTableManager.getInstance(mContext).setWattTable(selectDevice);
                    if (rl_error.getVisibility() == View.GONE) {
                        ((ImageView) findViewById(R.id.img_error_msg)).setImageResource(R.drawable.img_pop_calibration_ng);
                        rl_error.setVisibility(View.VISIBLE);
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_PROC_CAL_FAIL_SHOW_CLOSE, 3000);
                    break;
                // Posted by startLoadAnim 3 s after onCreate; model buttons get their listeners
                // only now.
                case LOADING_FINISH:
                    setClickInfo();
                    stopLoadAnim();
                    break;
                // Non-E1200 path: no calibration, just the completed picture, a buzzer call and
                // the normal close after 5 s.
                case SET_POP_RES:
                    show_U_R_E_Pop(true);
                    SerialUtils.getInstance().setbuzzerOn(1, 0x0A);
                    Message msg3 = Message.obtain();
                    msg3.what = CALIBRATION_POP_CLOSE;
                    msg3.arg1 = msg.arg1;
                    mHandler.sendMessageDelayed(msg3, DELAY_TIME);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "SimpleCalibrationActivity";

        setContentView(R.layout.activity_simple_calibration);
        Support.buzzerRingOnce();
        init();
        // The spinner covers the three seconds before setClickInfo runs; the permission checks
        // then chain from storage to audio.
        startLoadAnim();
        checkSDPermission(false);
    }

    @Override
    public void onCmdEvent(Message msg) {
        int arg1 = msg.arg1;
        switch (arg1) {
            // Only event 252 is handled, and it is ignored once an error has set STA_FITT_FAIL.
            // Otherwise it saves the selected model, clears isCalibration (so later
            // CALIBRATION_ERROR messages are ignored) and schedules the success popup 5 s later.
            case 252:
                if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_FITT_FAIL.ordinal())
                    return;
                MachineManager.getInstance().curStride = 19;
                SerialUtils.getInstance().setInclineCount(1);
                MachineManager.getInstance().deviceType = selectDevice;
                StorageParam.setIsRebootCalibration(mContext, CTConstant.RebootCalibration.REBOOT_CALIBRATION_FINISH.ordinal());
                StorageParam.setDeviceType(mContext, selectDevice);
                WaHooUtils.getInstance().resetType();
                SerialUtils.getInstance().setCounter();
                RunParamTableManager.getInstance(mContext).setWattTable(selectDevice);
                MachineManager.getInstance().isCalibration = false;
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal();
                Message msg2 = Message.obtain();
                msg2.what = CALIBRATION_FINISH;
                msg2.arg1 = 0;
                mHandler.sendMessageDelayed(msg2, DELAY_TIME);

                SerialUtils.getInstance().readInclineMaxCount();
                break;

            default:
                break;
        }
    }

    @Override
    public void errorEventPro(int errorValue) {
        // Level errors matter only during calibration. For example, a new incline-calibration
        // error posts CALIBRATION_ERROR, while one equal to calcError falls through. A level error
        // then stops there, and any other nonzero value ends calibration through releaseQuitProc;
        // zero is ignored.
        if (ErrorProcManager.getInstance().isLevelError(errorValue)) {
            if (!MachineManager.getInstance().isCalibration) {
                return;
            }
        }
        if (ErrorProcManager.getInstance().isInclineCalError(errorValue)) {
            if (errorValue != calcError) {
                calcError = errorValue;
                sendMsg(CALIBRATION_ERROR, errorValue);
                return;
            }
        }
        if (ErrorProcManager.getInstance().isLevelError(errorValue)) {
            return;
        }
        if (errorValue != 0) {
            MachineManager.getInstance().isCalibration = false;
            releaseQuitProc(false, errorValue);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == EXTERNAL_STORAGE) {
            // 0 is PackageManager.PERMISSION_GRANTED; storage granted (second entry checked only
            // if present) moves on to audio, otherwise the check repeats with askAgain true.
            if (grantResults[0] == 0 && (grantResults.length < 2 || grantResults[1] == 0)) {
                checkRecordPermission(false);
            } else {
                checkSDPermission(true);
            }
        } else if (requestCode == RECORD_AUDIO) {
            // A denied audio permission retries with askAgain; a granted one ends the chain.
            if (grantResults[0] != 0) {
                checkRecordPermission(true);
            }
        }
    }

    @Override
    public void onClick(View view) {
        Support.buzzerRingOnce();
        // The four model buttons behave as a hand-made radio group: each click checks its own
        // button, unchecks the other three and sets selectDevice.
        switch (view.getId()) {
            case R.id.btn_u1000:
                btn_u1000.setChecked(true);
                btn_r1000.setChecked(false);
                btn_e1000.setChecked(false);
                btn_e1200.setChecked(false);
                selectDevice = model_u1000;
                break;
            case R.id.btn_r1000:
                btn_u1000.setChecked(false);
                btn_r1000.setChecked(true);
                btn_e1000.setChecked(false);
                btn_e1200.setChecked(false);
                selectDevice = model_r1000;
                break;
            case R.id.btn_e1000:
                btn_u1000.setChecked(false);
                btn_r1000.setChecked(false);
                btn_e1000.setChecked(true);
                btn_e1200.setChecked(false);
                selectDevice = model_e1000;
                break;
            case R.id.btn_e1200:
                btn_u1000.setChecked(false);
                btn_r1000.setChecked(false);
                btn_e1000.setChecked(false);
                btn_e1200.setChecked(true);
                selectDevice = model_e1200;
                break;
            case R.id.btn_confirm:
                // E1200 confirm disables the button so a second run cannot start while this one
                // polls, then resets calcError and shows the spinner before calibration() sends
                // the start command.
                if (selectDevice == model_e1200) {
                    stopAnim();
                    btn_confirm.setEnabled(false);
                    calcError = -1;
                    startAnim();
                    calibration();
                } else {
                    // Other models skip calibration and save the choice at once, marking the
                    // reboot-calibration state as normal.
                    StorageParam.setIsRebootCalibration(mContext, CTConstant.RebootCalibration.REBOOT_CALIBRATION_NORMAL.ordinal());
                    MachineManager.getInstance().deviceType = selectDevice;
                    SerialUtils.getInstance().setCounter();
                    RunParamTableManager.getInstance(mContext).setWattTable(selectDevice);
                    mHandler.sendEmptyMessage(SET_POP_RES);
                    StorageParam.setDeviceType(mContext, selectDevice);
                    WaHooUtils.getInstance().resetType();
                }
                break;
            default:
                break;
        }
    }

    private void init() {
        btn_u1000 = (RadioButton) findViewById(R.id.btn_u1000);
        btn_r1000 = (RadioButton) findViewById(R.id.btn_r1000);
        btn_e1000 = (RadioButton) findViewById(R.id.btn_e1000);
        btn_e1200 = (RadioButton) findViewById(R.id.btn_e1200);
        btn_confirm = (ImageView) findViewById(R.id.btn_confirm);
        simple_cali_pop = (RelativeLayout) findViewById(R.id.simple_cali_pop);
        simple_cali_pop_circle_bg = (ImageView) findViewById(R.id.simple_cali_pop_circle_bg);
        simple_cali_pop_circle = (ImageView) findViewById(R.id.simple_cali_pop_circle);
        // Only confirm listens here; model buttons are wired in setClickInfo, so taps during
        // loading do nothing.
        btn_confirm.setOnClickListener(this);
        simple_cali_pop.setVisibility(View.GONE);

        // LoadingView
        simple_cali_pop_load = (RelativeLayout) findViewById(R.id.simple_cali_pop_load);
        simple_cali_pop_circle_load = (ImageView) findViewById(R.id.simple_cali_pop_circle_load);
        simple_cali_pop_load.setVisibility(View.GONE);

        rl_error = (RelativeLayout) findViewById(R.id.rl_error);
    }

    private void setClickInfo() {
        // isIncPanel forces E1200; otherwise a stored E1200 falls back to U1000, e.g. stored 3
        // with isIncPanel false becomes 0 and the U1000 button is clicked.
        selectDevice = StorageParam.getDeviceType(mContext);
        Log.d(TAG, " selectDevice " + StorageParam.getDeviceType(mContext) + MachineManager.getInstance().isIncPanel);
        if (MachineManager.getInstance().isIncPanel) {
            selectDevice = model_e1200;
        } else if (selectDevice == model_e1200) {
            selectDevice = model_u1000;
        }
        Log.d(TAG, " selectDevice " + selectDevice);
        // With E1200 only its button gets a listener and the others are disabled; otherwise E1200
        // is disabled.
        if (selectDevice == CTConstant.Device.E1200.ordinal()) {
            btn_u1000.setEnabled(false);
            btn_r1000.setEnabled(false);
            btn_e1000.setEnabled(false);

            btn_e1200.setOnClickListener(this);

            btn_u1000.setChecked(false);
            btn_r1000.setChecked(false);
            btn_e1000.setChecked(false);
            btn_e1200.setChecked(true);
            selectDevice = model_e1200;
        } else {
            btn_e1200.setEnabled(false);

            btn_u1000.setOnClickListener(this);
            btn_r1000.setOnClickListener(this);
            btn_e1000.setOnClickListener(this);

            // performClick runs onClick, which checks the button and sets selectDevice, so the
            // listeners above must be set first; it also rings the buzzer.
            if (selectDevice == model_u1000) {
                btn_u1000.performClick();
            } else if (selectDevice == model_r1000) {
                btn_r1000.performClick();
            } else if (selectDevice == model_e1000) {
                btn_e1000.performClick();
            }
        }
    }

    private void calibration() {
        // Clears the AD bounds and the finish flag the polling loop waits on, then sends the start
        // command; isCalibration true lets errorEventPro and CALIBRATION_ERROR react.
        CalibrationParam.getInstance().maxAD = 0;
        CalibrationParam.getInstance().minAD = 0;
        SerialUtils.getInstance().isCaliFinish = false;
        SerialUtils.getInstance().setInclineStatus((byte) 6);
        MachineManager.getInstance().isCalibration = true;
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Each pass requests the calibration status and count, then waits 230 ms while
                    // isCaliFinish stays false. After 300 unfinished passes, about 250 + 300 × 230
                    // = 69,250 ms plus read time, the loop exits with sendCount at 300.
                    Thread.sleep(250);
                    // polls the calibration state, gives up after 300 reads
                    int sendCount = 0;
                    while (true) {
                        SerialUtils.getInstance().readCaliInclineStatus();
                        SerialUtils.getInstance().readCaliInclineCount();
                        if (sendCount < 300) {
                            if (!SerialUtils.getInstance().isCaliFinish) {
                                sendCount++;
                                Thread.sleep(230);
                            } else {
                                sendCount = 0;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    SerialUtils.getInstance().clearReadCaliInclineParam();
                    // sendCount is nonzero only when the 300-read limit ended the loop; on finish
                    // it was reset to 0 and the maximum incline count is read instead.
                    if (sendCount != 0) {
                        sendMsg(MSG_PROC_CAL_START_FAIL, 0);
                    } else {
                        SerialUtils.getInstance().readInclineMaxCount();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts immediately; Handler.sendMessage may be called from any thread, so the polling thread
     * uses this too.
     */
    private void sendMsg(int msgId, int arg) {
        Message msg = Message.obtain();
        msg.what = msgId;
        msg.arg1 = arg;
        mHandler.sendMessage(msg);
    }

    // LoadingView
    private void startLoadAnim() {
        simple_cali_pop_load.setVisibility(View.VISIBLE);
        simple_cali_pop_circle_load.setVisibility(View.VISIBLE);
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        simple_cali_pop_circle_load.startAnimation(rotateAnimation);

        // Ends the loading phase after 3000 ms through LOADING_FINISH.
        mHandler.sendEmptyMessageDelayed(LOADING_FINISH, 3000);
    }

    private void stopLoadAnim() {
        simple_cali_pop_load.setVisibility(View.GONE);
        simple_cali_pop_circle_load.clearAnimation();
    }

    private void startAnim() {
        simple_cali_pop_circle_bg.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_pop_calibrating));
        simple_cali_pop_circle.setVisibility(View.VISIBLE);
        simple_cali_pop.setVisibility(View.VISIBLE);
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        simple_cali_pop_circle.startAnimation(rotateAnimation);
    }

    private void stopAnim() {
        // Only stops the rotation; callers set the visibility of the ring and popup themselves.
        simple_cali_pop_circle.clearAnimation();
    }

    /**
     * Replaces the spinner with the ok or ng picture for calibration results.
     */
    private void showCalcPop(boolean isSucceed) {
        Log.d(TAG, "==================111");
        stopAnim();
        simple_cali_pop_circle.setVisibility(View.GONE);
        if (isSucceed)
            simple_cali_pop_circle_bg.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_pop_calibration_ok));
        else
            simple_cali_pop_circle_bg.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_pop_calibration_ng));
        simple_cali_pop.setVisibility(View.VISIBLE);
    }

    /**
     * Same as showCalcPop but with the setup-completed picture, used for models that skip
     * calibration.
     */
    private void show_U_R_E_Pop(boolean isSucceed) {
        stopAnim();
        simple_cali_pop_circle.setVisibility(View.GONE);
        if (isSucceed)
            simple_cali_pop_circle_bg.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_pop_setup_completed));
        else
            simple_cali_pop_circle_bg.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_pop_calibration_ng));
        simple_cali_pop.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the popup and puts back the calibrating picture after a failed run.
     */
    private void closePop() {
        stopAnim();
        simple_cali_pop_circle.setVisibility(View.GONE);
        simple_cali_pop_circle_bg.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_pop_calibrating));
        simple_cali_pop.setVisibility(View.GONE);
    }

    /**
     * Returns is_finish to the caller through IntentUtils.animLeftFinishActivity along with this
     * activity.
     */
    private void calibrationFinish(boolean isFinish) {
        stopAnim();
        Intent intent = new Intent();
        intent.putExtra("is_finish", isFinish);
        IntentUtils.animLeftFinishActivity(this, intent);
    }

    /**
     * Request codes that let onRequestPermissionsResult tell the storage and audio requests apart.
     */
    private final int EXTERNAL_STORAGE = 4001;
    private final int RECORD_AUDIO = 4002;
    private final String[] permissions1 = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private final String[] permissions2 = new String[]{Manifest.permission.RECORD_AUDIO};
    private String[] lackPermission1;
    private String[] lackPermission2;

    /**
     * Collects the missing storage permissions; with none missing it goes straight to the audio
     * check. When askAgain is set, PermissionUtils.judgePermission on the first missing one
     * decides between requesting again and opening the app settings.
     */
    private void checkSDPermission(boolean askAgain) {
        List<String> result = PermissionUtils.checkMorePermissions(this, permissions1);
        if (result.size() == 0) {
            Log.d(TAG, "get complete SD permission");
            checkRecordPermission(false);
        } else {
            lackPermission1 = new String[result.size()];
            for (int i = 0; i < result.size(); i++) {
                lackPermission1[i] = result.get(i);
            }
            if (askAgain) {
                boolean results = PermissionUtils.judgePermission(this, lackPermission1[0]);
                if (results) {
                    PermissionUtils.requestMorePermissions(this, lackPermission1, EXTERNAL_STORAGE);
                } else {
                    PermissionUtils.toAppSetting(mContext);
                }
            } else {
                PermissionUtils.requestMorePermissions(this, lackPermission1, EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Same flow for audio, the last link in the chain; nothing follows it when everything is
     * granted.
     */
    private void checkRecordPermission(boolean askAgain) {
        List<String> result = PermissionUtils.checkMorePermissions(this, permissions2);
        if (result.size() == 0) {
            Log.d(TAG, "get complete RECORD_AUDIO permission");
        } else {
            lackPermission2 = new String[result.size()];
            for (int i = 0; i < result.size(); i++) {
                lackPermission2[i] = result.get(i);
            }
            if (askAgain) {
                boolean results = PermissionUtils.judgePermission(this, lackPermission2[0]);
                if (results) {
                    PermissionUtils.requestMorePermissions(this, lackPermission2, RECORD_AUDIO);
                } else {
                    PermissionUtils.toAppSetting(mContext);
                }
            } else {
                PermissionUtils.requestMorePermissions(this, lackPermission2, RECORD_AUDIO);
            }

        }
    }
}
