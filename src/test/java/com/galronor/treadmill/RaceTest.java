/*
 * Drives the online race end to end through its screens: each test starts a local race server,
 * opens the login screen from the app's launcher entry, and types and clicks into its real views.
 * Server-side state is staged directly on the server object (rooms, seated racers, reported
 * distances). Results are checked against what the server recorded: requests, socket messages,
 * open rooms and members. UserInfoMg and ErrorProcManager are singletons that keep their state
 * between tests, so setup clears them before each test, and teardown resets the board's rpm and
 * stops the server.
 */
package com.galronor.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.galronor.standin.BoardStandIn;
import com.galronor.standin.RaceServerStandIn;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.race.UserInfoMg;
import com.galronor.treadmill.race.activity.CompetitionRelatedActivity;
import com.galronor.treadmill.race.activity.LoginActivity;
import com.galronor.treadmill.runningActivity.classics.RaceRunningActivity1;
import com.galronor.treadmill.runningActivity.classics.RaceRunningParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * The online race from its launcher entry (LoginActivity) against the race server stand-in. The
 * JDK's own TLS on both sides (the host's Conscrypt can't start the JDK's HTTPS server).
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RaceTest extends ServiceDriver {

    /**
     * Started fresh in each setup and stopped in teardown; tests use it both to stage other racers
     * and to read back what the app sent.
     */
    private RaceServerStandIn race;
    /**
     * Built from the launcher intent; register and the login steps type into its form, and the
     * lobby is the activity it starts next.
     */
    private LoginActivity login;

    @Before
    public void startRaceServer() {
        race = RaceServerStandIn.start();
        // The singleton keeps its token, room type and error flag from earlier tests, so each test
        // starts logged out with no pending error.
        UserInfoMg.getInstance().setToken(null);
        UserInfoMg.getInstance().roomType = 0;
        ErrorProcManager.getInstance().isHasERR = false;
        // the race's own launcher entry
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(home.getPackageName());
        // The manifest must list LoginActivity among the launcher activities of the package; the
        // |= keeps the flag true once any resolved entry matches.
        boolean listed = false;
        for (ResolveInfo info : home.getPackageManager().queryIntentActivities(main, 0)) {
            listed |= info.activityInfo.name.equals(LoginActivity.class.getName());
        }
        assertTrue(listed);
        // Built with the same launcher intent and taken through setup (create, start, resume), so
        // the screen is live before a test types into it.
        login = Robolectric.buildActivity(LoginActivity.class, main).setup().get();
        run(200);
    }

    @After
    public void stopRaceServer() {
        // The racing test raises the rpm to 60 through a static call, so it is set back to 0 here
        // before the next test.
        BoardStandIn.setRpm(0);
        race.stop();
    }

    @Test
    public void aNewRacerRegistersLogsInAndSeesTheRooms() {
        // A room from another racer, opened on the server before login, so the lobby's first room
        // list should hold exactly this one.
        int bobsRoom = race.openRoom("bob", 1, 5, 2);
        CompetitionRelatedActivity lobby = register("alice", "secret1");
        assertEquals("alice", UserInfoMg.getInstance().getNickName());
        assertTrue(UserInfoMg.getInstance().getToken() != null);
        run(500);
        ListView rooms = lobby.findViewById(R.id.list_view);
        // The list comes from GET /restapi/game/rooms: one adapter item, whose room_no matches the
        // room bob opened.
        assertEquals(1, rooms.getAdapter().getCount());
        assertTrue(race.getRequests().contains("GET /restapi/game/rooms"));
        assertEquals(bobsRoom, ((com.galronor.treadmill.race.bean.RoomBean) rooms.getAdapter().getItem(0)).room_no);

        // a wrong password is refused with the server's answer
        type(login, R.id.tv_user_name, "alice");
        type(login, R.id.tv_password, "wrong");
        click(login, R.id.btn_login);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("wrong username or password"), 3000);
        assertTrue(shadowOf(login).getNextStartedActivity() == null);
    }

    @Test
    public void aRoomWithASecondRacerRacesWithLiveRankingToTheSummary() {
        CompetitionRelatedActivity lobby = register("alice", "secret1");
        // Creates a room through the lobby form with time 5, incline 2, level 3 and two persons.
        click(lobby, R.id.btn_create);
        type(lobby, R.id.tv_room_name, "evening");
        type(lobby, R.id.tv_time, "5");
        type(lobby, R.id.tv_incline, "2");
        type(lobby, R.id.tv_level, "3");
        type(lobby, R.id.tv_person_num, "2");
        click(lobby, R.id.btn_gen_room);
        // The server records the room when the create request arrives; the extra run lets the
        // lobby handle the reply before it is checked as the current room with the start panel
        // shown.
        waitFor(() -> !race.getOpenRooms().isEmpty(), 3000);
        run(500);
        int no = race.getOpenRooms().get(0);
        assertEquals(no, UserInfoMg.getInstance().getmCurRoom().room_no);
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.layout_start_room).getVisibility());

        // A second racer joins on the server side; the lobby's tip list must end with his join
        // notice.
        race.seatRacer(no, "bob");
        run(300);
        ListView tips = lobby.findViewById(R.id.txt_game_tip);
        assertTrue(String.valueOf(tips.getAdapter().getItem(tips.getAdapter().getCount() - 1)).endsWith("bob joined the room"));

        // ready-go: the server begins the race for both
        click(lobby, R.id.btn_start_game);
        // The start button must reach the server as a readygo socket message before the running
        // screen can be taken.
        waitFor(() -> race.getReceived().contains("{\"action\":\"readygo\"}"), 2000);
        run(300);
        RaceRunningActivity1 run = next(lobby);
        // With the belt at 60 rpm the running screen reports distance; the wait holds until a
        // score message came in and the server holds a nonzero distance for alice.
        BoardStandIn.setRpm(60);
        waitFor(() -> race.getReceived().stream().anyMatch(m -> m.contains("score")
                && !race.getDistance("alice").equals("0.00")), 8000);

        // bob's 0.50 must land in listJoinDis and move his runner icon: the expected left margin
        // is the x that RaceRunningParam gives for 0.5, minus the dp_px_195_x dimension.
        race.runRacer(no, "bob", "0.50");
        int[] at = ((RaceRunningParam) run.mRunningParam).getDistancePosition(0.5f);
        int left = at[0] - run.getResources().getDimensionPixelSize(R.dimen.dp_px_195_x);
        waitFor(() -> run.listJoinDis != null && !run.listJoinDis.isEmpty()
                && "0.50".equals(run.listJoinDis.get(0).getDistance())
                && ((FrameLayout.LayoutParams) run.img_running_use[0].getLayoutParams()).leftMargin == left, 5000);

        // Force finishing ends the race and opens the summary screen.
        click(run, R.id.txt_running_force_finish);
        SummaryActivity summary = next(run);
        assertTrue(summary != null);
    }

    @Test
    public void aGuestLeavesARoomTheOwnerClosesOneAndLogsOut() {
        int bobsRoom = race.openRoom("bob", 1, 5, 2);
        CompetitionRelatedActivity lobby = register("alice", "secret1");
        run(500);
        ListView rooms = lobby.findViewById(R.id.list_view);
        // Selects the first listed room and joins it; the server's member list must gain alice,
        // and back must remove her and return the lobby to its selection panel.
        rooms.performItemClick(rooms.getChildAt(0), 0, 0);
        click(lobby, R.id.btn_join_game);
        waitFor(() -> race.getMembers(bobsRoom).contains("alice"), 3000);
        run(300);
        click(lobby, R.id.btn_back);
        waitFor(() -> !race.getMembers(bobsRoom).contains("alice"), 2000);
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.layout_select).getVisibility());

        // her own room, closed again
        click(lobby, R.id.btn_create);
        type(lobby, R.id.tv_room_name, "mine");
        type(lobby, R.id.tv_time, "5");
        type(lobby, R.id.tv_incline, "1");
        type(lobby, R.id.tv_level, "1");
        type(lobby, R.id.tv_person_num, "2");
        click(lobby, R.id.btn_gen_room);
        waitFor(() -> race.getOpenRooms().size() == 2, 3000);
        run(300);
        click(lobby, R.id.btn_back);
        waitFor(() -> race.getOpenRooms().size() == 1, 2000);

        // Logout finishes the lobby and clears the token held in UserInfoMg.
        click(lobby, R.id.btn_logout);
        assertTrue(lobby.isFinishing());
        assertTrue(UserInfoMg.getInstance().getToken() == null);
    }

    @Test
    public void anOwnerReopensHerRoomFromTheListAndStartsIt() {
        // her room, still open from an earlier session, with bob in it
        int mine = race.openRoom("alice", 1, 5, 2);
        race.seatRacer(mine, "bob");
        type(login, R.id.tv_user_name, "alice");
        type(login, R.id.tv_password, "pw-alice");
        click(login, R.id.btn_login);
        // peekNextStartedActivity polls without taking the started intent off the queue, so next
        // can still take the lobby afterwards.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 5000);
        CompetitionRelatedActivity lobby = next(login);
        run(500);
        ListView rooms = lobby.findViewById(R.id.list_view);
        rooms.performItemClick(rooms.getChildAt(0), 0, 0);
        run(300);
        click(lobby, R.id.btn_start_game);
        waitFor(() -> race.getReceived().contains("{\"action\":\"readygo\"}"), 2000);
        run(300);
        assertTrue(next(lobby) instanceof RaceRunningActivity1);
    }

    // registers through the login screen's form; the login that follows opens the lobby
    private CompetitionRelatedActivity register(String name, String password) {
        // Phone is a fixed value and the email field reuses the name; confirming sends the
        // registration.
        click(login, R.id.btn_reg);
        type(login, R.id.tv_reg_username, name);
        type(login, R.id.tv_reg_password, password);
        type(login, R.id.tv_reg_phone, "5550100");
        type(login, R.id.tv_reg_email, name);
        click(login, R.id.btn_reg_confirm);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 5000);
        return next(login);
    }

    /**
     * Sets the text directly without key events; the cast fails if the id is not an EditText.
     */
    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * A timeout's failure text carries the server's recorded requests and socket messages, showing
     * what the app did send.
     */
    private void waitFor(BooleanSupplier condition, long ms) {
        waitFor(condition, ms, () -> "requests " + race.getRequests() + " socket " + race.getReceived());
    }
}
