/*
 * Stores the route map and progress rules for a 10K race screen, built on the run state inherited
 * from RunningParam. Construction resolves 50 pixel points from dimension resources, and
 * getDistancePosition picks one of them from a run distance divided by avgDis. getRunStageNum is
 * the timing step: it adds 1000 to the elapsed and shown time, may advance a stage counter that
 * cycles every 30 steps, and then runs the parent update. isRunEnd checks the counters against the
 * distance target first and the time limit second. getLightUpNum converts distance into 0 to 4 lit
 * markers using a 2-unit step.
 */
package com.galronor.treadmill.runningActivity.races;

import android.content.Context;

import com.galronor.treadmill.R;
import com.galronor.treadmill.runningActivity.RunningParam;

/**
 * Fills in 10K-specific map points and replaces the end, timing and marker rules, working on
 * fields inherited from RunningParam.
 */
public class Trace10KRunningParam extends RunningParam {

    /**
     * Pixel {x, y} pairs in the order the runner passes them. Any change to the row count shifts
     * where distances land and where the fallback to row 0 begins.
     */
    public int xyPosition[][];
    /**
     * Divisor for getDistancePosition. At its starting value of 0, a positive distance gives
     * Infinity, which casts to Integer.MAX_VALUE and falls back to row 0, and distance 0 gives
     * NaN, which casts to 0.
     */
    public float avgDis = 0f;
    /**
     * Distance per lit marker in getLightUpNum. With a step of 2, the cap of 4 markers is reached
     * at distance 8.
     */
    public float avgLightDis = 2f;

    public Trace10KRunningParam(Context mContext) {
        // The context has to be in place before initData, which resolves every dimension through
        // it.
        this.mContext = mContext;
        initData();
    }

    /**
     * Runs once from the constructor. The points are density-scaled pixel sizes, so they match the
     * current screen without further conversion.
     */
    private void initData() {
        // Rows run from index 0 to 49; each //5 to //45 marker names the index of the row it
        // closes.
        xyPosition = new int[][]{
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_952_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_474_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_884_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_500_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_812_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_528_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_736_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_557_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_654_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_579_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_615_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_533_y)},//5
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_539_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_562_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_463_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_595_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_383_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_615_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_302_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_630_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_223_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_652_y)},//10
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_227_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_710_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_305_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_741_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_386_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_749_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_469_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_729_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_552_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_706_y)},//15
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_635_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_695_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_712_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_689_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_782_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_674_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_825_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_622_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_911_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_620_y)},//20
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_969_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_657_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_941_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_723_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1024_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_737_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1104_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_705_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1179_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_663_y)},//25
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1267_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_650_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1283_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_594_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1207_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_563_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1138_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_529_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1182_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_494_y)},//30
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1267_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_494_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1363_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_495_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1466_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_499_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1564_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_501_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1647_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_486_y)},//35
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1633_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_430_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1547_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_405_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1461_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_397_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1430_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_441_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1344_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_456_y)},//40
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1257_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_443_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1228_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_400_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1304_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_384_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1381_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_375_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_1302_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_353_y)},//45
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1211_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_348_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1160_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_390_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1094_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_421_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1027_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_446_y)},
        };


    }

    /**
     * Returns -1 while the run continues, 0 once the distance target is met, and 1 once the time
     * limit is met.
     */
    @Override
    public int isRunEnd() {
        // The first non-negative result sticks, and later calls return it without checking the
        // counters again.
        if (isRunEnd != -1) {
            return isRunEnd;
        }
        // Only active when a distance target is set. For example, a target of 10 with 10.0 already
        // run stores 0.
        if (isSetDistance) {
            if (alreadyRunDistance >= runMaxDistance) {
                isRunEnd = 0;
            }
        }
        // Returning here gives the distance result priority over the time result when both limits
        // are reached at once.
        if (isRunEnd != -1) {
            return isRunEnd;
        }
        // The limit check needs alreadyRunTime and programMaxTime in the same unit; getRunStageNum
        // adds 1000 per call.
        if (isOpenProgramMaxTime) {
            if (alreadyRunTime >= programMaxTime) {
                isRunEnd = 1;
            }
        }
        // Still -1 here means neither limit applied, and nothing is cached, so the next call
        // checks both limits again.
        return isRunEnd;
    }

    /**
     * Each call off the cool-down page counts as one step of 1000 time units, then runs the stage
     * logic and the parent update in that order.
     */
    @Override
    public void getRunStageNum() {
        // Returning early skips both the time increments and super.getRunStageNum, so nothing
        // advances while cooling down.
        if (isCoolDownPage) {
            return;
        }
        // The two counters grow together, but isRunEnd reads only alreadyRunTime, and
        // getShowRunTime returns only mShowRunTime.
        alreadyRunTime += 1000f;
        mShowRunTime += 1000f;
        // The stage advances only when getIsAccOneMin returns true, so several calls may pass
        // between stage steps.
        if (getIsAccOneMin()) {
            runStageNum++;
            // Keeps runStageNum in 0 to 29; reaching 30 resets it to 0 and marks that a full cycle
            // is complete by clearing isFirst, which this class never sets back.
            if (runStageNum >= 30) {
                runStageNum = 0;
                isFirst = false;
            }
        }
        // Called last so the parent update sees the updated time and stage counters.
        super.getRunStageNum();
    }

    @Override
    public float getShowRunTime() {
        // Reports only the shown-time counter, which getRunStageNum advances while not on the
        // cool-down page.
        return mShowRunTime;
    }

    public int[] getDistancePosition(float distance) {
        // The cast truncates toward zero. With avgDis 0.25 and distance 1.3, 1.3 / 0.25 = 5.2, so
        // row 5 is chosen.
        int mod = (int) (distance / avgDis);
        // Any index at or beyond 50 resets to row 0 rather than wrapping by modulo. For example,
        // avgDis 0.25 and distance 12.5 give exactly 50, which returns the first point.
        if (mod >= xyPosition.length) {
            mod = 0;
            return xyPosition[mod];
        }
        return xyPosition[mod];
    }

    /*
        点灯
         */
    public int getLightUpNum() {
        // Whole markers earned so far, truncated. For example, 7.9 / 2 = 3.95 gives 3, and 5.0 / 2
        // = 2.5 gives 2.
        int lightNum = (int) (alreadyRunDistance / avgLightDis);
        // Caps the count at 4, so 9.0 / 2 = 4.5 and 20.0 / 2 = 10 both return 4.
        if (lightNum >= 4) {
            return 4;
        }
        return lightNum;
    }
}
