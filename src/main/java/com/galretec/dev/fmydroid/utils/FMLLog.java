package com.galretec.dev.fmydroid.utils;

import android.util.Log;

/**
 * This class can work as a wrapper for logging. Even if the method names are the
 * same the message buffer for: v, d, i, w and e is required in all messages to
 * facilitate the detection of which class is issuing a log message.
 *
 */
public class FMLLog {

    /**
     * All messages share this one tag, and the class name prefix tells the sources apart, e.g.
     * "FMLDateUtils : convertFMLDate: exception caught".
     */
    private static final String cLOG_TAG = "FML.droid";

    // Log levels for the logger
    public static final int cVERBOSE = 0;
    public static final int cDEBUG = 1;
    public static final int cINFO = 2;
    public static final int cWARNING = 3;
    public static final int cERROR = 4;

    // Logging is disabled by default
    private static boolean sShowLog = false;

    /**
     * This is a global switch for every caller and every level. Until it is set to true, every
     * method here writes nothing, errors included.
     */
    public static void showLogMessages(boolean value){
        sShowLog = value;
    }

    /**
     * Log.v debugging method.
     *
     * @param javaClass The class issuing the message; its simple name prefixes the message.
     * @param message The message to be written to the log
     */
    public static <T> void v(Class<T> javaClass, String message){
        if(sShowLog){
            // The message is built only when logging is on, so disabled calls skip the
            // concatenation. The caller's own arguments are still evaluated.
            String finalMessage = javaClass.getSimpleName() + " : " + message;
            Log.v(cLOG_TAG, finalMessage);
        }
    }

    public static <T> void d(Class<T> javaClass, String message){
        if(sShowLog){
            String finalMessage = javaClass.getSimpleName() + " : " + message;
            Log.d(cLOG_TAG, finalMessage);
        }

    }

    public static <T> void i(Class<T> javaClass, String message){
        if(sShowLog){
            String finalMessage = javaClass.getSimpleName() + " : " + message;
            Log.i(cLOG_TAG, finalMessage);
        }
    }

    public static <T> void w(Class<T> javaClass, String message){
        if(sShowLog){
            String finalMessage = javaClass.getSimpleName() + " : " + message;
            Log.w(cLOG_TAG, finalMessage);
        }
    }

    public static <T> void e(Class<T> javaClass, String message){
        if(sShowLog){
            String finalMessage = javaClass.getSimpleName() + " : " + message;
            Log.e(cLOG_TAG, finalMessage);
        }
    }

    /**
     * Works like the two-argument forms, but also passes throwable so Log appends its stack trace.
     */
    public static <T> void v(Class<T> javaClass, String message, Throwable throwable){
        if(sShowLog){
            String finalMessage = javaClass.getSimpleName() + " : " + message;
            Log.v(cLOG_TAG, finalMessage, throwable);
        }
    }

    public static <T> void d(Class<T> javaClass, String message, Throwable throwable){
        if(sShowLog){
            String finalMessage = javaClass.getSimpleName() + " : " + message;
            Log.d(cLOG_TAG, finalMessage, throwable);
        }
    }

    public static <T> void i(Class<T> javaClass, String message, Throwable throwable){
        if(sShowLog){
            String finalMessage = javaClass.getSimpleName() + " : " + message;
            Log.i(cLOG_TAG, finalMessage, throwable);
        }
    }

    public static <T> void w(Class<T> javaClass, String message, Throwable throwable){
        if(sShowLog){
            String finalMessage = javaClass.getSimpleName() + " : " + message;
            Log.w(cLOG_TAG, finalMessage, throwable);
        }
    }

    public static <T> void e(Class<T> javaClass, String message, Throwable throwable){
        if(sShowLog){
            String finalMessage = javaClass.getSimpleName() + " : " + message;
            Log.e(cLOG_TAG, finalMessage, throwable);
        }
    }
}
