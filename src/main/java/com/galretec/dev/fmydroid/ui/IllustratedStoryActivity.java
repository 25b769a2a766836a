/*
 * Hosts IllustratedStoryFragment for the summary passed under "data". After recreation it reuses
 * the fragment found by tag instead of adding a second one. The activity closes on a locale change
 * and forwards user-manager changes to the fragment.
 */
package com.galretec.dev.fmydroid.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.fml.FMLIllustratedSummary;
import com.galretec.dev.fmydroid.utils.FMLLog;

public class IllustratedStoryActivity extends BaseActivity {

	private static final String TAG = "ILLUSTRATED_STORY_TAG";
	
	private IllustratedStoryFragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story);
		final FMLIllustratedSummary summary = getIntent().getParcelableExtra("data");
		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager has restored the fragment, so a new one is added
		// only when none exists.
		mFragment= (IllustratedStoryFragment) fm.findFragmentByTag(TAG);
		if (mFragment == null) {
			FragmentTransaction ft = fm.beginTransaction();
			mFragment = IllustratedStoryFragment.newInstance(summary);
			ft.add(R.id.story_content, mFragment, TAG);
			ft.commit();
		}
		mFinishOnLocaleChange = true;
	}

	@Override
	protected void onUserManagerChange(Bundle data) {
		FMLLog.d(getClass(), "onUserManagerChange");
		// The fragment is looked up by tag each time, and the data is dropped if none is attached.
		IllustratedStoryFragment fragment = (IllustratedStoryFragment) getSupportFragmentManager().findFragmentByTag(TAG);
		if (fragment != null) {
			fragment.onUserDataChange(data);
		}
	}
}
