/*
 * Converts between timestamp text and epoch milliseconds: one method parses a UTC string with a
 * caller-given SimpleDateFormat pattern, and the other formats milliseconds as device-local time
 * and tidies the result.
 */
package com.valteno.android.utils;

import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class WDTTimeUtils {

    /**
     * Parsing uses the US locale and the UTC zone; input that cannot be parsed returns 0, which
     * cannot be told apart from the epoch itself.
     */
    public static long getMillisFromUTCString(String inUTCString, String inFormat) {

        long millis = 0;
        SimpleDateFormat format = new SimpleDateFormat(inFormat, Locale.US);

        // Set the timezone to UTC
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            millis = format.parse(inUTCString).getTime();
        } catch (ParseException e) {
            // Leave time as zero
        }

        return millis;
    }

    /**
     * Time.set reads the milliseconds in the Time's zone, which defaults to the device's zone, and
     * format takes strftime-style codes. The cleanup then turns "07:15pm" into "7:15PM" and
     * "05/01/2010" into "5/1/2010".
     */
    public static String getUTCLocalizedTime(long inUTCTimeMilliseconds, String inFormat) {

        Time time = new Time();
        time.set(inUTCTimeMilliseconds);
        String result = time.format(inFormat);

        // Uppercase AM or PM
        int size = result.length();
        if (result.endsWith("am")) {
            result = result.substring(0, size - 2) + "AM";
        }

        if (result.endsWith("pm")) {
            result = result.substring(0, size - 2) + "PM";
        }

        // Strip leading zero (ex. 07:15 -> 7:15)
        if (result.startsWith("0")) {
            result = result.substring(1);
        }

        // Strip leading zero from months (ex. 5/01/2010 -> 5/1/2010)
        result = result.replaceAll("/0", "/");

        return result;
    }
}
