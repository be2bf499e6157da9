/*
 * Tracks a heart-rate controlled run. getRunStageNum advances the same 30-stage clock as the timed
 * programs, and isRunEnd reports the time limits. actionByEcg treats each call as one sample and
 * turns the machine's heart-rate reading and the target held by RunningDataManager into a status
 * code. That status rests on counters kept across calls: consecutive zero readings, and
 * consecutive samples in each band around the target. In interval mode, a long run above target
 * opens a two-stage rest window anchored at restStageNum, which shiftRestStageOnWrap keeps aligned
 * when the stage count wraps.
 */
package com.galronor.treadmill.runningActivity.hrcs;

import android.content.Context;
import android.util.Log;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.runningActivity.RunningParam;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.UnitUtil;

public class HrcsRunningParam extends RunningParam {

    /**
     * Consecutive above-target samples in interval mode needed to open a rest window.
     */
    private final int CHANGE_TIME = 30;//心率健身课程漏电的自动调睡眠阈时间

    /**
     * Consecutive samples in one band needed before that band's status is raised.
     */
    private final int CHANGE_10_TIME = 10;//心率健身课程漏电的自动调野外阈时间

    /**
     * Consecutive samples with a zero reading; drives the 5, 175 and 180 thresholds.
     */
    private int ecgTimeNull = 0;
    /**
     * The more* counters count samples at or below target-5, the less* counters samples at or
     * above target+5, each in its own 10-beat band.
     */
    private int lessTecg5Time = 0;

    private int lessTecg15Time = 0;

    private int lessTecg25Time = 0;
    private int moreTecg5Time = 0;
    private int moreTecg15Time = 0;

    private int moreTecg25Time = 0;

    private int sleepTecgTime = 0;
    /**
     * Stage where the current rest window began; -2 means none, and since -2 + 2 = 0, every stage
     * then counts as past the window.
     */
    private int restStageNum = -2;

    private Context mContext;

    public HrcsRunningParam(Context context) {
        this.mContext = context;
    }

    @Override
    public int isRunEnd() {

        // -1 means still running; any other value is cached. 0 is the set time, 1 the program
        // maximum.
        if (isRunEnd != -1) return isRunEnd;

        if (isSetTime) {
            isRunEnd = alreadyRunTime >= runMaxTime ? 0 : -1;
        }
        if (isRunEnd != -1) return isRunEnd;

        if (isOpenProgramMaxTime) {
            isRunEnd = alreadyRunTime >= programMaxTime ? 1 : -1;
        }

        return isRunEnd;
    }

    @Override
    public void getRunStageNum() {
        // Each call counts as one second; nothing advances on the cool-down page.
        if (isCoolDownPage) return;
        alreadyRunTime += 1000;
        mShowRunTime += 1000;
        // Under the set time, stage = elapsed / (runMaxTime / 30), so runMaxTime 600,000 and
        // 45,000 elapsed give stage 2. Past it, a stage is added each time getIsAccOneMin reports
        // true.
        if (alreadyRunTime < runMaxTime) {
            //按设定时间均分为30段
            runStageNum = (int) (mShowRunTime / (runMaxTime / 30f));
            if (runStageNum >= 30) {
                runStageNum = 0;
                isFirst = false;
                // The rest anchor has to move with the wrap, or the window comparisons in
                // actionByEcg would use the old numbering.
                shiftRestStageOnWrap();
            }
            getIsAccOneMin();
        } else {
            //超过设定时间后每满一分钟推进一段
            if (getIsAccOneMin()) {
                runStageNum++;
                if (runStageNum >= 30) {
                    runStageNum = 0;
                    isFirst = false;
                    shiftRestStageOnWrap();
                }
            }
        }
        super.getRunStageNum();
    }

    /**
     * Keeps the rest stage relative to the stage count after it wraps to 0; -2 stays reserved for
     * no rest phase.
     */
    private void shiftRestStageOnWrap() {
        // Only 29 stays relative: 29 - 30 = -1, so a rest begun on stage 29 still covers stage 0
        // (0 >= -1 and 0 < 1). Any earlier anchor would land on or below the -2 sentinel, so it
        // becomes -32, which puts every stage past its window.
        if (restStageNum != -2) {
            restStageNum = restStageNum - 30 > -2 ? restStageNum - 30 : -32;
        }
    }

    public int[] distanceImgs = {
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

    public int getDistance(boolean isMeasurementMetric) {

        float distance = (isMeasurementMetric ? UnitUtil.getFloatBy1f(0.4f) : UnitUtil.getKmToMile(0.4f));//娃娃一圈的距离
        float alreadyDis = isMeasurementMetric ? alreadyRunDistance : UnitUtil.getKmToMile(alreadyRunDistance);//小人已跑的距离
        float stageDis = alreadyDis % distance;
        //当前位置
        int position = Math.min((int) (stageDis * distanceImgs.length / distance), distanceImgs.length - 1);


        return distanceImgs[position];
    }


    //*********************************************************************//
//******************下面是漏电优化补偿机制*****************************//

    /**
     * 根据漏电值和状态自动调整速度及冲突提示
     */
    public int actionByEcg() {
        // Stays 0 only if no branch below assigns a status.
        int status = 0;
        Log.d("HrcsRunningParam", "======MachineManager.getInstance().ecgValue=======" + MachineManager.getInstance().ecgValue);
        // One-shot flag: restarts the no-signal count and is cleared so the reset happens once.
        if (resetEcg) {
            resetEcg = false;
            ecgTimeNull = 0;
            HRC_RUN_STATUS = CTConstant.HRC_NORMAL;
            status = HRC_RUN_STATUS;
        }
        Log.d("HrcsRunningParam", "=======Machi====" + HRC_RUN_STATUS + " status " + status);
        // A zero reading means no signal. Band and rest counts restart, and the status escalates
        // with consecutive zero samples: the 5th gives the 5-sample warning, the 175th the
        // pre-quit warning, the 180th quit. Between those, and past 180, it stays HRC_NO_HRC.
        if (MachineManager.getInstance().ecgValue == 0 && !isCoolDownPage) {
            HRC_RUN_STATUS = CTConstant.HRC_NO_HRC;
            status = HRC_RUN_STATUS;
            lessTecg5Time = 0;
            lessTecg15Time = 0;
            lessTecg25Time = 0;
            moreTecg5Time = 0;
            moreTecg15Time = 0;
            moreTecg25Time = 0;
            if (sleepTecgTime != 0) {
                sleepTecgTime = 0;
            }

            ecgTimeNull += 1;
            if (ecgTimeNull == 5) {
                HRC_RUN_STATUS = CTConstant.HRC_NO_HR_5_STATUS;
                status = HRC_RUN_STATUS;
            }
            if (ecgTimeNull == 175) {
                HRC_RUN_STATUS = CTConstant.HRC_NO_HR_BEFORE_QUIT;
                status = HRC_RUN_STATUS;
            }
            if (ecgTimeNull == 180) {
                HRC_RUN_STATUS = CTConstant.HRC_NO_HR_QUIT;
                status = HRC_RUN_STATUS;
            }
            return status;
        }
        if (MachineManager.getInstance().ecgValue != 0) {
            ecgTimeNull = 0;
            HRC_RUN_STATUS = CTConstant.HRC_NORMAL;
            status = HRC_RUN_STATUS;
        }
        // During warm-up only the signal check applies and no band is counted.
        if (isWarmUpPage) return status;

        // With no rest set, or once past the rest window, the status resets to normal.
        if (restStageNum != -2) {
            if (runStageNum >= restStageNum + 2) {
                HRC_RUN_STATUS = CTConstant.HRC_NORMAL;
                status = HRC_RUN_STATUS;
            }
        } else {
            HRC_RUN_STATUS = CTConstant.HRC_NORMAL;
            status = HRC_RUN_STATUS;
        }
        if (ecgTimeNull != 0) {
            ecgTimeNull = 0;
        }
        // Past the rest window the base status is HRC_MORE_20_WARM_UP_STATUS; inside it,
        // HRC_TARGET_HR_STATUS. With restStageNum at -2 the first always applies.
        if (runStageNum >= restStageNum + 2 && MachineManager.getInstance().ecgValue != 0) {
            HRC_RUN_STATUS = CTConstant.HRC_MORE_20_WARM_UP_STATUS;
            status = HRC_RUN_STATUS;
        } else if (MachineManager.getInstance().ecgValue != 0) {
            HRC_RUN_STATUS = CTConstant.HRC_TARGET_HR_STATUS;
            status = HRC_RUN_STATUS;
        }
        // A zero reading only gets here on the cool-down page, and nothing is counted then.
        if (MachineManager.getInstance().ecgValue == 0) return status;




        //添加间歇提示语
        if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_INTERVAL.ordinal()) {
            //如果处于休息与开始运动交接阶段
            if (runStageNum >= restStageNum && runStageNum < restStageNum + 2) {
                // Inside the two-stage rest window the rest status is returned at once and no
                // counter moves.
                return CTConstant.HRC_REST_STATUS;
            }
            //小于目标心率25下
            if (MachineManager.getInstance().ecgValue <= RunningDataManager.getInstance().targetHrc - 25) {
                // Interval mode counts only below-target bands. With target 140: 115 or less adds
                // to moreTecg25Time, above 115 up to 125 to moreTecg15Time, above 125 up to 135 to
                // moreTecg5Time. Anything above 135 clears every band count and adds to
                // sleepTecgTime.
                lessTecg5Time = 0;
                lessTecg15Time = 0;
                lessTecg25Time = 0;
                if (sleepTecgTime != 0) {
                    sleepTecgTime = 0;
                }
                // Other below-target counters are not cleared here, so several can grow across
                // alternating bands.
                moreTecg25Time++;
            } else if (MachineManager.getInstance().ecgValue > RunningDataManager.getInstance().targetHrc - 25 && MachineManager.getInstance().ecgValue <= RunningDataManager.getInstance().targetHrc - 15) {
                lessTecg5Time = 0;
                lessTecg15Time = 0;
                lessTecg25Time = 0;
                if (sleepTecgTime != 0) {
                    sleepTecgTime = 0;
                }
                moreTecg15Time++;
            } else if (MachineManager.getInstance().ecgValue > RunningDataManager.getInstance().targetHrc - 15 && MachineManager.getInstance().ecgValue <= RunningDataManager.getInstance().targetHrc - 5) {
                lessTecg5Time = 0;
                lessTecg15Time = 0;
                lessTecg25Time = 0;
                if (sleepTecgTime != 0) {
                    sleepTecgTime = 0;
                }
                moreTecg5Time++;
            } else {
                lessTecg5Time = 0;
                lessTecg15Time = 0;
                lessTecg25Time = 0;
                moreTecg5Time = 0;
                moreTecg15Time = 0;
                moreTecg25Time = 0;
                sleepTecgTime++;
            }
        } else {

            //小于目标心率25下
            if (MachineManager.getInstance().ecgValue <= RunningDataManager.getInstance().targetHrc - 25) {
                // Same below-target bands as interval mode. Above target, with target 140: 145 to
                // under 155 feeds lessTecg5Time, 155 to under 165 feeds lessTecg15Time, and 165 or
                // more feeds lessTecg25Time. Strictly between 135 and 145 clears all six.
                // sleepTecgTime is never incremented here, so only interval-mode samples can open
                // a rest.
                lessTecg5Time = 0;
                lessTecg15Time = 0;
                lessTecg25Time = 0;
                if (sleepTecgTime != 0) {
                    sleepTecgTime = 0;
                }
                moreTecg25Time++;
                Log.d("HrcsRunningParam", "==========1=====status=======");
            } else if (MachineManager.getInstance().ecgValue > RunningDataManager.getInstance().targetHrc - 25 && MachineManager.getInstance().ecgValue <= RunningDataManager.getInstance().targetHrc - 15) {
                lessTecg5Time = 0;
                lessTecg15Time = 0;
                lessTecg25Time = 0;
                if (sleepTecgTime != 0) {
                    sleepTecgTime = 0;
                }
                moreTecg15Time++;
                Log.d("HrcsRunningParam", "==========2=====status=======");

            } else if (MachineManager.getInstance().ecgValue > RunningDataManager.getInstance().targetHrc - 15 && MachineManager.getInstance().ecgValue <= RunningDataManager.getInstance().targetHrc - 5) {
                lessTecg5Time = 0;
                lessTecg15Time = 0;
                lessTecg25Time = 0;
                if (sleepTecgTime != 0) {
                    sleepTecgTime = 0;
                }
                moreTecg5Time++;
                Log.d("HrcsRunningParam", "==========3=====status=======");
            } else if (MachineManager.getInstance().ecgValue >= RunningDataManager.getInstance().targetHrc + 5 && MachineManager.getInstance().ecgValue < RunningDataManager.getInstance().targetHrc + 15) {
                moreTecg5Time = 0;
                moreTecg15Time = 0;
                moreTecg25Time = 0;
                if (sleepTecgTime != 0) {
                    sleepTecgTime = 0;
                }
                lessTecg5Time++;
                Log.d("HrcsRunningParam", "==========4=====status=======");
            } else if (MachineManager.getInstance().ecgValue >= RunningDataManager.getInstance().targetHrc + 15 && MachineManager.getInstance().ecgValue < RunningDataManager.getInstance().targetHrc + 25) {
                moreTecg5Time = 0;
                moreTecg15Time = 0;
                moreTecg25Time = 0;
                if (sleepTecgTime != 0) {
                    sleepTecgTime = 0;
                }
                lessTecg15Time++;
                Log.d("HrcsRunningParam", "==========5=====status=======");
            } else if (MachineManager.getInstance().ecgValue >= RunningDataManager.getInstance().targetHrc + 25) {
                moreTecg5Time = 0;
                moreTecg15Time = 0;
                moreTecg25Time = 0;
                if (sleepTecgTime != 0) {
                    sleepTecgTime = 0;
                }
                lessTecg25Time++;
                Log.d("HrcsRunningParam", "==========6=====status=======");
            } else {
                lessTecg5Time = 0;
                lessTecg15Time = 0;
                lessTecg25Time = 0;
                moreTecg5Time = 0;
                moreTecg15Time = 0;
                moreTecg25Time = 0;
                Log.d("HrcsRunningParam", "==========7=====status=======");
            }
        }
        //连续心率休息30下 进入休息阶段
        if (sleepTecgTime == CHANGE_TIME && runStageNum >= restStageNum + 2) {
            Support.buzzerRingOnce();
            sleepTecgTime = 0;
            restStageNum = runStageNum;
            HRC_RUN_STATUS = CTConstant.HRC_REST_STATUS;
            status = HRC_RUN_STATUS;
        }

        // Once a rest window has been set and passed, the base status becomes HRC_WORK_STATUS.
        if ((status == CTConstant.HRC_TARGET_HR_STATUS || status == CTConstant.HRC_MORE_20_WARM_UP_STATUS) && restStageNum != -2 && runStageNum >= restStageNum + 2) {
            HRC_RUN_STATUS = CTConstant.HRC_WORK_STATUS;
            status = HRC_RUN_STATUS;
        }

        // A band fires when its counter reaches 10, and the counter restarts, so a steady band
        // repeats its status every 10 samples. If several fire on one call, the later check wins,
        // with moreTecg25Time checked last.
        if (lessTecg5Time == CHANGE_10_TIME && runStageNum >= restStageNum + 2) {
            lessTecg5Time = 0;
            HRC_RUN_STATUS = CTConstant.HRC_LESS_5_STATUS;
            status = HRC_RUN_STATUS;
        }
        if (lessTecg15Time == CHANGE_10_TIME && runStageNum >= restStageNum + 2) {
            lessTecg15Time = 0;
            HRC_RUN_STATUS = CTConstant.HRC_LESS_15_STATUS;
            status = HRC_RUN_STATUS;
        }
        if (lessTecg25Time == CHANGE_10_TIME && runStageNum >= restStageNum + 2) {
            lessTecg25Time = 0;
            HRC_RUN_STATUS = CTConstant.HRC_LESS_25_STATUS;
            status = HRC_RUN_STATUS;
        }
        if (moreTecg5Time == CHANGE_10_TIME && runStageNum >= restStageNum + 2) {
            moreTecg5Time = 0;
            HRC_RUN_STATUS = CTConstant.HRC_MORE_5_STATUS;
            status = HRC_RUN_STATUS;
        }
        if (moreTecg15Time == CHANGE_10_TIME && runStageNum >= restStageNum + 2) {
            moreTecg15Time = 0;
            HRC_RUN_STATUS = CTConstant.HRC_MORE_15_STATUS;
            status = HRC_RUN_STATUS;
        }
        if (moreTecg25Time == CHANGE_10_TIME && runStageNum >= restStageNum + 2) {
            moreTecg25Time = 0;
            HRC_RUN_STATUS = CTConstant.HRC_MORE_25_STATUS;
            status = HRC_RUN_STATUS;
        }

        return status;
    }


}
