package com.galretec.dev.fmydroid.fml;

/**
 * Represents only basic details about a comment.
 */
public class FMLComment {

	/**
	 * Plain holder with no validation. Numbers default to 0 and strings to null until set, and
	 * every getter returns exactly what its setter stored.
	 */
	private long mId;
	private String mAuthor;
	/**
	 * Stored as given; nothing here checks it against any other comment's id.
	 */
	private long mReplyId;
	private String mPhoto;
	private int mBadgeCount;
	private String mHighestBadge;
	/**
	 * Any int is accepted, including negative values.
	 */
	private int mThumbs;
	/**
	 * The date stays a String as received and is never parsed here.
	 */
	private String mDate;
	private String mText;	
	
	/**
	 * Returns the comment's ID.
	 * @return the comment's ID.
	 */
	public long getId() {
		return mId;
	}
	
	/**
	 * Sets the comment's ID.
	 * @param id the new ID of the comment.
	 */
	public void setId(long id) {
		this.mId = id;
	}
	
	/**
	 * Returns the comment's author.
	 * @return the comment's author.
	 */
	public String getAuthor() {
		return mAuthor;
	}
	
	/**
	 * Sets the comment's author name.
	 * @param author the new author of the comment.
	 */
	public void setAuthor(String author) {
		this.mAuthor = author;
	}
	
	/**
	 * Returns the comment's reply ID.
	 * @return the comment's reply ID.
	 */
	public long getReplyId() {
		return mReplyId;
	}
	
	/**
	 * Sets the comment's reply ID.
	 * @param replyId the reply ID of the comment.
	 */
	public void setReplyId(long replyId) {
		this.mReplyId = replyId;
	}
	
	/**
	 * Returns the comment's photo URL.
	 * @return the comment's photo URL.
	 */
	public String getPhoto() {
		return mPhoto;
	}
	
	/**
	 * Sets the comment's photo URL.
	 * @param photo the new photo URL for the comment.
	 */
	public void setPhoto(String photo) {
		this.mPhoto = photo;
	}
	
	/**
	 * Returns the number of badges that the author has.
	 * @return the count of the author's badges.
	 */
	public int getBadgeCount() {
		return mBadgeCount;
	}
	
	/**
	 * Sets the number of badges that the author has.
	 * @param count the new count of the author's badges.
	 */
	public void setBadgeCount(int count) {
		mBadgeCount = count;
	}
	
	/**
	 * Returns the highest badge of the author.
	 * @return the highest badge level of the author's badges.
	 */
	public String getHighestBadge() {
		return mHighestBadge;
	}
	
	/**
	 * Sets the highest badge of the author.
	 * @param highest the highest new badge level of the author's badges.
	 */
	public void setHighestBadge(String highest) {
		mHighestBadge = highest;
	}
	
	/**
	 * Returns the thumb count of the comment.
	 * @return the thumb count of the comment.
	 */
	public int getThumbs() {
		return mThumbs;
	}
	
	/**
	 * Sets the thumb count of the comment.
	 * @param thumbs the new number of thumbs.
	 */
	public void setThumbs(int thumbs) {
		this.mThumbs = thumbs;
	}
	
	/**
	 * Returns the comment's date.
	 * @return the comment's date.
	 */	
	public String getDate() {
		return mDate;
	}
	
	/**
	 * Sets the comment's date.
	 * @param date the new date of the comment.
	 */
	public void setDate(String date) {
		this.mDate = date;
	}
	
	/**
	 * Returns the comment's body.
	 * @return the comment's text.
	 */
	public String getText() {
		return mText;
	}
	
	/**
	 * Sets the comment's body.
	 * @param text the new text.
	 */
	public void setText(String text) {
		this.mText = text;
	}
	
}
