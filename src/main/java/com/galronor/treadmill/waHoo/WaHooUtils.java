/*
 * Drives a device on serial port /dev/ttyS4 at 115200 baud through three worker threads that share
 * this singleton's public flags. The send thread pings until isPingSucceed turns true and sends a
 * fixed setup sequence. It then loops every 100 ms, turning flags set by other code (scan open or
 * close, heart-rate connect states, equipment state, bleCMD, reboot) into commands through
 * WaHooSendDataHandler. The receive thread decodes escaped frames from the port and passes each
 * whole frame to the handler's parseData, and the run-data thread sends the builder's workout
 * values every 500 ms once setup is done. init must run first; reBoot restarts all three threads,
 * and resetType stops them for five seconds before doing so.
 */
package com.galronor.treadmill.waHoo;

import android.content.Context;
import android.hardware.SerialManager;
import android.hardware.SerialPort;
import android.util.Log;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.util.FormulaUtil;
import com.galronor.treadmill.util.StorageParam;

import java.nio.ByteBuffer;

/**
 * There is one instance per process, obtained with getInstance. init must run before any method
 * that uses waHooSendDataHandler or the port, since both stay null until init opens them.
 */
public class WaHooUtils {

    private SerialManager serialManager = null;
    private SerialPort serialPort = null;

    private static final String TAG = "WaHooTx";
    private static final String PORT = "/dev/ttyS4";
    /**
     * Size of the receive thread's frame assembly array. A frame that would grow past 128 bytes is
     * dropped, and decoding restarts at the next 0x02.
     */
    private static final int pkgLen = 128;
    private static final int baudRate = 115200;
    /**
     * Gates the send thread's inner command loop. stopSendThread clears it and startSendThread
     * sets it.
     */
    private boolean isSend = false;
    /**
     * Keeps the receive loop running. It is cleared by stopReceiveDataThread, and by the receive
     * thread itself when it ends through an exception.
     */
    private boolean isRxData = false;

    private Thread sendThread;
    private Thread readThread;
    private Thread runDataThread;

    /**
     * Takes raw bytes from serialPort.read; the receive thread copies them out and clears the
     * buffer after each read. Its 256-byte capacity also sets the size of the copy array.
     */
    private ByteBuffer inPutBuffer;
    private ByteBuffer outPutBuffer;

    public static WaHooUtils waHooUtils;
    public Context context;

    public WaHooSendDataHandler waHooSendDataHandler;

    public boolean isPingSucceed = false;
    public boolean isBroadcasting = false;

    public boolean isBLEConnected = false;

    public byte[] antHrAddress = new byte[4];
    public byte[] bleHrAddress = new byte[6];

    public int minDbm = 195;
    public int antHeartRate = 0;
    public int bleHeartRate = 0;

    //是否要更改为补充运动
    public byte isChangeEquipmentState = 0;

    public boolean isFromWorkout = false;

    /**
     * Stays false during the ping and setup phase of the send thread and turns true once setup is
     * sent, so the run-data thread only sends workout values after setup.
     */
    private boolean isOnRunning = false;

    /**
     * While true, the run-data thread overwrites the builder with zeros before each send, so the
     * device receives zero values. enterPause sets it.
     */
    public boolean isSendEmptyData = true;

    /**
     * When not -1, the send loop sends class 0x10 with this value as the message ID on every 100
     * ms cycle, until another caller sets it back to -1.
     */
    public int bleCMD = -1;

    public boolean isAutoBleAdvertising = false;

    /**
     * The send loop reads and clears it, then leaves the command loop and repeats the whole ping
     * and setup sequence.
     */
    public boolean isReboot = false;

    /**
     * The send loop never clears it, so while it is true the loop requests 0x10/0x03 on every
     * cycle.
     */
    public boolean isGetBLEState = false;

    public boolean isOpenHRScan = false;

    public boolean isCloseHRScan = false;

    protected String waHooAddress = "";
    protected String waHooName = "";

    /**
     * The send loop only clears this flag and waits 100 ms; no command is sent for it.
     */
    protected boolean isSetConnectionInterval = false;

    /**
     * -1 leaves the ANT heart-rate link alone. Any value other than -1 and 1 is forced to 0 and
     * makes the send loop send 0x22/0x03 with the stored address on every cycle. A value of 1
     * stops that, and makes closing the scan send 0x22/0x04 instead of stopping discovery.
     */
    protected int antHrConnectState = -1;
    /**
     * Follows the same scheme as antHrConnectState for BLE, using class 0x13 and the six-byte
     * address.
     */
    protected int bleHrConnectState = -1;

    /**
     * Set by resetType. All three worker loops test it and end their threads while it is true.
     */
    public boolean isChangeType = false;

    /**
     * Creates the instance on the first call while holding the lock on the PORT string, so
     * concurrent first calls share one object.
     */
    public static WaHooUtils getInstance() {
        synchronized (PORT) {
            if (waHooUtils == null) {
                synchronized (PORT) {
                    waHooUtils = new WaHooUtils();
                }
            }
        }

        return waHooUtils;
    }

    private WaHooUtils() {
    }

    /**
     * Acts only once. context is set before the port is opened, so every later call returns at
     * once, even if opening the port failed.
     */
    public void init(Context mContext) {
        if (context != null) {
            return;
        }

        this.context = mContext;

        try {
            // The SerialManager is fetched by the service name "serial". A failure here or in
            // openSerialPort is only logged.
            serialManager = (SerialManager) mContext.getSystemService("serial");

            inPutBuffer = ByteBuffer.allocate(256);
            outPutBuffer = ByteBuffer.allocate(256);

            serialPort = serialManager.openSerialPort(PORT, baudRate);

            // The handler receives the static instance rather than this; both are the same object
            // when init is reached through getInstance.
            waHooSendDataHandler = new WaHooSendDataHandler(serialPort, waHooUtils, outPutBuffer);
            // Starts the worker threads in the background; init returns without waiting for the
            // ping.
            reBoot();
        } catch (Exception e) {
            Log.e(TAG, "open WaHooPort failed", e);
        }
    }

    /**
     * 重启蓝牙
     */
    public void reBoot() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    resetState();
                    // Each worker is stopped before it is started, because starReceiveDataThread
                    // and sendRunDataThread return early while their thread field is non-null, and
                    // the stop methods null those fields.
                    stopReceiveDataThread();
                    stopSendThread();
                    stopRunDataThread();
                    starReceiveDataThread();
                    startSendThread();
                    sendRunDataThread();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * 更改连接的type
     */
    public void resetType() {
        // While isChangeType is true every worker loop ends. The five-second wait gives the loops,
        // which sleep 100 ms or 500 ms per cycle, time to see the flag before reBoot clears it and
        // starts new threads.
        isChangeType = true;

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(5000);
                    isChangeType = false;
                    reBoot();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * 开始发送信息
     */

    public void startSendThread() {

        // The old send thread is interrupted and ends at its next Thread.sleep, which throws
        // because the interrupt status stays set.
        if (sendThread != null) {
            try {
                sendThread.interrupt();
                sendThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        isSend = true;

        sendThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Each pass of this outer loop is one full session: resetState, the ping
                    // handshake, the setup commands, then the command loop until isReboot or
                    // isSend ends it.
                    while (!isChangeType) {
                        // Holds the run-data thread back until the setup below has been sent
                        // again.
                        isOnRunning = false;
                        resetState();

                        // Pings with 0x01/0x01 every 100 ms. Nothing in this loop sets
                        // isPingSucceed, so the loop waits for another thread to set it, or for
                        // isChangeType.
                        while (!isPingSucceed && !isChangeType) {

                            waHooSendDataHandler.sendData((byte) 0x01, (byte) 0x01);
                            Thread.sleep(100);
                        }

                        //修改最小功率
                        waHooSendDataHandler.sendData((byte) 0x01, (byte) 0x04);
                        Thread.sleep(200);

                        //读取信息
                        waHooSendDataHandler.sendData((byte) 0x01, (byte) 0x01);
                        Thread.sleep(100);

                        // Waits until a callback is registered with the handler, then reports
                        // WAHOO_PING_SUCCESS to it once. With no callback registered, setup stays
                        // blocked here.
                        while (!isChangeType) {

                            if (null != waHooSendDataHandler.waHooCallBack) {
                                waHooSendDataHandler.bleCtrlCallBack(WaHooCommand.WAHOO_PING_SUCCESS, 0);
                                Thread.sleep(100);
                                break;
                            }
                            Thread.sleep(100);
                        }

                        //修改广播参数
                        waHooSendDataHandler.sendData((byte) 0x11, (byte) 0x04, new byte[]{0x20, 0, 0, 0, 0x20, 0, 0, 0});
                        Thread.sleep(80);
                        //读取广播参数
                        waHooSendDataHandler.sendData((byte) 0x11, (byte) 0x05);
                        Thread.sleep(80);
                        //修改蓝牙广播的name
                        waHooSendDataHandler.sendData((byte) 0x11, (byte) 0x02, waHooUtils.waHooName.getBytes());
                        Thread.sleep(80);

                        //上传设备类型
                        byte deviceValue = 0;
                        // Maps the device type to a value: U1000 or R1000 gives 2, E1000 or E1200
                        // gives 5, and any other type gives 0.
                        if ((StorageParam.getDeviceType(context) == CTConstant.Device.U1000.ordinal()) || (StorageParam.getDeviceType(context) == CTConstant.Device.R1000.ordinal())) {
                            deviceValue = 2;
                        } else if ((StorageParam.getDeviceType(context) == CTConstant.Device.E1000.ordinal()) || (StorageParam.getDeviceType(context) == CTConstant.Device.E1200.ordinal())) {
                            deviceValue = 5;
                        }

                        waHooSendDataHandler.sendData((byte) 0x60, (byte) 0x02, deviceValue);
                        Thread.sleep(80);

                        //上传平台
                        waHooSendDataHandler.sendData((byte) 0x60, (byte) 0x04, (byte) 0x01);
                        Thread.sleep(100);

                        // From here the run-data thread starts sending. isReboot, or isSend
                        // turning false, leaves the inner loop.
                        isOnRunning = true;
                        // isSend turning false exits only this inner loop. The outer loop then
                        // starts a new session unless the thread is interrupted or isChangeType is
                        // set.
                        while (isSend && (!isChangeType)) {

                            //重启
                            if (isReboot) {
                                isReboot = false;
                                break;
                            }

                            //读取蓝牙状态
                            if (isGetBLEState) {
                                waHooSendDataHandler.sendData((byte) 0x10, (byte) 0x03);
                                Thread.sleep(100);
                            }

                            //修改连接间隔
                            if (isSetConnectionInterval) {
                                isSetConnectionInterval = false;
                                Thread.sleep(100);
                            }

                            // One-shot: the flag is cleared, and discovery starts on BLE
                            // (0x13/0x01) and ANT (0x22/0x01). The callback is then told
                            // WAHOO_PING_SUCCESS again.
                            if (isOpenHRScan) {
                                isOpenHRScan = false;
                                waHooSendDataHandler.sendData((byte) 0x13, (byte) 0x01, waHooSendDataHandler.bleStartDiscovery);
                                Thread.sleep(100);
                                waHooSendDataHandler.sendData((byte) 0x22, (byte) 0x01, waHooSendDataHandler.antStartDiscovery);
                                Thread.sleep(100);
                                //开始扫描 123内存中有数据所以需要全部清理
                                waHooSendDataHandler.bleCtrlCallBack(WaHooCommand.WAHOO_PING_SUCCESS, 0);
                            }
                            // One-shot: for each radio, a connect state of 1 sends the stored
                            // address with message 0x04; otherwise discovery is stopped with 0x02.
                            // Both connect states stay as they are.
                            if (isCloseHRScan) {
                                isCloseHRScan = false;

                                //ble
                                if (bleHrConnectState == 1) {
                                    waHooSendDataHandler.sendData((byte) 0x13, (byte) 0x04, buildBleHRByte());
                                    Thread.sleep(100);
                                } else {
                                    waHooSendDataHandler.sendData((byte) 0x13, (byte) 0x02, waHooSendDataHandler.bleStopDiscovery);
                                    Thread.sleep(100);
                                }

                                //ant
                                if (antHrConnectState == 1) {
                                    waHooSendDataHandler.sendData((byte) 0x22, (byte) 0x04, buildAntHRByte());
                                    Thread.sleep(100);
                                } else {
                                    waHooSendDataHandler.sendData((byte) 0x22, (byte) 0x02, waHooSendDataHandler.antStopDiscovery);
                                    Thread.sleep(100);
                                }

                                waHooSendDataHandler.bleCtrlCallBack(WaHooCommand.WAHOO_PING_SUCCESS, 0);
                                //关闭扫描 需要清掉内存中的数据


                            }
                            // Runs on every cycle. A state of 0, or any value but -1 and 1 (which
                            // is first set to 0), sends the connect command 0x13/0x03 with
                            // buildBleHRByte. It repeats every 100 ms until the state becomes 1 or
                            // -1.
                            if(bleHrConnectState != -1) {
                                if (bleHrConnectState != 1) {
                                    bleHrConnectState = 0;
                                    waHooSendDataHandler.sendData((byte) 0x13, (byte) 0x03, buildBleHRByte());
                                    Thread.sleep(100);
                                }
                            }

                            // ANT counterpart, sending 0x22/0x03 with buildAntHRByte.
                            if(antHrConnectState != -1) {
                                if (antHrConnectState != 1) {
                                    antHrConnectState = 0;
                                    waHooSendDataHandler.sendData((byte) 0x22, (byte) 0x03, buildAntHRByte());
                                    Thread.sleep(100);
                                }
                            }

                            //补偿是否要修改
                            if (isChangeEquipmentState != 0) {

                                // The flag is not cleared in this loop, so while it is non-zero
                                // both 0x60/0x04 messages go out on every cycle. resetState sets
                                // it back to 0.
                                Log.d(TAG, "===isChangeEquipmentState==============" + isChangeEquipmentState);

                                waHooSendDataHandler.sendData((byte) 0x60, (byte) 0x04, isChangeEquipmentState);
                                Thread.sleep(100);
                                waHooSendDataHandler.sendData((byte) 0x60, (byte) 0x04, (byte) 0x02);
                            }

                            // bleCMD is cast to a byte. Either branch waits 100 ms, so one cycle
                            // takes at least that long.
                            if (bleCMD != -1) {
                                waHooSendDataHandler.sendData((byte) 0x10, (byte) bleCMD);
                                Thread.sleep(100);
                            } else {
                                Thread.sleep(100);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Reached on an interrupt from stopSendThread or on any send failure. The
                    // thread then ends and nothing here restarts it.
                    e.printStackTrace();
                }
            }
        });
        sendThread.start();
    }

    /**
     * 发送线程停止
     */
    public void stopSendThread() {

        try {
            // Clearing isSend ends the inner loop, and the interrupt ends the thread at its next
            // sleep. The field is nulled so that startSendThread starts a fresh thread.
            isSend = false;

            if (sendThread != null) {
                sendThread.interrupt();
            }

            sendThread = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送数据给WaHoo
     */

    private void sendRunDataThread() {
        // Only one run-data thread exists; a second call returns while the field is set.
        if (runDataThread != null) {
            return;
        }

        runDataThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    while (!isChangeType) {
                        if (isOnRunning) {
                            // The builder holds whatever buildWaHooRunParam last wrote. With
                            // isSendEmptyData true it is first replaced by zeros, so a paused
                            // workout sends workTime 0, rpm 0 and watt 0.
                            if (isSendEmptyData) {
                                sendNullRunParamToWahoo();
                            }
                            // Values go out every 500 ms, but only after setup; before that the
                            // loop just sleeps.
                            waHooSendDataHandler.sendRunParamToWaHoo(waHooRunParamBuilder.build());
                        }

                        Thread.sleep(500);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        runDataThread.start();
    }

    /**
     * 停止发送数据给WaHoo
     */
    public void stopRunDataThread() {
        try {
            // The interrupt ends the loop at its sleep. Nulling the field lets sendRunDataThread
            // start a new thread.
            if (runDataThread != null) {
                runDataThread.interrupt();
            }

            runDataThread = null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 暂停发送数据给WaHoo
     */
    public void enterPause() {

        try {
            // Zeros are sent at once instead of waiting up to 500 ms for the run-data thread. The
            // 100 ms sleep below blocks the caller.
            isSendEmptyData = true;
            sendNullRunParamToWahoo();
            waHooSendDataHandler.sendRunParamToWaHoo(waHooRunParamBuilder.build());
            Thread.sleep(100);

            isSendEmptyData = true;
            // The send loop picks this up and sends 0x60/0x04 with 0x02 twice per cycle until
            // resetState clears it.
            isChangeEquipmentState = 0x02;
            Log.d(TAG, "=0===========111");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启接受数据线程
     */

    public void starReceiveDataThread() {
        // Returns while a reader exists; reBoot calls stopReceiveDataThread first so that a new
        // reader can start.
        if (readThread != null) {
            return;
        }

        isRxData = true;

        readThread = new Thread(new Runnable() {

            // Decoder state lives in this Runnable, so a frame split across two reads continues
            // where it stopped.
            private short offset;
            private final byte IDLE_BEGIN = 0;
            private final byte HEADER_CMD = 1;
            private final byte HEADER_CMD_CTRL = 2;
            private final byte HEADER_DATA_LEN = 3;
            private final byte HEADER_DATA = 4;
            private final byte HEADER_CHECKSUM = 5;
            private final byte HEADER_END = 6;

            // Frame layout: 0x02, command, control, length n, n data bytes, checksum, one end
            // byte. Any field between start and end may be preceded by the escape byte 0x10, which
            // is dropped so that the next byte is taken as the value.
            private byte c_state = IDLE_BEGIN;
            private int pkgDataLen = -1;
            // Set when 0x10 is the last byte of a read inside a frame, so that the first byte of
            // the next read is taken literally.
            private boolean escaped = false;

            @Override
            public void run() {
                try {
                    // As large as inPutBuffer's capacity, so any read count fits.
                    byte[] rxDataBuff = new byte[inPutBuffer.capacity()];
                    // Reused for every frame; bytes past offset are left over from earlier frames.
                    byte[] data = new byte[pkgLen];

                    while (isRxData && !isChangeType) {
                        int iLen = serialPort.read(inPutBuffer);
                        if (iLen > 0) {

                            inPutBuffer.get(rxDataBuff, 0, iLen);
                            for (int i = 0; i < iLen; i++) {
                                // Keeps writes inside data. At offset 128 the partial frame is
                                // dropped, and the current byte is tested as a possible start.
                                if (c_state != IDLE_BEGIN && offset >= data.length) {
                                    c_state = IDLE_BEGIN;
                                }
                                // Example: a read that ends in 0x10 while in HEADER_DATA sets
                                // escaped. If the next read starts with 0x10, that byte is stored
                                // as data rather than taken as another escape. Start and end bytes
                                // are never treated as escapes.
                                if (!escaped && rxDataBuff[i] == 0x10 && i + 1 >= iLen
                                        && c_state != IDLE_BEGIN && c_state != HEADER_END) {
                                    escaped = true;
                                    continue;
                                }
                                switch (c_state) {
                                    case IDLE_BEGIN:

                                        // Bytes are skipped until 0x02 arrives; offset and length
                                        // restart with each start byte.
                                        if ((rxDataBuff[i] & 0xFF) == 0x02) {
                                            offset = 0;
                                            pkgDataLen = -1;
                                            data[offset++] = rxDataBuff[i];
                                            c_state = HEADER_CMD;

                                        }
                                        break;
                                    case HEADER_CMD:
                                        //cmd
                                        if (escaped) escaped = false; else if (rxDataBuff[i] == 0x10) i++;
                                        data[offset++] = rxDataBuff[i];
                                        c_state = HEADER_CMD_CTRL;
                                        break;
                                    case HEADER_CMD_CTRL:
                                        //cmd_ctrl
                                        if (escaped) escaped = false; else if (rxDataBuff[i] == 0x10) i++;
                                        data[offset++] = rxDataBuff[i];
                                        c_state = HEADER_DATA_LEN;
                                        break;
                                    case HEADER_DATA_LEN:

                                        if (escaped) escaped = false; else if (rxDataBuff[i] == 0x10) i++;
                                        data[offset++] = rxDataBuff[i];
                                        // Example: a length byte of 0x03 expects three data bytes,
                                        // while 0x00 jumps straight to the checksum. An escaped
                                        // length takes the byte after 0x10 as its value.
                                        pkgDataLen = rxDataBuff[i] & 0xFF;

                                        c_state = HEADER_DATA;

                                        if (0 == pkgDataLen) {
                                            c_state = HEADER_CHECKSUM;
                                        }

                                        break;
                                    case HEADER_DATA:

                                        // Counts down before storing, so with a length of 2 the
                                        // second data byte brings the count to 0 and moves to the
                                        // checksum.
                                        pkgDataLen--;
                                        if (escaped) escaped = false; else if (rxDataBuff[i] == 0x10) i++;
                                        data[offset++] = rxDataBuff[i];

                                        //pkg_data IS it done ?
                                        if (pkgDataLen <= 0) {
                                            c_state = HEADER_CHECKSUM;
                                        }
                                        break;
                                    case HEADER_CHECKSUM:

                                        // The checksum byte is stored with the frame for
                                        // parseData.
                                        if (escaped) escaped = false; else if (rxDataBuff[i] == 0x10) i++;
                                        //chk
                                        data[offset++] = rxDataBuff[i];
                                        c_state = HEADER_END;
                                        break;
                                    case HEADER_END:
                                        // The end byte is stored as received, whatever its value.
                                        // Example: the zero-length frame 02 cmd ctrl 00 chk end
                                        // gives offset 6, then parseData(data, 6).
                                        data[offset++] = rxDataBuff[i];
                                        //ending
                                        c_state = IDLE_BEGIN;

                                        waHooSendDataHandler.parseData(data, offset);
                                        break;
                                }
                            }

                            // Resets position and limit before the next read.
                            inPutBuffer.clear();
                        }

                        // Interrupting the thread during this sleep throws. The catch is then
                        // reached and the thread ends.
                        Thread.sleep(100);
                    }

                } catch (Exception e) {
                    // Any exception, including the interrupt from stopReceiveDataThread, stops
                    // reception until starReceiveDataThread runs again. A thread that has already
                    // been replaced leaves the flag to its successor.
                    if (readThread == Thread.currentThread()) {
                        isRxData = false;
                    }
                    e.printStackTrace();
                }
            }
        });
        readThread.start();
    }

    /**
     * 关闭接受数据线程
     */
    public void stopReceiveDataThread() {
        try {
            // Clearing the flag stops the loop at its next check, and the interrupt cuts its 100
            // ms sleep short. Nulling the field lets starReceiveDataThread start a new reader,
            // whose flag the old thread's catch then leaves alone.
            isRxData = false;

            if (readThread != null) {
                readThread.interrupt();

            }

            readThread = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 断开连接 重置所需参数
     */

    public synchronized void resetState() {
        // Clears the link flags and both heart-rate states. It is synchronized on this instance,
        // the same lock as sendNullRunParamToWahoo, and runs from reBoot and at the start of every
        // send session.
        isPingSucceed = false;
        isBroadcasting = false;
        isBLEConnected = false;
        isChangeEquipmentState = 0;
        resetAntState();
        resetBleState();
    }

    /**
     * 获取ble是否连接
     *
     * @param state
     */
    public void setBLEConnected(boolean state) {
        // Any connection change also clears the broadcasting flag.
        isBroadcasting = false;
        isBLEConnected = state;
    }

    /**
     * 重新置位Ant参数,准备搜索
     */

    public void resetAntState() {
        // -1 stops the send loop from repeating the ANT connect command, and the fresh four-byte
        // array zeros the stored address.
        antHrConnectState = -1;
        antHeartRate = 0;
        antHrAddress = new byte[4];
    }

    /**
     * 重新置位BLE参数,准备搜索
     */
    public void resetBleState() {
        // BLE counterpart, with a six-byte address.
        bleHrConnectState = -1;
        bleHeartRate = 0;
        bleHrAddress = new byte[6];
    }

    /**
     * 更改WaHoo数据
     *
     * @param messageClass
     * @param messageID
     */
    public void sendData(byte messageClass, byte messageID) {
        // Goes straight to the handler on the caller's thread, alongside the send thread's own
        // messages.
        waHooSendDataHandler.sendData(messageClass, messageID);
    }

    /**
     * 更改WaHoo数据
     *
     * @param messageClass
     * @param messageID
     * @param state
     */
    public void sendData(byte messageClass, byte messageID, byte state) {
        waHooSendDataHandler.sendData(messageClass, messageID, state);
    }

    /**
     * 更改WaHoo数据
     *
     * @param messageClass
     * @param messageID
     * @param setData
     */
    public void sendData(byte messageClass, byte messageID, byte[] setData) {
        waHooSendDataHandler.sendData(messageClass, messageID, setData);
    }

    /**
     * 注册回调
     *
     * @param callBack
     */
    public void regWaHooCallBack(WaHooCallBack callBack) {

        // Registering a callback also lets the send thread pass its wait before the broadcast
        // setup.
        waHooSendDataHandler.regWaHooCallBack(callBack);
    }

    /**
     * 取消注册的回调
     */

    public void unRegWaHooCallBack() {
        waHooSendDataHandler.unRegWaHooCallBack();
    }

    /**
     * Shared by buildWaHooRunParam, enterPause and the run-data thread. clean() at each build
     * replaces all earlier values.
     */
    private RunParam.Builder waHooRunParamBuilder = new RunParam.Builder();

    private byte[] buildBleHRByte() {
        // Nine bytes: two fixed leading bytes, the six bytes of bleHrAddress in stored order, then
        // 0x05. Sent with 0x13/0x03 and 0x13/0x04.
        byte[] data = new byte[9];

        data[0] = 0x0D;
        data[1] = 0x18;
        data[2] = bleHrAddress[0];
        data[3] = bleHrAddress[1];
        data[4] = bleHrAddress[2];
        data[5] = bleHrAddress[3];
        data[6] = bleHrAddress[4];
        data[7] = bleHrAddress[5];
        //LE PUBLIC
        data[8] = 0x05;

        return data;
    }

    private byte[] buildAntHRByte() {
        // Eight bytes: two fixed bytes, the four antHrAddress bytes, 0x00, then 0x05. Sent with
        // 0x22/0x03 and 0x22/0x04.
        byte[] data = new byte[8];

        //ANT_DEVICE_TYPE_HRM
        data[0] = 0x78;
        data[1] = 0x00;
        data[2] = antHrAddress[0];
        data[3] = antHrAddress[1];
        data[4] = antHrAddress[2];
        data[5] = antHrAddress[3];
        data[6] = 0x00;
        //ANT_HRM
        data[7] = 0x05;

        return data;
    }

    public void buildWaHooRunParam(float workTime, float remainingTime, int hr, float speed, float incline, float pace, float alreadyRunDistance, float alreadyRunCalories, int lap) {
        int rpm = 0;
        int watt = 0;

        // rpm and watt come from MachineManager only when workTime is positive, so zeroed data
        // gives zero rpm and watt. Watt uses the machine's incline cut to an int, not the incline
        // argument.
        if (workTime > 0) {
            rpm = MachineManager.getInstance().curRpm;
            watt = FormulaUtil.getWattValue(MachineManager.getInstance().curRpm, (int) MachineManager.getInstance().curIncline);
        }

        // Example: a curRpm of 60 sends rpm 600, and an incline of 3.7 sends level 3 and incline
        // 3.7.
        waHooRunParamBuilder
                .clean()
                .workTime(workTime)
                .hr(hr)
                .speed(speed)
                .rpm(rpm * 10)
                .incline(incline)
                .level((int) incline)
                .distance(alreadyRunDistance)
                .calorie(alreadyRunCalories)
                .watt(watt);
    }

    public synchronized void sendNullRunParamToWahoo() {
        // Passing workTime 0 keeps MachineManager's rpm and watt out, so every field of the run
        // data is zero.
        buildWaHooRunParam(0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

}
