/*
 * Shows a paged list of stories: the activity hosts a ViewPager whose adapter builds one
 * StoriesFragment per page from the current page summary, plus a page counter with arrows and a
 * jump-to-page dialog. The page count starts unknown (-1), so the pager shows a single page until
 * a page fragment reports the total through notifyPageDetails and onPageCountUpdate, which updates
 * the counter and refreshes the adapter on the UI thread. A user-data change makes the pager get a
 * fresh adapter, at once if resumed or otherwise on the next onResume through mPageChangePending.
 * Each page fragment nests a story list and, when its layout has a details container, a details
 * pane shown only in landscape.
 */
package com.galretec.dev.fmydroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.fml.FMLCategory;
import com.galretec.dev.fmydroid.fml.FMLPage;
import com.galretec.dev.fmydroid.fml.FMLPageSummary;
import com.galretec.dev.fmydroid.fml.FMLStorySummary;
import com.galretec.dev.fmydroid.ui.settings.SettingsPostV11Activity;
import com.galretec.dev.fmydroid.ui.settings.SettingsPreV11Activity;
import com.galretec.dev.fmydroid.utils.DeviceUtils;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.lang.reflect.Field;

public class StoriesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the settings screen; onActivityResult only reacts to results carrying it.
     */
    private final static int LAUNCH_SETTING = 75;
    private FMLPageSummary  mPageSummary;
    /**
     * Total page count, -1 while unknown. The adapter shows one page while it is zero or less, the
     * counter is shown only above 1, and onClick ignores taps until it is above 0.
     */
    private int             mPages      = -1;

    private ViewPager           mPager;
    private StoriesPageAdapter  mPageAdapter;
    private FMLPageController   mPageController;

    private View        mPageCounterLayout;
    private TextView    mCurrentPage;
    private ImageView   mLeftArrow;
    private ImageView   mRightArrow;
    /**
     * Set when a user-data change arrives while paused; onResume then rebuilds the pager, and
     * onClick ignores taps while it is set.
     */
    private boolean     mPageChangePending;
    /**
     * True between onResume and onPause; decides whether onUserManagerChange rebuilds the pager
     * now or defers it.
     */
    private boolean     mIsResumed;

    /*
     * Activity Controller
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // setup the UI
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stories);
        mSupportAdsDisplay = true;

        mPageCounterLayout = findViewById(R.id.page_counter);
        mCurrentPage = (TextView) mPageCounterLayout.findViewById(R.id.current_page_view);
        mCurrentPage.setOnClickListener(this);
        mLeftArrow = (ImageView) mPageCounterLayout.findViewById(R.id.left_arrow);
        mLeftArrow.setOnClickListener(this);
        mRightArrow = (ImageView) mPageCounterLayout.findViewById(R.id.right_arrow);
        mRightArrow.setOnClickListener(this);
        // Hidden until the page count is known to be above 1; updatePageCounter shows it.
        mPageCounterLayout.setVisibility(View.GONE);

        // Setup the page
        mPageController = new FMLPageController(this);
        // Must be set before setAdapter below, because the adapter's getItem hands this summary to
        // every page fragment it creates.
        mPageSummary = mPageController.setupPage();
        mPager = (ViewPager) findViewById(R.id.pager);
        mPageAdapter = new StoriesPageAdapter(getSupportFragmentManager());

        // Setup the title bar
        int titleId = getIntent().getIntExtra("action_bar_title_id", R.string.app_name);
        getSupportActionBar().setTitle(titleId);
        mPageController.setupActionBar(mPageSummary);

        // Setup the current selection and adapter
        int currentPage = 0;
        // The page count is restored before the adapter is attached so getCount reports it; with
        // the count left at -1 the adapter would report 1 page and a restored selection of 3 would
        // be clamped to 0 by setCurrentItem.
        if (savedInstanceState != null) {
            mPages = savedInstanceState.getInt("pages", mPages);
            currentPage = savedInstanceState.getInt("selection", 0);
        }
        mPager.setAdapter(mPageAdapter);
        mPager.setCurrentItem(currentPage);
        // The listener only fires on later page changes, so the counter is set for the initial
        // page on the next line.
        mPager.setOnPageChangeListener(new StoriesPageListener());
        updatePageCounter(currentPage);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The tracker's screen name is the summary's string form.
        mTracker.setScreenName(mPageSummary.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        if (mPageChangePending) {
            onPageSummaryChange();
        }
    }

    @Override
    protected void onPause() {
        mIsResumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaches the adapter before the activity is torn down.
        mPager.setAdapter(null);
        super.onDestroy();
    }

    @Override
    protected void onUserManagerChange(Bundle data) {
        FMLLog.d(getClass(), "onUserManagerChange");
        // Rebuilding replaces the page fragments, so while paused the change is only flagged and
        // onResume performs it.
        if (mIsResumed) {
            onPageSummaryChange();
        }
        else {
            mPageChangePending = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent first so getIntent() calls made after this point read it.
        setIntent(intent);
        // Existing page fragments keep the summary they were created with; only fragments built by
        // getItem from now on receive the new one.
        mPageSummary = mPageController.setupPage();
        int titleId = intent.getIntExtra("action_bar_title_id", R.string.app_name);
        getSupportActionBar().setTitle(titleId);
        mPageController.setActivity(this);
        mPageController.setupActionBar(mPageSummary);
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the settings screen resets a category page; the pager itself is
        // not rebuilt here.
        if (requestCode == LAUNCH_SETTING && resultCode == RESULT_OK) {
            // back from the settings: reset the category page to the first category
            if ("categories".equals(mPageSummary.type)) {
                mPageSummary.subtype = FMLCategory.getInstance(this).getFirstCategory();
                mPageController.setupActionBar(mPageSummary);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreate to restore the selected page and the page count.
        outState.putInt("selection", mPager.getCurrentItem());
        outState.putInt("pages", mPages);
    }

    //
    // OnClickListener
    // ///////////////
    @Override
    public void onClick(View v) {
        // With 5 pages and current index 4, the right arrow does nothing since 4 is not below 4;
        // the left arrow likewise stops at 0.
        if (!mPageChangePending && mPages > 0) {
            int currentPage = mPager.getCurrentItem();

            switch (v.getId()) {
                case R.id.left_arrow:
                    if (currentPage > 0) {
                        mPager.setCurrentItem(currentPage - 1, true);
                    }
                    break;

                case R.id.right_arrow:
                    if (currentPage < (mPages - 1)) {
                        mPager.setCurrentItem(currentPage + 1, true);
                    }
                    break;

                case R.id.current_page_view:
                    // The dialog gets the count and current index; the chosen page comes back
                    // through onPageSelectionChange.
                    DialogFragment f = JumpPageDialog.newInstance(mPages, currentPage);
                    f.show(getSupportFragmentManager(), null);
                    break;

                default:
                    break;
            }
        }
    }

    /*
     * public API
     */
    @Override
    public void displaySettings() {
        // Below API 11 (Honeycomb) the pre-V11 settings activity is used. CLEAR_TOP with
        // SINGLE_TOP reuses an instance already on the stack, and the result returns to
        // onActivityResult under LAUNCH_SETTING.
        Class<?> clazz = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? SettingsPreV11Activity.class
                : SettingsPostV11Activity.class;
        final Intent intent = new Intent(this, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, LAUNCH_SETTING);
    }

    public FMLPageSummary getPageSummary() {
        return mPageSummary;
    }

    /**
     * Rebuilds the pager: the page count goes back to unknown and a new adapter recreates every
     * page fragment from the current mPageSummary, so a single page shows until a fragment reports
     * the total again.
     */
    public void onPageSummaryChange() {
        displayProgressBar(false);
        mPages = -1;
        mPageAdapter = new StoriesPageAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPageAdapter);
        mPageChangePending = false;
    }

    /**
     * Shows a 1-based "current of total" and hides the left arrow on the first page and the right
     * arrow on the last. For currentPage 0 and 3 pages the text gets 1 and 3, the left arrow is
     * invisible and the right visible; with 1 page, 0 or -1 the whole counter is gone.
     */
    private void updatePageCounter(int currentPage) {
        final int pages = mPages;
        if (pages > 1) {
            mCurrentPage.setText(getString(R.string.current_page, currentPage + 1, pages));
            mLeftArrow.setVisibility((currentPage == 0) ? View.INVISIBLE : View.VISIBLE);
            mRightArrow
                    .setVisibility((currentPage == (pages - 1)) ? View.INVISIBLE : View.VISIBLE);
            mPageCounterLayout.setVisibility(View.VISIBLE);
        }
        else {
            mPageCounterLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called by page fragments with their page total; an unchanged total is ignored, so repeated
     * reports from each page trigger no refresh.
     */
    public void onPageCountUpdate(final int pages) {
        if (mPages != pages) {
            // The update is posted with runOnUiThread so views and the adapter are only touched on
            // the UI thread, whatever thread the caller is on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPages = pages;
                    updatePageCounter(mPager.getCurrentItem());
                    // Makes the pager re-read getCount, which now returns the reported total
                    // instead of 1.
                    mPageAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void onPageSelectionChange(int newSelection) {
        // Called from the jump dialog with a zero-based index; jumps without the scroll animation
        // the arrows use.
        mPager.setCurrentItem(newSelection);
    }

    public void onRefreshDataRequest() {
        // Makes the pager re-query the adapter's count and items.
        mPageAdapter.notifyDataSetChanged();
    }

    /*
     * internal class components
     */
    private class StoriesPageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            updatePageCounter(position);
        }
    }

    /**
     * FragmentStatePagerAdapter removes off-screen page fragments and keeps their saved state,
     * which instantiateItem below relies on.
     */
    private class StoriesPageAdapter extends FragmentStatePagerAdapter {

        public StoriesPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // An unknown or zero count still yields one page so the first page fragment can load
            // and report the total: -1 gives 1, 7 gives 7.
            return (mPages <= 0) ? 1 : mPages;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the current summary and its zero-based index.
            return StoriesFragment.newInstance(mPageSummary, position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment f = (Fragment) super.instantiateItem(container, position);

            // The adapter may hand the fragment a state bundle saved earlier; giving it the
            // fragment's class loader lets the app's Parcelable values in it, such as the summary
            // under "summary", be read back.
            Bundle savedFragmentState = getSavedFragmentState(f);
            if (savedFragmentState != null) {
                savedFragmentState.setClassLoader(f.getClass().getClassLoader());
            }
            return f;
        }

        /**
         * Reads the private mSavedFragmentState field of the support Fragment by reflection; if
         * the field is missing or not accessible it logs a warning and returns null, and
         * instantiateItem then skips the class-loader step.
         */
        private Bundle getSavedFragmentState(Fragment fragment) {
            // The saved state is not exposed, read it through reflection
            try {
                Field savedFragmentStateField = Fragment.class
                        .getDeclaredField("mSavedFragmentState");
                savedFragmentStateField.setAccessible(true);
                return (Bundle) savedFragmentStateField.get(fragment);
            } catch (NoSuchFieldException e) {
                FMLLog.w(getClass(), "getSavedFragmentState", e);
            } catch (IllegalAccessException e) {
                FMLLog.w(getClass(), "getSavedFragmentState", e);
            }
            return null;
        }

    }

    // //////////////////////
    // Support Components //
    // //////////////////////
    /* Page Content template */
    public static class StoriesFragment extends BaseFragment
            implements StoryListFragment.StoryListController {
        /**
         * Request code for launching StoryActivity; onActivityResult matches it to update the
         * returned story in the list.
         */
        public static final int REQUEST_CODE = 4122;

        /**
         * Child fragment tags are suffixed with the page number, so each page finds its own list
         * and details fragments again after recreation.
         */
        private static final String DETAILS_TAG = "DETAILS";
        private static final String LIST_TAG = "LIST";

        /**
         * Page model built from the summary and page index in onCreate, and handed to the list
         * fragment.
         */
        private FMLPage                     mPage;
        private View                        mDetailsView;
        private StoryListFragment           mListFragment;
        private StoryListDetailsFragment    mDetailsFragment;

        /**
         * Writes the same "summary" and "number" keys that onCreate reads and onSaveInstanceState
         * rewrites.
         */
        public static Fragment newInstance(FMLPageSummary pageSummary, int page) {
            StoriesFragment fragment = new StoriesFragment();
            Bundle args = new Bundle();

            args.putParcelable("summary", pageSummary);
            args.putInt("number", page);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Saved state takes precedence over the arguments; both hold the same two keys.
            if (savedInstanceState != null) {
                FMLPageSummary summary = savedInstanceState.getParcelable("summary");
                mPage = new FMLPage(summary);
                mPage.setPage(savedInstanceState.getInt("number"));
            }
            else {
                Bundle args = getArguments();
                FMLPageSummary summary = args.getParcelable("summary");
                mPage = new FMLPage(summary);
                mPage.setPage(args.getInt("number"));
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View layout = inflater.inflate(R.layout.fragment_stories, container, false);
            // Child fragments live in this page's own fragment manager, so they are saved and
            // restored together with the page.
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // For page 3 the tag is "LIST3"; a fragment restored under that tag is reused instead
            // of adding a second one.
            String listTag = LIST_TAG + mPage.getPage();
            mListFragment = (StoryListFragment) fm.findFragmentByTag(listTag);
            if (mListFragment == null) {
                mListFragment = StoryListFragment.getInstance();
                ft.add(R.id.stories_content, mListFragment, listTag);
            }
            // Called on both a reused and a new list fragment so it always holds this instance's
            // FMLPage.
            mListFragment.setPage(mPage);

            // insert details fragment when the layout provides its container
            mDetailsView = layout.findViewById(R.id.story_detail_content);
            // Only some layouts provide the details container; without it mDetailsFragment stays
            // null and onStorySelectionChange does nothing.
            if (mDetailsView != null) {
                String detailsTag = DETAILS_TAG + mPage.getPage();
                mDetailsFragment = (StoryListDetailsFragment) fm.findFragmentByTag(detailsTag);
                if (mDetailsFragment == null) {
                    mDetailsFragment = StoryListDetailsFragment.newInstance();
                    ft.add(R.id.story_detail_content, mDetailsFragment, detailsTag);
                }
                // The details pane is hidden in portrait and reverse portrait, shown otherwise.
                int orientation = getScreenOrientation();
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                    mDetailsView.setVisibility(View.GONE);
                }
                else {
                    mDetailsView.setVisibility(View.VISIBLE);
                }
            }
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // The transaction is committed even when both fragments were reused and nothing was
            // added.
            ft.commit();
            return layout;
        }

        @Override
        public void onResume() {
            super.onResume();

            /* Give the initial visibility on lists fragment */
            mListFragment.setMenuVisibility(isMenuVisible());
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putInt("number", mPage.getPage());
            outState.putParcelable("summary", mPage.getPageSummary());
            super.onSaveInstanceState(outState);
        }

        /*
         * fragment management
         */

        @Override
        public void setMenuVisibility(boolean show) {
            // Forwards the pager's visible-page flag to the child fragments; the null checks cover
            // calls made before onCreateView.
            super.setMenuVisibility(show);
            if (mListFragment != null) {
                mListFragment.setMenuVisibility(show);
            }
            if (mDetailsFragment != null) {
                mDetailsFragment.setMenuVisibility(show);
            }
        }

        /*
         * StoryListController
         */
        @Override
        public void notifyPageDetails(FMLPage page) {
            ((StoriesActivity) getActivity()).onPageCountUpdate(page.getTotalPages());
        }

        @Override
        public void onStorySelectionChange(FMLStorySummary summary) {
            // Without a details pane a selection change has no effect here.
            if (mDetailsFragment != null) {
                mDetailsFragment.onDataUpdate(summary);
            }
        }

        @Override
        public void onItemClick(FMLStorySummary summary) {
            // Opens StoryActivity when the details pane exists but is hidden in portrait, or on
            // any device that is not a tablet; a tablet showing the pane handles the click in
            // place, and a tablet whose layout has no pane opens nothing here.
            if ((mDetailsFragment != null && mDetailsView.getVisibility() == View.GONE)
                    || !DeviceUtils.isTablet(getActivity())) {
                startStoryActivity(summary);
            }
        }

        public void startStoryActivity(FMLStorySummary summary) {
            BaseActivity act = (BaseActivity) getActivity();
            Intent intent = new Intent(act, StoryActivity.class);
            intent.putExtra("data", summary);
            // Launched with REQUEST_CODE, which onActivityResult below matches.
            act.startActivityForResultFromAd(intent, REQUEST_CODE);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // The returned intent carries the updated story under "data"; the list updates that
            // entry, and a result without data is ignored.
            if (requestCode == REQUEST_CODE && data != null) {
                FMLStorySummary summary = data.getParcelableExtra("data");
                mListFragment.updateStory(summary);
            }
        }

        /**
         * Combines the display rotation with its dimensions, because rotation 0 is portrait on a
         * device that is naturally portrait but landscape on one that is naturally landscape. A
         * 1280x800 display at rotation 90 takes the first branch and gives LANDSCAPE; at rotation
         * 0 it takes the else branch and also gives LANDSCAPE. A square display always takes the
         * else branch.
         */
        private int getScreenOrientation() {
            WindowManager windowManager = getActivity().getWindowManager();
            int orientation;
            int rotation = windowManager.getDefaultDisplay().getRotation();
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                    height > width)
                    || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                            width > height)
                    ) {
                switch (rotation) {
                    case Surface.ROTATION_0:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Surface.ROTATION_90:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_180:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    case Surface.ROTATION_270:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    default:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                }
            }
            else {
                switch (rotation) {
                    case Surface.ROTATION_0:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_90:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Surface.ROTATION_180:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    case Surface.ROTATION_270:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    default:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                }
            }

            return orientation;
        }
    }

    /**
     * Lists pages 1 to N; tapping a row passes its zero-based position to onPageSelectionChange
     * and closes the dialog.
     */
    public static class JumpPageDialog extends DialogFragment
            implements AdapterView.OnItemClickListener {

        public static JumpPageDialog newInstance(int pages, int selection) {
            JumpPageDialog dlg = new JumpPageDialog();
            Bundle args = new Bundle();
            args.putInt("pages", pages);
            args.putInt("selection", selection);
            dlg.setArguments(args);
            return dlg;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The themed context gives the dialog and its list rows the dialog style.
            ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Dialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            ListView view = (ListView) LayoutInflater.from(context).inflate(R.layout.view_page_selector, null);
            Bundle args = getArguments();
            int pages = args.getInt("pages");
            int selection = args.getInt("selection");

            view.setAdapter(new JumpPageListAdapter(pages, context));
            view.setOnItemClickListener(this);
            // Scrolls the list to the current page.
            view.setSelection(selection);
            builder.setView(view);
            builder.setTitle(R.string.jump_to_page);
            return builder.create();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ((StoriesActivity) getActivity()).onPageSelectionChange(position);
            dismiss();
        }

        /**
         * Splits the pages into sections of 100 for the list's fast scroller.
         */
        private class JumpPageListAdapter extends BaseAdapter implements SectionIndexer {

            int             pages;
            LayoutInflater  inflater;

            public JumpPageListAdapter(int pages, Context context) {
                this.pages = pages;
                inflater = LayoutInflater.from(context);
            }

            @Override
            public int getCount() {
                return pages;
            }

            @Override
            public Object getItem(int position) {
                // Items are 1-based page numbers, matching the row text.
                return Integer.valueOf(position + 1);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView txtView = null;
                if (convertView == null) {
                    // Inflates a row only when there is no recycled view to reuse.
                    txtView = (TextView) inflater.inflate(R.layout.list_item_jump_page, null);
                    convertView = txtView;
                }
                else {
                    txtView = (TextView) convertView;
                }
                txtView.setText(Integer.toString(position + 1));
                return convertView;
            }

            @Override
            public int getPositionForSection(int section) {
                // With 250 pages, section 2 maps to position 200, and section 3 would be 300,
                // which is not below 250, so it maps to the last position 249.
                return ((section * 100) < pages) ? (section * 100) : (pages - 1);
            }

            @Override
            public int getSectionForPosition(int position) {
                // With 250 pages there are 3 sections; position 249 gives 249/100 = 2, and
                // anything past the last section is clamped to it.
                int sectionNumber = (pages / 100) + 1;
                return ((position / 100) < sectionNumber) ? (position / 100) : (sectionNumber - 1);
            }

            @Override
            public Object[] getSections() {
                // Labels are each section's first zero-based index: "0", "100" and "200" for 250
                // pages.
                int sections = (pages / 100) + 1;
                String[] sectionArray = new String[sections];

                for (int i = 0; i < sections; i++) {
                    sectionArray[i] = Integer.toString(i * 100);
                }
                return sectionArray;
            }
        }
    }
}
