package com.galronor.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.modeSelectActivity.fitnessTests.FitnessTestsActivity;
import com.galronor.treadmill.runningActivity.fitnessTests.FitnessTestHrcsRunningActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** On a bike (U1000, the default model): the staged test of the heart rate. */
@Config(qualifiers = AppDriver.CONSOLE_SCREEN)
public class FitnessBikeTest extends AppDriver {

    /**
     * Heart rate 85 over the first stage (25 W) gives a second stage of 100 W (level 14), then
     * +25 W (level 18) every 3 min; 160 bpm, over 85 % of 220 - 40, for 15 s ends the test. The
     * score extrapolates the last two stages: 7 + W / 80 kg * 10.8 at heart rates 110 and 117.5
     * (100 and 125 W) to 180 bpm, about 52.
     */
    @Test
    public void loadRisesByStagesFromTheHeartRateUntilItsLimit() {
        FitnessTestHrcsRunningActivity running = startTest();
        tickTo(running, 170);
        assertEquals(1, waitBoardLevel(1));   // stage 1: 25 W
        tickTo(running, 200);
        assertEquals(14, waitBoardLevel(14));  // stage 2: 25 + 75 W
        heartRate(running, 240, 110);
        tickTo(running, 380);
        assertEquals(18, waitBoardLevel(18));  // stage 3: + 25 W
        heartRate(running, 420, 125);
        heartRate(running, 460, 160);
        stepRun(running, 16);
        assertEquals(View.VISIBLE, running.findViewById(R.id.running_tip_page).getVisibility());

        running.callback();                         // the result's 5 s are up: the cool-down
        shadowOf(Looper.getMainLooper()).idle();
        run(1200);
        stepRun(running, 185);
        run(300);
        SummaryActivity summary = next(running);
        ((ViewPager) summary.findViewById(R.id.vp)).setCurrentItem(4);   // the fitness page
        run(200);
        TextView tip = summary.findViewById(R.id.txt_running_tip);
        String score = tip.getText().toString();
        assertTrue(score, score.equals(summary.getString(R.string.running_text_hint_19) + "52")
                || score.equals(summary.getString(R.string.running_text_hint_19) + "51"));
    }

    /** The heart rate over 85 % for 15 s in stage 3, before its second sample: the result still shows. */
    @Test
    public void heartRateLimitEarlyInStageThreeShowsTheResult() {
        FitnessTestHrcsRunningActivity running = startTest();
        heartRate(running, 395, 160);               // stage 3 has sampled once, at 390 s
        stepRun(running, 16);
        assertEquals(View.VISIBLE, running.findViewById(R.id.running_tip_page).getVisibility());
    }

    /** Age 40, 80 kg, pedalling at 50 rpm with heart rate 85: the test, its clock held. */
    private FitnessTestHrcsRunningActivity startTest() {
        click(home, R.id.btn_fitness);
        FitnessTestsActivity setup = next(home);
        typeInto(setup, R.id.txt_select_age, "40");
        typeInto(setup, R.id.txt_select_weight, "80");
        BoardStandIn.setRpm(50);                    // cadence 47..53
        BoardStandIn.setHeartRate(85);
        click(setup, R.id.btn_start);
        FitnessTestHrcsRunningActivity running = next(setup);
        run(6000);                                  // 3 s tip, then the countdown
        holdRunClock(running);
        return running;
    }

    /** Runs the test to the second, then the board reports the heart rate. */
    private void heartRate(FitnessTestHrcsRunningActivity running, int second, int bpm) {
        tickTo(running, second);
        BoardStandIn.setHeartRate(bpm);
        run(300);
    }

    /** Ticks the test to the second of its clock, then lets the board see the level. */
    private void tickTo(FitnessTestHrcsRunningActivity running, int second) {
        for (int i = 0; i < 600 && running.mRunningParam.mShowRunTime < second * 1000f; i++) {
            stepRun(running, 1);
        }
        assertEquals(second * 1000f, running.mRunningParam.mShowRunTime, 0f);
        run(300);
    }
}
