package com.galretec.dev.fmydroid.data.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galretec.dev.fmydroid.utils.FMLLog;

/**
 * Broadcast Receiver for cache clear intent
 * 
 */
public class FMLCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * Called when intent action is received
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		FMLLog.d(getClass(), "onReceive");
		// onReceive runs on the main thread, so the cleanup is handed to the service.
		context.startService(new Intent(context, FMLCacheService.class));
	}
}
