/*
 * Talks to a device on serial port /dev/ttyS7 at 9600 baud, answering framed command packets with
 * replies built from the treadmill state held in MachineManager. open() gets the port from the
 * "serial" system service and starts a reader thread. That thread checks each read for the head
 * and end bytes and, during the listed running statuses, passes the bytes to replyCommand.
 * replyCommand calls cSafeDataDeal, which un-escapes the frame and checks its checksum through
 * rxDataTradPacket, picks a reply by command byte and frames it with TxDataUpPacket before writing
 * it back. close() clears the status flag that keeps the reader loop going.
 */
package com.galronor.treadmill.cSafe;

import android.content.Context;
import android.hardware.SerialManager;
import android.hardware.SerialPort;
import android.util.Log;

import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.manager.MachineManager;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CSafeSerialUtil {
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile CSafeSerialUtil instance = null;
    private String TAG = "CSafeSerialUtil";
    private final String PORT_PATH = "/dev/ttyS7";

    private final int baudRate = 9600;
    private SerialPort mSerialPort;
    /**
     * True between a successful open and close. open and close return early when it already has
     * the value they would set, and the reader thread loops while it is true.
     */
    private volatile boolean serialPortStatus = false;
    private ByteBuffer mInputBuffer;

    private ByteBuffer mOutputBuffer;

    /**
     * Every packet starts with cSafe_head and ends with cSafe_end. Inside a frame, a byte from
     * 0xF0 to 0xF3 travels as cSafe_exFlag followed by its low nibble. On receipt, that nibble is
     * ORed with cSafe_ex to restore the byte.
     */
    private final byte cSafe_head = (byte) 0xF1;
    private final byte cSafe_end = (byte) 0xF2;
    private final byte cSafe_ex = (byte) 0xF0;
    private final byte cSafe_exFlag = (byte) 0xF3;

    /**
     * Zero until the first 0x00 command is answered, then 1. A 0x85 command resets it, so the
     * first 0x00 after a reset gets 0x87 and later ones get 0x81.
     */
    private int RxCmd_00_Cnt = 0;
    /**
     * Scratch area for the reply body, reused across replies. The body starts at index 1, and
     * TxDataUpPacket overwrites index 0 with the head byte. Bytes past the current reply's length
     * are left over from earlier replies but are not sent.
     */
    private byte TxDataBuff[] = new byte[32];

    private CSafeSerialUtil() {
    }

    public static CSafeSerialUtil getInstance() {
        if (instance == null) {
            synchronized (CSafeSerialUtil.class) {
                if (instance == null) {
                    instance = new CSafeSerialUtil();
                }
            }
        }
        return instance;
    }

    private SerialManager mSerialManager = null;

    /**
     * Does nothing if the port is already open or the service is missing. The buffers are
     * allocated before the port opens, so the thread started on success finds them ready. If
     * opening throws an IOException, the flag stays false and no thread starts.
     */
    public void open(Context context) {
        if (serialPortStatus)
            return;
        mSerialManager = (SerialManager) context.getSystemService("serial");
        if (null == mSerialManager)
            return;
        mInputBuffer = ByteBuffer.allocate(1024);
        mOutputBuffer = ByteBuffer.allocate(1024);
        try {
            mSerialPort = mSerialManager.openSerialPort(PORT_PATH, baudRate);
            serialPortStatus = true;
            new ReadDataThread().start();
            Log.d(TAG, "cSafe open succeeds!");
        } catch (IOException e) {
            Log.e(TAG, "cSafe open fail! \n" + e.toString());
            e.printStackTrace();
        }
    }

    public void close() {
        if (!serialPortStatus)
            return;
        try {
            mInputBuffer.clear();
            mSerialPort.close();
            // Once this is false, the reader thread leaves its loop after its current read and
            // sleep. If close throws, the flag stays true.
            serialPortStatus = false;
            Log.d(TAG, "close port !");
        } catch (IOException e) {
            Log.e(TAG, "close port error ! \n" + e.toString());
            e.printStackTrace();
        }
    }

    private class ReadDataThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (serialPortStatus) {
                try {
                    int readSize = mSerialPort.read(mInputBuffer);
                    sleep(100);
                    // A read of zero or fewer bytes ends the thread without changing
                    // serialPortStatus. After that no more commands are answered, and open() still
                    // treats the port as open until close() runs.
                    if (readSize <= 0) {
                        return;
                    }
                    byte[] readDataBuffer = new byte[readSize];
                    mInputBuffer.get(readDataBuffer, 0, readSize);
                    // Only a chunk that begins with the head byte and ends with the end byte
                    // counts as a packet. A packet split across two reads fails this check for
                    // each part.
                    if (readDataBuffer[0] == cSafe_head && readDataBuffer[readSize - 1] == cSafe_end) {
                        // Replies only in the STA_MOT, STA_WARM_UP, STA_COOL_DOWN and STA_PREPAR
                        // statuses; in any other status the packet is read and ignored.
                        if ((MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal()) || (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal()) || ((MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_COOL_DOWN.ordinal()) || (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_PREPAR.ordinal()))) {
                            replyCommand(readDataBuffer, MachineManager.getInstance().actualSpeed, MachineManager.getInstance().ecgValue);
                        }
                    }
                    // Resets position and limit so the next read fills the buffer from the start.
                    mInputBuffer.clear();
                } catch (IOException e) {
                    Log.d(TAG, "data error \n" + e.toString());
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Synchronized, which also keeps the shared TxDataBuff and RxCmd_00_Cnt consistent, since
     * cSafeDataDeal is called only from here. Speed is cut to a short and heart rate to a byte
     * before packing. A null result means the frame failed validation or the command has no reply.
     */
    private synchronized void replyCommand(byte[] readDataBuffer, int speed, int hrc) {
        try {
            byte sendByte[] = cSafeDataDeal(readDataBuffer, readDataBuffer.length, shortToBytes((short) speed), (byte) hrc);
            if (sendByte == null || sendByte.length <= 0) {
                Log.i(TAG, "replyCommand null !!!");
                return;
            }
            mOutputBuffer.clear();
            mOutputBuffer.put(sendByte);
            Log.d(TAG, "replyCommand data: > > > > " + toHexString(sendByte));
            mSerialPort.write(mOutputBuffer, sendByte.length);
        } catch (IOException e) {
            Log.d(TAG, "replyCommand error \n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Gives two lowercase hex digits per byte with no separators, for logging. For example, {0x0A,
     * 0xF1} gives "0af1".
     */
    public String toHexString(byte b[]) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < b.length; ++i) {
            buffer.append(toHexString(b[i]));
        }
        return buffer.toString();
    }

    public String toHexString(byte b) {
        // Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than "ffffffff".
        // One-digit results get a leading zero.
        String s = Integer.toHexString(b & 0xFF);
        if (s.length() == 1) {
            return "0" + s;
        } else {
            return s;
        }
    }

    /**
     * Un-escapes and checks the incoming frame into rel, whose index 1 holds the command byte,
     * then writes the reply body into TxDataBuff from index 1 and frames it into Tx_Buf. Returns
     * the framed reply trimmed to its length, or null if validation fails. The speed argument is
     * the two bytes from shortToBytes, low byte first.
     */
    private byte[] cSafeDataDeal(byte[] readDataBuffer, int iDataLen, byte[] speed, byte hr) {
        byte[] rel = new byte[128];
        if (rxDataTradPacket(readDataBuffer, rel, iDataLen) == 0) {
            return null;
        }
        byte Tx_Buf[] = new byte[32];
        int Tx_Buf_Length = 0;
        // Build the reply for the received command byte
        switch (rel[1]) {
            case 0: {
                if (RxCmd_00_Cnt == 0) {
                    RxCmd_00_Cnt = 1;
                    TxDataBuff[1] = (byte) 0x87;
                } else {
                    TxDataBuff[1] = (byte) 0x81;
                }
                // TxDataUpPacket frames a one-byte reply as head, byte, byte, end. For 0x81 that
                // is F1 81 81 F2.
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 1);
                break;
            }
            case (byte) 0x91: {
                byte data[] = new byte[]{0x05, 0x01, 0x01, 0x01, 0x03};
                TxDataBuff[1] = (byte) 0x81;
                TxDataBuff[2] = (byte) 0x91;
                TxDataBuff[3] = (byte) 0x05;
                TxDataBuff[4] = data[0];
                TxDataBuff[5] = data[1];
                TxDataBuff[6] = data[2];
                TxDataBuff[7] = data[3];
                TxDataBuff[8] = data[4];
                // The eight body bytes 81 91 05 05 01 01 01 03 XOR to 0x12, so the frame sent is
                // F1 81 91 05 05 01 01 01 03 12 F2, eleven bytes.
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 8);
                break;
            }
            case (byte) 0xab: {
                TxDataBuff[1] = (byte) 0x81;
                TxDataBuff[2] = (byte) 0xab;
                TxDataBuff[3] = (byte) 0x05;
                TxDataBuff[4] = (byte) 0xa0;
                TxDataBuff[5] = 0x00;
                TxDataBuff[6] = (byte) 0x07;
                TxDataBuff[7] = 0x23;
                TxDataBuff[8] = 0x00;
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 8);
                break;
            }
            case (byte) 0xaa: {
                int length = 0;
                // The reply depends on the run status. While paused it is 15 fixed bytes, once
                // finished it is a single 0x07, and otherwise it is 9 bytes carrying the speed at
                // indexes 4 and 5 and the heart-rate byte at index 9.
                if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal()) {
                    TxDataBuff[1] = (byte) 0x87;
                    TxDataBuff[2] = (byte) 0xa1;
                    TxDataBuff[3] = (byte) 0x03;
                    TxDataBuff[4] = 0x00;
                    TxDataBuff[5] = 0x00;
                    TxDataBuff[6] = 0x03;
                    TxDataBuff[7] = (byte) 0xa3;
                    TxDataBuff[8] = 0x02;
                    TxDataBuff[9] = 0x0b;
                    TxDataBuff[10] = 0x00;
                    TxDataBuff[11] = (byte) 0xa0;
                    TxDataBuff[12] = 0x03;
                    TxDataBuff[13] = 0x00;
                    TxDataBuff[14] = 0x00;
                    TxDataBuff[15] = 0x30;
                    length = 15;
                } else if (MachineManager.getInstance().sysRunStatus == SerialCommand.SYSRUNSTATUS.STA_FINISHED.ordinal()) {
                    TxDataBuff[1] = 0x07;
                    length = 1;
                } else {
                    TxDataBuff[1] = (byte) 0x85;
                    TxDataBuff[2] = (byte) 0xa5;
                    TxDataBuff[3] = (byte) 0x03;
                    // Speed low byte, then the high byte on the next line, as shortToBytes orders
                    // them.
                    TxDataBuff[4] = speed[0];
                    TxDataBuff[5] = speed[1];
                    TxDataBuff[6] = 0x11;
                    TxDataBuff[7] = (byte) 0xb0;
                    TxDataBuff[8] = (byte) 0x01;
                    TxDataBuff[9] = hr;
                    length = 9;
                }
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, length);
                break;
            }
            case (byte) 0x85: {
                RxCmd_00_Cnt = 0;
                TxDataBuff[1] = (byte) 0x85;
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 1);
                break;
            }
            case (byte) 0x86: {
                TxDataBuff[1] = 0x01;
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 1);
                break;
            }
            case 0x2b: {
                TxDataBuff[1] = (byte) 0x81;
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 1);
                break;
            }
            case 0x02: {
                TxDataBuff[1] = 0x01;
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 1);
                break;
            }
            case 0x20: {
                TxDataBuff[1] = (byte) 0x81;
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 1);
                break;
            }
            case 0x24: {
                TxDataBuff[1] = (byte) 0x81;
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 1);
                break;
            }
            case 0x28: {
                TxDataBuff[1] = (byte) 0x85;
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 1);
                break;
            }
            case (byte) 0x81: {
                TxDataBuff[1] = 0x01;
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 1);
                break;
            }
            // Unlisted commands leave Tx_Buf_Length at 0, so null is returned and nothing is sent.
            default: {

            }
            break;
        }
        if (Tx_Buf_Length != 0) {
            byte[] res_buf = new byte[Tx_Buf_Length];
            System.arraycopy(Tx_Buf, 0, res_buf, 0, Tx_Buf_Length);
            return res_buf;
        }
        return null;
    }

    /**
     * Copies pSrc into pDest while undoing the escape: a 0xF3 byte is dropped and the byte after
     * it is ORed with 0xF0, so F3 01 becomes F1. The head and end bytes are copied as they are, so
     * pDest ends with the checksum and then the end byte. Returns 1 on a checksum match. Returns 0
     * for a bad length, a full pDest, an escape byte with nothing after it, or a mismatch.
     */
    public int rxDataTradPacket(byte pSrc[], byte pDest[], int len) {
        int pSrcTg = 0, pDestTg = 0;
        int i, resultLen;
        int CRCByReceive;
        int CRCByCal;
        if (len <= 0 || len > pSrc.length || pDest.length == 0) {
            return 0;
        }
        pDest[pDestTg++] = pSrc[pSrcTg++];
        resultLen = 1;
        for (i = len - 1; i > 0; ) {
            if (pDestTg >= pDest.length) {
                return 0;
            }
            if (pSrc[pSrcTg] == cSafe_exFlag) {
                if (pSrcTg + 1 >= len) {
                    return 0;
                }
                pSrcTg++;
                pDest[pDestTg] = (byte) (pSrc[pSrcTg] | cSafe_ex);
                pSrcTg++;
                i -= 2;
            } else {
                pDest[pDestTg] = pSrc[pSrcTg++];
                i--;
            }
            pDestTg++;
            resultLen++;
        }
        if (resultLen < 2) {
            return 0;
        }
        // The received checksum sits just before the end byte and is compared with the XOR of
        // every byte between head and checksum. For example, F1 81 81 F2 gives resultLen 4, a
        // received pDest[2] of 0x81 and a computed XOR of pDest[1], also 0x81, so it matches.
        CRCByReceive = (int) pDest[resultLen - 2];
        CRCByCal = (int) cfCheckSum(pDest, resultLen - 2);
        if (CRCByReceive == CRCByCal) return 1;
        return 0;
    }

    /**
     * XORs pSrc[1] through pSrc[len-1], skipping index 0, the head byte; a len of 1 or less gives
     * 0.
     */
    public byte cfCheckSum(byte pSrc[], int len) {
        byte checkSum = 0;
        int i;
        for (i = 1; i < len; i++) {
            checkSum ^= pSrc[i];
        }
        return checkSum;
    }

    /**
     * Frames a body held in pSrc[1..len] into pDest. It writes the head byte at pSrc[0] and the
     * checksum at pSrc[len+1], copies with escaping, then adds the end byte. Returns the frame
     * length.
     */
    public int TxDataUpPacket(byte pSrc[], byte pDest[], int len) {
        int pSrcInx = 0, pDescInx = 0;
        int i, resultLen;
        pSrc[0] = cSafe_head;
        switch (len) {
            case 0:
                i = len + 1;
                break;
            // For a single byte the XOR checksum equals the byte itself, so the byte is just
            // duplicated. With len 0 only the head and end bytes go out.
            case 1:
                pSrc[2] = pSrc[1];
                i = len + 2;
                break;
            default:
                pSrc[len + 1] = cfCheckSum(pSrc, len + 1);
                i = len + 2;
                break;
        }
        pDest[pDescInx++] = pSrc[pSrcInx++];
        for (resultLen = 1, i = i - 1; i > 0; i--) {
            // ~0x03 clears the low two bits. Since both sides are sign-extended bytes, this
            // matches exactly 0xF0 through 0xF3. Those bytes go out as 0xF3 plus their low nibble,
            // so F2 becomes F3 02 and adds two to the length.
            if ((pSrc[pSrcInx] & (~0x03)) == cSafe_ex) {
                pDest[pDescInx++] = cSafe_exFlag;
                pDest[pDescInx++] = (byte) (pSrc[pSrcInx++] & 0x0F);
                resultLen += 2;
            } else {
                pDest[pDescInx++] = pSrc[pSrcInx++];
                resultLen++;
            }
        }
        pDest[pDescInx] = cSafe_end;
        resultLen = resultLen + 1;
        // resultLen counts the head, the escaped body with its checksum, and the end byte. For
        // example, len 1 gives 1 + 2 + 1 = 4.
        return ((byte) resultLen);
    }

    /**
     * Frames the same way as TxDataUpPacket, but into a new array of pSrc.length + 3 bytes. It
     * escapes every byte whose high nibble is F, 0xF0 through 0xFF, not only 0xF0 through 0xF3.
     */
    private byte[] build(byte pSrc[]) {
        int pSrcInx = 0, pDescInx = 0;
        int i;
        int len = pSrc.length;
        byte pDest[] = new byte[pSrc.length + 3];
        pSrc[0] = cSafe_head;
        switch (len) {
            case 0:
                i = len + 1;
                break;
            case 1:
                pSrc[2] = pSrc[1];
                i = len + 2;
                break;
            default:
                pSrc[len + 1] = cfCheckSum(pSrc, len);
                i = len + 2;
                break;
        }
        pDest[pDescInx++] = pSrc[pSrcInx++];
        for (i = i - 1; i > 0; i--) {
            if ((pSrc[pSrcInx] & 0xF0) == 0xF0) {
                pDest[pDescInx++] = cSafe_exFlag;
                pDest[pDescInx++] = (byte) (pSrc[pSrcInx++] & 0x0F);
            } else {
                pDest[pDescInx++] = pSrc[pSrcInx++];
            }
        }
        pDest[pDescInx] = cSafe_end;
        return pDest;
    }

    /**
     * Little-endian: index 0 holds the low byte and index 1 the high byte, so 300 (0x012C) gives
     * {0x2C, 0x01}.
     */
    public byte[] shortToBytes(short s) {
        byte[] byte_src = new byte[2];
        byte_src[1] = (byte) ((s & 0xFF00) >> 8);
        byte_src[0] = (byte) (s & 0x00FF);
        return byte_src;
    }
}
