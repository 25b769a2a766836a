/*
 * Gives fragments a typed reference to their host activity that is set on attach and cleared on
 * detach.
 */
package com.galretec.dev.fmydroid.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments: keeps the hosting {@link BaseActivity} while attached.
 */
public class BaseFragment extends Fragment {
	protected BaseActivity mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the host is not a BaseActivity.
		mActivity = (BaseActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}
}
