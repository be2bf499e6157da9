/*
 * Tracks an open-ended quick-start run on top of the counters it inherits from RunningParam. Each
 * getRunStageNum call adds one second to both run clocks, warm-up included. It also steps
 * runStageNum by one slot whenever getIsAccOneMin returns true, wrapping after 30. Only the
 * program limit can end the run, and getDistance picks one of 20 lap frames from the distance
 * within the current lap.
 */
package com.galronor.treadmill.runningActivity.quickStart;

import android.content.Context;

import com.galronor.treadmill.R;
import com.galronor.treadmill.runningActivity.RunningParam;
import com.galronor.treadmill.util.UnitUtil;

public class QuickStartRunningParam extends RunningParam {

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

    public QuickStartRunningParam(Context mContext){
        // mContext is not declared in this class, so this sets the field inherited from
        // RunningParam.
        this.mContext = mContext;
    }

    @Override
    public int isRunEnd() {
        // Only the program time limit applies here. Once the code is set to 1 it stays fixed.
        if(isRunEnd != -1)
            return isRunEnd;
        if(isOpenProgramMaxTime) {
            isRunEnd = alreadyRunTime >= programMaxTime ? 1 : -1;
        }
        return isRunEnd;
    }

    @Override
    public float getShowRunTime() {
        return mShowRunTime;
    }

    @Override
    public void getRunStageNum() {
        // Only cool-down pauses the clocks; unlike the interval modes, warm-up time is counted.
        if(isCoolDownPage)
            return;
        alreadyRunTime += 1000;
        mShowRunTime += 1000;
        if(getIsAccOneMin()) {
            runStageNum ++;
            if(runStageNum >= 30){
                runStageNum = 0;
                isFirst = false;
            }
        }

        super.getRunStageNum();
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
        // The lap is 0.4 km, converted to miles when not metric. 0.3 of 0.4 gives 0.75*20, so
        // frame 15.
        int stage = Math.min((int) (alreadyRunLoopDistance * distanceImgs.length / loopDistance ), distanceImgs.length - 1);
        // Java's % keeps the sign of the dividend, so a negative distance would give a negative
        // index. This check clamps it to the first frame.
        if(stage < 0)
            stage = 0;
        return distanceImgs[stage];
    }
}
