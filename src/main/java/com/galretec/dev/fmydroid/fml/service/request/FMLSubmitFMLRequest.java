/*
 * Submits a new story from a draft: performRequest reads the text, category and draft id extras,
 * sends them as query parameters on a GET to the submit path, and broadcasts the response on the
 * submit action. The local draft is deleted only when the server reports no error; on failure it
 * is kept and onError decides whether to stop or to broadcast the error bundle.
 */
package com.galretec.dev.fmydroid.fml.service.request;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.data.FMLDataController;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.service.FMLService;
import com.galretec.dev.fmydroid.fml.service.FMLServiceRequest;
import com.galretec.dev.fmydroid.fml.service.FMLServiceResult;
import com.galretec.dev.fmydroid.network.FMLConnectionController;

public class FMLSubmitFMLRequest extends FMLServiceRequest {

	private Intent mIntent;
	
	public FMLSubmitFMLRequest(FMLService service, int startId, Intent intent) {
		super(service, startId, intent);
		mIntent = intent;
	}

	@Override
	protected String getResponseAction() {
		return "com.galretec.dev.fmydroid.actions.submit";
	}

	@Override
	protected FMLServiceResult performRequest() {
		
		String data = mIntent.getStringExtra("data");
		String category = mIntent.getStringExtra("category");
		// A missing draft id yields 0, which is still passed to removeDraft on success.
		long draftId = mIntent.getLongExtra("draft_id", 0);
		
		String url = buildUrl(data, category);
		
		Bundle bundle = FMLConnectionController.getInstance(mService).getRequest(url);
		
		checkDataValidity(bundle);
		
		int error = bundle.getInt("error");
		
		if (error == FMLError.NONE) {
			FMLDataController.getInstance(mService).removeDraft(draftId);
		} else {
			FMLServiceResult result = onError(bundle, error);
			
			if (result != null) 
				return result;
		}
		
		notifyResponse(bundle);
		
		return buildResult();		
	}
	
	/**
	 * Builds the service URL.
	 * @return the submit URL
	 */
	private String buildUrl(String data, String category) {
		Uri.Builder uriBuilder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();

		uriBuilder.appendPath("submit");	
		// The author always comes from the user manager; the text travels in the URL itself,
		// percent-encoded by the builder.
		uriBuilder.appendQueryParameter("author", mUserManager.getUsername());
		uriBuilder.appendQueryParameter("cat", category);
		uriBuilder.appendQueryParameter("text", data);
		
		String email = mUserManager.getEmail();
		
		// The mail parameter is left out for a null or empty email rather than sent blank.
		if (!TextUtils.isEmpty(email)) {
			uriBuilder.appendQueryParameter("mail", email);
		}
		
		appendFMLParams(uriBuilder);
		appendUserParams(uriBuilder);
		
		return uriBuilder.build().toString();
	}
}
