/*
 * Checks the app's self-update from end to end. Each test serves a newer APK from a local HTTPS
 * server and sets what the package manager reports for the installed package and for the
 * downloaded file. It then restarts the home screen's update check and waits for the update
 * dialog. updatePrompt also checks two things: the downloaded file matches the served one by MD5,
 * and the update query for this APK name was sent. The tests then press a dialog button and look
 * in the shell command log for the reinstall command. The download manager's old instance and its
 * thread are ended before each prompt and after each test, so a thread from an earlier start
 * cannot answer in a later test.
 */
package com.galronor.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.DownloadApkManager;
import com.galronor.treadmill.manager.Md5Manager;
import com.galronor.treadmill.widget.dialog.IDLEUpdatedDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The update server stand-in over TLS: the JDK's own TLS on both sides. */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SelfUpdateTest extends ServiceDriver {

    /**
     * Local path of the downloaded APK. Both the archive info below and the expected install
     * command are keyed on this exact path.
     */
    private static final String APK = CTConstant.DOWN_APK_PATH + "/AC0044L-22B-01.apk";

    /** Ends the update thread of an earlier start of the app (the manager is a process singleton). */
    private static void endUpdateThread() {
        // The singleton is read by field name through reflection. Null means no instance is held
        // now, so there is nothing to end.
        DownloadApkManager old = ReflectionHelpers.getStaticField(DownloadApkManager.class, "ourInstance");
        if (old != null) {
            ReflectionHelpers.setField(old, "isFirstInstall", false);
            Thread t = ReflectionHelpers.getField(old, "mDownloadThread");
            if (t != null) {
                t.interrupt();
            }
            // Clearing the static field means a later call to this method finds no instance, so
            // the same thread is never ended twice.
            ReflectionHelpers.setStaticField(DownloadApkManager.class, "ourInstance", null);
        }
    }

    @After
    public void endThread() {
        endUpdateThread();
    }

    /** A newer version on the server: after the app's start, its update thread asks on the home screen. */
    private IDLEUpdatedDialog updatePrompt(String installed, String offered) {
        // The served file name adds the offered version after the APK name. The body is only text,
        // because the test compares nothing but the MD5 of the file.
        File onServer = write(startServer(), "AC0044L-22B-01-" + offered + ".apk", ("console app " + offered).getBytes());
        // what the package parser reads from the downloaded file: this app, the offered version, same signer
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The installed package and the archive get the same signer array, so their signatures
        // match and only the version names differ.
        Signature[] signer = {new Signature("0a0b0c")};
        shadowOf(pm).getInternalMutablePackageInfo(home.getPackageName()).signatures = signer;
        shadowOf(pm).getInternalMutablePackageInfo(home.getPackageName()).versionName = installed;
        PackageInfo archive = new PackageInfo();
        archive.packageName = home.getPackageName();
        archive.versionName = offered;
        archive.signatures = signer;
        // Registers the archive info for the download path, so reading the downloaded file reports
        // this package at the offered version.
        shadowOf(pm).setPackageArchiveInfo(APK, archive);

        // the app starts its update check with the home screen
        endUpdateThread();
        pause(home);
        resume(home);

        // The dialog is read once from the home screen's field, and the loop then polls its
        // showing flag.
        IDLEUpdatedDialog dialog = ReflectionHelpers.getField(home, "idleUpdatedDialog");
        // Advances time in 500 ms steps for at most 40 s, which is 80 steps. The first step in
        // which the dialog shows runs the checks below and returns.
        for (int t = 0; t < 40000; t += 500) {
            run(500);
            if (dialog.isShowPopUpDialog()) {
                // The file at APK must have the same MD5 as the served file, so the download was
                // complete before the prompt appeared.
                assertEquals(Md5Manager.fileToMD5(onServer.getPath()), Md5Manager.fileToMD5(APK));
                boolean asked = false;
                for (String request : server.getRequests()) {
                    // Any logged request may match. Only the prefix up to auth_key= is compared,
                    // so the key's own value is not checked.
                    asked |= request.startsWith("/restapi/apk/T3/update/treadmill?apkNames=AC0044L-22B-01&auth_key=");
                }
                assertTrue(server.getRequests().toString(), asked);
                return dialog;
            }
        }
        // Reached only if 40 s of run time pass without the dialog showing.
        throw new AssertionError("no update prompt");
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndInstalledOnYes() {
        IDLEUpdatedDialog prompt = updatePrompt("1.0", "2.0");
        // The prompt alone must not install anything. The reinstall command may appear only after
        // Yes.
        assertFalse(shellCommands().contains("pm install -r " + APK));
        ((View) ReflectionHelpers.getField(prompt, "btn_pop_yes")).performClick();
        // Three seconds are given for the install command to reach the shell log.
        run(3000);
        assertTrue(shellCommands().contains("pm install -r " + APK));
    }

    @Test
    public void noLeavesTheAppAsItIs() {
        IDLEUpdatedDialog prompt = updatePrompt("1.0", "2.0");
        ((View) ReflectionHelpers.getField(prompt, "btn_pop_no")).performClick();
        run(3000);
        assertFalse(prompt.isShowPopUpDialog());
        assertFalse(shellCommands().contains("pm install -r " + APK));
    }

    @Test
    public void versionsCompareByNumberSo110IsNewerThan19() {
        // Passes only if 1.10 counts as newer than 1.9 and the prompt shows. Compared as text,
        // "1.10" sorts before "1.9", because '1' comes before '9'.
        updatePrompt("1.9", "1.10");
    }
}
