/*
 * Holds lng and lat strings, both assigned by its constructor.
 */
package com.galronor.treadmill.dotars.DBean;

public class PositionBean {
    public String lng;
    public String lat;

    public PositionBean(String lng, String lat) {
        this.lng = lng;
        this.lat = lat;
    }
}
