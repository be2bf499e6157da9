/*
 * Computes workout figures for a treadmill-family machine app: distance, calories, METs, watts,
 * pace, elevation, heart-rate targets, VO2 max estimates and speed from rpm. Several methods read
 * MachineManager's singleton deviceType and, for E1000 or E1200, switch to rpm-based formulas or a
 * 13.2 factor in place of 12, so results depend on that state at call time. Watts come from
 * RunParamTableManager's wattTable and feed both the calorie and MET methods.
 */
package com.galronor.treadmill.util;

import android.util.Log;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.runningActivity.RunParamTableManager;

import java.text.DecimalFormat;
import java.util.Locale;

public class FormulaUtil {

    private FormulaUtil() {
    }
    public static float getRunDistances(float speed, float time) {

        // For E1000 and E1200 the speed argument is ignored; distance is curRpm from
        // MachineManager run through the same factors as getSpeedKmOneP, times time, rounded to
        // six decimals.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()) {
            return (float) (Math.round(MachineManager.getInstance().curRpm * 57.0/12.0/5280.0 * time * 1.609 * 60 * 1000000.0) / 1000000.0);
        }
        else if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            return (float) (Math.round(MachineManager.getInstance().curRpm * 57.0/12.0/5280.0 * time * 1.609 * 60 * 1000000.0) / 1000000.0);
        }
        else {
            // speed times time, rounded to six decimals; getRunDistancesNoE1000 always takes this
            // path whatever the device.
            return (float) (Math.round(speed * time * 1000000) / 1000000.0);
        }

    }

    public static float getRunDistancesNoE1000(float speed, float time) {
        return (float) (Math.round(speed * time * 1000000) / 1000000.0);
    }

    public static float getRunCaloriesPerSecond(float weight, float rpm, float level) {

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()) {
            // Watts weigh 13.2 on E1000 and E1200 and 12 on other devices; the sum is divided by
            // 12000.
            return (3.5f * weight + getWattValue((int)rpm, (int)level) * 13.2f) / 12000.0f;
        }
        else if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            return (3.5f * weight + getWattValue((int)rpm, (int)level) * 13.2f) / 12000.0f;
        }
        else {
            return (3.5f * weight + getWattValue((int)rpm, (int)level) * 12) / 12000.0f;
        }
    }

    // 获取Watt
    public static int getWattValue(int rpm, int level) {

        // Zero rpm short-circuits to 0 watts; any other rpm is held to 10..120.
        if (rpm == 0) {
            return 0;
        }
        if (rpm < 10) {
            rpm = 10;
        }
        if (rpm > 120) {
            rpm = 120;
        }
        else {
            Math.round((rpm-10) / 10.0f);
        }

        // A level outside 1..30 falls back to level 1 and is not clamped to 30.
        if (level < 1 || level > 30) {
            level = 1;
        }

        // Between two table columns: interpolate linearly
        if ((rpm-10)%10 != 0) {
            // Example, rpm 47 at level 3: index 3, so the result is table[2][3] plus
            // round((table[2][4] - table[2][3]) / 10 * 7). rpm above 110 gives index 10, so the
            // table needs at least 12 columns.
            int rpmIndex = (rpm - 10) / 10;

            int dateParam = (RunParamTableManager.getInstance(null).wattTable[level-1][rpmIndex+1] - RunParamTableManager.getInstance(null).wattTable[level-1][rpmIndex]);
            return Math.round(dateParam / 10.0f * (rpm % 10)) + RunParamTableManager.getInstance(null).wattTable[level-1][rpmIndex];

        }

        // Exact multiples land here, e.g. rpm 120 reads column 11.
        int rpmIndex = Math.round((rpm-10) / 10.0f);
        if (rpmIndex > 12 || rpmIndex < 0) {
            rpmIndex = 0;
        }
        return RunParamTableManager.getInstance(null).wattTable[level-1][rpmIndex];

    }

    public static float getMETs(float weight, float rpm, float level) {

        float oxygenCosts;

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()) {
            oxygenCosts = 3.5f * weight + getWattValue((int)rpm, (int)level) * 13.2f;
        }
        else if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            oxygenCosts = 3.5f * weight + getWattValue((int)rpm, (int)level) * 13.2f;
        }
        else {
            oxygenCosts = 3.5f * weight + getWattValue((int)rpm, (int)level) * 12;
        }

        // Dividing by 3.5 and weight needs a non-zero weight.
        return oxygenCosts / 3.5f / weight;
    }

    public static float getPaceSpeed(float speed, boolean isMetric) {

        float paceSpeed;
        if (isMetric) {
            // Metric path divides the rounded speed by 1000, e.g. 8500 gives 8.5.
            paceSpeed = (float)(Math.round(speed) / 1000.0);
        }
        else {
            paceSpeed = (float)(Math.round(UnitUtil.getMileToKmByFloat4(speed) / 60.0f * 1000.0f) / 1000.0);
        }
        return paceSpeed;
    }



    /**
     * Returns "-:-" unless speed is above 1.6 (metric) or at least 1 after conversion to miles and
     * one-decimal rounding (imperial).
     */
    public static String getPaceTimeString(float speed, boolean isMetric) {
        String curValueString = "-:-";
        if (!isMetric) {
            float curValue = UnitUtil.getKmToMile(speed);
            curValue = UnitUtil.getFloatBy1f(curValue);
            if (curValue >= 1) {
                // 3600 / v / 60 is minutes per unit distance, e.g. 10 gives 6.
                int minute = UnitUtil.getFloatToIntClear((3600.0f / curValue / 60.0f));
                int second = UnitUtil.getFloatToInt(((60.0f % curValue) / curValue) * 60);
                curValueString = String.format("%02d:%02d", minute, second);

                return curValueString;
            }
        }
        else {
            if (speed > 1.6f) {
                int minute = UnitUtil.getFloatToIntClear((3600.0f / speed / 60.0f));
                int second = UnitUtil.getFloatToInt(((60.0f % speed) / speed) * 60);
                curValueString = String.format("%02d:%02d", minute, second);
            }
        }
        return curValueString;
    }

    public static String getNewPaceTimeString(float speed, float incline) {
        float speedValue = UnitUtil.getKmToMileByFloat1(speed);
        float inclineValue = incline;

        // Speed in miles is raised by incline * 9 / 200 of itself and rounded to one decimal; then
        // 60 divided by it, rounded to one decimal, times 60000 gives milliseconds. Example: 6 at
        // incline 10 gives 8.7, then 6.9, then 414000 ms.
        float speedValueInclineNew = (float)Math.round((speedValue * inclineValue * 9 / 200 + speedValue) * 10) / 10;
        speed = (float)(Math.round(1/speedValueInclineNew*60 * 10)) / 10*60*1000;

        return TimeStringUtil.getMsToMinSecValue(speed);
    }

    public static float getElevationGain(float curDistance, float incline) {
        float elevationGain;

        // Zero or negative incline gives no gain.
        if (incline <= 0) {
            return 0;
        }

        // Incline is a percentage, e.g. distance 1000 at 5 gives 50.
        elevationGain = (float)(curDistance * (incline * 0.01));

        return elevationGain;
    }

    public static float getFlightsClimbed(float elevationGain) {

        if (elevationGain == 0) {
            return 0;
        }
        // Every 10 units of gain counts as one flight, rounded, so 50 gives 5 and 14 gives 1.
        return (float) Math.round(elevationGain / 10);
    }

    public static float claAvgSpeed(float time, float distance) {

        // Equals distance * 3,600,000 / time, rounded to three decimals; distance 1 over time 3600
        // gives 1000.
        float speed = distance / ((time / 60 / 60) / 1000);

        return (float)(Math.round(speed * 1000) / 1000.0);
    }

    public static String calSpeedBasisDistanceTime(float distanceValue, float timeValue, float minSpeed, float maxSpeed) {
        // Times under about one return "0.0" before any division.
        if (timeValue < 0.99999 || timeValue == 0) {
            return String.format(Locale.ENGLISH, "%.1f", 0.0f);
        }
        if (timeValue == 0) {
            timeValue = 1;
        }

        float nSpeed = (float) (distanceValue / ((timeValue / 60.0) / 60.0 / 1000.0));
        // Floored to one decimal, then held to minSpeed..maxSpeed.
        nSpeed = (float)(Math.floor(nSpeed * 10) / 10);

        if (nSpeed > maxSpeed) {
            nSpeed = maxSpeed;
        }
        else if (nSpeed < minSpeed) {
            nSpeed = minSpeed;
        }

        DecimalFormat df = new DecimalFormat("0.0");

        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
        String s = String.format(Locale.ENGLISH, "%.1f", nSpeed);
        Log.d("summ", distanceValue + "-----" + timeValue + "----" + minSpeed + "-----" + maxSpeed + "<<<<" + s);

        return s;
    }


    public static int getTHR(int age, float p) {

        // Percentage p of 220 minus age, rounded; age 40 at 70 gives 126.
        return (int) Math.round((220 - age) * p * 0.01);
    }

    public static int getMinTHR(int age) {

        // Half of 220 minus age, so age 40 gives 90.
        return Math.round((220 - age) * 0.5f);
    }

    public static float getTHRReFloat(int age, float p) {
        return (float)((220 - age) * p * 0.01);
    }

    /**
     * Age 40 gives round(180 * 0.85) = 153.
     */
    public static int getFitnessHeartRate(int age) {
        return getTHR(age, 85.0f);
    }

    public static int getTHR20(int age, float p) {
        // Difference of two rounded targets; age 40 at 70 gives 126 - 36 = 90.
        return Math.round(getTHR(age, p) - getTHR(age, 20.0f));
    }

    public static int getThrP(int age, int thr) {
        // Inverse of getTHR: age 40 with 126 gives 70.
        return Math.round(thr * 100.0f / (220 - age));
    }

    public static int getThrPByFloat(int age, float thr) {
        return Math.round(thr * 100 / (220 - age));
    }

    /**
     * gender 0 takes the cubic formula and any other value the linear one; min 10 gives 34.06 for
     * gender 0 and 39.9 otherwise.
     */
    public static float getBruceVO2Max(float min, int gender) {

        float vo2Max;

        /*
            The VO2 max score is determined by plugging in the total run time in minutes using the
            following formula:
            Male: 14.76 - ( 1.3798 x Time ) + ( 0.451 x Time2 ) - ( 0.012 x Time3 )
            Female: 4.38  x RunTime in Minutes - 3.9 ==> VO2 Max
        */
        if (gender == 0) {
            vo2Max = (float)(14.76 - 1.3798 * min + 0.451 * min * min - 0.012 * min * min * min);
        }
        else {
            vo2Max = (float)(4.38 * min - 3.9);
        }

        return UnitUtil.getFloatBy2f(vo2Max);
    }

    public static float getGerkinVO2Max(long second) {

        // Up to 60 seconds scores index 0; after that each index covers a further 15 seconds.
        if (second <= 60) {
            return gerkinScore[0];
        }

        int tg = 0;
        // Stops at the first i with second at most 60 + 15i, e.g. 100 seconds stops at i = 3 and
        // returns 34.65. Beyond 660 seconds the loop ends on the last index, 40.
        for(int i=0; i<gerkinScore.length; i++) {
            tg = i;
            if (second <= 60 + i * 15) {
                break;
            }
        }
        return gerkinScore[tg];
    }

    public static float getBIMB(boolean isMetric, float userWeight, float userHeight) {
        float bim;
        if (!isMetric) {
            // The imperial result is scaled by 703, the metric one is weight over height squared;
            // 70 and 1.75 give about 22.86.
            bim = (float)(703 * userWeight / (Math.pow(userHeight, 2)));
        }
        else {
            bim = (float)(userWeight / (Math.pow(userHeight, 2)));
        }

        return bim;

    }

    public static float getWFIVO2Max(float min, float bim) {

        // min 10 with bim 22.86 gives about 50.99.
        return UnitUtil.getFloatBy2f((float)(min * 1.241 + 56.981 - 0.805 * bim));
    }

    /**
     * 41 scores read by getGerkinVO2Max; it is initialised with the class, so it is ready before
     * any call.
     */
    private static float[] gerkinScore = new float[]{ 31.15f, 32.55f, 33.6f, 34.65f, 35.35f, 37.45f, 39.55f, 41.3f, 43.4f, 44.1f, 45.15f, 46.2f, 46.5f, 48.6f, 50.0f, 51.4f, 52.8f, 53.9f, 54.9f, 56.0f, 57.0f, 57.7f, 58.8f, 60.2f, 61.2f, 62.3f, 63.3f, 64.0f, 65.0f, 66.5f, 68.2f, 69.0f, 70.7f, 72.1f, 73.1f, 73.8f, 74.9f, 76.3f, 77.7f, 79.1f, 80.0f };

    public static float getSpeedMileOneP(int rpm) {

        if(MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()){
            // rpm 60 gives 3.2386, shown as 3.2; the km version multiplies by 1.609 and gives 5.2.
            return (float) (Math.round(rpm * 57.0 / 12.0 / 5280.0 * 60  * 10.0) / 10.0);
        }else if(MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()){
            return (float) (Math.round(rpm * 57.0 / 12.0 / 5280.0 * 60  * 10.0) / 10.0);
        }else {
            // Other devices use a fixed factor per rpm: 60 gives 9.3, and getSpeedKmOneP
            // multiplies by 1.6 to give 14.9.
            float i = ((rpm * 0.1546995f) * 10);
            return (float) (Math.round(i) / 10.0);
        }
    }

    public static float getSpeedKmOneP(int rpm) {

        if(MachineManager.getInstance().deviceType == CTConstant.Device.E1000.ordinal()){
            return (float) (Math.round(rpm * 57.0 / 12.0 / 5280.0 * 1.609 * 60  * 10.0) / 10.0);
        }else if(MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()){
            return (float) (Math.round(rpm * 57.0 / 12.0 / 5280.0 * 1.609 * 60  * 10.0) / 10.0);
        }else {
            float i = ((rpm * 0.1546995f * 1600 / 1000) * 10);
            return (float) (Math.round(i) / 10.0);
        }
    }

}
