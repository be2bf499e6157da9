/*
 * Holds the numeric codes for treadmill shortcut keys, control and broadcast ids. It also provides
 * a lookup that turns a shortcut key code into a speed or incline value. The AC and DC key tables
 * reuse many of the same numbers for different keys, so getKeyValue first reads the device type
 * from MachineManager to pick which table applies. A matched preset code is replaced by its stored
 * value from StorageParam, and any other code comes back as its own number. Two enums list the
 * system run states and fan states.
 */
package com.galronor.treadmill.common;

import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.util.StorageParam;

public class SerialCommand {

    /**
     * 快捷按键编号
     **/
    public static final int KEY_CMD_AC_SPEED_2_SHORT = 85;
    /**
     * Long-press codes like this one have no case in getKeyValue, so on an E1200 getKeyValue(86)
     * returns 86.0 rather than the speed 2 setting.
     */
    public static final int KEY_CMD_AC_SPEED_2_LONG = 86;
    /**
     * Each preset has a base, a short-press and a long-press code; for AC speed 2 they are 84, 85
     * and 86. The base and short-press codes resolve to the same stored value.
     */
    public static final int KEY_CMD_AC_SPEED_2 = 84;

    public static final int KEY_CMD_AC_SPEED_4_SHORT = 89;
    public static final int KEY_CMD_AC_SPEED_4_LONG = 90;
    public static final int KEY_CMD_AC_SPEED_4 = 88;

    public static final int KEY_CMD_AC_SPEED_6_SHORT = 93;
    public static final int KEY_CMD_AC_SPEED_6_LONG = 94;
    public static final int KEY_CMD_AC_SPEED_6 = 92;

    public static final int KEY_CMD_AC_SPEED_8_SHORT = 97;
    public static final int KEY_CMD_AC_SPEED_8_LONG = 98;
    public static final int KEY_CMD_AC_SPEED_8 = 96;

    public static final int KEY_CMD_AC_SPEED_10_SHORT = 81;
    public static final int KEY_CMD_AC_SPEED_10_LONG = 82;
    public static final int KEY_CMD_AC_SPEED_10 = 80;

    /**
     * Speed 12 and incline 12 each have a single code, and it is the same in the AC and DC tables
     * (132 and 104). getKeyValue maps them to a fixed 12 instead of a stored setting.
     */
    public static final int KEY_CMD_AC_SPEED_12 = 132;

    public static final int KEY_CMD_AC_INCLINE_2_SHORT = 121;
    public static final int KEY_CMD_AC_INCLINE_2_LONG = 122;
    public static final int KEY_CMD_AC_INCLINE_2 = 120;

    public static final int KEY_CMD_AC_INCLINE_4_SHORT = 117;
    public static final int KEY_CMD_AC_INCLINE_4_LONG = 118;
    public static final int KEY_CMD_AC_INCLINE_4 = 116;

    public static final int KEY_CMD_AC_INCLINE_6_SHORT = 125;
    public static final int KEY_CMD_AC_INCLINE_6_LONG = 110;
    public static final int KEY_CMD_AC_INCLINE_6 = 108;

    public static final int KEY_CMD_AC_INCLINE_8_SHORT = 113;
    public static final int KEY_CMD_AC_INCLINE_8_LONG = 114;
    public static final int KEY_CMD_AC_INCLINE_8 = 112;

    public static final int KEY_CMD_AC_INCLINE_10_SHORT = 57;
    public static final int KEY_CMD_AC_INCLINE_10_LONG = 58;
    public static final int KEY_CMD_AC_INCLINE_10 = 56;

    public static final int KEY_CMD_AC_INCLINE_12 = 104;

    /**
     * DC codes reuse AC numbers with other meanings: 8 is DC speed 2 here but AC incline decrement
     * below, and 84 is AC speed 2 but DC speed decrement. Only the device type in getKeyValue
     * decides which meaning applies.
     */
    public static final int KEY_CMD_DC_SPEED_2_SHORT = 9;
    public static final int KEY_CMD_DC_SPEED_2_LONG = 10;
    public static final int KEY_CMD_DC_SPEED_2 = 8;

    public static final int KEY_CMD_DC_SPEED_4_SHORT = 17;
    public static final int KEY_CMD_DC_SPEED_4_LONG = 18;
    public static final int KEY_CMD_DC_SPEED_4 = 16;

    public static final int KEY_CMD_DC_SPEED_6_SHORT = 25;
    public static final int KEY_CMD_DC_SPEED_6_LONG = 26;
    public static final int KEY_CMD_DC_SPEED_6 = 24;

    public static final int KEY_CMD_DC_SPEED_8_SHORT = 33;
    public static final int KEY_CMD_DC_SPEED_8_LONG = 34;
    public static final int KEY_CMD_DC_SPEED_8 = 32;

    public static final int KEY_CMD_DC_SPEED_10_SHORT = 41;
    public static final int KEY_CMD_DC_SPEED_10_LONG = 42;
    public static final int KEY_CMD_DC_SPEED_10 = 40;

    public static final int KEY_CMD_DC_SPEED_12 = 132;

    public static final int KEY_CMD_DC_INCLINE_2_SHORT = 5;
    public static final int KEY_CMD_DC_INCLINE_2_LONG = 6;
    public static final int KEY_CMD_DC_INCLINE_2 = 4;

    public static final int KEY_CMD_DC_INCLINE_4_SHORT = 13;
    public static final int KEY_CMD_DC_INCLINE_4_LONG = 14;
    public static final int KEY_CMD_DC_INCLINE_4 = 12;

    public static final int KEY_CMD_DC_INCLINE_6_SHORT = 21;
    public static final int KEY_CMD_DC_INCLINE_6_LONG = 22;
    public static final int KEY_CMD_DC_INCLINE_6 = 20;

    public static final int KEY_CMD_DC_INCLINE_8_SHORT = 29;
    public static final int KEY_CMD_DC_INCLINE_8_LONG = 30;
    public static final int KEY_CMD_DC_INCLINE_8 = 28;

    public static final int KEY_CMD_DC_INCLINE_10_SHORT = 37;
    public static final int KEY_CMD_DC_INCLINE_10_LONG = 38;
    public static final int KEY_CMD_DC_INCLINE_10 = 36;

    public static final int KEY_CMD_DC_INCLINE_12 = 104;

    /**
     * Plus and minus codes also overlap presets of the other table. AC speed plus 12 equals DC
     * incline 4, so on a non-E1200 device getKeyValue(12) returns the stored incline 4 value,
     * while on an E1200 it returns 12.0.
     */
    public static final int KEY_CMD_AC_SPEED_PLUS_SHORT = 13;
    public static final int KEY_CMD_AC_SPEED_PLUS_LONG = 14;
    public static final int KEY_CMD_AC_SPEED_PLUS = 12;

    public static final int KEY_CMD_AC_SPEED_DEC_SHORT = 73;
    public static final int KEY_CMD_AC_SPEED_DEC_LONG = 74;
    public static final int KEY_CMD_AC_SPEED_DEC = 72;

    public static final int KEY_CMD_AC_INCLINE_PLUS_SHORT = 77;
    public static final int KEY_CMD_AC_INCLINE_PLUS_LONG = 78;
    public static final int KEY_CMD_AC_INCLINE_PLUS = 76;

    public static final int KEY_CMD_AC_INCLINE_DEC_SHORT = 9;
    public static final int KEY_CMD_AC_INCLINE_DEC_LONG = 10;
    public static final int KEY_CMD_AC_INCLINE_DEC = 8;

    public static final int KEY_CMD_DC_SPEED_PLUS_SHORT = 81;
    public static final int KEY_CMD_DC_SPEED_PLUS_LONG = 82;
    public static final int KEY_CMD_DC_SPEED_PLUS = 80;
    /**
     * These carry no AC or DC prefix, and their values 9 and 10 match the DC speed 2 short and
     * long codes.
     */
    public static final int KEY_CMD_SPEED_PLUS_LONG_1 = 9;
    public static final int KEY_CMD_SPEED_PLUS_LONG_2 = 10;

    public static final int KEY_CMD_DC_SPEED_DEC_SHORT = 85;
    public static final int KEY_CMD_DC_SPEED_DEC_LONG = 86;
    public static final int KEY_CMD_DC_SPEED_DEC = 84;
    public static final int KEY_CMD_SPEED_DEC_LONG_1 = 5;
    public static final int KEY_CMD_SPEED_DEC_LONG_2 = 6;

    public static final int KEY_CMD_DC_INCLINE_PLUS_SHORT = 89;
    public static final int KEY_CMD_DC_INCLINE_PLUS_LONG = 90;
    public static final int KEY_CMD_DC_INCLINE_PLUS = 88;
    public static final int KEY_CMD_INCLINE_PLUS_LONG_1 = 77;
    public static final int KEY_CMD_INCLINE_PLUS_LONG_2 = 78;

    public static final int KEY_CMD_DC_INCLINE_DEC_SHORT = 93;
    public static final int KEY_CMD_DC_INCLINE_DEC_LONG = 94;
    public static final int KEY_CMD_DC_INCLINE_DEC = 92;
    public static final int KEY_CMD_INCLINE_DEC_LONG_1 = 73;
    public static final int KEY_CMD_INCLINE_DEC_LONG_2 = 74;

    /**
     * At -1, this lies below every key code in the class, so it never matches a case and
     * getKeyValue returns -1.0 for it.
     */
    public static final int KEY_EVEN_CANCEL = -1;

    /**
     * Stop/cancel on AC uses 4, 5 and 6, which are the DC incline 2 codes. getKeyValue(5)
     * therefore gives the incline 2 setting on a DC device and 5.0 on an E1200.
     */
    public static final int KEY_CMD_AC_STOP_CANCEL_SHORT = 5;
    public static final int KEY_CMD_AC_STOP_CANCEL_LONG = 6;
    public static final int KEY_CMD_AC_STOP_CANCEL = 4;

    public static final int KEY_CMD_DC_STOP_CANCEL_SHORT = 97;
    public static final int KEY_CMD_DC_STOP_CANCEL_LONG = 98;
    public static final int KEY_CMD_DC_STOP_CANCEL = 96;

    public static final int KEY_CMD_AC_QUICK_START_SHORT = 17;
    public static final int KEY_CMD_AC_QUICK_START_LONG = 18;
    public static final int KEY_CMD_AC_QUICK_START = 16;

    public static final int KEY_CMD_DC_QUICK_START_SHORT = 101;
    public static final int KEY_CMD_DC_QUICK_START_LONG = 102;
    public static final int KEY_CMD_DC_QUICK_START = 100;

    /**
     * 将快捷按键命令值转换为对应的速度/扬升值，其他按键原样返回
     **/
    public static float getKeyValue(int cmdKeyValue) {
        // Unmatched codes return this value, including the preset long-press codes and the plus,
        // minus, stop and start codes of the active table. Widening these small ints to float is
        // exact.
        float ret = cmdKeyValue;

        // deviceType is compared with the ordinal of E1200, so it holds an enum position, and
        // reordering CTConstant.Device would change which device takes the AC branch. Every other
        // device type falls to the DC table in the else branch.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            switch (cmdKeyValue) {
                // StorageParam is queried on each call rather than cached here. A changed preset
                // therefore applies to the next key press without any refresh step.
                case KEY_CMD_AC_SPEED_2:
                case KEY_CMD_AC_SPEED_2_SHORT:
                    ret = StorageParam.getKeyCmdSpeed2();
                    break;
                case KEY_CMD_AC_SPEED_4:
                case KEY_CMD_AC_SPEED_4_SHORT:
                    ret = StorageParam.getKeyCmdSpeed4();
                    break;
                case KEY_CMD_AC_SPEED_6:
                case KEY_CMD_AC_SPEED_6_SHORT:
                    ret = StorageParam.getKeyCmdSpeed6();
                    break;
                case KEY_CMD_AC_SPEED_8:
                case KEY_CMD_AC_SPEED_8_SHORT:
                    ret = StorageParam.getKeyCmdSpeed8();
                    break;
                case KEY_CMD_AC_SPEED_10:
                case KEY_CMD_AC_SPEED_10_SHORT:
                    ret = StorageParam.getKeyCmdSpeed10();
                    break;

                case KEY_CMD_AC_SPEED_12:
                    ret = 12;
                    break;


                // The incline presets use the same five StorageParam getters as the DC branch. An
                // AC and a DC incline key for the same step therefore give the same value.
                case KEY_CMD_AC_INCLINE_2:
                case KEY_CMD_AC_INCLINE_2_SHORT:
                    ret = StorageParam.getKeyCmdIncline2();
                    break;
                case KEY_CMD_AC_INCLINE_4:
                case KEY_CMD_AC_INCLINE_4_SHORT:
                    ret = StorageParam.getKeyCmdIncline4();
                    break;
                case KEY_CMD_AC_INCLINE_6:
                case KEY_CMD_AC_INCLINE_6_SHORT:
                    ret = StorageParam.getKeyCmdIncline6();
                    break;
                case KEY_CMD_AC_INCLINE_8:
                case KEY_CMD_AC_INCLINE_8_SHORT:
                    ret = StorageParam.getKeyCmdIncline8();
                    break;
                case KEY_CMD_AC_INCLINE_10:
                case KEY_CMD_AC_INCLINE_10_SHORT:
                    ret = StorageParam.getKeyCmdIncline10();
                    break;

                case KEY_CMD_AC_INCLINE_12:
                    ret = 12;
                    break;
                // Plus, minus, stop/cancel and quick-start codes fall here and keep the raw code
                // set in ret.
                default:
                    break;
            }
        } else {
            // This branch mirrors the AC branch with DC codes. For example, 84 here is the DC
            // speed decrement code and falls to default, returning 84.0, while on an E1200 it
            // yields the speed 2 setting.
            switch (cmdKeyValue) {
                case KEY_CMD_DC_SPEED_2:
                case KEY_CMD_DC_SPEED_2_SHORT:
                    ret = StorageParam.getKeyCmdSpeed2();
                    break;
                case KEY_CMD_DC_SPEED_4:
                case KEY_CMD_DC_SPEED_4_SHORT:
                    ret = StorageParam.getKeyCmdSpeed4();
                    break;
                case KEY_CMD_DC_SPEED_6:
                case KEY_CMD_DC_SPEED_6_SHORT:
                    ret = StorageParam.getKeyCmdSpeed6();
                    break;
                case KEY_CMD_DC_SPEED_8:
                case KEY_CMD_DC_SPEED_8_SHORT:
                    ret = StorageParam.getKeyCmdSpeed8();
                    break;
                case KEY_CMD_DC_SPEED_10:
                case KEY_CMD_DC_SPEED_10_SHORT:
                    ret = StorageParam.getKeyCmdSpeed10();
                    break;

                // Shares 132 with KEY_CMD_AC_SPEED_12, so speed 12 gives the same result on either
                // device type.
                case KEY_CMD_DC_SPEED_12:
                    ret = 12;
                    break;


                case KEY_CMD_DC_INCLINE_2:
                case KEY_CMD_DC_INCLINE_2_SHORT:
                    ret = StorageParam.getKeyCmdIncline2();
                    break;
                case KEY_CMD_DC_INCLINE_4:
                case KEY_CMD_DC_INCLINE_4_SHORT:
                    ret = StorageParam.getKeyCmdIncline4();
                    break;
                case KEY_CMD_DC_INCLINE_6:
                case KEY_CMD_DC_INCLINE_6_SHORT:
                    ret = StorageParam.getKeyCmdIncline6();
                    break;
                case KEY_CMD_DC_INCLINE_8:
                case KEY_CMD_DC_INCLINE_8_SHORT:
                    ret = StorageParam.getKeyCmdIncline8();
                    break;
                case KEY_CMD_DC_INCLINE_10:
                case KEY_CMD_DC_INCLINE_10_SHORT:
                    ret = StorageParam.getKeyCmdIncline10();
                    break;

                // Shares 104 with the AC incline 12 code and likewise returns the fixed 12.
                case KEY_CMD_DC_INCLINE_12:
                    ret = 12;
                    break;

                // Codes from the AC-only table, such as 96 for DC stop/cancel, end here unchanged.
                default:
                    break;
            }
        }

        // The result is either a stored preset, the constant 12, or the input code as a float.
        // Callers must know which kind of code they passed to read it correctly.
        return ret;
    }


    /**
     * 动力控制命令编号
     **/
    public static final int SAFE_KEY_TRUE = 2501;
    /**
     * These control ids sit in the thousands, well above the key codes, which top out at 132.
     */
    public static final int CALI_SUCCESS = 2001;


    /**
     * 广播编号
     **/
    public static final int FLOATWIN_ERROR_PROC = 2301;
    /**
     * Each broadcast id ends in 01 and differs from the others in its hundreds digit.
     */
    public static final int ACTUAL_SPEED = 2101;
    public static final int FLOATWIN_ERROR_UNPROC = 2401;

    public static final int SHOW_AD_MAX_VALUE = 1801;
    public static final int SHOW_AD_MIN_VALUE = 1901;

    /**
     * 请求命令
     **/
    public static final int CMD_REQ_COMMON = 90;

    /**
     * 操作码
     **/
    public static final int CMD_CURR_KEY = 0xCA;


    /**
     * 系统运行状态
     */
    public enum SYSRUNSTATUS {
        /**
         * Each state's ordinal follows its position, with STA_NOR at 0. Inserting a state shifts
         * the ordinal of every state after it.
         */
        STA_NOR,            /*正常状态*/
        STA_MOT,            /*全速电机校正状态（上限）*/
        STA_PU,             /*Power up状态*/
        STA_CAL,            /*校准状态*/
        STA_PAUSE,          /*电脑锁状态*/
        STA_SUSPEND,        /*暂停状态*/
        STA_EM_I,           /*第一档紧急停止*/
        STA_EM_II,          /*第二档紧急停止*/
        STA_STOPING,        /*停机状态*/
        STA_DO_INC,         /*打坡状态*/
        STA_WARM_UP,        /*热身模式*/
        STA_COOL_DOWN,      /*放松模式*/
        STA_PREPAR,         /*训练准备状态*/
        STA_FITT_FAIL,      /*系统故障状态*/
        STA_FINISHED,       /*结束状态*/
        STA_SHUT_DOWN,      /*关机状态*/
        STA_RESET,          /*复位状态*/
        STA_FW_UPDATE,      /*固件更新中*/
        STA_FW_UPDATE_FAIL, /*固件更新失败*/
        STA_SET_PM,         /*设置皮脉冲周长*/
        STA_SET_WIFI_PM,    /*设置无线皮脉冲序列号*/
        STA_SET_WIFI_MID,   /*设置无线MID*/
    }


    /**
     * 风扇运行状态
     */
    public enum FANSTATUS {
        /**
         * Ordinals rise with fan speed, from 0 for off to 3 for the highest speed.
         */
        TURN_OFF,                       /*闭风扇*/
        TURN_ON_LOWEST_SPEED,           /*风扇待机状态*/
        TURN_ON_MIDDLE_SPEED,           /* 风扇中速运行状态*/
        TURN_ON_HIGHEST_SPEED           /*风扇高速运行状态*/
    }
}
