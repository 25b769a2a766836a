/*
 * Shows a splash logo and custom-font title, then after a 1500 ms delay opens the dashboard on
 * tablets or the most-recent stories list otherwise, and finishes itself. A static flag set on the
 * first launch makes later creations in the same process skip straight to the next screen. The
 * delayed launch is tied to the logo view's queue, posted in onResume and removed in onPause.
 */
package com.galretec.dev.fmydroid.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.utils.DeviceUtils;
import com.galretec.dev.fmydroid.utils.FMLLog;

public class SplashActivity extends BaseActivity {
	private ImageView mLogo;
	/**
	 * Being static, this flag lasts for the life of the process, not of one activity instance.
	 */
	private static boolean SPLASH_DISPLAYED = false;
	/**
	 * Kept in a field so onPause can remove the exact Runnable that onResume posted.
	 */
	private final Runnable mLaunchNextActivity = new Runnable() {
		@Override
		public void run() {
			launchNextActivity();
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDisableTracking = true;
        setContentView(R.layout.activity_splash);
        
        mLogo = (ImageView) findViewById(R.id.splash_image);
        
        TextView textview = (TextView) findViewById(R.id.splash_text);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Napa_SF_Bold.ttf");
        // The title keeps its default typeface if the font cannot be loaded.
        if(tf != null) {
        	textview.setTypeface(tf);
        }
        
        // Skip the splash delay once it has been displayed
        if(SPLASH_DISPLAYED) {
        	launchNextActivity();
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stories, menu);
        return true;
    }


	@Override
	protected void onResume() {
		super.onResume();
		
		// The 1500 ms delay applies only when onCreate has not already launched the next screen
		// and finished. onPause removes it, so a resume never leaves a second one queued.
		mLogo.postDelayed(mLaunchNextActivity, 1500);
	}

	@Override
	protected void onPause() {
		mLogo.removeCallbacks(mLaunchNextActivity);
		super.onPause();
	}
	
	private void launchNextActivity() {
		// Set before launching, so any later splash in this process skips the delay.
		SPLASH_DISPLAYED = true;
		
		// Launch the appropriate activity
		if(DeviceUtils.isTablet(SplashActivity.this)) {
			startActivity(new Intent(SplashActivity.this, DashboardActivity.class));
		} else {
			Intent intent = new Intent(SplashActivity.this, StoriesActivity.class);
			// Phones open the stories screen on the most-recent list with an empty subtype and
			// matching title.
			intent.putExtra("type", "most_recents");
			intent.putExtra("subtype", "");
			intent.putExtra("action_bar_title_id", R.string.most_recents);
        	startActivity(intent);
		}
		
		// Finishing removes the splash, so Back from the next screen does not return to it.
		finish();
	}
	
	@Override
    protected void onUserManagerChange(Bundle bundle) {
        FMLLog.d(getClass(), "onUserManagerChange: nothing to do");
    }
}
