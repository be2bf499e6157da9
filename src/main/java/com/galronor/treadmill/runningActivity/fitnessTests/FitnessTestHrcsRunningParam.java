/*
 * Runs a cycling fitness test one simulated second per call and turns the recorded heart rates
 * into a score. Each call to getRunStageNum advances the test clock and the stage index. On
 * E1000/E1200 machines it then runs prtProc, which derives bruceMin from burned calories; on other
 * machines it runs calcfitness, which checks cadence, samples heart rate at fixed offsets in each
 * three-minute stage, raises the load and may end the run on high heart rate. setStageLevel copies
 * the load's level into the inherited incline array, actionByEcg turns missing or high heart rate
 * into a status, and countScore reads the collected samples and wattages.
 */
package com.galronor.treadmill.runningActivity.fitnessTests;

import android.content.Context;
import android.util.Log;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.runningActivity.RunningParam;
import com.galronor.treadmill.util.FitnessTestEvaluate;
import com.galronor.treadmill.util.FormulaUtil;
import com.galronor.treadmill.util.UnitUtil;

import java.util.ArrayList;

public class FitnessTestHrcsRunningParam extends RunningParam {

    private String TAG = FitnessTestHrcsRunningParam.class.getSimpleName();
    /**
     * Counts consecutive actionByEcg calls on U1000/R1000 with a zero heart-rate reading; any
     * non-zero reading resets it to 0.
     */
    public int ecgTimeNull = 0;
    /**
     * Counts consecutive actionByEcg calls on E1000/E1200 where heart rate is at or above the
     * age-based value from FormulaUtil; a lower reading resets it.
     */
    public int ecgReachTime = 0;
    private Context mContext;

    @Override
    public int isRunEnd() {
        // Once isRunEnd leaves -1 it is returned as is, so a 0 set directly by calcfitness ends
        // the run here without any time check.
        if (isRunEnd != -1) {
            return isRunEnd;
        }
        if (isSetTime) {
            //定时完成后结束
            isRunEnd = (alreadyRunTime >= runMaxTime) ? 0 : -1;
        }

        // Reaching the set time (0) wins over reaching the program maximum (1) when both hold on
        // the same call.
        if (isRunEnd != -1) {
            return isRunEnd;
        }

        if (isOpenProgramMaxTime) {
            isRunEnd = (alreadyRunTime >= programMaxTime) ? 1 : -1;
        }
        return isRunEnd;
    }

    public FitnessTestHrcsRunningParam(Context context) {
        this.mContext = context;
    }

    @Override
    public void getRunStageNum() {
        // Warm-up and cool-down pages neither advance the test clock nor run the test logic.
        if (isCoolDownPage || isWarmUpPage) {
            return;
        }

        // Both clocks move exactly 1000 ms per call; calcfitness compares mShowRunTime with exact
        // millisecond marks, so other step sizes would skip those marks.
        alreadyRunTime += 1000;

        mShowRunTime += 1000;

        // The set time is split into 30 equal slots. Example: runMaxTime 1,800,000 ms gives 60,000
        // ms per slot, so mShowRunTime 90,000 gives slot 1; reaching 30 wraps back to 0.
        if (alreadyRunTime < runMaxTime) {
            //计算平均每个多少毫秒
            runStageNum = (int) (mShowRunTime / (runMaxTime / 30.0f));
            if (runStageNum >= 30) {
                runStageNum = 0;
                isFirst = false;
            }
            getIsAccOneMin();
        } else {
            // After the set time, the slot index no longer follows the clock and instead steps by
            // one each time getIsAccOneMin returns true, wrapping after 29.
            if (getIsAccOneMin()) {
                runStageNum++;
                if (runStageNum >= 30) {
                    runStageNum = 0;
                    isFirst = false;
                }
            }
        }
        // The parent runs after runStageNum is updated, so it sees this call's slot.
        super.getRunStageNum();

        /**
         * 执行运动状态的逻辑处理
         */
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            // Only E1000/E1200 take the calorie-based bruceMin path; calcfitness and its cadence
            // and stage handling are skipped for them.
            prtProc();
            // Zero cadence during the first 12 minutes replaces whatever status the step above
            // set, so this check must stay after it.
            if (MachineManager.getInstance().curRpm == 0 && mShowRunTime < 12 * 60 * 1000) {
                HRC_RUN_STATUS = CTConstant.FITNESS_WITHOUT_END;
            }
        } else {
            calcfitness();
            if (MachineManager.getInstance().curRpm == 0 && mShowRunTime < 12 * 60 * 1000) {
                HRC_RUN_STATUS = CTConstant.FITNESS_WITHOUT_END;
            }
        }


    }

    /**
     * Twenty animation frames, one per twentieth of a lap.
     */
    public int[] distanceImgs = new int[]{
            R.drawable.img_animation_lap_01,
            R.drawable.img_animation_lap_02,
            R.drawable.img_animation_lap_03,
            R.drawable.img_animation_lap_04,
            R.drawable.img_animation_lap_05,
            R.drawable.img_animation_lap_06,
            R.drawable.img_animation_lap_07,
            R.drawable.img_animation_lap_08,
            R.drawable.img_animation_lap_09,
            R.drawable.img_animation_lap_10,
            R.drawable.img_animation_lap_11,
            R.drawable.img_animation_lap_12,
            R.drawable.img_animation_lap_13,
            R.drawable.img_animation_lap_14,
            R.drawable.img_animation_lap_15,
            R.drawable.img_animation_lap_16,
            R.drawable.img_animation_lap_17,
            R.drawable.img_animation_lap_18,
            R.drawable.img_animation_lap_19,
            R.drawable.img_animation_lap_20
    };

    /**
     * Picks the lap-animation frame from how far into the current 0.4 km lap (or its mile
     * equivalent) the distance is. Example in km: 0.25 % 0.4 = 0.25, 0.25 × 20 / 0.4 = 12.5, index
     * 12, so the thirteenth frame.
     */
    public int getDistance(boolean isKm) {
        float loopDistance;
        if (isKm) {
            loopDistance = UnitUtil.getFloatBy1f(0.4f);
        } else {
            loopDistance = UnitUtil.getKmToMile(0.4f);
        }
        float mAlreadyRunDistance = alreadyRunDistance;
        if (!isKm) {
            mAlreadyRunDistance = UnitUtil.getKmToMile(mAlreadyRunDistance);
        }
        float curDistance = mAlreadyRunDistance % loopDistance;
        // Math.min keeps float rounding at the very end of a lap from indexing past the last
        // frame.
        int inx = Math.min((int) (curDistance * distanceImgs.length / loopDistance), distanceImgs.length - 1);
        return distanceImgs[inx];
    }

    /**
     * Updates HRC_RUN_STATUS from the current heart-rate reading and returns the resulting status.
     * It relies on being called at a steady rate because its counters count calls.
     */
    public int actionByEcg() {
        int RunMode = HRC_RUN_STATUS;
        // While a cadence status from calcfitness is active, no counter changes and the incoming
        // status is returned unchanged.
        if (HRC_RUN_STATUS != CTConstant.FITNESS_WITHOUT_RANGE_SHOW_TIP && HRC_RUN_STATUS != CTConstant.FITNESS_WITHOUT_RANGE_END && HRC_RUN_STATUS != CTConstant.FITNESS_WITHOUT_RANGE) {

            // A missing reading only counts on U1000/R1000 outside cool-down; on other devices a
            // zero reading falls into the branch below and resets the no-reading counter.
            if (MachineManager.getInstance().ecgValue == 0 && (MachineManager.getInstance().deviceType == CTConstant.Device.U1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.R1000.ordinal()) && !isCoolDownPage) {
                if (ecgReachTime != 0) {
                    ecgReachTime = 0;
                }
                if (MachineManager.getInstance().deviceType == CTConstant.Device.U1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.R1000.ordinal()) {
                    ecgTimeNull++;
                }
            } else {
                if (HRC_RUN_STATUS != CTConstant.FITNESS_WITHOUT_RANGE_SHOW_TIP && HRC_RUN_STATUS != CTConstant.FITNESS_WITHOUT_RANGE_END && HRC_RUN_STATUS != CTConstant.FITNESS_WITHOUT_RANGE) {
                    // Any usable reading clears an earlier no-heart-rate status back to normal.
                    HRC_RUN_STATUS = CTConstant.HRC_NORMAL;
                    RunMode = HRC_RUN_STATUS;
                }

                if (ecgTimeNull != 0) {
                    ecgTimeNull = 0;
                }

                // The high-rate counter only grows on E1000/E1200, so on other devices it stays 0
                // and the 15-count status below never fires.
                if (MachineManager.getInstance().ecgValue >= FormulaUtil.getFitnessHeartRate(UserInfoManager.getInstance().getmRunAge())) {
                    if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
                        ecgReachTime++;
                    }
                } else {
                    if (ecgReachTime != 0) {
                        ecgReachTime = 0;
                    }
                }
            }
            //机器设定：U1000 R1000
            if (ecgTimeNull == 5) {
                HRC_RUN_STATUS = CTConstant.HRC_NO_HR_5_STATUS;
                RunMode = HRC_RUN_STATUS;
            }

            // The no-reading statuses step up at counts 5, 180 and 185. The checks use equality,
            // so each is set on that one call, and the status then stays until a reading arrives
            // because the no-reading branch never resets it.
            if (ecgTimeNull == 180) {
                HRC_RUN_STATUS = CTConstant.HRC_NO_HR_BEFORE_QUIT;
                RunMode = HRC_RUN_STATUS;
            }

            if (ecgTimeNull == 185) {
                HRC_RUN_STATUS = CTConstant.HRC_NO_HR_QUIT;
                RunMode = HRC_RUN_STATUS;
            }

            // Fifteen consecutive high readings set the 85% target status; a further high reading
            // moves the counter past 15 and the status returns to normal.
            if (ecgReachTime == 15) {
                HRC_RUN_STATUS = CTConstant.FITNESS_TEST_85_TARGET_HR_STATUS;
                RunMode = HRC_RUN_STATUS;
            }
        }

        return RunMode;

    }

    /**
     * 220 minus age, set on every calcfitness call and read by countScore as the heart rate the
     * score is extrapolated to.
     */
    private long hrMax = 0;
    private int rpmSecCount = 0;

    /**
     * Pre-increment, so the first call after a reset returns 1; calcfitness reads the field after
     * calling.
     */
    public int getRpmTimerSec() {
        return ++rpmSecCount;
    }

    public void resetRpmTimerSec() {
        rpmSecCount = 0;
    }

    private int hrMaxSecCount = 0;

    /**
     * Same counting scheme for seconds spent above 85% of hrMax.
     */
    public int getHrMaxTimerSec() {
        return ++hrMaxSecCount;
    }

    public void resetHrMaxTimerSec() {
        hrMaxSecCount = 0;
    }

    /**
     * Set by setStageLevel when any level changes, and consumed by isShowInclineAndSpeedIcon.
     */
    private boolean isShowLevel = false;
    private int stageNum = 1;//1：准备，2：加载
    /**
     * Cadence outside minRpm..maxRpm, inclusive, counts as out of range.
     */
    private int minRpm = 47;
    private int maxRpm = 53;

    /**
     * Load of the running stage in watts, starting at 25; preTotalWatt keeps the previous stage's
     * load for scoring.
     */
    private int totalWatt = 25;
    private int preTotalWatt = 25;
    /**
     * One wattage per stage in order, so the entry at index n belongs to stage n+1; countScore
     * reads its last two entries.
     */
    private ArrayList<Integer> stageWattList = new ArrayList();

    /**
     * Watts for levels 1 to 30; level n uses index n-1.
     */
    private int[] referWattLevel = {
            30, 35, 40, 45, 51, 56,
            62, 68, 73, 79, 85,
            92, 97, 102, 108,
            114, 119, 125, 130,
            137, 143, 149,
            156, 162, 168,
            174, 180, 186,
            194, 201
    };

    private float stageAvgFirstHr = 0;
    private float stageAvgSecHr = 0;
    private float lastStageAvgHr = 0;
    private float curStageAvgHr = 0;
    /**
     * Parallel to halfhrList: entry i holds the stage number for heart-rate sample i, letting
     * countScore count samples per stage.
     */
    private ArrayList<Integer> halfhrStageList = new ArrayList();
    private ArrayList<Integer> halfhrList = new ArrayList();

    /**
     * Average of the last 15 readings of a stage, built by adding each reading divided by 15.
     */
    private float last15AvgHr = 0;
    /**
     * Readings at 90 s and 150 s into a stage; a difference above 6 bpm extends that stage by one
     * minute.
     */
    private float compareHr1 = 0;
    private float compareHr2 = 0;

    private long preStageTotalTime = 0;//当前阶段起始时间

    /**
     * A stage ends when mShowRunTime equals this value plus 180 s; it starts equal to
     * preStageTotalTime and moves 60 s later when the stage is extended.
     */
    private long curStageTotalTimeAddValue = 0;//一分钟增量
    private boolean curStageTotalTimeIsAdd = false;//是否自动加了1分钟

    /**
     * Maps watts to the 1-based level whose table entry is nearest, with ties going to the higher
     * level. Example: 75 lies between 73 (level 9) and 79 (level 10); 2 < 4, so level 9. For 100
     * the gaps are 3 and 2, so level 14. Above 201 gives 30.
     */
    public int getLevelOfStage(int totalWatt) {
        int mate = 1;
        int minWatt = 0;
        for (int i = 0; i < referWattLevel.length; i++) {
            if (totalWatt <= referWattLevel[i]) {
                mate = i + 1;
                //离上一档更近时取上一档
                if (minWatt < referWattLevel[i] - totalWatt) {
                    mate = i;
                }
                break;
            } else {
                //依次减
                if (totalWatt > referWattLevel[referWattLevel.length - 1]) {
                    mate = referWattLevel.length;
                    break;
                }
                minWatt = totalWatt - referWattLevel[i];
            }
        }
        // A load below the first entry gives 0 here, e.g. 25 against 30, and is raised to level 1.
        if (mate == 0) {
            mate = 1;
        }
        return mate;
    }


    /**
     * Recomputed on each E1000/E1200 tick, so countScore uses the value from the last tick.
     */
    float bruceMin = 0.0f;

    /**
     * Computes MET from calories per weight/200 and elapsed minutes, minus 3.5, converts it with
     * the 0.209 factor, and stores 2400 divided by that result in bruceMin.
     */
    public void prtProc() {
        float weight = RunningDataManager.getInstance().weight / 200.0f;
        float time = mShowRunTime / 1000.0f / 60.0f;
        float MET = alreadyRunCalories / (weight * time) - (float) 3.5;
        float SPEED = MET / 0.209f;
        bruceMin = (12 * 200) / SPEED;
        Log.d(TAG, "mRunningParam.bruceMin = " + bruceMin + " weight " + RunningDataManager.getInstance().weight
                + " mShowRunTime " + mShowRunTime
                + " alreadyRunCalories " + alreadyRunCalories
                + " age " + RunningDataManager.getInstance().age);
    }


    /**
     * Runs one second of the staged test. Stage 1 lasts 180 s at 25 W; each later stage lasts 180
     * s or 240 s. Heart rate is sampled at 30, 90 and 150 s into a stage, and the next load
     * depends on heart rate.
     */
    public void calcfitness() {

        hrMax = 220 - RunningDataManager.getInstance().age;

        // Cadence below 47 or above 53 sets the out-of-range status and counts seconds; a cadence
        // back in range resets the count.
        if (MachineManager.getInstance().curRpm >= 0 && MachineManager.getInstance().curRpm < minRpm) {
            HRC_RUN_STATUS = CTConstant.FITNESS_WITHOUT_RANGE;
            getRpmTimerSec();
            // Seconds 30 to 34 out of range show the tip and second 35 ends the test; from second
            // 36 on, the plain out-of-range status returns.
            if (rpmSecCount >= 30 && rpmSecCount <= 34) {
                HRC_RUN_STATUS = CTConstant.FITNESS_WITHOUT_RANGE_SHOW_TIP;
            } else if (rpmSecCount == 35) {
                HRC_RUN_STATUS = CTConstant.FITNESS_WITHOUT_RANGE_END;
            }
        } else if (MachineManager.getInstance().curRpm > maxRpm) {
            HRC_RUN_STATUS = CTConstant.FITNESS_WITHOUT_RANGE;
            getRpmTimerSec();
            if (rpmSecCount >= 30 && rpmSecCount <= 34) {
                HRC_RUN_STATUS = CTConstant.FITNESS_WITHOUT_RANGE_SHOW_TIP;
            } else if (rpmSecCount == 35) {
                HRC_RUN_STATUS = CTConstant.FITNESS_WITHOUT_RANGE_END;
            }
        } else {
            // Back in range, no-heart-rate and 85% statuses set by actionByEcg are kept, and any
            // other status becomes normal.
            if (HRC_RUN_STATUS != CTConstant.HRC_NO_HR_5_STATUS && HRC_RUN_STATUS != CTConstant.HRC_NO_HR_BEFORE_QUIT &&
                    HRC_RUN_STATUS != CTConstant.HRC_NO_HR_QUIT && HRC_RUN_STATUS != CTConstant.FITNESS_TEST_85_TARGET_HR_STATUS
                    ) {
                HRC_RUN_STATUS = CTConstant.HRC_NORMAL;

            }
            resetRpmTimerSec();
        }
        // Stage 1 fills the first three samples, so countScore can always find a previous stage
        // from stage 2 on.
        if (stageNum == 1) {
            setStageLevel();
            if (mShowRunTime == 30 * 1000) {
                halfhrList.add(MachineManager.getInstance().ecgValue);
                halfhrStageList.add(stageNum);
            }
            if (mShowRunTime == 90 * 1000) {
                stageAvgFirstHr = MachineManager.getInstance().ecgValue;
                halfhrList.add(MachineManager.getInstance().ecgValue);
                halfhrStageList.add(stageNum);
            }
            if (mShowRunTime == 150 * 1000) {
                stageAvgSecHr = MachineManager.getInstance().ecgValue;
                halfhrList.add(MachineManager.getInstance().ecgValue);
                halfhrStageList.add(stageNum);
            }
            // From 166 s to 180 s inclusive is 15 ticks, matching the division by 15.
            if (mShowRunTime >= 166 * 1000 && mShowRunTime <= 180 * 1000) {
                last15AvgHr = last15AvgHr + MachineManager.getInstance().ecgValue / 15.0f;
                Log.d(TAG, "stageAvgFirstHr last15AvgHr = " + last15AvgHr
                        + " " + MachineManager.getInstance().ecgValue / 15.0f);
            }
            if (mShowRunTime == 180 * 1000) {
                ++stageNum;
                curStageAvgHr = (stageAvgFirstHr + stageAvgSecHr) / 2;
                stageWattList.add(totalWatt);
                // The next load depends on the last 15 s average. Example: average 85 bpm gives 25
                // + 75 = 100 W.
                totalWatt = getWattOfStage(last15AvgHr, totalWatt);
                Log.d(TAG, "stageAvgFirstHr last15AvgHr 0 = " + last15AvgHr
                        + " " + MachineManager.getInstance().ecgValue / 15.0f);
                stageAvgFirstHr = 0;
                stageAvgSecHr = 0;
                last15AvgHr = 0;
                // The next stage is measured from 180 s; setStageLevel below then writes the new
                // load's level.
                preStageTotalTime = 3 * 60 * 1000;
                curStageTotalTimeAddValue = 3 * 60 * 1000;
                curStageTotalTimeIsAdd = false;
            }
            setStageLevel();
        } else if (stageNum == 2) {
            setStageLevel();
            // In stages 2 and later, offsets count from preStageTotalTime, the stage start.
            if (mShowRunTime == preStageTotalTime + 1 * 60 * 1000 + 30 * 1000) {
                compareHr1 = MachineManager.getInstance().ecgValue;
            }

            if (mShowRunTime == preStageTotalTime + 2 * 60 * 1000 + 30 * 1000) {
                compareHr2 = MachineManager.getInstance().ecgValue;
            }


            // At the normal stage end, a swing above 6 bpm pushes the end one minute later, once
            // per stage. Example: stage 2 from 180 s ends at 420 s instead of 360 s. Because this
            // runs before the end check below, that check no longer matches on this call.
            if (mShowRunTime == curStageTotalTimeAddValue + 3 * 60 * 1000) {
                if (Math.abs(compareHr2 - compareHr1) > 6 && !curStageTotalTimeIsAdd) {
                    //时间+1分钟
                    curStageTotalTimeAddValue = curStageTotalTimeAddValue + 1 * 60 * 1000;
                    // The 15 s window restarts for the new end time, so readings taken before the
                    // extension are dropped.
                    last15AvgHr = 0;
                    curStageTotalTimeIsAdd = true;
                }
            }
            if (mShowRunTime == preStageTotalTime + 30 * 1000) {
                halfhrList.add(MachineManager.getInstance().ecgValue);
                halfhrStageList.add(stageNum);
            }
            if (mShowRunTime == preStageTotalTime + 1 * 60 * 1000 + 30 * 1000) {
                stageAvgFirstHr = MachineManager.getInstance().ecgValue;
                halfhrList.add(MachineManager.getInstance().ecgValue);
                halfhrStageList.add(stageNum);
            }

            if (mShowRunTime == preStageTotalTime + 2 * 60 * 1000 + 30 * 1000) {
                stageAvgSecHr = MachineManager.getInstance().ecgValue;
                halfhrList.add(MachineManager.getInstance().ecgValue);
                halfhrStageList.add(stageNum);
            }

            // With an extension, a fourth sample at the new base plus 150 s (390 s in the example)
            // replaces the second average value.
            if (curStageTotalTimeIsAdd &&
                    mShowRunTime == curStageTotalTimeAddValue + 2 * 60 * 1000 + 30 * 1000) {
                stageAvgSecHr = MachineManager.getInstance().ecgValue;
                halfhrList.add(MachineManager.getInstance().ecgValue);
                halfhrStageList.add(stageNum);
            }


            if (mShowRunTime >= curStageTotalTimeAddValue + 3 * 60 * 1000 - 14 * 1000
                    && mShowRunTime <= curStageTotalTimeAddValue + 3 * 60 * 1000) {
                last15AvgHr = last15AvgHr + MachineManager.getInstance().ecgValue / 15.0f;
                Log.d(TAG, "stageAvgFirstHr ecgValue = " + last15AvgHr + " " + MachineManager.getInstance().ecgValue / 15.0f);

            }

            // The high heart rate check only starts after 270 s, i.e. 90 s into stage 2.
            if (mShowRunTime > 270 * 1000) {
                if (MachineManager.getInstance().ecgValue > hrMax * 0.85) {
                    // Fifteen consecutive readings above 85% of hrMax end the run; the count uses
                    // equality, so this block runs once.
                    if (getHrMaxTimerSec() == 15) {
                        Log.d(TAG, "========================HAHAHA1");
                        isRunEnd = 0;
                        // Five samples means stage 2 has at least two samples, so its average and
                        // load are recorded for countScore.
                        if (halfhrStageList.size() >= 5 && isRunEnd == 0) {
                            lastStageAvgHr = curStageAvgHr;
                            curStageAvgHr = (stageAvgFirstHr + stageAvgSecHr) / 2;
                            //加载停止时将前一阶段的平均心率计算出来记录 curStageAvgHr
                            stageWattList.add(totalWatt);
                        }
                    }
                } else {
                    resetHrMaxTimerSec();
                }
            }

            // Stage end: the averages shift, the load is recorded, and the next stage starts at
            // this time.
            if (mShowRunTime == curStageTotalTimeAddValue + 3 * 60 * 1000) {
                ++stageNum;
                lastStageAvgHr = curStageAvgHr;
                curStageAvgHr = (stageAvgFirstHr + stageAvgSecHr) / 2;
                preTotalWatt = totalWatt;
                stageWattList.add(preTotalWatt);
                // The load rises by 25 W whatever the heart rate difference.
                if (Math.abs(compareHr2 - compareHr1) > 6) {
                    totalWatt = totalWatt + 25;
                } else {
                    totalWatt = totalWatt + 25;
                }
                stageAvgFirstHr = 0;
                stageAvgSecHr = 0;
                last15AvgHr = 0;
                preStageTotalTime = curStageTotalTimeAddValue + 3 * 60 * 1000;
                curStageTotalTimeAddValue = preStageTotalTime;
                curStageTotalTimeIsAdd = false;
            }

        } else if (stageNum >= 3) {

            // From stage 3 on, the high heart rate check runs from the stage start. It runs before
            // the sampling below, so a stop on this tick counts only samples already taken.
            if (MachineManager.getInstance().ecgValue > hrMax * 0.85) {
                if (getHrMaxTimerSec() == 15) {
                    isRunEnd = 0;
                    Log.d(TAG, "========================HAHAHA2");
                    if (isRunEnd == 0) {
                        lastStageAvgHr = curStageAvgHr;
                        curStageAvgHr = (stageAvgFirstHr + stageAvgSecHr) / 2;
                        int lastStageRecHrNum = 0;
                        for (Integer item : halfhrStageList) {
                            if (item == stageNum) {
                                lastStageRecHrNum++;
                            }
                        }
                        // The load is recorded only if this stage has two samples; otherwise
                        // countScore scores the two previous stages and uses their wattages.
                        if (lastStageRecHrNum >= 2) {
                            stageWattList.add(totalWatt);
                        }
                    }
                }
            } else {
                resetHrMaxTimerSec();
            }
            setStageLevel();
            if (mShowRunTime == preStageTotalTime + 1 * 60 * 1000 + 30 * 1000) {
                compareHr1 = MachineManager.getInstance().ecgValue;
            }

            if (mShowRunTime == preStageTotalTime + 2 * 60 * 1000 + 30 * 1000) {
                compareHr2 = MachineManager.getInstance().ecgValue;
            }

            // Same one-minute extension as in stage 2.
            if (mShowRunTime == curStageTotalTimeAddValue + 3 * 60 * 1000) {
                if (Math.abs(compareHr2 - compareHr1) > 6 && !curStageTotalTimeIsAdd) {
                    //时间+1分钟
                    curStageTotalTimeAddValue = curStageTotalTimeAddValue + 1 * 60 * 1000;
                    last15AvgHr = 0;
                    curStageTotalTimeIsAdd = true;
                }
            }
            Log.d(TAG, "compareHr2 compareHr1 = " + last15AvgHr + " " + Math.abs(compareHr2 - compareHr1));

            if (mShowRunTime == preStageTotalTime + 30 * 1000) {
                halfhrList.add(MachineManager.getInstance().ecgValue);
                halfhrStageList.add(stageNum);
            }


            if (mShowRunTime == preStageTotalTime + 1 * 60 * 1000 + 30 * 1000) {
                halfhrList.add(MachineManager.getInstance().ecgValue);
                halfhrStageList.add(stageNum);
                stageAvgFirstHr = MachineManager.getInstance().ecgValue;
            }
            if (mShowRunTime == preStageTotalTime + 2 * 60 * 1000 + 30 * 1000) {
                halfhrList.add(MachineManager.getInstance().ecgValue);
                halfhrStageList.add(stageNum);
                stageAvgSecHr = MachineManager.getInstance().ecgValue;
            }

            if (curStageTotalTimeIsAdd &&
                    mShowRunTime == curStageTotalTimeAddValue + 2 * 60 * 1000 + 30 * 1000) {
                stageAvgSecHr = MachineManager.getInstance().ecgValue;
                halfhrList.add(MachineManager.getInstance().ecgValue);
                halfhrStageList.add(stageNum);
            }

            if (mShowRunTime >= curStageTotalTimeAddValue + 3 * 60 * 1000 - 14 * 1000
                    && mShowRunTime <= curStageTotalTimeAddValue + 3 * 60 * 1000) {
                last15AvgHr = last15AvgHr + MachineManager.getInstance().ecgValue / 15.0f;
                Log.d(TAG, "stageAvgFirstHr ecgValue = " + last15AvgHr + " " + MachineManager.getInstance().ecgValue / 15.0f);

            }
            // Same stage-end step as in stage 2: the averages shift, the load is recorded and the
            // next stage starts here.
            if (mShowRunTime == curStageTotalTimeAddValue + 3 * 60 * 1000) {
                ++stageNum;

                lastStageAvgHr = curStageAvgHr;
                curStageAvgHr = (stageAvgFirstHr + stageAvgSecHr) / 2;
                preTotalWatt = totalWatt;
                stageWattList.add(preTotalWatt);
                if (Math.abs(compareHr2 - compareHr1) > 6) {
                    totalWatt = totalWatt + 25;
                } else {
                    totalWatt = totalWatt + 25;
                }
                stageAvgFirstHr = 0;
                stageAvgSecHr = 0;
                last15AvgHr = 0;
                preStageTotalTime = curStageTotalTimeAddValue + 3 * 60 * 1000;
                curStageTotalTimeAddValue = preStageTotalTime;
                curStageTotalTimeIsAdd = false;
            }
        }

        Log.d(TAG, "stageAvgFirstHr = " + stageAvgFirstHr + " stageAvgSecHr " + stageAvgSecHr
                + " last15AvgHr = " + last15AvgHr
                + " stageNum " + stageNum
                + " totalWatt = " + totalWatt
                + " preStageTotalTime " + preStageTotalTime
                + " curStageTotalTimeAddValue = " + curStageTotalTimeAddValue
                + " compareHr2 " + compareHr2
                + " compareHr1 = " + compareHr1
                + " mShowRunTime " + mShowRunTime
                + " curStageAvgHr = " + curStageAvgHr
                + " lastStageAvgHr " + lastStageAvgHr
                + " preTotalWatt = " + preTotalWatt
                + " totalWatt " + totalWatt
                + " halfhrList " + halfhrList.toString()
                + " stageWattList " + stageWattList.toString()
                + " halfhrStageList " + halfhrStageList.toString()
        );
    }

    public void setVo2MaxValue(int vo2) {

    }

    /**
     * Returns oldvalue plus 100, 75, 50 or 25 W for an average below 80, in [80, 90), in [90, 100]
     * and above 100 bpm.
     */
    public int getWattOfStage(float avr, int oldvalue) {
        int stagewatt = 0;
        if (avr < 80) {
            stagewatt += (oldvalue + 100);

        } else if (avr >= 80 && avr < 90) {
            stagewatt += (oldvalue + 75);

        } else if (avr >= 90 && avr <= 100) {
            stagewatt += (oldvalue + 50);

        } else if (avr > 100) {
            stagewatt += (oldvalue + 25);

        }
        return stagewatt;
    }

    /**
     * Writes the level for totalWatt into every incline slot from the current one to slot 29,
     * leaving past slots as they were.
     */
    public void setStageLevel() {
        for (int i = runStageNum; i < 30; i++) {
            if (mInclineItemValueArray[i] != getLevelOfStage(totalWatt)) {
                isShowLevel = true;
            }
            mInclineItemValueArray[i] = getLevelOfStage(totalWatt);
        }
    }

    @Override
    public boolean isShowInclineAndSpeedIcon() {
        // Returns true once per new slot index (except 30) or once after a level change, then
        // clears the trigger.
        if ((runStageNum >= 0 && runStageNum != oldRunStageNum && runStageNum != 30) || isShowLevel) {
            oldRunStageNum = runStageNum;
            isShowLevel = false;
            return true;
        }
        return false;
    }

    /**
     * Only the idle fitness test mode gets a score; any other mode returns 0 and leaves vo2Score
     * unchanged.
     */
    @Override
    public int countScore() {
        float score = 0;
        switch (CTConstant.RunMode.getByValue(RunningDataManager.getInstance().mRunMode)) {
            case IDLE_FITNESS_TEST:
                // E1000/E1200 score from bruceMin times 60, age and gender.
                if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal() || MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
                    score = FitnessTestEvaluate.getEvaluate(bruceMin * 60, RunningDataManager.getInstance().age, RunningDataManager.getInstance().gender);
                    RunningDataManager.getInstance().vo2Score = score + "";
                } else {
                    Log.d(TAG, "stageAvgFirstHr 1= " + stageAvgFirstHr + " stageAvgSecHr " + stageAvgSecHr
                            + " last15AvgHr = " + last15AvgHr
                            + " stageNum " + stageNum
                            + " totalWatt = " + totalWatt
                            + " preStageTotalTime " + preStageTotalTime
                            + " curStageTotalTimeAddValue = " + curStageTotalTimeAddValue
                            + " compareHr2 " + compareHr2
                            + " compareHr1 = " + compareHr1
                            + " mShowRunTime " + mShowRunTime
                            + " curStageAvgHr = " + curStageAvgHr
                            + " lastStageAvgHr " + lastStageAvgHr
                            + " preTotalWatt = " + preTotalWatt
                            + " totalWatt " + totalWatt
                            + " halfhrList " + halfhrList.toString()
                            + " stageWattList " + stageWattList.toString()
                            + " halfhrStageList " + halfhrStageList.toString()
                    );

                    //统计最后两个阶段各记录了几次心率
                    int lastStageRecHrNum = 0;
                    // Samples are grouped by stage in halfhrList, so the counts tell how far back
                    // the previous stage's samples start.
                    int prevStageRecHrNum = 0;
                    for (Integer item : halfhrStageList) {
                        if (item == stageNum) {
                            lastStageRecHrNum++;
                        }
                        if (item == stageNum - 1) {
                            prevStageRecHrNum++;
                        }
                    }

                    int lastId = halfhrList.size() - 1;
                    int wattId = stageWattList.size() - 1;
                    // Example: stopped in stage 3 after two samples, with halfhrList holding 8
                    // entries (lastId 7). The previous stage average uses entries 5 and 4, the
                    // current average uses 7 and 6, and the wattages are the last two in
                    // stageWattList.
                    if (lastStageRecHrNum >= 2) {
                        //中间正常完成并且正常计算
                        if (stageWattList.size() < stageNum) {
                            stageWattList.add(totalWatt);
                            wattId++;
                        }
                        lastStageAvgHr = (halfhrList.get(lastId - lastStageRecHrNum) + halfhrList.get(lastId - lastStageRecHrNum - 1)) / 2.0f;
                        curStageAvgHr = (halfhrList.get(lastId) + halfhrList.get(lastId - 1)) / 2.0f;
                        preTotalWatt = stageWattList.get(wattId - 1);
                        totalWatt = stageWattList.get(wattId);
                    } else {
                        // A lone sample in the current stage is ignored. Example: 7 entries,
                        // lastId 6, previous stage with 3 samples: the current average uses
                        // entries 5 and 4, the previous average uses 2 and 1, and both wattages
                        // belong to those two finished stages.
                        if (lastStageRecHrNum == 1) {
                            //没有第二条数据
                            lastStageAvgHr = (halfhrList.get(lastId - 1 - prevStageRecHrNum) + halfhrList.get(lastId - 1 - prevStageRecHrNum - 1)) / 2.0f;
                            curStageAvgHr = (halfhrList.get(lastId - 1) + halfhrList.get(lastId - 2)) / 2.0f;
                            preTotalWatt = stageWattList.get(wattId - 1);
                            totalWatt = stageWattList.get(wattId);
                        } else {
                            // No sample yet in the current stage: the last two entries belong to
                            // the previous finished stage, and the ones before them to the stage
                            // before it.
                            lastStageAvgHr = (halfhrList.get(lastId - prevStageRecHrNum) + halfhrList.get(lastId - prevStageRecHrNum - 1)) / 2.0f;
                            curStageAvgHr = (halfhrList.get(lastId) + halfhrList.get(lastId - 1)) / 2.0f;
                            preTotalWatt = stageWattList.get(wattId - 1);
                            totalWatt = stageWattList.get(wattId);
                        }
                    }


                    Log.d(TAG, "stageAvgFirstHr 2= " + stageAvgFirstHr + " stageAvgSecHr " + stageAvgSecHr
                            + " last15AvgHr = " + last15AvgHr
                            + " stageNum " + stageNum
                            + " totalWatt = " + totalWatt
                            + " preStageTotalTime " + preStageTotalTime
                            + " curStageTotalTimeAddValue = " + curStageTotalTimeAddValue
                            + " compareHr2 " + compareHr2
                            + " compareHr1 = " + compareHr1
                            + " mShowRunTime " + mShowRunTime
                            + " curStageAvgHr = " + curStageAvgHr
                            + " lastStageAvgHr " + lastStageAvgHr
                            + " preTotalWatt = " + preTotalWatt
                            + " totalWatt " + totalWatt
                            + " halfhrList " + halfhrList.toString()
                            + " stageWattList " + stageWattList.toString()
                            + " halfhrStageList " + halfhrStageList.toString()
                    );
                    // Each load becomes 7 plus 10.8 times watts per unit of weight; the two values
                    // and the heart rate rise between them give a line.
                    float sm1 = 3.5f + (preTotalWatt / RunningDataManager.getInstance().weight) * 10.8f + 3.5f;
                    float sm2 = 3.5f + (totalWatt / RunningDataManager.getInstance().weight) * 10.8f + 3.5f;
                    float avghrdiff = curStageAvgHr - lastStageAvgHr;
                    // A rise below 0.0001, including a drop, is replaced by 1, which keeps the
                    // slope finite.
                    float avg = avghrdiff < 0.0001 ? 1 : avghrdiff;
                    float k2 = (sm2 - sm1) / avg;
                    // Extends the line to hrMax. Example: weight 50, loads 50 and 100 W give 17.8
                    // and 28.6; averages 110 and 130 give a slope of 0.54; hrMax 190 adds 60 ×
                    // 0.54 = 32.4, so about 61.
                    score = sm2 + k2 * (hrMax - curStageAvgHr);
                    RunningDataManager.getInstance().vo2Score = score + "";
                    Log.d(TAG, "==============score=====" + score);
                }
                break;
            default:
                break;
        }
        // vo2Score keeps the float text and the return value is truncated toward zero.
        return (int) score;
    }


}
