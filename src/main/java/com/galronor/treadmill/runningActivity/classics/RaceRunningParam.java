/*
 * Turns the distance covered into one of 50 screen points along a drawn path, counts up to four
 * lit markers, advances the run clock and stage counter once per call, and decides whether the run
 * has ended. The constructor loads the points from dimension resources through mContext, so a
 * usable Context must be passed in. The callers must set the public avgDis and avgLightDis before
 * the lookups return sensible values. Time, distance and end-state fields are shared with
 * RunningParam and updated here.
 */
package com.galronor.treadmill.runningActivity.classics;

import android.content.Context;

import com.galronor.treadmill.R;
import com.galronor.treadmill.runningActivity.RunningParam;

public class RaceRunningParam extends RunningParam {
    /**
     * Each row is an {x, y} pixel pair, and the row order is the path order. Row i stands for
     * distances from i*avgDis up to (i+1)*avgDis.
     */
    public int[][] xyPosition;
    /**
     * With the default 0, getDistancePosition divides by zero. A positive distance gives float
     * infinity, which casts to Integer.MAX_VALUE and so maps to the first point. A distance of 0
     * gives NaN, which casts to index 0.
     */
    public float avgDis = 0;
    /**
     * The default of 1 lights one marker per whole unit of alreadyRunDistance.
     */
    public float avgLightDis = 1;

    public RaceRunningParam(Context context) {
        // This must be set before initData, because initData reads every coordinate through
        // mContext.
        this.mContext = context;
        initData();
    }

    private void initData() {
        // getDimensionPixelSize rounds each dimension to whole pixels for the current display, so
        // the points follow whichever resource set is active. Reordering rows changes the route
        // that the marker walks.
        xyPosition = new int[][]{
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_952_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_474_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_884_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_500_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_812_x), mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_528_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_736_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_557_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_654_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_579_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_615_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_533_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_539_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_562_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_463_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_595_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_383_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_615_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_302_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_630_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_223_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_652_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_227_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_710_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_305_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_741_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_386_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_749_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_469_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_729_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_552_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_706_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_635_x), mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_695_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_712_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_689_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_782_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_674_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_825_x), mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_622_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_911_x), mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_620_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_969_x), mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_657_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_941_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_723_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1024_x),mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_737_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1104_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_705_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1179_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_663_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1267_x),mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_650_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1283_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_594_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1207_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_563_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1138_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_529_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1182_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_494_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1267_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_494_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1363_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_495_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1466_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_499_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1564_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_501_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1647_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_486_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1633_x),mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_430_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1547_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_405_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1461_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_397_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1430_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_441_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1344_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_456_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1257_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_443_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1228_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_400_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1304_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_384_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1381_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_375_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_1302_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_353_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1211_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_348_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1160_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_390_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1094_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_421_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1027_x),mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_446_y)},
        };
    }

    @Override
    public int isRunEnd() {
        // Once an end code is stored it is returned unchanged, so later calls skip all checks.
        if (isRunEnd != -1){
            return isRunEnd;
        }
        //1.是否有设置
        if (isSetDistance){
            // A reached distance target gives code 0. Otherwise the field is written back to -1,
            // which lets the max-time check below run.
            isRunEnd = alreadyRunDistance >= runMaxDistance ? 0 : -1;
        }
        //已申请运行结束
        if (isRunEnd != -1){
            return isRunEnd;
        }
        //看是否打开了最大时间选项
        if (isOpenProgramMaxTime) {
            // Code 1 comes only from the program max-time limit. It is checked only when the
            // distance check did not already end the run, so a reached distance wins over the
            // max-time limit.
            isRunEnd = alreadyRunTime >= programMaxTime ? 1 : -1;
        }
        // -1 means the run continues.
        return isRunEnd;
    }

    @Override
    public void getRunStageNum() {
        // On the cool-down page the method returns before any counter moves, and the base class
        // update is skipped too.
        if (isCoolDownPage)
            return;

        // Each call adds 1000 to both counters, so each call must stand for exactly one tick. An
        // extra call would count that time twice.
        alreadyRunTime += 1000;
        mShowRunTime += 1000;

        // The stage moves only on calls where getIsAccOneMin() returns true. Stages run from 0 to
        // 29: at stage 29 the next step gives 30, which wraps to 0 and sets isFirst to false.
        if (getIsAccOneMin()) {
            runStageNum += 1;
            if (runStageNum >= 30) {
                runStageNum = 0;
                isFirst = false;
            }
        }
        // This runs last, so the base class sees the new time and stage values.
        super.getRunStageNum();
    }

    @Override
    public float getShowRunTime() {
        // This returns the time counted by this class's own 1000-per-call increments.
        return mShowRunTime;
    }

    public int[] getDistancePosition(float runDistance) {
        // The cast truncates toward zero. For example, with avgDis 2 and runDistance 47.5, 23.75
        // becomes index 23, the 24th point. A negative result of -1 or below gives a negative
        // index, which throws ArrayIndexOutOfBoundsException.
        int index = (int) ((runDistance) / avgDis);
        // Distances past the last point map back to the first point instead of throwing. For
        // example, with avgDis 2 and runDistance 100, the index is 50, which is not below the
        // length of 50, so xyPosition[0] is returned.
        if (index >= xyPosition.length) {
            return xyPosition[0];
        }
        return xyPosition[index];
    }

    public int getLightUpNum() {
        // This truncates to whole steps. For example, with avgLightDis 1 and 2.7 run, two markers
        // are lit.
        int num = (int) (alreadyRunDistance / avgLightDis);
        // The result never exceeds 4, however far the run goes.
        if (num >= 4) {
            return 4;
        } else {
            return num;
        }
    }
}
