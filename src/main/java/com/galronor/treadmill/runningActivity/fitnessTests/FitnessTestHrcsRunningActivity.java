/*
 * Runs a heart-rate-driven fitness test on the running screen: a start tip and countdown, then a
 * warm-up on the E1000/E1200 device types, then a timed test stage, a result pause, and finally
 * cool-down or the summary. A weak-reference handler moves timer callbacks and posted button
 * actions onto the UI thread, and MSG_REFRESH_PARAM_VALUE sends each tick to warmUpParamRefresh,
 * runParamRefresh or coolDownPageRefreshParam according to page flags in mRunningParam. Each
 * refresh adds one second of calories, distance and elevation to mRunningParam, mirrors them on
 * screen and in StorageParam, then hands the status from actionByEcg to dealWithHr. At each phase
 * change the code sets sysRunStatus, curSpeed, curIncline and curLevel on the shared
 * MachineManager singleton. fitnessTestFinish and fitnessTestFailure both raise
 * isShowFiveWinStatus and start a 5000 ms result timer; when callback sees that flag it posts
 * MSG_FITNESS_TEST_FINISH, whose handler picks summary, quitting or cool-down.
 */
package com.galronor.treadmill.runningActivity.fitnessTests;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.runningActivity.BaseRunningActivity;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.util.FormulaUtil;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.waHoo.WaHooUtils;
import com.galronor.treadmill.widget.LineChartView;
import com.galronor.treadmill.widget.SelfTextView;

import java.lang.ref.WeakReference;

/**
 * Extends BaseRunningActivity and reuses its views, timers and mRunningParam; mRunningParam is
 * replaced with a FitnessTestHrcsRunningParam in initParamData and cast back to that type wherever
 * actionByEcg or getDistance is needed.
 */
public class FitnessTestHrcsRunningActivity extends BaseRunningActivity {

    /**
     * Message code whose handler goes to the summary with stopRunAndSkipToSumActivity's last flag
     * false; onDestroy removes any pending copy.
     */
    public static final int MSG_END_SUMMARY = 1016;
    /**
     * Posted 3000 ms after onCreate in the non-media path; its handler hides the ECG tip and
     * starts the prepare countdown.
     */
    public static final int MSG_SHOW_START_TIP = 1015;

    /**
     * True while the test stage is active. runParamRefresh returns at once when it is false, and
     * dealFitness only scores or fails the run while it is set. Non-E types raise it in
     * initParamData; E1000/E1200 raise it only when warm-up ends.
     */
    private boolean fitnessTesting = false;
    /**
     * True while the result tip page shows after a finish or failure. While it is set, callback
     * posts MSG_FITNESS_TEST_FINISH, dealFitness quits instead of scoring, and resumeMethod does
     * not auto-finish a second time.
     */
    private boolean isShowFiveWinStatus = false;
    /**
     * Created at field initialisation, so onCreate can already post the delayed
     * MSG_SHOW_START_TIP; the handler holds the activity only weakly.
     */
    private Handler mMsgHandler = new MyHandler(this);
    private ImageView img_running_loop;
    /**
     * Set when the run fails through a step check or an early stop in dealFitness. After the
     * result pause, MSG_FITNESS_TEST_FINISH then calls releaseQuitProc(0) instead of entering
     * cool-down.
     */
    public boolean isReleaseProgram = false;
    private ImageView img_warning;
    private RelativeLayout rl_ecg_tip;
    private SelfTextView txt_ecg_tip;
    private SelfTextView txt_ecg_null;
    private SelfTextView txt_running_loop;
    /**
     * Indexed by getFitnessLevelRes, which returns 0 to 5, so the array holds six entries; indexes
     * 4 and 5 use the same drawable.
     */
    private int[] resFitnessLevel = {R.drawable.img_fitness_level_1, R.drawable.img_fitness_level_2, R.drawable.img_fitness_level_3, R.drawable.img_fitness_level_4, R.drawable.img_fitness_level_5,
            R.drawable.img_fitness_level_5};
    /**
     * Level text shown after the level image, using the same 0 to 5 index as resFitnessLevel.
     */
    private int[] strFitnessLevel = {R.string.running_text_hint_23, R.string.running_text_hint_24, R.string.running_text_hint_25, R.string.running_text_hint_26, R.string.running_text_hint_27,
            R.string.running_text_hint_28};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the inherited log tag that this activity's Log.d calls use.
        TAG = "FitnessTestHrcs";

        // init must run before initParamData, because initParamData hands the level list to
        // lineChartView, which init looks up.
        init();
        initParamData();

        // Media mode stops the prepare and refresh timers, raises needResume and puts the machine
        // in STA_WARM_UP before passing control to the third-party screen for mediaType.
        if (RunningDataManager.getInstance().isMediaMode){
            needResume = true;
            stopTimerForPrepare();
            stopTimerToRefreshParam();
            // Only the E1000/E1200 types set the warm-up page flag here, so later checks of
            // isWarmUpPage treat them as still before the test.
            if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()){
                mRunningParam.isWarmUpPage = true;
            }
            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal();
            enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
        }else {
            // Normal path: show an ECG tip with a device-specific hint and lock the controls.
            // After 3000 ms, MSG_SHOW_START_TIP removes the tip and starts the countdown.
            txt_running_countdown.setText("");
            if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
                enterEcgTip(getString(R.string.running_text_hint_171));
            } else {
                enterEcgTip(getString(R.string.running_text_hint_172));
            }
            disableOnclickEvent();
            mMsgHandler.sendEmptyMessageDelayed(MSG_SHOW_START_TIP, 3000);
        }
        // Both paths end with the stop and cool-down buttons visible and the start/skip text
        // hidden.
        txt_running_stop_start_skip.setVisibility(View.GONE);
        img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar);
        btn_running_stop.setVisibility(View.VISIBLE);
        btn_running_cool_down.setVisibility(View.VISIBLE);
        // -1 marks that no score exists yet; fitnessTestFinish replaces it with the real score,
        // and fitnessTestFailure puts -1 back.
        RunningDataManager.getInstance().countScore = -1;
    }

    /**
     * Rebuilds the screen when the activity comes back to the front. It applies the stored
     * heart-rate status first. It then either ends a run that has reached its end or restores the
     * UI for the current sysRunStatus. Last, it replays any stop or cool-down press that
     * mRunningParam recorded.
     */
    @Override
    public void resumeMethod() {
        super.resumeMethod();

        // The R1000 and U1000 types keep both quick-level buttons disabled in this test.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.R1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.U1000.ordinal()) {
            btn_quick_level_1.setEnabled(false);
            btn_quick_level_2.setEnabled(false);
        }
        // Reapplies the stored status, so overlays such as the no-heart-rate tip return after
        // resume.
        dealWithHr(mRunningParam.HRC_RUN_STATUS);
        // isRunEnd() is called first and the isRunEnd field is read after it. A value of 1 with
        // the program maximum time enabled shows the forced-finish page unless that page is
        // already up. A value of 0 scores the test as an automatic end unless the result page is
        // already showing.
        if (mRunningParam.isRunEnd() != -1) {
            if (mRunningParam.isOpenProgramMaxTime && mRunningParam.isRunEnd == 1 && !mRunningParam.isMaxProgramTimePage) { //若主动停止进入了冷却，就不执行强制结束
                Support.MusicPause(mContext);
                enterForceFinishPage();
                return;
            }
            if (!isShowFiveWinStatus && mRunningParam.isRunEnd == 0 && !mRunningParam.isMaxProgramTimePage) {
                mRunningParam.isAutoEnd = true;
                fitnessTestFinish();
            }
            return;
        } else { //正常运动中断的恢复
            // STA_NOR means the run has not started. In warm-up the prepare countdown restarts;
            // otherwise the screen returns to the waiting state with a Start button and the media
            // controls enabled.
            if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal()) {  //不是暂停状态
                if (mRunningParam.isWarmUpPage) {
                    startTimerForPrepare(false);
                    return;
                } else {
                    // When the end-status text already shows hint_16, the screen is left as it is.
                    if (txt_running_end_status.getText().toString().equals(getString(R.string.running_text_hint_16))){
                        return;
                    }
                    setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
                    disableOnclickEvent();
                    txt_running_stop_start_skip.setText(R.string.running_text_start);
                    txt_running_stop_start_skip.setEnabled(true);
                    txt_running_stop_start_skip.setTextColor(ContextCompat.getColor(mContext, R.color.running_continue_true));
                    txt_running_stop_start_skip.setVisibility(View.VISIBLE);
                    btn_running_stop.setVisibility(View.GONE);
                    btn_running_cool_down.setVisibility(View.GONE);
                    img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar_media_start);
                    img_running_media_in.setEnabled(true);
                    txt_running_media_in.setEnabled(true);
                    img_running_media_out.setEnabled(true);
                    txt_running_media_out.setEnabled(true);
                }
            } else if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal()) {
                // Still in motion: the test flag is raised again, and except on E1000/E1200 the
                // incline buttons stay disabled, since the test has no incline adjustment.
                fitnessTesting = true;
                if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal() && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()){
                    btn_running_incline_up.setEnabled(false);
                    btn_running_incline_down.setEnabled(false);
                }
            } else if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal()) { //什么都不要处理
            } else if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_COOL_DOWN.ordinal()) {
                setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
            } else if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal()) {
                // Warm-up state redraws the profile and shows the same Start button and media
                // controls as the STA_NOR case, plus the media back button.
                setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
                disableOnclickEvent();
                img_running_media_in.setEnabled(true);
                txt_running_media_in.setEnabled(true);
                img_running_media_out.setEnabled(true);
                txt_running_media_out.setEnabled(true);
                txt_running_stop_start_skip.setText(R.string.running_text_start);
                txt_running_stop_start_skip.setEnabled(true);
                txt_running_stop_start_skip.setTextColor(ContextCompat.getColor(mContext, R.color.running_continue_true));
                txt_running_stop_start_skip.setVisibility(View.VISIBLE);
                btn_running_stop.setVisibility(View.GONE);
                btn_running_cool_down.setVisibility(View.GONE);
                img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar_media_start);
                img_running_media_back.setEnabled(true);
            }
        }
        // A stop that was pressed before the activity left the front is replayed now, so the
        // failure path still runs.
        if (mRunningParam.isClickEnd) {
            btn_running_stop.performClick();
        }
        // An interrupted cool-down press is replayed only when the end was not automatic. The flag
        // is cleared afterwards, so the replay happens once.
        if (!mRunningParam.isAutoEnd && mRunningParam.isCoolDownPage && mRunningParam.isEnterCooldowning) {
            btn_running_cool_down.performClick();
        }
        mRunningParam.isEnterCooldowning = false;
    }

    /**
     * Inflates the test layout into running_mode_layout at index 0, binds the chart, lap and ECG
     * views, and watches the incline text. If inflation returns null, the activity finishes.
     */
    private void init() {
        showWorkView = inflateRunningView(R.layout.activity_running_fitness_test);
        if (showWorkView == null) {
            finish();
            return;
        }
        running_mode_layout.addView(showWorkView, 0);
        lineChartView = (LineChartView) running_mode_layout.findViewById(R.id.min_chart_view);
        lineChartView.setClickAble(false);
        // The chart's draw type is read back later through getDrawType and passed to
        // setRunProgSpeedSlope.
        lineChartView.setDrawType(1);
        min_chart_view_unit = (ImageView) running_mode_layout.findViewById(R.id.min_chart_view_unit);
        txt_running_loop = (SelfTextView) running_mode_layout.findViewById(R.id.txt_running_loop);
        img_running_loop = (ImageView) running_mode_layout.findViewById(R.id.img_running_loop);
        // The lap counter starts at 0 laps; each refresh recomputes it from alreadyRunDistance.
        txt_running_loop.setText("0" + getString(R.string.running_text_laps));
        view_lap = (RelativeLayout) running_mode_layout.findViewById(R.id.view_lap);
        view_line_chart = (RelativeLayout) running_mode_layout.findViewById(R.id.view_line_chart);
        view_lap.setOnClickListener(this);
        view_line_chart.setOnClickListener(this);
        view_lap.setVisibility(View.GONE);

        // These ECG overlay views are looked up on the whole activity, not inside
        // running_mode_layout.
        txt_ecg_null = (SelfTextView) findViewById(R.id.txt_ecg_null);
        img_warning = (ImageView) findViewById(R.id.img_warning);
        rl_ecg_tip = (RelativeLayout) findViewById(R.id.rl_ecg_tip);
        txt_ecg_tip = (SelfTextView) findViewById(R.id.txt_ecg_tip);

        if (!isMetric) {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        } else {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        }

        // Keeps the incline buttons in step with the shown value, but only during warm-up and
        // cool-down; in other states other code sets the buttons.
        txt_running_incline.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skipped during an incline error, when setInclineError writes the text instead of
                // a number.
                if (ErrorProcManager.getInstance().isLevelError()) {
                    return;
                }
                if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal() || MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_COOL_DOWN.ordinal()) {
                    // The unit is stripped before parsing. For example, with maxInclineSetting 15,
                    // a text of 15% disables the up button. A value strictly between the limits
                    // re-enables whichever button was off.
                    if (Float.valueOf(StringUtil.removeUnit(txt_running_incline.getText().toString())) >= maxInclineSetting) {
                        btn_running_incline_up.setEnabled(false);
                    } else if (Float.valueOf(StringUtil.removeUnit(txt_running_incline.getText().toString())) <= minInclineSetting) {
                        btn_running_incline_down.setEnabled(false);
                    } else {
                        if (!btn_running_incline_up.isEnabled()) {
                            btn_running_incline_up.setEnabled(true);
                        }
                        if (!btn_running_incline_down.isEnabled()) {
                            btn_running_incline_down.setEnabled(true);
                        }
                    }
                }
            }
        });

    }

    /**
     * Replaces mRunningParam with a fresh FitnessTestHrcsRunningParam, then fills in warm-up
     * values, the 30-stage level profile, time limits and zeroed readouts. It uses lineChartView,
     * so it must follow init.
     */
    private void initParamData() {
        mRunningParam = new FitnessTestHrcsRunningParam(mContext);
        // Every mode except IDLE_FITNESS_TEST gets a warm-up speed of 3 passed through getMileToKm
        // and then getFloatBy1f; IDLE_FITNESS_TEST uses 2.7 directly.
        if (RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()) {
            mRunningParam.warmUpSpeed = UnitUtil.getFloatBy1f(UnitUtil.getMileToKm(3f));
        } else {
            mRunningParam.warmUpSpeed = 2.7f;
        }
        mRunningParam.warmUpIncline = 1f;
        // curLevel takes the integer part of the warm-up incline, which is 1 here.
        MachineManager.getInstance().curLevel = (int) mRunningParam.warmUpIncline;
        // Copies exactly 30 entries from the shared levelArray. Both arrays must hold at least 30
        // entries, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(RunningDataManager.getInstance().levelArray, 0, mRunningParam.mInclineItemValueArray, 0, 30);
        mRunningParam.round = 0;

        lineChartView.setLevelList(mRunningParam.mInclineItemValueArray);
        lineChartView.postInvalidate();

        // Warm-up lasts 300 seconds, and the time view receives 300000 ms.
        mRunningParam.warmUpTime = 5 * 60;
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.warmUpTime * 1000));
        mRunningParam.runStageNum = 0;

        mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;

        mRunningParam.isOpenProgramMaxTime = StorageParam.getIsOpenProgramMaxTime(mContext);
        // Stored seconds become milliseconds; the 1000L literal makes the product a long.
        mRunningParam.programMaxTime = StorageParam.getProgramRunMaxTime(mContext) * 1000L;

        // E1000/E1200 get a fixed 12-minute test: targetTime of 720 seconds, runMaxTime of 720000
        // ms, and isSetTime, which makes runParamRefresh show the remaining time.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            RunningDataManager.getInstance().targetTime = 12 * 60;
            mRunningParam.isSetTime = true;
            mRunningParam.runMaxTime = RunningDataManager.getInstance().targetTime * 1000;
        }

        txt_running_pulse.setText("0");
        txt_running_mets.setText("0.0");
        txt_running_calires.setText(valueAndUnit("0 ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("0");
        txt_running_rpm.setText("0");
        // E types show a bare 0 in the speed field, which later holds the step count. Other types
        // show 0 speed in mile or km units.
        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal() && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()){
            if (!isMetric){
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(0)+ " ", unit_mpm, runParamUnitTextSize));
            }else{
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(0)+" ", unit_kpm, runParamUnitTextSize));
            }
        }else{
            txt_running_speed.setText(valueAndUnit(0 + " ", "", runParamUnitTextSize));
        }
        if (!isMetric){
            txt_running_distance.setText(valueAndUnit("0.00 ", unit_m, runParamUnitTextSize));
        }else{
            txt_running_distance.setText(valueAndUnit("0.00 ", unit_km, runParamUnitTextSize));
        }
        // During an incline error the incline field shows the error state instead of the warm-up
        // incline.
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit(((int) mRunningParam.warmUpIncline) + "", unit_percentage, ctrlUnitTextSize));
        }

        // The start/skip text stays visible and the stop and cool-down buttons stay hidden until
        // the test proper begins.
        txt_running_stop_start_skip.setVisibility(View.VISIBLE);
        btn_running_stop.setVisibility(View.GONE);
        btn_running_cool_down.setVisibility(View.GONE);
        btn_running_cool_down.setEnabled(true);
        // Non-E types have no warm-up, so the test flag is raised here and the clock starts at 0.
        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal() && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()) {
            fitnessTesting = true;
            txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(0));
        }
    }

    //初始化测试运动参数并开始运动
    public void initRunParamAndStartRun(boolean isContinue) {
        // Switches the screen from countdown to test. It sets the quick-level buttons by device
        // type, enables stop and cool-down, shows the incline of stage 0 of the profile, and puts
        // the machine into STA_MOT.
        txt_running_status.setVisibility(View.GONE);
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            btn_quick_level_1.setVisibility(View.GONE);
            btn_quick_level_2.setVisibility(View.VISIBLE);
            btn_quick_stride_length.setVisibility(View.VISIBLE);
        } else {
            btn_quick_level_1.setVisibility(View.VISIBLE);
        }
        img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar);
        // Setting isInOneSecondHint here makes any later endWarmUp call return at once.
        mRunningParam.isInOneSecondHint = true;
        mRunningParam.isWarmUpPage = false;
        running_warm_up_page.setVisibility(View.GONE);
        txt_running_countdown.setText("");
        txt_running_countdown.setVisibility(View.GONE);
        img_running_media_in.setEnabled(true);
        txt_running_media_in.setEnabled(true);
        txt_running_stop_start_skip.setText(R.string.running_text_stop);
        txt_running_stop_start_skip.setEnabled(false);
        txt_running_stop_start_skip.setVisibility(View.GONE);
        img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar);
        btn_running_stop.setVisibility(View.VISIBLE);
        btn_running_cool_down.setVisibility(View.VISIBLE);
        btn_running_stop.setEnabled(true);
        btn_running_cool_down.setEnabled(true);
        txt_running_stop_start_skip.setTextColor(ContextCompat.getColor(this, R.color.running_continue_true));
        txt_running_incline.setText(valueAndUnit(((int) mRunningParam.mInclineItemValueArray[0]) + "", unit_percentage, ctrlUnitTextSize));
        if (img_running_media_back.getVisibility() != View.GONE) {  //当开启媒体模式的时候就要多处一个媒体得返回
            img_running_media_back.setEnabled(true);
        }
        fitnessTesting = true;
        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal(); //设置为运动状态
    }

    /**
     * Puts E1000/E1200 into the 300-second warm-up. It resets the clock, shows a Skip button in
     * place of stop and cool-down, hides the quick buttons, and drives the machine at warmUpSpeed
     * and warmUpIncline. sysRunStatus becomes STA_MOT, not STA_WARM_UP.
     */
    private void enterWarmUp() {
        mRunningParam.warmUpTime = 5 * 60;
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.warmUpTime * 1000));
        txt_running_status.setVisibility(View.VISIBLE);
        txt_running_status.setText(R.string.running_text_hint_9);
        mRunningParam.isChangeIncline = -1;
        mRunningParam.isChangeSpeed = -1;
        txt_running_stop_start_skip.setEnabled(true);
        txt_running_stop_start_skip.setTextColor(ContextCompat.getColor(mContext, R.color.default_white));
        txt_running_stop_start_skip.setText(getString(R.string.running_text_skip));
        txt_running_stop_start_skip.setVisibility(View.VISIBLE);
        btn_running_stop.setVisibility(View.GONE);
        btn_running_cool_down.setVisibility(View.GONE);
        btn_quick_level_1.setVisibility(View.GONE);
        btn_quick_level_2.setVisibility(View.GONE);
        btn_quick_stride_length.setVisibility(View.GONE);
        img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar_cool_warm);
        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
        MachineManager.getInstance().curSpeed = mRunningParam.warmUpSpeed;
        MachineManager.getInstance().curIncline = mRunningParam.warmUpIncline;
        img_running_media_in.setEnabled(true);
        txt_running_media_in.setEnabled(true);
        txt_running_time_down.setVisibility(View.GONE);
    }

    /**
     * Handles one warm-up tick, treated as one second. It counts warmUpTime down and checks steps,
     * then adds that second's calories, distance and elevation and redraws the readouts from the
     * current RPM.
     */
    private void warmUpParamRefresh() {
        checkWiFiBleState();
        // The decrement comes first. From 300, the first tick shows 299, the 300th reaches 0, and
        // the 301st reaches -1 and ends warm-up.
        mRunningParam.warmUpTime -= 1;
        // A failed step check ends warm-up as a failed test and marks the program to quit after
        // the result pause.
        if (!checkStepsState()) {
            isReleaseProgram = true;
            failFromWarmUp();
            return;
        }
        // At 0, one tick before the end, a long beep sounds unless isInOneSecondHint is already
        // set.
        if (mRunningParam.warmUpTime == 0 && !mRunningParam.isInOneSecondHint) { //最后1秒蜂鸣
            Support.buzzerRingLong(1000);
        }
        // -1 is clamped back to 0 so the saved time never goes negative. endWarmUp then takes
        // over, and this tick stops.
        if (mRunningParam.warmUpTime == -1) {  //预热结束
            mRunningParam.warmUpTime = 0;
            Support.buzzerRingLong(1000);
            endWarmUp();
            return;
        }
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.warmUpTime * 1000));
        // Distance uses speed derived from curRpm rather than warmUpSpeed, while incline uses the
        // fixed warm-up value.
        float curSpeed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float curIncline = mRunningParam.warmUpIncline;
        float weight = RunningDataManager.getInstance().weight;
        float curRunCalory1 = FormulaUtil.getRunCaloriesPerSecond(weight, MachineManager.getInstance().curRpm, curIncline);
        mRunningParam.alreadyRunCalories += curRunCalory1;
        mRunningParam.mShowRunCalories += curRunCalory1;
        float curRunCaloryStr1 = UnitUtil.getFloatBy1f(mRunningParam.mShowRunCalories);
        // Distance for one tick uses 1/3600 hour, one second at curSpeed km/h. The stored totals
        // and StorageParam's total and lube distances all grow by it.
        float curRunDistance = FormulaUtil.getRunDistances(curSpeed, 1 / 3600f);
        mRunningParam.alreadyRunDistance += curRunDistance;
        mRunningParam.mShowRunDistance += curRunDistance;
        float curRunDistanceStr1 = mRunningParam.mShowRunDistance;
        // A lap is 0.4 km, converted to miles on imperial screens. For example, 1.3 km on a metric
        // screen gives floor(1.3 / 0.4) = 3 laps.
        float perGap = isMetric ? UnitUtil.getFloatBy1f(0.4f) : UnitUtil.getKmToMile(0.4f);
        txt_running_loop.setText(((int) Math.floor((isMetric ? mRunningParam.alreadyRunDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance)) / perGap)) + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((FitnessTestHrcsRunningParam)mRunningParam).getDistance(isMetric));
        StorageParam.addRunTotalDis(mContext, curRunDistance);
        StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + curRunDistance);
        if (!isMetric) {
            String curdis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(curRunDistanceStr1)), 2);
            txt_running_distance.setText(valueAndUnit(curdis + " ", unit_m, runParamUnitTextSize));
        } else {
            String curdis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(curRunDistanceStr1), 2);
            txt_running_distance.setText(valueAndUnit(curdis + " ", unit_km, runParamUnitTextSize));
        }

        // While no incline error is active, the warm-up incline is written back to the machine on
        // every tick.
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit(((int) curIncline) + "", unit_percentage, ctrlUnitTextSize));
            MachineManager.getInstance().curIncline = mRunningParam.warmUpIncline;
        }
        MachineManager.getInstance().curSpeed = mRunningParam.warmUpSpeed;
        // Distance is passed to getElevationGain in metres (km × 1000). During warm-up only the
        // shown elevation total grows.
        float curElevation = FormulaUtil.getElevationGain(curRunDistance * 1000, curIncline);
        mRunningParam.mShowRunElevationGain += curElevation;
        // E types show curSteps in the speed field and twice curRpm in the RPM field; for example,
        // curRpm 40 shows 80.
        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal() && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()){
            if (!isMetric){
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm)+ " ",unit_mpm, runParamUnitTextSize));
            }else{
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm,runParamUnitTextSize));
            }
        }else{
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        }
        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal() && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        } else {
            txt_running_rpm.setText("" + (MachineManager.getInstance().curRpm * 2));
        }
        refreshPaceTimeString(curSpeed, curIncline);
        // Warm-up METs are not summed; only the last value is kept for display.
        float curMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, curIncline);
        mRunningParam.mShowRunMets = curMets;
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
        txt_running_mets.setText(UnitUtil.getFloatBy1f(curMets) + "");
        txt_running_calires.setText(valueAndUnit((UnitUtil.getFloatToIntUp(curRunCaloryStr1)) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline)+"");

        // dealWithHr acts on the status from actionByEcg. It may show the no-heart-rate overlay or
        // sign the user out; it never scores during warm-up.
        dealWithHr(((FitnessTestHrcsRunningParam)mRunningParam).actionByEcg());
    }

    //预热结束进入暂屏幕停倒计时
    private void endWarmUp() {
        // This guard makes the end of warm-up run once, whether it comes from the countdown or
        // from dealEndWarmUp.
        if (mRunningParam.isInOneSecondHint) {
            return;
        }
        mRunningParam.isInOneSecondHint = true;

        Support.buzzerRingLong(1000);
        mRunningParam.isWarmUpPage = false; //预热结束，显示倒计时
        txt_running_countdown.setText(R.string.running_countDown_test_begin);
        txt_running_countdown.setVisibility(View.VISIBLE);
        running_warm_up_page.setVisibility(View.GONE);
        mRunningParam.isChangeIncline = -1;
        mRunningParam.isChangeSpeed = -1;
        stopTimerToRefreshParam(); //停止预热运动参数刷新
        stopTimerToHrBeat();
        // Non-E types reset the clock to 0 here. E types keep their value until
        // MSG_END_WARM_UP_PAGE shows elapsed and remaining time.
        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal() && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()) {
            txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(0));
        }
        mMsgHandler.sendEmptyMessageDelayed(MSG_END_WARM_UP_PAGE, 1000);  //这里停顿1秒
    }

    /**
     * Leaves the warm-up page and clears the change markers, then the shared failure path shows
     * the failed-test tip.
     */
    private void failFromWarmUp() {
        mRunningParam.isWarmUpPage = false;
        running_warm_up_page.setVisibility(View.GONE);
        mRunningParam.isChangeIncline = -1;
        mRunningParam.isChangeSpeed = -1;
        fitnessTestFailure();
    }

    //冷却页的运动状态更新
    @Override
    public void coolDownPageRefreshParam() {
        // Counts coolDownTimer down once per tick before the base refresh. When it drops below 0,
        // the cool-down page closes: an automatic end scores the test, and any other end posts
        // txt_running_cool_down, whose click goes to the summary. Otherwise the base refresh runs
        // and the heart-rate status is applied.
        mRunningParam.coolDownTimer -= 1;
        if (mRunningParam.coolDownTimer < 0) {
            mRunningParam.isCoolDownPage = false;
            mRunningParam.coolDownTimer = 0;
            if (mRunningParam.isAutoEnd) {
                fitnessTestFinish();
            } else {
                mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
            }
            return;
        }
        super.coolDownPageRefreshParam();
        dealWithHr(((FitnessTestHrcsRunningParam)mRunningParam).actionByEcg());
    }

    //运动状态参数的更新
    public synchronized void runParamRefresh() {
        // Handles one test tick, treated as one second. It is synchronized, so two calls on this
        // activity never run the body at once. Wi-Fi/BLE state is checked even while the test flag
        // is down.
        checkWiFiBleState();
        if (!fitnessTesting) {
            return;
        }
        // A failed step check fails the test and marks the program to quit after the result pause.
        if (!checkStepsState()) {
            isReleaseProgram = true;
            fitnessTestFailure();
            return;
        }

        // The return value is not used here; runStageNum is read further down to pick the stage
        // incline.
        mRunningParam.getRunStageNum();
        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal() && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        } else {
            txt_running_rpm.setText("" + (MachineManager.getInstance().curRpm * 2));
        }

        // FITNESS_WITHOUT_END clicks the cool-down button, and onClick turns that click into
        // fitnessTestFailure.
        if (mRunningParam.HRC_RUN_STATUS == CTConstant.FITNESS_WITHOUT_END) { //跳结束
            btn_running_cool_down.performClick();
            return;
        } else if (mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) { //暂停
            stopTimerToRefreshParam();
            enterPausePage();
            mRunningParam.HRC_RUN_STATUS = 0;
        }

        // With a set limit, the remaining time is floored at 0. For example, runMaxTime 720000 ms
        // with 300000 ms elapsed shows 420000 ms, which is 7 minutes.
        float showTime = mRunningParam.mShowRunTime;
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                showTime = 0;
            } else {
                showTime = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
            }
        }
        // Times of 35999000 ms or more wrap by that value so the display keeps its digit count;
        // for example, 36000000 ms shows as 1000 ms.
        if (showTime >= (10 * 60 * 60 * 1000 - 1000)) {  //超出1位数的时候
            showTime = showTime % (10 * 60 * 60 * 1000 - 1000);
        }

        if (mRunningParam.isSetTime) {
            txt_running_time_down.setVisibility(View.VISIBLE);
        }

        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.alreadyRunTime));
        txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(showTime));

        // A run-end state returns before any totals are added. An automatic end outside cool-down
        // pauses music, beeps, sets isAutoEnd and scores the test.
        if (mRunningParam.isRunEnd() != -1) { //设置了自动结束，跳总结界面
            if (mRunningParam.isOpenProgramMaxTime && mRunningParam.isRunEnd == 1 && !mRunningParam.isMaxProgramTimePage) { //若主动停止进入了冷却，就不执行强制结束
                Support.MusicPause(mContext);
                enterForceFinishPage();
                return;
            }
            if (!mRunningParam.isCoolDownPage) { //   如果不在冷却时间内，判断运动结束
                if (mRunningParam.isRunEnd == 0 && !mRunningParam.isMaxProgramTimePage) {
                    Support.MusicPause(mContext);
                    Support.buzzerRingLong(1000);
                    mRunningParam.isAutoEnd = true;
                    fitnessTestFinish();
                    Log.d(TAG, "====================1");
                }
            }
            return;
        } else {  //没有到设定的时间和距离，运动还未结束
            if (mRunningParam.isShowInclineAndSpeedIcon() && mRunningParam.isFirst) {
                setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
            }
        }

        // Incline comes from the level profile at the current stage index, not from the machine.
        float curSpeed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        float weight = RunningDataManager.getInstance().weight;
        float curRunCalory1 = FormulaUtil.getRunCaloriesPerSecond(weight, MachineManager.getInstance().curRpm, curIncline);

        mRunningParam.alreadyRunCalories += curRunCalory1;
        mRunningParam.mShowRunCalories += curRunCalory1;
        // Watts are summed per tick from curRpm and the integer part of the machine incline. Steps
        // are copied rather than summed, while stride is summed.
        mRunningParam.alreadyRunWatt += FormulaUtil.getWattValue(MachineManager.getInstance().curRpm,(int)MachineManager.getInstance().curIncline);
        mRunningParam.alreadyRunSteps = MachineManager.getInstance().curSteps;
        mRunningParam.alreadyRunStride += MachineManager.getInstance().curStride;
        float curRunCaloryStr1 = mRunningParam.mShowRunCalories;
        // Shown calories wrap above 9999; for example, 10050 becomes 51 before rounding to one
        // decimal.
        if (curRunCaloryStr1 > 9999) {
            curRunCaloryStr1 = UnitUtil.getFloatBy4f(curRunCaloryStr1 % 9999);
        }
        curRunCaloryStr1 = UnitUtil.getFloatBy1f(curRunCaloryStr1);

        float curRunDistance = FormulaUtil.getRunDistances(curSpeed, 1 / 3600f);
        mRunningParam.alreadyRunDistance += curRunDistance;
        mRunningParam.mShowRunDistance += curRunDistance;
        float curRunDistanceStr1 = mRunningParam.mShowRunDistance;
        // Shown distance wraps at 999.99 the same way, while alreadyRunDistance keeps growing.
        if (curRunDistanceStr1 >= 999.99f) {
            curRunDistanceStr1 = UnitUtil.getFloatBy1f(curRunDistanceStr1 % 999.99f);
        }
        float perGap = isMetric ? UnitUtil.getFloatBy1f(0.4f) : UnitUtil.getKmToMile(0.4f);
        txt_running_loop.setText(((int) Math.floor((isMetric ? mRunningParam.alreadyRunDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance)) / perGap))
                + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((FitnessTestHrcsRunningParam)mRunningParam).getDistance(isMetric));
        // Each tick adds 1 to the stored total run time, matching the one-second tick.
        StorageParam.setRunTotalTime(mContext, StorageParam.getRunTotalTime(mContext) + 1);
        StorageParam.addRunTotalDis(mContext, curRunDistance);
        StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + curRunDistance);
        // alreadyRunIncline is a running sum of the stage inclines, one per tick.
        mRunningParam.alreadyRunIncline += curIncline;

        if (!isMetric) {
            String curdis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(curRunDistanceStr1)), 2);
            txt_running_distance.setText(valueAndUnit(curdis + " ", unit_m, runParamUnitTextSize));
        } else {
            String curdis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(curRunDistanceStr1), 2);
            txt_running_distance.setText(valueAndUnit(curdis + " ", unit_km, runParamUnitTextSize));
        }

        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit(((int) curIncline) + "", unit_percentage, ctrlUnitTextSize));
        }

        // Elevation goes into both the stored and the shown totals; the shown value wraps at 9999
        // before it is rounded up.
        float curElevation = FormulaUtil.getElevationGain(curRunDistance * 1000, curIncline);
        mRunningParam.alreadyRunElevationGain += curElevation;
        mRunningParam.mShowRunElevationGain += curElevation;
        float curElevationStr = mRunningParam.mShowRunElevationGain;
        if (curElevationStr >= 9999) {
            curElevationStr = UnitUtil.getFloatToIntUp(curElevationStr % 9999);
        }

        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal() && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()){
            if (!isMetric){
              txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm)+ " ",unit_mpm, runParamUnitTextSize));
            }else{
              txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        }else{
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        }
        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal() && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        } else {
            txt_running_rpm.setText("" + (MachineManager.getInstance().curRpm * 2));
        }
        // Pace uses the RPM-derived speed and the stage incline.
        refreshPaceTimeString(curSpeed, curIncline);
        float curMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, curIncline);
        // METs are summed into alreadyRunMets, and the last value is kept for display.
        mRunningParam.alreadyRunMets += curMets;
        mRunningParam.mShowRunMets = curMets;
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
        txt_running_mets.setText(UnitUtil.getFloatBy1f(curMets) + "");
        txt_running_calires.setText(valueAndUnit((UnitUtil.getFloatToIntUp(curRunCaloryStr1)) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm,(int) MachineManager.getInstance().curIncline)+"");

        if (mRunningParam.alreadyRunTime >= 2 * 60 * 60 * 1000 && mRunningParam.isAccOneMin()) {
            saveRunningData(curSpeed, curIncline, curMets);
        } else if (mRunningParam.alreadyRunTime > 30 * 60 * 1000 && mRunningParam.isAccHalfMin() && mRunningParam.alreadyRunTime <= 2 * 60 * 60 * 1000) {
            saveRunningData(curSpeed, curIncline, curMets);
        } else {
            saveRunningData(curSpeed, curIncline, curMets);
        }

        // FITNESS_WITHOUT_RANGE_END hides the ECG tip, beeps, restarts the refresh timer and opens
        // the cool-down page.
        if (mRunningParam.HRC_RUN_STATUS == CTConstant.FITNESS_WITHOUT_RANGE_END) { //跳冷却界面
            if (rl_ecg_tip.getVisibility() == View.VISIBLE) {
                rl_ecg_tip.setVisibility(View.GONE);
            }
            Support.buzzerRingLong(1000);
            startTimerToRefreshParam();
            enterCoolDownPage();
            Log.d(TAG, "====================2");
        } else if (mRunningParam.HRC_RUN_STATUS == CTConstant.FITNESS_WITHOUT_RANGE_SHOW_TIP) {
            enterEcgTip(getString(R.string.running_text_fitness_hint_1));
        } else if (mRunningParam.HRC_RUN_STATUS == CTConstant.FITNESS_WITHOUT_RANGE) {
            if (rl_ecg_tip.getVisibility() == View.VISIBLE) {
                rl_ecg_tip.setVisibility(View.GONE);
            }
            if (mRunningParam.isToSec(3)) {
                Support.buzzerRingMoreTime(50, 2);
            }
            if ("".equals(txt_tip.getText().toString())) {
                if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal() && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()) {
                    txt_tip.setText(R.string.running_text_fitness_hint_0);
                } else {
                    txt_tip.setText(R.string.running_text_fitness_hint_2);
                }
            } else {
                txt_tip.setText("");
            }
        } else {
            if (rl_ecg_tip.getVisibility() == View.VISIBLE) {
                rl_ecg_tip.setVisibility(View.GONE);
            }
            if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal() && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()) {
                txt_tip.setText(R.string.running_text_fitness_hint_0);
            }
        }

        if (mRunningParam.HRC_RUN_STATUS != CTConstant.FITNESS_WITHOUT_RANGE) {
            mRunningParam.resetTime();
        }

        // The status from actionByEcg is applied last, after the HRC_RUN_STATUS handling above.
        dealWithHr(((FitnessTestHrcsRunningParam)mRunningParam).actionByEcg());
    }

    /**
     * Redraws the readouts from the stored totals without adding anything. Negative calories or
     * distance show as 0, remaining time gets the same 35999000 ms wrap, and pace and METs are
     * drawn only after the machine has left STA_NOR and STA_WARM_UP.
     */
    @Override
    public void reSettingParamShow() {
        // The media back button shows whenever mediaType is anything other than -1.
        if (RunningDataManager.getInstance().mediaType != -1){  //当开启媒体模式的时候就要多处一个媒体得返回
            img_running_media_back.setVisibility(View.VISIBLE);
        }else{
            img_running_media_back.setVisibility(View.GONE);
        }
        float curSpeed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        //刷新卡路里
        float curRunCaloryStr1 = mRunningParam.mShowRunCalories;

        float curRunDistanceStr1 = mRunningParam.mShowRunDistance;
        if (curRunCaloryStr1 < 0) {
            curRunCaloryStr1 = 0;
        }
        curRunCaloryStr1 = UnitUtil.getFloatBy1f(curRunCaloryStr1);

        if (curRunDistanceStr1 < 0) {
            curRunDistanceStr1 = 0;
        }

        float showTime = mRunningParam.mShowRunTime;
        if (mRunningParam.isSetTime) {
            if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                showTime = 0;
            } else {
                showTime = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
            }
        }
        if (showTime >= (10 * 60 * 60 * 1000 - 1000)) {  //超出1位数的时候
            showTime = showTime % (10 * 60 * 60 * 1000 - 1000);
        }

        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.alreadyRunTime));
        // On the warm-up page the remaining-time view is left untouched.
        if (!mRunningParam.isWarmUpPage) {
            if (mRunningParam.isSetTime) {
                txt_running_time_down.setVisibility(View.VISIBLE);
            }
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(showTime));
        }
        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit(((int) curIncline) + "", unit_percentage, ctrlUnitTextSize));
        }

        txt_running_calires.setText(valueAndUnit((UnitUtil.getFloatToIntUp(curRunCaloryStr1)) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline)+"");
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
        if (!isMetric) {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(curRunDistanceStr1))), 2) + " ", unit_m, runParamUnitTextSize));
        } else {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(curRunDistanceStr1), 2) + " ", unit_km, runParamUnitTextSize));
        }
        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal() && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()){
            if (!isMetric){
              txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm)+ " ",unit_mpm, runParamUnitTextSize));
            }else{
              txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm,runParamUnitTextSize));
            }
        }else{
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "",runParamUnitTextSize));
        }
        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal() && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText("" + MachineManager.getInstance().curRpm);
        } else {
            txt_running_rpm.setText("" + (MachineManager.getInstance().curRpm * 2));
        }
        if (MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal() && MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal()) {
            refreshPaceTimeString(curSpeed, curIncline);
            float weight = RunningDataManager.getInstance().weight;
            txt_running_mets.setText(UnitUtil.getFloatBy1f(FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, curIncline)) + "");
        }
        float perGap = isMetric ? UnitUtil.getFloatBy1f(0.4f) : UnitUtil.getKmToMile(0.4f);
        txt_running_loop.setText(((int) Math.floor((isMetric ? mRunningParam.alreadyRunDistance : UnitUtil.getKmToMile(mRunningParam.alreadyRunDistance)) / perGap))
                + getString(R.string.running_text_laps));
        img_running_loop.setImageResource(((FitnessTestHrcsRunningParam)mRunningParam).getDistance(isMetric));
        // The fan icon comes from CTConstant.FanImgs indexed by fanStatus, which must therefore be
        // a valid index.
        btn_running_fan.setImageResource(CTConstant.FanImgs[MachineManager.getInstance().fanStatus]);
    }

    /**
     * Acts on serial command codes in msg.arg1. Code 204 resumes from the pause page and -1
     * switches the buzzer flags. Other codes adjust incline (E1000/E1200) or stride (E1200),
     * unless an error other than an incline error is active or the pause, prepare or max-time page
     * is up.
     */
    @Override
    public void onCmdEvent(Message msg) {
        if (msg.arg1 == 204) {  //REG_ADDR_NORMAL_DATA
            // Only while the pause page is visible: beep, continue through pauseContinue and set
            // isRpmStart. Code 204 returns in every case, so it never reaches the switches below.
            if (running_pause_page.getVisibility() == View.VISIBLE) {
                Support.buzzerRingLong(500);
                pauseContinue();
                Log.d(TAG, "========REG_ADDR_NORMAL_DATA=====2====");
                isRpmStart = true;
            }
            return;
        } else if (msg.arg1 == -1) {
            mRunningParam.handBuzzer = true;
            mRunningParam.disableBuzzer = true;
            return;
        }
        // Commands are dropped while an error other than an incline error is active.
        if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) {
            return;
        }
        if (mRunningParam.isPausePage || mRunningParam.isPreparePage || mRunningParam.isMaxProgramTimePage) {
            return;
        }
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {   //新设置的坡度的实时状态
            // Each case runs showInclineProfile and then steps the incline by one: the first two
            // groups step it down, the last two step it up. 0x88, 0x90, 0x8C and 0x94 also beep;
            // the rest change it silently.
            switch (msg.arg1) {
                case 0x88: //降
                case 0x90:
                    Support.buzzerRingOnce();
                    showInclineProfile();
                    setInclineValue(-1, 0f, false);
                    break;
                case 0x89:
                case 0x8A:
                case 0x95:
                case 0x96:
                    showInclineProfile();
                    setInclineValue(-1, 0f, false);
                    break;
                case 0x8C: //升
                case 0x94:
                    Support.buzzerRingOnce();
                    showInclineProfile();
                    setInclineValue(1, 0f, false);
                    break;
                case 0x8D:
                case 0x8E:
                case 0x91:
                case 0x92:
                    showInclineProfile();
                    setInclineValue(1, 0f, false);
                    break;
                default:
                    break;
            }
        }
        // On E1200, fixed code pairs pick a stride of 19, 20, 22, 23 or 25 with incline counts 1,
        // 2, 4, 5 and 7. 0x1C/0x1D and 0x20/0x21 step the stride by +1 or -1 through strideChange.
        // resetStrideView runs after every E1200 command that gets this far, whether it matched a
        // case or not.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            switch (msg.arg1) {
                case 0x04:
                case 0x05:
                    MachineManager.getInstance().curStride = 19;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(1);
                    break;
                case 0x08:
                case 0x09:
                    MachineManager.getInstance().curStride = 20;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(2);
                    break;
                case 0x0C:
                case 0x0D:
                    MachineManager.getInstance().curStride = 22;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(4);
                    break;
                case 0x10:
                case 0x11:
                    MachineManager.getInstance().curStride = 23;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(5);
                    break;
                case 0x14:
                case 0x15:
                    MachineManager.getInstance().curStride = 25;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(7);
                    break;
                case 0x1C:
                case 0x1D:
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(strideChange(1));
                    break;
                case 0x20:
                case 0x21:
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(strideChange(-1));
                    break;
            }
            resetStrideView();
        }
    }

    /**
     * Forwards machine error codes to the handler as MSG_PRO_ERROR_CMD. When isDC400Fold is set,
     * every value is forwarded, even 0. Otherwise 0 is ignored, -2 is forwarded, and an incline
     * error is forwarded only when it differs from the one stored in inclineError, so a code
     * reported twice in a row is handled once.
     */
    @Override
    public void errorEventPro(int value) {
        if (MachineManager.getInstance().isDC400Fold) {
            sendMesgProc(MSG_PRO_ERROR_CMD, value);
            return;
        }
        if (value == 0) {
            return;
        }
        if (value == -2) { //通讯异常
            sendMesgProc(MSG_PRO_ERROR_CMD, value);
            return;
        }

        if (ErrorProcManager.getInstance().isLevelError(value)) {    //坡度错误
            if (value != inclineError) {
                inclineError = value;
                sendMesgProc(MSG_PRO_ERROR_CMD, value);
            }
        } else {
            sendMesgProc(MSG_PRO_ERROR_CMD, value);
        }
    }

    /**
     * Timer callback that picks its action by page, in this order: pause-page timeout, one
     * countdown step, end of max program time, then end of the result pause. In the prepare case
     * countDown is decremented here and sent in arg1, with the prepare timer's continue flag in
     * obj.
     */
    @Override
    public void callback() {
        if (mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_PAUSE_PAGE_OVER_TIME);
        } else if (mRunningParam.isPreparePage) {
            mRunningParam.countDown -= 1;
            Message message = new Message();
            message.what = MEG_COUNT_DOWN;
            message.arg1 = mRunningParam.countDown;
            message.obj = mPreparePageTimer.getIsContinue();
            mMsgHandler.sendMessage(message);
        } else if (mRunningParam.isMaxProgramTimePage) {
            stopTimerToMaxProgramTimeEnd();
            mMsgHandler.sendEmptyMessage(MSG_MAX_PROGRAM_TIME_TIME);
        } else if (isShowFiveWinStatus) {
            mMsgHandler.sendEmptyMessage(MSG_FITNESS_TEST_FINISH);
        }
    }

    /**
     * Posts a refresh tick to the UI thread only while isRefreshPage is set.
     */
    @Override
    public void paramRefreshProc() {
        if (mRunningParam.isRefreshPage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);
        }
    }

    /**
     * Posts a heart refresh unless the pause page is up; the WaHoo data update runs on every call.
     */
    @Override
    public void HrBeatProc() {
        if (!mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_HEART);
        }

        waHooWorkDataUpData();
    }

    /**
     * Scores or fails a run that has been stopped. If the result page is already showing, the
     * program quits at once. Otherwise the final stage index is 21 for IDLE_FITNESS_TEST and 5 for
     * other modes: reaching it scores the test, and stopping earlier fails it and marks the
     * program to quit. Nothing is scored or failed while fitnessTesting is false.
     */
    @Override
    public void dealFitness() {
        if (isShowFiveWinStatus) {
            releaseQuitProc(0);
        } else {
            // The machine level is reset to 0 before either outcome.
            MachineManager.getInstance().curLevel = 0;
            int stage;
            if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()) {
                stage = 21;
            } else {
                stage = 5;
            }

            if (mRunningParam.runStageNum >= stage && fitnessTesting) { //已经跑到最后一级
                fitnessTestFinish();
            } else if (mRunningParam.runStageNum < stage && fitnessTesting) {  //中途停止了
                isReleaseProgram = true;
                fitnessTestFailure();
            }
        }
    }

    /**
     * Overridden with an empty body, so the pause-quit hook does nothing in this test.
     */
    @Override
    protected void pauseQuit() {
    }

    /**
     * Leaves the pause page and restarts the refresh timer. Only the main test stage goes back
     * through initRunParamAndStartRun. In cool-down the stop and cool-down buttons stay hidden,
     * and warm-up resumes with its page flags unchanged.
     */
    @Override
    protected void pauseContinue() {
        closePausePage();
        stopTimerForPrepare();
        if (!mRunningParam.isWarmUpPage && !mRunningParam.isCoolDownPage) {
            initRunParamAndStartRun(true);
        }
        if (mRunningParam.isCoolDownPage) {
            btn_running_cool_down.setVisibility(View.GONE);
            btn_running_stop.setVisibility(View.GONE);
        }
        stopTimerForPrepare();
        startTimerToRefreshParam();
        WaHooUtils.getInstance().isChangeEquipmentState = 10;
    }

    /**
     * Ends warm-up through endWarmUp, which returns at once once isInOneSecondHint is set.
     */
    @Override
    public void dealEndWarmUp() {
        endWarmUp();
    }

    /**
     * The stop and cool-down buttons are handled only here and never reach super.onClick. Every
     * other view goes to the base handler first and then through this switch.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.btn_running_stop && view.getId() != R.id.btn_running_cool_down) {
            super.onClick(view);
        }
        switch (view.getId()) {
            // Forced finish after the program maximum time: pause the machine, stop the max-time
            // timer and go to the summary with the last flag true.
            case R.id.txt_running_force_finish:
                Support.buzzerRingLong(1000);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToMaxProgramTimeEnd();
                Log.d(TAG, "=======SkipToSumActivity 1==");
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
                break;
            // Clicked through the handler when cool-down or an automatic result pause ends. It
            // stops the heart, max-time and refresh timers and goes to the summary.
            case R.id.txt_running_cool_down:
                Support.buzzerRingLong(1000);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToHrBeat();
                stopTimerToMaxProgramTimeEnd();
                stopTimerToRefreshParam();
                Log.d(TAG, "=======SkipToSumActivity 2==");
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
                break;
            // The cool-down button ends the test as a failure with isAutoEnd cleared, so the
            // handler enters cool-down after the result pause unless isReleaseProgram or
            // isClickEnd is set.
            case R.id.btn_running_cool_down:
                mRunningParam.isAutoEnd = false;
                Support.buzzerRingOnce();
                fitnessTestFailure();
                break;
            // Stop records isClickEnd, stops four timers and fails the test. After the result
            // pause the handler sees isClickEnd and goes straight to the summary.
            case R.id.btn_running_stop:
                Log.d(TAG, "===========btn_running_stop=======1======");
                mRunningParam.isClickEnd = true;
                stopTimerToPause();
                stopTimerToHrBeat();
                stopTimerToMaxProgramTimeEnd();
                stopTimerToRefreshParam();
                fitnessTestFailure();
                break;
            // The media panel does not open while paused, although the beep still sounds first.
            case R.id.txt_running_media_in:
            case R.id.img_running_media_in:
            case R.id.img_running_media_in_pause:
            case R.id.txt_running_media_in_pause:
                Log.d(TAG, "===========img_running_media_in====1==========");
                Support.buzzerRingOnce();
                if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal()) {
                    return;
                }
                btn_running_media_out_layout.setVisibility(View.VISIBLE);
                img_running_media_in.setVisibility(View.GONE);
                txt_running_media_in.setVisibility(View.GONE);
                break;
            case R.id.txt_running_media_out:
            case R.id.img_running_media_out:
                Support.buzzerRingOnce();
                btn_running_media_out_layout.setVisibility(View.GONE);
                img_running_media_in.setVisibility(View.VISIBLE);
                txt_running_media_in.setVisibility(View.VISIBLE);
                break;
            // A tag of 1 skips the beep once and resets the tag to -1; any other tag beeps. The
            // tag is cast to int, so it must hold an Integer.
            case R.id.btn_running_incline_up:
                Log.d(TAG, "btn_inclinemode_up" + btn_running_incline_up.getTag());
                if ((int) btn_running_incline_up.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_up.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(1, 0f, false);
                break;
            case R.id.btn_running_incline_down:
                Log.d(TAG, "btn_inclinemode_down");
                if ((int) btn_running_incline_down.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_down.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(-1, 0f, false);
                break;
        }
    }

    /**
     * Wraps the value in a one-element int array, because the MSG_PRO_ERROR_CMD handler casts
     * msg.obj to int[] before calling checkErrorType.
     */
    public void sendMesgProc(int what, int val) {
        if (mMsgHandler != null) {
            Message message = new Message();
            message.what = what;
            int[] value = {val};
            message.obj = value;
            mMsgHandler.sendMessage(message);
        }
    }

    //体适能测试完成
    private void fitnessTestFinish() {
        // Ends the test with a score. It stops the refresh and heart timers, raises
        // isShowFiveWinStatus, builds the result text, moves the machine to its cool-down speed
        // and incline under STA_COOL_DOWN, and starts the 5000 ms result timer. isAutoEnd decides
        // whether the tip page shows and is then cleared.
        stopTimerToRefreshParam();  //结束刷新,防止里面的冷却刷新影响
        stopTimerToHrBeat();
        fitnessTesting = false;
        isShowFiveWinStatus = true;
        if (rl_ecg_null.getVisibility() == View.VISIBLE) {
            rl_ecg_null.setVisibility(View.GONE);
        }
        Support.MusicPause(mContext);
        // The index from getFitnessLevelRes picks both the level image and the level text.
        ImageSpan imgSpan = new ImageSpan(this, resFitnessLevel[getFitnessLevelRes()]);
        String str = getString(R.string.running_text_hint_20) + mRunningParam.countScore();
        SpannableString sp = new SpannableString(str + "   " + getString(strFitnessLevel[getFitnessLevelRes()]));
        // The text reads score, three spaces, then level text, and the span puts the level image
        // over the middle space. For a 10-character score string, the image covers index 11 up to
        // 12.
        sp.setSpan(imgSpan, (str + " ").length(), (str + "  ").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // R1000 and U1000 show only a score line built from hint_19, with no image.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.R1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.U1000.ordinal()) {
            str = getString(R.string.running_text_hint_19) + mRunningParam.countScore();
            sp = new SpannableString(str);
        }
        if (mRunningParam.isAutoEnd) {
            showTipPage(sp);
        }
        MachineManager.getInstance().curIncline = mRunningParam.coolDownIncline;
        MachineManager.getInstance().curSpeed = mRunningParam.coolDownSpeed;
        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_COOL_DOWN.ordinal();
        MachineManager.getInstance().curLevel = (int) mRunningParam.coolDownIncline;
        stopTimerToRefreshParam();  //结束刷新,防止里面的冷却刷新影响
        stopTimerToHrBeat();
        disableOnclickEvent();
        // The 5000 ms result timer ends through callback, which posts MSG_FITNESS_TEST_FINISH
        // while isShowFiveWinStatus is set.
        startTimerForTestResult(5000);
        mRunningParam.isAutoEnd = false;

        // The score goes into the shared RunningDataManager, replacing the -1 set in onCreate.
        RunningDataManager.getInstance().countScore = mRunningParam.countScore();
    }

    //体适能测试失败
    private void fitnessTestFailure() {
        // Ends the test without a score. It stops the timers, resets the level to 0, shows the
        // hint_18 tip page, pauses the machine with STA_PAUSE, starts the same 5000 ms result
        // timer and sets the shared score to -1. MSG_FITNESS_TEST_FINISH later chooses between
        // summary, quitting and cool-down.
        stopTimerToRefreshParam();  //结束刷新,防止里面的冷却刷新影响
        stopTimerToHrBeat();
        Support.MusicPause(mContext);
        MachineManager.getInstance().curLevel = 0;
        if (rl_ecg_null.getVisibility() == View.VISIBLE) {
            rl_ecg_null.setVisibility(View.GONE);
        }
        fitnessTesting = false;
        isShowFiveWinStatus = true;
        SpannableString sp = new SpannableString(getString(R.string.running_text_hint_18));
        showTipPage(sp);
        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
        stopTimerToRefreshParam();  //结束刷新,防止里面的冷却刷新影响
        stopTimerToHrBeat();
        startTimerForTestResult(5000);
        disableOnclickEvent();

        RunningDataManager.getInstance().countScore = -1;
    }

    //计算体适能成绩
    private String countScore() {
        float score = 0.0f;
        switch (CTConstant.RunMode.getByValue(RunningDataManager.getInstance().mRunMode)) {
            case IDLE_FITNESS_TEST:
                float runSeconds = mRunningParam.alreadyRunTime / 1000f + 180 - mRunningParam.warmUpTime;
                float bruceMin = (int) (runSeconds / 60) + UnitUtil.getFloatBy2f((runSeconds % 60) * 100 / 60) / 100;
                score = FormulaUtil.getBruceVO2Max(bruceMin, RunningDataManager.getInstance().gender);
                RunningDataManager.getInstance().vo2Score = "" + score;
                break;
        }
        return String.valueOf(score);
    }


    //体适能没有速度和坡度调节
    private void distableOnclick() {
        btn_running_incline_up.setEnabled(false);
        btn_running_incline_down.setEnabled(false);
    }

    /**
     * Shows a message in the ECG tip overlay and hides the no-heart-rate overlay, so the two never
     * show together.
     */
    private void enterEcgTip(String str) {
        rl_ecg_null.setVisibility(View.GONE);
        txt_ecg_tip.setText(str);
        if (rl_ecg_tip.getVisibility() == View.GONE) {
            rl_ecg_tip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the no-heart-rate overlay with str and disables the incline buttons. A double beep
     * sounds when the text changes and another when the overlay becomes visible, so a first
     * appearance with new text beeps twice over.
     */
    private void enterNullEcg(String str) {
        rl_ecg_tip = (RelativeLayout) findViewById(R.id.rl_ecg_tip);
        txt_ecg_tip = (SelfTextView) findViewById(R.id.txt_ecg_tip);
        rl_ecg_tip.setVisibility(View.GONE);

        if (!txt_ecg_null.getText().toString().equals(str)) {//两次不同才发声音
            Support.buzzerRingMoreTime(50, 2);
        }
        txt_ecg_null.setText(str);
        if (rl_ecg_null.getVisibility() == View.GONE) {
            Support.buzzerRingMoreTime(50, 2);
            rl_ecg_null.setVisibility(View.VISIBLE);
        }
        btn_running_incline_up.setEnabled(false);
        btn_running_incline_down.setEnabled(false);
    }

    /**
     * Acts on a status code; codes not listed do nothing. HRC_NO_HR_5_STATUS shows the overlay,
     * FITNESS_TEST_85_TARGET_HR_STATUS scores the test outside warm-up and cool-down,
     * HRC_NO_HR_QUIT signs the user out and posts a stop click, and HRC_NORMAL hides the overlay.
     */
    private void dealWithHr(int status) {
        switch (status) {
            case CTConstant.HRC_NO_HR_5_STATUS: //心率终止
                enterNullEcg(getString(R.string.running_text_hint_17));
                break;
            case CTConstant.FITNESS_TEST_85_TARGET_HR_STATUS: //测试完成
                if (!mRunningParam.isCoolDownPage && !mRunningParam.isWarmUpPage) {
                    mRunningParam.isAutoEnd = true;
                    fitnessTestFinish();
                }
                break;
            case CTConstant.HRC_NO_HR_QUIT: //退出登录并停止
                UserInfoManager.getInstance().signOut();
                // The stop click is posted, so it runs on a later handler pass rather than inside
                // this call.
                mMsgHandler.sendEmptyMessage(R.id.btn_running_stop);
                break;
            case CTConstant.HRC_NORMAL: //心率正常
                if (rl_ecg_null.getVisibility() == View.VISIBLE) {
                    rl_ecg_null.setVisibility(View.GONE);
                }
        }
    }

    /**
     * Leaves the test. It stops the prepare, pause, max-time, refresh, heart and result timers,
     * returns the machine to STA_NOR at level 0, calls shortDownThirtyApk, disconnects WaHoo and
     * finishes with an animated return. A nonzero code also silences the buzzer.
     */
    @Override
    public void releaseQuitProc(int isParamError) {
        if (isParamError != 0) { // 如果是异常推出就停止所有蜂鸣器事件
            Support.buzzerStop();
        }
        MachineManager.getInstance().curLevel = 0;
        mRunningParam.isRelease = true;
        stopTimerForPrepare();
        stopTimerToPause();
        stopTimerToMaxProgramTimeEnd();
        stopTimerToRefreshParam();  //结束刷新,防止里面的冷却刷新影响
        stopTimerToHrBeat();
        stopTimerForTestResult();//结束体适能测试的停顿时间
        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal();

        shortDownThirtyApk();
        // The WaHoo disconnect receives true for an error exit.
        disconnectWaHoo(isParamError != 0);

        Intent intent = new Intent();
        // The caller receives is_finish and the error code, where 0 means a normal exit. An error
        // exit is not finished, so IDLEActivity replays its error code (as for the other runs).
        intent.putExtra("is_finish", isParamError == 0);
        intent.putExtra("error_code", isParamError);
        IntentUtils.animLeftFinishActivity(this, intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMsgHandler.removeCallbacksAndMessages(null);
        mMsgHandler.removeMessages(MSG_END_SUMMARY);
    }

    /**
     * Maps mRunningParam.countScore() to an index from 0 to 5. A score of 100 gives 0, 90 to 99
     * gives 1, 75 to 89 gives 2, 60 to 74 gives 3, 50 to 59 gives 4, and below 50 gives 5; a score
     * above 100 keeps the default of 5. For example, 82 gives 2.
     */
    public int getFitnessLevelRes() {
        int score = mRunningParam.countScore();
        int level = 5;
        if (score == 100) {
            level = 0;
        } else if (score >= 90 && score < 100) {
            level = 1;
        } else if (score >= 75 && score < 90) {
            level = 2;
        } else if (score >= 60 && score < 75) {
            level = 3;
        } else if (score >= 50 && score < 60) {
            level = 4;
        } else if (score < 50) {
            level = 5;
        }
        return level;
    }

    /**
     * Handles posted messages on the UI thread and holds the activity only through a
     * WeakReference, so pending messages do not keep it alive. Messages that arrive after the
     * activity has been collected are ignored.
     */
    private static class MyHandler extends Handler {
        private WeakReference<FitnessTestHrcsRunningActivity> weakReference;

        public MyHandler(FitnessTestHrcsRunningActivity activity) {
            weakReference = new WeakReference<FitnessTestHrcsRunningActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FitnessTestHrcsRunningActivity activity = weakReference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Prepare countdown step with the remaining count in arg1. At 1 or below the
                // let-go/start text shows, at 1 or above a half-second beep sounds, and -1 starts
                // the run.
                case MEG_COUNT_DOWN: //倒计时次数
                    int countDown = msg.arg1;
                    if (countDown <= 1) {
                        activity.txt_running_countdown.setText(activity.valueAndUnit(activity.getString(R.string.running_countDown_let_go), activity.getString(R.string.running_countDown_start), activity.startTextSize));
                    }
                    if (countDown >= 1) {
                        if (MachineManager.getInstance().curRpm == 0 || activity.mRunningParam.startInRpm) {
                            if (activity.mRunningParam.startInRpm) {
                                Support.buzzerRingLong(500); //0.5秒
                            } else {
                                Support.buzzerRingLong(500); //0.5秒
                            }
                        } else {
                            Support.buzzerRingLong(500); //0.5秒
                        }
                    }
                    if (countDown == -1) { //-1时才显示开始,才开始蜂鸣
                        // The prepare timer gives way to the refresh timer. Non-E types start the
                        // test directly, and E types go into warm-up.
                        activity.stopTimerForPrepare();
                        activity.startTimerToRefreshParam();
                        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal() && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()) {
                            activity.initRunParamAndStartRun(false);
                            // When the machine is already turning, or startInRpm is already set,
                            // the countdown is hidden and startInRpm is set. Otherwise
                            // MSG_REFRESH_PARAM_VALUE hides it once RPM appears.
                            if ((MachineManager.getInstance().curRpm != 0 && !activity.mRunningParam.startInRpm) || activity.mRunningParam.startInRpm) {
                                Support.buzzerRingLong(500);
                                activity.mRunningParam.startInRpm = true;
                                activity.txt_running_countdown.setText("");
                                activity.layout_running_countdown.setVisibility(View.GONE);
                                activity.txt_running_countdown.setVisibility(View.GONE);
                            }
                            if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal() && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()) {
                                activity.btn_running_incline_up.setEnabled(false);
                                activity.btn_running_incline_down.setEnabled(false);
                            }
                        } else {//E1000和E1200先进入预热
                            activity.mRunningParam.isWarmUpPage = true;
                            activity.enterWarmUp();

                            if ((MachineManager.getInstance().curRpm != 0 && !activity.mRunningParam.startInRpm)) { // 如果当前软件已经在运动了，就显示预热不用出现开始
                                Support.buzzerRingLong(500);
                                activity.layout_running_countdown.setVisibility(View.VISIBLE);
                                activity.txt_running_countdown.setVisibility(View.VISIBLE);
                                activity.mRunningParam.startInRpm = true;
                                activity.setCountDownTipCenter();
                                activity.txt_running_countdown.setText("" + activity.getString(R.string.running_text_hint_9));
                            }
                        }
                        WaHooUtils.getInstance().isChangeEquipmentState = 10;
                    }
                    break;
                case MSG_REFRESH_PARAM_VALUE:   //更新运动参数
                    // checkStartNoRpm runs first, then the tick is routed by page: warm-up,
                    // cool-down or the test stage.
                    activity.checkStartNoRpm();
                    if (activity.mRunningParam.isWarmUpPage) {
                        if ((MachineManager.getInstance().curRpm != 0 && !activity.mRunningParam.startInRpm)) { // 如果当前软件已经在运动了，就显示预热不用出现开始
                            Support.buzzerRingLong(500);
                            activity.layout_running_countdown.setVisibility(View.VISIBLE);
                            activity.txt_running_countdown.setVisibility(View.VISIBLE);
                            activity.mRunningParam.startInRpm = true;
                            activity.setCountDownTipCenter();
                            activity.txt_running_countdown.setText("" + activity.getString(R.string.running_text_hint_9));
                        } else if (activity.mRunningParam.startInRpm && !activity.mRunningParam.startInWarmupTip) {//存在了软件在运动的转速，并且倒计时还不显示
                            activity.mRunningParam.startInWarmupTip = true;
                            activity.txt_running_countdown.setText("");
                            activity.layout_running_countdown.setVisibility(View.GONE);
                            activity.txt_running_countdown.setVisibility(View.GONE);
                        }
                        if (activity.mRunningParam.startInRpm && activity.mRunningParam.startInWarmupTip) { //首先是软件开始运动了，然后是出现预热的倒计时，结束后就刷新
                            activity.warmUpParamRefresh();
                            // After the warm-up tick, checkRpmZero may set NO_RPM_STATUS, which
                            // pauses warm-up and resets the status to 0.
                            activity.mRunningParam.checkRpmZero();
                            if (activity.mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {
                                activity.stopTimerToRefreshParam();
                                activity.enterPausePage();
                                activity.mRunningParam.HRC_RUN_STATUS = 0;
                            }
                        } else if (MachineManager.getInstance().curRpm == 0) {
                            activity.flickerTip();
                        }
                    } else if (activity.mRunningParam.isCoolDownPage) {
                        activity.coolDownPageRefreshParam();
                    } else {
                        // The first nonzero RPM in the test stage beeps, hides the countdown and
                        // sets startInRpm, so the same tick already refreshes the test.
                        if ((MachineManager.getInstance().curRpm != 0 && !activity.mRunningParam.startInRpm)) {
                            Support.buzzerRingLong(500);
                            activity.mRunningParam.startInRpm = true;
                            activity.txt_running_countdown.setText("");
                            activity.layout_running_countdown.setVisibility(View.GONE);
                            activity.txt_running_countdown.setVisibility(View.GONE);
                        }
                        if (activity.mRunningParam.startInRpm) { //开始运动后才刷新
                            activity.runParamRefresh();
                        } else {
                            activity.flickerTip();
                        }
                    }
                    break;
                // Re-enables the pause-continue text only while it is disabled.
                case MSG_PRO_ENABLE_CONTINUE:
                    if (!activity.txt_running_pause_continue.isEnabled()) {
                        activity.txt_running_pause_continue.setTextColor(ContextCompat.getColor(activity.mContext, R.color.default_white));
                        activity.txt_running_pause_continue.setClickable(true);
                        activity.txt_running_pause_continue.setEnabled(true);
                    }
                    break;
                // Button IDs double as message codes, so a click can be posted and then performed
                // on the UI thread.
                case R.id.txt_running_pause_quit:
                    activity.txt_running_pause_quit.performClick();
                    break;
                case MSG_REFRESH_HEART: //心跳
                    activity.changePulse();
                    break;
                // Pause-page timeout: stop the prepare timer and leave through
                // stopToIdleFromPause.
                case MSG_PAUSE_PAGE_OVER_TIME:
                    activity.stopTimerForPrepare();
                    activity.stopToIdleFromPause();
                    break;
                case MSG_MAX_PROGRAM_TIME_TIME:
                    activity.txt_running_force_finish.performClick();
                    break;
                case R.id.btn_running_stop:
                    activity.btn_running_stop.performClick();
                    break;
                case R.id.txt_running_cool_down: //总结页面等待结束
                    activity.txt_running_cool_down.performClick();
                    break;
                case MSG_PRO_ERROR_CMD: //error
                    activity.checkErrorType((int[]) msg.obj);
                    break;
                case MSG_FITNESS_TEST_FINISH: //停顿结束
                    // End of the 5000 ms result pause: the controls are unlocked and the result
                    // timer stops. An automatic end posts the summary. Otherwise, while the result
                    // page shows, the flag is cleared and the run goes to the summary after a stop
                    // press, quits when isReleaseProgram is set, or else hides the tip and enters
                    // cool-down with the refresh timer restarted.
                    activity.enableOnclickEvent();
                    activity.stopTimerForTestResult(); //关闭停顿时间
                    if (activity.mRunningParam.isAutoEnd) {
                        activity.mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
                    } else if (activity.isShowFiveWinStatus) {
                        Support.buzzerRingLong(1000);
                        activity.isShowFiveWinStatus = false;
                        if (activity.rl_ecg_null.getVisibility() == View.VISIBLE) {
                            activity.rl_ecg_null.setVisibility(View.GONE);
                        }
                        if (activity.mRunningParam.isClickEnd) { //若点击了停止就跳结束
                            Log.d(activity.TAG, "=======SkipToSumActivity 3==");
                            activity.btn_running_cool_down.setEnabled(false);
                            activity.btn_running_stop.setEnabled(false);
                            activity.stopRunAndSkipToSumActivity(activity.mRunningParam.alreadyRunTime, activity.mRunningParam.alreadyRunDistance, activity.mRunningParam.alreadyRunCalories, false);
                        } else if (activity.isReleaseProgram) { //需要退出程序就直接销毁
                            activity.releaseQuitProc(0);
                        } else {
                            activity.hideTipPage();
                            activity.startTimerToRefreshParam(); //重新开始刷新,并进入冷却
                            activity.enterCoolDownPage();
                            Log.d(activity.TAG, "====================3");
                        }
                    }
                    break;
                case MSG_END_WARM_UP_PAGE: //预热结束，开始测试
                    // Posted 1000 ms after endWarmUp; switches the screen to the test, raises
                    // fitnessTesting and restarts the refresh timer.
                    activity.txt_running_status.setVisibility(View.GONE);
                    if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
                        activity.btn_quick_level_1.setVisibility(View.GONE);
                        activity.btn_quick_level_2.setVisibility(View.VISIBLE);
                        activity.btn_quick_stride_length.setVisibility(View.VISIBLE);
                    } else {
                        activity.btn_quick_level_1.setVisibility(View.VISIBLE);
                    }
                    activity.txt_running_countdown.setText("");
                    activity.txt_running_countdown.setVisibility(View.GONE);
                    activity.img_running_media_in.setEnabled(true);
                    activity.txt_running_media_in.setEnabled(true);
                    activity.txt_running_stop_start_skip.setEnabled(false);
                    activity.txt_running_stop_start_skip.setVisibility(View.GONE);
                    activity.img_running_bottom_param_bg.setImageResource(R.drawable.img_sportmode_under_bar);
                    activity.btn_running_stop.setVisibility(View.VISIBLE);
                    activity.btn_running_cool_down.setVisibility(View.VISIBLE);
                    activity.btn_running_stop.setEnabled(true);
                    activity.txt_running_stop_start_skip.setTextColor(ContextCompat.getColor(activity, R.color.running_continue_true));
                    activity.txt_running_incline.setText(activity.valueAndUnit(((int) activity.mRunningParam.mInclineItemValueArray[0]) + "", activity.unit_percentage, activity.ctrlUnitTextSize));
                    if (activity.img_running_media_back.getVisibility() != View.GONE) {
                        activity.img_running_media_back.setEnabled(true);
                    }
                    activity.fitnessTesting = true;
                    activity.startTimerToRefreshParam();
                    // E types show the fixed-time view: elapsed time from alreadyRunTime and
                    // remaining time from the full runMaxTime, for example 720000 ms (12 minutes).
                    if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
                        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal() && MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()) {
                            activity.txt_tip.setText(R.string.running_text_fitness_hint_0);
                        } else {
                            activity.txt_tip.setText(R.string.running_text_fitness_hint_2);
                        }
                        activity.txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(activity.mRunningParam.alreadyRunTime));
                        activity.txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(activity.mRunningParam.runMaxTime));
                        activity.txt_running_time_down.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_SHOW_START_TIP: //显示倒计时界面
                    // Arrives three seconds after onCreate; hides the ECG start tip and begins the
                    // prepare countdown.
                    if (activity.rl_ecg_tip.getVisibility() == View.VISIBLE) {
                        activity.rl_ecg_tip.setVisibility(View.GONE);
                    }
                    activity.txt_running_countdown.setText("");
                    activity.startTimerForPrepare(false);//不是三方转来的倒计时
                    break;
                case MSG_END_SUMMARY:
                    // Goes to the summary with the last flag false, the same call the stop path
                    // makes after the result pause.
                    Log.d(activity.TAG, "=======SkipToSumActivity 4==");
                    activity.stopRunAndSkipToSumActivity(activity.mRunningParam.alreadyRunTime, activity.mRunningParam.alreadyRunDistance, activity.mRunningParam.alreadyRunCalories, false);
                    break;
            }
        }
    }

}
