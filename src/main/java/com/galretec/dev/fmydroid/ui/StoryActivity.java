/*
 * Shows a single story: reads the story summary from the intent extra "data", hosts a
 * StoryFragment under a fixed tag and reuses the one restored after recreation, and forwards
 * user-data changes to that fragment.
 */
package com.galretec.dev.fmydroid.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.fml.FMLStorySummary;
import com.galretec.dev.fmydroid.utils.FMLLog;

public class StoryActivity extends BaseActivity {
    /**
     * Fixed tag used to find the fragment again, so recreation does not add a second one.
     */
    private static final String TAG = "STORY_TAG";
    private StoryFragment       mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm;
        FragmentTransaction ft;
        FMLStorySummary summary;

        setContentView(R.layout.activity_story);

        summary = getIntent().getParcelableExtra("data");
        fm = getSupportFragmentManager();
        mFragment = (StoryFragment) fm.findFragmentByTag(TAG);
        // Only the first creation adds the fragment; after recreation the fragment manager has
        // already restored it.
        if (mFragment == null) {
            ft = fm.beginTransaction();
            mFragment = StoryFragment.newInstance(summary);
            ft.add(R.id.story_content, mFragment, TAG);
            ft.commit();
        }

        getSupportActionBar().setTitle(R.string.fml);
        mFinishOnLocaleChange = true;
    }

    @Override
    protected void onUserManagerChange(Bundle data) {
        FMLLog.d(getClass(), "onUserManagerChange");
        StoryFragment fragment = (StoryFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG);
        // If no fragment is attached under the tag, the change is dropped.
        if (fragment != null) {
            fragment.onUserDataChange(data);
        }
    }

}
