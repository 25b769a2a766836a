/*
 * Returns a batch of random stories, taken from the local cache when allowed and available,
 * otherwise fetched from the server. Both sources end in a response broadcast under the random
 * action. Receivers must therefore handle either a server bundle or a locally built one holding a
 * parcelable list under "data".
 */
package com.galretec.dev.fmydroid.fml.service.request;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.data.cache.FMLCacheController;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.FMLStorySummary;
import com.galretec.dev.fmydroid.fml.service.FMLService;
import com.galretec.dev.fmydroid.fml.service.FMLServiceRequest;
import com.galretec.dev.fmydroid.fml.service.FMLServiceResult;
import com.galretec.dev.fmydroid.network.FMLConnectionController;

import java.util.ArrayList;

public class FMLRandomRequest extends FMLServiceRequest {

    /**
     * Read once in the constructor from "use_cache", defaulting to true.
     */
    private boolean mUseCache;

    private static final int RANDOM_STORIES = 20;

    public FMLRandomRequest(FMLService service, int startId, Intent intent) {
        super(service, startId, intent);
        mUseCache = intent.getBooleanExtra("use_cache", true);
    }

    @Override
    protected FMLServiceResult performRequest() {
        FMLCacheController cacheController = FMLCacheController.getInstance(mService);

        ArrayList<FMLStorySummary> items = null;
        if (mUseCache) {
            // A null from the cache, or a disabled cache, falls through to the network request.
            items = cacheController.getRandomCacheItem();
        }

        Bundle response;
        if (items == null) {
            final String url = buildUrl();

            response = FMLConnectionController.getInstance(mService).getRequest(url);
            checkDataValidity(response);

            final int error = response.getInt("error");
            if (error != FMLError.NONE) {
                final FMLServiceResult result = onError(response, error);
                if (result != null) {
                    return result;
                }
            }
        } else {
            response = new Bundle();
            response.putInt("error", FMLError.NONE);
            // This branch runs only when mUseCache is true, so the flag is always true here.
            // Server responses carry no use_cache key, which lets receivers tell the two sources
            // apart.
            response.putBoolean("use_cache", mUseCache);
            response.putParcelableArrayList("data", items);
        }

        notifyResponse(response);
        return buildResult();
    }

    @Override
    protected String getResponseAction() {
        return "com.galretec.dev.fmydroid.actions.random";
    }

    private String buildUrl() {
        Uri.Builder builder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();
        builder.appendPath("view");
        builder.appendPath("random");
        // The count segment is RANDOM_STORIES, giving view/random/20.
        builder.appendPath(Integer.toString(RANDOM_STORIES));
        appendFMLParams(builder);
        appendUserParams(builder);

        return builder.build().toString();
    }

}
