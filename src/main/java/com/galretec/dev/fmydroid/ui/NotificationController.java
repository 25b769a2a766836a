/*
 * Turns a service's result intent into an error notification whenever FMLError yields a message
 * for it, and ignores intents without one. One instance is shared across the process. It keeps
 * only the application context, so it holds no activity alive.
 */
package com.galretec.dev.fmydroid.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.fml.FMLError;

/**
 * Tells the user, by a notification, of a failed request whose screen is gone.
 */
public class NotificationController {
	private static NotificationController sInstance;

	private Context mContext;

	private NotificationController(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized NotificationController getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NotificationController(context);
		}
		return sInstance;
	}

	public void onServiceIntent(Intent intent) {
		String message = FMLError.getErrorMessage(mContext, intent);
		// A null message posts nothing.
		if (message == null) {
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(android.R.drawable.stat_notify_error)
				.setContentTitle(mContext.getString(R.string.app_name))
				.setContentText(message)
				.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id comes from the action's hash, so a later failure with the same action replaces
		// the earlier notification. Intents without an action all share id 0.
		manager.notify(intent.getAction() == null ? 0 : intent.getAction().hashCode(), builder.build());
	}
}
