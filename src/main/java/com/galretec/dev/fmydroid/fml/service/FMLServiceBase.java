package com.galretec.dev.fmydroid.fml.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galretec.dev.fmydroid.data.FMLServiceDataOperations;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tracks the start ids still running so that stopSelf(startId) is called in a way that cannot stop
 * the service while a newer start is outstanding.
 */
public abstract class FMLServiceBase extends Service {

	protected FMLServiceExecutor mServiceExecutor;
	protected Lock mServiceLock;
	protected TreeSet<Integer> mStartIds;
	
	@Override
	public void onCreate() {
		super.onCreate();

		// initialize the lock and an executor
		mServiceLock = new ReentrantLock();
		mServiceExecutor = new FMLServiceExecutor(this, mServiceLock);
		mStartIds = new TreeSet<Integer>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		FMLLog.d(this.getClass(), 
				"onStartCommand : startId " + startId);
		// If the process dies before stopSelf covers this start, the system redelivers the intent
		// with a redelivery or retry flag.
		int startMode = START_REDELIVER_INTENT;

		if (intent == null) {
			startMode = START_NOT_STICKY;
		} else {
			// If intent is redelivered
			if ((flags == START_FLAG_REDELIVERY)
					|| (flags == START_FLAG_RETRY)) {
				FMLLog.d(this.getClass(), 
						"onStartCommand : flags " + flags + " startId " + startId);
				
				// check this request has been done or not
				int requestId = intent.getIntExtra("request_id", 0);

				// A stored row for this request_id means it already completed and was saved in
				// onRequestComplete, so it is not run twice.
				int rows = FMLServiceDataOperations.deleteRequest(this,
						requestId);

				// the request was already completed
				if (rows > 0) {
					startMode = START_NOT_STICKY;

				} else {
					doRequest(startId, intent);
					FMLServiceDataOperations.clearRequests(this, startId);
				}

			} else {
				doRequest(startId, intent);
				FMLServiceDataOperations.clearRequests(this, startId);
			}
		}

		return startMode;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		FMLLog.d(this.getClass(), 
				"onDestroy: finishing the service");
		// shutdown() lets already submitted tasks finish but rejects new ones. Later addRequest
		// calls land in the pending list.
		mServiceExecutor.quit();
		super.onDestroy();
	}

	private void doRequest(int startId, Intent intent) {
		// Recorded before submission so that onRequestComplete finds it in the set. The monitor
		// thread reads and changes the set under the same lock.
		mServiceLock.lock();
		try {
			mStartIds.add(startId); // add to list
		} finally {
			mServiceLock.unlock();
		}
		FMLServiceRequest request = createRequest(startId, intent);
		mServiceExecutor.addRequest(request);
	}

	/**
	 * Runs on the executor's monitor thread. With {3, 5} pending, if 5 finishes first, 5 > 3, so
	 * it is saved rather than stopped. stopSelf(5) would stop the service while 3 is still
	 * running.
	 */
	public void onRequestComplete(int startId, int requestId)	{
		mStartIds.remove(startId);
		
		// When this result isn't the last request and is completed
		if (!mStartIds.isEmpty() && startId > mStartIds.last()) {
			FMLServiceDataOperations.saveRequest(this, startId, requestId);			
		}
		else {
			FMLLog.d(this.getClass(), 
					"onRequestComplete: stopself(startId) " + startId);
			stopSelf(startId);
			
			// Stored rows are dropped only once nothing is outstanding.
			if (mStartIds.isEmpty())
				FMLServiceDataOperations.clearRequests(this, startId);
		}
	}
	
	protected abstract FMLServiceRequest createRequest(int startId,
			Intent intent);

}
