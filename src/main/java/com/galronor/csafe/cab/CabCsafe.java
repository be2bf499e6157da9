/*
 * CSAFE link variant running at 38400 baud. Each command is a fixed three-byte frame written
 * through sendDataToTx, and incoming bytes are handled by one CabRxDataTask that forwards them raw
 * to CsafeHelper. There is no transmit loop: getTxTask returns null, and every send runs
 * synchronously on the caller's thread. The static timeOutCount and isRead are refreshed by the
 * reader on each non-empty read.
 */
package com.galronor.csafe.cab;

import com.galronor.csafe.BaseCsafeControl;
import com.galronor.csafe.CsafeData;
import com.galronor.csafe.ThreadPoolManager;

public class CabCsafe extends BaseCsafeControl {
    /**
     * Reused by every three-byte command, laid out as first byte, command byte and closing byte
     * 13.
     */
    private byte[] txData = new byte[3];


    private CabRxDataTask rxTask;
    /**
     * The reader resets this to 5 on each non-empty read; nothing here counts it down.
     */
    public static int timeOutCount = 5;
    public static boolean isRead = false;

    public CabCsafe(String port) {
        super(port);
        // 38400 is 4 × 9600, so it passes both baud checks in init.
        mBaud = 38400;
    }

    @Override
    protected Runnable getRxTask() {
        // Set before the task is built so the reader's while loop runs; closePort clears it.
        isReadData = true;
        mCbData = new CsafeData();
        rxTask = new CabRxDataTask(this, serialPort);
        return rxTask;
    }

    @Override
    protected Runnable getTxTask() {
        return null;
    }

    @Override
    protected void removeTask() {
        ThreadPoolManager.getInstance().removeTask(rxTask);
    }

    @Override
    protected void rxDataPackage(byte[] data, int len) {

    }

    @Override
    public synchronized void sendChUpOrDown(boolean isUp) {
        txData[0] = 65;
        // Only the second byte differs between the two directions.
        txData[1] = (byte) (isUp ? 69 : 68);
        txData[2] = 13;
        sendDataToTx(txData, txData.length);
    }


    /**
     * volume调增
     *
     * @param isUp true up,false down
     */
    @Override
    public synchronized void sendVolUpOrDown(boolean isUp) {
        txData[0] = 66;
        txData[1] = (byte) (isUp ? 72 : 71);
        txData[2] = 13;
        sendDataToTx(txData, txData.length);
    }

    @Override
    public void sendCcOpenOrClose() {
        txData[0] = 65;
        txData[1] = (byte) 90;
        txData[2] = 13;
        sendDataToTx(txData, txData.length);
    }

    @Override
    public void sendChNum(int num) {
        txData[0] = 65;
        // num is narrowed to a byte, so values outside -128..127 wrap; for example, 300 becomes
        // 44.
        txData[1] = (byte) num;
        txData[2] = 13;
        sendDataToTx(txData, txData.length);
    }

    @Override
    public void sendEnter() {
        txData[0] = 65;
        txData[1] = (byte) 82;
        txData[2] = 13;
        sendDataToTx(txData, txData.length);
    }

    @Override
    public void sendEnter_STB() {
        txData[0] = 65;
        txData[1] = (byte) 88;
        txData[2] = 13;
        sendDataToTx(txData, txData.length);
    }

    @Override
    public void sendEnter_OK_STB() {
        txData[0] = 65;
        txData[1] = (byte) 89;
        txData[2] = 13;
        sendDataToTx(txData, txData.length);
    }

    @Override
    public void sendCloseSound() {
        txData[0] = 65;
        txData[1] = (byte) 74;
        txData[2] = 13;
        sendDataToTx(txData, txData.length);
    }


    @Override
    public void sendTestHeart() {
        // Uses its own four-byte array, so the shared txData is left untouched.
        byte[] heartData = {100, 101, 118, 13};
        sendDataToTx(heartData, 4);
    }
}
