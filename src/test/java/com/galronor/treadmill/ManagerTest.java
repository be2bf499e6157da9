/*
 * Covers the factory manager screen, reached through `openManager`: its system toggles, lube and
 * time-limit settings, and resets confirmed through the latest dialog. It also covers firmware,
 * app, logo and sales-picture updates. Firmware comes from two sources: the update server that
 * `ServiceDriver` starts, and a temporary directory that a system property names and a
 * media-mounted broadcast announces as a USB disk. Both paths end with the board holding the same
 * 300 bytes from `firmware()`. `@After` clears the disk property and restores the static pause
 * delay that the commercial toggle changes.
 */
package com.galronor.treadmill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.db.UserInfoDB;
import com.galronor.treadmill.manager.Storage;
import com.galronor.treadmill.manager.StorageStateManager;
import com.galronor.treadmill.runningActivity.BaseRunningActivity;
import com.galronor.treadmill.settingActivity.factory.FactoryActivity;
import com.galronor.treadmill.settingActivity.factory.ManagerActivity;
import com.galronor.treadmill.util.StorageParam;

import org.junit.After;
import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The update server stand-in over TLS: the JDK's own TLS on both sides. */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ManagerTest extends ServiceDriver {

    /**
     * Opens the factory screen and then the manager screen from it. The 500 ms lets the manager
     * load its tabs before the test uses them.
     */
    private ManagerActivity openManager() {
        FactoryActivity factory = openFactory();
        ManagerActivity manager = open(factory, R.id.btn_factory_manager);
        run(500);
        return manager;
    }

    /**
     * A tab is a `RadioButton`; clicking it and running 100 ms shows that tab's layout.
     */
    private void tab(ManagerActivity manager, int id) {
        ((RadioButton) manager.findViewById(id)).performClick();
        run(100);
    }

    /**
     * Fails unless the latest dialog is showing, then presses its yes button. Callers run the
     * looper afterwards for the confirmed action to take effect.
     */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_pop_yes).performClick();
    }

    private static byte[] firmware() {
        // Byte i is (i × 7) cast to a byte, which wraps: i = 40 gives 280, which is stored as 24.
        byte[] bin = new byte[300];
        for (int i = 0; i < bin.length; i++) {
            bin[i] = (byte) (i * 7);
        }
        return bin;
    }

    /**
     * Lower-case hex MD5 of the bytes, two digits per byte, so always 32 characters.
     */
    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private final int pauseDelay = BaseRunningActivity.PAUSE_PAGE_TIMER_DELAY;

    @After
    public void removeUdisk() {
        System.clearProperty(StorageStateManager.UDISK_PATH_PROPERTY);
        BaseRunningActivity.PAUSE_PAGE_TIMER_DELAY = pauseDelay;
    }

    @Test
    public void systemTogglesLubeAndTimeLimitAreStoredAndResetsGoThroughTheDialog() {
        // A saved user gives the profile reset something to delete; the count is checked before
        // and after.
        new UserInfoDB(1, "Ann").save();
        assertEquals(1, LitePal.where("serial_num > ?", "0").find(UserInfoDB.class).size());
        StorageParam.setRunLubeDis(home, 120);
        ManagerActivity manager = openManager();

        // Commercial on turns safety mode off, turns display mode on, and shortens the pause-page
        // delay to 30000. Turning it off again sets the delay to 600000.
        manager.findViewById(R.id.toggle_commercial).performClick();
        assertFalse(StorageParam.getSafetyMode(manager));
        assertTrue(StorageParam.getIsOpenDisplayMode(manager));
        assertEquals(30000, BaseRunningActivity.PAUSE_PAGE_TIMER_DELAY);
        manager.findViewById(R.id.toggle_commercial).performClick();
        assertEquals(600000, BaseRunningActivity.PAUSE_PAGE_TIMER_DELAY);

        click(manager, R.id.txt_lube_distance);
        typeOnKeypad("500");
        assertEquals(500f, StorageParam.getMaxLubeDis(manager), 0.01f);

        click(manager, R.id.btn_lube_reset);
        // The distance is set to 120 only after the reset is pressed but before yes, so the 0 seen
        // below comes from the confirmation.
        StorageParam.setRunLubeDis(manager, 120);
        confirm();
        run(200);
        assertEquals(0f, StorageParam.getRunLubeDis(manager), 0.01f);

        click(manager, R.id.btn_user_profile_reset);
        confirm();
        run(300);
        assertEquals(0, LitePal.where("serial_num > ?", "0").find(UserInfoDB.class).size());

        // The max-time toggle is only clicked if it is off, so it ends up on whatever was stored
        // before.
        if (!StorageParam.getIsOpenProgramMaxTime(manager)) {
            manager.findViewById(R.id.toggle_program_max_timer).performClick();
        }
        click(manager, R.id.txt_max_program_time);
        // 1 hour and 30 minutes, which is stored as 5400 seconds and checked once the screen is
        // left.
        typeOnKeypad("1");
        typeOnKeypad("30");

        // the buzzer switch is used at once: no more beeps to the board
        manager.findViewById(R.id.toggle_buzzer).performClick();
        assertFalse(StorageParam.getBuzzer(manager));
        run(500);
        int beeps = BoardStandIn.getBuzzerTimes();
        click(manager, R.id.btn_back);
        run(500);
        // Leaving the screen sends no beep once the buzzer is off, so the count stays the same.
        assertEquals(beeps, BoardStandIn.getBuzzerTimes());
        assertEquals(5400, StorageParam.getProgramRunMaxTime(manager));
        assertTrue(manager.isFinishing());
    }

    @Test
    public void infoTabShowsVersionsAndSendsTheServersNewerFirmwareToTheBoard() throws Exception {
        byte[] bin = firmware();
        // The server's file name differs from the name saved locally, which carries the firmware's
        // MD5. The check below finds the file by that name.
        write(startServer(), "AC0044L-22B-01-20250301002.bin", bin);
        ManagerActivity manager = openManager();
        tab(manager, R.id.btn_manager_information);
        View info = manager.findViewById(R.id.item_manager_information);
        assertEquals("20240115 V1.0", textOf(info, R.id.btn_information_ver_software_2));
        assertEquals("1.0", textOf(info, R.id.btn_information_ver_software_1));

        assertTrue(info.findViewById(R.id.btn_otabin_update).isEnabled());
        click(manager, R.id.btn_otabin_update);
        click(manager, R.id.btn_updatebin_pop_yes);
        // Polls in 200 ms steps, for up to 10 s, until the board has received firmware.
        for (int t = 0; t < 10000 && BoardStandIn.getFirmware() == null; t += 200) {
            run(200);
        }
        assertArrayEquals(bin, BoardStandIn.getFirmware());
        assertTrue(new File(CTConstant.DOWNLOAD_OTA_PATH, "AC0044L-22B-01-250301_002-" + md5(bin) + ".bin").exists());
    }

    @Test
    public void udiskFirmwareApkLogoAndSalesPicturesAreImported() throws Exception {
        byte[] bin = firmware();
        // A temporary directory plays the USB disk: the property points the app at it, and the
        // mount broadcast tells the app it is there.
        File udisk = Files.createTempDirectory("udisk").toFile();
        write(udisk, "AC0044L-22B-01-250301_002-" + md5(bin) + ".bin", bin);
        write(udisk, "AC0044L-22B-01.apk", "console app".getBytes());
        write(udisk, "logo.png", "png".getBytes());
        write(new File(udisk, "sales"), "img_welcome_3.png", "welcome".getBytes());
        System.setProperty(StorageStateManager.UDISK_PATH_PROPERTY, udisk.getPath());
        home.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(udisk)));
        run(100);
        ManagerActivity manager = openManager();

        tab(manager, R.id.btn_manager_update);
        // Five clicks on `btn_ubin_update` are needed before the update layout opens.
        for (int i = 0; i < 5; i++) {
            manager.findViewById(R.id.btn_ubin_update).performClick();
        }
        assertEquals(View.VISIBLE, manager.findViewById(R.id.rl_ota_update).getVisibility());
        click(manager, R.id.btn_update_pop_yes);
        for (int t = 0; t < 10000 && BoardStandIn.getFirmware() == null; t += 200) {
            run(200);
        }
        assertArrayEquals(bin, BoardStandIn.getFirmware());

        assertTrue(manager.findViewById(R.id.btn_update_sw).isEnabled());
        click(manager, R.id.btn_update_sw);
        run(300);
        // The app is installed through a shell `pm install -r` with the disk path in single
        // quotes.
        assertTrue(shellCommands().contains("pm install -r '" + new File(udisk, "AC0044L-22B-01.apk").getPath() + "'"));

        tab(manager, R.id.btn_manager_logo);
        click(manager, R.id.btn_update_logo);
        // After a logo import, the stored logo setting reads 2 and `logo.png` is in the app's root
        // path.
        assertEquals(2, StorageParam.getIsInnerLogo(manager));
        assertTrue(new File(CTConstant.rootPath, "logo.png").exists());

        tab(manager, R.id.btn_manager_sales);
        click(manager, R.id.btn_update_sales);
        run(500);
        // The sales pictures from the disk's `sales` folder are copied under `Storage.EXTERNAL`,
        // keeping their names.
        assertTrue(new File(Storage.EXTERNAL + "/sales/img_welcome_3.png").exists());
    }
}
