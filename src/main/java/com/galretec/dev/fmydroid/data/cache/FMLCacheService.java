package com.galretec.dev.fmydroid.data.cache;

import android.app.IntentService;
import android.content.Intent;

import com.galretec.dev.fmydroid.utils.FMLLog;

/**
 * Background running service to perform cache-obsolete items detective and
 * deletion.
 * 
 */
public class FMLCacheService extends IntentService {

	/**
	 * Name of the service
	 */
	private static final String NAME = "__fml.data.FMLCacheService__";

	/**
	 * Cache controller
	 */
	private FMLCacheController mCacheController;

	/**
	 * Default empty constructor required for system manifest mechanism
	 */
	public FMLCacheService() {
		// The name labels the IntentService worker thread.
		super(NAME);
	}

	/**
	 * Called on creation of the service instance
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mCacheController = FMLCacheController.getInstance(this);
	}

	/**
	 * Called on start of the service by BroadcastReceiver
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs this on its worker thread, one intent at a time, and stops itself
		// when the queue is empty.
		deleteCacheItems();
	}

	/**
	 * Delete cache-obsolete, clean old bitmaps on file and schedule the next
	 * clear cache action.
	 * 
	 */
	private void deleteCacheItems() {
		FMLLog.d(getClass(), "deleteCacheItems");
		mCacheController.refreshXMLCache();
		mCacheController.refreshBitmapCache();
		// Scheduling last keeps the alarm chain going after every run.
		mCacheController.setNextCacheRefresh();
	}
}
