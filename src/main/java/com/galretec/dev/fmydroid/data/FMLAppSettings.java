/*
 * Keeps the app's user settings in one process-wide instance backed by the private preferences
 * file app_settings. The constructor reads every stored value into fields once through loadPrefs,
 * so the getters return cached values without touching preferences. Each setter writes its field
 * first and then commits the same key synchronously, keeping the two in step. Values absent from
 * the file fall back to resource defaults, to two hours for the cache duration, or to zero for the
 * timestamps and story id. A one-time Crashlytics log line is written on the first construction
 * that finds no marker key.
 */
package com.galretec.dev.fmydroid.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.utils.FMLDateUtils;

public class FMLAppSettings {

	public static final String APP_SETTINGS_FILE = "app_settings";

	public static final String CACHE_REFRESH_DATE = "CACHE_REFRESH_DATE";
	public static final String COMMENT_NUMBER = "COMMENT_NUMBER";
	public static final String CACHE_DURATION = "CACHE_DURATION";
	public static final String CONTENT_COUNTRY = "CONTENT_COUNTRY";
	public static final String AD_TIMESTAMP = "AD_TIMESTAMP";
	public static final String LAST_MODERATED_STORY_ID = "LAST_MODERATED_STORY_ID";
	public static final String CRASHLYTICS_LOG = "CRASHLYTICS_LOG";

	public static final String ABOUT = "ABOUT";
	public static final String FAQ = "FAQ";
	public static final String CONTACT = "CONTACT";
	public static final String CLEAR_CACHE = "CLEAR_CACHE";

	/**
	 * One hour in milliseconds times two: 3600 * 1000 * 2 = 7,200,000 ms, used whenever no valid
	 * hour count is stored; the int product fits without overflow.
	 */
	private static final long DEFAULT_DURATION = 1 * 3600 * 1000 * 2;

	/**
	 * Created lazily by getInstance and kept for the life of the process, so later calls ignore
	 * their context argument.
	 */
	private static FMLAppSettings sInstance = null;

	private Context mContext;
	private SharedPreferences mSharedPreferences;
	/** the locale that defines in which language to load the content, 
	 * null if the setting was cleared */
	private String mContentLocale;
	/** the number of comments to load */
	private int mCommentNumber;
	/** the number of milliseconds after which the cache is considered stale */
	private long mCacheDuration;
	/** the time in milliseconds when the cache was refreshed */
	private long mCacheRefreshDate;
	private long mAdTimestamp;
	/** id of the most recent story retrieved while fetching the moderated story */
	private long mLastModeratedStoryId;

	/**
	 * Synchronized so two threads calling first cannot each construct and load a separate
	 * instance.
	 */
	public static synchronized FMLAppSettings getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FMLAppSettings(context);
		}
		return sInstance;
	}

	private FMLAppSettings(Context context) {
		// Only the application context is held, so the singleton does not keep a passed-in
		// activity alive; loadPrefs uses it for the default strings.
		mContext = context.getApplicationContext();
		mSharedPreferences = context.getSharedPreferences(APP_SETTINGS_FILE, Context.MODE_PRIVATE);

		// loadPrefs must run here because the fields have no other source than this call and the
		// setters, and the getters read them directly.
		loadPrefs();
		logFirstCrashlyticsUse();
	}

	private void loadPrefs() {
		mContentLocale = mSharedPreferences.getString(CONTENT_COUNTRY,
				mContext.getString(R.string.setting_content_language_default));

		// Comment count rule, shared with setCommentNumber: "20" parses to 20, a non-empty value
		// with any non-digit such as "-1" becomes Integer.MAX_VALUE, and an empty value throws; a
		// digit string beyond int range, such as "3000000000", makes parseInt throw
		// NumberFormatException.
		final String commentNumber = mSharedPreferences.getString(COMMENT_NUMBER,
				mContext.getString(R.string.setting_comment_number_default));
		if (!TextUtils.isEmpty(commentNumber)) {
			if (TextUtils.isDigitsOnly(commentNumber)) {
				mCommentNumber = Integer.parseInt(commentNumber);
			} else {
				mCommentNumber = Integer.MAX_VALUE;
			}
		} else {
			throw new IllegalStateException("Comment number is in wrong format: " + commentNumber);
		}

		// The cache duration is stored as a string of hours: "3" gives 10,800,000 ms. The long
		// HOUR keeps the product from wrapping as int math would, e.g. 600 hours = 2,160,000,000 ms.
		final String cacheDuration = mSharedPreferences.getString(CACHE_DURATION, null);
		if (!TextUtils.isEmpty(cacheDuration) && TextUtils.isDigitsOnly(cacheDuration)) {
			mCacheDuration = Integer.parseInt(cacheDuration) * FMLDateUtils.HOUR;
		} else {
			mCacheDuration = DEFAULT_DURATION;
		}

		// Each long defaults to 0 when its key is absent; isCacheRefreshDateSet tells a missing
		// refresh date apart from a stored 0.
		mCacheRefreshDate = mSharedPreferences.getLong(CACHE_REFRESH_DATE, 0);
		mLastModeratedStoryId = mSharedPreferences.getLong(LAST_MODERATED_STORY_ID, 0);
		mAdTimestamp = mSharedPreferences.getLong(AD_TIMESTAMP, 0);
	}

	public String getContentLocale() {
		return mContentLocale;
	}

	public int getCommentNumber() {
		return mCommentNumber;
	}

	public long getCacheDuration() {
		return mCacheDuration;
	}

	public long getCacheRefreshDate() {
		return mCacheRefreshDate;
	}

	public long getAdTimestamp() {
		return mAdTimestamp;
	}

	/**
	 * Checks the file, not mCacheRefreshDate, because 0 is both the default and a value that can
	 * be stored.
	 */
	public boolean isCacheRefreshDateSet() {
		return mSharedPreferences.contains(CACHE_REFRESH_DATE);
	}

	private void logFirstCrashlyticsUse() {
		// The marker key is committed after logging, so the line is logged only once for as long
		// as the preferences file keeps the key.
		if (!mSharedPreferences.contains(CRASHLYTICS_LOG)) {
			Crashlytics.log(getClass().getSimpleName() + " log for crashlytics "
					+ Crashlytics.getInstance().getVersion());
			mSharedPreferences.edit().putBoolean(CRASHLYTICS_LOG, true).commit();
		}
	}

	public void setContentLocale(String locale) {
		// An empty or null locale removes the key rather than storing it; the field stays null
		// until the next process start, when loadPrefs finds no key and takes the resource default
		// instead.
		if (!TextUtils.isEmpty(locale)) {
			mContentLocale = locale;
			mSharedPreferences.edit().putString(CONTENT_COUNTRY, locale).commit();
		} else {
			mContentLocale = null;
			mSharedPreferences.edit().remove(CONTENT_COUNTRY).commit();
		}
	}

	public long getLastModeratedStoryId() {
		return mLastModeratedStoryId;
	}

	public void setCommentNumber(String commentNumber) {
		if (TextUtils.isEmpty(commentNumber)) {
			throw new IllegalStateException("Comment number is empty ");
		}

		if (TextUtils.isDigitsOnly(commentNumber)) {
			mCommentNumber = Integer.parseInt(commentNumber);
		} else {
			mCommentNumber = Integer.MAX_VALUE;
		}
		// The raw string is stored, not the parsed count, so a non-digit value reloads as
		// Integer.MAX_VALUE through the same rule in loadPrefs.
		mSharedPreferences.edit().putString(COMMENT_NUMBER, commentNumber).commit();
	}

	public void setCacheDuration(String cacheDuration) {
		// Unlike loadPrefs, which falls back to two hours, an empty or non-digit hour count here
		// throws and leaves both field and file unchanged; the valid string is stored in hours,
		// the unit loadPrefs reads back.
		if (TextUtils.isEmpty(cacheDuration) || !TextUtils.isDigitsOnly(cacheDuration)) {
			throw new IllegalStateException("Cache duration is empty ");
		}
		mCacheDuration = Integer.parseInt(cacheDuration) * FMLDateUtils.HOUR;
		mSharedPreferences.edit().putString(CACHE_DURATION, cacheDuration).commit();
	}

	public void setCacheRefreshDate(long cacheRefreshDate) {
		mCacheRefreshDate = cacheRefreshDate;
		mSharedPreferences.edit().putLong(CACHE_REFRESH_DATE, cacheRefreshDate).commit();
	}

	public void setLastModeratedStoryId(long lastModeratedStoryId) {
		mLastModeratedStoryId = lastModeratedStoryId;
		mSharedPreferences.edit().putLong(LAST_MODERATED_STORY_ID, lastModeratedStoryId).commit();
	}

	public void clearLastModeratedStoryId() {
		// Removing the key instead of writing 0 leaves the file as if the id was never set; a
		// reload still yields 0 from the getLong default.
		mLastModeratedStoryId = 0;
		mSharedPreferences.edit().remove(LAST_MODERATED_STORY_ID).commit();
	}

	public void setAdTimestamp(long adTimestamp) {
		mAdTimestamp = adTimestamp;
		mSharedPreferences.edit().putLong(AD_TIMESTAMP, adTimestamp).commit();
	}

	/** Values used to determine the state of the token */
	public interface TokenState {
		int NONE = 0;
		int ACTIVE = 1;
		int REQUESTED = 2;
	}
}
