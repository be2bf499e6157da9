package com.galronor.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.settingActivity.SystemSettingActivity;
import com.galronor.treadmill.settingActivity.appUpDate.AppUpDateActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The update server stand-in over TLS: the JDK's own TLS on both sides. */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStoreTest extends ServiceDriver {

    /**
     * The server's folder, set by openStore; the md5 test rewrites a file in it after the list has
     * been fetched.
     */
    private File folder;

    private AppUpDateActivity openStore() {
        folder = startServer();
        // File names are name-version.apk, and the row names asserted below match the part before
        // the dash.
        write(folder, "YouTube-19.1.apk", "youtube 19.1".getBytes());
        write(folder, "NETFLIX-8.0.apk", "netflix 8.0".getBytes());
        // NETFLIX is installed at the server's version, YouTube is not installed
        PackageInfo netflix = new PackageInfo();
        netflix.packageName = "com.netflix.mediaclient";
        netflix.versionName = "8.0";
        // With the package recorded at the same version as its file, its row counts as current and
        // its button is off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(netflix);

        // open checks that each button is enabled and shown, clicks it and pauses the caller
        // before setting up the new screen.
        SystemSettingActivity settings = open(home, R.id.btn_setting);
        AppUpDateActivity store = open(settings, R.id.btn_app_update);
        // One second lets the store fetch and show the server's list before any row is read.
        run(1000);
        return store;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position with no laid-out holder, so the
     * list must already be drawn.
     */
    private static TextView row(AppUpDateActivity store, int position) {
        RecyclerView list = store.findViewById(R.id.lv_app_update);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder.itemView.findViewById(R.id.btn_update);
    }

    private static String name(AppUpDateActivity store, int position) {
        RecyclerView list = store.findViewById(R.id.lv_app_update);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        return textOf(item, R.id.tv_app_name);
    }

    @Test
    public void listShowsServerAppsAndAnUpdateDownloadsChecksAndInstalls() {
        AppUpDateActivity store = openStore();
        RecyclerView list = store.findViewById(R.id.lv_app_update);
        // Row 0 comes ahead of the two apps written to the folder.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("System app AC0044L-22B-01", name(store, 0));
        assertEquals("YouTube", name(store, 1));
        assertEquals("NETFLIX", name(store, 2));
        assertTrue(row(store, 1).isEnabled());    // update
        assertFalse(row(store, 2).isEnabled());   // current

        row(store, 1).performClick();
        // One second covers the download, the check and the install command.
        run(1000);
        String path = CTConstant.DOWNLOAD_PATH + "/YouTube";
        assertTrue(shellCommands().contains("pm install -r '" + path + "'"));
        assertFalse(row(store, 1).isEnabled());   // done
        // The download is deleted once the install command has been sent.
        assertFalse(new File(path).exists());
        assertEquals(View.VISIBLE, store.findViewById(R.id.btn_back).getVisibility());
    }

    @Test
    public void aFileWhoseMd5DoesNotMatchTheSignIsNotInstalled() {
        AppUpDateActivity store = openStore();
        // the file changes on the server after the list was sent: its md5 is no longer the sign
        write(folder, "YouTube-19.1.apk", "youtube 19.1, damaged".getBytes());
        row(store, 1).performClick();
        run(1000);
        // No install command of any kind may have been sent, not only one for this path.
        for (String c : shellCommands()) {
            assertFalse(c, c.startsWith("pm install"));
        }
        assertEquals(store.getString(R.string.string_app_store_install_fail), ShadowToast.getTextOfLatestToast());
        // The row shows the failure text and its button is on again, so the update can be tried
        // again.
        assertEquals(store.getString(R.string.string_app_store_update_fail), row(store, 1).getText().toString());
        assertTrue(row(store, 1).isEnabled());
        assertEquals(View.VISIBLE, store.findViewById(R.id.btn_back).getVisibility());
    }
}
