/*
 * Times a run split into 30 stages: each getRunStageNum call adds one second to the run clocks,
 * sets the current stage and then runs the superclass step. isRunEnd ends the run on the set time
 * or the program maximum time, and getDistance maps the distance run to a lap-animation frame. All
 * of these share state held in RunningParam.
 */
package com.galronor.treadmill.runningActivity.classics;

import android.content.Context;

import com.galronor.treadmill.R;
import com.galronor.treadmill.runningActivity.RunningParam;
import com.galronor.treadmill.util.UnitUtil;

public class PlateauRunningParam extends RunningParam {
    /**
     * Twenty lap frames, indexed by getDistance.
     */
    public int[] distanceImgs = {R.drawable.img_animation_lap_01,
            R.drawable.img_animation_lap_02, R.drawable.img_animation_lap_03,
            R.drawable.img_animation_lap_04, R.drawable.img_animation_lap_05,
            R.drawable.img_animation_lap_06, R.drawable.img_animation_lap_07,
            R.drawable.img_animation_lap_08, R.drawable.img_animation_lap_09,
            R.drawable.img_animation_lap_10, R.drawable.img_animation_lap_11,
            R.drawable.img_animation_lap_12, R.drawable.img_animation_lap_13,
            R.drawable.img_animation_lap_14, R.drawable.img_animation_lap_15,
            R.drawable.img_animation_lap_16, R.drawable.img_animation_lap_17,
            R.drawable.img_animation_lap_18, R.drawable.img_animation_lap_19,
            R.drawable.img_animation_lap_20,};


    public PlateauRunningParam(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public int isRunEnd() {
        if (isRunEnd != -1) {
            return isRunEnd;
        }
        if (isSetTime) {
            if (alreadyRunTime >= runMaxTime) {
                isRunEnd = 0;
            } else {
                isRunEnd = -1;
            }
        }
        if (isRunEnd != -1) {
            return isRunEnd;
        } else {
            if (isOpenProgramMaxTime) {
                if (alreadyRunTime >= programMaxTime) {
                    isRunEnd = 1;
                } else {
                    isRunEnd = -1;
                }
            }
        }
        return isRunEnd;
    }

    @Override
    public float getShowRunTime() {
        return mShowRunTime;
    }

    @Override
    public void getRunStageNum() {
        if (isCoolDownPage) {
            return;
        }
        alreadyRunTime += 1000f;
        mShowRunTime += 1000f;
        if (alreadyRunTime < runMaxTime) {
            runStageNum = (int) (mShowRunTime / (runMaxTime / 30.f));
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

    public int getDistance(boolean isMetric) {
        float loopDistance;
        if (isMetric) {
            loopDistance = UnitUtil.getFloatBy1f(0.4f);
        } else {
            loopDistance = UnitUtil.getKmToMile(0.4f);
        }

        // In imperial mode the distance is converted to miles to match the converted lap length
        // before the remainder is taken.
        float mAlreadyRunDistance = alreadyRunDistance;
        if (!isMetric) {
            mAlreadyRunDistance = UnitUtil.getKmToMile(mAlreadyRunDistance);
        }
        float choseImgDis = mAlreadyRunDistance % loopDistance;
        // Position within a 0.4 km lap (converted for imperial) picks one of 20 frames. Example:
        // 0.1 of 0.4 gives index (int)(0.25*20) = 5.
        int inx = Math.min((int) ((choseImgDis) * distanceImgs.length / loopDistance),
                distanceImgs.length - 1);
        return distanceImgs[inx];
    }

}
