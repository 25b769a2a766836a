/* Stand-in for the analytics library (not served by any registry here): records nothing. */
package com.google.android.gms.analytics;

public interface Logger {
    void setLogLevel(int level);
}
