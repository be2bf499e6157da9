/*
 * Sends device status requests to a fixed REST host through one shared OkHttpClient with 5-second
 * connect and read timeouts, and finds the Wi-Fi MAC address used to identify the device.
 * initIpPort must run first: it stores the application context and the MAC, which getDiagnose
 * sends as a "mac" query parameter and loginRemote as a "mac" header. Each public request method
 * builds a Request with one of the static builder helpers and hands it, with a MSG_ code, to
 * enqueRequest. enqueRequest runs the request asynchronously and reports to an
 * OkHttpUtilOfErrorCallback tagged with that code. Device tokens are supplied by the caller on
 * each call, not stored here.
 */
package com.galronor.treadmill.dotars;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.galronor.treadmill.dotars.DBean.ErrorInfoBean;
import com.galronor.treadmill.dotars.DBean.PositionInfoBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

//FileName:OkHttpUtilOfError.java
//作用：用于与服务器之间的链接
public class OkHttpUtilOfError {
    public static final String TAG = "OkHttpUtilOfError";

    /**
     * These codes are passed back unchanged as the callback's what argument, so one callback
     * object can tell which request answered.
     */
    public final static int MSG_GET_DEVICE_LOGIN = 0x100;
    public final static int MSG_GET_POSITION = 0x101;
    public final static int MSG_GET_REMOTE_STATUS = 0x102;
    public final static int MSG_GET_ERROR = 0x103;
    public final static int MSG_GET_DIAGNOSE = 0x104;
    public final static int MSG_GET_MACH_NO = 0x105;

    private static String hostname = "http://api.example/restapi/";


    /**
     * The URLs are concatenated once when the class is initialised, so changing hostname later
     * would not change them.
     */
    private static String REQ_GET_DEVICE_LOGIN = hostname + "devices/token";
    private static String REQ_GET_POSITION = hostname + "devices/position";
    private static String REQ_GET_REMOTE_STATUS = hostname + "devices/remote_status";
    private static String REQ_GET_ERROR = hostname + "devices/fault";
    private static String REQ_GET_DIAGNOSE = hostname + "devices/diagnose";
    private static String REQ_GET_MACH_NO = hostname + "devices/no";

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * X_Client_Type goes out as the X-Client-Type header on most requests; MACH_NAME is sent as
     * the "model" header on fault reports.
     */
    public static String X_Client_Type = "Bike";
    public static String MACH_NAME = "AC0044L-22B-01";

    private Context mContext;

    /**
     * Holder class: the JVM initialises it only on the first getInstance call, and does so once
     * and in a thread-safe way, which creates both the singleton and the shared client.
     */
    static class Inner {
        private final static OkHttpUtilOfError instance = new OkHttpUtilOfError();
        static OkHttpClient client =
                new OkHttpClient.Builder()
                        .connectTimeout(5000, TimeUnit.MILLISECONDS)
                        .readTimeout(5000, TimeUnit.MILLISECONDS)
                        .build();

    }
    public static OkHttpUtilOfError getInstance() {
        return Inner.instance;
    }

    /**
     * Keeps the application context rather than the caller's, so a finishing activity is not held.
     * The MAC lookup can block for process execution plus up to three 100 ms sleeps. Until this
     * runs, mac is "" and the mac-based requests send an empty value.
     */
    public void initIpPort(Context mContext) {
        this.mContext = mContext.getApplicationContext();
        mac = getLocalMacAddress();
        Log.d(TAG, "----mac------- "+mac);
        DbSharedPre.setMac(mContext, mac);
    }

    public String mac = "";

    public String getLocalMacAddress() {
        return getMacAddress(mContext);
    }

    /**
     * Device-Token is added only when token1 is non-null; the other headers are sent in both
     * cases.
     */
    private static Request generateCommRequest(String url, RequestBody body, String token1) {
        Request request;
        if (token1 != null) {
            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("X-Client-Type", X_Client_Type)
                    .addHeader("Device-Token", token1)
                    .addHeader("Content-Type", "application/json")
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("X-Client-Type", X_Client_Type)
                    .addHeader("Content-Type", "application/json")
                    .build();
        }
        return request;
    }

    /**
     * Sends the file as multipart form field "cover" with media type "image/" plus type, for
     * example type "png" gives image/png. No custom headers are added, and the multipart body
     * supplies its own Content-Type with boundary.
     */
    private static Request generateFileRequest(String url, String filePath, String fileName, String type) {
        File file = new File(filePath);

        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("cover", fileName, RequestBody.create(MediaType.parse("image/" + type), file))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        return request;
    }

    /**
     * Unlike the other builders it has no branch for a null token, and OkHttp's addHeader rejects
     * null values, so token must be non-null. It also omits X-Client-Type.
     */
    private static Request generateHeadRequest(String url, RequestBody body, String type, String token) {
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("model", type)
                .addHeader("Device-Token", token)
                .build();

        return request;
    }

    /**
     * With a null token the X-Client-Type header is dropped as well, not just Device-Token.
     */
    public static Request generateGetRequest(String url, String token1) {
        Request request;
        if (token1 != null) {
            request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("X-Client-Type", X_Client_Type)
                    .addHeader("Device-Token", token1)
                    .addHeader("Content-Type", "application/json")
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Content-Type", "application/json")
                    .build();
        }

        return request;
    }

    /**
     * Sends value as a header named name; loginRemote uses it to send the MAC as header "mac".
     */
    public static Request requestToken1(String url, String name, String value) {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader(name, value)
                .addHeader("X-Client-Type", X_Client_Type)
                .addHeader("Content-Type", "application/json")
                .build();
        return request;
    }

    /**
     * Puts value into the query string instead of a header. For example name "mac" with value "a
     * b" turns ".../devices/diagnose" into ".../devices/diagnose?mac=a%20b", because
     * appendQueryParameter encodes the value. A null value gives a plain GET with no parameter.
     */
    public static Request requestToken(String url, String name, String value) {
        Request request = null;
        if (value == null || url == null) {
            request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
        } else {
            Uri builtUri = Uri.parse(url).buildUpon()
                    .appendQueryParameter(name, value)
                    .build();
            URL builtUrl = null;
            try {
                builtUrl = new URL(builtUri.toString());
                request = new Request.Builder()
                        .url(builtUrl)
                        .get()
                        .build();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();
            }
        }

        return request;
    }

    /**
     * Same header rules as generateCommRequest, but the body is sent with PUT.
     */
    public static Request generatePutRequest(String url, RequestBody body, String token1) {
        Request request;
        if (token1 != null) {
            request = new Request.Builder()
                    .url(url)
                    .put(body)
                    .addHeader("Device-Token", token1)
                    .addHeader("X-Client-Type", X_Client_Type)
                    .addHeader("Content-Type", "application/json")
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .put(body)
                    .addHeader("X-Client-Type", X_Client_Type)
                    .addHeader("Content-Type", "application/json")
                    .build();
        }
        return request;
    }

    /**
     * Runs asynchronously, so callbacks arrive on OkHttp's worker threads, not the main thread. A
     * network error or timeout reaches onError with the literal text "null" as msg.
     */
    private static void enqueRequest(Request request, final int msgWhat, final OkHttpUtilOfErrorCallback cb) {
        Log.d(TAG, "------request--------" + request);
        Inner.client.newCall(request).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(TAG, "====onError======= " + msgWhat + " " + call + " " + e);
                        if (cb != null) {
                            cb.onError(msgWhat, false, call, e, "null");
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // The body can be read only once, so it is kept in retStr for every
                            // later use.
                            String retStr = response == null ? null : response.body().string();
                            if (call == null || response == null || retStr == null || cb == null) {
                                cb.onError(msgWhat, false, call, new IOException(), retStr);
                            } else {
                                Log.d(TAG, "====onResponse======= " + msgWhat + " == " + call + " == " + retStr + "---" + response.code());
                            }

                            // Only HTTP 200 and 204 count as success. Each known MSG_ code gets
                            // the same onResponse, and a code not in the list gets no callback at
                            // all. Any other status, for example 401, goes to onError with the
                            // response body as msg.
                            if (response.code() == 200 || response.code() == 204) {
                                if (msgWhat == MSG_GET_DEVICE_LOGIN) {
                                    cb.onResponse(msgWhat, true, call, retStr);
                                } else if (msgWhat == MSG_GET_POSITION) {
                                    cb.onResponse(msgWhat, true, call, retStr);
                                } else if (msgWhat == MSG_GET_REMOTE_STATUS) {
                                    cb.onResponse(msgWhat, true, call, retStr);
                                } else if (msgWhat == MSG_GET_ERROR) {
                                    cb.onResponse(msgWhat, true, call, retStr);
                                } else if (msgWhat == MSG_GET_DIAGNOSE) {
                                    cb.onResponse(msgWhat, true, call, retStr);
                                } else if (msgWhat == MSG_GET_MACH_NO) {
                                    cb.onResponse(msgWhat, true, call, retStr);
                                }
                            } else {
                                cb.onError(msgWhat, false, call, new IOException(), retStr);
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "====onResponse exception======= " + msgWhat + " " + e);
                            if (cb != null) {
                                cb.onError(msgWhat, false, call, new IOException(e), "null");
                            }
                        }
                    }
                });
    }

    /**
     * Builds the JSON body with type "OTHER", the code as a string (17 becomes "17") and number
     * "0". It POSTs the body to the fault endpoint with MACH_NAME as the "model" header and token
     * as Device-Token.
     */
    public void sendErrorCode(int code1, String token, final OkHttpUtilOfErrorCallback cb) {
        Gson gson = new Gson();
        ErrorInfoBean mErrorInfoBean = new ErrorInfoBean();
        mErrorInfoBean.type = "OTHER";
        mErrorInfoBean.code = code1 + "";
        mErrorInfoBean.number = "0";
        String json = gson.toJson(mErrorInfoBean);
        Log.d(TAG, "-sendErrorCode--" + json);
        RequestBody body = RequestBody.create(JSON, json);
        enqueRequest(generateHeadRequest(REQ_GET_ERROR, body, MACH_NAME, token), MSG_GET_ERROR, cb);
    }

    /**
     * No Device-Token is sent; the device is identified only by the mac query parameter.
     */
    public void getDiagnose(final OkHttpUtilOfErrorCallback cb) {
        enqueRequest(requestToken(REQ_GET_DIAGNOSE, "mac", mac), MSG_GET_DIAGNOSE, cb);
    }

    /**
     * The only header identifying the device is the MAC; no Device-Token is sent.
     */
    public void loginRemote(final OkHttpUtilOfErrorCallback cb) {
        enqueRequest(requestToken1(REQ_GET_DEVICE_LOGIN, "mac", mac), MSG_GET_DEVICE_LOGIN, cb);
    }

    /**
     * The version, longitude and latitude are sent as JSON strings in a PUT request, with
     * Device-Token added only when token is non-null.
     */
    public void sendInfoRemote(String ver, String lng, String lat, String token, final OkHttpUtilOfErrorCallback cb) {
        Gson gson = new Gson();
        PositionInfoBean mInfoBean = new PositionInfoBean();
        mInfoBean.version = ver;
        mInfoBean.lng = lng;
        mInfoBean.lat = lat;
        String json = gson.toJson(mInfoBean);
        Log.d(TAG, "-sendInfoRemote--" + json);
        RequestBody body = RequestBody.create(JSON, json);
        enqueRequest(generatePutRequest(REQ_GET_POSITION, body, token), MSG_GET_POSITION, cb);
    }

    /**
     * A GET with Device-Token when token is non-null. getMachNo below works the same way against
     * the machine-number endpoint.
     */
    public void getRemoteStatus(String token, final OkHttpUtilOfErrorCallback cb) {
        enqueRequest(generateGetRequest(REQ_GET_REMOTE_STATUS, token), MSG_GET_REMOTE_STATUS, cb);
    }

    public void getMachNo(String token, final OkHttpUtilOfErrorCallback cb) {
        enqueRequest(generateGetRequest(REQ_GET_MACH_NO, token), MSG_GET_MACH_NO, cb);
    }

    /**
     * 授权判断
     * Check if application can get wifi state
     *
     * @return true if application has the right to access wifi state.
     */
    private boolean isAccessWifiStateAuthorized(Context context) {
        // checkCallingOrSelfPermission also passes when the caller of an IPC holds the permission,
        // not only this app.
        if (PackageManager.PERMISSION_GRANTED == context
                .checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE")) {
            Log.e("----->NetInfoManager", "isAccessWifiStateAuthorized:access wifi state is enabled");
            return true;
        }

        return false;
    }

    /**
     * 获取Mac地址的第一种方法
     */
    private String getMacAddress0(Context context) {
        // Returns "" when the permission is missing or the lookup throws; a null connection info
        // ends up in the catch and also gives "".
        if (isAccessWifiStateAuthorized(context)) {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = null;
            try {
                wifiInfo = wifiMgr.getConnectionInfo();
                return wifiInfo.getMacAddress();
            } catch (Exception e) {
                Log.e("----->NetInfoManager", "getMacAddress0:" + e.toString());
            }
        }
        return "";
    }

    /**
     * 获取Mac地址的第二种方法
     */
    public String getMacAddress(Context context) {
        // Android 6.0 之前（不包括6.0）
        // 必须的权限  <uses-permission android:name="android.permission.ACCESS_WIFI_STATE"/>
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // The WifiManager route is tried only below API 23; from API 23 on, or when it gives
            // "", the address is read from the wlan0 sysfs file instead.
            String macAddress0 = getMacAddress0(context);
            if (!TextUtils.isEmpty(macAddress0)) {
                return macAddress0;
            }
        }
        String str = "";
        String macAddress = "";
        // Up to three attempts. Each attempt that finds Wi-Fi off or reads nothing waits 100 ms,
        // so with Wi-Fi disabled the method returns "" after about 300 ms. Any exception stops the
        // retries at once.
        int i = 3;
        while (i > 0) {
            try {
                if (isEnbleWifi(context)){
                    Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
                    InputStreamReader ir = new InputStreamReader(pp.getInputStream());
                    LineNumberReader input = new LineNumberReader(ir);
                    try {
                        // Takes the first line of the cat output, trimmed; if the output is empty
                        // the loop ends and macAddress stays "".
                        for (; null != str; ) {
                            str = input.readLine();
                            if (str != null) {
                                macAddress = str.trim();// 去空格
                                break;
                            }
                        }
                    } finally {
                        // Destroys the process and closes all three of its streams even when
                        // reading fails.
                        pp.destroy();
                        input.close();
                        pp.getOutputStream().close();
                        pp.getErrorStream().close();
                    }
                }
                if (macAddress == null || "".equals(macAddress)) {
                    Thread.sleep(100);
                    i--;
                } else {
                    break;
                }
            } catch (Exception ex) {
                Log.e("----->NetInfoManager", "getMacAddress:" + ex.toString());
                break;
            }
        }
        Log.d(TAG, "======macAddress1==== "+macAddress);
        return macAddress;
    }

    public boolean isEnbleWifi(Context context) {
        WifiManager localWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return localWifiManager.isWifiEnabled();
    }
}
