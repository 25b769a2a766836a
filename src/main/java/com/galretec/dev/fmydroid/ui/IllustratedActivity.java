/*
 * Shows illustrated pages in a ViewPager, where each page is an IllustratedFragment for its index,
 * together with a counter and arrows that appear only when there is more than one page. The page
 * count is unknown at first, so the pager shows a single page until onPageCountUpdate reports a
 * count. That update is posted to the UI thread, which stores the count, refreshes the counter for
 * the current item and notifies the adapter. onPageSelected then keeps the counter in step with
 * swipes.
 */
package com.galretec.dev.fmydroid.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.fml.FMLPageSummary;
import com.galretec.dev.fmydroid.utils.FMLLog;

public class IllustratedActivity extends BaseActivity {

	private FMLPageSummary mPageSummary;
	private View mPageCounterLayout;
	private TextView mCurrentPage;
	private ImageView mLeftArrow;
	private ImageView mRightArrow;
	private ViewPager mPager;
	private IllustratedPageAdapter mPageAdapter;
	private boolean mIsResumed;
	/**
	 * -1 means no count has been reported yet; getCount treats this and 0 as one page.
	 */
	private int mPages = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_illustrated);
		mPageCounterLayout = findViewById(R.id.page_counter);
		mCurrentPage = (TextView) findViewById(R.id.current_page_view);
		mLeftArrow = (ImageView) findViewById(R.id.left_arrow);
		mRightArrow = (ImageView) findViewById(R.id.right_arrow);
		mPageCounterLayout.setVisibility(View.GONE);

		mPager = (ViewPager) findViewById(R.id.pager);
		mPageAdapter = new IllustratedPageAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPageAdapter);
		mPager.setOnPageChangeListener(new IllustratedPageListener());

		getSupportActionBar().setTitle(R.string.illustrated);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsResumed = true;
	}

	@Override
	protected void onPause() {
		mIsResumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mPager.setAdapter(null);
		super.onDestroy();
	}

	@Override
	protected void onUserManagerChange(Bundle data) {
		FMLLog.d(getClass(), "onUserManagerChange");
	}

	public FMLPageSummary getPageSummary() {
		return mPageSummary;
	}

	private void updatePageCounter(int position) {
		int pages = mPages;
		// Example: with 3 pages and position 2, the text is formatted with 3 and 3, the left arrow
		// shows and the right arrow is hidden because this is the last page.
		if (pages > 1) {
			mCurrentPage.setText(getString(R.string.current_page, position + 1, pages));
			mLeftArrow.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
			mRightArrow.setVisibility(position == pages - 1 ? View.INVISIBLE : View.VISIBLE);
			mPageCounterLayout.setVisibility(View.VISIBLE);
		} else {
			mPageCounterLayout.setVisibility(View.GONE);
		}
	}

	public void onPageCountUpdate(final int count) {
		// The comparison reads mPages on the caller's thread, but the write and the view and
		// adapter updates run on the UI thread.
		if (mPages != count) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The count is stored before notifyDataSetChanged because getCount reads
					// mPages, so notifying first would leave the pager with the old count.
					mPages = count;
					updatePageCounter(mPager.getCurrentItem());
					mPageAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	public void onRefreshDataRequest() {
		mPageAdapter.notifyDataSetChanged();
	}

	private class IllustratedPageAdapter extends FragmentStatePagerAdapter {

		public IllustratedPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Returns at least one page, so the pager has something to show while the count is
			// unknown or zero.
			return mPages <= 0 ? 1 : mPages;
		}

		@Override
		public Fragment getItem(int page) {
			return IllustratedFragment.newInstance(page);
		}
	}

	private class IllustratedPageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			updatePageCounter(position);
		}

	}
}
