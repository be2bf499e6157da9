/*
 * Auto-pairs with one chosen Bluetooth device. A static MAC set through setAimedBluetoothDeviceMac
 * filters every broadcast. When that device is found unbonded, a bond request is made, and its
 * pairing request is confirmed without showing the prompt. Broadcasts for other devices, or while
 * no MAC is set, are ignored. The state is static, so every receiver instance shares it.
 */
package com.galronor.treadmill.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class BleAutoPairReceiver extends BroadcastReceiver {
    private static String TAG = "BleAutoPairReceiver";
    /**
     * Stays empty until setAimedBluetoothDeviceMac is called; while it is empty, isAimedDevice
     * rejects every device.
     */
    private static String sAimedBluetoothDeviceMac = "";
    private static String sCurrentPin = "1234";


    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d(TAG, "ble_action="+action);
        final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (!isAimedDevice(bluetoothDevice)) {
            return;
        }
        Log.d(TAG, "aimed_ble_device:[" + bluetoothDevice.getName() + "]" + ":" + bluetoothDevice.getAddress());
        Log.d(TAG, "ble_auto_pair_enabled__try_auto_pair");

        switch (action) {
            case BluetoothDevice.ACTION_FOUND:
                int bondState = bluetoothDevice.getBondState();
                if (bondState == BluetoothDevice.BOND_NONE) {
                    boolean isCreateBondSuccess = BleAutoPairHelper.createBond(bluetoothDevice);
                    Log.d(TAG, "try to bond:isCreateBondSuccess=" + isCreateBondSuccess);
                }
                break;
            case BluetoothDevice.ACTION_PAIRING_REQUEST:
                final int pairingKey = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, BluetoothDevice.ERROR);
                // The key is zero-padded to six digits, so 1234 becomes "001234"; if the extra is
                // absent, the BluetoothDevice.ERROR default is formatted instead.
                final String pin = String.format(Locale.US, "%06d", pairingKey);
                sCurrentPin = pin;
                Log.d(TAG, "Invalid Confirmation Passkey received, not showing any dialog " + getPin());
                // Stops this ordered broadcast from reaching lower-priority receivers, such as the
                // one that shows the pairing prompt, before the confirmation is sent.
                abortBroadcast();
                boolean isSetPairingConfirmationSuccess = BleAutoPairHelper.setPairingConfirmation(bluetoothDevice, true);
                Log.d(TAG, "isSetPairingConfirmationSuccess=" + isSetPairingConfirmationSuccess);
                break;
            default:
                Log.d(TAG, "unsupported action=" + action);
                break;
        }

    }

    private boolean isAimedDevice(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            Log.d(TAG, "bluetoothDevice cannot be null");
            return false;
        } else if (TextUtils.isEmpty(sAimedBluetoothDeviceMac)) {
            Log.d(TAG, "AimedBluetoothDeviceMac cannot be empty");
            return false;
        } else {
            // The string comparison is exact and case-sensitive, so the stored MAC must match
            // getAddress character for character.
            return TextUtils.equals(getAimedDeviceMac(), bluetoothDevice.getAddress());
        }
    }

    public static void setAimedBluetoothDeviceMac(String bluetoothDeviceMac) {
        Log.d(TAG, "setAimedBluetoothDeviceMac bluetoothDeviceMac=" + bluetoothDeviceMac);
        sAimedBluetoothDeviceMac = bluetoothDeviceMac;
    }

    /**
     * Each pairing request in onReceive overwrites this value; in this class it is read only for
     * logging.
     */
    public static void setCurrentPin(String pin) {
        Log.d(TAG, "setCurrentPin pin=" + pin);
        sCurrentPin = pin;
    }

    private String getPin() {
        return sCurrentPin;
    }

    private String getAimedDeviceMac() {
        return sAimedBluetoothDeviceMac;
    }
}
