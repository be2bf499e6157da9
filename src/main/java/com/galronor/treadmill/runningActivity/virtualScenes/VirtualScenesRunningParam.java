/*
 * Tracks elapsed run time for a virtual-scene run and decides when it ends. Each call to
 * getRunStageNum adds 1000 to both timers and moves a stage index through 30 slices. It then hands
 * off to the parent class. isRunEnd reads the same timers and caches its end code until the cache
 * is reset elsewhere.
 */
package com.galronor.treadmill.runningActivity.virtualScenes;

import android.content.Context;

import com.galronor.treadmill.runningActivity.RunningParam;

public class VirtualScenesRunningParam extends RunningParam {
    public VirtualScenesRunningParam(Context context) {
        mContext = context;
    }

    @Override
    public int isRunEnd() {
        // A cached result other than -1 is returned at once, so the time checks only run while the
        // run has not ended.
        if (isRunEnd != -1) {
            return isRunEnd;
        }

        if (isSetTime) {
            // With a set time, reaching runMaxTime yields 0. The program limit below is then
            // skipped.
            isRunEnd = alreadyRunTime >= runMaxTime ? 0 : -1;
        }

        if (isRunEnd != -1) {
            return isRunEnd;
        }

        if (isOpenProgramMaxTime) {
            // This is only reached when the set-time check did not end the run. Reaching
            // programMaxTime yields 1, otherwise -1 stays.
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
        // While the cool-down page is shown, neither timer advances and the parent step is
        // skipped.
        if (isCoolDownPage) {
            return;
        }

        alreadyRunTime += 1000.0F;
        mShowRunTime += 1000.0F;

        if (alreadyRunTime < runMaxTime) {
            // Stage is the time shown divided by one thirtieth of runMaxTime. For example,
            // runMaxTime 600000 gives 20000 per slice, so a time of 45000 gives stage 2.
            runStageNum = (int) (mShowRunTime / (runMaxTime / 30.0F));

            if (runStageNum >= 30) {
                runStageNum = 0;
                isFirst = false;
            }

            getIsAccOneMin();

        } else {
            // After runMaxTime, the stage moves by one only when getIsAccOneMin reports true. It
            // wraps from 30 back to 0.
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
}
