package com.galretec.dev.fmydroid.data.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Pair;

import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.network.FMLConnectionController;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/**
 * Allows to cache online bitmap using {@link FMLConnectionController} class
 * 
 */

public class FMLBitmapCacheController extends Observable {

	// Handle
	private BitmapDownloader mHandler;

	// Bitmap cache
	private BitmapCache mBitmapCache;

	// Application context
	private Context mContext;

	/**
	 * Create a new instance
	 * 
	 * @param context Application context
	 */
	public FMLBitmapCacheController(Context context) {
		// Only the context is kept here; the loader thread is started lazily on the first cache
		// miss.
		this.mContext = context;
		this.mBitmapCache = new BitmapCache();
	}

	/**
	 * Retrieves a bitmap from the in memory cache or load it. If it is not present the download will be executed. User can either register himself as an observer and
	 * implement the update(Observable, Object) method using an instance of Integer as payload.
	 * 
	 * @param observer
	 * @param url
	 * @param filepath
	 * @return
	 */
	public Bitmap getBitmap(Observer observer, String url, String filepath) {
		// Retrieve cached bitmap
		Bitmap b = mBitmapCache.get(filepath);
		// If not available
		if (b == null) {
			// Register observer
			addObserver(observer);
			// Load bitmap
			loadBitmap(url, filepath);
		}
		// On a miss this returns null and the observer stays registered. The caller must call
		// getBitmap again after being notified to read the cached bitmap. A null observer makes
		// addObserver throw NullPointerException, and registering the same observer twice has no
		// effect.
		return b;
	}

	/**
	 * Retrieves a bitmap from the in memory cache or load it. If it is not present the local loading will be executed. User can either register himself as an
	 * observer and implement the update(Observable, Object) method using an instance of Integer as payload.
	 * 
	 * @param observer
	 * @param filepath
	 * @return
	 */
	public Bitmap getBitmap(Observer observer, String filepath) {
		// Retrieve cached bitmap
		Bitmap b = mBitmapCache.get(filepath);
		// If not available
		if (b == null) {
			// Register observer
			addObserver(observer);
			// Load bitmap
			loadLocalBitmap(filepath);
		}
		// Same contract as the download variant, but the file is only decoded, never fetched. A
		// missing or undecodable file leaves the cache empty and still notifies.
		return b;
	}

	/**
	 * Remove a bitmap from cache and disk
	 * 
	 * @param filepath Path of the bitmap
	 */
	public void removeBitmap(String filepath) {
		// Both the memory entry and the file are dropped. The result of delete is ignored, so a
		// missing file is not an error.
		mBitmapCache.remove(filepath);
		File myFile = new File(filepath);
		myFile.delete();
	}

	/**
	 * Remove all bitmaps from cache and stop loading
	 */
	public void clearCache() {
		// Observers go first, so no later load, even one already running, can notify a caller
		// registered before the clear. Queued loads are discarded, and a new miss registers again.
		deleteObservers();
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		mBitmapCache.evictAll();
	}

	/**
	 * Set up the downloading using the message handler
	 * 
	 * @param url Source URL of the bitmap
	 * @param filepath Destination path of the file
	 */
	private void loadBitmap(String url, String filepath) {
		// All loads share one lazily started HandlerThread, so downloads and decodes run one at a
		// time in request order.
		if (mHandler == null) {
			// No handler so far. Create and use a new one
			HandlerThread hThread = new HandlerThread(getClass().getSimpleName());
			hThread.start();
			mHandler = new BitmapDownloader(hThread.getLooper());
		}
		// Send download message
		Message.obtain(mHandler, DOWNLOAD, new Pair<String, String>(url, filepath)).sendToTarget();
	}

	/**
	 * Set up the local loading using the message handler
	 * 
	 * @param filepath Destination path of the file
	 */
	private void loadLocalBitmap(String filepath) {
		// Same lazy start as loadBitmap; whichever method runs first creates the shared handler.
		if (mHandler == null) {
			// No handler so far. Create and use a new one
			HandlerThread hThread = new HandlerThread(getClass().getSimpleName());
			hThread.start();
			mHandler = new BitmapDownloader(hThread.getLooper());
		}
		// Send local loading message
		Message.obtain(mHandler, LOCAL, filepath).sendToTarget();
	}

	// Options to load bitmaps
	private static final BitmapFactory.Options sFastLoadingBitmapOptions = new BitmapFactory.Options();
	static {
		sFastLoadingBitmapOptions.inDither = false;
		// RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha, which halves what each
		// downloaded bitmap costs against the cache limit.
		sFastLoadingBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	}

	/**
	 * Maximum size in bytes of the in-memory bitmap cache.
	 */
	public static final int BITMAP_CACHE_DEFAULT_SIZE = 4194304;

	/**
	 * Cache to save on memory the bitmap already loaded.
	 */
	private class BitmapCache extends LruCache<String, Bitmap> {
		/**
		 * Creates a new instance of the bitmap LRU cache. 
		 */
		public BitmapCache() {
			// The limit is in bytes because sizeOf is overridden: 4194304 = 4 * 1024 * 1024, or 4
			// MiB.
			super(BITMAP_CACHE_DEFAULT_SIZE);
		}

		/**
		 * @param key Path of the bitmap file
		 * @param value Cached bitmap
		 * @return The bitmap size
		 */
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Bytes used by the pixel data. For example, a 100x100 RGB_565 bitmap has 200 bytes
			// per row, so 200 * 100 = 20000 bytes.
			return value.getRowBytes() * value.getHeight();
		}
	}

	/**
	 * Key values to know which method to do on the message received
	 */
	public final static int DOWNLOAD = 0;
	/**
	 * These codes are also sent as the observer payload, boxed to Integer, so observers can tell a
	 * download from a local load.
	 */
	public final static int LOCAL = 1;

	/**
	 * Simple handler to load bitmaps from http connection using bitmap file cache
	 */
	private class BitmapDownloader extends Handler {

		/**
		 * Class to handle HTTP connections
		 */
		private FMLConnectionController mHttpController = FMLConnectionController.getInstance(mContext);

		/**
		 * Construct the asynchronous handler using the given <i>looper</i> created in another thread.
		 * 
		 * @param looper Thread looper
		 */
		public BitmapDownloader(Looper looper) {
			// The looper decides the thread: handleMessage runs on the HandlerThread, so observers
			// are notified off the UI thread.
			super(looper);
		}

		/**
		 * @param msg Message carrying either the URL and file path pair to download or the file path to load
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Download & load each bitmap
			if (msg.what == DOWNLOAD) {
				downloadBitmap(msg);
			} else {
				// Any code other than DOWNLOAD is treated as a local load.
				loadLocalBitmap(msg);
			}
		}

		/**
		 * Download the bitmap, save on file and finally load the bitmap to the cache
		 * 
		 */
		private void downloadBitmap(Message msg) {
			// Retrieve the data from the incoming message
			@SuppressWarnings("unchecked")
			Pair<String, String> data = (Pair<String, String>) msg.obj;
			// Prepare parameters to download the image and save it to local storage as a file
			String urlString = data.first;
			String filepath = data.second;
			// Download the image if needed
			int error = mHttpController.downloadData(urlString, filepath);
			// If the file was created (no error)
			if (error == FMLError.NONE) {
				// Do the decoding and send the bitmap to the cache
				Bitmap b = BitmapFactory.decodeFile(filepath, sFastLoadingBitmapOptions);
				// A file that exists but cannot be decoded yields null and is not cached;
				// observers are still notified below.
				if (b != null) {
					mBitmapCache.put(filepath, b);
				}
			}
			// Send a update message to the ui thread
			if (!hasMessages(DOWNLOAD)) {
				// Observable only notifies after setChanged. Observers are told only once no
				// DOWNLOAD message is still queued, so a burst of downloads gives one notification
				// at the end.
				setChanged();
				notifyObservers(DOWNLOAD);
			}
		}

		/**
		 * Load the bitmap to the cache from the local storage
		 * 
		 */
		private void loadLocalBitmap(Message msg) {
			// Retrieve the data from the incoming message
			String filepath = (String) msg.obj;
			// Do the decoding and send the bitmap to the cache
			Bitmap b = BitmapFactory.decodeFile(filepath);
			if (b != null) {
				mBitmapCache.put(filepath, b);
			}
			// Send a update message to the ui thread
			if (!hasMessages(DOWNLOAD)) {
				// Local loads wait for queued downloads, not for queued local loads, before
				// notifying.
				setChanged();
				notifyObservers(LOCAL);
			}
		}
	}
}
