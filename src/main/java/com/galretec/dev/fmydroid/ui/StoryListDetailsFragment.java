/*
 * Shows the details of one story summary, with vote buttons and a favorite toggle, and sends vote
 * and favorite requests for it. A caller hands in a summary through onDataUpdate, which posts a
 * UiUpdater to the view so setViews redraws on the UI thread. Clicks on the vote or favorite views
 * send a request through FMLAPIUtils and show the progress bar. The StoryReceiver, registered only
 * between onResume and onPause, takes the matching broadcast, hides the progress bar, passes the
 * response to FMLAPIUtils and redraws.
 */
package com.galretec.dev.fmydroid.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.fml.FMLAPIUtils;
import com.galretec.dev.fmydroid.fml.FMLCategory;
import com.galretec.dev.fmydroid.fml.FMLStorySummary;
import com.galretec.dev.fmydroid.fml.user.FMLUserManager;
import com.galretec.dev.fmydroid.utils.FMLDateUtils;
import com.galretec.dev.fmydroid.utils.FMLLog;
import com.galretec.dev.fmydroid.widget.FMLVoteView;

public class StoryListDetailsFragment extends BaseFragment implements View.OnClickListener {

	private View mDataView;
	
	private TextView mCategoryView;
	
	private TextView mDateView;
	
	private TextView mUserView;

	private TextView mStoryView;

	private FMLVoteView mDeservedView;
	
	private FMLVoteView mSuckedView;
	
	private ImageView mFavoriteView;
	
	private View mNoDataView;
	
	/**
	 * Story being shown; null selects the no-data view in setViews. The response handlers get this
	 * same object before each redraw.
	 */
	private FMLStorySummary mStorySummary;
	
	private UiUpdater mUpdater;
	
	/**
	 * Keeps register and unregister paired, since Android throws when unregistering a receiver
	 * that is not registered.
	 */
	private boolean mRegistered;
	
	private StoryReceiver mReceiver;
	
	public static StoryListDetailsFragment newInstance() {
		return new StoryListDetailsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_story_details, container, false);
		mDataView = layout.findViewById(R.id.data_view);
		mDateView = (TextView) layout.findViewById(R.id.story_date);
		mUserView = (TextView) layout.findViewById(R.id.user_name);
		mCategoryView = (TextView) layout.findViewById(R.id.story_category);
		mStoryView = (TextView) layout.findViewById(R.id.story_text);
		mStoryView.setOnClickListener(this);
		// The ids cross over: vote_up is mSuckedView and shows positiveVotes, vote_down is
		// mDeservedView and shows negativeVotes.
		mSuckedView = (FMLVoteView) layout.findViewById(R.id.vote_up);
		mDeservedView = (FMLVoteView) layout.findViewById(R.id.vote_down);
		mFavoriteView = (ImageView) layout.findViewById(R.id.user_favorite);
		mNoDataView = layout.findViewById(R.id.no_data_view);
		// Starts in the no-data state; setViews below switches to data if a summary is already
		// held when the view is built again.
		mNoDataView.setVisibility(View.VISIBLE);
		mDataView.setVisibility(View.GONE);
		setViews();
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onResume and onDataUpdate use these two objects, so they must exist before either runs.
		mUpdater = new UiUpdater();
		mReceiver = new StoryReceiver();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		registerReceiver();
	}
	
	@Override
	public void onPause() {
		unregisterReceiver();
		super.onPause();
	}
	
	/**
	 * Needs a live view, because getView() is null before onCreateView and after the view is
	 * destroyed.
	 */
	public void onDataUpdate(FMLStorySummary storySummary) {
		mStorySummary = storySummary;
		getView().post(mUpdater);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.story_text:
			// Only a StoriesActivity.StoriesFragment parent can open the full story; any other
			// parent type fails the cast.
			StoriesActivity.StoriesFragment parent = 
					(StoriesActivity.StoriesFragment) getParentFragment();
			if(parent != null) {
				parent.startStoryActivity(mStorySummary);				
			}
			else {
				Crashlytics.log(getClass().getSimpleName() + ".onClick StoriesFragment is null");
			}
			break;
		case R.id.vote_up:
		case R.id.vote_down:
			// The direction comes from the clicked FMLVoteView. The progress bar stays on until
			// the vote broadcast reaches StoryReceiver.
			FMLAPIUtils.submitVote(mActivity, mStorySummary , ((FMLVoteView) v).getDirection());
			mActivity.displayProgressBar(true);
			break;
		case R.id.user_favorite:
			FMLAPIUtils.setFavorited(mActivity, mStorySummary);
			mActivity.displayProgressBar(true);
			break;
		}
	}

	protected void registerReceiver() {
		if(!mRegistered) {
			// Only these two actions are heard, and their names must match the ones checked in
			// StoryReceiver.onReceive.
			IntentFilter filter = new IntentFilter("com.galretec.dev.fmydroid.actions.vote");
			filter.addAction("com.galretec.dev.fmydroid.actions.set_favorite");
			mActivity.registerReceiver(mReceiver, filter);
			mRegistered = true;
		}
	}
	
	protected void unregisterReceiver() {
		if(mRegistered) {
			mActivity.unregisterReceiver(mReceiver);
			mRegistered = false;
		}
	}
	
	private void setViews() {
		if(mStorySummary != null) {			
			mUserView.setText(mStorySummary.author);
			String category = FMLCategory.getInstance(mActivity).getCategory(mStorySummary.category);
			mCategoryView.setText(category);
			mDateView.setText(FMLDateUtils.convertFMLDate(mStorySummary.date));
			mStoryView.setText(mStorySummary.text);
			mSuckedView.setVote(mStorySummary.positiveVotes);
			mDeservedView.setVote(mStorySummary.negativeVotes);
			
			FMLUserManager userManager = FMLUserManager.getInstance(mActivity);
			// Click listeners are set only for registered users; for others the vote views are
			// just disabled and the favorite view is hidden.
			if(userManager.isRegistered()) {
				mDeservedView.setOnClickListener(this);
				mSuckedView.setOnClickListener(this);
				// Voting once in either direction blocks both buttons: userAgreed=false,
				// userDeserved=true gives canVote=false.
				boolean canVote = !(mStorySummary.userAgreed || mStorySummary.userDeserved);
				mDeservedView.setEnabled(canVote);
				mSuckedView.setEnabled(canVote);
				int resId = (mStorySummary.userFavorited) ? 
						R.drawable.ic_favorited : R.drawable.ic_not_favorited;
				mFavoriteView.setImageResource(resId);
				mFavoriteView.setOnClickListener(this);
				mFavoriteView.setVisibility(View.VISIBLE);
			}
			else {
				mDeservedView.setEnabled(false);
				mSuckedView.setEnabled(false);
				// Do not display the favorite view if cannot vote
				mFavoriteView.setVisibility(View.GONE);
			}
			mDataView.setVisibility(View.VISIBLE);
			mNoDataView.setVisibility(View.GONE);
		}
		else {
			mDataView.setVisibility(View.GONE);
			mNoDataView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Both branches follow the same order: hide the progress bar, apply the response to
	 * mStorySummary, then redraw from it.
	 */
	private class StoryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			FMLLog.d(getClass(), "onReceive: " + intent.getAction());
			if("com.galretec.dev.fmydroid.actions.vote".equals(action)) {
				mActivity.displayProgressBar(false);
				FMLAPIUtils.onVoteResponse(mActivity, mStorySummary, intent);
				setViews();
			}
			else if("com.galretec.dev.fmydroid.actions.set_favorite".equals(action)) {
				mActivity.displayProgressBar(false);
				FMLAPIUtils.onFavoritedResponse(mActivity, mStorySummary, intent);
				setViews();
			}
		}
	};
	
	private class UiUpdater implements Runnable {
		
		@Override
		public void run() {
			setViews();
		}
	}
}
