/*
 * Drives the system settings screen from the home screen and checks that its choices are stored
 * and take effect on other screens. The first test sets units, brightness, volume and two toggles,
 * leaves the screen, and reopens it to read them back. The second switches to French and follows
 * that change into the home screen's error text and the goal keypad. The third opens the system
 * Bluetooth and Wi-Fi pages and follows the float window's intents back to settings.
 * backToSettings swaps the test's controller for one built from the intent that the float window
 * started.
 */
package com.galronor.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.floatWindow.FloatWindowManager;
import com.galronor.treadmill.manager.SystemBrightManager;
import com.galronor.treadmill.modeSelectActivity.classics.ClassicsSelectActivity;
import com.galronor.treadmill.modeSelectActivity.classics.GoalActivity;
import com.galronor.treadmill.settingActivity.SystemSettingActivity;
import com.galronor.treadmill.util.StorageParam;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

public class SettingsTest extends ServiceDriver {

    private SystemSettingActivity openSettings() {
        return open(home, R.id.btn_setting);
    }

    @Test
    public void unitBrightnessVolumeAndTogglesAreKept() {
        SystemSettingActivity settings = openSettings();
        ((RadioButton) settings.findViewById(R.id.btn_unit_en)).performClick();
        ((SeekBar) settings.findViewById(R.id.sb_brightness)).setProgress(100);
        ((SeekBar) settings.findViewById(R.id.sb_sounds)).setProgress(60);
        settings.findViewById(R.id.toggle_20s_step).performClick();
        settings.findViewById(R.id.toggle_safety).performClick();
        // A brightness bar at 100 reads back from the brightness manager as 170, so the bar
        // position is mapped to a different system value before it is stored.
        assertEquals(170, SystemBrightManager.getBrightness(settings));
        click(settings, R.id.btn_home);
        assertTrue(settings.isFinishing());
        back(home, settings);

        // other screens show imperial units now
        ClassicsSelectActivity classics = open(home, R.id.btn_classics);
        // Choosing the imperial button in settings leaves isMetric false on the classics screen,
        // so the unit choice is shared across screens.
        assertFalse(classics.isMetric);
        click(classics, R.id.btn_back);
        back(home, classics);

        SystemSettingActivity again = openSettings();
        assertTrue(((RadioButton) again.findViewById(R.id.btn_unit_en)).isChecked());
        assertEquals(100, ((SeekBar) again.findViewById(R.id.sb_brightness)).getProgress());
        int sounds = ((SeekBar) again.findViewById(R.id.sb_sounds)).getProgress();
        // The volume may not come back exactly at 60. The test allows a difference of up to 100 /
        // 15, which is 6 in integer division, for rounding when the value is stored and read back.
        assertTrue("volume " + sounds, Math.abs(sounds - 60) <= 100 / 15);
        // Unmanned mode is read from storage and must be on once the toggles above have been
        // pressed.
        assertTrue(StorageParam.getUnmannedMode(again));
        assertTrue(((ToggleButton) again.findViewById(R.id.toggle_20s_step)).isChecked());
        // The safety toggle is compared only with what storage holds, not with a fixed value, so
        // either state passes as long as screen and storage agree.
        assertEquals(StorageParam.getSafetyMode(again),
                ((ToggleButton) again.findViewById(R.id.toggle_safety)).isChecked());
    }

    @Test
    public void languageChangeClosesTheScreenAndIsApplied() {
        SystemSettingActivity settings = openSettings();
        settings.findViewById(R.id.btn_fr).performClick();
        // 100 ms lets the language change finish the settings screen.
        run(100);
        assertTrue(settings.isFinishing());
        back(home, settings);
        // The application's configuration must now list French as its first locale.
        assertEquals(Locale.FRENCH.getLanguage(),
                RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
        SystemSettingActivity again = openSettings();
        assertTrue(((RadioButton) again.findViewById(R.id.btn_fr)).isChecked());
        assertFalse(((RadioButton) again.findViewById(R.id.btn_en)).isChecked());
        again.finish();
        back(home, again);
        // the app's own texts follow: a board error's name and description on the home screen
        BoardStandIn.setError(17);
        run(800);
        assertEquals("E17:Erreur de calibrage de l'inclinaison", textOf(home, R.id.txt_idle_error_text));
        BoardStandIn.setError(0);
        run(800);
        // a decimal typed on the keypad keeps its point, not the French comma
        ClassicsSelectActivity classics = open(home, R.id.btn_classics);
        GoalActivity goal = open(classics, R.id.btn_classics_goal);
        // The keys 0 and 5 must give 0.5 with a period even though French is now the locale.
        typeInto(goal, R.id.txt_goal_distance, "05");
        assertEquals("0.5", textOf(goal, R.id.txt_goal_distance));
    }

    @Test
    public void bluetoothAndWifiOpenSystemSettingsAndTheFloatWindowReturns() {
        click(home, R.id.btn_setting);
        // The settings activity is built by hand from the intent that home started, so the test
        // holds its controller and can pause, stop and destroy it.
        ActivityController<SystemSettingActivity> controller =
                Robolectric.buildActivity(SystemSettingActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        SystemSettingActivity settings = controller.get();
        run(200);

        // Bluetooth, then the float window's back button
        click(settings, R.id.btn_setting_bluetooth);
        // The Bluetooth button must start the system Bluetooth settings page, identified by its
        // class name.
        assertEquals("com.android.settings.bluetooth.BluetoothSettings",
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Settings is paused and stopped as if covered by the system page, and then the float
        // window's back button is pressed.
        controller.pause().stop();
        Object floatWindow = ReflectionHelpers.getField(FloatWindowManager.getInstance(settings), "mOtherBackFloatWindow");
        ((View) ReflectionHelpers.getField(floatWindow, "back_float")).performClick();
        // The controller is replaced by one built from the back button's intent. That new screen
        // stays open and shows the system section.
        controller = backToSettings(controller);
        settings = controller.get();
        run(100);
        assertFalse(settings.isFinishing());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ly_setting_system).getVisibility());

        click(settings, R.id.btn_setting_wireless);
        assertEquals("com.android.settings.wifi.WifiSettings",
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop();

        // nothing touched for 10 minutes: the float window's time-out brings the screen back, which quits
        idleFor(10 * 60 * 1000L);
        controller = backToSettings(controller);
        run(100);
        // Unlike the return through the back button, the return after the time-out leaves the new
        // settings screen finishing.
        assertTrue(controller.get().isFinishing());
    }

    /** The float window's intent (CLEAR_TOP, standard launch mode) replaces the settings screen by a new one. */
    private static ActivityController<SystemSettingActivity> backToSettings(ActivityController<SystemSettingActivity> old) {
        // Takes the last intent started through the application context, which is where the float
        // window's start is recorded.
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SystemSettingActivity.class.getName(), back.getComponent().getClassName());
        // The isBackToSetting extra must be true. The false default applies only when the extra is
        // missing.
        assertTrue(back.getBooleanExtra("isBackToSetting", false));
        // The old screen is finished and destroyed before the new controller is set up, so only
        // one settings instance is live.
        old.get().finish();
        old.destroy();
        return Robolectric.buildActivity(SystemSettingActivity.class, back).setup();
    }
}
