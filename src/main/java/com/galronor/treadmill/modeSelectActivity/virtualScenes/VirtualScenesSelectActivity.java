/*
 * Lets the user pick one of four virtual scenes, then edit age, weight and workout time before
 * starting a virtual-scene run. The screen has two pages: picking a scene through changeSelectVr
 * hides page one and shows page two with the scene's preview, and back returns to page one before
 * leaving the activity. Start is enabled only when SafeKeyTimer reports safe at that moment, and
 * the setSafeState callback re-checks this. setRunInfo parses the edited texts, stores them in
 * UserInfoManager and RunningDataManager, and opens VirtualScenesRunningActivity. An idle timer on
 * mHandler goes home when there has been no touch or command and the belt is stopped.
 */
package com.galronor.treadmill.modeSelectActivity.virtualScenes;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.InitParam;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.runningActivity.virtualScenes.VirtualScenesRunningActivity;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.SafeKeyTimer;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfOther;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfTime;

public class VirtualScenesSelectActivity extends BaseActivity implements
        View.OnClickListener, SafeKeyTimer.SafeTimerCallBack {

    /**
     * Handled by mHandler, where the int carried in msg.obj decides whether start is enabled.
     * sendMsgProc builds such messages.
     */
    public final int MSG_PROC_ENABLE_CONTINUE = 1004;

    public final int MSG_PROC_REFRESH_LINE_CHART = 1005;

    private ImageView btn_back;
    private ImageView btn_home;
    private ImageView btn_start;
    /**
     * Level table for the run. initInfo fills its 30 entries, and setRunInfo hands this same array
     * object to RunningDataManager.levelArray, so a write through either reference is seen by
     * both.
     */
    public float[] mLevelList = new float[30];

    private RelativeLayout layout_vr_select_p1;
    private RelativeLayout rl_sd_error;
    private RelativeLayout layout_vr_select_p2;

    private ImageView img_vr_select_tg;

    private TextView txt_select_age;
    private TextView txt_select_weight;
    private TextView txt_select_time;
    private ImageView btn_logo;
    /**
     * Calculator popups: otherCalc edits age and weight, and timeCalc edits time. onClick opens
     * one at a time and closes the other.
     */
    public CalculatorPopWindowOfOther otherCalc;
    public CalculatorPopWindowOfTime timeCalc;
    /**
     * vrNum indexes CTConstant.vrVideoFile and must stay in 0..3. vrImgID is the preview drawable
     * for that scene.
     */
    private int vrNum = 0;
    private int vrImgID = 0;

    private ToggleButton toggle_vr_speed_sync;

    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROC_ENABLE_CONTINUE:
                    // Nothing changes while the key is not safe. Otherwise a data[0] of 0 enables
                    // start and any other value disables it. For example,
                    // sendMsgProc(MSG_PROC_ENABLE_CONTINUE, 0) enables it and a value of 2
                    // disables it.
                    if (SafeKeyTimer.getInstance().getIsSafe()) {
                        int[] data = (int[]) msg.obj;
                        if (data[0] == 0) {
                            if (SafeKeyTimer.getInstance().getIsSafe()) {
                                btn_start.setEnabled(true);
                            } else {
                                btn_start.setEnabled(false);
                            }
                        } else {
                            btn_start.setEnabled(false);
                        }
                    }
                    break;
                // idle timeout: go home when the belt is standing still
                case CTConstant.MSG_PROC_BACK_TIMER:
                    // Fires only when the activity is current and curRpm is 0. Otherwise the
                    // message is dropped and waits for the next touch, command or resume to be
                    // posted again.
                    if (isCurAct) {
                        if (MachineManager.getInstance().curRpm == 0) {
                            btn_home.performClick();
                        }
                    }

                    break;
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vr);
        // mRunMode must be set before initInfo, which uses it to choose the runModeLevel row
        // copied into mLevelList.
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_VIRTUAL_SCENE
                .ordinal();
        // Each visit starts on the tropical scene, and the shared vrSceneVideoNo is overwritten to
        // match, whatever it held before.
        vrNum = 0;
        vrImgID = R.drawable.btn_virtual_scenes_tropical_1;
        RunningDataManager.getInstance().vrSceneVideoNo = vrNum;
        init();
        initInfo();
        setListener();
        // Registers for safe-key changes, then isOk sets the start button's first enabled state.
        SafeKeyTimer.getInstance().registerSafeCb(this);
        isOk();
    }

    @Override
    public void onResume() {
        super.onResume();
        Support.setLogoIcon(mContext, btn_logo);
        // restart the 10 minute idle timer
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
    }

    @Override
    public void onCmdEvent(Message msg) {
        // Key commands are acted on only when no error is set or the error is a level error. The
        // idle timer restart below runs in every case.
        if (!ErrorProcManager.getInstance().isHasERR
                || ErrorProcManager.getInstance().isLevelError()) {
            if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200
                    .ordinal()) {
                // E1200 uses arg1 16 to start and 6 to quit, and other models use 100 and 98.
                // Starting first applies the current vrNum through changeSelectVr, which also
                // shows page two, then clicks start, which runs setRunInfo. Nothing happens if
                // start is disabled.
                if (msg.arg1 == 16) {
                    if (btn_start.isEnabled()) {
                        Support.buzzerRingOnce();
                        changeSelectVr();
                        btn_start.performClick();
                    }

                } else if (msg.arg1 == 6) {
                    Support.buzzerRingLong(1000);
                    releaseQuitProc(true, 0);
                }
            } else {
                if (msg.arg1 == 100) {
                    if (btn_start.isEnabled()) {
                        Support.buzzerRingOnce();
                        changeSelectVr();
                        btn_start.performClick();
                    }
                } else if (msg.arg1 == 98) {
                    Support.buzzerRingLong(1000);
                    releaseQuitProc(true, 0);
                }
            }
        }

        // Any non-zero arg1 pushes the idle timeout back, including keys ignored above because of
        // an error.
        if (0 != msg.arg1 && null != mHandler) {
            mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
            mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
        }
    }

    @Override
    public void errorEventPro(int errTag) {
        // A DC400Fold machine quits on every errTag, including 0. Other machines ignore 0 and
        // level errors.
        if (MachineManager.getInstance().isDC400Fold) {
            releaseQuitProc(false, errTag);
        } else {
            if (0 != errTag && !ErrorProcManager.getInstance().isLevelError(errTag)) {
                releaseQuitProc(false, errTag);
            }
        }
    }

    @Override
    public void setSafeState() {
        // runOnUiThread runs isOk on the UI thread, at once if already there, because isOk changes
        // the start button's enabled state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isOk();
            }
        });
    }

    public void isOk() {
        if (SafeKeyTimer.getInstance().getIsSafe()) {
            btn_start.setEnabled(true);
        } else {
            btn_start.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Start is the only button that does not buzz here.
        if (R.id.btn_start != v.getId()) {
            Support.buzzerRingOnce();
        }
        switch (v.getId()) {
            case R.id.btn_home:
                releaseQuitProc(true, 0);
                break;
            case R.id.btn_back:
                // Back works in two steps. From page two it returns to page one and closes any
                // open calculator, staying on this screen. From page one it closes the popups and
                // finishes.
                if (layout_vr_select_p2.getVisibility() == View.VISIBLE) {
                    layout_vr_select_p2.setVisibility(View.GONE);
                    layout_vr_select_p1.setVisibility(View.VISIBLE);
                    if (timeCalc.isShowingPopWindow()) {
                        timeCalc.stopPopupWindow();
                    }
                    if (otherCalc.isShowingPopWindow()) {
                        otherCalc.stopPopupWindow();
                    }
                } else {
                    this.shortDownPop();
                    finish();
                }
                break;
            case R.id.btn_start:
                this.shortDownPop();
                setRunInfo();
                break;
            // Each edit field opens its calculator anchored to the main view and bound to that
            // TextView, then closes the other calculator so only one popup shows.
            case R.id.txt_select_age:
                otherCalc.startPopupWindow(findViewById(R.id.main),
                        BaseActivity.CALC_LEFT_X, BaseActivity.CALC_LEFT_Y);
                otherCalc.setEditType(CTConstant.Calc.AGE);
                otherCalc.setContainTextView(txt_select_age);
                otherCalc.setCap(R.string.keyboard_edit_age, -1);
                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;
            case R.id.txt_select_weight:
                otherCalc.startPopupWindow(findViewById(R.id.main),
                        BaseActivity.CALC_LEFT_X, BaseActivity.CALC_LEFT_Y);
                otherCalc.setEditType(CTConstant.Calc.WEIGHT);
                otherCalc.setContainTextView(txt_select_weight);
                // The unit follows isMetric, matching how initInfo wrote the weight and how
                // setRunInfo reads it back.
                otherCalc.setValueUnit(getString(isMetric ? R.string.unit_kg
                        : R.string.unit_lbs));
                otherCalc.setCap(R.string.keyboard_edit_weight, -1);
                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;
            case R.id.txt_select_time:
                timeCalc.startPopupWindow(findViewById(R.id.main),
                        BaseActivity.CALC_LEFT_X, BaseActivity.CALC_LEFT_Y);
                timeCalc.setEditType(CTConstant.Calc.HR);
                timeCalc.setContainTextView(txt_select_time);
                timeCalc.setChainType(CTConstant.Calc.HR_MIN);
                timeCalc.setShowTimeUnit(true);
                if (otherCalc.isShowingPopWindow()) {
                    otherCalc.stopPopupWindow();
                }
                break;
            // Scene buttons set vrNum and vrImgID together, so the preview shown on page two
            // matches the scene whose video setRunInfo checks.
            case R.id.btn_vr_tropical:
                vrNum = 0;
                vrImgID = R.drawable.btn_virtual_scenes_tropical_1;
                changeSelectVr();
                break;
            case R.id.btn_vr_beaches:
                vrNum = 1;
                vrImgID = R.drawable.btn_virtual_scenes_beaches_1;
                changeSelectVr();
                break;
            case R.id.btn_vr_forests:
                vrNum = 2;
                vrImgID = R.drawable.btn_virtual_scenes_forests_1;
                changeSelectVr();
                break;
            case R.id.btn_vr_mountains:
                vrNum = 3;
                vrImgID = R.drawable.btn_virtual_scenes_mountains_1;
                changeSelectVr();
                break;
            // This button sits in rl_sd_error, which is shown when the scene video is missing, and
            // it leaves for home.
            case R.id.sd_error_ok:
                releaseQuitProc(true, 0);
                break;
            default:
                break;
        }
    }

    private void init() {
        btn_logo = (ImageView) findViewById(R.id.btn_logo);
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_home = (ImageView) findViewById(R.id.btn_home);
        btn_start = (ImageView) findViewById(R.id.btn_start);
        layout_vr_select_p1 = (RelativeLayout) findViewById(R.id.layout_vr_select_p1);
        rl_sd_error = (RelativeLayout) findViewById(R.id.rl_sd_error);
        toggle_vr_speed_sync = (ToggleButton) findViewById(R.id.toggle_vr_speed_sync);
        // Page one is made visible and page two hidden here, whatever the layout file sets.
        layout_vr_select_p1.setVisibility(View.VISIBLE);
        layout_vr_select_p2 = (RelativeLayout) findViewById(R.id.layout_vr_select_p2);

        img_vr_select_tg = (ImageView) findViewById(R.id.img_vr_select_tg);
        txt_select_age = (TextView) findViewById(R.id.txt_select_age);
        txt_select_weight = (TextView) findViewById(R.id.txt_select_weight);
        txt_select_time = (TextView) findViewById(R.id.txt_select_time);
        layout_vr_select_p2.setVisibility(View.GONE);
        otherCalc = new CalculatorPopWindowOfOther(mContext);
        timeCalc = new CalculatorPopWindowOfTime(mContext);
    }

    private void initInfo() {
        int curAge = InitParam.defaultAge;
        float curWeight = InitParam.defaultWeight;
        // These defaults apply when no user is logged in; 1800 seconds is 30 minutes. Weight is
        // held in kg and is converted to lb for display when isMetric is false.
        long curTime = 1800L;
        if (UserInfoManager.getInstance().isLogin()) {
            curAge = UserInfoManager.getInstance().getmAge();
            curWeight = UserInfoManager.getInstance().getmWeight();
            curTime = UserInfoManager.getInstance().getmProgramTime();
        }
        txt_select_age.setText("" + curAge);
        txt_select_weight.setText(isMetric ? UnitUtil.getFloatToInt(curWeight)
                + " " + getString(R.string.unit_kg) : UnitUtil
                .getFloatToInt(UnitUtil.getKgToLb1(curWeight))
                + " "
                + getString(R.string.unit_lbs));
        txt_select_time.setText(TimeStringUtil.getSecToRemainHourMin(curTime));
        toggle_vr_speed_sync.setChecked(StorageParam
                .getVrSpeed(mContext));
        // 监听器尚未设置, 存储的速度同步设置在此直接交给本次运动
        RunningDataManager.getInstance().vrSpeedSync = toggle_vr_speed_sync.isChecked();
        // Copies exactly 30 levels. The runModeLevel row for mRunMode must hold at least 30
        // entries, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(
                RunParamTableManager.getInstance(this).runModeLevel[RunningDataManager
                        .getInstance().mRunMode], 0, mLevelList, 0, 30);
    }

    private void setListener() {
        btn_back.setOnClickListener(this);
        btn_home.setOnClickListener(this);
        btn_start.setOnClickListener(this);
        findViewById(R.id.btn_vr_tropical).setOnClickListener(this);
        findViewById(R.id.btn_vr_beaches).setOnClickListener(this);
        findViewById(R.id.btn_vr_forests).setOnClickListener(this);
        findViewById(R.id.btn_vr_mountains).setOnClickListener(this);

        findViewById(R.id.sd_error_ok).setOnClickListener(this);
        // Each change updates the current run's setting and stores it for later visits.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                RunningDataManager.getInstance().vrSpeedSync = isChecked;
                StorageParam.setVrSpeed(mContext, isChecked);
                Support.buzzerRingOnce();
            }
        };
        toggle_vr_speed_sync.setOnCheckedChangeListener(listener);
        txt_select_age.setOnClickListener(this);
        txt_select_weight.setOnClickListener(this);
        txt_select_time.setOnClickListener(this);
    }

    private void changeSelectVr() {
        // Out-of-range scene numbers are ignored, so vrSceneVideoNo stays a valid index into
        // vrVideoFile.
        if (vrNum >= 0 && vrNum < 4) {
            RunningDataManager.getInstance().vrSceneVideoNo = vrNum;
            img_vr_select_tg.setImageDrawable(ContextCompat.getDrawable(mContext,vrImgID));
            layout_vr_select_p2.setVisibility(View.VISIBLE);
            layout_vr_select_p1.setVisibility(View.GONE);
        }
    }

    private void setRunInfo() {
        // Without the chosen scene's video file, the error layout is shown and nothing is stored
        // or started.
        if (!Support.isCheckExist(CTConstant.getVrVideoPath(RunningDataManager
                .getInstance().vrSceneVideoNo))) {
            rl_sd_error.setVisibility(View.VISIBLE);
            return;
        }
        // After the unit is removed, each text must be a whole number, or Integer.valueOf throws
        // NumberFormatException; a weight text of 70.5 would throw.
        int editAge = Integer.valueOf(txt_select_age.getText()
                .toString().trim());
        float editWeight = Integer.valueOf(isMetric ? StringUtil
                .removeUnit(txt_select_weight.getText().toString().trim())
                : StringUtil.removeUnit(txt_select_weight.getText().toString()
                .trim()));
        // Time is read as hours:minutes. For example, 1:15 gives 1*3600 + 15*60 = 4500 seconds,
        // any further field is ignored, and text without a colon throws
        // ArrayIndexOutOfBoundsException at curTime[1].
        String[] curTime = txt_select_time.getText().toString()
                .split(":");
        int editTime = Integer.valueOf(StringUtil.removeUnit(curTime[0]))
                .intValue()
                * 60
                * 60
                + Integer.valueOf(StringUtil.removeUnit(curTime[1])).intValue()
                * 60;
        RunningDataManager.getInstance().levelArray = mLevelList;
        UserInfoManager.getInstance().setmRunAge(editAge);
        // Weight is stored in kg, so imperial input is converted from lb first.
        UserInfoManager.getInstance().setmRunWeight(isMetric ? editWeight : UnitUtil.getLbToKg1(editWeight));
        UserInfoManager.getInstance().setmRunTime(editTime);
        // The run mode is saved before the running activity starts.
        StorageParam.setRunMode(mContext,
                RunningDataManager.getInstance().mRunMode);
        Intent intent = new Intent();
        intent.setClass(mContext, VirtualScenesRunningActivity.class);
        IntentUtils.leftAnimStartActivityForResult(this, intent, false);
    }

    /**
     * Wraps data in a one-element int array, the shape that the MSG_PROC_ENABLE_CONTINUE case
     * casts msg.obj to.
     */
    public void sendMsgProc(int what, int data) {
        if (null != mHandler) {
            Message msg = new Message();
            msg.what = what;
            int[] mesg = new int[1];
            mesg[0] = data;
            msg.obj = mesg;
            mHandler.sendMessage(msg);
        }

    }

    /**
     * Closes whichever calculator popup is showing, and does nothing when neither exists or is
     * showing.
     */
    public void shortDownPop() {
        if (null != otherCalc) {
            if (otherCalc.isShowingPopWindow()) {
                otherCalc.stopPopupWindow();
            }
        }
        if (null != timeCalc) {
            if (timeCalc.isShowingPopWindow()) {
                timeCalc.stopPopupWindow();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending timer so it cannot click home after the activity is destroyed.
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The timer restarts before the event reaches any view, so the timeout counts from the
        // last touch.
        this.mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        this.mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
        return super.dispatchTouchEvent(ev);
    }
}
