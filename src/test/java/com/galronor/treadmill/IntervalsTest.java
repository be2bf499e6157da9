/*
 * Runs each intervals program (classic, HIIT and custom) from the home screen to the summary. Each
 * test fills in its set-up with the keypad and starts pedalling at 60 rpm. It then calls
 * `startAndSkipWarmUp`, and steps the run clock with `stepRun`. Between steps, `waitBoardLevel`
 * confirms that the level of each stage reaches the board. Time a value is derived from is traced
 * in the test's own figures, such as a time shown as the number of repetitions times their length.
 */
package com.galronor.treadmill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.modeSelectActivity.intervals.BaseIntervalsActivity;
import com.galronor.treadmill.modeSelectActivity.intervals.IntervalsSelectActivity;
import com.galronor.treadmill.runningActivity.BaseRunningActivity;

import org.junit.Test;

public class IntervalsTest extends AppDriver {

    /** From the start button: count-down, warm-up (skipped), then the run's first second. */
    private BaseRunningActivity startAndSkipWarmUp(Activity setup) {
        click(setup, R.id.btn_start);
        BaseRunningActivity running = next(setup);
        run(2500);
        click(running, R.id.txt_running_stop_start_skip);
        run(1200);
        holdRunClock(running);
        return running;
    }

    @Test
    public void classicIntervalsAlternateRestAndWorkLevels() {
        click(home, R.id.btn_intervals);
        IntervalsSelectActivity intervals = next(home);
        click(intervals, R.id.btn_intervals_classic);
        BaseIntervalsActivity setup = next(intervals);
        click(setup, R.id.txt_select_age);
        typeOnKeypad("30");
        click(setup, R.id.txt_select_weight);
        typeOnKeypad("65");
        click(setup, R.id.txt_select_time);
        typeOnKeypad("0");
        typeOnKeypad("10");
        click(setup, R.id.txt_select_max_level);
        typeOnKeypad("12");
        // The set-up chart's levels are copied, so the expected profile cannot change when the
        // chart object does.
        float[] profile = chartLevels(setup.linChart).clone();
        BoardStandIn.setRpm(60);
        run(500);
        BaseRunningActivity running = startAndSkipWarmUp(setup);
        // The running screen must draw the same levels as the set-up chart, with no tolerance.
        assertArrayEquals(profile, chartLevels(running.lineChartView), 0f);
        stepRun(running, 10);      // 10 minutes: 30 stages of 20 s, 20 s rest then 20 s work
        for (int stage = 0; stage < 30; stage++) {
            // Stages come in groups of four: two at level 1, then two at level 12. For example,
            // stage 5 gives 5 % 4 = 1, which is level 1, and stage 6 gives 2, which is level 12.
            assertEquals("stage " + stage, stage % 4 < 2 ? 1 : 12, profile[stage], 0f);
        }
        // Only the first 10 stages are walked, 20 s each. From stage 2 on, the tip must match the
        // level: hint 7 at level 1 and hint 6 at level 12.
        for (int stage = 0; stage < 10; stage++) {
            float level = profile[stage];
            assertEquals("stage " + stage, (int) level, waitBoardLevel((int) level));
            if (stage >= 2) {
                assertEquals("stage " + stage, string(level == 1 ? R.string.running_text_hint_7 : R.string.running_text_hint_6),
                        textOf(running, R.id.txt_tip));
            }
            stepRun(running, 20);
        }
        // Stopping ends the run on the summary; `next` fails if no summary was started.
        click(running, R.id.btn_running_stop);
        SummaryActivity summary = next(running);
    }

    @Test
    public void hiitStepsThroughItsRepetitionsAndEnds() {
        click(home, R.id.btn_intervals);
        IntervalsSelectActivity intervals = next(home);
        click(intervals, R.id.btn_intervals_hiit);
        BaseIntervalsActivity setup = next(intervals);
        click(setup, R.id.txt_select_age);
        typeOnKeypad("50");
        click(setup, R.id.radioBtn_hiit_2v1);    // per repetition: 10 s rest, 20 s work
        click(setup, R.id.btn_next);
        click(setup, R.id.txt_select_level_work);
        typeOnKeypad("10");
        click(setup, R.id.txt_select_level_rest);
        typeOnKeypad("3");
        click(setup, R.id.txt_select_repetition);
        typeOnKeypad("2");    // under 4: raised to 4
        assertEquals("4 TIMES", textOf(setup, R.id.txt_select_repetition).replaceAll("\\s+", " "));
        // Four repetitions of 10 s rest plus 20 s work make 4 × 30 = 120 s, shown as 02:00.
        assertEquals("02:00", textOf(setup, R.id.txt_select_time));
        BoardStandIn.setRpm(60);
        run(500);
        BaseRunningActivity running = startAndSkipWarmUp(setup);
        // Five seconds into the run, each check below falls in the middle of a 10 s piece.
        stepRun(running, 5);
        for (int piece = 0; piece < 12; piece++) {
            // Each repetition is three 10 s pieces: a rest at level 3 and then two at work level
            // 10. Twelve pieces cover all four repetitions.
            int level = piece % 3 == 0 ? 3 : 10;
            assertEquals("piece " + piece, level, waitBoardLevel(level));
            stepRun(running, 10);
        }
        // `run(1100)` lets the last piece end, which brings up the cool-down page. The skip then
        // goes to the summary.
        run(1100);      // 4 repetitions done: cool-down page, skipped
        assertTrue(running.mRunningParam.isCoolDownPage);
        click(running, R.id.txt_running_stop_start_skip);
        SummaryActivity summary = next(running);
    }

    @Test
    public void customIntervalsRunTheTypedProfileThroughEveryRepetition() {
        click(home, R.id.btn_intervals);
        IntervalsSelectActivity intervals = next(home);
        click(intervals, R.id.btn_intervals_custom);
        BaseIntervalsActivity setup = next(intervals);
        click(setup, R.id.txt_select_weight);
        typeOnKeypad("90");
        click(setup, R.id.btn_next);
        // typed on the second page, after the chart was drawn: the run must still get them
        click(setup, R.id.txt_select_time_rest);
        typeOnKeypad("0");
        // A rest time of 0:05 is raised to 0:10, and the work time is also 0:10.
        typeOnKeypad("5");    // under 0:10: raised to 0:10
        click(setup, R.id.txt_select_time_work);
        typeOnKeypad("0");
        typeOnKeypad("10");
        click(setup, R.id.txt_select_level_work);
        typeOnKeypad("12");
        click(setup, R.id.txt_select_level_rest);
        typeOnKeypad("2");
        click(setup, R.id.txt_select_repetition);
        typeOnKeypad("31");   // 62 stages: more than two rounds of 30
        // 31 repetitions of 10 s rest plus 10 s work make 62 stages of 10 s each, or 620 s, shown
        // as 00:10:20.
        assertEquals("00:10:20", textOf(setup, R.id.txt_select_time));
        BoardStandIn.setRpm(60);
        run(500);
        BaseRunningActivity running = startAndSkipWarmUp(setup);
        stepRun(running, 5);
        for (int stage = 0; stage < 62; stage++) {
            // Only the first four and the last four stages are checked. Even stages rest at level
            // 2 and odd stages work at level 12, which shows the profile holding past stage 30.
            if (stage < 4 || stage >= 58) {
                int level = stage % 2 == 0 ? 2 : 12;
                assertEquals("stage " + stage, level, waitBoardLevel(level));
            }
            stepRun(running, 10);
        }
        run(1100);      // 31 repetitions done: cool-down page, skipped
        assertTrue(running.mRunningParam.isCoolDownPage);
        click(running, R.id.txt_running_stop_start_skip);
        SummaryActivity summary = next(running);
    }
}
