/*
 * Keeps the signed-in user's profile and auth token in memory, mirrored key by key in a private
 * SharedPreferences file. The private constructor reads every key once through loadPrefs. Each
 * setter updates its field and commits the matching key at once, and logout wipes both the fields
 * and the file. Token changes go out through an Observable that hands every registered Observer a
 * Bundle holding an "error" int and, when there is one, a "token" string. requestToken starts
 * FMLUserService with a sign-in request; that service later calls setToken, and that call is what
 * reaches the observers.
 */
package com.galretec.dev.fmydroid.fml.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.data.FMLDataController;
import com.galretec.dev.fmydroid.fml.FMLVisitor;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;

/**
 * Manages the user information loading it from the SharedPreferences file and
 * keeping it in memory. This class is a thread safe singleton.
 * 
 */
public class FMLUserManager {

	// SingleTon instance
	private static FMLUserManager sInstance = null;

	// Observable class to notify changes that occur in the state of the
	// user's token. When the token changes in any fashion, the observers
	// are notified with a Bundle that contains the error code and the
	// token in case it's available.
	private UserStateObservable mObservable;

	// The SharedPreferences file with the user's information.
	private SharedPreferences mSharedPreferences;

	// This flag indicates if the user has data stored in the preferences.
	private boolean mHasData;
	// User's username (this is the user entered string)
	private String mUsername;
	// User's password
	private String mPassword;
	// The user's e-mail.
	private String mEmail;

	// Variables with the user information
	// NOTE: a photo is just a URL
	private String mToken, mPhoto, mTitle, mTown, mCountry;
	/**
	 * Holds Long.MIN_VALUE when no birthdate is stored, both after loadPrefs and after logout.
	 */
	private long mBirthdate;
	/**
	 * Read back as -1 when the key was never stored, while logout sets them to 0 in memory.
	 */
	private int mVisits, mComments, mSubmittedFMLs, mPublishedFMLs;
	private String mDescription;
	/**
	 * Never null once constructed: loadVisitors always assigns a fresh list and setVisitors swaps
	 * a null argument for an empty list. logout empties this same object in place rather than
	 * replacing it.
	 */
	private ArrayList<FMLVisitor> mVisitors;
	
	// The authentication token state.
	private int mTokenState;

	// The context that created this manager.
	private Context mContext;

	// Constants for the preferences keys
	private static final String PREFS_FILE = "fml_user";
	/**
	 * All keys live in the single PREFS_FILE file, so the clear() in logout removes every one of
	 * them together.
	 */
	private static final String PREFS_USERNAME = "fml_username";
	private static final String PREFS_PASSWORD = "fml_password";
	private static final String PREFS_EMAIL = "fml_email";
	private static final String PREFS_DATA = "fml_data";
	private static final String PREFS_TOKEN = "fml_token";
	private static final String PREFS_PHOTO = "fml_photo";
	private static final String PREFS_TITLE = "fml_title";
	private static final String PREFS_TOWN = "fml_town";
	private static final String PREFS_COUNTRY = "fml_country";
	private static final String PREFS_BIRTH = "fml_birthdate";
	private static final String PREFS_VISITS = "fml_visits";
	private static final String PREFS_COMMENTS = "fml_comments";
	private static final String PREFS_FML_SUBMITTED = "fml_submitted";
	private static final String PREFS_FML_PUBLISHED = "fml_published";
	private static final String PREFS_DESCRIPTION = "fml_description";
	private static final String PREFS_VISITORS = "fml_visitors";
	
	// The token states
	public static interface TokenState {
		/**
		 * NONE means no usable token and ACTIVE means a non-empty token is held. REQUESTED is set
		 * only by requestToken while a sign-in is in flight and lasts until setToken replaces it.
		 */
		public static final int NONE = 0, ACTIVE = 1, REQUESTED = 2;
	}
	
	// Separator for visitors' elements
	public static final String VISITORS_SEPARATOR = "#||#";
	// Types of title
	public static final String TITLE_MR = "mr";
	public static final String TITLE_MRS = "mrs";
	public static final String TITLE_MISS = "miss";

	/**
	 * Gets or creates a synchronized (thread safe) instance of the manager.
	 * 
	 * @param context The context
	 * @return The synchronized instance
	 */
	public synchronized static FMLUserManager getInstance(Context context) {
		// The lazy creation sits inside a synchronized static method, so concurrent first calls
		// still build only one instance. Passing the application context keeps the long-lived
		// singleton from holding on to an Activity.
		if (sInstance == null) {
			sInstance = new FMLUserManager(context.getApplicationContext());
		}
		return sInstance;
	}

	private FMLUserManager(Context context) {
		mContext = context.getApplicationContext();
		mSharedPreferences = context.getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);
		mObservable = new UserStateObservable();
		// Must run after mSharedPreferences is assigned, because every field is read from it.
		loadPrefs();
	}

	/**
	 * Load all the user's information from the SharedPreferences file.
	 */
	private void loadPrefs() {
		mHasData = mSharedPreferences.getBoolean(PREFS_DATA, false);
		mUsername = mSharedPreferences.getString(PREFS_USERNAME, null);
		mPassword = mSharedPreferences.getString(PREFS_PASSWORD, null);
		mEmail = mSharedPreferences.getString(PREFS_EMAIL, null);
		mToken = mSharedPreferences.getString(PREFS_TOKEN, null);
		// Derived rather than stored: a missing or empty token gives NONE and anything else gives
		// ACTIVE. A REQUESTED state therefore never survives a restart.
		mTokenState = TextUtils.isEmpty(mToken)? TokenState.NONE: TokenState.ACTIVE;
		mPhoto = mSharedPreferences.getString(PREFS_PHOTO, null);
		mTitle = mSharedPreferences.getString(PREFS_TITLE, null);
		mTown = mSharedPreferences.getString(PREFS_TOWN, null);
		mCountry = mSharedPreferences.getString(PREFS_COUNTRY, null);
		// Each default here is what callers see for a key that was never written or was removed by
		// an empty-value setter.
		mBirthdate = mSharedPreferences.getLong(PREFS_BIRTH, Long.MIN_VALUE);
		mVisits = mSharedPreferences.getInt(PREFS_VISITS, -1);
		mComments = mSharedPreferences.getInt(PREFS_COMMENTS, -1);
		mSubmittedFMLs = mSharedPreferences.getInt(PREFS_FML_SUBMITTED, -1);
		mPublishedFMLs = mSharedPreferences.getInt(PREFS_FML_PUBLISHED, -1);
		mDescription = mSharedPreferences.getString(PREFS_DESCRIPTION, null);
		loadVisitors();
	}
	
	/**
	 * Loads the title's visitors (if available)
	 */
	private void loadVisitors() {
		mVisitors = new ArrayList<FMLVisitor>();
		// Holds the JSON array text written by setVisitors, one object per FMLVisitor.
		String jstrVisitors = mSharedPreferences.getString(PREFS_VISITORS, null);
		try {
			// A null string means nothing was stored, so the list stays empty.
			if (jstrVisitors != null) {
				JSONArray array = new JSONArray(jstrVisitors);
				for (int i = 0; i < array.length(); i++) {
					mVisitors.add(new FMLVisitor(array.getJSONObject(i)));
				}
			}
		} catch (Exception e) {
			// Any parse error ends the loop but keeps the visitors already added. For example, if
			// the third element is malformed, the first two remain in the list.
			FMLLog.e(getClass(), "loadVisitors", e);
		}
	}

	/**
	 * States whether this user manager has data (parsed from the server) loaded or not.
	 * 
	 * @return True if the user has parsed data, false otherwise
	 */
	public boolean hasData() {
		return mHasData;
	}
	
	/**
	 * Gets the current user's username.
	 * 
	 * @return The username
	 */
	public String getUsername() {
		return mUsername;
	}
	
	/**
	 * Gets the current user's password.
	 * 
	 * @return The password
	 */
	public String getPassword() {
		return mPassword;
	}
	
	/**
	 * Gets the current user's email address
	 * 
	 * @return The email address
	 */
	public String getEmail() {
		return mEmail;
	}

	/**
	 * Gets the URL for the current user's photo.
	 * 
	 * @return The photo URL
	 */
	public String getPhoto() {
		return mPhoto;
	}

	/**
	 * Gets the current user's token.
	 * 
	 * @return The token
	 */
	public String getToken() {
		return mToken;
	}

	/**
	 * Gets the token state.
	 * 
	 * @return The token state
	 */
	public int getTokenState() {
		return mTokenState;
	}
	
	/**
	 * Gets the current user's title.
	 * 
	 * @return The title
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Gets the current user's town.
	 * 
	 * @return The town
	 */
	public String getTown() {
		return mTown;
	}

	/**
	 * Gets the current user's country.
	 * 
	 * @return The country
	 */
	public String getCountry() {
		return mCountry;
	}

	/**
	 * Gets the current user's birthdate in milliseconds since January 1, 1970, 00:00:00.0 UTC.
	 * 
	 * @return The birthdate
	 */
	public long getBirthdate() {
		return mBirthdate;
	}

	/**
	 * Gets the current user's visits.
	 * 
	 * @return The number of visits
	 */
	public int getVisits() {
		return mVisits;
	}

	/**
	 * Gets the current user's comments made.
	 * 
	 * @return The number of comments
	 */
	public int getComments() {
		return mComments;
	}

	/**
	 * Gets the current user's submitted FMLs (titles).
	 * 
	 * @return The number of submitted FMLs
	 */
	public int getSubmittedFMLs() {
		return mSubmittedFMLs;
	}

	/**
	 * Gets the current user's published FMLs (titles).
	 * 
	 * @return The number of published FMLs
	 */
	public int getPublishedFMLs() {
		return mPublishedFMLs;
	}

	/**
	 * Gets the current user's description.
	 * 
	 * @return The description
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * Gets the current user's visitors of the last title.
	 * 
	 * @return The visitors
	 */
	public ArrayList<FMLVisitor> getVisitors() {
		return mVisitors;
	}
	
	/**
	 * Stores the flag that indicates whether this manager holds user's data parsed
	 * from the server; this data is kept in the SharedPreferences file.
	 * 
	 * @param hasData True if the user has data, false otherwise
	 */
	public void setHasData(boolean hasData) {
		mHasData = hasData;
		// commit() writes synchronously on the calling thread, so the flag is on disk when this
		// returns.
		mSharedPreferences.edit().putBoolean(PREFS_DATA, hasData).commit();
	}

	/**
	 * Sets the user's username.
	 * 
	 * @param user The username
	 */
	public void setUsername(String user) {
		mUsername = user;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// A null or empty value removes the key instead of storing "", so the next loadPrefs reads
		// null. The Crashlytics user name is set or cleared to match.
		if (!TextUtils.isEmpty(user)) {
			editor.putString(PREFS_USERNAME, user);
			Crashlytics.setUserName(user);
		} else {
			editor.remove(PREFS_USERNAME);
			Crashlytics.setUserName(null);
		}
		editor.commit();
	}

	/**
	 * Sets the user's password.
	 * 
	 * @param password The password
	 */
	public void setPassword(String password) {
		mPassword = password;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		if (!TextUtils.isEmpty(password)) {
			editor.putString(PREFS_PASSWORD, password);
		} else {
			editor.remove(PREFS_PASSWORD);
		}
		editor.commit();
	}

	/**
	 * Sets the current user's auth token. If 'token' is not null or empty, then
	 * the user's token state is set to ACTIVE, otherwise it's set to NONE; then the
	 * observers are notified with the new token in case it's not null or empty and
	 * the error code passed.
	 * 
	 * @param token The token
	 * @param error The API error code
	 */
	public void setToken(String token, int error) {
		mToken = token;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// The stored key and mTokenState change together, which keeps the loadPrefs rule (empty
		// token means NONE) true in memory as well.
		if (!TextUtils.isEmpty(token)) {
			editor.putString(PREFS_TOKEN, token);
			mTokenState = TokenState.ACTIVE;
		} else {
			editor.remove(PREFS_TOKEN);
			mTokenState = TokenState.NONE;
		}
		editor.commit();
		// Observers are notified only after the commit, so any of them that reads the preferences
		// sees the new token. This fires on every call, including failures that pass a null token.
		notifyTokenChange(token, error);
	}

	/**
	 * Sets the user's email address.
	 * 
	 * @param email The email address
	 */
	public void setEmail(String email) {
		mEmail = email;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		if (!TextUtils.isEmpty(email)) {
			editor.putString(PREFS_EMAIL, email);
			Crashlytics.setUserEmail(email);
		} else {
			editor.remove(PREFS_EMAIL);
			Crashlytics.setUserEmail(null);
		}
		editor.commit();
	}

	/**
	 * Sets the URL for the user's photo.
	 * 
	 * @param photo The photo URL
	 */
	public void setPhoto(String photo) {
		mPhoto = photo;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		if (!TextUtils.isEmpty(photo)) {
			editor.putString(PREFS_PHOTO, photo);
		} else {
			editor.remove(PREFS_PHOTO);
		}
		editor.commit();
	}
	
	/**
	 * Sets the current user's title.
	 * 
	 * @param title The title
	 */
	public void setTitle(String title) {
		mTitle = title;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		if (!TextUtils.isEmpty(title)) {
			editor.putString(PREFS_TITLE, title);
		} else {
			editor.remove(PREFS_TITLE);
		}
		editor.commit();
	}

	/**
	 * Sets the current user's town.
	 * 
	 * @param town The town
	 */
	public void setTown(String town) {
		mTown = town;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		if (!TextUtils.isEmpty(town)) {
			editor.putString(PREFS_TOWN, town);
		} else {
			editor.remove(PREFS_TOWN);
		}
		editor.commit();
	}

	/**
	 * Sets the current user's country.
	 * 
	 * @param country The country
	 */
	public void setCountry(String country) {
		mCountry = country;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		if (!TextUtils.isEmpty(country)) {
			editor.putString(PREFS_COUNTRY, country);
		} else {
			editor.remove(PREFS_COUNTRY);
		}
		editor.commit();
	}

	/**
	 * Sets the current user's birthdate in milliseconds since January 1, 1970, 00:00:00.0 UTC.
	 * 
	 * @param birthdate The birthdate
	 */
	public void setBirthdate(long birthdate) {
		mBirthdate = birthdate;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// Numeric setters always store their value and never remove the key, so even a sentinel
		// such as Long.MIN_VALUE is written out.
		editor.putLong(PREFS_BIRTH, birthdate);
		editor.commit();
	}

	/**
	 * Sets the current user's visits.
	 * 
	 * @param visits The number of visits
	 */
	public void setVisits(int visits) {
		mVisits = visits;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(PREFS_VISITS, visits);
		editor.commit();
	}

	/**
	 * Sets the current user's comments made.
	 * 
	 * @param comments The number of comments
	 */
	public void setComments(int comments) {
		mComments = comments;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(PREFS_COMMENTS, comments);
		editor.commit();
	}

	/**
	 * Sets the current user's submitted FMLs (titles).
	 * 
	 * @param submittedFMLs The number of FMLs
	 */
	public void setSubmittedFMLs(int submittedFMLs) {
		mSubmittedFMLs = submittedFMLs;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(PREFS_FML_SUBMITTED, submittedFMLs);
		editor.commit();
	}

	/**
	 * Sets the current user's published FMLs (titles).
	 * 
	 * @param publishedFMLs The number of FMLs
	 */
	public void setPublishedFMLs(int publishedFMLs) {
		mPublishedFMLs = publishedFMLs;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(PREFS_FML_PUBLISHED, publishedFMLs);
		editor.commit();
	}

	/**
	 * Sets the current user's description.
	 * 
	 * @param description The description
	 */
	public void setDescription(String description) {
		mDescription = description;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		if (!TextUtils.isEmpty(description)) {
			editor.putString(PREFS_DESCRIPTION, description);
		} else {
			editor.remove(PREFS_DESCRIPTION);
		}
		editor.commit();
	}
	
	/**
	 * Sets the current user's visitors of the last title.
	 * 
	 * @param visitors The visitors
	 */
	public void setVisitors(ArrayList<FMLVisitor> visitors) {
		// No visitors is kept as an empty list, which the readers and logout expect.
		mVisitors = visitors != null ? visitors : new ArrayList<FMLVisitor>();
		try {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			// Each visitor goes through buildJson into a JSONArray, which loadVisitors reads back
			// through the FMLVisitor(JSONObject) constructor. A null or empty list removes the
			// key, so a later load yields an empty list.
			if (visitors != null && !visitors.isEmpty()) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < visitors.size(); i++) {
					array.put(visitors.get(i).buildJson());
				}
				editor.putString(PREFS_VISITORS, array.toString());
			} else {
				editor.remove(PREFS_VISITORS);
			}
			editor.commit();
		} catch (Exception e) {
			// If building the JSON throws, commit is never reached: the in-memory list is already
			// replaced while the file keeps its previous value.
			FMLLog.e(getClass(), "setVisitors", e);
		}
	}

	/**
	 * Adds an observer to the manager.
	 * 
	 * @param observer The observer to add
	 */
	public void addObserver(Observer observer) {
		mObservable.addObserver(observer);
	}

	/**
	 * Registers 'observer' to be notified of token changes and requests an auth token
	 * to the server if the user is registered; otherwise the user is logged out.
	 * 
	 * @param observer The observer that will be notified
	 */
	public void requestToken(Observer observer) {
		// The observer is registered before either branch runs, so it also receives the
		// notification that logout sends for an unregistered user.
		mObservable.addObserver(observer);
		// Without a username there is nothing to sign in with, so the whole state is cleared and
		// observers get logout's notification instead of a token.
		if (!isRegistered()) {
			logout();
		} else {
			// Stays REQUESTED until FMLUserService calls setToken with the server's answer.
			mTokenState = TokenState.REQUESTED;
			Intent intent = new Intent(mContext, FMLUserService.class);
			intent.putExtra("request_type", FMLConstants.Requests.SIGN_IN);
			// isRegistered has just guaranteed a non-empty username. A null password is sent as
			// "", and both values are trimmed before they leave.
			intent.putExtra("username", mUsername.trim());
			intent.putExtra("password", mPassword != null ? mPassword.trim() : "");
			// Returns at once; the result arrives later on the service's worker thread through
			// setToken.
			mContext.startService(intent);
		}
	}
	
	/**
	 * Removes an observer from the manager.
	 * 
	 * @param observer The observer to remove.
	 */
	public void removeObserver(Observer observer) {
		mObservable.deleteObserver(observer);
	}
	
	/**
	 * Indicates if the user is registered based on his username.
	 * 
	 * @return True is the user has a non empty username, false otherwise
	 */
	public boolean isRegistered() {
		return !TextUtils.isEmpty(mUsername);
	}

	/**
	 * Notifies the observers of the change in the token. The error code is inserted into
	 * a Bundle and if the token is not empty or null, it's also added to the Bundle that is
	 * sent to notify the observers.
	 * 
	 * @param token The token
	 * @param error The error code
	 */
	private void notifyTokenChange(String token, int error) {
		Bundle data = new Bundle();
		data.putInt("error", error);
		if (!TextUtils.isEmpty(token)) {
			data.putString("token", token);
		}
		// onChange marks the Observable as changed before notifying; without that step
		// notifyObservers would skip dispatch.
		mObservable.onChange(data);
	}

	/**
	 * Gets an MD5 hash of the password provided.
	 * 
	 * @param password The password to hash
	 * @return The hashed password
	 */
	public static String getHashedPassword(String password) {
		// Returns null for a null password or when hashing fails.
		return getHashData(password);
	}

	/**
	 * Gets the MD5 hash from 'data'.
	 * 
	 * @param data Data to be hashed
	 * @return The data's MD5 hash
	 */
	private static String getHashData(String data) {
		String hashData = null;
		if (data != null) {
			byte[] dataBytes;
			try {
				// Hashes the UTF-8 bytes, so the same text always gives the same digest whatever
				// the platform's default charset.
				dataBytes = data.getBytes("UTF-8");
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.reset();
				dataBytes = md.digest(dataBytes);
				// Signum 1 reads the 16 digest bytes as an unsigned number. toString(16) drops
				// leading zeros, so the loop pads back to 32 hex characters; for example, a digest
				// whose first byte is 0x0a prints as 31 characters and gets one '0' in front.
				BigInteger bigInteger = new BigInteger(1, dataBytes);
				hashData = bigInteger.toString(16);
				while (hashData.length() < 32) {
					hashData = '0' + hashData;
				}
			} catch (NoSuchAlgorithmException e) {
				// On either exception the method falls through and returns null.
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return hashData;
	}

	/**
	 * Logs the user out of the data controller, clears the user's information both in
	 * memory and in the SharedPreferences file and notifies the observers. If the user
	 * gets connected again, the token should be requested again.
	 */
	public synchronized void logout() {
		// The data controller is logged out first, before the local fields and the file are
		// cleared.
		FMLDataController.getInstance(mContext).logout();
		
		mHasData = false;
		mUsername = null; mPassword = null;
		mToken = null;
		mTokenState = TokenState.NONE;
		mPhoto = null; mEmail = null;
		mTitle = null; mTown = null; mCountry = null;
		mBirthdate = Long.MIN_VALUE;
		mVisits = 0; mComments = 0;
		mSubmittedFMLs = 0; mPublishedFMLs = 0;
		mDescription = null;
		// Clearing in place also empties any list reference a caller got earlier from getVisitors.
		mVisitors.clear();
		
		// Removes every key in the file, including the has-data flag and the stored credentials.
		mSharedPreferences.edit().clear().commit();
		// mToken is already null here, so the Bundle carries only the error code and no "token"
		// entry.
		notifyTokenChange(mToken, 7);
	}
	
	/**
	 * Observable class to notify changes occurred with the token
	 * 
	 */
	private class UserStateObservable extends Observable {
		/**
		 * Sets the changed flag and notifies in one call, so every notification reaches the
		 * observers; notifyObservers then clears the flag.
		 */
		public void onChange(Bundle data) {
			setChanged();
			notifyObservers(data);
		}
	}
	
}
