/*
 * Hosts a SubmitFragment and closes when the user stops being registered. The fragment is looked
 * up by tag and added only when missing, so a recreated activity keeps the restored fragment
 * instead of adding a second one.
 */
package com.galretec.dev.fmydroid.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.fml.user.FMLUserManager;
import com.galretec.dev.fmydroid.utils.FMLLog;

public class SubmitActivity extends BaseActivity {

	private static final String TAG = "SUBMIT_TAG";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit);
		final FragmentManager fm = getSupportFragmentManager();
		SubmitFragment fragment = (SubmitFragment) fm.findFragmentByTag(TAG);
		if(fragment == null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.submit_content, SubmitFragment.newInstance(), TAG);
			ft.commit();
		}
		// Sets a flag inherited from BaseActivity.
		mFinishOnLocaleChange = true;
	}

	@Override
	protected void onUserManagerChange(Bundle extras) {
		FMLLog.d(getClass(), "onUserManagerChange");
		// Any user manager change is checked here; a user who is still registered stays on the
		// screen.
		if(!FMLUserManager.getInstance(this).isRegistered()) {
			Toast.makeText(this, R.string.not_registered_error, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
