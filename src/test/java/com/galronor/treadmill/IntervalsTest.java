package com.galronor.treadmill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.modeSelectActivity.intervals.BaseIntervalsActivity;
import com.galronor.treadmill.modeSelectActivity.intervals.IntervalsSelectActivity;
import com.galronor.treadmill.runningActivity.BaseRunningActivity;
import com.galronor.treadmill.widget.LineChartView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class IntervalsTest extends AppDriver {

    /** Types the digits on the keypad popup last shown, then its enter key. */
    private void keypad(String digits) {
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        View pad = pop.getContentView();
        for (char c : digits.toCharArray()) {
            pad.findViewById(pad.getResources().getIdentifier("calc_" + c, "id", pad.getContext().getPackageName())).performClick();
        }
        pad.findViewById(R.id.calc_enter).performClick();
        run(50);
    }

    /** Takes over the run's one-second refresh clock, so that tick() alone moves the run on. */
    private void holdClock(BaseRunningActivity screen) {
        screen.mRunParamRefreshTimer.closeTimer();
    }

    /** Lets seconds of the run pass at once: the refresh timer's ticks, each handled in turn. */
    private void tick(BaseRunningActivity screen, int seconds) {
        for (int i = 0; i < seconds; i++) {
            screen.paramRefreshProc();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits (at most a second) for the board to get this level in the app's run-state frames. */
    private int boardLevel(int expected) {
        for (int i = 0; i < 100 && BoardStandIn.getLevel() != expected; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return BoardStandIn.getLevel();
    }

    private float[] chart(LineChartView chart) {
        return ReflectionHelpers.getField(chart, "levelList");
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** From the start button: count-down, warm-up (skipped), then the run's first second. */
    private BaseRunningActivity startAndSkipWarmUp(Activity setup) {
        click(setup, R.id.btn_start);
        BaseRunningActivity running = next(setup);
        run(2500);
        click(running, R.id.txt_running_stop_start_skip);
        run(1200);
        holdClock(running);
        return running;
    }

    @Test
    public void classicIntervalsAlternateRestAndWorkLevels() {
        click(home, R.id.btn_intervals);
        IntervalsSelectActivity intervals = next(home);
        click(intervals, R.id.btn_intervals_classic);
        BaseIntervalsActivity setup = next(intervals);
        click(setup, R.id.txt_select_age);
        keypad("30");
        click(setup, R.id.txt_select_weight);
        keypad("65");
        click(setup, R.id.txt_select_time);
        keypad("0");
        keypad("10");
        click(setup, R.id.txt_select_max_level);
        keypad("12");
        float[] profile = chart(setup.linChart).clone();
        BoardStandIn.setRpm(60);
        run(500);
        BaseRunningActivity running = startAndSkipWarmUp(setup);
        assertArrayEquals(profile, chart(running.lineChartView), 0f);
        tick(running, 10);      // 10 minutes: 30 stages of 20 s, 20 s rest then 20 s work
        for (int stage = 0; stage < 30; stage++) {
            assertEquals("stage " + stage, stage % 4 < 2 ? 1 : 12, profile[stage], 0f);
        }
        for (int stage = 0; stage < 10; stage++) {
            float level = profile[stage];
            assertEquals("stage " + stage, (int) level, boardLevel((int) level));
            if (stage >= 2) {
                assertEquals("stage " + stage, string(level == 1 ? R.string.running_text_hint_7 : R.string.running_text_hint_6),
                        text(running, R.id.txt_tip));
            }
            tick(running, 20);
        }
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
        keypad("50");
        click(setup, R.id.radioBtn_hiit_2v1);    // per repetition: 10 s rest, 20 s work
        click(setup, R.id.btn_next);
        click(setup, R.id.txt_select_level_work);
        keypad("10");
        click(setup, R.id.txt_select_level_rest);
        keypad("3");
        click(setup, R.id.txt_select_repetition);
        keypad("2");    // under 4: raised to 4
        assertEquals("4 TIMES", text(setup, R.id.txt_select_repetition).replaceAll("\\s+", " "));
        assertEquals("02:00", text(setup, R.id.txt_select_time));
        BoardStandIn.setRpm(60);
        run(500);
        BaseRunningActivity running = startAndSkipWarmUp(setup);
        tick(running, 5);
        for (int piece = 0; piece < 12; piece++) {
            int level = piece % 3 == 0 ? 3 : 10;
            assertEquals("piece " + piece, level, boardLevel(level));
            tick(running, 10);
        }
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
        keypad("90");
        click(setup, R.id.btn_next);
        // typed on the second page, after the chart was drawn: the run must still get them
        click(setup, R.id.txt_select_time_rest);
        keypad("0");
        keypad("5");    // under 0:10: raised to 0:10
        click(setup, R.id.txt_select_time_work);
        keypad("0");
        keypad("10");
        click(setup, R.id.txt_select_level_work);
        keypad("12");
        click(setup, R.id.txt_select_level_rest);
        keypad("2");
        click(setup, R.id.txt_select_repetition);
        keypad("31");   // 62 stages: more than two rounds of 30
        assertEquals("00:10:20", text(setup, R.id.txt_select_time));
        BoardStandIn.setRpm(60);
        run(500);
        BaseRunningActivity running = startAndSkipWarmUp(setup);
        tick(running, 5);
        for (int stage = 0; stage < 62; stage++) {
            if (stage < 4 || stage >= 58) {
                int level = stage % 2 == 0 ? 2 : 12;
                assertEquals("stage " + stage, level, boardLevel(level));
            }
            tick(running, 10);
        }
        run(1100);      // 31 repetitions done: cool-down page, skipped
        assertTrue(running.mRunningParam.isCoolDownPage);
        click(running, R.id.txt_running_stop_start_skip);
        SummaryActivity summary = next(running);
    }
}
