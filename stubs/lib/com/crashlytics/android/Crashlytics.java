/* Stand-in for the crash reporting library (not served by any registry here): reports nothing. */
package com.crashlytics.android;

import android.content.Context;

public final class Crashlytics {
    private static final Crashlytics sInstance = new Crashlytics();

    /**
     * This stub does nothing, while the real start sets up crash reporting.
     */
    public static void start(Context context) {
    }

    public static Crashlytics getInstance() {
        return sInstance;
    }

    public String getVersion() {
        return "stand-in";
    }

    public static void log(String message) {
    }

    public static void setUserName(String name) {
    }

    public static void setUserEmail(String email) {
    }
}
