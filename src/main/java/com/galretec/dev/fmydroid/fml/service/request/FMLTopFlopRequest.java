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
		
		int idx = subtype.lastIndexOf("_");
		
		String page = subtype.substring(0, idx);
		String category = subtype.substring(idx + 1);
		
		String categoryName = null;
		
		if ("agreed".equals(page))
			categoryName = "top";
		else if ("deserved".equals(page))
			categoryName = "flop";
		
		if (!"all".equals(category))
			categoryName += "_"+category;
		
		uriBuilder.appendPath(categoryName);
		uriBuilder.appendPath(Integer.toString(mItem.pageNumber));
		
		appendFMLParams(uriBuilder);
		appendUserParams(uriBuilder);

		return uriBuilder.build().toString();
	}
}
