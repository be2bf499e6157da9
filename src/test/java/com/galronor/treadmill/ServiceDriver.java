package com.galronor.treadmill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.galronor.standin.UpdateServerStandIn;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Driving of the settings, app store and factory screens: back to the caller as Android does it,
 * the keypad popup, long presses, shell commands logged by the shell stand-in and the update
 * server stand-in (stopped after each test).
 */
public abstract class ServiceDriver extends AppDriver {

    protected UpdateServerStandIn server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Starts the update server stand-in on a new folder; returns the folder. */
    protected File startServer() {
        try {
            File folder = Files.createTempDirectory("update-server").toFile();
            server = UpdateServerStandIn.start(folder);
            return folder;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected static File write(File dir, String name, byte[] bytes) {
        try {
            dir.mkdirs();
            File f = new File(dir, name);
            Files.write(f.toPath(), bytes);
            return f;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A finished screen goes away as on Android: it pauses, the caller gets the result and resumes. */
    protected void back(Activity parent, Activity child) {
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        in.callActivityOnPause(child);
        shadowOf(parent).receiveResult(child.getIntent(),
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        in.callActivityOnResume(parent);
        in.callActivityOnStop(child);
        in.callActivityOnDestroy(child);
        run(200);
    }

    /** Opens the screen that a click on id of from starts (from pauses, as Android does). */
    protected <T extends Activity> T open(Activity from, int id) {
        click(from, id);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(from);
        return next(from);
    }

    /** Holds a finger on the view for ms. */
    protected void longPress(Activity screen, int id, long ms) {
        View v = screen.findViewById(id);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        run(ms);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        run(50);
    }

    /** Types the digits on the keypad popup shown last, then its enter key. */
    protected void keypad(String digits) {
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View pad = pop.getContentView();
        int[] keys = {R.id.calc_0, R.id.calc_1, R.id.calc_2, R.id.calc_3, R.id.calc_4,
                R.id.calc_5, R.id.calc_6, R.id.calc_7, R.id.calc_8, R.id.calc_9};
        for (char c : digits.toCharArray()) {
            pad.findViewById(keys[c - '0']).performClick();
        }
        pad.findViewById(R.id.calc_enter).performClick();
        run(100);
    }

    /** Commands given to the shell stand-in so far. */
    protected static List<String> shellCommands() {
        List<String> list = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShellCmdUtils")) {
            list.add(item.msg.substring(item.msg.indexOf(": ") + 2));
        }
        return list;
    }
}
