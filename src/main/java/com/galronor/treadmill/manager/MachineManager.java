/*
 * Keeps the machine's live state and controller version strings as public mutable fields in one
 * shared instance that callers read and write directly. getInstance locks on the class for every
 * call and creates the instance on first use. ErrorProcManager reads deviceType from here to
 * choose between AC and DC error codes. Startup values are normal run status, fan off, zero speed
 * and incline, and the E1200 device type.
 */
package com.galronor.treadmill.manager;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.SerialCommand;

/**
 *  machine runtime state
 */
public class MachineManager {
    private static final String TAG = "MachineManager";
    private static MachineManager mInstance = null;

    /**
     * Run and fan states are stored as ordinals of the SerialCommand enums, so they compare
     * against ordinal() values.
     */
    public int sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal();  //make sure the startup is normal state
    /**
     * Starts equal to sysRunStatus, so there is no difference between old and current status at
     * startup.
     */
    public int sysOldRunStatus = SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal();  //make sure the startup is normal state
    public boolean isCalibration = false;  //make sure the startup is normal state
    public int fanStatus = SerialCommand.FANSTATUS.TURN_OFF.ordinal();
    public float curSpeed = 0.00f;
    public float curIncline = 0.00f;
    public int curRpm = 0;
    public int curLevel = 0;
    public int curStride = 19;
    public int wheelsize = 0x20;    // wheel size default value
    public int resistsize = -1;    // resist size default value
    public int curSteps = 0;
    public boolean startCountSteps = false;

    public int actualSpeed = 0;
    public int actualIncline = 0;
    public int ecgDevice = 0;
    public int ecgValue = 80;
    public int isPeopleExit = 0;
    public int ecgSteps = 0;
    public int motorElectricity = 0;            // external motor electricity
    public boolean isOpenQuickKey = true;

    public String mcuInfoYear = "";
    public String mcuInfoDay = "";
    public String mcuInfoVer = "";
    public String strideInfoYear = "";
    public String strideInfoDay = "";
    public String strideInfoVer = "";
    /**
     * The E1200 default makes ErrorProcManager use the AC codes until another type is set.
     */
    public int deviceType = CTConstant.Device.E1200.ordinal();
    public boolean isDcMetric = true;

    public boolean isDC400Fold = false;

    public boolean isIncPanel = false;

    public boolean isSettingFloatTimeoutBack = false;

    public static MachineManager getInstance() {
        // The lock is taken on every call, not only when the instance is first created.
        synchronized (MachineManager.class) {
            if (mInstance == null) {
                mInstance = new MachineManager();
            }
        }
        return mInstance;
    }
}
