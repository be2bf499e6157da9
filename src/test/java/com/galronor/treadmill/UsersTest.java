/*
 * Checks user accounts from the home screen. It covers creating and editing a profile that
 * survives a restart, password login and logout, deleting a user together with its rows,
 * favourites saved from a run's summary and started again, workout history, and the custom workout
 * profile. Tests go through the real screens and keypad, then check the LitePal tables or the
 * running data and user managers. Rows that would need a long run are saved straight to the
 * database instead. noUser runs before each test to sign out any user left logged in and to reset
 * the error manager. arrive waits for the user screen's slots before a test uses them.
 */
package com.galronor.treadmill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.db.FavoriteDB;
import com.galronor.treadmill.db.HistoryDB;
import com.galronor.treadmill.db.RunningDataDB;
import com.galronor.treadmill.db.UserInfoDB;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.modeSelectActivity.classics.BaseClassicsActivity;
import com.galronor.treadmill.modeSelectActivity.classics.ClassicsSelectActivity;
import com.galronor.treadmill.runningActivity.BaseRunningActivity;
import com.galronor.treadmill.runningActivity.hrcs.HrcsRunningActivity;
import com.galronor.treadmill.runningActivity.quickStart.QuickStartRunningActivity;
import com.galronor.treadmill.runningActivity.userCustom.UserCustomRunningActivity;
import com.galronor.treadmill.userActivity.CustomWorkoutActivity;
import com.galronor.treadmill.userActivity.FavoriteActivity;
import com.galronor.treadmill.userActivity.UserActivity;
import com.galronor.treadmill.userActivity.UserInfoActivity;
import com.galronor.treadmill.userActivity.WorkoutHistoryActivity;
import com.galronor.treadmill.widget.LineChartView;

import org.junit.Before;
import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Users, favourites, workout history and the custom workout, from the home screen. */
public class UsersTest extends AppDriver {

    /**
     * The managers reached through getInstance keep their state from one test to the next, so each
     * test starts by resetting them here.
     */
    @Before
    public void noUser() {
        // a user left logged in by an earlier test: sign out and let home show the guest layout
        if (UserInfoManager.getInstance().isLogin()) {
            UserInfoManager.getInstance().signOut();
            // Resuming home after signing out lets it switch to the guest layout before the test
            // begins.
            resume(home);
        }
        // Resets the error manager's flag and status to the values these tests start from.
        ErrorProcManager.getInstance().isHasERR = false;
        ErrorProcManager.getInstance().err_status = -1;
    }

    @Test
    public void createAndEditUserKeepsValuesAfterRestart() {
        UserActivity users = open(home, R.id.btn_user);
        // Choosing the empty second slot creates a user named after the slot, "2", with age 35.
        click(users, R.id.rb_add_2);
        UserInfoActivity info = open(users, R.id.btn_user_info);
        assertEquals("2", textOf(info, R.id.tv_user_name));
        assertEquals("35", textOf(info, R.id.tv_age));

        ((TextView) info.findViewById(R.id.tv_user_name)).setText("ANNA");
        click(info, R.id.tv_password);
        typeOnKeypad("1234");
        click(info, R.id.tv_age);
        typeOnKeypad("42");
        click(info, R.id.tv_weight);
        typeOnKeypad("65");
        click(info, R.id.tv_height);
        typeOnKeypad("170");
        click(info, R.id.tv_program_time);
        // Program time takes two entries, 1 and then 15, and is shown below as 01:15.
        typeOnKeypad("1");
        typeOnKeypad("15");
        click(info, R.id.tv_heart_rate);
        typeOnKeypad("120");
        // Next is pressed twice. The avatar that fields reads afterwards is the
        // btn_user_info_user_3 drawable, as the expected string below checks.
        click(info, R.id.btn_info_next);
        click(info, R.id.btn_info_next);
        // Captures the screen as typed, to compare with what a fresh screen loads from the
        // database.
        String[] shown = fields(info);
        click(info, R.id.btn_back);
        back(users, info);

        // restart: new managers, a new home and user screen reading the database
        UserInfoManager.getInstance().resetUserInfo();
        home = Robolectric.buildActivity(IDLEActivity.class).setup().get();
        run(300);
        users = open(home, R.id.btn_user);
        assertEquals("ANNA", textOf(users, R.id.tv_name_2));
        click(users, R.id.rb_add_2);
        // Slot 2 now has a password, so choosing it asks for the password, and 1234 logs ANNA in.
        typeOnKeypad("1234");
        info = open(users, R.id.btn_user_info);
        // The saved values as displayed: units are added to weight, height and heart rate, and the
        // program time shows as 01:15.
        assertEquals("ANNA|1234|42|65 kg|170 CM|01:15|120 bpm|" + R.drawable.btn_user_info_user_3,
                String.join("|", shown));
        assertEquals(String.join("|", shown), String.join("|", fields(info)));

        // a second user beside the first
        click(info, R.id.btn_back);
        back(users, info);
        click(users, R.id.rb_add_3);
        info = open(users, R.id.btn_user_info);
        assertEquals("3", textOf(info, R.id.tv_user_name));
        click(info, R.id.btn_back);
        back(users, info);
        assertEquals("ANNA", textOf(users, R.id.tv_name_2));
        assertEquals("3", textOf(users, R.id.tv_name_3));
        // Exactly two users with serial_num above 0: ANNA and the new user "3".
        assertEquals(2, LitePal.where("serial_num > ?", "0").find(UserInfoDB.class).size());
    }

    @Test
    public void passwordLoginRefusesWrongPasswordAndHomeLogsOut() {
        // BOB is written straight to the database in slot 1 with a password, so the user screen
        // must load him from there.
        UserInfoDB bob = new UserInfoDB(1, "BOB");
        bob.setDefaultData();
        bob.setPassword("4321");
        bob.save();
        UserActivity users = open(home, R.id.btn_user);
        assertEquals("BOB", textOf(users, R.id.tv_name_1));
        click(users, R.id.rb_add_1);
        assertTrue(users.findViewById(R.id.rl_pwd).isShown());
        // A wrong password shows an alert, leaves nobody logged in and keeps the workout button
        // disabled.
        typeOnKeypad("1111");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(UserInfoManager.getInstance().isLogin());
        assertFalse(users.findViewById(R.id.btn_choose_workout).isEnabled());

        // Four backspaces clear the wrong digits before the right password is typed.
        typeOnKeypad("\b\b\b\b4321");
        assertTrue(UserInfoManager.getInstance().isLogin());
        assertEquals(bob.getId(), UserInfoManager.getInstance().getUserId());
        assertEquals("BOB", UserInfoManager.getInstance().getmUserName());
        assertFalse(users.findViewById(R.id.rl_pwd).isShown());

        click(users, R.id.btn_choose_workout);
        back(home, users);
        // While a user is logged in, home shows its home button instead of the user button, and
        // pressing that button signs the user out.
        assertTrue(home.findViewById(R.id.btn_home).isShown());
        assertFalse(home.findViewById(R.id.btn_user).isShown());
        click(home, R.id.btn_home);
        assertFalse(UserInfoManager.getInstance().isLogin());
        assertTrue(home.findViewById(R.id.btn_user).isShown());

        // the service password opens any user
        users = open(home, R.id.btn_user);
        click(users, R.id.rb_add_1);
        typeOnKeypad("7699");
        assertTrue(UserInfoManager.getInstance().isLogin());
    }

    @Test
    public void deletingUserRemovesFavouritesHistoryAndFreesSlot() {
        UserActivity users = open(home, R.id.btn_user);
        click(users, R.id.rb_add_1);
        UserInfoActivity info = open(users, R.id.btn_user_info);
        // The new user's id is read now, so that rows can be saved for this user before the
        // delete.
        int id = UserInfoManager.getInstance().getUserId();
        // earlier runs of this user: a favourite with its levels, and history
        FavoriteDB fav = new FavoriteDB(id);
        fav.save();
        // These two rows point to the favourite, not to the user, so the delete must follow
        // favorite_id as well.
        new RunningDataDB(fav.getId()).save();
        new RunningDataDB(fav.getId()).save();
        new HistoryDB(id).save();

        click(info, R.id.btn_delete);
        assertTrue(info.findViewById(R.id.rl_delete).isShown());
        // Confirming deletes the user. Each table is then queried for any rows left behind.
        click(info, R.id.btn_pop_yes);
        back(users, info);
        assertEquals(0, LitePal.where("id = ?", "" + id).find(UserInfoDB.class).size());
        assertEquals(0, LitePal.where("user_id = ?", "" + id).find(FavoriteDB.class).size());
        assertEquals(0, LitePal.where("favorite_id = ?", "" + fav.getId()).find(RunningDataDB.class).size());
        assertEquals(0, LitePal.where("user_id = ?", "" + id).find(HistoryDB.class).size());
        assertFalse(UserInfoManager.getInstance().isLogin());
        // The freed slot shows its own number again.
        assertEquals("1", textOf(users, R.id.tv_name_1));

        // the slot is free: it makes a new user again
        click(users, R.id.rb_add_1);
        info = open(users, R.id.btn_user_info);
        assertEquals("1", textOf(info, R.id.tv_user_name));
        // The new user must get a new id rather than the deleted one.
        assertTrue(UserInfoManager.getInstance().getUserId() != id);
    }

    @Test
    public void runSavedAsFavouriteFromSummaryStartsAgainWithItsSettingsAndLevels() {
        UserActivity users = loggedInUser();
        click(users, R.id.btn_choose_workout);
        back(home, users);
        ClassicsSelectActivity classics = open(home, R.id.btn_classics);
        BaseClassicsActivity setup = open(classics, R.id.btn_classics_hill);
        click(setup, R.id.txt_select_time);
        // Time is entered as 0 and then 20, which is 20 minutes. It is stored as 20 * 60 = 1200 s,
        // as checked below.
        typeOnKeypad("0");
        typeOnKeypad("20");
        click(setup, R.id.txt_select_max_level);
        typeOnKeypad("10");
        // The hill profile is copied after the maximum level is set to 10. The copy is the
        // expected level list for the saved favourite and for its rerun.
        float[] profile = chartLevels(setup.findViewById(R.id.select_line_chart)).clone();
        // Pedalling at 60 rpm through the 3.5 s before stop gives the run something to count.
        BoardStandIn.setRpm(60);
        BaseRunningActivity run = open(setup, R.id.btn_start);
        run(3500);
        click(run, R.id.btn_running_stop);
        SummaryActivity summary = next(run);

        FavoriteActivity fav = open(summary, R.id.btn_save_favorite);
        click(fav, R.id.include_1);
        // First save, into the empty slot 1.
        saveName(fav, R.id.include_1, "FIRST");
        assertTrue(fav.findViewById(R.id.rl_saved).isShown());
        idleFor(3100);     // "saved", then the screen closes itself
        back(summary, fav);
        // again into the taken slot: overwrite is asked first
        fav = open(summary, R.id.btn_save_favorite);
        assertEquals("FIRST", favName(fav, R.id.include_1));
        click(fav, R.id.include_1);
        // The slot holds FIRST, so tapping it asks whether to overwrite before a name can be
        // typed.
        assertTrue(fav.findViewById(R.id.rl_program_overwrite).isShown());
        click(fav, R.id.btn_pop_yes);
        saveName(fav, R.id.include_1, "HILLS");
        idleFor(3100);     // "saved", then the screen closes itself
        back(summary, fav);
        List<FavoriteDB> rows = LitePal.where("user_id = ?", "" + UserInfoManager.getInstance().getUserId()).find(FavoriteDB.class);
        // The overwrite replaced the row: the user still has one favourite, now named HILLS, with
        // the same profile and 1200 s.
        assertEquals(1, rows.size());
        assertEquals("HILLS", rows.get(0).getName());
        assertArrayEquals(profile, rows.get(0).getInclineList(), 0f);
        assertEquals(20 * 60, rows.get(0).getTime());

        // Continue unwinds the screens back to home, which then leads on to the user screen.
        click(summary, R.id.btn_user_continue);
        back(run, summary);
        back(setup, run);
        back(classics, setup);
        back(home, classics);
        users = arrive(home);
        fav = open(users, R.id.btn_favorite);
        assertEquals("HILLS", favName(fav, R.id.include_1));
        click(fav, R.id.include_1);
        BaseRunningActivity again = open(fav, R.id.btn_start);
        // The favourite starts the same running screen class as the original hill run, with the
        // same 1200 s target.
        assertEquals(run.getClass(), again.getClass());
        assertEquals(20 * 60, (long) RunningDataManager.getInstance().targetTime);
        run(3500);
        assertArrayEquals(profile, chartLevels(again.lineChartView), 0f);
        // The board must reach the level of the profile's first stage.
        assertEquals((int) profile[0], waitBoardLevel((int) profile[0]));
    }

    @Test
    public void favouriteStartsWithItsOwnAgeAndWeightForItsMode() {
        UserActivity users = loggedInUser();
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_QUICK_START.ordinal();   // the last run
        // The favourite's mode, age, weight and heart rate target all differ from the quick start
        // set above, so the checks prove the values come from this row.
        FavoriteDB saved = new FavoriteDB(UserInfoManager.getInstance().getUserId());
        saved.setType(CTConstant.RunMode.IDLE_HRCS_TARGET.ordinal());
        saved.setAge(60);
        saved.setWeight(90);
        saved.setTime(600);
        saved.setHrc(120);
        saveWithStages(saved);
        FavoriteActivity fav = open(users, R.id.btn_favorite);
        click(fav, R.id.include_1);
        click(fav, R.id.btn_start);
        // Starting it must launch the HRCS running screen and load mode, age 60, weight 90 and
        // target 120 into the managers.
        assertEquals(HrcsRunningActivity.class.getName(), shadowOf(fav).getNextStartedActivity().getComponent().getClassName());
        assertEquals(CTConstant.RunMode.IDLE_HRCS_TARGET.ordinal(), RunningDataManager.getInstance().mRunMode);
        assertEquals(60, UserInfoManager.getInstance().getmRunAge());
        assertEquals(90f, UserInfoManager.getInstance().getmRunWeight(), 0);
        assertEquals(120, RunningDataManager.getInstance().targetHrc);
    }

    @Test
    public void hiitFavouriteRunsAStageForEachTenSeconds() {
        UserActivity users = loggedInUser();
        int[][] workRest = {{20, 30}, {10, 30}};   // 2v3, then the default 1v3
        // Two favourites, with 20 s and 10 s of work, each with 30 s of rest and 3 repetitions.
        for (int[] times : workRest) {
            FavoriteDB saved = new FavoriteDB(UserInfoManager.getInstance().getUserId());
            saved.setType(CTConstant.RunMode.IDLE_INTERVAL_HIIT.ordinal());
            saved.setWork_time(times[0]);
            saved.setRest_time(times[1]);
            saved.setRepetition(3);
            saveWithStages(saved);
        }
        FavoriteActivity fav = open(users, R.id.btn_favorite);
        click(fav, R.id.include_1);
        click(fav, R.id.btn_start);
        // 20 + 30 = 50 s per repetition gives 5 stages of 10 s, and 5 × 3 repetitions = 15 stages.
        assertEquals(5 * 3, RunningDataManager.getInstance().totalStageNum);
        click(fav, R.id.include_2);
        click(fav, R.id.btn_start);
        // 10 + 30 = 40 s per repetition gives 4 stages, and 4 × 3 = 12 stages.
        assertEquals(4 * 3, RunningDataManager.getInstance().totalStageNum);
    }

    @Test
    public void historyShowsRecentAndLifetimeTotalsAndClears() {
        UserActivity users = loggedInUser();
        // An earlier history row of 3600 s, one hour, so the lifetime total reads one hour more
        // than the recent run.
        HistoryDB earlier = new HistoryDB(UserInfoManager.getInstance().getUserId());
        earlier.setTotal_time(3600);
        earlier.save();
        click(users, R.id.btn_choose_workout);
        back(home, users);
        // A quick start stopped after a few seconds becomes the recent run.
        QuickStartRunningActivity run = quickStart();
        click(run, R.id.btn_running_stop);
        SummaryActivity summary = next(run);
        click(summary, R.id.btn_user_continue);
        back(run, summary);
        back(home, run);
        users = arrive(home);
        UserInfoActivity info = open(users, R.id.btn_user_info);
        assertTrue(info.findViewById(R.id.btn_workout_history).isEnabled());
        WorkoutHistoryActivity history = open(info, R.id.btn_workout_history);
        String recent = textOf(history, R.id.tv_recent_time);
        // The recent run must last between 1 and 9 seconds.
        assertTrue(recent, recent.matches("00:00:0[1-9]"));
        // Lifetime is 3600 s plus the recent run. For example, 00:00:04 becomes 01:00:04, so only
        // the hour field differs.
        assertEquals("01:" + recent.substring(3), textOf(history, R.id.tv_lifetime_time));

        // Clearing deletes the user's history rows and sets both totals to zero. With no history
        // left, the history button is disabled afterwards.
        click(history, R.id.btn_diagnostic_err_history_clear);
        assertEquals(0, LitePal.where("user_id = ?", "" + UserInfoManager.getInstance().getUserId()).find(HistoryDB.class).size());
        assertEquals("00:00:00", textOf(history, R.id.tv_recent_time));
        assertEquals("00:00:00", textOf(history, R.id.tv_lifetime_time));
        click(history, R.id.btn_back);
        back(info, history);
        assertFalse(info.findViewById(R.id.btn_workout_history).isEnabled());
    }

    @Test
    public void customWorkoutProfileIsKeptAndRuns() {
        UserActivity users = loggedInUser();
        UserInfoActivity info = open(users, R.id.btn_user_info);
        CustomWorkoutActivity custom = open(info, R.id.btn_custom_workout);
        // Six presses of Up on the first point and a net three on the second give 3.0 and 1.5,
        // which is 0.5 per press starting from 0.
        for (int i = 0; i < 6; i++) {
            click(custom, R.id.btn_up);
        }
        // Selects point 1 by touching where the chart drew it.
        tapPoint(custom, 1);
        for (int i = 0; i < 4; i++) {
            click(custom, R.id.btn_up);
        }
        click(custom, R.id.btn_down);
        // For the second point the value field shows 1, while the chart holds 1.5.
        assertEquals("1", textOf(custom, R.id.tv_custom_value));
        click(custom, R.id.btn_back);
        back(info, custom);

        // Reopening the screen shows the stored profile: 3.0, 1.5, then 0 for the untouched third
        // point.
        custom = open(info, R.id.btn_custom_workout);
        float[] levels = chartLevels(custom.findViewById(R.id.min_chart_view));
        assertEquals(3.0f, levels[0], 0);
        assertEquals(1.5f, levels[1], 0);
        assertEquals(0f, levels[2], 0);
        BoardStandIn.setRpm(60);
        UserCustomRunningActivity run = open(custom, R.id.btn_start);
        run(3500);
        assertArrayEquals(levels, chartLevels(run.lineChartView), 0f);
        // The running screen shows the first point's level as 3, and the board must reach that
        // level.
        assertEquals("3", textOf(run, R.id.txt_running_incline));
        assertEquals(3, waitBoardLevel(3));
    }

    // ---- driving helpers ----

    /** Home → users → an empty slot → a new user, logged in; back on the user screen. */
    private UserActivity loggedInUser() {
        UserActivity users = open(home, R.id.btn_user);
        // Choosing the empty slot 1 and opening its info screen creates a new user and logs them
        // in, as the assert below checks.
        click(users, R.id.rb_add_1);
        UserInfoActivity info = open(users, R.id.btn_user_info);
        click(info, R.id.btn_back);
        back(users, info);
        assertTrue(UserInfoManager.getInstance().isLogin());
        return users;
    }

    /** Home's quick start, pedalling through the countdown and a second more. */
    private QuickStartRunningActivity quickStart() {
        BoardStandIn.setRpm(60);
        click(home, R.id.btn_quick_start);
        QuickStartRunningActivity run = next(home);
        run(4000);
        return run;
    }

    /** Types a name into the favourite slot and presses the keyboard's Done. */
    private void saveName(FavoriteActivity fav, int include, String name) {
        EditText edit = fav.findViewById(include).findViewById(R.id.tv_favorite_name);
        edit.setText(name);
        // Done on the editor triggers the save, and 100 ms lets the save run.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        run(100);
    }

    private static String favName(FavoriteActivity fav, int include) {
        return textOf(fav.findViewById(include), R.id.tv_favorite_name);
    }

    /** Draws the chart, then taps the point with this index. */
    private void tapPoint(CustomWorkoutActivity custom, int point) {
        LineChartView chart = custom.findViewById(R.id.min_chart_view);
        // The chart is drawn first, on a bitmap of at least 1×1 because the view may have zero
        // size here, so that levelData holds the drawn x and y of each point.
        chart.draw(new Canvas(Bitmap.createBitmap(Math.max(1, chart.getWidth()), Math.max(1, chart.getHeight()), Bitmap.Config.ARGB_8888)));
        float[][] data = field(chart, "levelData");
        long t = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms apart, at the same point, make one tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, data[point][0], data[point][1], 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, data[point][0], data[point][1], 0));
        run(100);
    }

    /** The profile as the user info screen shows it; the last entry names the avatar's resource. */
    private static String[] fields(UserInfoActivity info) {
        ImageView img = info.findViewById(R.id.img_user);
        // Eight entries: seven texts, then the avatar's resource id as a string, in the order the
        // expected string in the create-and-edit test uses.
        return new String[]{textOf(info, R.id.tv_user_name), textOf(info, R.id.tv_password), textOf(info, R.id.tv_age),
                textOf(info, R.id.tv_weight), textOf(info, R.id.tv_height), textOf(info, R.id.tv_program_time),
                textOf(info, R.id.tv_heart_rate), String.valueOf(shadowOf(img.getDrawable()).getCreatedFromResId())};
    }

    /** Sets up the screen that this one started last. */
    @Override
    protected <T extends Activity> T arrive(Activity from) {
        T screen = super.arrive(from);
        // Robolectric answers getCurrentFocus() from its own field: give it the window's focus
        shadowOf(screen).setCurrentFocus(screen.getWindow().getDecorView().findFocus());
        if (screen instanceof UserActivity) {
            // the six slots come from the database on a worker thread
            for (int i = 0; i < 60 && !screen.findViewById(R.id.rg_user).isShown(); i++) {
                run(50);
            }
        }
        return screen;
    }

    /** Saves the favourite with its 30 stages, as the favourites screen reads it. */
    private static void saveWithStages(FavoriteDB favourite) {
        // The favourite is saved first so that its id exists for the stage rows that refer to it.
        favourite.save();
        for (int i = 0; i < 30; i++) {
            new RunningDataDB(favourite.getId()).save();
        }
    }
}
