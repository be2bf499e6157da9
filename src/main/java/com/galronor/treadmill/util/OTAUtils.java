/*
 * Finds a lower-board firmware file in a directory by its name pattern and copies it into an app
 * directory. It reports success only when the copied file exists with the same size as the source.
 * Both public methods share findOtaFile, so they agree on which file counts as the OTA file.
 */
package com.galronor.treadmill.util;

import android.util.Log;

import com.galronor.treadmill.common.CTConstant;

import java.io.File;

/**
 * 下控板 OTA 文件: "<PROJECT_NAME>-<version>-<md5>.bin" on the root of the U-disk.
 */
public class OTAUtils {
    private static final String TAG = "OTAUtils";

    private static File findOtaFile(String dirPath) {
        if (dirPath == null) {
            return null;
        }
        File[] files = new File(dirPath).listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, for example
        // when no U-disk is mounted.
        if (files == null) {
            return null;
        }
        // The first matching file is returned. The order of listFiles is not specified, so when
        // several files match, which one is chosen is not defined.
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && name.startsWith(CTConstant.PROJECT_NAME + "-") && name.endsWith(".bin")) {
                return file;
            }
        }
        return null;
    }

    // U盘根目录是否有 OTA 文件
    public static boolean checkOtaFileExist(String udiskPath) {
        return findOtaFile(udiskPath) != null;
    }

    // 清空 otaDir, 把 U盘上的 OTA 文件复制进去
    public static boolean copyUpanToAn(String udiskPath, String otaDir) {
        File otaFile = findOtaFile(udiskPath);
        if (otaFile == null) {
            return false;
        }
        File dir = new File(otaDir);
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        // The directory is emptied before the copy, so only one firmware file is left in it
        // afterwards.
        Support.delAllFile(otaDir);
        String toPath = otaDir + File.separator + otaFile.getName();
        Support.CopySdcardFile(null, otaFile.getPath(), toPath);
        File copied = new File(toPath);
        // Success is judged from the file on disk rather than from the copy call: it must exist
        // and have the same length as the source.
        boolean ok = copied.exists() && copied.length() == otaFile.length();
        Log.d(TAG, "copyUpanToAn " + otaFile.getPath() + " -> " + toPath + " : " + ok);
        return ok;
    }
}
