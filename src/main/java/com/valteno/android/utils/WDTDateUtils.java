package com.valteno.android.utils;

import android.text.format.Time;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>
 * Contains utility methods and constants involving dates and times.<br>
 *
 * </p>
 */
public final class WDTDateUtils {

    /**
     * Constants (ints, so callers may use them in int and long arithmetic alike)
     */
    public static final int MILLIS_PER_SECOND = 1000;
    public static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    public static final int MILLIS_PER_HOUR   = 60 * MILLIS_PER_MINUTE;
    public static final int MILLIS_PER_DAY    = 24 * MILLIS_PER_HOUR;

    /**
     * RFC 822 forms, with and without the day name and the seconds.
     */
    private static final String[] RFC822_FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm zzz",
            "d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm zzz"
    };


    /**
     * @return The current date.
     */
    public static Date currentTime() {
        return new Date();
    }

    /**
     * @return The current time in milliseconds since the epoch.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * @return The current time in seconds since the epoch.
     */
    public static long currentTimeSecs() {
        return System.currentTimeMillis() / MILLIS_PER_SECOND;
    }

    /**
     * @return The milliseconds from `inSinceMillis` to `inMillis`; negative when `inSinceMillis` is later.
     */
    public static long timeIntervalSinceDate(long inMillis, long inSinceMillis) {
        return inMillis - inSinceMillis;
    }

    /**
     * Describes the time left until the given expiry, e.g. "Expires in 2 hours 5 minutes".
     *
     * @return The text, or "Expired" when the time has passed.
     */
    public static String expireRelativeToCurrentTime(long inExpireMillis) {

        long aMinutes = timeIntervalSinceDate(inExpireMillis, currentTimeMillis()) / MILLIS_PER_MINUTE;

        if (aMinutes <= 0) {
            return "Expired";
        }

        long aHours = aMinutes / 60;
        aMinutes %= 60;

        StringBuilder aText = new StringBuilder("Expires in");
        if (aHours > 0) {
            aText.append(String.format(Locale.US, " %d hour%s", aHours, aHours == 1 ? "" : "s"));
        }
        if (aMinutes > 0) {
            aText.append(String.format(Locale.US, " %d minute%s", aMinutes, aMinutes == 1 ? "" : "s"));
        }

        return aText.toString();
    }

    /**
     * Formats the date in its own time zone with a `strftime` format such as "%l:%M %p"; the
     * am/pm marker is upper-cased and leading blanks are removed.
     */
    public static String getLocalizedTime(Calendar inDate, String inFormat) {

        Time aTime = new Time(inDate.getTimeZone().getID());
        aTime.set(inDate.getTimeInMillis());

        return aTime.format(inFormat).replace("am", "AM").replace("pm", "PM").trim();
    }

    /**
     * Parses the string from the given position with the format.
     *
     * @return The date, or `null` if the string could not be parsed.
     */
    public static Date parseDateFromFormat(String inDateString, int inPosition, SimpleDateFormat inFormat) {

        if (inDateString == null) {
            return null;
        }

        return inFormat.parse(inDateString, new ParsePosition(inPosition));
    }

    /**
     * Parses an RFC 822 date such as "Sat, 07 Sep 2002 09:42:31 GMT" (or "+0000").
     *
     * @return A `GregorianCalendar` in the date's zone, or `null` if the string could not be parsed.
     */
    public static Calendar parseRFC822Date(String inDateString) {

        if (inDateString == null) {
            return null;
        }

        String aString = inDateString.trim();

        for (String aPattern : RFC822_FORMATS) {
            SimpleDateFormat aFormat = new SimpleDateFormat(aPattern, Locale.US);
            ParsePosition aPosition = new ParsePosition(0);
            Date aDate = aFormat.parse(aString, aPosition);

            if (aDate != null && aPosition.getIndex() == aString.length()) {
                Calendar aCalendar = new GregorianCalendar(aFormat.getTimeZone(), Locale.US);
                aCalendar.setTime(aDate);
                return aCalendar;
            }
        }

        return null;
    }

    /**
     * Parses an RFC 3339 date such as "2016-05-04T13:45:00Z", "2016-05-04T13:45:00.250-05:00".
     *
     * @return A `GregorianCalendar` in UTC.
     * @throws ParseException if the string is not an RFC 3339 date.
     */
    public static Calendar parseRFC3339Date(String inDateString) throws ParseException {

        if (inDateString == null) {
            throw new ParseException("null date", 0);
        }

        // Normalise "Z" to "+0000" and "+hh:mm" to "+hhmm", so one pattern reads every offset.
        String aString = inDateString.trim().replaceFirst("[zZ]$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        String aPattern = aString.indexOf('.') > 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ";

        // Fractional seconds are padded or cut to milliseconds.
        aString = aString.replaceFirst("(\\.\\d+)", "$1" + "00").replaceFirst("(\\.\\d{3})\\d+", "$1");

        SimpleDateFormat aFormat = new SimpleDateFormat(aPattern, Locale.US);
        aFormat.setLenient(false);
        Date aDate = aFormat.parse(aString);

        Calendar aCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        aCalendar.setTime(aDate);

        return aCalendar;
    }
}
