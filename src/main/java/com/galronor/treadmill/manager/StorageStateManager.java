/*
 * Tracks whether the USB drive is present in isUdiskMounted, set from a directory check at
 * registration or on demand and from media broadcasts afterwards. The drive path comes from a JVM
 * system property or the default, always ending in "/". Each media broadcast whose mount path
 * overlaps that path updates the flag and calls the one registered MountCallBack, on the thread
 * that receives broadcasts.
 */
package com.galronor.treadmill.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * U 盘状态：监听媒体挂载广播，记录 U 盘是否插入，并通知当前界面。
 * U 盘路径默认为设备的挂载点，可用系统属性 treadmill.udisk.path 指定（如指向一个文件夹）。
 */
public class StorageStateManager {
    private static final String TAG = "StorageStateManager";
    public static final String UDISK_PATH_PROPERTY = "treadmill.udisk.path";
    private static final String DEFAULT_UDISK_PATH = "/mnt/usbhost/Storage01/";

    private static StorageStateManager instance;

    /**
     * Written by registerReceiver, the receiver and getUdisk; getUdiskState only reads it.
     */
    public boolean isUdiskMounted = false;
    private MountCallBack mMountCallBack;
    private BroadcastReceiver mReceiver;
    private Context mReceiverContext;

    public interface MountCallBack {
        void MountEventProc(boolean insert);
    }

    private StorageStateManager() {
    }

    public static synchronized StorageStateManager getInstance() {
        if (instance == null) {
            instance = new StorageStateManager();
        }
        return instance;
    }

    // 注册挂载广播（每个 Application 一次），并按当前路径是否存在设置初始状态
    public void registerReceiver(Context context) {
        // The state is refreshed on every call, even when the receiver is already registered.
        isUdiskMounted = new File(getUdiskPath()).isDirectory();
        Context appContext = context.getApplicationContext();
        // A repeat call with the same application context registers nothing more.
        if (mReceiver != null && mReceiverContext == appContext) {
            return;
        }
        mReceiverContext = appContext;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                Uri data = intent.getData();
                String path = data == null ? null : data.getPath();
                if (!isUdiskEvent(path)) {
                    return;
                }
                // Only MEDIA_MOUNTED means inserted; unmounted, removed, bad removal and eject all
                // record false.
                boolean insert = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
                isUdiskMounted = insert;
                Log.d(TAG, intent.getAction() + " " + path);
                if (mMountCallBack != null) {
                    mMountCallBack.MountEventProc(insert);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        appContext.registerReceiver(mReceiver, filter);
    }

    // U 盘根目录，以 "/" 结尾
    public String getUdiskPath() {
        // Normalises the trailing slash so prefix checks compare whole path segments.
        String path = System.getProperty(UDISK_PATH_PROPERTY, DEFAULT_UDISK_PATH);
        return path.endsWith("/") ? path : path + "/";
    }

    // 挂载广播记录的 U 盘状态
    public boolean getUdiskState() {
        return isUdiskMounted;
    }

    // 重新检查 U 盘目录是否存在
    public boolean getUdisk() {
        isUdiskMounted = new File(getUdiskPath()).isDirectory();
        return isUdiskMounted;
    }

    // U 盘是否可读
    public boolean isURead() {
        File dir = new File(getUdiskPath());
        // list() is null when the directory cannot be listed, so both checks must pass.
        return dir.canRead() && dir.list() != null;
    }

    // 设置挂载回调，null 取消
    public void setMountCallBackFun(MountCallBack callBack) {
        mMountCallBack = callBack;
    }

    // 挂载点与 U 盘路径相同或互为上下级
    private boolean isUdiskEvent(String path) {
        if (path == null) {
            return false;
        }
        String udisk = getUdiskPath();
        String mount = path.endsWith("/") ? path : path + "/";
        // With the default path, mount "/mnt/usbhost/Storage01" matches, as does the property
        // value ".../Storage01/ota", while "/mnt/usbhost/Storage010/" matches neither way.
        return udisk.startsWith(mount) || mount.startsWith(udisk);
    }
}
