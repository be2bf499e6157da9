package com.galronor.standin;

import android.hardware.ISerialManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stands in for the device's serial service at start-up: in every Robolectric test and run, before
 * the Application is created, registers the "serial" service (SerialServiceStandIn), so that
 * getSystemService("serial") gives a SerialManager from HomeApplication.onCreate on, and resets the
 * stand-in devices (board, WaHoo module, CAB box); gives the device a numeric build number
 * (-Ddevice.build, where Robolectric says "unknown"); makes the app's TLS clients trust the
 * stand-in servers from their first use (HostRouter.trust). Listed in
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class SerialStandInPlugin implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ShadowServiceManager.addBinderService("serial", ISerialManager.class, new SerialServiceStandIn());
        SerialDevice.resetAll();
        ShadowBuild.setVersionIncremental(System.getProperty("device.build", "20230601"));
        HostRouter.trust();
    }
}
