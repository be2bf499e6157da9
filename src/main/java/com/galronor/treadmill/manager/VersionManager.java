/*
 * Returns the Android release, the system build display string and the app's versionName, and
 * filters text down to digits and dots.
 */
package com.galronor.treadmill.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 版本信息：Android 版本、固件版本、应用版本。
 */
public class VersionManager {

    // Android 版本，如 "9"
    public static String getSdkVersion() {
        return Build.VERSION.RELEASE;
    }

    // 固件（系统镜像）版本
    public static String getFireWareVersion() {
        return Build.DISPLAY;
    }

    // 应用 versionName，取不到时为 ""
    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName may be absent from the package info, so null becomes "" like the
            // not-found case.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // 只保留数字和小数点，如 "123sad.l+p" -> "123."
    public static String getNumAndPoint(String text) {
        return text.replaceAll("[^0-9.]", "");
    }
}
