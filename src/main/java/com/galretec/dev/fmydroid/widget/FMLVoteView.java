/*
 * Inflates a vote layout into this view, showing an arrow icon beside a count label, and styles
 * both from XML attributes once, during construction. The direction attribute picks the arrow.
 * Background, text size and text colour attributes override the inflated views, and backgrounds
 * fall back to fixed colours. Afterwards setVote only rewrites the label, and getDirection reports
 * the stored direction.
 */
package com.galretec.dev.fmydroid.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galretec.dev.fmydroid.R;

public class FMLVoteView extends LinearLayout {

    /**
     * These match the integer values read from the direction attribute, so UP selects the up arrow
     * and any other value the down arrow.
     */
    public static final int UP = 1;
    public static final int DOWN = 0;

    private ImageView mImageView;
    private TextView mTextView;
    private int mDirection;

    @SuppressLint("NewApi")
    public FMLVoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor preview nothing is inflated or read, so the child views stay null
        // and mDirection keeps its default of 0, which equals DOWN.
        if (!isInEditMode()) {
            LayoutInflater.from(context).inflate(R.layout.view_vote, this);
            mTextView = (TextView) findViewById(R.id.text);
            mImageView = (ImageView) findViewById(R.id.icon);
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.FMLVoteView);
            // The direction defaults to UP. Any value other than UP gets the down arrow.
            mDirection = typedArray.getInt(R.styleable.FMLVoteView_direction,
                    UP);

            int resId = mDirection == UP ? R.drawable.up_arrow
                    : R.drawable.down_arrow;

            mImageView.setImageResource(resId);

            Drawable background = typedArray
                    .getDrawable(R.styleable.FMLVoteView_iconBackground);
            if (background != null) {
                // setBackground exists only from API 16. Older devices use setBackgroundDrawable,
                // which is why the constructor suppresses the NewApi lint check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mImageView.setBackground(background);
                } else {
                    mImageView.setBackgroundDrawable(background);
                }

            } else {
                // Without an iconBackground attribute the icon gets a fixed colour rather than the
                // inflated layout's background.
                mImageView.setBackgroundResource(R.color.light_blue_green);
            }

            // A size is applied only when the layout gives a positive pixel value. The default of 0
            // keeps the size from the inflated layout.
            int textSize = typedArray.getDimensionPixelSize(
                    R.styleable.FMLVoteView_android_textSize, 0);
            if (textSize > 0) {
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            ColorStateList clist = typedArray
                    .getColorStateList(R.styleable.FMLVoteView_android_textColor);

            // A layout without a text colour keeps the inflated view's own.
            if (clist != null) {
                mTextView.setTextColor(clist);
            }

            background = typedArray
                    .getDrawable(R.styleable.FMLVoteView_textBackground);

            if (background != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mTextView.setBackground(background);
                } else {
                    mTextView.setBackgroundDrawable(background);
                }

            } else {
                // Without a textBackground attribute the label likewise gets a fixed colour.
                mTextView.setBackgroundResource(R.color.transparent_light_gray);
            }

            mTextView.setGravity(Gravity.CENTER);
            // The array is recycled only after its last read.
            typedArray.recycle();
        }
    }

    public void setVote(int vote) {
        // Shows the vote in decimal with a sign only when negative, so -3 displays as "-3" and 12
        // as "12".
        mTextView.setText(Integer.toString(vote));
    }

    public int getDirection() {
        return mDirection;
    }

}
