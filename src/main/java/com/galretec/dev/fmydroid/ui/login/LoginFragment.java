package com.galretec.dev.fmydroid.ui.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;

import com.galretec.dev.fmydroid.data.FMLTrackerManager;
import com.galretec.dev.fmydroid.fml.user.FMLUserManager;
import com.google.android.gms.analytics.Tracker;

/**
 * Base fragment for the sign in / sign up screens: listens for the result broadcast
 * of the user service and shows a progress indicator while waiting.
 */
public abstract class LoginFragment extends Fragment {
    protected Tracker mTracker;
	protected FMLUserManager mUserManager;
    private FMLTrackerManager mTrackerManager;

	protected ProgressBar mProgress;

    protected Activity mActivity;

	private LoginReceiver mReceiver;
	private boolean mRegistered;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
		// onAttach has already run, so mActivity is set here. The tracker is keyed by the host
		// activity's simple class name.
		mUserManager = FMLUserManager.getInstance(mActivity);
		mActivity.setTitle(getTitle());

        mTrackerManager = FMLTrackerManager.getInstance(mActivity);
        mTracker = mTrackerManager.getTracker(mActivity.getClass().getSimpleName());
	}

    @Override
    public void onStart()  {
        super.onStart();
        // mTrackerManager is set in onActivityCreated, which always runs before onStart.
        mTrackerManager.startReporting(mActivity);
    }

	@Override
	public void onResume() {

		super.onResume();
		// The flag keeps a later resume from registering twice. The receiver stays until onDestroy,
		// so a result sent while the screen is paused or stopped is still handled.
		if(!mRegistered) {
			mReceiver = new LoginReceiver();
			mRegistered = true;
			mActivity.registerReceiver(mReceiver, getIntentFilter());
		}
	}

    @Override
    public void onStop() {
        mTrackerManager.stopReporting(mActivity);
        super.onStop();
    }

	@Override
	public void onDestroy() {  		
        displayProgress(false);
		// Guarded because unregistering a receiver that is not registered throws
		// IllegalArgumentException. It is released before super.onDestroy().
		if (mRegistered) {
            mActivity.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
		super.onDestroy();		
	}

	protected void displayProgress(boolean displayProgress) {
        if (mProgress != null) {
            if(displayProgress){
                mProgress.setVisibility(View.VISIBLE);
            } else {
                mProgress.setVisibility(View.GONE);
            }
        }
	}


	protected abstract IntentFilter getIntentFilter();
	protected abstract void onDataReceived(Intent intent);
	protected abstract String getTitle();
	
	protected class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            // The subclass handles the result first; the progress bar is then hidden whatever the
            // subclass did.
            onDataReceived(intent);
			displayProgress(false);
		}		
	}
}
