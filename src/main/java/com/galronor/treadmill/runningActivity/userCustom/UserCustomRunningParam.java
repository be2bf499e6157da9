/*
 * Holds the state for a user-defined timed run. Each call to getRunStageNum adds 1000 to the time
 * counters and maps the time run onto 30 stages across the set time. After that time, the stage
 * moves on only when getIsAccOneMin() is true. isRunEnd reports 0 when the set time is reached and
 * 1 when the program time limit is reached. getDistance picks one of 20 lap frames from how far
 * the runner is into the current 0.4 lap.
 */
package com.galronor.treadmill.runningActivity.userCustom;

import android.content.Context;

import com.galronor.treadmill.R;
import com.galronor.treadmill.runningActivity.RunningParam;
import com.galronor.treadmill.util.UnitUtil;

public class UserCustomRunningParam extends RunningParam {
    /**
     * Twenty animation frames for a single lap. getDistance scales the position within the lap
     * across this array's length.
     */
    public int distanceImgs[] = new int[]{
            R.drawable.img_animation_lap_01
            , R.drawable.img_animation_lap_02
            , R.drawable.img_animation_lap_03
            , R.drawable.img_animation_lap_04
            , R.drawable.img_animation_lap_05
            , R.drawable.img_animation_lap_06
            , R.drawable.img_animation_lap_07
            , R.drawable.img_animation_lap_08
            , R.drawable.img_animation_lap_09
            , R.drawable.img_animation_lap_10
            , R.drawable.img_animation_lap_11
            , R.drawable.img_animation_lap_12
            , R.drawable.img_animation_lap_13
            , R.drawable.img_animation_lap_14
            , R.drawable.img_animation_lap_15
            , R.drawable.img_animation_lap_16
            , R.drawable.img_animation_lap_17
            , R.drawable.img_animation_lap_18
            , R.drawable.img_animation_lap_19
            , R.drawable.img_animation_lap_20
    };



    public UserCustomRunningParam(Context context) {
        mContext = context;
    }

    @Override
    public int isRunEnd() {
        if (isRunEnd != -1) {
            return isRunEnd;
        }

        // The time target is checked before the program limit, so reaching both on one call gives
        // 0.
        if (isSetTime) {
            isRunEnd = alreadyRunTime >= runMaxTime ? 0 : -1;
        }

        if (isRunEnd != -1) {
            return isRunEnd;
        }

        if (isOpenProgramMaxTime) {
            isRunEnd = alreadyRunTime >= programMaxTime ? 1 : -1;
        }

        return isRunEnd;
    }

    @Override
    public void getRunStageNum() {
        if (isCoolDownPage) {
            return;
        }
        alreadyRunTime += 1000f;
        mShowRunTime += 1000f;
        // While inside the set time, the stage is proportional. For example, with runMaxTime
        // 600000 and mShowRunTime 100000, the stage is 100000 / 20000 = 5.
        if (alreadyRunTime < runMaxTime) {
            runStageNum = (int) (mShowRunTime / (runMaxTime / 30f));
            if (runStageNum >= 30) {
                runStageNum = 0;
                isFirst = false;
            }
            getIsAccOneMin();
        } else {
            if (getIsAccOneMin()) {
                runStageNum++;
                if (runStageNum >= 30) {
                    runStageNum = 0;
                    isFirst = false;
                }
            }
        }

        super.getRunStageNum();
    }

    @Override
    public float getShowRunTime() {
        return mShowRunTime;
    }


    public int getDistance(boolean isMetric) {
        float loopDistance = isMetric ? UnitUtil.getFloatBy1f(0.4f) : UnitUtil.getKmToMile(0.4f);
        float mAlreadyRunDistance = alreadyRunDistance;
        // Converts the distance run to miles so that it is in the same unit as loopDistance before
        // taking the remainder.
        if (!isMetric) {
            mAlreadyRunDistance = UnitUtil.getKmToMile(mAlreadyRunDistance);
        }
        // The distance already run within the current lap. Each whole lap completed starts the
        // frames again from the first one.
        float loopRemainder = mAlreadyRunDistance % loopDistance;
        // Scales across the array length, capped at the last index. For example, 0.2 into a 0.4
        // lap gives (int)(0.2*20/0.4) = 10.
        int inx = Math.min((int) (loopRemainder * distanceImgs.length / loopDistance), distanceImgs.length - 1);
        return distanceImgs[inx];
    }
}
