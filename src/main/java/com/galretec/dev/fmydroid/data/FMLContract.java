/*
 * Defines the names shared by the content provider and the SQL it runs: the provider authority,
 * one content uri per table, the MIME types the provider reports, and the column names. Each table
 * pairs a column-name interface with a class that also implements BaseColumns, so Drafts._ID and
 * Drafts.TEXT resolve through one type. The classes with createTable return a CREATE TABLE
 * statement for their table. Each CONTENT_URI path is the table's TABLE_NAME, which must equal the
 * literal path the provider registers in its matcher.
 */
package com.galretec.dev.fmydroid.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class FMLContract {
	public static final String AUTHORITY = "com.galretec.dev.fmydroid.data";
	private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	public interface DraftsColumns {
		String TEXT = "text";
		String CATEGORY = "category";
		String DATE_MODIFIED = "date_modified";
	}

	public static class Drafts implements BaseColumns, DraftsColumns {
		public static final String TABLE_NAME = "drafts";

		/**
		 * CURSOR_DIR_BASE_TYPE is vnd.android.cursor.dir and CURSOR_ITEM_BASE_TYPE is
		 * vnd.android.cursor.item; the provider's isItem relies on the item prefix to add an _id
		 * filter, so the two must keep these bases.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.fmydroid.data.drafts";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.fmydroid.data.drafts";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(TABLE_NAME).build();

		public static final String createTable() {
			// IF NOT EXISTS makes a repeated run a no-op, so a changed column list here does not
			// alter a table that already exists.
			final StringBuilder sqlQuery = new StringBuilder("CREATE TABLE IF NOT EXISTS ");

			sqlQuery.append(TABLE_NAME);
			sqlQuery.append(" (");
			// AUTOINCREMENT keeps SQLite from reusing the id of a deleted last row, so an item uri
			// such as drafts/7 never comes to name a different draft later.
			sqlQuery.append(BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sqlQuery.append(TEXT + " INTEGER, ");
			sqlQuery.append(CATEGORY + " INTEGER, ");
			sqlQuery.append(DATE_MODIFIED + " INTEGER");
			sqlQuery.append(");");

			return sqlQuery.toString();
		}
	}

	public interface CacheItemsColumns {
		String TYPE = "type";
		String PAGETYPE = "pagetype";
		String PAGE = "page";
		String STORY_ID = "story_id";
		String TIMESTAMP = "timestamp";
		String CONTENT = "content";
	}

	public static class CacheItems implements BaseColumns, CacheItemsColumns {
		public static final String TABLE_NAME = "cache_items";

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.fmydroid.data.cache_items";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.fmydroid.data.cache_items";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(TABLE_NAME).build();

		public static final String createTable() {
			final StringBuilder sqlQuery = new StringBuilder("CREATE TABLE IF NOT EXISTS ");

			sqlQuery.append(TABLE_NAME);
			sqlQuery.append(" (");
			sqlQuery.append(BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sqlQuery.append(TYPE + " TEXT, ");
			sqlQuery.append(PAGETYPE + " TEXT, ");
			sqlQuery.append(PAGE + " INTEGER, ");
			sqlQuery.append(STORY_ID + " INTEGER, ");
			sqlQuery.append(TIMESTAMP + " INTEGER, ");
			sqlQuery.append(CONTENT + " TEXT");
			sqlQuery.append(");");

			return sqlQuery.toString();
		}
	}

	public interface BadgesColumns {
		String NAME = "name";
		String TYPE = "type";
		String DESCRIPTION = "description";
		String DATE = "date";
	}

	public static class Badges implements BaseColumns, BadgesColumns {
		public static final String TABLE_NAME = "badges";

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.fmydroid.data.badges";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.fmydroid.data.badges";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(TABLE_NAME).build();

		public static final String createTable() {
			final StringBuilder sqlQuery = new StringBuilder("CREATE TABLE IF NOT EXISTS ");

			sqlQuery.append(TABLE_NAME);
			sqlQuery.append(" (");
			// Without AUTOINCREMENT, _id aliases the rowid: an explicit _id in the inserted values
			// is kept, and otherwise SQLite assigns one above the current maximum, possibly
			// reusing a deleted top id.
			sqlQuery.append(BaseColumns._ID + " INTEGER PRIMARY KEY, ");
			sqlQuery.append(NAME + " TEXT, ");
			sqlQuery.append(TYPE + " TEXT, ");
			sqlQuery.append(DESCRIPTION + " TEXT, ");
			sqlQuery.append(DATE + " INTEGER");
			sqlQuery.append(");");

			return sqlQuery.toString();
		}
	}

	public interface ServiceRequestsColumns {
		String START_ID = "start_id";
		String REQUEST_ID = "request_id";
	}

	public static class ServiceRequests implements BaseColumns, ServiceRequestsColumns {
		public static final String TABLE_NAME = "service_requests";

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.fmydroid.data.service_requests";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.fmydroid.data.service_requests";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(TABLE_NAME).build();

		public static final String createTable() {
			final StringBuilder sqlQuery = new StringBuilder("CREATE TABLE IF NOT EXISTS ");

			sqlQuery.append(TABLE_NAME);
			sqlQuery.append(" (");
			sqlQuery.append(BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sqlQuery.append(START_ID + " INTEGER, ");
			sqlQuery.append(REQUEST_ID + " INTEGER");
			sqlQuery.append(");");

			return sqlQuery.toString();
		}
	}

	public interface V1_UserColumns {
		String USERNAME = "username";
		String EMAIL = "email";
		String PASSWORD = "password";
		String LOCALE = "locale";
		String PHOTO = "photo";
		String DESCRIPTION = "description";
		String SUBMISSION_DATE = "submission_date";
		String SUBMITTED_STORIES = "submitted_stories";
		String PUBLISHED_STORIES = "published_stories";
		String COMMENTS = "comments";
		String LAST_ID = "last_id";
	}

	public static class V1_Users implements BaseColumns, V1_UserColumns {
		/**
		 * The table name fmd_users, not the users MIME subtype, is the path segment the provider
		 * matches.
		 */
		public static final String TABLE_NAME = "fmd_users";

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.fmydroid.data.users";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.fmydroid.data.users";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(TABLE_NAME).build();
	}

	public interface V1_StoriesColumns {
		String STORY_ID = "story_id";
		/**
		 * The constant TYPE maps to the column story_type, and POS_VOTES and NEG_VOTES to
		 * positives_votes and negatives_votes, so SQL must use these values rather than the
		 * constant names.
		 */
		String TYPE = "story_type";
		String TEXT = "text";
		String AUTHOR = "author";
		String USER_ID = "user_id";
		String CATEGORY = "category";
		String DATE = "date";
		String POS_VOTES = "positives_votes";
		String NEG_VOTES = "negatives_votes";
		String COMMENTS = "comments";
		String COMMENTED = "commented";
	}

	public static class V1_Stories implements BaseColumns, V1_StoriesColumns {
		public static final String TABLE_NAME = "fmd_stories";

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.fmydroid.data.stories";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.fmydroid.data.stories";

		public static final String STORY_ERROR = "story_error";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(TABLE_NAME).build();
	}

}
