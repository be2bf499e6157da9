package com.galronor.standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the CAB TV/set-top box controller on /dev/ttyS2, on the Robolectric host. Commands
 * are ASCII bytes ended by a carriage return (group, code, '\r'; heartbeat "dev\r"), as csafe
 * CabCsafe sends them. The heartbeat is answered with "ok\r", so CabRxDataTask sees the link alive;
 * the other commands are kept. setSilent(true) stands for a box that is off: it answers nothing.
 */
public final class CabStandIn extends SerialDevice {

    static final CabStandIn DEVICE = new CabStandIn();

    private static final String HEARTBEAT = "dev";
    private static final byte[] ANSWER = {'o', 'k', '\r'};

    private final StringBuilder line = new StringBuilder();
    private final List<String> commands = new ArrayList<>();
    private int heartbeats;
    private boolean silent;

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

    /** A silent box (switched off) answers no heartbeat; it still counts what it receives. */
    public static void setSilent(boolean silent) {
        synchronized (DEVICE) {
            DEVICE.silent = silent;
        }
    }

    /** Forgets the commands received and answers again; the connection to the app stays. */
    public static void reset() {
        synchronized (DEVICE) {
            DEVICE.commands.clear();
            DEVICE.heartbeats = 0;
            DEVICE.silent = false;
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
                boolean answer;
                synchronized (this) {
                    heartbeats++;
                    answer = !silent;
                }
                if (answer) {
                    send(ANSWER, ANSWER.length);
                }
            } else {
                synchronized (this) {
                    commands.add(command);
                }
            }
        }
    }
}
