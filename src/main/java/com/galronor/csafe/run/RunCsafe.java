/*
 * Answers CSAFE command frames for a treadmill over a serial port at 9600 baud. getRxTask starts a
 * RunRxDataTask, which calls rxDataPackage with each unescaped frame whose checksum matches.
 * rxDataPackage picks a reply by the command byte at index 1 and fills the shared TxDataBuff from
 * index 1. TxDataUpPacket then wraps the reply in 0xF1 ... 0xF2 with an XOR checksum and byte
 * escaping, and sendDataToTx sends it. Reply values come from getRunParam, and an incline command
 * is reported upward through dataCallBack.
 */
package com.galronor.csafe.run;

import com.galronor.csafe.BaseCsafeControl;
import com.galronor.csafe.CsafeData;
import com.galronor.csafe.CsafeHelper;
import com.galronor.csafe.CsfeRunParam;
import com.galronor.csafe.ThreadPoolManager;

/**
 * 跑步机 CSAFE 控制类
 * <p>
 * CsafeRx通路初始化
 */
public class RunCsafe extends BaseCsafeControl {

    /**
     * Kept so removeTask can take the same Runnable back out of the thread pool.
     */
    private RunRxDataTask rxTask;
    /**
     * 0 means the next 0x00 command gets the 0x87 reply; the first 0x00 sets it to 1 so later ones
     * get 0x81, and command 0x85 sets it back to 0.
     */
    private int RxCmd_00_Cnt = 0;
    /**
     * Shared scratch frame for every reply: TxDataUpPacket overwrites index 0 and index len+1, and
     * bytes past the reply length left over from earlier replies are never sent.
     */
    private byte[] TxDataBuff = new byte[32];

    /**
     * These four are 0xF1, 0xF2, 0xF0 and 0xF3 as signed bytes, the same head, end, escape base
     * and escape flag values RunRxDataTask uses.
     */
    private final byte cSafe_head = -15;
    private final byte cSafe_end = -14;
    private final byte cSafe_ex = -16;
    private final byte cSafe_exFlag = -13;

    public RunCsafe(String port) {
        super(port);
        mBaud = 9600;
    }

    @Override
    protected Runnable getRxTask() {
        // The receive task keeps looping only while isReadData stays true.
        isReadData = true;
        // One CsafeData object is created per receive task and reused for each incline callback.
        mCbData = new CsafeData();
        return rxTask = new RunRxDataTask(this, serialPort);
    }

    @Override
    protected Runnable getTxTask() {
        // There is no transmit task; rxDataPackage sends each reply itself through sendDataToTx,
        // on the receive task's thread.
        return null;
    }

    @Override
    protected void removeTask() {
        ThreadPoolManager.getInstance().removeTask(rxTask);
    }

    @Override
    protected void rxDataPackage(byte[] data, int len) {
        // data is the unescaped frame from RunRxDataTask, with the 0xF1 head at index 0, so the
        // command byte is at index 1.
        byte Rx_cmd_Id = data[1];
        byte[] Tx_Buf = new byte[32];
        // Stays 0 for any command not listed, so unknown commands get no reply at all.
        int Tx_Buf_Length = 0;

        switch (Rx_cmd_Id) {

            /***** 命令 0x00 **************/
            case 0x00:
                // 初始化
                if (RxCmd_00_Cnt == 0) {
                    RxCmd_00_Cnt = 1;
                    TxDataBuff[1] = (byte) 0x87; // 只回复 单个标准帧（不带扩展帧头）
                } else {
                    TxDataBuff[1] = (byte) 0x81; // 正确应答帧
                }
                // A single-byte reply packs as head, reply byte, the same byte as checksum, end,
                // e.g. F1 87 87 F2, length 4.
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 1);
                break;

            /******** 命令0x81****************/
            case (byte) 0x81:
                TxDataBuff[1] = (byte) 0x01; // 应答帧
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 1);
                break;

            case 0x02:
                TxDataBuff[1] = (byte) 0x01; // 应答帧
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 1);
                break;

            /**** 命令0x20 ********/
            case 0x20:
                TxDataBuff[1] = (byte) 0x81; // 应答帧
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 1);
                break;

            case 0x24: // 协议版本
                TxDataBuff[1] = (byte) 0x81; // 应答帧
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 1);
                break;

            case 0x28: // 倾角设置
                mCbData.dataType = CsafeData.TYPE_INCLINE;  // 自定义tag
                // The byte at index 3 is read unsigned, then divided by 10, doubled and rounded:
                // 25 gives 5, and 7 gives 1.4, rounded to 1.
                int slp = (data[3] & 0xff);
                mCbData.inclien = Math.round(slp / 10.0f * 2); // 换算为坡度
                // The incline is reported upward before the 0x85 reply is packed and sent.
                dataCallBack(mCbData);
                TxDataBuff[1] = (byte) 0x85; // 应答帧
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 1);
                break;

            case 0x2b:
                TxDataBuff[1] = (byte) 0x81; // 应答帧
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 1);
                break;

            case (byte) 0x85:
                RxCmd_00_Cnt = 0; // 下次 0x00 重新按首次应答
                TxDataBuff[1] = (byte) 0x85; // 应答帧
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 1);
                break;

            case (byte) 0x86:
                TxDataBuff[1] = (byte) 0x01; // 应答帧
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 1);
                break;

            /**
             * 询问跑步机状态  0x91
             */
            case (byte) 0x91:
                // Eight bytes from index 1 are packed; their XOR checksum is 0x12, so the frame
                // sent is F1 81 91 05 05 01 01 01 03 12 F2, 11 bytes.
                TxDataBuff[1] = (byte) 0x81; // 应答帧字节
                TxDataBuff[2] = (byte) 0x91; // 子帧 ID
                TxDataBuff[3] = 0x05; // 子帧数据长度
                TxDataBuff[4] = 0x05;
                TxDataBuff[5] = 0x01;
                TxDataBuff[6] = 0x01;
                TxDataBuff[7] = 0x01;
                TxDataBuff[8] = 0x03;
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 8);
                break;

            /******************  GET_XXXX  ******************/
            /* 运行参数  0xaa **************/
            case (byte) 0xaa:
                CsfeRunParam mRunRaram = getRunParam();

                if (!CsafeHelper.isOnRunning) { // 未运行时重置参数
                    mRunRaram.reset();
                }
                int tempLen;
                // Three replies by run status: 3 gets the fixed 15-byte block, 1 gets the single
                // byte 0x07, and any other status gets speed and pulse.
                if (mRunRaram.getRunStatus() == 3) { // 结束状态
                    TxDataBuff[1] = (byte) 0x87; // 命令字
                    TxDataBuff[2] = (byte) 0xa1; // 子帧 ID
                    TxDataBuff[3] = 0x03; // 子帧数据长度 byte
                    TxDataBuff[4] = 0x00;
                    TxDataBuff[5] = 0x00;

                    TxDataBuff[6] = 0x03;
                    TxDataBuff[7] = (byte) 0xA3;
                    TxDataBuff[8] = 0x02;

                    TxDataBuff[9] = (byte) 0x0b;
                    TxDataBuff[10] = 0x00;
                    TxDataBuff[11] = (byte) 0xA0;
                    TxDataBuff[12] = 0x03;
                    TxDataBuff[13] = (byte) 0x00;
                    TxDataBuff[14] = (byte) 0x00;
                    TxDataBuff[15] = 0x30;

                    tempLen = 15;
                } else if (mRunRaram.getRunStatus() == 1) {
                    TxDataBuff[1] = 0x07; // 命令错误
                    tempLen = 1;
                } else { // 跑步中
                    TxDataBuff[1] = (byte) 0x85; // 命令字
                    TxDataBuff[2] = (byte) 0xa5; // 子帧 ID
                    TxDataBuff[3] = 0x03; // 子帧数据长度 byte
                    // Speed is scaled by ten and sent low byte first: a speed of 30 gives 300,
                    // sent as 0x2C then 0x01.
                    TxDataBuff[4] = (byte) (mRunRaram.getSpeed() * 10); // 瞬时速度，低字节
                    TxDataBuff[5] = (byte) ((((int) (mRunRaram.getSpeed() * 10)) >> 8)); // 瞬时速度，高字节
                    TxDataBuff[6] = 0x11;
                    TxDataBuff[7] = (byte) 0xB0;

                    TxDataBuff[8] = 0x01; // 数据长度
                    // The cast keeps only the low 8 bits of the pulse value.
                    TxDataBuff[9] = (byte) mRunRaram.getPulse(); // 此时返回脉冲数
                    tempLen = 9;
                }
                // tempLen counts the bytes after index 0 for the branch taken: 15, 1 or 9.
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, tempLen);

                break;

            /* 获取里程信息 * 0xa1 ***************/
            case (byte) 0xa1:
                CsfeRunParam mRunRaram1 = getRunParam();
                TxDataBuff[1] = (byte) 0x81; // 应答帧
                TxDataBuff[2] = (byte) 0xa1; // 子帧 ID
                TxDataBuff[3] = 0x03; // 子帧数据长度 byte
                // Distance is scaled by ten and split low byte first like speed; only the low 16
                // bits of the scaled value are sent.
                TxDataBuff[4] = (byte) (mRunRaram1.getDistance() * 10); // 里程数，低字节
                TxDataBuff[5] = (byte) (((int) (mRunRaram1.getDistance() * 10) >> 8)); // 里程数，高字节
                TxDataBuff[6] = (byte) 0xa1; // 单位
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 6);
                break;

            /* 获取卡路里信息 * 0xa3 ***************/
            case (byte) 0xa3:
                CsfeRunParam mRunParam = getRunParam();
                TxDataBuff[1] = (byte) 0x81; // 应答帧
                TxDataBuff[2] = (byte) 0xa3; // 子帧 ID
                TxDataBuff[3] = 0x02; // 子帧数据长度 byte
                // Calories are scaled by ten, low byte then high byte; the packed length 5 covers
                // bytes 1 to 5.
                TxDataBuff[4] = (byte) (mRunParam.getCalories() * 10);  //How many calories have burned.
                TxDataBuff[5] = (byte) (((mRunParam.getCalories() * 10) >> 8));  //How many calories have burned.
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 5);
                break;

            case (byte) 0xab:
                TxDataBuff[1] = (byte) 0x81; // 应答帧
                TxDataBuff[2] = (byte) 0xab; // 子帧 ID
                TxDataBuff[3] = 0x05;        // 子帧数据长度 byte
                TxDataBuff[4] = (byte) 0xa0;
                TxDataBuff[5] = 0x00;
                TxDataBuff[6] = 0x07;
                TxDataBuff[7] = 0x23;
                TxDataBuff[8] = 0x00;
                // Fixed five-byte payload after the sub-frame ID and length; the length passed, 8,
                // covers bytes 1 to 8.
                Tx_Buf_Length = TxDataUpPacket(TxDataBuff, Tx_Buf, 8);

                break;

            default:
                break;
        }

        // 发送数据
        if (Tx_Buf_Length != 0) {
            // Tx_Buf is cut to the packed length so only the frame, end byte included, is sent.
            byte[] res_buf = new byte[Tx_Buf_Length];
            System.arraycopy(Tx_Buf, 0, res_buf, 0, Tx_Buf_Length);

            sendDataToTx(res_buf, Tx_Buf_Length);
        }

    }

    // 按键控制相关空实现
    @Override
    public void sendChUpOrDown(boolean isUp) {
    }

    @Override
    public void sendVolUpOrDown(boolean isUp) {
    }

    @Override
    public void sendCcOpenOrClose() {
    }

    @Override
    public void sendChNum(int num) {
    }

    @Override
    public void sendEnter() {
    }

    @Override
    public void sendEnter_STB() {
    }

    @Override
    public void sendEnter_OK_STB() {
    }

    @Override
    public void sendCloseSound() {
    }

    @Override
    public void sendTestHeart() {
    }

    /**
     * 按 CSAFE 协议打包：加帧头、校验和，转义 0xF0~0xF3 字节，加帧尾
     *
     * @return 打包后的长度
     */
    public int TxDataUpPacket(byte[] pSrc, byte[] pDest, int len) {
        // pSrc[0] is overwritten with the head, so callers fill from index 1, and len counts the
        // bytes from index 1 on.
        int pSrcInx = 0;
        int pDescInx = 0;
        // Starts at 1 for the head; each escaped byte adds 2, every other byte 1, and the end byte
        // adds 1 after the loop.
        byte resultLen = 1;
        int i = len;

        pSrc[0] = cSafe_head;  // 格式id

        if (i == 0) {    // 无参数，单标志位，直接结束
            i += 1;
        } else if (i == 1) {  // 单字节命令，校验和即命令字本身
            pSrc[2] = pSrc[1]; // 校验数据
            i += 2;
        } else {        // cmd + data + 校验和
            // For len 2 or more, the XOR of indices 1 to len goes at index len+1, so pSrc needs
            // room for len+2 bytes; i then counts head, payload and checksum.
            pSrc[i + 1] = cfCheckSum(pSrc, i + 1); // 校验数据
            i += 2;
        }

        pDest[pDescInx] = pSrc[pSrcInx];  // 帧头
        pSrcInx++;
        pDescInx++;
        // The head is copied without escaping; the loop then walks the payload and checksum, i
        // bytes.
        i--;
        for (; i > 0; i--) {

            // Both sides are sign-extended ints. Any byte from 0xF0 to 0xF3 masks to -16 and is
            // sent as 0xF3 plus its low nibble, e.g. 0xF2 becomes 0xF3 0x02.
            if ((pSrc[pSrcInx] & ~0x03) == cSafe_ex) {
                pDest[pDescInx] = cSafe_exFlag;
                pDescInx++;
                pDest[pDescInx] = (byte) (pSrc[pSrcInx] & 0x0f);
                pDescInx++;
                pSrcInx++;
                resultLen += 2;
            } else {
                pDest[pDescInx++] = pSrc[pSrcInx++];
                resultLen += 1;
            }
        }
        resultLen += 1;
        // The end byte is written after the loop and never escaped; for len 0 the frame is just F1
        // F2, length 2.
        pDest[pDescInx] = cSafe_end; // 包尾

        return resultLen;
    }

    /**
     * XOR of Data_Buf[1] to Data_Buf[length-1], skipping the head at index 0; returns 0 when
     * length is 1 or less. It builds reply checksums here and checks received frames in
     * RunRxDataTask.
     */
    byte cfCheckSum(byte[] Data_Buf, int length) {
        int i = 1;
        byte cf_Check_Sum_result = 0;
        while (i < length) {
            cf_Check_Sum_result = (byte) (Data_Buf[i] ^ cf_Check_Sum_result);
            i++;
        }
        return cf_Check_Sum_result;
    }


}
