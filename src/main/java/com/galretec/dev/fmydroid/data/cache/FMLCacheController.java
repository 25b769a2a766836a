package com.galretec.dev.fmydroid.data.cache;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.galretec.dev.fmydroid.data.FMLAppSettings;
import com.galretec.dev.fmydroid.data.FMLContract;
import com.galretec.dev.fmydroid.data.FMLDataController;
import com.galretec.dev.fmydroid.fml.FMLItem;
import com.galretec.dev.fmydroid.fml.FMLPageSummary;
import com.galretec.dev.fmydroid.fml.FMLStorySummary;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Cache of the online data. It implements different type of cache.
 * 
 *
 */

public class FMLCacheController {

	// Name of caching folders
	private final static String FILE_DIR = "xml";
	private final static String IMG_DIR = "img";

	// Application context
	private Context mContext;
	// Cache directories
	private File mFileCacheDir;
	private File mImgCacheDir;
	// Application settings
	private FMLAppSettings mAppSettings;
	// Cache controllers
	private FMLBitmapCacheController mBitmapCacheController;

	/**
	 * Random page cache
	 */
	private LruCache<Integer, FMLStorySummary> mRandomCache;
	/**
	 * The LruCache does not override sizeOf, so this limit counts entries: at most 256 summaries.
	 */
	private final static int MAX_CACHE_RANDOM_ITEMS = 256;

	/**
	 * Instance of singleton pattern
	 */
	private static FMLCacheController sInstance = null;

	private FMLCacheController(Context context) {
		// The singleton outlives any Activity, so only the application context is kept.
		mContext = context.getApplicationContext();
		// LRU cache for random pages
		mRandomCache = new LruCache<Integer, FMLStorySummary>(MAX_CACHE_RANDOM_ITEMS);
		// Application settings
		mAppSettings = FMLAppSettings.getInstance(context);
		// Bitmap cache controller
		mBitmapCacheController = new FMLBitmapCacheController(mContext);
	}

	/**
	 * Make sure that only one instance per time is issued.
	 * 
	 * @param context Application context
	 * @return A singleton instance of the cache controller.
	 */
	public static synchronized FMLCacheController getInstance(Context context) {
		// Only the first caller's context is used; later arguments are ignored.
		if (sInstance == null) {
			sInstance = new FMLCacheController(context);
		}
		return sInstance;
	}

	/**
	 * Retrieves the folder used for the xml files of online FML cache.
	 * 
	 * @return The folder as a File instance.
	 */
	public File getCacheFileDir() {
		if (mFileCacheDir == null) {
			// Resolved lazily under the app cache dir. The mkdirs below recreates the folder if it
			// was removed in the meantime, and its result is ignored.
			mFileCacheDir = new File(mContext.getCacheDir() + File.separator + FILE_DIR);
		}
		if (!mFileCacheDir.exists()) {
			mFileCacheDir.mkdirs();
		}
		return mFileCacheDir;
	}

	/**
	 * Retrieves the folder used for the images of online FML cache.
	 * 
	 * @return The folder as a File instance.
	 */
	private File getCacheImgDir() {
		if (mImgCacheDir == null) {
			mImgCacheDir = new File(mContext.getCacheDir() + File.separator + IMG_DIR);
		}
		if (!mImgCacheDir.exists()) {
			mImgCacheDir.mkdirs();
		}
		return mImgCacheDir;
	}

	/**
	 * Retrieves the folder used for the images of online FML cache.
	 * 
	 * @return The folder path
	 */
	private String getCacheImgDirPath() {
		return getCacheImgDir().getAbsolutePath();
	}

	/**
	 * Start intent to set clear cache operations if it is needed
	 */
	public void resetCacheRefresh() {
		// Re-arms the alarm with the stored date; a date already in the past makes AlarmManager
		// fire at once.
		if (mAppSettings.isCacheRefreshDateSet()) {
			// Prepare alarm to clear cache starting the intent
			long nextRefreshDate = mAppSettings.getCacheRefreshDate();
			Intent intent = new Intent("com.galretec.dev.fmydroid.actions.clear_cache");
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			// Uses the same action and request code 0 as setNextCacheRefresh, so both build a
			// matching PendingIntent and cancel replaces any earlier alarm.
			PendingIntent pintent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pintent);
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextRefreshDate, pintent);
			mAppSettings.setCacheRefreshDate(nextRefreshDate);
		}
	}

	/**
	 * Set an intent to clear cache operations
	 * 
	 */
	public void setNextCacheRefresh() {
		// Prepare alarm to clear cache starting the intent
		long nextRefreshDate = System.currentTimeMillis() + (mAppSettings.getCacheDuration() / 2);
		// The next check runs after half the cache duration. For a 48 h duration the alarm fires
		// in 24 h, so an expired item stays around at most about half a duration past its expiry.
		FMLLog.d(getClass(), "setNextCacheRefresh " + nextRefreshDate);
		Intent intent = new Intent("com.galretec.dev.fmydroid.actions.clear_cache");
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pintent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pintent);
		alarmManager.set(AlarmManager.RTC_WAKEUP, nextRefreshDate, pintent);
		mAppSettings.setCacheRefreshDate(nextRefreshDate);
	}

	/**
	 * Retrieves a cached item from its content name.
	 * 
	 * @param uri Content name of the item
	 * @return A {@link FMLItem} instance or null if not found.
	 */
	public synchronized FMLItem getCacheItem(String uri) {
		FMLItem cacheItem = null;
		// A null or empty name returns null without touching the DB.
		if (!TextUtils.isEmpty(uri)) {
			// Prepare selection query
			String selection = "content=?";
			String[] selectionArgs = new String[] { uri };
			// Retrieve matching item from local DB
			Cursor c = mContext.getContentResolver().query(FMLContract.CacheItems.CONTENT_URI, null, selection, selectionArgs, null);
			if (c != null) {
				if (c.moveToFirst()) {
					// Retrieve the filename of the content along with the item id
					String filename = c.getString(c.getColumnIndex("content"));
					// Check if the data file is available
					File dataFile = new File(getCacheFileDir(), filename);
					if (dataFile.exists() && dataFile.canRead()) {
						cacheItem = new FMLItem();
						cacheItem.buildFromCursor(c);
					} else {
						// Data file not present remove reference from local DB
						long itemId = c.getLong(0);
						// Column 0 is read as the row id. A row whose file is missing or
						// unreadable is deleted, and null is returned.
						Uri deleteUri = Uri.withAppendedPath(FMLContract.CacheItems.CONTENT_URI, Long.toString(itemId));
						mContext.getContentResolver().delete(deleteUri, null, null);
					}
				}
				// The cursor is closed on both paths; the item was already filled by
				// buildFromCursor.
				c.close();
			}
		}
		return cacheItem;
	}

	/**
	 * Caches online data and its cache details. This method creates an entry for {@link FMLItem} instance and write its content to a pre-defined
	 * named file. It also schedules the next clear cache intent if needed.
	 * 
	 * @param cacheItem Cache detailed item.
	 * @param newData String with the data to cache.
	 */
	public synchronized void saveItem(FMLItem cacheItem, String newData) {
		// Null or empty data is not cached, leaving any existing file and row as they are.
		if (!TextUtils.isEmpty(newData)) {
			// Build and check data file existence
			String filename = FMLItem.buildFileName(cacheItem);
			File dataFile = new File(getCacheFileDir(), filename);
			if (dataFile.exists()) {
				// The old file is deleted before the write. If writing then fails, the DB row
				// points at a missing file, which getCacheItem removes on its next lookup.
				dataFile.delete();
			}
			try {
				// Write the new data file
				FileWriter fw = new FileWriter(dataFile);
				try {
					fw.write(newData);
					fw.flush();
				} finally {
					fw.close();
				}
				// Write to local DB
				cacheItem.content = filename;
				// The timestamp is the save time, which isRemovable compares against the cache
				// duration.
				cacheItem.timestamp = System.currentTimeMillis();
				saveItemData(cacheItem);
				// Reset clear intent if needed
				if (!mAppSettings.isCacheRefreshDateSet()) {
					// Scheduled only when no refresh date is set; otherwise the pending alarm is
					// kept.
					setNextCacheRefresh();
				}
			} catch (IOException ie) {
				FMLLog.w(getClass(), "Exception caught", ie);
			}
		}
	}

	/**
	 * Inserts or update an {@link FMLItem} data to local DB
	 * 
	 * @param cacheItem {@link FMLItem} instance to insert in local DB.
	 */
	private void saveItemData(FMLItem cacheItem) {
		ContentValues values = cacheItem.buildContentValues();
		// Query
		String selection = "content=?";
		String[] selectionArgs = new String[] { cacheItem.content };
		// Add silent_query parameter to avoid quick cursor change
		Uri.Builder builder = FMLContract.CacheItems.CONTENT_URI.buildUpon();
		builder.appendQueryParameter("silent_query", "1");
		Uri silentUri = builder.build();
		// Decide if it is an insert or an update
		int numberOfEntry = mContext.getContentResolver().update(silentUri, values, selection, selectionArgs);
		// This is an upsert keyed on the file name: update first, and insert only when no row
		// matched. The id is taken from the returned URI's last segment and stays unchanged on
		// update.
		if (numberOfEntry == 0) {
			Uri uri = mContext.getContentResolver().insert(silentUri, values);
			if (uri != null) {
				cacheItem.id = Long.parseLong(uri.getLastPathSegment());
			}
		}
	}

	/**
	 * Delete cache-obsolete items. It checks each {@link FMLItem} instance and compares the timestamp derived of the cache time to live against the system clock to
	 * check if it is obsolete or not.
	 */
	public synchronized void refreshXMLCache() {
		FMLLog.d(getClass(), "refreshXMLCache ");
		// Removals also drop entries from listToClean, so the loop runs over a shrinking list.
		ArrayList<FMLItem> listToClean = FMLDataController.getInstance(mContext).getCacheItems();
		if (listToClean != null) {
			// Iterate through all elements
			for (int i = 0; i < listToClean.size(); i++) {
				FMLItem cacheItem = listToClean.get(i);
				if (isRemovable(cacheItem)) {
					if (cacheItem.type.equals("page")) {
						// Page entries take their related pages with them; the loop continues from
						// the index returned by removePageItems, where the next entry moved to.
						i = removePageItems(cacheItem, listToClean) - 1;
					} else {
						removeItem(cacheItem);
						// The next entry moves into i: look at i again.
						listToClean.remove(i--);
					}
				}
			}
		}
	}

	/**
	 * Clear all files and references in local DB.
	 */
	public synchronized void clearCache() {
		ArrayList<FMLItem> listToClean = FMLDataController.getInstance(mContext).getCacheItems();
		if (listToClean != null) {
			// Iterate through all elements
			for (FMLItem cacheItem : listToClean) {
				removeItem(cacheItem);
			}
		}
		// Only the XML cache and random pages are cleared; image files are left.
		mRandomCache.evictAll();
	}

	/**
	 * Clear all illustrated files and references in local DB.
	 */
	public synchronized void clearIllustrated() {
		ArrayList<FMLItem> listToClean = FMLDataController.getInstance(mContext).getIllustratedCacheItems();
		if (listToClean != null) {
			// Iterate through all elements
			for (FMLItem cacheItem : listToClean) {
				removeItem(cacheItem);
			}
		}
	}

	/**
	 * Clear all files and references in local DB related to the given page type.
	 */
	public synchronized void clearPageByType(String type) {
		ArrayList<FMLItem> listToClean = FMLDataController.getInstance(mContext).getPageTypeCacheItems(type);
		if (listToClean != null) {
			// Iterate through all elements
			for (FMLItem cacheItem : listToClean) {
				removeItem(cacheItem);
			}
		}
	}

	/**
	 * When a {@link FMLPageSummary} need to be deleted it search for all related caches to it and then the set of caches will be erased as well.
	 * 
	 * @param cacheItem
	 * @param listToClean
	 */
	private int removePageItems(FMLItem cacheItem, ArrayList<FMLItem> listToClean) {
		FMLLog.d(getClass(), "removePageItems");
		// Iterate through all elements
		for (int i = 0; i < listToClean.size(); i++) {
			FMLItem cacheClean = listToClean.get(i);
			// Check if the current item is similar to the cache one
			if (isSimilarItem(cacheItem, cacheClean)) {
				removeItem(cacheClean);
				listToClean.remove(i);
				i = Math.max(0, i - 1);
			}
		}
		// The item itself is removed too. The return value is its index, where the caller resumes.
		int index = listToClean.indexOf(cacheItem);
		removeItem(cacheItem);
		listToClean.remove(index);
		return index;
	}

	/**
	 * Check if a similar item exist in the cache list for a given item.
	 * 
	 * @param cacheItem Item to check.
	 * @param cacheToClean Item to find in the list.
	 * @return True if a similar item exist.
	 */
	private boolean isSimilarItem(FMLItem cacheItem, FMLItem cacheToClean) {
		FMLLog.d(getClass(), "isSimilarItem");
		// Check if the current item is similar to the cache one
		if ((cacheItem != cacheToClean) && (cacheToClean.type.equals("page"))) {
			FMLPageSummary itemPage = cacheItem.page;
			FMLPageSummary pageClean = cacheToClean.page;
			if (itemPage.equals(pageClean)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Remove a {@link FMLItem} reference from the local DB and delete the stored data file. If the file was not created by the corresponding item, its name will
	 * not match and the file will be left untouched.
	 * 
	 * @param cacheItem
	 */
	private void removeItem(FMLItem cacheItem) {
		FMLLog.d(getClass(), "removeItem");
		File dataFile = new File(getCacheFileDir(), cacheItem.content);
		if (dataFile.exists()) {
			boolean deleted = dataFile.delete();
			if (!deleted) {
				FMLLog.w(getClass(), "removeItem: file " + cacheItem.content + " not deleted");
			} else {
				FMLLog.i(getClass(), "removeItem: file " + cacheItem.content + " deleted");
			}
		}
		// Remove from local DB
		Uri deleteUri = Uri.withAppendedPath(FMLContract.CacheItems.CONTENT_URI, Long.toString(cacheItem.id));
		// Deleted by row id; any count other than 1 is only logged.
		int deleted = mContext.getContentResolver().delete(deleteUri, null, null);
		if (deleted != 1) {
			FMLLog.w(getClass(), "removeItem: file " + cacheItem.content + " not deleted from DB, found " + deleted);
		}
	}

	/**
	 * Remove a data file and its database reference using the file name.
	 * 
	 * @param filename Valid name of the data file.
	 */
	public void removeItemFromFilename(String filename) {
		FMLLog.d(getClass(), "removeItemFromFilename");
		File dataFile = new File(getCacheFileDir(), filename);
		if (dataFile.exists()) {
			boolean deleted = dataFile.delete();
			if (!deleted) {
				FMLLog.w(getClass(), "removeItemFromFilename: file " + filename + " not deleted");
			} else {
				FMLLog.i(getClass(), "removeItemFromFilename: file " + filename + " deleted");
			}
		}
		// Remove from local DB
		String selection = "content=?";
		String[] selectionArgs = new String[] { filename };
		// Matches by file name, so every row naming this file is removed.
		int deleted = mContext.getContentResolver().delete(FMLContract.CacheItems.CONTENT_URI, selection, selectionArgs);
		if (deleted != 1) {
			FMLLog.w(getClass(), "removeItemFromFilename: file " + filename + " not deleted from DB, found " + deleted);
		}
	}

	/**
	 * Check if a given item is obsolete and can be deleted.
	 * 
	 * @param item Item to check.
	 * @return True if the item is obsolete.
	 */
	private boolean isRemovable(FMLItem item) {
		// Check timestamp
		long cacheDuration = mAppSettings.getCacheDuration();
		long now = System.currentTimeMillis();
		// The item must be strictly older than the duration. For example, with timestamp 1000 and
		// duration 500 it is removable at now 1501, not at 1500.
		return (item.timestamp + cacheDuration) < now;
	}

	/**
	 * Retrieves the cached random pages, or null if there are none.
	 */
	public ArrayList<FMLStorySummary> getRandomCacheItem() {
		ArrayList<FMLStorySummary> resultList = null;
		int found = mRandomCache.size();
		// Returns null rather than an empty list when nothing is cached. Entries are read by
		// Integer keys 0 to size-1.
		if (found > 0) {
			resultList = new ArrayList<FMLStorySummary>();
			for (int i = 0; i < found; i++) {
				resultList.add(mRandomCache.get(i));
			}
		}
		return resultList;
	}

	/**
	 * Retrieves a bitmap from the cache. If it is not present the download will be executed. User can implement {@link Observer} interface and register himself
	 * on activity start to update the UI when the download is finished.
	 * 
	 * @param observer
	 * @param url
	 * @return
	 */
	public Bitmap getBitmap(Observer observer, String url) {
		Bitmap b = null;
		if (!TextUtils.isEmpty(url)) {
			// Compute filename from URL
			int index = url.lastIndexOf(File.separatorChar);
			if ((index > -1) && (index < (url.length() - 1))) {
				String filename = getCacheImgDirPath() + File.separatorChar + url.substring(index + 1);
				// Download bitmap
				b = mBitmapCacheController.getBitmap(observer, url, filename);
			}
		}
		// Null when the URL is empty, has no usable name, or the bitmap is not yet in memory.
		return b;
	}
	
	/**
	 * Retrieves a bitmap from the local storage. If it is not in memory the local loading will be executed. User can implement {@link Observer} interface and register himself
	 * on activity start to update the UI when the loading is finished.
	 * 
	 * @param observer
	 * @param filepath
	 * @return
	 */
	public Bitmap getLocalBitmap(Observer observer, String filepath) {
		return mBitmapCacheController.getBitmap(observer, filepath);
	}

	/**
	 * Retrieves the bitmap cache controller, to allow it to be observed.
	 * 
	 * @return The cache controller.
	 */
	public Observable getBitmapObservable() {
		// Observers registered here receive DOWNLOAD or LOCAL payloads on the loader thread.
		return mBitmapCacheController;
	}

	/**
	 * Remove a bitmap from the cache
	 */
	public synchronized void removeBitmap(String url) {
		if (!TextUtils.isEmpty(url)) {
			// Compute filename
			int index = url.lastIndexOf(File.separatorChar);
			// Must build the file name the same way as getBitmap, or neither the entry nor the
			// file is found.
			if ((index > -1) && (index < (url.length() - 1))) {
				String filename = getCacheImgDirPath() + File.separatorChar + url.substring(index + 1);
				mBitmapCacheController.removeBitmap(filename);
			}
		}
	}

	/**
	 * Maximum size of images cache folder.
	 */
	private final static int MAX_BITMAP_CACHE_FOLDER_SIZE = 5242880;

	/**
	 * Delete cache-obsolete items. It checks each image size and clean it totally if needed
	 * or delete old ones.
	 */
	public void refreshBitmapCache() {
		// getCacheImgDirPath also sets mImgCacheDir, which clearImages and deleteOldImages read
		// directly, so it must run first. The limit 5242880 = 5 * 1024 * 1024, or 5 MiB.
		long imagesSize = getUsedStorage(getCacheImgDirPath());
		// Clear the cache if it is too big
		if (imagesSize > MAX_BITMAP_CACHE_FOLDER_SIZE) {
			// Above the limit every image goes; otherwise only images older than two days.
			clearImages();
		} else {
			deleteOldImages();
		}
	}

	/**
	 * Clear all images cached locally.
	 */
	private void clearImages() {
		// Stop current loading
		mBitmapCacheController.clearCache();
		// Clean directory
		File imgDir = mImgCacheDir;
		// Only files directly in the folder are deleted; subdirectories, though counted by
		// getUsedStorage, are kept.
		if (imgDir.exists()) {
			File[] listImages = imgDir.listFiles();
			if (listImages != null) {
				for (int i = 0; i < listImages.length; i++) {
					File img = listImages[i];
					if (img.isFile()) {
						img.delete();
					}
				}
			}
		}
	}

	/**
	 * Time to live for the images cache.
	 * <p>
	 * 172800000 milliseconds = 172800s = 48h = 2 days.
	 * </p>
	 */
	private final static long MAX_BITMAP_TL = 172800000;

	/**
	 * Clear all images older than two days cached locally.
	 */
	private void deleteOldImages() {
		// Stop current loading
		mBitmapCacheController.clearCache();
		// Clean directory
		File imgDir = mImgCacheDir;
		// Queued loads and the memory cache were already dropped above, even though only old files
		// are deleted here.
		if (imgDir.exists()) {
			File[] listImages = imgDir.listFiles();
			if (listImages != null) {
				long now = System.currentTimeMillis();
				for (int i = 0; i < listImages.length; i++) {
					File img = listImages[i];
					// Age is taken from the last-modified time, so an image rewritten by a later
					// download starts a new two days.
					if (img.isFile() && (now - img.lastModified()) > MAX_BITMAP_TL) {
						img.delete();
					}
				}
			}
		}
	}

	/**
	 * Unregister an observer for a cache clear.
	 * 
	 * @param observer
	 */
	public void removeBitmapObserver(Observer observer) {
		mBitmapCacheController.deleteObserver(observer);
	}

	/**
	 * Check the size of the cache in the file system
	 */
	private static long getUsedStorage(String dirName) {
		FMLLog.d(FMLCacheController.class, "getUsedStorage");
		long size;
		// An empty path counts as 1 byte, and a path that is neither file nor directory counts as
		// 0.
		if (!TextUtils.isEmpty(dirName)) {
			size = 0;
			File fdir = new File(dirName);
			if (fdir.isFile()) {
				size = fdir.length();
			} else if (fdir.isDirectory()) {
				File[] subFiles = fdir.listFiles();
				if (subFiles != null) {
					for (File file : subFiles) {
						if (file.isFile()) {
							size += file.length();
						} else if (file.isDirectory()) {
							// Subdirectories are summed recursively.
							size += getUsedStorage(file.getAbsolutePath());
						}
					}
				}
			}
		} else {
			size = 1;
		}
		return size;
	}
}
