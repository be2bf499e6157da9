/*
 * Reads bytes from the serial port in a loop and cuts them into CSAFE frames for RunCsafe. A
 * two-state machine held in c_state drops bytes until a 0xF1 head, then collects bytes into
 * readDataBuffer until a 0xF2 end. rxDataTradPacket unescapes each complete frame and checks its
 * checksum, and only frames that pass reach mRun.rxDataPackage. Passing and failing frames also
 * drive the shared CsafeHelper.isHasConnect flag. The loop runs while mRun.isReadData is true and
 * ends on an IOException or interrupt.
 */
package com.galronor.csafe.run;

import android.hardware.SerialPort;
import android.support.annotation.NonNull;
import android.util.Log;

import com.galronor.csafe.CsafeHelper;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RunRxDataTask implements Runnable {
    private final String TAG = "CsafeRxDataTask";
    /**
     * Static, so every instance and every caller of byteArrayToHexString shares and clears the
     * same builder.
     */
    private static StringBuffer buffer = new StringBuffer();

    private RunCsafe mRun;
    private SerialPort mSerialPort;
    private int iDataLen;

    public RunRxDataTask(
            @NonNull RunCsafe csafe,
            @NonNull SerialPort port) {

        this.mRun = csafe;
        this.mSerialPort = port;
    }

    private byte[] buff = new byte[256];
    /**
     * Wraps buff, so bytes read through mInputBuffer are indexed directly from buff.
     */
    private ByteBuffer mInputBuffer = ByteBuffer.wrap(buff);
    private byte[] readDataBuffer = new byte[256];          // 存放读取数据
    private byte[] resultBuf = new byte[256];           // 放反转义后的数据

    private final byte cSafe_head = (byte) 0xF1;
    private final byte cSafe_end = (byte) 0xF2;
    private final byte cSafe_ex = (byte) 0xF0;
    private final byte cSafe_exFlag = (byte) 0xF3;

    // 包头检测
    private byte c_state = cSafe_head;
    /**
     * Bytes held in readDataBuffer for the current frame, head and end included; reSet returns it
     * to 0.
     */
    private short offset;

    /**
     * Decremented for each frame failing its checksum while connected. A good frame refills it, as
     * does reaching 0.
     */
    private int disConnectCount = 5; // 断开连接次数



    @Override
    public void run() {
        try {
            while (mRun.isReadData) {

                ((Buffer) mInputBuffer).clear();
                // When nothing is read, the loop waits 100 ms before polling again.
                if ((iDataLen = mSerialPort.read(mInputBuffer)) <= 0) {
                    Thread.sleep(100);
                } else {

                    for (int i = 0; i < iDataLen; i++) {
                        switch (c_state) {
                            // Here offset is 0, so the head always lands at index 0; bytes before
                            // it are dropped.
                            case cSafe_head:
                                if (buff[i] == cSafe_head) {
                                    readDataBuffer[offset] = buff[i];
                                    offset++;
                                    c_state = cSafe_end;

                                }

                                break;
                            case cSafe_end:

                                // Reaching 256 bytes without an end discards the frame, and the
                                // byte in hand is dropped with it.
                                if (offset >= readDataBuffer.length) { // 一组数据超出缓冲区，重置
                                    reSet();
                                } else {

                                    readDataBuffer[offset] = buff[i];
                                    offset++;

                                    if (buff[i] == cSafe_end) {  // 包尾校验,放宽，可能错误

                                        Log.d("sss", "csafeRead: > > " + byteArrayToHexString(readDataBuffer, offset));

                                        // offset here is the raw, still-escaped length; it is
                                        // passed on unchanged along with the unescaped resultBuf.
                                        if (rxDataTradPacket(readDataBuffer, resultBuf, offset)) { // 校验通过再处理
                                            CsafeHelper.isHasConnect = true;
                                            disConnectCount = 5;
                                            mRun.rxDataPackage(resultBuf, offset);
                                        } else {
                                            // 校验失败，计数后判定断开连接
                                            if (CsafeHelper.isHasConnect) {
                                                disConnectCount--;
                                                if (disConnectCount <= 0) {
                                                    disConnectCount = 5;
                                                    CsafeHelper.isHasConnect = false;
                                                }
                                            }
                                        }
                                        // Every complete frame, passing or failing, sends the
                                        // machine back to hunting for a head.
                                        reSet();
                                    }
                                }

                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "data error \n" + e.toString());
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private synchronized void reSet() {
        c_state = cSafe_head;
        offset = 0;
    }

    /**
     * Each byte becomes two lowercase hex digits with a 0x prefix and a trailing space: F1 81
     * gives '0xf1 0x81 '.
     */
    public static String byteArrayToHexString(byte[] b, int length) {
        if (buffer.length() > 0 ) buffer.setLength(0);
        for (int i = 0; i < length; i++) {
            buffer.append("0x" + toHexString(b[i]) + " ");
        }
        return buffer.toString();
    }

    public static String toHexString(byte b) {
        String s = Integer.toHexString(b & 0xFF);
        if (s.length() == 1) {
            return "0" + s;
        } else {
            return s;
        }
    }

    /**
     * Copies the head, then walks the other len-1 bytes, end included: 0xF3 followed by a byte
     * becomes that byte ORed with 0xF0, e.g. F3 02 becomes F2. resultLen counts output bytes, so
     * the received checksum sits just before the end at resultLen-2. It is compared with the XOR
     * of indices 1 to resultLen-3; for F1 81 81 F2 both are 0x81.
     */
    private boolean rxDataTradPacket(byte[] pSrc, byte[] pDest, int len) {
        int pSrcTg = 0;
        int pDestTg = 0;
        int resultLen = 1;
        int i = len - 1;

        
        byte CRCByReceive = 0;
        byte CRCByCal = 0;

        pDest[0] = pSrc[0];
        pSrcTg++;
        pDestTg++;
        for (; i > 0; ) {
            if (pSrc[pSrcTg] == cSafe_exFlag) {
                // 转义字节：0xF3 后跟低 4 位，还原为 0xF0~0xF3
                pSrcTg++;
                pDest[pDestTg] = (byte) (pSrc[pSrcTg] | cSafe_ex);
                pSrcTg++;
                i -= 2;
            } else {
                pDest[pDestTg] = pSrc[pSrcTg];
                pSrcTg++;
                i--;
            }
            pDestTg++;
            resultLen += 1;
        }

        CRCByReceive = pDest[resultLen - 2];
        // 校验
        CRCByCal = mRun.cfCheckSum(pDest, resultLen - 2);

        return CRCByReceive == CRCByCal ? true : false;
    }
}
