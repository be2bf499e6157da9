/*
 * Shows the end-of-workout summary. onCreate marks the run finished and copies the run totals out
 * of the shared RunningDataManager singleton. It then builds a ViewPager of four pages, or five in
 * fitness-test mode, and fills their numbers and line graphs; for a logged-in user it also adds
 * the run to that user's history row. A five-minute BaseTimer is started in onResume. Timer
 * expiry, serial command events, a fold event and the home and continue buttons each clear the run
 * data, close the timer and leave through IntentUtils. init must run before setUpParam, because
 * setUpParam writes into the views that init looks up.
 */
package com.galronor.treadmill;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galronor.treadmill.adapter.SummaryPagerAdapter;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.db.HistoryDB;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.userActivity.FavoriteActivity;
import com.galronor.treadmill.util.BaseTimer;
import com.galronor.treadmill.util.FormulaUtil;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.widget.LineGraphicView;
import com.galronor.treadmill.widget.SelfTextView;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

/**
 * Listens for clicks on the continue, save-favorite and home buttons, and acts as the
 * TimerCallBack whose callback runs when the idle wait timer expires.
 */
public class SummaryActivity extends BaseActivity implements View.OnClickListener, BaseTimer.TimerCallBack {

    private ImageView btn_save_favorite;
    private ImageView btn_user_continue;
    private ViewPager vp;
    private ImageView img_page_point;

    private int av_hr = 0;
    private int av_incline = 0;
    private int curRunMode;

    /*////////////////第一页显示///////////////////////////*/
    private TextView tv_summary_time;
    private TextView tv_summary_distance;
    private TextView tv_summary_calories;
    private TextView tv_summary_avg_level;
    private TextView tv_summary_average_heart_rate;
    private TextView tv_summary_6;
    private TextView tv_summary_6_value;
    private TextView tv_summary_6_unit;
    private TextView tv_summary_average_watts;
    private TextView tv_summary_distance_unit;

    private TextView tv_summary_8;
    private TextView tv_summary_8_value;
    private TextView tv_summary_8_unit;
    /*////////////////p2第三页显示///////////////////////////*/
    private TextView img_p2_table_title;
    private TextView tv_summary_p2_average_title;

    private TextView tv_summary_p2_average_speed;
    private LineGraphicView p2_line_graphic;
    /*////////////////p3第二页显示///////////////////////////*/
    private TextView tv_summary_p3_average_incline;
    private LineGraphicView p3_line_graphic;
    /*////////////////p4第四页显示///////////////////////////*/
    private TextView tv_summary_p4_average_heart_rate;
    private LineGraphicView p4_line_graphic;

    /**
     * Run totals copied once in onCreate, so every page and the saved history read one fixed set
     * of values.
     */
    private float totalDistance;
    /**
     * Copied from totalRunTime, not from the manager's totalTime. It serves only as the "run too
     * short" guard in the averaging helpers; the displayed time and the graph time spans read
     * RunningDataManager.totalTime directly.
     */
    private float totalTime;
    private float totalCalories;
    private float totalElevationGain;
    private float totalSept;
    private ImageView summary_sign_out_pop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("onCreatesUM", "---------savedInstanceState------------1");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);

        // Sets mediaType to -1 and stores STA_FINISHED (as an ordinal) in the shared
        // MachineManager before any view work, so the machine-wide status already reads finished
        // while the summary is built.
        RunningDataManager.getInstance().mediaType = -1;
        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_FINISHED.ordinal();

        curRunMode = RunningDataManager.getInstance().mRunMode;

        totalDistance = RunningDataManager.getInstance().totalDistance;//总里程
        totalTime = RunningDataManager.getInstance().totalRunTime; //总时间
        totalCalories = RunningDataManager.getInstance().totalCalories; //卡路里
        totalElevationGain = RunningDataManager.getInstance().totalElevationGain;//爬升高度
        totalSept = RunningDataManager.getInstance().totalSteps;//步数
        // Order matters: init inflates the pages and finds their views, and setUpParam then writes
        // into those same fields; swapping the two calls would hit null views.
        init();  //初始化所有控件

        setUpParam(); //动态计算设置view参数

        // History is written once per run, only for a logged-in user. The save buttons are
        // enabled on the same condition in init.
        if (UserInfoManager.getInstance().isLogin()) {
            saveWorkoutHistory();
        }
        Log.d("onCreatesUM", "---------savedInstanceState------------2 totalTime " + totalTime);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from FavoriteActivity (which stopped the
        // timer), so the full five-minute countdown starts over each time the summary comes back
        // to the front.
        startWaiteTime();
        Log.d("onCreatesUM", "---------savedInstanceState------------3");
    }

    private void init() {
        vp = findViewById(R.id.vp);
        img_page_point = findViewById(R.id.img_page_point);
        btn_user_continue = findViewById(R.id.btn_user_continue);
        btn_save_favorite = findViewById(R.id.btn_save_favorite);

        // Continue and save-favorite work only for a logged-in user, matching the condition under
        // which onCreate saves history.
        if (UserInfoManager.getInstance().isLogin()) {
            btn_save_favorite.setEnabled(true);
            btn_user_continue.setEnabled(true);
        } else {
            btn_user_continue.setEnabled(false);
            btn_save_favorite.setEnabled(false);
        }


        btn_user_continue.setOnClickListener(this);
        btn_save_favorite.setOnClickListener(this);
        findViewById(R.id.btn_summary_home).setOnClickListener(this);

        // Page order is fixed by insertion: index 0 is item_summary_1, 1 is item_summary_3, 2 is
        // item_summary_2, 3 is item_summary_4, and 4 (item_summary_5) exists only in fitness-test
        // mode. The lookups below depend on these indices, and index 4 is read only under the same
        // mode check.
        List<View> views = new ArrayList<>();
        views.add(View.inflate(mContext, R.layout.item_summary_1, null));
        views.add(View.inflate(mContext, R.layout.item_summary_3, null));

        views.add(View.inflate(mContext, R.layout.item_summary_2, null));

        views.add(View.inflate(mContext, R.layout.item_summary_4, null));
        if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()) {
            views.add(View.inflate(mContext, R.layout.item_summary_5, null));
        }

        SummaryPagerAdapter adapter = new SummaryPagerAdapter(views);
        vp.setAdapter(adapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Swaps the page-dot image as the pager scrolls. Fitness-test mode has five pages
                // and uses the _1 to _5 images; other modes use the four-page _01 to _04 images.
                // Case 4 can only be reached when the fifth page exists.
                switch (position) {
                    case 0:
                        if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal())
                            img_page_point.setImageResource(R.drawable.img_sportmode_summary_page_1);
                        else
                            img_page_point.setImageResource(R.drawable.img_sportmode_summary_page_01);
                        break;
                    case 1:
                        if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal())
                            img_page_point.setImageResource(R.drawable.img_sportmode_summary_page_2);
                        else
                            img_page_point.setImageResource(R.drawable.img_sportmode_summary_page_02);
                        break;
                    case 2:
                        if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal())
                            img_page_point.setImageResource(R.drawable.img_sportmode_summary_page_3);
                        else
                            img_page_point.setImageResource(R.drawable.img_sportmode_summary_page_03);
                        break;
                    case 3:
                        if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal())
                            img_page_point.setImageResource(R.drawable.img_sportmode_summary_page_4);
                        else
                            img_page_point.setImageResource(R.drawable.img_sportmode_summary_page_04);
                        break;
                    case 4:
                        img_page_point.setImageResource(R.drawable.img_sportmode_summary_page_5);
                        break;
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        /******************第一页显示***********************/
        tv_summary_time = views.get(0).findViewById(R.id.tv_summary_time);
        tv_summary_distance = views.get(0).findViewById(R.id.tv_summary_distance);
        tv_summary_calories = views.get(0).findViewById(R.id.tv_summary_calories);
        tv_summary_avg_level = views.get(0).findViewById(R.id.tv_summary_avg_level);
        tv_summary_average_heart_rate = views.get(0).findViewById(R.id.tv_summary_average_heart_rate);
        tv_summary_6 = views.get(0).findViewById(R.id.tv_summary_6);
        tv_summary_6_value = views.get(0).findViewById(R.id.tv_summary_6_value);
        tv_summary_6_unit = views.get(0).findViewById(R.id.tv_summary_6_unit);

        tv_summary_average_watts = views.get(0).findViewById(R.id.tv_summary_average_watts);
        tv_summary_8 = views.get(0).findViewById(R.id.tv_summary_8);
        tv_summary_8_value = views.get(0).findViewById(R.id.tv_summary_8_value);
        tv_summary_8_unit = views.get(0).findViewById(R.id.tv_summary_8_unit);

        tv_summary_distance_unit = views.get(0).findViewById(R.id.tv_summary_distance_unit);

        /***********************第三页显示*****************************/
        img_p2_table_title = views.get(2).findViewById(R.id.img_p2_table_title);
        tv_summary_p2_average_title = views.get(2).findViewById(R.id.tv_summary_p2_average_title);
        tv_summary_p2_average_speed = views.get(2).findViewById(R.id.tv_summary_p2_average_speed);
        p2_line_graphic = views.get(2).findViewById(R.id.p2_line_graphic);

        /***********************第二页显示*****************************/
        tv_summary_p3_average_incline = views.get(1).findViewById(R.id.tv_summary_p3_average_incline);
        p3_line_graphic = views.get(1).findViewById(R.id.p3_line_graphic);

        /***********************第四页显示*****************************/
        tv_summary_p4_average_heart_rate = views.get(3).findViewById(R.id.tv_summary_p4_average_heart_rate);
        p4_line_graphic = views.get(3).findViewById(R.id.p4_line_graphic);

        summary_sign_out_pop = findViewById(R.id.summary_sign_out_pop);
        // In commercial mode the sign-out popup appears 11 seconds after init and hides at 17
        // seconds, so it is visible for about 6 seconds; both posts go to the main looper.
        if(StorageParam.getIsOpenCommercial(mContext)){

            new Handler(Looper.getMainLooper()).postDelayed(()-> summary_sign_out_pop.setVisibility(View.VISIBLE),11000);
            new Handler(Looper.getMainLooper()).postDelayed(()-> summary_sign_out_pop.setVisibility(View.GONE),17000);
        }

        // On U1000 and R1000 the field 6 and average-watts labels and values are moved to fixed
        // pixel margins taken from dimension resources. This works only because setViewLayout
        // expects RelativeLayout parents.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.U1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.R1000.ordinal()) {
            setViewLayout(tv_summary_6,
                    getResources().getDimensionPixelSize(R.dimen.dp_px_1050_x),
                    getResources().getDimensionPixelSize(R.dimen.dp_px_605_y));
            setViewLayout(tv_summary_6_value,
                    getResources().getDimensionPixelSize(R.dimen.dp_px_1080_x),
                    getResources().getDimensionPixelSize(R.dimen.dp_px_695_y));
            setViewLayout(views.get(0).findViewById(R.id.tv_summary_average_watts_title),
                    getResources().getDimensionPixelSize(R.dimen.dp_px_600_x),
                    getResources().getDimensionPixelSize(R.dimen.dp_px_605_y));
            setViewLayout(tv_summary_average_watts,
                    getResources().getDimensionPixelSize(R.dimen.dp_px_642_x),
                    getResources().getDimensionPixelSize(R.dimen.dp_px_695_y));

        }

        // Builds the fitness-test result line. A negative countScore shows hint_18 with no level.
        // Otherwise the text is hint_20 plus the truncated score, three spaces and the level name,
        // and the ImageSpan replaces the middle space: with a tip 10 characters long the span
        // covers indices 11 to 12. R1000 and U1000 then replace the whole line with hint_19 plus
        // the score, with no image and no level text.
        if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()) {
            txt_running_tip = views.get(4).findViewById(R.id.txt_running_tip);
            SpannableString sp;
            if (RunningDataManager.getInstance().countScore < 0) {
                sp = new SpannableString(getString(R.string.running_text_hint_18));
            } else {
                ImageSpan imgSpan = new ImageSpan(this, resFitnessLevel[getFitnessLevelRes()]);
                String tip = getString(R.string.running_text_hint_20) + ((int) RunningDataManager.getInstance().countScore);
                sp = new SpannableString(tip + "   " + getString(strFitnessLevel[getFitnessLevelRes()]));
                sp.setSpan(imgSpan, (tip + " ").length(), (tip + "  ").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (MachineManager.getInstance().deviceType == CTConstant.Device.R1000.ordinal()
                        || MachineManager.getInstance().deviceType == CTConstant.Device.U1000.ordinal()) {
                    tip = getString(R.string.running_text_hint_19) + ((int) RunningDataManager.getInstance().countScore);
                    sp = new SpannableString(tip);
                }
            }
            txt_running_tip.setText(sp);
        }
    }

    /**
     * 5 * 60 * 1000 = 300000 ms, i.e. five minutes of inactivity before callback leaves the
     * summary.
     */
    private final long waitTime = 5 * 60 * 1000;
    private BaseTimer waiteTime = new BaseTimer();
    private SelfTextView txt_running_tip;
    /**
     * Indexed by getFitnessLevelRes (0 to 5) together with strFitnessLevel; indices 4 and 5 point
     * to the same image but to different strings.
     */
    private int[] resFitnessLevel = new int[]{
            R.drawable.img_fitness_level_1,
            R.drawable.img_fitness_level_2,
            R.drawable.img_fitness_level_3,
            R.drawable.img_fitness_level_4,
            R.drawable.img_fitness_level_5,
            R.drawable.img_fitness_level_5
    };
    private int[] strFitnessLevel = new int[]{
            R.string.running_text_hint_23,
            R.string.running_text_hint_24,
            R.string.running_text_hint_25,
            R.string.running_text_hint_26,
            R.string.running_text_hint_27,
            R.string.running_text_hint_28
    };

    /**
     * Maps the truncated score to a level index: 100 gives 0, 90 to 99 gives 1, 75 to 89 gives 2,
     * 60 to 74 gives 3, 50 to 59 gives 4, and anything below 50 gives 5. A score above 100 also
     * falls through to 5. For example, 82.7 truncates to 82 and yields 2.
     */
    public int getFitnessLevelRes() {
        int countScore2 = (int) RunningDataManager.getInstance().countScore;
        if (countScore2 == 100)
            return 0;
        if (countScore2 >= 90 && countScore2 < 100)
            return 1;
        if (countScore2 >= 75 && countScore2 < 90)
            return 2;
        if (countScore2 >= 60 && countScore2 < 75)
            return 3;
        if (countScore2 >= 50 && countScore2 < 60)
            return 4;
        if (countScore2 < 50)
            return 5;
        return 5;
    }
    @Override
    public void onClick(View v) {
        // The buzzer sounds once for every click, before the id is checked.
        Support.buzzerRingOnce();
        switch (v.getId()) {
            // Continue: clears run and target data and closes the timer, then hands
            // IntentUtils.animLeftFinishActivity an Intent with is_finish true, error_code 0 and
            // is_summary true.
            case R.id.btn_user_continue:
                RunningDataManager.getInstance().clearData();
                RunningDataManager.getInstance().resetTargetData();
                waiteTime.closeTimer();
                Intent mIntent = new Intent();
                mIntent.putExtra("is_finish", true);
                mIntent.putExtra("error_code", 0);
                mIntent.putExtra("is_summary", true);
                IntentUtils.animLeftFinishActivity(this, mIntent);
                break;
            // Save favorite: only stops the timer and keeps the run data, then opens
            // FavoriteActivity with is_summary; onResume restarts the countdown on return.
            case R.id.btn_save_favorite:
                Intent intent = new Intent(this, FavoriteActivity.class);
                intent.putExtra("is_summary", true);
                stopWaitTimer();
                IntentUtils.leftAnimStartActivityForResult(this, intent, false);
                break;
            // Home is the only path that passes isAnim true, which routes through
            // IntentUtils.signOutByHome.
            case R.id.btn_summary_home:
                stopRunAndSkipToRunningActivity(true, true);
                break;
        }
    }


    @Override
    public void onCmdEvent(Message msg) {

        // Reacts to serial command codes in msg.arg1. E1200 uses 4 and 5 (short beep) and 6
        // (one-second beep); every other device type uses 96, 97 and 98 in the same way. Each
        // matched code leaves with isFinish true and no animation, and any other code is ignored.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            if (msg.arg1 == 4 || msg.arg1 == 5) {
                Support.buzzerRingOnce();
                stopRunAndSkipToRunningActivity(true, false);

            } else if (msg.arg1 == 6) {
                Support.buzzerRingLong(1000);
                stopRunAndSkipToRunningActivity(true, false);
            }
        } else {
            if (msg.arg1 == 96 || msg.arg1 == 97) {
                Support.buzzerRingOnce();
                stopRunAndSkipToRunningActivity(true, false);

            } else if (msg.arg1 == 98) {
                Support.buzzerRingLong(1000);
                stopRunAndSkipToRunningActivity(true, false);
            }
        }
    }

    @Override
    public void errorEventPro(int errorValue) {
        // While isDC400Fold is set, every error event leaves immediately with isFinish false, even
        // errorValue 0, because this check comes before the zero test.
        if (MachineManager.getInstance().isDC400Fold) {
            stopWaitTimer();
            stopRunAndSkipToRunningActivity(false, false);
            return;
        }
        // Zero and any value that ErrorProcManager classes as a level error are ignored, so the
        // summary stays open.
        if (errorValue == 0 || ErrorProcManager.getInstance().isLevelError(errorValue))
            return;

        stopWaitTimer();
        // Any other error stops the timer first and then hands off to releaseQuitProc with
        // isFinish false.
        releaseQuitProc(false, errorValue);
    }

    @Override
    public void callback() {
        stopRunAndSkipToRunningActivity(true, false);
    }

    /**
     * Shared exit used by the home button, serial command events, timer expiry and the fold case.
     * It always clears run and target data and closes the timer, then either signs out by home
     * (isAnim) or passes an Intent carrying is_finish.
     */
    public void stopRunAndSkipToRunningActivity(boolean isFinish, boolean isAnim) {
        RunningDataManager.getInstance().clearData();
        RunningDataManager.getInstance().resetTargetData();
        stopWaitTimer();
        if (isAnim) {
            IntentUtils.signOutByHome(this, isFinish);
        } else {
            Intent intent = new Intent();
            intent.putExtra("is_finish", isFinish);
            IntentUtils.animLeftFinishActivity(this, intent);
        }
    }


    private void setUpParam() {
        //////////////////////////第一页显示///////////////
        if (RunningDataManager.getInstance().totalTime >= 359999 * 1000) {
            tv_summary_time.setText("99:59:59");
        } else {
            tv_summary_time.setText(TimeStringUtil.getMsToTimeValue(RunningDataManager.getInstance().totalTime));
        }

        // Distance is kept in km. Metric shows it with two decimals; imperial first converts to
        // miles. Either way, values at or above 999.99 show as the fixed text "999.99".
        if (this.isMetric) {
            if (totalDistance >= 999.99f) {
                tv_summary_distance.setText("999.99");
            }else {
                String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(totalDistance),2);
                tv_summary_distance.setText(curDis);
            }
            tv_summary_distance_unit.setText(R.string.unit_km);
        } else {
            float curDis = UnitUtil.getKmToMile(totalDistance);
            if (curDis >= 999.99f) {
                tv_summary_distance.setText("999.99");
            }else {
                String curDis2 = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(curDis),2);
                tv_summary_distance.setText(curDis2);
            }
            tv_summary_distance_unit.setText(R.string.unit_m);
        }


        if (this.isMetric) {
            FormulaUtil.getFlightsClimbed(totalElevationGain);
        } else {
            float curElevationGain = UnitUtil.getKmToFt(totalElevationGain * 0.001f);
            FormulaUtil.getFlightsClimbed(curElevationGain);
        }
        setFitnessResult();

        // Calories are capped at 9999 when the int conversion reaches that value; otherwise the
        // rounded-up value is shown.
        if (UnitUtil.getFloatToInt(totalCalories) >= 9999) {
            tv_summary_calories.setText(UnitUtil.getFloatToIntUp(9999f) + "");
        } else {
            tv_summary_calories.setText(UnitUtil.getFloatToIntUp(totalCalories) + "");
        }

        tv_summary_average_heart_rate.setText(caculAvHr() + "");

        Log.d(TAG, "===========totalTime===" + totalTime + " totalDistance " + totalDistance);
        // Average speed comes from the total milliseconds and total km via FormulaUtil. In HIIT
        // interval mode the manager's own avgSpeed replaces it. The same value feeds the
        // U1000/R1000 speed field below, converted to miles for imperial.
        float speed = FormulaUtil.claAvgSpeed(RunningDataManager.getInstance().totalTime, totalDistance);
        if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_INTERVAL_HIIT.ordinal()) {
            speed = RunningDataManager.getInstance().avgSpeed;
        }
        FormulaUtil.getPaceTimeString(speed, this.isMetric);

        tv_summary_avg_level.setText(caculAvIncline() + "");

        // Computed once and reused for page 1 and the page 3 average.
        int avgRpm = caculTotalRpm();

        tv_summary_average_watts.setText(caculAvgWatt() + "");

        // Fields 6 and 8 depend on the device. U1000/R1000 show average RPM and average speed to
        // one decimal. E1000 shows avgRpm * 2 (e.g. 40 becomes 80) and total steps. E1200 shows
        // average stride in inches and total steps. Any other device type keeps the layout's
        // default text.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.U1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.R1000.ordinal()) {

            tv_summary_6.setText(R.string.summary_page1_text_13);
            tv_summary_6_value.setText(avgRpm + "");
            tv_summary_8.setText(R.string.summary_page1_text_6);
            if (!this.isMetric) {
                tv_summary_8_value.setText(UnitUtil.getFloatBy1f(UnitUtil.getKmToMile(speed)) + "");
                tv_summary_8_unit.setText(R.string.unit_mph);
            } else {
                tv_summary_8_value.setText(UnitUtil.getFloatBy1f(speed) + "");
                tv_summary_8_unit.setText(R.string.unit_kph);
            }

        } else if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()) {
            tv_summary_6.setText(R.string.summary_page1_text_14);
            tv_summary_6_value.setText(avgRpm * 2 + "");
            tv_summary_8.setText(R.string.summary_page1_text_9);
            tv_summary_8_value.setText((int) RunningDataManager.getInstance().totalSteps + "");
        } else if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            tv_summary_6.setText(R.string.summary_page1_text_16);
            tv_summary_6_value.setText(caculAvgStride() + "");
            tv_summary_6_unit.setText("IN");
            tv_summary_8.setText(R.string.summary_page1_text_9);
            tv_summary_8_value.setText((int) RunningDataManager.getInstance().totalSteps + "");
        }

        /************p2第3页显示***********************/
        p2_line_graphic.setColor(getColor(R.color.default_white));
        p2_line_graphic.setHaloColor(getColor(R.color.line_halo_graphic));
        boolean isMetric = this.isMetric;
        // Both branches plot the same RPM series against its time list with the same numeric
        // arguments; only the titles differ, and the displayed average is doubled outside
        // U1000/R1000.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.U1000.ordinal() ||
                MachineManager.getInstance().deviceType == CTConstant.Device.R1000.ordinal()) {
            img_p2_table_title.setText(R.string.summary_page2_text_1);
            tv_summary_p2_average_title.setText(R.string.summary_page1_text_13);
            tv_summary_p2_average_speed.setText(avgRpm + "");
                p2_line_graphic.setData(RunningDataManager.getInstance().getRpmList(),
                        RunningDataManager.getInstance().getRpmTimeList(),250,2, RunningDataManager.getInstance().totalTime);
        } else {
            img_p2_table_title.setText(R.string.summary_page2_text_0);
            tv_summary_p2_average_title.setText(R.string.summary_page1_text_14);

            tv_summary_p2_average_speed.setText(avgRpm * 2 + "");
            p2_line_graphic.setData(RunningDataManager.getInstance().getRpmList(),
                    RunningDataManager.getInstance().getRpmTimeList(),250,2, RunningDataManager.getInstance().totalTime);
        }

        /********P3第2页显示***************/
        p3_line_graphic.setColor(getColor(R.color.default_white));
        p3_line_graphic.setHaloColor(getColor(R.color.line_halo_graphic));
        tv_summary_p3_average_incline.setText("" + caculAvIncline());
        // The incline graph takes the incline samples and their times with the numeric arguments
        // 30 and 2, and the total run time in ms.
        p3_line_graphic.setData(RunningDataManager.getInstance().getInclineData(),
                RunningDataManager.getInstance().getInclineTimeData(), 30, 2, RunningDataManager.getInstance().totalTime);

        /********P4第4页显示***************/
        p4_line_graphic.setColor(getColor(R.color.default_white));
        p4_line_graphic.setHaloColor(getColor(R.color.line_halo_graphic));
        tv_summary_p4_average_heart_rate.setText(caculAvHr() + "");
        // The heart-rate values and their times are each thinned to at most 120 points with the
        // same index formula, so two equal-length lists stay paired point by point.
        p4_line_graphic.setData(getPointTap(RunningDataManager.getInstance().getHrData()),
                getPointTap(RunningDataManager.getInstance().getHrTimeData()),250,2, RunningDataManager.getInstance().totalTime);
    }

    private void setFitnessResult() {
    }

    /**
     * Builds a fresh HistoryDB from this run. The recent_* fields hold this run alone, and the
     * total_* fields hold the user's running totals. Time is stored in seconds (totalTime / 1000),
     * and distance and calories are rounded to four decimals through a string round trip.
     */
    private void saveWorkoutHistory() {
        List<HistoryDB> historyDB = LitePal
                .where("user_id=?", String.valueOf(UserInfoManager.getInstance().getUserId())).find(HistoryDB.class);
        HistoryDB myHistoryDB = new HistoryDB();

        myHistoryDB.setRecent_total_time(UnitUtil.getFloatToInt(RunningDataManager.getInstance().totalTime / 1000));
        myHistoryDB.setRecent_total_distance(Double.parseDouble(UnitUtil.getPoint(totalDistance, 4)));
        myHistoryDB.setRecent_total_calories(Double.parseDouble(UnitUtil.getPoint(totalCalories, 4)));

        // LitePal's updateAll skips fields left at their default value, so zero or negative
        // elevation or steps are written with setToDefault to make the update actually store the
        // default.
        if (totalElevationGain <= 0) {
            myHistoryDB.setToDefault("recent_elevation_gain");
        } else {
            myHistoryDB.setRecent_elevation_gain(totalElevationGain);
        }

        if (totalSept <= 0) {
            myHistoryDB.setToDefault("recent_total_steps");
        } else {
            myHistoryDB.setRecent_total_steps((int) totalSept);
        }


        // First run for this user: inserts a new row whose totals equal this run.
        if (historyDB == null || historyDB.size() == 0) {
            myHistoryDB.setUserId(UserInfoManager.getInstance().getUserId());
            myHistoryDB.setTotal_time(
                    UnitUtil.getFloatToInt(RunningDataManager.getInstance().totalTime / 1000));
            myHistoryDB.setTotal_distance(Double.parseDouble(UnitUtil.getPoint(totalDistance, 4)));
            myHistoryDB.setTotal_calories(Double.parseDouble(UnitUtil.getPoint(totalCalories, 4)));
            myHistoryDB.setTotal_steps((int) totalSept);
            myHistoryDB.setElevation_gain(Double.parseDouble(UnitUtil.getPoint(totalElevationGain, 4)));
            myHistoryDB.save();

        } else {
            // Later runs add this run to the first matching row's totals. For example, a stored
            // total_time of 3000 s plus a 600000 ms run gives 3600 s.
            myHistoryDB.setTotal_time(historyDB.get(0).getTotal_time()
                    + UnitUtil.getFloatToInt(RunningDataManager.getInstance().totalTime / 1000));
            myHistoryDB.setTotal_distance(Double.parseDouble(UnitUtil.getPoint(
                    totalDistance + (float) historyDB.get(0).getTotal_distance(), 4)));
            myHistoryDB.setTotal_calories(Double.parseDouble(UnitUtil.getPoint(
                    totalCalories + (float) historyDB.get(0).getTotal_calories(), 4)));
            // A negative stored step total is reset to the default instead of being added to.
            if (historyDB.get(0).getTotal_steps() < 0) {
                myHistoryDB.setToDefault("total_steps");
            } else {
                myHistoryDB.setTotal_steps(((int) totalSept) + historyDB.get(0).getTotal_steps());
            }

            myHistoryDB.setElevation_gain(Double.parseDouble(UnitUtil.getPoint(totalElevationGain, 4))
                    + historyDB.get(0).getElevation_gain());

            // The update applies to every row with this user_id, not just the first row that the
            // totals were read from.
            myHistoryDB.updateAll("user_id = ?", String.valueOf(UserInfoManager.getInstance().getUserId()));
        }
    }

    /**
     * Lists under 120 entries are returned as the same object. Longer lists are sampled to exactly
     * 120 entries at index round(size / 120 * i). For size 300, i = 1 picks index 3 and i = 119
     * picks index 298, which stays below the size.
     */
    public ArrayList<Double> getSpeedPointTap(ArrayList<Double> param) {
        ArrayList<Double> nNewParam = new ArrayList<Double>();
        if (param.size() < 120) {
            return param;
        }
        for (int i = 0; i < 120; i++) {
            if (isMetric) {
                nNewParam.add(param.get((int) Math.round((param.size() / 120.0) * i)));
            } else {
                nNewParam.add(param.get((int) Math.round((param.size() / 120.0) * i)));
            }
        }
        return nNewParam;
    }

    /**
     * Same 120-point sampling as getSpeedPointTap; used for the heart-rate graph data and its
     * times.
     */
    public ArrayList<Double> getPointTap(ArrayList<Double> param) {
        ArrayList<Double> nNewParam = new ArrayList<Double>();
        if (param.size() < 120) {
            return param;
        }
        for (int i = 0; i < 120; i++) {
            nNewParam.add(param.get((int) Math.round((param.size() / 120.0) * i)));
        }
        return nNewParam;
    }

    private int caculAvIncline() {
        // A total under about one unit counts as no run and returns 0, which keeps the division
        // below from going through a zero total.
        if (totalTime < 0.9999) {
            return 0;
        }
        // Average incline is the accumulated incline divided by run milliseconds times 1000,
        // rounded. For example, 6000 over 1200000 ms gives 5.
        return Math.round((RunningDataManager.getInstance().totalInlcine / RunningDataManager.getInstance().totalRunTime) * 1000);
    }

    /**
     * Averages heart rate over at most 1024 samples, truncating the result: samples 120, 130 and
     * 141 give 130. With a non-zero time and no samples, 0/0 is NaN, which the int cast turns into
     * 0.
     */
    private int caculAvHr() {
        ArrayList<Double> hrList = getHrPointTap(RunningDataManager.getInstance().getHrData());
        Double totalHr = 0d;
        for (int i = 0; i < hrList.size(); i++) {
            totalHr += hrList.get(i);
        }
        if (totalTime < 0.9999) {
            return 0;
        }
        return (int) ((totalHr / hrList.size()));
    }

    /**
     * Same sampling scheme as getPointTap, but with 1024 points, so average heart rate uses a
     * finer sample than the graph.
     */
    private ArrayList<Double> getHrPointTap(ArrayList<Double> param) {
        ArrayList<Double> nNewParam = new ArrayList<Double>();
        if (param.size() < 1024) {
            return param;
        }
        for (int i = 0; i < 1024; i++) {
            nNewParam.add(param.get((int) Math.round((param.size() / 1024.0) * i)));
        }
        return nNewParam;
    }

    private int caculAvMets() {
        ArrayList<Double> metsList = RunningDataManager.getInstance().getMetsData();
        Double totalMets = 0d;
        if (metsList.size() >= 1) {
            totalMets = metsList.get(metsList.size() - 1);
        }

        if (totalTime < 0.9999) {
            return 0;
        }
        return (int) ((totalMets / metsList.size()));
    }

    /**
     * Average watts is the accumulated watts per second of run time, rounded: 180000 over 1200000
     * ms gives 150.
     */
    private int caculAvgWatt() {
        if (totalTime < 0.9999) {
            return 0;
        }
        return (int) Math.round(RunningDataManager.getInstance().totalWatt * 1.0 / RunningDataManager.getInstance().totalRunTime * 1000);
    }

    /**
     * Average stride is computed the same way as watts, from totalStride; E1200 shows it labelled
     * in inches.
     */
    private int caculAvgStride() {
        if (totalTime < 0.9999) {
            return 0;
        }
        return (int) Math.round(RunningDataManager.getInstance().totalStride * 1.0 / RunningDataManager.getInstance().totalRunTime * 1000);
    }

    private int caculAvPace() {
        ArrayList<Double> metsList = RunningDataManager.getInstance().getMetsData();
        Double totalMets = 0d;
        if (metsList.size() >= 1) {
            totalMets = metsList.get(metsList.size() - 1);
        }

        if (totalTime < 0.9999) {
            return 0;
        }
        return (int) ((totalMets / metsList.size()));
    }

    /**
     * The last list value is read only for the log line. The result is total RPM divided by run
     * seconds, rounded: 48000 over 1200000 ms (1200 s) gives 40.
     */
    public int caculTotalRpm() {
        ArrayList<Double> list = RunningDataManager.getInstance().getRpmList();
        Double total = 0d;
        if (list.size() >= 1) {
            total = list.get(list.size() - 1);
        }

        if (totalTime < 0.9999) {
            return 0;
        }
        Log.d(TAG, "  === " + list.size() + " totalRpm " + total);
        return Math.round(RunningDataManager.getInstance().totalRpm / (RunningDataManager.getInstance().totalRunTime / 1000));


    }

    /**
     * Closing before starting means repeated onResume calls never leave two countdowns running.
     */
    private void startWaiteTime() {
        if (waiteTime != null) {
            waiteTime.closeTimer();
            waiteTime.startTimer(waitTime, this);
        }
    }

    private void stopWaitTimer() {
        if (waiteTime != null)
            waiteTime.closeTimer();
    }


    /**
     * Casts to RelativeLayout.LayoutParams, so the view's parent must be a RelativeLayout; it sets
     * the left and top margins and zeroes the right and bottom margins.
     */
    public void setViewLayout(View view, int left, int top) {
        RelativeLayout.LayoutParams mImageParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        mImageParams.setMargins(left, top, 0, 0);
        view.setLayoutParams(mImageParams);
    }

    @Override
    public void onPause() {
        super.onPause();
        // On E1200 with the stride-back setting on, every pause sets curStride to 21 and sends
        // setInclineCount(3) over serial. This includes the pause caused by opening
        // FavoriteActivity.
        if (StorageParam.getDeviceType(mContext) == CTConstant.Device.E1200.ordinal() && StorageParam.getStrideBack21(mContext)) {
            MachineManager.getInstance().curStride = 21;
            SerialUtils.getInstance().setInclineCount(3);
        }
    }
}
