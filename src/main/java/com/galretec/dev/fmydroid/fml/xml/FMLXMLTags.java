/*
 * Holds the exact element and attribute names that the XML parsers compare with
 * XmlPullParser.getName() or pass to getAttributeValue. Matching uses case-sensitive
 * String.equals, so each value must match the response's spelling exactly. As interface fields
 * they are implicitly public, static and final. The nested Attributes interface keeps attribute
 * names apart from element names that share a spelling, such as id, badges and photo.
 */
package com.galretec.dev.fmydroid.fml.xml;

/**
 * Tags and parameters for the FML API
 */
public interface FMLXMLTags
{
	/*
	 * FML Tags
	 */
	static final String ITEM = "item";
	
	static final String ITEMS = "items";
	
	static final String ID = "id";
	
	static final String TEXT = "text";
	
	static final String DATE = "date";
	
	/**
	 * These two names mean vote counts at story item level but the user's own choices inside a
	 * vote element.
	 */
	static final String AGREE = "agree";
	
	static final String DESERVED = "deserved";
	
	static final String CATEGORY = "category";
	
	static final String COMMENTS_FLAG = "comments_flag";
	
	static final String SHORT_URL = "short_url";
	
	static final String AUTHOR = "author";
	
	static final String FAVORITE = "favorite";
	
	/**
	 * Serves both as the story's comment list and as the comment count inside a user's infos; the
	 * surrounding element decides which reading applies.
	 */
	static final String COMMENTS = "comments";
	
	static final String COMMENT = "comment";
	
	static final String THUMBS = "thumbs";
	
	static final String PHOTO = "photo";
	
	static final String BADGES = "badges";
	
	static final String BADGE = "badge";
	
	/**
	 * Votes
	 */
	static final String VOTE = "vote";
	
	/*
	 * User Tags
	 */
	static final String LOGIN = "login";
	
	static final String FIRST_NAME = "firstname";
	
	static final String CITY = "city";
	
	static final String COUNTRY = "country";
	
	static final String TITLE = "title";
	
	static final String BIRTHDATE = "birthdate";
	
	static final String VISITS = "visits";
	
	static final String SUBMITTED = "submitted";
	
	static final String PUBLISHED = "published";
	
	static final String STORIES = "stories";
	
	static final String DESCRIPTION = "description";
	
	static final String VISITOR = "visitor";
	
	static final String VISITORS = "visitors";

	/**
	 * Attributes
	 */
	interface Attributes
	{
		static final String ID = "id";
		
		static final String REPLY_TO = "in_reply_to";
		
		static final String IPHONE = "iphone";
		
		static final String FULL = "full";
		
		static final String BADGES = "badges";
		
		static final String PHOTO = "photo";
		
		/**
		 * The attribute is spelled badge-higher.
		 */
		static final String BADGE_HIGHEST = "badge-higher";
		
		static final String TYPE = "type";
	}
	
	static final String BLOG = "blog";
	
	static final String BLOG_PRESENTATION = "presentation";
	
	static final String PAGES = "pages";
	
	static final String PUBDATE = "pubdate";
	
	static final String ILLUSTRATION = "illustration";

	/**
	 * General Tags
	 */
	static final String TYPE = "type";
	
	static final String FROM = "from";
	
	static final String TOKEN = "token";
	
	static final String NAME = "name";
	
	static final String INFOS = "infos";
	
	static final String TOTAL = "total";
	
	static final String ERROR = "error";
	
	static final String ERRORS = "errors";
	
	/**
	 * Read as an element carrying the response status in FMLXMLUserParser, and as an attribute of
	 * the error element in its readError.
	 */
	static final String CODE = "code";
	
	static final String IMAGE = "image";
}
