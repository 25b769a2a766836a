package com.galretec.dev.fmydroid.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Utility class that can be used to simplify the code working with dates in the dates formatting
 * and parsing.
 *
 */
public class FMLDateUtils {
    /** the number of milliseconds in a minute */
    public static final long MINUTE = 60 * 1000;
    /**
     * These are fixed approximations. MONTH is 30 days and YEAR is 52 weeks, which is 364 days
     * (31,449,600,000 ms), not a calendar year.
     */
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;
    public static final long WEEK = 7 * DAY;
    public static final long MONTH = 30 * DAY;
    public static final long YEAR = 52 * WEEK;

    private static String sPatternFML = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static String sPatternApp = "dd-MM-yyyy-HH:mm";
    private static String sPatternFile = "yyyyMMdd_HHmmss";
    /**
     * These formats use the device's default locale and time zone.
     */
    private static SimpleDateFormat sDateFormatFML = new SimpleDateFormat(sPatternFML);
    private static SimpleDateFormat sDateFormatApp = new SimpleDateFormat(sPatternApp);
    private static SimpleDateFormat sDateFormatFile = new SimpleDateFormat(sPatternFile);

    /**
     * Utility function for converting to a shorter version of the date
     * used in the story cards
     * @param date the date in the FML format
     * @return the converted date, or the given date if it could not be parsed
     */
    public static String convertFMLDate(String date){
        try{
            // Example: "2014-03-05T14:30:00+0100" becomes "05-03-2014-14:30" on a device at UTC+1.
            // In other zones the hour shifts, because the output uses the device zone.
            final Date storyDate = sDateFormatFML.parse(date);
            date = sDateFormatApp.format(storyDate);
        }catch(ParseException e){
            FMLLog.w(FMLDateUtils.class, "convertFMLDate: exception caught", e);
        }
        return date;
    }

    /**
     * Converts the date in a long format to a string that uses the long date format from the
     * Android Calendar manager that takes locale into consideration.
     *
     * @param context Context required for the formatting and conversion.
     * @param dateMillis long value representing the date in milliseconds.
     * @return A string representation of the date.
     */
    public static String formatDate(Context context, long dateMillis){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateMillis);
        return DateFormat.getLongDateFormat(context).format(cal.getTime());
    }
    /**
     * Method to convert a milliseconds value into a string in the format appropriate for
     * identifying a file.
     * @param dateMillis the date in milliseconds
     * @return the formatted date
     */
    public static String formatFileDate(long dateMillis){
        // Example: 5 March 2014 at 14:30:00 local time gives "20140305_143000". Names in this form
        // sort in time order as plain text.
        return sDateFormatFile.format(new Date(dateMillis));
    }


}
