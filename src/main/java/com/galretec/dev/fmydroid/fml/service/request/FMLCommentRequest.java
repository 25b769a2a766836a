/*
 * Sends a comment on an item as a GET URL, taking the text, item id and optional reply target from
 * the launching intent. performRequest reads the extras, builds the URL and sends it. It then
 * either returns what onError gives back or broadcasts the server bundle under the submit_comment
 * action.
 */
package com.galretec.dev.fmydroid.fml.service.request;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.service.FMLService;
import com.galretec.dev.fmydroid.fml.service.FMLServiceRequest;
import com.galretec.dev.fmydroid.fml.service.FMLServiceResult;
import com.galretec.dev.fmydroid.network.FMLConnectionController;

public class FMLCommentRequest extends FMLServiceRequest {

    private Intent mIntent;

    public FMLCommentRequest(FMLService service, int startId, Intent intent) {
        super(service, startId, intent);
        mIntent = intent;
    }

    @Override
    protected FMLServiceResult performRequest() {
        final String comment = mIntent.getStringExtra("data");
        final long id = mIntent.getLongExtra("id", 0);
        // Both ids default to 0 when the extra is absent, and an in_reply_to of 0 keeps the reply
        // parameter off the URL.
        final long inReplyTo = mIntent.getLongExtra("in_reply_to", 0);

        final String url = buildUrl(comment, id, inReplyTo);

        final Bundle response = FMLConnectionController.getInstance(mService).getRequest(url);
        checkDataValidity(response);

        final int error = response.getInt("error");
        if (error != FMLError.NONE) {
            // A null from onError means the error bundle is still broadcast through notifyResponse
            // below instead of ending the request here.
            final FMLServiceResult result = onError(response, error);
            if (result != null) {
                return result;
            }
        }

        notifyResponse(response);
        return buildResult();
    }

    @Override
    protected String getResponseAction() {
        return "com.galretec.dev.fmydroid.actions.submit_comment";
    }

    private String buildUrl(final String comment, final long id, final long inReplyTo) {
        Uri.Builder builder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();
        builder.appendPath("comment");
        builder.appendQueryParameter("id", Long.toString(id));
        builder.appendQueryParameter("text", comment);
        // Example: id 7 with inReplyTo 0 yields comment?id=7&text=... followed by the shared
        // parameters, while inReplyTo 12 adds in_reply_to=12 before them.
        if (inReplyTo > 0) {
            builder.appendQueryParameter("in_reply_to", Long.toString(inReplyTo));
        }
        appendFMLParams(builder);
        appendUserParams(builder);

        return builder.build().toString();
    }

}
