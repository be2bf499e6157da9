/*
 * Declares one callback method that reports an int type and an int status.
 */
package com.galronor.treadmill.waHoo;

public interface WaHooCallBack {
    public void bleCtrlCallBack(int type, int status);
}
