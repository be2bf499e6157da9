/*
 * Tracks a HIIT run in 10-second slots on top of the counters it inherits from RunningParam. Each
 * getRunStageNum call adds one second to both run clocks and moves runStageNum on by one slot
 * whenever the clock reaches a multiple of ten seconds, wrapping after 30 slots. isWork places a
 * slot, offset by the round, within the work+rest cycle from the RunningDataManager singleton.
 * isRunEnd fixes an end code once a time limit passes, and getDistance picks one of 20 lap frames.
 */
package com.galronor.treadmill.runningActivity.intervals;

import android.content.Context;

import com.galronor.treadmill.R;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.runningActivity.RunningParam;
import com.galronor.treadmill.util.UnitUtil;

public class HiitRunningParam extends RunningParam {

    public int[] distanceImgs = new int[]{
            R.drawable.img_animation_lap_01,
            R.drawable.img_animation_lap_02,
            R.drawable.img_animation_lap_03,
            R.drawable.img_animation_lap_04,
            R.drawable.img_animation_lap_05,
            R.drawable.img_animation_lap_06,
            R.drawable.img_animation_lap_07,
            R.drawable.img_animation_lap_08,
            R.drawable.img_animation_lap_09,
            R.drawable.img_animation_lap_10,
            R.drawable.img_animation_lap_11,
            R.drawable.img_animation_lap_12,
            R.drawable.img_animation_lap_13,
            R.drawable.img_animation_lap_14,
            R.drawable.img_animation_lap_15,
            R.drawable.img_animation_lap_16,
            R.drawable.img_animation_lap_17,
            R.drawable.img_animation_lap_18,
            R.drawable.img_animation_lap_19,
            R.drawable.img_animation_lap_20,
    };
    public Context mContext;

    public HiitRunningParam(Context mContext){
        this.mContext = mContext;
    }



    @Override
    public int isRunEnd() {
        if(isRunEnd != -1)
            return isRunEnd;
        if(isSetTime) {
            // Once isRunEnd is no longer -1 the code stays fixed. The set time (0) is checked
            // before the program limit (1).
            isRunEnd = alreadyRunTime >= runMaxTime ? 0 : -1;
        }
        if(isRunEnd != -1)
            return isRunEnd;
        if(isOpenProgramMaxTime) {
            isRunEnd = alreadyRunTime >= programMaxTime ? 1 : -1;
        }
        return isRunEnd;
    }

    @Override
    public void getRunStageNum() {
        if(isCoolDownPage || isWarmUpPage)
            return;
        alreadyRunTime += 1000;
        mShowRunTime += 1000;
        // The clock is advanced before this test, so the slot steps on the call that brings
        // alreadyRunTime onto a multiple of 10000 ms. That is every tenth call while the clock
        // moves in whole seconds.
        if(getIsTenSec(alreadyRunTime)){
            runStageNum ++;
            if(runStageNum >= 30){
                runStageNum = 0;
                isFirst = false;
            }

        }

        super.getRunStageNum();
    }

    @Override
    public boolean isWork(int tageNum) {
        if(isWarmUpPage)
            return false;
        // Numbers the 10-second slots continuously across rounds, 30 slots per round.
        int curNum = (round - 1) * 30 + tageNum;
        // Slots per work+rest cycle. A result of 0 is raised to 1 so that the modulo below never
        // divides by zero.
        int totalTimeScale = UnitUtil.getFloatToInt((RunningDataManager.getInstance().workTime + RunningDataManager.getInstance().restTime) / 10);
        if(totalTimeScale == 0)
            totalTimeScale = 1;
        // Within each cycle the first restTime/10 slots are rest and the others are work. With
        // work 40 s and rest 20 s the cycle is 6 slots, and slot 8 gives 8 % 6 = 2, which reaches
        // 2, so it is work.
        if(curNum % totalTimeScale >= RunningDataManager.getInstance().restTime / 10 && curNum % totalTimeScale < totalTimeScale)
            return true;
        return false;
    }

    private boolean getIsTenSec(float alreadyRunTime) {
        // The int cast drops any fraction before the test for a whole multiple of 10 seconds.
        if((int)alreadyRunTime % 10000 == 0)
            return true;
        return false;
    }

    public int getDistance(boolean isMetric){
        float loopDistance;
        if(isMetric) {
            loopDistance = UnitUtil.getFloatBy1f(0.4f);
        }else {
            loopDistance = UnitUtil.getKmToMile(0.4f);
        }
        float mAlreadyRunDistance = alreadyRunDistance;
        if(!isMetric) {
            mAlreadyRunDistance = UnitUtil.getKmToMile(alreadyRunDistance);
        }
        float alreadyRunLoopDistance =(mAlreadyRunDistance % loopDistance)  ;
        int stage = Math.min((int) (alreadyRunLoopDistance * distanceImgs.length / loopDistance ), distanceImgs.length - 1);
        return distanceImgs[stage];
    }
}
