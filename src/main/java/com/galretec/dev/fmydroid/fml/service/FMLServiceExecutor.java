package com.galretec.dev.fmydroid.fml.service;

import android.os.Handler;
import android.os.HandlerThread;

import com.galretec.dev.fmydroid.utils.FMLLog;

import java.util.ArrayList;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * Runs requests on a fixed pool and delivers completions to the service from a separate
 * HandlerThread polled every 100 ms.
 */
public class FMLServiceExecutor {

	private static final int MAX_ACTIVE_THREAD = 3;

	private FMLServiceBase mService;
	private CompletionService<FMLServiceResult> mCompletionService;
	private ServiceExecutorMonitor mExecutorMonitor;
	private ThreadPoolExecutor mExecutors;
	
	private ArrayList<FMLServiceRequest> mPendingRequests;
	private Lock mServiceLock;
	// Requests submitted whose result the monitor has not taken yet, changed under mServiceLock.
	private int mUnconsumed;

	/**
	 * Core equals max with an unbounded queue. At most three requests run at once and the rest
	 * wait in order.
	 */
	public FMLServiceExecutor(FMLServiceBase service, Lock lock) {
		mService = service;

		// initialize an executor here
		mExecutors = new ThreadPoolExecutor(MAX_ACTIVE_THREAD,
				MAX_ACTIVE_THREAD, 0, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>());

		mServiceLock = lock;
		mCompletionService = new ExecutorCompletionService<FMLServiceResult>(
				mExecutors);
		mExecutorMonitor = new ServiceExecutorMonitor();
		mPendingRequests = new ArrayList<FMLServiceRequest>();
	}

	public void addRequest(FMLServiceRequest request) {
		addRequest(request, false);
	}

	public void addRequest(FMLServiceRequest request,
			boolean insertFirstWhenFailure) {
		FMLLog.v(this.getClass(),
				"addRequest: "+ request.getRequestId());
		
		try {
			// The same ReentrantLock is taken by the monitor, so the nested addRequest call from
			// run() does not deadlock.
			mServiceLock.lock();
			try {
				mCompletionService.submit(request);
				mUnconsumed++;
				// No-op if the monitor is already scheduled.
				mExecutorMonitor.startMonitoring();
			} finally {
				mServiceLock.unlock();
			}
		} catch (RejectedExecutionException ree) {
			// when the executor can't execute well
			FMLLog.e(this.getClass(),
					"addRequest: request rejected", ree);

			// add the request to the list for rerunning later
			if (insertFirstWhenFailure)
				mPendingRequests.add(0, request);
			else
				mPendingRequests.add(request);
		}

	}

	public void quit() {
		mExecutors.shutdown();
		mExecutorMonitor.quit();
	}

	private class ServiceExecutorMonitor implements Runnable {

		private boolean mActive;
		private Handler mHandler;

		public ServiceExecutorMonitor() {
			// Dedicated looper thread for polling, ended by quit().
			HandlerThread hThread = new HandlerThread("thread");
			hThread.start();

			mHandler = new Handler(hThread.getLooper());
		}

		public synchronized void startMonitoring() {
			if (!mActive) {
				mActive = true;
				mHandler.postDelayed(this, 100);
			}

		}

		public synchronized void quit() {
			mHandler.removeCallbacks(this);
			mHandler.getLooper().quit();
		}

		@Override
		public void run() {

			/* Lock and consume result */
			if (mServiceLock.tryLock()) {
				try {
					// At most one finished future is taken per tick. Three completions therefore
					// take about 300 ms to reach the service.
					Future<FMLServiceResult> future = mCompletionService
							.poll();

					// something is completed
					if (future != null) {
						mUnconsumed--;
						// Check if it has been cancelled
						if (future.isCancelled()) {
							FMLLog.v(this.getClass(),
									"run: a task has been cancelled");
						}

						try {
							// A cancelled future throws here. It is only logged, and onRequestComplete
							// is not called for that start id; a failed request still gives a result.
							FMLServiceResult result = future.get();
							
							// Do important things after finishing
							mService.onRequestComplete(result.startId, result.requestId);

						} catch (Exception e) {
							FMLLog.w(this.getClass(), 
									"run: encountered an exception when getting result",
									e);
						}

						// Rerun rejected task
						if (!mPendingRequests.isEmpty()) {
							// One rejected request is resubmitted per consumed result. Passing
							// true keeps it at the head if it is rejected again.
							FMLServiceRequest request = mPendingRequests
									.remove(0);
							addRequest(request, true);
						}
					}
				} finally {
					mServiceLock.unlock();
				}

			} else {
				FMLLog.v(this.getClass(),
						"run: cannot receive lock");
			}

			/* Run the monitor again */
			synchronized (this) {
				// Polling stops once every submitted result has been taken, and the next addRequest
				// restarts it.
				if (mUnconsumed > 0) {
					mHandler.postDelayed(this, 100);
				} else {
					mActive = false;
				}
			}
		}
	}
}
