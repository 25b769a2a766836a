/*
 * Reads a moderation response string and pushes results straight into an FMLModerationController
 * instead of building a result object. Each item under the first items element becomes a new
 * FMLStorySummary holding id, category, date and text. Each summary is passed to
 * addStoryToModerate once its closing tag is reached. After </items> the controller gets a single
 * notifyStoryLoaded call. Any exception is only logged.
 */
package com.galretec.dev.fmydroid.fml.xml;

import com.galretec.dev.fmydroid.fml.FMLModerationController;
import com.galretec.dev.fmydroid.fml.FMLStorySummary;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FMLXMLModerateParser {

    /**
     * Set per call so the helpers can reach the controller without extra parameters.
     */
    private FMLModerationController mController;

    // moderation response is not captured into a separate object, will update controller directly
    public void parseContent(FMLModerationController controller, String data) {
        FMLLog.d(getClass(), "parseContent");
        mController = controller;

        try {
            StringReader reader = new StringReader(data);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);

            int eventType = parser.getEventType();
            String name = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    eventType = parser.nextTag();
                    name = parser.getName();
                }

                if (eventType == XmlPullParser.START_TAG) {
                    if ("items".equals(name)) {
                        readItems(parser);
                        // Only the first items element is read; the rest of the document is
                        // ignored.
                        break; // only the items list is needed
                    }
                }

                eventType = parser.next();
                name = parser.getName();
            }
        } catch (Exception e) {
            // Failures are only logged. Stories already added stay in the controller, and
            // notifyStoryLoaded is not reached.
            FMLLog.e(getClass(), "Exception during FML parsing", e);
        }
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

        // Called once per parse after all items. It is never called when the document has no items
        // element.
        mController.notifyStoryLoaded();
    }

    private void readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        FMLStorySummary story = new FMLStorySummary();
        // A missing id attribute throws, which ends the parse through the catch in parseContent.
        story.id = Long.parseLong(parser.getAttributeValue(null, "id"));

        int eventType = parser.nextTag();
        String name = parser.getName();

        while (true) {
            if (eventType == XmlPullParser.END_TAG && "item".equals(name)) {
                break;
            }
            else if (eventType == XmlPullParser.START_TAG) {
                if ("category".equals(name)) {
                    story.category = parser.nextText();
                }
                else if ("date".equals(name)) {
                    story.date = parser.nextText();
                }
                else if ("text".equals(name)) {
                    story.text = parser.nextText();
                }
            }

            eventType = parser.next();
            name = parser.getName();
        }

        // The story is handed over only after its </item> has been read, so it is complete.
        mController.addStoryToModerate(story.id, story);
    }
}
