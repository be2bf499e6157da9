/*
 * Runs a background update loop for the app. It waits 10 s, reads the installed version name, and
 * fetches an update description through OkHttpHelper.get. If the first listed package is newer, it
 * reuses a local apk whose MD5 matches and whose version is newer, or else downloads the apk again
 * with retries. The worker thread learns the results of the HTTP callbacks through the volatile
 * flags isGetJson and apkDownLoadResult, which it polls with sleeps. Once an apk is ready, each
 * pass either asks the BaseActivity context to prompt the user or, after
 * setUpdateFlag(INSTALL_YES), checks MD5, version and signer again and runs pm install -r.
 */
package com.galronor.treadmill.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.galronor.android.ShellCmdUtils;
import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.bean.AppBean;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.http.DownloadListener;
import com.galronor.treadmill.http.OkHttpCallBack;
import com.galronor.treadmill.http.OkHttpHelper;
import com.galronor.treadmill.util.Support;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.Call;

/**
 * apk download class
 */
public class DownloadApkManager implements Runnable {

    public static final String TAG = "DownloadApkManager";
    /**
     * Built once when the class initializes, so the value from Md5Manager.anyNumber() stays fixed
     * for the life of the process.
     */
    private  static final String baseUrlPath = "https://update.vendor.example/restapi/apk/T3/update/treadmill?apkNames=AC0044L-22B-01&auth_key="
            + Md5Manager.anyNumber() + "-" + Md5Manager.UrlToMD5("AC0044L-22B-01");
    /**
     * Created only by the first startThread call; later calls reuse it.
     */
    private Thread mDownloadThread = null;
    /**
     * Cast to BaseActivity in the prompt and install branches. Any other Context makes that cast
     * throw, which the catch in run() absorbs before the next pass.
     */
    private Context mContext = null;
    /**
     * Written by the HTTP callbacks; null after a failed, empty or unparsable check.
     */
    private AppBean mAppBean;
    private static DownloadApkManager ourInstance = null;
    private File apkFile ;

    private boolean isMainActivity = false;
    /**
     * Keeps the outer loop alive; it becomes false only after pm install has been launched.
     */
    private boolean isFirstInstall = true;
    private boolean isNeedUpdate = false;
    /**
     * Holds a CTConstant.Ret ordinal. INSTALL_UNKNOW makes run() prompt the user, and INSTALL_YES
     * makes it install.
     */
    private int isPermitUpdateApk = CTConstant.Ret.INSTALL_UNKNOW.ordinal();
    /**
     * These defaults are replaced in the constructor with CTConstant.DOWN_APK_PATH.
     */
    private String apkFilePath = "/storage/emulated/sdcard/";
    private String apkPath = apkFilePath + "AC0044L-22B-01.apk";
    private String curVersion = "";
    /**
     * Check state: -1 pending, 0 failed, 1 parsed.
     */
    private volatile int isGetJson = -1;
    /**
     * Download state: -1 pending, 0 failed, 1 succeeded.
     */
    private volatile int apkDownLoadResult = -1;
    private boolean isReUpdate = false;

    private DownloadApkManager() {
        apkFilePath = CTConstant.DOWN_APK_PATH;
        apkPath = apkFilePath + "/AC0044L-22B-01.apk";
    }

    /**
     * Creates the single instance lazily on first call.
     */
    public static DownloadApkManager getInstance() {
        if (ourInstance == null) {
            synchronized (DownloadApkManager.class) {
                if (ourInstance == null) {
                    ourInstance = new DownloadApkManager();
                }
            }
        }
        return ourInstance;
    }

    /**
     * set isReUpdate
     * @param _reUpdate
     */
    public void setReUpdate(boolean _reUpdate){
        isReUpdate = _reUpdate;
    }

    @Override
    public void run() {
        // While true, a pass checks the server and gets the apk. Once false, passes only prompt or
        // install.
        boolean isFistStart = true;
        int downFailMaxCount = 10;

        mainLoop:
        while (isFirstInstall) {
            // Reset at the start of every outer pass, so after the retry limit the next pass
            // starts again from zero.
            int downFailCount = 0;
            try {
                if (isFistStart) {
                    // The 10 s delay also precedes every later check pass, including those started
                    // after the retry limit or a failed install.
                    Thread.sleep(10000);
                    curVersion = getCurVersionName(mContext);
                    while (true) {
                        // Reset to -1 before checking, because checkUpData does nothing unless
                        // isGetJson is -1.
                        isGetJson = -1;
                        checkUpData();
                        // This poll has no time limit; it ends only when a callback writes 0 or 1.
                        while (isGetJson == -1) {
                            Thread.sleep(2000);
                        }
                        // Needs a successful parse, a bean, and a non-empty list. Otherwise
                        // control falls to the 20 s wait below and the server is asked again.
                        if((isGetJson == 1)&&(mAppBean!=null)&&(null != mAppBean.getApkInfos())&&(!(mAppBean.getApkInfos() != null && mAppBean.getApkInfos().size() == 0))){
                            AppBean.AppInfo mAppInfo;
                            boolean isCompare = false;
                            // Only the first entry of the list is used.
                            mAppInfo = mAppBean.getApkInfos().get(0);
                            Log.d(TAG, "internet ver        = "+mAppInfo.getVersion());
                            Log.d(TAG, "curVersion          = "+curVersion);
                            // Versions are compared part by part, numeric parts as numbers.
                            if (AppBean.AppInfo.compareVersion(mAppInfo.getVersion(), curVersion) > 0) {
                                isCompare = true;
                            }
                            if (!isCompare) {
                                isReUpdate =false;
                                // Returns from run(), which ends the thread. mDownloadThread stays
                                // non-null, so later startThread calls do not start a new one.
                                return;
                            }
                            Log.d(TAG, "down load path      = " + mAppInfo.getUrl());
                            Log.d(TAG, "down load file MD5  = " + mAppInfo.getSign());
                            boolean r1 = false, r2 = false;
                            // Reuse path: an apk already on disk counts only if its MD5 equals the
                            // server sign and its version is newer than the installed one.
                            boolean checkExist = Support.isCheckExist(apkPath);
                            String localApkMD5;
                            String localApkVer;
                            if (checkExist) {
                                Log.d(TAG, "Has old local apk.");
                                localApkMD5 = Md5Manager.fileToMD5(apkPath);
                                Log.d(TAG, "old local apk MD5   = " + localApkMD5);
                                if (localApkMD5.compareTo(mAppInfo.getSign()) == 0) {
                                    r1 = true;
                                }
                                if (r1) {
                                    localApkVer = getApkVersionName(mContext, apkPath);
                                    Log.d(TAG, "old local apk ver   = " + localApkVer);
                                    if (AppBean.AppInfo.compareVersion(localApkVer, curVersion) > 0) {
                                        r2 = true;
                                    }
                                    if (r2) {
                                        Log.d(TAG, "The location apk can install");
                                        isNeedUpdate = true;
                                        isFistStart = false;
                                        isPermitUpdateApk = CTConstant.Ret.INSTALL_UNKNOW.ordinal();
                                        // Goes to the next outer pass with isFistStart false,
                                        // which skips straight to the prompt and install branch.
                                        continue mainLoop;
                                    }
                                }
                            }
                            Log.d(TAG, "We need to download apk");
                            while (true) {
                            /*定义下载到本地目录*/
                                File dir = new File(apkFilePath);
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                                // Any earlier file is deleted so each attempt starts with no file
                                // at the target path.
                                File file = new File(dir, "AC0044L-22B-01.apk");
                                if (file.exists()) {
                                    file.delete();
                                }
                                // Reset before each attempt so a result left from the previous
                                // attempt is not read.
                                apkDownLoadResult = -1;//set default value:-1
                                OkHttpHelper.download(mAppInfo.getUrl(), apkFilePath,
                                        "AC0044L-22B-01.apk", new DownloadListener() {
                                    @Override
                                    public void onDownloadSuccess(File file) {
                                        Log.d(TAG, "download result     = success");
                                        apkDownLoadResult = 1;
                                    }

                                    @Override
                                    public void onDownLoading(int progress) {
                                        // Logs only when progress is a multiple of 10.
                                        if (0 == (progress % 10)) {
                                            Log.d(TAG, "download progress   = " + progress);
                                        }
                                    }

                                    @Override
                                    public void onDownloadFailed(Exception e) {
                                        Log.d(TAG, "download result     = fail " + e.toString());
                                        apkDownLoadResult = 0;
                                    }
                                });
                                // Waits 10 s first, then polls every 5 s until a callback reports
                                // success or failure.
                                Thread.sleep(1000*10);
                                while (1 != apkDownLoadResult) {
                                    Log.d(TAG, "download apk wait");
                                    Thread.sleep(1000*5);
                                    if (0 == apkDownLoadResult) {
                                        // A failed download raises the count here and again in the
                                        // retry branch below. With the limit of 10, the counts
                                        // after each failure run 2, 4, 6, 8, 10, so the pass ends
                                        // on the sixth straight failure, when the count reaches
                                        // 11.
                                        ++downFailCount;
                                        Log.d(TAG, "download apk fail,we need retry");
                                        break;
                                    }
                                }
                                if (downFailCount >= downFailMaxCount) {
                                    break;
                                } else if (0 == apkDownLoadResult) {
                                    Log.d(TAG, "download apk fail,we need retry");
                                    ++downFailCount;
                                    continue;//for retry
                                } else {
                                    String dlApkMd5 = Md5Manager.fileToMD5(apkPath);
                                    Log.d(TAG, "new local apk MD5   = " + dlApkMd5);
                                    String dlApkVer = getApkVersionName(mContext, apkPath);
                                    Log.d(TAG, "new local apk ver   = " + dlApkVer);
                                    // When the MD5 or version check fails, the loop downloads
                                    // again and raises the fail count.
                                    if (dlApkMd5.compareTo(mAppBean.getApkInfos().get(0).getSign()) == 0) {
                                        if (AppBean.AppInfo.compareVersion(dlApkVer, curVersion) > 0) {
                                            isNeedUpdate = true;
                                            // Keeps INSTALL_YES if the user has already agreed, so
                                            // the next pass installs without prompting again.
                                            if (isPermitUpdateApk != CTConstant.Ret.INSTALL_YES.ordinal()) {
                                                isPermitUpdateApk = CTConstant.Ret.INSTALL_UNKNOW.ordinal();
                                            }
                                            break;//if download apk success,we need exit while
                                        }
                                    }
                                    ++downFailCount;
                                }
                            }
                            // After the limit, the outer loop starts over with isFistStart still
                            // true: the counter resets, the loop waits 10 s, and the server is
                            // checked again.
                            if (downFailCount >= downFailMaxCount) continue mainLoop;
                            isFistStart = false;
                            break;
                        }
                        // Reached only when the check failed or listed nothing; waits 20 s before
                        // asking again.
                        Thread.sleep(20000);
                    }
                }

                // Runs on every outer pass. While the flag stays INSTALL_UNKNOW,
                // startTipIsUpdateApp is called again about every 2 s until setUpdateFlag changes
                // it.
                if (isMainActivity && isNeedUpdate) {
                    if (isPermitUpdateApk == CTConstant.Ret.INSTALL_UNKNOW.ordinal()) {//notify update
                        BaseActivity baseActivity = (BaseActivity) mContext;
                        baseActivity.startTipIsUpdateApp();
                    } else if (isPermitUpdateApk == CTConstant.Ret.INSTALL_YES.ordinal()) {
                        boolean installResult = false;
                        apkFile = new File(apkPath);

                        // The file on disk is checked again before installing: it must exist,
                        // match the MD5, have a newer version, and pass isSameSigner.
                        if (apkFile.exists()) {
                            String dlApkMd5 = Md5Manager.fileToMD5(apkPath);
                            if (dlApkMd5.compareTo(mAppBean.getApkInfos().get(0).getSign()) == 0) {
                                String dlApkVer = getApkVersionName(mContext, apkPath);
                                if (AppBean.AppInfo.compareVersion(dlApkVer, curVersion) > 0 && isSameSigner(mContext, apkPath)) {
                                    installResult = true;
                                    // pm install -r replaces the installed package. Clearing
                                    // isFirstInstall ends the loop after this pass.
                                    ShellCmdUtils.getInstance().execCommand("pm install -r " + apkPath);
                                    isFirstInstall = false;//install started, stop the update loop
                                }
                            }
                        }
                        if (false == installResult) {
                            Log.d(TAG, "This download apk is miss or MD5 not correct or apk ver no suit");
                            // Setting isFistStart to true makes the next pass repeat the check and
                            // download. isPermitUpdateApk stays INSTALL_YES.
                            isFistStart = true;
                            //retry download
                            BaseActivity baseActivity = (BaseActivity) mContext;
                            baseActivity.startTipIsUpdateApp();
                        }
                    }
                }
                Thread.sleep(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * thread start
     * @param context
     */
    public void startThread(Context context) {
        // Replaces the context and sets isMainActivity to true on every call, even when the thread
        // is already running.
        mContext = context;
        isMainActivity = true;
        if (mDownloadThread == null) {
            mDownloadThread = new Thread(this);
            mDownloadThread.start();
        }
    }

    /**
     * set main flag
     * @param _isMain
     */
    public void setMainFlag(boolean _isMain) {
        // False stops prompting and installing without stopping the loop.
        isMainActivity = _isMain;
    }

    /**
     * set update flag
     * @param flag
     */
    public void setUpdateFlag(int flag) {
        // Expects a CTConstant.Ret ordinal; the loop acts only on INSTALL_UNKNOW and INSTALL_YES.
        isPermitUpdateApk = flag;
    }

    /**
     * return isNeedUpdate
     * @return
     */
    public boolean isNeedUpdate() {
        return isNeedUpdate;
    }

    /**
     * check update
     */
    private void checkUpData() {
        // Runs only while a check is pending, which run() ensures by resetting the flag first.
        if (isGetJson != -1) return;
        // Each callback writes mAppBean before the volatile isGetJson. So once the polling thread
        // sees the new flag, it also sees the bean written for it.
        OkHttpHelper.get(baseUrlPath, new OkHttpCallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "checkUpDate onFailure " + e);
                isGetJson = 0;
                mAppBean = null;
            }

            @Override
            public void onSuccess(Call call, String response) {
                Log.d(TAG, "json response       = " + response);
                 if(response.isEmpty()) {
                     // treat an empty body as a failed check so the waiting loop does not hang
                     isGetJson = 0;
                     mAppBean = null;
                     return;
                 }
                Gson gson = new Gson();
                try {
                    mAppBean = gson.fromJson(response, AppBean.class);
                } catch (JsonParseException e) {
                    Log.d(TAG, "checkUpDate parse error " + e);
                    isGetJson = 0;
                    mAppBean = null;
                    return;
                }
                isGetJson = 1;
            }
        });
    }

    /**
     * check that the apk is this app's package and is signed with the installed app's certificates
     * @param context
     * @param filePath
     * @return
     */
    private boolean isSameSigner(Context context, String filePath) {
        PackageManager packageManager = context.getPackageManager();
        // getPackageArchiveInfo returns null for a file it cannot parse; that case returns false
        // here.
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !context.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] archiveSigs = archiveInfo.signatures;
            Signature[] installedSigs = installedInfo.signatures;
            // An archive with no signatures is rejected.
            if (archiveSigs == null || installedSigs == null || archiveSigs.length == 0) {
                return false;
            }
            // Set comparison ignores order, so the archive passes only if it has exactly the
            // installed app's signature set.
            return new HashSet<>(Arrays.asList(archiveSigs)).equals(new HashSet<>(Arrays.asList(installedSigs)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * get apk version code
     * @param mContext
     * @param filePath
     * @return
     */
    public int getApkVersionCode(Context mContext, String filePath) {
        PackageManager packageManager = mContext.getPackageManager();
        // Returns null for an unparsable file, and then the next line throws NullPointerException.
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath,
                PackageManager.GET_ACTIVITIES);
        return packageInfo.versionCode;
    }

    /**
     * get apk version name
     * @param mContext
     * @param filePath
     * @return
     */
    public String getApkVersionName(Context mContext, String filePath){
        PackageManager packageManager = mContext.getPackageManager();
        // Same as getApkVersionCode: an unparsable file gives null, and reading versionName
        // throws.
        PackageInfo packageInfo =packageManager.getPackageArchiveInfo(filePath ,
                PackageManager.GET_ACTIVITIES);
        return packageInfo.versionName;
    }

    /**
     * get cur version name
     * @param mContext
     * @return
     */
    public String getCurVersionName(Context mContext) {
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the lookup throws NameNotFoundException, packageInfo stays null and this line throws
        // NullPointerException.
        return packageInfo.versionName;
    }

    /**
     * get cur version code
     * @param mContext
     * @return
     */
    public String getCurVersionCode(Context mContext) {
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The int versionCode is returned as a decimal string.
        return packageInfo.versionCode + "";
    }

    /**
     *  install apk
     * @param mContext
     * @param apkfile
     */
    public void installApk(Context mContext, File apkfile) {
        // Hands the file to whichever activity handles apk archives; run() installs through pm
        // install instead.
        Intent apkIntent = new Intent();
        apkIntent.setAction(Intent.ACTION_VIEW);
        apkIntent.setFlags(268435456);
        apkIntent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");//app type
        mContext.startActivity(apkIntent);
    }
}
