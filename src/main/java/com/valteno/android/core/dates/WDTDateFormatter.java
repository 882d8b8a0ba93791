/*
 * Formats Date and WDTDate values into text and parses text back to dates, using SimpleDateFormat
 * objects held in a static map keyed by zone ID and pattern. Each constructor settles on a zone
 * and calls getOrCreateCachedFormat. That method builds the formatter on first use, and the
 * instance keeps only the key. Later format and parse calls look the formatter up again by that
 * key. The static helpers pick a 12- or 24-hour pattern from the device setting before formatting.
 */
package com.valteno.android.core.dates;

import android.content.Context;
import android.text.format.DateFormat;

import com.valteno.android.utils.WDTResourceUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class for converting dates into strings for display... and strings into dates for
 * manipulation.
 *<br><br>
 *This class uses a cache of {@link SimpleDateFormat} formatters so that only 1 is created for a
 *particular format string and timezone. All calls that access the formatters should query them 
 *from the cache instead of instantiating them at will.
 */
public class WDTDateFormatter {

	public static final String FORMAT_MILITARY_TIME                = "HH:mm";
	
	public static final String FORMAT_LONGTIME                  = "h:mm a";
	
	public static final String FORMAT_LONGTIME_ZONE             = "h:mm a z";
	
	public static final String FORMAT_SHORTTIME                 = "h a";
	
	public static final String FORMAT_SHORTDATE                 = "M/d/yy";

	public static final String FORMAT_SHORTDATE_MILITARY_TIME   = "M/d/yy HH:mm";
	
	public static final String FORMAT_SHORTDATE_COMMA_MILITARY_TIME = "M/d/yy, HH:mm";
	
	public static final String FORMAT_SHORTDATE_YEARFIRST_MILITARY_TIME = "yyyy-MM-dd HH:mm:ss";
	
	public static final String FORMAT_SHORTDATE_LONGTIME        = "M/d/yy h:mm a";
	
	public static final String FORMAT_SHORTDATE_COMMA_LONGTIME  = "M/d/yy, h:mm a";
	
	public static final String FORMAT_SHORTDATE_LONGTIME_ZONE   = "M/d/yyyy h:mm a z";
	
	public static final String FORMAT_SHORTDATE_FULLTIME        = "M/d/yy h:mm:ss a";
	
	public static final String FORMAT_SHORTDATE_YEARFIRST       = "yyyy-MM-dd";
	
	/**
	 * L and c are the standalone month and day-of-week letters; with the fixed US locale, LLL
	 * gives an abbreviated English month and LLLL the full name.
	 */
	public static final String FORMAT_LONGDATE_SHORTMONTH       = "LLL d, yyyy";
	
	public static final String FORMAT_LONGDATE_SHORTMONTH_LONGTIME = "LLL d, yyyy h:mm a";
	
	public static final String FORMAT_LONGDATE_FULLMONTH        = "LLLL d, yyyy";
	
	public static final String FORMAT_LONGDATE_FULLMONTH_LONGTIME = "LLLL d, yyyy h:mm a";
	
	public static final String FORMAT_FULLDATE                  = "cccc, LLLL d, yyyy";
	
	
	/**
	 * The quoted T is a literal, so the result is eight date digits, a T, then six time digits
	 * with no separators.
	 */
	public static final String FORMAT_TIMECLASS = "yyyyMMdd'T'HHmmss";
	
	/**
	 * Shared by all instances, so two instances with the same pattern and zone use the same
	 * SimpleDateFormat object.
	 */
	private static HashMap<String, SimpleDateFormat> cache;
	
	/**
	 * Despite the name, this holds the cache key returned by getOrCreateCachedFormat, not the raw
	 * pattern.
	 */
	private String formatString;
	
	private TimeZone zone;
	
	public static boolean isSystemTime24Hr()
	{
		Context appContext = WDTResourceUtils.appContext();
		// With no application context the answer is false, so the helpers fall back to the 12-hour
		// patterns.
		return (appContext != null) ?
			DateFormat.is24HourFormat(appContext) :
				false;
	}
	
	/**
	 * Each helper creates a throwaway instance; the cache means only the first call per pattern
	 * and default zone builds a SimpleDateFormat.
	 */
	public static String formatTimeBySystemHour(Date inDate) {
		String formatString = (isSystemTime24Hr()) ? FORMAT_MILITARY_TIME : FORMAT_LONGTIME;
		WDTDateFormatter formatter = new WDTDateFormatter(formatString);
		return formatter.stringFromDate(inDate);
	}
	
	public static String formatDateBySystemHour(Date inDate) {
		String formatString = (isSystemTime24Hr()) ? 
				FORMAT_SHORTDATE_MILITARY_TIME : FORMAT_SHORTDATE_LONGTIME;
		WDTDateFormatter formatter = new WDTDateFormatter(formatString);
		return formatter.stringFromDate(inDate);
	}
	
	public static String formatTimeBySystemHour(WDTDate inDate) {
		String formatString = (isSystemTime24Hr()) ? FORMAT_MILITARY_TIME : FORMAT_LONGTIME;
		WDTDateFormatter formatter = new WDTDateFormatter(formatString);
		return formatter.stringFromDate(inDate);
	}
	
	/**
	 * The 24-hour pattern is used when the device is set to 24-hour time, otherwise the 12-hour
	 * one; the 12-hour argument comes first.
	 */
	public static String formatTimeBySystemHour(Date inDate, 
			String in12HrFormat, String in24HrFormat) {
		String formatString = (isSystemTime24Hr()) ? in24HrFormat : in12HrFormat;
		WDTDateFormatter formatter = new WDTDateFormatter(formatString);
		return formatter.stringFromDate(inDate);
	}
	
	public static String formatTimeBySystemHour(WDTDate inDate, 
			String in12HrFormat, String in24HrFormat) {
		String formatString = (isSystemTime24Hr()) ? in24HrFormat : in12HrFormat;
		WDTDateFormatter formatter = new WDTDateFormatter(formatString);
		return formatter.stringFromDate(inDate);
	}
	
	private static String cacheKey(String formatString, TimeZone zone) {
		// The zone ID goes first, so pattern "HH:mm" in zone "US/Eastern" gives the key
		// "US/Eastern-HH:mm".
		return String.format("%s-%s", zone.getID(), formatString);
	}
	
	private static SimpleDateFormat cachedFormat(String key) {
		return cache.get(key);
	}
	
	private static boolean hasCachedFormat(String key) {
		// The map is created lazily here and nowhere else, so cachedFormat depends on a
		// constructor having passed through this method first.
		if (cache == null) {
			cache = new HashMap<String, SimpleDateFormat>();
		}
		return cache.containsKey(key);
	}
	
	/*
	 * Returns the key for the existing or newly created format string:timezone entry in the cache.
	 */
	private static String getOrCreateCachedFormat(String formatString, TimeZone zone) {
		final String key = cacheKey(formatString, zone);
		
		if (!hasCachedFormat(key)) {
			// The locale is fixed to US, so month, day and AM/PM text do not follow the device
			// language.
			SimpleDateFormat f = new SimpleDateFormat(formatString, Locale.US);
			f.setTimeZone(zone);
			cache.put(key, f);
		}
		
		return key;
	}
	
	/**
	 * Create a date formatter with the default timezone.
	 * @param timeFormatString Format for date conversions.
	 */
	public WDTDateFormatter(String timeFormatString) {
		this.zone = TimeZone.getDefault();
		this.formatString = getOrCreateCachedFormat(timeFormatString, this.zone);
	}
	
	/**
	 * Create a date formatter with a given timezone. If inTimeZone is null
	 * then default to UTC.
	 * @param formatString Format for date conversions.
	 * @param inTimeZone Timezone sent to date instances.
	 */
	public WDTDateFormatter(String formatString, TimeZone inTimeZone) {
		// A null zone means UTC here, whereas the one-argument constructor uses the device default
		// zone.
		this.zone = (inTimeZone == null) ? TimeZone.getTimeZone("UTC") : inTimeZone;
		this.formatString = getOrCreateCachedFormat(formatString, this.zone);
	}
	
	public TimeZone timeZone() {
		return this.zone;
	}
	
	public WDTDate dateFromString(String dateString)
	{
		WDTDate date = null;
		
		if (dateString != null) {
			Date d = parseDate(dateString);
			// Null is returned only for null input; any other input pairs parseDate's result,
			// which may be null, with this formatter's zone.
			date = new WDTDate(d, this.zone);
		}
		
		return date;
	}
	
	public long dateMillisFromString(String dateString) {
		long timeMS = 0;
		
		if (dateString != null) {
			Date date = parseDate(dateString);
			
			if (date != null) {
				timeMS = date.getTime();
			}
		}
		
		// Returns 0 both for null input and for text that does not parse.
		return timeMS;
		
	}
	
	public String stringFromDate(Date date)
	{
		String dString = null;
		
		if (date != null) {
			dString = cachedFormat(formatString).format(date);
		}
		
		return dString;
	}
	
	public String stringFromDate(WDTDate wDate)
	{
		String dString = null;
		
		if (wDate != null) {
			dString = cachedFormat(formatString).format(wDate.date());
		}
		
		return dString;
	}
	
	public String parseSpeakableString(WDTDate date) {
		// Only a pattern containing z, such as FORMAT_LONGTIME_ZONE, leaves a trailing
		// abbreviation to expand: "3:05 PM EST" becomes "3:05 PM Eastern Standard Time", while
		// other text passes through unchanged.
		String time = stringFromDate(date);
		return WDTTimeZone.getSpeakableName(time);
	}
	
	private Date parseDate(String dateString)
	{
		Date date = null;
		
		if (dateString != null) {
			try {
				// The ParsePosition form returns null on failure rather than throwing, and stops
				// where the pattern ends, so characters after a match are ignored.
				ParsePosition pos = new ParsePosition(0);
				date = cachedFormat(formatString).parse(dateString, pos);
			} catch (Exception e) {

			}
		}
		
		return date;
	}

}
