/*
 * Tracks a custom work/rest interval run on top of the counters it inherits from RunningParam.
 * Each getRunStageNum call adds one second to both run clocks. It then recomputes runStageNum from
 * the elapsed seconds and the workTime and restTime held by the RunningDataManager singleton,
 * giving two slots per cycle, rest then work, so isWork treats odd slots as work. isRunEnd fixes
 * an end code once a time limit is reached, and getDistance picks one of 20 lap frames from the
 * distance covered within the current lap.
 */
package com.galronor.treadmill.runningActivity.intervals;

import android.content.Context;
import android.util.Log;

import com.galronor.treadmill.R;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.runningActivity.RunningParam;
import com.galronor.treadmill.util.UnitUtil;

public class CustomRunningParam extends RunningParam {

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

    public CustomRunningParam(Context mContext){
        this.mContext = mContext;
    }

    @Override
    public int isRunEnd() {
        // A value of -1 means the run is still going. Any other code is kept and returned on every
        // later call without checking again. The set run time is checked first, so it wins over
        // the program limit with code 0.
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
        // Counts whole work+rest cycles and doubles them, two slots per cycle. With work 30 s and
        // rest 20 s at 70 s, 70/50 gives 1, so 2; the remainder of 20 reaches restTime, which
        // gives 3, an odd work slot.
        int alreadyTimes = (int) (alreadyRunTime / 1000 / (RunningDataManager.getInstance().workTime + RunningDataManager.getInstance().restTime)) * 2;
        float lastTime = alreadyRunTime / 1000 % (RunningDataManager.getInstance().workTime + RunningDataManager.getInstance().restTime);
        if(lastTime >= RunningDataManager.getInstance().restTime && lastTime < RunningDataManager.getInstance().workTime + RunningDataManager.getInstance().restTime)
            alreadyTimes = alreadyTimes + 1;
        Log.d("restTime ", "-lastTime- " + lastTime + " alreadyTimes " + alreadyTimes);
        // Past slot 30 the index wraps back every 30 slots and isFirst is cleared.
        if(alreadyTimes >= 30){
            runStageNum = alreadyTimes % 30;
            isFirst = false;
        }else{
            runStageNum = alreadyTimes;
        }
        super.getRunStageNum();
    }

    @Override
    public boolean isWork(int tageNum) {
        // Odd slot numbers are work, which matches the rest-then-work order built in
        // getRunStageNum.
        return tageNum % 2 == 0 ? false : true;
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
        // The remainder keeps only the part of the current lap. For example, 0.1 into a 0.4 lap
        // scales to 0.1*20/0.4 = 5, and the min keeps the index at 19 or below.
        float alreadyRunLoopDistance =(mAlreadyRunDistance % loopDistance)  ;
        int stage = Math.min((int) (alreadyRunLoopDistance * distanceImgs.length / loopDistance ), distanceImgs.length - 1);
        return distanceImgs[stage];
    }
}
