package com.galronor.treadmill.manager;

/**
 * U 盘 OTA 文件的 MD5，与 Md5Manager 相同。
 */
public class OTAMd5Manager {

    public static String fileToMD5(String path) {
        return Md5Manager.fileToMD5(path);
    }
}
