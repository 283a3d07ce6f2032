package com.dorbefen.locationmanager;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each Robolectric test has a new Application, but the library's singletons outlive it: this drops
 * them, so that the adapter is created again for the test's Application, as at an app's start.
 */
public class Host {
    public static Context context() {
        // Clearing these static fields makes getInstance below build a new adapter for this test's
        // Application instead of reusing one bound to an earlier test's.
        ReflectionHelpers.setStaticField(BackgroundGeolocation.class, "instance", null);
        ReflectionHelpers.setStaticField(TSLog.class, "context", null);
        Context context = RuntimeEnvironment.getApplication();
        BackgroundGeolocation.getInstance(context, null);
        return context;
    }
}
