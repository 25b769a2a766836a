/*
 * Fills a caller-supplied FMLIllustratedSummary from an XML file and returns that same object, or
 * null when any exception occurs. The pages element sets the story page count. Each item under
 * items writes its id, metadata, vote totals and text. Nested illustration and vote elements are
 * handled by their own helper loops. Every helper writes into the shared mIllustratedSummary
 * field, which parseContent sets before the walk begins. Each helper starts just past its opening
 * tag and stops on its matching end tag, so the caller's next() moves on cleanly.
 */
package com.galretec.dev.fmydroid.fml.xml;

import android.text.TextUtils;

import com.galretec.dev.fmydroid.fml.FMLIllustratedSummary;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.io.FileReader;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FMLXMLIllustratedParser {

    /**
     * The summary being filled by the current parse. It is set at the start of each call and
     * written by all helpers.
     */
    private FMLIllustratedSummary mIllustratedSummary;

    public FMLIllustratedSummary parseContent(FMLIllustratedSummary initialSummary, String filename) {
        FMLLog.d(getClass(), "parseContent");

        // The caller's object is filled in place. Fields absent from the XML keep whatever values
        // they already had.
        mIllustratedSummary = initialSummary;
        FileReader reader = null;

        try {
            reader = new FileReader(filename);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);

            int eventType = parser.getEventType();
            String name = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    // nextTag skips the prolog so the root tag's name is available to the checks
                    // below.
                    eventType = parser.nextTag();
                    name = parser.getName();
                }

                if (eventType == XmlPullParser.START_TAG) {
                    if ("items".equals(name)) {
                        readItems(parser);
                    }
                    else if ("pages".equals(name)) {
                        // Non-digit or empty text stores 0, following FMLXMLController.parseInt.
                        mIllustratedSummary.storyPages = FMLXMLController.parseInt(parser.nextText());
                    }
                }

                eventType = parser.next();
                name = parser.getName();
            }
        } catch (Exception e) {
            FMLLog.e(getClass(), "Exception during FML parsing", e);
            // Returns null on failure, but the caller's object may already be partly updated
            // because the parse writes into that same instance.
            mIllustratedSummary = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }

        return mIllustratedSummary;
    }

    private void readItems(XmlPullParser parser) throws XmlPullParserException, IOException {
        FMLLog.d(getClass(), "readItems");
        // Starts just past <items> and stops on </items>, leaving the parser there for the outer
        // loop's next().
        int eventType = parser.nextTag();
        String name = parser.getName();

        while (true) {
            if (eventType == XmlPullParser.END_TAG && "items".equals(name)) {
                break;
            }
            else if (eventType == XmlPullParser.START_TAG && "item".equals(name)) {
                readItem(parser);
            }

            eventType = parser.next();
            name = parser.getName();
        }
    }

    private void readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        FMLLog.d(getClass(), "readItem");
        // Every item writes to the same summary, so with several items the last one's values
        // stand. A missing id attribute throws, which makes parseContent return null.
        mIllustratedSummary.id = Long.parseLong(parser.getAttributeValue(null, "id"));

        int eventType = parser.nextTag();
        String name = parser.getName();

        while (true) {
            if (eventType == XmlPullParser.END_TAG && "item".equals(name)) {
                break;
            }
            else if (eventType == XmlPullParser.START_TAG) {
                if ("illustration".equals(name)) {
                    readIllustration(parser);
                }
                else if ("author".equals(name)) {
                    mIllustratedSummary.author = parser.nextText();
                }
                else if ("category".equals(name)) {
                    mIllustratedSummary.category = parser.nextText();
                }
                else if ("date".equals(name)) {
                    mIllustratedSummary.date = parser.nextText();
                }
                else if ("agree".equals(name)) {
                    // These are item-level totals. agree and deserved inside vote never reach this
                    // branch, because readVote consumes everything up to </vote>.
                    mIllustratedSummary.positiveVotes = FMLXMLController.parseInt(parser.nextText());
                }
                else if ("deserved".equals(name)) {
                    mIllustratedSummary.negativeVotes = FMLXMLController.parseInt(parser.nextText());
                }
                else if ("text".equals(name)) {
                    mIllustratedSummary.text = parser.nextText();
                }
                else if ("short_url".equals(name)) {
                    mIllustratedSummary.shareUrl = parser.nextText();
                }
                else if ("vote".equals(name)) {
                    readVote(parser);
                }
            }

            eventType = parser.next();
            name = parser.getName();
        }
    }

    private void readIllustration(XmlPullParser parser) throws XmlPullParserException, IOException {
        FMLLog.d(getClass(), "readIllustration");

        int eventType = parser.nextTag();
        String name = parser.getName();

        while (true) {
            if (eventType == XmlPullParser.END_TAG && "illustration".equals(name)) {
                break;
            }
            else if (eventType == XmlPullParser.START_TAG) {
                if ("image".equals(name)) {
                    // The type attribute picks the field. For example, type="full" goes to
                    // hdImageUrl and type="iphone" goes to standardImageUrl.
                    String type = parser.getAttributeValue(null, "type");
                    String url = null;

                    if ("full".equals(type)) {
                        mIllustratedSummary.hdImageUrl = parser.nextText();
                    }
                    else if ("iphone".equals(type)) {
                        mIllustratedSummary.standardImageUrl = parser.nextText();
                    }
                    else {
                        // Images with no type or an unknown type also go to standardImageUrl. If
                        // both an iphone image and an untyped image appear, the later one in the
                        // document wins.
                        url = parser.nextText();
                        FMLLog.w(getClass(), "readIllustration: read image url without attributes " + url);
                        mIllustratedSummary.standardImageUrl = url;
                    }
                }
                else if ("name".equals(name)) {
                    String illustratorName = parser.nextText();

                    // Empty text keeps the existing value instead of clearing it. The same rule
                    // applies to firstname, blog and presentation.
                    if (TextUtils.isEmpty(illustratorName) == false) {
                        mIllustratedSummary.name = illustratorName;
                    }
                }
                else if ("firstname".equals(name)) {
                    String firstname = parser.nextText();

                    if (TextUtils.isEmpty(firstname) == false) {
                        mIllustratedSummary.firstname = firstname;
                    }
                }
                else if ("blog".equals(name)) {
                    String blog = parser.nextText();

                    if (TextUtils.isEmpty(blog) == false) {
                        mIllustratedSummary.blog = blog;
                    }
                }
                else if ("presentation".equals(name)) {
                    String blogUrl = parser.nextText();

                    // The presentation element's text is stored in blogUrl.
                    if (TextUtils.isEmpty(blogUrl) == false) {
                        mIllustratedSummary.blogUrl = blogUrl;
                    }
                }
            }

            eventType = parser.next();
            name = parser.getName();
        }
    }

    private void readVote(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.nextTag();
        String name = parser.getName();

        while (true) {
            if (eventType == XmlPullParser.END_TAG && "vote".equals(name)) {
                break;
            }
            else if (eventType == XmlPullParser.START_TAG) {
                if ("agree".equals(name)) {
                    int agree = FMLXMLController.parseInt(parser.nextText());
                    FMLLog.d(getClass(), "readVote: user agreed " + agree);
                    // Any nonzero number counts as true here, so "2" gives true. Non-digit text
                    // parses to 0 and gives false.
                    mIllustratedSummary.userAgreed = agree != 0;
                }
                else if ("deserved".equals(name)) {
                    int deserved = FMLXMLController.parseInt(parser.nextText());
                    FMLLog.d(getClass(), "readVote: user deserved " + deserved);
                    mIllustratedSummary.userDeserved = deserved != 0;
                }
                else if ("favorite".equals(name)) {
                    int faved = FMLXMLController.parseInt(parser.nextText());
                    FMLLog.d(getClass(), "readVote: user favorited " + faved);
                    mIllustratedSummary.userFavorited = faved != 0;
                }
            }

            eventType = parser.next();
            name = parser.getName();
        }
    }
}
