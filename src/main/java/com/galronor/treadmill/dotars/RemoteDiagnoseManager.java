/*
 * Runs the device side of remote diagnosis. A background loop logs in over HTTP, reports the app
 * version and an IP-derived location once, and polls whether a remote session is wanted; HTTP
 * results come back through onResponse and onError. When a status reply asks for a session and a
 * listener is set, a WebSocket is opened to the returned address, and its messages pick the repair
 * items, start or close the session through RemoteDiagListener, and answer pings. Results go back
 * over the socket; failed sends are queued and resent after an abnormal close starts a reconnect
 * loop on mMsgHandler. Error codes are queued in errorList and sent one at a time, each next code
 * going out when the previous reply arrives, and setContext must be called before startThread
 * because the loop uses the context at once.
 */
package com.galronor.treadmill.dotars;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.dotars.DBean.ActionBean;
import com.galronor.treadmill.dotars.DBean.BaseBean;
import com.galronor.treadmill.dotars.DBean.PositionBean;
import com.galronor.treadmill.dotars.DBean.RemoteStatusBean;
import com.galronor.treadmill.dotars.DBean.RepairRecBean;
import com.galronor.treadmill.dotars.DBean.RepairSendBean;
import com.galronor.treadmill.dotars.DBean.RetBean;
import com.galronor.treadmill.manager.MachineManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程诊断管理类
 */

public class RemoteDiagnoseManager implements OkHttpUtilOfErrorCallback, Runnable {
    public static final String TAG = "RemoteDiagnoseManager";

    public static int sendErrorCode = 0;
    public static String machno = "";

    private static RemoteDiagnoseManager ourInstance = null;
    private Thread mGetDiagThread = null;
    private boolean isExitThread = false;

    private Context mContext;
    public boolean isStartDiag = false;
    private PositionBean mPositionBean = null;

    private String token = null;

    public int oneMinCount = 0;
    public int oneMinCountO = 0;

    private boolean isSendCurPos = false;
    private static final int MSG_RECONNET_WEBSOCKET = 10000001;

    /**
     * 待进行诊断的项
     */
    public String[] repairAllItem = new String[]{"calibration", "buttons", "bluetooth", "handPulse"
            , "wirelessPulse", "usb", "speaker", "headphone", "touchScreen", "display"};

    public int[] repairCurItems = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public int[] repairResult = new int[]{0, 0, 0, 0, 0
            , 0, 0, 0, 0, 0};
    public int repairCount = 0;

    public int repairCaliSuc = -1;
    public boolean isStartTestBun = false;
    public int repairBunSuc = -1;
    public boolean isStartTestBle = false;
    public int repairBleSuc = -1;
    public boolean isStartHandHr = false;
    public int repairHandHrSuc = -1;
    public boolean isStartWireHr = false;
    public int repairWireHrSuc = -1;

    public int repairSpeakerSuc = -1;

    private List<Integer> errorList = new ArrayList<>();
    private String remote_url = "";
    private boolean isNeedReConnetWebSocket = false;
    private List<RepairSendBean> reSendRetList = new ArrayList<>();


    /**
     * Returns the one shared instance, creating it under the class lock on first use. The
     * instance's mMsgHandler binds to the Looper of the thread that makes that first call.
     */
    public static RemoteDiagnoseManager getInstance() {
        if (ourInstance == null) {
            synchronized (RemoteDiagnoseManager.class) {
                if (ourInstance == null) {
                    ourInstance = new RemoteDiagnoseManager();
                }
            }
        }
        return ourInstance;
    }

    private RemoteDiagnoseManager() {
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Starts the loop only once per instance: mGetDiagThread is never cleared, so calling again
     * after stopThread starts no new thread.
     */
    public void startThread() {
        if (mGetDiagThread == null) {
            mGetDiagThread = new Thread(this);
            mGetDiagThread.start();
            isExitThread = false;
        }
    }

    /**
     * Only sets the flag; run() sees it at the top of its next pass, after the current sleep and
     * any request in progress.
     */
    public void stopThread() {
        isExitThread = true;
    }

    /**
     * Appends the code to errorList and sends it at once. The head of errorList stays until its
     * reply reaches onResponse, which then sends the next code. Without a token, the literal
     * string is passed instead.
     */
    public void sendErrorCode(int errorcode) {
        errorList.add(errorcode);
        if (token != null) {
            OkHttpUtilOfError.getInstance().sendErrorCode(errorcode, token, this);
        } else {
            OkHttpUtilOfError.getInstance().sendErrorCode(errorcode, "123", this);
        }
    }


    public void getDiagnose() {

    }

    public void loginRemote() {
        OkHttpUtilOfError.getInstance().loginRemote(this);
    }

    public void sendInfoRemote(String ver, String lng, String lat) {
        OkHttpUtilOfError.getInstance().sendInfoRemote(ver, lng, lat, token, this);
    }

    public void getRemoteStatus() {
        OkHttpUtilOfError.getInstance().getRemoteStatus(token, this);
    }

    public void getMachNo() {
        OkHttpUtilOfError.getInstance().getMachNo(token, this);
    }

    /**
     * Dispatches each HTTP reply by request code: 256 login, 257 info upload, 258 remote status,
     * 259 error code and 261 machine number, while 260 is ignored. Synchronized, so replies on
     * different threads do not interleave changes to token, errorList and isStartDiag.
     */
    @Override
    public synchronized void onResponse(int msgWhat, boolean isUnicode, Call call, String ret) {
        Gson gson = new Gson();
        if (msgWhat == 259) {//远程诊断错误码发送
            try {
                Log.d(TAG, "-----OkHttpUtilOfError--MSG_GET_ERROR-" + ret);
                if (!ret.isEmpty()) {
                    JSONObject tmpObj = new JSONObject(ret);
                    // An InvalidToken reply keeps the current code at the head of errorList and
                    // ends the chain, so the queue does not advance.
                    if (tmpObj.has("code") && tmpObj.getString("code") != null && tmpObj.getString("code").equals("InvalidToken")) {
                        if (errorList.size() != 0) {
                            Log.d(TAG, "------errorList.get(0)---0---" + errorList.get(0));
                            return;
                        }
                    }
                }
                // Drops the code just answered and sends the next queued one, so codes go out in
                // the order they were added.
                if (errorList.size() != 0) {
                    errorList.remove(0);
                    if (errorList.size() != 0) {
                        Log.d(TAG, "------errorList.get(0)------" + errorList.get(0));
                        OkHttpUtilOfError.getInstance().sendErrorCode(errorList.get(0), token, this);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
            return;
        } else if (msgWhat == 260) {
            return;
        }
        try {
            if (msgWhat == 256) {//登录
                JSONObject tmpObj = new JSONObject(ret);
                // A stored token unlocks the rest of run(): the position upload, the status
                // polling and the machine number request all wait on it.
                if (tmpObj.has("token")) {
                    token = tmpObj.getString("token");
                    Log.d(TAG, "------------token--------");
                }
                return;
            } else if (msgWhat == 257) {
                if (!ret.isEmpty()) {
                    JSONObject tmpObj = new JSONObject(ret);
                    if (tmpObj.has("code")) {
                        if (tmpObj.getString("code").contains("InvalidToken")) {

                        }
                    }
                }
                return;
            } else if (msgWhat == 258) {
                RemoteStatusBean ret2 = gson.fromJson(ret, RemoteStatusBean.class);
                Log.d(TAG, "---------1---ret.need_remote--------" + ret2.need_remote);
                if (ret2 != null) {
                    if (ret2.need_remote != null) {
                        // The value "1" starts a session. isStartDiag becomes true either way,
                        // which stops run() from polling status, but remote_url is kept and the
                        // socket is created and connected only when a listener is set.
                        if (ret2.need_remote.equals("1")) {
                            Log.d(TAG, "---------3---ret.need_remote--------" + ret2.need_remote);
                            isStartDiag = true;
                            if (mRemoteDiagListener != null) {
                                Log.d(TAG, "---------2---ret.need_remote--------" + ret2.need_remote);

                                remote_url = ret2.remote_url;
                                createSocket(ret2.remote_url);
                                startSocketConnect();
                            }
                        } else if (ret2.need_remote.equals("0")) {
                            isStartDiag = false;
                        }
                        Log.d(TAG, "------------ret.need_remote--------" + ret2.need_remote);
                    }
                }
                return;
            } else if (msgWhat == 261) {
                JSONObject tmpObj = new JSONObject(ret);
                // The number is kept both in the static machno and in preferences; once machno is
                // non-empty, run() stops requesting it.
                if (tmpObj.has("device_no")) {
                    machno = tmpObj.getString("device_no");
                    Log.d(TAG, "------------device_no--------" + machno);
                    DbSharedPre.setMachNo(mContext,machno);
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
    }

    /**
     * Only logs. A failed error-code send leaves errorList unchanged, so that code stays at the
     * head of the queue.
     */
    @Override
    public void onError(int msgWhat, boolean isUnicode, Call call, IOException e, String ret) {
        Gson gson = new Gson();
        if (msgWhat == 259) {
            if (errorList.size() != 0) {
                Log.d(TAG, "------errorList.get(0)---1---" + errorList.get(0));
            }
        }
        try {
            Log.d(TAG, "---onError--message---" + gson.fromJson(UtfUnicodeUtil.unicode2Utf8(ret), RetBean.class).message);
        } catch (Exception e2) {

        }
    }

    /**
     * Loops every 100 ms until stopped, and prints any exception before going on to the next pass.
     * Login is tried only while the token is missing and isAccOneMinO fires; because that counter
     * only advances on such passes, the first attempt comes after 300 connected passes.
     */
    @Override
    public void run() {
        while (!isExitThread) {
            try {
                if (!isNetworkConnected(mContext)) {//无网络
                    Thread.sleep(100);
                    continue;
                } else {
                    if (token == null && isAccOneMinO()) {
                        OkHttpUtilOfError.getInstance().initIpPort(mContext);
                        loginRemote();
                    }
                    if (NetWorkUtils.checkEnable(mContext)) {//开网卡
                        // Looks the position up again on every pass while it is missing or has no
                        // latitude.
                        if (mPositionBean == null || (mPositionBean != null && mPositionBean.lat == null)) {
                            mPositionBean = LocationUtils.Ip2Location();
                            Log.d(TAG, "---------1---------" + mPositionBean.lat + " " + mPositionBean.lng);
                        }
                    }

                    // The version and position go out once per instance, since isSendCurPos is
                    // never reset.
                    if (!isSendCurPos && token != null && mPositionBean != null && mPositionBean.lat != null) {
                        sendInfoRemote(getAppVersionName(mContext), mPositionBean.lng, mPositionBean.lat);
                        isSendCurPos = true;
                    }
                    if (token != null) {
                        // Status is polled only while no session is active, and the machine number
                        // is requested with it until one is stored.
                        if (!isStartDiag && isAccOneMin()) {
                            getRemoteStatus();
                            if (machno.isEmpty()) {
                                getMachNo();
                            }
                        }
                    }
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * startDiag is called after a "connected" socket message has filled repairCurItems, and
     * closeDiag after a "close" message.
     */
    public interface RemoteDiagListener {
        void startDiag();

        void closeDiag();

    }

    public RemoteDiagListener mRemoteDiagListener = null;

    public void setRemoteLister(RemoteDiagListener mObject) {
        mRemoteDiagListener = mObject;
    }

    public URI uri = URI.create("ws://diag.example/remote/repair?mac=00:11:22:33:44:55");
    public RemoteWebSocketClient client;

    public void createSocket(String url) {
        Log.d(TAG, "---createSoc1ket-----" + url + " urlto" + url.substring(url.indexOf("/") + 2));
        uri = URI.create("ws://" + url.substring(url.indexOf("/") + 2));
        client = new RemoteWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("RemoteWebSocketClient", message);
                // The first message after a reconnect only triggers resending of queued results
                // and is not parsed. A deep copy is iterated because sendSocketData removes
                // entries from reSendRetList, which would break a loop over that list itself.
                if (isNeedReConnetWebSocket) {
                    isNeedReConnetWebSocket = false;
                    List<RepairSendBean> tmpList = new ArrayList<>();
                    tmpList = deepCopy(reSendRetList);
                    for (RepairSendBean mTemp : tmpList) {
                        sendSocketData(mTemp);
                    }
                } else {
                    try {
                        JSONObject tmpObj = new JSONObject(message);
                        if (tmpObj.has("message") && tmpObj.getString("message").equals("connected")) {
                            Gson gsonCom = new Gson();
                            RepairRecBean ret = gsonCom.fromJson(message, RepairRecBean.class);
                            if (ret != null) {
                                // Maps each requested option name to its index in repairAllItem
                                // and packs the known ones at the front of repairCurItems; entries
                                // past repairCount keep older values. For example, options
                                // calibration, usb and foo on a non-E1200 device give
                                // repairCurItems[0] = 5 and repairCount = 1.
                                if (ret.code.equals("200")) {
                                    int curRepairCount = 0;
                                    for (int i = 0; i < ret.check_options.length; i++) {
                                        Log.d("RemoteWebSocketClient", "------------ret.check_options--------" + ret.check_options[i]);
                                        int retInt = findRepairItemId(ret.check_options[i]);
                                        boolean isExistCal = false;
                                        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
                                            isExistCal = true;
                                        }
                                        // 校正项(0)只在 E1200 上诊断，未知项(-1)跳过
                                        if (retInt == 0 && isExistCal) {
                                            repairCurItems[curRepairCount] = retInt;
                                            curRepairCount++;
                                        } else if (retInt != -1 && retInt != 0) {
                                            repairCurItems[curRepairCount] = retInt;
                                            curRepairCount++;
                                        }

                                    }
                                    repairCount = curRepairCount;
                                }
                            }
                            // Runs for every "connected" message. When code is not "200",
                            // repairCurItems and repairCount keep their previous values.
                            mRemoteDiagListener.startDiag();
                            return;
                        } else if (tmpObj.has("message") && tmpObj.getString("message").equals("close")) {

                            Log.d("RemoteWebSocketClient", "------------str.has--------" + tmpObj.has("message"));
                            if (mRemoteDiagListener != null) {
                                isStartDiag = false;
                                mRemoteDiagListener.closeDiag();
                            }
                            return;
                        } else if (tmpObj.has("action") && tmpObj.getString("action").equals("ping")) {
                            Log.d("RemoteWebSocketClient", "------------str.action--------" + tmpObj.has("action"));
                            // Pings are answered with a pong only while a listener is set.
                            if (mRemoteDiagListener != null) {
                                ActionBean retBean = new ActionBean("pong");
                                sendSocketData(retBean);
                            }
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {

                Log.d("RemoteWebSocketClient", "---------------onClose---------1----" + code + " reason " + reason + " remote " + remote);
                // Code 1000 is only logged. Code 1006 sets the resend flag and starts the
                // reconnect loop, removing any pending message first so that only one loop runs.
                if (mRemoteDiagListener != null && code == 1000) {//主动关闭
                    Log.d("RemoteWebSocketClient", "---------------onClose--------2-----" + code + " reason " + reason + " remote " + remote);
                } else if (code == 1006) {//异常退出
                    Log.d("RemoteWebSocketClient", "---------------onClose---------3----" + code + " reason " + reason + " remote " + remote);
                    isNeedReConnetWebSocket = true;
                    mMsgHandler.removeMessages(MSG_RECONNET_WEBSOCKET);
                    mMsgHandler.sendEmptyMessage(MSG_RECONNET_WEBSOCKET);

                }
            }

            @Override
            public void onError(Exception e) {
                Log.d("RemoteWebSocketClient", "---------------onError-------------");
            }
        };
    }

    public void startSocketConnect() {
        try {
            // Waits for the connection on the calling thread; an interrupt is printed and
            // otherwise ignored.
            client.connectBlocking();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {

        }
    }

    /**
     * Builds a fresh client for the remote_url saved from the last status reply that started a
     * session, and connects it.
     */
    public void reConnect() {
        createSocket(remote_url);
        startSocketConnect();
    }

    /**
     * Sends a result, then removes the first queued entry with the same item, so a result that got
     * through is not resent. The loop breaks right after remove, so the for-each iterator is never
     * used on the changed list. Only an exception during sending queues the bean; with a null or
     * closed client it is neither sent nor queued.
     */
    public void sendSocketData(RepairSendBean resultBean) {
        try {
            if (client != null) {
                if (client.isOpen()) {
                    Gson gsonOut2 = new Gson();
                    String jsonContent2 = gsonOut2.toJson(resultBean);
                    Log.d(TAG, "------------ret.socketSend--------" + jsonContent2);
                    client.send(jsonContent2);
                    for (RepairSendBean mTmp : reSendRetList) {
                        if (resultBean.item.equals(mTmp.item)) {
                            reSendRetList.remove(mTmp);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            reSendRetList.add(resultBean);
        }
    }

    /**
     * Same send path for control messages such as pong, but nothing is queued on failure.
     */
    public void sendSocketData(BaseBean resultBean) {
        try {
            if (client != null) {
                if (client.isOpen()) {
                    Gson gsonOut2 = new Gson();
                    String jsonContent2 = gsonOut2.toJson(resultBean);
                    Log.d(TAG, "------------ret.socketSend--------" + jsonContent2);
                    client.send(jsonContent2);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * client is nulled in finally, so later sends do nothing until createSocket runs again.
     * Clearing isStartDiag lets run() resume status polling.
     */
    public void closeSocketConnect() {
        try {
            if (client != null) {
                Log.d(TAG, "---------------closeSocketConnect-------------");
                client.close();
            }
            isStartDiag = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    /**
     * Linear search returning the index in repairAllItem, or -1 for an unknown name. A null item
     * throws NullPointerException.
     */
    public int findRepairItemId(String item) {
        int j = -1;
        for (int i = 0; i < repairAllItem.length; i++) {
            if (item.equals(repairAllItem[i])) {
                j = i;
            }
        }
        return j;
    }

    /**
     * Counts calls and returns true on every 300th, then resets to 0; with run()'s 100 ms sleep
     * per pass, that is at least 30 seconds apart. isAccOneMinO keeps a separate count, so login
     * retries and status polls time independently.
     */
    public boolean isAccOneMin() {
        oneMinCount++;
        if (oneMinCount == 300) {
            oneMinCount = 0;
            return true;
        }
        return false;
    }

    public boolean isAccOneMinO() {
        oneMinCountO++;
        if (oneMinCountO == 300) {
            oneMinCountO = 0;
            return true;
        }
        return false;
    }

    /**
     * Copies by a Java serialization round trip, so every element must be Serializable. Any
     * failure is printed and yields an empty list, and then nothing is resent.
     */
    public static <E> List<E> deepCopy(List<E> src) {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.writeObject(src);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
            ObjectInputStream in = new ObjectInputStream(byteIn);
            List<E> dest = (List<E>) in.readObject();
            return dest;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Returns "" when the name is null or empty, or when the lookup throws.
     */
    public String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    public boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // False when there is no active network or it is not connected.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Reconnect loop: while isNeedReConnetWebSocket is true, it reconnects when online and reposts
     * itself every 3000 ms. The first socket message after a reconnect clears the flag, and the
     * next run of this handler then stops the loop.
     */
    private Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_RECONNET_WEBSOCKET) {
                Log.d(TAG, "=======MSG_RECONNET_WEBSOCKET===========1 ");
                if (isNeedReConnetWebSocket) {
                    Log.d(TAG, "======MSG_RECONNET_WEBSOCKET============2 ");
                    if (isNetworkConnected(mContext)) {
                        reConnect();
                    }
                    mMsgHandler.sendEmptyMessageDelayed(MSG_RECONNET_WEBSOCKET, 3000);
                } else {
                    Log.d(TAG, "========MSG_RECONNET_WEBSOCKET==========3 ");
                    mMsgHandler.removeMessages(MSG_RECONNET_WEBSOCKET);
                }
            }
        }
    };

}
