/*
 * Builds an FMLPage of story summaries from XML read from a file or from a string. Both entry
 * points create a fresh page in the mPage field and pass their reader to doParseContent.
 * doParseContent handles the items, pages and pubdate elements. Each item becomes an
 * FMLStorySummary that is added to the page once its closing tag is read. Any exception makes the
 * entry point return null, so a partly built page is never returned.
 */
package com.galretec.dev.fmydroid.fml.xml;

import com.galretec.dev.fmydroid.fml.FMLPage;
import com.galretec.dev.fmydroid.fml.FMLStorySummary;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FMLXMLPageParser {

    /**
     * The page under construction. Each entry point replaces it, and the helpers add to it.
     */
    private FMLPage mPage;

    public FMLPage parseContent(String filename) {
        // Resetting first means a failure inside the constructor or the reader also returns null.
        mPage = null;
        FMLLog.d(getClass(), "parseContent");
        FileReader reader = null;

        try {
            mPage = new FMLPage();
            reader = new FileReader(filename);

            doParseContent(reader);

        } catch (Exception e) {
            FMLLog.e(getClass(), "Exception during FML parsing", e);
            // Null on failure, even if some stories had already been added.
            mPage = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }

        return mPage;
    }

    public FMLPage parseDataContent(String data) {
        mPage = null;
        FMLLog.d(getClass(), "parseDataContent");

        try {
            mPage = new FMLPage();
            // A StringReader holds only the string, so there is nothing to close afterwards.
            StringReader reader = new StringReader(data);

            doParseContent(reader);

        } catch (Exception e) {
            FMLLog.e(getClass(), "Exception during FML parsing", e);
            mPage = null;
        }

        return mPage;
    }

    private void doParseContent(Reader reader) throws XmlPullParserException, IOException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();

        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(reader);

        int eventType = parser.getEventType();
        String name = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                // nextTag skips the prolog so the root's name is set before the START_TAG check.
                eventType = parser.nextTag();
                name = parser.getName();
            }

            if (eventType == XmlPullParser.START_TAG) {
                if ("items".equals(name)) {
                    readItems(parser);
                }
                else if ("pages".equals(name)) {
                    readPages(parser);
                }
                else if ("pubdate".equals(name)) {
                    String pubDate = parser.nextText();
                    // The pubdate text is stored unparsed.
                    mPage.setPubDate(pubDate);
                }
            }

            eventType = parser.next();
            name = parser.getName();
        }

        FMLLog.d(getClass(), "doParseContent done");
    }

    private void readItems(XmlPullParser parser) throws XmlPullParserException, IOException {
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
        FMLStorySummary summary = new FMLStorySummary();
        // A missing or non-numeric id attribute throws, which makes the whole page null.
        summary.id = Long.parseLong(parser.getAttributeValue(null, "id"));

        int eventType = parser.nextTag();
        String name = parser.getName();

        while (true) {
            if (eventType == XmlPullParser.END_TAG && "item".equals(name)) {
                break;
            }
            else if (eventType == XmlPullParser.START_TAG) {
                if ("author".equals(name)) {
                    summary.author = parser.nextText();
                }
                else if ("category".equals(name)) {
                    summary.category = parser.nextText();
                }
                else if ("date".equals(name)) {
                    summary.date = parser.nextText();
                }
                else if ("agree".equals(name)) {
                    summary.positiveVotes = FMLXMLController.parseInt(parser.nextText());
                }
                else if ("deserved".equals(name)) {
                    summary.negativeVotes = FMLXMLController.parseInt(parser.nextText());
                }
                else if ("comments".equals(name)) {
                    // Counts go through the lenient parse, so an empty element gives 0.
                    summary.comments = FMLXMLController.parseInt(parser.nextText());
                }
                else if ("text".equals(name)) {
                    summary.text = parser.nextText();
                }
                else if ("short_url".equals(name)) {
                    summary.shareUrl = parser.nextText();
                }
                else if ("vote".equals(name)) {
                    // readVote consumes up to </vote>, so the agree and deserved elements inside
                    // it do not overwrite the item totals above.
                    readVote(summary, parser);
                }
            }

            eventType = parser.next();
            name = parser.getName();
        }

        // Added only after </item>, and in document order.
        mPage.addStory(summary);
    }

    private void readVote(FMLStorySummary summary, XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.nextTag();
        String name = parser.getName();

        while (true) {
            if (eventType == XmlPullParser.END_TAG && "vote".equals(name)) {
                break;
            }
            else if (eventType == XmlPullParser.START_TAG) {
                if ("agree".equals(name)) {
                    int agree = FMLXMLController.parseInt(parser.nextText());
                    // Only exactly 1 counts as true, so "2" and empty text both give false.
                    summary.userAgreed = agree == 1;
                }
                else if ("deserved".equals(name)) {
                    int deserved = FMLXMLController.parseInt(parser.nextText());
                    summary.userDeserved = deserved == 1;
                }
                else if ("favorite".equals(name)) {
                    int faved = FMLXMLController.parseInt(parser.nextText());
                    summary.userFavorited = faved == 1;
                }
            }

            eventType = parser.next();
            name = parser.getName();
        }
    }

    private void readPages(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The first event after <pages>, past any whitespace, decides the form: text means a plain
        // count, and a child tag means the nested form. Other text parses to 0. An empty or
        // blank pages element leaves the total unchanged.
        int eventType = parser.next();

        // For example, "<pages>\n  <total>7</total></pages>" first yields a whitespace text event,
        // which is skipped so the START_TAG total is seen.
        if (eventType == XmlPullParser.TEXT && parser.isWhitespace()) {
            eventType = parser.next();
        }

        if (eventType == XmlPullParser.TEXT) {
            // <pages>totalPages</pages> 
            int pages = FMLXMLController.parseInt(parser.getText());
            // The parser is left on the text event. doParseContent's next() then reaches </pages>.
            mPage.setTotalPages(pages);
        }
        else if (eventType == XmlPullParser.START_TAG) {
            String name = parser.getName();
            // <pages><total>totalPages</total>...</pages>

            while (true) {
                if (eventType == XmlPullParser.END_TAG && "pages".equals(name)) {
                    break;
                }
                else if (eventType == XmlPullParser.START_TAG && "total".equals(name)) {
                    // For example, <total>7</total> sets the total to 7. The loop then runs until
                    // </pages>, so any other children are ignored.
                    int pages = FMLXMLController.parseInt(parser.nextText());
                    mPage.setTotalPages(pages);
                }

                eventType = parser.next();
                name = parser.getName();
            }
        }
    }
}
