/*
 * Shared base for custom-program setup screens. onCreate inflates the subclass layout, binds the
 * start, media and home views and two calculator popups, fills age, weight, time and a 30-entry
 * incline table with defaults, then lets the subclass attach listeners. The start button follows
 * the safety-key state, both through the SafeKeyTimer callback and through
 * MSG_PROC_ENABLE_CONTINUE messages on mHandler. Start and media read the shown values back into
 * run age, kg weight, seconds and incline table before moving on, and hardware key codes or error
 * events can also start or leave the screen.
 */
package com.galronor.treadmill.modeSelectActivity.custom;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public abstract class BaseCustomActivity
        extends BaseActivity
        implements View.OnClickListener
        ,SafeKeyTimer.SafeTimerCallBack
{

    public float defLevel = 12;
    /**
     * Copies defLevel's value when the object is built, so later changes to defLevel do not reach
     * it.
     */
    public float curMaxLevel = defLevel;
    public float absLevel = 0;
    /**
     * Filled by setInfo from the current run mode's row of the incline table, then handed to
     * RunningDataManager by setRunInfo.
     */
    public float[] mLevelList = new float[30]; // 默认的坡度表数据

    /**
     * setRunInfo parses this text back into numbers, so the formats written in setInfo must stay
     * parsable.
     */
    public TextView txt_select_age,txt_select_weight,txt_select_time;
    public ImageView btn_start,linChartUnit;//跑步
    public ImageView btn_media;    //多媒体选择
    public ImageView btn_home,btn_back;    //退出

    /**
     * Stays null unless the subclass assigns it in init, which runs before setInfo configures it.
     */
    public LineChartView linChart;
    public CalculatorPopWindowOfTime timeCalc;
    public CalculatorPopWindowOfOther otherCalc;


    /**
     * Codes handled by mHandler; see sendMsgProc for how the int value travels.
     */
    public final int MSG_PROC_ENABLE_CONTINUE = 1004;
    public final int MSG_PROC_REFRESH_LINE_CHART = 1005;


    /**
     * Read once in setBaseInit and used by setInfo to choose profile values over the InitParam
     * defaults.
     */
    public boolean isLogin = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: views must exist before setBaseInit binds them, and init runs before
        // setInfo so a subclass can set linChart first.
        super.onCreate(savedInstanceState);
        setContentView(setLayout());
        setBaseInit();
        init();
        setInfo();
        setListener();
        SafeKeyTimer.getInstance().registerSafeCb(this);
        // Sets the first enabled state, since the safety callback only fires on later changes.
        isOk();
    }

    @Override
    public void onClick(View view) {
        // onCmdEvent rings before calling performClick, so leaving start out here keeps a
        // key-triggered start to a single beep.
        if(view.getId() != R.id.btn_start){
            Support.buzzerRingOnce();
        }
        switch (view.getId()){
            case R.id.btn_start:
                // Popups close before the shown values are read and the run begins.
                shortDownPop();
                setRunInfo();
                startRunning();
                break;
            case R.id.btn_media:
                // Saves the current selections first so they carry through the media screen.
                setRunInfo();
                Intent intent = new Intent(mContext, MediaSelectActivity.class);
                IntentUtils.leftAnimStartActivityForResult(this, intent, false);
                break;
            case R.id.btn_home:
                releaseQuitProc(true, 0);
                break;
            case R.id.btn_back:
                shortDownPop();
                finish();
                break;

            default:
                break;
        }
    }
    @Override
    public void setSafeState() {
        // The callback changes a view, so the work is posted to the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isOk();
            }
        });
    }

    /**
     * Start is enabled exactly when the safety key reports safe.
     */
    public void isOk(){
        if(SafeKeyTimer.getInstance().getIsSafe()){
            btn_start.setEnabled(true);
        }else {
            btn_start.setEnabled(false);
        }
    }
    @Override
    public void onCmdEvent(Message msg) {
        // While an error is flagged, only level errors let key events through; any other error
        // drops every key.
        if (ErrorProcManager.getInstance().isHasERR) {
            if (!ErrorProcManager.getInstance().isLevelError()) {
                return;
            }
        }
        // E1200 machines use codes 16 and 6 for start and exit; other devices use 100 and 98.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            if (msg.arg1 == 16) {
                if (btn_start.isEnabled()) {
                    // A start key is ignored while either calculator popup is open.
                    if (!timeCalc.isShowingPopWindow() &&
                            !otherCalc.isShowingPopWindow()) {
                        Support.buzzerRingOnce();
                        btn_start.performClick();
                    }
                }
            } else if (msg.arg1 == 6) {
                Support.buzzerRingLong(1000);
                releaseQuitProc(true, 0);
            }
        } else {
            if (msg.arg1 == 100) {
                if (btn_start.isEnabled()) {
                    if (!timeCalc.isShowingPopWindow() &&
                            !otherCalc.isShowingPopWindow()) {
                        Support.buzzerRingOnce();
                        btn_start.performClick();
                    }
                }
            } else if (msg.arg1 == 98) {
                Support.buzzerRingLong(1000);
                releaseQuitProc(true, 0);
            }
        }
    }
    @Override
    public void errorEventPro(int errorValue) {
        // With the fold flag set, any error value, even 0, leaves the screen; otherwise only
        // non-zero values that are not level errors do, so 0 does nothing.
        if (MachineManager.getInstance().isDC400Fold) {
            releaseQuitProc(false, errorValue);
        } else if (errorValue != 0 && !ErrorProcManager.getInstance().isLevelError(errorValue)) {
            releaseQuitProc(false, errorValue);
        }
    }

    /**
     * 基本初始化
     */
    private void setBaseInit() {
        btn_start = (ImageView) findViewById(R.id.btn_start);
        btn_media = (ImageView) findViewById(R.id.btn_media);
        btn_home = (ImageView) findViewById(R.id.btn_home);

        txt_select_age = (TextView) findViewById(R.id.txt_select_age);
        txt_select_weight = (TextView) findViewById(R.id.txt_select_weight);
        txt_select_time = (TextView) findViewById(R.id.txt_select_time);

        btn_start.setOnClickListener(this);
        btn_media.setOnClickListener(this);
        btn_home.setOnClickListener(this);
        txt_select_age.setOnClickListener(this);
        // Created here, so shortDownPop and onCmdEvent can rely on them after onCreate.
        timeCalc = new CalculatorPopWindowOfTime(this.mContext);
        otherCalc = new CalculatorPopWindowOfOther(this.mContext);

        isLogin = UserInfoManager.getInstance().isLogin();
    }

    /**
     * 向页面 Handler 发送消息，数值放在 obj 的 int 数组中
     */
    public void sendMsgProc(int msgWhat, int msgValue) {
        // The message is dropped when no handler exists; the value is wrapped in a one-element int
        // array in obj.
        if (mHandler != null) {
            Message message = new Message();
            message.what = msgWhat;
            int[] msgDataArray = new int[1];
            msgDataArray[0] = msgValue;
            message.obj = msgDataArray;
            mHandler.sendMessage(message);
        }
    }

    /**
     * 页面消息处理
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // When the key is not safe the message is ignored and the button keeps its state;
                // when safe, 0 enables start and any other value disables it.
                case MSG_PROC_ENABLE_CONTINUE:
                    if(SafeKeyTimer.getInstance().getIsSafe()){
                        int[] receiveMsgDataArray = (int[]) msg.obj;
                        if (receiveMsgDataArray[0] == 0) {
                            if(SafeKeyTimer.getInstance().getIsSafe()){
                                btn_start.setEnabled(true);
                            }else {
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
                default:
                    break;
            }
        }
    };



    /**
     * 设置默认数值
     */
    public void setInfo() {
        int defAge = InitParam.defaultAge;
        float defWeight = InitParam.defaultWeight;
        // 30 minutes, that is 1800 seconds, unless a logged-in profile supplies its own time.
        long defTime = 30 * 60;
        if (isLogin) {
            defAge = UserInfoManager.getInstance().getmAge();
            defWeight = UserInfoManager.getInstance().getmWeight();
            defTime = UserInfoManager.getInstance().getmProgramTime();
        }
        txt_select_age.setText(defAge + "");
        // Weight shows as a whole number with a unit; imperial first converts kg to lb, for
        // example 70 kg becomes about 154 lbs.
        txt_select_weight.setText(isMetric ? UnitUtil.getFloatToInt(defWeight) + " " + getString(R.string.unit_kg) : UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(defWeight)) + " " + getString(R.string.unit_lbs));
        // setRunInfo splits this text on ':' and reads the first two parts as hours and minutes.
        txt_select_time.setText(TimeStringUtil.getSecToRemainHourMin(defTime));
        // 获取默认坡度表
        System.arraycopy(RunParamTableManager.getInstance(this).runModeLevel[RunningDataManager.getInstance().mRunMode], 0,
                mLevelList, 0, 30);

        // The chart is display-only here and shares the mLevelList array rather than a copy.
        if (linChart != null) {
            linChart.setClickAble(false);
            linChart.setLevelList(mLevelList);

        }
    }

    /**
     * 设置运行参数
     */
    public void setRunInfo() {
        // Integer.valueOf throws NumberFormatException if the text is not numeric after trimming
        // and unit removal.
        int age = Integer.valueOf(txt_select_age.getText().toString().trim());
        float weight = Integer.valueOf(StringUtil.removeUnit(txt_select_weight.getText().toString().trim())).intValue();
        // Run weight is stored in kg; for example "150 lbs" parses to 150 and is converted with
        // getLbToKg1.
        float runWeight = isMetric ? weight : UnitUtil.getLbToKg1(weight);
        String[] times = txt_select_time.getText().toString().split(":");
        // Example: "1:30" gives 1*3600 + 30*60 = 5400 seconds; any part after the second is not
        // read.
        int time = Integer.valueOf(StringUtil.removeUnit(times[0])) * 60 * 60;
        time += Integer.valueOf(StringUtil.removeUnit(times[1])) * 60;

        UserInfoManager.getInstance().setmRunAge(age);
        UserInfoManager.getInstance().setmRunWeight(runWeight);
        UserInfoManager.getInstance().setmRunTime(time);
        UnitUtil.getFloatBy1f(StorageParam.getMinSpeed(mContext));

        // Assigns the same array reference, so later edits to mLevelList here are also seen
        // through RunningDataManager.
        RunningDataManager.getInstance().levelArray = mLevelList;

    }

    /**
     * 关闭弹出的计算器窗口
     */
    public void shortDownPop(){
        // Each popup is stopped only if it exists and is showing.
        if (otherCalc != null) {
            if (otherCalc.isShowingPopWindow()) {
                otherCalc.stopPopupWindow();
            }
        }
        if (timeCalc != null) {
            if (timeCalc.isShowingPopWindow()) {
                timeCalc.stopPopupWindow();
            }
        }
    }
    /**
     * Layout id inflated in onCreate before any view is bound.
     */
    public abstract int setLayout() ;

    /**
     * Runs after base binding and before defaults are set.
     */
    public abstract void init()  ;

    /**
     * Called after setInfo, so listeners see the filled-in values.
     */
    public abstract void setListener();

    /**
     * Invoked when mHandler receives MSG_PROC_REFRESH_LINE_CHART.
     */
    public abstract void reFlashLineChart();

    /**
     * Called from the start button after popups close and run info has been saved.
     */
    public abstract void startRunning();

}
