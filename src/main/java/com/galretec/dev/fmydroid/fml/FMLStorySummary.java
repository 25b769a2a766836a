/*
 * Plain holder for one story, with public fields. It implements Parcelable so it can be written to
 * and read from a Parcel. Lists compare entries by identity, because equals is not overridden.
 */
package com.galretec.dev.fmydroid.fml;

import android.os.Parcel;
import android.os.Parcelable;

public class FMLStorySummary implements Parcelable {

    public long id;
    public String author;
    public String category;
    public String date;
    public int positiveVotes;
    public int negativeVotes;
    public int comments;
    public String text;
    public String shareUrl;
    public boolean userAgreed;
    public boolean userDeserved;
    public boolean userFavorited;

    public FMLStorySummary(){ }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A new field has to be added
     * at the same position in both methods.
     */
    public FMLStorySummary(Parcel source){
        id = source.readLong();
        author = source.readString();
        category = source.readString();
        date = source.readString();
        positiveVotes = source.readInt();
        negativeVotes = source.readInt();
        comments = source.readInt();
        text = source.readString();
        shareUrl = source.readString();
        // The booleans are sent as the ints 1 and 0. Any value other than 1 reads back as false.
        userAgreed = source.readInt() == 1;
        userDeserved = source.readInt() == 1;
        userFavorited = source.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(author);
        dest.writeString(category);
        dest.writeString(date);
        dest.writeInt(positiveVotes);
        dest.writeInt(negativeVotes);
        dest.writeInt(comments);
        dest.writeString(text);
        dest.writeString(shareUrl);
        dest.writeInt(userAgreed ? 1 : 0);
        dest.writeInt(userDeserved ? 1 : 0);
        dest.writeInt(userFavorited ? 1 : 0);
    }

    public static final Parcelable.Creator<FMLStorySummary> CREATOR = new Parcelable.Creator<FMLStorySummary>() {

        @Override
        public FMLStorySummary[] newArray(int size) {
            return new FMLStorySummary[size];
        }

        @Override
        public FMLStorySummary createFromParcel(Parcel source) {
            return new FMLStorySummary(source);
        }
    };
}
