/*
 * Fetches one page of the most recent stories through the FMLStoriesRequest flow, supplying only
 * the view/last URL and a page-specific broadcast action.
 */
package com.galretec.dev.fmydroid.fml.service.request;

import android.content.Intent;
import android.net.Uri;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.fml.service.FMLService;

public class FMLMostRecentRequest extends FMLStoriesRequest {

    public FMLMostRecentRequest(FMLService service, int startId, Intent intent) {
        super(service, startId, intent);
    }

    @Override
    protected String getResponseAction() {
        // Example: page 3 is requested from view/last/3 and broadcast as most_recents_3, so
        // listeners for other pages ignore it.
        return "com.galretec.dev.fmydroid.actions.most_recents_" + mItem.pageNumber;
    }

    @Override
    protected String buildUrl() {
        Uri.Builder builder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();
        builder.appendPath("view");
        builder.appendPath("last");
        builder.appendPath(Integer.toString(mItem.pageNumber));
        appendFMLParams(builder);
        appendUserParams(builder);

        return builder.build().toString();
    }

}
