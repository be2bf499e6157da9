package com.galronor.treadmill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.modeSelectActivity.MediaSelectActivity;
import com.galronor.treadmill.modeSelectActivity.classics.BaseClassicsActivity;
import com.galronor.treadmill.modeSelectActivity.classics.ClassicsSelectActivity;
import com.galronor.treadmill.modeSelectActivity.classics.GoalActivity;
import com.galronor.treadmill.runningActivity.BaseRunningActivity;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.runningActivity.classics.GoalRunningActivity;

import org.junit.Test;

public class ClassicsTest extends AppDriver {

    @Test
    public void goalRunReachesTheDistanceGoal() {
        click(home, R.id.btn_classics);
        ClassicsSelectActivity classics = next(home);
        click(classics, R.id.btn_classics_goal);
        GoalActivity goal = next(classics);
        click(goal, R.id.txt_select_age);
        typeOnKeypad("40");
        click(goal, R.id.txt_select_weight);
        typeOnKeypad("80");
        click(goal, R.id.txt_goal_time);
        // The time field takes two keypad entries, 0 then 20, which it shows as 00:20.
        typeOnKeypad("0");
        typeOnKeypad("20");
        click(goal, R.id.txt_goal_distance);
        typeOnKeypad("1");   // 0.1 km is under the minimum: the keypad raises it to 0.2
        assertEquals("0.2", textOf(goal, R.id.txt_goal_distance));
        click(goal, R.id.txt_goal_calories);
        typeOnKeypad("30");
        assertEquals("00:20", textOf(goal, R.id.txt_goal_time));

        // The rpm is set and given a second before start, so the run begins at a known pace.
        BoardStandIn.setRpm(60);
        run(1000);
        click(goal, R.id.btn_start);
        GoalRunningActivity running = next(goal);
        // Two and a half seconds let the running screen start before its clock is taken over.
        run(2500);
        holdRunClock(running);
        // After 40 run seconds the 0.2 km goal is not reached yet.
        stepRun(running, 40);
        assertEquals(View.GONE, running.findViewById(R.id.img_goal_distance_finish).getVisibility());
        stepRun(running, 20);      // 60 s at 60 rpm: past 0.2 km
        assertEquals(View.VISIBLE, running.findViewById(R.id.img_goal_distance_finish).getVisibility());
        assertEquals(string(R.string.running_text_hint_2), textOf(running, R.id.txt_tip));
        click(running, R.id.btn_running_stop);
        SummaryActivity summary = next(running);
        // After stop, the shared run data holds at least the goal distance.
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
            typeOnKeypad("45");
            click(setup, R.id.txt_select_weight);
            typeOnKeypad("75");
            click(setup, R.id.txt_select_time);
            typeOnKeypad("0");
            typeOnKeypad("10");
            click(setup, R.id.txt_select_max_level);
            typeOnKeypad("10");
            // Cloned so the comparison uses the levels the set-up screen drew before start.
            float[] profile = chartLevels(setup.linChart).clone();
            float top = 0;
            for (float level : profile) {
                assertTrue(level >= 1);
                top = Math.max(top, level);
            }
            // With max level 10, every level is at least 1 and the top is above 5 and at most 10.
            assertTrue(top <= 10 && top > 5);
            click(setup, R.id.btn_start);
            BaseRunningActivity running = next(setup);
            run(2500);
            holdRunClock(running);
            assertArrayEquals(profile, chartLevels(running.lineChartView), 0f);
            stepRun(running, 10);      // 10 minutes: 30 stages of 20 s; checked in the middle of each
            // Stage 0 spans run seconds 0 to 20 and is checked at 10, stage 3 at 70;
            // waitBoardLevel gives the board up to a second to take the level.
            for (int stage = 0; stage < program[1]; stage++) {
                assertEquals("stage " + stage, (int) profile[stage], waitBoardLevel((int) profile[stage]));
                stepRun(running, 20);
            }
            // Random incline runs out its 600 seconds, so its cool-down page comes up and skip
            // ends the run; the others are stopped by hand.
            if (program[1] == 30) {
                run(1100);      // the run has ended: cool-down page, skipped
                click(running, R.id.txt_running_stop_start_skip);
            } else {
                click(running, R.id.btn_running_stop);
            }
            SummaryActivity summary = next(running);
            // After the run the board's level returns to 0.
            assertEquals(0, waitBoardLevel(0));
            // Both screens are finished so the next program starts again from the select screen.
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
        typeOnKeypad("20");   // under 50 W: raised to 50
        assertEquals("50", textOf(setup, R.id.txt_select_target_power));
        // The field is opened again to set 120 W.
        click(setup, R.id.txt_select_target_power);
        typeOnKeypad("120");
        BoardStandIn.setRpm(60);
        run(1000);
        click(setup, R.id.btn_start);
        BaseRunningActivity running = next(setup);
        run(2500);
        holdRunClock(running);
        stepRun(running, 80);
        // The level the run should hold for 120 W at 60 rpm, read from the same table the app
        // uses.
        int atSixty = heldLevel(120, 60);
        assertEquals(atSixty, waitBoardLevel(atSixty));
        BoardStandIn.setRpm(90);
        run(1000);
        stepRun(running, 80);
        int atNinety = heldLevel(120, 90);
        // At 90 rpm a lower level already reaches 120 W.
        assertTrue(atNinety < atSixty);
        assertEquals(atNinety, waitBoardLevel(atNinety));
        click(running, R.id.btn_running_stop);
        next(running);
    }

    /** The first level whose watts at this rpm reach the target. */
    private int heldLevel(int watts, int rpm) {
        // Rows are levels 1 to 30 and each column covers 10 rpm: 60 rpm reads column 5, 90 rpm
        // column 8.
        int[][] table = RunParamTableManager.getInstance(null).wattTable;
        for (int level = 1; level <= 30; level++) {
            if (table[level - 1][rpm / 10 - 1] >= watts) {
                return level;
            }
        }
        // When no level reaches the target, the top level, 30, is the one held.
        return 30;
    }

    @Test
    public void raceEndsAtTheSetDistanceWithTheSummary() {
        click(home, R.id.btn_classics);
        ClassicsSelectActivity classics = next(home);
        click(classics, R.id.btn_classics_race);
        BaseClassicsActivity setup = next(classics);
        click(setup, R.id.txt_select_distance);
        typeOnKeypad("1");
        click(setup, R.id.txt_select_time);
        typeOnKeypad("0");
        typeOnKeypad("10");
        BoardStandIn.setRpm(120);   // 29.7 km/h: 1 km in about 122 s
        run(1000);
        click(setup, R.id.btn_start);
        BaseRunningActivity running = next(setup);
        run(2500);
        holdRunClock(running);
        // At 29.7 km/h, 110 s is about 0.91 km, short of 1 km; 130 s is about 1.07 km, and 1.1 s
        // more lets the cool-down page show.
        stepRun(running, 110);
        assertFalse(running.mRunningParam.isCoolDownPage);
        stepRun(running, 20);
        run(1100);
        assertTrue(running.mRunningParam.isCoolDownPage);
        assertTrue(running.mRunningParam.alreadyRunDistance >= 1f);
        stepRun(running, 181);     // the cool-down runs out
        run(100);
        // The summary starts once the cool-down is over.
        SummaryActivity summary = next(running);
        assertTrue(RunningDataManager.getInstance().totalDistance >= 1f);
    }

    @Test
    public void mediaButtonOfEachSetUpScreenOpensTheMediaSelection() {
        click(home, R.id.btn_classics);
        ClassicsSelectActivity classics = next(home);
        int[] buttons = {R.id.btn_classics_goal, R.id.btn_classics_random_incline, R.id.btn_classics_hill,
                R.id.btn_classics_plateau, R.id.btn_classics_constant_power, R.id.btn_classics_race};
        // Each set-up screen's media button must start MediaSelectActivity; both screens are
        // finished before the next button.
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
}
