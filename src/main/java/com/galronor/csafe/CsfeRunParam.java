/*
 * Holds the run figures (speed, pulse, distance, calories and a run status) that the app sets
 * through Builder and link code reads via CsafeHelper.getRunParam. Builder writes straight into
 * one wrapped instance, and build returns that same object, so setters called after build still
 * change what readers see.
 */
package com.galronor.csafe;

public class CsfeRunParam {
    public static final int RUN_FINISH_STATUS = 1;
    public static final int RUN_START_STATUS = 2;
    public static final int RUN_PAUSE_STATUS = 3;
    private float speed;
    private int pulse;
    private float distance;
    private int calories;
    private int runStatus;
    /**
     * While stat is not -1, the next getRunStatus returns RUN_START_STATUS once and sets stat back
     * to -1.
     */
    private int stat = -1;

    /**
     * 重置数据
     */
    public void reset() {
        // Zeroes the figures and sets status to RUN_START_STATUS; before reset or
        // Builder.runStatus, runStatus is 0, which is none of the three constants.
        speed = 0;
        pulse = 0;
        distance = 0;
        calories = 0;
        runStatus = RUN_START_STATUS;
    }

    public float getSpeed() {
        return speed;
    }

    public int getPulse() {
        return pulse;
    }

    public float getDistance() {
        return distance;
    }

    public int getCalories() {
        return calories;
    }

    /**
     * 获取运动状态
     */
    public int getRunStatus() {
        if (stat != -1) {
            stat = -1;
            return RUN_START_STATUS;
        }

        return runStatus;
    }


    public static class Builder {
        private CsfeRunParam mRunParam;

        public Builder() {
            mRunParam = new CsfeRunParam();
        }

        public Builder speed(float speed) {
            mRunParam.speed = speed;
            return this;
        }

        public Builder pulse(int pulse) {
            mRunParam.pulse = pulse;
            return this;
        }

        public Builder distance(float distance) {
            mRunParam.distance = distance;
            return this;
        }

        public Builder calories(int calories) {
            mRunParam.calories = calories;
            return this;
        }

        public Builder runStatus(int runStatus) {
            // Pausing also zeroes speed, so a paused run reports speed 0 until speed is set again.
            if (runStatus == RUN_PAUSE_STATUS) {
                speed(0);
                mRunParam.runStatus = runStatus;
            }
            mRunParam.runStatus = runStatus;
            return this;
        }

        /**
         * Returns the same instance each time rather than a fresh copy.
         */
        protected CsfeRunParam build() {
            return mRunParam;
        }
    }
}
