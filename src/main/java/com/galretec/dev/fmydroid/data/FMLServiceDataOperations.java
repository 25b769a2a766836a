/*
 * Tracks a Service's pending requests in the service_requests table and hands out request ids.
 * saveRequest records a start id against a request id, deleteRequest removes one request's rows,
 * and clearRequests stops older start ids before emptying the table. getRequestId numbers requests
 * upward in a static counter, which it seeds from the largest stored request_id.
 */
package com.galretec.dev.fmydroid.data;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galretec.dev.fmydroid.utils.FMLLog;

public class FMLServiceDataOperations {
    /**
     * Last request id handed out in this process; 0 means it has not yet been seeded from the
     * table.
     */
    private static int sCounter = 0;
    private static final String[] COUNTER_PROJECTION = new String[] {
            "max(request_id)" };

    public static void saveRequest(Service service, int startId, int requestId) {
        ContentValues values = new ContentValues(2);
        values.put("start_id", startId);
        values.put("request_id", requestId);
        service.getContentResolver().insert(FMLContract.ServiceRequests.CONTENT_URI, values);
    }

    /**
     * Returns the number of rows deleted, so a caller can tell whether the request was still
     * recorded.
     */
    public static int deleteRequest(Service service, int requestId) {
        String selection = "request_id" + "=" + requestId;
        return service.getContentResolver().delete(
                FMLContract.ServiceRequests.CONTENT_URI,
                selection, null);
    }

    /**
     * Calls stopSelf only for recorded start ids lower than startId, leaving the current start and
     * later ones running. Then it deletes every row, including ones for startId and above.
     */
    public static void clearRequests(Service service, int startId) {
        ContentResolver resolver = service.getContentResolver();

        Cursor cursor = resolver.query(
                FMLContract.ServiceRequests.CONTENT_URI,
                new String[] { "start_id" },
                null, null, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    FMLLog.d(FMLServiceDataOperations.class, "clearRequests : calling service.stopself(startId) " + id);
                    // do not stopSelf if it's the current one or a later one
                    if(id < startId)
                        service.stopSelf(id);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        resolver.delete(FMLContract.ServiceRequests.CONTENT_URI, null, null);
    }

    // seeds the counter from the highest stored request id on first use
    public static int getRequestId(Context context) {
        // Reads max(request_id) only when the counter is still 0. For example, a stored maximum of
        // 5 makes this call return 6 and the next call 7, without querying again.
        if(sCounter == 0) {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(
                    FMLContract.ServiceRequests.CONTENT_URI,
                    COUNTER_PROJECTION,
                    null, null, null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    sCounter = cursor.getInt(0);
                }
                cursor.close();
            }
        }
        return ++sCounter;
    }
}
