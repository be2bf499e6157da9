/*
 * Carries item, results and action strings, set through one of two constructors.
 */
package com.galronor.treadmill.dotars.DBean;

public class RepairSendBean {
    public String item;
    public String results;
    public String action;

    /**
     * With two arguments, action copies results, so both fields hold one string.
     */
    public RepairSendBean(String item, String results) {
        this.item = item;
        this.results = results;
        this.action = results;
    }

    public RepairSendBean(String item, String results, String action) {
        this.item = item;
        this.results = results;
        this.action = action;
    }
}
