/*
 * Loads one story with its comments, reusing its parent's cached-fetch flow but keying the cache
 * on a filename built once from the item. buildUrl targets view followed by the story id,
 * optionally followed by a comment count from the app settings. A forced refresh removes only this
 * story's cache file instead of a whole page type.
 */
package com.galretec.dev.fmydroid.fml.service.request;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.data.FMLAppSettings;
import com.galretec.dev.fmydroid.fml.FMLItem;
import com.galretec.dev.fmydroid.fml.service.FMLService;

public class FMLStoryRequest extends FMLStoriesRequest {
	
	private String mFilename;
	
	public FMLStoryRequest(FMLService service, int startId, Intent intent) {
		super(service, startId, intent);
		
		// Cache the filename which is used multiple times
		mFilename = FMLItem.buildFileName(mItem);
	}

	@Override
	protected String getResponseAction() {
		return "com.galretec.dev.fmydroid.actions.story";
	}

	@Override
	protected String buildUrl() {

		Uri.Builder uriBuilder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();

		uriBuilder.appendPath("view");	
		uriBuilder.appendPath(Long.toString(mItem.story.id));
		
		int commentNumber =  FMLAppSettings.getInstance(mService).getCommentNumber();
		
		// Zero, negative values and Integer.MAX_VALUE add no segment; a setting of 50 gives
		// view/{id}/50.
		if (commentNumber > 0 && commentNumber < Integer.MAX_VALUE) {
			uriBuilder.appendPath(Integer.toString(commentNumber));
		}

		appendFMLParams(uriBuilder);
		appendUserParams(uriBuilder);

		return uriBuilder.build().toString();
	}
	
	protected FMLItem getCachedItem() {
		
		String filename = TextUtils.isEmpty(mItem.content) ? mFilename : mItem.content;
		return mCacheController.getCacheItem(filename);
	}
	
	protected void onDataLoaded(Bundle bundle)
	{
		if (mClearCache) {
			// A new item has been loaded, we can discard the old cache
			mCacheController.removeItemFromFilename(mFilename);
		}

		// At this point, we've fetched the item, we save it to cache
		mCacheController.saveItem(mItem, bundle.getString("data"));

		bundle.putParcelable("item", mItem);
	}
}
