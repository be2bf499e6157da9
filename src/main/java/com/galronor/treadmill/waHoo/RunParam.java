/*
 * Holds one snapshot of workout values as nullable Integers, filled through the nested Builder,
 * whose setters take raw readings, scale them by fixed factors and store integers. Times are
 * divided by 1000 and rounded, speed is multiplied by 100, incline, pace and METs by 10, and
 * distance by 1000. Energy values go to UnitUtil.getFloatToInt unscaled, and heart rate, lap,
 * level, rpm and watt are stored exactly as given. A field that is never set stays null, so anyone
 * reading the getters must check for null.
 */
package com.galronor.treadmill.waHoo;

import com.galronor.treadmill.util.UnitUtil;

public class RunParam{

    /**
     * Every field is boxed so that null can mark a value that was never supplied or was reset by
     * clean().
     */
    private Integer workTime;

    private Integer remainingTime;

    private Integer speed;
    private Integer incline;

    private Integer hr;

    private Integer pace;

    private Integer distance;

    private Integer calorie;

    private Integer calorieRate;

    private Integer met;

    private Integer lap;

    private Integer level;

    private Integer rpm;

    private Integer watt;

    public Integer getWorkTime() {
        return workTime;
    }

    public Integer getRemainingTime() {
        return remainingTime;
    }

    public Integer getSpeed() {
        return speed;
    }

    public Integer getIncline() {
        return incline;
    }

    public Integer getHr() {
        return hr;
    }

    public Integer getPace() {
        return pace;
    }

    public Integer getDistance() {
        return distance;
    }

    public Integer getCalorie() {
        return calorie;
    }

    public Integer getCalorieRate() {
        return calorieRate;
    }

    public Integer getMet() {
        return met;
    }

    public Integer getLap() {
        return lap;
    }

    public Integer getLevel() {
        return level;
    }

    public Integer getRpm() {
        return rpm;
    }

    public Integer getWatt() {
        return watt;
    }

    /**
     * The builder wraps one RunParam created along with it, and build() returns that same instance
     * every time. Setters called after build() therefore change objects already handed out, and
     * clean() is the only way to reset it for reuse.
     */
    public static class Builder {
        private RunParam mRunParam = new RunParam();

        /**
         * Returns every field to null so that values from an earlier snapshot do not carry into
         * the next one.
         */
        public Builder clean(){
            mRunParam.workTime = null;
            mRunParam.remainingTime = null;
            mRunParam.speed = null;
            mRunParam.incline = null;
            mRunParam.hr = null;
            mRunParam.pace = null;
            mRunParam.distance = null;
            mRunParam.calorie = null;
            mRunParam.calorieRate = null;
            mRunParam.met = null;
            mRunParam.lap = null;
            mRunParam.level = null;
            mRunParam.rpm = null;
            mRunParam.watt = null;
            return this;
        }

        public Builder workTime(float workTime) {
            // Float division keeps the fraction and Math.round rounds half up, so 65500 becomes
            // 65.5 and is stored as 66.
            mRunParam.workTime = Math.round(workTime / 1000);
            return this;
        }

        public Builder remainingTime(float remainingTime) {
            mRunParam.remainingTime = Math.round(remainingTime / 1000);
            return this;
        }

        public Builder speed(float speed) {
            // Scaling by 100 before the conversion keeps two decimal places, so 8.5 is passed on
            // as 850.0.
            mRunParam.speed = UnitUtil.getFloatToInt(speed * 100);
            return this;
        }

        public Builder incline(float incline) {
            // Scaling by 10 keeps one decimal place, so 2.5 is passed on as 25.0. Pace and METs
            // use the same factor.
            mRunParam.incline = UnitUtil.getFloatToInt(incline * 10);
            return this;
        }

        public Builder hr(int hr) {
            mRunParam.hr = hr;
            return this;
        }

        public Builder pace(float pace) {
            mRunParam.pace = UnitUtil.getFloatToInt( pace * 10);
            return this;
        }

        public Builder distance(float distance) {
            // Multiplied by 1000, so 1.25 is passed on as 1250.0.
            mRunParam.distance = UnitUtil.getFloatToInt( distance * 1000);
            return this;
        }

        public Builder calorie(float calorie) {
            mRunParam.calorie = UnitUtil.getFloatToInt(calorie);
            return this;
        }

        public Builder calorieRate(float calorieRate) {
            mRunParam.calorieRate = UnitUtil.getFloatToInt(calorieRate);
            return this;
        }

        public Builder met(float met) {
            mRunParam.met = UnitUtil.getFloatToInt( met * 10);
            return this;
        }

        public Builder lap(int lap) {
            mRunParam.lap = lap;
            return this;
        }

        public Builder level(int level) {
            mRunParam.level = level;
            return this;
        }

        public Builder rpm(int rpm) {
            mRunParam.rpm = rpm;
            return this;
        }

        public Builder watt(int watt) {
            mRunParam.watt = watt;
            return this;
        }

        public RunParam build() {
            return mRunParam;
        }
    }
}
