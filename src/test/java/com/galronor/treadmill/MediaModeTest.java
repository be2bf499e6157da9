/*
 * Tests media mode, where a workout runs beside another app and is steered from float windows and
 * from a keypad for a CAB box. `@Before` resets the user, error and media state, registers a
 * YouTube launcher activity and starts pedalling. `mediaSelect` and `startBesideYoutube` open the
 * running screen and move it to the background. The `running` controller is kept so that
 * `backToRunningScreen` can bring that screen back. The bar and keypad are read from
 * `FloatWindowManager`'s private fields. `seconds` moves only the main looper clock, while `run`
 * also lets the board and CAB threads work. `DeviceSleep` makes `SystemClock.sleep` block for
 * real, so threads that poll the CAB box keep their pace.
 */
package com.galronor.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.galronor.standin.BoardStandIn;
import com.galronor.standin.CabStandIn;
import com.galronor.treadmill.floatWindow.FloatWindowManager;
import com.galronor.treadmill.floatWindow.RunCtrlFloatWindow;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.SelfAudioManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.modeSelectActivity.MediaSelectActivity;
import com.galronor.treadmill.modeSelectActivity.classics.BaseClassicsActivity;
import com.galronor.treadmill.modeSelectActivity.classics.ClassicsSelectActivity;
import com.galronor.treadmill.modeSelectActivity.intervals.IntervalsClassicActivity;
import com.galronor.treadmill.modeSelectActivity.intervals.IntervalsSelectActivity;
import com.galronor.treadmill.runningActivity.BaseRunningActivity;
import com.galronor.treadmill.runningActivity.RunningParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Media mode: a workout beside a media app, its float windows and the CAB keypad. */
@Config(shadows = MediaModeTest.DeviceSleep.class)
public class MediaModeTest extends AppDriver {

    /**
     * SystemClock.sleep as on the device: the thread waits that long, through interrupts (the CAB
     * poll sleeps 1 s a round); Robolectric's own returns at once.
     */
    @Implements(SystemClock.class)
    public static class DeviceSleep extends ShadowPausedSystemClock {
        /**
         * Sleeps until `ms` of wall time have passed. After an interrupt it sleeps again for the
         * time left: for 1000 ms interrupted at 300 ms, it sleeps about 700 ms more. It then sets
         * the interrupt flag again so the caller can still see it.
         */
        @Implementation
        protected static void sleep(long ms) {
            long end = System.currentTimeMillis() + ms;
            boolean interrupted = false;
            for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static final String YOUTUBE = "com.google.android.youtube";
    /**
     * Enum ordinals, because `sysRunStatus` is kept as an int.
     */
    private static final int STA_WARM_UP = SerialCommand.SYSRUNSTATUS.STA_WARM_UP.ordinal();
    private static final int STA_MOT = SerialCommand.SYSRUNSTATUS.STA_MOT.ordinal();
    private static final int STA_PAUSE = SerialCommand.SYSRUNSTATUS.STA_PAUSE.ordinal();
    private static final int STA_COOL_DOWN = SerialCommand.SYSRUNSTATUS.STA_COOL_DOWN.ordinal();

    /**
     * Kept from `startRunning` so the tests can drive the running screen's lifecycle by hand.
     */
    private ActivityController<BaseRunningActivity> running;

    @Before
    public void installMediaApp() {
        // These singletons keep their state across tests, so they are put back to idle before each
        // one.
        UserInfoManager.getInstance().signOut();
        ErrorProcManager.getInstance().isHasERR = false;
        ErrorProcManager.getInstance().err_status = -1;
        RunningDataManager.getInstance().mediaLastType = -1;
        BoardStandIn.setRpm(60);
        // the media app is another program: a package with a launcher activity
        ComponentName app = new ComponentName(YOUTUBE, YOUTUBE + ".HomeActivity");
        // Both the activity and a `MAIN`/`LAUNCHER` filter are registered so the package manager
        // can resolve YouTube as a launchable app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, launcher);
        run(1000);
    }

    /**
     * The float windows' manager and the machine's state outlive the test: the windows go with the
     * test's window manager, the machine goes back to idle as at home.
     */
    @After
    public void closeFloatWindows() {
        // The windows are killed and the looper is idled so the removals run. The run status is
        // set back to `STA_NOR`, the home state.
        FloatWindowManager.getInstance(home).killFloatWindow();
        shadowOf(Looper.getMainLooper()).idle();
        MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal();
    }

    /** Home, intervals, a 10-minute classic interval set-up, its media button: the media picker. */
    private MediaSelectActivity mediaSelect() {
        click(home, R.id.btn_intervals);
        IntervalsSelectActivity intervals = next(home);
        click(intervals, R.id.btn_intervals_classic);
        IntervalsClassicActivity setup = next(intervals);
        typeInto(setup, R.id.txt_select_time, "0", "10");
        click(setup, R.id.btn_media_start);
        return next(setup);
    }

    /** Sets up the running screen that the picker started, as Android would; keeps its controller. */
    private BaseRunningActivity startRunning(Activity from) {
        // The picker only records the intent it started. The running screen is built from that
        // same intent, and a class name that does not resolve fails the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        try {
            @SuppressWarnings("unchecked")
            Class<BaseRunningActivity> cls = (Class<BaseRunningActivity>) Class.forName(intent.getComponent().getClassName());
            running = Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        run(200);
        return running.get();
    }

    /**
     * Reads the control bar from the manager's private field; it is null once the bar has closed.
     */
    private RunCtrlFloatWindow bar() {
        return ReflectionHelpers.getField(FloatWindowManager.getInstance(home), "mRunCtrlFloatWindow");
    }

    private View barView(int id) {
        View window = ReflectionHelpers.getField(bar(), "mFloatWindow");
        return window.findViewById(id);
    }

    private void clickBar(int id) {
        barView(id).performClick();
        run(100);
    }

    /** Seconds of the bar's one-second refresh at once (main looper clock only). */
    private void seconds(int s) {
        idleFor(s * 1000L);
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static int status() {
        return MachineManager.getInstance().sysRunStatus;
    }

    /** The level in the board's next run-state frames. */
    private int boardLevel() {
        // Waits for two new run-state frames, at most 60 × 50 ms = 3 s. A frame that was already
        // on its way when the call began therefore does not count.
        int count = BoardStandIn.getRunStateCount();
        for (int i = 0; i < 60 && BoardStandIn.getRunStateCount() < count + 2; i++) {
            run(50);
        }
        return BoardStandIn.getLevel();
    }

    /** The board pedals at rpm, and the app has read it. */
    private void pedal(int rpm) {
        BoardStandIn.setRpm(rpm);
        // Waits up to 3 s for `MachineManager` to read the new rpm, then fails if it has not.
        for (int i = 0; i < 60 && MachineManager.getInstance().curRpm != rpm; i++) {
            run(50);
        }
        assertEquals(rpm, MachineManager.getInstance().curRpm);
    }

    /** Picks YouTube and starts: the running screen opens the app and goes behind it. */
    private BaseRunningActivity startBesideYoutube(MediaSelectActivity media) {
        click(media, R.id.btn_media_select_youtube);
        click(media, R.id.btn_start);
        BaseRunningActivity screen = startRunning(media);
        Intent launch = started();
        assertNotNull(launch);
        assertEquals(YOUTUBE, launch.getComponent().getPackageName());
        // Pausing and stopping the screen matches it going behind the media app.
        running.pause().stop();
        return screen;
    }

    /** The running screen that the bar brought back to the front, resumed; what it started next. */
    private Intent backToRunningScreen(BaseRunningActivity screen) {
        // The bar must have started this running screen's class and closed itself, with media mode
        // off. The screen is then brought back through restart and resume, and whatever it starts
        // within 300 ms is returned.
        Intent back = started();
        assertNotNull(back);
        assertEquals(screen.getClass().getName(), back.getComponent().getClassName());
        assertNull(bar());
        assertFalse(RunningDataManager.getInstance().isMediaMode);
        running.restart().resume();
        run(300);
        return started();
    }

    @Test
    public void controlBarCarriesTheRunFromWarmUpToTheSummary() {
        BaseRunningActivity screen = startBesideYoutube(mediaSelect());
        RunningParam p = screen.mRunningParam;
        assertTrue(barView(R.id.txt_running_stop_start_skip).isShown());
        assertEquals(STA_WARM_UP, status());

        // Warm-up counts down from 180: 120 is left after 60 s here, and 170 after 10 s in the
        // back-button test.
        clickBar(R.id.txt_running_stop_start_skip);   // start: warm-up begins
        seconds(60);
        assertTrue(p.isWarmUpPage);
        assertEquals(120, p.warmUpTime);
        assertTrue(p.alreadyRunDistance > 0);
        // 121 more seconds take the warm-up past its last 120.
        seconds(121);                                  // warm-up over: the program begins
        assertFalse(p.isWarmUpPage);
        assertTrue(barView(R.id.btn_running_stop).isShown());
        seconds(5);
        // The program time is checked to within 1000 ms of 5 s.
        assertEquals(5000, p.alreadyRunTime, 1000);

        // The level is read from the board each time, so each change is checked against what the
        // board actually received.
        int level = boardLevel();
        clickBar(R.id.btn_running_incline_up);
        assertEquals(level + 1, boardLevel());
        clickBar(R.id.btn_quick_level_1);
        clickBar(R.id.btn_quick_key_level_09);
        assertEquals(9, boardLevel());
        BoardStandIn.pressKey(136);                    // the board's level-down key
        assertEquals(8, boardLevel());

        // Whole seconds left in the program, plus one. For example, `runMaxTime` 600000 with
        // `alreadyRunTime` 5000 gives 595 + 1 = 596.
        seconds((int) (p.runMaxTime - p.alreadyRunTime) / 1000 + 1);
        assertTrue(p.isCoolDownPage);                  // program over: cool-down at level 1
        assertEquals(STA_COOL_DOWN, status());
        assertEquals(1, boardLevel());
        seconds(181);                                  // cool-down over: the summary
        Intent next = backToRunningScreen(screen);
        assertEquals(SummaryActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void hillStageLevelsReachTheBoardBesideTheApp() {
        click(home, R.id.btn_classics);
        ClassicsSelectActivity classics = next(home);
        click(classics, R.id.btn_classics_hill);
        BaseClassicsActivity setup = next(classics);
        typeInto(setup, R.id.txt_select_age, "45");
        typeInto(setup, R.id.txt_select_weight, "75");
        typeInto(setup, R.id.txt_select_time, "0", "10");
        typeInto(setup, R.id.txt_select_max_level, "10");
        click(setup, R.id.btn_media_start);
        RunningParam p = startBesideYoutube(next(setup)).mRunningParam;
        clickBar(R.id.txt_running_stop_start_skip);   // start (no warm-up)
        // Waits up to 60 s for the stage index to reach each stage. Reading the level 5 s into the
        // stage keeps clear of the change between stages.
        for (int stage = 0; stage < 4; stage++) {      // 20 s stages, each checked 5 s in
            for (int i = 0; i < 60 && p.runStageNum < stage; i++) {
                seconds(1);
            }
            assertEquals(stage, p.runStageNum);
            seconds(5);
            int level = (int) p.mInclineItemValueArray[stage];
            assertEquals("stage " + stage, level, waitBoardLevel(level));
        }
    }

    @Test
    public void controlBarPausesContinuesAndQuits() {
        BaseRunningActivity screen = startBesideYoutube(mediaSelect());
        RunningParam p = screen.mRunningParam;
        clickBar(R.id.txt_running_stop_start_skip);   // start warm-up
        clickBar(R.id.txt_running_stop_start_skip);   // skip it
        seconds(3);
        float time = p.alreadyRunTime;
        // Three seconds after the skip, at least 2000 ms have run; the first second can be lost to
        // the start.
        assertTrue(time >= 2000);

        pedal(0);                                       // pedalling stops: the bar pauses
        seconds(2);
        assertEquals(STA_PAUSE, status());
        assertTrue(barView(R.id.txt_running_pause_continue).isShown());
        assertTrue(barView(R.id.btn_running_pause_finish).isShown());
        time = p.alreadyRunTime;
        seconds(5);
        // While paused, the run time must not move at all over 5 s.
        assertEquals(time, p.alreadyRunTime, 0);

        pedal(60);                                      // pedalling again continues
        run(100);
        assertEquals(STA_MOT, status());
        assertFalse(barView(R.id.txt_running_pause_continue).isShown());
        seconds(3);
        // After continuing, 3 s must add at least 2000 ms to the time recorded at the pause.
        assertTrue(p.alreadyRunTime >= time + 2000);

        pedal(0);
        seconds(2);
        clickBar(R.id.btn_running_pause_finish);       // quit from the pause page
        Intent next = backToRunningScreen(screen);
        assertEquals(SummaryActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void mediaBackButtonReturnsToTheRunningScreen() {
        BaseRunningActivity screen = startBesideYoutube(mediaSelect());
        RunningParam p = screen.mRunningParam;
        clickBar(R.id.txt_running_stop_start_skip);   // warm-up begins beside the app
        seconds(10);
        assertEquals(170, p.warmUpTime);
        Object back = ReflectionHelpers.getField(FloatWindowManager.getInstance(home), "mMediaBackFloatWindow");
        View window = ReflectionHelpers.getField(back, "mFloatWindow");
        window.findViewById(R.id.btn_float_window_back).performClick();
        run(100);
        // The back window brings the screen back, and the screen starts nothing new, so null is
        // returned.
        assertNull(backToRunningScreen(screen));
        run(2000);                                      // the running screen counts on by itself
        // 2 s of `run` take the count from 170 down to 168 or below with no `seconds` call. The
        // running screen's own timer is doing the counting.
        assertTrue(p.warmUpTime <= 168);
        assertTrue(screen.findViewById(R.id.main).isShown());
    }

    @Test
    public void mediaItemLeavesStartOffWhileTheSafeKeyHolds() {
        // safe key pulled at speed 5.0 and put back: SafeKeyTimer holds start off for 6 s
        MachineManager.getInstance().curSpeed = 5.0f;
        BoardStandIn.setSafeKey(false);
        run(500);
        BoardStandIn.setSafeKey(true);
        run(500);
        MachineManager.getInstance().curSpeed = 0;
        MediaSelectActivity media = mediaSelect();
        click(media, R.id.btn_media_select_youtube);
        // The 6 s hold started when the key was pulled at 5.0; 1 s of it has passed, so start is
        // still off.
        assertFalse(media.findViewById(R.id.btn_start).isEnabled());
        run(6000);
        assertTrue(media.findViewById(R.id.btn_start).isEnabled());
    }

    private View keypad() {
        Object pad = ReflectionHelpers.getField(FloatWindowManager.getInstance(home), "mCalCABFloatWindow");
        // Null while no CAB keypad window exists; otherwise the keypad window's view.
        return pad == null ? null : ReflectionHelpers.getField(pad, "mFloatWindow");
    }

    /** Media picker's device list with the CAB box chosen, and its start pressed. */
    private MediaSelectActivity startCab() {
        MediaSelectActivity media = mediaSelect();
        click(media, R.id.btn_media_select_device);
        click(media, R.id.btn_media_select_cab);
        click(media, R.id.btn_device_start);
        return media;
    }

    @Test
    public void cabBoxAnswersThenItsKeypadControlsIt() {
        MediaSelectActivity media = startCab();
        run(1500);
        // The picker has sent at least one heartbeat to the box within 1.5 s.
        assertTrue(CabStandIn.getHeartbeats() >= 1);
        startRunning(media);                            // the box answered: the run starts
        // The keypad is not up when the running screen opens; it appears only after the screen
        // checks the box 2 s later.
        assertNull(keypad());
        run(2000);                                      // the running screen checks the box again
        View pad = keypad();
        assertNotNull(pad);
        assertTrue(pad.isShown());
        assertNotNull(bar());

        int[] keys = {R.id.calc_1, R.id.calc_2, R.id.btn_media_cab_channel_up,
                R.id.btn_media_cab_channel_down, R.id.calc_cc, R.id.calc_enter};
        for (int key : keys) {
            pad.findViewById(key).performClick();
            run(50);
        }
        run(300);
        // Each key sends one command, in the order pressed, and no others are sent.
        assertEquals(Arrays.asList("A1", "A2", "AE", "AD", "AZ", "AX"), CabStandIn.getCommands());

        SelfAudioManager audio = SelfAudioManager.getInstance(null);
        int volume = audio.getCurrentPro(100);
        pad.findViewById(R.id.btn_media_cab_volume_up).performClick();
        // Volume up then down must return to the starting level, read out of 100.
        assertTrue(audio.getCurrentPro(100) > volume);
        pad.findViewById(R.id.btn_media_cab_volume_down).performClick();
        assertEquals(volume, audio.getCurrentPro(100));
        View mute = pad.findViewById(R.id.btn_media_cab_volume_mute);
        // The mute button is marked pressed before each click. Two clicks turn mute on and then
        // off again.
        mute.setPressed(true);
        mute.performClick();
        assertTrue(audio.isStreamMute());
        mute.performClick();
        assertFalse(audio.isStreamMute());
    }

    @Test
    public void cabChoiceGivesUpWhenNoBoxAnswers() {
        CabStandIn.setSilent(true);
        MediaSelectActivity media = startCab();
        View pop = media.findViewById(R.id.media_select_no_cab_pop);
        run(3000);
        // At 3 s no answer has come yet: the pop-up is not shown and the start button is off while
        // the picker waits.
        assertFalse(pop.isShown());
        assertFalse(media.findViewById(R.id.btn_device_start).isEnabled());
        run(4000);                                      // about 6 s: "no CAB" shows
        assertTrue(pop.isShown());
        run(4000);                                      // about 10 s: it gives up
        assertFalse(pop.isShown());
        // Ten heartbeats were sent in all, with no answer. Afterwards the CAB choice is enabled
        // again and no screen has been started.
        assertEquals(10, CabStandIn.getHeartbeats());
        assertTrue(media.findViewById(R.id.btn_media_select_cab).isEnabled());
        assertNull(shadowOf(media).getNextStartedActivity());
    }
}
