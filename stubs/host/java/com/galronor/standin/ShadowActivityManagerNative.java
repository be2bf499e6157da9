package com.galronor.standin;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.res.Configuration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Locale;

/**
 * Stands in for the system's activity manager service behind the hidden
 * ActivityManagerNative.getDefault(), for its configuration calls only: getConfiguration() gives
 * the current system configuration and updateConfiguration(config) makes config's locale the
 * system's (as qualifiers of the Robolectric host, so every screen and resource follows it).
 * Any other call does nothing and returns null / 0 / false. Listed in robolectric.properties.
 */
@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class ShadowActivityManagerNative {

    private static final IActivityManager SERVICE = (IActivityManager) Proxy.newProxyInstance(
            IActivityManager.class.getClassLoader(), new Class<?>[]{IActivityManager.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getConfiguration":
                        return new Configuration(
                                RuntimeEnvironment.getApplication().getResources().getConfiguration());
                    case "updateConfiguration":
                        Locale locale = ((Configuration) args[0]).getLocales().get(0);
                        RuntimeEnvironment.setQualifiers("+" + locale.getLanguage()
                                + (locale.getCountry().isEmpty() ? "" : "-r" + locale.getCountry()));
                        return method.getReturnType() == boolean.class ? true : null;
                    default:
                        Class<?> type = method.getReturnType();
                        if (type == boolean.class) {
                            return false;
                        } else if (type.isPrimitive() && type != void.class) {
                            return type == long.class ? (Object) 0L : (Object) 0;
                        }
                        return null;
                }
            });

    @Implementation
    protected static IActivityManager getDefault() {
        return SERVICE;
    }
}
