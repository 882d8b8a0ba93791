/*
 * Converts numeric weather readings between unit systems and renders them as text with a unit
 * suffix taken from string resources. A static block fixes the locale's metric-or-US default once
 * per class load. Each instance holds a display unit system and style, and the setters only accept
 * the listed constants. Every format method returns "--" for a null number. Otherwise it converts
 * the value and passes it to formatValue with a fixed decimal count and a unit-type word, which
 * together with the system and style forms the resource name.
 */
package com.valteno.android.core.units;

import com.valteno.android.utils.WDTResourceUtils;

import java.util.Locale;

public class WDTUnitFormatter
{
	public static final String UNIT_SYSTEM_METRIC = "metric";
	public static final String UNIT_SYSTEM_US = "us";

	public static final String UNIT_STYLE_NONE = "none";
	public static final String UNIT_STYLE_NAME = "name";
	public static final String UNIT_STYLE_SYMBOL = "symbol";

	/**
	 * Computed once from the default locale's country, so later locale changes are not reflected.
	 */
	private static boolean localeMetric;

	static
	{
		String localeCountry = Locale.getDefault().getCountry();
		// True for the three listed country codes, then inverted on the next line, so every other
		// country counts as metric.
		localeMetric = "US".equals(localeCountry) || "MM".equals(localeCountry) || "LR".equals(localeCountry);
		localeMetric = !localeMetric;
	}

	private String defaultUnitSystem;
	private String displayUnitSystem;
	private String displayUnitStyle;

	public static boolean isLocaleMetric()
	{
		return localeMetric;
	}

	public static String localeUnitSystem()
	{
		return isLocaleMetric() ? UNIT_SYSTEM_METRIC : UNIT_SYSTEM_US;
	}

	// Constructors

	public WDTUnitFormatter(String inSrcUnitSystem)
	{
		this.defaultUnitSystem = UNIT_SYSTEM_US;
		this.displayUnitSystem = UNIT_SYSTEM_US;
		this.displayUnitStyle = UNIT_STYLE_SYMBOL;

		// Any other argument, including null, leaves the display system at us.
		if (UNIT_SYSTEM_US.equals(inSrcUnitSystem) || UNIT_SYSTEM_METRIC.equals(inSrcUnitSystem))
		{
			this.displayUnitSystem = inSrcUnitSystem;
		}
	}

	public String getDisplayUnitSystem()
	{
		return this.displayUnitSystem;
	}

	public void setDisplayUnitSystem(String inUnitSystem)
	{
		// Unrecognized values are ignored silently and the previous setting is kept; the same
		// holds for the style setter.
		if (UNIT_SYSTEM_US.equals(inUnitSystem) || UNIT_SYSTEM_METRIC.equals(inUnitSystem))
		{
			this.displayUnitSystem = inUnitSystem;
		}
	}

	public String getDisplayUnitStyle()
	{
		return this.displayUnitStyle;
	}

	public void setDisplayUnitStyle(String inUnitStyle)
	{
		if (UNIT_STYLE_NONE.equals(inUnitStyle) || UNIT_STYLE_NAME.equals(inUnitStyle) || UNIT_STYLE_SYMBOL.equals(inUnitStyle))
		{
			this.displayUnitStyle = inUnitStyle;
		}
	}

	public String formatTemperature(Number inTemperature, WDTUnitConversion.EnumUnitTemperature inSrcUnit, WDTUnitConversion.EnumUnitTemperature inDestUnit)
	{
		String formattedTemperature = "--";

		if (inTemperature != null)
		{
			double value = WDTUnitConversion.convertTemperature(inTemperature.doubleValue(), inSrcUnit, inDestUnit);
			formattedTemperature = formatValue(value, 0, "temperature");
		}

		return formattedTemperature;
	}

	public String formatVelocity(Number inVelocity, WDTUnitConversion.EnumUnitVelocity inSrcUnit, WDTUnitConversion.EnumUnitVelocity inDestUnit)
	{
		String formattedVelocity = "--";

		if (inVelocity != null)
		{
			double value = WDTUnitConversion.convertVelocity(inVelocity.doubleValue(), inSrcUnit, inDestUnit);
			formattedVelocity = formatValue(value, 0, "velocity");
		}

		return formattedVelocity;
	}

	public String formatDistance(Number inDistance, WDTUnitConversion.EnumUnitDistance inSrcUnit, WDTUnitConversion.EnumUnitDistance inDestUnit)
	{
		String formattedDistance = "--";

		if (inDistance != null)
		{
			double value = WDTUnitConversion.convertDistance(inDistance.doubleValue(), inSrcUnit, inDestUnit);
			formattedDistance = formatValue(value, 0, "distance");
		}

		return formattedDistance;
	}

	public String formatPressure(Number inPressure, WDTUnitConversion.EnumUnitPressure inSrcUnit, WDTUnitConversion.EnumUnitPressure inDestUnit)
	{
		String formattedPressure = "--";

		if (inPressure != null)
		{
			double value = WDTUnitConversion.convertPressure(inPressure.doubleValue(), inSrcUnit, inDestUnit);
			// Pressure alone keeps two decimals; the other formatters round to whole numbers.
			formattedPressure = formatValue(value, 2, "pressure");
		}

		return formattedPressure;
	}

	public String formatPercentage(Number inPercentage)
	{
		String formattedPercentage = "--";

		if (inPercentage != null)
		{
			double value = inPercentage.doubleValue();
			formattedPercentage = formatValue(value, 0, "percentage");
		}

		return formattedPercentage;
	}

	private String formatValue(double value, int numDecimalPlaces, String unitType)
	{
		// For example, type "pressure", system "metric" and style "symbol" give the key
		// "pressure_metric_symbol".
		String unitStrKey = String.format("%s_%s_%s", unitType, this.displayUnitSystem, this.displayUnitStyle);
		String unitDisplayStr = WDTResourceUtils.getStringByName(unitStrKey);
		// The inner format builds the pattern, which is "%.2f%s" for 2 decimals. So 1013.256
		// becomes "1013.26" directly followed by the unit string, with no space, and the decimal
		// separator follows the default format locale.
		return String.format(String.format("%%.%df%%s", numDecimalPlaces), value, unitDisplayStr);
	}

}
