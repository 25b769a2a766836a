/*
 * Parses a user-profile response held in a string and, only when the response reports success,
 * copies the collected profile into the FMLUserManager and saves the badges through
 * FMLDataController. parseContent scans for three elements: the code element decides success,
 * infos goes to readInfos, and errors goes to readErrors. readInfos fills the member fields and
 * passes the nested stories, visitors and badges blocks to their own readers. Each reader runs
 * from its start tag to the matching end tag and returns there. The result pairs an error code
 * with a message.
 */
package com.galretec.dev.fmydroid.fml.xml;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.galretec.dev.fmydroid.data.FMLDataController;
import com.galretec.dev.fmydroid.fml.FMLAPIUtils;
import com.galretec.dev.fmydroid.fml.FMLBadge;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.FMLVisitor;
import com.galretec.dev.fmydroid.fml.user.FMLUserManager;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parse the XML FML API
 */
public class FMLXMLUserParser
{
	/**
	 * Receives the parsed fields in writeUserInfos; nothing is written to it while parsing is
	 * still under way.
	 */
	private FMLUserManager mUserManager;
	
	// User Set
	private String mLogin;
	
	private String mCity;
	
	private String mCountry;
	
	private String mTitle;
	
	/**
	 * Starts at Long.MIN_VALUE and is replaced only by a digits-only birthdate, so that value is
	 * what writeUserInfos passes on when no birthdate arrives.
	 */
	private long mBirthdate;
	
	private int mVisits;
	
	private int mComments;
	
	private String mDescription;
	
	private String mPhoto;
	
	private int mSubmittedFMLS;
	
	private int mPublishedFMLS;
	
	/**
	 * Recreated at the start of each parseContent, then filled with one entry per visitor or badge
	 * element.
	 */
	private ArrayList<FMLVisitor> mVisitors;

	private ArrayList<FMLBadge> mBadges;
	
	// Error
	private int mError;
	
	/**
	 * Error text from the last error element read; null until readError sets it.
	 */
	private String mErrorMessage;
	
	private Context mContext;
	
	public FMLXMLUserParser(FMLUserManager userManager,
			                Context context)
	{
		mUserManager = userManager;
		mContext = context;
		mBirthdate = Long.MIN_VALUE;
		mError = FMLError.NONE;
	}
	
	public Pair<Integer, String> parseContent(String content)
	{
		FMLLog.d(this.getClass(), "parseContent");
		// Replaced on every call so that visitors and badges from an earlier response never mix
		// in.
		mVisitors = new ArrayList<FMLVisitor>();
		mBadges = new ArrayList<FMLBadge>();
		
		boolean success = false;
		
		if(content != null)
		{
			try
			{
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				StringReader reader = new StringReader(content);
				
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				
				parser.setInput(reader);
				
				int eventType = parser.getEventType();
				String current = null;

				while(eventType != XmlPullParser.END_DOCUMENT)
				{
					if(eventType == XmlPullParser.START_DOCUMENT)
					{
						// nextTag() jumps from the document start to the root start tag, which the
						// START_TAG branch below then inspects.
						eventType = parser.nextTag();
					}
					
					if(eventType == XmlPullParser.START_TAG)
					{
						current = parser.getName();

						if(FMLXMLTags.CODE.equals(current))
						{
							// Success needs the code text to be exactly "1": "0", an empty code or
							// " 1" with a space all leave success false.
							String code = parser.nextText();
							success = "1".equals(code);
						}
						else if(FMLXMLTags.INFOS.equals(current))
						{
							readInfos(parser);
						}
						else if(FMLXMLTags.ERRORS.equals(current) && !success)
						{
							readErrors(parser);
						}
					}
					
					eventType = parser.next();
				}
			}
			catch(Exception xe)
			{
				// Any exception lands here, including a NumberFormatException from an error code
				// attribute; success is forced false so a partly read profile is never written.
				FMLLog.e(this.getClass(),"parseContent",xe);
				// Parse error
				mError = 3;
				success = false;
			}
			// Reached with success true only when parsing finished and the code was 1, so the
			// manager never sees a half-filled profile.
			if(success)
			{
				writeUserInfos();
			}
		}
		else
		{
			// No content received
			mError = 1;
		}
		
		return new Pair<Integer, String>(mError,mErrorMessage);
	}
	
	/**
	 * Copies every collected field, including those the response left unset, and then marks the
	 * manager as holding data; the title passes through FMLAPIUtils.getUnlocalizedTitle first.
	 */
	private void writeUserInfos()
	{
		mUserManager.setUsername(mLogin);
		mUserManager.setTitle(FMLAPIUtils.getUnlocalizedTitle(mContext, mTitle));
		mUserManager.setBirthdate(mBirthdate);
		mUserManager.setTown(mCity);
		mUserManager.setCountry(mCountry);
		mUserManager.setVisits(mVisits);
		mUserManager.setComments(mComments);
		mUserManager.setSubmittedFMLs(mSubmittedFMLS);
		mUserManager.setPublishedFMLs(mPublishedFMLS);
		mUserManager.setDescription(mDescription);
		mUserManager.setVisitors(mVisitors);
		mUserManager.setPhoto(mPhoto);
		mUserManager.setHasData(true);
		
		FMLDataController.getInstance(mContext).saveBadges(mBadges);
	}
	
	/**
	 * Called on the infos start tag. Text fields keep their previous value when their element is
	 * empty, while visits and comments always go through FMLXMLController.parseInt. Nested blocks
	 * are read by their own methods, which return on their end tags.
	 */
	private void readInfos(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		int eventType = parser.nextTag();
		String current = parser.getName();
		
		while(!(eventType == XmlPullParser.END_TAG
		        && FMLXMLTags.INFOS.equals(current)))
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				if(FMLXMLTags.LOGIN.equals(current))
				{
					String text = parser.nextText();
					
					if (!TextUtils.isEmpty(text))
						mLogin = text;
				}
				else if (FMLXMLTags.CITY.equals(current))
				{
					String text = parser.nextText();
					
					if (!TextUtils.isEmpty(text))
						mCity = text;
				}
				else if (FMLXMLTags.COUNTRY.equals(current))
				{
					String text = parser.nextText();
					
					if (!TextUtils.isEmpty(text))
						mCountry = text;
				}
				else if (FMLXMLTags.TITLE.equals(current))
				{
					String text = parser.nextText();
					
					if (!TextUtils.isEmpty(text))
						mTitle = text;
				}
				else if (FMLXMLTags.BIRTHDATE.equals(current))
				{
					String text = parser.nextText();

					// isDigitsOnly is true for an empty string, so the emptiness check keeps
					// Long.parseLong from throwing; a leading minus sign makes the value rejected.
					if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text))
						mBirthdate = Long.parseLong(text);
				}
				else if (FMLXMLTags.VISITS.equals(current))
				{
					String text = parser.nextText();
					
					mVisits = FMLXMLController.parseInt(text);
				}
				else if (FMLXMLTags.DESCRIPTION.equals(current))
				{
					String text = parser.nextText();
					
					if (!TextUtils.isEmpty(text))
						mDescription = text;
				}
				else if (FMLXMLTags.PHOTO.equals(current))
				{
					String text = parser.nextText();
					
					if (!TextUtils.isEmpty(text))
						mPhoto = text;
				}
				else if (FMLXMLTags.COMMENTS.equals(current))
				{
					// Inside infos this element is a count, not a list of story comments.
					String text = parser.nextText();
					
					mComments = FMLXMLController.parseInt(text);
				}
				else if (FMLXMLTags.STORIES.equals(current))
				{
					readStories(parser);
				}
				else if (FMLXMLTags.VISITORS.equals(current))
				{
					readVisitors(parser);
				}
				else if (FMLXMLTags.BADGES.equals(current))
				{
					readBadges(parser);
				}
			}
			
			eventType = parser.next();
			current = parser.getName();
		}
	}
	
	private void readStories(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		FMLLog.d(this.getClass(), "readStories");
		int eventType = parser.nextTag();
		String current = parser.getName();
		
		while(!(eventType == XmlPullParser.END_TAG
		        && FMLXMLTags.STORIES.equals(current)))
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				if (FMLXMLTags.SUBMITTED.equals(current))
				{
					String text = parser.nextText();

					mSubmittedFMLS = FMLXMLController.parseInt(text);
				}
				else if (FMLXMLTags.PUBLISHED.equals(current))
				{
					String text = parser.nextText();
					
					mPublishedFMLS = FMLXMLController.parseInt(text);
				}
			}
			
			eventType = parser.next();
			current = parser.getName();
		}
	}
	
	private void readVisitors(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		FMLLog.d(this.getClass(), "readVisitors");
		int eventType = parser.nextTag();
		String current = parser.getName();
		
		while(!(eventType == XmlPullParser.END_TAG
		        && FMLXMLTags.VISITORS.equals(current)))
		{
			if(eventType == XmlPullParser.START_TAG && FMLXMLTags.VISITOR.equals(current))
			{
				readVisitor(parser);
			}
			
			eventType = parser.next();
			current = parser.getName();
		}
	}
	
	/**
	 * One FMLVisitor is added per visitor element, even when none of its children held usable
	 * values.
	 */
	private void readVisitor(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		FMLLog.d(this.getClass(), "readVisitor");
		int eventType = parser.nextTag();
		String current = parser.getName();
	
		FMLVisitor visitor = new FMLVisitor();

		while(!(eventType == XmlPullParser.END_TAG
		        && FMLXMLTags.VISITOR.equals(current)))
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				// Each child name matches at most one branch, so only one nextText() consumes that
				// child's text; a non-digit id leaves the visitor's default id in place.
				if(FMLXMLTags.ID.equals(current))
				{
					String text = parser.nextText();
					if(!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text))
					{
						visitor.id = Long.parseLong(text);
					}
				}
				if(FMLXMLTags.LOGIN.equals(current))
				{
					String text = parser.nextText();
					
					if(!TextUtils.isEmpty(text))
					{
						visitor.login = text;
					}
				}
				if(FMLXMLTags.TITLE.equals(current))
				{
					String text = parser.nextText();
					
					if(!TextUtils.isEmpty(text))
					{
						visitor.title = text;
					}
				}
				if(FMLXMLTags.PHOTO.equals(current))
				{
					String text = parser.nextText();
					if(!TextUtils.isEmpty(text))
					{
						visitor.photo = text;
					}
				}
				else if (FMLXMLTags.DATE.equals(current))
				{
					String text = parser.nextText();
					
					visitor.timestamp = FMLXMLController.parseLong(text);
				}
			}
	
			eventType = parser.next();
			current = parser.getName();
		}
		
		mVisitors.add(visitor);
	}

	private void readBadges(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		FMLLog.d(this.getClass(), "readBadges");
		int eventType = parser.nextTag();
		String current = parser.getName();
		
		while(!(eventType == XmlPullParser.END_TAG
		        && FMLXMLTags.BADGES.equals(current)))
		{
			if(eventType == XmlPullParser.START_TAG && FMLXMLTags.BADGE.equals(current))
			{
				readBadge(parser);
			}
			
			eventType = parser.next();
			current = parser.getName();
		}
	}
	
	/**
	 * Same pattern as readVisitor: a badge is appended after its end tag, and id and date are
	 * accepted only as digit strings.
	 */
	private void readBadge(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		FMLLog.d(this.getClass(), "readBadge");
		int eventType = parser.nextTag();
		String current = parser.getName();
	
		FMLBadge badge = new FMLBadge();

		while(!(eventType == XmlPullParser.END_TAG
		        && FMLXMLTags.BADGE.equals(current)))
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				if(FMLXMLTags.ID.equals(current))
				{
					String text = parser.nextText();
					if(!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text))
					{
						badge.id = Long.parseLong(text);
					}
				}
				if(FMLXMLTags.TYPE.equals(current))
				{
					String text = parser.nextText();
					
					if(!TextUtils.isEmpty(text))
					{
						badge.type = text;
					}
				}
				if(FMLXMLTags.NAME.equals(current))
				{
					String text = parser.nextText();
					
					if(!TextUtils.isEmpty(text))
					{
						badge.name = text;
					}
				}
				if(FMLXMLTags.DESCRIPTION.equals(current))
				{
					String text = parser.nextText();
					if(!TextUtils.isEmpty(text))
					{
						badge.description = text;
					}
				}
				else if(FMLXMLTags.DATE.equals(current))
				{
					String text = parser.nextText();
					if(!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text))
					{
						badge.timestamp = Long.parseLong(text);
					}
					
				}
			}
	
			eventType = parser.next();
			current = parser.getName();
		}
		
		mBadges.add(badge);
	}
	
	/**
	 * Called on the errors start tag. Each item child is handed to readError, so with several
	 * errors the last one read sets the returned code and message.
	 */
	private void readErrors(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		FMLLog.d(this.getClass(), "readErrors");
		int eventType = parser.nextTag();
		String current = parser.getName();
		
		while(!(eventType == XmlPullParser.END_TAG
		        && FMLXMLTags.ERRORS.equals(current)))
		{
			if(eventType == XmlPullParser.START_TAG && FMLXMLTags.ITEM.equals(current))
			{
				readError(parser);
			}
			
			eventType = parser.next();
			current = parser.getName();
		}
	}
	
	private void readError(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		FMLLog.d(this.getClass(), "readError");
		int eventType = parser.nextTag();
		String current = parser.getName();
		
		while(!(eventType == XmlPullParser.END_TAG
		        && FMLXMLTags.ERROR.equals(current)))
		{
			if(eventType == XmlPullParser.START_TAG && FMLXMLTags.ERROR.equals(parser.getName()))
			{
				// The code attribute must be read before nextText() moves off the start tag; a
				// missing or non-numeric code makes Integer.parseInt throw, and the catch in
				// parseContent then replaces mError.
				mError = Integer.parseInt(parser.getAttributeValue(null, FMLXMLTags.CODE));
				mErrorMessage = parser.nextText();
				// nextText() leaves the parser on the closing error tag
				eventType = parser.getEventType();
			}
			else
			{
				eventType = parser.next();
			}
			
			current = parser.getName();
		}
	}
}
