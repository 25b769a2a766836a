/*
 * Gives the app one GoogleAnalytics entry point and caches one Tracker per component name. The
 * singleton is built from the application context with dry run off and the SDK logger set to a
 * fixed level. getTracker creates each tracker lazily from the same XML configuration.
 * startReporting and stopReporting pass activity start and stop events to GoogleAnalytics.
 */
package com.galretec.dev.fmydroid.data;

import android.app.Activity;
import android.content.Context;

import com.galretec.dev.fmydroid.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class FMLTrackerManager {
    private static FMLTrackerManager sInstance = null;

    private GoogleAnalytics mAnalytics;
    private HashMap<String, Tracker> mTrackers;
    private Context mContext;

    private FMLTrackerManager(Context context) {
        // Holds the application context rather than the caller's, so the singleton does not keep
        // an Activity alive.
        mContext = context.getApplicationContext();
        mAnalytics = GoogleAnalytics.getInstance(mContext);
        // With dry run off, hits are actually sent.
        mAnalytics.setDryRun(false);
        // analytics logger level
        mAnalytics.getLogger().setLogLevel(2);

        mTrackers = new HashMap<String, Tracker>();
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized FMLTrackerManager getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new FMLTrackerManager(context);
        }
        return sInstance;
    }

    /**
     * Returns the same Tracker for repeated calls with one name. Different names get separate
     * trackers, all built from R.xml.ga_app_tracker.
     */
    public Tracker getTracker(String componentName) {
        Tracker tracker = mTrackers.get(componentName);
        if(tracker == null) {
            tracker = mAnalytics.newTracker(R.xml.ga_app_tracker);
            mTrackers.put(componentName, tracker);
        }
        return tracker;
    }

    public void startReporting(Activity activity) {
        mAnalytics.reportActivityStart(activity);
    }

    public void stopReporting(Activity activity) {
        mAnalytics.reportActivityStop(activity);
    }
}
