/*
 * Reads a login response string into a pair of status code and token or error text, using the code
 * layout given in the class comment. The first token found ends the parse with success. An errors
 * block, read only when no code of "1" came before it, yields the last error element found.
 * Unmatched elements nested below the root's children are skipped. The helpers report through the
 * shared mResult field, and parseContent turns a null mResult into the generic failure pair.
 */
package com.galretec.dev.fmydroid.fml.xml;

import android.util.Pair;

import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Result pairs: (0, token) on success; (1, null) for null data, an answer with no token, or an
 * errors block with no parsed error; (3, null) for unparsable XML; or (server code, text) for a
 * reported error.
 */
public class FMLXMLLoginParser {

    /**
     * Result slot written by the helpers during one parse. It is reset to null at the start of
     * each non-null parse.
     */
    private Pair<Integer, String> mResult;

    public Pair<Integer, String> parseContent(String data) {
        FMLLog.d(getClass(), "parseContent");
        Pair<Integer, String> result;

        if (data == null) {
            result = new Pair<Integer, String>(1, null);
        }
        else {
            mResult = null;
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                StringReader reader = new StringReader(data);

                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);

                int eventType = parser.getEventType();
                boolean errorCode1FoundInResponse = false;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_DOCUMENT) {
                        // nextTag skips the prolog so the loop below starts on the root element.
                        eventType = parser.nextTag();
                    }

                    if (eventType == XmlPullParser.START_TAG) {
                        String name = parser.getName();

                        if ("code".equals(name)) {
                            String code = parser.nextText();
                            // The code is only recorded. It decides whether a later errors block
                            // is read, while a token still ends the parse with success whatever
                            // the code was.
                            errorCode1FoundInResponse = "1".equals(code);
                        }
                        else if ("token".equals(name)) {
                            String token = parser.nextText();
                            mResult = new Pair<Integer, String>(FMLError.NONE, token);
                            // Stops at the first token; anything after it is not read.
                            break;
                        }
                        else if ("errors".equals(name) && errorCode1FoundInResponse == false) {
                            readErrors(parser);
                            break;
                        }
                        else if (parser.getDepth() > 2) {
                            // nested elements are not needed by this parser
                            skip(parser);
                            // Skips the loop's next(), since skip has already moved the parser.
                            continue;
                        }
                    }

                    eventType = parser.next();
                }
            } catch (Exception e) {
                // invalid XML is reported as an invalid response
                mResult = new Pair<Integer, String>(3, null);
            }

            result = mResult != null ? mResult : new Pair<Integer, String>(1, null);
        }

        return result;
    }

    private void readErrors(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.nextTag();
        String name = parser.getName();

        while (true) {
            if (eventType == XmlPullParser.END_TAG && "errors".equals(name)) {
                break;
            }
            else if (eventType == XmlPullParser.START_TAG && "item".equals(name)) {
                // Each item can overwrite mResult, so with several items the last error read is
                // returned.
                readError(parser);
            }

            eventType = parser.next();
            name = parser.getName();
        }

        // An errors block with no error element inside any item becomes the generic failure pair
        // (1, null).
        if (mResult == null) {
            mResult = new Pair<Integer, String>(1, null);
        }
    }

    private void readError(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.nextTag();
        String name = parser.getName();

        while (true) {
            if (eventType == XmlPullParser.END_TAG && "item".equals(name)) {
                break;
            }
            else if (eventType == XmlPullParser.START_TAG && "error".equals(parser.getName())) {
                // A missing or non-numeric code attribute throws NumberFormatException.
                // parseContent catches it and returns (3, null).
                int realErrorCode = Integer.parseInt(parser.getAttributeValue(null, "code"));
                String text = parser.nextText();
                mResult = new Pair<Integer, String>(realErrorCode, text);
            }

            eventType = parser.next();
            name = parser.getName();
        }
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Advances to the first event at depth 2 or less. Later nested siblings under the same
        // depth-2 parent are passed over too, since their depth is above 2.
        while (parser.getDepth() > 2) {
            parser.next();
        }
    }
}
