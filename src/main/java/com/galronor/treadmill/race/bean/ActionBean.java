/*
 * Holds one action name set in the constructor; with no getter, the object is only written out.
 */
package com.galronor.treadmill.race.bean;

import java.io.Serializable;

/**
 * 游戏 socket 指令：{"action":"readygo"|"quitroom"|"closeroom"}
 */
public class ActionBean implements Serializable {
    private String action;

    public ActionBean(String action) {
        this.action = action;
    }
}
