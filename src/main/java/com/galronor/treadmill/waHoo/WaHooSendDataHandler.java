/*
 * Decodes and encodes the byte frames exchanged with a module over a serial port, and reacts to
 * the module's replies and events. rxDataTradPacket unescapes and checks incoming frames, and
 * parseData routes them by class byte to handlers. The handlers update flags, heart rates and
 * connection states on the shared WaHooUtils object, report BLE state through a registered
 * callback, and sometimes answer with a new command. Outgoing commands go through the sendData
 * overloads, which fill txData and frame and escape it into the sendData array with txDataUpPacket
 * before writing it to the port. sendRunParamToWaHoo packs workout values into the tagged payload
 * of one such command, and the methods that touch the shared arrays are synchronized.
 */
package com.galronor.treadmill.waHoo;

import android.content.Context;
import android.hardware.SerialPort;
import android.util.Log;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.util.BaseTimer;
import com.galronor.treadmill.util.SerialStringUtil;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class WaHooSendDataHandler {

    private String TAG = "WaHooRx";
    private SerialPort serialPort;
    private WaHooUtils waHooUtils;
    /**
     * Supplied by the caller. Each write clears it and copies the whole 256-byte sendData array
     * into it, so it needs room for at least 256 bytes or the put throws and that write is
     * skipped.
     */
    private ByteBuffer outPutBuffer;
    public Context context;
    /**
     * Set from the length byte at index 3 by several parsers; parseData's parameter of the same
     * name hides it there.
     */
    private int dataLen;
    /**
     * Starts at -1 and takes the pending equipment state whenever a set-state reply with status 0
     * arrives; sendRunParamToWaHoo reports speed as 0 while it equals 2.
     */
    private byte lastState = -1;

    private static final int pkgLen = 0x0100; // Define it here 256
    /**
     * Unescaped frame under construction: index 0 start byte, 1 class, 2 id, 3 payload length,
     * payload from 4, then checksum and end byte.
     */
    private byte[] txData = new byte[pkgLen];
    /**
     * Escaped frame handed to the port; only its first txDataUpPacketLen bytes are written.
     */
    private byte[] sendData = new byte[pkgLen];

    public byte[] bleStartDiscovery = {(byte) 0x0D, (byte) 0x18, (byte) 0xCB, (byte) 0x00};
    /**
     * Sent as payload with class 0x13 id 0x04 once BLE heart-rate readings stall.
     */
    public byte[] bleStopDiscovery = {(byte) 0x0D, (byte) 0x18};
    public byte[] antStartDiscovery = {(byte) 0x78, (byte) 0x00, (byte) 0x00, (byte) 0x00};
    public byte[] antStopDiscovery = {(byte) 0x78, (byte) 0x00};
    /**
     * Sent as payload with class 0x11 id 0x0A right after a central connects.
     */
    public byte[] connectionInterval = {(byte) 0x10, (byte) 0x00, (byte) 0x28, (byte) 0x00};

    /**
     * Counts consecutive heart-rate updates that were zero or unchanged. The BLE and ANT paths
     * share it, so an update from either source advances or resets the same count.
     */
    private int zeroHrCount;
    public BaseTimer hrDataTimer = new BaseTimer();

    /**
     * While the array overload of sendData builds a payload, this is the index of the last byte
     * written into txData. It starts at 3, the length-byte index, so the first pre-increment lands
     * on 4.
     */
    private int setDataLenTg = 0x03;
    private int   txDataUpPacketLen = 0;

    /**
     * Keeps the given references as they are; context is read from mWaHooUtils, so that argument
     * must not be null.
     */
    public WaHooSendDataHandler(SerialPort mSerialPort, WaHooUtils mWaHooUtils, ByteBuffer mOutputBuffer) {
        this.serialPort = mSerialPort;
        this.waHooUtils = mWaHooUtils;
        this.outPutBuffer = mOutputBuffer;
        this.context = mWaHooUtils.context;
    }

    /**
     * Indexes follow the layout rxDataTradPacket yields: class at 1, id at 2, length at 3, payload
     * from 4. Frames under 5 bytes are dropped, so every handler may read index 4 unchecked.
     * Unknown classes are ignored, and an interrupt during the BLE connect delay leaves through
     * the throws clause.
     */
    public void parseData(byte[] rxData, int dataLen) throws Exception {
        if (dataLen < 5) return;

        // Java bytes are signed, so class values of 0x80 and above are matched as negatives (value
        // minus 256).
        switch (rxData[1]) {
            case 0x01:
                parseSystemCmd(rxData, dataLen);
                break;
            case -127: // 0x81
                parseSystemEvent(rxData, dataLen);
                break;
            case 0x10:
                parseBleCtrlCmd(rxData, dataLen);
                break;
            case -112: // 0x90
                parseBleCtrlEvent(rxData, dataLen);
                break;
            case 0x11:
                parseBleConfigCmd(rxData, dataLen);
                break;
            case 0x12:
                parseBleServiceCmd(rxData, dataLen);
                break;
            case 0x13:
                parseBleReceiverCmd(rxData, dataLen);
                break;
            case -109: // 0x93
                parseBleReceiverEvent(rxData, dataLen);
                break;
            case 0x20:
                parseANTCtrlCmd(rxData, dataLen);
                break;
            case 0x21:
                parseANTConfigCmd(rxData, dataLen);
                break;
            case 0x22:
                parseANTReceiverCmd(rxData, dataLen);
                break;
            case -94: // 0xA2
                parseANTReceiverEvent(rxData, dataLen);
                break;
            case 0x60:
                parseGymConnectCmd(rxData, dataLen);
                break;
            case -32: // 0xE0
                parseGymConnectEvent(rxData, dataLen);
                break;
        }
    }

    private void parseSystemCmd(byte[] rxData, int rxDataLen) {
        switch (rxData[2]) {
            case 0x01: // Sys_Cmd_Ping
                // A ping reply counts as success without its status byte being checked; reset and
                // shutdown replies act only when the status at index 4 is 0.
                waHooUtils.isPingSucceed = true;
                break;
            case 0x02: // Sys_Cmd_Reset_System
                if (rxData[4] == 0) waHooUtils.resetState();
                break;
            case 0x04: // Sys_Cmd_Shutdown_System
                if (rxData[4] == 0) waHooUtils.resetState();
                break;
        }
    }

    private void parseSystemEvent(byte[] rxData, int rxDataLen) {
        switch (rxData[2]) {
            case 0x01: // Sys_Event_Ready
                waHooUtils.resetState();
                // State is reset before the ping goes out; the ping reply comes back through
                // parseSystemCmd and sets isPingSucceed.
                sendData((byte) 0x01, (byte) 0x01); //ping
                break;
            case 0x02: // Sys_Stopped_Working
                waHooUtils.resetState();
                break;
        }
    }

    private void parseBleCtrlCmd(byte[] rxData, int rxDataLen) {
        switch (rxData[2]) {
            case 0x01: //Ble_Ctrl_Cmd_Start_Advertising
                // The advertising flag changes only on status 0, but bleCMD returns to -1 whatever
                // the status.
                if (rxData[4] == 0x00) waHooUtils.isBroadcasting = true;
                waHooUtils.bleCMD = -1;
                Log.d(TAG, "rxData <<< Ble_Ctrl_Cmd_Start_Advertising");
                break;
            case 0x02: //Ble_Ctrl_Cmd_Stop_Advertising
                if (rxData[4] == 0x00) waHooUtils.isBroadcasting = false;
                waHooUtils.bleCMD = -1;
                Log.d(TAG, "rxData <<< Ble_Ctrl_Cmd_Stop_Advertising");
                break;
            case 0x03:// ble 状态
                waHooUtils.isGetBLEState = false;
                // State 4 is reported as -1, the same value the v1 connected event reports; other
                // states pass through unsigned, 0 to 255.
                if ((rxData[4] & 0xFF) == 0x04) {
                    bleCtrlCallBack(WaHooCommand.WaHOO_BLE_CONNECT_STATE, -1);
                } else {
                    bleCtrlCallBack(WaHooCommand.WaHOO_BLE_CONNECT_STATE, rxData[4] & 0xFF);
                }
                Log.d(TAG, "rxData <<< Ble_Ctrl_Cmd_Get_State data: " + (rxData[4] & 0xFF));
                break;
            case 0x04: // Ble_Ctrl_Cmd_DisConnect_Central
                if (rxData[4] == 0x00) {
                    Log.d(TAG, "rxData <<< Ble_Ctrl_Cmd_DisConnect_Central");
                    waHooUtils.setBLEConnected(false);
                }
                waHooUtils.bleCMD = -1;
                break;
        }
    }

    private void parseBleCtrlEvent(byte[] dataRx, int rxDataLen) throws InterruptedException {
        switch (dataRx[2]) {
            case 0x01: // Ble_Ctrl_Event_Advertising_TimeOut
                waHooUtils.setBLEConnected(false);
                // The byte at index 4 is passed to the callback under the broadcast code, not the
                // connect-state code.
                bleCtrlCallBack(WaHooCommand.WaHOO_BLE_BROADCAST, dataRx[4] & 0xFF);
                Log.d(TAG, "rxData <<< Ble_Ctrl_Event_Advertising_TimeOut");
                break;
            case 0x02: // Ble_Ctrl_Event_Central_Connected_Event_v1
                waHooUtils.setBLEConnected(true);
                bleCtrlCallBack(WaHooCommand.WaHOO_BLE_CONNECT_STATE, -1);
                Log.d(TAG, "rxData <<< Ble_Ctrl_Event_Central_Connected_Event_v1");
                break;
            case 0x03: // Ble_Ctrl_Event_Central_Disconnected
                waHooUtils.setBLEConnected(false);
                bleCtrlCallBack(WaHooCommand.WaHOO_BLE_CONNECT_STATE, dataRx[4] & 0xFF);
                Log.d(TAG, "rxData <<< Ble_Ctrl_Event_Central_Disconnected : " + SerialStringUtil.toHexString(dataRx[4]));
                break;
            case 0x04: // Ble_Ctrl_Event_Central_Connected
                waHooUtils.setBLEConnected(true);
                // The flag stays true until parseBleConfigCmd sees status 0 for id 0x0A. The 0x23
                // (35 ms) sleep blocks the thread calling parseData before the command is sent,
                // and an interrupt skips the send.
                waHooUtils.isSetConnectionInterval = true;
                Log.d(TAG, "rxData <<< Ble_Ctrl_Event_Central_Connected ");
                Thread.sleep(0x23);
                sendData((byte) 0x11, (byte) 0x0A, connectionInterval);
                break;
        }
    }

    private void parseBleConfigCmd(byte[] dataRx, int rxDataLen) {
        // Read before the switch so the local-address case can size its slice.
        dataLen = dataRx[3] & 0xFF;
        String hexStr;
        switch (dataRx[2]) {
            case 0X02:
                break;
            case 0X04:
                break;
            case 0X06: // Ble_Config_Factory_Reset
                break;
            case 0X08: // Ble_Config_Get_Local_Name
                break;
            case 0X0A: // Ble_Config_Set_Connection_Interval
                if (dataRx[4] == 0x00) {
                    waHooUtils.isSetConnectionInterval = false;
                    Log.d(TAG, "rxData <<< Ble_Config_Set_Connection_Interval");
                }
                break;
            case 0x05: //Ble_Config_Get_Local_Address
                // Takes the hex text of the payload from index 5, strips spaces and keeps four hex
                // digits (two bytes). For example, "1A2B" parses to 6699, giving address
                // "000006699" and name "FITDEVICE_6699". The zero prefix keeps four digits for
                // small values ("0005" gives "0005"), values over 9999 lose leading digits (65535
                // gives "5535"), and fewer than four hex digits make substring throw out of
                // parseData.
                hexStr = SerialStringUtil.byteArrayToHexString(dataRx, 5, 5 + dataLen - 1).replace(" ", "").substring(0,4);
                waHooUtils.waHooAddress = "00000"+Integer.parseInt(hexStr, 16);
                waHooUtils.waHooName = "FITDEVICE_" + waHooUtils.waHooAddress.substring(waHooUtils.waHooAddress.length() -4);
                break;
        }
    }

    private void parseBleServiceCmd(byte[] dataRx, int rxDataLen) {
        // Only the length is recorded; no case acts on these replies.
        dataLen = dataRx[3] & 0xFF;
        switch (dataRx[2]) {
            case 0X02: //Ble_Service_Defs_Get_By_Name
                break;
            case 0X04: // Ble_Service_Defs_Get_By_ID
                break;
            case 0X06: // Ble_Service_Characteristics_Get_By_Name
                break;
            case 0X08: // Ble_Service_Characteristics_Get_By_ID
                break;
            case 0X0A: // Ble_Service_Enable_Notify
                break;
            case 0X0C: // Ble_Service_Disable_Notify
                break;
            case 0X0E: // Ble_Service_Write_Characteristic
                break;
        }
    }

    private void parseBleReceiverCmd(byte[] dataRx, int rxDataLen) {
        // Replies are logged only; no state changes.
        switch (dataRx[2]) {
            case 0X01: //Ble_Rec_Cmd_Start_Discovery
                Log.d(TAG, "rxData <<< Ble_Rec_Cmd_Start_Discovery");
                break;
            case 0X02: // Ble_Rec_Cmd_Stop_Discovery
                Log.d(TAG, "rxData <<< Ble_Rec_Cmd_Stop_Discovery");
                break;
            case 0X03: // Ble_Rec_Cmd_Connect_Device
                Log.d(TAG, "rxData <<< Ble_Rec_Cmd_Connect_Device");
                break;
            case 0X04: // Ble_Rec_Cmd_Disconnect_Device
                Log.d(TAG, "rxData <<< Ble_Rec_Cmd_Disconnect_Device");
                break;
        }
    }

    private void parseBleReceiverEvent(byte[] dataRx, int rxDataLen) {
        // bleHrConnectState moves as follows: discovery is accepted only at -1 and sets 0, the
        // connected event sets 1, and a connect timeout sets 0 and clears the heart rate. On
        // disconnect, resetBleState runs and isOpenHRScan is raised.
        switch (dataRx[2]) {
            case 0X02: // Ble_Rec_Event_Discovery_Timeout
                Log.d(TAG, "rxData <<< Ble_Rec_Event_Discovery_Timeout  Service ID : " +
                        SerialStringUtil.byteArrayToHexString(dataRx, 4, 6));
                break;
            case 0X04: // Ble_Rec_Event_Connect_Device_Timeout
                waHooUtils.bleHrConnectState = 0;
                waHooUtils.bleHeartRate = 0;
                Log.d(TAG, "rxData <<< Ble_Rec_Event_Connect_Device_Timeout  Service ID : " +
                        SerialStringUtil.byteArrayToHexString(dataRx, 4, 6));
                break;
            case 0X03: //Ble_Rec_Event_Device_Connected
                Log.d(TAG, "rxData <<< Ble_Rec_Event_Device_Connected "
                        + " Service ID : " + SerialStringUtil.byteArrayToHexString(dataRx, 4, 6));
                Log.d(TAG, "rxData <<< Ble_Rec_Event_Device_Connected "
                        + " Address    : " + SerialStringUtil.byteArrayToHexString(dataRx, 6, 13));
                waHooUtils.bleHrConnectState = 1;
                break;
            case 0X05: // Ble_Rec_Event_Device_Disconnected
                waHooUtils.resetBleState();
                waHooUtils.isOpenHRScan = true;
                Log.d(TAG, "rxData <<< Ble_Rec_Event_Device_Disconnected "
                        + " Service ID : " + SerialStringUtil.byteArrayToHexString(dataRx, 4, 6));
                break;
            case 0X06: // Ble_Rec_Event_Device_Discovered
                Log.d(TAG, "rxData <<< Ble_Rec_Event_Device_Discovered "
                        + " dBm : " + (dataRx[rxDataLen - 3] & 0xFF));
                // The signal value is the last payload byte: index rxDataLen-1 is the end byte and
                // rxDataLen-2 the checksum. It is read unsigned, 0 to 255, against minDbm, and any
                // later discovery is ignored while the state is not -1.
                if ((dataRx[rxDataLen - 3] & 0xFF) >= waHooUtils.minDbm && waHooUtils.bleHrConnectState == -1) {
                    // Six address bytes, indices 6 to 11.
                    waHooUtils.bleHrAddress[0] = dataRx[6];
                    waHooUtils.bleHrAddress[1] = dataRx[7];
                    waHooUtils.bleHrAddress[2] = dataRx[8];
                    waHooUtils.bleHrAddress[3] = dataRx[9];
                    waHooUtils.bleHrAddress[4] = dataRx[10];
                    waHooUtils.bleHrAddress[5] = dataRx[11];
                    waHooUtils.bleHrConnectState = 0;
                }
                break;
            case 0X21: // Ble_Rec_Event_Connected_Device_Battery_Status_Updated
                Log.d(TAG, "rxData <<< Ble_Rec_Event_Connected_Device_Battery_Status_Updated "
                        + " Service ID     : " + SerialStringUtil.byteArrayToHexString(dataRx, 4, 6));
                break;
            case 0X40: // Ble_Rec_Event_Connected_Device_Heart_Rate_Updated
                // A reading is fresh only if it is nonzero and differs from the stored value. With
                // 70 stored, the readings 72, 72, 0 leave the count at 0, 1, 2. At 40 stale
                // updates in a row, the count resets, and if the state is 0 or 1 the id that
                // parseBleReceiverCmd logs as disconnect is sent.
                if (waHooUtils.bleHeartRate != (dataRx[4] & 0xFF) && (dataRx[4] & 0xFF) != 0) {
                    zeroHrCount = 0;
                } else {
                    zeroHrCount += 1;
                }
                waHooUtils.bleHeartRate = dataRx[4] & 0xFF;
                if (zeroHrCount >= 40) {
                    zeroHrCount = 0;
                    if (waHooUtils.bleHrConnectState == 0 || waHooUtils.bleHrConnectState == 1) {
                        sendData((byte) 0x13, (byte) 0x04, bleStopDiscovery);
                    }
                }
                break;
            case 0X41: // Ble_Rec_Event_Connected_Device_Characteristic_Value_Update
                break;
            default:
                break;
        }
    }

    private void parseANTCtrlCmd(byte[] dataRx, int rxDataLen) {
        // All ANT control replies are ignored.
        switch (dataRx[2]) {
            case 0x01: // ANT_Ctrl_Cmd_Start_Broadcasting
                break;
            case 0x02: // ANT_Ctrl_Cmd_Stop_Broadcasting
                break;
            case 0x03: //ANT_Ctrl_Cmd_Get_State
                break;

        }
    }

    private void parseANTConfigCmd(byte[] dataRx, int rxDataLen) {
        // Only the length is recorded.
        dataLen = dataRx[3] & 0xFF;
        switch (dataRx[2]) {
            case 0x02: // ANT_Config_Get_Local_Address
                break;
            case 0x04: //ANT_Config_Set_Local_Address
                break;
            case 0x06: //ANT_Config_Factory_Reset
                break;
            case 0x08: //ANT_Config_Get_Local_Name
                break;
        }
    }

    private void parseANTReceiverCmd(byte[] dataRx, int rxDataLen) {
        switch (dataRx[2]) {
            case 0X01: //ANT_Rec_Cmd_Start_Discovery
                Log.d(TAG, "rxData <<< ANT_Rec_Cmd_Start_Discovery");
                break;
            case 0X02: // ANT_Rec_Cmd_Stop_Discovery
                Log.d(TAG, "rxData <<< ANT_Rec_Cmd_Stop_Discovery");
                break;
            case 0X04: // ANT_Rec_Cmd_Disconnect_Device
                // The whole decoded frame is logged as hex.
                Log.d(TAG, "rxData <<< ANT_Rec_Cmd_Disconnect_Device data : " +
                        SerialStringUtil.byteArrayToHexString(dataRx, rxDataLen));
                break;
        }
    }

    private void parseANTReceiverEvent(byte[] dataRx, int rxDataLen) {
        // The ANT events mirror the BLE ones with antHrConnectState. Here the signal byte sits at
        // fixed index 10, and the address is four bytes, 6 to 9, also logged as a number.
        dataLen = dataRx[3] & 0xFF;
        switch (dataRx[2]) {
            case 0X01: // ANT_Rec_Event_Device_Discovered_v1
                Log.d(TAG, "rxData <<< ANT_Rec_Event_Device_Discovered_v1");
                break;
            case 0X02: // ANT_Rec_Event_Discovery_Timeout
                Log.d(TAG, "rxData <<< ANT_Rec_Event_Discovery_Timeout");
                break;
            case 0X03: // ANT Connected
                waHooUtils.antHrConnectState = 1;
                Log.d(TAG, "rxData <<< ANT_Rec_Event_Device_Connected");
                break;
            case 0X04: // ANT_Rec_Event_Connect_Device_Timeout
                Log.d(TAG, "rxData <<< ANT_Rec_Event_Connect_Device_Timeout ");
                waHooUtils.antHrConnectState = 0;
                waHooUtils.antHeartRate = 0;
                break;
            case 0X05: //ANT Disconnected
                Log.d(TAG, "rxData <<< ANT_Rec_Event_Device_Disconnected");
                waHooUtils.resetAntState();
                waHooUtils.isOpenHRScan = true;
                break;
            case 0X06: // ANT_Rec_Event_Device_Discovered
                Log.d(TAG, "rxData <<< ANT_Rec_Event_Device_Discovered "
                        + " num : " + Support.bytesToIntLitter(dataRx, 6)
                        + " , dBm : " + (dataRx[10] & 0xFF));
                if ((dataRx[10] & 0xFF) >= waHooUtils.minDbm && waHooUtils.antHrConnectState == -1) {
                    waHooUtils.antHrAddress[0] = dataRx[6];
                    waHooUtils.antHrAddress[1] = dataRx[7];
                    waHooUtils.antHrAddress[2] = dataRx[8];
                    waHooUtils.antHrAddress[3] = dataRx[9];
                    waHooUtils.antHrConnectState = 0;
                }
                break;
            case (byte) 0X40: // ANT_Rec_Event_Connected_Device_Heart_Rate_Updated
                // Same stale-reading rule as BLE, on the shared counter; at 40 it sends class 0x22
                // id 0x04 with antStopDiscovery.
                if (waHooUtils.antHeartRate != (dataRx[4] & 0xFF) && (dataRx[4] & 0xFF) != 0) {
                    zeroHrCount = 0;
                } else {
                    zeroHrCount += 1;
                }
                waHooUtils.antHeartRate = dataRx[4] & 0xFF;
                if (zeroHrCount >= 40) {
                    zeroHrCount = 0;
                    if (waHooUtils.antHrConnectState == 0 || waHooUtils.antHrConnectState == 1) {
                        sendData((byte) 0x22, (byte) 0x04, antStopDiscovery);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void parseGymConnectCmd(byte[] dataRx, int rxDataLen) {
        dataLen = dataRx[3] & 0xFF;
        switch (dataRx[2]) {
            case 0x02: //Gym_Cmd_Get_Equipment_State
                break;
            case 0x04: // Gym_Cmd_Set_Equipment_State
                Log.d(TAG, "rxData <<< Gym_Cmd_Set_Equipment_State data[4] = " + dataRx[4]);
                // On status 0 the pending equipment state moves into lastState and the pending
                // value is cleared; any other status leaves both untouched. The remaining gym
                // replies are ignored.
                if (dataRx[4] == 0x00) {
                    lastState = waHooUtils.isChangeEquipmentState;
                    waHooUtils.isChangeEquipmentState = 0;
                }
                break;
            case 0x06: // Gym_Cmd_Set_Equipment_Base_Speed
                break;
            case 0x23: // Gym_Cmd_Save_Workout
                break;
            case 0x25: // Gym_Cmd_Estimate_Workout
                break;
            case 0x50: // Gym_Cmd_Get_Setting
                break;
            case 0x40: // Gym_Cmd_Set_Max_Speed
                break;
            case 0x41: // Gym_Cmd_Set_Min_Speed
                break;
            case 0x42: //Gym_Cmd_Set_Max_Incline
                break;
            case 0x43: // Gym_Cmd_Set_Min_Incline
                break;
            case 0x44: // Gym_Cmd_Set_Equipment_Model
                break;
            case 0x45: //Gym_Cmd_Set_Equipment_Serial_Number
                break;
            case 0x46: //Gym_Cmd_Set_Distance_Unit
                break;
        }
    }

    private void parseGymConnectEvent(byte[] dataRx, int rxDataLen) {
        // Gym events only record the length.
        dataLen = dataRx[3] & 0xFF;
    }

    private synchronized void sendDataToTx(byte[] sendData, int dataLen) {
        // The cast binds the call to Buffer.clear(), which sets position to 0 and limit to
        // capacity before the full array is copied in. Only dataLen bytes reach the port.
        // Exceptions are printed and swallowed, so callers are not told of a failure, and the two
        // counters below are reset only after a successful write.
        try {
            ((Buffer) this.outPutBuffer).clear();
            this.outPutBuffer.put(sendData);
            serialPort.write(this.outPutBuffer, dataLen);
            setDataLenTg = 0x03;
            txDataUpPacketLen = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected int rxDataTradPacket(byte[] pSrc, byte[] pDest, int srcLen) {
        int pSrcInx = 0, pDescInx = 0;
        byte checkSum;

        // Each 0x10 is dropped and the byte after it is copied literally, so an escaped pair uses
        // two source bytes. The start and end bytes pass through unchanged.
        while (srcLen > 0) {
        /* check for the DLE character */
            if (pSrc[pSrcInx] == 0x10) {
            /* if it was next to a DLE then copy to destination */
                pSrcInx++;
                pDest[pDescInx] = pSrc[pSrcInx];
                srcLen--;
            } else
                pDest[pDescInx] = pSrc[pSrcInx];
            srcLen--;
            pDescInx++;
            pSrcInx++;
        }

        srcLen = pDest[3] & 0xFF; // 初始len = 0 , 所以要在这重新赋值srcLen

        //0x02, messageClass, messageId, packetLength, packetData...,  checkSum, 0x03
        checkSum = waHooCheckSum(pDest, pDescInx - 2);

        // A valid frame is length field + 6 bytes (start, class, id, length, checksum, end). For
        // example, 02 11 0A 01 10 02 18 03 decodes to 02 11 0A 01 02 18 03, which is 7 = 1 + 6
        // bytes. The XOR 11^0A^01^02 = 18 matches, so 7 is returned; anything else gives -1.
        if (pDescInx == srcLen + 6 && pDest[pDescInx - 2] == checkSum) {
            return pDescInx;
        } else {
            return -1;
    
        }
    }

    /**
     * On entry srcLen is the index of the last payload byte in pSrc (3 plus payload length). pSrc
     * is modified: start, checksum and end bytes are written into it. For ping (class 01, id 01,
     * no payload) the checksum is 01^01^00 = 00, giving 02 01 01 00 00 03 and a return of 6.
     */
    protected int txDataUpPacket(byte[] pSrc, byte[] pDest, int srcLen) {

        int pSrcInx = 0;
        int pDescInx = 0;

        pSrc[pSrcInx] = 0x02;  //开始
        pDest[pDescInx] = pSrc[pSrcInx];
        srcLen += 1;
        // The checksum goes one past the last payload byte and is computed over indices 1 to the
        // old srcLen.
        pSrc[srcLen] = waHooCheckSum(pSrc, srcLen);
        pSrc[srcLen + 1] = 0x03;//结束
        pSrcInx = 1;
        pDescInx = 1;

        // Copies class through checksum, srcLen bytes from index 1. The end byte stored in pSrc is
        // not copied; it is appended unescaped afterwards.
        while (srcLen > 0) {
            // Any of the three framing values, the checksum included, is preceded by 0x10, so a
            // payload byte 03 goes out as 10 03.
            if (pSrc[pSrcInx] == 0x02 || pSrc[pSrcInx] == 0x03 || pSrc[pSrcInx] == 0x10) {
                pDest[pDescInx] = 0x10;
                pDescInx++;
                pDest[pDescInx] = pSrc[pSrcInx];
            } else {
                pDest[pDescInx] = pSrc[pSrcInx];
            }
            pDescInx++;
            pSrcInx++;
            srcLen--;
        }
        pDest[pDescInx] = 0x03;
        pDescInx++;
        return pDescInx;
    }

    /**
     * XOR of indices 1 to srcLen-1; the start byte is excluded, and srcLen of 1 or less returns 0.
     * For example, 11 0A 01 02 gives 18.
     */
    protected synchronized byte waHooCheckSum(byte[] pSrc, int srcLen) {
        byte checkSum = 0x00;
        for (int i = 1; i < srcLen; i++)
            checkSum = (byte) (checkSum ^ (pSrc[i]));
        return checkSum;
    }

    /**
     * No payload: the length byte is 0 and the last index passed is 3.
     */
    protected synchronized void sendData(final byte messageClass, final byte messageID) {
        txData[1] = messageClass;
        txData[2] = messageID;
        txData[3] = 0x00;
        this.txDataUpPacketLen = txDataUpPacket(txData, sendData, 0x03);
        sendDataToTx(sendData, this.txDataUpPacketLen);
    }

    /**
     * One status byte at index 4, so the last index passed is 4.
     */
    protected synchronized void sendData(final byte messageClass, final byte messageID, final byte status) {
        txData[1] = messageClass;
        txData[2] = messageID;
        txData[3] = 0x01;//1个数据位
        txData[4] = status;
        this.txDataUpPacketLen = txDataUpPacket(txData, sendData, 0x04);
        sendDataToTx(sendData, this.txDataUpPacketLen);
        Log.d(TAG, "-----------sendData---1------");
    }

    protected synchronized void sendData(final byte messageClass, final byte messageID, final byte[] data) {
        // Null or empty payloads return without sending anything.
        if(data == null || data.length == 0 || data.length > 256) return;
            txData[1] = messageClass;
            txData[2] = messageID;
            txData[3] = (byte) data.length;
            setDataLenTg = 0x03;
            // Copies the payload from index 4, leaving setDataLenTg at 3 plus the payload length,
            // the last index txDataUpPacket expects.
            for (byte datum : data) txData[++setDataLenTg] = datum;
            this.txDataUpPacketLen = txDataUpPacket(txData, sendData, setDataLenTg);
            sendDataToTx(sendData, this.txDataUpPacketLen);
    }



    /**
     * 向WaHoo发送数据
     */
    protected synchronized void sendRunParamToWaHoo(RunParam runParam) {
        // This local array hides the field of the same name. Each non-null value is written as one
        // tag byte and its value, in the fixed order below, and all fields together fill 48 of the
        // 128 bytes. With only hr = 120 and speed set, the payload is 02 78 05 and two speed
        // bytes. shortValue keeps the low 16 bits.
        byte[] sendData = new byte[128];
        int inx = 0;
        if (runParam.getWorkTime() != null) {
            sendData[inx] = 0x00;
            inx += 1;
            Support.shortToBytesLiter(Integer.valueOf(runParam.getWorkTime()).shortValue(), sendData, inx);
            inx += 2;
        }
        if (runParam.getRemainingTime() != null) {
            sendData[inx] = 0x01;
            inx += 1;
            Support.shortToBytesLiter(Integer.valueOf(runParam.getRemainingTime()).shortValue(), sendData, inx);
            inx += 2;
        }
        if (runParam.getHr() != null) {
            sendData[inx] = 0x02;
            inx += 1;
            sendData[inx] = runParam.getHr().byteValue();
            inx += 1;
        }
        if (runParam.getLevel() != null) {
            sendData[inx] = 0x03;
            inx += 1;
            sendData[inx] = (byte) (runParam.getLevel() & 0xFF);
            inx += 1;
        }

        // Level is sent twice: as one byte under 0x03 and as ten times its value in two bytes
        // under 0x1A, so 5 gives 5 and 50.
        if (runParam.getLevel() != null) {// 需要 * 10
            sendData[inx] = 0x1A;
            inx += 1;
            Support.shortToBytesLiter(Integer.valueOf(runParam.getLevel() * 10).shortValue(), sendData, inx);
            inx += 2;
        }

        if (runParam.getSpeed() != null) {
            sendData[inx] = 0x05;
            inx += 1;
            // Speed is forced to 0 while the last acknowledged equipment state is 2.
            Support.shortToBytesLiter((lastState == 2) ?0:runParam.getSpeed().shortValue() , sendData, inx);
            inx += 2;
        }

        if (runParam.getRpm() != null) {
            sendData[inx] = 0x06;
            inx += 1;
            // Rpm is written raw for U1000 and R1000 and doubled for E1000 and E1200 (60 gives
            // 120). For any other device type nothing is written, but inx still advances, leaving
            // the two zero bytes of the fresh array.
            if (StorageParam.getDeviceType(context) == CTConstant.Device.U1000.ordinal() ||
                    StorageParam.getDeviceType(context) == CTConstant.Device.R1000.ordinal()) {
            Support.shortToBytesLiter(runParam.getRpm().shortValue(), sendData, inx);
            } else if (StorageParam.getDeviceType(context) == CTConstant.Device.E1000.ordinal() ||
                    StorageParam.getDeviceType(context) == CTConstant.Device.E1200.ordinal()) {
                Support.shortToBytesLiter((short)(runParam.getRpm() * 2), sendData, inx);
            }
            inx += 2;
        }

        if (runParam.getIncline() != null) {
            sendData[inx] = 0x11;
            inx += 1;
            Support.shortToBytesLiter(runParam.getIncline().shortValue(), sendData, inx);
            inx += 2;
        }

        if (runParam.getPace() != null) {
            sendData[inx] = 0x17;
            inx += 1;
            Support.shortToBytesLiter(runParam.getPace().shortValue(), sendData, inx);
            inx += 2;
        }

        if (runParam.getRpm() != null) {
            sendData[inx] = 0x07;
            inx += 1;
            // Rpm divided by 100 is truncated toward zero: 60 gives 0 and 250 gives 2.
            Support.shortToBytesLiter((short)(runParam.getRpm() / 100f) , sendData, inx);
            inx += 2;
        }

        if (runParam.getDistance() != null) {
            sendData[inx] = 0x08;
            inx += 1;
            // Distance is written as a full four-byte value.
            Support.intToBytesLitters(runParam.getDistance().intValue(), sendData, inx);
            inx += 4;
        }

        if (runParam.getCalorie() != null) {
            sendData[inx] = 0x0B;
            inx += 1;
            Support.shortToBytesLiter(runParam.getCalorie().shortValue(), sendData, inx);
            inx += 2;
        }

        if (runParam.getCalorieRate() != null) {
            sendData[inx] = 0x0C;
            inx += 1;
            Support.shortToBytesLiter((runParam.getCalorieRate().shortValue()), sendData, inx);
            inx += 2;
        }

        if (runParam.getMet() != null) {
            sendData[inx] = 0x0D;
            inx += 1;
            sendData[inx] = runParam.getMet().byteValue();
            inx += 1;
        }

        if (runParam.getWatt() != null) {
            sendData[inx] = 0x0E;
            inx += 1;
            Support.shortToBytesLiter(runParam.getWatt().shortValue(), sendData, inx);
            // Watt takes two bytes under 0x0E.
            inx += 2;
        }

        if (runParam.getLap() != null) {
            sendData[inx] = 0x15;
            inx += 1;
            // Only the low 8 bits of the lap count are kept.
            sendData[inx] = (byte) (runParam.getLap().intValue() & 0xFF);
            inx += 1;
        }

        if (runParam.getWatt() != null) {
            sendData[inx] = 0x10;
            inx += 1;
            // Watt is sent again as one byte holding its low 8 bits, so 300 gives 44.
            sendData[inx] = runParam.getWatt().byteValue();
            inx += 1;
        }

        // The payload is trimmed to inx bytes; the module's reply to class 0x60 id 0x23 reaches
        // the empty 0x23 case of parseGymConnectCmd.
        sendData((byte) 0x60, (byte) 0x23, Arrays.copyOf(sendData, inx));
    }

    /**
     * 注册WaHoo的状态回调方法
     */
    protected WaHooCallBack waHooCallBack;

    protected void regWaHooCallBack(WaHooCallBack waHooCallBack) {
        // Only one callback is held; registering replaces the previous one.
        this.waHooCallBack = waHooCallBack;
    }

    protected void unRegWaHooCallBack() {
        this.waHooCallBack = null;
    }

    public void bleCtrlCallBack(int what, int arg1) {
        // The field is read once, so an unregister between the check and the call cannot cause a
        // null dereference; with no callback registered the event is dropped.
        WaHooCallBack callBack = this.waHooCallBack;
        if (callBack != null) {
            callBack.bleCtrlCallBack(what, arg1);
        }
    }
}
