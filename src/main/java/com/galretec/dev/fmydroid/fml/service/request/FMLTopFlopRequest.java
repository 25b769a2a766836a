/*
 * Loads a page of top or flop stories through its parent's cached-fetch flow, turning the item's
 * subtype into a server path segment. The response action embeds both subtype and page number, so
 * each list and page is broadcast separately.
 */
package com.galretec.dev.fmydroid.fml.service.request;

import android.content.Intent;
import android.net.Uri;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.fml.service.FMLService;

public class FMLTopFlopRequest extends FMLStoriesRequest {

	public FMLTopFlopRequest(FMLService service, int startId, Intent intent) {
		super(service, startId, intent);
	}

	@Override
	protected String getResponseAction() {
		return new StringBuilder("com.galretec.dev.fmydroid.actions.tops_flops_").append(mItem.page.subtype)
				.append("_").append(mItem.pageNumber).toString();
	}

	@Override
	protected String buildUrl() {
		Uri.Builder uriBuilder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();

		uriBuilder.appendPath("view");	
		
		// Subtype has the form "{type}_{period}"
		String subtype = mItem.page.subtype;
		
		// The subtype needs an underscore; splitting at the last one lets the type part itself
		// contain underscores. Example: agreed_week gives top_week, deserved_all gives flop, and
		// page 3 is then appended as the next segment.
		int idx = subtype.lastIndexOf("_");
		
		String topFlopType = subtype.substring(0, idx);
		String period = subtype.substring(idx + 1);
		
		String pathSegment = null;
		
		if ("agreed".equals(topFlopType))
			pathSegment = "top";
		else if ("deserved".equals(topFlopType))
			pathSegment = "flop";
		
		if (!"all".equals(period))
			pathSegment += "_"+period;
		
		uriBuilder.appendPath(pathSegment);
		uriBuilder.appendPath(Integer.toString(mItem.pageNumber));
		
		appendFMLParams(uriBuilder);
		appendUserParams(uriBuilder);

		return uriBuilder.build().toString();
	}
}
