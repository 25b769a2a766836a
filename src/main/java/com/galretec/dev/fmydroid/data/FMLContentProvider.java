/*
 * Exposes the app's SQLite tables to content resolvers, mapping each table's collection uri and
 * its numeric-id item uri to one integer code. That code indexes three parallel lookups, MIME
 * type, table name and base content uri, so every operation resolves its table and, for item
 * codes, an _id filter taken from the last path segment. Writes go through a writable database
 * from FMLOpenHelper and then notify observers unless the request uri carries silent_query=0. A
 * null uri yields null or zero rather than an error, while an unmatched uri throws.
 */
package com.galretec.dev.fmydroid.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.SparseArray;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.data.FMLContract.Badges;
import com.galretec.dev.fmydroid.data.FMLContract.CacheItems;
import com.galretec.dev.fmydroid.data.FMLContract.Drafts;
import com.galretec.dev.fmydroid.data.FMLContract.ServiceRequests;
import com.galretec.dev.fmydroid.data.FMLContract.V1_Stories;
import com.galretec.dev.fmydroid.data.FMLContract.V1_Users;

public class FMLContentProvider extends ContentProvider {
	/**
	 * These builders run during static initialization, above the code constants in source order;
	 * that works because the codes are compile-time constants inlined into the builders.
	 */
	private static final UriMatcher sUriMatcher = buildMatcher();
	private static final SparseArray<String> sUriTypes = buildUriTypes();
	private static final SparseArray<String> sUriTables = buildTables();
	private static final SparseArray<Uri> sBaseUris = buildBaseUris();

	/**
	 * Codes come in collection/item pairs and are keys in the matcher and in all three lookups; a
	 * new table needs an entry in each, or the lookups return null for its code.
	 */
	private static final int DRAFTS = 1;
	private static final int DRAFTS_ID = 2;
	private static final int CACHE_ITEMS = 3;
	private static final int CACHE_ITEMS_ID = 4;
	private static final int BADGES = 5;
	private static final int BADGES_ID = 6;
	private static final int SERVICE_REQUESTS = 7;
	private static final int SERVICE_REQUESTS_ID = 8;
	private static final int V1_USERS = 9;
	private static final int V1_USERS_ID = 10;
	private static final int V1_STORIES = 11;
	private static final int V1_STORIES_ID = 12;

	private FMLOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		final Context context = getContext();
		// Only constructs the helper; the database itself is opened on the first
		// getReadableDatabase or getWritableDatabase call in a query or write.
		mHelper = new FMLOpenHelper(context, FMLConstants.Database.DB_NAME, null,
				FMLConstants.Database.DB_VERSION);
		return true;
	}

	private static UriMatcher buildMatcher() {
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(FMLContract.AUTHORITY, "drafts", DRAFTS);
		// The # wildcard matches only a numeric segment, so drafts/5 maps to DRAFTS_ID while
		// drafts/abc matches nothing, which keeps the id later concatenated into SQL numeric. The
		// query string is not part of matching, so drafts?silent_query=0 still maps to DRAFTS.
		matcher.addURI(FMLContract.AUTHORITY, "drafts/#", DRAFTS_ID);
		matcher.addURI(FMLContract.AUTHORITY, "cache_items", CACHE_ITEMS);
		matcher.addURI(FMLContract.AUTHORITY, "cache_items/#", CACHE_ITEMS_ID);
		matcher.addURI(FMLContract.AUTHORITY, "badges", BADGES);
		matcher.addURI(FMLContract.AUTHORITY, "badges/#", BADGES_ID);
		matcher.addURI(FMLContract.AUTHORITY, "service_requests", SERVICE_REQUESTS);
		matcher.addURI(FMLContract.AUTHORITY, "service_requests/#", SERVICE_REQUESTS_ID);
		matcher.addURI(FMLContract.AUTHORITY, "fmd_users", V1_USERS);
		matcher.addURI(FMLContract.AUTHORITY, "fmd_users/#", V1_USERS_ID);
		matcher.addURI(FMLContract.AUTHORITY, "fmd_stories", V1_STORIES);
		matcher.addURI(FMLContract.AUTHORITY, "fmd_stories/#", V1_STORIES_ID);
		return matcher;
	}

	private static SparseArray<String> buildUriTypes() {
		// The capacity of 8 is only a starting size; the array grows as the twelve entries are
		// appended in ascending key order.
		final SparseArray<String> sparseArray = new SparseArray<String>(8);
		sparseArray.append(DRAFTS, Drafts.CONTENT_TYPE);
		sparseArray.append(DRAFTS_ID, Drafts.CONTENT_ITEM_TYPE);
		sparseArray.append(CACHE_ITEMS, CacheItems.CONTENT_TYPE);
		sparseArray.append(CACHE_ITEMS_ID, CacheItems.CONTENT_ITEM_TYPE);
		sparseArray.append(BADGES, Badges.CONTENT_TYPE);
		sparseArray.append(BADGES_ID, Badges.CONTENT_ITEM_TYPE);
		sparseArray.append(SERVICE_REQUESTS, ServiceRequests.CONTENT_TYPE);
		sparseArray.append(SERVICE_REQUESTS_ID, ServiceRequests.CONTENT_ITEM_TYPE);
		sparseArray.append(V1_USERS, V1_Users.CONTENT_TYPE);
		sparseArray.append(V1_USERS_ID, V1_Users.CONTENT_ITEM_TYPE);
		sparseArray.append(V1_STORIES, V1_Stories.CONTENT_TYPE);
		sparseArray.append(V1_STORIES_ID, V1_Stories.CONTENT_ITEM_TYPE);
		return sparseArray;
	}

	private static SparseArray<String> buildTables() {
		final SparseArray<String> sparseArray = new SparseArray<String>(8);
		sparseArray.append(DRAFTS, Drafts.TABLE_NAME);
		sparseArray.append(DRAFTS_ID, Drafts.TABLE_NAME);
		sparseArray.append(CACHE_ITEMS, CacheItems.TABLE_NAME);
		sparseArray.append(CACHE_ITEMS_ID, CacheItems.TABLE_NAME);
		sparseArray.append(BADGES, Badges.TABLE_NAME);
		sparseArray.append(BADGES_ID, Badges.TABLE_NAME);
		sparseArray.append(SERVICE_REQUESTS, ServiceRequests.TABLE_NAME);
		sparseArray.append(SERVICE_REQUESTS_ID, ServiceRequests.TABLE_NAME);
		sparseArray.append(V1_USERS, V1_Users.TABLE_NAME);
		sparseArray.append(V1_USERS_ID, V1_Users.TABLE_NAME);
		sparseArray.append(V1_STORIES, V1_Stories.TABLE_NAME);
		sparseArray.append(V1_STORIES_ID, V1_Stories.TABLE_NAME);
		return sparseArray;
	}

	private static SparseArray<Uri> buildBaseUris() {
		final SparseArray<Uri> sparseArray = new SparseArray<Uri>(8);
		sparseArray.append(DRAFTS, Drafts.CONTENT_URI);
		sparseArray.append(DRAFTS_ID, Drafts.CONTENT_URI);
		sparseArray.append(CACHE_ITEMS, CacheItems.CONTENT_URI);
		sparseArray.append(CACHE_ITEMS_ID, CacheItems.CONTENT_URI);
		sparseArray.append(BADGES, Badges.CONTENT_URI);
		sparseArray.append(BADGES_ID, Badges.CONTENT_URI);
		sparseArray.append(SERVICE_REQUESTS, ServiceRequests.CONTENT_URI);
		sparseArray.append(SERVICE_REQUESTS_ID, ServiceRequests.CONTENT_URI);
		sparseArray.append(V1_USERS, V1_Users.CONTENT_URI);
		sparseArray.append(V1_USERS_ID, V1_Users.CONTENT_URI);
		sparseArray.append(V1_STORIES, V1_Stories.CONTENT_URI);
		sparseArray.append(V1_STORIES_ID, V1_Stories.CONTENT_URI);
		return sparseArray;
	}

	@Override
	public String getType(Uri uri) {
		if (uri == null) {
			return null;
		} else {
			final int match = sUriMatcher.match(uri);
			final String type = sUriTypes.get(match);
			// An unmatched uri gives NO_MATCH, which has no entry in the lookup, so the null
			// result is turned into this exception.
			if (type == null) {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
			return type;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		final Cursor cursor;
		if (uri != null) {
			final int match = sUriMatcher.match(uri);
			if (match == UriMatcher.NO_MATCH) {
				throw new IllegalArgumentException("Unknown Uri: " + uri);
			} else {
				final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				qb.setTables(sUriTables.get(match));

				// For drafts/5 the builder adds _id=5 as a WHERE term joined with the caller's
				// selection, whose ? placeholders still bind to selectionArgs.
				if (isItem(match)) {
					qb.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
				}

				final SQLiteDatabase db = mHelper.getReadableDatabase();
				cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			}
		} else {
			cursor = null;
		}

		return cursor;
	}

	private boolean isItem(int uriCode) {
		final String type = sUriTypes.get(uriCode);
		// Item codes are recognized by their MIME type, whose item base type starts with
		// vnd.android.cursor.item, so a code's type entry decides whether the id filter is added.
		return type != null ? type.startsWith("vnd.android.cursor.item") : false;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final Uri newUri;
		if (uri != null) {
			final int code = sUriMatcher.match(uri);
			if (code == UriMatcher.NO_MATCH)
				throw new IllegalArgumentException("Unknown Uri: " + uri);
			else {
				final SQLiteDatabase db = mHelper.getWritableDatabase();
				// insertOrThrow raises SQLException on failure instead of returning -1, so no uri
				// is built for a failed row; an item uri inserts into the same table and its id
				// segment is ignored.
				final long insertId = db.insertOrThrow(sUriTables.get(code), null, values);
				// The new uri comes from the code's base uri, not the request uri: inserting into
				// drafts and getting row id 12 gives .../drafts/12, even when the request was
				// drafts/5.
				newUri = sBaseUris.get(code).buildUpon().appendPath(Long.toString(insertId))
						.build();

				final String silentQuery = uri.getQueryParameter("silent_query");
				// Only the exact value "0" silences the change notification; an absent parameter
				// or any other value, such as "1", still notifies observers of the new row's uri.
				if (silentQuery == null || !"0".equals(silentQuery)) {
					getContext().getContentResolver().notifyChange(newUri, null);
				}
			}
		} else {
			newUri = null;
		}

		return newUri;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		final int result;
		if (uri != null) {
			final int code = sUriMatcher.match(uri);
			if (code == UriMatcher.NO_MATCH) {
				throw new IllegalArgumentException("Unknown Uri: " + uri);
			} else {
				final SQLiteDatabase db = mHelper.getWritableDatabase();
				// For an item uri the id filter is added to the caller's clause: "category=?" on
				// drafts/5 becomes "(category=?) and _id=5".
				final String realWhere = isItem(code) ? appendId(where, uri.getLastPathSegment())
						: where;
				// Returns the number of rows deleted; observers are notified of the request uri
				// even when that count is 0.
				result = db.delete(sUriTables.get(code), realWhere, whereArgs);

				final String silentQuery = uri.getQueryParameter("silent_query");
				if (silentQuery == null || !"0".equals(silentQuery)) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
			}

		} else {
			result = 0;
		}

		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final int result;
		if (uri != null) {
			final int code = sUriMatcher.match(uri);
			if (code == UriMatcher.NO_MATCH) {
				throw new IllegalArgumentException("Unknown Uri: " + uri);
			} else {
				final SQLiteDatabase db = mHelper.getWritableDatabase();
				final String realSelection = isItem(code) ? appendId(selection,
						uri.getLastPathSegment()) : selection;
				// Same id rule as delete, e.g. an update on badges/3 with a null selection runs
				// with _id=3 alone; the result is the count of changed rows.
				result = db.update(sUriTables.get(code), values, realSelection, selectionArgs);

				final String silentQuery = uri.getQueryParameter("silent_query");
				if (silentQuery == null || !"0".equals(silentQuery)) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
			}
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * The caller's clause is parenthesized before the "and", so the id filter binds to all of it,
	 * OR terms included.
	 */
	private String appendId(String where, String id) {
		// The id is the matched numeric segment, so it is concatenated directly rather than bound
		// as an argument.
		final String idSelection = BaseColumns._ID + "=" + id;

		return where != null ? "(" + where + ") and " + idSelection : idSelection;
	}

}
