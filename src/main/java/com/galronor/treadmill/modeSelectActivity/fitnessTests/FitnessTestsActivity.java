/*
 * Collects age, weight and gender for the fitness test and passes them to the shared run and user
 * managers. It then opens either the running screen or a media picker. The run mode is written at
 * creation and again in setRunInfo. setRunInfo must run before either screen starts, because it
 * fills the level table, run age, run weight and gender. Hardware keys come in through onCmdEvent,
 * errors through errorEventPro, and safety-key changes through setSafeState, which gates the start
 * button. An idle timer on mHandler is restarted by keys, touches and onResume; when it fires with
 * rpm at zero, it presses home.
 */
package com.galronor.treadmill.modeSelectActivity.fitnessTests;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.InitParam;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.modeSelectActivity.MediaSelectActivity;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.runningActivity.fitnessTests.FitnessTestHrcsRunningActivity;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.SafeKeyTimer;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfOther;

/**
 * 体适能测试设置: age, weight and gender. The test sets its own time, so there is no time field.
 */
public class FitnessTestsActivity extends BaseActivity implements View.OnClickListener, SafeKeyTimer.SafeTimerCallBack {

    /**
     * These views are read back in setRunInfo. The age and weight texts are also rewritten by the
     * calculator popup, which receives them through setContainTextView.
     */
    private TextView txt_select_age, txt_select_weight;
    private RadioGroup rg_gender;
    private View btn_start, btn_media_start;

    /**
     * Starts as GENDER_BOY. init replaces it with a logged-in user's sex, and each radio change
     * overwrites it. setRunInfo copies it into RunningDataManager.
     */
    private int gender = CTConstant.GENDER_BOY;

    //计算器
    private CalculatorPopWindowOfOther caculPopOther;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitness_tests);

        // The mode is set first, so the UserInfoManager setters write the fitness test's slot.
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal();

        // init must run before isOk, because isOk reads btn_start and init is what finds that
        // view.
        init();
        // Registers this screen for setSafeState callbacks. The isOk call that follows sets the
        // start button from the current key state at once, instead of waiting for a callback.
        SafeKeyTimer.getInstance().registerSafeCb(this);
        isOk();
    }

    private void init() {
        txt_select_age = (TextView) findViewById(R.id.txt_select_age);
        txt_select_weight = (TextView) findViewById(R.id.txt_select_weight);
        rg_gender = (RadioGroup) findViewById(R.id.rg_gender);
        btn_start = findViewById(R.id.btn_start);
        btn_media_start = findViewById(R.id.btn_media_start);

        // Guests get 35 years and 70 kg, and male.
        int userAge = InitParam.defaultAge;
        float userWeight = InitParam.defaultWeight;
        // Only a logged-in user replaces the defaults, and the user's sex is taken along with age
        // and weight. Otherwise gender keeps its field value.
        if (UserInfoManager.getInstance().isLogin()) {
            userAge = UserInfoManager.getInstance().getmAge();
            userWeight = UserInfoManager.getInstance().getmWeight();
            gender = UserInfoManager.getInstance().getmSex();
        }
        // Age is shown as a bare number and weight with a unit suffix. setRunInfo strips units
        // with StringUtil.removeUnit before parsing either value.
        txt_select_age.setText(userAge + "");
        // Weight is kept in kilograms and shown in pounds when imperial units are used.
        txt_select_weight.setText(isMetric ? UnitUtil.getFloatToInt(userWeight) + " " + getString(R.string.unit_kg) : UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(userWeight)) + " " + getString(R.string.unit_lbs));
        // Any gender value other than GENDER_GIRL selects the male button, so an unexpected stored
        // value shows as male.
        rg_gender.check(gender == CTConstant.GENDER_GIRL ? R.id.btn_gender_female : R.id.btn_gender_male);
        rg_gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Support.buzzerRingOnce();
                gender = checkedId == R.id.btn_gender_female ? CTConstant.GENDER_GIRL : CTConstant.GENDER_BOY;
            }
        });

        txt_select_age.setOnClickListener(this);
        txt_select_weight.setOnClickListener(this);
        btn_start.setOnClickListener(this);
        btn_media_start.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_home).setOnClickListener(this);
        caculPopOther = new CalculatorPopWindowOfOther(mContext);
    }

    @Override
    public void onCmdEvent(Message msg) {
        // Keys are ignored while any error is active, unless it is a level error.
        if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) return;

        // E1200 sends 16 for start and 6 for stop; the other machines send 100 and 98.
        int startKey = 100;
        int stopKey = 98;
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            startKey = 16;
            stopKey = 6;
        }
        // The start key works only while the start button is enabled, which isOk allows only when
        // SafeKeyTimer reports the key in place.
        if (msg.arg1 == startKey) {
            // 快捷按键不允许在算式键盘弹出下操作
            if (btn_start.isEnabled() && !caculPopOther.isShowingPopWindow()) {
                Support.buzzerRingOnce();
                btn_start.performClick();
            }
        } else if (msg.arg1 == stopKey) {
            Support.buzzerRingLong(1000);
            // Stop takes the same exit as the home button, passing error value 0.
            releaseQuitProc(true, 0);
        }

        // Every nonzero key restarts the 10 minute idle timeout.
        if (msg.arg1 != 0x00) {
            mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
            mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
        }
    }

    @Override
    public void setSafeState() {
        // The callback may come from outside the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isOk();
            }
        });
    }

    @Override
    public void errorEventPro(int errorValue) {
        // While folded, any error value, even zero, leaves the screen.
        if (MachineManager.getInstance().isDC400Fold) {
            releaseQuitProc(false, errorValue);
            return;
        }
        // Level errors keep the user here; every other nonzero error leaves.
        if (errorValue != 0x00 && !ErrorProcManager.getInstance().isLevelError(errorValue)) {
            releaseQuitProc(false, errorValue);
        }
    }

    @Override
    public void onClick(View v) {
        // The hardware start key rings the buzzer itself before clicking start.
        if (v.getId() != R.id.btn_start) Support.buzzerRingOnce();
        switch (v.getId()) {
            case R.id.btn_back:
                // Back closes the popup and finishes without calling setRunInfo, so entries made
                // on this screen are not copied into the managers.
                stopAllcalPop();
                finish();
                break;
            case R.id.btn_home:
                releaseQuitProc(true, 0);
                break;
            case R.id.btn_start:
                // The popup is closed before the fields are read. The managers are then filled and
                // the mode is stored before the running screen starts.
                stopAllcalPop();
                setRunInfo();
                // Only the direct start stores the run mode through StorageParam; the media path
                // does not.
                StorageParam.setRunMode(mContext, RunningDataManager.getInstance().mRunMode);
                Intent intent = new Intent(mContext, FitnessTestHrcsRunningActivity.class);
                IntentUtils.leftAnimStartActivityForResult(this, intent, false);
                break;
            case R.id.btn_media_start:
                stopAllcalPop();
                setRunInfo();
                Intent mIntent = new Intent(mContext, MediaSelectActivity.class);
                IntentUtils.leftAnimStartActivityForResult(this, mIntent, false);
                break;
            case R.id.txt_select_age:
                // The popup is opened first and then configured: its edit type, its caption, and
                // the text view whose content it replaces.
                caculPopOther.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                caculPopOther.setEditType(CTConstant.Calc.AGE);
                caculPopOther.setCap(R.string.keyboard_edit_age, -1);
                caculPopOther.setContainTextView(txt_select_age);
                break;
            case R.id.txt_select_weight:
                caculPopOther.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                caculPopOther.setEditType(CTConstant.Calc.WEIGHT);
                caculPopOther.setCap(R.string.keyboard_edit_weight, -1);
                // The unit label follows isMetric, matching the suffix init wrote, so setRunInfo's
                // pounds-or-kilograms choice agrees with what was typed.
                caculPopOther.setValueUnit(getString(isMetric ? R.string.unit_kg : R.string.unit_lbs));
                caculPopOther.setContainTextView(txt_select_weight);
                break;
        }
    }

    private void setRunInfo() {
        // The mode is set again because the next lines use it to index the level table.
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal();
        // arraycopy throws IndexOutOfBoundsException if the table row holds fewer than 30 entries.
        float[] mLevelList = new float[30];
        // The running screen copies 30 levels, so the table row is copied into an array of its own.
        System.arraycopy(RunParamTableManager.getInstance(mContext).runModeLevel[RunningDataManager.getInstance().mRunMode], 0, mLevelList, 0, 30);
        RunningDataManager.getInstance().levelArray = mLevelList;
        // Integer.parseInt throws NumberFormatException if the text left after removeUnit is not a
        // whole number.
        UserInfoManager.getInstance().setmRunAge(Integer.parseInt(StringUtil.removeUnit(txt_select_age.getText().toString())));

        // Weight is always stored in kilograms; an imperial entry is converted from pounds.
        float realWeight = Integer.parseInt(StringUtil.removeUnit(txt_select_weight.getText().toString()));
        if (!isMetric) {
            realWeight = UnitUtil.getLbToKg1(realWeight);
        }
        UserInfoManager.getInstance().setmRunWeight(realWeight);
        RunningDataManager.getInstance().gender = gender;
    }

    /**
     * 判断功能是否可用
     */
    public void isOk() {
        // Both the touch button and the hardware start key depend on this enabled state.
        btn_start.setEnabled(SafeKeyTimer.getInstance().getIsSafe());
    }

    private void stopAllcalPop() {
        // Checked first so that stopPopupWindow is called only on a popup that is showing.
        if (caculPopOther.isShowingPopWindow())
            caculPopOther.stopPopupWindow();
    }

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread. The only message it handles is the idle timer.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // idle timeout: go home when the pedals are still
                case CTConstant.MSG_PROC_BACK_TIMER:
                    // If isCurAct is false or rpm is nonzero, nothing is rescheduled here. Only a
                    // later key, touch or resume arms the timer again.
                    if (isCurAct && MachineManager.getInstance().curRpm == 0)
                        findViewById(R.id.btn_home).performClick();
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The idle timer starts again every time the screen resumes.
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a pending timer so it cannot fire findViewById on a destroyed activity.
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch restarts the 10 minute idle timeout.
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
        // The event is still passed on, so touches reach the views as usual after the timer is
        // reset.
        return super.dispatchTouchEvent(ev);
    }
}
