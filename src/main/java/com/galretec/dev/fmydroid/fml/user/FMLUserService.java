/*
 * Runs account requests one Intent at a time on the IntentService worker thread, choosing sign-up,
 * sign-in or logout from the "request_type" int extra. Sign-up and sign-in build a URL from the
 * server address plus key and language query parameters and send it through
 * FMLConnectionController. The login parser then turns the XML reply into an error code and token,
 * credentials and token are stored in FMLUserManager, and the resulting Bundle is broadcast.
 * Logout calls the server, shows a Toast, clears the cache, drafts, badges and a stored setting,
 * then clears FMLUserManager.
 */
package com.galretec.dev.fmydroid.fml.user;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.widget.Toast;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.data.FMLAppSettings;
import com.galretec.dev.fmydroid.data.FMLDataController;
import com.galretec.dev.fmydroid.data.cache.FMLCacheController;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.xml.FMLXMLErrorParser;
import com.galretec.dev.fmydroid.fml.xml.FMLXMLLoginParser;
import com.galretec.dev.fmydroid.network.FMLConnectionController;
import com.galretec.dev.fmydroid.network.FMLWritableData;
import com.galretec.dev.fmydroid.network.StringWriteableData;
import com.galretec.dev.fmydroid.utils.FMLLog;

/**
 * Service that manages the user's operations like sign up, sign in, log out, etc.
 * 
 */
public class FMLUserService extends IntentService {
	// The service name
	private final static String NAME = "__fml.user.FMLUserService__";
	// The message handler to show Toasts
	private Handler mMessageHandler;
	// The parser
	private FMLXMLLoginParser mParser;
	// The user manager
	private FMLUserManager mUserManager;

	/**
	 * Creates an instance of the service
	 */
	public FMLUserService() {
		super(NAME);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs on the main thread, so mMessageHandler is tied to the main looper, which
		// lets displayMessage show Toasts from the worker thread.
		mUserManager = FMLUserManager.getInstance(this);
		mParser = new FMLXMLLoginParser();
		mMessageHandler = new Handler();
	}

	/*
	 * The operation handled is available within the intent in an
	 * extra called "request_type", so the right action
	 * could be taken. Below are the operations that can be executed:
	 * 
	 * SIGNUP, SIGNIN, LOGOUT
	 * 
	 * Any operation besides these three is simply ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing extra reads as -1 and falls into the default branch, where it is ignored.
		int op = intent.getIntExtra("request_type", -1);
		switch (op) {
		case FMLConstants.Requests.SIGN_UP:
			signUp(intent);
			break;
		case FMLConstants.Requests.SIGN_IN:
			signIn(intent);
			break;
		case FMLConstants.Requests.LOGOUT:
			logout(intent);
			break;
		// Ignore another operation
		default:
			break;
		}
	}

	/**
	 * Displays a message within a Toast
	 * 
	 * @param message The message
	 */
	public void displayMessage(final String message) {
		/*
		 * This handler is created with the service and allows to
		 * post runnables to its thread, so that the Toasts
		 * are effectively shown
		 */
		mMessageHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(FMLUserService.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Sign up the user based on the necessary information within 'intent'
	 * 
	 * @param intent The intent with the sign up info
	 */
	public void signUp(Intent intent) {
		String username = intent.getStringExtra("username");
		String password = intent.getStringExtra("password");
		String email = intent.getStringExtra("email");
		// The endpoint is ADDRESS/account/signup plus the query parameters added by
		// appendUriFMLParams.
		Uri.Builder builder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();
		builder.appendPath("account");
		builder.appendPath("signup");
		appendUriFMLParams(builder);
		String signUpUrl = builder.build().toString();
		
		FMLWritableData writeData = buildWritableData(username, password, email);
		// The returned Bundle carries an "error" int and, on success, the raw reply in "data".
		Bundle readData = FMLConnectionController.getInstance(this).postRequest(signUpUrl, writeData);
		// handleSignUpResponse rewrites "error" and "data" inside readData, so the broadcast below
		// carries the parsed result and not the raw XML.
		handleSignUpResponse(readData, username, password, email);

		Intent signupResult = new Intent("com.galretec.dev.fmydroid.actions.sign_up");
		signupResult.putExtras(readData);
		sendBroadcast(signupResult);
	}
	
	/**
	 * Creates the data that will be writen when requesting to sign up of the FML API
	 * 
	 * @param username Username
	 * @param password Password
	 * @param email E-mail address
	 * @return The WritableData to be sent on the request
	 */
	private FMLWritableData buildWritableData(String username, String password, String email) {
		// Each value is percent-encoded for a form body, giving for example
		// login=a%20b&pass=...&mail=....
		String userReq = "login=" + Uri.encode(username);
		String passReq = "pass=" + Uri.encode(password);
		String emailReq = "mail=" + Uri.encode(email);
		StringBuilder keysBuilder = new StringBuilder(userReq + "&" + passReq + "&" + emailReq);
		if (keysBuilder.charAt(0) == '?') {
			keysBuilder.deleteCharAt(0);
		}
		return new StringWriteableData(keysBuilder.toString(),
				"application/x-www-form-urlencoded");
	}
	
	/**
	 * Handles the response of the connection/request made to sign up.
	 * 
	 * @param readData The bundle returned from the connection
	 * @param username The username inserted
	 * @param password The password inserted
	 * @param email The email inserted  
	 */
	public void handleSignUpResponse(Bundle readData, String username, String password, String email) {
		int errorCode = readData.getInt("error");
		String token = null;
		// The XML is parsed only when the transport reported no error; otherwise token stays null
		// and the setToken call below clears any stored token.
		if (errorCode == FMLError.NONE) {
			String xml = readData.getString("data");
			Pair<Integer, String> login = mParser.parseContent(xml);
			errorCode = login.first;
			// The parser's code and second value replace the transport ones, so on success "data"
			// holds the token itself.
			readData.putInt("error", errorCode);
			readData.putString("data", login.second);
			if (errorCode == FMLError.NONE) {
				token = login.second;
				mUserManager.setUsername(username);
				mUserManager.setPassword(password);
				mUserManager.setEmail(email);
				// Credentials are stored before the cache is cleared, and both happen only on full
				// success.
				FMLCacheController.getInstance(this).clearCache();
			}
		}
		// Called on every outcome, so observers always hear back; a failure stores no token and
		// sets the state to NONE.
		mUserManager.setToken(token, errorCode);
	}
	
	/**
	 * Sign in the user based on the necessary information within 'intent'. 
	 * The username is retrieved from an extra in the intent called "username";
	 * the password in another extra called "password"
	 * 
	 * @param intent The intent with the sign in info
	 */
	public void signIn(Intent intent) {
		String username = intent.getStringExtra("username");
		String password = intent.getStringExtra("password");
		// Only the hash goes into the URL, as a path segment after the username.
		// handleLoginResponse stores the unhashed password, so requestToken can hash it again on
		// the next sign-in.
		String passwordHashed = FMLUserManager.getHashedPassword(password);
		Uri.Builder builder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();
		builder.appendPath("account");
		builder.appendPath("login");
		builder.appendPath(username);
		builder.appendPath(passwordHashed);
		appendUriFMLParams(builder);
		String signInUrl = builder.build().toString();
		
		// Sign-in is a GET, while sign-up above is a form POST.
		Bundle readData = FMLConnectionController.getInstance(this).getRequest(signInUrl);
		handleLoginResponse(readData, username, password);

		Intent signinResult = new Intent("com.galretec.dev.fmydroid.actions.sign_in");
		signinResult.putExtras(readData);
		sendBroadcast(signinResult);
	}
	
	/**
	 * Handles the response of the connection/request made to sign in.
	 * 
	 * @param readData The bundle returned from the connection
	 * @param username The username inserted
	 * @param password The password inserted 
	 */
	public void handleLoginResponse(Bundle readData, String username, String password) {
		int errorCode = readData.getInt("error");
		String token = null;
		if (errorCode == FMLError.NONE) {
			String xml = readData.getString("data");
			Pair<Integer, String> login = mParser.parseContent(xml);
			errorCode = login.first;
			readData.putInt("error", errorCode);
			readData.putString("data", login.second);
			// Unlike sign-up, a successful sign-in leaves the stored e-mail untouched.
			if (errorCode == FMLError.NONE) {
				token = login.second;
				mUserManager.setUsername(username);
				mUserManager.setPassword(password);
				FMLCacheController.getInstance(this).clearCache();
			}
		}
		mUserManager.setToken(token, errorCode);
	}
	
	/**
	 * Logout the user and removes the token information. Moreover, it removes
	 * the saved drafts from the device and clears the cache.
	 * 
	 * @param intent The intent with the logout info
	 */
	public void logout(Intent intent) {
		@SuppressWarnings("unused")
		String locale = intent.getStringExtra("language");
		// Read before FMLUserManager.logout clears it, since the logout URL carries the token as a
		// path segment.
		String token = mUserManager.getToken();
		Uri.Builder builder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();
		builder.appendPath("account");
		builder.appendPath("logout");
		builder.appendPath(token);
		appendUriFMLParams(builder);
		String logoutUrl = builder.build().toString();
		
		
		Bundle readData = FMLConnectionController.getInstance(this).getRequest(logoutUrl);
		// The error parser fills the "error" value in readData, which is read right below.
		new FMLXMLErrorParser().parseContent(readData);
		int errorCode = readData.getInt("error");
		// On success the Toast shows a fixed string resource; otherwise the text comes from
		// FMLError for this response.
		String message = errorCode == FMLError.NONE? getString(R.string.logout_successful):
			FMLError.getErrorMessage(this, readData);
		
		displayMessage(message);
		
		/*
		 * Clear cache and drafts 
		 */
		FMLCacheController.getInstance(this).clearCache();
		// Local data is cleared whatever the server answered, so logout on the device goes ahead
		// even after a failed request.
		FMLDataController dataController = FMLDataController.getInstance(this);
		dataController.removeDrafts();
		dataController.removeBadges();
		FMLAppSettings.getInstance(this).clearLastModeratedStoryId();
		/*
		 * Finally the logout
		 */
		mUserManager.logout();
		
		// Wait a second after the logout
		try {
			// Sleeping holds the worker thread for a second, so any queued Intent waits that long
			// before it is handled.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			FMLLog.d(getClass(), "logout: waiting", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends the typical FML API parameters to the URI builder 'builder'
	 * 
	 * @param builder The URI builder
	 */
	private void appendUriFMLParams(Uri.Builder builder) {
		// Every account request carries the API key and the content locale from FMLAppSettings as
		// query parameters.
		builder.appendQueryParameter("key", FMLConstants.Server.FML_DEV_KEY);
		builder.appendQueryParameter("language", FMLAppSettings.getInstance(this).getContentLocale());
	}
	
}
