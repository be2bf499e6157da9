/*
 * Follows a goal run whose time, distance and calorie targets come from RunningDataManager. Each
 * getRunStageNum call counts one second and places the run in one of 30 stages before the
 * superclass step, while isRunEnd ends the run only on the program maximum time. Callers test the
 * distance and calorie goals through the isReached methods and show progress with the frame
 * pickers, which map progress toward each goal onto animation frames.
 */
package com.galronor.treadmill.runningActivity.classics;

import android.content.Context;
import android.util.Log;

import com.galronor.treadmill.R;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.runningActivity.RunningParam;
import com.galronor.treadmill.util.UnitUtil;

public class GoalRunningParam extends RunningParam {

    public int goal_cal = 1;
    public int goal_dis = 1;
    public int goal_time = 1;

    public GoalRunningParam(Context context) {
        this.mContext = context;
    }

    @Override
    public int isRunEnd() {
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

    @Override
    public float getShowRunTime() {
        return mShowRunTime;
    }


    /**
     * Also true from the start when targetDistance is 0 or less.
     */
    public Boolean isReachedDistance() {
        if (alreadyRunDistance >= RunningDataManager.getInstance().targetDistance) {
            return true;
        }
        return false;
    }

    /**
     * Also true from the start when targetCalorie is 0 or less.
     */
    public Boolean isReachedCalories() {
        if (alreadyRunCalories >= RunningDataManager.getInstance().targetCalorie) {
            return true;
        }
        return false;
    }

    public int[] timeImgs = {R.drawable.img_animation_time_01,
            R.drawable.img_animation_time_02, R.drawable.img_animation_time_03,
            R.drawable.img_animation_time_04, R.drawable.img_animation_time_05,
            R.drawable.img_animation_time_06, R.drawable.img_animation_time_07,
            R.drawable.img_animation_time_08, R.drawable.img_animation_time_09,
            R.drawable.img_animation_time_10, R.drawable.img_animation_time_11,
            R.drawable.img_animation_time_12, R.drawable.img_animation_time_13};

    public int[] distanceImgs = {R.drawable.img_animation_distance_01,
            R.drawable.img_animation_distance_02, R.drawable.img_animation_distance_03,
            R.drawable.img_animation_distance_04, R.drawable.img_animation_distance_05,
            R.drawable.img_animation_distance_06, R.drawable.img_animation_distance_07,
            R.drawable.img_animation_distance_08, R.drawable.img_animation_distance_09,
            R.drawable.img_animation_distance_10, R.drawable.img_animation_distance_11,
            R.drawable.img_animation_distance_12, R.drawable.img_animation_distance_13,
            R.drawable.img_animation_distance_14, R.drawable.img_animation_distance_15,
            R.drawable.img_animation_distance_16, R.drawable.img_animation_distance_17,
            R.drawable.img_animation_distance_18, R.drawable.img_animation_distance_19};

    public int[] caloriesImgs = {R.drawable.img_animation_calories_01,
            R.drawable.img_animation_calories_02, R.drawable.img_animation_calories_03,
            R.drawable.img_animation_calories_04, R.drawable.img_animation_calories_05,
            R.drawable.img_animation_calories_06, R.drawable.img_animation_calories_07,
            R.drawable.img_animation_calories_08, R.drawable.img_animation_calories_09,
            R.drawable.img_animation_calories_10,};

    /**
     * targetTime is scaled by 1000 to match alreadyRunTime's milliseconds and spread over frames 0
     * to 12: with targetTime 600, 300,000 ms gives 300000*12/600000 = 6, and the target itself
     * gives 12. From 13/12 of the target the index is 13 and -1 is returned.
     */
    public int getTimeImg() {
        int inx = (int) ((alreadyRunTime) * (timeImgs.length - 1) / (RunningDataManager.getInstance().targetTime * 1000f));
        if (inx >= timeImgs.length) {
            return -1;
        }
        return timeImgs[inx];
    }

    /**
     * Calories times 9, passed through getFloatToIntClear, then divided by targetCalorie: 100 of
     * 200 gives about 900/200, frame 4. Past frame 9, -1 is returned.
     */
    public int getCaloriesImg() {
        int inx = (int) (UnitUtil.getFloatToIntClear(alreadyRunCalories * (caloriesImgs.length - 1)) / RunningDataManager.getInstance().targetCalorie);
        if (inx >= caloriesImgs.length) {
            return -1;
        }
        return caloriesImgs[inx];
    }

    /**
     * The final frame comes from outside distanceImgs and is shown once the target is reached.
     */
    public int getDistance(boolean isMetric) {
        if (alreadyRunDistance >= RunningDataManager.getInstance().targetDistance) {
            return R.drawable.img_animation_distance_20;
        }
        float mAlreadyRunDistance = UnitUtil.getFloatBy4f(alreadyRunDistance);
        float loopDistance = UnitUtil.getFloatBy1f(0.4f);
        float choseImgDis = loopDistance / distanceImgs.length;
        // Shifts the distance by what the target leaves of a 0.4 lap, so the target falls on a lap
        // boundary: target 1.0 leaves 0.2, so the animation starts 0.2 into a lap and a lap ends
        // exactly at 1.0.
        mAlreadyRunDistance += loopDistance - UnitUtil.getFloatBy4f(RunningDataManager.getInstance().targetDistance) % loopDistance;
        // The first 1/19 of each lap shows frame 0; otherwise the frame is the lap fraction times
        // 19, e.g. 0.2 into a 0.4 lap gives about 9.5 before getFloatToIntClear.
        if (mAlreadyRunDistance % loopDistance < choseImgDis) {
            Log.d("ssss", mAlreadyRunDistance + "已经跑了(后parem) >>> ");
            return distanceImgs[0];
        }
        int inx = UnitUtil.getFloatToIntClear(
                (mAlreadyRunDistance % loopDistance) * distanceImgs.length / loopDistance);
        return distanceImgs[inx];
    }

}
