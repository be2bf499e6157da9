/*
 * Shows a setup screen where the user picks one of four heart-rate programs (target, interval, fat
 * burn, cardio) and sets age, weight, time, a max level and the target bpm before a run starts.
 * The fields are shown on two pages, fl_one and fl_two, which the next and back buttons swap.
 * Field taps open one of two calculator popups, and these write straight into the tapped text
 * view. Text watchers keep the bpm values and percentages in step with the age. On start,
 * setRunInfo copies the screen into the RunningDataManager and UserInfoManager singletons, and
 * then the running or media screen opens. A single idle timer goes back home if there is no touch
 * or key event while the belt is stopped; touches, key events and onResume re-arm it.
 */
package com.galronor.treadmill.modeSelectActivity.hrcs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;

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
import com.galronor.treadmill.runningActivity.hrcs.HrcsRunningActivity;
import com.galronor.treadmill.util.FormulaUtil;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.SafeKeyTimer;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.widget.SelfTextView;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfOther;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfTime;

public class HrcsSelectActivity  extends BaseActivity implements View.OnClickListener, SafeKeyTimer.SafeTimerCallBack {
    /**
     * what value for sendMsgProc; the handler reads its int payload to enable or disable the start
     * button.
     */
    public final int MSG_PROC_ENABLE_CONTINUE       = 1004;
    //刷新折线图
    public final int MSG_PROC_REFRESH_LINE_CHART   = 1005;

    /**
     * The value fields, each holding a number followed by a unit, except tv_age and tv_max_level,
     * which hold a bare number. setRunInfo parses them after stripping the unit.
     */
    private SelfTextView tv_age,tv_weight,tv_times,tv_max_level,tv_target,tv_interval,tv_fatburn,tv_cardio;
    /**
     * Percentage labels that pair with tv_target, tv_interval, tv_fatburn and tv_cardio.
     */
    private SelfTextView tv_target_p,tv_interval_p,tv_fatburn_p,tv_cardio_p;
    private ImageView btn_start,btn_media_start;
    private RadioGroup rg_hrcs;

    /**
     * The two pages of the form. Only one is visible at a time: btn_next shows fl_two, and
     * btn_back goes from fl_two back to fl_one.
     */
    private FrameLayout fl_one,fl_two;

    /**
     * Ordinal of the RunMode chosen in rg_hrcs. It reaches RunningDataManager only when setRunInfo
     * runs.
     */
    private int currMode;

    //计算器
    private CalculatorPopWindowOfOther caculPopOther;
    /**
     * Time-entry popup, used only for tv_times. caculPopOther serves every other field, and
     * opening either popup closes the other.
     */
    private CalculatorPopWindowOfTime  caculPopTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_hrcs);

        // Sets a provisional run mode when the screen opens. setRunInfo later overwrites it with
        // currMode.
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_HRCS_TARGET.ordinal();

        // init must run before isOk, because isOk uses btn_start, which init looks up.
        init();
        // After registration, SafeKeyTimer can call setSafeState. isOk then sets the initial
        // enabled state of the start button.
        SafeKeyTimer.getInstance().registerSafeCb(this);
        isOk();
    }

    private void init(){
        fl_one = (FrameLayout) findViewById(R.id.fl_one);
        fl_two = (FrameLayout) findViewById(R.id.fl_two);
        tv_age = (SelfTextView) this.findViewById(R.id.tv_age);
        tv_weight = (SelfTextView) this.findViewById(R.id.tv_weight);
        tv_times = (SelfTextView) this.findViewById(R.id.tv_times);
        tv_max_level = (SelfTextView) this.findViewById(R.id.tv_max_level);
        rg_hrcs = (RadioGroup) findViewById(R.id.rg_hrcs);
        tv_target = (SelfTextView) this.findViewById(R.id.tv_target);
        tv_interval = (SelfTextView) this.findViewById(R.id.tv_interval);
        tv_fatburn = (SelfTextView) this.findViewById(R.id.tv_fatburn);
        tv_cardio = (SelfTextView) this.findViewById(R.id.tv_cardio);
        tv_target_p = (SelfTextView) this.findViewById(R.id.tv_target_p);
        tv_interval_p = (SelfTextView) this.findViewById(R.id.tv_interval_p);
        tv_fatburn_p = (SelfTextView) this.findViewById(R.id.tv_fatburn_p);
        tv_cardio_p = (SelfTextView) this.findViewById(R.id.tv_cardio_p);


        // Fallbacks for a user who is not logged in. userTime is in seconds, so 1800 is shown as
        // 30 minutes.
        int userAge=InitParam.defaultAge;
        float userWeight=InitParam.defaultWeight;
        long userTime=1800;

        if(UserInfoManager.getInstance().isLogin()){
            userAge = UserInfoManager.getInstance().getmAge();
            userWeight = UserInfoManager.getInstance().getmWeight();
            userTime = UserInfoManager.getInstance().getmProgramTime();
        }


        tv_age.setText(userAge+"");
        // Weight is kept in kg. In imperial mode it is converted to lb before display, and both
        // cases are shown as whole numbers, so setRunInfo can read it back with Integer.parseInt.
        tv_weight.setText(isMetric?UnitUtil.getFloatToInt(userWeight)+" "+getString(R.string.unit_kg):UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(userWeight))+" "+getString(R.string.unit_lbs));
        tv_times.setText(TimeStringUtil.getSecToRemainHourMin(userTime));

        // Default max level, written without a unit.
        tv_max_level.setText("30");
        btn_start = (ImageView) this.findViewById(R.id.btn_start);
        btn_media_start = (ImageView) this.findViewById(R.id.btn_media_start);
        tv_age.setOnClickListener(this);
        tv_weight.setOnClickListener(this);
        tv_times.setOnClickListener(this);
        tv_max_level.setOnClickListener(this);
        tv_target.setOnClickListener(this);
        tv_interval.setOnClickListener(this);
        btn_start.setOnClickListener(this);
        btn_media_start.setOnClickListener(this);
        // Added after tv_age gets its first value, so that first setText triggers no
        // recalculation. Later age edits from the calculator recompute all four bpm fields. The
        // new target and interval texts then fire their own watchers, which refresh their
        // percentages.
        tv_age.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Defaults are 70% for target and interval, 65% for fat burn and 80% for cardio.
                // They are applied to the current age by FormulaUtil.getTHR.
                tv_target.setText(getHRCValue(70));
                tv_interval.setText(getHRCValue(70));
                tv_fatburn.setText(getHRCValue(65));
                tv_cardio.setText(getHRCValue(80));
            }
        });
        tv_target.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text must be an integer once its unit is removed, or Integer.valueOf throws
                // NumberFormatException. The label shows what percentage that bpm is for the
                // current age.
                tv_target_p.setText(getString(R.string.mode_program_text_hr_target_70,getHrP(Integer.valueOf(StringUtil.removeUnit(s.toString())))));
            }
        });
        tv_interval.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                tv_interval_p.setText(getString(R.string.mode_program_text_hr_interval_70,getHrP(Integer.valueOf(StringUtil.removeUnit(s.toString())))));
            }
        });
        this.findViewById(R.id.btn_back).setOnClickListener(this);
        this.findViewById(R.id.btn_home).setOnClickListener(this);
        this.findViewById(R.id.btn_next).setOnClickListener(this);
        // The popups are built once and reused. Each tap reconfigures the edit type, the caption
        // and the target view.
        caculPopOther 	= new CalculatorPopWindowOfOther(mContext);
        caculPopTime = new CalculatorPopWindowOfTime(mContext);

        //设置默认项选择
        rg_hrcs.getChildAt(0).performClick();
        currMode = CTConstant.RunMode.IDLE_HRCS_TARGET.ordinal();
        rg_hrcs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Rings on every later user selection. Only the four known button ids change
                // currMode, and any other id leaves it unchanged.
                Support.buzzerRingOnce();
                switch (checkedId){
                    case R.id.btn_target:
                        currMode = CTConstant.RunMode.IDLE_HRCS_TARGET.ordinal();
                        break;
                    case R.id.btn_interval:
                        currMode = CTConstant.RunMode.IDLE_HRCS_INTERVAL.ordinal();
                        break;
                    case R.id.btn_fatburn:
                        currMode = CTConstant.RunMode.IDLE_HRCS_FAT_BURN.ordinal();
                        break;
                    case R.id.btn_cardio:
                        currMode = CTConstant.RunMode.IDLE_HRCS_CARDIO.ordinal();
                        break;
                }
            }
        });


        if(UserInfoManager.getInstance().isLogin()){
            // A logged-in user's stored target heart rate fills both the target and interval
            // fields. Fat burn and cardio still come from the age-based formula.
            tv_target.setText(UserInfoManager.getInstance().getmTargetHeartRate()+" "+getString(R.string.unit_bpm));
            tv_interval.setText(UserInfoManager.getInstance().getmTargetHeartRate()+" "+getString(R.string.unit_bpm));
            tv_fatburn.setText(getHRCValue(65));
            tv_cardio.setText(getHRCValue(80));
            // Replaces the percentage that the tv_target watcher has just written, using the same
            // getHrP value.
            tv_target_p.setText(getString(R.string.mode_program_text_hr_target_70,getHrP(UserInfoManager.getInstance().getmTargetHeartRate())));
            tv_interval_p.setText(getString(R.string.mode_program_text_hr_interval_70,getHrP(UserInfoManager.getInstance().getmTargetHeartRate())));
            tv_fatburn_p.setText(getString(R.string.mode_program_text_fat_burn_65,"65%"));
            tv_cardio_p.setText(getString(R.string.mode_program_text_fat_cardio,"80%"));
        }else {
            tv_target.setText(getHRCValue(70));
            tv_interval.setText(getHRCValue(70));
            tv_fatburn.setText(getHRCValue(65));
            tv_cardio.setText(getHRCValue(80));
            tv_target_p.setText(getString(R.string.mode_program_text_hr_target_70,"70%"));
            tv_interval_p.setText(getString(R.string.mode_program_text_hr_interval_70,"70%"));
            tv_fatburn_p.setText(getString(R.string.mode_program_text_fat_burn_65,"65%"));
            tv_cardio_p.setText(getString(R.string.mode_program_text_fat_cardio,"80%"));
        }
    }

    @Override
    public void onCmdEvent(Message msg) {
        // Ignores key events while a non-level error is active. In that case the idle timer below
        // is not re-armed either.
        if(ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) return;

        // The key codes for start and quit depend on the device type. E1200 uses 16 and 6, and
        // other devices use 100 and 98.
        if(MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()){
            if(msg.arg1 == 16){
                stopAllcalPop();
                Support.buzzerRingOnce();
                // A hardware start goes through the same onClick path as touching the start
                // button. That path does nothing if isOk has disabled the button.
                btn_start.performClick();
            }else if(msg.arg1 == 6){
                Support.buzzerRingLong(1000);
                // Quit gives a long buzz and leaves through releaseQuitProc with error value 0.
                releaseQuitProc(true, 0);
            }
        }else {
            if(msg.arg1 == 100){
                stopAllcalPop();
                Support.buzzerRingOnce();
                btn_start.performClick();
            }else if(msg.arg1 == 98){
                Support.buzzerRingLong(1000);
                releaseQuitProc(true, 0);
            }
        }

        // Any non-zero key event restarts the idle countdown. Removing it first leaves only one
        // MSG_PROC_BACK_TIMER pending.
        if(msg.arg1 != 0x00){
            if(mHandler != null){
                mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
                mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
            }
        }
    }

    @Override
    public void setSafeState() {
        // SafeKeyTimer may call this from any thread, and view state can only change on the UI
        // thread, so the call to isOk is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isOk();
            }
        });
    }

    @Override
    public void errorEventPro(int errorValue) {
        // On a DC400Fold machine every error event, including value 0, leaves the screen.
        if(MachineManager.getInstance().isDC400Fold){
            releaseQuitProc(false, errorValue);
            return;
        }
        // On other machines, level errors and 0 are ignored, and any other error closes the screen
        // with its error value.
        if(errorValue != 0x00 && !ErrorProcManager.getInstance().isLevelError(errorValue)){
            releaseQuitProc(false, errorValue);
            return;
        }
    }

    public void sendMsgProc(int msg, int value){
        if(mHandler != null){
            Message message = new Message();
            message.what = msg;
            // The value travels as a one-element int array in msg.obj. The
            // MSG_PROC_ENABLE_CONTINUE branch of mHandler reads it as mesg[0].
            final int[] mesg = new int[]{value};
            message.obj = mesg;
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onClick(View v) {
        // btn_start is left out here, so a hardware start, which rings before performClick, rings
        // only once.
        if(v.getId() != R.id.btn_start) Support.buzzerRingOnce();
        switch(v.getId()) {
            case R.id.btn_back:
                stopAllcalPop();
                // Back on the second page returns to the first page. Back on the first page closes
                // the activity.
                if (fl_one.getVisibility()==View.GONE){
                    fl_one.setVisibility(View.VISIBLE);
                    fl_two.setVisibility(View.GONE);
                }else {
                    finish();
                }
                break;
            case R.id.btn_next:
                stopAllcalPop();
                fl_one.setVisibility(View.GONE);
                fl_two.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_home:
                releaseQuitProc(true, 0);
                break;
            case R.id.btn_start:
                // setRunInfo must run before the run mode is stored, because it copies currMode
                // into RunningDataManager.mRunMode.
                setRunInfo();
                StorageParam.setRunMode(mContext, RunningDataManager.getInstance().mRunMode);
                Intent intent = new Intent(mContext, HrcsRunningActivity.class);
                IntentUtils.leftAnimStartActivityForResult(this, intent, false);
                break;
            case R.id.tv_age:
                // Left-side fields open their popup at the CALC_LEFT position. The heart-rate
                // fields below use CALC_RIGHT.
                caculPopOther.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                caculPopOther.setEditType(CTConstant.Calc.AGE);
                caculPopOther.setCap(R.string.keyboard_edit_age, -1);
                caculPopOther.setContainTextView(tv_age);
                if(caculPopTime.isShowingPopWindow())
                    caculPopTime.stopPopupWindow();
                break;
            case R.id.tv_weight:
                caculPopOther.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                caculPopOther.setEditType(CTConstant.Calc.WEIGHT);
                caculPopOther.setCap(R.string.keyboard_edit_weight, -1);
                caculPopOther.setValueUnit(getString(isMetric?R.string.unit_kg:R.string.unit_lbs));
                caculPopOther.setContainTextView(tv_weight);
                if(caculPopTime.isShowingPopWindow())
                    caculPopTime.stopPopupWindow();
                break;
            case R.id.tv_times:
                caculPopTime.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                caculPopTime.setEditType(CTConstant.Calc.HR);
                caculPopTime.setChainType(CTConstant.Calc.HR_MIN);
                caculPopTime.setShowTimeUnit(true);
                caculPopTime.setCap(R.string.keyboard_edit_time, R.string.keyboard_edit_time_hr);
                caculPopTime.setContainTextView(tv_times);
                if(caculPopOther.isShowingPopWindow())
                    caculPopOther.stopPopupWindow();
                break;
            case R.id.tv_max_level:
                caculPopOther.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                caculPopOther.setEditType(CTConstant.Calc.LEVEL);
                caculPopOther.setCap(R.string.keyboard_edit_max, R.string.keyboard_edit_level);
                caculPopOther.setContainTextView(tv_max_level);
                if(caculPopTime.isShowingPopWindow())
                    caculPopTime.stopPopupWindow();
                break;
            case R.id.tv_target:
                caculPopOther.startPopupWindow(findViewById(R.id.main), CALC_RIGHT_X, CALC_RIGHT_Y);
                caculPopOther.setEditType(CTConstant.Calc.HEART_RATE);
                caculPopOther.setCap(R.string.keyboard_edit_target_hr,-1);
                // Integer.parseInt needs tv_age to hold a bare integer. The popup uses this age to
                // limit the heart-rate values it accepts.
                caculPopOther.setAgeForHrLimit(Integer.parseInt(tv_age.getText().toString()));
                caculPopOther.setValueUnit(getString(R.string.unit_bpm));
                caculPopOther.setContainTextView(tv_target);
                if(caculPopTime.isShowingPopWindow())
                    caculPopTime.stopPopupWindow();
                break;
            case R.id.tv_interval:
                caculPopOther.startPopupWindow(findViewById(R.id.main), CALC_RIGHT_X, CALC_RIGHT_Y);
                caculPopOther.setEditType(CTConstant.Calc.HEART_RATE);
                caculPopOther.setCap(R.string.keyboard_edit_target_hr,-1);
                caculPopOther.setAgeForHrLimit(Integer.parseInt(tv_age.getText().toString()));
                caculPopOther.setValueUnit(getString(R.string.unit_bpm));
                caculPopOther.setContainTextView(tv_interval);
                if(caculPopTime.isShowingPopWindow())
                    caculPopTime.stopPopupWindow();
                break;
            case R.id.btn_media_start:
                // Same copy of the settings as btn_start, but the run mode is not saved to
                // StorageParam before opening MediaSelectActivity.
                setRunInfo();
                Intent mIntent = new Intent(mContext, MediaSelectActivity.class);
                IntentUtils.leftAnimStartActivityForResult(this, mIntent, false);
                break;
        }
    }

    private void setRunInfo(){
        RunningDataManager.getInstance().mRunMode = currMode;
        // Copies the first 30 level values of the table row for this mode into a new array. The
        // row must have at least 30 entries, and later changes to levelArray do not touch the
        // table.
        float[] mLevelList = new float[30];
        System.arraycopy(RunParamTableManager.getInstance(mContext).runModeLevel[RunningDataManager.getInstance().mRunMode] , 0, mLevelList, 0, 30);
        RunningDataManager.getInstance().levelArray = mLevelList;
        UserInfoManager.getInstance().setmRunAge(Integer.parseInt(tv_age.getText().toString()));

        // The parse needs a whole number, which the weight display and the calculator provide. In
        // imperial mode, for example, "154 lbs" is read as 154 and converted to kg, so the run
        // weight is always stored in kg.
        float realWeight = Integer.parseInt(StringUtil.removeUnit(tv_weight.getText().toString()));
        if(!isMetric) {	/* 英制 */
            realWeight 	= UnitUtil.getLbToKg1(realWeight);
        }
        UserInfoManager.getInstance().setmRunWeight(realWeight);
        UserInfoManager.getInstance().setmRunTime(StringUtil.getMsFromString(tv_times.getText().toString(),CTConstant.Calc.HR_MIN));

        // The same max-level text feeds two values. maxSpeed is a float converted from miles to km
        // in imperial mode, and maxHrcIncline is the raw integer, so a value of 12 gives incline
        // 12 in either unit system.
        RunningDataManager.getInstance().maxSpeed = isMetric?Float.parseFloat(StringUtil.removeUnit(tv_max_level.getText().toString())):UnitUtil.getMileToKm(Float.parseFloat(StringUtil.removeUnit(tv_max_level.getText().toString())));
        RunningDataManager.getInstance().maxHrcIncline = Integer.parseInt(StringUtil.removeUnit(tv_max_level.getText().toString()));
        // Only the field that matches the selected program sets targetHrc. For example, with
        // IDLE_HRCS_FAT_BURN selected, the value comes from tv_fatburn and the other three fields
        // are ignored.
        switch (CTConstant.RunMode.getByValue(currMode)){
            case IDLE_HRCS_TARGET:
                RunningDataManager.getInstance().targetHrc = Integer.parseInt(StringUtil.removeUnit(tv_target.getText().toString()));
                break;
            case IDLE_HRCS_INTERVAL:
                RunningDataManager.getInstance().targetHrc = Integer.parseInt(StringUtil.removeUnit(tv_interval.getText().toString()));
                break;
            case IDLE_HRCS_FAT_BURN:
                RunningDataManager.getInstance().targetHrc = Integer.parseInt(StringUtil.removeUnit(tv_fatburn.getText().toString()));
                break;
            case IDLE_HRCS_CARDIO:
                RunningDataManager.getInstance().targetHrc = Integer.parseInt(StringUtil.removeUnit(tv_cardio.getText().toString()));
                break;
        }
    }

    /**
     * 判断功能是否可用
     */
    public void isOk(){
        // The start button is enabled exactly when SafeKeyTimer reports a safe state. It is called
        // at creation and on every setSafeState callback.
        if(SafeKeyTimer.getInstance().getIsSafe())
            btn_start.setEnabled(true);
        else
            btn_start.setEnabled(false);
    }

    /**
     * Closes whichever calculator popup is open. Used before page changes and before a hardware
     * start.
     */
    private void stopAllcalPop() {
        if(caculPopTime.isShowingPopWindow())
            caculPopTime.stopPopupWindow();
        if(caculPopOther.isShowingPopWindow())
            caculPopOther.stopPopupWindow();
    }

    private String getHRCValue(int p){
        // Returns the bpm at percentage p of the age-based formula, with the bpm unit appended.
        // tv_age must hold a bare integer.
        return FormulaUtil.getTHR(Integer.parseInt(tv_age.getText().toString()),p)+" "+ getString(R.string.unit_bpm);
    }

    private String getHrP(int hr){
        // The inverse of getHRCValue: the share of the age-based formula that hr represents, shown
        // with a percent sign.
        return FormulaUtil.getThrP(Integer.valueOf(tv_age.getText().toString()), hr)+"%";
    }

    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                // idle timeout: go home when the belt is not moving
                case CTConstant.MSG_PROC_BACK_TIMER:
                    // The home click goes through releaseQuitProc(true, 0). If the screen is not
                    // current or the belt is turning, the message is dropped and not rescheduled,
                    // so the next touch, key event or resume re-arms the timer.
                    if (isCurAct && MachineManager.getInstance().curRpm == 0)
                        findViewById(R.id.btn_home).performClick();
                    break;
                case MSG_PROC_ENABLE_CONTINUE:
                    // Does nothing unless the safe state is set. Payload 0 then enables the start
                    // button, and any other value disables it.
                    if(SafeKeyTimer.getInstance().getIsSafe()) {
                        int[] mesg = (int[]) msg.obj;
                        if (mesg[0] == 0) {
                            if (SafeKeyTimer.getInstance().getIsSafe())
                                btn_start.setEnabled(true);
                            else
                                btn_start.setEnabled(false);
                        } else {
                            btn_start.setEnabled(false);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Each return to this screen starts a fresh idle countdown.
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending idle message so it cannot fire a home click after the activity is
        // destroyed.
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch anywhere on the screen pushes the idle timeout back by mDelayTimerBack. The
        // touch is still passed on normally.
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
        return super.dispatchTouchEvent(ev);
    }
}
