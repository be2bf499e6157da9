/*
 * Shared base for the classic-program setup screens. It binds the start, media, back and home
 * buttons, fills the age, weight and time fields from the logged-in user or from defaults, and
 * loads the 30-point incline profile for the current run mode. On start it copies the edited
 * values into the user and running-data managers before the subclass launches the run. onCreate
 * fixes the order: common views, then the subclass's views, then values, then listeners. The start
 * button follows the safety-key state, and an idle timer on mHandler presses home when curRpm is
 * 0.
 */
package com.galronor.treadmill.modeSelectActivity.classics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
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
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.SafeKeyTimer;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.widget.LineChartView;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfOther;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfTime;

public abstract class BaseClassicsActivity extends BaseActivity implements View.OnClickListener ,SafeKeyTimer.SafeTimerCallBack{

    public LineChartView linChart;
    public TextView txt_select_age;
    public TextView txt_select_weight;
    public TextView txt_select_time;
    public TextView txt_select_max_level;
    public ImageView linChartUnit;
    /**
     * Message codes for mHandler. 1004 carries the one-element int[] built by sendMsgProc, and
     * 1005 triggers reFlashLineChart.
     */
    public final int MSG_PROC_ENABLE_CONTINUE = 1004;
    public final int MSG_PROC_REFRESH_LINE_CHART = 1005;
    public ImageView btn_start,btn_media_start,btn_back,btn_home;

    public CalculatorPopWindowOfTime timeCalc;
    public CalculatorPopWindowOfOther otherCalc;
    public boolean isLogin = false;

    public float defLevel = 12.0f;        // 默认坡度
    public float curMaxLevel = 12.0f;     // 最大坡度
    public float absLevel = 0.0f;         // 实际坡度

    /**
     * Holds 30 incline steps copied from the run mode's default row. It is handed to
     * RunningDataManager by reference in setRunInfo.
     */
    public float[] mLevelList = new float[30];          // 坡度数组

    public abstract int setLayout();
    abstract void init();
    abstract void setListener();
    abstract void startRunning();
    abstract void reFlashLineChart();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setBaseInit and init, because both look up views with
        // findViewById.
        setContentView(setLayout());

        setBaseInit();
        // init runs after the common views are bound and before setInfo, since setInfo writes into
        // txt_select_weight and txt_select_time, which only the subclass assigns.
        init();
        setInfo();
        // Listeners are attached after setInfo, so the initial texts written there do not fire a
        // subclass's text watchers.
        setListener();
        // Registers for safety-key changes, then sets the initial start-button state from the
        // current safety reading.
        SafeKeyTimer.getInstance().registerSafeCb(this);
        isOk();
    }

    public Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                // Acts only while the safety key reports safe; when it is unsafe the button is
                // left as it was. A payload of 0 enables start and any other value disables it.
                case MSG_PROC_ENABLE_CONTINUE:
                    if(SafeKeyTimer.getInstance().getIsSafe()){
                        int[] param = (int[])msg.obj;
                        if(param[0] == 0){
                            if(SafeKeyTimer.getInstance().getIsSafe()){
                                btn_start.setEnabled(true);
                            } else {
                                btn_start.setEnabled(false);
                            }
                        } else {
                            btn_start.setEnabled(false);
                        }
                    }
                    break;

                case MSG_PROC_REFRESH_LINE_CHART:
                    reFlashLineChart();
                    break;

                // On idle timeout, home is pressed only when this activity is current (isCurAct)
                // and curRpm is 0. The click goes through onClick's home case.
                case CTConstant.MSG_PROC_BACK_TIMER:   // 闲置处理
                    if(isCurAct){
                        if(MachineManager.getInstance().curRpm == 0){
                            btn_home.performClick();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Every click rings the buzzer except start. A start from a hardware key rings in
        // onCmdEvent before performClick.
        if(v.getId() != R.id.btn_start){
            Support.buzzerRingOnce();
        }
        switch (v.getId()) {
            case R.id.btn_start:
            {
                // Closes any open keypad and stores the entered values, so the managers hold them
                // before the subclass's startRunning is called.
                shortDownPop();
                setRunInfo();
                startRunning();
            }
            break;

            case R.id.btn_media_start:
            {
                // The media path stores the values and opens MediaSelectActivity, but it neither
                // closes keypads nor calls startRunning.
                setRunInfo();

                Intent mIntentMovie = new Intent(mContext, MediaSelectActivity.class);
                IntentUtils.leftAnimStartActivityForResult(BaseClassicsActivity.this, mIntentMovie, false);
            }
            break;

            case R.id.btn_back:
            {
                shortDownPop();
                finish();
            }
            break;

            case R.id.btn_home:
            {
                releaseQuitProc(true, 0);
            }
            break;
        }
    }

    @Override
    public void setSafeState() {
        // The safety callback may arrive on any thread, so the button update is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isOk();
            }
        });
    }

    @Override
    public void onCmdEvent(Message message){

        // 有错误则停止操作
        if(ErrorProcManager.getInstance().isHasERR){
            // While an error is flagged, only a level error lets key commands through. Any other
            // error drops the command here, including the idle-timer restart below.
            if(!ErrorProcManager.getInstance().isLevelError()){
                return;
            }
        }

        // E1200 machines send 16 for start and 6 for stop. Other machines send 100 and 98.
        if(MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()){
            if(message.arg1 == 16){
                if(btn_start.isEnabled()){      // 快捷按键不允许在算式键盘弹出下操作
                    if(!timeCalc.isShowingPopWindow()){
                        if(!otherCalc.isShowingPopWindow()){
                            Support.buzzerRingOnce();
                            btn_start.performClick();
                        }
                    }
                }
            } else if(message.arg1 == 6) {
                // Stop gives a one-second buzz, then quits home with code 0.
                Support.buzzerRingLong(1000L);
                releaseQuitProc(true, 0);
            }
        }
        else {
            if(message.arg1 == 100){    // 启动
                if(btn_start.isEnabled()){      // 快捷按键不允许在算式键盘弹出下操作
                    if(!timeCalc.isShowingPopWindow()){
                        if(!otherCalc.isShowingPopWindow()){
                            Support.buzzerRingOnce();
                            btn_start.performClick();
                        }
                    }
                }
            } else if(message.arg1 == 98) { // 停止
                Support.buzzerRingLong(1000L);
                releaseQuitProc(true, 0);
            }
        }

        // Any non-zero key code counts as activity. It drops the pending idle message and
        // schedules a fresh one, so only one is ever pending.
        if(message.arg1 != 0){
            if(mHandler != null){
                mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
                mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
            }
        }
    }

    @Override
    public void errorEventPro(int errorCode){

        // On a DC400Fold machine every error report quits, even code 0.
        if (MachineManager.getInstance().isDC400Fold) {
            releaseQuitProc(false, errorCode);
            return;
        }

        // Otherwise code 0 is ignored and level errors keep the screen open. All other codes quit
        // and pass the code on.
        if(errorCode != 0){
            if (ErrorProcManager.getInstance().isLevelError(errorCode)) {
                return;
            }

            releaseQuitProc(false, errorCode);
        }
    }

    /**
     * Mirrors the safety-key reading onto the start button; it is called at creation and from
     * setSafeState.
     */
    public void isOk(){
        if(SafeKeyTimer.getInstance().getIsSafe()){
            btn_start.setEnabled(true);
        } else {
            btn_start.setEnabled(false);
        }
    }

    // 基础初始化
    private void setBaseInit(){
        // Of the text fields, only age is bound here. Weight, time and any chart come from the
        // subclass's init.
        btn_start = findViewById(R.id.btn_start);
        btn_media_start = findViewById(R.id.btn_media_start);
        btn_back = findViewById(R.id.btn_back);
        btn_home = findViewById(R.id.btn_home);
        txt_select_age = findViewById(R.id.txt_select_age);

        btn_start.setOnClickListener(this);
        btn_media_start.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        btn_home.setOnClickListener(this);
        // Age taps reach this onClick, whose switch has no age case, so the subclass's override
        // must handle them.
        txt_select_age.setOnClickListener(this);

        timeCalc = new CalculatorPopWindowOfTime(mContext);
        otherCalc = new CalculatorPopWindowOfOther(mContext);       // 非时间键盘

        // Login state is read once per creation and decides in setInfo whether user values replace
        // the defaults.
        isLogin = UserInfoManager.getInstance().isLogin();  // 是否为登录用户
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending idle message so it cannot press home after the activity is destroyed.
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
    }


    /**
     * Wraps v in a one-element int[] as message.obj, which mHandler reads back as param[0].
     */
    public void sendMsgProc(int what, int v) {
        if(mHandler != null) {
            Message message = new Message();
            message.what = what;
            int[] param = new int[]{v};
            message.obj = param;
            mHandler.sendMessage(message);
        }
    }


    public void setInfo(){

        int userAge = InitParam.defaultAge;
        float userWeight = InitParam.defaultWeight;              // "70" 以 公斤 为单位
        // 1800 seconds is the 30-minute default time.
        long userTime = 1800L;                // "00:30"

        // For a logged-in user, all three defaults are replaced by the stored age, weight and
        // program time.
        if(isLogin){
            userAge = UserInfoManager.getInstance().getmAge();
            userWeight = UserInfoManager.getInstance().getmWeight();
            userTime = UserInfoManager.getInstance().getmProgramTime();
        }

        txt_select_age.setText("" + userAge);
        // Weight is kept in kg. The imperial branch converts to lb first, and both show the
        // integer value followed by a unit suffix.
        if(isMetric)
            txt_select_weight.setText("" + UnitUtil.getFloatToInt(userWeight) + " " + getString(R.string.unit_kg));
        else
            txt_select_weight.setText("" + UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(userWeight)) + " " + getString(R.string.unit_lbs));
        txt_select_time.setText(TimeStringUtil.getSecToRemainHourMin(userTime));

        // 获取默认值
        System.arraycopy(RunParamTableManager.getInstance(BaseClassicsActivity.this).runModeLevel[RunningDataManager.getInstance().mRunMode], 0, mLevelList, 0, 30);

        // The 30 values just copied come from the row for mRunMode, so a subclass must set the run
        // mode before onCreate reaches setInfo. When linChart is set, it shows that same array and
        // is made non-editable.
        if(linChart != null){
            linChart.setClickAble(false);
            linChart.setLevelList(mLevelList);
        }
    }

    /**
     * 设置跑步信息
     */
    public void setRunInfo() {
        // 从 编辑框 获取值
        int age = Integer.valueOf(txt_select_age.getText().toString().trim());
        // Each field is parsed as a plain integer after removeUnit, and text that is not a number
        // throws NumberFormatException. Weight is stored in kg, so the imperial branch converts lb
        // to kg.
        float weight = 0f;
        if(isMetric){
            weight = Integer.valueOf(StringUtil.removeUnit(txt_select_weight.getText().toString().trim()));
        } else {
            weight = Integer.valueOf(StringUtil.removeUnit(txt_select_weight.getText().toString().trim()));
            weight = UnitUtil.getLbToKg1(weight);
        }
        // The time text is split on ':' into hours and minutes, and any seconds are ignored. For
        // example, "00:30" gives 0*3600 + 30*60 = 1800 seconds.
        String[] time_split = txt_select_time.getText().toString().split(":");
        int time = Integer.valueOf(StringUtil.removeUnit(time_split[0])) * 60 * 60;
        time += (Integer.valueOf(StringUtil.removeUnit(time_split[1]))) * 60;

        UserInfoManager.getInstance().setmRunAge(age);
        UserInfoManager.getInstance().setmRunWeight(weight);
        UserInfoManager.getInstance().setmRunTime(time);

        UnitUtil.getFloatBy1f(StorageParam.getMinSpeed(mContext));

        // Assigns the array reference rather than a copy, so later in-place changes to mLevelList
        // stay visible through RunningDataManager.
        RunningDataManager.getInstance().levelArray = mLevelList;
    }

    /**
     * 隐藏下拉页面
     */
    public void shortDownPop(){
        // Closes whichever keypad is showing, skipping any that was never created.
        if(otherCalc != null){
            if(otherCalc.isShowingPopWindow()){
                otherCalc.stopPopupWindow();
            }
        }

        if(timeCalc != null){
            if(timeCalc.isShowingPopWindow()){
                timeCalc.stopPopupWindow();
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Each resume re-arms the idle timer, removing the old message first so only one is
        // pending.
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){

        // Every touch re-arms the idle timer before normal dispatch, so touches that child views
        // consume also count as activity.
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);

        return super.dispatchTouchEvent(ev);
    }
}
