/*
 * Shared base for the app's screens: it manages the action bar progress indicator, an optional
 * navigation drawer, optional ads and tracking, and reacts to user-account and content-locale
 * changes. The lifecycle order matters: onCreate requests the progress feature and captures the
 * locale, and onPostCreate runs after the subclass has set its content to wire the drawer, ad
 * controller and tracker. onResume refreshes the drawer's account section, loads an ad, checks the
 * locale and subscribes to the user manager, and onPause unsubscribes again. Subclasses set the
 * three flag fields before onPostCreate and onResume read them, and they receive account updates
 * on the UI thread through onUserManagerChange. Drawer taps go to a listener that builds an intent
 * for the chosen screen, and the item for the screen already shown gets no listener.
 */
package com.galretec.dev.fmydroid.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.ads.FMLAdController;
import com.galretec.dev.fmydroid.data.FMLAppSettings;
import com.galretec.dev.fmydroid.data.FMLTrackerManager;
import com.galretec.dev.fmydroid.fml.FMLCategory;
import com.galretec.dev.fmydroid.fml.user.FMLUserManager;
import com.galretec.dev.fmydroid.ui.settings.SettingsPostV11Activity;
import com.galretec.dev.fmydroid.ui.settings.SettingsPreV11Activity;
import com.google.android.gms.analytics.Tracker;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseActivity extends ActionBarActivity implements Observer {
	/**
	 * When true, no tracker is created in onPostCreate and reporting is neither started in onStart
	 * nor stopped in onStop, so it must be set before onPostCreate.
	 */
	protected boolean mDisableTracking;
	/**
	 * Read once in onPostCreate, and only then is mAdController created; while it is null, the
	 * FromAd start methods fall back to plain startActivity calls.
	 */
	protected boolean mSupportAdsDisplay;
	/**
	 * Makes checkLocaleChange finish the activity when the content locale differs from the one
	 * captured in onCreate.
	 */
	protected boolean mFinishOnLocaleChange;
	protected FMLTrackerManager mTrackerManager;

	protected Tracker mTracker;
	private DrawerLayout mDrawerLayout;
	private View mSignInUpView;
	private ViewGroup mLoggedInLayout;

	/**
	 * Captured once in onCreate and never updated, so after a locale change checkLocaleChange
	 * keeps returning true on every later resume.
	 */
	private String mLocale;
	/**
	 * Holds the number of outstanding progress requests; when run on the UI thread it shows the
	 * bar while that number is above zero.
	 */
	private ProgressBarDisplayer mBarDisplayer;
	private ActionBarDrawerToggle mDrawerToggle;

	protected FMLServiceReceiver mReceiver;
	protected FMLAdController mAdController;
	/**
	 * Guards both directions: the receiver is never registered twice, and unregistering a receiver
	 * that is not registered, which throws IllegalArgumentException, is avoided.
	 */
	private boolean mIsRegistered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added: before super.onCreate too,
		// as the fragments it restores after a recreation install the action bar's decor when
		// they ask for an options menu. Subclasses call setContentView only after it returns.
		supportRequestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			// Only with an action bar present; displayProgressBar makes the same check and ignores
			// requests otherwise.
			setSupportProgressBarIndeterminate(true);
		}
		mLocale = FMLAppSettings.getInstance(this).getContentLocale();
		mBarDisplayer = new ProgressBarDisplayer();
		mTrackerManager = FMLTrackerManager.getInstance(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs here rather than in onCreate because the drawer views exist only once the subclass
		// has called setContentView in its own onCreate.
		setupDrawerLayout();
		if (mSupportAdsDisplay) {
			mAdController = new FMLAdController(this);
		}
		if (!mDisableTracking) {
			// Tracker is keyed by the concrete subclass's simple name, e.g. "AboutActivity".
			mTracker = mTrackerManager.getTracker(getClass().getSimpleName());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!mDisableTracking) {
			mTrackerManager.startReporting(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Null when the subclass layout has no drawer_layout, in which case there is no account
		// section to refresh.
		if (mDrawerLayout != null) {
			setLoggedInLayoutDrawerVisibility();
		}
		if (mAdController != null) {
			mAdController.loadAd();
		}
		checkLocaleChange();
		// Paired with the removal in onPause, so the user manager holds this activity as an
		// observer only while it is resumed.
		FMLUserManager.getInstance(this).addObserver(this);
	}

	@Override
	protected void onPause() {
		FMLUserManager.getInstance(this).removeObserver(this);
		// Drops all pending progress requests so stale counts do not survive a pause; the bar's
		// visibility itself is not changed here.
		mBarDisplayer.displayBarCount = 0;
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (!mDisableTracking) {
			mTrackerManager.stopReporting(this);
		}
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new intent, and the drawer is rebound
		// because which item is left without a listener can depend on the new page type.
		setIntent(intent);
		setupDrawerLayout();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// mDrawerToggle is assigned in the same call that sets a non-null mDrawerLayout, so the
		// toggle exists whenever this check passes; it consumes the home tap to open or close the
		// drawer.
		if (mDrawerLayout != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onReceive(Intent intent) {
		// Nothing to do
	}

	/**
	 * Registers FMLServiceReceiver once for the given filter. Subclasses
	 * overload onReceive() to handle the received intents.
	 */
	protected void registerReceiver(IntentFilter filter) {
		// While registered, a second call is ignored even with a different filter, and the first
		// filter stays in effect until unregisterReceiver().
		if (!mIsRegistered) {
			// The receiver instance is created once and reused across register and unregister
			// cycles.
			if (mReceiver == null) {
				mReceiver = new FMLServiceReceiver(this);
			}
			registerReceiver(mReceiver, filter);
			mIsRegistered = true;
		}
	}

	protected void unregisterReceiver() {
		if (mIsRegistered) {
			unregisterReceiver(mReceiver);
			mIsRegistered = false;
		}
	}

	/**
	 * Start the activity through the ad controller when ads are displayed.
	 */
	public void startActivityFromAd(Intent intent) {
		if (mAdController != null) {
			mAdController.startActivity(intent);
		} else {
			startActivity(intent);
		}
	}

	public void startActivityForResultFromAd(Intent intent, int requestCode) {
		if (mAdController != null) {
			mAdController.startActivityForResult(intent, requestCode);
		} else {
			startActivityForResult(intent, requestCode);
		}
	}

	@Override
	public void update(Observable observable, final Object data) {
		// The Observable may call update from any thread, so both the drawer refresh and the
		// subclass callback are moved to the UI thread; data is cast to Bundle, so notifications
		// must carry a Bundle or null.
		if (mDrawerLayout != null) {
			mDrawerLayout.post(new Runnable() {
				@Override
				public void run() {
					setLoggedInLayoutDrawerVisibility();
				}
			});
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onUserManagerChange((Bundle) data);
			}
		});
	}

	/**
	 * Check to see if locale has changed and if so, finish current activity if
	 * mFinishOnLocaleChange is true.
	 * 
	 * @return true if locale has changed
	 */
	protected boolean checkLocaleChange() {
		boolean result = false;
		String locale = FMLAppSettings.getInstance(this).getContentLocale();
		// TextUtils.equals handles null on either side without throwing and treats two nulls as
		// equal.
		if (!TextUtils.equals(mLocale, locale)) {
			if (mFinishOnLocaleChange) {
				finish();
			}
			result = true;
		}
		return result;
	}

	/**
	 * Increment or decrement the progress bar request count then set progress
	 * bar visibility in UI thread.
	 * 
	 * @param displayBar
	 *            true to request the bar, false to release a request
	 */
	public void displayProgressBar(boolean displayBar) {
		if (getSupportActionBar() != null) {
			if (displayBar) {
				mBarDisplayer.displayBarCount++;
			} else if (mBarDisplayer.displayBarCount > 0) {
				mBarDisplayer.displayBarCount--;
			}
			// The displayer reads the count when it runs, so the bar reflects the latest count
			// rather than the count at the moment of posting.
			runOnUiThread(mBarDisplayer);
		}
	}

	/**
	 * Start settings activity
	 */
	public void displaySettings() {
		// Adapt settings activity class to Android version
		Class<?> settingsCl = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? SettingsPreV11Activity.class
				: SettingsPostV11Activity.class;
		Intent i = new Intent(this, settingsCl);
		// CLEAR_TOP with SINGLE_TOP reuses a settings instance already in the stack instead of
		// stacking a new one.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	protected abstract void onUserManagerChange(Bundle data);

	public Tracker getTracker() {
		return mTracker;
	}

	protected void setupDrawerLayout() {
		// Looked up again on every call and null when the layout has no drawer; every other drawer
		// step checks this field first.
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (mDrawerLayout != null) {
			setDrawerClickableItem();
			mDrawerToggle = new FMLActionBarDrawerToggle(this, mDrawerLayout, R.drawable.action_bar_drawer,
					R.string.drawer_open, R.string.drawer_close);
			mDrawerLayout.setDrawerListener(mDrawerToggle);

			// Enable ActionBar App icon to behave as action to toggle nav drawer
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);

			// Aligns the toggle's indicator with the drawer's current open or closed state, which
			// the new toggle does not know yet.
			mDrawerToggle.syncState();
		}
	}

	private void setDrawerClickableItem() {
		DrawerItemClickListener listener = new DrawerItemClickListener();
		// Only the direct children of drawer_content are scanned, plus the direct children of
		// logged_in_layout one level down.
		LinearLayout drawerContent = (LinearLayout) mDrawerLayout.findViewById(R.id.drawer_content);
		int count = drawerContent.getChildCount();

		for (int i = 0; i < count; i++) {
			View child = drawerContent.getChildAt(i);
			int id = child.getId();
			// Skip unidentified views
			if (id == View.NO_ID) {
				continue;
			}
			if (id == R.id.logged_in_layout) {
				// Keep ref to views concerned by the update method:
				// logged_in_layout and sign_in_up_layout
				mLoggedInLayout = (ViewGroup) child;

				// setLoggedInLayoutDrawerVisibility() will be used in update() method
				int lCount = mLoggedInLayout.getChildCount();
				for (int j = 0; j < lCount; j++) {
					View lChild = mLoggedInLayout.getChildAt(j);
					// Unlike the outer loop, children without an id are not skipped here; they
					// match no case, so they get the listener, and tapping them only closes the
					// drawer.
					setListenerForChild(lChild, lChild.getId(), listener);
				}
			} else {
				setListenerForChild(child, id, listener);
				if (id == R.id.sign_in_up_layout) {
					// Kept so that setLoggedInLayoutDrawerVisibility can show it to signed-out
					// users.
					mSignInUpView = child;
				}
			}
		}
	}

	private void setListenerForChild(View child, int id, DrawerItemClickListener listener) {
		// No clickListener must be added to current activity elements.
		boolean hasToSetListener = true;

		// Items for the screen already displayed get a null listener, so tapping them neither
		// closes the drawer nor relaunches the screen.
		switch (id) {

		case R.id.most_recents_item:
			if (this instanceof StoriesActivity) {
				// Even if we are in StoriesActivity, we may not be concerned
				// i.e. no listener to add
				String type = ((StoriesActivity) this).getPageSummary().type;
				// StoriesActivity serves several page types, and the type from its page summary
				// decides which of its drawer items is the current one.
				if ("most_recents".equals(type)) {
					hasToSetListener = false;
				}
			}
			break;

		case R.id.top_flops_item:
			if (this instanceof StoriesActivity) {
				String type = ((StoriesActivity) this).getPageSummary().type;
				if ("tops_flops".equals(type)) {
					hasToSetListener = false;
				}
			}
			break;

		case R.id.categories_item:
			if (this instanceof StoriesActivity) {
				String type = ((StoriesActivity) this).getPageSummary().type;
				if ("categories".equals(type)) {
					hasToSetListener = false;
				}
			}
			break;

		case R.id.random_item:
			if (this instanceof RandomActivity) {
				hasToSetListener = false;
			}
			break;

		case R.id.illustrated_item:
			if (this instanceof IllustratedActivity) {
				hasToSetListener = false;
			}
			break;

		case R.id.submit_item:
			if (this instanceof SubmitActivity) {
				hasToSetListener = false;
			}
			break;

		case R.id.profile_item:
			if (this instanceof ProfileActivity) {
				hasToSetListener = false;
			}
			break;

		case R.id.favorites_item:
			if (this instanceof StoriesActivity) {
				String type = ((StoriesActivity) this).getPageSummary().type;
				if ("favorites".equals(type)) {
					hasToSetListener = false;
				}
			}
			break;

		case R.id.moderate_item:
			if (this instanceof ModerateActivity) {
				hasToSetListener = false;
			}
			break;
		}

		// Setting null explicitly clears any listener left from an earlier setup, which matters
		// when onNewIntent rebinds the drawer after the page type changed.
		child.setOnClickListener((hasToSetListener) ? listener : null);
	}

	private void setLoggedInLayoutDrawerVisibility() {
		// Requires setDrawerClickableItem to have found both logged_in_layout and
		// sign_in_up_layout; both callers first check that mDrawerLayout is set.
		boolean isRegistered = FMLUserManager.getInstance(this).isRegistered();
		if (isRegistered) {
			mLoggedInLayout.setVisibility(View.VISIBLE);
			mSignInUpView.setVisibility(View.GONE);
		} else {
			mLoggedInLayout.setVisibility(View.GONE);
			mSignInUpView.setVisibility(View.VISIBLE);
		}
	}

	private Intent buildPageIntent(String type, String subtype, int titleId) {
		Intent i = new Intent(this, StoriesActivity.class);
		i.putExtra("type", type);
		i.putExtra("subtype", subtype);
		i.putExtra("action_bar_title_id", titleId);
		// This flag is set to avoid recreating StoriesActivity if already in
		// stack
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return i;
	}

	private Intent buildRandomIntent() {
		Intent i = new Intent(this, RandomActivity.class);
		// Only CLEAR_TOP is set, so in standard launch mode an existing instance in the stack is
		// finished and recreated rather than reused.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	private Intent buildModerateIntent() {
		Intent i = new Intent(this, ModerateActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	private Intent buildIllustratedIntent() {
		Intent i = new Intent(this, IllustratedActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	private Intent buildProfileIntent() {
		Intent i = new Intent(this, ProfileActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	private Intent buildSubmitIntent() {
		Intent i = new Intent(this, SubmitActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	private void logout() {
		// No fragment tag is given, so repeated taps can stack more than one dialog.
		LogoutDialogFragment.newInstance().show(getSupportFragmentManager(), null);
	}

	private class FMLActionBarDrawerToggle extends ActionBarDrawerToggle {

		public FMLActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
				int openDrawerContentDescRes, int closeDrawerContentDescRes) {

			super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
		}

		/**
		 * Called when a drawer's position changes.
		 * 
		 * @param drawerView
		 *            The child view that was moved
		 * @param slideOffset
		 *            The new offset of this drawer within its range, from 0-1
		 */
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			super.onDrawerSlide(drawerView, slideOffset);
		}

		/**
		 * Called when a drawer's state changes. One of STATE_IDLE,
		 * STATE_DRAGGING or STATE_SETTLING.
		 * 
		 * @param newState
		 *            The new drawer state
		 */
		@Override
		public void onDrawerStateChanged(int newState) {
			super.onDrawerStateChanged(newState);
		}
	}

	private class ProgressBarDisplayer implements Runnable {

		public int displayBarCount;

		@Override
		public void run() {
			setSupportProgressBarVisibility(displayBarCount > 0);
		}
	}

	private class DrawerItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent i = null;
			switch (v.getId()) {
			case R.id.most_recents_item:
				// Most recents uses an empty subtype, while top flops opens on the "agreed_day"
				// subtype.
				i = buildPageIntent("most_recents", "", R.string.most_recents);
				break;
			case R.id.top_flops_item:
				i = buildPageIntent("tops_flops", "agreed_day", R.string.tops_flops);
				break;
			case R.id.categories_item:
				// The categories page opens on the first category known to FMLCategory.
				String category = FMLCategory.getInstance(BaseActivity.this).getFirstCategory();
				i = buildPageIntent("categories", category, R.string.categories);
				break;
			case R.id.random_item:
				i = buildRandomIntent();
				break;
			case R.id.illustrated_item:
				i = buildIllustratedIntent();
				break;
			case R.id.submit_item:
				i = buildSubmitIntent();
				break;
			case R.id.profile_item:
				i = buildProfileIntent();
				break;
			case R.id.favorites_item:
				String username = FMLUserManager.getInstance(BaseActivity.this).getUsername();
				// Spaces become underscores before the name is used as the favorites subtype, e.g.
				// "a b" becomes "a_b".
				username = username.replace(' ', '_');
				i = buildPageIntent("favorites", username, R.string.favorites);
				break;
			case R.id.moderate_item:
				i = buildModerateIntent();
				break;

			case R.id.logout_item:
				// Logout only shows a confirmation dialog and leaves i null, so no activity is
				// started.
				logout();
				break;

			case R.id.sign_in_up_layout:
				i = new Intent(BaseActivity.this, SignInUpActivity.class);
				break;
			default:
				// NOP
			}

			// The drawer closes on every tap that reaches this listener, including unmatched ids,
			// before any activity starts.
			mDrawerLayout.closeDrawer(Gravity.START);

			if (i != null) {
				startActivity(i);
			}
		}
	}
}
