/*
 * Edits and saves a 30-point level profile for the signed-in user, then hands it to the running or
 * media screen. init loads the user's rows through LitePal into mInclineList, seeding 30 zero rows
 * when the user has none. The chart, the up/down buttons and the point-click callback all read and
 * write that array, and mCurrPointNum picks the point being edited. Each change redraws through
 * setRunProgSpeedSlope, onPause replaces the stored rows with the array, and setRunInfo publishes
 * it to RunningDataManager before either launch.
 */
package com.galronor.treadmill.userActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.db.RunningUserCustomDB;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.modeSelectActivity.MediaSelectActivity;
import com.galronor.treadmill.runningActivity.userCustom.UserCustomRunningActivity;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.SafeKeyTimer;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.widget.LineChartView;
import com.galronor.treadmill.widget.LongClickImage;
import com.galronor.treadmill.widget.SelfTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.litepal.LitePal;

/**
 * 个人自定义 -> 物理机Custom mode
 */

public class CustomWorkoutActivity extends BaseActivity implements View.OnClickListener {

    private LineChartView lineChartView;//坐标系

    private SelfTextView tv_custom_value;
    private ImageView min_chart_view_unit;//单位
    private RadioGroup rg_inclne_speed;

    private final int TYPE_SPEED = 0, TYPE_INCLINE = 1;
    /**
     * Starts on incline, and only incline changes the array: the up/down and point-click paths
     * edit values only when currType is TYPE_INCLINE.
     */
    private int currType = TYPE_INCLINE;

    private LongClickImage btn_up, btn_down;
    private ImageView btn_start;
    private ImageView btn_home, btn_back;
    private int mCurrPointNum = 0;//当前点击引索

    private int userId = -1;//用户ID
    private String unit_mph, unit_kph, unit_percentage;//unit

    /**
     * One level per chart point, indexed by mCurrPointNum. The listValue callback can replace this
     * reference with the chart's own array, so later reads and writes go to that array.
     */
    private float[] mInclineList = new float[30];


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_custom_workout);

        // Set before init so that setRunInfo later stores this mode through StorageParam.
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_USER_CUSTOM.ordinal();

        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        setRunProgSpeedSlope();
    }

    @Override
    public void onCmdEvent(Message msg) {
        // Commands are ignored while a non-level error is active; level errors still let commands
        // through.
        if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError())
            return;

        // The command codes depend on the device type: 16 or 6 on E1200, and 100 or 98 otherwise.
        // The first code of each pair clicks start only if it is enabled, and the second rings the
        // buzzer and quits.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            if (msg.arg1 == 16) {
                if (btn_start.isEnabled())
                    btn_start.performClick();
            } else if (msg.arg1 == 6) {
                Support.buzzerRingLong(1000);
                releaseQuitProc(true, 0);
            }
        } else {
            if (msg.arg1 == 100) {
                if (btn_start.isEnabled())
                    btn_start.performClick();
            } else if (msg.arg1 == 98) {
                Support.buzzerRingLong(1000);
                releaseQuitProc(true, 0);
            }
        }
    }

    @Override
    public void errorEventPro(int errorValue) {
        // Zero and level errors are ignored here; any other error value leaves the screen with
        // that code.
        if (errorValue == 0 || ErrorProcManager.getInstance().isLevelError(errorValue))
            return;

        releaseQuitProc(false, errorValue);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_custom_value:
                break;
            case R.id.btn_speed:
            case R.id.btn_incline:
                break;
            case R.id.btn_up: //increase incline
                // A tag of 1 skips the click beep and resets the tag to -1; any other tag beeps.
                // The cast expects an Integer tag, which init sets before it attaches this
                // listener.
                if ((int) btn_up.getTag() != 1)
                    Support.buzzerRingOnce();
                else btn_up.setTag(-1);
                upOrDown(1);
                break;
            case R.id.btn_down: //decrease incline
                if ((int) btn_down.getTag() != 1)
                    Support.buzzerRingOnce();
                else btn_down.setTag(-1);
                upOrDown(-1);
                break;
            case R.id.btn_media: //Open media selection
                Support.buzzerRingOnce();

                // The profile is published first, so the launched screen sees the current levels.
                setRunInfo();

                Intent mIntent = new Intent(mContext, MediaSelectActivity.class);
                IntentUtils.leftAnimStartActivityForResult(this, mIntent, false);
                break;
            case R.id.btn_start: //Start Running Activity
                setRunInfo();
                Intent intent = new Intent(mContext, UserCustomRunningActivity.class);
                IntentUtils.leftAnimStartActivityForResult(this, intent, false);
                break;
            case R.id.btn_back:
                Support.buzzerRingOnce();
                finish();
                break;
            case R.id.btn_home:
                Support.buzzerRingOnce();
                IntentUtils.signOutByHome(this, true);
                break;
        }
    }

    @Override
    public void onPause() {
        List<RunningUserCustomDB> listDB = new ArrayList<>();

        // Old rows are deleted before the save, so the user keeps exactly 30 rows, which is the
        // count init reads back as indices 0 to 29.
        LitePal.deleteAll(RunningUserCustomDB.class, "user_id = ?", "" + userId);

        for (int i = 0; i < 30; i++) {
            RunningUserCustomDB runningUserCustomDB = new RunningUserCustomDB(userId);
            runningUserCustomDB.setIncline(mInclineList[i]);
            listDB.add(runningUserCustomDB);
        }
        LitePal.saveAll(listDB);

        // The rows are saved before the superclass pause runs.
        super.onPause();
    }

    //初始化各项参数

    private void init() {
        userId = UserInfoManager.getInstance().getUserId();
        // Without a user there are no rows to load or save, so init stops here.
        if (userId == -1) {
            finish();
            return;
        }

        unit_mph = getString(R.string.unit_mph);
        unit_kph = getString(R.string.unit_kph);
        unit_percentage = "";

        List<RunningUserCustomDB> list =
                LitePal.where("user_id = ?", "" + userId).find(RunningUserCustomDB.class);
        // An empty result means a first visit. The delete clears any leftovers for this user, and
        // then 30 rows at level 0 are stored.
        if (null == list || list.size() == 0) {
            LitePal.deleteAll(RunningUserCustomDB.class, "user_id = ?", "" + userId);
            Arrays.fill(mInclineList, 0.0f);
            list = new ArrayList<>();
            for (int i = 0; i < 30; i++) {
                RunningUserCustomDB runningUserCustomDB = new RunningUserCustomDB(userId);

                runningUserCustomDB.setIncline(UnitUtil.getDoubleByFloat(mInclineList[i]));
                list.add(runningUserCustomDB);

            }
            LitePal.saveAll(list);
        } else {
            // Expects at least 30 stored rows, as the save here and in onPause always writes 30.
            // Rows past index 29 are ignored.
            for (int i = 0; i < 30; i++) {
                RunningUserCustomDB runningUserCustomDB = list.get(i);
                mInclineList[i] = (float) runningUserCustomDB.getIncline();
            }
        }


        tv_custom_value = (SelfTextView) findViewById(R.id.tv_custom_value);

        min_chart_view_unit = (ImageView) findViewById(R.id.min_chart_view_unit);

        rg_inclne_speed = (RadioGroup) findViewById(R.id.rg_inclne_speed);
        lineChartView = (LineChartView) findViewById(R.id.min_chart_view);


        // Point 0 is selected at first, which matches the initial mCurrPointNum of 0.
        lineChartView.setDrawType(TYPE_INCLINE);

        lineChartView.setSelectPoint(true, 0);

        // A tap on a point makes it the edit target. In incline mode the tapped value is also
        // written into the array, so the buttons then adjust that point.
        lineChartView.setOnPointClick(new LineChartView.OnPointClick() {
            @Override
            public void selectPointNum(int pointNum, float value) {
                mCurrPointNum = pointNum;
                if (currType == TYPE_INCLINE)
                    mInclineList[pointNum] = value;

                setValue(value);
            }

            @Override
            public void listValue(float[] list_Value) {
                CustomWorkoutActivity.this.mInclineList = list_Value;
            }
        });

        // This click comes before the change listener is registered, so it selects the second
        // child without the beep and redraw in the listener.
        rg_inclne_speed.getChildAt(1).performClick();
        rg_inclne_speed.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int id) {
                if (id == R.id.btn_incline) {
                    currType = TYPE_INCLINE;
                    setValue(mInclineList[mCurrPointNum]);
                }
                // Redraws and resets the unit image on every check change, whichever button was
                // chosen.
                setRunProgSpeedSlope();
                setBg();

                Support.buzzerRingOnce();
            }
        });

        // Shows 0 for now; onResume runs after onCreate and replaces it with the selected point's
        // stored level.
        setValue(0);

        setBg();

        tv_custom_value.setOnClickListener(this);

        findViewById(R.id.btn_incline).setOnClickListener(this);
        findViewById(R.id.btn_speed).setOnClickListener(this);

        btn_up = (LongClickImage) findViewById(R.id.btn_up);
        btn_down = (LongClickImage) findViewById(R.id.btn_down);

        findViewById(R.id.btn_media).setOnClickListener(this);

        btn_start = (ImageView) findViewById(R.id.btn_start);
        btn_home = (ImageView) findViewById(R.id.btn_home);
        btn_back = (ImageView) findViewById(R.id.btn_back);

        btn_start.setOnClickListener(this);
        btn_home.setOnClickListener(this);
        btn_back.setOnClickListener(this);

        // Tags must be Integers before any click, because onClick casts them.
        btn_up.setTag(-1);
        btn_down.setTag(-1);
        btn_up.setOnClickListener(this);
        btn_down.setOnClickListener(this);
    }


    //设置line chart
    private synchronized void setRunProgSpeedSlope() {

        // Pushes the type, levels and selection to the chart, then the text shows the selected
        // level cut to an int. postInvalidate queues the redraw, so this also works off the UI
        // thread.
        lineChartView.setDrawType(currType);

        lineChartView.setLevelList(mInclineList);

        tv_custom_value.setText((int) mInclineList[mCurrPointNum] + unit_percentage);

        lineChartView.setSelectPoint(true, mCurrPointNum);
        lineChartView.postInvalidate();
    }

    //加减
    private void upOrDown(int plusOrNegative) {
        if (currType == TYPE_INCLINE) {
            if (plusOrNegative == 1) {
                // Each press moves the value by exactly 0.5 within the stored limits. For example,
                // 3.0 becomes (30 + 5) / 10 = 3.5. Once the value reaches the max level, further
                // presses return without a redraw.
                if (mInclineList[mCurrPointNum] >= StorageParam.getMaxLevel(mContext))
                    return;
                else
                    mInclineList[mCurrPointNum] = (mInclineList[mCurrPointNum] * 10 + 5) / 10;
            } else {
                // Lowers by 0.5 in the same way, for example 3.5 becomes (35 - 5) / 10 = 3.0, and
                // stops at the min level.
                if (mInclineList[mCurrPointNum] <= StorageParam.getMinLevel(mContext))
                    return;
                else
                    mInclineList[mCurrPointNum] = (mInclineList[mCurrPointNum] * 10 - 5) / 10;
            }
        }
        setRunProgSpeedSlope();
    }

    //设置显示值
    private void setValue(float value) {
        // Speed values are in km; in imperial mode they are converted to miles before display.
        if (currType == TYPE_SPEED) {
            if (!isMetric) //英制
            {
                //英制单位转换
                tv_custom_value.setText(UnitUtil.getKmToMileByFloat1(value) + " " + unit_mph);
            } else //公制
            {
                tv_custom_value.setText(value + " " + unit_kph);
            }
        } else if (currType == TYPE_INCLINE) {
            // The cast truncates, so 3.5 shows as 3 even though the array holds 3.5.
            tv_custom_value.setText(((int) value) + unit_percentage);
        }
    }

    //设置坐标单位图
    private void setBg() {
        if (currType == TYPE_SPEED) {
            if (!isMetric) {
                min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_speed_calibration_mile_1));
            } else {
                min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_speed_calibration_km_1));
            }
        } else if (currType == TYPE_INCLINE) {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        }
    }

    /**
     * The array is assigned by reference, so RunningDataManager.levelArray and this screen share
     * the same levels until one side replaces its array.
     */
    private void setRunInfo() {
        StorageParam.setRunMode(mContext, RunningDataManager.getInstance().mRunMode);
        RunningDataManager.getInstance().levelArray = mInclineList;
        RunningDataManager.getInstance().age = UserInfoManager.getInstance().getmRunAge();
        RunningDataManager.getInstance().weight = UserInfoManager.getInstance().getmRunWeight();
        RunningDataManager.getInstance().height = UserInfoManager.getInstance().getmRunHeight();
        RunningDataManager.getInstance().targetTime = UserInfoManager.getInstance().getmProgramTime();
    }

    private final int MSG_PROC_ENBLE_CONTINUE = 1004;//安全钥匙状态消息，控制开始按钮是否可用

    /**
     * Wraps safeState in a one-element int array, which handleMessage unpacks. It does nothing
     * once mHandler is null.
     */
    public void sendMsgProc(int what, int safeState) {
        if (mHandler == null)
            return;

        Message msg = new Message();
        msg.what = what;

        int[] obj = {safeState};
        msg.obj = obj;

        mHandler.sendMessage(msg);
    }


    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PROC_ENBLE_CONTINUE) {
                // Acts only while the safety key reads safe; otherwise the start button keeps its
                // current state.
                if (SafeKeyTimer.getInstance().getIsSafe()) {
                    int[] obj = (int[]) msg.obj;

                    // A state of 0 enables start only if the key still reads safe. Any other state
                    // disables start.
                    if (obj[0] == 0) {
                        if (SafeKeyTimer.getInstance().getIsSafe())
                            btn_start.setEnabled(true);
                        else
                            btn_start.setEnabled(false);
                    } else {
                        btn_start.setEnabled(false);
                    }
                }
            }
        }
    };
}
