/*
 * Runs a workout screen for a virtual scene: a full-screen video plays while the activity counts
 * down, tracks cadence-derived speed, incline, calories, distance and heart rate, and moves
 * between pause, cool-down and finish pages. Timer callbacks (callback, paramRefreshProc,
 * HrBeatProc) and machine events (onCmdEvent, errorEventPro) post messages to mMsgHandler, which
 * does the UI work; each refresh message drives runParamRefresh once. Per-stage speed and incline
 * live in 30-entry arrays in mRunningParam indexed by runStageNum, and setSpeedValue and
 * setInclineValue write them and send levels through setRunProgSpeedSlope. The video player and a
 * floating dot window are built in init, shown when the countdown ends or a pause resumes, and
 * released on cool-down, finish, release quit or destroy.
 */
package com.galronor.treadmill.runningActivity.virtualScenes;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.runningActivity.BaseRunningActivity;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.util.FormulaUtil;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.waHoo.WaHooUtils;
import com.galronor.treadmill.widget.VideoPlayerSelf;

/**
 * Extends the shared running screen and receives taps on the video surface, which toggle the
 * overlay views.
 */
public class VirtualScenesRunningActivity extends BaseRunningActivity implements VideoPlayerSelf.SurfaceViewClick{

    /**
     * When true, every speed change and every refresh tick sets the video playback speed from the
     * km/h speed truncated to an int. It is overwritten from RunningDataManager in
     * initParamDataAndRunTimer.
     */
    public boolean vrSpeedSync = true;
    private VideoPlayerSelf videoPlayerSelf;
    private String path;
    /**
     * Tracks whether the top and bottom overlays are shown; onSurfaceViewClick flips it and the
     * error message forces it back to true.
     */
    private boolean isShowParamView = true;
    /**
     * Set to null after it is stopped, so the teardown paths check it before use.
     */
    private VrDotFloatWindow vrDotFloatWindow;

    /**
     * Shown and hidden together with the overlay layouts in showOrHideCtrlAndParamView.
     */
    ImageView img_cover;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views must be inflated by init before initParamDataAndRunTimer writes its first
        // values into them, and the prepare timer starts last. The false argument is the continue
        // flag that comes back as msg.obj when the countdown reaches -1, so a fresh start records
        // the initial speed, incline and heart-rate samples.
        super.onCreate(savedInstanceState);
        TAG = "VirtualScenes";
        Support.hideBottomUIMenu(this);
        init();
        initParamDataAndRunTimer();
        // 开启定时,倒计时开机后启动状态
        startTimerForPrepare(false);
    }

    /**
     * Pauses the video and hides the dot window while the pause page is up; pauseContinue plays
     * the video and shows the window again.
     */
    @Override
    public void vrEnterPausePage(){
        videoPlayerStartPause();
        vrDotFloatWindow.hideFloatWindow();
    }

    @Override// 过程暂停退出
	protected void pauseQuit(){

		// The order matters: the player is released before the refresh timer restarts, because
		// that timer drives coolDownPageRefreshParam once isCoolDownPage is set, so the cool-down
		// countdown keeps ticking after the video is gone.
		Support.buzzerRingOnce();
        closePausePage();
        videoPlayerStartPause();
        onVideoPlayerDestroy();
		startTimerToRefreshParam();
		videoPlayerSelf.hideSurfaceView();
		enterCoolDownPage();
	}

    @Override // 过程暂停继续
    protected void pauseContinue(){

        // Resumes the video and dot window, then restarts the run with isContinue true, so no new
        // initial samples are added to the history, and restarts the parameter refresh timer.
        videoPlayerPlayer();
        enableOnclickEvent();
        closePausePage();
        stopTimerForPrepare();
        vrDotFloatWindow.showFloatWindow();
        initRunParamAndStartRun(true);
        stopTimerForPrepare();
        startTimerToRefreshParam();
        // Sets the same WaHoo equipment-state value that the countdown-end path in mMsgHandler
        // sets.
        WaHooUtils.getInstance().isChangeEquipmentState = 10;
    }

	@Override
	public void dealVideoPlayerStartPause() { }

    @Override
    public void dealVideoPlayer(){
        // Releases the player and tears down the dot window. Because the field is nulled
        // afterwards, later teardown calls skip the window.
        videoPlayerStartPause();
        onVideoPlayerDestroy();
        if (vrDotFloatWindow != null) {
            vrDotFloatWindow.hideFloatWindow();
            vrDotFloatWindow.stopFloat();
            vrDotFloatWindow = null;
        }
    }

	@Override
	public void onClick(View v){
		// The base class handles its own buttons first; the cases below add the handling for this
		// screen.
		super.onClick(v);

		switch (v.getId()) {
			case R.id.txt_running_cool_down:// 冷却点击事件
                // Reached from a real tap or from the handler when coolDownPageRefreshParam runs
                // out. It marks the machine paused, stops the heart-rate, max-time and refresh
                // timers, releases the video, then jumps to the summary with the accumulated
                // totals.
                Support.buzzerRingLong(1000L);
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToHrBeat();
                stopTimerToMaxProgramTimeEnd();
                stopTimerToRefreshParam();
                onVideoPlayerDestroy();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance, mRunningParam.alreadyRunCalories, true);
                break;

            // Reached through the MSG_MAX_PROGRAM_TIME_TIME message. Only the max-time timer is
            // stopped here; the overridden stopRunAndSkipToSumActivity then tears down the dot
            // window.
            case R.id.txt_running_force_finish:// 强制结束
                Support.buzzerRingOnce();
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
                stopTimerToMaxProgramTimeEnd();
                stopRunAndSkipToSumActivity(mRunningParam.alreadyRunTime, mRunningParam.alreadyRunDistance,
                        mRunningParam.alreadyRunCalories, true);
                break;

            case R.id.btn_running_incline_up:
                // A tag of 1 makes this one click silent and resets the tag to -1, so the next
                // click beeps again. Either way incline rises by one step.
                if (((int) btn_running_incline_up.getTag()) != 1)
                    Support.buzzerRingOnce();
                else
                    btn_running_incline_up.setTag(-1);
                setInclineValue(1, 0, false);
                break;

            case R.id.btn_running_incline_down:
                if (((int) btn_running_incline_down.getTag()) != 1)
                    Support.buzzerRingOnce();
                else
                    btn_running_incline_down.setTag(-1);
                setInclineValue(-1, 0, false);
                break;
            default:
                break;
        }

    }

	@Override // 获取下控面板按键事件
	public void onCmdEvent(Message msg){

		// Event code 204 resumes only when the pause page is visible. It starts the video and then
		// calls pauseContinue, which plays it again and restarts the run.
		if(msg.arg1 == 204){

            if (running_pause_page.getVisibility() == View.VISIBLE) {
                Support.buzzerRingLong(500L);
                videoPlayerPlayer();
                pauseContinue();
                isRpmStart = true;
            }

        }else if(msg.arg1 == -1){
            // Event code -1 only sets the two buzzer flags on the running parameters.
            mRunningParam.handBuzzer = true;
            mRunningParam.disableBuzzer = true;
        }else{
            // 过滤error错误信息时，只接受级别错误
            if(!ErrorProcManager.getInstance().isHasERR || ErrorProcManager.getInstance().isLevelError()){

                // Other events pass two gates: there must be no error at all or only a level
                // error, and none of the pause, prepare or max-program-time pages may be showing.
                if(!mRunningParam.isPausePage && !mRunningParam.isPreparePage
                        && !mRunningParam.isMaxProgramTimePage){

                    switch (msg.arg1){
                        // Codes 136 and 144 beep and lower incline by one step; 137, 138, 149 and
                        // 150 lower it without a beep.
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

                        // Codes 140 and 148 beep and raise incline by one step; 141, 142, 145 and
                        // 146 raise it without a beep.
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

                    }

                    // Only the E1200 maps these codes to stride settings. Each preset sets
                    // curStride and sends an incline count equal to the stride minus 18: stride 19
                    // sends 1, 22 sends 4, 25 sends 7.
                    if(MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()){
                        switch (msg.arg1) {
                            case 4: // 固定步幅档位
                            case 5:
						        MachineManager.getInstance().curStride = 19;
                                Support.buzzerRingOnce();
                                btn_quick_stride_length.performClick();
                                SerialUtils.getInstance().setInclineCount(1);
                                break;
                            case 8:
                            case 9:
						        MachineManager.getInstance().curStride = 20;
                                Support.buzzerRingOnce();
                                btn_quick_stride_length.performClick();
                                SerialUtils.getInstance().setInclineCount(2);
                                break;
                            case 12:
                            case 13:
						        MachineManager.getInstance().curStride = 22;
                                Support.buzzerRingOnce();
                                btn_quick_stride_length.performClick();
                                SerialUtils.getInstance().setInclineCount(4);
                                break;
                            case 16:
                            case 17:
						        MachineManager.getInstance().curStride = 23;
                                Support.buzzerRingOnce();
                                btn_quick_stride_length.performClick();
                                SerialUtils.getInstance().setInclineCount(5);
                                break;
                            case 20:
                            case 21:
						        MachineManager.getInstance().curStride = 25;
                                Support.buzzerRingOnce();
                                btn_quick_stride_length.performClick();
                                SerialUtils.getInstance().setInclineCount(7);
                                break;
                            // The relative codes send whatever count strideChange returns for a
                            // step of +1 or -1, instead of a fixed preset.
                            case 28: // 步幅 +1
                            case 29:
                                Support.buzzerRingOnce();
                                btn_quick_stride_length.performClick();
                                SerialUtils.getInstance().setInclineCount(strideChange(1));
                                break;
                            case 32: // 步幅 -1
                            case 33:
                                Support.buzzerRingOnce();
                                btn_quick_stride_length.performClick();
                                SerialUtils.getInstance().setInclineCount(strideChange(-1));
                                break;

                            default:
                                break;
                        }

                        // Runs for every event that reaches the E1200 block, including codes that
                        // matched no stride case.
                        resetStrideView();//重新设置步幅显示状态
                    }

                }
            }
        }
    };

    /**
     * Error values are posted to the handler, which shows the overlays and calls checkErrorType on
     * the UI thread.
     */
    @Override // 错误级别事件处理
	public void errorEventPro(int errorValue){

        // On a DC400 fold machine every value is forwarded, including 0, before any of the filters
        // below.
        if(MachineManager.getInstance().isDC400Fold) {
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            return;
        }

        // Elsewhere 0 is dropped, -2 is always forwarded, and non-level errors are forwarded on
        // every call.
        if(errorValue == 0) return;

		if(errorValue == -2){
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            return;
		}

		if(ErrorProcManager.getInstance().isLevelError(errorValue)){
            // A level error is forwarded only when it differs from the last one stored in
            // inclineError. For example, errors 5, 5, 7 post 5 once and then 7.
            if(errorValue != inclineError){
                inclineError = errorValue; // 级别错误只用handler处理一次
                sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
            }
        }else{
            sendMesgProc(MSG_PRO_ERROR_CMD, errorValue);
        }
    }

    /**
     * One timer callback serves three pages, checked in order: pause, then prepare, then max
     * program time.
     */
    @Override // 倒计时和最大运动时间部分重写
	public void callback(){

        if(mRunningParam.isPausePage){
            mMsgHandler.sendEmptyMessage(MSG_PAUSE_PAGE_OVER_TIME);
        }else if(mRunningParam.isPreparePage){
            // Each prepare tick lowers the countdown and posts the new value. The handler shows
            // the start text at 1 and below, beeps at 1 and above, and starts the run at -1.
            mRunningParam.countDown--;
            Message msg = new Message();
            msg.what = MEG_COUNT_DOWN;
            msg.arg1 = mRunningParam.countDown;
            // The timer's continue flag travels in msg.obj and is passed to
            // initRunParamAndStartRun when the countdown reaches -1.
            msg.obj = mPreparePageTimer.getIsContinue();
            mMsgHandler.sendMessage(msg);
        }else if(mRunningParam.isMaxProgramTimePage){
            // The max-time timer is stopped before the message is posted, so the force-finish
            // click is requested only once.
            stopTimerToMaxProgramTimeEnd();
            mMsgHandler.sendEmptyMessage(MSG_MAX_PROGRAM_TIME_TIME);
		}
	}

    /**
     * Only posts a message, so the refresh work in runParamRefresh runs on the handler's thread
     * and not on the timer's.
     */
    @Override // 定时刷新参数部分
	public void paramRefreshProc(){

		if(mRunningParam.isRefreshPage){
			mMsgHandler.sendEmptyMessage(MSG_REFRESH_PARAM_VALUE);
		}
	};

    @Override // 读取心率数据
	public void HrBeatProc(){ 

        // The heart-rate display is not refreshed while the pause page shows, but the WaHoo upload
        // below runs on every call.
        if(!mRunningParam.isPausePage){
			mMsgHandler.sendEmptyMessage(MSG_REFRESH_HEART);
        }

		// 上传WaHoo工作数据
		waHooWorkDataUpData();
	};

    /**
     * Both overrides re-run lockMediaMode after the base class toggles the controls, so the media
     * in and out controls stay disabled and hidden.
     */
    @Override// 开启点击事件
    public void enableOnclickEvent() {
        super.enableOnclickEvent();
        lockMediaMode();
    }

    @Override// 关闭点击事件
    public void disableOnclickEvent() {
        super.disableOnclickEvent();
        lockMediaMode();
    }

    @Override//冷却状态页面
	public void coolDownPageRefreshParam(){

        // Counts down once per refresh tick. With coolDownTimer at 1, one tick leaves 0 and
        // refreshes; the next goes to -1, which is clamped to 0 and ends cool-down.
        mRunningParam.coolDownTimer--;
        if(mRunningParam.coolDownTimer < 0){
            mRunningParam.coolDownTimer = 0;
	        mRunningParam.isCoolDownPage = false;
	        // The message's what value is the cool-down view id, so the handler clicks that view
	        // and onClick ends the run on the UI thread.
	        mMsgHandler.sendEmptyMessage(R.id.txt_running_cool_down);
        }else{
            super.coolDownPageRefreshParam();
        }
    }

	@Override
	public synchronized void setSpeedValue(int isUp, float mSpeed, boolean onlyCurr) {

        // runStageNum indexes the stage arrays, so speed changes are ignored until it leaves -1.
        if(mRunningParam.runStageNum == -1){
            return;
        }
        
        // The step starts from the speed derived from the current rpm, not from the stored stage
        // value; during cool-down it starts from coolDownSpeed.
        float mCurSpeed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm);

        if (mRunningParam.isCoolDownPage)
            mCurSpeed = mRunningParam.coolDownSpeed;

        if (isUp == 1) {
            // Imperial steps are 0.1 mph, done by converting to miles, stepping, and converting
            // back to km; reaching the limit sets it to maxSpeedSetting converted to km.
            if (!isMetric) {
                mCurSpeed = UnitUtil.getKmToMileByFloat1(mCurSpeed);
                if (mCurSpeed + 0.1 > maxSpeedSetting)
                    mCurSpeed = UnitUtil.getMileToKm(maxSpeedSetting);
                else
                    mCurSpeed = UnitUtil.getMileToKm(mCurSpeed + 0.1f);

            } else {
                // 公里
                if (mCurSpeed + 0.1f <= maxSpeedSetting)
                    mCurSpeed += 0.1;
            }
        } else if (isUp == -1) {

            // Lowers by 0.1 only when more than 0.05 above the minimum. With minimum 1.0, a speed
            // of 1.1 drops to 1.0, while 1.04 stays unchanged.
            if (mCurSpeed - minSpeedSetting > 0.05f) {
                if (!isMetric) {
                    mCurSpeed = UnitUtil.getKmToMileByFloat1(mCurSpeed);
                    mCurSpeed = UnitUtil.getMileToKm(mCurSpeed - 0.1f);
                } else
                    mCurSpeed -= 0.1; // 即速度减低Kpm
            }
        } else if (isUp == 0) {
            // isUp 0 sets the speed directly from mSpeed.
            mCurSpeed = mSpeed;
        }

        if (mRunningParam.isCoolDownPage) {

            mRunningParam.coolDownSpeed = UnitUtil.getFloatBy1f(mCurSpeed);
            MachineManager.getInstance().curSpeed = mRunningParam.coolDownSpeed;

        } else {

            // The stored stage speed is rounded to one decimal.
            mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum] = UnitUtil.getFloatBy1f(mCurSpeed);

            // 所有曲线都同步修改
            mRunningParam.isChangeSpeed = 1;
            // isChangeSpeed ends as 1 when only the current stage changes and 0 when the change is
            // copied forward. With runStageNum 3, stages 3 to 29 all take the new value and stages
            // 0 to 2 keep theirs.
            if(!onlyCurr){
                mRunningParam.isChangeSpeed = 0;
                for (int i = mRunningParam.runStageNum; i < 30; i++) {
                    mRunningParam.mSpeedItemValueArray[i] = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];
                }
            }

            // VR项目 调整速度 同步切换视频
            if (vrSpeedSync) {
                // The cast truncates, so 9.9 km/h gives video speed 9.
                setVideoSpeed((int) mCurSpeed);
            }

            // Sends the new stage levels with the speed selector, 0; setInclineValue uses 1.
            setRunProgSpeedSlope(mRunningParam.runStageNum, 0);
        }
    }

	@Override//调整坡度
	public synchronized void setInclineValue(int isUp, float mIncline, boolean onlyCurr) {

        if(mRunningParam.runStageNum == -1){
            return;
        }

        // Incline moves in whole steps of 1 from the stored stage value, or from coolDownIncline
        // during cool-down, and stays within the min and max settings.
        float mCurIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];

        if (mRunningParam.isCoolDownPage)
            mCurIncline = mRunningParam.coolDownIncline;

        if (isUp == 1) {
			if (mCurIncline < maxInclineSetting) {
                mCurIncline += 1;
            }
        } else if (isUp == -1) {
			if (mCurIncline > minInclineSetting) {
                mCurIncline -= 1;
            }
        } else if (isUp == 0) {
            mCurIncline = mIncline;
        }

        // During cool-down the machine incline is set at once and the display is updated here, or
        // the error display is shown when a level error is active.
        if (mRunningParam.isCoolDownPage) {

            mRunningParam.coolDownIncline = mCurIncline;
            MachineManager.getInstance().curIncline = mRunningParam.coolDownIncline;
            if (ErrorProcManager.getInstance().isLevelError()) { // 级别错误
                setInclineError();
            } else
                txt_running_incline.setText(valueAndUnit("" + (int) mRunningParam.coolDownIncline, unit_percentage, ctrlUnitTextSize));

        } else {

            mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum] = mCurIncline;

            mRunningParam.isChangeIncline = 1;
            // Same pattern as speed: isChangeIncline is 1 for a current-stage-only change, and 0
            // when the value is copied to every stage from runStageNum up to 29.
            if(!onlyCurr){
                mRunningParam.isChangeIncline = 0;
                for(int i = mRunningParam.runStageNum; i < 30; i++){
                    mRunningParam.mInclineItemValueArray[i] = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
                }
            }

            setRunProgSpeedSlope(mRunningParam.runStageNum, 1);
        }
    }

    //VR项目 单击切换参数显示
    @Override
    public void onSurfaceViewClick() {
        // Taps on the video are ignored on the pause page; otherwise each tap flips the overlays.
        if (mRunningParam.isPausePage)
            return;

        isShowParamView = !isShowParamView;
        showOrHideCtrlAndParamView(isShowParamView);
    }

    @Override // VR项目跑步结束单独处理
    public void stopRunAndSkipToSumActivity(float returnRunTime, float returnRunDistance, float runCalories, boolean isCoolDown) {
        super.stopRunAndSkipToSumActivity(returnRunTime, returnRunDistance, runCalories, isCoolDown);
        // The base class finishes the run first, then the dot window is hidden, stopped and
        // dropped.
        if (vrDotFloatWindow != null) {
            vrDotFloatWindow.hideFloatWindow();
            vrDotFloatWindow.stopFloat();
            vrDotFloatWindow = null;
        }
    }

    // 初始化
    private void init() {
        // Without the inflated layout the activity finishes before any player or window is
        // created.
        showWorkView = inflateRunningView(R.layout.activity_running_vr);
        if (showWorkView == null) {
            finish();
            return;
        }
        running_mode_layout.addView(showWorkView, 0);

        img_cover = (ImageView) running_mode_layout.findViewById(R.id.img_cover);
        // The video path is picked by the scene index stored in RunningDataManager, and the index
        // must be within vrVideoFile.
        path = CTConstant.getVrVideoPath(RunningDataManager.getInstance().vrSceneVideoNo);
        // The surface click listener is registered on the player so that taps on the video reach
        // onSurfaceViewClick.
        videoPlayerSelf = new VideoPlayerSelf(mContext, R.id.videoPlayerSurface, null, path);
        videoPlayerSelf.setSurfaceViewClick(this);

        //VR红点小窗口
        vrDotFloatWindow = new VrDotFloatWindow(mContext);
        vrDotFloatWindow.setVrActivity(this);
        vrDotFloatWindow.startFloat();
        vrDotFloatWindow.hideFloatWindow();

        lockMediaMode();
    }

    // 媒体按键锁定
    private void lockMediaMode() {
        // The media in and out controls are disabled and set to GONE; the enable and disable
        // overrides call this again.
        img_running_media_in.setEnabled(false);
        txt_running_media_in.setEnabled(false);
        btn_running_media_out_layout.setEnabled(false);
        img_running_media_out.setEnabled(false);
        txt_running_media_out.setEnabled(false);

        img_running_media_in.setVisibility(View.GONE);

		txt_running_media_in.setVisibility(View.GONE);
        btn_running_media_out_layout.setVisibility(View.GONE);
		img_running_media_out.setVisibility(View.GONE);
        txt_running_media_out.setVisibility(View.GONE);
    }

    private void initParamDataAndRunTimer() {

        // The stage incline table is the 30 levels of the current run mode, copied first into
        // RunningDataManager.levelArray and then into mInclineItemValueArray.
        mRunningParam = new VirtualScenesRunningParam(mContext);

        // 初始化命令数组
		System.arraycopy(RunParamTableManager.getInstance(this).runModeLevel[RunningDataManager.getInstance().mRunMode], 0, RunningDataManager.getInstance().levelArray, 0, 30);

        // 校正坡度
        System.arraycopy(RunningDataManager.getInstance().levelArray, 0, mRunningParam.mInclineItemValueArray, 0, 30);

        mRunningParam.round = 0;

        float tgTime = 0, tgDis = 0, tgCal = 0;

        // Both times are held in milliseconds. For example, a target time of 1800 gives runMaxTime
        // 1,800,000, and the countdown text starts from that value.
        vrSpeedSync = RunningDataManager.getInstance().vrSpeedSync;
        mRunningParam.isOpenProgramMaxTime = StorageParam.getIsOpenProgramMaxTime(mContext);
        mRunningParam.programMaxTime = StorageParam.getProgramRunMaxTime(mContext) * 1000L; // 秒单位进行转换
		mRunningParam.isSetTime = true;
        mRunningParam.runMaxTime =  RunningDataManager.getInstance().targetTime * 1000f; // 毫秒单位

        // A target of zero or less turns off the time limit, and the countdown view stays in its
        // default state.
        if (mRunningParam.runMaxTime <= 0) {
			mRunningParam.isSetTime = false;
        }

		if (mRunningParam.isSetTime)
            txt_running_time_down.setVisibility(View.VISIBLE);

		tgTime = mRunningParam.runMaxTime;

        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(0));
        txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(tgTime));

        // 速度
        if(MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            // On E1000 and E1200 machines the speed field shows curSteps with no unit; other
            // machines show speed from rpm in mph or km/h.
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        }else{
            if(!isMetric)
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            else
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
        }

        // 距离
        if (!isMetric) {
            //英里
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(tgDis)), 2);
            // tgDis and tgCal stay 0, so distance starts at 0.00 in the chosen unit and calories
            // at 0.
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            //公里
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(tgDis), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }

        // 心率、梅脱值、卡路里、功率、坡度 初始化
        txt_running_pulse.setText("0");
        txt_running_mets.setText("0.0");
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(tgCal) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText("0");
        txt_running_watt.setText("0"); // 功率
        if (ErrorProcManager.getInstance().isLevelError()) { // 级别错误
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) mRunningParam.mInclineItemValueArray[0], unit_percentage, ctrlUnitTextSize));
        }

        // Stage 0 becomes valid here, which enables setSpeedValue and setInclineValue. The current
        // ecgSteps is kept as the starting step count.
        mRunningParam.runStageNum = 0;
        mRunningParam.mBeginRunSteps = MachineManager.getInstance().ecgSteps;

    }

    /**
     * 开始或继续运动时设置参数
     *
     * @param isContinue 是否为暂停后继续，否则添加初始数据
     */
    public void initRunParamAndStartRun(boolean isContinue) {

        // Only a fresh start adds the time-0 speed, incline and heart-rate samples and sends the
        // first stage levels; a resume skips them. Both paths set the motor run status unless the
        // run is released, and push the current stage's incline and speed to MachineManager.
        if (!isContinue) {
            RunningDataManager.getInstance().addSpeedData(mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum], 0);
            RunningDataManager.getInstance().addInclineData(mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum], 0);
            RunningDataManager.getInstance().addHrData(MachineManager.getInstance().ecgValue, 0);
            setRunProgSpeedSlope(mRunningParam.runStageNum, 0);
        }
        // 开始
        if (!mRunningParam.isRelease)
            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();

        // 设置当前坡度和速度
        MachineManager.getInstance().curIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum];
        MachineManager.getInstance().curSpeed = mRunningParam.mSpeedItemValueArray[mRunningParam.runStageNum];

    }

    // 跑步过程中获取数据页面
    public synchronized void runParamRefresh() {

        // Called once per refresh message after rpm has been detected, so each call adds one
        // tick's worth to every total.
        checkWiFiBleState();

        // 步数状态异常时进入暂停
        if (!checkStepsState()) {
            // When the step state check fails, the video is paused and the pause page opens before
            // any totals change.
            if (videoPlayerSelf != null)
                videoPlayerSelf.videoPlayerStartPause();

            enterPausePage();
            return;
        }

		// 阶段号更新，及坡度速度改变通知
		mRunningParam.getRunStageNum();

		// HRC状态处理
		if(mRunningParam.HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS){
			 // When the HRC status reports no rpm, refreshing stops, the pause page opens and the
			 // status is reset to 0.
			 stopTimerToRefreshParam(); // 停止刷新参数
            enterPausePage(); // 进入暂停页面
            mRunningParam.HRC_RUN_STATUS = 0; // 重置HRC状态
		}

        // With a time limit the second clock shows the time left. For example, a limit of
        // 1,800,000 ms and 600,000 ms shown leaves 1,200,000; once alreadyRunTime reaches the
        // limit it shows 0.
        float showRunTimes = mRunningParam.mShowRunTime; // 跑步时间,单位毫秒
        if (mRunningParam.isSetTime) { // 时间限制
			if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                showRunTimes = 0;
            } else {
				showRunTimes = mRunningParam.runMaxTime - mRunningParam.mShowRunTime;
            }
        }

        // The value wraps by modulo at this bound. For example, 36,000,000 becomes 1,000.
        if (showRunTimes >= 3.5999E07F) {
			showRunTimes = showRunTimes % 3.5999E07F;
        }

        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
		if (mRunningParam.isSetTime) {
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(showRunTimes));
        }

        // Warns with a tip and a double beep just before the run ends.
        if (mRunningParam.isRunEndBeforeTwoSecond()) {
            txt_tip.setText(R.string.running_text_hint_32);
            Support.buzzerRingMoreTime(200,2);
        }

        // 根据当前状态是否需要跳转到冷却
        if (mRunningParam.isRunEnd() != -1) {
            // Any end state other than -1 stops this tick. State 1 with max program time on opens
            // the force-finish page; state 0 opens cool-down unless it is already showing.
            if (mRunningParam.isOpenProgramMaxTime && mRunningParam.isRunEnd == 1 && !mRunningParam.isMaxProgramTimePage) {// 最大运动时间到了
                Support.MusicPause(mContext);
                videoPlayerStartPause();
                enterForceFinishPage();
                return;

            } else if (!mRunningParam.isCoolDownPage && mRunningParam.isRunEnd == 0 && !mRunningParam.isMaxProgramTimePage) {//跑步到预设时间直接进入冷却状态
                Support.MusicPause(mContext);
                Support.buzzerRingLong(1000L);
                enterCoolDownPage();
            }
            return;
        }

		// When a new stage starts, its levels are sent; at stage 0, before the first pass, the
		// history curve is loaded first.
		if (mRunningParam.isShowInclineAndSpeedIcon()) {
			if (mRunningParam.runStageNum == 0 && !mRunningParam.isFirst)
				loadLoginHistoryArray();// 自由跑加载历史数据运动曲线
			setRunProgSpeedSlope(mRunningParam.runStageNum, 0);// 新阶段的级别送到下控
		}

        // 跑步中状态
        float mCurSpeed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm); // 公里/时
        // 速度同步: 视频播放速度跟随踏频算出的速度
        if (vrSpeedSync) {
            // The video follows the measured speed on every tick, not only when the user changes
            // speed.
            setVideoSpeed((int) mCurSpeed);
        }
        float mCurIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum]; // 百分比
        float weight = RunningDataManager.getInstance().weight;

        // 卡路里
        float curRunCalories = FormulaUtil.getRunCaloriesPerSecond(weight, MachineManager.getInstance().curRpm, mCurIncline);
        // Calories come from weight, rpm and stage incline, added once per tick to both the run
        // total and the shown total.
        mRunningParam.alreadyRunCalories += curRunCalories;
        mRunningParam.mShowRunCalories += curRunCalories;
        // Watts are summed from the machine's current incline, not the stage incline used for
        // calories.
        mRunningParam.alreadyRunWatt += (float) FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline);

        mRunningParam.alreadyRunSteps = MachineManager.getInstance().curSteps;
        // Steps are taken as the machine's running count, while stride is summed on every tick.
        mRunningParam.alreadyRunStride += MachineManager.getInstance().curStride;

        float showRunCalories = mRunningParam.mShowRunCalories;
        // Only the shown values wrap; the totals are untouched. For example, 10,050 calories shows
        // as 51.
        if (showRunCalories > 9999) {
            showRunCalories = UnitUtil.getFloatBy4f(showRunCalories % 9999);
        }
        float runCaloriesStr = UnitUtil.getFloatBy1f(showRunCalories);

        // 距离 = 速度/3600
        float curRunDistance = FormulaUtil.getRunDistances(mCurSpeed, 1f / 3600f); // 公里单位
        // Each call counts as one second: speed times 1/3600 h, so 12 km/h adds about 0.00333 km.
        // The same amount is added to the stored lifetime and lube distances, and the stored total
        // time rises by 1.
        mRunningParam.alreadyRunDistance += curRunDistance;
        mRunningParam.mShowRunDistance += curRunDistance;

        float showRunDistance = mRunningParam.mShowRunDistance;
        // The shown distance wraps by modulo 999.99, keeping the display to three whole digits.
        if (showRunDistance >= 999.99f) {
            showRunDistance = UnitUtil.getFloatBy4f(showRunDistance % 999.99f); //锁定最高位，避免锁定五位数
        }

        // 底部用户信息总运动时长+1
        StorageParam.setRunTotalTime(mContext, StorageParam.getRunTotalTime(mContext) + 1);
        // 底部用户信息总里程
        StorageParam.addRunTotalDis(mContext, curRunDistance);
        // 机器里程加上（机器保养参数）
        StorageParam.setRunLubeDis(mContext, StorageParam.getRunLubeDis(mContext) + curRunDistance);

        // 坡度
        mRunningParam.alreadyRunIncline += mCurIncline; // 已运动坡度求和

        if (!isMetric) {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(showRunDistance)), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_m, runParamUnitTextSize));
        } else {
            String curDis = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showRunDistance), 2);
            txt_running_distance.setText(valueAndUnit(curDis + " ", unit_km, runParamUnitTextSize));
        }

        if (ErrorProcManager.getInstance().isLevelError()) {// 级别错误
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) mCurIncline, unit_percentage, ctrlUnitTextSize));
        }

        // 增高
        float curElevationGain = FormulaUtil.getElevationGain(curRunDistance * 1000, mCurIncline);
        // Elevation gain uses this tick's distance in metres and the stage incline.
        mRunningParam.alreadyRunElevationGain += curElevationGain;
        mRunningParam.mShowRunElevationGain += curElevationGain;

        float showElevationGain = mRunningParam.mShowRunElevationGain;
        // The shown elevation wraps by modulo 9999, like calories.
        if (showElevationGain >= 9999) {
            showElevationGain = UnitUtil.getFloatToIntUp(showElevationGain % 9999);
        }

        // 速度/配速
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        }else{
            if(!isMetric)
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            else
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
        }

        if(MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            // E1000 and E1200 show twice curRpm, so 40 shows as 80.
            txt_running_rpm.setText(MachineManager.getInstance().curRpm*2 + "");
        }else{
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }
        refreshPaceTimeString(mCurSpeed, mCurIncline);

        // 梅脱值
        float mets_l = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, mCurIncline);

        mRunningParam.alreadyRunMets += mets_l;
        mRunningParam.mShowRunMets = mets_l;

        txt_running_mets.setText(UnitUtil.getFloatBy1f(mets_l) + "");

        // 功率
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline) + "");
        //心率
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline) + "");

        // 按运动时长分段保存数据
        if((mRunningParam.alreadyRunTime >= 2 * 60 * 60 * 1000) && mRunningParam.isAccOneMin()){
            // A data sample is saved on every tick.
            saveRunningData(mCurSpeed, mCurIncline, mets_l);
        }else if(mRunningParam.alreadyRunTime > 0.5f * 60 * 60 * 1000 && mRunningParam.isAccHalfMin() &&
            mRunningParam.alreadyRunTime <= 2 * 60 * 60 * 1000){//大于0.5h小于等于2h
            saveRunningData(mCurSpeed, mCurIncline, mets_l);
        }else {
            saveRunningData(mCurSpeed, mCurIncline, mets_l);
        }
    }

    // 消息类封装
    public void sendMesgProc(int msg, int value) {
        // Nothing is posted when the handler is null. The value is wrapped in a one-element int
        // array because the error case passes msg.obj to checkErrorType as int[].
        if (mMsgHandler != null) {
            Message message = new Message();
            message.what = msg;
            int[] mesg = {value};
            message.obj = mesg;
            mMsgHandler.sendMessage(message);
        }
    }

    @Override // 跑步中切回重设参数显示
    public void reSettingParamShow() {

        // Rebuilds every display from the stored totals without adding to them, and resumes the
        // dot window and video, when the running screen comes back.
        Log.d(TAG, "======reSettingParamShow======");
		//VR项目 重新显示小窗口
        vrDotFloatWindow.showFloatWindow();
        videoPlayerPlayer();
        float mCurSpeed = FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm); // 公里/时
        float mCurIncline = mRunningParam.mInclineItemValueArray[mRunningParam.runStageNum]; // 百分比

        float showRunDistance = mRunningParam.mShowRunDistance;
        float showRunCalories = mRunningParam.mShowRunCalories;

        // Negative stored totals are shown as 0.
        if (showRunCalories < 0)
            showRunCalories = 0;
        float runCaloriesStr = UnitUtil.getFloatBy1f(showRunCalories);
        if (showRunDistance < 0)
            showRunDistance = 0;

        // 跑步时间,单位毫秒
        float showRunTimes = mRunningParam.mShowRunTime;
		if (mRunningParam.isSetTime) { // 时间限定
			if (mRunningParam.alreadyRunTime >= mRunningParam.runMaxTime) {
                showRunTimes = 0;
            } else {
				// The time left here is based on alreadyRunTime, while runParamRefresh uses
				// mShowRunTime.
				showRunTimes = mRunningParam.runMaxTime - mRunningParam.alreadyRunTime;
            }
        }

        if (showRunTimes >= 3.5999E07F) {
            showRunTimes = showRunTimes % 3.5999E07F;
        }

        // 运动时间
        txt_running_time.setText(TimeStringUtil.getMsToTimeValueOnRunning(mRunningParam.mShowRunTime));
		if (mRunningParam.isSetTime) {
            txt_running_time_down.setText(TimeStringUtil.getMsToTimeValueOnRunning(showRunTimes));
        }

        // 坡度
        if (ErrorProcManager.getInstance().isLevelError()) { // 级别错误
            setInclineError();
        } else {
            txt_running_incline.setText(valueAndUnit("" + (int) mCurIncline, unit_percentage, ctrlUnitTextSize));
        }

        // 卡路里
        txt_running_calires.setText(valueAndUnit(UnitUtil.getFloatToIntUp(runCaloriesStr) + " ", unit_kCal, runParamUnitTextSize));

        // 心率
        txt_running_pulse.setText(MachineManager.getInstance().ecgValue + "");

        // 梅脱值
        float weight = RunningDataManager.getInstance().weight;
        float mets_l = FormulaUtil.getMETs(weight, MachineManager.getInstance().curRpm, mCurIncline);

        txt_running_mets.setText(UnitUtil.getFloatBy1f(mets_l) + "");

        // 功率
        txt_running_watt.setText(FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline) + "");

        // 距离
        if (!isMetric) {
            String distance = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(UnitUtil.getFloatBy2f(UnitUtil.getKmToMile(showRunDistance))), 2);
            txt_running_distance.setText(valueAndUnit(distance + " ", unit_m, runParamUnitTextSize));
        } else {
            String distance = UnitUtil.roundByScale(UnitUtil.getFloatBy2f(showRunDistance), 2);
            txt_running_distance.setText(valueAndUnit(distance + " ", unit_km, runParamUnitTextSize));
        }

        // 速度
        if(MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_speed.setText(valueAndUnit(MachineManager.getInstance().curSteps + " ", "", runParamUnitTextSize));
        }else{
            if(!isMetric)
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedMileOneP(MachineManager.getInstance().curRpm) + " ", unit_mpm, runParamUnitTextSize));
            else
                txt_running_speed.setText(valueAndUnit(FormulaUtil.getSpeedKmOneP(MachineManager.getInstance().curRpm) + " ", unit_kpm, runParamUnitTextSize));
        }

        if(MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            txt_running_rpm.setText(MachineManager.getInstance().curRpm*2 + "");
        }else{
            txt_running_rpm.setText(MachineManager.getInstance().curRpm + "");
        }
        refreshPaceTimeString(mCurSpeed, mCurIncline);

        // The fan icon is picked from CTConstant.FanImgs by the current fan status.
        btn_running_fan.setImageResource(CTConstant.FanImgs[MachineManager.getInstance().fanStatus]);
    }

	@Override // 释放退出做相应操作重写
	public void releaseQuitProc(int nextAction) {

        // The player is released before the base class runs its release-quit steps.
        onVideoPlayerDestroy();
        super.releaseQuitProc(nextAction);
    }

    public synchronized void videoPlayerPlayer() {
        if (videoPlayerSelf != null)
            videoPlayerSelf.videoPlayerStart();
    }

    public synchronized void videoPlayerStartPause() {

        // Every pause request sets curLevel to 0, even when there is no player.
        MachineManager.getInstance().curLevel = 0;
        if (videoPlayerSelf != null)
            videoPlayerSelf.videoPlayerStartPause();
    }

    public void setVideoSpeed(int VideoPlayerSpeed) {
        // The player is null-checked, so speed updates before init or after teardown do nothing.
        if (videoPlayerSelf != null)
            videoPlayerSelf.setSpeedCtrl(VideoPlayerSpeed);
    }

    /**
     * Called from several teardown paths, so onRelease can run more than once on the same player.
     */
    public void onVideoPlayerDestroy() {
        if (videoPlayerSelf != null)
            videoPlayerSelf.onRelease();
    }

    private void showOrHideCtrlAndParamView(boolean isShow) {

        // The top and bottom layouts are null-checked; the quick level and stride panels are
        // hidden in both directions.
        if (running_bottom_layout != null)
            running_bottom_layout.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (running_top_layout != null)
            running_top_layout.setVisibility(isShow ? View.VISIBLE : View.GONE);

        // The dot window's move lock follows whether the overlays are shown.
        vrDotFloatWindow.lockMoveParam(isShow);
        quick_level_bottom_layout.setVisibility(View.GONE);
        quick_stride_bottom_layout.setVisibility(View.GONE);

        img_cover.setVisibility(isShow?View.VISIBLE:View.GONE);

    }

	@Override // vr项目生命周期
	public void onPause() {
        super.onPause();
        // Leaving the screen pauses the video and hides the dot window; reSettingParamShow shows
        // them again.
        videoPlayerStartPause();
        if (vrDotFloatWindow != null)
            vrDotFloatWindow.hideFloatWindow();
    }

    @Override
    public void onDestroy() {
        // Destroy pauses and releases the player, then stops and drops the dot window.
        super.onDestroy();
        videoPlayerStartPause();
        onVideoPlayerDestroy();

        if (vrDotFloatWindow != null) {
            vrDotFloatWindow.hideFloatWindow();
            vrDotFloatWindow.stopFloat();
            vrDotFloatWindow = null;
        }
    }

	// 跑步界面数据更新
	private Handler mMsgHandler = new Handler() {

		// Runs on the thread whose looper the Handler was bound to at construction; timer
		// callbacks and machine events reach the views only through here.
		public void handleMessage(Message msg) {

			switch (msg.what) {
                case MSG_PRO_ERROR_CMD:// 错误处理
                    // Any error brings the overlays back and resets the toggle, so the next tap on
                    // the video hides them again.
                    isShowParamView = true;
                    showOrHideCtrlAndParamView(isShowParamView);
                    checkErrorType((int[])msg.obj);
                    break;

				case MEG_COUNT_DOWN: // 倒计时处理
                    // Counting 3, 2, 1, 0, -1: 3 and 2 only beep, 1 beeps and shows the start
                    // text, 0 shows the text without a beep, and -1 starts the run.
                    if (msg.arg1 <= 1)
                        txt_running_countdown.setText(valueAndUnit(getString(R.string.running_countDown_let_go), getString(R.string.running_countDown_start), startTextSize));
                    if (msg.arg1 >= 1) {
                        Support.buzzerRingLong(500L);
                    }
                    // When the run started with no rpm, the countdown stays visible; the refresh
                    // case hides it once rpm appears.
                    if (msg.arg1 == -1) {
                        // 无速度启动时不显示0秒提示
                        if(mRunningParam.startInRpm == false && MachineManager.getInstance().curRpm == 0){

                        }else{
                            txt_running_countdown.setText("");
                            layout_running_countdown.setVisibility(View.GONE);
                            txt_running_countdown.setVisibility(View.GONE);
                        }
                        // The run starts in this order: show the dot window, set up the run
                        // parameters, play the video unless released, and swap the prepare timer
                        // for the refresh timer.
                        vrDotFloatWindow.showFloatWindow();
                        initRunParamAndStartRun((Boolean) msg.obj);
                        if (!mRunningParam.isRelease)
                            videoPlayerPlayer();
                        stopTimerForPrepare();
                        startTimerToRefreshParam();
                        WaHooUtils.getInstance().isChangeEquipmentState = 10;
                    }

                    break;

                case MSG_REFRESH_PARAM_VALUE:// 参数刷新
                    // During cool-down only the cool-down countdown runs; totals are not
                    // accumulated.
                    if (mRunningParam.isCoolDownPage) {
                        coolDownPageRefreshParam();
                    } else {

                       checkStartNoRpm();

                       // The first non-zero rpm beeps, hides the countdown and latches startInRpm,
                       // so later ticks skip this block.
                       if(MachineManager.getInstance().curRpm != 0 && !mRunningParam.startInRpm){
                           // 检测到转速后开始运动
                           Support.buzzerRingLong(500L);
                           mRunningParam.startInRpm = true;
                           txt_running_countdown.setText("");
                           layout_running_countdown.setVisibility(View.GONE);
                           txt_running_countdown.setVisibility(View.GONE);
                       }

                        // Totals accumulate only after rpm has been seen; before that the tip
                        // flickers.
                        if (mRunningParam.startInRpm) {

                            runParamRefresh();
                        } else {
                            flickerTip(); // 无转速时闪烁提示
                        }
                    }
                    break;

                // The pause timeout stops the shared prepare timer and returns the machine to
                // idle.
                case MSG_PAUSE_PAGE_OVER_TIME:
                    stopTimerForPrepare();
					stopToIdleFromPause();
                    break;

				case MSG_REFRESH_HEART: // 心率刷新
                    changePulse();
                    break;

				// These cases use view ids as message codes and click the matching view, so the
				// click logic in onClick and the base class runs on the UI thread.
				case R.id.txt_running_pause_quit:
                    txt_running_pause_quit.performClick();
                    break;

				case R.id.txt_running_cool_down:
                    txt_running_cool_down.performClick();
                    break;

                case MSG_MAX_PROGRAM_TIME_TIME:
                    txt_running_force_finish.performClick();
                    break;

                // Enables the continue button and turns its text white, only if it is currently
                // disabled.
                case MSG_PRO_ENABLE_CONTINUE:
					if (!txt_running_pause_continue.isEnabled()) {
                        txt_running_pause_continue.setTextColor(ContextCompat.getColor(mContext, R.color.default_white));
						txt_running_pause_continue.setClickable(true);
						txt_running_pause_continue.setEnabled(true);
                    }
                    break;

                default:
                    break;

            }
        }
    };

}
