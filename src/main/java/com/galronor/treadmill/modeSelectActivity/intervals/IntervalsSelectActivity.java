/*
 * Shows the interval-mode menu and opens the classic, HIIT or custom interval screen the user
 * taps. An idle timer message is kept pending on mMsgHandler. Resuming, every touch and every
 * non-zero command event remove it and post it again after CTConstant.mDelayTimerBack, so it fires
 * only after a quiet spell and then clicks home if the belt is stopped. Hardware key events and
 * machine errors can also leave the screen through releaseQuitProc.
 */
package com.galronor.treadmill.modeSelectActivity.intervals;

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
import com.galronor.treadmill.util.Support;

public class IntervalsSelectActivity extends BaseActivity implements View.OnClickListener
{

    private ImageView btn_logo;

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that built the activity. The home button is looked up on each firing, and clicking it goes
     * through onClick to releaseQuitProc(true, 0).
     */
    public Handler mMsgHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // idle timeout: go home when the belt is standing still
            if (msg.what == CTConstant.MSG_PROC_BACK_TIMER)
            {
                // Both checks must pass. If the activity is not current or curRpm is non-zero, the
                // message is dropped, and no new timer is posted until the next touch, command or
                // resume.
                if (isCurAct)
                {
                    if (MachineManager.getInstance().curRpm == 0)
                    {
                        ImageView btn_home = (ImageView) findViewById(R.id.btn_home);
                        btn_home.performClick();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_interval);
        init();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Support.setLogoIcon(IntervalsSelectActivity.this, btn_logo);
        // restart the 10 minute idle timer
        mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mMsgHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
    }

    @Override
    public void onCmdEvent(Message msg)
    {
        // The quit key code depends on the model: arg1 6 on E1200 and 98 on any other model.
        // Either one gives a long buzz and leaves the same way the home button does.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal())
        {
            if (msg.arg1 == 6)
            {
                Support.buzzerRingLong(1000);
                releaseQuitProc(true, 0);
            }
        }
        else
        {
            if (msg.arg1 == 98)
            {
                Support.buzzerRingLong(1000);
                releaseQuitProc(true, 0);
            }
        }


        // Any non-zero arg1 counts as activity and pushes the timeout back. An arg1 of 0 leaves
        // the pending timer as it is.
        if (0 != msg.arg1 && null != mMsgHandler)
        {
            mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
            mMsgHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
        }
    }

    @Override
    public void errorEventPro(int errTag)
    {
        // A DC400Fold machine quits on every errTag, including 0. Other machines ignore 0 and
        // level errors.
        if (MachineManager.getInstance().isDC400Fold)
        {
            releaseQuitProc(false, errTag);
        }
        else
        {
            if (0 != errTag && !ErrorProcManager.getInstance().isLevelError(errTag))
            {
                releaseQuitProc(false, errTag);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Every click buzzes once, even one with an unhandled id.
        Support.buzzerRingOnce();
        Intent it = null;
        switch (v.getId())
        {
            case R.id.btn_intervals_classic:
                it = new Intent(IntervalsSelectActivity.this, IntervalsClassicActivity.class);
                break;
            case R.id.btn_intervals_hiit:
                it = new Intent(IntervalsSelectActivity.this, HiitActivity.class);
                break;
            case R.id.btn_intervals_custom:
                it = new Intent(IntervalsSelectActivity.this, CustomActivity.class);
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_home:
                releaseQuitProc(true, 0);
                break;
            default:
                break;
        }
        // Only the three mode buttons build an intent, because back and home have already acted.
        if (it != null)
        {
            IntentUtils.leftAnimStartActivityForResult(this, it, false);
        }
    }

    private void init()
    {
        btn_logo = (ImageView) findViewById(R.id.btn_logo);
        ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
        ImageView btn_home = (ImageView) findViewById(R.id.btn_home);
        ImageView btn_intervals_classic = (ImageView) findViewById(R.id.btn_intervals_classic);
        ImageView btn_intervals_hiit = (ImageView) findViewById(R.id.btn_intervals_hiit);
        ImageView btn_intervals_custom = (ImageView) findViewById(R.id.btn_intervals_custom);
        btn_intervals_classic.setOnClickListener(this);
        btn_intervals_hiit.setOnClickListener(this);
        btn_intervals_custom.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        btn_home.setOnClickListener(this);

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drops a pending timer so it cannot click home after the activity is destroyed.
        mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // The timer restarts before the event reaches any view, so the timeout counts from the
        // last touch.
        this.mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        this.mMsgHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
        return super.dispatchTouchEvent(ev);
    }
}
