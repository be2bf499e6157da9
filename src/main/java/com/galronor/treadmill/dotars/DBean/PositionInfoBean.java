/*
 * Public lng, lat and version string fields with no logic.
 */
package com.galronor.treadmill.dotars.DBean;

public class PositionInfoBean {
    public String lng;
    public String lat;
    public String version;
}
