package com.galretec.dev.fmydroid.fml;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

/**
 * Represents an individual badge awarded to a user.
 * The <name> is the short name of the award, the <description> is a longer
 * description of it. The <type> identifies the badge. The <date> indicates
 * when the badge was awarded.
 */
public class FMLBadge implements Parcelable {

	public long id;
	public String name;
	public String description;
	public String type;
	public long timestamp;
	
	// Used to construct the Parcelable and reconstruct the object
	public static final Creator<FMLBadge> CREATOR = 
			new Creator<FMLBadge>() {
		@Override
		public FMLBadge[] newArray(int size) {
			return new FMLBadge[size];
		}
		@Override
		public FMLBadge createFromParcel(Parcel source) {
			return new FMLBadge(source);
		}
	};
	
	/**
	 * Default constructor for creating a new FMLBadge.
	 */
	public FMLBadge() {
		
	}
	
	/**
	 * Constructor used to reestablish an FMLBadge from a Parcel.
	 */
	public FMLBadge(Parcel p) {
		// The read order (id, type, name, description, timestamp) must match writeToParcel
		// exactly, or every later field is misread.
		id = p.readLong();
		type = p.readString();
		name = p.readString();
		description = p.readString();
		timestamp = p.readLong();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(type);
		out.writeString(name);
		out.writeString(description);
		out.writeLong(timestamp);
	}

	/**
	 * Builds ContentValues for this FMLBadge.
	 * @return the ContentValues with this object's data.
	 */
	public ContentValues buildContentValues() {
		ContentValues values = new ContentValues();
		// id is not put here. buildFromCursor reads it back from BaseColumns._ID.
		values.put("name", name);
		values.put("type", type);
		values.put("description", description);
		// The timestamp field is stored under the column "date". buildFromCursor reads that same
		// column.
		values.put("date", timestamp);
		return values;
	}
	
	/**
	 * Make this FMLBadge object represent the current Cursor position.
	 * @param cursor the Cursor being used.
	 */
	public void buildFromCursor(Cursor cursor) {
		// The cursor must contain all five columns. getColumnIndex returns -1 for a missing one,
		// and the get call then fails.
		id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		type = cursor.getString(cursor.getColumnIndex("type"));
		name = cursor.getString(cursor.getColumnIndex("name"));
		timestamp = cursor.getLong(cursor.getColumnIndex("date"));
		description = cursor.getString(cursor.getColumnIndex("description"));
	}
	
}
