/*
 * Shows one page of illustrated stories and keeps it current from service broadcasts. On resume it
 * registers a receiver and asks FMLService for the page, unless a result from the story screen has
 * just supplied the data. The broadcast for this page starts async XML parsing of a cached file,
 * and the parse callback stores mSummary and asks for a redraw. Votes and favorites go out through
 * FMLAPIUtils, and their reply broadcasts update mSummary before redrawing. Every redraw goes
 * through setViewsUI, which posts UiUpdater so that setViews runs on the UI thread.
 */
package com.galretec.dev.fmydroid.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.data.FMLServiceDataOperations;
import com.galretec.dev.fmydroid.data.cache.FMLCacheController;
import com.galretec.dev.fmydroid.fml.FMLAPIUtils;
import com.galretec.dev.fmydroid.fml.FMLCategory;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.FMLIllustratedSummary;
import com.galretec.dev.fmydroid.fml.FMLItem;
import com.galretec.dev.fmydroid.fml.service.FMLService;
import com.galretec.dev.fmydroid.fml.user.FMLUserManager;
import com.galretec.dev.fmydroid.fml.xml.FMLXMLController;
import com.galretec.dev.fmydroid.utils.FMLDateUtils;
import com.galretec.dev.fmydroid.utils.FMLLog;
import com.galretec.dev.fmydroid.widget.FMLVoteView;
import com.galretec.dev.fmydroid.widget.FMLWebview;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class IllustratedFragment extends BaseFragment
		implements View.OnClickListener, Observer, FMLXMLController.ProcessListener, FMLWebview.OnDoubleTapListener {

	/**
	 * The page number is stored under "number" and read back in onCreate, so the fragment survives
	 * recreation with its page.
	 */
	public static IllustratedFragment newInstance(int page) {
		IllustratedFragment fragment = new IllustratedFragment();
		final Bundle args = new Bundle();
		args.putInt("number", page);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Sent in the service request and built into the page-specific broadcast action, so each
	 * page's fragment reacts only to its own data.
	 */
	public int mPage;
	
	private static final int REQUEST_CODE = 4512;
	
	private View mDataView;
	
	private TextView mDateView;
	
	private TextView mUserView;
	
	private TextView mCategoryView;
	
	private TextView mStoryView;
	
	private FMLVoteView mSuckedView;
	
	private FMLVoteView mDeservedView;
	
	private ImageView mFavoriteView;

	private ProgressBar mIllustrationProgress;
	
	private WebView mIllustrationView;
	
	private View mNoDataView;
	
	private FMLXMLController mXMLController;
	
	private UiUpdater mUpdater;
	
	/**
	 * Path of the cache file being parsed. While it is non-null, this fragment is a pending
	 * listener on mXMLController and must be removed in onPause.
	 */
	private String mParsingContent;
	
	public FMLIllustratedSummary mSummary;
	
	/**
	 * Keeps registerReceiver and unregisterReceiver from registering or unregistering the receiver
	 * twice.
	 */
	private boolean mRegistered;
	
	/**
	 * Set by onActivityResult, which runs before onResume, so that resume skips one service
	 * request. It is reset after every resume, so the next resume fetches again.
	 */
	private boolean mDataReceived;
	
	private IllustratedReceiver mReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Assumes creation through newInstance; without arguments getArguments returns null and
		// this throws.
		mPage = getArguments().getInt("number");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_illustrated, container, false);
		
		mDataView = rootView.findViewById(R.id.data_view);
		mDateView = (TextView) rootView.findViewById(R.id.story_date);
		mUserView = (TextView) rootView.findViewById(R.id.user_name);
		mCategoryView = (TextView) rootView.findViewById(R.id.story_category);

		mStoryView = (TextView) rootView.findViewById(R.id.story_text);
		mStoryView.setOnClickListener(this);

		mSuckedView = (FMLVoteView) rootView.findViewById(R.id.vote_up);
		mDeservedView = (FMLVoteView) rootView.findViewById(R.id.vote_down);
		mFavoriteView = (ImageView) rootView.findViewById(R.id.user_favorite);
		
		mIllustrationProgress = (ProgressBar) rootView.findViewById(R.id.progress);
		mIllustrationProgress.setVisibility(View.VISIBLE);
		
		FMLWebview webView = (FMLWebview) rootView.findViewById(R.id.illustration);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// The illustration is taken from the WebView cache when present, otherwise from the
		// network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				mIllustrationProgress.setVisibility(View.VISIBLE);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mIllustrationProgress.setVisibility(View.GONE);
			}
		});
		webView.setGestureListener(this);
		mIllustrationView = webView;
		
		mNoDataView = rootView.findViewById(R.id.no_data_view);
		// Starts in the no-data state until setViews finds a summary.
		mNoDataView.setVisibility(View.VISIBLE);
		mDataView.setVisibility(View.GONE);
		
		// If mSummary is already set, for example when the view is recreated, it is drawn at once;
		// otherwise the no-data view stays.
		setViews();
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mReceiver = new IllustratedReceiver();
		mUpdater = new UiUpdater();
		// Created here so that they exist before onResume first registers mReceiver.
		mXMLController = FMLXMLController.getInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver();
		if (mDataReceived == false) {
			requestData();
		}
		mDataReceived = false;
	}
	
	@Override
	public void onPause() {
		// Removing the listener keeps a parse that finishes after pause from calling back;
		// onProcessComplete also checks isAdded for that case.
		if (mParsingContent != null) {
			mXMLController.removeListener(mParsingContent);
			mParsingContent = null;
		}
		unregisterReceiver();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		FMLCacheController.getInstance(mActivity).removeBitmapObserver(this);
		super.onDestroy();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.story, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_settings:
				mActivity.displaySettings();
				break;
			case R.id.action_refresh:
				// A refresh asks the service to clear its cache before fetching.
				requestData(true);
				break;
			case R.id.action_share:
				FMLAPIUtils.shareStory(mActivity, mSummary);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result from the story screen that carries data replaces the summary and redraws
		// it. Other results leave it unchanged.
		if (requestCode == REQUEST_CODE && data != null) {
			mSummary = data.getParcelableExtra("data");
			mDataReceived = true;
			setViewsUI();
		}
	}
	
	@Override
	public void onClick(View view) {
		final BaseActivity act = mActivity;
		switch (view.getId()) {
			case R.id.user_favorite:
				FMLAPIUtils.setFavorited(act, mSummary);
				// The progress bar is hidden again when the matching vote or favorite broadcast
				// arrives in IllustratedReceiver.
				act.displayProgressBar(true);
				break;
			case R.id.story_text:
				 startStoryActivity();
				break;
			case R.id.vote_up:
			case R.id.vote_down:
				// Both vote buttons share this branch; the direction comes from the clicked
				// FMLVoteView.
				FMLAPIUtils.submitVote(act, mSummary, ((FMLVoteView) view).getDirection());
				act.displayProgressBar(true);
				break;
		}
	}

	@Override
	public boolean onDoubleTapEvent() {
		startViewImageActivity();
		// Returning true consumes the double tap.
		return true;
	}

	private void requestData() {
		requestData(false);
	}
	
	/**
	 * The item sent is a template holding only the page number, type and an empty summary. Its
	 * reply is handled by IllustratedReceiver, which listens for "illustrated_" plus the same page
	 * number.
	 */
	private void requestData(boolean refresh) {
		final IllustratedActivity activity = (IllustratedActivity) mActivity;
		activity.displayProgressBar(true);
		final Intent intent = new Intent(activity, FMLService.class);
		final int requestId = FMLServiceDataOperations.getRequestId(activity);
		intent.putExtra("request_id", requestId);
		intent.putExtra("request_type", FMLConstants.Requests.ILLUSTRATED);
		intent.putExtra("clear_cache", refresh);
		FMLItem item = new FMLItem();
		item.pageNumber = mPage;
		item.illustratedStory = new FMLIllustratedSummary();
		item.type = "illustrated";
		intent.putExtra("item", item);
		activity.startService(intent);
		if (refresh) {
			activity.onRefreshDataRequest();
		}
	}
	
	@Override
	public void onProcessComplete(Object result) {
		mParsingContent = null;
		final IllustratedActivity act = (IllustratedActivity) mActivity;
		if (isAdded() == false || act == null || act.isFinishing()) {
			Crashlytics.log(getClass().getSimpleName() + ".onProcessComplete: activity " + (mActivity == null) + " isAdded " + isAdded());
			return;
		}
		act.displayProgressBar(false);
		if (result == null) {
			return;
		}
		mSummary = (FMLIllustratedSummary)result;
		// Gives the activity the page count reported in the parsed summary.
		act.onPageCountUpdate(mSummary.storyPages);
		setViewsUI();
	}
	
	protected void registerReceiver() {
		if (!mRegistered) {
			// Vote and favorite replies are shared actions; the third action is unique to this
			// page, for example "illustrated_3" for page 3.
			IntentFilter filter = new IntentFilter("com.galretec.dev.fmydroid.actions.vote");
			filter.addAction("com.galretec.dev.fmydroid.actions.set_favorite");
			filter.addAction("com.galretec.dev.fmydroid.actions.illustrated_" + mPage);
			mActivity.registerReceiver(mReceiver, filter);
			mRegistered = true;
		}
	}
	
	protected void unregisterReceiver() {
		if (mRegistered) {
			mActivity.unregisterReceiver(mReceiver);
			mRegistered = false;
		}
	}

	private void startStoryActivity() {
		final Intent intent = new Intent(mActivity, IllustratedStoryActivity.class);
		intent.putExtra("data", mSummary);
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	private void startViewImageActivity() {
		final Intent intent = new Intent(mActivity, ViewIllustratedActivity.class);
		// Uses the HD image URL and falls back to the standard one when the HD URL is null or
		// empty.
		intent.setAction(!TextUtils.isEmpty(mSummary.hdImageUrl) ? mSummary.hdImageUrl : mSummary.standardImageUrl);
		startActivity(intent);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		setViewsUI();
	}

	private void setViewsUI() {
		// Posting runs the redraw on the UI thread from any caller thread. Without a view, before
		// onCreateView or after it is torn down, the request is dropped.
		if (getView() != null) {
			getView().post(mUpdater);
		}
	}
	
	private void setViews() {
		if (mSummary != null) {
			mUserView.setText(mSummary.author);
			String category = FMLCategory.getInstance(mActivity).getCategory(mSummary.category);
			mCategoryView.setText(category);
			mDateView.setText(FMLDateUtils.convertFMLDate(mSummary.date));
			mStoryView.setText(mSummary.text);
			mSuckedView.setVote(mSummary.positiveVotes);
			mDeservedView.setVote(mSummary.negativeVotes);

			// "%%" yields a literal percent sign, so the format becomes <img src="URL"
			// width="100%"/>, which scales the image to the view width.
			final String HTML_FORMAT = "<img src=\"%s\" width=\"100%%\"/>";
			String html = String.format(HTML_FORMAT, mSummary.standardImageUrl);
			mIllustrationView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

			// Only registered users get vote and favorite handlers. Voting stays enabled only
			// while the user has neither agreed nor deserved the story.
			if (FMLUserManager.getInstance(mActivity).isRegistered()) {
				mDeservedView.setOnClickListener(this);
				mSuckedView.setOnClickListener(this);
				final boolean canVote = !mSummary.userAgreed && !mSummary.userDeserved;
				mDeservedView.setEnabled(canVote);
				mSuckedView.setEnabled(canVote);
				final int iconRes = mSummary.userFavorited ? R.drawable.ic_favorited : R.drawable.ic_not_favorited;
				mFavoriteView.setImageResource(iconRes);
				mFavoriteView.setOnClickListener(this);
				mFavoriteView.setVisibility(View.VISIBLE);
			} else {
				mDeservedView.setEnabled(false);
				mSuckedView.setEnabled(false);
				mFavoriteView.setVisibility(View.GONE);
			}
			mDataView.setVisibility(View.VISIBLE);
			mNoDataView.setVisibility(View.GONE);
		} else {
			mDataView.setVisibility(View.GONE);
			mNoDataView.setVisibility(View.VISIBLE);
		}
	}

	private class IllustratedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			FMLLog.d(getClass(), "onReceive: " + intent.getAction());
			// Rebuilt from mPage so that it matches the action registered in registerReceiver.
			final String illAction = "com.galretec.dev.fmydroid.actions.illustrated_" + mPage;
			if (illAction.equals(action)) {
				onStoryIntent(intent);
			} else if ("com.galretec.dev.fmydroid.actions.vote".equals(action)) {
				mActivity.displayProgressBar(false);
				FMLAPIUtils.onVoteResponse(getActivity(), mSummary, intent);
				setViewsUI();
			} else if ("com.galretec.dev.fmydroid.actions.set_favorite".equals(action)) {
				mActivity.displayProgressBar(false);
				FMLAPIUtils.onFavoritedResponse(mActivity, mSummary, intent);
				setViewsUI();
			}
		}
		
		private void onStoryIntent(final Intent intent) {
			// a missing error code counts as an error
			int error = intent.getIntExtra("error", 1);
			if (error == FMLError.NONE) {
				final FMLItem item = intent.getParcelableExtra("item");
				String cacheDir = FMLCacheController.getInstance(mActivity).getCacheFileDir().getAbsolutePath();
				// The parse path is the cache directory joined with the item's content name, kept
				// so onPause can unregister the listener.
				mParsingContent = cacheDir + File.separator + item.content;
				mXMLController.processFMLIllustratedAsync(item.illustratedStory, mParsingContent, IllustratedFragment.this);
			} else {
				// On error the progress bar is hidden, a message is shown, and the current
				// summary, or the no-data view, is redrawn.
				mActivity.displayProgressBar(false);
				Toast.makeText(getActivity(),
						FMLError.getErrorMessage(getActivity(), intent),
						Toast.LENGTH_LONG).show();
				FMLLog.w(getClass(), "onReceiveData: Error occured no Item : " + error);
				setViewsUI();
			}
		}
	}
	
	/**
	 * One reused instance is posted for every redraw and simply calls setViews.
	 */
	private class UiUpdater implements Runnable {

		@Override
		public void run() {
			setViews();
		}
	}
}
