/*
 * Holds the controller's error codes and the current error state in one lazily created instance,
 * and sorts codes into incline, incline calibration and AC ESP errors. The incline checks read
 * MachineManager.deviceType: E1200 uses the AC codes and every other type uses the DC codes.
 * Several constants share a value. For example, 0x03 is the AC incline, AC ESP and DC incline
 * code, so a single code can pass more than one check. 0x29 has three names, and 0x01, 0x25 and
 * 0x51 have two names each.
 */
package com.galronor.treadmill.manager;

import com.galronor.treadmill.common.CTConstant;

/**
 *  ErrorProc manager
 */
public class ErrorProcManager {
    public static final String TAG = "ErrorProcManager";

    //error statues
    public static final int ERR_Default = -1;
    /**
     * Neither -1 nor -2 overlaps any controller code below, since all of those are positive.
     */
    public static final int ERR_Safe_Error = -2;
    public static final int ERR_No_Err = 0x00;
    public static final int ERR_LE1 = 0x01;
    public static final int ERR_ntcF = 0x02;
    public static final int ERR_OC = 0x04;
    public static final int ERR_OE = 0x06;

    public static final int ERR_PFCt = 0x07;
    public static final int ERR_GF = 0x08;
    public static final int ERR_OH = 0x09;
    public static final int ERR_OL = 0x0a;
    public static final int ERR_OL1 = 0x0b;

    public static final int ERR_OLO = 0x0c;
    public static final int ERR_PrEr = 0x21;
    public static final int ERR_EEr = 0x22;
    public static final int ERR_LE = 0x23;
    public static final int ERR_ESP = 0x25;
    public static final int ERR_drvF = 0x26;
    public static final int ERR_LP = 0x27;
    public static final int ERR_HP = 0x28;
    public static final int ERR_Ht = 0x29;
    public static final int ERR_ht = 0x29;
    public static final int ERR_olo = 0x29;

    public static final int ERR_AC_DC_Con_Error = 0x01;
    public static final int ERR_DC_Con_Error = 0x17;
    public static final int ERR_AC_Con_Error = 0x51;
    public static int ERR_Con_ClientToLow = 0x50;
    public static int ERR_Con_HostToClient = 0x51;
    public static int ERR_AC_Incline_Correct = 0x52;     // ac incline cal error
    public static int ERR_AC_Incline = 0x03;            // ac incline error
    public static int ERR_AC_ESP_0x03 = 0x03;           // ac esp error
    public static int ERR_AC_ESP_0x25 = 0x25;           // ac esp error
    public static int ERR_DC_Incline = 0x03;            // dc incline error
    public static int ERR_DC_Incline_Correct = 0x11;    // dc incline cal error

    /**
     * Volatile makes the double-checked creation in getInstance publish a fully built instance.
     */
    private static volatile ErrorProcManager ourInstance = null;
    /**
     * Starts at ERR_Default; isLevelError() reads this stored status.
     */
    public  int err_status = ERR_Default;
    public  boolean isHasERR = false;
    public  boolean isSafeError = false;

    public static ErrorProcManager getInstance() {
        if (ourInstance == null) {
            synchronized (ErrorProcManager.class) {
                if (ourInstance == null) {
                    ourInstance = new ErrorProcManager();
                }
            }
        }
        return ourInstance;
    }

    private ErrorProcManager(){
    }

    /**
     * check Incline statue
     * @return
     */
    public boolean isLevelError() {
        // Applies the same test as isLevelError(int) to the stored err_status.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            if (err_status == ERR_AC_Incline) {
                return true;
            }
        } else {
            if (err_status == ERR_DC_Incline) {
                return true;
            }
        }
        return false;
    }

    /**
     * check whether the error is an AC ESP error (0x03 or 0x25)
     * @param error_status
     * @return
     */
    public boolean isACEspError(int error_status) {
        // Does not depend on deviceType. On E1200, 0x03 also passes isLevelError, because
        // ERR_AC_Incline has the same value.
        if (error_status == ERR_AC_ESP_0x03 ||
                error_status == ERR_AC_ESP_0x25) {
            return true;
        }
        return false;
    }

    /**
     * check Level statue
     * @param err
     * @return
     */
    public boolean isLevelError(int err) {
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            if (err == ERR_AC_Incline) {
                return true;
            }
        } else {
            if (err == ERR_DC_Incline) {
                return true;
            }
        }
        return false;
    }

    /**
     * check incline calibration error
     * @param errorValue
     * @return
     */
    public boolean isInclineCalError(int errorValue) {
        // E1200 expects 0x52 and other types expect 0x11. Because deviceType defaults to E1200,
        // 0x52 applies until it is changed.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            if (errorValue == ERR_AC_Incline_Correct) {
                return true;
            }
        } else {
            if (errorValue == ERR_DC_Incline_Correct) {
                return true;
            }
        }
        return false;
    }
}
