/*
 * Shows the app settings on the newer platform path, using a framework PreferenceFragment inside a
 * BaseActivity. The activity creates a SettingsUIController in onCreate and exposes it through the
 * SettingsUIControllerSupplier interface. The fragment loads the preference XML into the
 * "app_settings" file, and in onActivityCreated it hands seven preferences to that controller. The
 * tracker from BaseActivity reaches the controller later, in onPostCreate.
 */
package com.galretec.dev.fmydroid.ui.settings;

import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.ui.BaseActivity;

public class SettingsPostV11Activity extends BaseActivity implements SettingsUIController.SettingsUIControllerSupplier {
	private static final String TAG = "SETTINGS";
    private SettingsUIController mController;

    public static class SettingsFragment extends PreferenceFragment {
        public static SettingsFragment newInstance(){
            return new SettingsFragment();
        }
    	@Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		// This name must be set before addPreferencesFromResource, so that the preferences
    		// read and write the same "app_settings" file that the older settings activity uses.
    		getPreferenceManager().setSharedPreferencesName("app_settings");
    		addPreferencesFromResource(R.xml.app_settings);  	
    	}
    	@Override
    	public void onActivityCreated(Bundle savedInstanceState) {
    		super.onActivityCreated(savedInstanceState);
    		// findPreference returns null for a key missing from the XML. A cast throws
    		// ClassCastException if the XML declares a key with a type other than ListPreference.
    		ListPreference contentCountryPref = (ListPreference) findPreference("CONTENT_COUNTRY");
    		ListPreference cacheDurationPref = (ListPreference) findPreference("CACHE_DURATION");
    		Preference clearCachePref = findPreference("CLEAR_CACHE");
    		ListPreference commentNumberPref = (ListPreference) findPreference("COMMENT_NUMBER");
            Preference faqPref = findPreference("FAQ");
    		Preference contactsPref = findPreference("CONTACT");
    		Preference aboutPref = findPreference("ABOUT");

            ((SettingsUIController.SettingsUIControllerSupplier)getActivity()).getUiController()
                    .setSettings(contentCountryPref, commentNumberPref, cacheDurationPref,
                            clearCachePref, faqPref, contactsPref, aboutPref);
    	}
    }

    private SettingsFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mController = new SettingsUIController(this);


        FragmentManager fm = getFragmentManager();
        // After a recreation, the fragment manager restores the fragment under TAG. Looking it up
        // first keeps a second copy from being added.
        mFragment  = (SettingsFragment) fm.findFragmentByTag(TAG);
        if(mFragment == null) {
            mFragment = SettingsFragment.newInstance();
            // android.R.id.content makes the fragment fill the whole activity content area.
            fm.beginTransaction().add(android.R.id.content, mFragment, TAG).commit();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // mTracker comes from BaseActivity and is passed on only after super.onPostCreate returns.
        mController.setTracker(mTracker);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this activity and goes back, instead of starting a parent activity.
                finish();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onUserManagerChange(Bundle userManager) {

    }

    @Override
    public SettingsUIController getUiController() {
        return mController;
    }
}
