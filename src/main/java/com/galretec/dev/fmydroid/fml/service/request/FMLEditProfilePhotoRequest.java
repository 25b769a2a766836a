/*
 * Uploads a new JPEG profile photo or deletes the current one, depending on the boolean "photo"
 * extra. The upload path posts a multipart body built from the file named in the "data" extra,
 * while the delete path is a plain GET. Both responses pass through the same validity check and
 * onError handling, then are broadcast under the edit_profile_photo action.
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
import com.galretec.dev.fmydroid.network.FMLWritableData;
import com.galretec.dev.fmydroid.network.FileWriteableData;
import com.galretec.dev.fmydroid.network.MimeMultipartWriteableData;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FMLEditProfilePhotoRequest extends FMLServiceRequest {

    private static final String JPEG_CONTENT_TYPE = "image/jpeg";

    /**
     * Set at the start of each performRequest; true selects upload and false selects delete.
     */
    private boolean mUpdatingPhoto;
    /**
     * Read only when uploading, and buildData uses it, so it must be assigned before buildData
     * runs.
     */
    private String mPhotoName;

    private Intent mIntent;

    public FMLEditProfilePhotoRequest(FMLService service, int startId, Intent intent) {
        super(service, startId, intent);
        mIntent = intent;
    }

    @Override
    protected FMLServiceResult performRequest() {
        FMLConnectionController controller = FMLConnectionController.getInstance(mService);

        // Defaults to false, so an intent without the extra deletes the photo.
        mUpdatingPhoto = mIntent.getBooleanExtra("photo", false);

        Bundle response;
        if (mUpdatingPhoto) {
            mPhotoName = mIntent.getStringExtra("data");

            final String url = buildUpdatePhotoUrl();

            final FMLWritableData data = buildData();
            response = controller.postRequest(url, data);
        } else {
            final String url = buildDeletePhotoUrl();
            response = controller.getRequest(url);
        }

        checkDataValidity(response);

        final int error = response.getInt("error");
        if (error != FMLError.NONE) {
            final FMLServiceResult result = onError(response, error);
            if (result != null) {
                return result;
            }
        }

        notifyResponse(response);
        return buildResult();
    }

    private FMLWritableData buildData() {
        MimeMultipartWriteableData data = new MimeMultipartWriteableData();

        // The single part is named "photo" and typed image/jpeg whatever the file actually holds.
        FileWriteableData image = new FileWriteableData(JPEG_CONTENT_TYPE, mPhotoName);
        image.setName("photo");
        data.addPart(image);

        // The body is also rendered into a memory buffer through writeToDebug, only to log it as
        // UTF-8 text. The returned data object is what postRequest sends.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            data.writeToDebug(output);
            FMLLog.d(getClass(), output.toString("utf-8"));
        } catch (IOException e) {
        }

        return data;
    }

    @Override
    protected String getResponseAction() {
        return "com.galretec.dev.fmydroid.actions.edit_profile_photo";
    }

    private String buildUpdatePhotoUrl() {
        Uri.Builder builder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();
        builder.appendPath("account");
        builder.appendPath("uplaod");
        appendFMLParams(builder);
        appendUserParams(builder);
        return builder.build().toString();
    }

    /**
     * Uses the same account path as the upload URL, with a trailing delete segment.
     */
    private String buildDeletePhotoUrl() {
        Uri.Builder builder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();
        builder.appendPath("account");
        builder.appendPath("uplaod");
        builder.appendPath("delete");
        appendFMLParams(builder);
        appendUserParams(builder);
        return builder.build().toString();
    }

}
