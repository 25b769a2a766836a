/*
 * Builds a dashboard screen with three sections: the most recent stories, the current illustrated
 * story, and drafts, which show only for registered users. The activity adds each section fragment
 * once, looking it up by tag first. The most-recent and illustrated sections start FMLService with
 * an intent holding a request id, a request type and an FMLItem. The reply comes back as a
 * broadcast, which the activity routes by action to the matching fragment; that fragment parses
 * the cached file named in the reply through FMLXMLController and posts the result to its adapter
 * on the UI thread. The drafts section fills from a cursor loader instead, and every section swaps
 * its list for a loading state (hideContent) until data or an error arrives (showContent).
 */
package com.galretec.dev.fmydroid.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.data.FMLDataController;
import com.galretec.dev.fmydroid.data.FMLServiceDataOperations;
import com.galretec.dev.fmydroid.data.cache.FMLCacheController;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.FMLIllustratedSummary;
import com.galretec.dev.fmydroid.fml.FMLItem;
import com.galretec.dev.fmydroid.fml.FMLPage;
import com.galretec.dev.fmydroid.fml.FMLPageSummary;
import com.galretec.dev.fmydroid.fml.FMLStorySummary;
import com.galretec.dev.fmydroid.fml.service.FMLService;
import com.galretec.dev.fmydroid.fml.user.FMLUserManager;
import com.galretec.dev.fmydroid.fml.xml.FMLXMLController;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class DashboardActivity extends BaseActivity {
    
    /**
     * Fragment tags let onCreate find the fragments the FragmentManager restored after a
     * recreation, instead of adding a second copy.
     */
    private static final String MOST_RECENTS_TAG = "MOST_RECENTS";
    
    private static final String ILLUSTRATED_TAG = "ILLUSTRATED";
    
    private static final String DRAFT_TAG = "DRAFT";
    
    private MostRecentFragment mMostRecentFragment;
    
    private IllustratedFragment mIllustratedFragment;
    
    /**
     * Container of the drafts section, shown or hidden according to whether the user is
     * registered.
     */
    private View mDraftLayout;

    /**
     * Stays null until a registered user is seen, either in onCreate or in a later user change.
     */
    private DraftFragment mDraftFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        // Inherited flag from BaseActivity, set before any fragment is attached.
        mSupportAdsDisplay = true;
        
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // After a configuration change the restored fragment is found here, so the add below runs
        // only on a fresh start; adding again would stack two fragments in the same container.
        mMostRecentFragment = (MostRecentFragment)fm.findFragmentByTag(MOST_RECENTS_TAG);
        
        if(mMostRecentFragment == null)
        {
            mMostRecentFragment = MostRecentFragment.getInstance();
            ft.add(R.id.most_recents_layout, mMostRecentFragment, MOST_RECENTS_TAG);
        }
        
        mIllustratedFragment = (IllustratedFragment)fm.findFragmentByTag(ILLUSTRATED_TAG);
        
        if(mIllustratedFragment == null)
        {
            mIllustratedFragment = IllustratedFragment.getInstance();
            ft.add(R.id.illustrated_layout, mIllustratedFragment,ILLUSTRATED_TAG);
        }
        
        // Must be assigned before setDraftFragment, which sets this view's visibility.
        mDraftLayout = findViewById(R.id.draft_layout);
        // The drafts fragment is committed in its own transaction inside setDraftFragment,
        // separate from ft.
        setDraftFragment();
        
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // One commit adds whichever of the two section fragments were not restored.
        ft.commit();
        getSupportActionBar().setTitle(R.string.dashboard);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // These two actions are the only ones onReceive handles; the strings must match there
        // exactly.
        IntentFilter intentFilter = new IntentFilter("com.galretec.dev.fmydroid.actions.most_recents_0");
        intentFilter.addAction("com.galretec.dev.fmydroid.actions.illustrated_0");
        // Registered here and unregistered in onPause, so broadcasts are delivered only while the
        // activity is resumed.
        registerReceiver(intentFilter);
    }
    
    @Override
    protected void onUserManagerChange(Bundle data) {
        FMLLog.d(getClass(), "onUserManagerChange");
        if (!isFinishing()) {
            if (mMostRecentFragment != null) {
                mMostRecentFragment.onUserDataChange(data);
            }
            mIllustratedFragment.onUserDataChange(data);

            if (mDraftFragment != null) {
                // The drafts section shows only while the user is registered.
                mDraftLayout.setVisibility(FMLUserManager.getInstance(this).isRegistered() ? View.VISIBLE : View.GONE);
                mDraftFragment.onUserDataChange(data);
            } else {
                setDraftFragment();
            }
        }
    }

    /**
     * Shows the drafts container and attaches a DraftFragment only for a registered user, reusing
     * one found by tag. For an unregistered user it only hides the container, so a fragment
     * created earlier stays attached while hidden.
     */
    private void setDraftFragment() {
        FMLUserManager userManager = FMLUserManager.getInstance(this);
        boolean isUserRegistered = userManager.isRegistered();
        if (isUserRegistered) {
            mDraftLayout.setVisibility(View.VISIBLE);
            FragmentManager fm = getSupportFragmentManager();
            mDraftFragment = (DraftFragment) fm.findFragmentByTag(DRAFT_TAG);
            if (mDraftFragment == null) {
                mDraftFragment = DraftFragment.getInstance();
                fm.beginTransaction().add(R.id.draft_layout, mDraftFragment, DRAFT_TAG).commit();
            }
        } else {
            mDraftLayout.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onPause() {
        // The receiver is removed before the base pause runs, so no reply reaches a fragment after
        // this point.
        unregisterReceiver();
        super.onPause();
    }

    @Override
    public void onReceive(Intent intent) {
        String action = intent.getAction();
        if ("com.galretec.dev.fmydroid.actions.most_recents_0".equals(action)) {
            mMostRecentFragment.onReceiveData(intent);
        } else if ("com.galretec.dev.fmydroid.actions.illustrated_0".equals(action)) {
            mIllustratedFragment.onReceiveData(intent);
        }
    }
    
    /**
     * Shared base for the three sections. It builds the layout (title, list, empty view with a
     * refresh button, and a more button) and listens to both buttons. Subclasses override onClick,
     * onUserDataChange and onReceiveData, which are no-ops here.
     */
    public static class DashboardFragment extends BaseFragment implements View.OnClickListener
    {
        protected ListView mListView;
        protected TextView mEmptyTextView;
        /**
         * Absolute path of the cached file being parsed, or null when no parse is pending; onPause
         * uses it to remove the parse listener.
         */
        protected String mParsingContent;
        protected LayoutInflater mLayoutInflater;
        private String mEmptyText;
        private View mEmptyRefreshView;
        
        /**
         * Row views are cached in each row's tag; each adapter fills only the field its row layout
         * uses.
         */
        protected class ViewHolder
        {
            TextView textView;
            ImageView imageView;
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Rows are later inflated by the adapters through this inflater.
            mLayoutInflater = LayoutInflater.from(mActivity);
            View layout = inflater.inflate(R.layout.fragment_dashboard, container, false);
            mListView = (ListView)layout.findViewById(R.id.content);
            View empty = layout.findViewById(android.R.id.empty);
            // The refresh button sits inside the empty view, so it can be seen only when the list
            // has no rows.
            mEmptyRefreshView = empty.findViewById(R.id.refresh_button);
            mEmptyRefreshView.setOnClickListener(this);
            mEmptyTextView = (TextView)empty.findViewById(R.id.text);
            // The ListView shows this empty view whenever its adapter reports a count of 0.
            mListView.setEmptyView(empty);
            layout.findViewById(R.id.more_button).setOnClickListener(this);
            return layout;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Read here, after the subclass's onCreateView has set its own text (for example
            // no_drafts), so showContent restores that section text rather than the loading
            // message.
            mEmptyText = mEmptyTextView.getText().toString();
        }
        
        /**
         * Enters the loading state: hides the list and the refresh button, shows the loading text
         * in the empty view and turns on the activity's progress bar. Every path that calls this
         * ends in showContent, on a result or on an error.
         */
        protected void hideContent()
        {
            mListView.setVisibility(View.GONE);
            mEmptyRefreshView.setVisibility(View.GONE);
            mEmptyTextView.setText(R.string.loading_content);
            mActivity.displayProgressBar(true);
        }

        /**
         * Leaves the loading state. With an empty adapter the empty view returns with its section
         * text and refresh button.
         */
        protected void showContent()
        {
            mListView.setVisibility(View.VISIBLE);
            mEmptyRefreshView.setVisibility(View.VISIBLE);
            mEmptyTextView.setText(mEmptyText);
            mActivity.displayProgressBar(false);
        }
        @Override
        public void onClick(View v) {
        }
        
        protected void onUserDataChange(Bundle data)
        {            
        }
        
        protected void onReceiveData(Intent intent) {
        }
    }

    /**
     * Drafts section, filled from a cursor loader with id 0 supplied by FMLDataController.
     */
    public static class DraftFragment extends DashboardFragment implements
            LoaderManager.LoaderCallbacks<Cursor> {

        private boolean mInitialised;
        private DraftAdapter mAdapter;

        /**
         * Binds each draft row to the DRAFT_PROJ_TEXT column of the cursor the loader delivers.
         */
        private class DraftAdapter extends CursorAdapter {

            public DraftAdapter() {
                // Starts with no cursor and flags 0; rows appear only after onLoadFinished hands
                // over a cursor.
                super(mActivity, null, 0);
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                ViewHolder holder = new ViewHolder();
                View view = mLayoutInflater.inflate(R.layout.list_item_fml_reduced, null);
                holder.textView = (TextView) view.findViewById(R.id.text);
                view.setTag(holder);
                return view;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.textView.setText(cursor.getString(FMLDataController.DRAFT_PROJ_TEXT));
            }

        }

        public static DraftFragment getInstance() {
            return new DraftFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View layout = super.onCreateView(inflater, container, savedInstanceState);
            ((TextView) layout.findViewById(R.id.title)).setText(R.string.drafts);
            mEmptyTextView.setText(R.string.no_drafts);
            return layout;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The adapter exists before onResume starts the loader, so the loader callbacks always
            // find it.
            mAdapter = new DraftAdapter();
            mListView.setAdapter(mAdapter);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The drafts are loaded again on every resume, so drafts saved on another screen
            // appear on return.
            loadData();
        }

        private void loadData() {
            // Hidden first: initLoader delivers at once, through showContent, when the loader
            // already holds data (after a recreation).
            hideContent();
            // The first call uses initLoader; later calls on the same instance use restartLoader,
            // which runs a new query instead of returning the loader's current result.
            if (!mInitialised) {
                getLoaderManager().initLoader(0, null, this);
                mInitialised = true;
            } else {
                getLoaderManager().restartLoader(0, null, this);
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle data) {
            return FMLDataController.getInstance(mActivity).getDraftsLoaderDashboard();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // changeCursor closes the old cursor; with null the list becomes empty and shows the
            // empty view.
            mAdapter.changeCursor(null);
            showContent();
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Swapping in the new cursor closes the previous one.
            mAdapter.changeCursor(cursor);
            showContent();
        }

        @Override
        protected void onUserDataChange(Bundle data) {
            // Reloads whether or not the fragment is resumed.
            loadData();
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.more_button:
                    // The more button opens SubmitActivity.
                    startActivity(new Intent(mActivity, SubmitActivity.class));
                    break;
                case R.id.refresh_button:
                    // Refresh runs the same loading path as a resume.
                    loadData();
                default:
                    break;
            }
        }

    }

    /**
     * Illustrated section: asks the service for the illustrated story, parses the returned file,
     * and shows at most one image row.
     */
    public static class IllustratedFragment extends DashboardFragment implements FMLXMLController.ProcessListener
    {
        IllustratedAdapter mAdapter;
        
        public static IllustratedFragment getInstance()
        {
            return new IllustratedFragment();
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View layout = super.onCreateView(inflater, container, savedInstanceState);
            ((TextView)layout.findViewById(R.id.title)).setText(R.string.illustrated);
            mEmptyTextView.setText(R.string.no_illustrated_fmls);
            return layout;
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // No divider, since the list holds one image row at most.
            mListView.setDivider(null);
            mAdapter = new IllustratedAdapter();
            mListView.setAdapter(mAdapter);
        }
        
        @Override
        public void onResume() {
            super.onResume();
            // Passes false for clear_cache on resume; only refresh and user changes ask for true.
            requestData(false);
        }
        
        @Override
        public void onPause() {
            // The bitmap observer and any pending parse listener are removed so neither calls back
            // into this fragment after it is paused.
            FMLCacheController.getInstance(mActivity).removeBitmapObserver(mAdapter);
            if(mParsingContent != null)
            {
                FMLXMLController.getInstance().removeListener(mParsingContent);
                mParsingContent = null;
            }
            super.onPause();
        }
        
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            switch(id)
            {
                case R.id.more_button:
                    BaseActivity act = mActivity;
                    // Opens the full illustrated screen only once a story is loaded; with a count
                    // of 0 it shows a toast instead.
                    if(mAdapter.getCount() > 0)
                    {
                        Intent intent = new Intent(act, IllustratedActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        act.startActivityFromAd(intent);
                    }
                    else
                    {
                        Toast.makeText(act, R.string.no_illustrated_fmls, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.refresh_button:
                    requestData(true);
                    break;  
            }
        }
        
        @Override
        protected void onUserDataChange(Bundle data)
        {   
            // A paused fragment skips the request because onResume requests data anyway.
            if(isResumed())
            {
                requestData(true);
            }
        }
        
        /**
         * Builds an ILLUSTRATED request for page 0 with an empty summary and item type
         * "illustrated", starts the service and shows the loading state. The reply arrives later
         * through onReceiveData.
         */
        private void requestData(boolean clearCache)
        {
            BaseActivity activity = mActivity;
            Intent intent = new Intent(activity,
                    FMLService.class);
            int requestId = FMLServiceDataOperations.getRequestId(activity);
            intent.putExtra("request_id", requestId);
            intent.putExtra("request_type", FMLConstants.Requests.ILLUSTRATED);
            intent.putExtra("clear_cache", clearCache);
            FMLItem item = new FMLItem();
            item.pageNumber = 0;
            item.illustratedStory = new FMLIllustratedSummary();
            item.type = "illustrated";
            intent.putExtra("item",item);
            activity.startService(intent);
            hideContent();
        }
        
        @Override
        protected void onReceiveData(Intent intent)
        {
            int error = intent.getIntExtra("error", 1);
            if(error == FMLError.NONE)
            {
                FMLItem item = intent.getParcelableExtra("item");
                String cacheDir = FMLCacheController.getInstance(mActivity)
                        .getCacheFileDir().getAbsolutePath();
                // Joins the cache directory and the file name from the reply; for example
                // "/data/cache" and "illus.xml" give "/data/cache/illus.xml". The same string is
                // later the key for removeListener.
                mParsingContent = new StringBuilder(cacheDir)
                        .append(File.separator).append(item.content).toString();
                // The result arrives in onProcessComplete, which may run off the UI thread.
                FMLXMLController.getInstance().processFMLIllustratedAsync(
                        item.illustratedStory, mParsingContent, this);                
            }
            else
            {
                // On an error the loading state is left at once, with the message from FMLError.
                Toast.makeText(mActivity, FMLError.getErrorMessage(mActivity, intent),Toast.LENGTH_LONG).show();
                showContent();
            }
        }
        
        @Override
        public void onProcessComplete(Object result) {
            // The parse is done, so onPause has no listener left to remove.
            mParsingContent = null;
            final FMLIllustratedSummary summary = (FMLIllustratedSummary)result;
            // Posting to the fragment's view moves the adapter change and showContent onto the UI
            // thread.
            getView().post(new Runnable() {
                
                @Override
                public void run() {
                    mAdapter.setIllustrated(summary);
                    showContent();
                }
            });
        }

        /**
         * Adapter with a single row that shows the story's image. It observes the bitmap cache so
         * the row can be redrawn when the image becomes available.
         */
        class IllustratedAdapter extends BaseAdapter implements Observer
        {
            private FMLIllustratedSummary mIllustratedSummary;
            
            public IllustratedAdapter()
            {
               
            }
            @Override
            public int getCount() {
                // One row once a summary is set, otherwise 0, which makes the ListView show the
                // empty view.
                return mIllustratedSummary == null ? 0 : 1;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;
                if(convertView == null)
                {
                    holder = new ViewHolder();
                    convertView = mLayoutInflater.inflate(R.layout.list_item_illustrated_fml_reduced, null);
                    holder.imageView = (ImageView)convertView.findViewById(R.id.illustrated_fml);
                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder)convertView.getTag();
                }
                
                // The adapter is passed as observer; while the bitmap is not yet cached, the row
                // shows a plain color, and the cache's later update call redraws it.
                Bitmap bitmap = FMLCacheController.getInstance(mActivity).getBitmap(this, mIllustratedSummary.standardImageUrl);
                if(bitmap != null)
                {
                    holder.imageView.setImageBitmap(bitmap);
                }
                else
                {
                    holder.imageView.setImageResource(R.color.light_blue_green);
                }
                return convertView;
            }
            
            public void setIllustrated(FMLIllustratedSummary fmlIllustrated)
            {
                mIllustratedSummary = fmlIllustrated;
                // The count changes from 0 to 1 here, so the list replaces the empty view.
                notifyDataSetChanged();
            }
            
            @Override
            public void update(Observable observable, Object data) {                
                // Cache notifications may come from another thread, so the redraw is posted to the
                // fragment's view.
                IllustratedFragment.this.getView().post(new Runnable() {
                    
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }
       
    }
    
    /**
     * Most-recent section: requests the first page of most recent stories, parses it and lists up
     * to three story texts.
     */
    public static class MostRecentFragment extends DashboardFragment implements FMLXMLController.ProcessListener 
    {
        MostRecentAdapter mAdapter;
        
        public static MostRecentFragment getInstance()
        {
            return new MostRecentFragment();
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View layout = super.onCreateView(inflater, container, savedInstanceState);
            ((TextView)layout.findViewById(R.id.title)).setText(R.string.most_recents);
            mEmptyTextView.setText(R.string.no_fmls);
            return layout;
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            mAdapter = new MostRecentAdapter();
            mListView.setAdapter(mAdapter);
        }
        
        @Override
        public void onResume() {
            super.onResume();
            requestData(false);
        }
        
        @Override
        public void onPause() {
            // Only the parse listener needs removing here; this adapter does not observe the
            // bitmap cache.
            if(mParsingContent != null)
            {
                FMLXMLController.getInstance().removeListener(mParsingContent);
                mParsingContent = null;
            }
            super.onPause();
        }
        
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            switch(id)
            {
                case R.id.more_button:
                    // With stories loaded, opens StoriesActivity on the most_recents list with an
                    // empty subtype and the section title; otherwise a toast.
                    if(mAdapter.getCount() > 0)
                    {
                        Intent intent = new Intent(mActivity, StoriesActivity.class);
                        intent.putExtra("type", "most_recents");
                        intent.putExtra("subtype", "");
                        intent.putExtra("action_bar_title_id", R.string.most_recents);
                        mActivity.startActivityFromAd(intent);
                    }
                    else
                    {
                        Toast.makeText(mActivity, R.string.no_fmls, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.refresh_button:
                    requestData(true);
                    break;  
            }
        }
        
        /**
         * Builds a MOST_RECENTS request for page 0 of the "most_recents" page with an empty
         * subtype, starts the service and shows the loading state until onReceiveData runs.
         */
        private void requestData(boolean clearCache)
        {
            int requestId = FMLServiceDataOperations.getRequestId(mActivity);
            Intent intent = new Intent(mActivity, FMLService.class);
            intent.putExtra("request_id", requestId);
            intent.putExtra("request_type", FMLConstants.Requests.MOST_RECENTS);
            FMLItem item = new FMLItem();
            item.page = new FMLPageSummary();
            item.page.type = "most_recents";
            item.page.subtype = "";
            item.pageNumber = 0;// first page
            item.type = "page";
            intent.putExtra("item", item);
            intent.putExtra("clear_cache", clearCache);
            mActivity.startService(intent);
            hideContent();
        }
        
        @Override
        protected void onUserDataChange(Bundle data)
        {            
            // Only a resumed fragment requests; a paused one gets fresh data from onResume.
            if(isResumed())
            {
                requestData(true);
            }
        }
        
        @Override
        protected void onReceiveData(Intent intent)
        {
            int error = intent.getIntExtra("error", 1);
            if(error == FMLError.NONE)
            {
                FMLItem item = intent.getParcelableExtra("item");
                String cacheDir = FMLCacheController.getInstance(mActivity)
                        .getCacheFileDir().getAbsolutePath();
                mParsingContent = new StringBuilder(cacheDir)
                        .append(File.separator).append(item.content).toString();
                // Parses the cached page file; onProcessComplete receives an FMLPage, or null when
                // parsing fails.
                FMLXMLController.getInstance().processFMLPageAsync(mParsingContent, this);                
            }
            else
            {
                Toast.makeText(mActivity, FMLError.getErrorMessage(mActivity, intent),Toast.LENGTH_LONG).show();
                showContent();
            }
        }
        
        @Override
        public void onProcessComplete(Object result) {
            mParsingContent = null;
            if(result != null)
            {
                // The story list is read before posting, and the runnable uses that copy.
                final  ArrayList<FMLStorySummary> stories = ((FMLPage)result).getStories();
                mListView.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        // The list is shown first and then filled, so both happen in the same
                        // UI-thread step.
                        showContent();
                        mAdapter.setStories(stories);
                    }
                });
            }
            else
            {
                // A failed parse (e.g. an empty or unreadable cached file) gives null: the list
                // is shown again as it was.
                mListView.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        showContent();
                    }
                });
            }
        }

        /**
         * Adapter over the parsed story summaries, one text row per story.
         */
        class MostRecentAdapter extends BaseAdapter
        {
            ArrayList<FMLStorySummary> mStories;
            public MostRecentAdapter()
            {
                
            }
            
            public void setStories(ArrayList<FMLStorySummary> stories)
            {
                // Replacing the list redraws the rows; a null list gives a count of 0.
                mStories = stories;
                notifyDataSetChanged();
            }
            
            // The dashboard shows at most three stories
            @Override
            public int getCount() {
                return mStories != null ? Math.min(mStories.size(), 3) : 0;
            }

            @Override
            public Object getItem(int position) {
                // Returns the story text rather than the summary object; for example, position 0
                // gives the first story's text.
                return mStories != null ? mStories.get(position).text : null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;
                if(convertView == null)
                {
                    holder = new ViewHolder();
                    convertView = mLayoutInflater.inflate(R.layout.list_item_fml_reduced, null);
                    holder.textView = (TextView)convertView.findViewById(R.id.text);
                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder)convertView.getTag();
                }
                // mStories is not null here, since getView is called only when getCount is above
                // 0.
                holder.textView.setText(mStories.get(position).text);
                return convertView;
            }
       
        }
    }

}
