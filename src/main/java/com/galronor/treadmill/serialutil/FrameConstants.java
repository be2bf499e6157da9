package com.galronor.treadmill.serialutil;

/**
 * Constants for main-controller serial frames: head and tail byte values, a 2048 frame length,
 * read and position offsets, and a timer maximum.
 */
public class FrameConstants {

    // MC_串口专有常量(主控内容)
    public static final int FRAME_MC_HEAD = 0xFF;
    public static final int FRAME_MC_TAIL = 0xFE;
    public static final int FRAME_MC_lENGTH = 2048;
    public static final int FRAME_MC_LENGTH_READ_HEAD = 1;
    public static final int FRAME_MC_LONG_POS = 4;

    public final static int TIMERS_MC_MAX = 3;

}
