package com.galronor.standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the CAB TV/set-top box controller on /dev/ttyS2, on the Robolectric host. Commands
 * are ASCII bytes ended by a carriage return (group, code, '\r'; heartbeat "dev\r"), as csafe
 * CabCsafe sends them. The heartbeat is answered with "ok\r", so CabRxDataTask sees the link alive;
 * the other commands are kept.
 */
public final class CabStandIn extends SerialDevice {

    static final CabStandIn DEVICE = new CabStandIn();

    private static final String HEARTBEAT = "dev";
    private static final byte[] ANSWER = {'o', 'k', '\r'};

    private final StringBuilder line = new StringBuilder();
    private final List<String> commands = new ArrayList<>();
    private int heartbeats;

    private CabStandIn() {
    }

    /** Commands received so far without their '\r', e.g. "AE" (channel up), "A5" (digit 5). */
    public static List<String> getCommands() {
        synchronized (DEVICE) {
            return new ArrayList<>(DEVICE.commands);
        }
    }

    /** Heartbeats received so far. */
    public static int getHeartbeats() {
        synchronized (DEVICE) {
            return DEVICE.heartbeats;
        }
    }

    /** Forgets the commands received; the connection to the app stays. */
    public static void reset() {
        synchronized (DEVICE) {
            DEVICE.commands.clear();
            DEVICE.heartbeats = 0;
        }
    }

    @Override
    protected void onData(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            char c = (char) (data[i] & 0xFF);
            if (c != '\r') {
                line.append(c);
                continue;
            }
            String command = line.toString();
            line.setLength(0);
            if (HEARTBEAT.equals(command)) {
                synchronized (this) {
                    heartbeats++;
                }
                send(ANSWER, ANSWER.length);
            } else {
                synchronized (this) {
                    commands.add(command);
                }
            }
        }
    }
}
