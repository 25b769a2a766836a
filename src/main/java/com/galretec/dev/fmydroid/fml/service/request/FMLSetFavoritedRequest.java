/*
 * Adds or removes a story from the account favourites: performRequest reads the story id and
 * direction extras, sends a GET to account/favorites/add or delete followed by the id, and
 * broadcasts the response on the set_favorite action. Unless onError returns a result, the bundle
 * carries the direction and id back, so receivers learn which story and which change it concerned
 * even on failure.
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

public class FMLSetFavoritedRequest extends FMLServiceRequest {
	
	private Intent mIntent;
	
	public FMLSetFavoritedRequest(FMLService service, int startId, Intent intent) {
		super(service, startId, intent);
		mIntent = intent;
	}

	@Override
	protected String getResponseAction() {
		return "com.galretec.dev.fmydroid.actions.set_favorite";
	}

	@Override
	protected FMLServiceResult performRequest() {
		
		// A missing "id" extra yields 0 and a missing "direction" yields true, which asks to add
		// story 0.
		long storyId = mIntent.getLongExtra("id", 0);
		boolean isFavorited = mIntent.getBooleanExtra("direction", true);
		
		String url = buildUrl(storyId, isFavorited);
		
		Bundle bundle = FMLConnectionController.getInstance(mService).getRequest(url);
		
		checkDataValidity(bundle);
		
		int error = bundle.getInt("error");
		
		if (error != FMLError.NONE) {
			FMLServiceResult result = onError(bundle, error);
			
			if (result != null) 
				return result;
		}
		
		// Written on success and on errors that onError passes through, unlike the vote request,
		// which sets direction only on success.
		bundle.putBoolean("direction", isFavorited);		
		bundle.putLong("id", storyId);
		
		notifyResponse(bundle);
		
		return buildResult();
	}
	
	/**
	 * Builds the service URL, adding or deleting the favorite depending on isFavorited.
	 * @return the favorites URL
	 */
	private String buildUrl(long storyId, boolean isFavorited) {
		Uri.Builder uriBuilder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();

		uriBuilder.appendPath("account");	
		uriBuilder.appendPath("favorites");
		
		// true adds and false deletes; id 42 with false gives account/favorites/delete/42 before
		// the shared parameters.
		if (isFavorited)
			uriBuilder.appendPath("add");
		else
			uriBuilder.appendPath("delete");

		uriBuilder.appendPath(Long.toString(storyId));
		
		appendFMLParams(uriBuilder);
		appendUserParams(uriBuilder);
		
		return uriBuilder.build().toString();
	}
}
