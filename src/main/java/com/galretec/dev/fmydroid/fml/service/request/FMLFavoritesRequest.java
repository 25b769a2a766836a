/*
 * Fetches one page of favorite stories through the shared FMLStoriesRequest flow, supplying only
 * the view/favorites URL and a page-specific broadcast action.
 */
package com.galretec.dev.fmydroid.fml.service.request;

import android.content.Intent;
import android.net.Uri;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.fml.service.FMLService;

public class FMLFavoritesRequest extends FMLStoriesRequest {

    public FMLFavoritesRequest(FMLService service, int startId, Intent intent) {
        super(service, startId, intent);
    }

    @Override
    protected String getResponseAction() {
        // The page number in the action keeps pages apart: page 2 is requested from
        // view/favorites/2 and broadcast as favorites_2.
        return "com.galretec.dev.fmydroid.actions.favorites_" + mItem.pageNumber;
    }

    @Override
    protected String buildUrl() {
        Uri.Builder builder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();
        builder.appendPath("view");
        builder.appendPath("favorites");
        builder.appendPath(Integer.toString(mItem.pageNumber));
        appendFMLParams(builder);
        appendUserParams(builder);

        return builder.build().toString();
    }

}
