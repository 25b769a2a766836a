/*
 * Base for requests that load a page of stories with a cache in front: performRequest first looks
 * up a cached item, broadcasts it directly when present and no refresh was asked, and otherwise
 * fetches buildUrl from the network. Subclasses supply buildUrl and the response action and may
 * override the cache lookup and saving steps. A successful fetch is saved to cache before
 * broadcasting; a failed refresh falls back to the cached copy when one exists.
 */
package com.galretec.dev.fmydroid.fml.service.request;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galretec.dev.fmydroid.data.cache.FMLCacheController;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.FMLItem;
import com.galretec.dev.fmydroid.fml.service.FMLService;
import com.galretec.dev.fmydroid.fml.service.FMLServiceRequest;
import com.galretec.dev.fmydroid.fml.service.FMLServiceResult;
import com.galretec.dev.fmydroid.network.FMLConnectionController;

public abstract class FMLStoriesRequest extends FMLServiceRequest {

	protected FMLItem mItem;
	protected FMLCacheController mCacheController;
	/**
	 * Set from the "clear_cache" extra; true forces a network fetch even on a cache hit and, after
	 * a successful fetch, drops the older cache.
	 */
	protected boolean mClearCache;
	
	public FMLStoriesRequest(FMLService service, int startId, Intent intent) {
		super(service, startId, intent);

		mItem = intent.getParcelableExtra("item");
		mClearCache = intent.getBooleanExtra("clear_cache", false);
		mCacheController = FMLCacheController.getInstance(mService);
	}

	@Override
	protected FMLServiceResult performRequest() {

		FMLItem fmlItem = getCachedItem();

		Bundle bundle;

		// A missing cached item or a forced refresh goes to the network; otherwise the cached item
		// is broadcast without any request.
		if (fmlItem == null || mClearCache) {

			String url = buildUrl();

			bundle = FMLConnectionController.getInstance(mService).getRequest(url);

			checkDataValidity(bundle);

			int error = bundle.getInt("error");

			if (error == FMLError.NONE) {
				// Saving item to the cache
				onDataLoaded(bundle);
			} else {
				// Example: clear_cache true, a cached item and a network error broadcast the
				// cached item as a success; with no cached item, the error goes to onError.
				Bundle cachedItemBundle = buildCachedItem(fmlItem);

				if (cachedItemBundle != null) {
					// We computed the item from the cache.
					// The bundle is already filled
					bundle = cachedItemBundle;
				} else {
					FMLServiceResult result = onError(bundle, error);

					if (result != null) 
						 return result;
				}
			} 
			
		} else {
			bundle = buildItem(fmlItem);
		}
		
		notifyResponse(bundle);
		
		return buildResult();
	}
	
	/**
	 * Handles an error by delegating to onError with the third argument set to false.
	 * 
	 * @param bundle The bundle containing the error information. 
	 * @param error The current error.
	 */
	@Override
	protected FMLServiceResult onError(Bundle bundle, int error) {
		// Every error handled by this family goes through the three-argument onError with false,
		// including those reached from performRequest.
		return onError(bundle, error, false);
	}
	
	protected FMLItem getCachedItem() {
		// An item with content uses it as the cache filename; otherwise the name is derived from
		// the item.
		String filename = TextUtils.isEmpty(mItem.content) ? FMLItem.buildFileName(mItem) : mItem.content;
		return mCacheController.getCacheItem(filename);
	}
	
	/**
	 * Builds a success bundle given a parameter {@link FMLItem}.
	 * @param item an {@link FMLItem} retrieved from the cache.
	 * @return the success bundle
	 */
	protected Bundle buildItem(FMLItem item) {
		Bundle bundle = new Bundle();
		bundle.putInt("error", FMLError.NONE);
		bundle.putParcelable("item", item);
		return bundle;
	}
	
	/**
	 * Builds a {@link Bundle} with the given item, only if clear cache is requested.
	 * Used as a fallback when the request fails.
	 * 
	 * @param item the cached item, may be null
	 * @return the bundle, or null
	 */
	protected Bundle buildCachedItem(FMLItem item) {
		return (item != null && mClearCache) ? buildItem(item) : null;
	}
	
	protected abstract String buildUrl();
	
	protected void onDataLoaded(Bundle bundle) {
		
		// Clearing runs only after a successful fetch, so a failed refresh keeps the old cache
		// available for the fallback.
		if (mClearCache) {
			// A new item has been loaded, we can discard the old cache
			mCacheController.clearPageByType(mItem.page.toString());
		}
		
		// At this point, we've fetched the item, we save it to cache
		mCacheController.saveItem(mItem, bundle.getString("data"));

		bundle.putParcelable("item", mItem);
	}
}
