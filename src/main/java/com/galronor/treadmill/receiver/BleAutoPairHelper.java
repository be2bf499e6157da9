package com.galronor.treadmill.receiver;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

/**
 * Bonding calls for BleAutoPairReceiver, through BluetoothDevice's public API.
 * Each returns false when the system refuses the call (no permission or no adapter).
 */
public class BleAutoPairHelper {
    private static final String TAG = "BleAutoPairHelper";

    // 发起配对
    public static boolean createBond(BluetoothDevice device) {
        try {
            return device.createBond();
        } catch (SecurityException e) {
            Log.e(TAG, "createBond refused: " + e.getMessage());
            return false;
        }
    }

    // 确认配对码
    public static boolean setPairingConfirmation(BluetoothDevice device, boolean confirm) {
        try {
            return device.setPairingConfirmation(confirm);
        } catch (SecurityException e) {
            Log.e(TAG, "setPairingConfirmation refused: " + e.getMessage());
            return false;
        }
    }
}
