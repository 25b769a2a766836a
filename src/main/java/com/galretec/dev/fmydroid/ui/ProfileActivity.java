/*
 * Shows the registered user's profile: ProfileActivity hosts one ProfileFragment, which fills its
 * views from the FMLUserManager singleton and asks FMLService for fresh data when the manager has
 * none. Requests go to the service as intents carrying a request id and type, and UserObserver
 * receives the answers as broadcasts while the fragment is resumed, then rebinds the views or
 * reports an error. Photos come from FMLCacheController, which is handed the same observer so that
 * its update() can rebind the views. Badges load through a cursor loader into a ViewPager with a
 * page indicator. Edits happen in EditProfileActivity; its result is split into a photo request
 * and a profile-fields request, and the profile is reloaded once both are answered.
 */
package com.galretec.dev.fmydroid.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.data.FMLDataController;
import com.galretec.dev.fmydroid.data.FMLServiceDataOperations;
import com.galretec.dev.fmydroid.data.cache.FMLCacheController;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.FMLVisitor;
import com.galretec.dev.fmydroid.fml.service.FMLService;
import com.galretec.dev.fmydroid.fml.user.FMLUserManager;
import com.galretec.dev.fmydroid.utils.FMLDateUtils;
import com.galretec.dev.fmydroid.utils.FMLLog;
import com.galretec.dev.fmydroid.widget.BadgeIndicatorLayout;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ProfileActivity extends BaseActivity {

    private static final String TAG = "PROFILE";

    @Override
    protected void onCreate (Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_profile);

        // After a configuration change the fragment manager restores the fragment under TAG, so a
        // new one is added only on first creation; without the lookup a second profile fragment
        // would be stacked in profile_content.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (null == fragment) {
            FragmentTransaction ft = fm.beginTransaction();
            fragment = ProfileFragment.newInstance();
            ft.add(R.id.profile_content, fragment, TAG);
            ft.commit();
        }

        // The generic title set here is replaced by the username once bindData runs.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.profile);

    }

    @Override
    protected void onUserManagerChange (Bundle data) {
        FMLLog.d(getClass(), "onUserManagerChange");

        // A user who is no longer registered has no profile to show, so the screen closes with a
        // message.
        if (!FMLUserManager.getInstance(this).isRegistered()) {
            this.cancelActivity(getString(R.string.not_registered_error));
        }
    }

    /**
     * Shows the message briefly and finishes the activity; the fragment also calls this when there
     * is no data or no registered user.
     */
    public void cancelActivity(String message) {
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
        this.finish();
    }


    public static class ProfileFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {


        /**
         * Identifies the EditProfileActivity result in onActivityResult.
         */
        private static final int REQUEST_CODE_EDIT = 569;


        public static ProfileFragment newInstance () {
            return new ProfileFragment();
        }


        private FMLCacheController mCacheController;
        FMLUserManager mUserManager;

        private TextView mTitleView;
        private TextView mTownView;
        private TextView mBirthdateView;
        private TextView mVisitsView;
        private TextView mCommentsView;
        private TextView mFMLView;
        private TextView mAboutView;
        private ImageView mPhotoView;
        private LinearLayout mLastVisitorsLayout;
        private ViewPager mBadgePager;
        BadgeIndicatorLayout mBadgeIndicatorLayout;

        /**
         * Receives service broadcasts and cache updates; it is registered as a receiver only
         * between onResume and onPause.
         */
        private UserObserver mUserObserver;
        private ArrayList<FMLVisitor> mLastVisitors;
        private BadgePageAdapter mBadgePageAdapter;
        /**
         * True while mUserObserver is registered as a receiver, so registration and unregistration
         * each happen once per cycle.
         */
        private boolean mRegistered;

        /**
         * Set when an edit request is sent and cleared when its broadcast arrives; together they
         * decide whether the progress bar stays up and when the profile is reloaded.
         */
        private boolean mUpdatingProfile;
        private boolean mUpdatingPhoto;
        private boolean mBadgeLoaded;


        @Override
        public void onCreate (Bundle state) {
            super.onCreate(state);

            mUserManager = FMLUserManager.getInstance(mActivity);
            mCacheController = FMLCacheController.getInstance(mActivity);
            mUserObserver = new UserObserver();

            // Lets the fragment add the profile menu with settings, refresh and edit.
            setHasOptionsMenu(true);
        }


        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
            View layout = inflater.inflate(R.layout.fragment_profile,
                                           container, false);

            mPhotoView = (ImageView) layout.findViewById(R.id.photo);
            mTitleView = (TextView) layout.findViewById(R.id.title);
            mTownView = (TextView) layout.findViewById(R.id.town);
            mBirthdateView = (TextView) layout.findViewById(R.id.birthdate);
            mVisitsView = (TextView) layout.findViewById(R.id.visits);
            mCommentsView = (TextView) layout.findViewById(R.id.comments);
            mFMLView = (TextView) layout.findViewById(R.id.fmls);
            mAboutView = (TextView) layout.findViewById(R.id.about_content);
            mLastVisitorsLayout =
                (LinearLayout) layout.findViewById(R.id.last_visitor_list);
            mBadgePager = (ViewPager) layout.findViewById(R.id.badge_content);
            mBadgeIndicatorLayout =
                (BadgeIndicatorLayout) layout.findViewById(R.id.badge_indicator);

            return layout;

        }


        @Override
        public void onActivityCreated (Bundle state) {
            super.onActivityCreated(state);

            // The adapter starts with no cursor, so the pager shows no pages until the badge
            // loader delivers one.
            mBadgePageAdapter = new BadgePageAdapter();
            mBadgePager.setAdapter(mBadgePageAdapter);

        }


        @Override
        public void onResume () {
            super.onResume();

            // The receiver is registered before any request is sent so the service's answer is not
            // missed.
            registerReceiver();

            // With cached data the views are filled at once; otherwise they stay empty until the
            // profile broadcast arrives.
            if (!mUserManager.hasData()) {
                requestData();
            } else {
                bindData();
            }

        }


        @Override
        public void onPause () {

            // Broadcasts sent while paused are not received; onResume rebinds from whatever the
            // user manager then holds.
            unregisterReceiver();

            super.onPause();

        }


        @Override
        public void onDestroy () {

            // Each getBitmap call in this fragment hands this observer to the cache controller;
            // removing it here means the controller no longer holds it.
            mCacheController.removeBitmapObserver(mUserObserver);
            super.onDestroy();

        }


        @Override
        public void onActivityResult (int requestCode, int resultCode,
                                      Intent data) {
            super.onActivityResult(requestCode,resultCode,data);

            // Only a confirmed edit is applied; a cancelled edit changes nothing.
            if (REQUEST_CODE_EDIT == requestCode &&
                Activity.RESULT_OK == resultCode) {

                Bundle updateData = data.getExtras();
                FMLLog.d(getClass(), "here is the changes " + updateData);
                Boolean userPhotoStatus = null;
                String photoFileName = null;

                // The photo change is sent separately from the other profile fields
                if (updateData.containsKey("photo")) {
                    // The photo and data keys are removed so that what remains is only the profile
                    // fields. Example: extras {photo=true, data=file name, town=...} give a photo
                    // request with the file name and a profile request with town alone; with
                    // photo=false no file name is read.
                    userPhotoStatus = updateData.getBoolean("photo");
                    updateData.remove("photo");

                    if (userPhotoStatus) {
                        photoFileName = updateData.getString("data");
                        updateData.remove("data");
                    }

                    this.requestPhotoUpdate(userPhotoStatus,photoFileName);
                }

                // A photo-only edit leaves the bundle empty, so no profile request is sent and
                // only the photo flag is pending.
                if (!updateData.isEmpty()) {
                    this.requestProfileUpdate(updateData);
                }

            }

        }


        @Override
        public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.profile, menu);
        }
        @Override
        public boolean onOptionsItemSelected (MenuItem item) {

            // Every listed item counts as handled; other items go to the superclass.
            boolean processed = true;
            switch (item.getItemId()) {
                case R.id.action_settings:
                    this.mActivity.displaySettings();
                    break;

                case R.id.action_refresh:
                    // Refresh always asks the service again, even when the user manager already
                    // has data.
                    this.requestData();
                    break;

                case R.id.action_edit:
                    this.startActivityForResult(
                        new Intent(mActivity, EditProfileActivity.class),
                        REQUEST_CODE_EDIT
                    );
                    break;

                default:
                    processed = super.onOptionsItemSelected(item);
                    break;
            }

            return processed;

        }


        /**
         * Fills every view from the user manager. Fields that are null are left unchanged, but a
         * missing photo clears the photo view. An unregistered user closes the activity instead.
         */
        final void bindData () {

            if (mUserManager.isRegistered()) {

                // The action bar shows the username in place of the generic profile title.
                this.mActivity.getSupportActionBar()
                    .setTitle(mUserManager.getUsername());

                String text = mUserManager.getTitle();
                if (null != text) {
                    this.mTitleView.setText(
                        this.getString(R.string.profile_title,text));
                }

                // Town and country are joined: town "Lyon" and country "France" give "Lyon,
                // France", an empty town with "France" gives "France", and an empty country leaves
                // the town as it is.
                text = mUserManager.getTown();
                String country = mUserManager.getCountry();
                if (!TextUtils.isEmpty(country)) {
                    if (!TextUtils.isEmpty(text)) {
                        text += ", " + country;
                    } else {
                        text = country;
                    }
                }

                // A null town with no country leaves the view's previous text.
                if (null != text) {
                    this.mTownView.setText(
                        this.getString(R.string.town_profile,text));
                }

                long birth = mUserManager.getBirthdate();
                // Only values above Long.MIN_VALUE are shown, so a birthdate of Long.MIN_VALUE
                // leaves the view as it was.
                if (birth > Long.MIN_VALUE) {

                    // birthdate is given in seconds
                    birth *= 1000;
                    // Example: 86400 seconds becomes 86400000 milliseconds, the value given to
                    // formatDate.
                    text = FMLDateUtils.formatDate(mActivity, birth);
                    this.mBirthdateView.setText(
                        this.getString(R.string.birthdate_profile,text));
                }

                // Counts below zero are shown as 0, e.g. -1 visits prints 0.
                this.mVisitsView.setText(this.getString(
                    R.string.visits_profile,Math.max(mUserManager.getVisits(),0)
                ));

                this.mCommentsView.setText(this.getString(
                    R.string.comments_profile,
                    Math.max(mUserManager.getComments(),0)
                ));

                // The string takes two numbers, published then submitted, each clamped at 0.
                this.mFMLView.setText(this.getString(
                    R.string.fmls_profile,
                    Math.max(mUserManager.getPublishedFMLs(),0),
                    Math.max(mUserManager.getSubmittedFMLs(),0)
                ));

                text = mUserManager.getDescription();
                this.mAboutView.setText(text);

                // The visitor list is kept so setLastVisitorsViews can rebuild the row from it.
                this.mLastVisitors = mUserManager.getVisitors();
                this.setLastVisitorsViews();

                String photo = mUserManager.getPhoto();
                if (!TextUtils.isEmpty(photo)) {

                    // When the bitmap is not cached the view is cleared; the observer passed here
                    // is the one whose update() rebinds every view.
                    Bitmap bm = this.mCacheController.getBitmap(
                        mUserObserver,
                        photo
                    );

                    if (null != bm) {
                        this.mPhotoView.setImageBitmap(bm);
                    } else {
                        this.mPhotoView.setImageResource(
                            android.R.color.transparent);
                    }
                } else {
                    // No photo (any more, e.g. deleted): clear the one shown
                    this.mPhotoView.setImageResource(android.R.color.transparent);
                }

                // Badges are queried on each bind, so refreshed profile data also refreshes the
                // badge pager.
                this.queryBadges();

            } else {
                ((ProfileActivity)this.mActivity).cancelActivity(
                    getString(R.string.not_registered_error)
                );
            }

        }


        private void queryBadges () {

            if (mBadgeLoaded) {
                getLoaderManager().initLoader(0,null,this);
                mBadgeLoaded = true;
            } else {
                getLoaderManager().restartLoader(0,null,this);
            }

        }


        @Override
        public Loader<Cursor> onCreateLoader (int id, Bundle args) {

            // Any id yields the badge loader; this fragment only uses id 0.
            return FMLDataController.getInstance(mActivity).getBadgeLoader();
        }


        @Override
        public void onLoaderReset (Loader<Cursor> loader) {

            // When the loader resets, the adapter drops its cursor and the indicator dots are
            // removed, so no page reads a cursor the loader has let go.
            this.mActivity.displayProgressBar(false);

            mBadgePageAdapter.setData(null);
            this.mBadgeIndicatorLayout.removeAllViews();

        }


        @Override
        public void onLoadFinished (Loader<Cursor> loader, Cursor data) {

            this.mActivity.displayProgressBar(false);

            // The indicator gets one dot per badge row and follows the pager through the listener
            // set below; setOnPageChangeListener replaces the previous listener on each load
            // rather than adding another.
            mBadgePageAdapter.setData(data);

            this.mBadgeIndicatorLayout.setCount(data.getCount());
            this.mBadgePager.setOnPageChangeListener(
                new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected (int position) {

                        mBadgeIndicatorLayout.setSelectedItem(position);

                    }
                }
            );

        }


        private void registerReceiver () {

            // The three actions are the answers to the profile, profile-edit and photo-edit
            // requests, dispatched in UserObserver.onReceive.
            if (!this.mRegistered) {
                IntentFilter filter = new IntentFilter(
                    "com.galretec.dev.fmydroid.actions.profile"
                );

                filter.addAction(
                    "com.galretec.dev.fmydroid.actions.edit_profile"
                );

                filter.addAction(
                    "com.galretec.dev.fmydroid.actions.edit_profile_photo"
                );

                this.mActivity.registerReceiver(mUserObserver,filter);

                this.mRegistered = true;
            }

        }


        private void unregisterReceiver () {

            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // hence the flag check.
            if (this.mRegistered) {
                this.mActivity.unregisterReceiver(mUserObserver);
                this.mRegistered = false;
            }

        }


        private void setLastVisitorsViews () {

            // Old rows are removed first so rebinding does not duplicate visitors.
            this.mLastVisitorsLayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                              ViewGroup.LayoutParams.WRAP_CONTENT);
            // 10dp converted to pixels for the current screen, e.g. 20 px at a density of 2.0.
            final int margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics()
            );

            params.setMargins(margin, margin, margin, margin);

            for (FMLVisitor visitor : this.mLastVisitors) {
                View layout = inflater.inflate(
                    R.layout.list_item_visitors,this.mLastVisitorsLayout,false
                );

                TextView tv = (TextView) layout.findViewById(R.id.visitor);
                tv.setText(visitor.login);

                ImageView iv = (ImageView) layout.findViewById(R.id.visitor_photo);
                String photo = visitor.photo;

                // A visitor with no photo keeps the layout's default image; a photo not yet cached
                // shows transparent.
                if (!TextUtils.isEmpty(photo)) {

                    Bitmap bm = mCacheController.getBitmap(
                        this.mUserObserver,photo
                    );

                    if (null != bm) {
                        iv.setImageBitmap(bm);
                    } else {
                        iv.setImageResource(android.R.color.transparent);
                    }

                }

                this.mLastVisitorsLayout.addView(layout, params);
            }

        }


        /**
         * Each request gets a fresh id from FMLServiceDataOperations; the profile broadcast that
         * answers it is handled by UserObserver.onRequestResult.
         */
        private void requestData () {

            mActivity.displayProgressBar(true);
            Intent intent = new Intent(mActivity,FMLService.class);

            int requestId = FMLServiceDataOperations.getRequestId(mActivity);
            intent.putExtra("request_id",requestId);
            intent.putExtra("request_type", FMLConstants.Requests.PROFILE);

            mActivity.startService(intent);

        }


        private void requestProfileUpdate (Bundle userData) {

            // The bar stays visible while either update is pending; since this flag was just set,
            // the call always shows it.
            this.mUpdatingProfile = true;
            this.mActivity.displayProgressBar(
                this.mUpdatingProfile || this.mUpdatingPhoto
            );

            Intent intent = new Intent(this.mActivity,FMLService.class);

            int requestId = FMLServiceDataOperations.getRequestId(this.mActivity);
            intent.putExtra("request_id",requestId);
            intent.putExtra("request_type", FMLConstants.Requests.EDIT_PROFILE);
            // The edited fields are copied into the intent as extras next to the request id and
            // type.
            intent.putExtras(userData);

            this.mActivity.startService(intent);

        }


        private void requestPhotoUpdate (Boolean state, String data) {

            this.mUpdatingPhoto = true;
            this.mActivity.displayProgressBar(
                this.mUpdatingProfile || this.mUpdatingPhoto
            );

            Intent intent = new Intent(this.mActivity,FMLService.class);

            int requestId = FMLServiceDataOperations.getRequestId(mActivity);
            intent.putExtra("request_id",requestId);
            intent.putExtra("request_type", FMLConstants.Requests.EDIT_PROFILE_PHOTO);
            // The flag travels as a boolean extra; the file name goes in data only when one was
            // given.
            intent.putExtra("photo",state);

            if (null != data) {
                intent.putExtra("data",data);
            }

            this.mActivity.startService(intent);

        }


        /**
         * Pages badges from the loader's cursor: one page per row, built when the pager asks for
         * it and removed when the pager drops it.
         */
        private class BadgePageAdapter extends PagerAdapter {

            private LayoutInflater mInflater;
            private Cursor mCursor;


            public BadgePageAdapter () {

                mInflater = LayoutInflater.from(mActivity);

            }


            @Override
            public int getCount () {

                // No cursor means no pages, which is the state before the first load and after a
                // reset.
                return null != this.mCursor ? this.mCursor.getCount() : 0;
            }


            @Override
            public boolean isViewFromObject (View view, Object object) {

                // instantiateItem returns the page view itself as its key, so identity is enough.
                return view == object;

            }


            @Override
            public Object instantiateItem (ViewGroup container, int position) {

                View view = mInflater.inflate(R.layout.view_badge_item,null);
                // The cursor is moved to the requested row before each read, since pages are not
                // built in row order.
                this.mCursor.moveToPosition(position);

                TextView nameView = (TextView) view.findViewById(R.id.bagde_name);
                nameView.setText(this.mCursor.getString(FMLDataController.BADGE_PROJ_NAME));
                final int badgeResId = this.getBadgeResource(
                    this.mCursor.getString(FMLDataController.BADGE_PROJ_TYPE)
                );

                nameView.setCompoundDrawablesWithIntrinsicBounds(
                    badgeResId,0,0,0
                );

                final int padding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 3,
                    ProfileFragment.this.getResources().getDisplayMetrics()
                );

                nameView.setCompoundDrawablePadding(padding);

                TextView descriptionView = (TextView) view.findViewById(R.id.bagde_description);
                descriptionView.setText(this.mCursor.getString(FMLDataController.BADGE_PROJ_DESCRIPTION));

                TextView dateView = (TextView) view.findViewById(R.id.bagde_date);
                // The badge date is stored in seconds; e.g. 1000 becomes 1000000 ms before
                // formatting.
                long badgeDate = this.mCursor.getLong(FMLDataController.BADGE_PROJ_DATE) * 1000;
                dateView.setText(
                    FMLDateUtils.formatDate(ProfileFragment.this.mActivity,badgeDate)
                );

                container.addView(view);
                return view;

            }


            /**
             * Maps the badge type to its icon; an unknown type gives 0, which
             * setCompoundDrawablesWithIntrinsicBounds takes as no icon.
             */
            private int getBadgeResource(String type) {

                return "bronze".equals(type) ?
                    R.drawable.bronze_badge :
                    "silver".equals(type) ?
                        R.drawable.silver_badge :
                        "gold".equals(type) ?
                            R.drawable.gold_badge : 0;
            }


            @Override
            public void destroyItem (ViewGroup container, int position,
                                     Object object) {

                container.removeView((View)object);
            }


            /**
             * notifyDataSetChanged makes the pager recount its pages from the new cursor; the old
             * cursor is not closed here.
             */
            public void setData (Cursor cursor) {

                this.mCursor = cursor;
                notifyDataSetChanged();

            }

        }

        /**
         * Receives the service broadcasts while the fragment is resumed and, as an Observer, the
         * cache controller's updates.
         */
        class UserObserver extends BroadcastReceiver implements Observer {


            @Override
            public void onReceive (Context context, Intent intent) {

                String action = intent.getAction();

                if ("com.galretec.dev.fmydroid.actions.profile".equals(action)) {
                    this.onRequestResult(intent);
                } else if ("com.galretec.dev.fmydroid.actions.edit_profile".equals(action)) {
                    // Each edit flag is cleared before onUpdateResult so it can tell whether the
                    // other request is still pending.
                    mUpdatingProfile = false;
                    this.onUpdateResult(intent);
                } else if ("com.galretec.dev.fmydroid.actions.edit_profile_photo".equals(action)) {
                    mUpdatingPhoto = false;
                    this.onUpdateResult(intent);
                }
            }


            private void onRequestResult (Intent intent) {

                // Rebinding is posted to the UI thread; without data the screen closes instead of
                // showing empty fields.
                mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run () {

                            if (!mUserManager.hasData()) {
                                ((ProfileActivity)mActivity).cancelActivity(
                                    getString(R.string.no_profile_data_error)
                                );

                            } else {

                                bindData();

                            }
                        }
                    }
                );

            }


            private void onUpdateResult (Intent intent) {

                // On success a reload waits for the other pending update: if profile and photo
                // edits were both sent and the profile answer comes first, mUpdatingPhoto is still
                // true and nothing is requested until the photo answer arrives.
                int error = intent.getIntExtra("error", 1);

                if (FMLError.NONE == error) {
                    // Reload the profile once every pending update is done
                    if (!mUpdatingProfile && !mUpdatingPhoto) {
                        requestData();
                    }
                } else {
                    // On failure the service's message is shown, the bar is hidden only when no
                    // other update is pending, and the profile is not reloaded.
                    Toast.makeText(
                        mActivity,
                        FMLError.getErrorMessage(mActivity, intent),
                        Toast.LENGTH_LONG
                    ).show();

                    mActivity.displayProgressBar(
                        (mUpdatingPhoto || mUpdatingProfile)
                    );

                }

            }


            @Override
            public void update (Observable observable, Object data) {

                // Observable may notify from any thread, so binding is posted to the UI thread;
                // the check and outcome match onRequestResult.
                mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run () {

                            if (!mUserManager.hasData()) {
                                ((ProfileActivity)mActivity).cancelActivity(
                                    getString(R.string.no_profile_data_error)
                                );

                            } else {

                                bindData();

                            }
                        }
                    }
                );

            }

        }

    }
}
