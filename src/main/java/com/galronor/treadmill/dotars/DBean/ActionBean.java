/*
 * Wraps a single action string set at construction, extending BaseBean.
 */
package com.galronor.treadmill.dotars.DBean;

public class ActionBean extends BaseBean {
    public String action;

    public ActionBean(String action) {
        this.action = action;
    }
}
