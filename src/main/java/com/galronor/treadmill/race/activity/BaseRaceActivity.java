/*
 * Base for race screens, fixing the setup order in onCreate: layout, back and home buttons with
 * the login flag, subclass init, setInfo, listeners, then safe-key callback registration and a
 * safety query. Every click except the start button buzzes, and home quits through
 * releaseQuitProc. Nonzero errors that ErrorProcManager does not treat as level errors also go to
 * releaseQuitProc. Subclasses supply the layout, setup and chart and run hooks.
 */
package com.galronor.treadmill.race.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.util.SafeKeyTimer;
import com.galronor.treadmill.util.Support;

public abstract class BaseRaceActivity extends BaseActivity implements View.OnClickListener, SafeKeyTimer.SafeTimerCallBack {
    public final int MSG_PROC_ENABLE_CONTINUE = 1004;
    public final int MSG_PROC_REFRESH_LINE_CHART = 1005;
    public boolean isLogin = false;
    abstract void init();

    abstract void setListener();

    abstract void reFlashLineChart();

    abstract void startRunning();

    public abstract int setLayout();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain btn_back and btn_home, because setBaseInit wires them next; a
        // missing id gives null and a NullPointerException at setOnClickListener.
        setContentView(setLayout());
        // Runs before setInfo because it sets isLogin, which setInfo reads.
        setBaseInit();
        init();
        setInfo();
        setListener();
        // Registered only after views and listeners exist, so safe-key callbacks find the screen
        // ready.
        SafeKeyTimer.getInstance().registerSafeCb(this);
        isOk();
    }

    public ImageView btn_back,//返回
            btn_home;

    @Override
    public void onClick(View v) {
        // A subclass overriding onClick has to call super to keep the buzz and the home handling;
        // a back click only buzzes here.
        if (v.getId() != R.id.btn_start) {
            Support.buzzerRingOnce();
        }

        if (v.getId() == R.id.btn_home) {
            // Home quits with true and error value 0, while error-driven quits pass false and the
            // error code.
            releaseQuitProc(true,0);
        }
    }

    private void setBaseInit() {
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_home = (ImageView) findViewById(R.id.btn_home);
        // 设置监听事件
        btn_back.setOnClickListener(this);
        btn_home.setOnClickListener(this);
        // Login state is read once at creation and not refreshed later.
        isLogin = UserInfoManager.getInstance().isLogin();
    }

    public void setInfo() {
        if (isLogin) {
            UserInfoManager.getInstance().getmAge();
            UserInfoManager.getInstance().getmWeight();
            UserInfoManager.getInstance().getmProgramTime();
        }
    }
    //所需信息的接口
    public void setRunInfo() {
    }


    @Override
    public void setSafeState() {

        // Posted to the UI thread so isOk runs there, whichever thread the timer calls from.
        BaseRaceActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isOk();
            }
        });
    }

    @Override
    public void onCmdEvent(Message msg) {
    }

    @Override
    public void errorEventPro(int errorValue) {
        // Zero means no error; level errors are left alone here.
        if(errorValue != 0) {
            if (!ErrorProcManager.getInstance().isLevelError(errorValue)) {
                releaseQuitProc(false, errorValue);
            }
        }
    }

    //查询安全键状态
    public void isOk() {
        SafeKeyTimer.getInstance().getIsSafe();
    }

    public void shortDownPop(){

    }
    public void sendMsgProc(int what, int times) {
        // Nothing is sent while mHandler is null. E.g. sendMsgProc(1004, 3) posts what=1004 with
        // obj int[]{3}.
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = what;
            int[] obj = new int[]{times};
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }

    }
    /**
     * Bound to the Looper of the constructing thread, normally main; with no cases, messages are
     * dropped unless a subclass replaces mHandler.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
        }
    };
}
