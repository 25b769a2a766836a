/*
 * Shows an interstitial ad at most once an hour, in front of an activity launch. Launches go
 * through startActivity or startActivityForResult. When the throttle allows it and an ad is
 * loaded, the ad is shown and the intent is parked until the ad closes or takes the user out of
 * the app, and only then is the intent launched. The last display time sits in the static
 * sAdTimestamp and is mirrored to FMLAppSettings, so all instances share one throttle. loadAd both
 * fetches ads and releases a parked launch after the user returns.
 */
package com.galretec.dev.fmydroid.ads;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.data.FMLAppSettings;
import com.galretec.dev.fmydroid.ui.BaseActivity;
import com.galretec.dev.fmydroid.utils.FMLLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class FMLAdController extends AdListener {

    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static final long ONE_HOUR = (60l * 60l * 1000l);

    private BaseActivity mActivity;
    private InterstitialAd mInterstitialAd;
    private Intent mPendingIntent;
    private int mRequestCode;
    private LocationManager mLocationManager;
    private Criteria mCriteria;
    private boolean mAdLeftApplication;

    public static long sAdTimestamp = 0l;

    private FMLAppSettings mAppSettings;

    public FMLAdController(BaseActivity activity) {
        mActivity = activity;

        mInterstitialAd = new InterstitialAd(activity);
        mInterstitialAd.setAdUnitId(activity.getString(R.string.ad_unit_id));
        mInterstitialAd.setAdListener(this);

        mAppSettings = FMLAppSettings.getInstance(activity);
        // Restoring the value from settings lets a new process continue the previous interval
        // instead of showing an ad right away.
        sAdTimestamp = mAppSettings.getAdTimestamp();
    }

    /**
     * True on first start (timestamp 0), after more than an hour, or when elapsed time went
     * backwards. For example, stored 5,000,000 and now 8,000,000 gives 3,000,000, which is under
     * an hour, so it returns false; now 9,000,000 gives 4,000,000, so it returns true.
     */
    private boolean canDisplayAd() {
        long timeInterval = SystemClock.elapsedRealtime() - sAdTimestamp;

        boolean longTimePassed = timeInterval > ONE_HOUR;
        boolean rebootedSinceLastAd = timeInterval < 0l; // elapsedRealtime restarts from zero after a reboot
        boolean firstStart = (sAdTimestamp == 0l);

        return firstStart || longTimePassed || rebootedSinceLastAd;
    }

    public void loadAd() {
        if (canDisplayAd()) {
            if (!mInterstitialAd.isLoaded()) {
                AdRequest.Builder builder = new AdRequest.Builder();
                Location lastLocation = getLastLocation();
                if (lastLocation != null) {
                    builder.setLocation(lastLocation);
                }
                builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                builder.addTestDevice("4A926DD7CD694E300C28B12F1D3D4A02");
                builder.addTestDevice("2FD59024F416C4CC11B3D5A23FF7848A");

                mInterstitialAd.loadAd(builder.build());
            }
        }

        // Runs when the user comes back after the ad sent them out of the app.
        // launchPendingActivity clears the intent, so whichever of this path and onAdClosed runs
        // second does nothing.
        if (mAdLeftApplication) {
            mAdLeftApplication = false;
            launchPendingActivity();
        }
    }

    @Override
    public void onAdClosed() {
        FMLLog.d(getClass(), "onAdClosed");

        launchPendingActivity();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        FMLLog.d(getClass(), "onAdFailedToLoad: " + errorCode);

        super.onAdFailedToLoad(errorCode);
    }

    @Override
    public void onAdLeftApplication() {
        FMLLog.d(getClass(), "onAdLeftApplication");

        super.onAdLeftApplication();

        mAdLeftApplication = true;
    }

    @Override
    public void onAdOpened() {
        FMLLog.d(getClass(), "onAdOpened");

        // The time is taken when the ad opens, so the hour counts from display.
        sAdTimestamp = SystemClock.elapsedRealtime();
        mAppSettings.setAdTimestamp(sAdTimestamp);
    }

    public void startActivity(Intent intent) {
        if (canDisplayAd() && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            // The intent waits for onAdClosed or loadAd. A request code of 0 marks it as a plain
            // start.
            mPendingIntent = intent;
            mRequestCode = 0;
        } else {
            mActivity.startActivity(intent);
        }
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        if (canDisplayAd() && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            mPendingIntent = intent;
            mRequestCode = requestCode;
        } else {
            mActivity.startActivityForResult(intent, requestCode);
        }
    }

    private void launchPendingActivity() {
        if (mPendingIntent != null) {
            // Only positive codes use startActivityForResult, so a for-result call with 0 or a
            // negative code is launched as a plain start.
            if (mRequestCode > 0) {
                mActivity.startActivityForResult(mPendingIntent, mRequestCode);
            } else {
                mActivity.startActivity(mPendingIntent);
            }

            mPendingIntent = null;
            mRequestCode = 0;
        }
    }

    private Location getLastLocation() {
        if (mLocationManager == null) {
            // The manager and the no-cost, medium-accuracy criteria are created lazily on the
            // first load and then reused.
            mLocationManager = (LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE);
            mCriteria = new Criteria();
            mCriteria.setCostAllowed(false);
            mCriteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        }

        String bestProvider = mLocationManager.getBestProvider(mCriteria, true);

        // With true, getBestProvider considers only enabled providers and returns null when none
        // match. GPS is skipped, so when GPS is the best choice the request carries no location.
        if (bestProvider != null && !LocationManager.GPS_PROVIDER.equals(bestProvider)) {
            return mLocationManager.getLastKnownLocation(bestProvider);
        }

        return null;
    }
}
