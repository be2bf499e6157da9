/*
 * Drives the virtual scenes workout in Robolectric, from the select screen to the running screen,
 * with scene videos read from a temporary folder that a system property points at. Before each
 * test the folder gets BEACH.mp4, and Robolectric's media player is told how long that file lasts;
 * after each test the property is cleared. One test runs the beach scene with speed sync on and
 * follows video playback, board level and playback rate through its stages, then stops pedalling.
 * The other test picks a scene whose file is absent.
 */
package com.galronor.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.modeSelectActivity.virtualScenes.VirtualScenesSelectActivity;
import com.galronor.treadmill.runningActivity.virtualScenes.VirtualScenesRunningActivity;
import com.galronor.treadmill.util.StorageParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

/**
 * The scene videos come from the folder that -Dtreadmill.vr.dir names (here a folder
 * made by the test, holding a short file that Robolectric's media player knows).
 */
@Config(qualifiers = AppDriver.CONSOLE_SCREEN)
public class VirtualScenesTest extends AppDriver {

    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    @Before
    public void sceneFolder() throws Exception {
        // Set before any screen opens, so every scene lookup in the test sees this folder.
        System.setProperty("treadmill.vr.dir", card.getRoot().getPath());
        File beach = new File(card.getRoot(), "BEACH.mp4");
        Files.write(beach.toPath(), new byte[]{0, 0, 0, 0x18, 'f', 't', 'y', 'p'});
        // Robolectric's media player only accepts data sources that have registered media info, so
        // this exact path is registered, with a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(beach.getPath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void deviceFolder() {
        // The property is JVM-wide, so it is cleared to keep it from reaching later tests.
        System.clearProperty("treadmill.vr.dir");
    }

    @Test
    public void sceneVideoPlaysWhileTheRunFollowsItsStages() throws Exception {
        StorageParam.setVrSpeed(RuntimeEnvironment.getApplication(), true);   // stored: speed sync on
        click(home, R.id.btn_virtual_scenes);
        VirtualScenesSelectActivity select = next(home);
        click(select, R.id.btn_vr_beaches);
        typeInto(select, R.id.txt_select_age, "40");
        typeInto(select, R.id.txt_select_weight, "80");
        // The two fields take 0 and 10, a 600 s run; at 30 stages that is 20 s each, so stage 2
        // begins at 40 s and stage 6 at 120 s.
        typeInto(select, R.id.txt_select_time, "0", "10");   // 10 min: 30 stages of 20 s
        BoardStandIn.setRpm(40);
        click(select, R.id.btn_start);
        VirtualScenesRunningActivity running = next(select);
        // Lets the running screen start the video before playback is checked.
        run(3000);
        assertTrue("video plays", player(running).isPlaying());

        // levelArray holds one level per stage of the chosen run; the later check that stages 2
        // and 6 differ makes the level change observable on the board.
        float[] scene = RunningDataManager.getInstance().levelArray;
        assertBoardLevelAtStage(running, 2, (int) scene[2]);
        // The rate is read at 40 rpm, then rpm doubles to 80; with speed sync on it must be below
        // 1 first and above 1.5 after.
        float slow = rate(running);
        BoardStandIn.setRpm(80);
        assertBoardLevelAtStage(running, 6, (int) scene[6]);
        assertNotEquals(scene[2], scene[6], 0f);
        assertTrue("playback follows the rpm: " + slow + " then " + rate(running), slow < 1f && rate(running) > 1.5f);
        assertNotEquals("0:00:00", textOf(running, R.id.txt_running_time));
        // The distance text is a number, a space and a unit, so the first token is compared.
        assertNotEquals("0.00", textOf(running, R.id.txt_running_distance).trim().split(" ")[0]);

        BoardStandIn.setRpm(0);                     // pedalling stops: the run and the video pause
        run(300);
        stepRun(running, 40);
        assertEquals(View.VISIBLE, running.findViewById(R.id.running_pause_page).getVisibility());
        assertFalse("video paused", player(running).isPlaying());
        // Quitting from the pause page still ends on the summary screen.
        click(running, R.id.txt_running_pause_quit);
        assertEquals(SummaryActivity.class, next(running).getClass());
    }

    @Test
    public void missingSceneVideoShowsTheCardError() {
        click(home, R.id.btn_virtual_scenes);
        VirtualScenesSelectActivity select = next(home);
        click(select, R.id.btn_vr_forests);         // FOREST.mp4 is not in the folder
        click(select, R.id.btn_start);
        assertEquals(View.VISIBLE, select.findViewById(R.id.rl_sd_error).getVisibility());
        // No activity was started: the select screen stays with the error shown.
        assertEquals(null, shadowOf(select).getNextStartedActivity());
    }

    /** The scene's player on the running screen. */
    private MediaPlayer player(VirtualScenesRunningActivity running) throws Exception {
        // The field names are given as strings, so renaming them in the running screen breaks this
        // helper only when the test runs.
        return (MediaPlayer) field(field(running, "videoPlayerSelf"), "mMediaPlayer");
    }

    /** Playback rate that the player was given (Robolectric's player keeps no playback params). */
    private float rate(VirtualScenesRunningActivity running) throws Exception {
        return (Float) field(field(running, "videoPlayerSelf"), "mRate");
    }
}
