/*
 * Classifies the device as a tablet from the screen-size bits of its configuration.
 */
package com.galretec.dev.fmydroid.utils;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceUtils {
	/**
	 * @return true on a large or xlarge screen
	 */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// The size constants are ordered, so xlarge passes too.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
