package com.galretec.dev.fmydroid.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galretec.dev.fmydroid.R;

/**
 * This layout displays a number of badges as a page indicator using
 * drawables. If mCount is too large, then use a textview to display current
 * position.
 */
public class BadgeIndicatorLayout extends LinearLayout {

    private static final int SIZE = 8;
    private static final int MARGIN = 8;

    private int mCount;
    private int mCurrentItem;
    private int mIndicatorSize;
    private int mIndicatorMargin;
    // A fresh layout holds no items, which setCount shows as drawables (fewer than 8).
    private boolean mDisplayDrawable = true;
    private TextView mTextView;

    public BadgeIndicatorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BadgeIndicatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BadgeIndicatorLayout(Context context) {
        super(context);
        init();
    }

    /**
     * Initialize layout parameters
     */
    private void init() {
        Resources res = getResources();
        // Converts 8dp to pixels for the screen density, so density 2.0 gives 16 px. The cast
        // drops any fraction.
        mIndicatorSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SIZE,
                res.getDisplayMetrics());
        mIndicatorMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN,
                res.getDisplayMetrics());
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);
    }

    /**
     * Initialize layout with the number of items to display as drawables or the
     * number itself.
     * 
     * @param count
     *            the number of items to indicate pages.
     */
    public void setCount(int count) {
        // An unchanged count rebuilds nothing, so the badge and text states set by setSelectedItem
        // are kept.
        if (count != mCount) {
            mCount = count;
            // Fewer than 8 items get one badge each; 8 or more switch to a single text such as
            // "current/total". For example, 7 items give seven badges and 8 give text.
            mDisplayDrawable = mCount < 8;
            if (mDisplayDrawable) {
                createDrawables();
            } else {
                createPage();
            }
        }
    }

    /**
     * This creates or updates a textview with the current page/total.
     */
    private void createPage() {
        // The text view is built once and kept, then re-added after removeAllViews on every call.
        if (mTextView == null) {
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mTextView = new TextView(getContext());
            mTextView.setLayoutParams(lp);
        }
        removeAllViews();
        addView(mTextView);
        // The position shown is one-based, so item 0 of 12 formats with 1 and 12.
        mTextView.setText(getResources().getString(R.string.fraction_formula, mCurrentItem + 1,
                mCount));
    }

    /**
     * This adds/replaces imageviews with proper drawables.
     */
    private void createDrawables() {
        removeAllViews();
        // One LayoutParams object is shared by every badge. It gives each badge a square of
        // mIndicatorSize with mIndicatorMargin on all four sides.
        LinearLayout.LayoutParams lp = new LayoutParams(mIndicatorSize, mIndicatorSize);
        lp.setMargins(mIndicatorMargin, mIndicatorMargin, mIndicatorMargin, mIndicatorMargin);
        for (int i = 0; i < mCount; i++) {
            ImageView iv = new ImageView(getContext());
            iv.setImageResource(R.drawable.badge_indicator);
            iv.setLayoutParams(lp);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(iv);
            // Only the badge at mCurrentItem is enabled, and that enabled state marks the current
            // page.
            iv.setEnabled(i == mCurrentItem);
        }
    }

    /**
     * Update item states according to the newer position.
     * 
     * @param currentItem
     *            zero-based item position in the collection.
     */
    public void setSelectedItem(int currentItem) {
        mCurrentItem = currentItem;
        if (mDisplayDrawable) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                getChildAt(i).setEnabled(i == mCurrentItem);
            }
        } else {
            // mTextView is created only in createPage, so this branch needs an earlier setCount of
            // 8 or more.
            mTextView.setText(getResources().getString(R.string.fraction_formula, mCurrentItem + 1,
                    mCount));
        }
    }

}
