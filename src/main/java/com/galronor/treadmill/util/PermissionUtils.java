/*
 * Helpers for Android runtime permissions: finding which permissions are still missing, asking for
 * them, checking whether the system would still show a request, and opening this app's settings
 * page so the user can grant them manually.
 */
package com.galronor.treadmill.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限.
 */
public class PermissionUtils {

    // 返回未授予的权限
    public static List<String> checkMorePermissions(Context context, String[] permissions) {
        List<String> lack = new ArrayList<>();
        for (String permission : permissions) {
            // Context.checkSelfPermission needs API 23 or later. An empty array returns an empty
            // list.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                lack.add(permission);
            }
        }
        return lack;
    }

    // 是否还可以再次申请 (用户没有选择不再询问)
    public static boolean judgePermission(Activity activity, String permission) {
        // This also returns false before the first request, so false alone does not mean the user
        // chose never to be asked.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestMorePermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    // 打开本应用的系统设置页
    public static void toAppSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // This flag lets the settings page start even when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
