/*
 * Reads a story XML file from disk with an XmlPullParser and builds one FMLStory from it, starting
 * from the given summary. parseContent looks at every start tag, at any depth, and hands the items
 * element to readItems and the comments element to readComments. Each reader loops until its
 * matching end tag and returns there, so the outer loop resumes just past that block. The readers
 * all write into the shared mStory field, so calls on one instance must not overlap, and any
 * exception during the walk discards the partial story.
 */
package com.galretec.dev.fmydroid.fml.xml;

import android.text.TextUtils;

import com.galretec.dev.fmydroid.fml.FMLComment;
import com.galretec.dev.fmydroid.fml.FMLStory;
import com.galretec.dev.fmydroid.fml.FMLStorySummary;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.io.FileReader;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parse the XML FML API
 */
public class FMLXMLStoryParser
{
	/**
	 * Story under construction: readItem fills its fields, readComment appends to it, and it is
	 * set back to null when parsing fails.
	 */
	private FMLStory mStory;
	
	/**
	 * Literal CDATA wrapper, spaces included, that readComment strips when comment text arrives
	 * with the wrapper as plain characters.
	 */
	private static final String TEXT_START = "<![CDATA[ ";
	
	private static final String TEXT_END = " ]]>";
	
	public FMLXMLStoryParser() { }
	
	/**
	 * The file is opened with FileReader; filename is not the XML text itself.
	 * Returns null when anything fails, e.g. a missing or non-numeric id.
	 */
	public FMLStory parseContent(FMLStorySummary summary, String filename)
	{
		mStory = null;
		FMLLog.d(this.getClass(), "parseContent");
		FileReader reader = null;
		
		try
		{
			mStory = new FMLStory(summary);
			reader = new FileReader(filename);
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			
			// With namespaces off, getName() returns the raw element name, which is what the
			// FMLXMLTags strings are compared against.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			
			parser.setInput(reader);
			
			int eventType = parser.getEventType();
			String current = null;

			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				// nextTag() skips leading whitespace to the root start tag, so the check below can
				// dispatch on the root element itself.
				if(eventType == XmlPullParser.START_DOCUMENT)
				{
					eventType = parser.nextTag();
					current = parser.getName();
				}
				
				if(eventType == XmlPullParser.START_TAG)
				{
					if(FMLXMLTags.ITEMS.equals(current))
					{
						readItems(parser);
					}
					else if(FMLXMLTags.COMMENTS.equals(current))
					{
						readComments(parser);
					}
				}
				
				// After a block reader returns, the parser sits on that block's end tag, and this
				// next() moves past it; getName() is null for text events, which no tag constant
				// equals.
				eventType = parser.next();
				current = parser.getName();
			}
		}
		catch(Exception e)
		{
			FMLLog.e(this.getClass(),
			         "Exception during FML parsing",
			         e);
			mStory = null;
		}
		finally
		{
			if(reader != null)
			{
				try
				{
					reader.close();
				}
				catch(IOException e)
				{
					// nothing to do
				}
			}
		}
		
		return mStory;
	}
	
	/**
	 * Called on the items start tag and returns on its end tag. Every item is read into the same
	 * mStory, so with several items the later values overwrite the earlier ones.
	 */
	private void readItems(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		int eventType = parser.nextTag();
		String current = parser.getName();
		
		while(!(eventType == XmlPullParser.END_TAG
		        && FMLXMLTags.ITEMS.equals(current)))
		{
			if(eventType == XmlPullParser.START_TAG && FMLXMLTags.ITEM.equals(current))
			{
				readItem(parser);
			}
			
			eventType = parser.next();
			current = parser.getName();
		}
	}
	
	private void readItem(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// The id attribute is read while the parser is still on the item start tag, because
		// attributes are only available there; a parse failure here aborts the whole story.
		mStory.setId(Long.parseLong(parser.getAttributeValue(null, FMLXMLTags.ID)));
		
		int eventType = parser.nextTag();
		String current = parser.getName();
		
		while(!(eventType == XmlPullParser.END_TAG
		        && FMLXMLTags.ITEM.equals(current)))
		{
			// Each simple child is consumed with nextText(), which leaves the parser on that
			// child's end tag; the loop condition stops only on the item end tag, so these inner
			// end tags pass through.
			if(eventType == XmlPullParser.START_TAG)
			{
				if(FMLXMLTags.AUTHOR.equals(current))
				{
					mStory.setAuthor(parser.nextText());
				}
				else if(FMLXMLTags.CATEGORY.equals(current))
				{
					mStory.setCategory(parser.nextText());
				}
				else if(FMLXMLTags.DATE.equals(current))
				{
					mStory.setDate(parser.nextText());
				}
				else if(FMLXMLTags.AGREE.equals(current))
				{
					mStory.setPositiveVotes(FMLXMLController.parseInt(parser.nextText()));
				}
				else if(FMLXMLTags.DESERVED.equals(current))
				{
					mStory.setNegativeVotes(FMLXMLController.parseInt(parser.nextText()));
				}
				else if(FMLXMLTags.TEXT.equals(current))
				{
					mStory.setText(parser.nextText());
				}
				else if(FMLXMLTags.SHORT_URL.equals(current))
				{
					mStory.setUrl(parser.nextText());
				}
				else if(FMLXMLTags.VOTE.equals(current))
				{
					readVote(parser);
				}
			}
			
			eventType = parser.next();
			current = parser.getName();
		}
	}
	
	private void readVote(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		int eventType = parser.nextTag();
		String current = parser.getName();
		
		while(!(eventType == XmlPullParser.END_TAG
		        && FMLXMLTags.VOTE.equals(current)))
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				if(FMLXMLTags.AGREE.equals(current))
				{
					int value = FMLXMLController.parseInt(parser.nextText());
					FMLLog.d(this.getClass(),
					         "readVote: user agreed " + value);
					// Any nonzero number counts as true, so 1 gives true and 0 gives false.
					mStory.setUserAgreed(value != 0);
				}
				else if(FMLXMLTags.DESERVED.equals(current))
				{
					int value = FMLXMLController.parseInt(parser.nextText());
					FMLLog.d(this.getClass(),
					         "readVote: user deserved " + value);
					mStory.setUserDeserved(value != 0);
				}
				else if(FMLXMLTags.FAVORITE.equals(current))
				{
					int value = FMLXMLController.parseInt(parser.nextText());
					FMLLog.d(this.getClass(),
					         "readVote: user favorited " + value);
					mStory.setUserFavorited(value != 0);
				}
			}
			
			eventType = parser.next();
			current = parser.getName();
		}
	}
	
	private void readComments(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		int eventType = parser.nextTag();
		String current = parser.getName();
		
		while(!(eventType == XmlPullParser.END_TAG
		        && FMLXMLTags.COMMENTS.equals(current)))
		{
			if(eventType == XmlPullParser.START_TAG && FMLXMLTags.COMMENT.equals(current))
			{
				readComment(parser);
			}
			
			eventType = parser.next();
			current = parser.getName();
		}
	}
	
	private void readComment(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		FMLComment comment = new FMLComment();
		
		// A missing or non-numeric id attribute makes Long.parseLong throw, which aborts the whole
		// story, not just this comment.
		comment.setId(Long.parseLong(parser.getAttributeValue(null, FMLXMLTags.ID)));
		
		String replyTo = parser.getAttributeValue(null, FMLXMLTags.Attributes.REPLY_TO);
		// The empty check comes first because TextUtils.isDigitsOnly is true for an empty string
		// and Long.parseLong would then throw; a value such as -5 is not digits-only and leaves
		// the reply id unset.
		if(!TextUtils.isEmpty(replyTo) && TextUtils.isDigitsOnly(replyTo))
		{
			comment.setReplyId(Long.parseLong(replyTo));
		}
		
		int eventType = parser.nextTag();
		String current = parser.getName();
		
		while(!(eventType == XmlPullParser.END_TAG
		        && FMLXMLTags.COMMENT.equals(current)))
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				if(FMLXMLTags.AUTHOR.equals(current))
				{
					// All author attributes are read before nextText(), since that call moves the
					// parser off the start tag where attributes can be read.
					String photo = parser.getAttributeValue(null, FMLXMLTags.Attributes.PHOTO);
					if(!TextUtils.isEmpty(photo))
					{
						comment.setPhoto(photo);
					}
					
					String badges = parser.getAttributeValue(null, FMLXMLTags.Attributes.BADGES);
					
					comment.setBadgeCount(FMLXMLController.parseInt(badges));
					
					String highestBadge = parser.getAttributeValue(null,
					                                                FMLXMLTags.Attributes.BADGE_HIGHEST);
					if(!TextUtils.isEmpty(highestBadge))
					{
						comment.setHighestBadge(highestBadge);
					}
					
					comment.setAuthor(parser.nextText());
				}
				else if(FMLXMLTags.DATE.equals(current))
				{
					comment.setDate(parser.nextText());
				}
				else if(FMLXMLTags.TEXT.equals(current))
				{
					String unparsedText = parser.nextText();
					
					if(!TextUtils.isEmpty(unparsedText))
					{
						// The wrapper is removed only when it surrounds the whole text, and
						// replace then drops every occurrence: "<![CDATA[ hi ]]>" becomes "hi".
						if(unparsedText.startsWith(TEXT_START) && unparsedText.endsWith(TEXT_END))
						{
							unparsedText = unparsedText.replace(TEXT_START, "").replace(TEXT_END,
							                                                            "");
						}
						
						comment.setText(unparsedText);
					}
				}
				else if(FMLXMLTags.THUMBS.equals(current))
				{
					// Stays 0 when the element is empty. A leading plus is cut off before parsing:
					// "+3" gives 3, "-2" gives -2, and non-numeric text throws and aborts the
					// whole parse.
					int thumbs = 0;
					
					String thumbString = parser.nextText();
					if(!TextUtils.isEmpty(thumbString))
					{
						if(thumbString.charAt(0) == '+')
						{
							thumbs = Integer.parseInt(thumbString.substring(1));
						}
						else
						{
							thumbs = Integer.parseInt(thumbString);
						}
						
					}
					
					comment.setThumbs(thumbs);
				}
			}
			
			eventType = parser.next();
			current = parser.getName();
		}
		
		mStory.addComment(comment);
	}
}
