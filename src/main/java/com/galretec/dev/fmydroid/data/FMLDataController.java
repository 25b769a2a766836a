/*
 * Keeps one shared data-access object for the app, built on the content resolver for badges, cache
 * items and drafts. It also reads stored credentials from SharedPreferences during a database
 * upgrade from version 1. Badges are upserted one by one and read back through a CursorLoader
 * sorted by date. Cache items are read eagerly into FMLItem lists, and drafts are saved, listed
 * and removed by row id. The database helper drives the upgrade steps. It calls
 * transferDataFromV1Tables first and then deleteV1Tables with the database it is already
 * upgrading.
 */
package com.galretec.dev.fmydroid.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.util.Pair;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.fml.FMLBadge;
import com.galretec.dev.fmydroid.fml.FMLItem;
import com.galretec.dev.fmydroid.fml.user.FMLUserService;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.util.ArrayList;

// singleton class
// manage the database
public class FMLDataController {

    /**
     * Created on the first getInstance call and kept for the life of the process; every later
     * caller shares it.
     */
    private static FMLDataController sInstance = null;

    /**
     * The context given on the first getInstance call; contexts passed later are ignored, so
     * callers should pass a long-lived one.
     */
    private Context mContext;

    // v1 shared preferences
    private final String FMD_PREFS_FILE = "FMD_Shared_Preferences_file_xyz";
    /**
     * Keys under which the version 1 login was kept in the preferences file named above.
     */
    private final String FMD_USERNAME = "FMD_username_prefs";
    private final String FMD_PASSWORD = "FMD_password_prefs";

    /**
     * Columns read for cache items; FMLItem.buildFromCursor reads the cursor built from this list,
     * so its order matters to that method.
     */
    private static final String[] CACHE_ITEMS_PROJ = new String[] {
            "_id",
            "type",
            "pagetype",
            "page",
            "story_id",
            "content",
            "timestamp"
    };

    private static final String CACHE_ITEMS_SORT = "timestamp DESC";

    public static final String[] DRAFT_PROJECTION = new String[] {
            "_id",
            "text",
            "category",
            "date_modified"
    };
    /**
     * Positions inside DRAFT_PROJECTION, e.g. "text" is entry 1 after "_id"; change both together
     * or readers get the wrong column.
     */
    public static final int DRAFT_PROJ_TEXT = 1;
    public static final int DRAFT_PROJ_CATEGORY = 2;
    public static final int DRAFT_PROJ_DATE = 3;
    private static final String DRAFT_SORT = "date_modified DESC";
    /**
     * The sort string carries "LIMIT 3", so the dashboard gets only the three most recently
     * modified drafts when the provider passes the sort order on to SQLite.
     */
    private static final String DRAFT_SORT_DASHBOARD = "date_modified DESC LIMIT 3";

    public static final String[] BADGE_PROJECTION = new String[] {
            "_id",
            "name",
            "description",
            "type",
            "date"
    };
    /**
     * Positions inside BADGE_PROJECTION, kept in step with its order the same way as the draft
     * indices.
     */
    public static final int BADGE_PROJ_NAME = 1;
    public static final int BADGE_PROJ_DESCRIPTION = 2;
    public static final int BADGE_PROJ_TYPE = 3;
    public static final int BADGE_PROJ_DATE = 4;
    private static final String BADGE_SORT = "date ASC";

    private FMLDataController(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so two threads racing on first use cannot build two instances.
     */
    public static synchronized FMLDataController getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new FMLDataController(context);
        }
        return sInstance;
    }

    // FMLOpenHelper stuff
    public void transferDataFromV1Tables() {
        // Runs the user step before the stories step; the stories step only logs.
        transferDataFromV1User();

        transferDataFromV1Stories();
    }

    // FMLOpenHelper stuff
    public void deleteV1Tables(SQLiteDatabase db) {
        // Works on the database handed in by the upgrade instead of opening one, since it runs
        // while the helper is still upgrading. Each DROP uses IF EXISTS, so it does not fail when
        // a version 1 table is already gone.
        FMLLog.d(getClass(), "deleteV1Tables");
        String command = "DROP TABLE IF EXISTS " + "fmd_stories";
        FMLLog.d(getClass(), "deleteV1Tables: " + command);
        db.execSQL(command);
        command = "DROP TABLE IF EXISTS " + "fmd_users";
        FMLLog.d(getClass(), "deleteV1Tables: " + command);
        db.execSQL(command);
    }

    // v1
    private Pair<String, String> loadCurrentUser() {
        // Returns null unless both username and password are non-empty; when either is missing,
        // the whole preferences file is cleared so the half-stored login is not read again.
        Pair<String, String> user = null;

        SharedPreferences settings = mContext.getSharedPreferences(FMD_PREFS_FILE, Context.MODE_PRIVATE);
        String username = settings.getString(FMD_USERNAME, null);
        String password = settings.getString(FMD_PASSWORD, null);
        /* check both credentials are available */
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            user = new Pair<String, String>(username, password);
        }
        else {
            // just leave
            settings.edit().clear().apply();
        }

        return user;
    }

    // FMLOpenHelper stuff
    private void transferDataFromV1User() {
        // Does not copy the user into a table. It starts FMLUserService with a SIGN_IN request
        // carrying the trimmed credentials, so the sign-in can fetch the badges. Nothing happens
        // when no complete login was stored.
        FMLLog.d(getClass(), "transferDataFromV1User");

        // grab the user
        Pair<String, String> user = loadCurrentUser();
        if(user != null) {
            String username = user.first;
            String password = user.second;

            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                // send login to the server to obtain the badges
                Intent loginIntent = new Intent(mContext, FMLUserService.class);
                loginIntent.putExtra("request_type", FMLConstants.Requests.SIGN_IN);
                loginIntent.putExtra("username", username.trim());
                loginIntent.putExtra("password", password.trim());
                mContext.startService(loginIntent);
            }
        }
    }

    // FMLOpenHelper stuff
    // do nothing actually
    private void transferDataFromV1Stories() {
        // Stories are deliberately not carried over; deleteV1Tables drops their table afterwards.
        FMLLog.d(getClass(), "transferDataFromV1Stories do nothing actually");
    }

    // user
    public void logout() {
        // delete all the badges
        mContext.getContentResolver().delete(FMLContract.Badges.CONTENT_URI, null, null);
    }

    /**
     * Upserts each badge by id: it first updates the row at CONTENT_URI plus the id, and inserts
     * only when no row was updated. For example, badge 42 with no stored row updates 0 rows, so
     * _id 42 is added to the values and the badge is inserted. The id is put in only for the
     * insert, because the update already targets it through the URI.
     */
    public void saveBadges(ArrayList<FMLBadge> items) {
        FMLLog.d(getClass(), "saveBadges: " + items.size());
        Uri uri;
        int updated;
        ContentResolver resolver = mContext.getContentResolver();
        for(FMLBadge item:items) {
            uri = Uri.withAppendedPath(
                    FMLContract.Badges.CONTENT_URI,
                    Long.toString(item.id));
            // try to update
            ContentValues values = item.buildContentValues();
            updated = resolver.update(uri, values, null, null);
            if(updated == 0) {
                // else insert
                values.put("_id", item.id);
                resolver.insert(FMLContract.Badges.CONTENT_URI, values);
            }
        }
    }

    /**
     * Returns every badge with BADGE_PROJECTION, oldest date first; read columns with the
     * BADGE_PROJ_* indices.
     */
    public CursorLoader getBadgeLoader() {
        return new CursorLoader(mContext,
                FMLContract.Badges.CONTENT_URI,
                BADGE_PROJECTION,
                null,
                null,
                BADGE_SORT);
    }

    /**
     * Deletes every badge row; logout does the same delete.
     */
    public void removeBadges() {
        mContext.getContentResolver().delete(
                FMLContract.Badges.CONTENT_URI,
                null,
                null);
    }

    /**
     * Returns every cache item, newest timestamp first. Returns null, not an empty list, when the
     * query gives no cursor or no rows, so callers must check for null. The cursor is closed
     * before returning.
     */
    public ArrayList<FMLItem> getCacheItems() {
        ArrayList<FMLItem> result = null;

        Cursor cursor = mContext.getContentResolver().query(
                FMLContract.CacheItems.CONTENT_URI,
                CACHE_ITEMS_PROJ,
                null,
                null,
                CACHE_ITEMS_SORT);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new ArrayList<FMLItem>();

                do {
                    FMLItem item = new FMLItem();
                    item.buildFromCursor(cursor);
                    result.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Same as getCacheItems, but only rows whose pagetype equals pageType; the value goes in as a
     * bound argument, not into the SQL text.
     */
    public ArrayList<FMLItem> getPageTypeCacheItems(String pageType) {
        ArrayList<FMLItem> result = null;

        Cursor cursor = mContext.getContentResolver().query(
                FMLContract.CacheItems.CONTENT_URI,
                CACHE_ITEMS_PROJ,
                "pagetype" + "=?",
                new String[]{pageType},
                CACHE_ITEMS_SORT);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new ArrayList<FMLItem>();

                do {
                    FMLItem item = new FMLItem();
                    item.buildFromCursor(cursor);
                    result.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Same as getCacheItems, but only rows whose type is "illustrated".
     */
    public ArrayList<FMLItem> getIllustratedCacheItems() {
        ArrayList<FMLItem> result = null;

        Cursor cursor = mContext.getContentResolver().query(
                FMLContract.CacheItems.CONTENT_URI,
                CACHE_ITEMS_PROJ,
                "type" + "=?",
                new String[]{"illustrated"},
                CACHE_ITEMS_SORT);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new ArrayList<FMLItem>();

                do {
                    FMLItem item = new FMLItem();
                    item.buildFromCursor(cursor);
                    result.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return result;
    }

    // drafts
    /**
     * Create a new CursorLoader to retrieve the drafts on the db.
     *
     * @return The CursorLoader.
     */
    public CursorLoader getDraftsLoader() {
        return new CursorLoader(mContext,
                FMLContract.Drafts.CONTENT_URI,
                DRAFT_PROJECTION,
                null,
                null,
                DRAFT_SORT);
    }

    /**
     * Create a new CursorLoader to retrieve three last modified drafts on the db, used by the dashboard.
     *
     * @return The CursorLoader.
     */
    public CursorLoader getDraftsLoaderDashboard() {
        return new CursorLoader(mContext,
                FMLContract.Drafts.CONTENT_URI,
                DRAFT_PROJECTION,
                null,
                null,
                DRAFT_SORT_DASHBOARD);
    }

    /**
     * Save a draft on the db.
     *
     * @param draft It's the content of the note being stored on the db
     * @param category It's the category of the note being stored on the db
     * @param id It's the draft id, positive when previously stored, or 0 when it's the first time
     * @return The draft id being saved/updated
     */
    public long saveDraft(String draft, String category, long id) {
        // Stamps date_modified with the current time on each save, so the newest edit sorts first
        // in both draft loaders.
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues(3);
        values.put("text", draft);
        values.put("category", category);
        values.put("date_modified", System.currentTimeMillis());

        // if the drafted note is old i.e. previously stored, update it, if new, store it
        if (id > 0) {
            // An existing draft is updated in place, and the id passed in is returned whether or
            // not a row matched.
            Uri uri = Uri.withAppendedPath(
                    FMLContract.Drafts.CONTENT_URI,
                    Long.toString(id));
            resolver.update(uri, values, null, null);
        } else {
            // A new draft's id is read from the last path segment of the URI the insert returns;
            // for example, a segment of "17" returns 17. A missing or non-numeric segment returns
            // 0, which callers can treat as "not saved".
            Uri uri = resolver.insert(FMLContract.Drafts.CONTENT_URI, values);
            String lastId = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(lastId) && TextUtils.isDigitsOnly(lastId)) {
                id = Long.parseLong(lastId);
            } else {
                // something went completely wrong
                id = 0;
            }
        }

        return id;
    }

    /**
     * Removes a specific draft note from the db.
     *
     * @param id It's the draft id, which is unique
     */
    public void removeDraft(long id) {
        // Ids of 0 or below are ignored, matching the 0 that saveDraft uses for a draft never
        // stored.
        if(id > 0) {
            Uri uri = Uri.withAppendedPath(FMLContract.Drafts.CONTENT_URI, Long.toString(id));
            mContext.getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * Removes all the notes being stored on the db.
     */
    public void removeDrafts() {
        // Deletes every draft row.
        mContext.getContentResolver().delete(FMLContract.Drafts.CONTENT_URI, null, null);
    }
}
