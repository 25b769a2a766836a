/*
 * Builds a page summary from the launching intent, sets up the support action bar for that page's
 * type, and then keeps the summary's subtype in step with the user's navigation choices. Top/flop
 * pages get two tabs for the vote type plus a period spinner, and one listener serves both and
 * joins type and period into the subtype. Category pages get list navigation, and every other type
 * gets standard navigation. The listeners edit whatever summary the activity returns from
 * getPageSummary, and each change ends with a call to the activity's onPageSummaryChange.
 */
package com.galretec.dev.fmydroid.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.fml.FMLCategory;
import com.galretec.dev.fmydroid.fml.FMLPageSummary;

public class FMLPageController {

	private StoriesActivity mActivity;

	/**
	 * Index of the chosen period in mTopFlopPeriod, starting at 0 (day); it is kept so that a tab
	 * change can rebuild the subtype with the current period.
	 */
	private int mTopFlopPeriodPosition;
	/**
	 * The order must match the labels that TopFlopAdapter adds, because spinner positions index
	 * this array directly.
	 */
	private String[] mTopFlopPeriod = new String[] { "day", "week", "month", "all" };
	/**
	 * Starts as the first tab's tag, so a period change made before any tab event still yields a
	 * valid subtype.
	 */
	private String mTopFlopType = "agreed";

	public FMLPageController(StoriesActivity activity) {
		mActivity = activity;
	}

	public void setActivity(StoriesActivity activity) {
		mActivity = activity;
	}

	public FMLPageSummary setupPage() {
		// create a page summary from the intent
		FMLPageSummary page = new FMLPageSummary();
		Intent intent = mActivity.getIntent();
		// Search intents carry the query instead of a type, so the query becomes the subtype of a
		// "search" page; any other intent must name a type or no page can be built.
		if (!Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String type = intent.getStringExtra("type");
			if (TextUtils.isEmpty(type)) {
				throw new IllegalArgumentException("Page type is not set");
			}
			page.type = type;
			page.subtype = intent.getStringExtra("subtype");
		} else {
			page.type = "search";
			page.subtype = intent.getStringExtra(SearchManager.QUERY);
		}

		return page;
	}

	public void setupActionBar(FMLPageSummary pageSummary) {
		String type = pageSummary.type;
		// The spinner is hidden first so that, when the page type changes, only the top/flop setup
		// shows it again.
		mActivity.findViewById(R.id.top_flop_spinner).setVisibility(View.GONE);
		if ("tops_flops".equals(type)) {
			setUpTopFlopNavigation();
		} else if ("categories".equals(type)) {
			setUpCategoriesNavigation();
		} else {
			ActionBar actionBar = mActivity.getSupportActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			if ("search".equals(type)) {
				// For search pages, the title is the query text that setupPage stored as the
				// subtype.
				actionBar.setTitle(pageSummary.subtype);
			}
		}

		mActivity.onPageSummaryChange();
	}

	private void setUpTopFlopNavigation() {
		ActionBar actionBar = mActivity.getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// A single listener handles both the tabs and the spinner, so both read and write the same
		// mTopFlopType and mTopFlopPeriodPosition.
		TopFlopListener listener = new TopFlopListener();
		// Clearing the tabs first stops repeated calls from stacking duplicates; the first tab
		// added becomes the selected one, which fires onTabSelected with "agreed".
		actionBar.removeAllTabs();
		ActionBar.Tab tab = actionBar.newTab().setText(R.string.agreed).setTag("agreed").setTabListener(listener);
		actionBar.addTab(tab);
		tab = actionBar.newTab().setText(R.string.deserved).setTag("deserved").setTabListener(listener);
		actionBar.addTab(tab);
		setUpTopFlopSpinner(listener);
	}

	private void setUpTopFlopSpinner(AdapterView.OnItemSelectedListener listener) {
		// period spinner setup
		Spinner spinner = (Spinner) mActivity.findViewById(R.id.top_flop_spinner);
		TopFlopAdapter adapter = new TopFlopAdapter();
		adapter.setDropDownViewResource(R.layout.spinner_topflop_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setVisibility(View.VISIBLE);
		spinner.setOnItemSelectedListener(listener);
	}

	private void setUpCategoriesNavigation() {
		ActionBar actionBar = mActivity.getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// These are the names shown in the list, and CategoryChangeListener maps the chosen
		// position into getCategoryCodes, so both arrays must share the same order and length.
		String[] categories = FMLCategory.getInstance(mActivity).getCategoryNames();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,
				android.R.layout.simple_spinner_item, categories);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		actionBar.setListNavigationCallbacks(adapter, new CategoryChangeListener());
	}

	private class TopFlopAdapter extends ArrayAdapter<String> {
		private LayoutInflater mInflater;

		public TopFlopAdapter() {
			// Resource 0 is passed because getView and getDropDownView inflate their own layouts.
			super(mActivity, 0);
			mInflater = LayoutInflater.from(mActivity);
			add(mActivity.getString(R.string.day));
			add(mActivity.getString(R.string.week));
			add(mActivity.getString(R.string.month));
			add(mActivity.getString(R.string.all_time));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.spinner_topflop_item, parent, false);
			}
			// The whole row is cast, so the root of spinner_topflop_item must be a TextView,
			// whereas the dropdown layout is searched for text1.
			TextView textView = (TextView) convertView;
			textView.setText(getItem(position));
			return convertView;
		};

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.spinner_topflop_dropdown_item, parent, false);
			}
			TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
			textView.setText(getItem(position));
			return convertView;
		}
	}

	private class CategoryChangeListener implements ActionBar.OnNavigationListener {
		private String[] mCategoryCodes;

		public CategoryChangeListener() {
			mCategoryCodes = FMLCategory.getInstance(mActivity).getCategoryCodes();
		}

		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			FMLPageSummary summary = mActivity.getPageSummary();
			summary.subtype = mCategoryCodes[itemPosition];
			mActivity.onPageSummaryChange();
			return true;
		}
	}

	private class TopFlopListener implements AdapterView.OnItemSelectedListener, ActionBar.TabListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			mTopFlopPeriodPosition = position;
			FMLPageSummary summary = mActivity.getPageSummary();
			// Example: with the "deserved" tab selected and the spinner at position 1, the subtype
			// becomes "deserved_week".
			summary.subtype = mTopFlopType + "_" + mTopFlopPeriod[position];
			mActivity.onPageSummaryChange();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// do nothing
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			mTopFlopType = (String) tab.getTag();
			FMLPageSummary summary = mActivity.getPageSummary();
			// The stored period is reused so that switching tabs keeps it; for example, "agreed"
			// with position 3 gives "agreed_all".
			summary.subtype = mTopFlopType + "_" + mTopFlopPeriod[mTopFlopPeriodPosition];
			mActivity.onPageSummaryChange();
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// do nothing
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// do nothing
		}
	}

	/**
	 * Maps a page type to a request code; unknown or null types give 0, e.g. "search" gives FMLConstants.Requests.SEARCH.
	 */
	public static int getRequestType(String type) {
		// request type based on page type
		return "most_recents".equals(type) ?
				FMLConstants.Requests.MOST_RECENTS :
				"tops_flops".equals(type) ?
					FMLConstants.Requests.TOP_FLOP :
					"categories".equals(type) ?
						FMLConstants.Requests.CATEGORY :
						"favorites".equals(type) ?
							FMLConstants.Requests.FAVORITES :
							"search".equals(type) ?
								FMLConstants.Requests.SEARCH :
								0;
	}
}
