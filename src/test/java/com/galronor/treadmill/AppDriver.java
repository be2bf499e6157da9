package com.galronor.treadmill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the program as the device does (HomeApplication, then the home screen) and drives it
 * as a user would: clicks, the screens that a click starts, their results, and time. The board
 * stand-in (com.galronor.standin.BoardStandIn) is reset before each test by the serial plugin.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {

    protected IDLEActivity home;

    @Before
    public void startHome() {
        home = Robolectric.buildActivity(IDLEActivity.class).setup().get();
        run(500);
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
}
