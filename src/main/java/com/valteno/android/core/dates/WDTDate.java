/*
 * Wraps one GregorianCalendar, which holds both an instant and the zone its fields are read in,
 * and builds it from epoch milliseconds, timestamps, month/day/year values, RFC strings, JSON,
 * another date, or a Parcel. Most constructors and factories copy the calendar they are given, and
 * the per-zone helpers work on a clone, so they leave the source unchanged. Instant comparisons go
 * through compareTo, while before and after treat two dates in the same minute as neither before
 * nor after. Relative durations and their text forms are measured against the current time through
 * millisBetween.
 */
package com.valteno.android.core.dates;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTJavaUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class WDTDate implements Parcelable, Serializable, Comparable<WDTDate>, Comparator<WDTDate>
{
    /**
     * Derived values are 1,000, 60,000, 3,600,000 and 86,400,000 ms, all within int range.
     */
    public static int MILLIS_PER_SECOND = 1000;
    public static int MILLIS_PER_MINUTE = MILLIS_PER_SECOND * 60;
    public static int MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60;
    public static int MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;

    /**
     * Rebuilds a date through the private Parcel constructor, which reads the fields writeToParcel
     * wrote.
     */
    public static final Parcelable.Creator<WDTDate> CREATOR =
            new Parcelable.Creator<WDTDate>()
    {
        @Override
        public WDTDate createFromParcel(Parcel inParcel)
        {
            return new WDTDate(inParcel);
        }

        @Override
        public WDTDate[] newArray(int inSize)
        {
            return new WDTDate[inSize];
        }
    };

    /**
     * calendar() returns this same object, and offset changes it in place, so the date can change
     * through either.
     */
    private GregorianCalendar calendar;

    public static WDTDate now()
    {
        return new WDTDate();
    }

    public static WDTDate nowUTC()
    {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        return new WDTDate(cal);
    }

    public static WDTDate distantPast()
    {
        // The epoch instant, millisecond 0, read in UTC.
        return new WDTDate(0, TimeZone.getTimeZone("UTC"));
    }

    public static WDTDate dateFromTimeStamp(WDTTimeStamp inTimeStamp, TimeZone inTimeZone)
    {
        return new WDTDate(inTimeStamp, inTimeZone);
    }

    public static WDTDate dateWithFormatRFC822(String inRFC822String)
    {
        WDTDate date = null;
        // Returns null when the parser returns null; the cast requires the parser to return a
        // GregorianCalendar.
        GregorianCalendar calendar =
                (GregorianCalendar)WDTDateUtils.parseRFC822Date(inRFC822String);
        if (calendar != null)
        {
            date = new WDTDate(calendar);
        }
        return date;
    }

    public static WDTDate dateWithFormatRFC3339(String inRFC3339String)
    {
        WDTDate date = null;
        GregorianCalendar calendar = null;
        try
        {
            // A ParseException is swallowed, leaving calendar null so that the method returns
            // null.
            calendar = (GregorianCalendar)WDTDateUtils.parseRFC3339Date(inRFC3339String);

        }
        catch (ParseException e) {}
        if (calendar != null)
        {
            // The parsed instant is kept and only its zone is set to UTC.
            date = new WDTDate(calendar, TimeZone.getTimeZone("UTC"));
        }
        return date;
    }

    /**
     * Returns end minus start, with a null argument counted as 0. For example, start 1,000 and end
     * 4,000 give 3,000; start null and end 4,000 give 4,000; start 1,000 and end null give -1,000;
     * both null give 0.
     */
    public static long millisBetween(WDTDate inStartDate, WDTDate inEndDate)
    {
        long result = 0;
        if (inStartDate == null && inEndDate == null)
        {
            // Both NULL
        }
        else if (inStartDate != null && inEndDate == null)
        {
            // NULL end date
            result = 0 - inStartDate.timeInMillis();
        }
        else if (inStartDate == null && inEndDate != null)
        {
            // NULL start date
            result = inEndDate.timeInMillis();
        }
        else
        {
            long endMillis = inEndDate.timeInMillis();
            long startMillis = inStartDate.timeInMillis();
            long millisDiff = endMillis - startMillis;
            result = millisDiff;
        }
        return result;
    }

    private static GregorianCalendar createCalendar(Date inDate, TimeZone inTimeZone)
    {
        TimeZone timeZone = inTimeZone;
        // A null zone falls back to UTC rather than to the device zone.
        if (timeZone == null)
            timeZone = TimeZone.getTimeZone("UTC");

        // Locale.US fixes the week rules and the display names for every calendar built here.
        GregorianCalendar calendar =
                (GregorianCalendar)GregorianCalendar.getInstance(timeZone, Locale.US);

        calendar.setTime(inDate);
        return calendar;
    }

    public static WDTDate offsetDate(WDTDate inDate, int inField, int inAmount)
    {
        // The clone keeps inDate unchanged; Calendar.add also carries into larger fields, so
        // adding one hour to 23:30 moves to 00:30 on the next day.
        GregorianCalendar calendar = (GregorianCalendar)inDate.calendar().clone();
        calendar.add(inField, inAmount);
        return new WDTDate(calendar);
    }

    public static String dayNameForZone(WDTDate inDate, TimeZone inTimeZone)
    {
        // Setting the zone on a clone keeps the same instant but reads its fields in inTimeZone;
        // the same pattern is used by the three helpers that follow.
        GregorianCalendar calendar = (GregorianCalendar)inDate.calendar().clone();
        calendar.setTimeZone(inTimeZone);

        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
    }

    public static String shortDayNameForZone(WDTDate inDate, TimeZone inTimeZone)
    {
        GregorianCalendar calendar = (GregorianCalendar)inDate.calendar().clone();
        calendar.setTimeZone(inTimeZone);

        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
    }

    public static int dayOfWeekForZone(WDTDate inDate, TimeZone inTimeZone)
    {
        GregorianCalendar calendar = (GregorianCalendar)inDate.calendar().clone();
        calendar.setTimeZone(inTimeZone);

        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static int dayOfMonthForZone(WDTDate inDate, TimeZone inTimeZone)
    {
        GregorianCalendar calendar = (GregorianCalendar)inDate.calendar().clone();
        calendar.setTimeZone(inTimeZone);

        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public WDTDate()
    {
        calendar = new GregorianCalendar();
    }

    public WDTDate(GregorianCalendar inCalendar)
    {
        // Cloning means later changes to the caller's calendar do not reach this date.
        calendar = (GregorianCalendar)inCalendar.clone();
    }

    public WDTDate(GregorianCalendar inCalendar, TimeZone inTimeZone)
    {
        calendar = (GregorianCalendar)inCalendar.clone();
        // Only the zone changes, so the instant is kept and the fields are reinterpreted.
        calendar.setTimeZone(inTimeZone);
    }

    public WDTDate(WDTTimeStamp inTimeStamp)
    {
        calendar = createCalendar(new Date(inTimeStamp.milliseconds()), TimeZone.getDefault());
    }

    public WDTDate(WDTTimeStamp inTimeStamp, TimeZone inTimeZone)
    {
        calendar = createCalendar(new Date(inTimeStamp.milliseconds()), inTimeZone);
    }

    public WDTDate(long inTimeInMillis, TimeZone inTimeZone)
    {
        calendar = createCalendar(new Date(inTimeInMillis), inTimeZone);
    }

    public WDTDate(int inMonth, int inDay, int inYear, TimeZone inTimeZone)
    {
        calendar = (GregorianCalendar)new GregorianCalendar(inTimeZone, Locale.US);
        // inMonth is 1-based here and converted to Calendar's 0-based field, so 3 becomes MARCH
        // (2); the time is set to midnight and the milliseconds are zeroed.
        calendar.set(inYear, inMonth-1, inDay, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public WDTDate(int inMonth, int inDay, int inYear, int inHourOfDay, int inMinute, TimeZone inTimeZone)
    {
        calendar = (GregorianCalendar)new GregorianCalendar(inTimeZone, Locale.US);
        calendar.set(inYear, inMonth-1, inDay, inHourOfDay, inMinute, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public WDTDate(String inMonth, String inDay, String inYear, TimeZone inTimeZone)
    {
        // Integer.valueOf throws NumberFormatException for a non-numeric string.
        int month = Integer.valueOf(inMonth).intValue();
        int day = Integer.valueOf(inDay).intValue();
        int year = Integer.valueOf(inYear).intValue();

        calendar = (GregorianCalendar)new GregorianCalendar(inTimeZone, Locale.US);
        calendar.set(year, month-1, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public WDTDate(Date inDate, TimeZone inTimeZone)
    {
        calendar = (GregorianCalendar)createCalendar(inDate, inTimeZone);
    }

    public WDTDate(int inJulianDayNumberGMT, int inHourMinuteGMT)
    {
        // Day 1 is January 1, 1970 (UTC); the second value is seconds into that day
        long secondsSinceMidnight = ((inJulianDayNumberGMT - 1) * 86400) + inHourMinuteGMT;
        // For example, day 2 with 3,600 seconds gives 86,400 + 3,600 = 90,000 seconds, which is
        // 90,000,000 ms.
        long milliseconds = secondsSinceMidnight * MILLIS_PER_SECOND;

        calendar = createCalendar(new Date(milliseconds), TimeZone.getTimeZone("UTC"));
    }

    public WDTDate(WDTDate inDate)
    {
        calendar = (GregorianCalendar)inDate.calendar().clone();
    }

    public WDTDate(JsonObject inObject)
    {
        // Without any of year, month or day, the date falls back to the current time in the
        // default zone.
        boolean hasData = (inObject.has("year") || inObject.has("month") || inObject.has("day"));

        if (hasData)
        {
            String timezoneID = WDTGsonUtils.stringForKey(inObject, "timezone");
            int year = WDTGsonUtils.integerValueForKey(inObject, "year");
            int month = WDTGsonUtils.integerValueForKey(inObject, "month");
            int day = WDTGsonUtils.integerValueForKey(inObject, "day");
            int hour = WDTGsonUtils.integerValueForKey(inObject, "hour");
            int minute = WDTGsonUtils.integerValueForKey(inObject, "minute");
            int second = WDTGsonUtils.integerValueForKey(inObject, "second");

            TimeZone timeZone = TimeZone.getDefault();
            if (timezoneID != null)
            {
                // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
                timeZone = TimeZone.getTimeZone(timezoneID);
            }

            calendar = (GregorianCalendar) GregorianCalendar.getInstance(timeZone, Locale.US);
            // The month is passed straight to Calendar, so in JSON it is read as 0-based, unlike
            // the int constructors.
            calendar.set(year, month, day, hour, minute, second);
        }
        else
        {
            calendar = new GregorianCalendar();
        }
    }

    public long timeInMillis()
    {
        return calendar.getTimeInMillis();
    }

    public Date date()
    {
        return calendar.getTime();
    }

    public GregorianCalendar calendar()
    {
        return calendar;
    }

    public TimeZone timeZone()
    {
        return calendar.getTimeZone();
    }

    public boolean isPast()
    {
        // Calendar.before compares instants, so the zone used for now does not change the result.
        Calendar now = GregorianCalendar.getInstance(timeZone());
        return calendar.before(now);
    }

    public boolean isFuture()
    {
        Calendar now = GregorianCalendar.getInstance(timeZone());
        return calendar.after(now);
    }

    public boolean isOlderThan(long inAgeInMillis)
    {
        GregorianCalendar nowCal = (GregorianCalendar)GregorianCalendar.getInstance(timeZone());
        WDTDate now = new WDTDate(nowCal);

        boolean older = false;
        // This uses the minute-level after, so a date later in the current minute still counts as
        // not after now.
        if (!after(now))
        {
            // The result is this minus now, negated to give the age. For example, a date 10
            // minutes old gives -600,000, inverted to 600,000; with inAgeInMillis 300,000 that is
            // older, and the check is strictly greater than.
            long millis = millisBetween(now, this);
            long invertedMillis = 0-millis;
            if (invertedMillis > inAgeInMillis)
            {
                older = true;
            }
        }
        return older;
    }

    public String dayName()
    {
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
    }

    public String shortDayName()
    {
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
    }

    public int dayOfWeek()
    {
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public int dayOfMonth()
    {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public String parseFormat(WDTDateFormatter inFormatter)
    {
        return inFormatter.stringFromDate(this);
    }

    public String parseSpeakableFormat(WDTDateFormatter inFormatter)
    {
        String result = inFormatter.stringFromDate(this);
        // Returns whatever WDTTimeZone.getSpeakableName gives for the formatted text.
        return WDTTimeZone.getSpeakableName(result);
    }

    public long millisSinceNow()
    {
        GregorianCalendar cal = (GregorianCalendar)GregorianCalendar.getInstance(timeZone());
        WDTDate now = new WDTDate(cal);
        // This minus now, so it is positive for a future date; for example, 90,000 ms ahead gives
        // 90 seconds and 1 minute, because division truncates toward zero.
        return WDTDate.millisBetween(now, this);
    }

    public long secondsSinceNow()
    {
        long millis = millisSinceNow();
        return millis/MILLIS_PER_SECOND;
    }

    public long minutesSinceNow()
    {
        long millis = millisSinceNow();
        return millis/MILLIS_PER_MINUTE;
    }

    public long millisUntilNow()
    {
        GregorianCalendar cal = (GregorianCalendar)GregorianCalendar.getInstance(timeZone());
        WDTDate now = new WDTDate(cal);
        // Now minus this, so it is positive for a past date.
        return WDTDate.millisBetween(this, now);
    }

    public long secondsUntilNow()
    {
        long millis = millisUntilNow();
        return millis/MILLIS_PER_SECOND;
    }

    public long minutesUntilNow()
    {
        long millis = millisUntilNow();
        return millis/MILLIS_PER_MINUTE;
    }

    public WDTTimeStamp timestamp()
    {
        long ms = calendar.getTime().getTime();
        return WDTTimeStamp.timestampMillisSince1970(ms);
    }

    public long millisSinceDate(WDTDate inSinceDateMillis)
    {
        return WDTDate.millisBetween(inSinceDateMillis, this);
    }

    public String durationStringSince()
    {
        long now = System.currentTimeMillis();
        // Positive when this date is in the past; a future date makes it negative.
        long eventStartedSince = now - timeInMillis();
        long hours = eventStartedSince/MILLIS_PER_HOUR;
        // The part below one whole hour. It is 0 exactly on an hour boundary and negative for a
        // future date, and in both cases the summary stays "Just now".
        long remainder = eventStartedSince - (hours * MILLIS_PER_HOUR);
        long minutes = (eventStartedSince - (hours * MILLIS_PER_HOUR))/MILLIS_PER_MINUTE;
        // This is the total seconds inside the hour, not 0 to 59; it is only used when minutes is
        // 0, so it is below 60 there.
        long seconds = (eventStartedSince - (hours * MILLIS_PER_HOUR))/MILLIS_PER_SECOND;

        String summary = "Just now";
        String hourString = Long.valueOf(hours).toString();
        String minuteString = Long.valueOf(minutes).toString();
        String secondString = Long.valueOf(seconds).toString();

        if (remainder > 0 && remainder < (MILLIS_PER_HOUR*24))
        {
            // For example, 3,780,000 ms elapsed gives hours 1, remainder 180,000 and minutes 3, so
            // the hours == 1 branch is chosen; 2,000 ms gives seconds 2, which keeps "Just now".
            if (hours > 1)
            {
                summary = hourString + "hours and " + minuteString + " minute ago";
            }
            else if (hours == 1)
            {
                summary = hourString + "hour and " + minuteString + " minute ago";
            }
            else if (minutes > 1)
            {
                summary = minuteString + " minutes ago";
            }
            else if (minutes == 1)
            {
                summary = minuteString + " minute ago";
            }
            else if (seconds > 2)
            {
                summary = secondString + " seconds ago";
            }
        }
        return summary;
    }

    public String durationStringUntil()
    {
        String summary = "momentarily";

        WDTDate now = WDTDate.now();
        long eventStartingIn = WDTDate.millisBetween(now, this);
        // A date already past gives an empty string; 0 to 2,999 ms ahead keeps "momentarily",
        // because seconds stays at 2 or less.
        if (eventStartingIn < 0)
        {
            summary = "";
        }
        else
        {
            long hours = eventStartingIn/MILLIS_PER_HOUR;
            long minutes = (eventStartingIn - (hours * MILLIS_PER_HOUR))/MILLIS_PER_MINUTE;
            long seconds = (eventStartingIn - (hours * MILLIS_PER_HOUR))/MILLIS_PER_SECOND;

            String hourString = Long.valueOf(hours).toString();
            String minuteString = Long.valueOf(minutes).toString();
            String secondString = Long.valueOf(seconds).toString();
            // For example, 9,000,000 ms ahead gives hours 2 and minutes 30, so the first branch is
            // taken with plural minutes.
            if (hours > 1)
            {
                if (minutes > 1)
                {
                    summary = hourString + "hours and " + minuteString + " minutes";
                }
                else
                {
                    summary = hourString + "hours and " + minuteString + " minute";
                }

            }
            else if (hours == 1)
            {
                if (minutes > 1)
                {
                    summary = hourString + "hour and " + minuteString + " minutes";
                }
                else
                {
                    summary = hourString + "hour and " + minuteString + " minute";
                }
            }
            else if (minutes > 1)
            {
                summary = minuteString + " minutes";
            }
            else if (minutes == 1)
            {
                summary = minuteString + " minute";
            }
            else if (seconds > 2)
            {
                summary = secondString + " seconds";
            }
        }
        return summary;
    }

    public boolean before(WDTDate inDate)
    {
        boolean before = calendar.before(inDate.calendar);
        // The same minute in this date's zone overrides the instant comparison; for example,
        // 10:00:05 and 10:00:50 are neither before nor after each other.
        if (sameMinute(inDate, timeZone()))
        {
            before = false;
        }
        return before;
    }

    public boolean after(WDTDate inDate)
    {
        boolean after = calendar.after(inDate.calendar);
        if (sameMinute(inDate, timeZone()))
        {
            after = false;
        }
        return after;
    }

    public boolean sameDay(WDTDate inDate, TimeZone inTimeZone)
    {
        // Clones are used so that setting the zone does not alter either date. Two instants on one
        // UTC day can fall on different days in another zone.
        GregorianCalendar thisDate = (GregorianCalendar)calendar.clone();
        GregorianCalendar passedDate = (GregorianCalendar)inDate.calendar.clone();

        thisDate.setTimeZone(inTimeZone);
        passedDate.setTimeZone(inTimeZone);

        boolean sameYear = (thisDate.get(Calendar.YEAR) == passedDate.get(Calendar.YEAR));
        boolean sameMonth = (thisDate.get(Calendar.MONTH) == passedDate.get(Calendar.MONTH));
        boolean sameDay = (thisDate.get(Calendar.DAY_OF_MONTH) == passedDate.get(Calendar.DAY_OF_MONTH));

        return sameYear && sameMonth && sameDay;
    }

    public boolean sameHour(WDTDate inDate, TimeZone inTimeZone)
    {
        GregorianCalendar thisDate = (GregorianCalendar)calendar.clone();
        GregorianCalendar passedDate = (GregorianCalendar)inDate.calendar.clone();

        thisDate.setTimeZone(inTimeZone);
        passedDate.setTimeZone(inTimeZone);

        boolean sameYear = (thisDate.get(Calendar.YEAR) == passedDate.get(Calendar.YEAR));
        boolean sameMonth = (thisDate.get(Calendar.MONTH) == passedDate.get(Calendar.MONTH));
        boolean sameDay = (thisDate.get(Calendar.DAY_OF_MONTH) == passedDate.get(Calendar.DAY_OF_MONTH));
        boolean sameHour = (thisDate.get(Calendar.HOUR_OF_DAY) == passedDate.get(Calendar.HOUR_OF_DAY));

        return sameYear && sameMonth && sameDay && sameHour;
    }

    public boolean sameMinute(WDTDate inDate, TimeZone inTimeZone)
    {
        GregorianCalendar thisDate = (GregorianCalendar)calendar.clone();
        GregorianCalendar passedDate = (GregorianCalendar)inDate.calendar.clone();

        thisDate.setTimeZone(inTimeZone);
        passedDate.setTimeZone(inTimeZone);

        boolean sameYear = (thisDate.get(Calendar.YEAR) == passedDate.get(Calendar.YEAR));
        boolean sameMonth = (thisDate.get(Calendar.MONTH) == passedDate.get(Calendar.MONTH));
        boolean sameDay = (thisDate.get(Calendar.DAY_OF_MONTH) == passedDate.get(Calendar.DAY_OF_MONTH));
        boolean sameHour = (thisDate.get(Calendar.HOUR_OF_DAY) == passedDate.get(Calendar.HOUR_OF_DAY));
        boolean sameMinute = (thisDate.get(Calendar.MINUTE) == passedDate.get(Calendar.MINUTE));

        return sameYear && sameMonth && sameDay && sameHour && sameMinute;
    }

    public void offset(int inCalendarField, int inValue)
    {
        // This changes this date in place, unlike offsetDate, which returns a new date.
        calendar.add(inCalendarField, inValue);
    }

    public void log(String inTag)
    {
        WDTDebugUtils.log(inTag, toString());
    }

    @Override
    public String toString()
    {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        month++;
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // HOUR is the 12-hour field, so noon and midnight show as 0 with PM or AM.
        int hour = calendar.get(Calendar.HOUR);
        int min = calendar.get(Calendar.MINUTE);
        int amPm = calendar.get(Calendar.AM_PM);

        String amPmStr = (amPm == Calendar.AM ? "AM" : "PM");

        String timezone = calendar.getTimeZone().getID();

        return String.format(Locale.US, "%d/%d/%d %d:%02d %s, %s", month, dayOfMonth, year, hour, min, amPmStr, timezone);
    }

    //Parcelable
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel inParcel, int inFlags)
    {
        // Seven ints and the zone id are written in this exact order, and the Parcel constructor
        // reads them in the same order. The month stays 0-based on both sides.
        inParcel.writeInt(calendar.get(Calendar.YEAR));
        inParcel.writeInt(calendar.get(Calendar.MONTH));
        inParcel.writeInt(calendar.get(Calendar.DAY_OF_MONTH));
        inParcel.writeInt(calendar.get(Calendar.HOUR_OF_DAY));
        inParcel.writeInt(calendar.get(Calendar.MINUTE));
        inParcel.writeInt(calendar.get(Calendar.SECOND));
        inParcel.writeInt(calendar.get(Calendar.MILLISECOND));
        inParcel.writeString(calendar.getTimeZone().getID());
    }

    private WDTDate(Parcel inParcel)
    {
        int year = inParcel.readInt();
        int month = inParcel.readInt();
        int day = inParcel.readInt();
        int hour = inParcel.readInt();
        int minute = inParcel.readInt();
        int second = inParcel.readInt();
        int millisecond = inParcel.readInt();

        // The fields are set in the written zone, so the date keeps its instant.
        calendar = new GregorianCalendar(TimeZone.getTimeZone(inParcel.readString()));
        calendar.set(year, month, day, hour, minute, second);
        // The six-field set leaves MILLISECOND alone, and a new GregorianCalendar starts with the
        // current time's milliseconds, so it is set separately.
        calendar.set(Calendar.MILLISECOND, millisecond);
    }
    //end Parcelable

    @Override
    public boolean equals(Object inOther)
    {
        return WDTJavaUtils.genericEquals(this, inOther, WDTDate.class, new WDTJavaUtils.WDTEqualsCallback()
        {
            @Override
            public boolean equalsObject(Object inComparisonObject)
            {
                WDTDate comparisonDate = (WDTDate)inComparisonObject;
                // Calendar.equals also compares the zone and calendar settings, so the same
                // instant in two zones is not equal, although compareTo returns 0 for it.
                return calendar.equals(comparisonDate.calendar);
            }
        });
    }

    @Override
    public int hashCode()
    {
        // Calendar's hash is used, matching the calendar comparison used by equals.
        return calendar.hashCode();
    }

    //Begin Comparable
    @Override
    public int compareTo(WDTDate inOther)
    {
        int result = 0;
        // Only the instant counts, to the millisecond, with no same-minute rule; for example,
        // 1,000 against 1,001 gives -1.
        long thisTime = timeInMillis();
        long otherTime = inOther.timeInMillis();

        if (thisTime < otherTime)
        {
            result = -1;
        }
        else if (thisTime > otherTime)
        {
            result = 1;
        }
        return result;
    }
    //End Comparable

    //Begin Comparator
    @Override
    public int compare(WDTDate lhs, WDTDate rhs)
    {
        // Ignores this instance and orders the two dates by instant.
        return lhs.compareTo(rhs);
    }
    //End Comparator
}
