/*
 * Stores the route map and progress rules for a half-marathon race screen, on top of the run state
 * inherited from RunningParam. The constructor turns dimension resources into a fixed list of 40
 * pixel points, and getDistancePosition maps a run distance onto one of them. Each getRunStageNum
 * call adds 1000 to both time counters and may advance a 30-step stage counter before the parent
 * update runs. isRunEnd reads those counters to decide whether a distance target or a time limit
 * ended the run. getLightUpNum turns distance into a count of lit markers from 0 to 3.
 */
package com.galronor.treadmill.runningActivity.races;

import android.content.Context;

import com.galronor.treadmill.R;
import com.galronor.treadmill.runningActivity.RunningParam;

/**
 * Adds race-specific map points and replaces the end, timing and marker rules; the counters it
 * reads and writes, such as isRunEnd, alreadyRunDistance, alreadyRunTime and runStageNum, belong
 * to RunningParam.
 */
public class HalfMarathonRunningParam extends RunningParam {

    /**
     * Route points stored as {x, y} pixel pairs. Row order is the order in which
     * getDistancePosition steps through them, so adding or removing a row moves every later
     * distance onto a different point.
     */
    public int xyPosition[][];
    /**
     * Distance covered by each route point, used as the divisor in getDistancePosition. While it
     * stays 0, float division gives Infinity or NaN, and both cast to an index that resolves to
     * point 0.
     */
    public float avgDis = 0f;
    public float avgLightDis = 1f;

    public HalfMarathonRunningParam(Context mContext) {
        // mContext must be assigned before initData runs, because every point lookup goes through
        // mContext.getResources().
        this.mContext = mContext;
        initData();
    }

    /**
     * getDimensionPixelSize returns whole pixels already scaled for the screen density, so the
     * points need no further conversion when they are drawn.
     */
    private void initData() {
        // Rows are indexed 0 to 39, and each trailing //5, //10 marker labels the index of the row
        // it ends.
        xyPosition = new int[][]{
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_993_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_466_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_874_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_486_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_763_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_491_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_722_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_431_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_604_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_446_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_497_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_478_y)},//5
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_386_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_512_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_271_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_529_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_210_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_573_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_300_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_578_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_398_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_580_y)},//10
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_406_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_613_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_309_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_635_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_292_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_689_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_371_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_727_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_473_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_727_y)},//15
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_570_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_702_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_669_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_683_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_764_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_675_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_844_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_646_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_929_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_609_y)},//20
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_996_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_654_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_995_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_717_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1094_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_712_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1177_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_664_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1279_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_640_y)},//25
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1315_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_588_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1221_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_549_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1173_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_497_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1290_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_493_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1410_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_493_y)},//30
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1523_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_492_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1630_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_487_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1658_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_430_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_1560_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_401_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1451_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_376_y)},//35
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1343_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_357_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1235_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_348_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1184_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_396_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1094_x),
                        mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_433_y)},
        };


    }

    /**
     * Result codes: -1 means still running, 0 means the distance target was reached, and 1 means
     * the program time limit was reached.
     */
    @Override
    public int isRunEnd() {
        // A stored result is returned unchanged, so a finished run stays finished even if a later
        // value would no longer meet the limit.
        if (isRunEnd != -1) {
            return isRunEnd;
        }
        // Distance is checked only when a distance target is set. For example, runMaxDistance 21.1
        // with alreadyRunDistance 21.1 stores 0.
        if (isSetDistance) {
            if (alreadyRunDistance >= runMaxDistance) {
                isRunEnd = 0;
            }
        }
        // Distance is tested before time, so when both limits are met in the same call the result
        // is 0, not 1.
        if (isRunEnd != -1) {
            return isRunEnd;
        }
        // alreadyRunTime is compared directly with programMaxTime, so both must use the same unit
        // that getRunStageNum advances in steps of 1000.
        if (isOpenProgramMaxTime) {
            if (alreadyRunTime >= programMaxTime) {
                isRunEnd = 1;
            }
        }
        // The field stays -1 when neither check fires, so the next call evaluates both limits
        // again.
        return isRunEnd;
    }

    @Override
    public void getRunStageNum() {
        // On the cool-down page neither time counter moves and the parent update is also skipped,
        // so time and stage stay frozen.
        if (isCoolDownPage) {
            return;
        }
        // alreadyRunTime drives the limit in isRunEnd, while mShowRunTime is what getShowRunTime
        // reports. Both grow by the same 1000 on each call.
        alreadyRunTime += 1000f;
        mShowRunTime += 1000f;
        // runStageNum moves only when getIsAccOneMin returns true. It cycles through 0 to 29,
        // because the step from 29 reaches 30 and is reset to 0.
        if (getIsAccOneMin()) {
            runStageNum++;
            if (runStageNum >= 30) {
                runStageNum = 0;
                // isFirst is cleared on the first wrap and is not set again here, so once false it
                // shows that at least one full cycle of 30 stages has passed.
                isFirst = false;
            }
        }
        // The parent update runs after the local counters change, so it sees the new time and
        // stage values.
        super.getRunStageNum();
    }

    @Override
    public float getShowRunTime() {
        // Within this class, only getRunStageNum advances this value, and only when not on the
        // cool-down page.
        return mShowRunTime;
    }

    public int[] getDistancePosition(float distance) {
        // Truncating division picks the point. With avgDis 0.5 and distance 3.2, 3.2 / 0.5 = 6.4,
        // so row 6 is used.
        int mod = (int) (distance / avgDis);
        // An index past row 39 does not wrap by modulo; it falls back to row 0. For example,
        // avgDis 0.5 and distance 25 give 50, which returns the first point.
        if (mod >= xyPosition.length) {
            mod = 0;
            return xyPosition[mod];
        }
        return xyPosition[mod];
    }

    /*
        点灯：5.25一盏，10.25一盏，15.25一盏
         */
    public int getLightUpNum() {
        // Thresholds are tested from the highest down, so the first match wins. For example, 12.0
        // passes 10.25 but not 15.25 and returns 2, and anything below 5.25 returns 0.
        if (alreadyRunDistance >= 15.25f) {
            return 3;
        } else if (alreadyRunDistance >= 10.25f) {
            return 2;
        } else if (alreadyRunDistance >= 5.25f) {
            return 1;
        } else {
            return 0;
        }
    }
}
