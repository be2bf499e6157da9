/*
 * Exercises remote diagnosis end to end: a local diagnosis server and a geolocation server start
 * for each test, and the RemoteDiagnoseManager singleton's poll thread logs in, sends the
 * console's position, polls for an asked session and opens a socket for it. The manager outlives
 * each test, so setup resets its token, position, flags and poll counters through reflection and
 * direct field writes. Each session test asks the server for checks, nudges the status poll, waits
 * for the socket and the dialog, then drives each check through dialog clicks, board input, a GPIO
 * pin or a broadcast. It then reads the result the server recorded; teardown closes the manager's
 * socket and stops both servers.
 */
package com.galronor.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galronor.standin.BoardStandIn;
import com.galronor.standin.DiagnosisServerStandIn;
import com.galronor.standin.GeoLocationServerStandIn;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.dotars.RemoteDiagnoseManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.settingActivity.SystemSettingActivity;
import com.galronor.treadmill.settingActivity.factory.CalibrationActivity;
import com.galronor.treadmill.util.StorageParam;
import com.softwinner.Gpio;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/** Remote diagnosis against the diagnosis server stand-in (api.example, diag.example) and the geolocation one. */
public class RemoteDiagnosisTest extends ServiceDriver {

    /**
     * Started with the machine number TM-0042, which the console must later show in its settings.
     */
    private DiagnosisServerStandIn diag;
    private GeoLocationServerStandIn geo;
    private RemoteDiagnoseManager remote;

    @Before
    public void startDiagnosisServer() {
        diag = DiagnosisServerStandIn.start("TM-0042");
        geo = GeoLocationServerStandIn.start(diag.router());
        remote = RemoteDiagnoseManager.getInstance();
        // the manager lives on between tests: a console that has not logged in or sent its position yet
        ReflectionHelpers.setField(remote, "token", null);
        ReflectionHelpers.setField(remote, "mPositionBean", null);
        ReflectionHelpers.setField(remote, "isSendCurPos", false);
        RemoteDiagnoseManager.machno = "";
        remote.isStartDiag = false;
        // its poll thread logs in and asks for the status every 300 passes (30 s): the next pass
        remote.oneMinCountO = 299;
        remote.oneMinCount = 299;
        // Pin L11 low is the unplugged headphone state, so the headphone check's write of 1 is a
        // change the check can see.
        Gpio.writeGpio('L', 11, 0);
    }

    @After
    public void stopDiagnosisServer() {
        // The manager outlives the test, so its socket is closed before the servers it points at
        // stop.
        remote.closeSocketConnect();
        geo.stop();
        diag.stop();
    }

    @Test
    public void theConsoleLogsInSendsItsPositionAndShowsItsMachineNumber() throws Exception {
        // The device-number request marks the login pass; the position post is a separate step,
        // waited for on its own.
        waitFor(() -> diag.getRequests().contains("GET /restapi/devices/no"), 5000);
        waitFor(() -> !diag.getPositions().isEmpty(), 5000);
        run(300);
        assertEquals("Bike", diag.getLogins().get(0).get("X-Client-Type"));
        assertEquals("TM-0042", RemoteDiagnoseManager.machno);
        // its version, at the position that the geolocation server gives this (loopback) address, once
        assertEquals(1, diag.getPositions().size());
        JSONObject position = new JSONObject(diag.getPositions().get(0));
        String[] expected = GeoLocationServerStandIn.locate(InetAddress.getLoopbackAddress());
        assertEquals(Double.parseDouble(expected[0]), position.getDouble("lng"), 1e-9);
        assertEquals(Double.parseDouble(expected[1]), position.getDouble("lat"), 1e-9);
        assertEquals(home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName,
                position.getString("version"));

        // The system settings screen's machine-number label must end with the number the server
        // handed out.
        SystemSettingActivity settings = open(home, R.id.btn_setting);
        assertTrue(((TextView) settings.findViewById(R.id.txt_machno)).getText().toString().endsWith("TM-0042"));
    }

    @Test
    public void aSessionRunsTheAskedChecksAndReportsEach() {
        // Four checks asked give repairCount 4, and the home screen's main view is hidden while
        // the session dialog shows.
        Dialog dialog = startSession("buttons", "handPulse", "headphone", "touchScreen");
        assertEquals(4, remote.repairCount);
        assertEquals(View.GONE, home.findViewById(R.id.main).getVisibility());

        // buttons: every key of the panel on the board
        click(dialog, R.id.btn_pop_yes);
        // Presses each key the send-data handler lists as failing, one at a time with 150 ms
        // between, before the second yes ends the check.
        for (int key : SerialUtils.getInstance().m_SendDataHandler.getFailKey()) {
            BoardStandIn.pressKey(key);
            run(150);
        }
        run(300);
        click(dialog, R.id.btn_pop_yes);
        waitFor(() -> diag.getResults().containsKey("buttons"), 2000);
        assertEquals("PASS", diag.getResults().get("buttons"));

        // hand pulse: 5 s of pulse on the grips
        BoardStandIn.setHeartRate(80);
        run(500);
        idleFor(5500);
        run(100);
        BoardStandIn.setHeartRate(0);
        waitFor(() -> diag.getResults().containsKey("handPulse"), 2000);
        assertEquals("PASS", diag.getResults().get("handPulse"));

        // headphone: plugged in (pin L11), then the user says it sounds
        Gpio.writeGpio('L', 11, 1);
        run(1500);
        assertEquals(home.getString(R.string.string_headsetpluggedin),
                ((TextView) dialog.findViewById(R.id.txt_btnvalue)).getText().toString());
        idleFor(15000);
        click(dialog, R.id.btn_pop_yes);
        waitFor(() -> diag.getResults().containsKey("headphone"), 2000);
        assertEquals("PASS", diag.getResults().get("headphone"));

        // touch screen: after the tip, a touch on each of the 16 cells
        idleFor(5000);
        // The grid shows after the 5 s tip and must have been laid out with a nonzero size, since
        // the touch points are taken from its width and height.
        View grid = dialog.findViewById(R.id.touchDisView);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_grid).getVisibility());
        int w = grid.getWidth(), h = grid.getHeight();
        assertTrue(w > 0 && h > 0);
        for (int i = 0; i < 16; i++) {
            long t = SystemClock.uptimeMillis();
            // Cell i sits at column i % 4 and row i / 4, and the touch goes to its centre: i = 6
            // gives column 2, row 1, so x = 2.5·w/4 and y = 1.5·h/4.
            float x = (i % 4 + 0.5f) * w / 4, y = (i / 4 + 0.5f) * h / 4;
            // Each touch is a down, then an up 50 ms later at the same point, sent straight to the
            // grid view.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        run(1500);
        waitFor(() -> diag.getResults().containsKey("touchScreen"), 2000);
        assertEquals("PASS", diag.getResults().get("touchScreen"));

        // the result list, then home ends the session
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_result).getVisibility());
        // Home ends the session: the server gets a finished action, isStartDiag drops and the home
        // screen's main view shows again.
        click(dialog, R.id.btn_home);
        waitFor(() -> diag.getReceived().contains("{\"action\":\"finished\"}"), 2000);
        assertFalse(remote.isStartDiag);
        assertEquals(View.VISIBLE, home.findViewById(R.id.main).getVisibility());
    }

    @Test
    public void aPhoneConnectingDuringTheFirstCheckPassesTheBluetoothCheck() {
        Dialog dialog = startSession("bluetooth");
        click(dialog, R.id.btn_pop_yes);
        // a phone connects while the check waits for one
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        home.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        run(300);
        idleFor(30000);
        click(dialog, R.id.btn_pop_yes);
        waitFor(() -> diag.getResults().containsKey("bluetooth"), 2000);
        assertEquals("PASS", diag.getResults().get("bluetooth"));
    }

    @Test
    public void theCalibrationCheckHandsOverToTheCalibrationScreenAndBack() {
        // an E1200 with its incline panel (the only model that calibrates)
        BoardStandIn.setIncPanel(true);
        MachineManager.getInstance().isIncPanel = true;
        StorageParam.setDeviceType(home, CTConstant.Device.E1200.ordinal());
        MachineManager.getInstance().deviceType = CTConstant.Device.E1200.ordinal();
        home = Robolectric.buildActivity(IDLEActivity.class).setup().get();
        run(500);
        Dialog dialog = startSession("calibration");
        assertEquals(1, remote.repairCount);
        click(dialog, R.id.btn_pop_yes);
        idleFor(3000);
        // Pausing home hands over to the calibration activity; after 3 s it is finishing, and
        // going back to home lets the check report PASS and show the result list.
        pause(home);
        CalibrationActivity cali = next(home);
        run(3000);
        assertTrue(cali.isFinishing());
        back(home, cali);
        waitFor(() -> diag.getResults().containsKey("calibration"), 2000);
        assertEquals("PASS", diag.getResults().get("calibration"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_result).getVisibility());
    }

    @Test
    public void aDroppedLinkReconnectsAndTheServerClosesTheSession() {
        Dialog dialog = startSession("speaker");
        // A ping answered with pong shows the socket is live before the server drops it.
        diag.ping();
        waitFor(() -> diag.getReceived().contains("{\"action\":\"pong\"}"), 2000);

        diag.dropConnection();
        // The manager reconnects: a connect count of 2 with the session still open, and a second
        // pong proves the new link carries messages while the dialog stays open.
        waitFor(() -> diag.getConnects() == 2 && diag.isSessionOpen(), 5000);
        // the link is back: pings are answered on it again
        diag.ping();
        waitFor(() -> diag.getReceived().stream().filter(m -> m.contains("pong")).count() == 2, 2000);
        assertTrue(dialog.isShowing());

        // The server closing the session dismisses the dialog, clears isStartDiag and shows home's
        // main view again.
        diag.closeSession();
        run(500);
        assertFalse(dialog.isShowing());
        assertFalse(remote.isStartDiag);
        assertEquals(View.VISIBLE, home.findViewById(R.id.main).getVisibility());
    }

    // asks for a session and waits for its dialog on the home screen
    private Dialog startSession(String... checks) {
        // the console has logged in and found no session asked for yet
        waitFor(() -> diag.getRequests().contains("GET /restapi/devices/remote_status"), 5000);
        // The session is asked only after the first status poll found none, so it is the next poll
        // pass that picks it up.
        run(300);
        diag.askForSession(checks);
        remote.oneMinCount = 299;   // the status poll's next pass
        // A connect count above zero shows the manager opened the socket for the session; the
        // dialog is checked after a further 300 ms.
        waitFor(() -> diag.getConnects() > 0, 5000);
        run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(remote.isStartDiag);
        return dialog;
    }

    /**
     * Each dialog click is followed by 100 ms of run time before the test goes on.
     */
    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        run(100);
    }

    private void waitFor(BooleanSupplier condition, long ms) {
        // A timeout's failure text carries the diagnosis server's string form.
        waitFor(condition, ms, () -> "server: " + diag);
    }
}
