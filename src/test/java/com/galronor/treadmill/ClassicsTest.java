package com.galronor.treadmill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.modeSelectActivity.MediaSelectActivity;
import com.galronor.treadmill.modeSelectActivity.classics.BaseClassicsActivity;
import com.galronor.treadmill.modeSelectActivity.classics.ClassicsSelectActivity;
import com.galronor.treadmill.modeSelectActivity.classics.GoalActivity;
import com.galronor.treadmill.runningActivity.BaseRunningActivity;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.runningActivity.classics.GoalRunningActivity;
import com.galronor.treadmill.widget.LineChartView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

public class ClassicsTest extends AppDriver {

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

    @Test
    public void goalRunReachesTheDistanceGoal() {
        click(home, R.id.btn_classics);
        ClassicsSelectActivity classics = next(home);
        click(classics, R.id.btn_classics_goal);
        GoalActivity goal = next(classics);
        click(goal, R.id.txt_select_age);
        keypad("40");
        click(goal, R.id.txt_select_weight);
        keypad("80");
        click(goal, R.id.txt_goal_time);
        keypad("0");
        keypad("20");
        click(goal, R.id.txt_goal_distance);
        keypad("1");   // 0.1 km is under the minimum: the keypad raises it to 0.2
        assertEquals("0.2", text(goal, R.id.txt_goal_distance));
        click(goal, R.id.txt_goal_calories);
        keypad("30");
        assertEquals("00:20", text(goal, R.id.txt_goal_time));

        BoardStandIn.setRpm(60);
        run(1000);
        click(goal, R.id.btn_start);
        GoalRunningActivity running = next(goal);
        run(2500);
        holdClock(running);
        tick(running, 40);
        assertEquals(View.GONE, running.findViewById(R.id.img_goal_distance_finish).getVisibility());
        tick(running, 20);      // 60 s at 60 rpm: past 0.2 km
        assertEquals(View.VISIBLE, running.findViewById(R.id.img_goal_distance_finish).getVisibility());
        assertEquals(getString(R.string.running_text_hint_2), text(running, R.id.txt_tip));
        click(running, R.id.btn_running_stop);
        SummaryActivity summary = next(running);
        assertTrue(RunningDataManager.getInstance().totalDistance >= 0.2f);
    }

    @Test
    public void profileProgramsSendTheirChartToTheBoardStageByStage() {
        click(home, R.id.btn_classics);
        ClassicsSelectActivity classics = next(home);
        BoardStandIn.setRpm(60);
        // random incline runs its 10 minutes to the end; hill and plateau their first stages
        int[][] programs = {{R.id.btn_classics_random_incline, 30}, {R.id.btn_classics_hill, 4}, {R.id.btn_classics_plateau, 4}};
        for (int[] program : programs) {
            click(classics, program[0]);
            BaseClassicsActivity setup = next(classics);
            click(setup, R.id.txt_select_age);
            keypad("45");
            click(setup, R.id.txt_select_weight);
            keypad("75");
            click(setup, R.id.txt_select_time);
            keypad("0");
            keypad("10");
            click(setup, R.id.txt_select_max_level);
            keypad("10");
            float[] profile = chart(setup.linChart).clone();
            float top = 0;
            for (float level : profile) {
                assertTrue(level >= 1);
                top = Math.max(top, level);
            }
            assertTrue(top <= 10 && top > 5);
            click(setup, R.id.btn_start);
            BaseRunningActivity running = next(setup);
            run(2500);
            holdClock(running);
            assertArrayEquals(profile, chart(running.lineChartView), 0f);
            tick(running, 10);      // 10 minutes: 30 stages of 20 s; checked in the middle of each
            for (int stage = 0; stage < program[1]; stage++) {
                assertEquals("stage " + stage, (int) profile[stage], boardLevel((int) profile[stage]));
                tick(running, 20);
            }
            if (program[1] == 30) {
                run(1100);      // the run has ended: cool-down page, skipped
                click(running, R.id.txt_running_stop_start_skip);
            } else {
                click(running, R.id.btn_running_stop);
            }
            SummaryActivity summary = next(running);
            assertEquals(0, BoardStandIn.getLevel());
            summary.finish();
            setup.finish();
            run(100);
        }
    }

    @Test
    public void constantPowerFollowsTheWattTableAtTheBoardsRpm() {
        click(home, R.id.btn_classics);
        ClassicsSelectActivity classics = next(home);
        click(classics, R.id.btn_classics_constant_power);
        BaseClassicsActivity setup = next(classics);
        click(setup, R.id.txt_select_target_power);
        keypad("20");   // under 50 W: raised to 50
        assertEquals("50", text(setup, R.id.txt_select_target_power));
        click(setup, R.id.txt_select_target_power);
        keypad("120");
        BoardStandIn.setRpm(60);
        run(1000);
        click(setup, R.id.btn_start);
        BaseRunningActivity running = next(setup);
        run(2500);
        holdClock(running);
        tick(running, 80);
        int atSixty = heldLevel(120, 60);
        assertEquals(atSixty, boardLevel(atSixty));
        BoardStandIn.setRpm(90);
        run(1000);
        tick(running, 80);
        int atNinety = heldLevel(120, 90);
        assertTrue(atNinety < atSixty);
        assertEquals(atNinety, boardLevel(atNinety));
        click(running, R.id.btn_running_stop);
        next(running);
    }

    /** The first level whose watts at this rpm reach the target. */
    private int heldLevel(int watts, int rpm) {
        int[][] table = RunParamTableManager.getInstance(null).wattTable;
        for (int level = 1; level <= 30; level++) {
            if (table[level - 1][rpm / 10 - 1] >= watts) {
                return level;
            }
        }
        return 30;
    }

    @Test
    public void raceEndsAtTheSetDistanceWithTheSummary() {
        click(home, R.id.btn_classics);
        ClassicsSelectActivity classics = next(home);
        click(classics, R.id.btn_classics_race);
        BaseClassicsActivity setup = next(classics);
        click(setup, R.id.txt_select_distance);
        keypad("1");
        click(setup, R.id.txt_select_time);
        keypad("0");
        keypad("10");
        BoardStandIn.setRpm(120);   // 29.7 km/h: 1 km in about 122 s
        run(1000);
        click(setup, R.id.btn_start);
        BaseRunningActivity running = next(setup);
        run(2500);
        holdClock(running);
        tick(running, 110);
        assertFalse(running.mRunningParam.isCoolDownPage);
        tick(running, 20);
        run(1100);
        assertTrue(running.mRunningParam.isCoolDownPage);
        assertTrue(running.mRunningParam.alreadyRunDistance >= 1f);
        tick(running, 181);     // the cool-down runs out
        run(100);
        SummaryActivity summary = next(running);
        assertTrue(RunningDataManager.getInstance().totalDistance >= 1f);
    }

    @Test
    public void mediaButtonOfEachSetUpScreenOpensTheMediaSelection() {
        click(home, R.id.btn_classics);
        ClassicsSelectActivity classics = next(home);
        int[] buttons = {R.id.btn_classics_goal, R.id.btn_classics_random_incline, R.id.btn_classics_hill,
                R.id.btn_classics_plateau, R.id.btn_classics_constant_power, R.id.btn_classics_race};
        for (int button : buttons) {
            click(classics, button);
            BaseClassicsActivity setup = next(classics);
            click(setup, R.id.btn_media_start);
            Activity media = next(setup);
            assertTrue(media instanceof MediaSelectActivity);
            media.finish();
            setup.finish();
            run(100);
        }
    }

    private String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
