/*
 * Keeps a constant-power run near the target watts held in RunningDataManager by adjusting the
 * current stage's value in mInclineItemValueArray. Each getRunStageNum call counts as one second:
 * it computes watts from the machine's rpm and that value, sets a faster/slower status with an
 * optional buzzer, and moves the value toward the level findTarLevel picks from the watt table.
 * After construction or any change of target watts, an rpm-averaging window must close before any
 * step is taken. Each step is copied to all later stages and flagged for
 * isShowInclineAndSpeedIcon, and the stage index is updated before the superclass step runs.
 */
package com.galronor.treadmill.runningActivity.classics;

import android.content.Context;
import android.util.Log;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.runningActivity.RunningParam;
import com.galronor.treadmill.util.FormulaUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.UnitUtil;

public class ConstantPowerRunningParam extends RunningParam {
    /**
     * Set when getRunStageNum steps the level and cleared by the next isShowInclineAndSpeedIcon
     * call, so each step is reported once.
     */
    public boolean isChangeView = false;
    /**
     * Two consecutive-tick counters indexed by greater (0) and smaller (1); accTimeSec zeroes the
     * one not being counted, so at most one is nonzero after a call.
     */
    private int[] clock = new int[]{0, 0};
    private int greater = 0;
    private int smaller = 1;
    /**
     * Threshold for isFiveSec: a counter fires on its second consecutive tick.
     */
    private int fiveSec = 2;
    /**
     * Watt tolerance: a gap of 5 or less between target and computed watts counts as on target.
     */
    private int diffV = 5;
    /**
     * Last target watts seen; loaded in the constructor so a target set beforehand does not
     * restart the averaging window on the first tick.
     */
    private int preTarWatt = 0;
    private int preRpm = 0;
    private int fiveSecTimer = 0;

    public int[] distanceImgs = {R.drawable.img_animation_lap_01,
            R.drawable.img_animation_lap_02, R.drawable.img_animation_lap_03,
            R.drawable.img_animation_lap_04, R.drawable.img_animation_lap_05,
            R.drawable.img_animation_lap_06, R.drawable.img_animation_lap_07,
            R.drawable.img_animation_lap_08, R.drawable.img_animation_lap_09,
            R.drawable.img_animation_lap_10, R.drawable.img_animation_lap_11,
            R.drawable.img_animation_lap_12, R.drawable.img_animation_lap_13,
            R.drawable.img_animation_lap_14, R.drawable.img_animation_lap_15,
            R.drawable.img_animation_lap_16, R.drawable.img_animation_lap_17,
            R.drawable.img_animation_lap_18, R.drawable.img_animation_lap_19,
            R.drawable.img_animation_lap_20,};

    public ConstantPowerRunningParam(Context mContext) {
        this.mContext = mContext;
        // Starts inside the averaging window at time 0, so no level step happens until it closes.
        isTenSec = true;
        tenStartTime = 0;
        preTarWatt = RunningDataManager.getInstance().tarWatts;
    }

    /**
     * typeState must be 0 or 1; adding to one count restarts the other, so a count only covers
     * consecutive ticks of one state.
     */
    public void accTimeSec(int typeState) {
        for (int i = 0; i < clock.length; i++) {
            if (typeState != i) {
                clock[i] = 0;
            }
        }
        clock[typeState]++;
    }

    /**
     * Example: two calls with smaller return false, then true, and that count drops back to 0.
     */
    public boolean isFiveSec(int typeState) {
        accTimeSec(typeState);
        if (clock[typeState] >= fiveSec) {
            clock[typeState] = 0;
            return true;
        }
        return false;
    }

    public void resetFiveSec() {
        for (int i = 0; i < clock.length; i++) {
            clock[i] = 0;
        }
    }

    /**
     * True on calls 5, 10, 15 and so on; getRunStageNum zeroes the count when the target watts
     * changes.
     */
    public boolean isFiveTimer() {
        fiveSecTimer++;
        if (fiveSecTimer >= 5) {
            fiveSecTimer = 0;
            return true;
        }
        return false;
    }

    @Override
    public int isRunEnd() {
        if (isRunEnd != -1) {
            return isRunEnd;
        }
        if (isSetTime) {
            if (alreadyRunTime >= runMaxTime) {
                isRunEnd = 0;
            } else {
                isRunEnd = -1;
            }
        }
        if (isRunEnd != -1) {
            return isRunEnd;
        } else {
            if (isOpenProgramMaxTime) {
                if (alreadyRunTime >= programMaxTime) {
                    isRunEnd = 1;
                } else {
                    isRunEnd = -1;
                }
            }
        }
        return isRunEnd;
    }

    @Override
    public float getShowRunTime() {
        return mShowRunTime;
    }

    @Override
    public void getRunStageNum() {
        // On the cool-down page the clocks, level and stage stay frozen and the superclass step is
        // skipped too.
        if (isCoolDownPage) {
            return;
        }
        alreadyRunTime += 1000f;
        mShowRunTime += 1000f;
        int curWatt = FormulaUtil.getWattValue(MachineManager.getInstance().curRpm,
                (int) mInclineItemValueArray[runStageNum]);
        int diffWatt = Math.abs(RunningDataManager.getInstance().tarWatts - curWatt);
        // When computed watts equal the target neither branch runs, and constantPowerRunStatus
        // keeps its previous value.
        if (RunningDataManager.getInstance().tarWatts > curWatt) {
            if (diffWatt > diffV) {
                // 30 is the highest level findTarLevel can return, so below target at that level
                // the rider can only be asked to speed up; at lower levels the stepping further
                // down closes the gap.
                if (mInclineItemValueArray[runStageNum] >= 30) {
                    constantPowerRunStatus = CTConstant.CONSTANT_POWER_STATUS_FASTER;
                    if (isToSec(3) && !RunningDataManager.getInstance().isMediaMode) {
                        Support.buzzerRingMoreTime(50, 2);
                    }
                } else {
                    constantPowerRunStatus = 0;
                }
            } else {
                resetFiveSec();
                constantPowerRunStatus = 0;
            }
        } else if (RunningDataManager.getInstance().tarWatts < curWatt) {
            if (diffWatt > diffV) {
                isFiveSec(smaller);
                // Level 1 is the floor the stepping enforces, so above 40 rpm there the rider is
                // asked to slow down instead.
                if (mInclineItemValueArray[runStageNum] <= 1 && MachineManager.getInstance().curRpm > 40) {
                    constantPowerRunStatus = CTConstant.CONSTANT_POWER_STATUS_SLOWER;
                    if (isToSec(3) && !RunningDataManager.getInstance().isMediaMode) {
                        Support.buzzerRingMoreTime(50, 2);
                    }
                } else {
                    constantPowerRunStatus = 0;
                }
            } else {
                resetFiveSec();
                constantPowerRunStatus = 0;
            }
        }
        // Each tick up to 10000 ms after tenStartTime adds its rpm to tenSecAvgRpm; the tick where
        // the elapsed time equals TENSEC seconds adds its sample, divides the sum by 10 and closes
        // the window. The equality holds only because both times move in whole 1000 ms steps.
        if ((mShowRunTime - tenStartTime) == (TENSEC * 1000f)) {
            isTenSec = false;
            tenSecAvgRpm += MachineManager.getInstance().curRpm;
            tenSecAvgRpm /= 10f;
            targetLevel = findTarLevel((float) RunningDataManager.getInstance().tarWatts, tenSecAvgRpm);
            // targetLevel/6, truncated and held in 1..3: 20 gives 3, 8 gives 1, 4 gives 0 and is
            // raised to 1.
            avgIncLevel = Math.min(((int) (targetLevel / 6f)), 3);
            avgIncLevel = Math.max(avgIncLevel, 1);
        } else if ((mShowRunTime - tenStartTime) <= 10000f) {
            tenSecAvgRpm += MachineManager.getInstance().curRpm;
        }
        // A new target reopens the window from now and clears the sum; this runs after the
        // averaging step, so it takes effect from the next tick.
        if (preTarWatt != RunningDataManager.getInstance().tarWatts) {
            preTarWatt = RunningDataManager.getInstance().tarWatts;
            isTenSec = true;
            tenStartTime = mShowRunTime;
            tenSecAvgRpm = 0;
            fiveSecTimer = 0;
        }

        // Once the window is closed, the target level follows live rpm on every fifth call instead
        // of the average.
        if (!isTenSec && isFiveTimer()) {
            targetLevel = findTarLevel((float) RunningDataManager.getInstance().tarWatts,
                    MachineManager.getInstance().curRpm);
            avgIncLevel = Math.min(((int) (targetLevel / 6f)), 3);
            avgIncLevel = Math.max(avgIncLevel, 1);
        }
        preRpm = MachineManager.getInstance().curRpm;
        // Steps only when the window is closed and the whole seconds since tenStartTime are a
        // multiple of 5; the tick that closes the window at 10 s therefore also steps.
        if (!isTenSec && ((mShowRunTime - tenStartTime) / 1000f) % 5 == 0) {
            float oldTargetLevel = targetLevel;
            // Within 3 of the target the level moves by 1, farther away by avgIncLevel: level 10
            // toward 20 with avgIncLevel 3 gives 13; 18 toward 20 gives 19.
            if (mInclineItemValueArray[runStageNum] < targetLevel && (targetLevel - mInclineItemValueArray[runStageNum]) < 3) {
                mInclineItemValueArray[runStageNum] += 1;
            } else if (mInclineItemValueArray[runStageNum] > targetLevel && (mInclineItemValueArray[runStageNum] - targetLevel < 3)) {
                mInclineItemValueArray[runStageNum] -= 1;
            } else if (mInclineItemValueArray[runStageNum] < targetLevel) {
                mInclineItemValueArray[runStageNum] += avgIncLevel;
            } else if (mInclineItemValueArray[runStageNum] > targetLevel) {
                mInclineItemValueArray[runStageNum] -= avgIncLevel;
            }
            if (mInclineItemValueArray[runStageNum] <= 1) {
                mInclineItemValueArray[runStageNum] = 1;
            }
            oldTargetLevel = mInclineItemValueArray[runStageNum];
            isChangeView = true;
            // 当再次设定一个目标值后，后面的数组都是最新可设置的值
            for (int i = runStageNum; i < 30; i++) {
                mInclineItemValueArray[i] = mInclineItemValueArray[runStageNum];
            }
        }
        Log.d(getClass().getSimpleName(), " mShowRunTime " + mShowRunTime + " tenStartTime " + tenStartTime + " isTenSec " + isTenSec
                + " targetLevel " + targetLevel + " avgIncLevel " + avgIncLevel + " preTarWatt " + preTarWatt +
                " mInclineItemValueArray[runStageNum] " + mInclineItemValueArray[runStageNum] +
                " tenSecAvgRpm " + tenSecAvgRpm);
        // The set time is split into 30 equal stages: runMaxTime 1,800,000 ms gives 60,000 ms
        // stages, so mShowRunTime 125,000 is stage 2; reaching 30 wraps to 0 and clears isFirst.
        if (alreadyRunTime < runMaxTime) {
            runStageNum = (int) (mShowRunTime / (runMaxTime / 30.f));
            if (runStageNum >= 30) {
                runStageNum = 0;
                isFirst = false;
            }
            getIsAccOneMin();
        } else {
            // Past the set time the stage moves by one each time getIsAccOneMin returns true; in
            // the branch above its result is not used.
            if (getIsAccOneMin()) {
                runStageNum++;
                if (runStageNum >= 30) {
                    runStageNum = 0;
                    isFirst = false;
                }
            }
        }
        // Runs last so the superclass sees this tick's level and stage.
        super.getRunStageNum();
    }

    /**
     * Returns the first table level whose watts at this rpm reach tarWatt, or 30 if none do; the
     * result is at least 1. The column is rpm/10 - 1, so rpm is held between 10 and 120.
     */
    public float findTarLevel(float tarWatt, float rpm) {
        float level = -1;
        int[] wattArr = new int[30];
        if (rpm > 120) {
            rpm = 120;
        }
        if (rpm < 10) {
            rpm = 10;
        }
        for (int i = 0; i < wattArr.length; i++) {
            // rpm is cast before the division: 65 gives column 5, and 125 is first clamped to 120,
            // giving column 11. Rows are scanned from level 1 upward, so if rows 0 to 6 fall short
            // and row 7 meets the target, the level is 8.
            wattArr[i] = RunParamTableManager.getInstance(null).wattTable[i][((int) rpm / 10 - 1)];
            Log.d(getClass().getSimpleName(), " tarWatt " + tarWatt + " rpm " + rpm + " isTenSec " + isTenSec + " wattArr " + wattArr[i] + " i "
                    + i);
            if (wattArr[i] >= tarWatt) {
                level = i + 1;
                break;
            }
        }
        // -1 means no row reached the target, so the top level is used.
        if (level == -1) {
            level = 30;
        }
        return Math.max(level,1);
    }

    /**
     * Example: 0.3 into a 0.4 lap gives (int)(0.75*20) = 15; the min keeps the index at most 19.
     */
    public int getDistance(boolean isMetric) {
        float loopDistance;
        if (isMetric) {
            loopDistance = UnitUtil.getFloatBy1f(0.4f);
        } else {
            loopDistance = UnitUtil.getKmToMile(0.4f);
        }

        float mAlreadyRunDistance = alreadyRunDistance;
        if (!isMetric) {
            mAlreadyRunDistance = UnitUtil.getKmToMile(mAlreadyRunDistance);
        }
        float choseImgDis = mAlreadyRunDistance % loopDistance;
        int inx = Math.min((int) ((choseImgDis) * distanceImgs.length / loopDistance),
                distanceImgs.length - 1);
        return distanceImgs[inx];
    }

    @Override
    public boolean isShowInclineAndSpeedIcon() {
        if (isChangeView) {
            isChangeView = false;
            return true;
        }
        if (runStageNum >= 0 && runStageNum != oldRunStageNum && runStageNum != 30) {
            oldRunStageNum = runStageNum;
            return true;
        }
        return false;
    }
}
