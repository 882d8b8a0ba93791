/*
 * Parses one instant as RFC 822 and as RFC 3339, and checks that text in neither format yields
 * null. It then formats, speaks and reads back that instant with an Eastern-time formatter.
 */
package com.valteno.android.core.dates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WDTDateTest {
	@Test
	public void parsesAndFormatsInTimeZones() {
		WDTDate rfc822 = WDTDate.dateWithFormatRFC822("Sat, 07 Sep 2002 09:42:31 GMT");
		WDTDate rfc3339 = WDTDate.dateWithFormatRFC3339("2002-09-07T09:42:31.500-04:00");
		// The RFC 3339 stamp is 09:42:31.500 at −04:00, which is 13:42:31.500 UTC. The RFC 822
		// stamp is 09:42:31 GMT, so the gap is 4 h + 500 ms.
		assertEquals(4 * WDTDate.MILLIS_PER_HOUR + 500, rfc3339.timeInMillis() - rfc822.timeInMillis());
		assertNull(WDTDate.dateWithFormatRFC822("yesterday"));
		assertNull(WDTDate.dateWithFormatRFC3339("yesterday"));

		WDTDateFormatter eastern = new WDTDateFormatter(WDTDateFormatter.FORMAT_SHORTDATE_LONGTIME_ZONE,
				TimeZone.getTimeZone(WDTTimeZone.TIMEZONE_EASTERN));
		// In September Eastern time is UTC−4, so 09:42 GMT shows as 5:42 AM EDT.
		assertEquals("9/7/2002 5:42 AM EDT", eastern.stringFromDate(rfc822));
		assertEquals("9/7/2002 5:42 AM Eastern Daylight Time", eastern.parseSpeakableString(rfc822));
		// The formatted string has no seconds, so reading it back gives 09:42:00 GMT, which is 31
		// 000 ms before the parsed date.
		assertEquals(rfc822.timeInMillis() - 31000, eastern.dateMillisFromString("9/7/2002 5:42 AM EDT"));
	}
}
