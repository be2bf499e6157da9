package com.galronor.standin;

/**
 * Stands in for the console's lower control board (motor/brake board) behind the board port, on the
 * Robolectric host. It answers SerialUtils's frames in the layout that SerialUtils documents
 * (FF 01 op reg len data chk FE), reports the rpm, heart rate, steps, safe key and error code set
 * through the static API below, pushes key presses, keeps what the app sends (run state, stride,
 * PWM table, buzzer, incline status, firmware) and plays the incline calibration (done after
 * -Dboard.caliMillis, default 1000 ms) and the firmware upload.
 * Defaults (restored by reset(), before each test): rpm from -Dboard.rpm (default 0), heart rate 0,
 * steps 0, safe key in place, no error, incline panel from -Dboard.incPanel (default false).
 */
public final class BoardStandIn extends SerialDevice {

    static final BoardStandIn DEVICE = new BoardStandIn();

    private static final int HEAD = 0xFF;
    private static final int TAIL = 0xFE;
    private static final int LONG_POS = 4;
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
    private static final int REG_KEY = 0xCA;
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

    private static final int CALI_START = 6;
    private static final int MAX_AD = 800;
    private static final int MIN_AD = 100;

    private final byte[] rx = new byte[4096];
    private int rxCount;

    // reported to the app
    private int rpm;
    private int heartRate;
    private int steps;
    private boolean safeKeyOn;
    private int error;
    private boolean incPanel;
    private int motorCurrent;

    // received from the app
    private int runStateCount;
    private int runStatus;
    private int level;
    private int speed10;
    private int incline10;
    private int fan;
    private int stride;
    private int facPwm;
    private int strideCount;
    private int strideLed;
    private short[] pwmTable;
    private int buzzerCount;
    private int buzzerLen;
    private int buzzerTimes;
    private int inclineStatus;

    // incline calibration: 0 none, 1 running, 2 done
    private int caliState;
    private long caliStart;

    // firmware upload
    private byte[] fwBuffer;
    private byte[] firmware;

    private BoardStandIn() {
        resetState();
    }

    /******************** API for runs and tests ********************/

    public static void setRpm(int rpm) {
        synchronized (DEVICE) {
            DEVICE.rpm = rpm;
        }
    }

    public static void setHeartRate(int heartRate) {
        synchronized (DEVICE) {
            DEVICE.heartRate = heartRate;
        }
    }

    public static void setSteps(int steps) {
        synchronized (DEVICE) {
            DEVICE.steps = steps;
        }
    }

    /** true: safe key in place; false: pulled (the app gets error -2). */
    public static void setSafeKey(boolean on) {
        synchronized (DEVICE) {
            DEVICE.safeKeyOn = on;
        }
    }

    /** Board error code reported with each running-data answer, 0 for none. */
    public static void setError(int code) {
        synchronized (DEVICE) {
            DEVICE.error = code;
        }
    }

    /** Motor current in tenths of an ampere, reported with the running data. */
    public static void setMotorCurrent(int current10) {
        synchronized (DEVICE) {
            DEVICE.motorCurrent = current10;
        }
    }

    /** Incline panel fitted (machine info flag). */
    public static void setIncPanel(boolean incPanel) {
        synchronized (DEVICE) {
            DEVICE.incPanel = incPanel;
        }
    }

    /** Pushes a key code (SerialCommand codes; 0xFF is the buzzer-cancel event -1). */
    public static void pressKey(int code) {
        DEVICE.sendFrame(OP_EVENT, REG_KEY, new byte[]{(byte) code});
    }

    /** Number of run-state frames received so far (to wait for the next one). */
    public static int getRunStateCount() {
        synchronized (DEVICE) {
            return DEVICE.runStateCount;
        }
    }

    /** Last values received, -1 until the app has sent them. */
    public static int getLevel() {
        synchronized (DEVICE) {
            return DEVICE.level;
        }
    }

    public static int getRunStatus() {
        synchronized (DEVICE) {
            return DEVICE.runStatus;
        }
    }

    /** Speed x 10 (km/h) as last sent. */
    public static int getSpeed10() {
        synchronized (DEVICE) {
            return DEVICE.speed10;
        }
    }

    /** Incline x 10 as last sent. */
    public static int getIncline10() {
        synchronized (DEVICE) {
            return DEVICE.incline10;
        }
    }

    public static int getFan() {
        synchronized (DEVICE) {
            return DEVICE.fan;
        }
    }

    public static int getStride() {
        synchronized (DEVICE) {
            return DEVICE.stride;
        }
    }

    /** Factory PWM sent in the run state (0 outside PWM setting). */
    public static int getFacPwm() {
        synchronized (DEVICE) {
            return DEVICE.facPwm;
        }
    }

    public static int getStrideCount() {
        synchronized (DEVICE) {
            return DEVICE.strideCount;
        }
    }

    public static int getStrideLed() {
        synchronized (DEVICE) {
            return DEVICE.strideLed;
        }
    }

    public static int getInclineStatus() {
        synchronized (DEVICE) {
            return DEVICE.inclineStatus;
        }
    }

    /** Last PWM table, null until one was sent. */
    public static short[] getPwmTable() {
        synchronized (DEVICE) {
            return DEVICE.pwmTable == null ? null : DEVICE.pwmTable.clone();
        }
    }

    /** Rings of the last buzzer command. */
    public static int getBuzzerCount() {
        synchronized (DEVICE) {
            return DEVICE.buzzerCount;
        }
    }

    /** Length of each ring of the last buzzer command, in 10 ms. */
    public static int getBuzzerLen() {
        synchronized (DEVICE) {
            return DEVICE.buzzerLen;
        }
    }

    /** Number of buzzer commands received. */
    public static int getBuzzerTimes() {
        synchronized (DEVICE) {
            return DEVICE.buzzerTimes;
        }
    }

    /** Last firmware received whole (checksum correct), null if none. */
    public static byte[] getFirmware() {
        synchronized (DEVICE) {
            return DEVICE.firmware == null ? null : DEVICE.firmware.clone();
        }
    }

    /** Back to the defaults; the connection to the app stays. */
    public static void reset() {
        synchronized (DEVICE) {
            DEVICE.resetState();
        }
    }

    private void resetState() {
        rpm = Integer.getInteger("board.rpm", 0);
        heartRate = 0;
        steps = 0;
        safeKeyOn = true;
        error = 0;
        incPanel = Boolean.getBoolean("board.incPanel");
        motorCurrent = 0;
        runStateCount = 0;
        runStatus = -1;
        level = -1;
        speed10 = 0;
        incline10 = 0;
        fan = -1;
        stride = -1;
        facPwm = 0;
        strideCount = -1;
        strideLed = -1;
        pwmTable = null;
        buzzerCount = 0;
        buzzerLen = 0;
        buzzerTimes = 0;
        inclineStatus = -1;
        caliState = 0;
        fwBuffer = null;
        firmware = null;
    }

    /******************** frames ********************/

    @Override
    protected void onData(byte[] data, int len) {
        if (rxCount + len > rx.length) {
            rxCount = 0;
        }
        System.arraycopy(data, 0, rx, rxCount, len);
        rxCount += len;
        int start = 0;
        while (true) {
            while (start < rxCount && (rx[start] & 0xFF) != HEAD) {
                start++;
            }
            if (rxCount - start <= LONG_POS) {
                break;
            }
            int dataLen = rx[start + LONG_POS] & 0xFF;
            int frameLen = LONG_POS + 1 + dataLen + 2;
            if (rxCount - start < frameLen) {
                break;
            }
            if ((rx[start + frameLen - 1] & 0xFF) == TAIL
                    && (rx[start + frameLen - 2] & 0xFF) == checkSum(rx, start + 1, LONG_POS + dataLen)) {
                byte[] body = new byte[dataLen];
                System.arraycopy(rx, start + LONG_POS + 1, body, 0, dataLen);
                onFrame(rx[start + 2] & 0xFF, rx[start + 3] & 0xFF, body);
                start += frameLen;
            } else {
                start++;
            }
        }
        System.arraycopy(rx, start, rx, 0, rxCount - start);
        rxCount -= start;
    }

    private void onFrame(int op, int reg, byte[] data) {
        byte[] answer = null;
        synchronized (this) {
            if (op == OP_WRITE) {
                answer = onWrite(reg, data);
            } else if (op == OP_READ) {
                answer = onRead(reg);
            }
        }
        if (answer != null) {
            sendFrame(OP_ANSWER, reg, answer);
        }
    }

    private byte[] onWrite(int reg, byte[] data) {
        switch (reg) {
            case REG_RUN_STATE:
                runStateCount++;
                runStatus = data[0] & 0xFF;
                level = data[1] & 0xFF;
                speed10 = getShort(data, 2);
                incline10 = (short) getShort(data, 4);
                fan = data[6] & 0xFF;
                stride = data[7] & 0xFF;
                facPwm = getShort(data, 8);
                return null;
            case REG_STRIDE_COUNT:
                strideCount = data[0] & 0xFF;
                return null;
            case REG_STRIDE_LED:
                strideLed = data[0] & 0xFF;
                return null;
            case REG_PWM_TABLE:
                pwmTable = new short[data.length / 2];
                for (int i = 0; i < pwmTable.length; i++) {
                    pwmTable[i] = (short) getShort(data, i * 2);
                }
                return null;
            case REG_BUZZER:
                buzzerCount = data[0] & 0xFF;
                buzzerLen = getShort(data, 1);
                buzzerTimes++;
                return null;
            case REG_INCLINE_STATUS:
                inclineStatus = data[0] & 0xFF;
                if (inclineStatus == CALI_START) {
                    caliState = 1;
                    caliStart = System.currentTimeMillis();
                }
                return null;
            case REG_FW_ENTER:
                return new byte[]{0};
            case REG_FW_START:
                fwBuffer = new byte[getInt(data, 0)];
                return new byte[]{0};
            case REG_FW_DATA: {
                int offset = getInt(data, 0);
                int len = data.length - 4;
                byte[] answer = new byte[5];
                putInt(answer, 0, offset);
                if (fwBuffer == null || offset < 0 || offset + len > fwBuffer.length) {
                    answer[4] = 1;
                } else {
                    System.arraycopy(data, 4, fwBuffer, offset, len);
                }
                return answer;
            }
            case REG_FW_END: {
                long sum = 0;
                if (fwBuffer != null) {
                    for (byte b : fwBuffer) {
                        sum += b & 0xFF;
                    }
                }
                boolean ok = fwBuffer != null && (int) sum == getInt(data, 0);
                if (ok) {
                    firmware = fwBuffer;
                }
                fwBuffer = null;
                return new byte[]{(byte) (ok ? 0 : 1)};
            }
            default:
                return null;
        }
    }

    private byte[] onRead(int reg) {
        byte[] answer;
        switch (reg) {
            case REG_NORMAL_DATA:
                answer = new byte[11];
                putShort(answer, 0, rpm);
                answer[2] = (byte) heartRate;
                putShort(answer, 3, steps);
                // no actual speed on this stand-in
                putShort(answer, 7, motorCurrent);
                answer[9] = (byte) (safeKeyOn ? 1 : 0);
                answer[10] = (byte) error;
                return answer;
            case REG_MACH_INFO:
                // firmware 2024-01-15 V1.0
                return new byte[]{(byte) 0xE8, 0x07, 1, 15, 1, 0, (byte) (incPanel ? 1 : 0)};
            case REG_STRIDE_INFO:
                return new byte[]{(byte) 0xE8, 0x07, 1, 15, 1, 0};
            case REG_CALI_STATUS:
                if (caliState == 1 && System.currentTimeMillis() - caliStart >= Long.getLong("board.caliMillis", 1000)) {
                    caliState = 2;
                }
                return new byte[]{(byte) (caliState == 2 ? 1 : 0)};
            case REG_CALI_COUNT:
                answer = new byte[4];
                if (caliState != 0) {
                    putShort(answer, 0, caliState == 2 ? MAX_AD : MIN_AD + (MAX_AD - MIN_AD) / 2);
                    putShort(answer, 2, MIN_AD);
                }
                return answer;
            case REG_INCLINE_MAX:
                answer = new byte[4];
                putShort(answer, 0, MAX_AD);
                putShort(answer, 2, MIN_AD);
                return answer;
            default:
                return null;
        }
    }

    private void sendFrame(int op, int reg, byte[] data) {
        byte[] frame = new byte[LONG_POS + 1 + data.length + 2];
        frame[0] = (byte) HEAD;
        frame[1] = ADDR_BOARD;
        frame[2] = (byte) op;
        frame[3] = (byte) reg;
        frame[4] = (byte) data.length;
        System.arraycopy(data, 0, frame, LONG_POS + 1, data.length);
        frame[frame.length - 2] = (byte) checkSum(frame, 1, LONG_POS + data.length);
        frame[frame.length - 1] = (byte) TAIL;
        send(frame, frame.length);
    }

    private static int checkSum(byte[] buf, int from, int len) {
        int sum = 0;
        for (int i = from; i < from + len; i++) {
            sum += buf[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    private static void putShort(byte[] buf, int pos, int value) {
        buf[pos] = (byte) value;
        buf[pos + 1] = (byte) (value >> 8);
    }

    private static int getShort(byte[] buf, int pos) {
        return (buf[pos] & 0xFF) | ((buf[pos + 1] & 0xFF) << 8);
    }

    private static void putInt(byte[] buf, int pos, int value) {
        putShort(buf, pos, value);
        putShort(buf, pos + 2, value >> 16);
    }

    private static int getInt(byte[] buf, int pos) {
        return getShort(buf, pos) | (getShort(buf, pos + 2) << 16);
    }
}
