package com.galronor.standin;

import android.hardware.ISerialManager;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stands in for the framework's serial service ("serial", ISerialManager) on the Robolectric host.
 * openSerialPort hands out one shared descriptor of /dev/null: SerialManager only needs it non-null,
 * and ShadowSerialPort joins the port to its stand-in device by name.
 */
class SerialServiceStandIn implements ISerialManager {

    private static ParcelFileDescriptor sharedFd;

    @Override
    public String[] getSerialPorts() {
        return SerialDevice.portNames();
    }

    @Override
    public synchronized ParcelFileDescriptor openSerialPort(String name) {
        try {
            if (sharedFd == null) {
                sharedFd = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
            }
            return sharedFd;
        } catch (FileNotFoundException e) {
            Log.e("SerialServiceStandIn", "open /dev/null", e);
            return null;
        }
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
