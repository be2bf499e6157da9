/*
 * Makes one blocking GET to a geolocation URL, which the treadmill.geo.url system property can
 * override, and turns the JSON reply into a PositionBean.
 */
package com.galronor.treadmill.dotars;

import android.util.Log;

import com.galronor.treadmill.dotars.DBean.PositionBean;

import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 设备位置: 向 IP 定位服务器询问本机 IP 的经纬度 (同步, 在远程诊断线程上)。
 * 失败时返回经纬度为空的位置, 调用者视为"没有位置", 下次再问
 */
public class LocationUtils {
    public static final String TAG = "LocationUtils";
    private static final String URL = System.getProperty("treadmill.geo.url", "http://ipgeo.example/json");

    // 应答: {"ip":"...","longitude":...,"latitude":...}
    public static PositionBean Ip2Location() {
        // try-with-resources closes the response, and with it the body, on every path.
        try (Response response = OkHttpUtilOfError.Inner.client.newCall(new Request.Builder().url(URL).build()).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                JSONObject json = new JSONObject(response.body().string());
                // A missing key throws JSONException and, like network errors and non-success
                // codes, ends in the null position below.
                return new PositionBean(json.getString("longitude"), json.getString("latitude"));
            }
            Log.d(TAG, "IP location: HTTP " + response.code());
        } catch (Exception e) {
            Log.d(TAG, "IP location: " + e);
        }
        return new PositionBean(null, null);
    }
}
