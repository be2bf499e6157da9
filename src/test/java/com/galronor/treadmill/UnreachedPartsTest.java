/*
 * Starts by hand two parts that the app itself never starts: the motor current test screen and the
 * Bluetooth pairing receiver. The motor tests read back from the board the speed it was sent and
 * its run status, and check the current shown on screen. The pairing test sends one pairing
 * request for each of two devices and checks which device got a confirmation.
 */
package com.galronor.treadmill;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.receiver.BleAutoPairReceiver;
import com.galronor.treadmill.settingActivity.factory.AmpMotorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The parts that the host starts by name or by broadcast (manifest entries that nothing in the app starts). */
public class UnreachedPartsTest extends AppDriver {

    @Test
    public void motorCurrentTestCountsDownSendsTheSpeedAndShowsTheCurrent() {
        // The board reports 37, which the screen must show as 3.7, so the reading is taken in
        // tenths.
        BoardStandIn.setMotorCurrent(37);
        AmpMotorActivity amp = Robolectric.buildActivity(AmpMotorActivity.class).setup().get();
        click(amp, R.id.btn_amp_motor_test);
        // Six seconds cover the countdown and the speed command. The expected 48 tenths come from
        // 3 × 1.609 ≈ 4.8 km/h.
        run(6000);
        assertEquals(48, BoardStandIn.getSpeed10()); // 3 mph, sent in km/h
        assertEquals("3.7", textOf(amp, R.id.txt_amp_motor_amp));
    }

    @Test
    public void motorCurrentTestStoppedDuringTheCountdownNeverStartsTheBelt() {
        AmpMotorActivity amp = Robolectric.buildActivity(AmpMotorActivity.class).setup().get();
        click(amp, R.id.btn_amp_motor_test);
        // The stop key is pressed 1.5 s into the countdown, before any speed is sent.
        run(1500);
        BoardStandIn.pressKey(98); // the board's stop key
        run(6000);
        // Six seconds later the run status must still be STA_NOR, so the countdown was abandoned.
        assertEquals(SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal(), BoardStandIn.getRunStatus());
    }

    @Test
    public void bleReceiverConfirmsPairingOnlyForTheDeviceWhoseAddressItIsGiven() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice aimed = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        // Only this address is given to the receiver as the aimed device.
        BleAutoPairReceiver.setAimedBluetoothDeviceMac("00:11:22:33:44:55");
        for (BluetoothDevice device : new BluetoothDevice[]{aimed, other}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 1234));
        }
        // Both broadcasts are delivered before the checks. The other device's confirmation must
        // stay null, meaning it was never set.
        run(100);
        assertEquals(Boolean.TRUE, shadowOf(aimed).getPairingConfirmation());
        assertEquals(null, shadowOf(other).getPairingConfirmation());
    }
}
