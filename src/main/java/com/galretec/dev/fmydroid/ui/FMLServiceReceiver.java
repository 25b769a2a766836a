/*
 * Routes each received broadcast intent to the activity given at construction, or, when that
 * activity is null, to the notification controller obtained from the receiving context.
 */
package com.galretec.dev.fmydroid.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FMLServiceReceiver extends BroadcastReceiver {
	
	private BaseActivity mActivity;

	public FMLServiceReceiver(BaseActivity activity) {
		mActivity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (mActivity != null) {
			mActivity.onReceive(intent);
		} else {
			NotificationController.getInstance(context).onServiceIntent(intent);
		}
	}
}
