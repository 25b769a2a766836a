/*
 * Shows a list of random stories and, when the layout has a details container, a details fragment
 * beside it. Each fragment is added only if the fragment manager has not restored it under its
 * tag, and both additions share one transaction. The details pane is visible only in landscape;
 * list events reach the activity through onStorySelectionChange and onItemClick, and user-manager
 * and locale changes are passed on to the list.
 */
package com.galretec.dev.fmydroid.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.fml.FMLStorySummary;
import com.galretec.dev.fmydroid.utils.DeviceUtils;
import com.galretec.dev.fmydroid.utils.FMLLog;

public class RandomActivity extends BaseActivity {

    private static final String LIST_TAG = "LIST";
    private static final String DETAILS_TAG = "DETAILS";

    private RandomStoryListFragment mListFragment;
    private StoryListDetailsFragment mDetailsFragment;
    private View mDetailsView;

    @Override
    protected void onCreate (Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_random);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mListFragment = (RandomStoryListFragment) fm.findFragmentByTag(LIST_TAG);
        if (null == mListFragment) {
            mListFragment = RandomStoryListFragment.getInstance();
            ft.add(R.id.stories_content, mListFragment, LIST_TAG);
        }
        mDetailsView = findViewById(R.id.story_detail_content);

        // Only layouts with the story_detail_content container get a details fragment; otherwise
        // mDetailsFragment stays null.
        if (null != mDetailsView) {
            mDetailsFragment = (StoryListDetailsFragment)
                fm.findFragmentByTag(DETAILS_TAG);
            if (null == mDetailsFragment) {
                mDetailsFragment = StoryListDetailsFragment.newInstance();
                ft.add(R.id.story_detail_content, mDetailsFragment, DETAILS_TAG);
            }

            // The details pane is only shown in landscape (the orientation, not the rotation from
            // a natural orientation that may itself be landscape)
            if (Configuration.ORIENTATION_LANDSCAPE != getResources().getConfiguration().orientation) {
                mDetailsView.setVisibility(View.GONE);
            } else {
                mDetailsView.setVisibility(View.VISIBLE);
            }

        }

        // One commit adds whichever fragments were missing, with a fade.
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();

        getSupportActionBar().setTitle(R.string.random);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    protected boolean checkLocaleChange () {
        final boolean changed = super.checkLocaleChange();

        // After a locale change the list reloads through the same path as a user change, with no
        // data bundle.
        if (changed && null != this.mListFragment) {
            this.mListFragment.onUserDataChange(null);
        }

        return changed;
    }

    @Override
    protected void onUserManagerChange (Bundle state) {
        FMLLog.d(getClass(),"onUserManagerChange");

        if (null != this.mListFragment) {
            this.mListFragment.onUserDataChange(state);
        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent.
        this.setIntent(intent);
        this.getSupportActionBar().setTitle(R.string.random);
    }

    public void onStorySelectionChange (FMLStorySummary data) {
        if (null != mDetailsFragment) {
            mDetailsFragment.onDataUpdate(data);
        }
    }

    public void onItemClick (FMLStorySummary data) {
        // A story opens in StoryActivity when the details pane exists but is hidden, as in
        // portrait, or on any non-tablet; a tablet with the pane visible starts nothing here.
        if ((null != mDetailsFragment && View.GONE == mDetailsView.getVisibility())
                || !DeviceUtils.isTablet(this)) {
            Intent intent = new Intent(this, StoryActivity.class);
            intent.putExtra("data", data);
            startActivity(intent);
        }
    }
}
