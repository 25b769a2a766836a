/*
 * Loads the registered user's account details, or clears the token when nobody is registered. For
 * a registered user it fetches account/infos and lets FMLXMLUserParser apply the XML to the user
 * manager. It then replaces the server bundle with one carrying only the parsed error code and
 * optional data. Unless onError or a token retry ends the request, the result is broadcast under
 * the profile action.
 */
package com.galretec.dev.fmydroid.fml.service.request;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.FMLItem;
import com.galretec.dev.fmydroid.fml.service.FMLService;
import com.galretec.dev.fmydroid.fml.service.FMLServiceRequest;
import com.galretec.dev.fmydroid.fml.service.FMLServiceResult;
import com.galretec.dev.fmydroid.fml.xml.FMLXMLUserParser;
import com.galretec.dev.fmydroid.network.FMLConnectionController;

public class FMLProfileRequest extends FMLServiceRequest {

    private FMLItem mItem;

    public FMLProfileRequest(FMLService service, int startId, Intent intent) {
        super(service, startId, intent);
    }

    @Override
    protected FMLServiceResult performRequest() {
        Bundle response;

        if (mUserManager.isRegistered()) {
            final String url = buildUrl();

            response = FMLConnectionController.getInstance(mService).getRequest(url);

            final int error = response.getInt("error");
            if (error == FMLError.NONE) {
                FMLXMLUserParser parser = new FMLXMLUserParser(mUserManager, mService);

                // The parser's pair holds the error code first and an optional data string second.
                Pair<Integer, String> result = parser.parseContent(response.getString("data"));

                // A fresh bundle drops the raw XML and any other server keys, so receivers see
                // only error and data.
                response = new Bundle();
                response.putInt("error", result.first);

                if (result.second != null) {
                    response.putString("data", result.second);
                }

                // Uses the parsed code, not the connection's code; a non-null result returns
                // before anything is broadcast.
                final FMLServiceResult retry = checkTokenAndRetry(result.first);
                if (retry != null) {
                    return retry;
                }
            } else {
                final FMLServiceResult result = onError(response, error);
                if (result != null) {
                    return result;
                }
            }
        } else {
            // Unregistered users make no network call: the token is cleared and success is
            // reported.
            mUserManager.setToken(null, 1);

            response = new Bundle();
            response.putInt("error", FMLError.NONE);
        }

        notifyResponse(response);
        return buildResult();
    }

    @Override
    protected String getResponseAction() {
        return "com.galretec.dev.fmydroid.actions.profile";
    }

    private String buildUrl() {
        Uri.Builder builder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();
        builder.appendPath("account");
        builder.appendPath("infos");
        builder.appendQueryParameter("login", mUserManager.getUsername());
        appendFMLParams(builder);
        appendUserParams(builder);

        return builder.build().toString();
    }

}
