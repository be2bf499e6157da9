/*
 * Counts a timed run forward one second per getRunStageNum call and maps it onto 30 stages.
 * isRunEnd reports whether the set time or the program limit has been reached. getDistance picks
 * one of 20 lap-animation frames from the distance run.
 */
package com.galronor.treadmill.runningActivity.classics;

import android.content.Context;

import com.galronor.treadmill.R;
import com.galronor.treadmill.runningActivity.RunningParam;
import com.galronor.treadmill.util.UnitUtil;

public class RandomInclineRunningParam extends RunningParam {
    public RandomInclineRunningParam(Context context) {
        this.mContext = context;
    }

    @Override
    public int isRunEnd() {

        // Any value other than -1 is cached, so an end stays reported once seen; 0 means the set
        // time ran out, 1 the program maximum.
        if (isRunEnd != -1) return isRunEnd;

        if (isSetTime) {
            isRunEnd = alreadyRunTime >= runMaxTime ? 0 : -1;
        }
        if (isRunEnd != -1) return isRunEnd;

        if (isOpenProgramMaxTime) {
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
        // On the cool-down page neither time nor stage advances.
        if (isCoolDownPage) return;
        alreadyRunTime += 1000;
        mShowRunTime += 1000;
        // Under the set time, stage = elapsed / (runMaxTime / 30). For example, runMaxTime
        // 1,800,000 gives 60,000 per stage, so mShowRunTime 125,000 is stage 2. Reaching 30 wraps
        // to 0 and clears isFirst.
        if (alreadyRunTime < runMaxTime) {
            //按设定时间均分为30段
            runStageNum = (int) (mShowRunTime / (runMaxTime / 30f));
            if (runStageNum >= 30) {
                runStageNum = 0;
                isFirst = false;
            }
            // Called here only for its effects; the returned flag matters only once the set time
            // has passed.
            getIsAccOneMin();
        } else {
            //超过设定时间后每满一分钟推进一段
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

    public int[] distanceImgs = {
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
            R.drawable.img_animation_lap_20
    };

    public int getDistance(boolean isMeasurementMetric) {
        float distance = (isMeasurementMetric ? UnitUtil.getFloatBy1f(0.4f) : UnitUtil.getKmToMile(0.4f));//娃娃一圈的距离
        float alreadyDis = isMeasurementMetric ? alreadyRunDistance : UnitUtil.getKmToMile(alreadyRunDistance);//小人已跑的距离
        // The remainder within the current lap is scaled to 20 frames: with a lap length of 0.4
        // and 1.0 run, 0.2 * 20 / 0.4 = 10 picks lap_11. The min keeps float rounding at a lap's
        // end on the last frame.
        float stageDis = alreadyDis % distance;
        //当前位置
        int position = Math.min((int) (stageDis * distanceImgs.length / distance), distanceImgs.length - 1);


        return distanceImgs[position];
    }

}
