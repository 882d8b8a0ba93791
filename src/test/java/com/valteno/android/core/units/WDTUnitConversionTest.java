/*
 * Checks numeric conversions between temperature, distance and velocity units against known
 * factors. It also checks a formatter's output text in metric and US systems, with the unit shown
 * as a symbol or spelled out, and the placeholder for a missing value.
 */
package com.valteno.android.core.units;

import static org.junit.Assert.assertEquals;

import com.valteno.android.application.WDTTestApplication;
import com.valteno.android.core.units.WDTUnitConversion.EnumUnitDistance;
import com.valteno.android.core.units.WDTUnitConversion.EnumUnitPressure;
import com.valteno.android.core.units.WDTUnitConversion.EnumUnitTemperature;
import com.valteno.android.core.units.WDTUnitConversion.EnumUnitVelocity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = WDTTestApplication.class)
public class WDTUnitConversionTest {
	@Test
	public void convertsTemperatureAndDistance() {
		// (212 − 32) × 5 / 9 = 100 °C.
		assertEquals(100.0, WDTUnitConversion.convertTemperature(212, EnumUnitTemperature.FAHRENHEIT, EnumUnitTemperature.CELSIUS), 0.01);
		// One mile is 1.609 km to three places.
		assertEquals(1.609, WDTUnitConversion.convertDistance(1, EnumUnitDistance.MILE, EnumUnitDistance.KILOMETER), 0.001);
	}

	@Test
	public void convertsVelocityFromKnots() {
		// One knot is defined as 1.852 km/h.
		assertEquals(1.852, WDTUnitConversion.convertVelocity(1, EnumUnitVelocity.KNOTS, EnumUnitVelocity.KM_PER_HR), 0.001);
		// 10 knots × 1.15078 = 11.508 mph.
		assertEquals(11.508, WDTUnitConversion.convertVelocity(10, EnumUnitVelocity.KNOTS, EnumUnitVelocity.MILES_PER_HR), 0.001);
	}

	@Test
	public void formatsWithUnitTexts() {
		WDTUnitFormatter formatter = new WDTUnitFormatter(WDTUnitFormatter.UNIT_SYSTEM_METRIC);
		// 32 °F is 0 °C, printed with no decimals and the degree-C symbol by default.
		assertEquals("0°C", formatter.formatTemperature(32, EnumUnitTemperature.FAHRENHEIT, EnumUnitTemperature.CELSIUS));
		// A null value formats as "--" instead of a number.
		assertEquals("--", formatter.formatVelocity(null, EnumUnitVelocity.MILES_PER_HR, EnumUnitVelocity.KM_PER_HR));

		formatter.setDisplayUnitSystem(WDTUnitFormatter.UNIT_SYSTEM_US);
		formatter.setDisplayUnitStyle(WDTUnitFormatter.UNIT_STYLE_NAME);
		// 1013.25 mb is 29.92 inHg, and the name style spells the unit as "inches".
		assertEquals("29.92 inches", formatter.formatPressure(1013.25, EnumUnitPressure.MILLIBAR, EnumUnitPressure.INCHES_HG));
	}
}
