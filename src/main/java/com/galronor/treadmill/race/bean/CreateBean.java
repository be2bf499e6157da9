/*
 * A room-creation request whose five values are set once in the constructor. It has no getters, so
 * the object only carries them outward.
 */
package com.galronor.treadmill.race.bean;

import java.io.Serializable;

/**
 * 创建房间的请求：{"type","duration","incline","level","peoples"}
 */
public class CreateBean implements Serializable {
    private int type;
    private int duration;
    private int incline;
    private int level;
    private int peoples;

    public CreateBean(int type, int duration, int incline, int level, int peoples) {
        this.type = type;
        this.duration = duration;
        this.incline = incline;
        this.level = level;
        this.peoples = peoples;
    }
}
