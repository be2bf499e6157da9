/*
 * Tests two early ends of a fitness test: the stop key, and an error reported by the board. Both
 * start the same way, at 50 rpm with heart rate 100 and 30 s of run time. Both then hand the
 * running screen's result back through the set-up screen to home, where the result intent carries
 * is_finish and error_code. The set-up screen is kept in a field between these steps. The error
 * manager singleton is reset after each test so its state does not reach other tests.
 */
package com.galronor.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.modeSelectActivity.fitnessTests.FitnessTestsActivity;
import com.galronor.treadmill.runningActivity.fitnessTests.FitnessTestHrcsRunningActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** A fitness test ended early comes back home with its result. */
@Config(qualifiers = AppDriver.CONSOLE_SCREEN)
public class FitnessEarlyEndTest extends AppDriver {

    @Test
    public void stopKeyShowsTheFailedTestThenReturnsHomeFinished() {
        FitnessTestHrcsRunningActivity running = startTest();
        click(running, R.id.btn_running_stop);
        assertEquals(View.VISIBLE, running.findViewById(R.id.running_tip_page).getVisibility());
        // The result's callback is called directly and the main looper is idled, so the posted
        // change to the summary screen runs before next() looks for it.
        running.callback();                         // the result's 5 s are up
        shadowOf(Looper.getMainLooper()).idle();
        SummaryActivity summary = next(running);
        ((ViewPager) summary.findViewById(R.id.vp)).setCurrentItem(4);   // the fitness page
        run(200);
        assertEquals(summary.getString(R.string.running_text_hint_18),
                ((TextView) summary.findViewById(R.id.txt_running_tip)).getText().toString());
        // Continue finishes the summary, and its result goes back to the running screen before the
        // way home.
        click(summary, R.id.btn_user_continue);
        returnTo(running, summary);
        Activity setup = backHome(running);
        Intent result = shadowOf(setup).getResultIntent();
        // The defaults, false and -1, are the opposite of what is expected, so an extra that is
        // missing fails the check.
        assertTrue(result.getBooleanExtra("is_finish", false));
        assertEquals(0, result.getIntExtra("error_code", -1));
    }

    @Test
    public void boardErrorReturnsHomeWithItsCode() {
        FitnessTestHrcsRunningActivity running = startTest();
        // An over-current error from the board makes the running screen finish within 1 s.
        BoardStandIn.setError(ErrorProcManager.ERR_OC);
        run(1000);
        assertTrue(running.isFinishing());
        BoardStandIn.setError(0);                   // the board reported it once
        run(500);
        Activity setup = backHome(running);
        Intent result = shadowOf(setup).getResultIntent();
        // Here too the defaults, true and 0, are the opposite of what is expected, so a missing
        // extra cannot pass.
        assertFalse(result.getBooleanExtra("is_finish", true));
        assertEquals(ErrorProcManager.ERR_OC, result.getIntExtra("error_code", 0));
        // Home takes the error code from the result and shows its error status layout.
        assertEquals(View.VISIBLE, home.findViewById(R.id.error_status_layout).getVisibility());
    }

    /**
     * Set by startTest and read by backHome, so backHome works only after startTest in the same
     * test.
     */
    private FitnessTestsActivity setup;

    /** The error manager is a singleton that outlives the test: leave it without the error. */
    @After
    public void clearError() {
        ErrorProcManager.getInstance().isHasERR = false;
        ErrorProcManager.getInstance().err_status = ErrorProcManager.ERR_Default;
    }

    private FitnessTestHrcsRunningActivity startTest() {
        click(home, R.id.btn_fitness);
        setup = next(home);
        BoardStandIn.setRpm(50);
        BoardStandIn.setHeartRate(100);
        click(setup, R.id.btn_start);
        FitnessTestHrcsRunningActivity running = next(setup);
        run(6000);                                  // 3 s tip, then the countdown
        // 30 s of run time puts the test well under way before it is ended early.
        stepRun(running, 30);
        return running;
    }

    /** Hands the finished running screen's result through the set-up screen to home. */
    private Activity backHome(Activity running) {
        assertTrue(running.isFinishing());
        // The order matters: the running screen's result goes to the set-up screen, which must
        // then be finishing before its own result goes to home.
        returnTo(setup, running);
        assertTrue(setup.isFinishing());
        returnTo(home, setup);
        return setup;
    }
}
