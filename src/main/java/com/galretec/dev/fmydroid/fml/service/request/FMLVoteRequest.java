/*
 * Casts a vote on a story: performRequest reads the story id and direction extras, sends a GET to
 * vote/{id}/agree or vote/{id}/deserved, and broadcasts the response on the vote action. The
 * direction is echoed into the bundle only on success, while the id is added whenever the bundle
 * is broadcast, so receivers can tell which story a failure belongs to.
 */
package com.galretec.dev.fmydroid.fml.service.request;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.service.FMLService;
import com.galretec.dev.fmydroid.fml.service.FMLServiceRequest;
import com.galretec.dev.fmydroid.fml.service.FMLServiceResult;
import com.galretec.dev.fmydroid.network.FMLConnectionController;

public class FMLVoteRequest extends FMLServiceRequest {

	private Intent mIntent;
	
	public FMLVoteRequest(FMLService service, int startId, Intent intent) {
		super(service, startId, intent);
		mIntent = intent;
	}

	@Override
	protected String getResponseAction() {
		return "com.galretec.dev.fmydroid.actions.vote";
	}

	@Override
	protected FMLServiceResult performRequest() {
		
		long storyId = mIntent.getLongExtra("id", 0);
		boolean direction = mIntent.getBooleanExtra("direction", true);
		
		String url = buildUrl(storyId, direction);
		
		Bundle bundle = FMLConnectionController.getInstance(mService).getRequest(url);
		
		checkDataValidity(bundle);
		
		int error = bundle.getInt("error");
		
		if (error == FMLError.NONE)
			bundle.putBoolean("direction", direction);
		else {
			// Calls the three-argument onError with false, the same path the stories requests
			// take.
			FMLServiceResult result = onError(bundle, error, false);
			
			if (result != null) 
				return result;
		}
		
		bundle.putLong("id", storyId);
		
		notifyResponse(bundle);
		
		return buildResult();		
	}
	
	/**
	 * Builds the service URL, voting "agree" or "deserved" depending on direction.
	 * @return the vote URL
	 */
	private String buildUrl(long storyId, boolean direction) {
		Uri.Builder uriBuilder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();

		uriBuilder.appendPath("vote");	
		uriBuilder.appendPath(Long.toString(storyId));
		
		// true means agree and false deserved, so a missing direction extra votes agree.
		if (direction)
			uriBuilder.appendPath("agree");
		else
			uriBuilder.appendPath("deserved");	
		
		appendFMLParams(uriBuilder);
		appendUserParams(uriBuilder);
		
		return uriBuilder.build().toString();
	}
}
