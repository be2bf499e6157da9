/*
 * Contract for the per-tick status checks, counters and scoring hooks that a run's parameter
 * object supplies.
 */
package com.galronor.treadmill.runningActivity;

public interface ParamInterface {

    float getShowRunTime();
    boolean isRunEndBeforeTwoSecond();
    boolean isShowInclineAndSpeedIcon();
    boolean isAccOneMin();
    boolean isAccHalfMin();

    int isRunEnd();
    boolean isWork(int i);
    void getRunStageNum();
    int countScore ();
}
