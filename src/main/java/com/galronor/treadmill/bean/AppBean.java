/*
 * Holds the update server's app list and, for each entry, the server fields plus local display
 * state; checkUpdate compares an entry's version with the installed package through compareVersion
 * and sets isUpdate to 1 or 2.
 */
package com.galronor.treadmill.bean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.util.List;

/**
 * 更新服务器返回的应用列表：{"apkInfos":[{"name","version","url","sign"}, ...]}
 */
public class AppBean {
    private List<AppInfo> apkInfos;

    public List<AppInfo> getApkInfos() {
        return apkInfos;
    }

    /**
     * 本机应用(系统 apk)的条目，名称、图标和状态由调用者设置
     */
    public AppInfo buildAppInfo() {
        // The returned entry is not added to apkInfos.
        return new AppInfo();
    }

    public static class AppInfo {
        private String name;
        private String version;
        private String url;
        private String sign;     // 文件 MD5

        // 1 可更新, 2 已是最新, 3 等待下载, 4 下载中, 5 等待安装, 6 安装中, 7 失败
        public transient int isUpdate;
        /**
         * This is local state next to the server fields; transient fields are skipped by Java
         * serialization and by JSON mappers that honour the modifier.
         */
        public transient int progress;
        public transient int imgId;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getVersion() {
            return version;
        }

        public String getUrl() {
            return url;
        }

        public String getSign() {
            return sign;
        }

        public void setImgId(int imgId) {
            this.imgId = imgId;
        }

        /**
         * 与已安装的版本比较：未安装或服务器版本更高为 1，否则为 2
         */
        public void checkUpdate(Context context, String pkg) {
            // Starts at 1, so a package that is not installed (getPackageInfo throws) or has a
            // null versionName stays updatable; a null server version against a named install
            // gives 2.
            isUpdate = 1;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
                if (compareVersion(version, info.versionName) <= 0) {
                    isUpdate = 2;
                }
            } catch (Exception e) {
                Log.d("AppBean", "not installed: " + pkg);
            }
        }

        /**
         * 按 "." 分段比较，数字段按数值，其他按字符串
         */
        public static int compareVersion(String v1, String v2) {
            if (v1 == null || v2 == null) {
                // Null sorts first: both null give 0, only v1 null gives -1, and only v2 null
                // gives 1.
                return v1 == null ? (v2 == null ? 0 : -1) : 1;
            }
            String[] a = v1.trim().split("\\.");
            String[] b = v2.trim().split("\\.");
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                // Missing segments count as 0, so 1.2 equals 1.2.0.
                String s1 = i < a.length ? a[i] : "0";
                String s2 = i < b.length ? b[i] : "0";
                int ret;
                try {
                    // Numeric segments compare by value, so 10 beats 9. A segment that is not a
                    // number, or that overflows long, falls back to string order, where 2b beats
                    // 2a. Only the sign of the result matters.
                    ret = Long.compare(Long.parseLong(s1), Long.parseLong(s2));
                } catch (NumberFormatException e) {
                    ret = s1.compareTo(s2);
                }
                if (ret != 0) {
                    return ret;
                }
            }
            return 0;
        }
    }
}
