/*
 * Places the distance covered on a 50-point screen path that wraps around into laps, counts up to
 * four lit markers, advances the run clock and stage once per call, and decides when the run has
 * ended. The constructor needs a usable Context, because it reads the points from resources.
 * getDistancePosition records the lap count that getLapNum later reports, so getLapNum is current
 * only after a position lookup. Stages are derived from the target time while the run is before
 * runMaxTime, and stepped one at a time after that.
 */
package com.galronor.treadmill.runningActivity.classics;

import android.content.Context;

import com.galronor.treadmill.R;
import com.galronor.treadmill.runningActivity.RunningParam;

public class RaceRunningParam1 extends RunningParam {
    /**
     * Each row is an {x, y} pixel pair in path order. One full pass over all rows counts as one
     * lap.
     */
    public int[][] xyPosition;
    /**
     * lap is written only by getDistancePosition, and only when the index passes the last row.
     * Below that it keeps its previous value.
     */
    public int lap = 0;
    /**
     * With the default 0, a positive distance divides to infinity and casts to Integer.MAX_VALUE,
     * and the modulo below then picks some row. A distance of 0 gives NaN, which casts to index 0.
     */
    public float avgDis = 0;
    /**
     * The default of 1 lights one marker per whole unit of alreadyRunDistance.
     */
    public float avgLightDis = 1;

    public RaceRunningParam1(Context context) {
        // This is assigned before initData, which reads every coordinate through mContext.
        this.mContext = context;
        initData();
    }

    private void initData() {
        // getDimensionPixelSize rounds each dimension to whole pixels for the active display
        // resources. The row order sets the route the marker follows.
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
        // Once an end code is stored it is cached, so later calls return it without checking
        // again.
        if (isRunEnd != -1){
            return isRunEnd;
        }
        //1.是否有设置总时间
        if (isSetTime){
            // Code 0 means the time target was reached. Otherwise -1 is written, so a result from
            // an earlier call cannot linger here.
            isRunEnd = alreadyRunTime >= runMaxTime ? 0 : -1;
        }
        //2.是否有设置距离
        if (isSetDistance){
            // When both targets are set, this result keeps the one from the time check just
            // above if the distance target is not yet reached.
            isRunEnd = alreadyRunDistance >= runMaxDistance ? 0 : isRunEnd;
        }
        //已申请运行结束
        if (isRunEnd != -1){
            return isRunEnd;
        }
        //看是否打开了最大时间选项
        if (isOpenProgramMaxTime){
            // Code 1 comes only from the program max-time limit, and only when neither target has
            // ended the run.
            isRunEnd = alreadyRunTime >= programMaxTime ? 1 : -1;
        }
        // -1 means the run continues.
        return isRunEnd;
    }

    @Override
    public void getRunStageNum() {
        // On the cool-down page nothing advances, and the base class update is skipped as well.
        if (isCoolDownPage)
            return;

        // Each call adds 1000 to both counters, so each call must stand for exactly one tick.
        alreadyRunTime += 1000;
        mShowRunTime += 1000;

        if (alreadyRunTime < runMaxTime){
            // Before the target time, the stage is the share of runMaxTime elapsed, split into 30
            // slices. For example, with runMaxTime 600000 each slice is 20000, so mShowRunTime
            // 45000 gives 2.25, which truncates to stage 2. The 30.0F makes this float division.
            runStageNum = (int)(mShowRunTime /(runMaxTime / 30.0F));
            // An elapsed time at or past 30 slices wraps the stage to 0 and clears isFirst.
            if (runStageNum >= 30){
                runStageNum = 0;
                isFirst = false;
            }
            // The return value is ignored in this branch, but the call is still made on every tick
            // before the target time.
            getIsAccOneMin();
        }else{
            // From runMaxTime onward, the stage steps by one only on calls where getIsAccOneMin()
            // returns true. It wraps from 30 back to 0, just as in the branch above.
            if (getIsAccOneMin()){
                runStageNum += 1;
                if (runStageNum >= 30){
                    runStageNum = 0;
                    isFirst = false;
                }
            }
        }


        // This runs last, so the base class sees the updated time and stage.
        super.getRunStageNum();
    }

    @Override
    public float getShowRunTime() {
        // This returns the time counted by this class's own 1000-per-call increments.
        return mShowRunTime;
    }

    public int[] getDistancePosition(float runDistance){
        // The cast truncates toward zero. For example, with avgDis 2 and runDistance 105, 52.5
        // becomes 52. A negative index throws ArrayIndexOutOfBoundsException.
        int index = (int)((runDistance)/avgDis);
        // Passing the last row splits the index into whole laps and a position within the lap. For
        // 52 over 50 rows, lap is 1 and the index is 2, the third point.
        if(index >= xyPosition.length){
            lap = index /xyPosition.length;
            index = index %xyPosition.length;
        }
        return xyPosition[index];
    }

    public int getLapNum(){
        // This returns the lap stored by the last getDistancePosition call that passed the end of
        // the path, or 0 if no call has.
        return lap;
    }

    public int getLightUpNum(){
        // This truncates to whole steps of avgLightDis. For example, 3.9 run with the default 1
        // gives 3.
        int num = (int)(alreadyRunDistance / avgLightDis);
        // The result is capped at 4 lit markers.
        if(num >= 4){
            return 4;
        }else{
            return num;
        }
    }
}
