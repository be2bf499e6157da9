/*
 * Reader loop for the cab link. While the owner's isReadData flag stays set, it reads the serial
 * port into a 64-byte buffer, sleeps 100 ms after an empty read, and passes each non-empty read to
 * CsafeHelper.onData. Every non-empty read also refreshes CabCsafe's static timeOutCount and
 * isRead. The loop ends when closePort clears the flag or when any exception, including an
 * interrupted sleep, is thrown.
 */
package com.galronor.csafe.cab;

import android.hardware.SerialPort;
import android.support.annotation.NonNull;
import android.util.Log;

import com.galronor.csafe.CsafeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CabRxDataTask implements Runnable {
    private SerialPort serialPort;
    private CabCsafe mCab;
    private int iDataLen;
    private byte buff[] = new byte[64];
    private ByteBuffer mInputBuffer;
    private byte[] readDataBuffer = new byte[64];

    CabRxDataTask(@NonNull CabCsafe cabCsafe, @NonNull SerialPort serialPort) {
        mCab = cabCsafe;
        this.serialPort = serialPort;
        // The ByteBuffer wraps buff, so each read fills buff directly.
        mInputBuffer = ByteBuffer.wrap(buff);
    }

    @Override
    public void run() {
        try {
            while (mCab.isReadData) {
                ((Buffer) mInputBuffer).clear();
                // The buffer was cleared just before, so each read fills from index 0; iDataLen is
                // the byte count read.
                iDataLen = serialPort.read(mInputBuffer);
                if (iDataLen <= 0) {
                    Thread.sleep(100);
                    continue;
                }
                // All 64 bytes are copied, not just iDataLen, and readDataBuffer is reused on
                // every pass, so a receiver keeping the array sees it overwritten by the next
                // read.
                System.arraycopy(buff, 0, readDataBuffer, 0, buff.length);
                CabCsafe.timeOutCount = 5;
                CabCsafe.isRead = true;
                Log.d("csafe", "csafeRead: CAB > > " + byteArrayToHexString(readDataBuffer, iDataLen));
                rxData(readDataBuffer, iDataLen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void rxData(byte[] data, int len) {
        CsafeHelper.getInstance().onData(data);
    }

    public static String byteArrayToHexString(byte[] b, int length) {
        // One static StringBuffer is shared by all callers and emptied first; each byte becomes
        // 0x, two hex digits and a space, e.g. {10, -1} with length 2 gives "0x0a 0xff ".
        if (buffer.length() > 0) buffer.setLength(0);

        for (int i = 0; i < length; i++) {
            buffer.append("0x" + toHexString(b[i]) + " ");
        }
        return buffer.toString();

    }

    private static StringBuffer buffer = new StringBuffer();

    public static String toHexString(byte b) {
        String s = Integer.toHexString(b & 0xFF);
        if (s.length() == 1) {
            return ("0" + s);
        } else {
            return s;
        }
    }
}
