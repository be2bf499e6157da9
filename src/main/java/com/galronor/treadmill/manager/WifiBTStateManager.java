/*
 * Switches WiFi on when it is off and sets two status icons from the live WiFi and Bluetooth
 * state, querying the system services on every call and keeping no state.
 */
package com.galronor.treadmill.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

/**
 * WiFi / 蓝牙状态图标。
 */
public class WifiBTStateManager {

    // WiFi 未打开时打开
    public static void openWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    // 图标按状态显示：activated（选择器的 state_activated）为 WiFi 已连接 / 蓝牙已打开，否则半透明
    public static void setBTWifiStatus(ImageView imgWifi, ImageView imgBt, Context context) {
        setState(imgWifi, isWifiConnected(context));
        setState(imgBt, isBtOpen(context));
    }

    private static void setState(ImageView img, boolean on) {
        if (img == null) {
            return;
        }
        img.setActivated(on);
        // Off icons stay visible but dimmed to 40% opacity, whatever the selector draws.
        img.setAlpha(on ? 1.0f : 0.4f);
    }

    private static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only an active connected WiFi network counts; an active wired or mobile network gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static boolean isBtOpen(Context context) {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Devices without Bluetooth give a null manager or adapter, which is shown as off.
        BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
