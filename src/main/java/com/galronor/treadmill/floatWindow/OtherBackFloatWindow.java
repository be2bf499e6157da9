/*
 * Shows a small draggable overlay button at the right edge that ends the system settings process
 * and opens the treadmill's SystemSettingActivity. The button acts on a tap, on certain serial
 * commands or errors, and on an inactivity timeout while curRpm is 0. startFloat registers this
 * object with SerialUtils, which delivers events through errorEventPro and onCmdEvent, then adds
 * the window and arms a delayed MSG_PROC_BACK_TIMER message on mMsgHandler. Touches and nonzero
 * commands re-arm that timer; stopFloat cancels it, removes the window and unregisters.
 * isBackToSetting is reset on each start and passed to backToSettingActivity.
 */
package com.galronor.treadmill.floatWindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galronor.android.ShellCmdUtils;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.serialutil.CmdMsgHandler;
import com.galronor.treadmill.serialutil.IEventProcess;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.util.Support;

public class OtherBackFloatWindow implements IEventProcess {
    private static final String TAG = "OtherBackFloatWindow";
    private FloatWindowManager mFloatWindowManager;
    private CmdMsgHandler mCmdMsgHandler;
    private WindowManager mWindowManager;
    private LinearLayout mFloatWindow = null;
    private WindowManager.LayoutParams wmParams;
    private ImageView back_float = null;
    private boolean mFloatAdded = false;
    private Activity mContext;
    private int scn_w = -1;
    private int scn_h = -1;
    private int float_win_w = -1;
    private int float_win_h = -1;
    private long last_touch_time = 0;
    private int last_x = 0;
    private int last_y = 0;
    private boolean isBackToSetting = true;


    public OtherBackFloatWindow(Context context) {
        mWindowManager = (WindowManager) ((Activity) context).getApplication().getSystemService(Context.WINDOW_SERVICE);
        mContext = (Activity) context;
        // The CmdMsgHandler is built with this object as its IEventProcess and is handed out
        // through getCmdMsgHandler.
        mCmdMsgHandler = new CmdMsgHandler(this);

    }

    @Override
    public CmdMsgHandler getCmdMsgHandler() {
        return mCmdMsgHandler;
    }

    public void startFloat(FloatWindowManager floatWindowManager) {
        this.mFloatWindowManager = floatWindowManager;
        SerialUtils.getInstance().registerOtherBackFloatWin(this);
        // get screen size
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);

        mFloatAdded = false;
        // Reset so that a plain tap passes true; only onCmdEvent clears it before triggering a
        // click.
        isBackToSetting = true;
        scn_w = dm.widthPixels;
        scn_h = dm.heightPixels;

        // create float window
        float_win_w = 115;
        // The window is a fixed 115 by 115 pixels, placed flush against the right edge at half
        // height: on a 1920x1080 display, x = 1805 and y = 540.
        float_win_h = 115;
        mFloatWindow = CreateFloatWindow(R.layout.float_window_other_back, Gravity.TOP | Gravity.LEFT, scn_w - float_win_w, scn_h / 2, float_win_w, float_win_h);
        back_float = mFloatWindow.findViewById(R.id.btn_float_window_back);
        AddView(mFloatWindow);
        // The touch listener's return value on ACTION_UP decides whether the click listener below
        // runs.
        setFloatViewListener();
        back_float.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Support.buzzerRingOnce();
                // stopFloat runs first, so the timer is cancelled and the window removed before
                // the settings process is killed and the treadmill settings screen is started.
                stopFloat();
                // The settings process id is looked up by package name and killed through a shell
                // command.
                ShellCmdUtils.getInstance().execCommand("kill " + Support.findPid(mContext, "com.android.settings"));
                Support.backToSettingActivity(mContext, "com.galronor.treadmill", "com.galronor.treadmill.settingActivity.SystemSettingActivity", isBackToSetting);
            }
        });

        // go back automatically after 10 minutes without activity
        mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        // Removing first leaves at most one pending timer message.
        mMsgHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
    }

    private LinearLayout CreateFloatWindow(int id, int gravity, int x, int y, int w, int h) {
        // inflate float window to View(mFloatWindow)
        View view = GetView(id);
        LinearLayout mWindow = (LinearLayout) view;

        // set LayoutParams (mParams)
        WindowManager.LayoutParams Params = new WindowManager.LayoutParams();
        Params.type = WindowManager.LayoutParams.TYPE_PHONE;
        Params.format = PixelFormat.RGBA_8888;
        Params.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        Params.gravity = gravity;

        Params.x = x;
        Params.y = y;
        Params.width = w;
        Params.height = h;
        Params.windowAnimations = android.R.style.Animation_Translucent; // 设置动画

        setParams(Params);

        mWindow.setLayerType(1, null);

        return mWindow;
    }

    public View GetView(int id) {
        LinearLayout mWindow = (LinearLayout) LayoutInflater.from(mContext.getApplication()).inflate(id, null);
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mWindow.measure(w, h);

        return mWindow;
    }

    private void setParams(WindowManager.LayoutParams param) {
        wmParams = param;
    }

    synchronized private void AddView(View view) {
        if ((view != mFloatWindow) || (mFloatAdded))
            return;

        mWindowManager.addView(view, wmParams);
        mFloatAdded = true;
    }

    synchronized private void RemoveView(View view) {
        if ((view != mFloatWindow) || (!mFloatAdded)) {
            return;
        }

        mWindowManager.removeView(view);
        mFloatAdded = false;
    }

    public void stopFloat() {
        // The timer is cancelled even when the early return below is taken.
        mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        if ((mFloatWindow == null) || (!mFloatAdded))
            return; // 防止Float view被移除两次
        RemoveView(mFloatWindow);
        SerialUtils.getInstance().unregisterOtherBackFloatWin(this);
        mFloatWindow = null;
    }

    public void hideFloatWindow() {
        if (mFloatWindow != null) {
            mFloatWindow.setVisibility(View.GONE);
        }
    }

    public void showFloatWindow() {
        // mFloatWindow is null before startFloat and after stopFloat, so this needs a shown
        // window.
        mFloatWindow.setVisibility(View.VISIBLE);
    }

    private void setFloatViewListener() {
        back_float.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (!mFloatAdded)
                    return false;

                // Every touch on an attached window restarts the inactivity timeout.
                mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
                mMsgHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
                boolean flag = false;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    last_touch_time = motionEvent.getEventTime();
                    last_x = (int) motionEvent.getRawX();
                    last_y = (int) motionEvent.getRawY();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    // 更新浮动窗口位置参数
                    wmParams.x = (int) motionEvent.getRawX() - mFloatWindow.getMeasuredWidth() / 2;
                    wmParams.y = (int) motionEvent.getRawY() - mFloatWindow.getMeasuredHeight() / 2 - 25;
                    mWindowManager.updateViewLayout(mFloatWindow, wmParams); // 刷新显示
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Only the press duration is checked: a press longer than 220 ms returns true,
                    // which consumes the gesture so the click does not run, while a shorter press
                    // returns false and the click fires even after a drag.
                    if ((motionEvent.getEventTime() - last_touch_time) > 220) {
                        flag = true;
                    }
                }
                return flag;
            }
        });
    }

    @Override
    public void errorEventPro(int errCode) {
        // When isDC400Fold is set, every error code, including 0, closes the window and returns to
        // settings.
        if (MachineManager.getInstance().isDC400Fold) {
            mFloatWindowManager.stopOtherBackFloatWindow(); //关闭自己
            Support.backToSettingActivity(mContext, "com.galronor.treadmill", "com.galronor.treadmill.settingActivity.SystemSettingActivity", true);
            Support.killCommonApp(mContext, "com.android.settings");
            return;
        }
        // Otherwise, code 0 and the codes ErrorProcManager treats as level errors leave the window
        // open.
        if (errCode == 0 || ErrorProcManager.getInstance().isLevelError(errCode))
            return;
        mFloatWindowManager.stopOtherBackFloatWindow(); //关闭自己
        // Error-driven returns pass true regardless of isBackToSetting, and then the settings app
        // is killed.
        Support.backToSettingActivity(mContext, "com.galronor.treadmill", "com.galronor.treadmill.settingActivity.SystemSettingActivity", true);
        Support.killCommonApp(mContext, "com.android.settings");
    }

    @Override
    public void onCmdEvent(Message msg) {
        // On E1200 devices arg1 6, and on other devices arg1 98, trigger the back action with
        // isBackToSetting cleared.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            if (msg.arg1 == 6) {
                isBackToSetting = false;
                back_float.performClick();
            }
        } else if (msg.arg1 == 98) {
            isBackToSetting = false;
            back_float.performClick();
        }
        // Any nonzero arg1, including the two above, re-arms the timeout; after such a click the
        // window is gone, so the re-armed message finds mFloatWindow null and does nothing.
        if (msg.arg1 != 0) {
            if (mMsgHandler != null) {
                mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
                mMsgHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
            }
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * timeouts are handled on that thread.
     */
    public Handler mMsgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CTConstant.MSG_PROC_BACK_TIMER:
                    // The timeout acts only while the window exists and curRpm is 0; otherwise the
                    // message is consumed without re-arming, and nothing happens until a touch or
                    // a command re-arms it.
                    if (mFloatWindow != null && MachineManager.getInstance().curRpm == 0) {
                        back_float.performClick();
                        // Records on MachineManager that this return came from the timeout rather
                        // than a tap.
                        MachineManager.getInstance().isSettingFloatTimeoutBack = true;
                    }
                    break;
            }
        }
    };

}
