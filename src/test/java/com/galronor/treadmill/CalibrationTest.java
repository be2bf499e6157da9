package com.galronor.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RadioButton;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.settingActivity.factory.CalibrationActivity;
import com.galronor.treadmill.settingActivity.factory.FactoryActivity;
import com.galronor.treadmill.util.StorageParam;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The board has an incline panel (an E1200) from power on. */
public class CalibrationTest extends ServiceDriver {

    /**
     * The ordinal is the form in which StorageParam and MachineManager keep the device type.
     */
    private static final int E1200 = CTConstant.Device.E1200.ordinal();

    @BeforeClass
    public static void boardWithInclinePanel() {
        System.setProperty("board.incPanel", "true");
    }

    @AfterClass
    public static void boardWithoutInclinePanel() {
        System.clearProperty("board.incPanel");
        System.clearProperty("board.caliMillis");
    }

    /**
     * Kept so the failure test can hand the calibration screen's result back to it.
     */
    private FactoryActivity factory;

    /** The console was set up as an E1200 before this start: no boot calibration. */
    private CalibrationActivity openInclineCalibration() {
        // Both the stored type and the manager's copy are set before home is built again, so this
        // start finds a matching model and opens no boot calibration.
        StorageParam.setDeviceType(home, E1200);
        MachineManager.getInstance().deviceType = E1200;
        home = Robolectric.buildActivity(IDLEActivity.class).setup().get();
        run(500);
        factory = openFactory();
        CalibrationActivity cali = open(factory, R.id.btn_factory_model_selection);
        // The stored model comes up chosen, with the U1000 choice off.
        assertTrue(((RadioButton) cali.findViewById(R.id.btn_e1200)).isChecked());
        assertFalse(cali.findViewById(R.id.btn_u1000).isEnabled());
        return cali;
    }

    @Test
    public void bootCalibrationOpensOnAModelMismatchTakesTheModelAndCalibrates() {
        // Waits up to five seconds of driven time for home to start a screen; peek leaves the
        // intent in place for next to take.
        for (int t = 0; t < 5000 && shadowOf(home).peekNextStartedActivity() == null; t += 100) {
            run(100);
        }
        SimpleCalibrationActivity boot = next(home);
        // Three seconds let the screen settle before its model choice is read.
        run(3000);
        assertTrue(((RadioButton) boot.findViewById(R.id.btn_e1200)).isChecked());
        assertFalse(boot.findViewById(R.id.btn_u1000).isEnabled());
        click(boot, R.id.btn_confirm);
        assertEquals(6, BoardStandIn.getInclineStatus());
        // Polls up to five seconds for the stored type to become E1200.
        for (int t = 0; t < 5000 && StorageParam.getDeviceType(boot) != E1200; t += 100) {
            run(100);
        }
        assertEquals(E1200, StorageParam.getDeviceType(boot));
        assertEquals(E1200, MachineManager.getInstance().deviceType);
        assertEquals(CTConstant.RebootCalibration.REBOOT_CALIBRATION_FINISH.ordinal(),
                StorageParam.getIsRebootCalibration(boot));
        assertEquals(1, BoardStandIn.getStrideCount());
        // Ten more seconds give the screen time to finish itself with is_finish set in its result.
        run(10000);
        assertTrue(boot.isFinishing());
        assertTrue(shadowOf(boot).getResultIntent().getBooleanExtra("is_finish", false));
        // back fails unless the screen is finishing, then hands its result to home and resumes it.
        back(home, boot);
        run(500);
        // no second boot calibration: the model matches the board now
        for (android.content.Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
            assertTrue(i.getComponent() == null
                    || !i.getComponent().getClassName().equals(SimpleCalibrationActivity.class.getName()));
        }
    }

    @Test
    public void inclineCalibrationOfTheE1200StoresItsResult() {
        CalibrationActivity cali = openInclineCalibration();
        // The flag is put in its select state first, so the FINISH value checked below can only
        // come from this calibration.
        StorageParam.setIsRebootCalibration(cali, CTConstant.RebootCalibration.REBOOT_CALIBRATION_SELECT.ordinal());
        click(cali, R.id.btn_calibrate_now);
        // The back button stays hidden while calibration runs.
        assertEquals(View.GONE, cali.findViewById(R.id.btn_back).getVisibility());
        // Polls up to five seconds for the min AD field to show 100, which is when this test takes
        // calibration as done.
        for (int t = 0; t < 5000 && !"100".equals(textOf(cali, R.id.tv_setting_min_ad)); t += 100) {
            run(100);
        }
        assertEquals(6, BoardStandIn.getInclineStatus());
        assertEquals("800", textOf(cali, R.id.tv_setting_max_ad));
        assertEquals("100", textOf(cali, R.id.tv_setting_min_ad));
        assertEquals(CTConstant.RebootCalibration.REBOOT_CALIBRATION_FINISH.ordinal(),
                StorageParam.getIsRebootCalibration(cali));
        assertEquals(1, BoardStandIn.getStrideCount());
        // Three seconds after the result, the calibration popup shows.
        run(3000);
        assertEquals(View.VISIBLE, cali.findViewById(R.id.simple_cali_pop).getVisibility());
    }

    @Test
    public void aFailedInclineCalibrationShowsSo() {
        System.setProperty("board.caliMillis", "60000");   // the board is still calibrating
        CalibrationActivity cali = openInclineCalibration();
        // click already ran 100 ms; 300 more keep the board calibrating before the error arrives.
        click(cali, R.id.btn_calibrate_now);
        run(300);
        BoardStandIn.setError(0x52);   // incline calibration error of the AC board
        run(1000);
        // On the error, the error panel shows, the popup does not, and the manager's calibration
        // flag is cleared.
        assertEquals(View.VISIBLE, cali.findViewById(R.id.rl_error).getVisibility());
        assertEquals(View.GONE, cali.findViewById(R.id.simple_cali_pop).getVisibility());
        assertFalse(MachineManager.getInstance().isCalibration);
        assertTrue(CTConstant.RebootCalibration.REBOOT_CALIBRATION_FINISH.ordinal()
                != StorageParam.getIsRebootCalibration(cali));
        // the board's error leaves the factory screens
        assertTrue(cali.isFinishing());
        // The board's code comes back in the result under error_code.
        assertEquals(0x52, shadowOf(cali).getResultIntent().getIntExtra("error_code", 0));
        back(factory, cali);
        // Given that result, the factory screen finishes as well.
        assertTrue(factory.isFinishing());
        // Cleared here as well as after the class, so the other tests get the board's usual
        // calibration length.
        System.clearProperty("board.caliMillis");
    }
}
