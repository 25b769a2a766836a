/*
 * Shows one story with its header, vote buttons, favorite toggle and comment list, and fetches the
 * full story through a background service. onResume registers a broadcast receiver and calls
 * requestData, which starts FMLService with a story request. The service's broadcast reply reaches
 * StoryReceiver, which hands the cached file path to the XML controller. The controller's
 * onProcessComplete callback stores the parsed story, returns the refreshed summary as the
 * activity result and feeds the comments to CommentAdapter. Three flags stop duplicate requests
 * while one is in flight; vote, favorite and thumb replies also arrive as broadcasts, and
 * unregisterReceiver in onPause clears every flag.
 */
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
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class StoryFragment extends BaseFragment implements View.OnClickListener, FMLXMLController.ProcessListener {

	/**
	 * Created in onActivityCreated and registered only between onResume and onPause, so broadcasts
	 * sent while paused are not received.
	 */
	private StoryReceiver mReceiver;
	/**
	 * Absolute path of the cached story file being parsed; it is the key passed to removeListener,
	 * and it is non-null only while a parse started here has not yet reported back.
	 */
	private String mParsingContent;
	
	/**
	 * Guards both calls, because Android's unregisterReceiver throws IllegalArgumentException for
	 * a receiver that is not registered.
	 */
	private boolean mRegistered;
	
	/**
	 * Each in-flight flag is set before its request starts and cleared by that request's broadcast
	 * reply or by unregisterReceiver, so a reply lost during a pause cannot block later requests.
	 */
	private boolean mSubmittingVote;
	private boolean mUpdatingFavorite;
	private boolean mRequestingData;
	
	private TextView mTextView;
	private TextView mUserDetailsView;
	private ImageView mFavoriteView;
	private FMLVoteView mVoteUp;
	private FMLVoteView mVoteDown;
	
	private ListView mListView;
	private CommentAdapter mCommentAdapter;
	private ImageButton mAddComment;
	
	/**
	 * Null until the first parse completes.
	 */
	private FMLStory mStory;
	/**
	 * Starts as the summary passed to newInstance, is replaced by the parsed story's summary, and
	 * is handed to FMLAPIUtils with each vote or favorite reply; setViews always reads its current
	 * state.
	 */
	private FMLStorySummary mSummary;
	
	private FMLXMLController mXMLController;
	
	private FMLUserManager mUserManager;
	
	public StoryFragment() {
	}
	
	/**
	 * Stores the summary in the fragment arguments under "data", the key onCreate reads back;
	 * arguments survive the fragment being recreated by the system.
	 */
	static public StoryFragment newInstance(FMLStorySummary summary) {
		
		StoryFragment fragment = new StoryFragment();
		
		Bundle args = new Bundle();
		args.putParcelable("data", summary);  
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mUserManager = FMLUserManager.getInstance(mActivity);
		mSummary = getArguments().getParcelable("data");  
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View layout = inflater.inflate(R.layout.fragment_story, container, false);
		
		mTextView = (TextView)layout.findViewById(R.id.text);
		mTextView.setText(mSummary.text);
		
		mUserDetailsView = (TextView)layout.findViewById(R.id.user_details);
		// Maps the summary's category value to the display text used in the header.
		String category = FMLCategory.getInstance(mActivity).getCategory(mSummary.category);
		String headerText = getString(R.string.story_header, 
				category, 
				FMLDateUtils.convertFMLDate(mSummary.date),
				mSummary.author);
		
		mUserDetailsView.setText(headerText);
		
		mFavoriteView = (ImageView)layout.findViewById(R.id.user_favorite);
		
		mVoteUp = (FMLVoteView)layout.findViewById(R.id.vote_up);
		mVoteDown = (FMLVoteView)layout.findViewById(R.id.vote_down);
		
		mListView = (ListView)layout.findViewById(R.id.list);
		
		mAddComment = (ImageButton)layout.findViewById(R.id.add_comment);
		
		// setViews ignores its parameter and works on the view fields assigned just above, so it
		// must run after them.
		setViews(layout);
		
		return layout;
	}
	
	private void setViews(View layout) {
		
		mVoteUp.setVote(mSummary.positiveVotes);
		mVoteDown.setVote(mSummary.negativeVotes);
		
		if(mUserManager.isRegistered()) {
			
			mAddComment.setVisibility(View.VISIBLE);
			mAddComment.setOnClickListener(this);
			
			mVoteDown.setOnClickListener(this);
			mVoteUp.setOnClickListener(this);
			
			// A user who already agreed or deserved the story cannot vote again; for example
			// userAgreed true disables both buttons.
			boolean canVote = !mSummary.userAgreed && !mSummary.userDeserved;
			
			mVoteUp.setEnabled(canVote);
			mVoteDown.setEnabled(canVote);
			
			int resId = (mSummary.userFavorited) ? R.drawable.ic_favorited : R.drawable.ic_not_favorited;
			mFavoriteView.setImageResource(resId);
			mFavoriteView.setOnClickListener(this);
			mFavoriteView.setVisibility(View.VISIBLE);
		}
		else {
			
			// Click listeners are not attached here; once the user registers, onUserDataChange
			// re-runs setViews, which takes the registered branch and attaches them.
			mAddComment.setVisibility(View.GONE);
			mVoteUp.setEnabled(false);
			mVoteDown.setEnabled(false);
			mFavoriteView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Posts to the view's queue so setViews runs on the UI thread even when called from the parse
	 * callback; the runnable calls getView() when it runs and does not use the layout argument.
	 */
	private void setViewsUI(final View layout) {
		
		layout.post(new Runnable() {
			public void run() { setViews(getView()); }
		});
	}
	
	/**
	 * Runs after onCreateView, so mListView already exists; the adapter is also the scroll
	 * listener so it can track scroll state for photo refreshes.
	 */
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mReceiver = new StoryReceiver();
		mXMLController = FMLXMLController.getInstance();
		
		mCommentAdapter = new CommentAdapter();
		
		mListView.setAdapter(mCommentAdapter);
		mListView.setOnScrollListener(mCommentAdapter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The receiver is registered before the request is sent so that the service's story
		// broadcast cannot arrive unheard.
		registerReceiver();
		requestData();
	}
	
	@Override
	public void onPause() {
		
		// if we still haven't cancelled the background parsing task then do so now
		if(mParsingContent != null) {
			// Detaches this fragment from the outstanding parse keyed by that path; the request
			// flag is cleared in unregisterReceiver, so onResume asks for the story again.
			mXMLController.removeListener(mParsingContent);
			mParsingContent = null;
		}
		// Also resets all in-flight flags, because replies to requests sent before the pause will
		// not be received.
		unregisterReceiver();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		
		// The adapter was passed to the cache as a photo observer in getView, so it is removed
		// here, and any thumb popup still showing is dismissed.
		FMLCacheController.getInstance(mActivity).removeBitmapObserver(mCommentAdapter);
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
		boolean result = true;
		
		switch (item.getItemId()) {
		case R.id.action_settings:
			mActivity.displaySettings();
			break;
		case R.id.action_refresh:
			// Refresh asks the service to clear its cache first; it is ignored while another story
			// request is in flight.
			requestData(true);
			break;
		case R.id.action_share:
			FMLAPIUtils.shareStory(mActivity, mSummary);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		
		case R.id.user_favorite:
			// Further taps are ignored until onFavoriteIntent or unregisterReceiver clears the
			// flag.
			if(!mUpdatingFavorite) {
				mUpdatingFavorite = true;
				FMLAPIUtils.setFavorited(mActivity, mSummary);
				mActivity.displayProgressBar(true);
			}
			break;
			
		case R.id.vote_up:
		case R.id.vote_down:
			if(!mSubmittingVote) {
				mSubmittingVote = true;
				// Both vote buttons share this branch; each FMLVoteView reports its own direction.
				int direction = ((FMLVoteView)v).getDirection();
				FMLAPIUtils.submitVote(mActivity, mSummary, direction);
				mActivity.displayProgressBar(true);
			}
			break;
			
		case R.id.add_comment:
			// add a top level comment
			addComment(0, null);
			break;
		}
	}
	
	protected void registerReceiver() {
		if(!mRegistered) {
			// These four action strings must match the ones StoryReceiver.onReceive compares
			// against.
			IntentFilter intentFilter = new IntentFilter("com.galretec.dev.fmydroid.actions.story");
			intentFilter.addAction("com.galretec.dev.fmydroid.actions.thumb");
			intentFilter.addAction("com.galretec.dev.fmydroid.actions.vote");
			intentFilter.addAction("com.galretec.dev.fmydroid.actions.set_favorite");
			mActivity.registerReceiver(mReceiver, intentFilter);
			mRegistered = true;
		}
	}
	
	protected void unregisterReceiver() {
		
		if(mRegistered) {
			mActivity.unregisterReceiver(mReceiver);
			mRegistered = false;
		}
		
		// Cleared here because replies to requests still in flight will arrive while no receiver
		// is registered.
		mRequestingData = false;
		mSubmittingVote = false;
		mUpdatingFavorite = false;
	}
	
	/*
	 * user data has changed so possibly user favorites and votes too
	 * because we may be able to activate the vote buttons now
	 */
	public void onUserDataChange(Bundle data) {
		
		// Registration may have changed, so the vote, favorite and comment controls are
		// re-applied; the story is requested only while resumed, because only then is the receiver
		// registered to hear the reply.
		setViewsUI(getView());
		
		if(isResumed()) requestData();
	}
		
	private void requestData() {
		requestData(false); 
	}
	
	private void requestData(boolean clearCache) {
		// Only one story request runs at a time. The flag is cleared by onProcessComplete, parsed
		// or not, by an error reply in onStoryIntent, or by unregisterReceiver.
		if(!mRequestingData) {
			mRequestingData = true;
			
			mActivity.displayProgressBar(true);
		
			// ok we now have the story summary all we need is its id
			// and we can request the story text
			int requestId = FMLServiceDataOperations.getRequestId(mActivity);
			Intent intent = new Intent(mActivity, FMLService.class);
			intent.putExtra("request_id", requestId);
			intent.putExtra("request_type", FMLConstants.Requests.STORY);
			intent.putExtra("clear_cache", clearCache);
			
			// Only the story id and type are sent, since the service needs nothing else from the
			// summary.
			FMLItem requestItem = new FMLItem();
			requestItem.story = new FMLStorySummary();
			requestItem.story.id = mSummary.id;
			requestItem.type = "story";
		
			intent.putExtra("item", requestItem);
		
			mActivity.startService(intent);
		}
		else {
			FMLLog.i(getClass(), "requestData: already requesting data");
		}
	}
	
	//
	// ProcessListener
	//
	public void onProcessComplete(Object storyObj) {
		
		// The progress bar and the request flag are cleared whether or not parsing produced a story.
		mActivity.displayProgressBar(false);
		// Cleared so that onPause does not detach from a parse that has already finished.
		mParsingContent = null;
		mRequestingData = false;
		
		if(storyObj != null) {
			
			mStory = (FMLStory)storyObj;
			// The parsed story's summary replaces the one from the arguments, so vote and favorite
			// state come from the fresh data.
			mSummary = mStory.getSummary();
			
			// onStoryLoaded swaps the comment list on the list's own thread, because this callback
			// may run off the main thread.
			mCommentAdapter.onStoryLoaded();

			// hand the updated summary back as the result
			// so the caller can refresh it
			if(!mActivity.isFinishing()) {
				// Returned under the same "data" key newInstance uses.
				Intent intent = new Intent();
				intent.putExtra("data", mSummary);
				mActivity.setResult(Activity.RESULT_OK, intent);
			}
			
			setViewsUI(getView());
		}
		else {
			FMLLog.w(getClass(), "onProcessComplete the story could not be parsed");
		}
	}

	/**
	 * A replyCommentId of 0 with a null author makes a top-level comment; replies pass the comment
	 * id and its author. Any open thumb popup is dismissed once the dialog is shown.
	 */
	public void addComment(long replyCommentId, String replyAuthor) {
		
		SubmitCommentFragment commentFragment = SubmitCommentFragment.newInstance(mSummary.id, replyCommentId, replyAuthor);
		
		commentFragment.show(getFragmentManager(), null);
		mCommentAdapter.removePopup();
	}
	
	/**
	 * Registered through the activity without a handler, so onReceive runs on the main thread and
	 * may touch views directly.
	 */
	private class StoryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			FMLLog.d(getClass(), "onReceive: " + intent.getAction());
			
			if("com.galretec.dev.fmydroid.actions.story".equals(intent.getAction())) {
				onStoryIntent(intent);
			}
			else if("com.galretec.dev.fmydroid.actions.vote".equals(intent.getAction())) {
				onVoteIntent(intent);
			}
			else if("com.galretec.dev.fmydroid.actions.thumb".equals(intent.getAction())) {
				onThumbIntent(intent);
			}
			else if("com.galretec.dev.fmydroid.actions.set_favorite".equals(intent.getAction())) {
				onFavoriteIntent(intent);
			}
		}
		
		private void onVoteIntent(Intent intent) {
			
			mSubmittingVote = false;
			mActivity.displayProgressBar(false);
			
			// setViews runs after the response is applied, so the buttons reflect whatever
			// onVoteResponse does with mSummary.
			FMLAPIUtils.onVoteResponse(mActivity, mSummary, intent);
			
			setViews(getView());
		}
		
		private void onFavoriteIntent(Intent intent) {
			
			mUpdatingFavorite = false;
			mActivity.displayProgressBar(false);
			// Like the vote reply, the favorite icon is redrawn from mSummary after the response
			// is applied.
			FMLAPIUtils.onFavoritedResponse(mActivity, mSummary, intent);
			
			setViews(getView());
		}
		
		private void onThumbIntent(Intent intent) {
			
			mActivity.displayProgressBar(false);
			
			Context context = mActivity;
			// A missing direction extra is treated as a thumb up.
			int error = intent.getIntExtra("error", 1);
			boolean direction = intent.getBooleanExtra("direction", true);
			
			if(error == FMLError.NONE) {
				
				if(direction) Toast.makeText(context, context.getString(R.string.thumb_up_success), Toast.LENGTH_SHORT).show(); 
				else Toast.makeText(context, context.getString(R.string.thumb_down_success), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(context, FMLError.getErrorMessage(context, intent), Toast.LENGTH_LONG).show();
			}
		}
		
		private void onStoryIntent(Intent intent) {
			
			// A reply without an error extra gets the value 1 and is compared against
			// FMLError.NONE like any other code.
			int error = intent.getIntExtra("error", 1);
			
			if(error == FMLError.NONE) {
				
				FMLItem item = intent.getParcelableExtra("item");
				
				String cacheDir = FMLCacheController.getInstance(mActivity).getCacheFileDir().getAbsolutePath();
				// The service reports only a file name, which is resolved against the cache
				// directory; for example content "a.xml" becomes "<cacheDir>/a.xml".
				// mRequestingData stays set until onProcessComplete runs.
				mParsingContent =  cacheDir + File.separator + item.content;
				
				// parse asynchronously
				mXMLController.processFMLStoryAsync(mSummary, mParsingContent, StoryFragment.this);
			}
			else {
				mActivity.displayProgressBar(false);
				// With no parse to report back, the flag is cleared here so the user can refresh
				// again.
				mRequestingData = false;
				
				Toast.makeText(mActivity, FMLError.getErrorMessage(mActivity, intent), Toast.LENGTH_LONG).show();
				FMLLog.w(getClass(), "onReceiveData: Error occured no Item : " + error);
				
				setViewsUI(getView());
			}
		}
	}
	
	/**
	 * Supplies comment rows, observes the bitmap cache for loaded photos and listens to the list's
	 * scrolling; it also owns the single thumb popup.
	 */
	private class CommentAdapter extends BaseAdapter implements Observer, AbsListView.OnScrollListener {
		
		/**
		 * Null until a story loads; getCount then returns 0, so getView is never asked for a row.
		 */
		private ArrayList<FMLComment> mComments;
		private PopupWindow mPopupWindow;
		
		private LayoutInflater mLayoutInflater;
		/**
		 * Starts at 0, which is SCROLL_STATE_IDLE, so photo updates before any scroll refresh at
		 * once.
		 */
		private int mScrollState;
		private boolean mPhotoUpdatePending;
		
		/**
		 * Each listener is one instance shared by all rows; it finds the comment through the
		 * clicked view's tag.
		 */
		private final ReplyClickListener cReplyListener = new ReplyClickListener();
		private final ThumbClickListener cThumbListener = new ThumbClickListener();
		private final PopupWindowClickListener cPopupListener = new PopupWindowClickListener();
		
		public CommentAdapter() {
			mLayoutInflater = LayoutInflater.from(mActivity);
		}
		
		public void removePopup() {
			if(mPopupWindow != null) {
				mPopupWindow.dismiss();
				mPopupWindow = null;
			}
		}
		
		@Override
		public int getCount() {
			return mComments != null ? mComments.size() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			return mComments != null ? mComments.get(position) : null;
		}
		
		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids are not stable when the comment list is
			// replaced.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 
			ViewHolder holder = null;
			
			// Views are looked up once per inflated row and cached in a ViewHolder on its tag, so
			// recycled rows skip findViewById.
			if(convertView == null) {
				
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.list_item_comment, null);
				holder.photoView = (ImageView)convertView.findViewById(R.id.photo);
				holder.headerView = (TextView)convertView.findViewById(R.id.header);
				holder.contentView = (TextView)convertView.findViewById(R.id.text);
				holder.replySpacer = convertView.findViewById(R.id.reply_spacer);
				
				holder.badgesCountView = (TextView)convertView.findViewById(R.id.badge_count);
				holder.badgesHighestView = (ImageView)convertView.findViewById(R.id.badge_highest);
				holder.thumbsView = (TextView)convertView.findViewById(R.id.thumbs);
				holder.thumbsView.setOnClickListener(cThumbListener);
				holder.replyToView = (TextView)convertView.findViewById(R.id.reply);
				holder.replyToView.setOnClickListener(cReplyListener);
				
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			FMLComment comment = mComments.get(position);
			
			String headerText = getString(R.string.comment_header, 
					comment.getAuthor(), 
					FMLDateUtils.convertFMLDate(comment.getDate()));
			holder.headerView.setText(headerText);
			holder.contentView.setText(comment.getText());
			
			long replyId = comment.getReplyId();
			
			// Replies are indented with the spacer; a reply id of 0 marks a top-level comment.
			if(replyId != 0)
				 holder.replySpacer.setVisibility(View.VISIBLE);
			else holder.replySpacer.setVisibility(View.GONE);
			
			if(mUserManager.isRegistered()) {
				// Only top-level comments offer a reply link; a reply's link is hidden and tagged
				// 0L so a stale id from a recycled row is not kept.
				if(replyId != 0) {
					holder.replyToView.setVisibility(View.GONE);
					holder.replyToView.setTag(0L);
				}
				else {
					holder.replyToView.setVisibility(View.VISIBLE);
					// The id is stored as a Long because ReplyClickListener casts the tag to Long.
					holder.replyToView.setTag(comment.getId());
				}
			}
			else {
				holder.replyToView.setVisibility(View.GONE);
			}
			
			int badges = comment.getBadgeCount();
			if(badges > 0) {
				holder.badgesCountView.setText(getString(R.string.badge_count, badges));
				holder.badgesCountView.setVisibility(View.VISIBLE);
			}
			else {
				holder.badgesCountView.setVisibility(View.GONE);
			}
				
			String photoUrl = comment.getPhoto();
			
			if(!TextUtils.isEmpty(photoUrl)) {
				
				// The adapter passes itself with the request; if the photo is not cached yet the
				// row hides its image and update() refreshes the list once a photo has loaded.
				Bitmap bitmap = FMLCacheController.getInstance(mActivity).getBitmap(this, photoUrl);
				if(bitmap != null) {
					holder.photoView.setImageBitmap(bitmap);
					holder.photoView.setVisibility(View.VISIBLE);
				}
				else {
					// Clearing the image keeps a recycled row from briefly showing another
					// comment's photo.
					holder.photoView.setImageResource(android.R.color.transparent);
					holder.photoView.setVisibility(View.GONE);
				}
			}
			else {
				// A recycled row must not keep the photo of the comment it showed before.
				holder.photoView.setImageResource(android.R.color.transparent);
				holder.photoView.setVisibility(View.GONE);
			}
			
			// getBadgeResource returns -1 for an unknown or missing badge, which hides the view.
			int resource = getBadgeResource(comment.getHighestBadge());
			if(resource != -1) {
				holder.badgesHighestView.setVisibility(View.VISIBLE);
				holder.badgesHighestView.setImageResource(resource);
			}
			else {
				holder.badgesHighestView.setVisibility(View.GONE);
				holder.badgesHighestView.setImageDrawable(null);
			}
			
			int thumbs = comment.getThumbs();
			
			// Positive counts get a plus sign and a thumb-up icon; zero and negatives show
			// thumb-down, for example 3 shows "+3", 0 shows "0" and -2 shows "-2".
			if(thumbs > 0) {
				holder.thumbsView.setText("+" + thumbs);
				holder.thumbsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_up, 0, 0, 0);
			}
			else {
				holder.thumbsView.setText(Integer.toString(thumbs));
				holder.thumbsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_down, 0, 0, 0);
			}
			// ThumbClickListener passes this view to displayThumbWindow, which reads the comment
			// id from this tag.
			holder.thumbsView.setTag(comment.getId());
			return convertView;
		}
		
		private int getBadgeResource(String badge) {
			
			return "bronze".equals(badge) ? R.drawable.bronze_badge :
				   "silver".equals(badge) ? R.drawable.silver_badge :
				   "gold".equals(badge)   ? R.drawable.gold_badge : -1;
			
		}
		
		public void onStoryLoaded() {
			final ArrayList<FMLComment> comments = mStory.getComments();
			
			// This runs off the main thread, so the comments are swapped and the list notified
			// together on the list's thread: no layout pass sees a count the list was not told of,
			// and a list not yet shown gets it when attached.
			mListView.post(new Runnable() {
				public void run() { 
					mComments = comments;
					notifyDataSetChanged();
				}
			});
		}
		
		/*
		 * A photo has been loaded; refresh now if the list is idle,
		 * otherwise wait until scrolling stops
		 */
		@Override
		public void update(Observable observable, Object data) {
			
			// Refreshing while the list scrolls would rebind rows mid-fling, so the refresh is
			// deferred to onScrollStateChanged; the post puts notifyDataSetChanged on the UI
			// thread.
			if(mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mListView.post(new Runnable() {
					public void run() { 
						notifyDataSetChanged();
					}
				});
			}
			else {
				mPhotoUpdatePending = true;
			}
		}
		
		private String getCommentAuthor(long commentId) {
			
			// Linear search over the loaded comments; returns null when no comment has that id.
			for(FMLComment comment : mComments) {
				if(comment.getId() == commentId)
					return comment.getAuthor();
			}
			return null;
		}
		
		private void displayThumbWindow(View view) {
			View layout = mLayoutInflater.inflate(R.layout.view_thumb_comment, null);
			
			ImageButton thumbsUp = (ImageButton)layout.findViewById(R.id.thumbs_up);
			thumbsUp.setOnClickListener(cPopupListener);
			
			ImageButton thumbsDown = (ImageButton)layout.findViewById(R.id.thumbs_down);
			thumbsDown.setOnClickListener(cPopupListener);
			
			// The shared popup listener remembers which comment the popup belongs to; removePopup
			// ensures only one popup exists at a time.
			cPopupListener.commentId = (Long)view.getTag();
			
			removePopup();
			mPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// The offset lifts the popup above the anchor: with an anchor 40 high and a popup 60
			// high, yOffset is 100, so the popup's top lands 60 above the anchor's top and its
			// bottom meets the anchor's top.
			int yOffset = view.getMeasuredHeight();
			// The popup content is not laid out yet, so it is measured at its natural size to get
			// its height.
			layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			yOffset += layout.getMeasuredHeight();
			
			mPopupWindow.showAsDropDown(view, 0, -yOffset);
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		
		/*
		 * Dismiss the popup when the user starts scrolling and apply
		 * any pending photo updates once scrolling stops.
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mScrollState = scrollState;
			
			// A touch scroll moves rows away from the popup's anchor, so the popup is dismissed.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				removePopup();
			}
			else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mPhotoUpdatePending) {
				// Cleared before posting so that only one deferred refresh is queued per pause in
				// scrolling.
				mPhotoUpdatePending = false;
				mListView.post(new Runnable() {
					public void run() { 
						notifyDataSetChanged();
					}
				});
			}
		}
		
		private class ReplyClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				if(mUserManager.isRegistered()) {
					Long replyId = (Long)v.getTag();
					if(replyId != null) {
						// A tag above 0 names the comment being replied to and its author is
						// looked up; a tag of 0 falls through to a top-level comment.
						String author = replyId > 0 ? getCommentAuthor(replyId) : null;
						addComment(replyId, author);
					}
				}
			}
		}
		
		private class ThumbClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				if(mUserManager.isRegistered()) {
					displayThumbWindow(v);
				}
			}
		}
		
		private class PopupWindowClickListener implements View.OnClickListener {
			
			/**
			 * Set by displayThumbWindow just before the popup is shown and read when a thumb
			 * button is tapped.
			 */
			public long commentId;

			@Override
			public void onClick(final View v) {
				
				Context context = mActivity;
				Intent intent = new Intent(context, FMLService.class);
				intent.putExtra("request_id", FMLServiceDataOperations.getRequestId(context));
				intent.putExtra("request_type", FMLConstants.Requests.THUMB);
				
				intent.putExtra("id", commentId);
				
				switch (v.getId()) {
				case R.id.thumbs_up:
					// The direction extra is echoed back in the thumb broadcast, where
					// onThumbIntent reads it to pick the success message.
					intent.putExtra("direction", true);
					break;
				case R.id.thumbs_down:
					intent.putExtra("direction", false);
					break;
				}
				
				context.startService(intent);
				
				// The popup stays up for one second after a tap and is then dismissed; the outcome
				// is reported as a toast by onThumbIntent.
				v.postDelayed(new Runnable() {
					public void run() { removePopup(); }
				}, 1000);
			}
		};
		
		/**
		 * Holds one row's child views so getView can rebind a recycled row without looking them up
		 * again.
		 */
		private class ViewHolder {
			
			public ImageView photoView;
			public TextView  headerView;
			public TextView  contentView;
			public View	 	 replySpacer;
			
			public TextView  badgesCountView;
			public ImageView badgesHighestView;
			public TextView  thumbsView;
			public TextView  replyToView;
		}
	}
}
