/*
 * Drives the console's home screen through Robolectric and checks what it does in response to
 * board input, taps and the results of the screens it opens. Each test starts from the `home`
 * activity that `AppDriver` provides and advances time with `run`, so timers and board frames take
 * effect. The `BoardStandIn` methods set what the board reports: rpm, error codes, safe key, keys.
 * `StorageParam` writes the settings that home reads, and `SystemBrightManager.readPB3IO` reads
 * back the sleep state. Several tests leave singletons such as `MachineManager` changed and put
 * them back at the end, because that state outlives the test.
 */
package com.galronor.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.SystemBrightManager;
import com.galronor.treadmill.modeSelectActivity.classics.ClassicsSelectActivity;
import com.galronor.treadmill.modeSelectActivity.custom.CustomActivity;
import com.galronor.treadmill.modeSelectActivity.fitnessTests.FitnessTestsActivity;
import com.galronor.treadmill.modeSelectActivity.hrcs.HrcsSelectActivity;
import com.galronor.treadmill.modeSelectActivity.intervals.IntervalsSelectActivity;
import com.galronor.treadmill.modeSelectActivity.virtualScenes.VirtualScenesSelectActivity;
import com.galronor.treadmill.settingActivity.SystemSettingActivity;
import com.galronor.treadmill.settingActivity.factory.FactoryActivity;
import com.galronor.treadmill.settingActivity.factory.ManagerActivity;
import com.galronor.treadmill.settingActivity.factory.UnmannedActivity;
import com.galronor.treadmill.userActivity.UserActivity;
import com.galronor.treadmill.util.StorageParam;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HomeScreenTest extends AppDriver {

    @Test
    public void classicsButtonOpensItsScreenAndBackReturnsHome() {
        // Only the finishing of the child screen is checked here; its back button closes it rather
        // than starting home again.
        click(home, R.id.btn_classics);
        ClassicsSelectActivity classics = next(home);
        click(classics, R.id.btn_back);
        assertTrue(classics.isFinishing());
    }

    @Test
    public void boardRpmReachesTheApp() {
        BoardStandIn.setRpm(55);
        // One second is enough for the board's reported rpm to arrive in `MachineManager.curRpm`.
        run(1000);
        assertEquals(55, MachineManager.getInstance().curRpm);
    }

    @Test
    public void eachModeButtonOpensItsScreenAndBackReturnsHome() {
        // the welcome button is on while sales mode is set
        StorageParam.setIsSetSales(home, true);
        // The sales flag is only written to storage, so home is paused and resumed to pick the new
        // value up before the welcome button is looked for.
        pause(home);
        resume(home);
        // Eight mode buttons must be visible; the welcome button is not in this list but is opened
        // from the table below.
        for (int id : new int[]{R.id.btn_classics, R.id.btn_intervals, R.id.btn_home_custom, R.id.btn_hrcs,
                R.id.btn_fitness, R.id.btn_virtual_scenes, R.id.btn_logo, R.id.btn_wahoo}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        // Showing the home screen has left Wi-Fi switched on.
        WifiManager wifi = (WifiManager) home.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assertTrue(wifi.isWifiEnabled());

        // Each row holds the button tapped on home, the screen class it must open, and the button
        // on that screen that closes it. Settings closes with its home button and the welcome page
        // with its own back image.
        Object[][] screens = {
                {R.id.btn_classics, ClassicsSelectActivity.class, R.id.btn_back},
                {R.id.btn_intervals, IntervalsSelectActivity.class, R.id.btn_back},
                {R.id.btn_home_custom, CustomActivity.class, R.id.btn_back},
                {R.id.btn_hrcs, HrcsSelectActivity.class, R.id.btn_back},
                {R.id.btn_fitness, FitnessTestsActivity.class, R.id.btn_back},
                {R.id.btn_virtual_scenes, VirtualScenesSelectActivity.class, R.id.btn_back},
                {R.id.btn_setting, SystemSettingActivity.class, R.id.btn_home},
                {R.id.btn_user, UserActivity.class, R.id.btn_back},
                {R.id.btn_welcome, WelcomeSalesActivity.class, R.id.img_welcome_page_back},
        };
        for (Object[] s : screens) {
            Activity screen = open(home, (Integer) s[0]);
            assertEquals(s[1], screen.getClass());
            click(screen, (Integer) s[2]);
            // The screen's simple name is the failure message, so a failing row names its screen.
            assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
            // Returning home before the next row makes every row start from the home screen, not
            // from the screen just closed.
            returnHome(screen);
        }
    }

    @Test
    public void boardErrorShowsItsPanelAndSafeKeyHoldsQuickStart() {
        TextView text = home.findViewById(R.id.txt_idle_error_text);
        TextView reason = home.findViewById(R.id.txt_idle_error_text_reason);
        View panel = home.findViewById(R.id.error_status_layout);
        // The buzzer count is read first so the check below looks for new rings, not for a fixed
        // total.
        int rings = BoardStandIn.getBuzzerTimes();
        // Error 17 must show its panel, its text and the fourth entry of `errorReason_dc`, ring
        // the buzzer, and go into slot 0 of the error history. It must also disable the mode
        // buttons.
        BoardStandIn.setError(17);
        run(800);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("E17:Incline calibration error", text.getText().toString());
        assertEquals(home.getResources().getStringArray(R.array.errorReason_dc)[3], reason.getText().toString());
        assertTrue(BoardStandIn.getBuzzerTimes() > rings);
        assertEquals("E17", StorageParam.getHistoryError(home, 0));
        assertFalse(home.findViewById(R.id.btn_classics).isEnabled());
        // An error code of 0 clears the error: the panel hides and the mode buttons work again.
        BoardStandIn.setError(0);
        run(800);
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(home.findViewById(R.id.btn_classics).isEnabled());

        // safe key pulled at speed 1.0, which SafeKeyTimer holds for 2 s
        MachineManager.getInstance().curSpeed = 1.0f;
        BoardStandIn.setSafeKey(false);
        // With the key pulled, the error panel shows `warming_msg_7` and quick start is off.
        run(500);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(home.getString(R.string.warming_msg_7), reason.getText().toString());
        assertFalse(home.findViewById(R.id.btn_quick_start).isEnabled());
        BoardStandIn.setSafeKey(true);
        run(500);
        assertEquals(View.GONE, panel.getVisibility());
        // The key is back and the panel has gone, but quick start stays off while the hold runs.
        // At this point it has been 500 ms since the key came back.
        assertFalse(home.findViewById(R.id.btn_quick_start).isEnabled());
        // 1800 ms more makes 2300 ms since the key came back, which is past the 2 s hold, so quick
        // start is on again.
        run(1800);
        assertTrue(home.findViewById(R.id.btn_quick_start).isEnabled());
        // `MachineManager` is a singleton, so the speed is set back to 0 for later tests.
        MachineManager.getInstance().curSpeed = 0;
    }

    @Test
    public void idleSleepsAndTouchKeyOrPedallingWakes() {
        // the 10 minutes without rpm or touch have passed
        home.callback();
        // After sleep, `readPB3IO` reads 0 and the ad layout shows. A wake brings back 1 and hides
        // the ad.
        run(200);
        assertEquals(0, SystemBrightManager.readPB3IO());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_ad).getVisibility());
        touch(home);
        assertEquals(1, SystemBrightManager.readPB3IO());
        assertEquals(View.GONE, home.findViewById(R.id.rl_ad).getVisibility());

        home.callback();
        run(200);
        // A key from the board wakes the screen just as a touch does.
        BoardStandIn.pressKey(98);
        run(500);
        assertEquals(1, SystemBrightManager.readPB3IO());

        home.callback();
        run(200);
        assertEquals(0, SystemBrightManager.readPB3IO());
        BoardStandIn.setRpm(40);
        run(800);
        assertEquals(1, SystemBrightManager.readPB3IO());
        // Pedalling is stopped again, so the next sleep is not undone at once by the 40 rpm.
        BoardStandIn.setRpm(0);
        run(800);

        // display mode on: the sleep opens the welcome screens instead
        StorageParam.setIsOpenDisplayMode(home, true);
        home.callback();
        run(200);
        // With display mode on, the sleep timeout leaves the brightness at 1 and opens
        // `WelcomeSalesActivity` instead of sleeping.
        assertEquals(1, SystemBrightManager.readPB3IO());
        assertEquals(WelcomeSalesActivity.class, next(home).getClass());
    }

    @Test
    public void lubeReminderShowsAndResetsAndUpdateDialogShows() {
        // One past the stored maximum distance is enough to trigger the lube reminder at the next
        // check.
        StorageParam.setRunLubeDis(home, StorageParam.getMaxLubeDis(home) + 1);
        // the distance is checked when the board reports normal again after an error
        BoardStandIn.setSafeKey(false);
        run(500);
        BoardStandIn.setSafeKey(true);
        run(800);
        Dialog lube = ShadowDialog.getLatestDialog();
        assertTrue(lube.isShowing());
        // The dialog's reset button closes it and sets the run distance back to 0.
        lube.findViewById(R.id.btn_pop_reset).performClick();
        run(100);
        assertFalse(lube.isShowing());
        assertEquals(0f, StorageParam.getRunLubeDis(home), 0f);

        // DownloadApkManager asks from its thread
        Thread ask = new Thread(home::startTipIsUpdateApp);
        ask.start();
        run(300);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals(View.VISIBLE, update.findViewById(R.id.btn_pop_yes).getVisibility());
    }

    @Test
    public void hiddenEntriesOpenUnmannedFactoryAndManager() {
        View your = home.findViewById(R.id.btn_your);
        // `btn_your` is held for 800 ms; by the time it is released, `UnmannedActivity` has been
        // started.
        press(your, MotionEvent.ACTION_DOWN);
        run(800);
        press(your, MotionEvent.ACTION_UP);
        assertEquals(UnmannedActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        View ergo = home.findViewById(R.id.btn_ergo);
        press(ergo, MotionEvent.ACTION_DOWN);
        // After 2500 ms of holding `btn_ergo`, nothing has started yet. 700 ms more, 3200 ms in
        // all, is long enough to start `FactoryActivity`. So the hold needed lies between those
        // two times.
        run(2500);
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        run(700);
        press(ergo, MotionEvent.ACTION_UP);
        assertEquals(FactoryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Five taps on `btn_install_app` are a hidden entry; from that entry, the factory screen
        // leads on to `ManagerActivity`.
        for (int i = 0; i < 5; i++) {
            click(home, R.id.btn_install_app);
        }
        pause(home);
        FactoryActivity factory = next(home);
        assertEquals(ManagerActivity.class, next(factory).getClass());
    }

    @Test
    public void resultsOfChildScreensReplayErrorOpenUserOrSleep() {
        // a run ended by a board error returns its code
        Activity screen = open(home, R.id.btn_classics);
        // A run that did not finish and carries `error_code` 17 replays error E17 on home after it
        // returns.
        screen.setResult(Activity.RESULT_OK, new Intent().putExtra("is_finish", false).putExtra("error_code", 17));
        screen.finish();
        returnTo(home, screen);
        assertEquals(View.VISIBLE, home.findViewById(R.id.error_status_layout).getVisibility());
        assertTrue(textOf(home, R.id.txt_idle_error_text).startsWith("E17:"));
        // Once home resumes and the board reports no error, the replayed panel hides within 800
        // ms.
        resume(home);
        run(800);
        assertEquals(View.GONE, home.findViewById(R.id.error_status_layout).getVisibility());

        // continue on the summary
        screen = open(home, R.id.btn_classics);
        // A finished run whose result carries `is_summary` sends home on to `UserActivity`.
        screen.setResult(Activity.RESULT_OK, new Intent().putExtra("is_finish", true).putExtra("is_summary", true));
        screen.finish();
        returnTo(home, screen);
        assertEquals(UserActivity.class, next(home).getClass());
        resume(home);

        // a paused run left too long asks for sleep
        screen = open(home, R.id.btn_classics);
        // An unfinished run whose result carries `is_sales` 6001 puts home to sleep, so
        // `readPB3IO` reads 0. Resuming afterwards leaves home ready for later tests.
        screen.setResult(Activity.RESULT_OK, new Intent().putExtra("is_finish", false).putExtra("is_sales", 6001));
        screen.finish();
        returnTo(home, screen);
        assertEquals(0, SystemBrightManager.readPB3IO());
        resume(home);
    }

    /** A tap on an empty part of the screen. */
    private void touch(Activity screen) {
        // Both events share one down time and land at (5, 460) on the activity, a point the tests
        // treat as empty screen. Each event is recycled once it has been dispatched.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, 5, 460, 0);
            screen.dispatchTouchEvent(e);
            e.recycle();
        }
        // 200 ms lets home handle the touch, for example a wake, before the caller asserts.
        run(200);
    }

    /**
     * Sends one touch event at (10, 10) inside the view. Callers pair `ACTION_DOWN` and
     * `ACTION_UP` with `run` between them to model a long press.
     */
    private void press(View view, int action) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, 10, 10, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
