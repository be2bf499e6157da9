package com.galronor.treadmill.dotars;

import android.util.Log;

import com.galronor.treadmill.dotars.DBean.PositionBean;

/**
 * 设备位置(由 IP 定位)。这台机器没有定位服务：返回经纬度为空的位置，调用者视为"没有位置"
 */
public class LocationUtils {
    public static final String TAG = "LocationUtils";
    private static boolean isLogged = false;

    public static PositionBean Ip2Location() {
        // 每 100 ms 会被调用一次，只记录一次
        if (!isLogged) {
            isLogged = true;
            Log.w(TAG, "no IP location service on this machine: position unknown");
        }
        return new PositionBean(null, null);
    }
}
