/*
 * Reports whether networking is switched on. Wi-Fi counts as soon as it is enabled, even without a
 * connection, while Ethernet counts only when it is the active, connected network.
 */
package com.galronor.treadmill.dotars;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * 网卡状态
 */
public class NetWorkUtils {

    /**
     * 网卡已打开：Wi-Fi 已开启，或有线网络已连接
     */
    public static boolean checkEnable(Context context) {
        // Uses the application context for the Wi-Fi service.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            return true;
        }
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, networking is reported as off.
        if (connMgr == null) {
            return false;
        }
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_ETHERNET;
    }
}
