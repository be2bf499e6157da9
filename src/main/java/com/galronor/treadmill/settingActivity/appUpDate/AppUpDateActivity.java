/*
 * Lists updatable apps fetched from a server and downloads and installs them one at a time.
 * getAppList requests the list, onSuccess parses it with Gson, and initList puts a system package
 * row first before handing the rows to the adapter. Each row's isUpdate code drives the flow:
 * clicks call downloadApk or installApk, download callbacks move the queue on through
 * downLoadNext, and the handler's install result moves it on through installApkNext.
 * currDownloadInx and currInstallInx hold the one active row of each kind, and isUpDate blocks the
 * back button, hardware keys and error exits while an install runs. An idle timer, restarted by
 * touches, clicks and key events, takes the quit path only when the back button is visible and
 * curRpm is zero.
 */
package com.galronor.treadmill.settingActivity.appUpDate;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.ArrayMap;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.galronor.android.ShellCmdUtils;
import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.adapter.AppStoreAdapter;
import com.galronor.treadmill.bean.AppBean;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.http.DownloadListener;
import com.galronor.treadmill.http.OkHttpCallBack;
import com.galronor.treadmill.http.OkHttpHelper;
import com.galronor.treadmill.manager.DownloadApkManager;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.Md5Manager;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.widget.RecycleViewDivider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * The activity is its own click, HTTP, row-click and download listener, so every callback lands in
 * this class and shares the fields below.
 */
public class AppUpDateActivity extends BaseActivity implements View.OnClickListener, OkHttpCallBack, AppStoreAdapter.OnItemClickListener, DownloadListener {

    private RecyclerView lv_app_update;
    private AppStoreAdapter adapter;
    /**
     * Holds the same AppInfo objects as the adapter's list, so changing isUpdate or progress here
     * and calling notifyItemChanged redraws that row. The isUpdate codes used here are 1 update
     * available, 2 installed, 3 queued for download, 4 downloading, 5 downloaded and waiting to
     * install, 6 installing, and 7 failed.
     */
    private List<AppBean.AppInfo> mApps;
    private ImageView btn_back;
    private ImageView img_loading;
    private TextView tv_tip;
    private TextView tv_tip_2;
    public Handler mMsgHandler;
    final private int MSG_PRO_UPDATE = 1003;
    /**
     * True while an install runs. It makes onClick, onCmdEvent and errorEventPro return early, so
     * the screen cannot be left mid-install.
     */
    private boolean isUpDate = false;
    /**
     * Both maps are filled in getAppList, keyed by the app name sent to the server. initList uses
     * them to look up each returned app's package name and icon.
     */
    private Map<String, String> appPkgNameMap = new ArrayMap<>();
    private Map<String, Integer> appImgMap = new ArrayMap<>();
    final private int MSG_RESULT = 11111;
    /**
     * Tag given to every OkHttp request here, so OkHttpHelper.cacel can cancel them all on exit.
     */
    private final String DL_TAG = "AppUpDateActivity";
    /**
     * Ensures the list is loaded on the first onResume only.
     */
    private boolean isFirst = true;

    /**
     * Index in mApps of the row being downloaded or installed, or -1 when none. At most one of
     * each kind runs at a time.
     */
    private int currDownloadInx = -1;
    private int currInstallInx = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);

        init();

        // Starts the manager's thread, which handles the system package row (index 0) through
        // setUpdateFlag and reports back through startTipIsUpdateApp.
        DownloadApkManager.getInstance().startThread(mContext);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFirst) {
            isFirst = false;
            showLoading();
            getAppList();
        }
        // Every resume restarts the idle timer, so returning to this screen gives a full delay
        // before the auto-quit check.
        mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mMsgHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
    }


    @Override
    public void onPause() {
        super.onPause();

        DownloadApkManager.getInstance().setMainFlag(false);
    }

    @Override
    public void onClick(View view) {
        // Any click counts as activity and pushes the idle timer back, even when the click is then
        // ignored.
        mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mMsgHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);

        if (isUpDate) {
            return;
        }

        switch (view.getId()) {
            case R.id.btn_back:
                // Cancels the list request or any running download before leaving.
                OkHttpHelper.cacel(DL_TAG);
                Support.buzzerRingOnce();
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
        // While a download or install is active, a new tap is ignored.
        if (currInstallInx != -1 || currDownloadInx != -1) {
            return;
        }
        final AppBean.AppInfo app = mApps.get(position);
        if (app == null) {
            return;
        }
        Support.buzzerRingOnce();
        // Row 0 is the system package. Its install is handed to DownloadApkManager through the
        // flag rather than run here, and the back button is hidden until startTipIsUpdateApp
        // resets the row.
        if (position == 0) {
            DownloadApkManager.getInstance().setUpdateFlag(CTConstant.Ret.INSTALL_YES.ordinal());
            currInstallInx = 0;
            mApps.get(position).isUpdate = 6;
            adapter.notifyItemChanged(position);

            isUpDate = true;
            //禁止按键
            btn_back.setVisibility(View.GONE);
            return;
        } else {
            // Shows or hides back according to whether any row is still busy.
            btnBackEnable();
        }
        // Installs straight away only if the file already exists and its MD5 matches the server's
        // sign. Otherwise the file is downloaded again under the same space-stripped name.
        if (Support.isCheckExist(CTConstant.DOWNLOAD_PATH + "/" + mApps.get(position).getName().replace(" ", "")) &&
                mApps.get(position).getSign().equals(Md5Manager.fileToMD5(CTConstant.DOWNLOAD_PATH + "/" + mApps.get(position).getName().replace(" ", "")))) {
            if (currInstallInx != -1) {
                mApps.get(position).isUpdate = 5;
                adapter.notifyItemChanged(position);
                return;
            }
            isUpDate = true;
            mApps.get(position).isUpdate = 6;
            currInstallInx = position;
            adapter.notifyItemChanged(position);
            installApk(CTConstant.DOWNLOAD_PATH + "/" + mApps.get(position).getName().replace(" ", ""), position);
        } else {
            if (currDownloadInx != -1) {
                mApps.get(position).isUpdate = 3;
                adapter.notifyItemChanged(position);
                return;
            }
            downloadApk(app.getUrl(), app.getName(), position);
        }
    }

    @Override
    public void onCmdEvent(Message msg) {
        if (isUpDate) {
            return;
        }
        // 退出按键
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            if (msg.arg1 == 6) {
                Support.buzzerRingLong(1000);
                releaseQuitProc(true, 0);
            }
        } else {
            if (msg.arg1 == 98) {
                Support.buzzerRingLong(1000);
                releaseQuitProc(true, 0);
            }
        }

        // Any non-zero key event counts as activity and restarts the idle timer.
        if (msg.arg1 != 0 && mMsgHandler != null) {
            mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
            mMsgHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
        }
    }

    @Override
    public void errorEventPro(int errorValue) {
        if (isUpDate) {
            return;
        }
        // On a DC400Fold machine any error value, including zero, cancels network work and quits.
        // On other machines zero and level errors are ignored.
        if (MachineManager.getInstance().isDC400Fold) {
            OkHttpHelper.cacel(DL_TAG);
            releaseQuitProc(false, errorValue);
            return;
        }

        if (errorValue == 0 || ErrorProcManager.getInstance().isLevelError(errorValue)) {
            return;
        }
        OkHttpHelper.cacel(DL_TAG);
        releaseQuitProc(false, errorValue);

    }

    @Override
    public void startTipIsUpdateApp() {
        // Posted through the handler so row 0 is reset to 1 on the handler's thread.
        sendMsgPro(MSG_PRO_UPDATE, -1);
    }

    private void init() {
        lv_app_update = findViewById(R.id.lv_app_update);
        lv_app_update.setLayoutManager(new LinearLayoutManager(this));
        lv_app_update.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.HORIZONTAL));
        ((SimpleItemAnimator) lv_app_update.getItemAnimator()).setSupportsChangeAnimations(false);

        btn_back = findViewById(R.id.btn_back);
        img_loading = findViewById(R.id.img_loading);
        tv_tip = findViewById(R.id.tv_tip);
        tv_tip_2 = findViewById(R.id.tv_tip_2);

        btn_back.setOnClickListener(this);

        // Created during onCreate, so it runs on the main thread. Install results from the
        // background thread are delivered here.
        mMsgHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_PRO_UPDATE:
                        // The manager can report before the list has loaded, so this case does
                        // nothing until mApps and adapter exist.
                        if (mApps == null || adapter == null) {
                            return;
                        }
                        mApps.get(0).isUpdate = 1;
                        adapter.notifyItemChanged(0);
                        break;

                    case MSG_RESULT:
                        Log.d(TAG, "==== install result ==== " + msg.arg1);
                        isUpDate = false;
                        // arg1 is the exit code of pm install: zero deletes the APK and marks the
                        // row installed (2). Any other code shows a toast and sets the row back to
                        // 1 so it can be tapped again. Either way the next row waiting in state 5
                        // is started.
                        if (msg.arg1 == 0) {
                            deleteApkFile(CTConstant.DOWNLOAD_PATH + "/" + mApps.get(currInstallInx).getName().replace(" ", ""));
                            mApps.get(currInstallInx).isUpdate = 2;
                            adapter.notifyItemChanged(currInstallInx);
                            currInstallInx = -1;
                            installApkNext();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.string_app_store_install_fail, Toast.LENGTH_LONG).show();
                            mApps.get(currInstallInx).isUpdate = 1;
                            adapter.notifyItemChanged(currInstallInx);
                            currInstallInx = -1;
                            installApkNext();
                        }
                        btnBackEnable();
                        break;
                    case CTConstant.MSG_PROC_BACK_TIMER:
                        Log.d(TAG, "==============MSG_PROC_BACK_TIMER======" + msg.what);
                        // The back button is visible only when no row is busy (see btnBackEnable),
                        // so the timer never quits during a download or install.
                        if (btn_back.getVisibility() == View.VISIBLE &&
                                AppUpDateActivity.this.isCurAct) {
                            if (MachineManager.getInstance().curRpm == 0) {
                                releaseQuitProc(true, 0);
                            }
                        }
                        break;
                }
            }
        };



    }

    public void sendMsgPro(int msg, int... values) {
        if (mMsgHandler != null) {
            final Message message = Message.obtain();
            message.what = msg;
            // Sends a copy of the varargs array as obj. MSG_PRO_UPDATE does not read it.
            message.obj = values.clone();
            mMsgHandler.sendMessage(message);
        }
    }

    public void showLoading() {
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        img_loading.startAnimation(rotateAnimation);
    }

    public void hideLoading() {
        // Posted to the UI thread because it is called from the HTTP callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                img_loading.clearAnimation();
                img_loading.setVisibility(View.GONE);
                btn_back.setVisibility(View.VISIBLE);
            }
        });

    }

    public void showFailure() {
        hideLoading();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_back.setVisibility(View.VISIBLE);
                tv_tip.setVisibility(View.VISIBLE);
                tv_tip_2.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides back if any row is in states 3 to 6. The loop stops at the first busy row, so
     * downloadNum is only ever 0 or 1.
     */
    private void btnBackEnable(){
        int downloadNum = 0;
        for (AppBean.AppInfo app: mApps){
            if(app.isUpdate == 3 || app.isUpdate == 4 ||
                    app.isUpdate == 5 || app.isUpdate == 6){
                downloadNum++;
                break;
            }
        }
        if(downloadNum == 0){
            btn_back.setVisibility(View.VISIBLE);
            return;
        }
        btn_back.setVisibility(View.GONE);
    }

    private void getAppList() {
        StringBuilder sbu = new StringBuilder();
        sbu.append("https://apk.treadmill-vendor.example/restapi/apk/update/treadmill?apkNames=");

        String[] appName = CTConstant.upDateAppName;
        String[] appPkgName = CTConstant.upDateAppPkgName;
        int[] img = CTConstant.upDateAppImg;
        // Builds a comma-separated name list, for example names A and B give ...apkNames=A,B after
        // the trailing comma is removed. The three CTConstant arrays are read by the same index,
        // so they must be the same length.
        for (int i = 0; i < appName.length; i++) {
            sbu.append(appName[i]);
            sbu.append(",");
            appPkgNameMap.put(appName[i], appPkgName[i]);
            appImgMap.put(appName[i], img[i]);

        }
        sbu.deleteCharAt(sbu.length() - 1);
        Log.d(TAG, "url = " + sbu.toString());
        OkHttpHelper.get(sbu.toString(), DL_TAG, this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        showFailure();
    }

    @Override
    public void onSuccess(Call call, String s) {
        Log.d(TAG, s);
        hideLoading();
        Gson gson = new Gson();
        AppBean appBean;
        try {
            // A parse error is treated like a null result and shows the failure tip.
            appBean = gson.fromJson(s, AppBean.class);
        } catch (JsonParseException e) {
            appBean = null;
        }
        if (appBean == null) {
            showFailure();
            return;
        }
        initList(appBean);
    }

    public void initList(AppBean appBean) {
        List<AppBean.AppInfo> apps = appBean.getApkInfos();
        if (apps == null) {
            return;
        }

        // Drops null entries from the server list. An empty list leaves the list view hidden.
        apps.removeAll(Collections.singleton(null));
        if (apps.isEmpty()) return;
        // check apps
        for (AppBean.AppInfo app : apps) {
            // Each app's package name and icon are looked up by the name the server returned,
            // which must match a name sent in getAppList.
            app.checkUpdate(this, appPkgNameMap.get(app.getName()));
            app.setImgId(appImgMap.get(app.getName()));
        }
        //check system apk
        AppBean.AppInfo AC00 = appBean.buildAppInfo();
        //验证当前运行的apk升级还是安装状态
        AC00.isUpdate = DownloadApkManager.getInstance().isNeedUpdate() ? 1 : 2;
        String apkName = mContext.getResources().getString(R.string.string_app_store_system_apk);
        apkName = String.format(apkName, "AC0044L-22B-01");
        AC00.setName(apkName);
        AC00.setImgId(R.drawable.btn_setting_app_system_1);
        // The system row goes at index 0, which onItemClick and MSG_PRO_UPDATE rely on.
        apps.add(0, AC00);
        // mApps is a separate list from the one given to the adapter, but both hold the same
        // AppInfo objects.
        mApps = new ArrayList<>();
        mApps.addAll(apps);
        adapter = new AppStoreAdapter(apps);
        adapter.addItemClickListener(this);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lv_app_update.setVisibility(View.VISIBLE);
                lv_app_update.setAdapter(adapter);

                btn_back.setVisibility(View.VISIBLE);
            }
        });
    }


    @Override
    public void onDownloadSuccess(File file) {
        Log.d(TAG, "==== onDownloadSuccess ==== " + file.getName());
        // If an install is running, the file is only marked 5 so installApkNext picks it up later,
        // and the queue moves to the next download.
        if (currInstallInx != -1) {
            mApps.get(currDownloadInx).isUpdate = 5;
            adapter.notifyItemChanged(currDownloadInx);
            downLoadNext();
            return;
        }
        isUpDate = true;
        mApps.get(currDownloadInx).isUpdate = 6;
        adapter.notifyItemChanged(currDownloadInx);
        // installApk sets currInstallInx to this row before currDownloadInx is cleared, so the
        // result message refers to the right row.
        installApk(CTConstant.DOWNLOAD_PATH + "/" + mApps.get(currDownloadInx).getName().replace(" ", ""), currDownloadInx);
        currDownloadInx = -1;
        btnBackEnable();
        downLoadNext();
    }

    /**
     * Starts the first row queued in state 3, scanning from the top. Does nothing if none is
     * queued.
     */
    private synchronized void downLoadNext() {
        for (int i = 0; i < mApps.size(); i++) {
            if (mApps.get(i).isUpdate == 3) {
                downloadApk(mApps.get(i).getUrl(), mApps.get(i).getName(), i);
                return;
            }
        }
    }

    private synchronized void downloadApk(String url, String name, int inx) {
        Log.d(TAG, "=== downloadApk === " + inx + " >  name  >>>" + name);
        mApps.get(inx).isUpdate = 4;
        btnBackEnable();
        adapter.notifyItemChanged(inx);
        currDownloadInx = inx;
        // Spaces are stripped from the file name, for example "My App" becomes "MyApp". Every
        // install path is built the same way, so both must stay in step.
        String name1 = name.replace(" ", "");
        Log.d(TAG, "=== downloadApk === " + inx + " >  url  >>>" + url);
        OkHttpHelper.download(url, CTConstant.DOWNLOAD_PATH, name1, DL_TAG, this);
    }

    /**
     * Starts the first row waiting in state 5, scanning from the top.
     */
    private synchronized void installApkNext() {
        for (int i = 0; i < mApps.size(); i++) {
            if (mApps.get(i).isUpdate == 5) {
                isUpDate = true;
                mApps.get(i).isUpdate = 6;
                adapter.notifyItemChanged(i);
                installApk(CTConstant.DOWNLOAD_PATH + "/" + mApps.get(i).getName().replace(" ", ""), i);
                return;
            }
        }
    }

    private synchronized void installApk(final String filePath, final int inx) {
        currInstallInx = inx;
        // The downloaded file's MD5 must equal the server's sign. On a mismatch the row is marked
        // failed (7) and the next waiting install is tried.
        String fileMd5 = Md5Manager.fileToMD5(filePath);
        if (!mApps.get(inx).getSign().equals(fileMd5)) { // 签名不同， 直接返回
            Toast.makeText(this, R.string.string_app_store_install_fail, Toast.LENGTH_LONG).show();
            // 该行显示失败, 解除安装中的锁定
            isUpDate = false;
            mApps.get(inx).isUpdate = 7;
            adapter.notifyItemChanged(inx);
            currInstallInx = -1;
            installApkNext();
            return;
        }
        btnBackEnable();
        // pm install runs off the main thread and its exit code is posted to mMsgHandler as
        // MSG_RESULT. The -r flag replaces an installed package.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // -r 覆盖安装
                Log.d(TAG, "==== installApk ==== " + inx + " filePath " + filePath);
                int res = ShellCmdUtils.getInstance()
                        .execCommand("pm install -r " + shellQuote(filePath));
                Message msg = mMsgHandler.obtainMessage();
                msg.what = MSG_RESULT;
                msg.arg1 = res;
                mMsgHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Wraps the path in single quotes and turns each quote inside it into '\'' (close, escaped
     * quote, reopen), so a'b becomes 'a'\''b' and reaches pm as one argument.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    @Override
    public void onDownLoading(int progress) {
        // Progress that arrives when no download is active is dropped.
        if (currDownloadInx == -1) {
            return;
        }
        mApps.get(currDownloadInx).progress = progress;
        adapter.notifyItemChanged(currDownloadInx);
    }

    @Override
    public void onDownloadFailed(Exception e) {
        Log.d(TAG, "=== onDownloadFailed === ");
        e.printStackTrace();
        // Marks the failed row 7, frees the download slot and starts the next queued download.
        mApps.get(currDownloadInx).isUpdate = 7;
        adapter.notifyItemChanged(currDownloadInx);
        currDownloadInx = -1;
        btnBackEnable();
        downLoadNext();
    }

    void deleteApkFile(String filePath) {
        // An empty path is ignored, and only a regular file is deleted.
        if (filePath.isEmpty()) {
            return;
        }
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending idle-timer message from firing after the activity is gone.
        mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch anywhere on the screen restarts the idle timer before normal dispatch.
        mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mMsgHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
        return super.dispatchTouchEvent(ev);
    }
}
