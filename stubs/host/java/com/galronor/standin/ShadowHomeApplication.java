package com.galronor.standin;

import com.galronor.treadmill.HomeApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * Host side of the app's process end: Robolectric calls Application.onTerminate() after every test
 * and run, which a device never does, and HomeApplication's ends the process with System.exit,
 * which would end the test JVM. Here the host's terminate ends nothing.
 */
@Implements(HomeApplication.class)
public class ShadowHomeApplication extends ShadowApplication {

    @Implementation
    protected void onTerminate() {
    }
}
