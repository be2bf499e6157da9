/*
 * Holds one participant's distance as text; the reader must parse it to get a number.
 */
package com.galronor.treadmill.race.bean;

import java.io.Serializable;

/**
 * 排名中每个参赛者：{"distance":"x.xx"}(km)
 */
public class RunDisJoinBean implements Serializable {
    private String distance;

    public String getDistance() {
        return distance;
    }
}
