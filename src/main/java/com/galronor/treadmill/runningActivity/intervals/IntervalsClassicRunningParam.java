/*
 * Tracks a classic interval run on top of the counters it inherits from RunningParam. Each
 * getRunStageNum call adds one second to both run clocks. While the run is inside the set run
 * time, runStageNum is scaled so that the 30 slots span runMaxTime; after that it steps one slot
 * whenever getIsAccOneMin returns true. isWork places slots within 10-second work+rest cycles from
 * the RunningDataManager singleton, isRunEnd fixes an end code, and getDistance picks one of 20
 * lap frames.
 */
package com.galronor.treadmill.runningActivity.intervals;

import android.content.Context;

import com.galronor.treadmill.R;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.runningActivity.RunningParam;
import com.galronor.treadmill.util.UnitUtil;

public class IntervalsClassicRunningParam extends RunningParam {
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

    public IntervalsClassicRunningParam(Context mContext){
        this.mContext = mContext;
    }

    @Override
    public int isRunEnd() {
        if(isRunEnd != -1)
            return isRunEnd;
        if(isSetTime) {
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
        if(alreadyRunTime < runMaxTime){
            // Each slot covers one thirtieth of runMaxTime. With 600000 ms a slot is 20000 ms, so
            // an mShowRunTime of 50000 gives slot 2.
            runStageNum = (int) (mShowRunTime / (runMaxTime  / 30.0f));
            if(runStageNum >= 30){
                runStageNum = 0;
                isFirst = false;
            }
            // getIsAccOneMin is still called every second on this branch, but its result is not
            // used here.
            getIsAccOneMin();
        }else{
            // Once alreadyRunTime reaches runMaxTime the index stops following time in proportion.
            // It then advances one slot for each true result, wrapping at 30.
            if(getIsAccOneMin()) {
                runStageNum ++;
                if(runStageNum >= 30){
                    runStageNum = 0;
                    isFirst = false;
                }
            }
        }

        super.getRunStageNum();
    }

    @Override
    public boolean isWork(int tageNum) {
        int curNum = (round - 1) * 30 + tageNum;
        // Slots per work+rest cycle, counting 30 slots per round in curNum. The scale is used as
        // the modulus below, so workTime + restTime must convert to at least 1.
        int totalTimeScale = UnitUtil.getFloatToInt((RunningDataManager.getInstance().workTime + RunningDataManager.getInstance().restTime) / 10);
        // The first restTime/10 slots of each cycle are rest and the others are work. With work 30
        // s and rest 30 s the cycle is 6 slots, and slot 14 gives 14 % 6 = 2, which is below 3, so
        // it is rest.
        if(curNum % totalTimeScale >= RunningDataManager.getInstance().restTime / 10 && curNum % totalTimeScale < totalTimeScale)
            return true;
        return false;
    }

    private boolean getIsTenSec(float alreadyRunTime) {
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
        // The fraction of the lap times 20 frames gives the frame. For example, 0.2 into a 0.4 lap
        // is index 10, and the min caps the index at 19.
        int stage = Math.min((int) (alreadyRunLoopDistance * distanceImgs.length / loopDistance ), distanceImgs.length - 1);
        return distanceImgs[stage];
    }
}
