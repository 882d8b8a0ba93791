package com.valteno.android.googlemapslib;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the time strings of SWARM frames.
 */
class DateParser
{
	/**
	 * Example: ("2026-12-16T10:30:00", 0, "yyyy-MM-dd'T'HH:mm:ss", UTC) gives 10:30 UTC that day.
	 *
	 * @param dateString The text holding the time
	 * @param position The index in dateString where the time begins
	 * @param format A {@link SimpleDateFormat} pattern
	 * @param timeZone The zone the text is written in, and the zone of the result
	 * @return The time, or null when the text does not match the pattern
	 */
	public static Calendar parse(String dateString, int position, String format, TimeZone timeZone)
	{
		Calendar calendar = null;
		SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
		parser.setTimeZone(timeZone);
		Date date = (null != dateString) ? parser.parse(dateString, new ParsePosition(position)) : null;

		if (null != date)
		{
			calendar = Calendar.getInstance(timeZone, Locale.US);
			calendar.setTime(date);
		}

		return calendar;
	}
}
