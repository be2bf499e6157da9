package com.galronor.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.runningActivity.BaseRunningActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Starts the program as the device does (HomeApplication, then the home screen) and drives it
 * as a user would: clicks, the screens that a click starts, their results, and time. The board
 * stand-in (com.galronor.standin.BoardStandIn) is reset before each test by the serial plugin.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {

    /** The console's screen, for @Config(qualifiers = AppDriver.CONSOLE_SCREEN). */
    public static final String CONSOLE_SCREEN = "w1280dp-h800dp-land-mdpi";

    protected IDLEActivity home;

    // screens alive in this test: 0 created, 1 started, 2 resumed
    private final Map<Activity, Integer> screens = new LinkedHashMap<>();
    private final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
        public void onActivityCreated(Activity a, Bundle state) { screens.put(a, 0); }
        public void onActivityStarted(Activity a) { screens.put(a, 1); }
        public void onActivityResumed(Activity a) { screens.put(a, 2); }
        public void onActivityPaused(Activity a) { screens.put(a, 1); }
        public void onActivityStopped(Activity a) { screens.put(a, 0); }
        public void onActivitySaveInstanceState(Activity a, Bundle state) { }
        public void onActivityDestroyed(Activity a) { screens.remove(a); }
    };

    @Before
    public void startHome() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(tracker);
        home = Robolectric.buildActivity(IDLEActivity.class).setup().get();
        run(500);
    }

    /** The test's end is the end of the app's process: its screens go, and their timers with them. */
    @After
    public void endScreens() {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        for (Map.Entry<Activity, Integer> screen : new ArrayList<>(screens.entrySet())) {
            if (screen.getValue() == 2) {
                in.callActivityOnPause(screen.getKey());
            }
            if (screen.getValue() >= 1) {
                in.callActivityOnStop(screen.getKey());
            }
            in.callActivityOnDestroy(screen.getKey());
        }
    }

    /** Lets ms of time pass: the main looper's clock and, as much, the real clock for the app's threads. */
    protected void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Clicks the view with this id on the screen, then lets the click's work run. */
    protected void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        run(100);
    }

    /** Sets up the activity that the given screen started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity started by " + from.getClass().getSimpleName());
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            run(200);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands a finished screen's result back to the screen that started it, as Android would. */
    protected void returnTo(Activity parent, Activity finished) {
        shadowOf(parent).receiveResult(finished.getIntent(),
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        run(200);
    }

    /** The screen goes to the background, as when another screen comes over it. */
    protected void pause(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
    }

    /** The screen comes to the front again. */
    protected void resume(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        run(100);
    }

    /** Clicks a button (which must be on and shown) and sets up the screen it starts, the caller paused as Android does. */
    protected <T extends Activity> T open(Activity from, int id) {
        if (!from.findViewById(id).isEnabled()) {
            throw new AssertionError("enabled");
        }
        if (!from.findViewById(id).isShown()) {
            throw new AssertionError("shown");
        }
        click(from, id);
        pause(from);
        return arrive(from);
    }

    /** Sets up the screen that this one started last (open's last step). */
    protected <T extends Activity> T arrive(Activity from) {
        return next(from);
    }

    /** A finished screen goes away as on Android: it pauses, hands its result back, the caller resumes, then it stops. */
    protected void back(Activity parent, Activity child) {
        if (!child.isFinishing()) {
            throw new AssertionError(child.getClass().getSimpleName() + " is not finishing");
        }
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(child);
        shadowOf(parent).receiveResult(child.getIntent(),
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        in.callActivityOnResume(parent);
        in.callActivityOnStop(child);
        in.callActivityOnDestroy(child);
        run(300);
    }

    /** The finished screen's result goes home, and home comes to the front again. */
    protected void returnHome(Activity finished) {
        returnTo(home, finished);
        resume(home);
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

    /** The keypad popup shown last (it must be showing). */
    protected static View keypadPopup() {
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (pop == null || !pop.isShowing()) {
            throw new AssertionError("no keypad showing");
        }
        return pop.getContentView();
    }

    /** Types the digits ('\b' deletes one) on the keypad popup shown last, then its enter key. */
    protected void typeOnKeypad(String digits) {
        View pad = keypadPopup();
        int[] keys = {R.id.calc_0, R.id.calc_1, R.id.calc_2, R.id.calc_3, R.id.calc_4,
                R.id.calc_5, R.id.calc_6, R.id.calc_7, R.id.calc_8, R.id.calc_9};
        for (char c : digits.toCharArray()) {
            pad.findViewById(c == '\b' ? R.id.calc_del : keys[c - '0']).performClick();
        }
        pad.findViewById(R.id.calc_enter).performClick();
        run(100);
    }

    /** The text a TextView on the screen shows. */
    protected static String textOf(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text a TextView under this view shows. */
    protected static String textOf(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** An app string. */
    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A chart's 30 levels, as drawn. */
    protected static float[] chartLevels(View chart) {
        return ReflectionHelpers.getField(chart, "levelList");
    }

    /** Takes over the run's one-second refresh clock, so that stepRun() alone moves the run on. */
    protected static void holdRunClock(BaseRunningActivity screen) {
        screen.mRunParamRefreshTimer.closeTimer();
    }

    /** Lets seconds of the run pass at once: the refresh timer's ticks, each handled in turn. */
    protected static void stepRun(BaseRunningActivity screen, int seconds) {
        for (int i = 0; i < seconds; i++) {
            screen.paramRefreshProc();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits (at most a second) for the board to get this level in the app's run-state frames; returns the board's level. */
    protected static int waitBoardLevel(int expected) {
        for (int i = 0; i < 100 && BoardStandIn.getLevel() != expected; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return BoardStandIn.getLevel();
    }

    /** Clicks the field, then types each entry on the keypad it shows. */
    protected void typeInto(Activity screen, int id, String... entries) {
        click(screen, id);
        for (String digits : entries) {
            typeOnKeypad(digits);
        }
    }

    /** Steps the run to the stage, then 5 s more; the board must have the level by then. */
    protected void assertBoardLevelAtStage(BaseRunningActivity running, int stage, int level) {
        for (int i = 0; i < 600 && running.mRunningParam.runStageNum < stage; i++) {
            stepRun(running, 1);
        }
        assertEquals(stage, running.mRunningParam.runStageNum);
        stepRun(running, 5);
        run(300);
        assertEquals("stage " + stage, level, waitBoardLevel(level));
    }

    /** A field of the object, private ones too. */
    protected static <T> T field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    /** The number at the start of a text such as "0.02 km". */
    protected static float number(String text) {
        return Float.parseFloat(text.trim().split(" ")[0]);
    }

    /** H:MM:SS as seconds. */
    protected static float seconds(String time) {
        float s = 0;
        for (String part : time.split(":")) {
            s = s * 60 + Integer.parseInt(part);
        }
        return s;
    }

    /** Lets time pass (as run) until the condition holds, at most ms; fails with what about tells. */
    protected void waitFor(BooleanSupplier condition, long ms, Supplier<String> about) {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 50) {
            run(50);
        }
        assertTrue(about.get(), condition.getAsBoolean());
    }

    /** Lets ms pass on the main looper's clock only (the screens' own timers). */
    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
