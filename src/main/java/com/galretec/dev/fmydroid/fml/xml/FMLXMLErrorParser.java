/*
 * Checks a generic API response stored in a Bundle, which serves as both input and output. It
 * returns true only when a code element with text "1" is met before any errors element. When an
 * errors block appears first, the first error's code attribute goes into "error" and its text
 * replaces "data". Malformed XML sets "error" to INVALID_XML and removes "data". Null data returns
 * false and leaves the bundle untouched.
 */
package com.galretec.dev.fmydroid.fml.xml;

import android.os.Bundle;

import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/* Lightweight parser for the code and first error of a generic API response */
public class FMLXMLErrorParser {

    public boolean parseContent(Bundle responseBundle) {
        FMLLog.d(getClass(), "parseContent");
        String data = responseBundle.getString("data");
        boolean apiCallOk = false;

        if (data != null) {
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                StringReader reader = new StringReader(data);

                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);

                int eventType = parser.getEventType();
                String name = null;
                boolean errorCode1FoundInResponse = false;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_DOCUMENT) {
                        // nextTag skips the prolog and lands on the root element, so the root
                        // itself is tested by the START_TAG branch below.
                        eventType = parser.nextTag();
                        name = parser.getName();
                    }

                    if (eventType == XmlPullParser.START_TAG) {
                        name = parser.getName();

                        if ("code".equals(name)) {
                            // nextText needs text-only content. A nested tag inside code throws,
                            // and the response ends as INVALID_XML.
                            String code = parser.nextText();
                            errorCode1FoundInResponse = "1".equals(code);

                            // valid response immediately detected if API code == 1
                            if (errorCode1FoundInResponse) {
                                apiCallOk = true;
                                break;
                            }
                            // else look for error details specified in response
                        }
                        else if ("errors".equals(name) && errorCode1FoundInResponse == false) {
                            // With no code of "1" seen yet, the first errors block decides the
                            // outcome. Parsing stops after it, so any later tags are ignored and
                            // apiCallOk stays false.
                            readError(parser, responseBundle);
                            break;
                        }
                        // other tags are left to the specific parsers
                    }

                    eventType = parser.next();
                }
            } catch (Exception e) {
                // invalid XML is reported as an invalid response
                responseBundle.putInt("error", FMLError.INVALID_XML);
                // Removing the key means callers no longer find the malformed body under "data".
                responseBundle.remove("data");
            }
        }

        return apiCallOk;
    }

    private void readError(XmlPullParser parser, Bundle responseBundle) throws XmlPullParserException, IOException {
        int eventType = parser.nextTag();
        String name = parser.getName();

        // report only the first error found
        while (true) {
            if (eventType == XmlPullParser.END_TAG && "errors".equals(name)) {
                break;
            }
            else if (eventType == XmlPullParser.START_TAG && "error".equals(name)) {
                // A missing or non-numeric code attribute throws NumberFormatException.
                // parseContent catches it, so the response is reported as INVALID_XML.
                int code = Integer.parseInt(parser.getAttributeValue(null, "code"));
                responseBundle.putInt("error", code);

                // some errors carry detailed info in their text
                String text = parser.nextText();

                if (text != null) {
                    // This overwrites the response XML under "data" with the error's text.
                    responseBundle.putString("data", text);
                }

                FMLLog.d(getClass(), "readError found ERROR tag code=" + code + " text: " + text);
                break;
            }

            eventType = parser.next();
            // getName returns null for text events, so only tag events can match the checks above.
            name = parser.getName();
        }
    }
}
