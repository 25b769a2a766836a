/*
 * Runs a one-screen story moderation flow. The activity adds a single ModerateFragment under a
 * fixed tag and closes itself with a toast when a user-manager change leaves no registered user.
 * The fragment hands itself to the shared moderation controller when created and clears that link
 * when destroyed. On first resume it asks the controller for stories, and each yes or no vote,
 * from the buttons or the menu, disables input and shows progress before it is submitted. Story
 * and error results arrive through the public callbacks, which write the story and re-enable the
 * buttons after a short delay.
 */
package com.galretec.dev.fmydroid.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.fml.FMLCategory;
import com.galretec.dev.fmydroid.fml.FMLModerationController;
import com.galretec.dev.fmydroid.fml.FMLStorySummary;
import com.galretec.dev.fmydroid.fml.user.FMLUserManager;
import com.galretec.dev.fmydroid.utils.FMLDateUtils;
import com.galretec.dev.fmydroid.utils.FMLLog;

/**
 * Activity that allows one-screen moderation of stories.
 */
public class ModerateActivity extends BaseActivity {

    private static final String TAG = "MODERATE_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moderate);

        getSupportActionBar().setTitle(R.string.moderate);

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment under this tag,
        // so a new one is added only when none exists; this keeps two fragments from stacking in
        // the container.
        ModerateFragment fragment = (ModerateFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.moderate_content, ModerateFragment.newInstance(), TAG);
            ft.commit();
        }

        mFinishOnLocaleChange = true;
    }

    @Override
    protected void onUserManagerChange(final Bundle data) {
        FMLLog.d(getClass(), "onUserManagerChange");
        // Any change that leaves the user unregistered ends the screen, after a short toast.
        if (!FMLUserManager.getInstance(this).isRegistered()) {
            Toast.makeText(this, R.string.not_registered_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Fragment that handles moderation.
     */
    public static class ModerateFragment extends BaseFragment implements View.OnClickListener {

        public static ModerateFragment newInstance() {
            return new ModerateFragment();
        }

        private FMLModerationController mController;
        /**
         * Guards the first story request so that it runs only on the first resume and not on every
         * return to the screen.
         */
        private boolean mInitialised;
        /**
         * The story now shown and voted on; it stays null until the first story arrives.
         */
        FMLStorySummary mStorySummary;

        /**
         * mText and mCategory are moved to whichever switcher child is about to be shown, so they
         * always point at the visible story's views.
         */
        ViewSwitcher mSwitcher;
        TextView mText;
        TextView mCategory;
        ProgressBar mProgressBar;
        Button mYesButton;
        Button mNoButton;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mController = FMLModerationController.getInstance(mActivity);
            // Undone in onDestroy by passing null, so the controller is not left holding a
            // destroyed fragment.
            mController.setModerationFragment(this);

            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View layout = inflater.inflate(R.layout.fragment_moderate, container, false);

            mSwitcher = (ViewSwitcher) layout.findViewById(R.id.moderate_switcher);
            // The first child appears without the switch animation.
            mSwitcher.setAnimateFirstView(false);

            // At creation the current view is the first child, so the first story's text views
            // come from it.
            View switcherLayout = mSwitcher.getCurrentView();

            mText = (TextView) switcherLayout.findViewById(R.id.moderate_text);
            mCategory = (TextView) switcherLayout.findViewById(R.id.moderate_category);

            mYesButton = (Button) layout.findViewById(R.id.yes_button);
            mYesButton.setOnClickListener(this);

            mNoButton = (Button) layout.findViewById(R.id.no_button);
            mNoButton.setOnClickListener(this);

            mProgressBar = (ProgressBar) layout.findViewById(R.id.progress);

            return layout;
        }

        @Override
        public void onResume() {
            super.onResume();

            if (!mInitialised) {
                // The first request passes 0 as the story id.
                requestStories(0);
                mInitialised = true;
            }
        }

        @Override
        public void onDestroy() {
            mController.setModerationFragment(null);
            super.onDestroy();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);

            inflater.inflate(R.menu.moderate, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean response;
            switch (item.getItemId()) {
                case R.id.action_settings:
                    mActivity.displaySettings();
                    response = true;
                    break;

                case R.id.action_yes:
                    // Nothing to moderate until the first story has arrived.
                    if (mStorySummary != null) {
                        mYesButton.setEnabled(false);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mActivity.displayProgressBar(true);

                        mController.submitModeration(mStorySummary.id, true);
                    }
                    response = true;
                    break;

                case R.id.action_no:
                    // Same guard as the yes action, so a vote is sent only for a story that is
                    // shown.
                    if (mStorySummary != null) {
                        mNoButton.setEnabled(false);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mActivity.displayProgressBar(true);

                        mController.submitModeration(mStorySummary.id, false);
                    }
                    response = true;
                    break;

                default:
                    response = super.onOptionsItemSelected(item);
            }

            return response;
        }

        /**
         * Both buttons are disabled until a story arrives, so no vote can be sent for a story that
         * is not yet on screen.
         */
        private void requestStories(long id) {
            mProgressBar.setVisibility(View.VISIBLE);
            mActivity.displayProgressBar(true);
            mYesButton.setEnabled(false);
            mNoButton.setEnabled(false);
            mController.requestStories(id);
        }

        /**
         * Posts the toast to the UI thread. The buttons stay disabled here and come back only when
         * enableUi runs after the next story or an error.
         */
        public void onModerationSuccess() {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(mActivity, R.string.moderate_success, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * The error code is not used; the buttons are re-enabled so the user can vote again.
         */
        public void onModerationError(int error) {
            enableUi();
        }

        /**
         * Posting through the switcher runs the body on the UI thread 500 ms later, so callers on
         * any thread can use it.
         */
        final void enableUi() {
            mSwitcher.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mYesButton.setEnabled(true);
                    mNoButton.setEnabled(true);
                    mProgressBar.setVisibility(View.GONE);
                    // The screen may have been closed within the delay.
                    if (mActivity != null) {
                        mActivity.displayProgressBar(false);
                    }
                }
            }, 500);
        }

        @Override
        public void onClick(View v) {
            // Only the pressed button is disabled; yes sends true and no sends false.
            boolean direction = false;
            switch (v.getId()) {
                case R.id.yes_button:
                    mYesButton.setEnabled(false);
                    direction = true;
                    break;

                case R.id.no_button:
                    mNoButton.setEnabled(false);
                    direction = false;
                    break;
            }
            mProgressBar.setVisibility(View.VISIBLE);
            mActivity.displayProgressBar(true);

            // Sends the vote for the story now shown.
            mController.submitModeration(mStorySummary.id, direction);
        }

        public void onStoryReceived(final FMLStorySummary summary) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // For example, with the first story mText is empty, so it is written into the
                    // shown child. With the second story the next child's views are taken, filled
                    // and shown, and mText now points there. The third story then refills the
                    // first child. The two children alternate in this way.
                    mStorySummary = summary;

                    // The first story fills the shown child, without the switch.
                    if (mText.length() == 0) {
                        writeData();
                    } else {
                        View switcherLayout = mSwitcher.getNextView();

                        mText = (TextView) switcherLayout.findViewById(R.id.moderate_text);
                        mCategory = (TextView) switcherLayout.findViewById(R.id.moderate_category);

                        writeData();

                        mSwitcher.showNext();
                    }
                    enableUi();
                }
            });
        }

        final void writeData() {
            mText.setText(mStorySummary.text);
            // The story's category value is mapped to its name, and the date is converted, before
            // both fill the two arguments of the comment_header string.
            String category = FMLCategory.getInstance(mActivity).getCategory(mStorySummary.category);
            String date = FMLDateUtils.convertFMLDate(mStorySummary.date);
            String categoryText = getString(R.string.comment_header, category, date);

            mCategory.setText(categoryText);
        }
    }
}
