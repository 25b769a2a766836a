/*
 * Shows the same settings screen on the older platform path, using the deprecated
 * PreferenceActivity methods directly. It does not extend BaseActivity, so it handles the tracker
 * itself: it gets the tracker in onPostCreate and starts and stops reporting in onStart and
 * onStop. The seven preferences go to the controller in onCreate.
 */
package com.galretec.dev.fmydroid.ui.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.data.FMLTrackerManager;
import com.google.android.gms.analytics.Tracker;

public class SettingsPreV11Activity extends PreferenceActivity  {
	private SettingsUIController mController;
	private FMLTrackerManager mTrackerManager;

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before addPreferencesFromResource, so that values go to the
		// "app_settings" file that the newer settings fragment also uses.
		getPreferenceManager().setSharedPreferencesName("app_settings");
		addPreferencesFromResource(R.xml.app_settings);

        mTrackerManager = FMLTrackerManager.getInstance(this);
		mController = new SettingsUIController(this);

		ListPreference contentCountryPref = (ListPreference) findPreference("CONTENT_COUNTRY");
		ListPreference cacheDurationPref = (ListPreference) findPreference("CACHE_DURATION");
		Preference clearCachePref = findPreference("CLEAR_CACHE");
		ListPreference commentNumberPref = (ListPreference) findPreference("COMMENT_NUMBER");
        Preference faqPref = findPreference("FAQ");
		Preference contactsPref = findPreference("CONTACT");
		Preference aboutPref = findPreference("ABOUT");

		// The controller is created just above, so it exists before any preference is handed to
		// it.
		mController.setSettings(contentCountryPref, commentNumberPref, cacheDurationPref,
				clearCachePref, faqPref, contactsPref, aboutPref);
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The tracker is named after the class, for example "SettingsPreV11Activity".
        Tracker tracker = mTrackerManager.getTracker(getClass().getSimpleName());
        mController.setTracker(tracker);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mTrackerManager.startReporting(this);
    }

    @Override
    protected void onStop() {
        // This is paired with startReporting in onStart and runs before super.onStop.
        mTrackerManager.stopReporting(this);
        super.onStop();
    }
}
