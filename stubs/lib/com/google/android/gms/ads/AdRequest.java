/* Stand-in for the ad service library (not served by any registry here): never has an ad loaded. */
package com.google.android.gms.ads;

import android.location.Location;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    private AdRequest() {
    }

    public static final class Builder {
        /**
         * This stub ignores the location, whereas the real builder adds it to the request.
         */
        public Builder setLocation(Location location) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
