/*
 * Runs the quick start workout from the home screen with the board at 60 rpm and heart rate 95. It
 * checks the running readings, level changes from buttons and board keys, the fan, pausing when
 * rpm drops to 0, the pause timeout, stopping to the summary and its saved history, and an error
 * ending. Every test begins with startRun, which keeps the running screen in a field so @After can
 * abort it. Timer expiries are simulated by calling a screen's callback directly. What a finishing
 * screen hands back is read from its result intent and passed on with returnTo.
 */
package com.galronor.treadmill.runningActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.AppDriver;
import com.galronor.treadmill.R;
import com.galronor.treadmill.SummaryActivity;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.db.HistoryDB;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.runningActivity.quickStart.QuickStartRunningActivity;
import com.galronor.treadmill.userActivity.UserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The quick start workout from the home screen with the board pedalling at 60 rpm and a
 * heart rate of 95; its pause, stop, summary, saved history and error ending.
 */
public class QuickStartTest extends AppDriver {

    private QuickStartRunningActivity run;

    @Before
    public void pedal() {
        // The managers are singletons, so login and error state left by an earlier test are reset
        // here.
        UserInfoManager.getInstance().signOut();
        ErrorProcManager.getInstance().isHasERR = false;
        ErrorProcManager.getInstance().err_status = -1;
        BoardStandIn.setRpm(60);
        BoardStandIn.setHeartRate(95);
    }

    /** Static managers outlive the test: abort a run still going (its timers are threads) and sign out. */
    @After
    public void endRun() {
        if (run != null && !run.isFinishing()) {
            // Only a run that has not finished is aborted.
            run.releaseQuitProc(0);
        }
        UserInfoManager.getInstance().signOut();
    }

    @Test
    public void quickStartCountsUpAndLevelAndFanReachTheBoard() {
        startRun(2000);
        // After the 3 s countdown plus 2 s of pedalling, the countdown overlay is gone.
        assertFalse(shown(run, R.id.layout_running_countdown));
        float seconds = seconds(textOf(run, R.id.txt_running_time));
        float distance = number(textOf(run, R.id.txt_running_distance));
        run(2000);
        assertTrue(seconds(textOf(run, R.id.txt_running_time)) > seconds);
        assertTrue(number(textOf(run, R.id.txt_running_distance)) > distance);
        assertTrue(number(textOf(run, R.id.txt_running_calires)) > 0);
        assertEquals("60", textOf(run, R.id.txt_running_rpm));
        // The speed shown is the one the app derives from the board's 60 rpm.
        assertEquals("14.9 km/h", textOf(run, R.id.txt_running_speed));
        assertTrue(number(textOf(run, R.id.txt_running_watt)) > 0);
        assertEquals("95", textOf(run, R.id.txt_running_pulse));
        assertEquals("1", textOf(run, R.id.txt_running_incline));
        assertEquals(1, waitBoardLevel(1));

        // Level trace: 1 plus two ups is 3; one down gives 2, two presses of key 140 give 4, and
        // one press of key 136 returns it to 3.
        click(run, R.id.btn_running_incline_up);
        click(run, R.id.btn_running_incline_up);
        run(300);
        assertEquals("3", textOf(run, R.id.txt_running_incline));
        assertEquals(3, waitBoardLevel(3));
        click(run, R.id.btn_running_incline_down);
        BoardStandIn.pressKey(140);
        BoardStandIn.pressKey(140);
        run(300);
        assertEquals(4, waitBoardLevel(4));
        BoardStandIn.pressKey(136);
        run(300);
        assertEquals("3", textOf(run, R.id.txt_running_incline));
        assertEquals(3, waitBoardLevel(3));

        click(run, R.id.btn_running_fan);
        run(300);
        // The fan state is compared as the enum ordinal the board received.
        assertEquals(SerialCommand.FANSTATUS.TURN_ON_LOWEST_SPEED.ordinal(), BoardStandIn.getFan());
    }

    @Test
    public void rpmZeroPausesPedallingOrKeyResumesAndPauseTimeoutGoesHome() {
        startRun(1000);
        BoardStandIn.setRpm(0);
        // Two seconds at 0 rpm is enough to show the pause page and send the pause status to the
        // board.
        run(2000);
        assertTrue(shown(run, R.id.running_pause_page));
        assertEquals(SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal(), BoardStandIn.getRunStatus());
        float pausedAt = seconds(textOf(run, R.id.txt_running_time));

        BoardStandIn.setRpm(60);
        // Pedalling again resumes without any touch, and the time carries on past where it paused.
        run(2000);
        assertFalse(shown(run, R.id.running_pause_page));
        assertTrue(seconds(textOf(run, R.id.txt_running_time)) > pausedAt);

        BoardStandIn.setRpm(0);
        run(2000);
        assertTrue(shown(run, R.id.running_pause_page));
        // Key 204 leaves the pause page even with rpm still 0.
        BoardStandIn.pressKey(204);
        run(300);
        assertFalse(shown(run, R.id.running_pause_page));

        // still no rpm: paused again; then the pause page's 10-minute timer fires (its callback,
        // as the timer thread calls it)
        run(2000);
        assertTrue(shown(run, R.id.running_pause_page));
        run.callback();
        run(300);
        assertTrue(run.isFinishing());
        Intent result = shadowOf(run).getResultIntent();
        // The defaults differ from the expected values, so a missing extra fails these assertions.
        assertFalse(result.getBooleanExtra("is_finish", true));
        assertEquals(6001, result.getIntExtra("is_sales", 0));
        returnTo(home, run);
        assertTrue(shown(home, R.id.rl_ad));
    }

    @Test
    public void stopOpensTheSummaryWithTheRunsTotalsAndPagesAndItTimesOutHome() {
        startRun(3000);
        // Raising the rate to 105 for the last 2 s puts the run's average strictly between 95 and
        // 105.
        BoardStandIn.setHeartRate(105);
        run(2000);
        String time = textOf(run, R.id.txt_running_time);
        String distance = textOf(run, R.id.txt_running_distance);
        String calories = textOf(run, R.id.txt_running_calires);
        click(run, R.id.btn_running_stop);
        SummaryActivity summary = next(run);

        // A delta of 0 means the summary must match the running screen's readings at the moment of
        // stop exactly.
        assertEquals(seconds(time), seconds(page(summary, 0, R.id.tv_summary_time)), 0);
        assertEquals(number(distance), number(page(summary, 0, R.id.tv_summary_distance)), 0);
        assertEquals(number(calories), number(page(summary, 0, R.id.tv_summary_calories)), 0);
        assertEquals("1", page(summary, 0, R.id.tv_summary_avg_level));
        int hr = (int) number(page(summary, 0, R.id.tv_summary_average_heart_rate));
        assertTrue(hr > 95 && hr < 105);
        assertEquals("1", page(summary, 1, R.id.tv_summary_p3_average_incline));
        assertEquals("60", page(summary, 2, R.id.tv_summary_p2_average_speed));
        assertEquals("" + hr, page(summary, 3, R.id.tv_summary_p4_average_heart_rate));

        // the summary's 5-minute timer fires: back home as a finished run
        summary.callback();
        run(200);
        assertTrue(summary.isFinishing());
        assertTrue(shadowOf(summary).getResultIntent().getBooleanExtra("is_finish", false));
        // Passing the summary's result back also finishes the running screen.
        returnTo(run, summary);
        assertTrue(run.isFinishing());
    }

    @Test
    public void summaryAddsTheRunToTheUsersHistoryOnceAndContinueOpensTheUsers() {
        UserInfoManager.getInstance().login(7, 0);
        startRun(3000);
        click(run, R.id.btn_running_stop);
        Intent intent = shadowOf(run).getNextStartedActivity();
        // The summary is built from the started intent so the test holds its controller and can
        // drive pause and resume itself.
        ActivityController<SummaryActivity> summary = Robolectric.buildActivity(SummaryActivity.class, intent).setup();
        run(200);
        int runSeconds = (int) seconds(page(summary.get(), 0, R.id.tv_summary_time));
        // A second resume must not save the run again; one row is still expected after it.
        summary.pause().resume();
        run(200);

        List<HistoryDB> rows = LitePal.where("user_id=?", "7").find(HistoryDB.class);
        assertEquals(1, rows.size());
        // This is the user's only row, so the overall and the recent time both equal this run's
        // seconds.
        assertEquals(runSeconds, rows.get(0).getTotal_time());
        assertEquals(runSeconds, rows.get(0).getRecent_total_time());
        assertTrue(rows.get(0).getTotal_distance() > 0);

        click(summary.get(), R.id.btn_user_continue);
        // The is_summary flag passes back through the running screen to home, which then starts
        // UserActivity.
        assertTrue(shadowOf(summary.get()).getResultIntent().getBooleanExtra("is_summary", false));
        returnTo(run, summary.get());
        returnTo(home, run);
        assertEquals(UserActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void summaryHomeSignsTheUserOut() {
        UserInfoManager.getInstance().login(7, 0);
        startRun(1000);
        click(run, R.id.btn_running_stop);
        SummaryActivity summary = next(run);
        click(summary, R.id.btn_summary_home);
        assertTrue(summary.isFinishing());
        assertFalse(UserInfoManager.getInstance().isLogin());
        assertTrue(shadowOf(summary).getResultIntent().getBooleanExtra("is_finish", false));
    }

    @Test
    public void boardErrorEndsTheRunAndHomeShowsIt() {
        startRun(1000);
        // The board reports error 5; within 500 ms the run finishes and passes the code back as
        // error_code.
        BoardStandIn.setError(5);
        run(500);
        assertTrue(run.isFinishing());
        Intent result = shadowOf(run).getResultIntent();
        assertFalse(result.getBooleanExtra("is_finish", true));
        assertEquals(5, result.getIntExtra("error_code", 0));
        returnTo(home, run);
        assertTrue(shown(home, R.id.error_status_layout));
    }

    /** Home's quick start, then the 3-2-1 countdown and some pedalling. */
    private void startRun(long pedalMs) {
        click(home, R.id.btn_quick_start);
        run = next(home);
        // The first 3000 ms cover the 3-2-1 countdown; pedalMs is the pedalling after it.
        run(3000 + pedalMs);
    }

    /** Swipes the summary's pager to this page and reads a text on it. */
    private String page(SummaryActivity summary, int page, int id) {
        ((ViewPager) summary.findViewById(R.id.vp)).setCurrentItem(page);
        run(100);
        return textOf(summary, id);
    }

    private static boolean shown(Activity screen, int id) {
        // Checks only this view's own visibility, not its parents', unlike isShown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
