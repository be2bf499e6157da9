/*
 * Enables or disables notifications for a named package by calling the system notification service
 * directly through its binder interface. It returns false instead of throwing when the service is
 * missing or the call fails.
 */
package com.galronor.treadmill.util;

import android.app.INotificationManager;
import android.content.Context;
import android.os.ServiceManager;
import android.util.Log;

/**
 * Turns another app's notifications on or off through the notification service (system app).
 */
public class NotificationBackend {
    private static final String TAG = "NotificationBackend";

    public static boolean setNotificationsBanned(Context context, String pkg, boolean banned) {
        try {
            // The uid is looked up from the package name because the service call takes both. An
            // unknown package throws here and ends up in the catch.
            int uid = context.getPackageManager().getApplicationInfo(pkg, 0).uid;
            INotificationManager nm = INotificationManager.Stub.asInterface(
                    ServiceManager.getService(Context.NOTIFICATION_SERVICE));
            if (nm == null) {
                Log.d(TAG, "no notification service, " + pkg + " banned " + banned);
                return false;
            }
            // The flag is inverted because the service takes "enabled", while this method takes
            // "banned".
            nm.setNotificationsEnabledForPackage(pkg, uid, !banned);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "setNotificationsBanned " + pkg + " banned " + banned + " : " + e);
            return false;
        }
    }
}
