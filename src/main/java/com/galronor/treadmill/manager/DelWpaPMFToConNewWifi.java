/*
 * Removes the exact line "pmf=1" from the Wi-Fi supplicant config, but only on builds whose
 * incremental number is below 20220501. Shell commands do every step on the protected paths:
 * copying the config to a temp file on external storage, moving the edited copy back, copying the
 * bundled asset into the system path, and chown. Java file I/O reads and rewrites only that temp
 * copy and the asset copy. delWpaPmf runs the steps in order: grant permission, check for the
 * line, turn Wi-Fi off, replace the system copy, rewrite the data copy, fix owners, then set a
 * stored flag and toggle Wi-Fi.
 */
package com.galronor.treadmill.manager;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;

import com.galronor.android.ShellCmdUtils;
import com.galronor.treadmill.util.StorageParam;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class DelWpaPMFToConNewWifi {
    public String TAG = "DelWpaPMFToConNewWifi";
    public String miscPath = "/data/misc/wifi/wpa_supplicant.conf";
    public String etcPath = "/system/etc/wifi/wpa_supplicant.conf";
    /**
     * Matched against whole lines with equals, so a line with extra spaces or any other value is
     * neither detected nor removed.
     */
    public String pmfSign = "pmf=1";

    public void delWpaPmf(Context context) {
        ShellCmdUtils.getInstance().execCommand("pm grant com.galronor.treadmill android.permission.CHANGE_WIFI_STATE");
        boolean isPmf = isExistPmf(miscPath);
        // parseInt throws NumberFormatException when the incremental string is not a plain
        // integer, and nothing in this method catches it.
        if (((Integer.parseInt(Build.VERSION.INCREMENTAL) < 20220501)) && isPmf) {//old version
            NetCheckManager.getInstance().closeWiFi(context);
            // Gives the 2 s pause after Wi-Fi is turned off, before any config file is touched.
            sleep(2000);
            // The system copy is replaced only when the asset was written to external storage;
            // otherwise the file at etcPath stays as it was.
            if (assertsFileToExternalSdcard(context, "wpa_supplicant.conf")) {
                String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                ShellCmdUtils.getInstance().execCommand("cp " + sdcardPath + "wpa_supplicant.conf " + etcPath);
            }
            boolean misc = modifyWpaConf(miscPath);
            // Owners are set again after the shell copy and move: wifi:wifi for the data copy and
            // root:root for the system copy. These run whether or not the rewrite succeeded.
            ShellCmdUtils.getInstance().execCommand("chown" + " wifi:wifi " + miscPath);
            ShellCmdUtils.getInstance().execCommand("chown" + " root:root " + etcPath);
            // The stored flag, the Wi-Fi toggle and sync happen only when writeFile reported
            // success.
            if (misc) {
                StorageParam.setIsWpaConnectNewWifi(context, true);
                NetCheckManager.getInstance().openCloseWiFi(context);
                ShellCmdUtils.getInstance().execCommand("sync");
            }
        }
    }

    /**
     * Reads a temp copy instead of the path itself. Returns false if the line is absent or if the
     * copy cannot be opened, because the IOException is caught and iRet stays false.
     */
    public boolean isExistPmf(String path) {
        boolean iRet = false;
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String wpaTmpFile = sdcardPath + "/wpa_supplicant.conf.tmp";
        ShellCmdUtils.getInstance().execCommand("cp " + path + " " + wpaTmpFile);
        // Waits only 5 ms for the shell cp before the copy is opened.
        sleep(5);
        try {
            BufferedReader read = new BufferedReader(new FileReader(wpaTmpFile));
            String str;
            while ((str = read.readLine()) != null) {
                if (str.equals(pmfSign)) {
                    iRet = true;
                    break;
                }
            }
            read.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return iRet;
    }

    public boolean modifyWpaConf(String path) {
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String wpaTmpFile = sdcardPath + "/wpa_supplicant.conf.tmp";
        ShellCmdUtils.getInstance().execCommand("cp " + path + " " + wpaTmpFile);
        sleep(5);
        // readFile drops the pmf line and rejoins the other lines. writeFile returns false for an
        // empty result and leaves the temp file unchanged, yet the mv on the next line still runs.
        boolean iRet = writeFile(wpaTmpFile, readFile(wpaTmpFile));
        ShellCmdUtils.getInstance().execCommand("mv " + wpaTmpFile + " " + path);
        sleep(5);
        return iRet;
    }

    /**
     * Returns "" for a missing file. Otherwise it joins every line except pmfSign, each ending in
     * "\n". For example, lines "a", "pmf=1", "b" give "a\nb\n", so a file without a final newline
     * gains one.
     */
    public String readFile(String path) {
        String iRet = "";
        File file = new File(path);
        if (!file.exists()) {
            return iRet;
        }
        try {
            BufferedReader read = new BufferedReader(new FileReader(file));
            String str;
            while ((str = read.readLine()) != null) {
                if (!str.equals(pmfSign)) {
                    iRet += str + "\n";
                }
            }
            read.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return iRet;
    }

    public boolean writeFile(String path, String value) {
        boolean ret = false;
        // Empty content counts as failure and nothing is written.
        if (value.isEmpty()) {
            return ret;
        }
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
            // FileWriter truncates the file, so the value replaces the whole content.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(path))) {
                writer.write(value);
            }
            ret = true;
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return ret;
    }

    // copy an asset file to the sdcard directory
    private boolean assertsFileToExternalSdcard(Context context, String fileName) {
        // Overwrites any file of the same name on external storage, copying in 1 KB chunks.
        // Returns false on any exception, including a missing asset.
        boolean ret;
        try {
            String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
            try (InputStream fis = context.getResources().getAssets().open(fileName, AssetManager.ACCESS_BUFFER);
                 FileOutputStream fos = new FileOutputStream(new File(sdcardPath + fileName))) {
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.flush();
            }
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * thread sleep
     * @param time ms
     */
    private void sleep(int time) {
        try {
            // An InterruptedException is caught and printed, and its interrupt status is not
            // restored, so the caller goes on as if the full time had passed.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
