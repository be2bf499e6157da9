package com.galronor.standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for a CSAFE master (a fitness console or club system that polls the machine) on the
 * Robolectric host, at the far end of a CSAFE slave port: /dev/ttyS5 (RUN_PORT, for the csafe
 * library's run link) and /dev/ttyS7 (UTIL_PORT, treadmill.cSafe.CSafeSerialUtil). It sends
 * standard frames (0xF1, command bytes, XOR checksum, 0xF2; the bytes 0xF0..0xF3 inside are sent
 * as 0xF3 and their low nibble) and keeps the whole frames that come back, raw.
 */
public final class CsafeMasterStandIn extends SerialDevice {

    public static final String RUN_PORT = "/dev/ttyS5";
    public static final String UTIL_PORT = "/dev/ttyS7";

    static final CsafeMasterStandIn RUN = new CsafeMasterStandIn();
    static final CsafeMasterStandIn UTIL = new CsafeMasterStandIn();

    private static final int START = 0xF1;
    private static final int STOP = 0xF2;
    private static final int STUFF = 0xF3;

    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
    private final List<byte[]> replies = new ArrayList<>();

    private CsafeMasterStandIn() {
    }

    /** The master on this port (RUN_PORT or UTIL_PORT). */
    public static CsafeMasterStandIn on(String port) {
        return UTIL_PORT.equals(port) ? UTIL : RUN;
    }

    static void resetAll() {
        RUN.clear();
        UTIL.clear();
    }

    private synchronized void clear() {
        partial.reset();
        replies.clear();
    }

    /** A standard frame of these bytes (command and data, without checksum). */
    public static byte[] frame(int... body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(START);
        int check = 0;
        for (int b : body) {
            stuff(out, b);
            check ^= b;
        }
        stuff(out, check & 0xFF);
        out.write(STOP);
        return out.toByteArray();
    }

    private static void stuff(ByteArrayOutputStream out, int b) {
        if (b >= 0xF0 && b <= 0xF3) {
            out.write(STUFF);
            out.write(b & 0x0F);
        } else {
            out.write(b);
        }
    }

    /**
     * The bytes of a received frame between start and checksum, unstuffed; null when the frame is
     * not one (no start/stop byte, a stray 0xF0..0xF3 inside, or a wrong checksum).
     */
    public static int[] body(byte[] frame) {
        if (frame == null || frame.length < 3 || (frame[0] & 0xFF) != START
                || (frame[frame.length - 1] & 0xFF) != STOP) {
            return null;
        }
        int[] bytes = new int[frame.length];
        int n = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            int b = frame[i] & 0xFF;
            if (b == STUFF) {
                if (++i >= frame.length - 1 || (frame[i] & 0xFF) > 3) {
                    return null;
                }
                b = 0xF0 | frame[i];
            } else if (b >= 0xF0 && b <= STUFF) {
                return null;
            }
            bytes[n++] = b;
        }
        int check = 0;
        for (int i = 0; i < n - 1; i++) {
            check ^= bytes[i];
        }
        return n >= 1 && check == bytes[n - 1] ? Arrays.copyOf(bytes, n - 1) : null;
    }

    /** Sends one frame of these bytes to the app and waits up to timeoutMs for the frame it answers. */
    public byte[] ask(long timeoutMs, int... body) {
        synchronized (this) {
            replies.clear();
        }
        byte[] frame = frame(body);
        send(frame, frame.length);
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (this) {
            while (replies.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return replies.remove(0);
        }
    }

    @Override
    protected synchronized void onData(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            int b = data[i] & 0xFF;
            if (b == START) {
                partial.reset();
            }
            if (b == START || partial.size() > 0) {
                partial.write(b);
            }
            if (b == STOP && partial.size() > 0) {
                replies.add(partial.toByteArray());
                partial.reset();
                notifyAll();
            }
        }
    }
}
