/* Stand-in for the analytics library (not served by any registry here): records nothing. */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void setScreenName(String screenName) {
    }

    /**
     * Discards the hit; the real Tracker sends it.
     */
    public void send(Map<String, String> params) {
    }
}
