/*
 * Holds fixed limits and defaults as public static final fields: display caps, user-profile
 * ranges, metric and imperial speed ranges, heart-rate, power, wheel and lubrication limits, and
 * on/off flags. There is no logic beyond constant expressions. Each field is a compile-time
 * constant that Java copies into the classes using it, so changing a value requires rebuilding
 * those classes.
 */
package com.galronor.treadmill.common;

/**
 * 静态参数类
 *
 */
public class InitParam {

    /**
     * 10 * 3600 * 1000 - 1000 = 35999000, one second short of ten hours if read as milliseconds,
     * i.e. 9:59:59. This matches MAX_TIME_HR 9 and MAX_TIME_MIN_SEC 59. The product is computed in
     * int, and 36000000 fits without overflow before being widened to long.
     */
    public static final long MaxShowTime = 10 * 3600 * 1000 - 1000;

    public static final int MAX_TIME_MIN_SEC = 59;
    public static final int MAX_TIME_HR = 9;
    /**
     * 30 * 60 = 1800, the same value as defaultTime.
     */
    public static final long Default_Max_Program_Time = 30 * 60; //最大的跑步程序默认时间
    public static final float MinDis = 0.f;

    public static final int MinWeight = 10;
    public static final int MinAge = 10;
    public static final int MinCalories = 20;
    public static final float MinGoalDis = 0.2f;
    /**
     * The AC limits are 100 to 800 with AC_SHRINK 20, and the DC limits are 15 to 220 with
     * DC_SHRINK 2. Keep each group's values consistent when changing one of them.
     */
    public static final int MaxAD = 800;
    public static final int MaxAD_DC = 220;
    public static final int MinAD = 100;
    public static final int MinAD_DC = 15;
    public static final int AC_SHRINK = 20;
    public static final int DC_SHRINK = 2;
    public static final int TOTAL_RUN_INTERVAL_NUM = 30;


    /**
     * The display caps are larger than the input limits further down: MaxShowDistances is 999.99
     * against MaxDis 99.9, and MaxShowSteps is 99999 against MaxSteps 65535.
     */
    public static final int MaxShowSteps = 99999;
    public static final float MaxShowDistances = 999.99f;

    //target hrc
    public static final int MIN_TARGET_HEART_RATE = 50;
    /**
     * This 50 to 220 range is separate from MinTargethr and MaxTargethr (80 to 180) below; nothing
     * ties the two pairs together.
     */
    public static final int MAX_TARGET_HEART_RATE = 220;

    public static final int MAX_INCLINE_MAX = 15;
    public static final int MAX_INCLINE_MIN = 10;

    public static final int CountDown = 2;


    public static final int defaultAge = 35;
    public static final float defaultGoalTime = 0;
    public static final double defaultGoalDistance = 0;
    public static final int defaultGoalCalories = 0;
    public static final int defaultTime = 30 * 60;
    /**
     * MaxTargetPowerOfUR (700) and MaxTargetPowerOfE (500) share the same floor, MinTargetPower,
     * which is 50.
     */
    public static final int MaxTargetPowerOfUR = 700;
    public static final int MaxTargetPowerOfE = 500;
    public static final int MinTargetPower = 50;
    public static final int defaultWeight = 70;
    public static final int defaultHeight = 180;

    /**
     * Each default lies inside its own range: wheel size 2.5 within 0.5 to 4, and speed rate 63
     * within 30 to 150.
     */
    public static final float DEFAULT_WHEEL_SIZE = 2.5f;
    public static final float MIN_WHEEL_SIZE = 0.5f;
    public static final float MAX_WHEEL_SIZE = 4f;

    public static final float DEFAULT_SPEED_RATE = 63f;
    public static final float MIN_SPEED_RATE = 30f;
    public static final float MAX_SPEED_RATE = 150f;


    /**
     * Metric and imperial speed limits come in matching sets. The 400, 800 and 1000 groups raise
     * the top speed from 18 to 20 to 21 in metric and from 11 to 12 to 13 in imperial. Each
     * DEFAULT_MAX_ value equals its MAX_SPEED_MAX_ counterpart.
     */
    public static final float MIN_SPEED_MAX_METRIC = 1.0f;
    public static final float MIN_SPEED_MIN_METRIC = 0.8f;
    public static final float MAX_SPEED_MAX_400_METRIC = 18f;
    public static final float DEFAULT_MAX_SPEED_400_METRIC = 18f;
    public static final float DEFAULT_MIN_SPEED_METRIC = 0.8f;

    public static final float MIN_SPEED_MAX_IMPERIAL = 0.6f;
    public static final float MIN_SPEED_MIN_IMPERIAL = 0.5f;
    public static final float MAX_SPEED_MAX_400_IMPERIAL = 11f;
    public static final float DEFAULT_MAX_SPEED_400_IMPERIAL = 11f;
    public static final float DEFAULT_MIN_SPEED_IMPERIAL = 0.5f;

    public static final float MAX_SPEED_MAX_800_METRIC = 20f;
    public static final float MAX_SPEED_MAX_800_IMPERIAL = 12f;
    public static final float DEFAULT_MAX_SPEED_800_METRIC = 20f;

    public static final float DEFAULT_MAX_SPEED_800_IMPERIAL = 12f;

    public static final float MAX_SPEED_MIN_METRIC = 16f;

    public static final float MAX_SPEED_MIN_IMPERIAL = 10f;

    public static final float MAX_SPEED_MAX_1000_METRIC = 21f;

    public static final float MAX_SPEED_MAX_1000_IMPERIAL = 13f;

    public static final int MIN_MY_STRIDE_LENGHTH = 19;
    public static final int MAX_MY_STRIDE_LENGHTH = 25;

    public static final int MIN_REPETITION = 4;
    public static final int MAX_REPETITION = 100;

    public static final float DEFAULT_MAX_SPEED_1000_METRIC = 21f;

    public static final float DEFAULT_MAX_SPEED_1000_IMPERIAL = 13f;

    public static final int MaxHeight_metric = 200;
    public static final int MinHeight_metric = 100;
    public static final int MaxHeight_ft_imperial = 6;
    public static final int MinHeight_ft_imperial = 11;

    public static final int MaxAge = 99;
    public static final int MaxWeight = 226;
    public static final int MaxCalories = 999;
    public static final float MaxShowCalories = 9999;
    public static final float MaxShowElevationGain = 9999;

    public static final long  runMaxDis= 12000;

    public static final int MAX_LUB_DIS = 6 * 1000;
    public static final int MAX_LUB_DIS_AC_FIRST = 6 * 1000;
    /**
     * MAX_LUB_DIS / 15 is integer division, 6000 / 15 = 400, and the result becomes 400.0f only
     * afterwards. A value not divisible by 15 would lose its fraction before that conversion.
     */
    public static final float MaxLubeDis = MAX_LUB_DIS / 15;
    public static final float MaxLubeDisMetric = 250;
    /**
     * 6 * 625 = 3750.
     */
    public static final int MAX_LUB_DIS_ENGLISH = 6 * 625;
    public static final int MaxLevel = 30;
    public static final int MinLevel = 1;
    public static final float MaxSpeed = 24f;
    public static final float MinSpeed = 0.8f;

    public static final int MaxIncline = 30;
    public static final int MinIncline = 1;
    public static final boolean SpeedMode = false;
    public static final float MaxDis = 99.9f;
    public static final float MaxGoalDis = 99.9f;
    /**
     * 65535 is the largest value an unsigned 16-bit field can hold.
     */
    public static final int MaxSteps = 65535;

    public static final int MinTargethr = 80;
    public static final int MaxTargethr = 180;

    /**
     * The cast makes each one a float; the values run from 2.0 to 10.0 in steps of 2.
     */
    public final static float KEY_CMD_2 = (float) 2.0;
    public final static float KEY_CMD_4 = (float) 4.0;
    public final static float KEY_CMD_6 = (float) 6.0;
    public final static float KEY_CMD_8 = (float) 8.0;
    public final static float KEY_CMD_10 = (float) 10.0;

    public final static boolean InclineRevert = false;

    public static final boolean KEY_CMD_CUSTOM_KEY = true;

    /**
     * WARM_UP_TIME and COOL_DOWN_TIME are both 180, which is three minutes if counted in seconds
     * like the 30 * 60 defaults above.
     */
    public final static int WARM_UP_TIME = 180;

    public final static int COOL_DOWN_TIME = 180;

    public static final boolean BuzzerON = true;


}
