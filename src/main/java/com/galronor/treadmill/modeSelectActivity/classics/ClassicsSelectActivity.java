/*
 * Menu of the six classic programs. Tapping one opens its setup activity through IntentUtils, back
 * closes the menu and home calls releaseQuitProc. It uses the same idle-timeout pattern as the
 * setup screens: onResume, touches and non-zero key commands re-arm one delayed
 * MSG_PROC_BACK_TIMER on mMsgHandler. That message presses home when the activity is current and
 * curRpm is 0. Hardware keys handled here are the stop keys only, and error reports quit unless
 * they are level errors.
 */
package com.galronor.treadmill.modeSelectActivity.classics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.SafeKeyTimer;
import com.galronor.treadmill.util.Support;

public class ClassicsSelectActivity extends BaseActivity implements View.OnClickListener{

    private ImageView btn_back,btn_home;
    private ImageView btn_classics_goal,btn_classics_random_incline,btn_classics_hill,btn_classics_plateau,btn_classics_constant_power,btn_classics_race;
    private ImageView btn_logo;
    /**
     * Message code posted through sendMesgProc and handled by mMsgHandler.
     */
    private final int MSG_PROC_ENBLE_CONTINUE = 1004;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_classic);
        init();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The logo is refreshed on every resume, not only at creation.
        Support.setLogoIcon(ClassicsSelectActivity.this, btn_logo);

        // Removing before sending keeps a single pending idle message.
        mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mMsgHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
    }

    public Handler mMsgHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case MSG_PROC_ENBLE_CONTINUE:
                    // The payload is the one-element int[] built by sendMesgProc, and it is read
                    // only while the safety key reports safe.
                    if(SafeKeyTimer.getInstance().getIsSafe()){
                        int[] param = (int[])msg.obj;
                        if(param[0] == 0){

                        } else {

                        }
                    }
                    break;

                case CTConstant.MSG_PROC_BACK_TIMER:   // 闲置处理
                    if(isCurAct){
                        if(MachineManager.getInstance().curRpm == 0){
                            // Looks up the home button again by id; performClick then runs
                            // onClick's home case.
                            ImageView btn_home = (ImageView)findViewById(R.id.btn_home);
                            btn_home.performClick();
                        }
                    }
                    break;
            }
        }
    };


    @Override
    public void onCmdEvent(Message message){

        // Only stop keys act here: 6 on E1200 machines and 98 on others. Unlike the setup screens,
        // there is no error-flag gate before them.
        if(MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()){
            if(message.arg1 == 6) {
                Support.buzzerRingLong(1000L);
                releaseQuitProc(true, 0);
            }
        }
        else {
            if(message.arg1 == 98) { // 停止
                Support.buzzerRingLong(1000L);
                releaseQuitProc(true, 0);
            }
        }

        // Any non-zero key code re-arms the idle timer.
        if(message.arg1 != 0){
            if(mMsgHandler != null){
                mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
                mMsgHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
            }
        }
    }

    @Override
    public void errorEventPro(int errorCode){
        // On a DC400Fold machine every error quits, including code 0.
        if (MachineManager.getInstance().isDC400Fold) {
            releaseQuitProc(false, errorCode);
            return;
        }

        // Otherwise code 0 and level errors leave the menu open. Any other code quits with that
        // code.
        if(errorCode != 0){
            if (ErrorProcManager.getInstance().isLevelError(errorCode)) {
                return;
            }

            releaseQuitProc(false, errorCode);
        }
    }

    @Override
    public void onClick(View v) {
        // The buzzer rings for every click here, back and home included.
        Support.buzzerRingOnce();

        // mIntent stays null for back, home and any other id, so only the six program buttons
        // launch an activity.
        Intent mIntent = null;
        switch (v.getId()) {
            case R.id.btn_classics_goal:
            {
                mIntent = new Intent(ClassicsSelectActivity.this, GoalActivity.class);
            }
            break;

            case R.id.btn_classics_random_incline:
            {
                mIntent = new Intent(ClassicsSelectActivity.this, RandomInclineActivity.class);
            }
            break;

            case R.id.btn_classics_hill:
            {
                mIntent = new Intent(ClassicsSelectActivity.this, HillActivity.class);
            }
            break;

            case R.id.btn_classics_plateau:
            {
                mIntent = new Intent(ClassicsSelectActivity.this, PlateauActivity.class);
            }
            break;

            case R.id.btn_classics_constant_power:
            {
                mIntent = new Intent(ClassicsSelectActivity.this, ConstantPowerActivity.class);
            }
            break;

            case R.id.btn_classics_race:
            {
                mIntent = new Intent(ClassicsSelectActivity.this, RaceActivity.class);
            }
            break;

            case R.id.btn_back:
            {
                finish();
            }
            break;

            case R.id.btn_home:
            {
                releaseQuitProc(true, 0);
            }
            break;
        }

        if(mIntent != null){
            IntentUtils.leftAnimStartActivityForResult(ClassicsSelectActivity.this, mIntent, false);
        }
    }

    private void init(){
        // Binds the logo and all eight buttons and routes their clicks to onClick. The logo gets
        // no listener.
        btn_logo = (ImageView)findViewById(R.id.btn_logo);
        btn_back = findViewById(R.id.btn_back);
        btn_home = findViewById(R.id.btn_home);
        btn_classics_goal = findViewById(R.id.btn_classics_goal);
        btn_classics_random_incline = findViewById(R.id.btn_classics_random_incline);
        btn_classics_hill = findViewById(R.id.btn_classics_hill);
        btn_classics_plateau = findViewById(R.id.btn_classics_plateau);
        btn_classics_constant_power = findViewById(R.id.btn_classics_constant_power);
        btn_classics_race = findViewById(R.id.btn_classics_race);

        btn_classics_goal.setOnClickListener(this);
        btn_classics_random_incline.setOnClickListener(this);
        btn_classics_hill.setOnClickListener(this);
        btn_classics_plateau.setOnClickListener(this);
        btn_classics_constant_power.setOnClickListener(this);
        btn_classics_race.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        btn_home.setOnClickListener(this);
    }

    /**
     * Wraps v in a one-element int[] as message.obj, which mMsgHandler reads as param[0]. It does
     * nothing without a handler.
     */
    public void sendMesgProc(int what, int v) {
        if(mMsgHandler != null) {
            Message message = new Message();
            message.what = what;
            int[] param = new int[]{v};
            message.obj = param;
            mMsgHandler.sendMessage(message);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending idle message so it cannot fire after destruction.
        mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){

        // Every touch re-arms the idle timer before normal dispatch.
        mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mMsgHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);

        return super.dispatchTouchEvent(ev);
    }
}
