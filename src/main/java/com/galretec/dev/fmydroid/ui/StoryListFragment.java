/*
 * Lists the stories of one FMLPage, which setPage must supply before onResume. On resume it
 * registers a receiver for action names built from the page's type, subtype and number. It then
 * asks FMLService for the page unless updateStory has just marked the data as current. The
 * receiver hands either raw search XML or a cached file path to FMLXMLController for parsing off
 * the UI thread. onProcessComplete copies the parsed page into mPage, refreshes the adapter and
 * tells the parent StoryListController. mRequestingData blocks duplicate requests and is cleared
 * on completion, on an error broadcast and on pause.
 */
package com.galretec.dev.fmydroid.ui;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.data.FMLServiceDataOperations;
import com.galretec.dev.fmydroid.data.cache.FMLCacheController;
import com.galretec.dev.fmydroid.fml.FMLCategory;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.FMLItem;
import com.galretec.dev.fmydroid.fml.FMLPage;
import com.galretec.dev.fmydroid.fml.FMLStorySummary;
import com.galretec.dev.fmydroid.fml.service.FMLService;
import com.galretec.dev.fmydroid.fml.xml.FMLXMLController;
import com.galretec.dev.fmydroid.utils.FMLDateUtils;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.io.File;
import java.util.ArrayList;

public class StoryListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		FMLXMLController.ProcessListener {
	
	/**
	 * Only recorded in the diagnostic logs of onProcessComplete.
	 */
	private boolean mActivityCreatedCalled;
	private ListView mListView;
	private StoryAdapter mAdapter;
	private FMLPage mPage;
	protected StoryListController mStoryListController;
	/**
	 * The key of the parse in progress, either the raw search data or a cache file path; onPause
	 * uses it to drop the listener.
	 */
	private String mParsingContent;
	private FMLXMLController mXMLController;
	private boolean mRegistered;
	protected StoryListReceiver mReceiver;
	/**
	 * Set by updateStory so that the next onResume skips one request; onResume clears it
	 * afterwards.
	 */
	private boolean mDataReceived;
	private MenuItem mSearchItem;
	private boolean mRequestingData;
	
	/**
	 * Put in place by a parent fragment that implements it, found in onStart.
	 */
	public interface StoryListController {
		public void onItemClick(FMLStorySummary story);
		public void notifyPageDetails(FMLPage page);
		public void onStorySelectionChange(FMLStorySummary story);
	}

	public static StoryListFragment getInstance() {
        return new StoryListFragment();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_story_list, container, false);
		ListView list = (ListView) layout.findViewById(R.id.list);
		View emptyView = layout.findViewById(android.R.id.empty);
		list.setEmptyView(emptyView);
		mListView = list;
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivityCreatedCalled = true;
		mXMLController = FMLXMLController.getInstance();
		mAdapter = new StoryAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Fragment parent = getParentFragment();
		// When the parent does not implement the interface, the field keeps its earlier value and
		// may stay null.
		if(parent != null && parent instanceof StoryListController) {
			mStoryListController = (StoryListController) parent;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter;
		// setPage must be called before onResume because mPage is read here. Action names carry
		// the subtype and page number, so each fragment gets only its own page, for example page 2
		// of subtype X listens to "tops_flops_X_2" and page 2 of a search to "search_2".
		int page = mPage.getPage();
		if(!"search".equals(mPage.getPageSummary().type)) {			
			filter = new IntentFilter("com.galretec.dev.fmydroid.actions.most_recents_" + page);
			filter.addAction("com.galretec.dev.fmydroid.actions.tops_flops_" + mPage.getSubtype() + "_" + page);
			filter.addAction("com.galretec.dev.fmydroid.actions.categories_" + mPage.getSubtype() + "_" + page);
			filter.addAction("com.galretec.dev.fmydroid.actions.favorites_" + page);
		}
		else {
			filter = new IntentFilter("com.galretec.dev.fmydroid.actions.search_" + page);
		}
		registerReceiver(filter);
		// After updateStory, one resume keeps the list as it is; every later resume fetches again.
		if(!mDataReceived) {			
			requestData();
		}
		mDataReceived = false;
	}
	
	@Override
	public void onPause() {
		// Stops a pending parse from calling onProcessComplete while the fragment is paused.
		if(mParsingContent != null) {
			mXMLController.removeListener(mParsingContent);
			mParsingContent = null;
		}
		unregisterReceiver();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	protected void registerReceiver(IntentFilter filter) {
		if(!mRegistered) {
			// Created once and reused; only the filter is rebuilt on each resume.
			if(mReceiver == null) {
				mReceiver = new StoryListReceiver();
			}
			mActivity.registerReceiver(mReceiver, filter);
			mRegistered = true;
		}
	}
	
	protected void unregisterReceiver() {
		if(mRegistered) {			
			mActivity.unregisterReceiver(mReceiver);
			mRegistered = false;
		}
		// Lets the next resume send a fresh request, since replies to a request still open are no
		// longer received.
		mRequestingData = false;
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.stories, menu);

	    final SearchManager searchManager = (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
	    mSearchItem = menu.findItem(R.id.action_search);
	    final SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity.getComponentName()));
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves the query to SearchView's default handling, which uses
				// the searchable info set above; collapsing first closes the action view.
				searchView.clearFocus();
	    		MenuItemCompat.collapseActionView(mSearchItem);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()) {
		case R.id.action_settings:
			mActivity.displaySettings();
			break;
		case R.id.action_refresh:
			// A refresh asks the service to clear its cache and also tells the activity.
			requestData(true);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	public void setPage(FMLPage page) {
		mPage = page;
	}
	
	public void requestData() {
		requestData(false);
	}
	
	private void requestData(boolean refresh) {
		// A second call while a request is still open is only logged, so repeated resumes or
		// refresh taps send one request.
		if(!mRequestingData) {
			mRequestingData = true;
			mActivity.displayProgressBar(true);
			StoriesActivity activity = (StoriesActivity) mActivity;
			Intent request = new Intent(activity, FMLService.class);
			// The service reply comes back as a broadcast on the action names registered in
			// onResume, not as a return value.
			int requestId = FMLServiceDataOperations.getRequestId(activity);
			request.putExtra("request_id", requestId);
			int requestType = FMLPageController.getRequestType(mPage.getType());
			request.putExtra("request_type", requestType);
			request.putExtra("clear_cache", refresh);
			FMLItem item = new FMLItem();
			item.page = mPage.getPageSummary();
			item.pageNumber = mPage.getPage();
			item.type = "page";
			request.putExtra("item", item);
			activity.startService(request);
			if(refresh) {				
				activity.onRefreshDataRequest();
			}
			mRequestingData = true;
		}
		else {
			FMLLog.i(getClass(), "requestData: already requesting data");
		}
	}

	@Override
	public void onProcessComplete(Object result) {
		// Returns before clearing mRequestingData, so that flag stays set until unregisterReceiver
		// clears it.
		if(!isAdded() || isDetached()) {
			Crashlytics.log(getClass().getSimpleName() + ".onProcessComplete: activity " +
					(mActivity == null) + " isAdded " + isAdded());
			return;
		}
		// The progress bar is hidden and the flags cleared whether or not the result can be used.
		mActivity.displayProgressBar(false);
		mParsingContent = null;
		mRequestingData = false;
		// The page may have been torn down since the check above: its view is gone, nothing is posted.
		View view = getView();
		if(view == null) {
			return;
		}
		if(result != null && mStoryListController != null) {
			// The parsed page is copied into mPage field by field rather than replacing it, so
			// mPage keeps its own type, subtype and page number, which onResume and requestData
			// read.
			final FMLPage parsedPage = (FMLPage) result;
			view.post(new Runnable() {
				@Override
				public void run() {
					// The page may have been removed (tab, period or category change) since the post.
					if(!isAdded()) {
						return;
					}
					if(mStoryListController == null) {
						Crashlytics.log(getClass().getSimpleName() + 
								".onProcessComplete: the page could not be parsed or the controller was " +
								(mStoryListController == null)  + " the activity was " + (mActivity == null) +
								" isAdded " + isAdded() + " isDetached " + isDetached() 
								+ " onActivityCreatedCalled " + mActivityCreatedCalled);
					}
					mPage.setPubDate(parsedPage.getPubDate());
					mPage.setTotalPages(parsedPage.getTotalPages());
					mPage.clearStories();
					mPage.addStories(parsedPage.getStories());
					mAdapter.onPageLoaded();
					mStoryListController.notifyPageDetails(mPage);
					// After a load, the first story becomes the selected one; an empty page
					// selects nothing.
					if(mPage.getStories().size() > 0) {
						mStoryListController.onStorySelectionChange(mPage.getStory(0));
					}
				}});
		}
		else {
			FMLLog.w(getClass(), "onProcessComplete the page could not be parsed");
			Crashlytics.log(getClass().getSimpleName() + 
					".onProcessComplete: the page could not be parsed or the controller was " +
					(mStoryListController == null)  + " the activity was " + (mActivity == null) +
					" isAdded " + isAdded() + " isDetached " + isDetached() 
					+ " onActivityCreatedCalled " + mActivityCreatedCalled);
		}
	}
	
	/**
	 * Replaces the story in mPage, makes it the selection and redraws; mPage and
	 * mStoryListController must already be set.
	 */
	public void updateStory(FMLStorySummary storySummary) {
		FMLLog.d(getClass(), "updateStory: " + storySummary.id);
		mDataReceived = true;
		mPage.updateStory(storySummary);
		mStoryListController.onStorySelectionChange(storySummary);
		mAdapter.onPageLoaded();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FMLStorySummary storySummary = (FMLStorySummary) mAdapter.getItem(position);
		// Selection is updated before the item click is passed on.
		mStoryListController.onStorySelectionChange(storySummary);
		mStoryListController.onItemClick(storySummary);
	}

	/**
	 * Shows the story list of mPage. mStories stays null until the first onPageLoaded, and
	 * getCount returns 0 until then.
	 */
	private class StoryAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private ArrayList<FMLStorySummary> mStories;
		private ForegroundColorSpan mHeaderSpan;
		
		public StoryAdapter() {
			Resources resources = getResources();
			mLayoutInflater = LayoutInflater.from(mActivity);
			mHeaderSpan = new ForegroundColorSpan(resources.getColor(R.color.blue_green));
		}

		@Override
		public int getCount() {
			return (mStories != null) ? mStories.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (mStories != null) ? mStories.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated with its ViewHolder stored as the tag, and
			// a reused row gets its holder back from that tag.
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.list_item_fml, null);
				holder.headerView = (TextView) convertView.findViewById(R.id.header);
				holder.contentView = (TextView) convertView.findViewById(R.id.text);
				holder.positiveView = (TextView) convertView.findViewById(R.id.positive_votes);
				holder.negativeView = (TextView) convertView.findViewById(R.id.negative_votes);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			FMLStorySummary storySummary = mStories.get(position);
			holder.contentView.setText(storySummary.text);
			String category = FMLCategory.getInstance(mActivity).getCategory(storySummary.category);
			// The header is built from a string resource with category, converted date and author;
			// setHeaderView colors only the category.
			String header = getString(R.string.story_header, category, 
					FMLDateUtils.convertFMLDate(storySummary.date), storySummary.author);
			setHeaderView(holder, header);
			holder.positiveView.setText(getString(R.string.it_sucks, storySummary.positiveVotes));
			holder.negativeView.setText(getString(R.string.you_deserved_it, storySummary.negativeVotes));
			return convertView;
		}
		
		private void setHeaderView(ViewHolder holder, String header) {
			if(!TextUtils.isEmpty(header)) {
				// The category name is the part of the header before the first '-'
				int dashIndex = header.indexOf('-');
				// dashIndex - 1 leaves out the space before the dash. For "Work - ..." the dash
				// is at index 5, and the span ends at 4, exclusive, coloring "Work".
				if(dashIndex != -1 && dashIndex > 0) {					
					SpannableString spannable = SpannableString.valueOf(header);
					// Color only the category name
					spannable.setSpan(mHeaderSpan, 0, dashIndex - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.headerView.setText(spannable);
				}
			}
		}
		
		private class ViewHolder {
			public TextView headerView;
			public TextView contentView;
			public TextView positiveView;
			public TextView negativeView;
		}
		
		/**
		 * Only a visible page takes the new list; a hidden one keeps its old mStories.
		 */
		public void onPageLoaded() {
			if(isVisible()) {
				mStories = mPage.getStories();
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Handles the service reply for this page. On success it starts an async parse whose result
	 * arrives in onProcessComplete; on failure it clears the request state and shows the error.
	 */
	private class StoryListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives 1, which is compared with FMLError.NONE like any other code.
			int error = intent.getIntExtra("error", 1);
			if(error == FMLError.NONE) {
				FMLItem item = intent.getParcelableExtra("item");
				// Search replies carry the page XML in the intent; other replies name a file in
				// the cache directory, which is joined to that directory's path.
				if("search".equals(item.page.type)) {
					mParsingContent = intent.getStringExtra("data");
					mXMLController.processFMLPageDataAsync(mParsingContent, StoryListFragment.this);
				}
				else {					
					String cacheDir = FMLCacheController.getInstance(mActivity).getCacheFileDir().getAbsolutePath();
					mParsingContent = cacheDir + File.separator + item.content;
					mXMLController.processFMLPageAsync(mParsingContent, StoryListFragment.this);
				}
			}
			else {
				mActivity.displayProgressBar(false);
				mRequestingData = false;
				// The controller still gets the page details after an error, with mPage as it was
				// before.
				mStoryListController.notifyPageDetails(mPage);
				String errorMsg = FMLError.getErrorMessage(mActivity, intent);
				Toast.makeText(mActivity, errorMsg, Toast.LENGTH_LONG).show();
				FMLLog.w(getClass(), "onReceiveData: Error occured no Item : " + error);
			}
		}
	}
}
