package com.galretec.dev.fmydroid.ui;

import android.app.Activity;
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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.data.FMLServiceDataOperations;
import com.galretec.dev.fmydroid.data.cache.FMLCacheController;
import com.galretec.dev.fmydroid.fml.FMLAPIUtils;
import com.galretec.dev.fmydroid.fml.FMLCategory;
import com.galretec.dev.fmydroid.fml.FMLComment;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.FMLIllustratedSummary;
import com.galretec.dev.fmydroid.fml.FMLItem;
import com.galretec.dev.fmydroid.fml.FMLStory;
import com.galretec.dev.fmydroid.fml.FMLStorySummary;
import com.galretec.dev.fmydroid.fml.service.FMLService;
import com.galretec.dev.fmydroid.fml.user.FMLUserManager;
import com.galretec.dev.fmydroid.fml.xml.FMLXMLController;
import com.galretec.dev.fmydroid.utils.FMLDateUtils;
import com.galretec.dev.fmydroid.utils.FMLLog;
import com.galretec.dev.fmydroid.widget.FMLVoteView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class IllustratedStoryFragment extends BaseFragment implements Observer, View.OnClickListener,
		FMLXMLController.ProcessListener {

	private static final String EXTRA_DATA = "data";

	private FMLIllustratedSummary mSummary;

	private FMLStory mStory;

	private String mParsingContent;

	private BroadcastReceiver mReceiver;

	private boolean mRegistered;

	private TextView mTextView;

	private ImageView mIllustrationView;

	private ListView mListView;

	private ImageButton mAddComment;

	private TextView mUserDetailsView;

	private ImageView mFavoriteView;

	private FMLVoteView mVoteUp;

	private FMLVoteView mVoteDown;

	private FMLXMLController mXMLController;

	private CommentAdapter mCommentAdapter;

	private FMLUserManager mUserManager;

	public static IllustratedStoryFragment newInstance(FMLIllustratedSummary illustrated) {
		IllustratedStoryFragment fragment = new IllustratedStoryFragment();
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_DATA, illustrated);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserManager = FMLUserManager.getInstance(mActivity);
		mSummary = getArguments().getParcelable(EXTRA_DATA);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_illustrated_story, container, false);

		mTextView = (TextView) layout.findViewById(R.id.text);
		mTextView.setText(mSummary.text);

		mUserDetailsView = (TextView) layout.findViewById(R.id.user_details);
		final String category = FMLCategory.getInstance(mActivity).getCategory(
				mSummary.category);
		final String header = getString(R.string.story_header, category,
				FMLDateUtils.convertFMLDate(mSummary.date), mSummary.author);
		mUserDetailsView.setText(header);

		mFavoriteView = (ImageView) layout.findViewById(R.id.user_favorite);

		mVoteUp = (FMLVoteView) layout.findViewById(R.id.vote_up);
		mVoteDown = (FMLVoteView) layout.findViewById(R.id.vote_down);

		mIllustrationView = (ImageView) layout.findViewById(R.id.illustration);
		mListView = (ListView) layout.findViewById(R.id.list);
		mAddComment = (ImageButton) layout.findViewById(R.id.add_comment);

		// The adapter exists before setViews asks for the image: the image loader's update uses it.
		mCommentAdapter = new CommentAdapter();
		mListView.setAdapter(mCommentAdapter);
		mListView.setOnScrollListener(mCommentAdapter);

		setViews(layout);

		return layout;
	}

	private void setViews(View layout) {
		mVoteUp.setVote(mSummary.positiveVotes);
		mVoteDown.setVote(mSummary.negativeVotes);

		if (mUserManager.isRegistered()) {
			mAddComment.setVisibility(View.VISIBLE);
			mAddComment.setOnClickListener(this);

			mVoteDown.setOnClickListener(this);
			mVoteUp.setOnClickListener(this);
			// Voting stays disabled once the user has voted either way on this story.
			boolean enabled = !(mSummary.userAgreed || mSummary.userDeserved);
			mVoteUp.setEnabled(enabled);
			mVoteDown.setEnabled(enabled);

			final int favoriteImage = mSummary.userFavorited ? R.drawable.ic_favorited
					: R.drawable.ic_not_favorited;
			mFavoriteView.setImageResource(favoriteImage);
			mFavoriteView.setOnClickListener(this);
			mFavoriteView.setVisibility(View.VISIBLE);
		} else {
			// hide the add comment button if not logged in
			mAddComment.setVisibility(View.GONE);
			mVoteUp.setEnabled(false);
			mVoteDown.setEnabled(false);
			mFavoriteView.setVisibility(View.GONE);
		}

		// Passing this as the observer lets the cache call update() once the bitmap is available;
		// onDestroy removes the observer. Until then the image is transparent and not clickable.
		final Bitmap standard = FMLCacheController.getInstance(mActivity).getBitmap(this,
				mSummary.standardImageUrl);
		if (standard != null) {
			mIllustrationView.setImageBitmap(standard);
			mIllustrationView.setOnClickListener(this);
		} else {
			// The illustration is clickable only while a bitmap is shown.
			mIllustrationView.setImageResource(android.R.color.transparent);
			mIllustrationView.setOnClickListener(null);
		}
	}

	/**
	 * The update is posted to the view's queue so that callbacks arriving off the UI thread still
	 * touch views on it. getView() is read again when the Runnable runs, and setViews does not use
	 * its argument.
	 */
	private void setViewsUI(final View layout) {
		layout.post(new Runnable() {
			@Override
			public void run() {
				setViews(getView());
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created here so it exists before onResume registers it.
		mReceiver = new StoryReceiver();

		mXMLController = FMLXMLController.getInstance();

	}

	@Override
	public void onResume() {
		super.onResume();

		// register observers
		registerReceiver();

		// request item to be loaded
		requestData();

	}

	@Override
	public void onPause() {
		// Detaches from a parse still running, so onProcessComplete is not delivered to a paused
		// fragment. The field is cleared so a second pause does nothing.
		if (mParsingContent != null) {
			mXMLController.removeListener(mParsingContent);
			mParsingContent = null;
		}
		// unregister observers
		unregisterReceiver();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Stops cache callbacks to a destroyed fragment.
		FMLCacheController.getInstance(mActivity).removeBitmapObserver(this);
		// ensure that any open popups are removed
		mCommentAdapter.removePopup();
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.story, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.action_settings:
				mActivity.displaySettings();
				break;
			case R.id.action_refresh:
				requestData(true);
				break;
			case R.id.action_share:
				FMLAPIUtils.shareStory(mActivity, mSummary);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.user_favorite:
				FMLAPIUtils.setFavorited(mActivity, mSummary);
				mActivity.displayProgressBar(true);
				break;
			case R.id.vote_up:
			case R.id.vote_down:
				FMLAPIUtils.submitVote(mActivity, mSummary, ((FMLVoteView) v).getDirection());
				mActivity.displayProgressBar(true);
				break;
			case R.id.illustration:
				startViewImageActivity();
				break;
			case R.id.add_comment:
				// show a new comment dialog for the user to add a comment
				addComment(0, null);
				break;
		}
	}

	/**
	 * The mRegistered flag keeps register and unregister paired. Unregistering a receiver that is
	 * not registered throws IllegalArgumentException.
	 */
	protected void registerReceiver() {
		if (!mRegistered) {
			// register receiver
			IntentFilter filter = new IntentFilter("com.galretec.dev.fmydroid.actions.story");
			filter.addAction("com.galretec.dev.fmydroid.actions.thumb");
			filter.addAction("com.galretec.dev.fmydroid.actions.vote");
			filter.addAction("com.galretec.dev.fmydroid.actions.set_favorite");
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

	public void onUserDataChange(Bundle state) {
		// This method is called when the user logs in or out
		setViewsUI(getView());
		// When not resumed, the request is left to onResume, which always requests data.
		if (isResumed()) {
			// the fragment is currently running, request that
			// the story is reloaded
			requestData();
		}
	}

	// request data via the intent service
	private void requestData() {
		requestData(false);
	}

	private void requestData(boolean clearCache) {
		// show that data is loading before the request is made
		mActivity.displayProgressBar(true);

		// retrieve a new request id for this request
		final int requestId = FMLServiceDataOperations.getRequestId(mActivity);

		// make a call to the request record
		final Intent serviceIntent = new Intent(mActivity, FMLService.class);

		serviceIntent.putExtra("request_id", requestId);
		serviceIntent.putExtra("request_type", FMLConstants.Requests.STORY);
		// True only for the refresh menu action.
		serviceIntent.putExtra("clear_cache", clearCache);

		// Only the story id and the type "story" are sent. The service loads the rest.
		final FMLItem item = new FMLItem();
		item.story = new FMLStorySummary();
		item.story.id = mSummary.id;
		item.type = "story";
		serviceIntent.putExtra("item", item);

		// start the request via the intent service
		mActivity.startService(serviceIntent);
	}

	// Called when story details have been updated
	@Override
	public void onProcessComplete(Object parameter) {
		// The progress bar and the pending-parse marker are cleared whether or not parsing
		// produced a story.
		mActivity.displayProgressBar(false);
		mParsingContent = null;
		if (parameter != null) {
			mStory = (FMLStory) parameter;
			// update the vote counts from the story details
			mSummary.updateStoryDetails(mStory.getSummary());
			// notify the adapter that the story has been loaded
			mCommentAdapter.onStoryLoaded();
			// set the result intent for the activity
			if (!mActivity.isFinishing()) {
				final Intent result = new Intent();
				result.putExtra(EXTRA_DATA, mSummary);
				mActivity.setResult(Activity.RESULT_OK, result);
			}
			setViewsUI(getView());
		} else {
			FMLLog.w(getClass(), "onProcessComplete: illustrated story could not be parsed");
		}
	}

	private class StoryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			FMLLog.d(getClass(), "onReceive: " + intent.getAction());

			if ("com.galretec.dev.fmydroid.actions.story".equals(intent.getAction())) {
				// request for the story has completed
				onStoryIntent(intent);
			} else if ("com.galretec.dev.fmydroid.actions.vote".equals(intent.getAction())) {
				// request for vote button
				onVoteIntent(intent);
			} else if ("com.galretec.dev.fmydroid.actions.thumb".equals(intent.getAction())) {
				// request for thumb button
				onThumbIntent(intent);
			} else if ("com.galretec.dev.fmydroid.actions.set_favorite".equals(intent.getAction())) {
				// request for mark as favorite button
				onFavoriteIntent(intent);
			}
		}

		private void onVoteIntent(Intent intent) {
			mActivity.displayProgressBar(false);
			FMLAPIUtils.onVoteResponse(mActivity, mSummary, intent);

			// refresh the vote buttons to match the updated story record
			setViews(getView());
		}

		private void onFavoriteIntent(Intent intent) {
			mActivity.displayProgressBar(false);
			FMLAPIUtils.onFavoritedResponse(mActivity, mSummary, intent);

			// refresh the vote buttons to match the updated story record
			setViews(getView());
		}

		private void onThumbIntent(Intent intent) {
			mActivity.displayProgressBar(false);
			final Context context = mActivity;

			// A missing "error" extra defaults to 1, so an incomplete broadcast is treated as a
			// failure.
			final int error = intent.getIntExtra("error", 1);
			// A missing "direction" extra is reported as a thumb up.
			final boolean direction = intent.getBooleanExtra("direction", true);

			if (error == FMLError.NONE) {
				if (direction) {
					Toast.makeText(context, context.getString(R.string.thumb_up_success),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, context.getString(R.string.thumb_down_success),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// display some useful error information to the user
				Toast.makeText(mActivity, FMLError.getErrorMessage(mActivity, intent),
						Toast.LENGTH_LONG).show();
			}

		}

		private void onStoryIntent(Intent intent) {
			// As with thumbs, a missing error extra counts as a failure.
			final int error = intent.getIntExtra("error", 1);
			if (error == FMLError.NONE) {
				// get the parcelable item passed from the intent and display
				final FMLItem item = intent.getParcelableExtra("item");

				final File cacheDir = FMLCacheController.getInstance(mActivity).getCacheFileDir();
				final String dir = cacheDir.getAbsolutePath();

				// Nothing is parsed unless the item arrived and its content file lies inside the
				// cache dir. The progress bar is hidden here because no onProcessComplete will
				// follow to hide it.
				if (item == null || !isInsideDir(cacheDir, item.content)) {
					mActivity.displayProgressBar(false);
					FMLLog.w(getClass(), "onReceiveData: content file is not in the cache dir");
					return;
				}

				// send xml data file to be parsed
				mParsingContent = dir + File.separator + item.content;
				mXMLController.processFMLStoryAsync(mSummary, mParsingContent,
						IllustratedStoryFragment.this);
			} else {
				mActivity.displayProgressBar(false);

				// display some useful error information to the user
				Toast.makeText(mActivity, FMLError.getErrorMessage(mActivity, intent),
						Toast.LENGTH_LONG).show();
				FMLLog.w(getClass(), "onReceiveData: Error occured no Item : " + error);
				setViewsUI(getView());
			}
		}

		/**
		 * Checks that name resolves to a path under dir after ".." and links are resolved by
		 * getCanonicalPath. A null name or an IOException counts as outside. Example: with base
		 * "/data/cache", "sub/story.xml" gives "/data/cache/sub/story.xml" and is accepted, while
		 * "../x" gives "/data/x" and is rejected.
		 */
		private boolean isInsideDir(File dir, String name) {
			if (name == null) {
				return false;
			}
			try {
				final String base = dir.getCanonicalPath();
				final String target = new File(dir, name).getCanonicalPath();
				// The separator is appended before comparing so that a sibling such as
				// "/data/cache2/f" does not pass as inside "/data/cache". The endsWith check
				// avoids doubling it when the base already ends with one, as a root path does.
				return target.startsWith(base.endsWith(File.separator) ? base
						: base + File.separator);
			} catch (IOException e) {
				return false;
			}
		}
	}

	// When a replied or reply button has been clicked, activity will trigger a reply fragment here
	public void addComment(long commentReplyId, String replyName) {
		// show a dialog to allow the user to enter a comment
		final SubmitCommentFragment dialog = SubmitCommentFragment.newInstance(mSummary.id,
				commentReplyId, replyName);
		dialog.show(getFragmentManager(), null);
		// Any open thumb popup is closed so it does not sit over the dialog.
		mCommentAdapter.removePopup();
	}

	private void startViewImageActivity() {
		final Intent intent = new Intent(mActivity, ViewIllustratedActivity.class);
		// The HD image is preferred; an empty or null HD URL falls back to the standard one. The
		// URL travels as the intent action.
		intent.setAction(!TextUtils.isEmpty(mSummary.hdImageUrl) ? mSummary.hdImageUrl
				: mSummary.standardImageUrl);
		startActivity(intent);
	}

	@Override
	public void update(Observable observer, Object data) {
		// Cache updates can arrive after the view is gone; they are ignored then.
		if (getView() != null) {
			mCommentAdapter.onImageUpdate();
			setViewsUI(getView());
		}
	}

	private class CommentAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

		private PopupWindow mPopupWindow;

		private ArrayList<FMLComment> mComments;

		private LayoutInflater mLayoutInflater;

		private final ReplyClickListener cReplyListener;

		private final ThumbClickListener cThumbListener;

		private final PopupWindowClickListener cPopupListener;

		private boolean mPhotoUpdatePending;

		private int mScrollState;

		public CommentAdapter() {
			super();
			mLayoutInflater = LayoutInflater.from(mActivity);
			cReplyListener = new ReplyClickListener();
			cThumbListener = new ThumbClickListener();
			cPopupListener = new PopupWindowClickListener();
		}

		public void removePopup() {
			if (mPopupWindow != null) {
				mPopupWindow.dismiss();
				mPopupWindow = null;
			}
		}

		@Override
		public int getCount() {
			// Before a story is loaded there are no comments, so the list shows as empty.
			return mComments != null ? mComments.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mComments != null ? mComments.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id, so ids are not stable across data changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// recycle view holder
			if (null == convertView) {
				// create view holder
				final ViewHolder holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.list_item_comment, null);
				holder.photoView = (ImageView) convertView.findViewById(R.id.photo);
				holder.headerView = (TextView) convertView.findViewById(R.id.header);
				holder.contentView = (TextView) convertView.findViewById(R.id.text);
				holder.replySpacer = convertView.findViewById(R.id.reply_spacer);
				holder.badgesCountView = (TextView) convertView.findViewById(R.id.badge_count);
				holder.badgesHighestView = (ImageView) convertView.findViewById(R.id.badge_highest);
				holder.thumbsView = (TextView) convertView.findViewById(R.id.thumbs);
				holder.thumbsView.setOnClickListener(cThumbListener);
				holder.replyToView = (TextView) convertView.findViewById(R.id.reply);
				holder.replyToView.setOnClickListener(cReplyListener);
				convertView.setTag(holder);
			}

			final ViewHolder holder = (ViewHolder) convertView.getTag();

			final FMLComment comment = mComments.get(position);

			final String header = getString(R.string.comment_header, comment.getAuthor(),
					FMLDateUtils.convertFMLDate(comment.getDate()));
			holder.headerView.setText(header);
			holder.contentView.setText(comment.getText());

			final long replyId = comment.getReplyId();

			// indent the comments if they are a reply
			if (replyId != 0) {
				holder.replySpacer.setVisibility(View.VISIBLE);
			} else {
				holder.replySpacer.setVisibility(View.GONE);
			}

			// registered users can reply to top level comments only
			if (mUserManager.isRegistered()) {
				// if the reply id is not zero then assume its a reply
				if (replyId != 0) {
					holder.replyToView.setVisibility(View.GONE);
					// Replies cannot be replied to. Their tag is reset to 0 so a recycled view
					// never keeps another comment's id.
					holder.replyToView.setTag(0L);
				} else {
					holder.replyToView.setVisibility(View.VISIBLE);
					holder.replyToView.setTag(comment.getId());
				}
			} else {
				holder.replyToView.setVisibility(View.GONE);
			}

			final int badges = comment.getBadgeCount();
			if (badges > 0) {
				holder.badgesCountView.setText(getString(R.string.badge_count, badges));
				holder.badgesCountView.setVisibility(View.VISIBLE);
			} else {
				holder.badgesCountView.setVisibility(View.GONE);
			}

			final String photo = comment.getPhoto();
			if (!TextUtils.isEmpty(photo)) {
				final Bitmap bitmap = FMLCacheController.getInstance(mActivity).getBitmap(
						IllustratedStoryFragment.this, photo);
				if (bitmap != null) {
					holder.photoView.setImageBitmap(bitmap);
					holder.photoView.setVisibility(View.VISIBLE);
				} else {
					holder.photoView.setImageResource(android.R.color.transparent);
					holder.photoView.setVisibility(View.GONE);
				}
			} else {
				// A recycled row must not keep the photo of the comment it showed before.
				holder.photoView.setImageResource(android.R.color.transparent);
				holder.photoView.setVisibility(View.GONE);
			}

			final int highest = getBadgeResource(comment.getHighestBadge());
			if (highest != -1) {
				holder.badgesHighestView.setVisibility(View.VISIBLE);
				holder.badgesHighestView.setImageResource(highest);
			} else {
				holder.badgesHighestView.setVisibility(View.GONE);
				holder.badgesHighestView.setImageDrawable(null);
			}

			final int thumbs = comment.getThumbs();
			// Positive counts get a "+" and the up icon; zero and negatives use the down icon.
			// Example: 3 shows "+3", 0 shows "0", -2 shows "-2".
			if (thumbs > 0) {
				holder.thumbsView.setText("+" + thumbs);
				holder.thumbsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_up, 0, 0,
						0);
			} else {
				holder.thumbsView.setText(Integer.toString(thumbs));
				holder.thumbsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_down, 0, 0,
						0);
			}

			// set the comment id on the tag
			holder.thumbsView.setTag(comment.getId());

			return convertView;
		}

		/**
		 * Any other name, including null, returns -1, which getView treats as "no badge" and
		 * hides.
		 */
		private int getBadgeResource(String badgeName) {
			if ("bronze".equals(badgeName)) {
				return R.drawable.bronze_badge;
			} else if ("silver".equals(badgeName)) {
				return R.drawable.silver_badge;
			} else if ("gold".equals(badgeName)) {
				return R.drawable.gold_badge;
			} else {
				return -1;
			}
		}

		// force a refresh of the adapter
		public void onStoryLoaded() {
			// Comments are replaced by the loaded story's list. This runs off the main thread, so
			// the list is swapped and notified together on the list's thread: no layout pass sees a
			// count the list was not told of, and a list not yet shown gets it when attached.
			final ArrayList<FMLComment> comments = mStory.getComments();
			mListView.post(new Runnable() {
				@Override
				public void run() {
					mComments = comments;
					notifyDataSetChanged();
				}
			});
		}

		/**
		 * Linear search over the loaded comments. Returns null when no comment has the id.
		 */
		private String getCommentAuthor(long id) {
			for (FMLComment comment : mComments) {
				if (comment.getId() == id) {
					return comment.getAuthor();
				}
			}
			return null;
		}

		private class ViewHolder {
			public ImageView photoView;
			public TextView headerView;
			public TextView contentView;
			public View replySpacer;
			public TextView badgesCountView;
			public ImageView badgesHighestView;
			public TextView thumbsView;
			public TextView replyToView;
		}

		private void displayThumbWindow(View anchor) {
			final View layout = mLayoutInflater.inflate(R.layout.view_thumb_comment, null);
			final ImageButton ibThumbsUp = (ImageButton) layout.findViewById(R.id.thumbs_up);
			ibThumbsUp.setOnClickListener(cPopupListener);
			final ImageButton ibThumbsDown = (ImageButton) layout.findViewById(R.id.thumbs_down);
			ibThumbsDown.setOnClickListener(cPopupListener);
			// store the comment id so its available to the click listener
			cPopupListener.commentId = (Long) anchor.getTag();
			// Any earlier popup is dismissed first, so at most one is open at a time.
			removePopup();
			mPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// calculate the size of the popup window and anchor size to get the offset
			int yOffset = anchor.getMeasuredHeight();
			// The popup layout has not been laid out yet, so it is measured unconstrained to get
			// its natural height before showing.
			layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			yOffset += layout.getMeasuredHeight();
			mPopupWindow.showAsDropDown(anchor, 0, -yOffset);
		}

		private class PopupWindowClickListener implements View.OnClickListener {

			// this id is set when the popup window is created
			public long commentId;

			@Override
			public void onClick(View view) {
				final Context context = mActivity;
				// make a call to the request record
				final Intent serviceIntent = new Intent(context, FMLService.class);
				serviceIntent.putExtra("request_id",
						FMLServiceDataOperations.getRequestId(context));
				serviceIntent.putExtra("request_type", FMLConstants.Requests.THUMB);
				// pass the comment id along as extra data
				serviceIntent.putExtra("id", commentId);
				switch (view.getId()) {
					case R.id.thumbs_up:
						serviceIntent.putExtra("direction", true);
						break;
					case R.id.thumbs_down:
						serviceIntent.putExtra("direction", false);
						break;
				}

				// start the service to process the request
				context.startService(serviceIntent);

				// wait a second before closing the popup window
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						CommentAdapter.this.removePopup();
					}
				}, 1000);
			}
		}

		private class ThumbClickListener implements View.OnClickListener {

			@Override
			public void onClick(View view) {

				// only logged in users can thumb comments
				if (mUserManager.isRegistered()) {
					// display the popup window
					displayThumbWindow(view);
				}
			}
		}

		private class ReplyClickListener implements View.OnClickListener {

			@Override
			public void onClick(View view) {

				// only logged in users can reply
				if (mUserManager.isRegistered()) {
					// retrieve the reply id from the tag if zero means no reply
					final Long replyId = (Long) view.getTag();
					if (replyId != null) {
						// A positive id looks up the author being replied to. Zero starts a
						// top-level comment with no name.
						addComment(replyId,
								replyId > 0 ? getCommentAuthor(replyId) : null);
					}
				}
			}
		}

		// method is called only if the view is visible
		public void onImageUpdate() {
			// Refresh the data set only while the list is not scrolling
			if (mScrollState == SCROLL_STATE_IDLE) {
				mListView.post(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			} else {
				mPhotoUpdatePending = true;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// Not required
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mScrollState = scrollState;
			// The popup is anchored to a row, so it is dismissed as soon as the user starts
			// dragging the list.
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
				// remove the floating window
				removePopup();
			} else if (scrollState == SCROLL_STATE_IDLE && mPhotoUpdatePending) {
				mPhotoUpdatePending = false;
				mListView.post(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		}
	}
}
