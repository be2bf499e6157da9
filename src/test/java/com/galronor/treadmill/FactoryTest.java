/*
 * Tests the factory screens against the board and the stored settings. Model selection stores the
 * model, sends its PWM table to the board and loads its watt table. The PWM screen opens only
 * after a keypad password: edits reach the board at once as the factory PWM, but are stored only
 * on save. The diagnostic screen shows the current errors and a history that errors reported by
 * the board filled, and the history can be cleared. Unmanned mode is stored, and sleep-now darkens
 * home until a tap wakes it.
 */
package com.galronor.treadmill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.SystemBrightManager;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.settingActivity.SystemSettingActivity;
import com.galronor.treadmill.settingActivity.factory.CalibrationActivity;
import com.galronor.treadmill.settingActivity.factory.DiagnosticActivity;
import com.galronor.treadmill.settingActivity.factory.FactoryActivity;
import com.galronor.treadmill.settingActivity.factory.PwmSettingActivity;
import com.galronor.treadmill.settingActivity.factory.UnmannedActivity;
import com.galronor.treadmill.util.StorageParam;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FactoryTest extends ServiceDriver {

    /**
     * The enum ordinal is the device-type number that StorageParam and MachineManager both use.
     */
    private static final int E1000 = CTConstant.Device.E1000.ordinal();

    @Test
    public void modelSelectionStoresTheModelAndItsTables() {
        // Entry 0 is preset to 123 so that the board's table can only match if the stored table
        // for this model is the one sent.
        StorageParam.setPwm(home, E1000, 0, (short) 123);
        FactoryActivity factory = openFactory();
        CalibrationActivity model = open(factory, R.id.btn_factory_model_selection);
        ((RadioButton) model.findViewById(R.id.btn_e1000)).performClick();
        click(model, R.id.btn_confirm);
        run(500);
        assertEquals(E1000, StorageParam.getDeviceType(home));
        assertEquals(E1000, MachineManager.getInstance().deviceType);
        assertArrayEquals(StorageParam.getPwmArray(home, E1000), BoardStandIn.getPwmTable());
        assertEquals(123, BoardStandIn.getPwmTable()[0]);
        RunParamTableManager tables = RunParamTableManager.getInstance(home);
        int[][] e1000 = tables.wattTable;
        tables.setWattTable(E1000);
        // A reference check, not a value check: calling setWattTable for E1000 again must leave
        // the very array the selection loaded.
        assertTrue(e1000 == tables.wattTable);
        // The calibration pop-up shows right after confirming, and the screen finishes itself
        // within the next 3 s.
        assertEquals(View.VISIBLE, model.findViewById(R.id.simple_cali_pop).getVisibility());
        run(3000);
        assertTrue(model.isFinishing());
    }

    @Test
    public void pwmTableChangesLiveAndIsStoredOnSave() {
        FactoryActivity factory = openFactory();
        PwmSettingActivity pwm = open(factory, R.id.btn_factory_pwm);
        // The settings panel stays hidden until the keypad accepts the password.
        assertEquals(View.GONE, pwm.findViewById(R.id.main).getVisibility());
        typeOnKeypad("7699");
        assertEquals(View.VISIBLE, pwm.findViewById(R.id.main).getVisibility());

        click(pwm, R.id.tv_setting_brake_level);
        typeOnKeypad("5");
        // Brake levels count from 1 while the stored array counts from 0, so level 5 shows entry
        // 4.
        short old = StorageParam.getPwmArray(pwm, MachineManager.getInstance().deviceType)[4];
        assertEquals(String.valueOf(old), textOf(pwm, R.id.tv_setting_brake_pwm));
        run(500);
        // Picking a level already sends its stored value to the board as the factory PWM.
        assertEquals(old, BoardStandIn.getFacPwm());
        click(pwm, R.id.tv_setting_brake_pwm);
        typeOnKeypad("321");
        run(500);
        assertEquals(321, BoardStandIn.getFacPwm());   // brakes with it at once
        // The stored entry still holds the old value; only the board has the edited one so far.
        assertEquals(old, StorageParam.getPwmArray(pwm, MachineManager.getInstance().deviceType)[4]);

        click(pwm, R.id.btn_save_value);
        run(500);
        // Saving writes entry 4 to storage and sends the whole table again, so the board's table
        // holds 321 as well.
        assertEquals(321, StorageParam.getPwmArray(pwm, MachineManager.getInstance().deviceType)[4]);
        assertEquals(321, BoardStandIn.getPwmTable()[4]);
        click(pwm, R.id.btn_back);
        back(factory, pwm);
        run(500);
        assertEquals(0, BoardStandIn.getFacPwm());   // back to the brake table
    }

    @Test
    public void pwmWrongPasswordIsRefused() {
        FactoryActivity factory = openFactory();
        PwmSettingActivity pwm = open(factory, R.id.btn_factory_pwm);
        typeOnKeypad("1234");
        // A wrong password keeps the panel hidden and shows a dialog, which closes by itself
        // within about 3.1 s.
        assertEquals(View.GONE, pwm.findViewById(R.id.main).getVisibility());
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        run(3100);
        assertFalse(refused.isShowing());
        assertEquals(View.GONE, pwm.findViewById(R.id.main).getVisibility());
        // closing the keypad leaves the screen
        keypadPopup().findViewById(R.id.caculater_close).performClick();
        // The keypad is the only way onward, so closing it finishes the PWM screen.
        assertTrue(pwm.isFinishing());
        back(factory, pwm);
    }

    @Test
    public void diagnosticsShowErrorsAndTheHistoryTheBoardFilled() {
        // E35, which the error table doesn't know, then E17 (incline calibration), newest first
        for (int code : new int[]{0x23, 0x11}) {
            BoardStandIn.setError(code);
            run(1000);
            BoardStandIn.setError(0);
            run(1000);
        }
        FactoryActivity factory = openFactory();
        DiagnosticActivity diag = open(factory, R.id.btn_factory_diagnostic);

        click(diag, R.id.btn_self_diagnostic);
        // Slot 1 has no error, while slot 2 shows one with a text and an icon.
        assertEquals(View.GONE, diag.findViewById(R.id.img_diagnostic_err1).getVisibility());   // no entry
        assertEquals(View.VISIBLE, diag.findViewById(R.id.img_diagnostic_err2).getVisibility());
        assertFalse(textOf(diag, R.id.txt_diagnostic_err2).isEmpty());
        assertTrue(((ImageView) diag.findViewById(R.id.img_diagnostic_err2)).getDrawable() != null);
        click(diag, R.id.img_diagnostic_err2);
        assertEquals(View.VISIBLE, diag.findViewById(R.id.layout_diagnostic_detail).getVisibility());
        // The detail view's title ends with the same error text that the slot showed.
        assertTrue(textOf(diag, R.id.layout_diagnostic_error_title).endsWith(textOf(diag, R.id.txt_diagnostic_err2)));
        click(diag, R.id.btn_back);
        click(diag, R.id.btn_back);

        click(diag, R.id.btn_self_history);
        // each entry has its own description, none for the unknown code
        assertEquals("E17：" + diag.getResources().getStringArray(R.array.errorDescription_dc)[3],
                textOf(diag, R.id.txt_diagnostic_err_history_1));
        assertEquals("E35：", textOf(diag, R.id.txt_diagnostic_err_history_2));
        assertTrue(diag.findViewById(R.id.btn_diagnostic_err_history_clear).isEnabled());
        click(diag, R.id.btn_diagnostic_err_history_clear);
        // Clearing empties the stored history, so slot 0 reads back as an empty string.
        assertEquals("", StorageParam.getHistoryError(diag, 0));
        assertFalse(textOf(diag, R.id.txt_diagnostic_err_history_1).startsWith("E"));
    }

    @Test
    public void anE1200ShowsAllSixErrorsOfItsHistory() {
        // The model is set on the singleton before the screen opens, since the screen reads it
        // from there.
        MachineManager.getInstance().deviceType = CTConstant.Device.E1200.ordinal();
        for (int code = 1; code <= 6; code++) {
            StorageParam.saveHistoryError(home, "E" + code);
        }
        DiagnosticActivity diag = open(openFactory(), R.id.btn_factory_diagnostic);
        click(diag, R.id.btn_self_history);
        // The entries were saved E1 to E6 in that order, so with the newest first the oldest one,
        // E1, lands in slot 6.
        assertTrue(textOf(diag, R.id.txt_diagnostic_err_history_6).startsWith("E1"));
        assertEquals(View.VISIBLE, diag.findViewById(R.id.txt_diagnostic_err_history_6).getVisibility());
    }

    @Test
    public void unmannedToggleIsKeptAndSleepNowSleepsHome() {
        // A 1 s long press on this button is what opens the unmanned screen.
        longPress(home, R.id.btn_your, 1000);
        pause(home);
        UnmannedActivity unmanned = next(home);
        unmanned.findViewById(R.id.toggle_unmanned_mode).performClick();
        assertTrue(StorageParam.getUnmannedMode(unmanned));
        click(unmanned, R.id.btn_sleep_now);
        assertTrue(unmanned.isFinishing());
        back(home, unmanned);
        // After sleep-now, readPB3IO returns 0 and home shows its rl_ad layer.
        assertEquals(0, SystemBrightManager.readPB3IO());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_ad).getVisibility());

        // a tap wakes it; the settings screen shows the same setting
        click(home, R.id.rl_ad);
        // One tap on that layer sets readPB3IO back to 1.
        assertEquals(1, SystemBrightManager.readPB3IO());
        SystemSettingActivity settings = open(home, R.id.btn_setting);
        assertTrue(((android.widget.ToggleButton) settings.findViewById(R.id.toggle_20s_step)).isChecked());
    }
}
