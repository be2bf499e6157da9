/*
 * Provides the shared setup screen for interval programs. It binds the common start, media, back
 * and home buttons, the age, weight and total-time fields and the level chart, then calls the
 * subclass hooks from onCreate in a fixed order. Pressing start or media closes any open
 * calculator and has the subclass copy the fields into the run managers through setRunInfo. It
 * then either calls startRunning or opens media selection. The start button's enabled state
 * follows SafeKeyTimer, and one handler both applies that state and runs an idle timeout that
 * presses home while the belt is stopped; touches, key events and onResume re-arm that timeout.
 */
package com.galronor.treadmill.modeSelectActivity.intervals;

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
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.modeSelectActivity.MediaSelectActivity;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.SafeKeyTimer;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.widget.LineChartView;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfOther;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfTime;

/**
 * Subclasses supply setLayout and the four hooks; the hooks have no access modifier, so they are
 * package-private and must be implemented in this package.
 */
public abstract class BaseIntervalsActivity extends BaseActivity implements View.OnClickListener, SafeKeyTimer.SafeTimerCallBack {

    /**
     * Constructed with the activity on the UI thread, so the no-argument Handler binds to the main
     * looper and every case below may touch views directly.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // idle timeout: go back home when the belt is stopped
                case CTConstant.MSG_PROC_BACK_TIMER:
                    // Acts only while this screen is current and the belt reports zero rpm;
                    // otherwise the timeout ends here, and nothing in this class re-arms it until
                    // the next touch, key event or resume.
                    if (isCurAct) {
                        if (MachineManager.getInstance().curRpm == 0) {
                            btn_home.performClick();
                        }
                    }
                    break;
                case MSG_PROC_ENABLE_CONTINUE:
                    // The message object is the int[1] built by sendMsgProc: 0 enables start when
                    // the safety key is in place, and any other value disables it; while not safe
                    // the message changes nothing.
                    if (SafeKeyTimer.getInstance().getIsSafe()) {
                        int[] arg = (int[]) msg.obj;
                        if (arg[0] == 0) {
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
                // Runs the subclass redraw on a later handler turn, after the click that posted it
                // has returned.
                case MSG_PROC_REFRESH_LINE_CHART:
                    reFlashLineChart();
                    break;
            }

        }
    };
    public ImageView btn_start;
    public ImageView btn_media_start;
    public ImageView btn_back;
    public ImageView btn_home;
    public TextView txt_select_time;
    public TextView txt_select_age;
    public TextView txt_select_weight;
    public LineChartView linChart;
    public CalculatorPopWindowOfTime timeCalc;
    public CalculatorPopWindowOfOther otherCalc;
    public ImageView linChartUnit;

    /**
     * These must stay final with constant initializers, because the handler's switch uses them as
     * case labels and Java accepts only constant expressions there.
     */
    public final int MSG_PROC_ENABLE_CONTINUE  = 1004;
    public final int MSG_PROC_REFRESH_LINE_CHART = 1005;

    public boolean isLogin = false;
    /**
     * Holds the 30 points the line chart draws; subclasses copy at most 30 values into it.
     */
    public float[] mLevelList = new float[30];

    abstract void init();

    abstract void setInfo();

    abstract void setListener();

    abstract void setRunInfo();

    abstract void startRunning();

    public abstract int setLayout();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(setLayout());
        setBaseInit();
        init();
        setInfo();
        setListener();
        SafeKeyTimer.getInstance().registerSafeCb(this);
        isOk();
    }

    @Override
    public void onClick(View v) {
        // Start is left out because onCmdEvent rings before calling performClick on it, so a
        // key-triggered start rings only once; a touch on start rings nothing here.
        if (v.getId() != R.id.btn_start) {
            Support.buzzerRingOnce();
        }
        // btn_back gets this listener but no case here; the subclass handles it after calling this
        // method.
        switch (v.getId()) {
            case R.id.btn_media_start:
                // Open calculators are closed first, and setRunInfo runs before any new activity
                // starts, so the managers already hold the current field values.
                shortDownPop();
                setRunInfo();
                Intent mediaIntent = new Intent(mContext, MediaSelectActivity.class);
                IntentUtils.leftAnimStartActivityForResult(this, mediaIntent, false);
                break;
            case R.id.btn_start:
                shortDownPop();
                setRunInfo();
                startRunning();
                break;
            case R.id.btn_home:
                releaseQuitProc(true, 0);
                break;
            case R.id.txt_select_age:
                // Age and weight share one calculator; opening it also closes the time calculator,
                // so only one popup is on screen.
                otherCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                otherCalc.setEditType(CTConstant.Calc.AGE);
                otherCalc.setContainTextView(txt_select_age);
                otherCalc.setCap(R.string.keyboard_edit_age, -1);
                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;
            case R.id.txt_select_weight:
                otherCalc.startPopupWindow(findViewById(R.id.main), CALC_LEFT_X, CALC_LEFT_Y);
                otherCalc.setEditType(CTConstant.Calc.WEIGHT);
                otherCalc.setContainTextView(txt_select_weight);
                otherCalc.setCap(R.string.keyboard_edit_weight, -1);
                // The unit suffix follows isMetric, the same choice used when the weight text is
                // first written.
                otherCalc.setValueUnit(" " + (isMetric ? getString(R.string.unit_kg) : getString(R.string.unit_lbs)));
                if (timeCalc.isShowingPopWindow()) {
                    timeCalc.stopPopupWindow();
                }
                break;
        }
    }

    @Override
    public void setSafeState() {
        // The button update is posted to the UI thread because view state must change there, and
        // the thread of this callback is chosen by SafeKeyTimer.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isOk();
            }
        });
    }

    @Override
    public void onCmdEvent(Message msg) {
        // While an error is active, key events are ignored unless it is a level error.
        if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) {
            return;
        }
        // Key codes depend on device type: E1200 uses 0x10 for start and 6 for home, and other
        // devices use 0x64 and 0x62.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            if (msg.arg1 == 0x10) {
                // A key start is taken only when start is enabled and no calculator popup is open,
                // so a key cannot start a run while a value is being edited.
                if (btn_start.isEnabled() && !timeCalc.isShowingPopWindow() && !otherCalc.isShowingPopWindow()) {
                    Support.buzzerRingOnce();
                    btn_start.performClick();
                }
            } else if (msg.arg1 == 6) {
                // return home
                Support.buzzerRingLong(1000L);
                releaseQuitProc(true, 0);
            }
        } else {
            if (msg.arg1 == 0x64) {
                if (btn_start.isEnabled() && !timeCalc.isShowingPopWindow() && !otherCalc.isShowingPopWindow()) {
                    Support.buzzerRingOnce();
                    btn_start.performClick();
                }
            } else if (msg.arg1 == 0x62) {
                // return home
                Support.buzzerRingLong(1000L);
                releaseQuitProc(true, 0);
            }
        }
        // Any non-zero key code counts as activity and restarts the idle timeout, including one
        // that just triggered home.
        if (msg.arg1 != 0 && mHandler != null) {
            mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
            mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
        }
    }

    @Override
    public void errorEventPro(int curError) {
        // When isDC400Fold is set, the page quits for any curError, 0 included; otherwise 0 or a
        // level error keeps the page open and any other code quits.
        if (MachineManager.getInstance().isDC400Fold) {
            releaseQuitProc(false, curError);
        } else if (curError == 0 || ErrorProcManager.getInstance().isLevelError(curError)) {
            // no error or a level error: stay on this page
        } else {
            releaseQuitProc(false, curError);
        }
    }

    /**
     * Mirrors the safety state into start; it runs once at creation and again each time
     * SafeKeyTimer calls setSafeState.
     */
    public void isOk() {
        if (SafeKeyTimer.getInstance().getIsSafe()) {
            btn_start.setEnabled(true);
        } else {
            btn_start.setEnabled(false);
        }
    }

    /**
     * Requires setContentView to have run. The calculators are created here, before init, so
     * subclass click handlers can use timeCalc and otherCalc directly.
     */
    private void setBaseInit() {
        btn_start = (ImageView) findViewById(R.id.btn_start);
        btn_media_start = (ImageView) findViewById(R.id.btn_media_start);
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_home = (ImageView) findViewById(R.id.btn_home);
        txt_select_age = (TextView) findViewById(R.id.txt_select_age);
        txt_select_weight = (TextView) findViewById(R.id.txt_select_weight);
        txt_select_time = (TextView) findViewById(R.id.txt_select_time);
        linChart = (LineChartView) findViewById(R.id.select_line_chart);
        linChartUnit = (ImageView) findViewById(R.id.img_select_line_chart_unit);

        btn_start.setOnClickListener(this);
        btn_media_start.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        btn_home.setOnClickListener(this);
        txt_select_age.setOnClickListener(this);
        txt_select_weight.setOnClickListener(this);
        timeCalc = new CalculatorPopWindowOfTime(mContext);
        otherCalc = new CalculatorPopWindowOfOther(mContext);
        // Login state is read once here, for setInfo to choose between the user's age and weight
        // and the defaults.
        isLogin = UserInfoManager.getInstance().isLogin();
    }

    /**
     * Wraps para in a one-element int array as msg.obj, the form MSG_PROC_ENABLE_CONTINUE reads;
     * nothing is sent if the handler is null.
     */
    public void sendMsgProc(int msgProc, int para) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = msgProc;
            int[] object = new int[1];
            object[0] = para;
            msg.obj = object;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * The base does nothing, so MSG_PROC_REFRESH_LINE_CHART has no visible effect in a subclass
     * that does not override this.
     */
    public void reFlashLineChart() {
        // 子类需要重写
    }

    public void shortDownPop() {
        if (otherCalc != null && otherCalc.isShowingPopWindow()) {
            otherCalc.stopPopupWindow();
        }
        if (timeCalc != null && timeCalc.isShowingPopWindow()) {
            timeCalc.stopPopupWindow();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // go back home after 10 minutes without input
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending timeout so it cannot press home after this activity is destroyed.
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch, on any view, restarts the idle timeout before normal dispatch continues.
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
        return super.dispatchTouchEvent(ev);
    }

}
