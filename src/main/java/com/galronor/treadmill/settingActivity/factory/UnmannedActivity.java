/*
 * Factory screen with a stored unmanned-mode toggle, a home button and a sleep-now button. The
 * toggle starts from the stored setting, and each change is written straight back. Home quits
 * through releaseQuitProc, while sleep-now finishes with a result intent. Serial command events
 * and errors can also close the screen, and which command does it depends on the device type.
 */
package com.galronor.treadmill.settingActivity.factory;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;

public class UnmannedActivity extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_unmanned);
        init();
    }

    private void init()
    {
        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Support.buzzerRingOnce();
                // Quits with true and error code 0, the same call a matching command event makes.
                releaseQuitProc(true, 0);
            }
        });

        ((ToggleButton) findViewById(R.id.toggle_unmanned_mode)).setChecked(StorageParam.getUnmannedMode(mContext));

        findViewById(R.id.btn_sleep_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Support.buzzerRingOnce();
                Intent intent = new Intent();
                intent.putExtra("is_finish", true);
                // Same result-intent shape as the PWM screen's sleep path, but with 6001 under
                // is_sales.
                intent.putExtra("is_sales", 6001);
                IntentUtils.animLeftFinishActivity(UnmannedActivity.this, intent);
            }
        });

        ((ToggleButton) findViewById(R.id.toggle_unmanned_mode)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // setChecked above runs before this listener is attached, so loading the stored
                // value does not write it back; only later changes are saved.
                StorageParam.setUnmannedMode(mContext,b);
            }
        });
    }

    @Override
    public void onCmdEvent(Message msg) {
		// E1200 devices close on arg1 == 6 and every other device type on arg1 == 98; both give a
		// 1000 ms buzz and quit as the home button does.
		if (MachineManager.getInstance().deviceType==CTConstant.Device.E1200.ordinal()) {
			if (msg.arg1 == 6) {
				Support.buzzerRingLong(1000);
				releaseQuitProc(true, 0);
			}
		} else {

			if (msg.arg1 == 98) {
				Support.buzzerRingLong(1000);
				releaseQuitProc(true, 0);
			}
		}
    }
    
    
    @Override
    public void errorEventPro(int curError) {
    	 // When isDC400Fold is set, any error, even 0, quits at once; otherwise zero and level
    	 // errors are ignored.
    	 if(MachineManager.getInstance().isDC400Fold){
    		 releaseQuitProc(false, curError);
    		 return;
         }
    	 if(curError==0||ErrorProcManager.getInstance().isLevelError(curError)){
			}else{
				releaseQuitProc(false, curError);
			}
    }
}
