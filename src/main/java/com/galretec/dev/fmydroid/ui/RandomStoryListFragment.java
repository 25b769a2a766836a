/*
 * Shows a list of random stories fetched through FMLService and loads more when the user scrolls
 * to the end. A request starts an Intent to the service, and the reply comes back as a broadcast
 * caught by StoryListReceiver. Cached stories go straight into StoryAdapter; raw page data goes to
 * FMLXMLController, whose callback onProcessComplete adds the parsed stories. The mRequestingData
 * flag is shared by all these paths so that only one request runs at a time, and it also drives
 * the spinner in the adapter's footer row. The receiver is registered in onResume before the first
 * request and removed in onPause.
 */
package com.galretec.dev.fmydroid.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.data.FMLServiceDataOperations;
import com.galretec.dev.fmydroid.fml.FMLCategory;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.FMLPage;
import com.galretec.dev.fmydroid.fml.FMLStorySummary;
import com.galretec.dev.fmydroid.fml.service.FMLService;
import com.galretec.dev.fmydroid.fml.xml.FMLXMLController;
import com.galretec.dev.fmydroid.utils.FMLDateUtils;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.util.ArrayList;

/**
 * Acts as the list's click listener and as the XML parser's callback, so parsed pages come back to
 * onProcessComplete.
 */
public class RandomStoryListFragment extends BaseFragment implements AdapterView.OnItemClickListener, FMLXMLController.ProcessListener {
	private ListView mListView;
	private StoryAdapter mAdapter;
	
	/**
	 * Created lazily on first registration and kept, so the same instance can be unregistered
	 * later.
	 */
	protected StoryListReceiver mReceiver;
	private boolean mRegistered;
	private FMLXMLController mXMLController;

	/**
	 * Holds the raw page string handed to the parser; onPause passes it to removeListener, so it
	 * is non-null only while a parse is pending.
	 */
	private String mParsingContent;

	/**
	 * Set when a service request starts and cleared by each reply path, an error or
	 * unregisterReceiver; requestData does nothing while it is set.
	 */
	private boolean mRequestingData;

	public static RandomStoryListFragment getInstance() {
		return new RandomStoryListFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	/**
	 * Called the first time the Fragment needs to display a UI
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_story_list, container, false);
        
        ListView listView = (ListView) layout.findViewById(R.id.list);
        View empty = layout.findViewById(android.R.id.empty);
        listView.setEmptyView(empty);
        
        mListView = listView;
         
        return layout;
	}
	
	/**
	 * Called once the activity has created it's UI
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The controller must exist before any broadcast arrives, and onResume, which registers
		// the receiver, runs after this method.
		mXMLController = FMLXMLController.getInstance();
		
		mAdapter = new StoryAdapter();
        mListView.setAdapter(mAdapter);
        // The adapter also listens to scrolling so that reaching the footer row can load the next
        // page.
        mListView.setOnScrollListener(mAdapter);
        mListView.setOnItemClickListener(this);
    }
	
	/**
	 * Fragment is visible
	 */
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Registering before requesting ensures the service's reply broadcast has a receiver.
    	registerReceiver();
    	requestData();
    }

    /**
     * Called before the Activity stops
     */
    @Override
    public void onPause() {
    	// Detaches this fragment from a parse still running, so onProcessComplete is not called
    	// for a paused fragment.
    	if(mParsingContent != null) {
    		mXMLController.removeListener(mParsingContent);
    		mParsingContent = null;
    	}
    	unregisterReceiver();
    	super.onPause();
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
    	inflater.inflate(R.menu.stories, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean response = true;
		int id = item.getItemId();
        switch (id) {
	        case R.id.action_settings: {
	            mActivity.displaySettings();
	            break;
	        }
	        case R.id.action_refresh: {
	        	requestData();
	        	break;
	        }
	        default: {
	        	response = super.onOptionsItemSelected(item);
	        	break;
	        }
        }
        return response;
	}
	
	public void onUserDataChange(Bundle bundle) {
	    // Force update on user change
	    if(isResumed()) {
	        requestData();
	    }
	}
	
	/**
     * Registers a BroadcastReceiver to be run in the main activity thread. The receiver will be
     * called with any broadcast Intent that matches filter, in the main application thread   
     */
    protected void registerReceiver() {    
        if(!mRegistered) {
            if(mReceiver == null) {
                mReceiver = new StoryListReceiver();
            }
            mActivity.registerReceiver(mReceiver, new IntentFilter("com.galretec.dev.fmydroid.actions.random"));
            mRegistered = true;   
        }
    }

    /**
     * Unregisters a previously registered BroadcastReceiver. All filters that have been registered
     * for this BroadcastReceiver will be removed.
     */
    protected void unregisterReceiver() {
        if(mRegistered) {
            mActivity.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
        // Clearing the flag here lets the next onResume start a fresh request, because a reply
        // sent while paused is never received.
        mRequestingData = false;
    }
    
    private void requestData() {
    	if(!mRequestingData) {
	        mRequestingData = true;
	        
	        mActivity.displayProgressBar(true);
	        
	        Intent intent = new Intent(mActivity, FMLService.class);
	        int id = FMLServiceDataOperations.getRequestId(mActivity);
	        intent.putExtra("request_id", id);
	        intent.putExtra("request_type", FMLConstants.Requests.RANDOM);
	        // For example, the first load on an empty adapter asks for cached data, while later
	        // pages and refreshes ask the service not to use the cache.
	        intent.putExtra("use_cache", (mAdapter.getCount() == 0)); // Use cache the first time
	        	        
	        mActivity.startService(intent);
	        
	        // Redraws the list so the footer row shows its spinner, since getMoreView reads
	        // mRequestingData.
	        mAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
	public void onProcessComplete(Object result) {
    	// The parse finishes off the UI path, so the fragment may already be detached or its
    	// activity finishing; in that case only a log line is written.
    	if(isAdded() && !isDetached() && mActivity != null && !mActivity.isFinishing()) {
    		mActivity.displayProgressBar(false);
    		
			mParsingContent = null;
			mRequestingData = false;
			
			if(result != null) {
				// A non-null result is taken to be an FMLPage.
				final ArrayList<FMLStorySummary> stories = ((FMLPage) result).getStories();
				
				// Posting to the view's queue runs the update on the UI thread; the checks are
				// repeated because the fragment can detach before the Runnable runs.
				getView().post(new Runnable() {
					@Override
					public void run() {
						if(mActivity != null && !mActivity.isFinishing() && isAdded()) {
							mAdapter.onPageLoaded(stories);
					    	
					    	// Update the detail pane with the first result
					    	RandomActivity activity = (RandomActivity) mActivity;
					    	if(stories.size() > 0) {
					    		activity.onStorySelectionChange(stories.get(0));
					    	}
						}
					}
				});
			} else {
                FMLLog.w(getClass(), "onProcessComplete the page could not be parsed");
            }
		} else {
            Crashlytics.log(getClass().getSimpleName() + ".onProcessComplete: activity " + (mActivity == null) + " isAdded " + isAdded());
		}
	}
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The last adapter position is the "get more" footer, so a click on it selects no story;
		// with 10 stories, only positions 0 to 9 are handled.
		if(position < mAdapter.getCount() -1) {
			FMLStorySummary storySummary = (FMLStorySummary) mAdapter.getItem(position);
			
			RandomActivity activity = (RandomActivity) mActivity;
			activity.onStorySelectionChange(storySummary);
			activity.onItemClick(storySummary);
		}
	}

	protected class StoryListReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing error extra defaults to 1, and anything other than FMLError.NONE is shown
			// as a toast.
			int errorCode = intent.getIntExtra("error", 1);

            if(errorCode == FMLError.NONE) {
                boolean useCache = intent.getBooleanExtra("use_cache", false);
                if(!useCache) {
                	// Non-cached replies carry the page as a string that must be parsed before
                	// display; the flag stays set until onProcessComplete runs.
                	mParsingContent = intent.getStringExtra("data");
                	mXMLController.processFMLPageDataAsync(mParsingContent, RandomStoryListFragment.this);
                } else {
                	mRequestingData = false;
                	mActivity.displayProgressBar(false);
                    
                    // Cached replies carry already-built summaries, so they are added at once and
                    // the request ends here.
                    ArrayList<FMLStorySummary> pageStories = intent.getParcelableArrayListExtra("data");                
                    mAdapter.onPageLoaded(pageStories);
                }
            } else {
                mRequestingData = false;
                mActivity.displayProgressBar(false);
                Toast.makeText(mActivity, FMLError.getErrorMessage(mActivity, intent), Toast.LENGTH_LONG).show();
            }
        }
	}
	
	private class StoryAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
		private LayoutInflater mLayoutInflater;
		private ForegroundColorSpan mHeaderSpan;
		private ArrayList<FMLStorySummary> mStories;
		
		public StoryAdapter() {
			Resources res = getResources();
			mLayoutInflater = LayoutInflater.from(mActivity);
			mHeaderSpan = new ForegroundColorSpan(res.getColor(R.color.blue_green));
			
			mStories = new ArrayList<FMLStorySummary>();
		}
		
		@Override
		public int getCount() {
			// Adds one footer row after the stories; with 10 stories this returns 11. An empty
			// list returns 0, so the list shows its empty view instead of a lone footer.
			return (mStories.size() > 0) ? mStories.size() + 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return (mStories.size() > 0) ? mStories.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions past the last story are the footer.
			return (position < mStories.size()) ? getStandardView(position, convertView, parent) : getMoreView(position, convertView, parent);
		}
		
		public View getStandardView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled footer view has a different layout, so a fresh story row is inflated
			// instead of reusing it.
			if(convertView == null || convertView.getId() == R.id.get_more_layout) {
				holder = new ViewHolder();
								
				convertView = mLayoutInflater.inflate(R.layout.list_item_fml, null);
				holder.headerView = (TextView) convertView.findViewById(R.id.header);
				holder.contentView = (TextView) convertView.findViewById(R.id.text);
				holder.positiveView = (TextView) convertView.findViewById(R.id.positive_votes);
				holder.negativeView = (TextView) convertView.findViewById(R.id.negative_votes);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			FMLStorySummary story = mStories.get(position);
			
			holder.contentView.setText(story.text);
			
			String category = FMLCategory.getInstance(mActivity).getCategory(story.category);
			String date = FMLDateUtils.convertFMLDate(story.date);
			
			String headerText = RandomStoryListFragment.this.getString(R.string.story_header, category, date, story.author);
			setHeaderView(holder, headerText);
			
			holder.positiveView.setText(RandomStoryListFragment.this.getString(R.string.it_sucks, story.positiveVotes));
			holder.negativeView.setText(RandomStoryListFragment.this.getString(R.string.you_deserved_it, story.negativeVotes));
			
			return convertView;
		}
		
		private View getMoreView(int position, View convertView, ViewGroup parent) {
			// Likewise, a recycled story row is replaced with the footer layout.
			if(convertView == null || convertView.getId() == R.id.story_layout) {				
				convertView = mLayoutInflater.inflate(R.layout.list_item_get_more, null);
			}
			ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progress);
			progress.setVisibility(mRequestingData ? View.VISIBLE : View.GONE);
			
			return convertView;
		}
		
		private void setHeaderView(ViewHolder holder, String headerText) {
			if(!TextUtils.isEmpty(headerText)) {
				// Colours only the text before the first '-'. For "Love - date", the dash is at
				// index 5 and the span covers 0 to 4, leaving out the space before the dash. The
				// header is set only when a dash appears after the first character.
				int endLocation = headerText.indexOf('-');
				if(endLocation != -1 && endLocation > 0) {
					SpannableString spannableText = SpannableString.valueOf(headerText);
					spannableText.setSpan(mHeaderSpan, 0, endLocation - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.headerView.setText(spannableText);
				}
			}
		}
		
		public void onPageLoaded(ArrayList<FMLStorySummary> pageStories) {
			if(isVisible()) {
				// Pages are appended, not replaced, so a refresh adds the new stories after the
				// ones already shown.
				mStories.addAll(pageStories);
				notifyDataSetChanged();
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Fires when the last visible row reaches the end of the list; for example, 3 + 8 >=
			// 11. Repeated calls are harmless because requestData ignores them while a request is
			// running, and an empty list never triggers a request.
			if((firstVisibleItem + visibleItemCount) >= totalItemCount && totalItemCount > 0) {
				requestData();
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		private class ViewHolder {
	        public TextView headerView;
	        public TextView contentView;
	        public TextView positiveView;
	        public TextView negativeView;
	    }
	}
}
