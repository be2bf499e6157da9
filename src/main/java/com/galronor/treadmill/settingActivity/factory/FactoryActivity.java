/*
 * Shows the factory menu and opens its four sub-screens through IntentUtils: diagnostics, model
 * selection, PWM and manager. An is_enter_fac2 flag from the starting intent makes onResume open
 * the manager screen automatically once and pass the flag on; error events are ignored while the
 * flag is set. The same ten-minute idle timer as DiagnosticActivity runs while the screen is in
 * front: onResume starts it, and a click or onPause stops it. The handler buzzes and closes this
 * screen when the timer fires with curRpm at zero, or when a child returns is_sales 6001 or 6019.
 */
package com.galronor.treadmill.settingActivity.factory;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.util.BaseTimer;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.Support;

public class FactoryActivity extends BaseActivity implements View.OnClickListener, BaseTimer.TimerCallBack {

    private final int SLEEP_TIME_VALUE = 1000 * 60 * 10;
    private BaseTimer waiteTimer = new BaseTimer();
    private final int ENTER_SLEEP = 300024; //提示进入休眠
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ENTER_SLEEP:
                    Log.d(TAG, "=========ENT1ER_SLEEP==0=========");
                    Support.buzzerRingOnce();
                    Intent intent = new Intent();
                    intent.putExtra("is_finish", true);
                    intent.putExtra("is_sales", 6019);
                    IntentUtils.animLeftFinishActivity(FactoryActivity.this, intent);//关闭该界面

                    break;
            }
        }
    };

    /**
     * Set from the starting intent; stays true until the manager click handler clears it.
     */
    private boolean isEnterFac2 = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_factory);
        init();
        // removeExtra drops the flag from this activity's intent, so later getIntent() reads don't
        // see it.
        if (getIntent() != null) {
            isEnterFac2 = getIntent().getBooleanExtra("is_enter_fac2", false);
            getIntent().removeExtra("is_enter_fac2");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimer();
        // Clicks the manager button in code. onClick clears the flag, so only the first resume
        // after creation does this.
        if (isEnterFac2) {
            findViewById(R.id.btn_factory_manager).performClick();
        }
    }

    @Override
    public void onClick(View view) {
        Support.buzzerRingOnce();
        Intent intent = null;
        // Stops the idle timer before any child opens; onResume restarts it on return.
        stopTimer();
        switch (view.getId()) {
            case R.id.btn_factory_diagnostic: {
                intent = new Intent(this, DiagnosticActivity.class);
                break;
            }

            case R.id.btn_factory_model_selection: {
                intent = new Intent(this, CalibrationActivity.class);
                break;
            }

            case R.id.btn_factory_pwm: {
                intent = new Intent(this, PwmSettingActivity.class);
                break;
            }

            case R.id.btn_factory_manager: {
                intent = new Intent(this, ManagerActivity.class);
                // Forwards the flag to the manager screen before clearing it here.
                intent.putExtra("is_enter_fac2", isEnterFac2);
                isEnterFac2 = false;
                break;
            }

            case R.id.btn_home: {
                finish();
                break;
            }

            default:
                break;
        }
        if (intent != null) {
            IntentUtils.leftAnimStartActivityForResult(this, intent, false);
        }
    }

    @Override
    public void onCmdEvent(Message msg) {
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            if (msg.arg1 == 6) {
                Support.buzzerRingLong(1000L);
                releaseQuitProc(true, 0);
            }
        } else {
            if (msg.arg1 == 98) {
                Support.buzzerRingLong(1000L);
                releaseQuitProc(true, 0);
            }
        }
    }

    @Override
    public void errorEventPro(int errorCode) {
        // All errors are ignored while isEnterFac2 is set, that is, between onCreate and the
        // automatic manager click.
        if (isEnterFac2) return;
        if (MachineManager.getInstance().isDC400Fold) {
            releaseQuitProc(false, errorCode);
            return;
        }
        switch (errorCode) {
            case 0:
                break;

            default:
                if (!ErrorProcManager.getInstance().isLevelError(errorCode)) {
                    releaseQuitProc(false, errorCode);
                }
                break;
        }
    }

    private void init() {
        findViewById(R.id.btn_factory_model_selection).setOnClickListener(this);
        findViewById(R.id.btn_factory_manager).setOnClickListener(this);
        findViewById(R.id.btn_factory_diagnostic).setOnClickListener(this);
        findViewById(R.id.btn_factory_pwm).setOnClickListener(this);
        findViewById(R.id.btn_home).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. Both 6001 and 6019 take the same ENTER_SLEEP path, so a child
        // that closed from idle also closes this menu.
        if (resultCode == -1 && requestCode == 3) {
            int param = data.getIntExtra("is_sales", 6000);
            switch (param) {
                case 6001:
                    handler.sendEmptyMessage(ENTER_SLEEP);
                    break;
                case 6019:
                    handler.sendEmptyMessage(ENTER_SLEEP);
                    break;
            }
        }
    }

    /**
     * 开启定时器
     */
    private void startTimer() {
        waiteTimer.closeTimer();
        waiteTimer.startTimer(SLEEP_TIME_VALUE, this);
    }

    /**
     * 停止定时器
     */
    private void stopTimer() {
        waiteTimer.closeTimer();
    }

    @Override
    public void callback() {
        if (MachineManager.getInstance().curRpm == 0) {
            handler.sendEmptyMessage(ENTER_SLEEP);
            stopTimer();
        } else {
            startTimer();
        }
    }

    @Override
    public void onPause() {
        // Stops the countdown when the screen leaves the front; onResume restarts it.
        super.onPause();
        stopTimer();
    }
}
