/*
 * Holds the state for a 5K trace race on a treadmill screen: the route is a fixed path of 50
 * screen points, and the runner's marker is placed by turning the distance run into an index into
 * that path. The constructor loads the points from dimension resources. Each call to
 * getRunStageNum adds 1000 to the run and display time counters and, when getIsAccOneMin() is
 * true, moves a 30-step stage counter on. isRunEnd returns a cached end code that it sets once a
 * distance target or the program time limit is met. avgDis and avgLightDis are public and must be
 * set to match the route before the position and light-up counts mean anything.
 */
package com.galronor.treadmill.runningActivity.races;

import android.content.Context;

import com.galronor.treadmill.R;
import com.galronor.treadmill.runningActivity.RunningParam;

public class Trace5KRunningParam extends RunningParam {
    /**
     * Route points in order as {x, y} pixel pairs. getDistancePosition picks one by index, so the
     * order of rows is the order the marker moves along the path.
     */
    public int[][] xyPosition;
    /**
     * Distance covered between two consecutive route points. getDistancePosition divides by this
     * value. While it is left at 0, a positive distance divides to Infinity, which casts to
     * Integer.MAX_VALUE and so gives the first point. A distance of 0 divides to NaN, which casts
     * to 0.
     */
    public float avgDis = 0f;
    /**
     * Distance that lights one more step in getLightUpNum. With the default 1.0, each whole unit
     * of distance run adds one light, up to 4.
     */
    public float avgLightDis = 1.0f;

    /**
     * mContext must be assigned before initData(), because initData reads every point through
     * mContext.getResources().
     */
    public Trace5KRunningParam(Context context) {
        mContext = context;
        initData();
    }

    /**
     * Builds xyPosition from paired x and y dimension resources. getDimensionPixelSize converts
     * each one to whole pixels for the current screen density, so the path scales with the
     * display.
     */
    private void initData() {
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
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1024_x), mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_737_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1104_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_705_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1179_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_663_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1267_x), mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_650_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1283_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_594_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1207_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_563_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1138_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_529_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1182_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_494_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1267_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_494_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1363_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_495_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1466_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_499_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1564_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_501_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1647_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_486_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1633_x), mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_430_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1547_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_405_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1461_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_397_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1430_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_441_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1344_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_456_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1257_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_443_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1228_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_400_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1304_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_384_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1381_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_375_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.races_dp_px_1302_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_353_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1211_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_348_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1160_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_390_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1094_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_421_y)},
                {mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1027_x), mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_446_y)}
        };
    }

    /**
     * Returns -1 while the run goes on, 0 when the set distance is reached and 1 when the program
     * time limit is reached. Once it is not -1, the value is returned unchanged on every later
     * call.
     */
    @Override
    public int isRunEnd() {
        if (isRunEnd != -1) {
            return isRunEnd;
        }

        // The distance target is checked first. If both limits are met on the same call, the
        // result is 0, not 1.
        if (isSetDistance) {
            isRunEnd = alreadyRunDistance >= runMaxDistance ? 0 : -1;
        }

        // Stops here once the distance check has set an end code, so a finished distance run never
        // reports code 1.
        if (isRunEnd != -1) {
            return isRunEnd;
        }

        if (isOpenProgramMaxTime) {
            isRunEnd = alreadyRunTime >= programMaxTime ? 1 : -1;
        }

        return isRunEnd;
    }

    /**
     * Does nothing on the cool-down page, so neither time counter grows there.
     */
    @Override
    public void getRunStageNum() {
        if (isCoolDownPage) {
            return;
        }
        // Both counters grow by the same 1000 on each call. getShowRunTime returns the display
        // counter.
        alreadyRunTime += 1000f;
        mShowRunTime += 1000f;
        // The stage moves forward only on calls where getIsAccOneMin() is true. After 30 such
        // steps it wraps from 29 to 0 and clears isFirst.
        if (getIsAccOneMin()) {
            runStageNum++;
            if (runStageNum >= 30) {
                runStageNum = 0;
                isFirst = false;
            }
        }

        // Runs after this class has updated its own counters and stage, so the superclass sees the
        // new values.
        super.getRunStageNum();
    }

    @Override
    public float getShowRunTime() {
        return mShowRunTime;
    }

    /**
     * Truncates runDistance / avgDis to a route index. For example, with avgDis 0.1, a distance of
     * 0.35 gives 3, the fourth point. An index of 50 or more falls back to the first point instead
     * of going past the array.
     */
    public int[] getDistancePosition(float runDistance) {
        int inx = (int) (runDistance / avgDis);
        if (inx >= xyPosition.length) {
            return xyPosition[0];
        } else {
            return xyPosition[inx];
        }
    }

    /**
     * Returns how many of the 4 lights to turn on, based on truncating alreadyRunDistance /
     * avgLightDis. With avgLightDis 1.0, a distance of 2.7 gives 2 and 5.3 is capped to 4.
     */
    public int getLightUpNum(){
        int inx = (int) (alreadyRunDistance / avgLightDis);
        if (inx>=4){
            return 4;
        }else {
            return inx;
        }
    }
}
