/*
 * Turns WiFi off or restarts it through the system WifiManager, held as a lazily created singleton
 * with no state of its own.
 */
package com.galronor.treadmill.manager;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * WiFi 开关。
 */
public class NetCheckManager {
    private static final String TAG = "NetCheckManager";
    private static NetCheckManager instance;

    private NetCheckManager() {
    }

    public static synchronized NetCheckManager getInstance() {
        if (instance == null) {
            instance = new NetCheckManager();
        }
        return instance;
    }

    // 关闭 WiFi
    public void closeWiFi(Context context) {
        getWifiManager(context).setWifiEnabled(false);
        Log.d(TAG, "closeWiFi");
    }

    // 重启 WiFi：开着就先关，再打开
    public void openCloseWiFi(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        // Disabling first only when enabled makes this a restart when WiFi is on and a plain
        // switch-on when it is off.
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
        wifiManager.setWifiEnabled(true);
        Log.d(TAG, "openCloseWiFi");
    }

    private WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
