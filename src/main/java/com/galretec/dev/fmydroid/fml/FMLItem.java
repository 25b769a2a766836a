package com.galretec.dev.fmydroid.fml;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

/**
 * Represents any one item in the database.
 */
public class FMLItem implements Parcelable {

	public long id; // The ID of this item.
	public String type; // Whether this is a page, a story or an illustrated story.
	public long timestamp;
	// Stories
	public FMLStorySummary story;
	public FMLIllustratedSummary illustratedStory;
	// Pages
	public FMLPageSummary page;
	public int pageNumber;

	public String content;

	// Used to construct the Parcelable and reconstruct the object
	public static final Parcelable.Creator<FMLItem> CREATOR =
			new Parcelable.Creator<FMLItem>() {
				@Override
				public FMLItem[] newArray(int size) {
					return new FMLItem[size];
				}
				@Override
				public FMLItem createFromParcel(Parcel source) {
					return new FMLItem(source);
				}
			};

	/**
	 * Default constructor for creating a new FMLItem.
	 */
	public FMLItem() {

	}

	/**
	 * Constructor used to reestablish an FMLItem from a Parcel.
	 */
	public FMLItem(Parcel p) {
		id = p.readLong();
		type = p.readString();
		timestamp = p.readLong();
		// Content exists in the parcel only when timestamp > 0. For example, an item with
		// timestamp 0 comes back with null content even if content was set.
		content = (timestamp > 0) ? p.readString() : null;
		// type decides the layout. "page" means an int plus a page, "story" means a story only,
		// and anything else, including null, means an int plus an illustrated story.
		if (isPage()) {
			pageNumber = p.readInt();
			page = p.readParcelable(FMLPageSummary.class.getClassLoader());
			// Reset other variables
			story = null;
			illustratedStory = null;
		} else if (isStory()) {
			// Reset other variables
			page = null;
			pageNumber = 0;
			story = p.readParcelable(FMLStorySummary.class.getClassLoader());
			illustratedStory = null;
		} else {
			pageNumber = p.readInt();
			illustratedStory = p.readParcelable(FMLIllustratedSummary.class
					.getClassLoader());
			story = null;
			page = null;
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(type);
		dest.writeLong(timestamp);
		// Must match the condition used when reading the content back
		if (timestamp > 0) {
			dest.writeString(content);
		}
		// The branch order and the fields written must mirror the Parcel constructor.
		if (isPage()) {
			dest.writeInt(pageNumber);
			dest.writeParcelable(page, flags);
		} else if (isStory()) {
			dest.writeParcelable(story, flags);
		} else {
			dest.writeInt(pageNumber);
			dest.writeParcelable(illustratedStory, flags);
		}
	}

	/**
	 * Comparison is exact and case-sensitive. A null type is neither a story nor a page.
	 */
	private boolean isStory() {
		return "story".equals(type);
	}

	private boolean isPage() {
		return "page".equals(type);
	}
	
	/**
	 * Builds a file name for saving a locally essential FMLItem.
	 * @param item the FMLItem to save.
	 * 
	 * @return the file name it will be saved as.
	 */
	public static String buildFileName(FMLItem item) {
		// For example, a story with id 42 gives "story_42.xml", and a page gives
		// type_<page.toString()>_<pageNumber>.xml. A story item needs a non-null story.
		if (item != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(item.type);
			if (item.isPage()) {
				sb.append("_" + item.page);
				sb.append("_" + item.pageNumber);
			} else if(item.isStory()) {
				sb.append("_" + item.story.id);
			} else {
				sb.append("_" + item.pageNumber);
			}
			sb.append(".xml");
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * Builds ContentValues for this FMLItem.
	 * @return the ContentValues with this object's data.
	 */
	public ContentValues buildContentValues() {
		ContentValues values = new ContentValues();
		values.put("type", type);
		if (isPage()) {
			// page must be non-null. Its toString() is what buildFromCursor passes back to the
			// FMLPageSummary constructor, so the two must round-trip.
			values.put("pagetype", page.toString());
			values.put("page", pageNumber);
			// Columns unused by this type are set to NULL explicitly, so an update clears values
			// left from another type.
			values.putNull("story_id");
		} else if (isStory()) {
			values.putNull("pagetype");
			values.putNull("page");
			values.put("story_id", story.id);
		} else {
			values.putNull("pagetype");
			values.put("page", pageNumber);
			values.putNull("story_id");
		}
		// Content is stored whatever the timestamp, unlike the parcel, which drops it when
		// timestamp <= 0.
		values.put("timestamp", timestamp);
		values.put("content", content);
		return values;
	}
	
	/**
	 * Make this FMLItem object represent the current Cursor position.
	 * @param cursor the Cursor being used.
	 */
	public void buildFromCursor(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		type = cursor.getString(cursor.getColumnIndex("type"));
		if (isPage()) {
			String pageType = cursor.getString(cursor.getColumnIndex("pagetype"));
			page = new FMLPageSummary(pageType);
			pageNumber = cursor.getInt(cursor.getColumnIndex("page"));
		} else if (isStory()) {
			// Only the story id is restored. Every other story field keeps its default until
			// loaded elsewhere.
			story = new FMLStorySummary();
			story.id = cursor.getLong(cursor.getColumnIndex("story_id"));
		} else {
			// The illustrated story starts empty; only pageNumber comes from the row.
			illustratedStory = new FMLIllustratedSummary();
			pageNumber = cursor.getInt(cursor.getColumnIndex("page"));
		}
		timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		content = cursor.getString(cursor.getColumnIndex("content"));
	}
	
}
