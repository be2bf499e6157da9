/*
 * Base for a serial link to a CSAFE device. A subclass sets mBaud in its constructor. init then
 * opens the port through the system serial service and submits the subclass's receive and transmit
 * runnables to ThreadPoolManager. Commands go out through sendDataToTx, which copies bytes into
 * one shared 128-byte buffer under the object lock. Parsed data and run parameters pass through
 * the CsafeHelper singleton. closePort clears the loop flags, drops the port and asks the subclass
 * to remove its tasks, so init must come before any send and can run again only after closePort.
 */
package com.galronor.csafe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.SerialManager;
import android.hardware.SerialPort;
import android.support.annotation.NonNull;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class BaseCsafeControl {
    protected SerialPort serialPort;
    protected int mBaud;
    private String mPort;
    private ByteBuffer outPutBuffer;
    private boolean openSuccess;
    protected CsafeData mCbData;
    /**
     * These are the loop flags the subclass tasks poll; closePort sets both false so those loops
     * end.
     */
    public boolean isReadData, isSendData;


    protected BaseCsafeControl(String port) {
        this.mPort = port;
        outPutBuffer = ByteBuffer.allocate(128);
    }

    /**
     * 初始化串口
     *
     * @return 串口是否初始化成功
     */
    @SuppressLint("WrongConstant")
    public synchronized boolean init(@NonNull Context context) {
        // A second init on an open link is refused with an exception rather than opening the port
        // twice; closePort resets openSuccess.
        if (openSuccess) {
            throw new RuntimeException("serial is open succeed");
        }

        if (mBaud <= 0) {
            throw new IllegalArgumentException("the baud is wrongful,baud must be baud > 0");
        }

        // Only multiples of 9600 pass: 38400 % 9600 is 0 and passes, while 14400 leaves 4800 and
        // is rejected.
        if (mBaud % 9600 != 0) {
            throw new IllegalArgumentException("the baud is wrongful,baud must be baud % 9600 == 0");
        }

        if (mPort.equals("")) {
            throw new IllegalArgumentException("the strPort is wrongful,strPort not around \"\"");
        }

        try {
            String SERVER_STRING = "serial";
            // The platform serial service is looked up by name; a null service leaves openSuccess
            // false, so init returns false without throwing.
            SerialManager serialManager = (SerialManager) (context.getSystemService(SERVER_STRING));
            openSuccess = false;
            if (serialManager != null) {
                serialPort = serialManager.openSerialPort(mPort, mBaud);
                // Tasks are built only after serialPort is assigned, because the subclass
                // runnables take the port when they are created.
                startRxTxThread();
                openSuccess = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while opening or starting tasks is printed and becomes a false return.
            openSuccess = false;
        }
        return openSuccess;
    }

    synchronized void closePort() {
        try {
            // When the link was never opened or is already closed, the call does nothing, so a
            // second call returns at once.
            if (openSuccess) {
                serialPort.close();
                isReadData = false;
                isSendData = false;
                serialPort = null;
                openSuccess = false;

                // Tasks are removed after the flags are cleared, so a loop still running sees
                // isReadData false and exits.
                removeTask();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void startRxTxThread() {
        ThreadPoolManager.getInstance().addTask(getRxTask());
        ThreadPoolManager.getInstance().addTask(getTxTask());
    }

    /**
     * 数据解析的回调
     */
    protected void dataCallBack(CsafeData cbData) {
        CsafeHelper.getInstance().dataCallBack(cbData);
    }

    /**
     * 获取运动参数
     */
    protected CsfeRunParam getRunParam() {
        return CsafeHelper.getInstance().getRunParam();
    }

    protected synchronized void sendDataToTx(byte[] data, int len) {
        try {
            ((Buffer) outPutBuffer).clear();
            // data must fit the 128-byte buffer; a longer array makes put throw, which is caught
            // and printed, so nothing is written. len is passed to the write as the byte count.
            outPutBuffer.put(data);
            serialPort.write(outPutBuffer, len);
            Log.d("csafe", "csafeSend >>> " + toHexString(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins two lowercase hex digits per byte with no separator, e.g. {10, -1} gives "0aff".
     */
    String toHexString(byte[] b) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < b.length; ++i) {
            buffer.append(toHexString(b[i]));
        }
        return buffer.toString();
    }


    String toHexString(byte b) {
        // Masking with 0xFF maps a negative byte into 0-255 first, so -1 becomes 255, "ff"; a
        // single digit gets a leading zero, 10 gives "a", then "0a".
        String s = Integer.toHexString(b & 0xFF);
        if (s.length() == 1) {
            return (0 + s);
        } else {
            return s;
        }
    }

    /**
     * Called inside init after serialPort is set; the returned runnable goes to ThreadPoolManager.
     */
    protected abstract Runnable getRxTask();

    protected abstract Runnable getTxTask();

    /**
     * Called by closePort after the flags are cleared, to take the subclass's runnables out of the
     * pool.
     */
    protected abstract void removeTask();

    /**
     * Hook for handling a received frame of len bytes.
     */
    protected abstract void rxDataPackage(byte[] data, int len);


    /**
     * 频道调节
     *
     * @param isUp true up,false down
     */
    public abstract void sendChUpOrDown(boolean isUp);

    /**
     * 声音调节
     *
     * @param isUp true up,false down
     */
    public abstract void sendVolUpOrDown(boolean isUp);

    /**
     * CC open or close
     */
    public abstract void sendCcOpenOrClose();

    /**
     * 频数选择
     */
    public abstract void sendChNum(int num);


    /**
     * 时基进入
     */
    public abstract void sendEnter();


    /**
     * STB进入
     */
    public abstract void sendEnter_STB();

    /**
     * STB 进入OK键
     */
    public abstract void sendEnter_OK_STB();

    /**
     * 关声音键
     */
    public abstract void sendCloseSound();

    /*心跳包*/
    public abstract void sendTestHeart();

}
