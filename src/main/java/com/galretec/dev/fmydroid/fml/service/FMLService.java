/*
 * Turns each start request into a concrete request object, chosen by the intent's "request_type"
 * integer extra, and lets running requests show short messages to the user. The base class calls
 * createRequest from onStartCommand and hands the object to the executor, whose pool threads run
 * it. Requests reach displayMessage from those pool threads, through onError. The message is then
 * posted to a Handler made in onCreate, so onCreate must run before any message is shown.
 */
package com.galretec.dev.fmydroid.fml.service;

import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.fml.service.request.FMLCategoriesRequest;
import com.galretec.dev.fmydroid.fml.service.request.FMLCommentRequest;
import com.galretec.dev.fmydroid.fml.service.request.FMLCommentThumbRequest;
import com.galretec.dev.fmydroid.fml.service.request.FMLEditProfilePhotoRequest;
import com.galretec.dev.fmydroid.fml.service.request.FMLEditProfileRequest;
import com.galretec.dev.fmydroid.fml.service.request.FMLFavoritesRequest;
import com.galretec.dev.fmydroid.fml.service.request.FMLIllustratedRequest;
import com.galretec.dev.fmydroid.fml.service.request.FMLModerateRequest;
import com.galretec.dev.fmydroid.fml.service.request.FMLMostRecentRequest;
import com.galretec.dev.fmydroid.fml.service.request.FMLProfileRequest;
import com.galretec.dev.fmydroid.fml.service.request.FMLRandomRequest;
import com.galretec.dev.fmydroid.fml.service.request.FMLSearchRequest;
import com.galretec.dev.fmydroid.fml.service.request.FMLServiceRequestTest;
import com.galretec.dev.fmydroid.fml.service.request.FMLServiceRequestTest2;
import com.galretec.dev.fmydroid.fml.service.request.FMLSetFavoritedRequest;
import com.galretec.dev.fmydroid.fml.service.request.FMLStoryRequest;
import com.galretec.dev.fmydroid.fml.service.request.FMLSubmitFMLRequest;
import com.galretec.dev.fmydroid.fml.service.request.FMLTopFlopRequest;
import com.galretec.dev.fmydroid.fml.service.request.FMLVoteRequest;
import com.galretec.dev.fmydroid.utils.FMLLog;

public class FMLService extends FMLServiceBase {

	/**
	 * Bound to the looper of the thread that ran onCreate, which for a service is the main thread,
	 * so every Toast is shown there and not on a pool thread.
	 */
	private Handler mHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set only after super.onCreate has built the lock, executor and start-id set;
		// displayMessage depends on this field being assigned.
		mHandler = new Handler();
	}

	@Override
	protected FMLServiceRequest createRequest(int startId, Intent intent) {
		FMLServiceRequest request;

		// A missing extra selects the test request.
		int requestType = intent.getIntExtra("request_type", FMLConstants.Requests.TEST_1);
		// Every case passes the same three arguments. The startId is carried into the result, so
		// the base class can call stopSelf for this start once the monitor takes that result.
		switch (requestType) {
		// News
		case FMLConstants.Requests.MOST_RECENTS:
			request = new FMLMostRecentRequest(this, startId, intent);
			break;
			
		case FMLConstants.Requests.TOP_FLOP:
			request = new FMLTopFlopRequest(this, startId, intent);
			break;
			
		case FMLConstants.Requests.CATEGORY:
			request = new FMLCategoriesRequest(this, startId, intent);
			break;
			
		case FMLConstants.Requests.FAVORITES:
			request = new FMLFavoritesRequest(this, startId, intent);
			break;
			
		case FMLConstants.Requests.RANDOM:
			request = new FMLRandomRequest(this, startId, intent);
			break;
			
		case FMLConstants.Requests.ILLUSTRATED:
			request = new FMLIllustratedRequest(this, startId, intent);
			break;
			
		case FMLConstants.Requests.SEARCH:
			request = new FMLSearchRequest(this, startId, intent);
			break;
			
		case FMLConstants.Requests.SUBMIT:
			request = new FMLSubmitFMLRequest(this, startId, intent);
			break;
			
		// Comments
		case FMLConstants.Requests.SUBMIT_COMMENT:
			request = new FMLCommentRequest(this, startId, intent);
			break;
			
		case FMLConstants.Requests.THUMB:
			request = new FMLCommentThumbRequest(this, startId, intent);
			break;
			
		case FMLConstants.Requests.VOTE:
			request = new FMLVoteRequest(this, startId, intent);
			break;
			
		case FMLConstants.Requests.SET_FAVORITE:
			request = new FMLSetFavoritedRequest(this, startId, intent);
			break;
			
		case FMLConstants.Requests.STORY:
			request = new FMLStoryRequest(this, startId, intent);
			break;
			
		case FMLConstants.Requests.MODERATE:
			request = new FMLModerateRequest(this, startId, intent);
			break;
			
		case FMLConstants.Requests.PROFILE:
			request = new FMLProfileRequest(this, startId, intent);
			break;
			
		case FMLConstants.Requests.EDIT_PROFILE:
			request = new FMLEditProfileRequest(this, startId, intent);
			break;
			
		case FMLConstants.Requests.EDIT_PROFILE_PHOTO:
			request = new FMLEditProfilePhotoRequest(this, startId, intent);
			break;

		case FMLConstants.Requests.TEST_2:
			request = new FMLServiceRequestTest2(this, startId, intent);
			break;	

		case FMLConstants.Requests.TEST_1:
			request = new FMLServiceRequestTest(this, startId, intent);
			break;

		// DEFAULT
		default:
			// Any value not listed above, for example 99, builds the same test request as TEST_1,
			// so request is always assigned before the log line.
			request = new FMLServiceRequestTest(this, startId, intent);
		}

		// Logs the raw type number, including values that fell to the default case.
		FMLLog.d(this.getClass(), "createRequest: type " + requestType);
		return request;

	}

	/**
	 * Called on pool threads by FMLServiceRequest.onError. A Toast has to be made on a thread with
	 * a looper, and pool threads have none, so the work is posted to mHandler.
	 */
	public void displayMessage(final String message) {
		mHandler.post(new Runnable() {

			public void run() {
				// FMLService.this is needed because inside the anonymous Runnable, plain this is
				// the Runnable and not a Context.
				Toast.makeText(FMLService.this, message, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}
}
