/*
 * Wraps one private SharedPreferences file under fixed keys. Each getter reads a value or its
 * default, and each setter writes with apply(), which updates memory at once and writes the disk
 * later. Several getters ignore storage and return InitParam constants, and the minimum AD and
 * shrink values depend on the stored device type. The error history and the brake PWM tables use a
 * key prefix plus an index. myContext must be set before any call that passes a null context, and
 * before the two stored incline getters are used.
 */
package com.galronor.treadmill.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.InitParam;

/**
 * 参数存储 (SharedPreferences). A null context falls back to myContext (the application).
 * Distances are in km, speeds in km/h (English speeds in mile/h), times in seconds.
 */
public class StorageParam {

    // 应用上下文, context 为 null 时使用
    public static Context myContext;

    private static final String PREFS_NAME = "treadmill_param";

    private static final String DEVICE_TYPE = "device_type";
    private static final String IS_INNER_LOGO = "is_inner_logo";
    private static final String IS_REBOOT_CALIBRATION = "is_reboot_calibration";
    private static final String RUN_MODE = "run_mode";
    private static final String BRIGHTNESS = "brightness";
    private static final String IS_METRIC = "is_metric";
    private static final String IS_OPEN_DISPLAY_MODE = "is_open_display_mode";
    private static final String IS_SET_SALES = "is_set_sales";
    private static final String IS_OPEN_USER_SETTING = "is_open_user_setting";
    private static final String STRIDE_BACK_21 = "stride_back_21";
    private static final String IS_OPEN_PROGRAM_MAX_TIME = "is_open_program_max_time";
    private static final String IS_FIRST_LUBE = "is_first_lube";
    private static final String BUZZER = "buzzer";
    private static final String IS_OPEN_COMMERCIAL = "is_open_commercial";
    private static final String SAFETY_MODE = "safety_mode";
    private static final String UNMANNED_MODE = "unmanned_mode";
    private static final String VR_SPEED = "vr_speed";
    private static final String IS_OPEN_CUSTOM_KEY = "is_open_custom_key";
    private static final String IS_WPA_CONNECT_NEW_WIFI = "is_wpa_connect_new_wifi";
    private static final String MAX_LUBE_DIS = "max_lube_dis";
    private static final String RUN_LUBE_DIS = "run_lube_dis";
    private static final String RUN_TOTAL_DIS = "run_total_dis";
    private static final String RUN_TOTAL_TIME = "run_total_time";
    private static final String PROGRAM_RUN_MAX_TIME = "program_run_max_time";
    private static final String KEY_CMD_INCLINE_2 = "key_cmd_incline_2";
    private static final String KEY_CMD_INCLINE_10 = "key_cmd_incline_10";
    /**
     * Prefix of the keys history_error_0 to history_error_5 that saveHistoryError writes.
     */
    private static final String HISTORY_ERROR = "history_error_";
    /**
     * Prefix of keys of the form pwm_<deviceType>_<index>, so each device type keeps its own
     * table.
     */
    private static final String PWM = "pwm_";

    // 错误历史记录条数, 0 为最新
    private static final int HISTORY_ERROR_COUNT = 6;
    // 每个机型的刹车 PWM 表长度
    private static final int PWM_COUNT = 36;

    /**
     * Every context of the app opens the same named file. If both context and myContext are null,
     * ctx is dereferenced and a NullPointerException is thrown.
     */
    private static SharedPreferences getSp(Context context) {
        Context ctx = (context != null) ? context : myContext;
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Any other stored type, including the U1000 default, counts as a DC board in getMinAd and
     * getShrink.
     */
    private static boolean isAC(Context context) {
        // E1200 为交流板, 其他为直流板
        return getDeviceType(context) == CTConstant.Device.E1200.ordinal();
    }

    /******************** int ********************/

    public static int getDeviceType(Context context) {
        // The type is stored as an enum ordinal, so reordering CTConstant.Device changes what
        // values already saved mean. If nothing is stored, it reads as U1000.
        return getSp(context).getInt(DEVICE_TYPE, CTConstant.Device.U1000.ordinal());
    }

    public static void setDeviceType(Context context, int type) {
        getSp(context).edit().putInt(DEVICE_TYPE, type).apply();
    }

    // 0 logo1, 1 logo2, 2 自定义图片, 3 自定义文字
    public static int getIsInnerLogo(Context context) {
        return getSp(context).getInt(IS_INNER_LOGO, 0);
    }

    public static void setIsInnerLogo(Context context, int status) {
        getSp(context).edit().putInt(IS_INNER_LOGO, status).apply();
    }

    public static int getIsRebootCalibration(Context context) {
        // Stored as the ordinal of CTConstant.RebootCalibration. The default is the ordinal of
        // REBOOT_CALIBRATION_NORMAL.
        return getSp(context).getInt(IS_REBOOT_CALIBRATION, CTConstant.RebootCalibration.REBOOT_CALIBRATION_NORMAL.ordinal());
    }

    public static void setIsRebootCalibration(Context context, int status) {
        getSp(context).edit().putInt(IS_REBOOT_CALIBRATION, status).apply();
    }

    // -1 未设置
    public static int getRunMode(Context context) {
        return getSp(context).getInt(RUN_MODE, -1);
    }

    public static void setRunMode(Context context, int mode) {
        getSp(context).edit().putInt(RUN_MODE, mode).apply();
    }

    public static int getBrightness(Context context) {
        // Falls back to 255 until setBrightness has written a value.
        return getSp(context).getInt(BRIGHTNESS, 255);
    }

    public static void setBrightness(Context context, int brightness) {
        getSp(context).edit().putInt(BRIGHTNESS, brightness).apply();
    }

    public static int getStride(Context context) {
        // This and the following level getters return InitParam constants. The context is ignored
        // and nothing is read from storage.
        return InitParam.MIN_MY_STRIDE_LENGHTH;
    }

    public static int getMinAd(Context context) {
        // Example: with E1200 stored, this returns InitParam.MinAD; with nothing stored, the
        // default is U1000, so it returns MinAD_DC.
        return isAC(context) ? InitParam.MinAD : InitParam.MinAD_DC;
    }

    public static int getShrink(Context context) {
        return isAC(context) ? InitParam.AC_SHRINK : InitParam.DC_SHRINK;
    }

    public static int getMaxLevel(Context context) {
        return InitParam.MaxLevel;
    }

    public static int getMinLevel(Context context) {
        return InitParam.MinLevel;
    }

    /******************** boolean ********************/

    public static boolean getIsMetric(Context context) {
        // Metric is the default until setUnit writes false.
        return getSp(context).getBoolean(IS_METRIC, true);
    }

    // getIsMetric 的设置
    public static void setUnit(Context context, boolean isMetric) {
        getSp(context).edit().putBoolean(IS_METRIC, isMetric).apply();
    }

    public static boolean getIsOpenDisplayMode(Context context) {
        return getSp(context).getBoolean(IS_OPEN_DISPLAY_MODE, false);
    }

    public static void setIsOpenDisplayMode(Context context, boolean status) {
        getSp(context).edit().putBoolean(IS_OPEN_DISPLAY_MODE, status).apply();
    }

    public static boolean getIsSetSales(Context context) {
        return getSp(context).getBoolean(IS_SET_SALES, false);
    }

    public static void setIsSetSales(Context context, boolean status) {
        getSp(context).edit().putBoolean(IS_SET_SALES, status).apply();
    }

    public static boolean getIsOpenUserSetting(Context context) {
        return getSp(context).getBoolean(IS_OPEN_USER_SETTING, true);
    }

    public static void setIsOpenUserSetting(Context context, boolean status) {
        getSp(context).edit().putBoolean(IS_OPEN_USER_SETTING, status).apply();
    }

    public static boolean getStrideBack21(Context context) {
        return getSp(context).getBoolean(STRIDE_BACK_21, false);
    }

    public static void setStrideBack21(Context context, boolean status) {
        getSp(context).edit().putBoolean(STRIDE_BACK_21, status).apply();
    }

    public static boolean getIsOpenProgramMaxTime(Context context) {
        return getSp(context).getBoolean(IS_OPEN_PROGRAM_MAX_TIME, false);
    }

    public static void setIsOpenProgramMaxTime(Context context, boolean status) {
        getSp(context).edit().putBoolean(IS_OPEN_PROGRAM_MAX_TIME, status).apply();
    }

    public static boolean getIsFirstLube(Context context) {
        // Reads true until setIsFirstLube(false) is stored.
        return getSp(context).getBoolean(IS_FIRST_LUBE, true);
    }

    public static void setIsFirstLube(Context context, boolean status) {
        getSp(context).edit().putBoolean(IS_FIRST_LUBE, status).apply();
    }

    public static boolean getBuzzer(Context context) {
        // The default comes from InitParam.BuzzerON. Support.buzzerOn reads this with a null
        // context, so there it goes through myContext.
        return getSp(context).getBoolean(BUZZER, InitParam.BuzzerON);
    }

    public static void setBuzzer(Context context, boolean status) {
        getSp(context).edit().putBoolean(BUZZER, status).apply();
    }

    public static boolean getIsOpenCommercial(Context context) {
        return getSp(context).getBoolean(IS_OPEN_COMMERCIAL, false);
    }

    public static void setIsOpenCommercial(Context context, boolean status) {
        getSp(context).edit().putBoolean(IS_OPEN_COMMERCIAL, status).apply();
    }

    public static boolean getSafetyMode(Context context) {
        return getSp(context).getBoolean(SAFETY_MODE, false);
    }

    public static void setSafetyMode(Context context, boolean status) {
        getSp(context).edit().putBoolean(SAFETY_MODE, status).apply();
    }

    public static boolean getUnmannedMode(Context context) {
        return getSp(context).getBoolean(UNMANNED_MODE, false);
    }

    public static void setUnmannedMode(Context context, boolean status) {
        getSp(context).edit().putBoolean(UNMANNED_MODE, status).apply();
    }

    public static boolean getVrSpeed(Context context) {
        return getSp(context).getBoolean(VR_SPEED, false);
    }

    public static void setVrSpeed(Context context, boolean status) {
        getSp(context).edit().putBoolean(VR_SPEED, status).apply();
    }

    public static boolean getIsOpenCustomKey(Context context) {
        // The default comes from InitParam.KEY_CMD_CUSTOM_KEY.
        return getSp(context).getBoolean(IS_OPEN_CUSTOM_KEY, InitParam.KEY_CMD_CUSTOM_KEY);
    }

    // getIsOpenCustomKey 的设置
    public static void setIsOpenCustomKey(Context context, boolean status) {
        getSp(context).edit().putBoolean(IS_OPEN_CUSTOM_KEY, status).apply();
    }

    public static boolean getIsOpenQuickKey(Context context) {
        // Always true. No key is read or written for it.
        return true;
    }

    public static void setIsWpaConnectNewWifi(Context context, boolean status) {
        getSp(context).edit().putBoolean(IS_WPA_CONNECT_NEW_WIFI, status).apply();
    }

    /******************** float ********************/

    // 润滑距离 km
    public static float getMaxLubeDis(Context context) {
        // Returns InitParam.MAX_LUB_DIS until setMaxLubeDis stores a value.
        return getSp(context).getFloat(MAX_LUBE_DIS, InitParam.MAX_LUB_DIS);
    }

    public static void setMaxLubeDis(Context context, float dis) {
        getSp(context).edit().putFloat(MAX_LUBE_DIS, dis).apply();
    }

    public static float getRunLubeDis(Context context) {
        // Starts at 0 on a fresh install and changes only through setRunLubeDis.
        return getSp(context).getFloat(RUN_LUBE_DIS, 0f);
    }

    public static void setRunLubeDis(Context context, float dis) {
        getSp(context).edit().putFloat(RUN_LUBE_DIS, dis).apply();
    }

    // 累计距离 km
    public static float getRunTotalDis(Context context) {
        return getSp(context).getFloat(RUN_TOTAL_DIS, 0f);
    }

    // 在累计距离上加上 dis
    public static void addRunTotalDis(Context context, float dis) {
        SharedPreferences sp = getSp(context);
        // Reads the stored total (0 if absent) and writes the sum. For example, a stored 12.5 plus
        // dis 0.3 stores 12.8; a negative dis lowers the total.
        sp.edit().putFloat(RUN_TOTAL_DIS, sp.getFloat(RUN_TOTAL_DIS, 0f) + dis).apply();
    }

    // 直接设置累计距离
    public static void resetRunTotalDis(Context context, float dis) {
        // Overwrites the total rather than adding to it, so passing 0 clears it.
        getSp(context).edit().putFloat(RUN_TOTAL_DIS, dis).apply();
    }

    public static float getMaxSpeed(Context context) {
        // The speed limits, rate and wheel size are InitParam constants, not stored values.
        return InitParam.DEFAULT_MAX_SPEED_1000_METRIC;
    }

    public static float getMaxSpeedEnglish(Context context) {
        return InitParam.DEFAULT_MAX_SPEED_1000_IMPERIAL;
    }

    public static float getMinSpeed(Context context) {
        return InitParam.DEFAULT_MIN_SPEED_METRIC;
    }

    public static float getMinSpeedEnglish(Context context) {
        return InitParam.DEFAULT_MIN_SPEED_IMPERIAL;
    }

    public static float getSpeedRate(Context context) {
        return InitParam.DEFAULT_SPEED_RATE;
    }

    public static float getWheelSize(Context context) {
        return InitParam.DEFAULT_WHEEL_SIZE;
    }

    /******************** 快捷键预设值 ********************/

    public static float getKeyCmdSpeed2() {
        // Of the speed and incline shortcut presets, only incline 2 and incline 10 are stored; the
        // rest always return their InitParam constants.
        return InitParam.KEY_CMD_2;
    }

    public static float getKeyCmdSpeed4() {
        return InitParam.KEY_CMD_4;
    }

    public static float getKeyCmdSpeed6() {
        return InitParam.KEY_CMD_6;
    }

    public static float getKeyCmdSpeed8() {
        return InitParam.KEY_CMD_8;
    }

    public static float getKeyCmdSpeed10() {
        return InitParam.KEY_CMD_10;
    }

    public static float getKeyCmdIncline2() {
        // Calls getSp(null), so it always reads through myContext, while setKeyCmdIncline2 writes
        // through the context it is given. Both reach the same file.
        return getSp(null).getFloat(KEY_CMD_INCLINE_2, InitParam.KEY_CMD_2);
    }

    public static void setKeyCmdIncline2(Context context, float value) {
        getSp(context).edit().putFloat(KEY_CMD_INCLINE_2, value).apply();
    }

    public static float getKeyCmdIncline4() {
        return InitParam.KEY_CMD_4;
    }

    public static float getKeyCmdIncline6() {
        return InitParam.KEY_CMD_6;
    }

    public static float getKeyCmdIncline8() {
        return InitParam.KEY_CMD_8;
    }

    public static float getKeyCmdIncline10() {
        return getSp(null).getFloat(KEY_CMD_INCLINE_10, InitParam.KEY_CMD_10);
    }

    public static void setKeyCmdIncline10(Context context, float value) {
        getSp(context).edit().putFloat(KEY_CMD_INCLINE_10, value).apply();
    }

    // 清空用户设置的快捷键值
    public static void clearKeyCmdHistory(Context context) {
        // After the keys are removed, getKeyCmdIncline2 and getKeyCmdIncline10 return
        // InitParam.KEY_CMD_2 and KEY_CMD_10 again.
        getSp(context).edit().remove(KEY_CMD_INCLINE_2).remove(KEY_CMD_INCLINE_10).apply();
    }

    /******************** long (秒) ********************/

    public static long getProgramRunMaxTime(Context context) {
        // In seconds. Returns InitParam.Default_Max_Program_Time until a value is stored.
        return getSp(context).getLong(PROGRAM_RUN_MAX_TIME, InitParam.Default_Max_Program_Time);
    }

    public static void setProgramRunMaxTime(Context context, long time) {
        getSp(context).edit().putLong(PROGRAM_RUN_MAX_TIME, time).apply();
    }

    public static long getRunTotalTime(Context context) {
        // Total running time in seconds, 0 until first set. It is overwritten, not added to.
        return getSp(context).getLong(RUN_TOTAL_TIME, 0L);
    }

    public static void setRunTotalTime(Context context, long time) {
        getSp(context).edit().putLong(RUN_TOTAL_TIME, time).apply();
    }

    /******************** 错误历史 ********************/

    // 新错误放在 0 号, 旧记录后移, 超出的丢弃
    public static void saveHistoryError(Context context, String error) {
        SharedPreferences sp = getSp(context);
        SharedPreferences.Editor editor = sp.edit();
        // Reads come from sp, which does not yet see this editor's changes, so each slot gets the
        // value its neighbour had before the call. Example: slots 0..5 hold A..F, and saving N
        // leaves N, A, B, C, D, E, so F is dropped.
        for (int i = HISTORY_ERROR_COUNT - 1; i > 0; i--) {
            editor.putString(HISTORY_ERROR + i, sp.getString(HISTORY_ERROR + (i - 1), ""));
        }
        // The new entry is written last into slot 0. The editor would let a later put to the same
        // key win, but no earlier put targets slot 0.
        editor.putString(HISTORY_ERROR + 0, error);
        editor.apply();
    }

    // 空记录返回 ""
    public static String getHistoryError(Context context, int index) {
        // The index is not checked; indexes outside 0..5 have no key written by this class, so
        // they read "".
        String error = getSp(context).getString(HISTORY_ERROR + index, "");
        return (error == null) ? "" : error;
    }

    public static void clearErrorHistory(Context context) {
        SharedPreferences.Editor editor = getSp(context).edit();
        // Removes all six slots, so every getHistoryError call returns "" until the next save.
        for (int i = 0; i < HISTORY_ERROR_COUNT; i++) {
            editor.remove(HISTORY_ERROR + i);
        }
        editor.apply();
    }

    /******************** 刹车 PWM 表 ********************/

    // 默认值: 级别越高 PWM 越大 (1..1000)
    private static short getDefaultPwm(int index) {
        // Rises by 33 per level from 30: index 0 gives 30, index 10 gives 360, and index 30 would
        // give 1020 but is capped at 1000, as is every later index.
        return (short) Math.min(1000, 30 + index * 33);
    }

    public static short[] getPwmArray(Context context, int deviceType) {
        SharedPreferences sp = getSp(context);
        short[] pwm = new short[PWM_COUNT];
        for (int i = 0; i < PWM_COUNT; i++) {
            // Values are stored as int and cast back to short. For example, deviceType 2 and level
            // 5 read key pwm_2_5 and default to 195.
            pwm[i] = (short) sp.getInt(PWM + deviceType + "_" + i, getDefaultPwm(i));
        }
        return pwm;
    }

    public static void setPwm(Context context, int deviceType, int index, short value) {
        // The short is widened to int for storage, and getPwmArray narrows it back, so every short
        // value survives the round trip.
        getSp(context).edit().putInt(PWM + deviceType + "_" + index, value).apply();
    }
}
