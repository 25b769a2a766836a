package com.galretec.dev.fmydroid.fml;

import android.content.Context;
import android.content.res.Resources;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.data.FMLAppSettings;

import java.util.HashMap;

/**
 * Singleton for storing and retrieving the categories used by FML.
 */
public class FMLCategory {

	/**
	 * One instance per process. It keeps the Context of whichever caller creates it first.
	 */
	private static FMLCategory sInstance = null;
	
	private Context mContext;
	private HashMap<String, String> mCategoryMap;
	private String mCategoryCodesPrefix;
	private String mCategoryNamesPrefix;
	
	private FMLCategory(Context context) {
		// This keeps the application Context, so the singleton never holds on to an Activity.
		mContext = context.getApplicationContext();
		mCategoryMap = new HashMap<String, String>();
		// These strings are resource-name prefixes, and the content locale is appended to them.
		// For example, prefix "category_codes" with locale "en" looks up the array
		// "category_codesen".
		mCategoryCodesPrefix = mContext.getString(R.string.category_codes);
		mCategoryNamesPrefix = mContext.getString(R.string.category_names);
	}
	
	/**
	 * Returns the instance of FMLCategory.
	 * @param context a Context to retrieve the category codes and names with.
	 */
	public static synchronized FMLCategory getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FMLCategory(context);
		}
		return sInstance;
	}
	
	/**
	 * Loads the category codes and names into HashMap.
	 */
	public void loadArrays() {
		Resources resources = mContext.getResources();
		String locale = FMLAppSettings.getInstance(mContext).getContentLocale();
		String packageName = mContext.getPackageName();
		
		// Retrieve the arrays for the categories
		int codeArrayId = resources.getIdentifier(mCategoryCodesPrefix + locale, "array", packageName);
		String[] categoryCodes = resources.getStringArray(codeArrayId);
		int nameArrayId = resources.getIdentifier(mCategoryNamesPrefix + locale, "array", packageName);
		String[] categoryNames = resources.getStringArray(nameArrayId);
		
		// Clearing first ensures codes from a previously loaded locale do not remain.
		mCategoryMap.clear();
		// Store the parts in the HashMap
		for (int i = 0; i < categoryCodes.length; i++) {
			mCategoryMap.put(categoryCodes[i], categoryNames[i]);
		}
	}
	
	/**
	 * Returns a user-readable string that represents the category.
	 * @param code the category that has been fetched from FMLStorySummary.
	 * @return the String version of the category, or null if the code is
	 * unknown.
	 */
	public String getCategory(String code) {
		// The map is loaded lazily on first use and is not reloaded when the content locale
		// changes unless loadArrays is called. An empty codes array causes a reload on every call.
		if (mCategoryMap.isEmpty()) {
			// Attempt a load if not initialized yet.
			loadArrays();
		}
		return mCategoryMap.get(code);
	}
	
	/**
	 * Returns the first category code.
	 * @return the first category code.
	 */
	public String getFirstCategory() {
		// This throws ArrayIndexOutOfBoundsException if the codes array for the current locale is
		// empty.
		return getCategoryCodes()[0];
	}
	
	/**
	 * Returns the array of category codes for the content locale.
	 * @return the array of category codes.
	 */
	public String[] getCategoryCodes() {
		// This reads resources on every call rather than using the map, so it always reflects the
		// current content locale.
		Resources resources = mContext.getResources();
		String locale = FMLAppSettings.getInstance(mContext).getContentLocale();
		String packageName = mContext.getPackageName();
		
		// Retrieve the arrays for the categories
		int codeArrayId = resources.getIdentifier(mCategoryCodesPrefix + locale, "array", packageName);
		return resources.getStringArray(codeArrayId);
	}
	
	/**
	 * Returns an array of category names from the String resource, array line
	 * by line, with the same order as the category codes array.
	 * @return the array of category names.
	 */
	public String[] getCategoryNames() {
		Resources resources = mContext.getResources();
		String locale = FMLAppSettings.getInstance(mContext).getContentLocale();
		String packageName = mContext.getPackageName();
		int nameArrayId = resources.getIdentifier(mCategoryNamesPrefix + locale, "array", packageName);
		return resources.getStringArray(nameArrayId);
	}
	
}
