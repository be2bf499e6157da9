/*
 * Groups helpers for the treadmill's hardware and system. Buzzer requests go to the lower board
 * through SerialUtils after the buzzer setting in StorageParam is checked. File helpers copy and
 * delete on disk, and little-endian helpers move ints and shorts in and out of byte buffers. The
 * app and process helpers start activities by intent or stop processes with shell commands through
 * ShellCmdUtils. The class holds no state of its own beyond its log tag.
 */
package com.galronor.treadmill.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.galronor.android.ShellCmdUtils;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.serialutil.SerialUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * 常用功能: 蜂鸣器, 文件, 字节序, 应用与进程控制.
 */
public class Support {
    private static final String TAG = "Support";

    /******************** 蜂鸣器 (下控板, 时长单位 10 ms) ********************/

    private static void buzzerOn(int count, long ms) {
        // 工厂设置关闭蜂鸣器时不响
        if (StorageParam.myContext != null && !StorageParam.getBuzzer(null)) {
            // When myContext is null, the setting can't be read, so the request is sent anyway.
            return;
        }
        // The duration goes out in 10 ms units, truncated: 100 ms sends 10, and 25 ms sends 2.
        SerialUtils.getInstance().setbuzzerOn(count, (int) (ms / 10));
    }

    // 响一声 100 ms
    public static void buzzerRingOnce() {
        buzzerOn(1, 100);
    }

    // 长响 ms 毫秒
    public static void buzzerRingLong(long ms) {
        buzzerOn(1, ms);
    }

    // 响 count 次, 每次 ms 毫秒
    public static void buzzerRingMoreTime(long ms, int count) {
        buzzerOn(count, ms);
    }

    public static void buzzerStop() {
        // A count of 0 and a duration of 0 ask the board to stop ringing.
        SerialUtils.getInstance().setbuzzerOn(0, 0);
    }

    // 启动循环: 当前没有需要循环执行的任务
    public static void loop() {
        Log.d(TAG, "loop");
    }

    /******************** 界面 ********************/

    // 隐藏虚拟按键, 全屏
    public static void hideBottomUIMenu(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // Sticky immersive mode lets a swipe show the bars briefly and then hides them again, so
        // the screen stays full-screen without further calls.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Shows the logo chosen in the factory menu: 2 the custom file rootPath/logo.png, 3 the
     * character logo; 0 and 1 (the built-in logos) clear the image, so the view shows what its
     * layout draws (no built-in logo drawable is named in the code).
     */
    public static void setLogoIcon(Context context, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        int logo = StorageParam.getIsInnerLogo(context);
        // A missing or undecodable custom file makes decodeFile return null, so the character logo
        // is shown instead.
        if (logo == CTConstant.LOGO_3) {
            Bitmap bitmap = BitmapFactory.decodeFile(CTConstant.rootPath + "/" + CTConstant.logoName);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.logo_character);
            }
        } else if (logo == CTConstant.LOGO_CHARACTER) {
            imageView.setImageResource(R.drawable.logo_character);
        } else {
            // Clearing the drawable leaves the view empty of any image set here earlier.
            imageView.setImageDrawable(null);
        }
    }

    /******************** 文件 ********************/

    public static boolean isCheckExist(String path) {
        return path != null && new File(path).exists();
    }

    // 复制单个文件
    public static void CopySdcardFile(Context context, String fromFile, String toFile) {
        try {
            // Failures are only logged, so callers can't tell whether the copy happened.
            copyFile(new File(fromFile), new File(toFile));
        } catch (IOException e) {
            Log.e(TAG, "CopySdcardFile " + fromFile + " -> " + toFile + " : " + e);
        }
    }

    /**
     * Copies the folder fromDir into toDir, sub folders included, taking only the files named in
     * names (each written "/name").
     */
    public static void copyDir(Context context, String fromDir, String toDir, String[] names) throws FileNotFoundException {
        File from = new File(fromDir);
        if (!from.isDirectory()) {
            // A missing path or a plain file is reported as FileNotFoundException before anything
            // is created.
            throw new FileNotFoundException(fromDir);
        }
        copyDirFiles(from, new File(toDir), Arrays.asList(names));
    }

    private static void copyDirFiles(File from, File to, List<String> names) throws FileNotFoundException {
        // The target folder is created for every source folder visited, even one that holds no
        // matching file.
        if (!to.exists() && !to.mkdirs()) {
            throw new FileNotFoundException(to.getPath());
        }
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Recursion into subfolders is not filtered by names; only plain files are matched
                // against the list.
                copyDirFiles(file, new File(to, file.getName()), names);
            } else if (names.contains("/" + file.getName())) {
                try {
                    copyFile(file, new File(to, file.getName()));
                } catch (IOException e) {
                    // The first failed file aborts the whole copy by rethrowing as
                    // FileNotFoundException. Files copied before it stay in place.
                    throw new FileNotFoundException(file.getPath() + " : " + e.getMessage());
                }
            }
        }
    }

    private static void copyFile(File from, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buf = new byte[8192];
                int len;
                // Copies in 8 KB blocks until read reports the end of the file.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } finally {
                // The nested finally blocks close the output and then the input, even when a read
                // or write throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    // 删除文件, 或文件夹里的所有内容 (保留文件夹)
    public static void delAllFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (file.isFile()) {
            file.delete();
            return;
        }
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // A subfolder is emptied first, because File.delete fails on a folder that still has
            // content. Delete results are not checked.
            if (f.isDirectory()) {
                delAllFile(f.getPath());
            }
            f.delete();
        }
    }

    /******************** 小端字节序 ********************/

    public static int bytesToIntLitter(byte[] src, int offset) {
        // Byte 0 is the lowest. Masking with 0xFF stops sign extension, so the bytes FF 00 00 00
        // give 255, not -1. src needs at least offset + 4 bytes.
        return (src[offset] & 0xFF)
                | ((src[offset + 1] & 0xFF) << 8)
                | ((src[offset + 2] & 0xFF) << 16)
                | ((src[offset + 3] & 0xFF) << 24);
    }

    public static void intToBytesLitters(int value, byte[] dst, int offset) {
        // Writes the lowest byte first: 0x12345678 becomes 78 56 34 12 at dst[offset..offset+3].
        dst[offset] = (byte) (value & 0xFF);
        dst[offset + 1] = (byte) ((value >> 8) & 0xFF);
        dst[offset + 2] = (byte) ((value >> 16) & 0xFF);
        dst[offset + 3] = (byte) ((value >> 24) & 0xFF);
    }

    public static void shortToBytesLiter(short value, byte[] dst, int offset) {
        // Same order for two bytes: 0x1234 becomes 34 12.
        dst[offset] = (byte) (value & 0xFF);
        dst[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }

    /******************** 应用与进程 ********************/

    // 暂停正在播放的音乐
    public static void MusicPause(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Nothing is sent when no music is active, so an idle player is not started by the key
        // events.
        if (audioManager == null || !audioManager.isMusicActive()) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // A press is sent as a down event followed by an up event, both with the same timestamp.
        audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE, 0));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE, 0));
    }

    // 启动应用的入口界面
    public static void doStartApplicationWithPackageName(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Log.e(TAG, "no launch activity: " + packageName);
            return;
        }
        // NEW_TASK is needed because context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // 启动(或调到前台)指定界面
    public static void doStartApplicationWithPackageName(Context context, String packageName, String className) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(packageName, className));
        // REORDER_TO_FRONT brings an existing instance of the activity forward instead of starting
        // a second one. A missing component is logged rather than thrown.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "start " + packageName + "/" + className + " : " + e);
        }
    }

    // 从系统设置返回本应用的设置界面; isBackToSetting 为 false 时设置界面直接退出
    public static void backToSettingActivity(Context context, String packageName, String className, boolean isBackToSetting) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        intent.putExtra("isBackToSetting", isBackToSetting);
        // CLEAR_TOP closes any activities above an existing instance of the target, so it comes
        // back with the extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    // 进程号, 没有该进程时返回 0
    public static int findPid(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return 0;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Matches the exact process name and returns the first match.
            if (info.processName.equals(processName)) {
                return info.pid;
            }
        }
        return 0;
    }

    // 强制停止应用
    public static void killCommonApp(Context context, String packageName) {
        // Runs am force-stop through ShellCmdUtils. The context is not used.
        ShellCmdUtils.getInstance().execCommand("am force-stop " + packageName);
    }

    // 结束输入法进程
    public static void killInputmethodPid(Context context, String packageName) {
        // packageName is matched as a process name, and kill runs only when a live pid is found.
        int pid = findPid(context, packageName);
        if (pid > 0) {
            ShellCmdUtils.getInstance().execCommand("kill " + pid);
        }
    }

    // 停止运动中打开的多媒体应用 (mediaType 为 MediaItem 序号)
    public static void killThirdApp(String language, Context context, int mediaType) {
        // mediaType is an index into CTConstant.mediaENPkgName, so an out-of-range value does
        // nothing. language is only written to the log.
        if (mediaType < 0 || mediaType >= CTConstant.mediaENPkgName.length) {
            return;
        }
        String packageName = CTConstant.mediaENPkgName[mediaType];
        Log.d(TAG, "killThirdApp " + language + " " + packageName);
        killCommonApp(context, packageName);
    }
}
