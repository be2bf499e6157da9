package com.galronor.treadmill;

import static org.junit.Assert.assertEquals;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.modeSelectActivity.hrcs.HrcsSelectActivity;
import com.galronor.treadmill.runningActivity.hrcs.HrcsRunningActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collection;

/**
 * In each HRCS mode the level follows the board's heart rate within the
 * maximum level set, the target shows, and the run ends in the summary.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = AppDriver.CONSOLE_SCREEN)
public class HrcsTest extends AppDriver {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> modes() {
        // mode radio button, field typed into (0: none), target heart rate for age 40
        return Arrays.asList(new Object[][]{
                {"target", R.id.btn_target, R.id.tv_target, 120},
                {"interval", R.id.btn_interval, R.id.tv_interval, 120},
                {"fat burn", R.id.btn_fatburn, 0, 117},       // 65 % of 220 - 40
                {"cardio", R.id.btn_cardio, 0, 144},          // 80 % of 220 - 40
        });
    }

    private final String mode;
    private final int modeButton;
    private final int targetField;
    private final int target;

    public HrcsTest(String mode, int modeButton, int targetField, int target) {
        this.mode = mode;
        this.modeButton = modeButton;
        this.targetField = targetField;
        this.target = target;
    }

    @Test
    public void levelFollowsHeartRateWithinMaxLevel() {
        click(home, R.id.btn_hrcs);
        HrcsSelectActivity select = next(home);
        typeInto(select, R.id.tv_age, "40");
        typeInto(select, R.id.tv_weight, "80");
        typeInto(select, R.id.tv_times, "0", "10");
        typeInto(select, R.id.tv_max_level, "6");
        click(select, R.id.btn_next);
        click(select, modeButton);
        if (targetField != 0) {
            typeInto(select, targetField, "" + target);
        }

        BoardStandIn.setRpm(60);
        BoardStandIn.setHeartRate(target - 20);     // over 80 % of the target: warm-up ends at once
        click(select, R.id.btn_start);
        HrcsRunningActivity running = next(select);
        run(3000);
        stepRun(running, 1);
        run(1200);
        assertEquals("" + target, textOf(running, R.id.tv_hr));

        stepRun(running, 40);                       // under the target: +2 every 10 s, up to 6
        run(300);
        assertEquals(mode, 6, waitBoardLevel(6));

        BoardStandIn.setHeartRate(target + 30);     // over the target
        run(300);
        stepRun(running, 10);
        run(300);
        // -3 every 10 s; the interval mode rests at level 1 after 30 s over the target instead
        int level = mode.equals("interval") ? 6 : 3;
        assertEquals(mode, level, waitBoardLevel(level));
        stepRun(running, 20);
        run(300);
        assertEquals(mode, 1, waitBoardLevel(1));

        stepRun(running, 600);                      // end of time, then the 180 s cool-down
        run(1500);
        stepRun(running, 190);
        run(300);
        assertEquals(SummaryActivity.class, next(running).getClass());
    }
}
