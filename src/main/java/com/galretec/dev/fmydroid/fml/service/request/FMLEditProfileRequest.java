/*
 * Submits profile edits as a URL-encoded form POST to account/update. Title, city, country and
 * description come from string extras, and the birthdate comes from a long extra in milliseconds.
 * performRequest stores them in fields first, because buildWritableData reads those fields to
 * build the body. The response then goes through the usual validity check and onError handling and
 * is broadcast under the edit_profile action.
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
import com.galretec.dev.fmydroid.network.StringWriteableData;

import java.net.URLEncoder;
import java.util.Calendar;

public class FMLEditProfileRequest extends FMLServiceRequest {

    private String mTitle;
    private String mTown;
    private String mCountry;
    private String mDescription;
    /**
     * Long.MIN_VALUE marks an absent birthdate; any other value is sent as separate day, month and
     * year fields.
     */
    private long mBirthdate;

    private Intent mIntent;

    public FMLEditProfileRequest(FMLService service, int startId, Intent intent) {
        super(service, startId, intent);
        mIntent = intent;
    }

    @Override
    protected FMLServiceResult performRequest() {
        mTitle = mIntent.getStringExtra("title");
        // The intent key is "city", and the value is sent under the same form name.
        mTown = mIntent.getStringExtra("city");
        mCountry = mIntent.getStringExtra("country");
        mDescription = mIntent.getStringExtra("description");
        // A missing extra leaves the birthdate at Long.MIN_VALUE, so the date fields are left out
        // of the body.
        mBirthdate = mIntent.getLongExtra("birthdate", Long.MIN_VALUE);

        final String url = buildUrl();

        final FMLWritableData data = buildWritableData();

        final Bundle response = FMLConnectionController.getInstance(mService).postRequest(url, data);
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

    @Override
    protected String getResponseAction() {
        return "com.galretec.dev.fmydroid.actions.edit_profile";
    }

    private String buildUrl() {
        Uri.Builder builder = Uri.parse(FMLConstants.Server.ADDRESS).buildUpon();
        builder.appendPath("account");
        builder.appendPath("update");
        appendFMLParams(builder);
        appendUserParams(builder);

        return builder.build().toString();
    }

    /**
     * Each field is added only when non-null, with '&' written only once something comes before
     * it. Example: title "A B", country "FR" and nothing else give title=A+B&country=FR, since
     * URLEncoder turns a space into '+'.
     */
    private FMLWritableData buildWritableData() {
        FMLWritableData data = null;
        try {
            StringBuilder builder = new StringBuilder();

            if (mTitle != null) {
                builder.append("title=" + URLEncoder.encode(mTitle, "UTF-8"));
            }
            if (mTown != null) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append("city=" + URLEncoder.encode(mTown, "UTF-8"));
            }
            if (mCountry != null) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append("country=" + URLEncoder.encode(mCountry, "UTF-8"));
            }
            if (mDescription != null) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append("description=" + URLEncoder.encode(mDescription, "UTF-8"));
            }
            if (mBirthdate > Long.MIN_VALUE) {
                // Calendar.getInstance uses the device's default time zone, so the day sent is the
                // local date of the stored instant. Near midnight this can differ from the UTC
                // date.
                final Calendar c = Calendar.getInstance();
                c.setTimeInMillis(mBirthdate);

                if (builder.length() > 0) {
                    builder.append('&');
                }
                String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
                builder.append("day=" + URLEncoder.encode(day, "UTF-8"));

                // Always true here because day was just appended; the check only follows the same
                // pattern as the other fields.
                if (builder.length() > 0) {
                    builder.append('&');
                }
                // Calendar.MONTH is 0-based; the server takes the month as 1 to 12.
                String month = Integer.toString(c.get(Calendar.MONTH) + 1);
                builder.append("month=" + URLEncoder.encode(month, "UTF-8"));

                if (builder.length() > 0) {
                    builder.append('&');
                }
                String year = Integer.toString(c.get(Calendar.YEAR));
                builder.append("year=" + URLEncoder.encode(year, "UTF-8"));
            }
            // With no fields set, the form body is the empty string.
            data = new StringWriteableData(builder.toString(), "application/x-www-form-urlencoded");
        } catch (Exception e) {
        }

        return data;
    }

}
