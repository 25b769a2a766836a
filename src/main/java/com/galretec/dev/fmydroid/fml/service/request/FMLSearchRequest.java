/*
 * Fetches one page of search results: performRequest builds a URL from the item's page subtype and
 * page number, posts it with no body through the connection controller, and broadcasts the
 * returned bundle. The response action ends with the page number, so each page is broadcast under
 * its own action. On success the requesting item is attached to the bundle; on an error, onError
 * may return a result that ends the request before any broadcast.
 */
package com.galretec.dev.fmydroid.fml.service.request;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.FMLItem;
import com.galretec.dev.fmydroid.fml.service.FMLService;
import com.galretec.dev.fmydroid.fml.service.FMLServiceRequest;
import com.galretec.dev.fmydroid.fml.service.FMLServiceResult;
import com.galretec.dev.fmydroid.network.FMLConnectionController;

public class FMLSearchRequest extends FMLServiceRequest {
	
	private FMLItem mItem;
	
	public FMLSearchRequest(FMLService service, int startId, Intent intent) {
		super(service, startId, intent);
		mItem = intent.getParcelableExtra("item");
	}

	@Override
	protected String getResponseAction() {
		// Needs the "item" extra read in the constructor; page 2 gives an action ending in
		// search_2.
		return "com.galretec.dev.fmydroid.actions.search_" + mItem.pageNumber;
	}

	@Override
	protected FMLServiceResult performRequest() {
		
		String url = buildUrl();
		
		Bundle bundle = FMLConnectionController.getInstance(mService).postRequest(url, null);
		
		checkDataValidity(bundle);
		
		int error = bundle.getInt("error");
		
		if (error != FMLError.NONE) {
			FMLServiceResult result = onError(bundle, error);
			
			if (result != null) 
				return result;
		} else {
			// Only a successful bundle carries the item back; an error bundle that onError lets
			// through is broadcast without it.
			bundle.putParcelable("item", mItem);
		}
		
		notifyResponse(bundle);
		
		return buildResult();

	}	
	
	/**
	 * Builds the service URL.
	 * @return the search URL
	 */
	private String buildUrl() {
		Uri.Builder uriBuilder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();

		uriBuilder.appendPath("view");	
		uriBuilder.appendPath("search");
		uriBuilder.appendQueryParameter("search", mItem.page.subtype);
		uriBuilder.appendQueryParameter("page", Integer.toString(mItem.pageNumber));
		
		appendFMLParams(uriBuilder);
		appendUserParams(uriBuilder);
		
		return uriBuilder.build().toString();
	}
}
