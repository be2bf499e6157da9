/*
 * Runs a distance race against a pace target on a fitness machine screen: a user marker and a
 * target marker move along a drawn track, milestone lights switch on, and a hint appears when the
 * target reaches the finish first. The base-class timer hooks (callback, paramRefreshProc,
 * HrBeatProc) and some error and cool-down paths post messages to mMsgHandler, which updates the
 * views in handleMessage on the thread that built the activity. A run goes from the prepare
 * countdown to a per-tick runParamRefresh, and from there to the pause, cool-down, forced-finish
 * and summary screens. Running totals live in the shared mRunningParam, which is created as a
 * RaceRunningParam and cast back to it for track positions and light counts.
 */
package com.galronor.treadmill.runningActivity.classics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.runningActivity.BaseRunningActivity;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.util.FormulaUtil;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.waHoo.WaHooUtils;
import com.galronor.treadmill.widget.LineChartView;

public class RaceRunningActivity extends BaseRunningActivity {

    /**
     * Hint shown once the pace target has covered the full race distance; it is hidden in init and
     * only ever made visible afterwards.
     */
    private TextView txt_running_5k_hint;
    public FrameLayout layout_running_5k_track,layout_running_5k_line_chart;
    public ImageView img_running_5k_c, img_running_5k_u;
    /**
     * Milestone light images, filled in init; reSettingParamShow clamps the lit count to this
     * length of 4.
     */
    public ImageView[] lightUpImg = new ImageView[4];
    /**
     * Pixel offsets subtracted from every track position from getDistancePosition to turn it into
     * the left and top margins of a marker.
     */
    private int mLeft, mRight;
    private RelativeLayout view_line_chart_5k;
    /**
     * Target pace, derived in initParamDataAndRunTimer from target distance and target time, and
     * used to move the target marker each tick.
     */
    private float avgSettingSpeed = 0f;
    /**
     * Reused layout params for the user marker and the target marker; their margins are rewritten
     * and reapplied on every position update.
     */
    FrameLayout.LayoutParams userParams, targetParams;
    /**
     * Latches true once the accumulated target distance reaches runMaxDistance; after that the
     * target marker stops advancing.
     */
    private boolean isTargetRunFinish = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overrides the base log tag so the log lines in runParamRefresh carry this mode's tag.
        TAG = "Trace5K";
        Support.hideBottomUIMenu(this);
        init();
        initParamDataAndRunTimer();
        // In media mode the countdown and refresh timers are stopped and needResume is set before
        // handing the screen to the third-party media view; otherwise the prepare countdown starts
        // at once.
        if (RunningDataManager.getInstance().isMediaMode) {
            needResume = true;
            stopTimerForPrepare();
            stopTimerToRefreshParam();
            enterThirdPartyUsage(RunningDataManager.getInstance().mediaType);
        } else {
            startTimerForPrepare(false);
        }
    }

    /**
     * Quitting from pause restarts the refresh timer because the cool-down countdown is driven by
     * MSG_REFRESH_PARAM_VALUE, which the handler sends to coolDownPageRefreshParam while
     * isCoolDownPage is set.
     */
    @Override
    protected void pauseQuit() {
        Support.buzzerRingOnce();
        closePausePage();
        startTimerToRefreshParam();
        enterCoolDownPage();
    }

    /**
     * Resumes from the pause page: passing true to initRunParamAndStartRun skips recording fresh
     * start data points and only restores run status, incline and speed before the refresh timer
     * restarts.
     */
    @Override
    protected void pauseContinue() {
        enableOnclickEvent();
        closePausePage();
        stopTimerForPrepare();
        initRunParamAndStartRun(true);
        stopTimerForPrepare();
        startTimerToRefreshParam();
        WaHooUtils.getInstance().isChangeEquipmentState = 10;
    }

    /**
     * Handler created as a field, so it is bound to the thread that constructs the activity; timer
     * and serial callbacks go through it to reach the views.
     */
    private Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MEG_COUNT_DOWN:
                    // arg1 is the remaining countdown that callback decrements from
                    // mRunningParam.countDown; it reaches -1 one tick after the "let go" text
                    // shows.
                    int countDown = msg.arg1;
                    if (countDown <= 1) {
                        txt_running_countdown.setText(valueAndUnit(getString(R.string.running_countDown_let_go), "" + getString(R.string.running_countDown_start), startTextSize));
                    }
                    if (countDown >= 1) {
                        boolean isInRpm = false;
                        if (MachineManager.getInstance().curRpm == 0 || mRunningParam.startInRpm) {
                            isInRpm = mRunningParam.startInRpm;
                        }
                        Support.buzzerRingLong(500);
                    }
                    // At -1 the run starts; the overlay is hidden when the wheel is already
                    // turning or the run stage has begun, since the condition reduces to curRpm !=
                    // 0 or startInRpm.
                    if (countDown == -1) {
                        if (MachineManager.getInstance().curRpm != 0 && !mRunningParam.startInRpm || mRunningParam.startInRpm) {
                            txt_running_countdown.setText("");
                            layout_running_countdown.setVisibility(View.GONE);
                            txt_running_countdown.setVisibility(View.GONE);
                        }
                        // msg.obj carries the prepare timer's continue flag from callback,
                        // choosing between a fresh start and a resume in initRunParamAndStartRun.
                        initRunParamAndStartRun((boolean) msg.obj);
                        stopTimerForPrepare();
                        startTimerToRefreshParam();
                        WaHooUtils.getInstance().isChangeEquipmentState = 10;
                    }
                    break;
                // Message ids reuse view ids so that non-click code, such as the cool-down
                // countdown ending, can trigger the matching button's onClick on this handler's
                // thread.
                case R.id.txt_running_pause_quit:
                    txt_running_pause_quit.performClick();
                    break;
                case R.id.txt_running_cool_down:
                    txt_running_cool_down.performClick();
                    break;
                case MSG_REFRESH_PARAM_VALUE:
                    checkStartNoRpm();
                    // While the cool-down page is up, each tick only counts cool-down time and no
                    // run totals are added.
                    if (mRunningParam.isCoolDownPage) { // cool down page
                        coolDownPageRefreshParam();
                        break;
                    }
                    // The first non-zero rpm reading marks the real start of running: it beeps,
                    // sets startInRpm so this block runs once, and clears any leftover countdown
                    // overlay.
                    if ((MachineManager.getInstance().curRpm != 0) && !mRunningParam.startInRpm) {
                        Support.buzzerRingLong(500);
                        mRunningParam.startInRpm = true;
                        txt_running_countdown.setText("");
                        layout_running_countdown.setVisibility(View.GONE);
                        txt_running_countdown.setVisibility(View.GONE);
                    }
                    if (mRunningParam.startInRpm) { //is run stage
                        runParamRefresh();
                    } else { // not run stage
                        flickerTip();
                    }
                    break;
                case MSG_PRO_ERROR_CMD:
                    // The payload is the one-element int array built by sendMesgProc.
                    int[] errorCodeArray = (int[]) msg.obj;
                    checkErrorType(errorCodeArray);
                    break;
                // Re-enables the continue button on the pause page; the isEnabled check keeps
                // repeated messages from restyling it.
                case MSG_PRO_ENABLE_CONTINUE:
                    if (!txt_running_pause_continue.isEnabled()) {
                        txt_running_pause_continue.setTextColor(ContextCompat.getColor(mContext, R.color.default_white));
                        txt_running_pause_continue.setClickable(true);
                        txt_running_pause_continue.setEnabled(true);
                    }
                    break;
                case MSG_REFRESH_HEART:
                    changePulse();
                    break;
                // The pause page timed out, reported through callback while isPausePage is set, so
                // the session drops to idle.
                case MSG_PAUSE_PAGE_OVER_TIME:
                    stopTimerForPrepare();
                    stopToIdleFromPause();
                    break;
                case MSG_MAX_PROGRAM_TIME_TIME:
                    txt_running_force_finish.performClick();
                    break;

            }
        }
    };

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        // The cool-down and force-finish cases both mark the machine paused and go to the summary
        // with the current totals; only cool-down also stops the heart-rate and refresh timers.
        switch (id) {
            case R.id.txt_running_cool_down:
                Support.buzzerRingLong(1000);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToHrBeat();
                stopTimerToMaxProgramTimeEnd();
                stopTimerToRefreshParam();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
                break;
            case R.id.txt_running_force_finish:
                Support.buzzerRingLong(1000);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToMaxProgramTimeEnd();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
                break;
            case R.id.btn_running_incline_down:
                // A tag of 1 marks a click that should not beep; the tag is reset to -1 so only
                // that one click stays silent.
                if ((int) btn_running_incline_down.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_down.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(-1, 0, false);
                break;
            case R.id.btn_running_incline_up:
                if ((int) btn_running_incline_up.getTag() != 1) {
                    Support.buzzerRingOnce();
                } else {
                    btn_running_incline_up.setTag(-1);
                }
                min_chart_view_unit.setImageResource(R.drawable.img_sportmode_profile_level_calibration_1);
                setInclineValue(1, 0, false);
                break;
            case R.id.txt_running_media_in:
            case R.id.txt_running_media_in_pause:
            case R.id.img_running_media_in:
            case R.id.img_running_media_in_pause:
                Support.buzzerRingOnce();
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
            // Tapping the large track while the chart is the large view swaps them back;
            // changeSize flips isViewChange, so each view only reacts while it is the small one.
            case R.id.layout_running_5k_track:
                if (isViewChange) {
                    changeSize(layout_running_5k_track, view_line_chart_5k);
                }
                break;
            case R.id.view_line_chart_5k:
                if (!isViewChange) {
                    changeSize(layout_running_5k_track, view_line_chart_5k);
                }
                break;
        }
    }

    @Override
    public void onCmdEvent(Message msg) {
        // Command 204 resumes a paused run, and only when the pause page is showing; it is handled
        // before the error and page checks below so it still works on the pause page.
        if (msg.arg1 == 204) {
            if (running_pause_page.getVisibility() == View.VISIBLE) {
                Support.buzzerRingLong(500);
                pauseContinue();
                isRpmStart = true;
            }
            return;
        } else if (msg.arg1 == -1) {
            mRunningParam.handBuzzer = true;
            mRunningParam.disableBuzzer = true;
            return;
        }
        // Any active error other than a level (incline) error blocks key commands, as does being
        // on the pause, prepare or max-time page.
        if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) {
            return;
        }
        if (mRunningParam.isPausePage || mRunningParam.isPreparePage || mRunningParam.isMaxProgramTimePage) {
            return;
        }
        // Codes 136, 144 and 140, 148 lower or raise incline one step with a beep; the other
        // grouped codes make the same change without a beep.
        switch (msg.arg1) {
            case 136:
            case 144:
                Support.buzzerRingOnce();
                showInclineProfile();
                setInclineValue(-1, 0, false);
                break;
            case 137:
            case 138:
            case 149:
            case 150:
                showInclineProfile();
                setInclineValue(-1, 0, false);
                break;
            case 140:
            case 148:
                Support.buzzerRingOnce();
                showInclineProfile();
                setInclineValue(1, 0, false);
                break;
            case 141:
            case 142:
            case 145:
            case 146:
                showInclineProfile();
                setInclineValue(1, 0, false);
                break;
            default:
                break;
        }
        // On the E1200 the stride keys map to preset strides sent as incline counts, e.g. code 20
        // or 21 sets curStride to 25 and count 7, and code 4 or 5 sets 19 and count 1; codes 32,
        // 33 and 28, 29 step the stride through strideChange.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            switch (msg.arg1) {
                case 32:
                case 33:
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(strideChange(-1));
                    break;
                case 28:
                case 29:
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(strideChange(1));
                    break;
                case 20:
                case 21:
                    MachineManager.getInstance().curStride = 25;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(7);
                    break;
                case 16:
                case 17:
                    MachineManager.getInstance().curStride = 23;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(5);
                    break;
                case 12:
                case 13:
                    MachineManager.getInstance().curStride = 22;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(4);
                    break;
                case 8:
                case 9:
                    MachineManager.getInstance().curStride = 20;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(2);
                    break;
                case 4:
                case 5:
                    MachineManager.getInstance().curStride = 19;
                    Support.buzzerRingOnce();
                    btn_quick_stride_length.performClick();
                    SerialUtils.getInstance().setInclineCount(1);
                    break;
            }
            // Runs for every command on an E1200, not only stride keys, so the stride view is
            // redrawn after each key.
            resetStrideView();
        }
    }

    @Override
    public void errorEventPro(int errorValue) {
        // With isDC400Fold set, every value is forwarded, including 0, which is otherwise dropped
        // as no error.
        if (MachineManager.getInstance().isDC400Fold) {
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            return;
        }
        if (errorValue == 0) return;
        if (errorValue == -2) {
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
        } else if (ErrorProcManager.getInstance().isLevelError(errorValue)) {
            if (errorValue != inclineError) {
                inclineError = errorValue;
                sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            }
        } else {
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
        }
    }

    /**
     * Timer callback shared by three pages: pause page timeout, one prepare countdown step, or the
     * end of the max program time page.
     */
    @Override
    public void callback() {
        if (mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_PAUSE_PAGE_OVER_TIME);
            return;
        }
        if (mRunningParam.isPreparePage) {
            mRunningParam.countDown -= 1;
            Message message = new Message();
            message.what = MEG_COUNT_DOWN;
            message.arg1 = mRunningParam.countDown;
            // Passes the prepare timer's continue flag through to the count-down handler, which
            // hands it to initRunParamAndStartRun.
            message.obj = mPreparePageTimer.getIsContinue();
            mMsgHandler.sendMessage(message);
        } else if (mRunningParam.isMaxProgramTimePage) {
            stopTimerToMaxProgramTimeEnd();
            mMsgHandler.sendEmptyMessage(MSG_MAX_PROGRAM_TIME_TIME);
        }
    }

    @Override
    public void paramRefreshProc() {
        // Refresh ticks are dropped unless the page is marked refreshable, so no totals accumulate
        // while it is not.
        if (mRunningParam.isRefreshPage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);
        }
    }

    @Override
    public void HrBeatProc() {
        // Heart rate display is not updated on the pause page, but workout data is still sent to
        // the Wahoo link every beat tick.
        if (!mRunningParam.isPausePage) {
            mMsgHandler.sendEmptyMessage(MSG_REFRESH_HEART);
        }
        waHooWorkDataUpData();
    }

    @Override
    public void coolDownPageRefreshParam() {
        // Counts the cool-down down one tick per refresh; going below 0 clamps it to 0, leaves the
        // cool-down page and triggers the cool-down button, which stops timers and opens the
        // summary.
        mRunningParam.coolDownTimer -= 1;
        if (mRunningParam.coolDownTimer < 0) {
            mRunningParam.coolDownTimer = 0;
            mRunningParam.isCoolDownPage = false;
            mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
        } else {
            super.coolDownPageRefreshParam();
        }
    }

    private void init() {
        // If the race layout cannot be inflated the activity closes; the views read below would
        // not exist otherwise.
        showWorkView = inflateRunningView(R.layout.activity_running_race_5k);
        if (null == showWorkView) {
            finish();
            return;
        }
        mLeft = getResources().getDimensionPixelSize(R.dimen.dp_px_195_x);
        mRight = getResources().getDimensionPixelSize(R.dimen.dp_px_344_y);
        // Added at index 0 so the race view sits beneath the base running views in the same
        // layout.
        running_mode_layout.addView(showWorkView, 0);
        layout_running_5k_track = running_mode_layout.findViewById(R.id.layout_running_5k_track);
        lineChartView = running_mode_layout.findViewById(R.id.min_chart_view);
        min_chart_view_unit = running_mode_layout.findViewById(R.id.min_chart_view_unit);
        min_chart_view_bg = running_mode_layout.findViewById(R.id.min_vhart_view_bg);
        view_line_chart_5k = running_mode_layout.findViewById(R.id.view_line_chart_5k);
        txt_running_5k_hint = running_mode_layout.findViewById(R.id.txt_running_5k_hint);
        img_running_5k_u = running_mode_layout.findViewById(R.id.img_running_5k_u);
        img_running_5k_c = running_mode_layout.findViewById(R.id.img_running_5k_c);
        lightUpImg[0] = running_mode_layout.findViewById(R.id.img_running_5k_light_up_1);
        lightUpImg[1] = running_mode_layout.findViewById(R.id.img_running_5k_light_up_2);
        lightUpImg[2] = running_mode_layout.findViewById(R.id.img_running_5k_light_up_3);
        lightUpImg[3] = running_mode_layout.findViewById(R.id.img_running_5k_light_up_4);
        txt_running_5k_hint.setVisibility(View.GONE);
        // The level chart here is display only; clicks on it are handled by view_line_chart_5k,
        // which swaps it with the track.
        lineChartView.setClickAble(false);
        lineChartView.setDrawType(1);
        userParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        targetParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout_running_5k_track.setOnClickListener(this);
        view_line_chart_5k.setOnClickListener(this);
        // The chart starts as a 0.3-scale thumbnail offset to the corner and hidden; changeSize
        // grows it to full size.
        translationView(view_line_chart_5k);
        view_line_chart_5k.setVisibility(View.GONE);
        if (!isMetric) {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        } else {
            min_chart_view_unit.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_sportmode_profile_level_calibration_1));
        }
    }

    private void initParamDataAndRunTimer() {
        mRunningParam = new RaceRunningParam(mContext);
        float tgTime = 0;
        float tgDis = 0;
        float tgCal = 0;
        // Copies the first 30 levels of the stored program; both arrays must hold at least 30
        // entries or arraycopy throws.
        System.arraycopy(RunningDataManager.getInstance().levelArray, 0, mRunningParam.mInclineItemValueArray, 0, 30);
        mRunningParam.round = 0;
        lineChartView.setLevelList(mRunningParam.mInclineItemValueArray);
        lineChartView.postInvalidate();
        mRunningParam.isOpenProgramMaxTime = StorageParam.getIsOpenProgramMaxTime(mContext);
        // Stored max time is multiplied by 1000 to give milliseconds.
        mRunningParam.programMaxTime = StorageParam.getProgramRunMaxTime(mContext) * 1000L;
        mRunningParam.isSetTime = false;
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(tgTime));
        // The race is distance bound, not time bound, so the clock counts up while the distance
        // field counts down.
        mRunningParam.isSetDistance = true;
        mRunningParam.runMaxDistance = RunningDataManager.getInstance().targetDistance;
        tgDis = mRunningParam.runMaxDistance;
        // Target pace is distance over target time in hours, rounded to three decimals; e.g. 5 km
        // with a targetTime of 1800 gives 5 / 0.5 = 10.0.
        avgSettingSpeed = (float) (Math.round(tgDis / (RunningDataManager.getInstance().targetTime / 60f / 60f) * 1000) / 1000.0);
        ((RaceRunningParam) mRunningParam).avgDis = mRunningParam.runMaxDistance / ((RaceRunningParam) mRunningParam).xyPosition.length;
        ((RaceRunningParam) mRunningParam).avgLightDis = RunningDataManager.getInstance().targetDistance / 5f;
        // E1000 and E1200 machines show rpm doubled and show step count in the speed field; other
        // machines show rpm and a speed from it in miles or km.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm * 2 + "");
        } else {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        } else {
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        }
        // Before the run, the distance field shows the full race distance as the distance still to
        // go.
        if (!isMetric) {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(tgDis)), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(tgDis), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }
        txt_running_pulse.setText("0");
        txt_running_mets.setText("0.0");
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(tgCal) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("0");


        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit(((int) mRunningParam.mInclineItemValueArray[0]) + "", unit_percentage, ctrlUnitTextSize));
        }
        mRunningParam.runStageNum = 0;
        // Records the machine's step count at start as the baseline for this run.
        mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;
    }

    /**
     * startRunPause is false on a fresh start, when the first speed, incline and heart-rate points
     * are recorded at time 0 and the stage profile applied; true on resume, when only machine
     * status and current targets are restored.
     */
    public void initRunParamAndStartRun(boolean startRunPause) {
        if (!startRunPause) {
            RunningDataManager.getInstance().addSpeedData(mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum], 0);
            RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum], 0);
            RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, 0);
            setRunProgSpeedSlope(mRunningParam.runStageNum, 1);
        }
        // The motor running status is not set when isRelease is true.
        if (!mRunningParam.isRelease) {
            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
        }
        MachineManager.getInstance().curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        MachineManager.getInstance().curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];
    }

    /**
     * Rebuilds every field and marker from the stored totals, used when the screen is shown again,
     * so positions and lights match the run so far rather than the last drawn state.
     */
    @Override
    public void reSettingParamShow() {
        if (RunningDataManager.getInstance().mediaType != -1) {
            img_running_media_back.setVisibility(View.VISIBLE);
        } else {
            img_running_media_back.setVisibility(View.GONE);
        }
        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        float showRunDistance = mRunningParam.mShowRunDistance;
        float showRunCalories = mRunningParam.mShowRunCalories;
        // Distance is shown as remaining distance, floored at 0; once the run passes
        // runMaxDistance the stored display distance is used.
        if (mRunningParam.alreadyRunDistance <= mRunningParam.runMaxDistance) {
            showRunDistance = (mRunningParam.runMaxDistance - mRunningParam.alreadyRunDistance);
        }
        if (showRunDistance < 0) {
            showRunDistance = 0;
        }
        if (showRunCalories < 0) {
            showRunCalories = 0;
        }
        float runCaloriesStr = UnitUtil.getFloatBy1f(showRunCalories);
        int[] userPosition = ((RaceRunningParam) mRunningParam).getDistancePosition(mRunningParam.alreadyRunDistance);
        // The target's position is worked out from elapsed time instead of the per-tick sum:
        // alreadyRunTime in ms is turned into hours, e.g. 900000 ms gives 0.25 h.
        float curTargetRunDistance = FormulaUtil.getRunDistances(avgSettingSpeed, mRunningParam.alreadyRunTime / 1000f / 60f / 60f);
        int[] targetPosition = ((RaceRunningParam) mRunningParam).getDistancePosition(curTargetRunDistance);
        int curLightUpCount = ((RaceRunningParam) mRunningParam).getLightUpNum();

        // Shows the hint if the target has already reached the finish while the user is still
        // behind it.
        if (mRunningParam.alreadyRunDistance < curTargetRunDistance && curTargetRunDistance >= mRunningParam.runMaxDistance) {
            txt_running_5k_hint.setVisibility(View.VISIBLE);
        }
        userParams.leftMargin = userPosition[0] - mLeft;
        userParams.topMargin = userPosition[1] - mRight;
        targetParams.leftMargin = targetPosition[0] - mLeft;
        targetParams.topMargin = targetPosition[1] - mRight;
        img_running_5k_u.setLayoutParams(userParams);
        img_running_5k_u.postInvalidate();
        img_running_5k_c.setLayoutParams(targetParams);
        img_running_5k_c.postInvalidate();

        if (curLightUpCount > 0) {
            // Clamps the lit count to the 4 available images so the loop cannot index past the
            // array.
            if (curLightUpCount >= lightUpImg.length) curLightUpCount = lightUpImg.length;
            for (int i = 0; i < curLightUpCount; i++) {
                lightUpImg[i].setVisibility(View.VISIBLE);
            }
        }
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime) + "");

        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit(((int) slope) + "", unit_percentage, ctrlUnitTextSize));
        }


        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline) + "");
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
        if (!isMetric) {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(showRunDistance))), 2) + " ", unit_m, runParamUnitTextSize));
        } else {
            txt_running_distance.setText(valueAndUnit(UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showRunDistance), 2) + " ", unit_km, runParamUnitTextSize));
        }

        if (!isMetric) {
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
        } else {
            txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
        }
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm * 2 + "");
        } else {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }
        // Pace and METs are only refreshed when the machine is not in the STA_NOR status.
        if (MachineManager.getInstance().sysRunStatus != SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal()) {
            refreshPaceTimeString(speed, slope);
            float weight = RunningDataManager.getInstance().weight;
            float METsValue = UnitUtil.getFloatBy1f(FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope));
            txt_running_mets.setText(METsValue + "");
        }
        btn_running_fan.setImageResource(CTConstant.FanImgs[MachineManager.getInstance().fanStatus]);
    }

    /**
     * Synchronized so two refresh ticks cannot add the same second of distance and calories twice.
     */
    public synchronized void runParamRefresh() {
        checkWiFiBleState();
        // If the step check fails the run drops to the pause page and the tick adds nothing.
        if (!checkStepsState()) {
            enterPausePage();
            return;
        }
        mRunningParam.getRunStageNum();
        // A no-rpm status from getRunStageNum stops refreshing and opens the pause page, then
        // resets the status so it is handled once.
        if (mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS) {
            stopTimerToRefreshParam();
            enterPausePage();
            mRunningParam.HRC_RUN_STATUS = 0;
        }
        float showRunTimes = mRunningParam.mShowRunTime;
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime) + "");
        if (mRunningParam.isSetTime)
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(showRunTimes) + "");
        // isRunEnd() returns -1 while running; 1 with a max program time set opens the
        // forced-finish page, and 0 opens cool-down and moves the user marker back to the start
        // point.
        if (mRunningParam.isRunEnd() != -1) {
            if (mRunningParam.isOpenProgramMaxTime && (mRunningParam.isRunEnd == 1) && !mRunningParam.isMaxProgramTimePage) {
                Support.MusicPause(mContext);
                enterForceFinishPage();
            } else if (!mRunningParam.isCoolDownPage && mRunningParam.isRunEnd == 0 && !mRunningParam.isMaxProgramTimePage) {
                Support.MusicPause(mContext);
                enterCoolDownPage();
                int[] userPosition = ((RaceRunningParam) mRunningParam).getDistancePosition(0);
                userParams.leftMargin = userPosition[0] - mLeft;
                userParams.topMargin = userPosition[1] - mRight;
                img_running_5k_u.setLayoutParams(userParams);
                img_running_5k_u.postInvalidate();
            }
            return;
        }
        // At a stage change the stage's speed and slope are applied, loading stored history first
        // when this is stage 0 and isFirst is not set.
        if (mRunningParam.isShowInclineAndSpeedIcon()) {
            if (mRunningParam.runStageNum == 0 && !mRunningParam.isFirst) {
                loadLoginHistoryArray();
            }
            setRunProgSpeedSlope(mRunningParam.runStageNum, lineChartView.getDrawType());
        }
        float speed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);
        float slope = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        float weight = RunningDataManager.getInstance().weight;
        float curRunCalories = FormulaUtil.getRunCaloriesPerSecond(weight, MachineManager.getInstance().curRpm, slope);
        // Calories, watts and stride accumulate once per tick, while steps are copied from the
        // machine count.
        mRunningParam.alreadyRunCalories += curRunCalories;
        mRunningParam.mShowRunCalories += curRunCalories;
        mRunningParam.alreadyRunWatt += FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline);
        mRunningParam.alreadyRunSteps = MachineManager.getInstance().curSteps;
        mRunningParam.alreadyRunStride += MachineManager.getInstance().curStride;
        float showRunCalories = mRunningParam.mShowRunCalories;
        // Shown calories wrap at 9999 with a modulo, so 10050 shows as 51; the stored total is not
        // changed.
        if (showRunCalories > 9999f) {
            showRunCalories = UnitUtil.getFloatBy4f(showRunCalories % 9999);
        }
        float runCaloriesStr = UnitUtil.getFloatBy1f(showRunCalories);
        // one second expressed in hours
        float curRunDistance = FormulaUtil.getRunDistances(speed, 0.00027777778f);
        mRunningParam.alreadyRunDistance += curRunDistance;
        Log.d(this.TAG, "----------speed------1 " + speed + " alreadyRunDistance " + mRunningParam.alreadyRunDistance);
        mRunningParam.mShowRunDistance += curRunDistance;
        float showRunDistance = mRunningParam.mShowRunDistance;
        // With a set distance the field shows distance remaining; once the user reaches
        // runMaxDistance it falls back to the accumulated display distance.
        if (mRunningParam.isSetDistance && mRunningParam.alreadyRunDistance < mRunningParam.runMaxDistance) {
            showRunDistance = (mRunningParam.runMaxDistance - mRunningParam.alreadyRunDistance);
        }
        // Lifetime machine counters in storage grow with each tick: total time by 1, and total and
        // lube distance by this tick's distance.
        StorageParam.setRunTotalTime(mContext, StorageParam.getRunTotalTime(mContext) + 1);
        StorageParam.addRunTotalDis(mContext, curRunDistance);
        StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + curRunDistance);
        mRunningParam.alreadyRunIncline += slope;
        // Only the newest lit image is switched on each tick; this needs getLightUpNum to stay at
        // or below lightUpImg.length.
        int curLightUpCount = ((RaceRunningParam) mRunningParam).getLightUpNum();
        if (curLightUpCount > 0) {
            if (lightUpImg[curLightUpCount - 1].getVisibility() == View.GONE) {
                lightUpImg[curLightUpCount - 1].setVisibility(View.VISIBLE);
            }
        }

        // The target covers one second at the fixed target pace each tick until it reaches the
        // race distance, where isTargetRunFinish freezes it.
        if (!isTargetRunFinish) { //鉴定c点是否跑完achievement
            mRunningParam.alreadyRunTargetDistance += FormulaUtil.getRunDistancesNoE1000(avgSettingSpeed, 0.00027777778f);
            Log.d(this.TAG, "----------avgSettingSpeed------1 " + avgSettingSpeed + " alreadyRunTargetDistance " + mRunningParam.alreadyRunTargetDistance);
            if (mRunningParam.alreadyRunTargetDistance >= mRunningParam.runMaxDistance) {
                isTargetRunFinish = true;
                txt_running_5k_hint.setVisibility(View.VISIBLE);
            }
            if (mRunningParam.alreadyRunDistance < mRunningParam.alreadyRunTargetDistance && mRunningParam.alreadyRunTargetDistance >= mRunningParam.runMaxDistance) {
                txt_running_5k_hint.setVisibility(View.VISIBLE);
            }
            int[] targetPosition = ((RaceRunningParam) mRunningParam).getDistancePosition(mRunningParam.alreadyRunTargetDistance);
            targetParams.leftMargin = targetPosition[0] - mLeft;
            targetParams.topMargin = targetPosition[1] - mRight;
            img_running_5k_c.setLayoutParams(targetParams);
            img_running_5k_c.postInvalidate();

        }
        int[] userPosition = ((RaceRunningParam) mRunningParam).getDistancePosition(mRunningParam.alreadyRunDistance);
        userParams.leftMargin = userPosition[0] - mLeft;
        userParams.topMargin = userPosition[1] - mRight;
        img_running_5k_u.setLayoutParams(userParams);
        img_running_5k_u.postInvalidate();
        if (!isMetric) {
            float dis = UnitUtil.getKmToMile(showRunDistance);
            // Remaining distances between 0.01 and 0.1 are shown as 0.1, so the last stretch does
            // not read as a tiny two-decimal value.
            if (dis <= 0.1f && dis > 0.01f) {
                dis = 0.1f;
            }
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(dis), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            if (showRunDistance <= 0.1f && showRunDistance > 0.01f) {
                showRunDistance = 0.1f;
            }
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showRunDistance), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }

        if (ErrorProcManager.getInstance().isLevelError()) {
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit(((int) slope) + "", unit_percentage, ctrlUnitTextSize));
        }
        // Distance is scaled by 1000 before the elevation formula, with the current stage slope as
        // grade.
        float curElevationGain = FormulaUtil.getElevationGain(curRunDistance * 1000, slope);
        mRunningParam.alreadyRunElevationGain += curElevationGain;
        mRunningParam.mShowRunElevationGain += curElevationGain;
        float showElevationGain = mRunningParam.mShowRunElevationGain;
        if (showElevationGain >= 9999f) {
            float elevationGain = UnitUtil.getFloatToIntUp(showElevationGain % 9999);
        }
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        } else {
            if (!isMetric) {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            } else {
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
            }
        }

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm * 2 + "");
        } else {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }
        refreshPaceTimeString(speed, slope);
        float curMets = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, slope);
        mRunningParam.alreadyRunMets += curMets;
        // The shown METs is the current value, while alreadyRunMets sums it per tick.
        mRunningParam.mShowRunMets = curMets;
        float METsValue = UnitUtil.getFloatBy1f(curMets);
        txt_running_mets.setText(METsValue + "");
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline) + "");
        if (mRunningParam.alreadyRunTime >= 7.2E06f && mRunningParam.isAccOneMin()) {
            saveRunningData(speed, slope, curMets);
        } else if (mRunningParam.alreadyRunTime > 1.8E06f && mRunningParam.isAccHalfMin() && mRunningParam.alreadyRunTime <= 7.2E06f) {
            saveRunningData(speed, slope, curMets);
        } else {
            saveRunningData(speed, slope, curMets);
        }
    }

    /**
     * Wraps arg1 in a one-element int array as msg.obj, the form the MSG_PRO_ERROR_CMD case casts
     * back to int[].
     */
    public void sendMesgProc(int i, int arg1) {
        if (mMsgHandler != null) {
            Message message = new Message();
            message.what = i;
            int[] mesg = new int[1];
            mesg[0] = arg1;
            message.obj = mesg;
            mMsgHandler.sendMessage(message);
        }
    }

    /**
     * Shrinks a view to 0.3 scale and shifts it right and up, the thumbnail state that changeSize
     * animates from and back to.
     */
    public void translationView(View view) {
        view.setTranslationX(getResources().getDimensionPixelSize(R.dimen.dp_px_530_x));
        view.setTranslationY(-getResources().getDimensionPixelSize(R.dimen.dp_px_180_y));
        view.setScaleX(0.3f);
        view.setScaleY(0.3f);
    }

    @Override
    public void changeSize(View clickView, View changeView) {
        Support.buzzerRingOnce();
        if (!isViewChange) {
            clickView.animate().translationY(getResources().getDimensionPixelSize(R.dimen.dp_px_180_y)).scaleX(0.3f).scaleY(0.3f).setDuration(1000);
            changeView.animate().translationX(0).translationY(0).scaleY(1f).scaleX(1f).setDuration(1000);
            isViewChange = true;
        } else {
            clickView.animate().translationY(0).scaleX(1f).scaleY(1f).setDuration(1000);
            changeView.animate().translationX(getResources().getDimensionPixelSize(R.dimen.dp_px_530_x)).translationY(-getResources().getDimensionPixelSize(R.dimen.dp_px_180_y)).scaleY(0.3f).scaleX(0.3f).setDuration(1000);
            isViewChange = false;
        }
    }
}
