/*
 * Fetches one page of illustrated stories through the FMLStoriesRequest flow. It overrides
 * onDataLoaded to clear and fill its own cache slot.
 */
package com.galretec.dev.fmydroid.fml.service.request;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.fml.service.FMLService;

public class FMLIllustratedRequest extends FMLStoriesRequest {

    public FMLIllustratedRequest(FMLService service, int startId, Intent intent) {
        super(service, startId, intent);
    }

    @Override
    protected void onDataLoaded(Bundle response) {
        // The cache is cleared before saving, so a refresh empties the illustrated cache and then
        // stores this page instead of wiping it right after.
        if (mClearCache) {
            mCacheController.clearIllustrated();
        }

        mCacheController.saveItem(mItem, response.getString("data"));

        // The page item travels with the response under "item", so receivers can tell which page
        // the data belongs to.
        response.putParcelable("item", mItem);
    }

    @Override
    protected String getResponseAction() {
        return "com.galretec.dev.fmydroid.actions.illustrated_" + mItem.pageNumber;
    }

    @Override
    protected String buildUrl() {
        Uri.Builder builder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();
        builder.appendPath("view");
        builder.appendPath("illustrated");
        builder.appendPath(Integer.toString(mItem.pageNumber));
        appendFMLParams(builder);
        appendUserParams(builder);

        return builder.build().toString();
    }

}
