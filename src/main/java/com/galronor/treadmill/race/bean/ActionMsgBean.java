/*
 * Holds a notice's message text, which is exposed only through a getter.
 */
package com.galronor.treadmill.race.bean;

import java.io.Serializable;

/**
 * 游戏 socket 通知：{"action":"notice","message":"..."}
 */
public class ActionMsgBean implements Serializable {
    private String message;

    public String getMessage() {
        return message;
    }
}
