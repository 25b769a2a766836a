/*
 * Runs once per process start, setting up crash reporting, then the cache controller and tracker
 * singletons, before any activity is created.
 */
package com.galretec.dev.fmydroid;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.galretec.dev.fmydroid.data.FMLTrackerManager;
import com.galretec.dev.fmydroid.data.cache.FMLCacheController;

public class FMLApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Started first so that failures in the setup calls below can be reported.
        Crashlytics.start(this);

        FMLCacheController.getInstance(this).resetCacheRefresh();
        FMLTrackerManager.getInstance(this); // Initialise the tracker
    }
}
