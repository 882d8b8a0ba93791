package com.valteno.android.core.dates;

import com.valteno.android.utils.WDTJavaUtils;

import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * This class is an encapsulation of the core TimeZone class and furnishes a 
 * few tools to make timezone selection based on string IDs a little easier.
 * <br><br>
 * TimeZone IDs can be tricky. They usually look like {Continent}/{City}, but each API 
 * has its own way of representing GMT, UTC, etc. Use this class to reduce that burdon. 
 * Always use the known constants for timezones when applicable, or the 3-letter abbreviation 
 * if you know it. In extreme situations, you can safely use a GMT format
 * with a GMT offset.
 * <br><br>
 * Example: {@code WDTTimeZone timezone = new WDTTimeZone(WDTTimeZone.TIMEZONE_UTC);}
 * Example: {@code WDTTimeZone timezone = new WDTTimeZone(-7 * 60 * 60 * 1000, "GMT-7");}
 *
 */
public class WDTTimeZone {
	/** Eastern, -5:00 GMT */
	public static final String TIMEZONE_EASTERN = "US/Eastern";
	/** Central, -6:00 GMT */
	public static final String TIMEZONE_CENTRAL = "US/Central";
	/** Mountain, -7:00 GMT */
	public static final String TIMEZONE_MOUNTAIN = "US/Mountain";
	/** Pacific, -8:00 GMT */
	public static final String TIMEZONE_PACIFIC = "US/Pacific";
	/** Alaska, -9:00 GMT */
	public static final String TIMEZONE_ALASKA = "US/Alaska";
	/** UTC, GMT */
	public static final String TIMEZONE_UTC = "UTC";
	
	/**
	 * Replaces a trailing US zone abbreviation with its spoken name. Null and other strings are
	 * returned unchanged.
	 */
	public static String getSpeakableName(String time) {
		String text = time;
		
		if (time == null) {
			// nothing can be done
		} else if (time.endsWith("EST")) {
			final String ZONE = "EST";
			final String SPOKEN = "Eastern Standard Time";
			// The \b boundaries make only a standalone abbreviation match, never letters inside a
			// longer word.
			String pattern = String.format("\\b%s\\b", ZONE);
			text = time.replaceFirst(pattern, SPOKEN);
		} else if (time.endsWith("EDT")) {
			final String ZONE = "EDT";
			final String SPOKEN = "Eastern Daylight Time";
			String pattern = String.format("\\b%s\\b", ZONE);
			text = time.replaceFirst(pattern, SPOKEN);
		} else if (time.endsWith("CST")) {
			final String ZONE = "CST";
			final String SPOKEN = "Central Standard Time";
			String pattern = String.format("\\b%s\\b", ZONE);
			text = time.replaceFirst(pattern, SPOKEN);
		} else if (time.endsWith("CDT")) {
			final String ZONE = "CDT";
			final String SPOKEN = "Central Daylight Time";
			String pattern = String.format("\\b%s\\b", ZONE);
			text = time.replaceFirst(pattern, SPOKEN);
		} else if (time.endsWith("MST")) {
			final String ZONE = "MST";
			final String SPOKEN = "Mountain Standard Time";
			String pattern = String.format("\\b%s\\b", ZONE);
			text = time.replaceFirst(pattern, SPOKEN);
		} else if (time.endsWith("MDT")) {
			final String ZONE = "MDT";
			final String SPOKEN = "Mountain Daylight Time";
			String pattern = String.format("\\b%s\\b", ZONE);
			text = time.replaceFirst(pattern, SPOKEN);
		} else if (time.endsWith("PST")) {
			final String ZONE = "PST";
			final String SPOKEN = "Pacific Standard Time";
			String pattern = String.format("\\b%s\\b", ZONE);
			text = time.replaceFirst(pattern, SPOKEN);
		} else if (time.endsWith("PDT")) {
			final String ZONE = "PDT";
			final String SPOKEN = "Pacific Daylight Time";
			String pattern = String.format("\\b%s\\b", ZONE);
			text = time.replaceFirst(pattern, SPOKEN);
		} else if (time.endsWith("AKST")) {
			final String ZONE = "AKST";
			final String SPOKEN = "Alaska Standard Time";
			String pattern = String.format("\\b%s\\b", ZONE);
			text = time.replaceFirst(pattern, SPOKEN);
		} else if (time.endsWith("AKDT")) {
			final String ZONE = "AKDT";
			final String SPOKEN = "Alaska Daylight Time";
			String pattern = String.format("\\b%s\\b", ZONE);
			text = time.replaceFirst(pattern, SPOKEN);
		}
		
		return text;
	}
	
	private TimeZone zone;

	/**
	 * Create a WDTTimeZone object from the unique identifying String. Invalid 
	 * IDs do not cause this constructor to throw, however they may cause inaccurate
	 * TimeZones to be produced.
	 */
	public WDTTimeZone(String inName) {
		String tzName = resolveZoneId(inName);
		zone = TimeZone.getTimeZone(tzName);
	}
	
	/**
	 * This constructor is used when the unique identifying String is not known. 
	 * For instance, some APIs return only the GMT offset instead of the TimeZone ID.
	 * In such cases, set {@code inOffset} to the number of milliseconds to offset, and set
	 * {@code inName} to the name of the TimeZone. You should also name the TimeZone according 
	 * to the Unicode Technical Standard #35. This means using an offset format like "GMT-7".
	 */
	public WDTTimeZone(int inOffset, String inName) {
		String id = resolveZoneId(inName);
		// SimpleTimeZone with only an offset has no daylight saving. inOffset is in milliseconds,
		// e.g. -7*60*60*1000 = -25,200,000 for "GMT-7". A code like "MST" becomes the ID
		// "US/Mountain" but keeps this fixed offset.
		zone = new SimpleTimeZone(inOffset, id);
	}
	
	public TimeZone getTimeZone() {
		return this.zone;
	}
	
	/**
	 * Take a 3 letter code for a timezone and turn it into a properly formatted
	 * TimeZone ID. If it already is a known TimeZone ID, it will be returned. Unknown 
	 * strings will be passed through the method intact. Simply passes in EST, etc... to get 
	 * a TimeZone ID.
	 * @param inTZCode A 3 letter timezone code.
	 * @return The unique TimeZone ID for the code, or the code itself if unknown.
	 */
	private static String resolveZoneId(String inTZCode) {
		String tzCode = inTZCode;
		
		// Standard and daylight codes map to the same region ID, so the zone switches between them
		// by date. Example: "EDT" in January still yields Eastern standard time.
		if ("EST".equals(tzCode) || "EDT".equals(tzCode)) {
			tzCode = TIMEZONE_EASTERN;
		} else if ("CST".equals(tzCode) || "CDT".equals(tzCode)) {
			tzCode = TIMEZONE_CENTRAL;
		} else if ("MST".equals(tzCode) || "MDT".equals(tzCode)) {
			tzCode = TIMEZONE_MOUNTAIN;
		} else if ("PST".equals(tzCode) || "PDT".equals(tzCode)) {
			tzCode = TIMEZONE_PACIFIC;
		} else if ("AKST".equals(tzCode) || "AKDT".equals(tzCode)) {
			tzCode = TIMEZONE_ALASKA;
		}
		
		// Unknown codes pass through unchanged. TimeZone.getTimeZone turns an ID it does not
		// recognize into GMT.
		return tzCode;
	}
	
	@Override
    public boolean equals(Object object) {
        return WDTJavaUtils.genericEquals(this, object, WDTTimeZone.class,
        		new WDTJavaUtils.WDTEqualsCallback() {
            @Override
            public boolean equalsObject(Object inObject) {
                WDTTimeZone tz = (WDTTimeZone)inObject;
                // Equality compares rules and current offset state, not IDs, so two differently
                // named zones with the same rules are equal. The daylight check uses the time of
                // the call.
                Date refDate = new Date();
                return (zone.hasSameRules(tz.zone) &&
                		(zone.getRawOffset() == tz.zone.getRawOffset()) &&
                        (zone.inDaylightTime(refDate) == tz.zone.inDaylightTime(refDate)));
            }
        });
    }

	@Override
    public int hashCode() {
        // Zones with the same rules share a raw offset, so this stays consistent with equals.
        return zone.getRawOffset();
    }

}
