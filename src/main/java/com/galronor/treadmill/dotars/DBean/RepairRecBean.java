/*
 * Holds a code, a message and a check_options string array.
 */
package com.galronor.treadmill.dotars.DBean;

public class RepairRecBean {
    public String code;
    public String message;
    public String[] check_options;
}
