package com.galronor.standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Wahoo BLE/ANT+ module on /dev/ttyS4, on the Robolectric host. Frames are
 * 02 class id len payload chk 03 (chk = XOR of class..payload; 02, 03 and 10 inside are sent as
 * 10 x), as waHoo/WaHooCommand sets them down. Every command is answered with the same class and id
 * and status 0 (get local address 11/05 with an address after the status, get BLE state 10/03 with
 * 4 when an app is connected), so WaHooUtils's handshake completes; a test may make it answer a
 * command with an error status or not at all. Keeps every frame received (workout frames 60/23
 * also apart) and can report a connected app and a heart rate.
 */
public final class WaHooStandIn extends SerialDevice {

    static final WaHooStandIn DEVICE = new WaHooStandIn();

    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int DLE = 0x10;
    private static final byte[] ADDRESS = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC};

    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private boolean inFrame;
    private boolean escape;

    private final List<byte[]> received = new ArrayList<>();
    private final List<byte[]> workouts = new ArrayList<>();
    private boolean appConnected;
    // class << 8 | id -> status to answer, -1 for no answer
    private final Map<Integer, Integer> answers = new HashMap<>();

    private WaHooStandIn() {
    }

    /******************** API for runs and tests ********************/

    /** Frames received so far, each as {class, id, payload...}. */
    public static List<byte[]> getReceived() {
        synchronized (DEVICE) {
            return new ArrayList<>(DEVICE.received);
        }
    }

    /** Payloads of the workout frames (60/23) received so far. */
    public static List<byte[]> getWorkouts() {
        synchronized (DEVICE) {
            return new ArrayList<>(DEVICE.workouts);
        }
    }

    /** A fitness app connects (event 90/02) or disconnects (event 90/03). */
    public static void connectApp(boolean connected) {
        synchronized (DEVICE) {
            DEVICE.appConnected = connected;
        }
        DEVICE.sendFrame(0x90, connected ? 0x02 : 0x03, new byte[]{0});
    }

    public static boolean isAppConnected() {
        synchronized (DEVICE) {
            return DEVICE.appConnected;
        }
    }

    /** Heart rate from a connected BLE strap (event 93/40). */
    public static void sendHeartRate(int bpm) {
        DEVICE.sendFrame(0x93, 0x40, new byte[]{(byte) bpm});
    }

    /** From now on answers command cls/id with this status (0 = ok), or not at all for -1. */
    public static void setAnswer(int cls, int id, int status) {
        synchronized (DEVICE) {
            DEVICE.answers.put(cls << 8 | id, status);
        }
    }

    /** Forgets the frames received, the connected app and the set answers; the connection to the app stays. */
    public static void reset() {
        synchronized (DEVICE) {
            DEVICE.received.clear();
            DEVICE.workouts.clear();
            DEVICE.appConnected = false;
            DEVICE.answers.clear();
        }
    }

    /******************** frames ********************/

    @Override
    protected void onData(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            int b = data[i] & 0xFF;
            if (escape) {
                escape = false;
                body.write(b);
            } else if (b == STX) {
                inFrame = true;
                body.reset();
            } else if (!inFrame) {
                continue;
            } else if (b == DLE) {
                escape = true;
            } else if (b == ETX) {
                inFrame = false;
                onFrame(body.toByteArray());
            } else {
                body.write(b);
            }
        }
    }

    // frame = class, id, len, payload, chk
    private void onFrame(byte[] frame) {
        if (frame.length < 4 || frame.length != (frame[2] & 0xFF) + 4) {
            return;
        }
        byte chk = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            chk ^= frame[i];
        }
        if (chk != frame[frame.length - 1]) {
            return;
        }
        int cls = frame[0] & 0xFF;
        int id = frame[1] & 0xFF;
        byte[] payload = new byte[frame.length - 4];
        System.arraycopy(frame, 3, payload, 0, payload.length);
        byte[] record = new byte[payload.length + 2];
        record[0] = (byte) cls;
        record[1] = (byte) id;
        System.arraycopy(payload, 0, record, 2, payload.length);

        byte[] answer;
        synchronized (this) {
            received.add(record);
            if (cls == 0x60 && id == 0x23) {
                workouts.add(payload);
            }
            Integer status = answers.get(cls << 8 | id);
            if (status != null) {
                if (status < 0) {
                    return;
                }
                answer = new byte[]{status.byteValue()};
            } else if (cls == 0x11 && id == 0x05) {
                answer = new byte[1 + ADDRESS.length];
                System.arraycopy(ADDRESS, 0, answer, 1, ADDRESS.length);
            } else if (cls == 0x10 && id == 0x03) {
                answer = new byte[]{(byte) (appConnected ? 4 : 1)};
            } else {
                if (cls == 0x10 && id == 0x04) {
                    appConnected = false;
                }
                answer = new byte[]{0};
            }
        }
        sendFrame(cls, id, answer);
    }

    private void sendFrame(int cls, int id, byte[] payload) {
        byte[] plain = new byte[payload.length + 4];
        plain[0] = (byte) cls;
        plain[1] = (byte) id;
        plain[2] = (byte) payload.length;
        System.arraycopy(payload, 0, plain, 3, payload.length);
        byte chk = 0;
        for (int i = 0; i < plain.length - 1; i++) {
            chk ^= plain[i];
        }
        plain[plain.length - 1] = chk;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        for (byte b : plain) {
            int v = b & 0xFF;
            if (v == STX || v == ETX || v == DLE) {
                out.write(DLE);
            }
            out.write(v);
        }
        out.write(ETX);
        byte[] frame = out.toByteArray();
        send(frame, frame.length);
    }
}
