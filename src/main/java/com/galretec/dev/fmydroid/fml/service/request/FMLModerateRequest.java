/*
 * Handles story moderation in two modes chosen by the "load_data" extra: loading a batch of
 * stories to review, or submitting a yes or no vote on one story. Neither mode broadcasts a
 * response, which is why getResponseAction returns null. Loaded XML is parsed straight into the
 * shared FMLModerationController, and a vote's outcome is reported to it through
 * onModerationComplete. The controller is fetched once in the constructor and used by both paths.
 */
package com.galretec.dev.fmydroid.fml.service.request;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.FMLModerationController;
import com.galretec.dev.fmydroid.fml.service.FMLService;
import com.galretec.dev.fmydroid.fml.service.FMLServiceRequest;
import com.galretec.dev.fmydroid.fml.service.FMLServiceResult;
import com.galretec.dev.fmydroid.fml.xml.FMLXMLModerateParser;
import com.galretec.dev.fmydroid.network.FMLConnectionController;

public class FMLModerateRequest extends FMLServiceRequest {

    private Intent mIntent;
    private FMLModerationController mController;

    public FMLModerateRequest(FMLService service, int startId, Intent intent) {
        super(service, startId, intent);
        mIntent = intent;
        mController = FMLModerationController.getInstance(service);
    }

    @Override
    protected FMLServiceResult performRequest() {
        // An intent without the extra loads rather than submits.
        final boolean loadData = mIntent.getBooleanExtra("load_data", true);
        if (loadData) {
            return performLoadRequest();
        } else {
            return performSubmitRequest();
        }
    }

    private FMLServiceResult performLoadRequest() {
        // An id of 0, the default, leaves the id segment off the list URL. Example: id 42 gives
        // mod/list/<MODERATE_COUNT>/42, and id 0 gives mod/list/<MODERATE_COUNT>.
        long id = mIntent.getLongExtra("id", 0);
        final String url = buildLoadUrl(id);

        final Bundle response = FMLConnectionController.getInstance(mService).getRequest(url);
        checkDataValidity(response);

        final int error = response.getInt("error");
        if (error == FMLError.NONE) {
            String data = response.getString("data");

            FMLXMLModerateParser parser = new FMLXMLModerateParser();
            // On success the parser writes the parsed stories into the controller, not into the
            // response.
            parser.parseContent(mController, data);
        } else {
            final FMLServiceResult result = onError(response, error);
            if (result != null) {
                return result;
            }
            // The load failed: clearing the controller's flag lets the next screen load again.
            mController.notifyStoryLoaded();
        }

        return buildResult();
    }

    private FMLServiceResult performSubmitRequest() {
        final long id = mIntent.getLongExtra("id", 0);
        final boolean direction = mIntent.getBooleanExtra("direction", true);

        final String url = buildSubmitUrl(id, direction);

        final Bundle response = FMLConnectionController.getInstance(mService).getRequest(url);
        checkDataValidity(response);

        final int error = response.getInt("error");
        if (error == FMLError.NONE) {
            // Recorded in the response, but this path never broadcasts the response.
            response.putBoolean("direction", direction);
        } else {
            final FMLServiceResult result = onError(response, error);
            if (result != null) {
                return result;
            }
        }

        // Runs both on success and on errors that onError let through. It passes the raw error
        // code so the controller can tell the two apart.
        mController.onModerationComplete(error, id);

        return buildResult();
    }

    /**
     * Example: approving id 42 builds mod/yes/42 and rejecting it builds mod/no/42, with the vote
     * before the id, unlike the thumb URL.
     */
    private String buildSubmitUrl(final long id, final boolean direction) {
        Uri.Builder builder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();
        builder.appendPath("mod");
        if (direction) {
            builder.appendPath("yes");
        } else {
            builder.appendPath("no");
        }
        builder.appendPath(Long.toString(id));
        appendFMLParams(builder);
        appendUserParams(builder);

        return builder.build().toString();
    }

    private String buildLoadUrl(final long id) {
        Uri.Builder builder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();
        builder.appendPath("mod");
        builder.appendPath("list");
        builder.appendPath(FMLConstants.MODERATE_COUNT);
        if (id > 0) {
            builder.appendPath(Long.toString(id));
        }
        appendFMLParams(builder);
        appendUserParams(builder);

        return builder.build().toString();
    }

    @Override
    protected String getResponseAction() {
        return null;
    }

}
