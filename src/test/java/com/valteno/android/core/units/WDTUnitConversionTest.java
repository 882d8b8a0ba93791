package com.valteno.android.core.units;

import static org.junit.Assert.assertEquals;

import com.valteno.android.core.units.WDTUnitConversion.EnumUnitDistance;
import com.valteno.android.core.units.WDTUnitConversion.EnumUnitTemperature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WDTUnitConversionTest {
	@Test
	public void convertsTemperatureAndDistance() {
		assertEquals(100.0, WDTUnitConversion.convertTemperature(212, EnumUnitTemperature.FAHRENHEIT, EnumUnitTemperature.CELSIUS), 0.01);
		assertEquals(1.609, WDTUnitConversion.convertDistance(1, EnumUnitDistance.MILE, EnumUnitDistance.KILOMETER), 0.001);
	}
}
