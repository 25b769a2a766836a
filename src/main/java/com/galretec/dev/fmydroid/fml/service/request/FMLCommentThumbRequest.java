/*
 * Sends an up or down thumb vote for one item, with the item id and direction taken from the
 * intent. The result is broadcast under the thumb action. On success the direction is copied into
 * the response bundle, so receivers know which vote the server accepted.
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

public class FMLCommentThumbRequest extends FMLServiceRequest {

    private Intent mIntent;

    public FMLCommentThumbRequest(FMLService service, int startId, Intent intent) {
        super(service, startId, intent);
        mIntent = intent;
    }

    @Override
    protected FMLServiceResult performRequest() {
        final long id = mIntent.getLongExtra("id", 0);
        // A missing direction extra counts as an up vote.
        final boolean direction = mIntent.getBooleanExtra("direction", true);

        final String url = buildUrl(id, direction);

        final Bundle response = FMLConnectionController.getInstance(mService).getRequest(url);
        checkDataValidity(response);

        final int error = response.getInt("error");
        if (error == FMLError.NONE) {
            // The direction is set only on success, so an error bundle passed on after a null
            // onError carries no direction.
            response.putBoolean("direction", direction);
        } else {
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
        return "com.galretec.dev.fmydroid.actions.thumb";
    }

    private String buildUrl(final long id, final boolean direction) {
        Uri.Builder builder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();
        builder.appendPath("thumb");
        builder.appendPath(Long.toString(id));
        // Example: id 42 with direction false builds thumb/42/down, followed by the shared query
        // parameters.
        if (direction) {
            builder.appendPath("up");
        } else {
            builder.appendPath("down");
        }
        appendFMLParams(builder);
        appendUserParams(builder);

        return builder.build().toString();
    }

}
