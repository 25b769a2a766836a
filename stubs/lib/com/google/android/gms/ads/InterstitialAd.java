/* Stand-in for the ad service library (not served by any registry here): never has an ad loaded. */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener mListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    /** No ad is ever served: the listener hears that loading failed (no fill). */
    public void loadAd(AdRequest request) {
        if (mListener != null) {
            mListener.onAdFailedToLoad(3);
        }
    }

    /**
     * This stub always gives false, whereas the real isLoaded turns true once an ad has loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
