/*
 * Provides one shared entry point for parsing the app's XML, either synchronously on the caller's
 * thread or asynchronously on a single background thread. Each async call stores its listener
 * under the input string and posts a message whose code selects the parser. ProcessHandler runs
 * the same synchronous method on the background looper. It then removes the listener under that
 * key and hands it the result, which is null when the parser failed. The page, story and
 * illustrated parsers are created once, and the synchronous and asynchronous paths both use them.
 * parseInt and parseLong are lenient number readers that the parsers use for XML text.
 */
package com.galretec.dev.fmydroid.fml.xml;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.galretec.dev.fmydroid.fml.FMLIllustratedSummary;
import com.galretec.dev.fmydroid.fml.FMLPage;
import com.galretec.dev.fmydroid.fml.FMLStory;
import com.galretec.dev.fmydroid.fml.FMLStorySummary;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FMLXMLController {

    /**
     * Created lazily by the first getInstance call, which also starts the background thread.
     */
    private static FMLXMLController sInstance = null;

    public interface ProcessListener {
        void onProcessComplete(Object result);
    }

    private FMLXMLPageParser mPageParser;
    private FMLXMLStoryParser mStoryParser;
    private FMLXMLIllustratedParser mIllustratedParser;

    /**
     * Message codes read in handleMessage. PAGE and PAGE_DATA carry a String in msg.obj, while
     * STORY and ILLUSTRATED carry a Pair of summary and filename.
     */
    private static final int PAGE = 10;
    private static final int STORY = 11;
    private static final int PAGE_DATA = 12;
    private static final int ILLUSTRATED = 13;

    private ProcessHandler mAsyncHandler;
    /**
     * Pending callbacks keyed by input string. The map is synchronized because entries are added
     * on caller threads and removed on the handler thread.
     */
    private Map<String, ProcessListener> mListeners;

    public static synchronized FMLXMLController getInstance() {
        if (sInstance == null) {
            sInstance = new FMLXMLController();
        }

        return sInstance;
    }

    private FMLXMLController() {
        // The thread must be started before getLooper, which blocks until the looper exists. A
        // single thread means queued requests are parsed one at a time, in the order they were
        // sent.
        HandlerThread hThread = new HandlerThread("FMLXMLController");
        hThread.start();

        mAsyncHandler = new ProcessHandler(hThread.getLooper());
        mPageParser = new FMLXMLPageParser();
        mStoryParser = new FMLXMLStoryParser();
        mIllustratedParser = new FMLXMLIllustratedParser();
        mListeners = Collections.synchronizedMap(new HashMap<String, ProcessListener>());
    }

    /**
     * Runs on the caller's thread.
     */
    public FMLPage processFMLPage(String filename) {
        return mPageParser.parseContent(filename);
    }

    // filename is the input for parsing XML, it is also used as key for callbacks
    public void processFMLPageAsync(String filename, ProcessListener listener) {
        // If a second request with the same key arrives before the first completes, put replaces
        // the first listener. The first completion then calls the second listener with the first
        // result, and the second completion finds no listener.
        mListeners.put(filename, listener);
        Message.obtain(mAsyncHandler, PAGE, filename).sendToTarget();
    }

    /**
     * Parses XML held in the string itself rather than in a file.
     */
    public FMLPage processFMLPageData(String data) {
        return mPageParser.parseDataContent(data);
    }

    // data is the input for parsing XML, it is also used as key for callbacks
    public void processFMLPageDataAsync(String data, ProcessListener listener) {
        mListeners.put(data, listener);
        Message.obtain(mAsyncHandler, PAGE_DATA, data).sendToTarget();
    }

    public FMLStory processFMLStory(FMLStorySummary summary, String filename) {
        return mStoryParser.parseContent(summary, filename);
    }

    // filename is the input for parsing XML, it is also used as key for callbacks
    public void processFMLStoryAsync(FMLStorySummary summary, String filename, ProcessListener listener) {
        mListeners.put(filename, listener);
        // A Pair carries both inputs through the single msg.obj slot.
        Message.obtain(mAsyncHandler, STORY, new Pair<FMLStorySummary, String>(summary, filename)).sendToTarget();
    }

    public FMLIllustratedSummary processFMLIllustrated(FMLIllustratedSummary summary, String filename) {
        return mIllustratedParser.parseContent(summary, filename);
    }

    // filename is the input for parsing XML, it is also used as key for callbacks
    public void processFMLIllustratedAsync(FMLIllustratedSummary summary, String filename, ProcessListener listener) {
        mListeners.put(filename, listener);
        Message.obtain(mAsyncHandler, ILLUSTRATED, new Pair<FMLIllustratedSummary, String>(summary, filename)).sendToTarget();
    }

    /**
     * Cancels a pending callback. The parse still runs, but its result is dropped.
     */
    public synchronized void removeListener(String key) {
        mListeners.remove(key);
    }

    // lenient parse used when reading XML: returns 0 for empty or non-digit text
    public static int parseInt(String intAsString) {
        int result = 0;

        // "42" gives 42. "-3" and "" give 0, because the sign is not a digit. A digit string
        // beyond Integer.MAX_VALUE still throws NumberFormatException.
        if (TextUtils.isEmpty(intAsString) == false && TextUtils.isDigitsOnly(intAsString)) {
            result = Integer.parseInt(intAsString);
        }

        return result;        
    }

    /**
     * Same rules as parseInt, applied in the long range.
     */
    public static long parseLong(String longAsString) {
        long result = 0;

        if (TextUtils.isEmpty(longAsString) == false && TextUtils.isDigitsOnly(longAsString)) {
            result = Long.parseLong(longAsString);
        }

        return result;        
    }

    /**
     * Runs on the background looper and calls the outer synchronous methods, so both paths produce
     * the same results.
     */
    private class ProcessHandler extends Handler {

        public ProcessHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Holds the key each branch used when registering, so the listener can be found
            // afterwards.
            String filename = null;
            Object processResult = null;

            switch (msg.what) {
                case PAGE:
                    filename = (String) msg.obj;
                    processResult = processFMLPage(filename);
                    break;
                case STORY:
                    Pair<FMLStorySummary, String> pair = (Pair<FMLStorySummary, String>) msg.obj;
                    filename = pair.second;
                    processResult = processFMLStory(pair.first, filename);
                    break;
                case PAGE_DATA:
                    filename = (String) msg.obj;
                    // For PAGE_DATA the "filename" is the raw XML data, which is also its callback
                    // key.
                    processResult = processFMLPageData(filename);
                    break;
                case ILLUSTRATED:
                    Pair<FMLIllustratedSummary, String> pair2 = (Pair<FMLIllustratedSummary, String>) msg.obj;
                    filename = pair2.second;
                    processResult = processFMLIllustrated(pair2.first, filename);
                    break;
                default:
                    // Only the four codes above are ever sent; this exception would be thrown on
                    // the background thread.
                    throw new IllegalArgumentException("unknown request");
            }

            // Removing before calling means each registered listener fires at most once. The
            // callback runs on the background thread, not on the thread that made the request.
            ProcessListener listener = mListeners.remove(filename);
            if (listener != null) {
                listener.onProcessComplete(processResult);
            }
        }
    }
}
