package com.galretec.dev.fmydroid.fml;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents an illustrated story's details, with header image
 * URLs (standard and HD).
 */
public class FMLIllustratedSummary extends FMLStorySummary {

	public String standardImageUrl;
	public String hdImageUrl;
	// Details
	public String name;
	public String firstname;
	public String from;
	public String blog;
	public String blogUrl;
	public int storyPages;

	// Used to construct the Parcelable and reconstruct the object
	public static final Parcelable.Creator<FMLIllustratedSummary> CREATOR =
		new Parcelable.Creator<FMLIllustratedSummary>() {
			@Override
			public FMLIllustratedSummary[] newArray(int size) {
				return new FMLIllustratedSummary[size];
			}
			@Override
			public FMLIllustratedSummary createFromParcel(Parcel source) {
				return new FMLIllustratedSummary(source);
			}
		};

	/**
	 * Default constructor for creating a new FMLIllustratedSummary.
	 */
	public FMLIllustratedSummary() {

	}

	/**
	 * Constructor used to reestablish an FMLIllustratedSummary
	 * from a Parcel.
	 */
	public FMLIllustratedSummary(Parcel p) {
		// The base fields are read first. The fields after this must follow the same order that
		// writeToParcel writes after its super call.
		super(p);
		standardImageUrl = p.readString();
		hdImageUrl = p.readString();
		name = p.readString();
		firstname =	p.readString();
		from = p.readString();
		blog = p.readString();
		blogUrl = p.readString();
		storyPages = p.readInt();
	}

	/**
	 * Updates the details of the story from the given story summary.
	 * @param story the FMLStorySummary that has updated details.
	 */
	public void updateStoryDetails(FMLStorySummary story) {
		// Only the shared story fields are copied. The image URLs, name, firstname, from, blog,
		// blogUrl and storyPages keep their current values.
		id = story.id;
		author = story.author;
		category = story.category;
		date = story.date;
		positiveVotes = story.positiveVotes;
		negativeVotes = story.negativeVotes;
		comments = story.comments;
		text = story.text;
		shareUrl = story.shareUrl;
		userAgreed = story.userAgreed;
		userDeserved = story.userDeserved;
		userFavorited = story.userFavorited;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The base fields must be written first to match the Parcel constructor.
		super.writeToParcel(out, flags);
		out.writeString(standardImageUrl);
		out.writeString(hdImageUrl);
		out.writeString(name);
		out.writeString(firstname);
		out.writeString(from);
		out.writeString(blog);
		out.writeString(blogUrl);
		out.writeInt(storyPages);
	}

}
