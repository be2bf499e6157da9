package com.galronor.treadmill.waHoo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.galronor.standin.BoardStandIn;
import com.galronor.standin.WaHooStandIn;
import com.galronor.treadmill.AppDriver;
import com.galronor.treadmill.R;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.runningActivity.quickStart.QuickStartRunningActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The WaHoo BLE link, turned on and off from the home screen; a quick start run's
 * workout data over it, and the module's heart rate in the run.
 */
public class WaHooTest extends AppDriver {

    private static final byte[][] HANDSHAKE = {
            {0x01, 0x01}, {0x01, 0x04}, {0x01, 0x01}, {0x11, 0x04, 0x20, 0, 0, 0, 0x20, 0, 0, 0}, {0x11, 0x05},
            join(new byte[]{0x11, 0x02}, "FITDEVICE_4660".getBytes(StandardCharsets.US_ASCII)),
            {0x60, 0x02, 0x02}, {0x60, 0x04, 0x01}};

    private WaHooUtils link;
    private ImageView button;
    private QuickStartRunningActivity run;

    /**
     * HomeApplication opens the module once per JVM and the link lives on between tests: start
     * each test from a fresh handshake, through the code's own restart (isReboot, as the home
     * screen's off toggle sets it).
     */
    @Before
    public void freshHandshake() {
        UserInfoManager.getInstance().signOut();
        ErrorProcManager.getInstance().isHasERR = false;
        ErrorProcManager.getInstance().err_status = -1;
        link = WaHooUtils.getInstance();
        link.isAutoBleAdvertising = false;
        WaHooStandIn.reset();
        link.isReboot = true;
        for (int t = 0; t < 40 && frames(0x60, 0x04, 0x01).isEmpty(); t++) {
            run(100);
        }
        button = home.findViewById(R.id.btn_wahoo);
    }

    @Test
    public void homeButtonTurnsTheLinkOnAndOff() {
        assertHandshake();
        assertTrue(link.isPingSucceed);
        assertTrue(button.isEnabled());

        // on: the module advertises and the button blinks
        click(home, R.id.btn_wahoo);
        run(800);
        assertFalse(frames(0x10, 0x01).isEmpty());
        assertTrue(link.isBroadcasting);
        assertTrue(((AnimationDrawable) button.getBackground()).isRunning());

        // a fitness app connects: the button shows it
        WaHooStandIn.connectApp(true);
        run(500);
        assertTrue(link.isBLEConnected);
        assertEquals(R.drawable.btn_fitness_app_2, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertFalse(((AnimationDrawable) button.getBackground()).isRunning());

        // off: the module is restarted (handshake again) and the button shows the link off
        WaHooStandIn.reset();
        click(home, R.id.btn_wahoo);
        run(1500);
        assertHandshake();
        assertFalse(link.isBLEConnected);
        assertFalse(link.isBroadcasting);
        assertEquals(R.drawable.btn_fitness_app_1, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void quickStartTakesTheStrapsRateSendsTheRunsValuesAndResendsAnUnansweredEquipmentState() {
        click(home, R.id.btn_wahoo);
        WaHooStandIn.connectApp(true);
        run(500);
        // the module answers the run's equipment state with an error, and no workout frame at all
        WaHooStandIn.setAnswer(0x60, 0x04, 1);
        WaHooStandIn.setAnswer(0x60, 0x23, -1);
        // pedalling, with the heart rate from a chest strap on the module (none from the board)
        BoardStandIn.setRpm(60);
        WaHooStandIn.sendHeartRate(95);

        click(home, R.id.btn_quick_start);
        run = next(home);
        run(4000);
        click(run, R.id.btn_running_incline_up);
        run(1000);
        assertEquals("95", textOf(run, R.id.txt_running_pulse));
        Map<Integer, Integer> data = workout(last(WaHooStandIn.getWorkouts()));
        assertEquals(95, (int) data.get(0x02));
        assertEquals(2, (int) data.get(0x03));
        assertEquals(600, (int) data.get(0x06));
        assertEquals(1490, (int) data.get(0x05));
        assertEquals(Integer.parseInt(textOf(run, R.id.txt_running_watt)), (int) data.get(0x10));
        assertEquals(seconds(textOf(run, R.id.txt_running_time)), data.get(0x00), 1);
        assertEquals(number(textOf(run, R.id.txt_running_distance)), data.get(0x08) / 1000f, 0.01);
        assertEquals(number(textOf(run, R.id.txt_running_calires)), data.get(0x0B), 1);

        // the equipment state "in use" (10) is sent again on every pass until the module acknowledges it
        int errorAnswered = frames(0x60, 0x04, 10).size();
        assertTrue(errorAnswered >= 5);
        WaHooStandIn.setAnswer(0x60, 0x04, -1);
        run(1000);
        int notAnswered = frames(0x60, 0x04, 10).size();
        assertTrue(notAnswered >= errorAnswered + 3);
        WaHooStandIn.setAnswer(0x60, 0x04, 0);
        run(500);
        int acknowledged = frames(0x60, 0x04, 10).size();
        run(1000);
        assertEquals(acknowledged, frames(0x60, 0x04, 10).size());
        int workouts = WaHooStandIn.getWorkouts().size();
        run(1000);
        assertTrue(WaHooStandIn.getWorkouts().size() >= workouts + 1);
    }

    /**
     * The link and the static managers outlive the test: abort a run still going, forget the
     * strap's rate and leave the link idle (handshake again, no advertising).
     */
    @After
    public void idleLink() {
        if (run != null && !run.isFinishing()) {
            run.releaseQuitProc(0);
        }
        link.resetBleState();
        link.isAutoBleAdvertising = false;
        link.isReboot = true;
    }

    /**
     * The module received the handshake (pings repeat until one is answered; workout frames run
     * alongside).
     */
    private static void assertHandshake() {
        List<byte[]> steps = new ArrayList<>();
        for (byte[] f : WaHooStandIn.getReceived()) {
            boolean ping = f[0] == 0x01 && f[1] == 0x01;
            if (steps.size() < HANDSHAKE.length && !(f[0] == 0x60 && f[1] == 0x23)
                    && (steps.isEmpty() ? ping : !(ping && Arrays.equals(last(steps), f)))) {
                steps.add(f);
            }
        }
        assertEquals(HANDSHAKE.length, steps.size());
        for (int i = 0; i < HANDSHAKE.length; i++) {
            assertArrayEquals(HANDSHAKE[i], steps.get(i));
        }
    }

    /** Frames of this class/id received (starting with the given payload). */
    private static List<byte[]> frames(int cls, int id, int... payload) {
        List<byte[]> found = new ArrayList<>();
        for (byte[] f : WaHooStandIn.getReceived()) {
            boolean match = f[0] == (byte) cls && f[1] == (byte) id && f.length >= payload.length + 2;
            for (int i = 0; match && i < payload.length; i++) {
                match = f[i + 2] == (byte) payload[i];
            }
            if (match) {
                found.add(f);
            }
        }
        return found;
    }

    /** A 60/23 payload as tag -> value (little-endian, sizes as WaHooSendDataHandler writes them). */
    private static Map<Integer, Integer> workout(byte[] p) {
        Map<Integer, Integer> sizes = new HashMap<>();
        int[][] table = {{0x00, 2}, {0x01, 2}, {0x02, 1}, {0x03, 1}, {0x1A, 2}, {0x05, 2}, {0x06, 2}, {0x11, 2},
                {0x17, 2}, {0x07, 2}, {0x08, 4}, {0x0B, 2}, {0x0C, 2}, {0x0D, 1}, {0x0E, 2}, {0x15, 1}, {0x10, 1}};
        for (int[] t : table) {
            sizes.put(t[0], t[1]);
        }
        Map<Integer, Integer> values = new HashMap<>();
        for (int i = 0; i < p.length; ) {
            int tag = p[i++] & 0xFF;
            int size = sizes.get(tag);
            int v = 0;
            for (int b = size - 1; b >= 0; b--) {
                v = v << 8 | (p[i + b] & 0xFF);
            }
            values.put(tag, size == 2 ? (short) v : v);
            i += size;
        }
        return values;
    }

    private static byte[] last(List<byte[]> list) {
        return list.get(list.size() - 1);
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
