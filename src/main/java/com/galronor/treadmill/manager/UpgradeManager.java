/*
 * Installs an APK by running "pm install -r" through ShellCmdUtils on a new thread; the result
 * code is only logged, so callers get no outcome.
 */
package com.galronor.treadmill.manager;

import android.content.Context;
import android.util.Log;

import com.galronor.android.ShellCmdUtils;

import java.io.File;

/**
 * 安装 U 盘中的升级包（root shell "pm install -r"）。
 */
public class UpgradeManager {
    private static final String TAG = "UpgradeManager";
    private static UpgradeManager instance;

    private UpgradeManager() {
    }

    public static synchronized UpgradeManager getInstance() {
        if (instance == null) {
            instance = new UpgradeManager();
        }
        return instance;
    }

    // 覆盖安装，在子线程中执行
    public void installApk(Context context, final File apkFile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Single-quotes the path and turns each ' into '\'' so spaces or quotes stay one
                // shell argument, e.g. a'b.apk becomes 'a'\''b.apk'.
                String path = "'" + apkFile.getAbsolutePath().replace("'", "'\\''") + "'";
                int res = ShellCmdUtils.getInstance().execCommand("pm install -r " + path);
                Log.d(TAG, "installApk " + apkFile + " result " + res);
            }
        }).start();
    }
}
