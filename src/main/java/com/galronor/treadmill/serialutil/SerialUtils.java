/*
 * Runs the serial link to the lower control board. init opens the port and starts a receive thread
 * and a send thread, each of which stops once mSerialPort no longer holds its port. The send
 * thread writes the run state and polls live data each period. The receive thread assembles and
 * checks frames, and procFrame updates MachineManager and CalibrationParam and forwards keys,
 * errors and status events to the current screen or floating window. A firmware update runs on a
 * third thread; it pauses polling through isSendBinCnt and waits for answers on mBinAnswers. Every
 * frame is written through the synchronized SendDataHandler.
 */
package com.galronor.treadmill.serialutil;

import android.content.Context;
import android.hardware.SerialManager;
import android.hardware.SerialPort;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.dotars.RemoteDiagnoseManager;
import com.galronor.treadmill.floatWindow.HeightGoalReachedFloatWindow;
import com.galronor.treadmill.floatWindow.OtherBackFloatWindow;
import com.galronor.treadmill.floatWindow.RunCtrlFloatWindow;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.settingActivity.factory.param.CalibrationParam;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.waHoo.WaHooUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 下控板串口通讯.
 *
 * 帧格式 (两个方向相同, 多字节数值为小端):
 *   [0]      0xFF  帧头 FrameConstants.FRAME_MC_HEAD
 *   [1]      0x01  地址: 下控板
 *   [2]      op    OP_READ 0x52 / OP_WRITE 0x57 (APP -> 板), OP_ANSWER 0x41 / OP_EVENT 0x45 (板 -> APP)
 *   [3]      reg   寄存器 REG_*
 *   [4]      N     数据长度 (FrameConstants.FRAME_MC_LONG_POS), 0..255
 *   [5..4+N] data
 *   [5+N]    chk   [1]..[4+N] 之和的低 8 位
 *   [6+N]    0xFE  帧尾 FrameConstants.FRAME_MC_TAIL
 *
 * 寄存器 (W = APP 写, R = APP 读/板应答, E = 板主动上报):
 *   0xA0 RUN_STATE      W  sysRunStatus, curLevel, curSpeed*10 (u16), curIncline*10 (s16), fanStatus,
 *                          curStride, 工厂 PWM (u16, 0 = 按级别查 PWM 表)
 *   0xA1 STRIDE_COUNT   W  步幅档位 1..7
 *   0xA2 STRIDE_LED     W  步幅灯 1..7
 *   0xA3 PWM_TABLE      W  36 x u16 刹车 PWM 表
 *   0xA4 BUZZER         W  次数, 时长 (u16, 单位 10 ms); 0,0 停止
 *   0xA5 INCLINE_STATUS W  扬升状态 (6 = 开始扬升校正)
 *   0xCA KEY            E  按键码 (0xFF = 取消蜂鸣器, 即 arg1 -1)
 *   0xCC NORMAL_DATA    R  rpm (u16), 心率, 步数 (u16), 实际速度 (u16), 电机电流 (u16),
 *                          安全钥匙 (1 在位 / 0 拔出), 错误码 (0 无)
 *   0xDD MACH_INFO      R  年 (u16), 月, 日, 主版本, 次版本, 标志 (bit0 扬升面板, bit1 DC400 折叠)
 *   0xDE STRIDE_INFO    R  步幅板 年 (u16), 月, 日, 主版本, 次版本
 *   0xC0 CALI_STATUS    R  校正状态 (0 进行中 / 1 完成)
 *   0xC4 CALI_COUNT     R  校正中的最大 AD (u16), 最小 AD (u16)
 *   0xC1 INCLINE_MAX    R  保存的最大 AD (u16), 最小 AD (u16)
 *   0xB0 FW_ENTER       W  运行中的固件跳到 boot loader; 应答 [状态]
 *   0xB1 FW_START       W  固件长度 (u32); 应答 [状态]
 *   0xB2 FW_DATA        W  偏移 (u32) + 至多 128 字节; 应答 [偏移 (u32), 状态]
 *   0xB3 FW_END         W  全部字节之和 (u32); 应答 [状态]
 *   状态 0 = 成功.
 */
public class SerialUtils {
    private static final String TAG = "SerialUtils";

    // 下控板串口 (可用 -Dtreadmill.board.port 修改)
    private static final String PORT = System.getProperty("treadmill.board.port", "/dev/ttyS3");
    /**
     * Passed to openSerialPort along with PORT, so the board must use the same rate.
     */
    private static final int BAUD_RATE = 115200;
    // 每秒发送 5 次运行状态
    private static final int SEND_PERIOD = 200;
    // 超过此时间没有收到下控板数据即为通讯错误
    private static final int COMM_TIMEOUT = 3000;

    /**
     * Written as the second byte of every outgoing frame; parseFrames does not check the address
     * byte of incoming frames.
     */
    private static final int ADDR_BOARD = 0x01;
    private static final int OP_READ = 0x52;
    private static final int OP_WRITE = 0x57;
    private static final int OP_ANSWER = 0x41;
    private static final int OP_EVENT = 0x45;

    private static final int REG_RUN_STATE = 0xA0;
    private static final int REG_STRIDE_COUNT = 0xA1;
    private static final int REG_STRIDE_LED = 0xA2;
    private static final int REG_PWM_TABLE = 0xA3;
    private static final int REG_BUZZER = 0xA4;
    private static final int REG_INCLINE_STATUS = 0xA5;
    private static final int REG_KEY = SerialCommand.CMD_CURR_KEY;
    private static final int REG_NORMAL_DATA = 0xCC;
    private static final int REG_MACH_INFO = 0xDD;
    private static final int REG_STRIDE_INFO = 0xDE;
    private static final int REG_CALI_STATUS = 0xC0;
    private static final int REG_CALI_COUNT = 0xC4;
    private static final int REG_INCLINE_MAX = 0xC1;
    private static final int REG_FW_ENTER = 0xB0;
    private static final int REG_FW_START = 0xB1;
    private static final int REG_FW_DATA = 0xB2;
    private static final int REG_FW_END = 0xB3;

    // 发给界面的事件 (msg.what 202 的 arg1)
    private static final int CMD_RUN_DATA = 204;      // rpm 从 0 变为非 0
    private static final int CMD_MACH_INFO = 221;     // 收到机器信息
    private static final int CMD_RPM_REFRESH = 239;   // rpm 变化
    private static final int CMD_CALI_FINISH = 252;   // 扬升校正完成
    /**
     * CMD_MAX_AD has the same number as REG_INCLINE_MAX, 0xC1, but it is an arg1 event code for
     * screens, not a register.
     */
    private static final int CMD_MAX_AD = 0xC1;
    private static final int CMD_MIN_AD = 0xC2;

    /**
     * Firmware bytes per FW_DATA frame. With the 4-byte offset, the frame carries 132 data bytes,
     * within the one-byte length field.
     */
    private static final int BIN_PACKET = 128;

    /**
     * volatile is required for the double-checked locking in getInstance, so another thread cannot
     * see a partly built instance.
     */
    private static volatile SerialUtils mInstance = null;

    private Context mContext;
    private Handler mMainHandler;
    private volatile SerialPort mSerialPort;
    /**
     * Set when the port opens, on every valid frame, and after a firmware update; the send thread
     * compares its age with COMM_TIMEOUT.
     */
    private volatile long mLastRxTime;

    /**
     * These are volatile because they are assigned from screen and window code but read on the
     * serial threads when events are routed.
     */
    private volatile IEventProcess mTarget;
    private volatile RunCtrlFloatWindow mRunCtrlFloatWin;
    private volatile OtherBackFloatWindow mOtherBackFloatWin;
    private volatile HeightGoalReachedFloatWindow mHeightGoalReachedFloatWin;

    /**
     * Sent in the run-state frame only while isInPwmSetting is true; otherwise the field carries
     * 0.
     */
    private volatile int mFacPwm = 0;
    /**
     * Set by either calibration read and cleared by clearReadCaliInclineParam. CALI_STATUS and
     * CALI_COUNT answers are ignored while it is false.
     */
    private volatile boolean isReadCaliParam = false;
    /**
     * Hands answers from the receive thread to the firmware thread: procFrame offers each firmware
     * answer prefixed with its register, and binRequest polls for it.
     */
    private final LinkedBlockingQueue<byte[]> mBinAnswers = new LinkedBlockingQueue<>();

    /**
     * isGetMachInfo and isGetStrideInfo end the info polls once answered; init and a successful
     * update reset them. isSendBinCnt marks an update in progress, pausing polling and refusing a
     * second update. isCaliFinish limits the calibration-finish event to one. isInPwmSetting
     * enables mFacPwm.
     */
    public volatile boolean isGetMachInfo = false;
    public volatile boolean isGetStrideInfo = false;
    public volatile boolean isSendBinCnt = false;
    public volatile boolean isCaliFinish = false;
    public volatile boolean isInPwmSetting = false;

    /**
     * One instance serialises every frame write through its synchronized sendFrame. Writers
     * include the send, receive and firmware threads and callers of the public setters.
     */
    public final SendDataHandler m_SendDataHandler = new SendDataHandler();

    public static SerialUtils getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (mInstance == null) {
            synchronized (SerialUtils.class) {
                if (mInstance == null) {
                    mInstance = new SerialUtils();
                }
            }
        }
        return mInstance;
    }

    private SerialUtils() {
    }

    /**
     * 打开下控板串口, 启动接收线程和发送线程. 再次调用时关闭旧的连接重新打开.
     */
    public synchronized void init(Context context) {
        mContext = context;
        mMainHandler = new Handler(Looper.getMainLooper());
        // Closing first changes mSerialPort, so the threads from a previous init leave their
        // loops.
        closePort();
        // Cleared so the new link asks the board for its machine and stride info again.
        isGetMachInfo = false;
        isGetStrideInfo = false;
        try {
            // If getSystemService returns null, the next line throws. The catch logs it, and
            // mSerialPort stays null, so sendFrame drops every frame.
            SerialManager serialManager = (SerialManager) context.getSystemService("serial");
            // Each thread receives this port object rather than the field, so it can tell when a
            // later init or closePort has replaced it.
            final SerialPort port = serialManager.openSerialPort(PORT, BAUD_RATE);
            mSerialPort = port;
            // Starts the timeout window now, so the first send cycle does not report a
            // communication error.
            mLastRxTime = System.currentTimeMillis();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop(port);
                }
            }, "SerialUtilsRx").start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendLoop(port);
                }
            }, "SerialUtilsTx").start();
        } catch (Exception e) {
            Log.e(TAG, "open board port " + PORT + " failed", e);
        }
    }

    // 关闭串口, 阻塞中的读取随之结束
    private void closePort() {
        // Clearing the field before closing makes both loops fail their port == mSerialPort check
        // and makes sendFrame stop writing.
        SerialPort port = mSerialPort;
        mSerialPort = null;
        if (port != null) {
            try {
                port.close();
            } catch (Exception e) {
                Log.e(TAG, "close board port failed", e);
            }
        }
    }

    /******************** 事件 ********************/

    // BaseActivity.onResume 注册当前界面
    public void setEventProcess(IEventProcess target) {
        mTarget = target;
    }

    // 悬浮窗显示时, 按键和错误交给悬浮窗
    private IEventProcess getEventTarget() {
        // RunCtrlFloatWindow takes priority over OtherBackFloatWindow, and either one takes
        // priority over the registered screen. The height-goal window is not among the targets.
        if (mRunCtrlFloatWin != null) {
            return mRunCtrlFloatWin;
        }
        if (mOtherBackFloatWin != null) {
            return mOtherBackFloatWin;
        }
        return mTarget;
    }

    public void registerFloatWin(RunCtrlFloatWindow floatWindow) {
        mRunCtrlFloatWin = floatWindow;
    }

    public void unregisterFloatWin(RunCtrlFloatWindow floatWindow) {
        // Clears only when the same window unregisters, so a late unregister from an older window
        // cannot remove a newer one.
        if (mRunCtrlFloatWin == floatWindow) {
            mRunCtrlFloatWin = null;
        }
    }

    public void registerOtherBackFloatWin(OtherBackFloatWindow floatWindow) {
        mOtherBackFloatWin = floatWindow;
    }

    public void unregisterOtherBackFloatWin(OtherBackFloatWindow floatWindow) {
        if (mOtherBackFloatWin == floatWindow) {
            mOtherBackFloatWin = null;
        }
    }

    // 该弹窗没有按键处理方法, 只记录显示状态
    public void registerHeightGoalReachedFloatWin(HeightGoalReachedFloatWindow floatWindow) {
        mHeightGoalReachedFloatWin = floatWindow;
    }

    public void unregisterHeightGoalReachedFloatWin(HeightGoalReachedFloatWindow floatWindow) {
        if (mHeightGoalReachedFloatWin == floatWindow) {
            mHeightGoalReachedFloatWin = null;
        }
    }

    /**
     * 向当前界面发送命令消息 (what 202).
     */
    public void sendCmdMesg(int arg1, int arg2) {
        // Called from the receive thread; the message is handled on the target handler's thread.
        // Nothing is sent if there is no target or handler.
        IEventProcess target = getEventTarget();
        if (target == null) {
            return;
        }
        CmdMsgHandler handler = target.getCmdMsgHandler();
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(202, arg1, arg2));
        }
    }

    // 错误事件在主线程交给当前界面: 0 正常, -2 安全钥匙, 其他为错误码
    private void sendErrorEvent(final int error) {
        // The target is chosen now, on a serial thread, and its method runs later on the main
        // thread. Nothing is posted before init creates mMainHandler.
        final IEventProcess target = getEventTarget();
        Handler handler = mMainHandler;
        if (target == null || handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.errorEventPro(error);
            }
        });
    }

    /******************** 界面调用 ********************/

    // 步幅档位 1..7 (步幅 19..25)
    public void setInclineCount(int count) {
        // Example: count 3 sends the single data byte 03. The cast keeps only the low byte of
        // larger values.
        m_SendDataHandler.sendFrame(OP_WRITE, REG_STRIDE_COUNT, new byte[]{(byte) count});
    }

    public void setStrideLedOn(int led) {
        m_SendDataHandler.sendFrame(OP_WRITE, REG_STRIDE_LED, new byte[]{(byte) led});
    }

    // 下发当前机型的刹车 PWM 表
    public void setCounter() {
        // Each short becomes two little-endian bytes, so a 36-entry table gives 72 data bytes.
        short[] pwm = StorageParam.getPwmArray(mContext, MachineManager.getInstance().deviceType);
        byte[] data = new byte[pwm.length * 2];
        for (int i = 0; i < pwm.length; i++) {
            Support.shortToBytesLiter(pwm[i], data, i * 2);
        }
        m_SendDataHandler.sendFrame(OP_WRITE, REG_PWM_TABLE, data);
    }

    // 蜂鸣器响 count 次, 每次 len x 10 ms; (0, 0) 停止
    public void setbuzzerOn(int count, int len) {
        // Example: setbuzzerOn(2, 50) sends data 02 32 00, which is two beeps of 500 ms each.
        byte[] data = new byte[3];
        data[0] = (byte) count;
        Support.shortToBytesLiter((short) len, data, 1);
        m_SendDataHandler.sendFrame(OP_WRITE, REG_BUZZER, data);
    }

    // 6 = 开始扬升校正
    public void setInclineStatus(int status) {
        m_SendDataHandler.sendFrame(OP_WRITE, REG_INCLINE_STATUS, new byte[]{(byte) status});
    }

    // 读保存的最大/最小 AD, 应答发 0xC1 / 0xC2 事件
    public void readInclineMaxCount() {
        m_SendDataHandler.sendFrame(OP_READ, REG_INCLINE_MAX, new byte[0]);
    }

    public void readCaliInclineStatus() {
        // Set before the read so the answer is not discarded when it arrives on the receive
        // thread.
        isReadCaliParam = true;
        m_SendDataHandler.sendFrame(OP_READ, REG_CALI_STATUS, new byte[0]);
    }

    public void readCaliInclineCount() {
        isReadCaliParam = true;
        m_SendDataHandler.sendFrame(OP_READ, REG_CALI_COUNT, new byte[0]);
    }

    // 轮询结束, 之后到达的校正应答不再处理
    public void clearReadCaliInclineParam() {
        isReadCaliParam = false;
    }

    // PWM 设置界面中直接以该 PWM 刹车 (随运行状态发送)
    public void setFacPWM(int pwm) {
        mFacPwm = pwm;
    }

    /******************** 发送线程 ********************/

    private void sendLoop(SerialPort port) {
        // The loop ends when init or closePort replaces the port, or when the thread is
        // interrupted during sleep.
        while (port == mSerialPort) {
            try {
                // 固件升级时只发升级帧
                if (!isSendBinCnt) {
                    // Each cycle writes the run state first, then the live-data poll. Answers
                    // arrive on the receive thread and are handled in procNormalData.
                    sendRunState();
                    m_SendDataHandler.sendFrame(OP_READ, REG_NORMAL_DATA, new byte[0]);
                    if (!isGetMachInfo) {
                        m_SendDataHandler.sendFrame(OP_READ, REG_MACH_INFO, new byte[0]);
                    }
                    // Stride-board info is requested only on E1200 machines; on other machines
                    // isGetStrideInfo stays false without effect.
                    if (!isGetStrideInfo && MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
                        m_SendDataHandler.sendFrame(OP_READ, REG_STRIDE_INFO, new byte[0]);
                    }
                    // Repeats every cycle while the board is silent. Because the check sits inside
                    // the polling branch, no communication error is raised during a firmware
                    // update.
                    if (System.currentTimeMillis() - mLastRxTime > COMM_TIMEOUT) {
                        sendErrorEvent(ErrorProcManager.ERR_AC_DC_Con_Error);
                    }
                }
                Thread.sleep(SEND_PERIOD);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // Other exceptions are logged and the loop continues, so one failed cycle does not
                // stop polling.
                Log.e(TAG, "send loop", e);
            }
        }
    }

    private void sendRunState() {
        MachineManager machine = MachineManager.getInstance();
        // Example: speed 12.3 rounds to 123 and is sent as 7B 00. Incline -1.5 becomes -15 and is
        // sent as F1 FF.
        byte[] data = new byte[10];
        data[0] = (byte) machine.sysRunStatus;
        data[1] = (byte) machine.curLevel;
        Support.shortToBytesLiter((short) (Math.round(machine.curSpeed * 10)), data, 2);
        Support.shortToBytesLiter((short) (Math.round(machine.curIncline * 10)), data, 4);
        data[6] = (byte) machine.fanStatus;
        data[7] = (byte) machine.curStride;
        Support.shortToBytesLiter((short) (isInPwmSetting ? mFacPwm : 0), data, 8);
        m_SendDataHandler.sendFrame(OP_WRITE, REG_RUN_STATE, data);
    }

    /******************** 接收线程 ********************/

    private void readLoop(SerialPort port) {
        // inBuffer receives each read, while rxBuf collects bytes across reads until whole frames
        // appear. count is the number of bytes still waiting in rxBuf.
        ByteBuffer inBuffer = ByteBuffer.allocate(256);
        byte[] rxBuf = new byte[FrameConstants.FRAME_MC_lENGTH];
        int count = 0;
        while (port == mSerialPort) {
            int len;
            try {
                inBuffer.clear();
                // An IOException, which also occurs when closePort closes the port, ends this
                // thread.
                len = port.read(inBuffer);
            } catch (IOException e) {
                Log.d(TAG, "board port closed");
                return;
            }
            // With no data, the thread sleeps briefly and loops, which also re-checks whether the
            // port was replaced.
            if (len <= 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            // 缓冲满时丢弃未成帧的数据
            if (count + len > rxBuf.length) {
                count = 0;
            }
            // New bytes are appended after the leftover bytes from the previous parse.
            System.arraycopy(inBuffer.array(), 0, rxBuf, count, len);
            // parseFrames moves any incomplete tail to the front of rxBuf and returns its length.
            count = parseFrames(rxBuf, count + len);
        }
    }

    // 取出完整的帧, 返回剩余未处理的字节数
    private int parseFrames(byte[] buf, int count) {
        int start = 0;
        while (true) {
            // Skips bytes until the next 0xFF head byte.
            while (start < count && (buf[start] & 0xFF) != FrameConstants.FRAME_MC_HEAD) {
                start++;
            }
            // Too few bytes remain to read the length at FRAME_MC_LONG_POS, so they are kept for
            // the next read.
            if (count - start <= FrameConstants.FRAME_MC_LONG_POS) {
                break;
            }
            int dataLen = buf[start + FrameConstants.FRAME_MC_LONG_POS] & 0xFF;
            // The frame is the header up to the length byte, the data, then the checksum and tail.
            // Example: with the length at position 4, N = 11 gives 4 + 1 + 11 + 2 = 18 bytes.
            int frameLen = FrameConstants.FRAME_MC_LONG_POS + 1 + dataLen + 2;
            if (count - start < frameLen) {
                break;
            }
            // Covers the bytes after the head through the last data byte, the same span that
            // sendFrame sums.
            int chk = checkSum(buf, start + 1, FrameConstants.FRAME_MC_LONG_POS + dataLen);
            // Both the tail and the checksum must match. A 0xFF inside data, or a damaged frame,
            // fails here and the search moves on by one byte.
            if ((buf[start + frameLen - 1] & 0xFF) == FrameConstants.FRAME_MC_TAIL
                    && (buf[start + frameLen - 2] & 0xFF) == chk) {
                byte[] data = Arrays.copyOfRange(buf, start + FrameConstants.FRAME_MC_LONG_POS + 1,
                        start + FrameConstants.FRAME_MC_LONG_POS + 1 + dataLen);
                // Any frame that passes the checks counts as contact, even one that procFrame then
                // ignores.
                mLastRxTime = System.currentTimeMillis();
                // An exception, such as a data array too short for the register's layout, is
                // logged, and parsing continues with the next frame.
                try {
                    procFrame(buf[start + 2] & 0xFF, buf[start + 3] & 0xFF, data);
                } catch (Exception e) {
                    Log.e(TAG, "bad frame reg " + (buf[start + 3] & 0xFF), e);
                }
                start += frameLen;
            } else {
                // 不是帧头, 从下一个字节重新找
                start++;
            }
        }
        // The unparsed tail, which may be part of a frame, moves to the start of the buffer.
        System.arraycopy(buf, start, buf, 0, count - start);
        return count - start;
    }

    private void procFrame(int op, int reg, byte[] data) {
        // Key events are the only unsolicited frames that are handled. Other event frames, and any
        // op other than an answer, are dropped.
        if (op == OP_EVENT && reg == REG_KEY) {
            procKey(data[0] & 0xFF);
            return;
        }
        if (op != OP_ANSWER) {
            return;
        }
        switch (reg) {
            case REG_NORMAL_DATA:
                procNormalData(data);
                break;
            case REG_MACH_INFO:
                procMachInfo(data);
                break;
            case REG_STRIDE_INFO:
                MachineManager machine = MachineManager.getInstance();
                // Parsed the same way as the machine info below: the year as a little-endian
                // short, month and day as two digits each, and the version as V major.minor.
                machine.strideInfoYear = String.valueOf(getShort(data, 0));
                machine.strideInfoDay = String.format(Locale.US, "%02d%02d", data[2] & 0xFF, data[3] & 0xFF);
                machine.strideInfoVer = "V" + (data[4] & 0xFF) + "." + (data[5] & 0xFF);
                isGetStrideInfo = true;
                break;
            case REG_CALI_STATUS:
                // isCaliFinish makes the finish event go out once, even when the status keeps
                // being polled after completion.
                if (isReadCaliParam && data[0] == 1 && !isCaliFinish) {
                    isCaliFinish = true;
                    sendCmdMesg(CMD_CALI_FINISH, 0);
                }
                break;
            case REG_CALI_COUNT:
                if (isReadCaliParam) {
                    // Taken only while calibration polling is active; the INCLINE_MAX answer below
                    // writes the same fields unconditionally.
                    CalibrationParam.getInstance().maxAD = getShort(data, 0);
                    CalibrationParam.getInstance().minAD = getShort(data, 2);
                }
                break;
            case REG_INCLINE_MAX:
                CalibrationParam.getInstance().maxAD = getShort(data, 0);
                CalibrationParam.getInstance().minAD = getShort(data, 2);
                // Each value is sent as arg2 of its own event.
                sendCmdMesg(CMD_MAX_AD, CalibrationParam.getInstance().maxAD);
                sendCmdMesg(CMD_MIN_AD, CalibrationParam.getInstance().minAD);
                break;
            case REG_FW_ENTER:
            case REG_FW_START:
            case REG_FW_DATA:
            case REG_FW_END:
                // The register is prefixed so binRequest can match the answer to the frame it
                // sent. Example: an FW_DATA answer becomes B2, four offset bytes, then the status.
                byte[] answer = new byte[data.length + 1];
                answer[0] = (byte) reg;
                System.arraycopy(data, 0, answer, 1, data.length);
                mBinAnswers.offer(answer);
                break;
            default:
                break;
        }
    }

    private void procKey(int code) {
        // 0xFF is mapped to KEY_EVEN_CANCEL before both the key-test bookkeeping and the screen
        // event.
        int key = (code == 0xFF) ? SerialCommand.KEY_EVEN_CANCEL : code;
        m_SendDataHandler.onKey(key);
        sendCmdMesg(key, 0);
    }

    private void procNormalData(byte[] data) {
        MachineManager machine = MachineManager.getInstance();
        // The previous rpm is kept to detect both the move from zero and any change.
        int oldRpm = machine.curRpm;
        machine.curRpm = getShort(data, 0);
        machine.ecgValue = data[2] & 0xFF;
        // 板上无心率时, 用 WaHoo 模块收到的心率带心率
        if (machine.ecgValue == 0) {
            // Takes the higher of the two strap readings; if both are 0, ecgValue stays 0.
            machine.ecgValue = Math.max(WaHooUtils.getInstance().bleHeartRate, WaHooUtils.getInstance().antHeartRate);
        }
        machine.ecgSteps = getShort(data, 3);
        machine.actualSpeed = getShort(data, 5);
        machine.motorElectricity = getShort(data, 7);
        // Offsets follow the NORMAL_DATA layout: rpm 0–1, heart rate 2, steps 3–4, speed 5–6,
        // current 7–8, key 9, error 10. Fewer than 11 bytes makes this throw, and parseFrames
        // catches it.
        boolean isSafeKeyOn = data[9] != 0;
        int error = data[10] & 0xFF;

        // Example: rpm going from 0 to 35 sends both CMD_RUN_DATA and CMD_RPM_REFRESH, while 35 to
        // 40 sends only the refresh.
        if (oldRpm == 0 && machine.curRpm != 0) {
            sendCmdMesg(CMD_RUN_DATA, 0);
        }
        if (oldRpm != machine.curRpm) {
            sendCmdMesg(CMD_RPM_REFRESH, 0);
        }

        // The key state comes first: with the key out, ERR_Safe_Error is reported and the board's
        // error byte is not. Otherwise the error byte, including 0 for none, is sent on every
        // poll.
        ErrorProcManager.getInstance().isSafeError = !isSafeKeyOn;
        if (!isSafeKeyOn) {
            sendErrorEvent(ErrorProcManager.ERR_Safe_Error);
        } else {
            sendErrorEvent(error);
        }
    }

    private void procMachInfo(byte[] data) {
        MachineManager machine = MachineManager.getInstance();
        machine.mcuInfoYear = String.valueOf(getShort(data, 0));
        machine.mcuInfoDay = String.format(Locale.US, "%02d%02d", data[2] & 0xFF, data[3] & 0xFF);
        // Example: version bytes 2 and 15 give V2.15.
        machine.mcuInfoVer = "V" + (data[4] & 0xFF) + "." + (data[5] & 0xFF);
        // Bit 0 flags the incline panel and bit 1 the DC400 fold, which
        // FitnessTestsActivity.errorEventPro checks.
        machine.isIncPanel = (data[6] & 0x01) != 0;
        machine.isDC400Fold = (data[6] & 0x02) != 0;
        // The info fields are refreshed on every answer, but the PWM table and the event go out
        // only on the first answer after isGetMachInfo was cleared.
        if (!isGetMachInfo) {
            isGetMachInfo = true;
            // 下控板上电后需要 PWM 表
            setCounter();
            sendCmdMesg(CMD_MACH_INFO, 0);
        }
    }

    /******************** 固件升级 (BinUpdate / BinReUpdate) ********************/

    /**
     * 在新线程中把固件文件发给下控板.
     * @param isReUpdate true: 下控板已在 boot loader (通讯超时), 不发 FW_ENTER
     */
    void updateBin(final String filePath, final boolean isReUpdate) {
        // The flag is checked and set on the caller's thread before the worker starts, so a second
        // call during an update returns at once.
        if (isSendBinCnt) {
            return;
        }
        isSendBinCnt = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                // Other code reading MachineManager can see this during the update. Run-state
                // frames are paused, so the board itself is not sent this value.
                MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_FW_UPDATE.ordinal();
                try {
                    // readFile loads the whole image into memory; a read error is caught below and
                    // counts as a failure.
                    isSuccess = sendBin(readFile(filePath), isReUpdate);
                } catch (Exception e) {
                    Log.e(TAG, "update bin " + filePath, e);
                }
                Log.d(TAG, "update bin " + filePath + (isSuccess ? " ok" : " failed"));
                if (isSuccess) {
                    MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal();
                    // 重新读取新固件的版本
                    isGetMachInfo = false;
                    isGetStrideInfo = false;
                } else {
                    MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_FW_UPDATE_FAIL.ordinal();
                }
                // Restarts the timeout window so the long pause in polling does not immediately
                // raise a communication error.
                mLastRxTime = System.currentTimeMillis();
                // Cleared last, so polling resumes only after the status and info flags have been
                // set.
                isSendBinCnt = false;
            }
        }, "SerialUtilsBin").start();
    }

    private static byte[] readFile(String filePath) throws IOException {
        try (InputStream in = new FileInputStream(filePath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            // Reads in 4 KB chunks until read returns -1 at end of file.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        }
    }

    private boolean sendBin(byte[] bin, boolean isReUpdate) throws InterruptedException {
        if (!isReUpdate) {
            // FW_ENTER gets 3 tries of 1 s each; any answer is accepted, and its status byte is
            // not checked.
            if (binRequest(REG_FW_ENTER, new byte[0], 3, 1000) == null) {
                return false;
            }
        }
        byte[] size = new byte[4];
        Support.intToBytesLitters(bin.length, size, 0);
        // boot loader 启动需要时间, 多试几次
        byte[] answer = binRequest(REG_FW_START, size, 50, 100);
        // answer[0] is the register, so answer[1] is the board's status; any nonzero value aborts
        // the update.
        if (answer == null || answer[1] != 0) {
            return false;
        }
        long sum = 0;
        // Example: a 300-byte image goes in three frames at offsets 0, 128 and 256, carrying 128,
        // 128 and 44 bytes.
        for (int offset = 0; offset < bin.length; offset += BIN_PACKET) {
            int len = Math.min(BIN_PACKET, bin.length - offset);
            byte[] data = new byte[4 + len];
            Support.intToBytesLitters(offset, data, 0);
            System.arraycopy(bin, offset, data, 4, len);
            answer = binRequest(REG_FW_DATA, data, 3, 1000);
            // The offset echoed in answer bytes 1–4 must match the one sent, and byte 5 is the
            // status; a mismatch aborts the update.
            if (answer == null || Support.bytesToIntLitter(answer, 1) != offset || answer[5] != 0) {
                return false;
            }
        }
        // The sum of all unsigned bytes, sent as its low 32 bits because of the int cast.
        for (byte b : bin) {
            sum += b & 0xFF;
        }
        byte[] end = new byte[4];
        Support.intToBytesLitters((int) sum, end, 0);
        answer = binRequest(REG_FW_END, end, 3, 1000);
        return answer != null && answer[1] == 0;
    }

    // 发送一帧并等待同一寄存器的应答, 返回 [reg, 应答数据...]
    private byte[] binRequest(int reg, byte[] data, int tries, long timeout) throws InterruptedException {
        for (int i = 0; i < tries; i++) {
            // Clearing before each send drops answers left over from an earlier try or step.
            mBinAnswers.clear();
            m_SendDataHandler.sendFrame(OP_WRITE, reg, data);
            long end = System.currentTimeMillis() + timeout;
            long wait;
            // Keeps polling until the deadline, discarding answers for other registers.
            while ((wait = end - System.currentTimeMillis()) > 0) {
                byte[] answer = mBinAnswers.poll(wait, TimeUnit.MILLISECONDS);
                // An answer with nothing after the register byte is skipped.
                if (answer != null && (answer[0] & 0xFF) == reg && answer.length > 1) {
                    return answer;
                }
            }
        }
        // null means every try timed out; each caller treats it as failure.
        return null;
    }

    /******************** 数据工具 ********************/

    private static int checkSum(byte[] buf, int from, int len) {
        // Example: the buzzer frame bytes 01 57 A4 03 02 32 00 sum to 0x133, which gives 33.
        int sum = 0;
        for (int i = from; i < from + len; i++) {
            sum += buf[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    private static int getShort(byte[] buf, int pos) {
        // Reads a little-endian unsigned value: 7B 00 gives 123 and FF FF gives 65535. Signed
        // values such as incline are not sign-extended here.
        return (buf[pos] & 0xFF) | ((buf[pos + 1] & 0xFF) << 8);
    }

    /**
     * 组帧发送, 并记录诊断按键测试中还没有按过的键.
     */
    public class SendDataHandler {
        /**
         * Sized for the largest frame, 255 data bytes plus header, checksum and tail. Every send
         * reuses it, which is why the methods are synchronized.
         */
        private final byte[] txBuf = new byte[FrameConstants.FRAME_MC_LONG_POS + 1 + 255 + 2];
        /**
         * Holds the key codes, masked with ~3, that are still to be pressed in the current test.
         */
        private final Set<Integer> failKeys = new HashSet<>();

        synchronized void sendFrame(int op, int reg, byte[] data) {
            // The field is read once, so the null check and the write below use the same port
            // object; with no port, the frame is dropped.
            SerialPort port = mSerialPort;
            if (port == null) {
                return;
            }
            int pos = 0;
            txBuf[pos++] = (byte) FrameConstants.FRAME_MC_HEAD;
            txBuf[pos++] = (byte) ADDR_BOARD;
            txBuf[pos++] = (byte) op;
            txBuf[pos++] = (byte) reg;
            // The length byte holds data.length cast to a byte, which matches the 0..255 range of
            // the frame format.
            txBuf[pos++] = (byte) data.length;
            System.arraycopy(data, 0, txBuf, pos, data.length);
            pos += data.length;
            // Sums pos - 1 bytes starting at index 1, that is, from the address through the last
            // data byte.
            txBuf[pos] = (byte) checkSum(txBuf, 1, pos - 1);
            pos++;
            txBuf[pos++] = (byte) FrameConstants.FRAME_MC_TAIL;
            try {
                // Writes only the pos bytes of this frame, not the whole buffer.
                port.write(ByteBuffer.wrap(txBuf), pos);
            } catch (IOException e) {
                Log.e(TAG, "write reg " + reg + " failed", e);
            }
        }

        /**
         * 按键测试开始: 本机型面板上的每个键都要按一次. 键码按首次按下的码记 (code & ~3, 短按/长按为 +1/+2).
         */
        public synchronized void resetKey() {
            // Clearing first drops any keys left over from an earlier test.
            failKeys.clear();
            if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
                // 停止(4), 步幅 19/20/22/23(开始)/25, 步幅 +/-, 阻力 -/+ 两组
                failKeys.addAll(Arrays.asList(4, 8, 12, 16, 20, 28, 32, 136, 140, 144, 148));
            } else {
                // 停止(96), 开始(100), 阻力 -/+ 两组
                failKeys.addAll(Arrays.asList(96, 100, 136, 140, 144, 148));
            }
        }

        // 还没有按过的键
        public synchronized Set<Integer> getFailKey() {
            // Returns a copy, so callers can iterate without holding the lock while keys keep
            // arriving.
            return new HashSet<>(failKeys);
        }

        synchronized void onKey(int code) {
            // Codes of zero or below are ignored. Masking folds a key's press variants into one
            // entry: 101 & ~3 = 100, so a short or long start press clears 100.
            if (code <= 0 || !failKeys.remove(code & ~3)) {
                return;
            }
            // Success is recorded only when the last remaining key is pressed while a remote key
            // test is running.
            if (failKeys.isEmpty() && RemoteDiagnoseManager.getInstance().isStartTestBun) {
                RemoteDiagnoseManager.getInstance().repairBunSuc = 1;
            }
        }
    }
}
