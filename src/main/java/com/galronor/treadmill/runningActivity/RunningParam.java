/*
 * Holds the mutable state of one run as public fields: page flags, warm-up and cool-down targets,
 * limits, accumulated and displayed totals, and heart-rate extremes. Tick helpers read and advance
 * this state. The counters oneMinCount, secCount and secComCount move only when their helper is
 * called, so their timing depends on how often the caller invokes them. getRunStageNum watches
 * MachineManager's rpm for a stall and keeps the display totals within their limits. Several
 * interface methods return fixed values.
 */
package com.galronor.treadmill.runningActivity;

import android.content.Context;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.util.UnitUtil;

public class RunningParam implements ParamInterface {

    public boolean isFirst = true;

    public static final int Run_Not_End = -1;
    public static final int Run_End_By_Normal = 0;
    public static final int Run_End_By_Program_Max_time = 1;

    public int oneMinCount = 0;
    public boolean isPreparePage = false;
    public int countDown = 2;

    public boolean isWarmUpPage = false;
    public float warmUpSpeed = 1.6f;
    public float warmUpIncline = 1.0f;
    public int warmUpTime = 3 * 60;

    public float pauseSpeed = 0.0f;

    public boolean isRefreshPage = false;
    public boolean isMaxProgramTimePage = false;
    public boolean isPausePage = false;

    public boolean isCoolDownPage = false;
    public float coolDownIncline = 1.0f;
    public float coolDownSpeed = 4.8f;
    public float enterCoolDownSpeed = 4.8f;
    public int coolDownTimer = 3 * 60;

    public float runMaxDistance;
    public float runMaxCalorie;
    public float programMaxTime;
    public float[] mSpeedItemValueArray = new float[30];
    public float[] mInclineItemValueArray = new float[30];

    public  float alreadyRunTime = 0;
    public  float alreadyRunDistance = 0.0f;
    public  float alreadyRunCalories = 0.0f;
    public  float alreadyRunTargetDistance = 0.0f;
    public  float alreadyRunIncline = 0;
    public  float alreadyRunMets = 0.0f;
    public  float alreadyRunElevationGain = 0;
    public  float mBeginRunSteps = 0;
    public  float alreadyRunSteps = 0;
    public  float alreadyRunStride = 0.0f;
    public  float mShowRunTime = 0;
    public  float mShowRunDistance = 0.0f;
    public  float mShowRunCalories = 0.0f;

    public  float alreadyRunWatt = 0.0f;
    public  float alreadyRunRpm = 0;
    public  float mShowRunMets = 0.0f;
    public  float mShowRunElevationGain = 0.0f;
    public  float mShowRunSteps = 0; 

    public boolean isSetTime = false;
    public boolean isSetDistance = false;
    public boolean isSetCalories = false;
    public boolean isOpenProgramMaxTime = false;

    public  int oldRunStageNum = -1;
    public  int runStageNum = -1;
    public  float runMaxTime = -1;
    public boolean handBuzzer = true;
    public boolean disableBuzzer = true;
    public boolean isInOneSecondHint = false;
    public  int isChangeSpeed = -1;
    public  int isChangeIncline = -1;
    public  int isRunEnd = Run_Not_End;
    public boolean isRelease = false;
    // 0: normal, 10001: stopped because the rpm dropped to zero
    public  int HRC_RUN_STATUS = 0;
    public  int old_max_hr = 0;
    /**
     * Starting at 255 lets the first nonzero heart rate become the minimum.
     */
    public  int old_min_hr = 255;

    public boolean isEnterAutoCtrl = false;
    public int round = 1;

    public boolean curWorkStatus = true;
    public int secCount = 0;
    public float maxPreVo2 = 0;
    public float maxVo2 = 0;

    public boolean startInRpm = false;
    public boolean startInWarmupTip = false;

    public int constantPowerRunStatus = 0;
    public boolean isAutoEnd = false;
    public boolean isClickEnd = false;
    public boolean isEnterCooldowning = false;
    public boolean isSkipCooldown = false;

    /**
     * Only reads oneMinCount, and getIsAccOneMin resets it to 0 on the call that reaches 60.
     */
    public boolean isAccOneMin()
    {
        boolean isAcc = false;
        if(oneMinCount == 60)
        {
            isAcc = true;
        }
        return isAcc;
    }

    public boolean isAccHalfMin()
    {
        boolean isAcc = false;

        if(oneMinCount == 60 || oneMinCount == 30)
        {
            isAcc = true;
        }
        return isAcc;
    }

    /**
     * Advances oneMinCount once per call and returns true on every 60th call: 59 becomes 60, the
     * method returns true, and the counter restarts at 0.
     */
    public boolean getIsAccOneMin()
    {
        boolean isAcc = false;
        oneMinCount ++;
        if(oneMinCount == 60)
        {
            isAcc = true;
            oneMinCount = 0;
        }
        return isAcc;
    }

    @Override
    public float getShowRunTime() {
        return 0;
    }

    @Override
    public boolean isRunEndBeforeTwoSecond() {
        boolean isTwoS = false;
        if(isSetTime) {
            // The float comparison is exact, so this is true only on the tick where alreadyRunTime
            // equals runMaxTime minus 2000, and never when no target time is set.
            if(alreadyRunTime == runMaxTime -2000){
                isTwoS = true;
            }
        }
        return isTwoS;
    }

    @Override
    public boolean isWork(int i) {
        return false;
    }
    @Override
    public int countScore() {
        return 0;
    }

    public int isRunEnd() {
        return isRunEnd;
    }

    /**
     * Runs the same zero-rpm check as getRunStageNum, but it also applies in the idle fitness test
     * mode and does not wrap display totals.
     */
    public void checkRpmZero()
    {
        if (MachineManager.getInstance().curRpm == 0) {
            if (isAccNumSec()){
                SerialUtils.getInstance().setInclineStatus(1);
                HRC_RUN_STATUS = CTConstant.NO_RPM_STATUS;
                secCount = 0;
            }
        }else{
            secCount = 0;
        }
        if (HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS){
            return;
        }
    }

    public void  getRunStageNum()
    {
        // secCount starts at 0, so isAccNumSec returns true on the first zero-rpm call, and the
        // reset keeps it true on each later zero call; any nonzero rpm resets the count.
        if (MachineManager.getInstance().curRpm == 0 && RunningDataManager.getInstance().mRunMode != CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()) {
            if (isAccNumSec()){
                SerialUtils.getInstance().setInclineStatus(1);
                HRC_RUN_STATUS = CTConstant.NO_RPM_STATUS;
                secCount = 0;
            }
        }else{
            secCount = 0;
        }
        // Once the no-rpm status is set, every later call stops here, and nothing in this class
        // sets HRC_RUN_STATUS back.
        if (HRC_RUN_STATUS == CTConstant.NO_RPM_STATUS){
            return;
        }

        // Display totals wrap past their limits by modulo: 10000.5 calories becomes 1.5 before
        // UnitUtil rounding, and 1000.5 distance becomes about 0.51. Time restarts at zero
        // instead.
        if (mShowRunTime > 35999000f) {
            mShowRunTime = 0.0f;
        }
        if (mShowRunCalories > 9999.0f) {
            mShowRunCalories = UnitUtil.getFloatBy1f(mShowRunCalories % 9999.0f);
        }
        if (mShowRunDistance > 999.99f) {
            mShowRunDistance = UnitUtil.getFloatBy2f(mShowRunDistance % 999.99f);
        }
        if (mShowRunElevationGain > 9999.0f) {
            mShowRunElevationGain = UnitUtil.getFloatToIntUp(mShowRunElevationGain % 9999.0f);
        }
        if (mShowRunSteps > 99999.0f) {
            mShowRunSteps = UnitUtil.getFloatToIntUp(mShowRunSteps % 99999);
        }
    }

    @Override
    public boolean isShowInclineAndSpeedIcon() {
        boolean isShow = false;
        // Returns true once per stage change for stages 0 and above, so stages 2, 2, 3 give true,
        // false, true; stage 30 never returns true and leaves oldRunStageNum unchanged.
        if(runStageNum >= 0){
            if(runStageNum != this.oldRunStageNum && runStageNum != 30 ) {
                this.oldRunStageNum = runStageNum;
                isShow = true;
            }
        }
        return isShow;
    }


    /**
     * Returns true if either stored extreme changed; a reading of 0 never lowers the minimum, and
     * a first reading of 120 sets both to 120.
     */
    public boolean isMaxMinHr(int hr){
        boolean refresh = false;
        if (hr > old_max_hr){
            old_max_hr = hr;
            refresh = true;
        }
        if ((hr < old_min_hr) && (hr != 0)){
            old_min_hr = hr;
            refresh = true;
        }
        return refresh;
    }

    /**
     * Counts up toward 1 and reports reaching it; once secCount is 1, it stays 1 and every call
     * returns true until a caller resets it.
     */
    public boolean isAccNumSec(){
        if (secCount !=1){
            secCount++;
        }
        return (secCount == 1);
    }

    public int secComCount = 0;
    /**
     * Returns true on every time-th call and restarts the count, so time 3 gives false, false,
     * true; a time of 1 or less is true on every call.
     */
    public boolean isToSec(int time){
        boolean isTimer = false;
        secComCount++;
        if (secComCount>=time){
            isTimer = true;
            secComCount = 0;
        }
        return isTimer;
    }

    public void resetTime(){
        secComCount = 0;
    }
    public boolean isTenSec = false;
    public float tenStartTime = 0;
    public float TENSEC = 10;
    public float tenSecAvgRpm = 0;

    public float targetLevel = 0;
    public int avgIncLevel = 0;
    public boolean resetEcg = false;
    public Context mContext;
}
