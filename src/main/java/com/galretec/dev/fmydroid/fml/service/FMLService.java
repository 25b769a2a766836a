package com.galretec.dev.fmydroid.fml.service;

import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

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

/**
 * Maps the "request_type" extra of each start intent to a concrete request, and shows Toasts on
 * behalf of requests running on pool threads.
 */
public class FMLService extends FMLServiceBase {

	private Handler mHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created in onCreate, which runs on the main thread, so posted Runnables run on the main
		// looper where a Toast can be shown.
		mHandler = new Handler();
	}

	@Override
	protected FMLServiceRequest createRequest(int startId, Intent intent) {
		FMLServiceRequest request;

		// A missing extra gives -1, which selects the test request.
		int requestType = intent.getIntExtra("request_type", -1);
		switch (requestType) {
		// News
		case 1:
			request = new FMLMostRecentRequest(this, startId, intent);
			break;
			
		case 2:
			request = new FMLTopFlopRequest(this, startId, intent);
			break;
			
		case 3:
			request = new FMLCategoriesRequest(this, startId, intent);
			break;
			
		case 4:
			request = new FMLFavoritesRequest(this, startId, intent);
			break;
			
		case 5:
			request = new FMLRandomRequest(this, startId, intent);
			break;
			
		case 6:
			request = new FMLIllustratedRequest(this, startId, intent);
			break;
			
		case 7:
			request = new FMLSearchRequest(this, startId, intent);
			break;
			
		case 50:
			request = new FMLSubmitFMLRequest(this, startId, intent);
			break;
			
		// Comments
		case 51:
			request = new FMLCommentRequest(this, startId, intent);
			break;
			
		case 52:
			request = new FMLCommentThumbRequest(this, startId, intent);
			break;
			
		case 53:
			request = new FMLVoteRequest(this, startId, intent);
			break;
			
		case 54:
			request = new FMLSetFavoritedRequest(this, startId, intent);
			break;
			
		case 100:
			request = new FMLStoryRequest(this, startId, intent);
			break;
			
		case 110:
			request = new FMLModerateRequest(this, startId, intent);
			break;
			
		case 300:
			request = new FMLProfileRequest(this, startId, intent);
			break;
			
		case 301:
			request = new FMLEditProfileRequest(this, startId, intent);
			break;
			
		case 302:
			request = new FMLEditProfilePhotoRequest(this, startId, intent);
			break;

		case -2:
			request = new FMLServiceRequestTest2(this, startId, intent);
			break;	

		case -1:
			request = new FMLServiceRequestTest(this, startId, intent);
			break;

		// DEFAULT
		default:
			// Unknown types still get a request, so every start id is submitted and later reaches
			// onRequestComplete.
			request = new FMLServiceRequestTest(this, startId, intent);
		}

		FMLLog.d(this.getClass(), "createRequest: type " + requestType);
		return request;

	}

	/**
	 * Requests call this from executor threads; the Toast is posted to mHandler instead of being
	 * shown on the calling thread.
	 */
	public void displayMessage(final String message) {
		mHandler.post(new Runnable() {

			public void run() {
				Toast.makeText(FMLService.this, message, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}
}
