/*
 * Keeps only the reply's message field; the code value itself is not stored.
 */
package com.galronor.treadmill.race.bean;

import java.io.Serializable;

/**
 * 服务器的代码回复，如 {"code":"RoomNotClose","message":"<房间号>"}
 */
public class CodeBean implements Serializable {
    private String message;

    public String getMessage() {
        return message;
    }
}
