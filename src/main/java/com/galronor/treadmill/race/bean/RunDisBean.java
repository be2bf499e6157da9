/*
 * A score message for the game socket; distance is a string, so it keeps the caller's formatting.
 */
package com.galronor.treadmill.race.bean;

import java.io.Serializable;

/**
 * 发送自己的成绩：{"action":"score","distance":"x.xx"}(km)
 */
public class RunDisBean implements Serializable {
    private String action;
    private String distance;

    public RunDisBean(String action, String distance) {
        this.action = action;
        this.distance = distance;
    }
}
