/*
 * Holds the MCU firmware OTA reply and decides whether its version is newer by comparing the
 * digits of both strings as integers.
 */
package com.galronor.treadmill.bean;

import java.math.BigInteger;

/**
 * 下控(MCU)固件 OTA 信息：{"version":"YYYYMMDDVVV","url","sign"}
 */
public class BinOtaBean {
    private String version;
    private String url;
    private String sign;     // 文件 MD5

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getSign() {
        return sign;
    }

    /**
     * 新版本(至少 11 位 YYYYMMDDVVV)比当前版本大时返回 true；只比较其中的数字
     */
    public boolean checkUpdate(String curVer, String newVer) {
        String n = digits(newVer);
        // Fewer than 11 digits in the new version means no update; a current version with no
        // digits always updates.
        if (n.length() < 11) {
            return false;
        }
        String c = digits(curVer);
        if (c.isEmpty()) {
            return true;
        }
        // BigInteger handles digit strings longer than a long can hold.
        return new BigInteger(n).compareTo(new BigInteger(c)) > 0;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    @Override
    public String toString() {
        return "BinOtaBean{version=" + version + ", url=" + url + ", sign=" + sign + "}";
    }
}
