/*
 * Converts a double quantity between units of distance, temperature, time, velocity and pressure
 * through static methods. For each quantity, a public convertX method switches on the source unit
 * and passes the value to a private convertXFromY helper. That helper switches on the destination
 * unit and applies one hard-coded factor, or an offset formula for temperature. The velocity
 * helpers hold no rate table of their own: they run the numerator through convertDistance and the
 * denominator through convertTime, and the knots paths route through kilometers per hour with
 * 1.852. No state is kept, so calls need no order, and a same-unit request returns the input
 * unchanged.
 */
package com.valteno.android.core.units;

/**
 * Holds only static methods and nested enums with no fields; each method works on its own
 * parameters alone.
 */
public class WDTUnitConversion {
	// *************************************************************************
	// Distance Conversion
	// *************************************************************************

	public enum EnumUnitDistance {
		/**
		 * Units accepted by convertDistance. The helpers hold one direct factor per ordered pair,
		 * so a new unit needs a case in each of the eight helpers plus its own helper and a
		 * dispatcher case.
		 */
		CENTIMETER,
		FOOT,
		INCH,
		KILOMETER,
		METER,
		MILE,
		MILLIMETER,
		YARD
	}

	/**
	 * Picks the helper by source unit, and that helper picks the factor by destination, so each
	 * result is one multiplication. For example, 5 KILOMETER to MILE is 5 * 0.6213711922373 =
	 * 3.1068559611865. A null source makes this switch throw NullPointerException; a null
	 * destination throws the same inside the helper.
	 */
	public static double convertDistance(double inDistance, EnumUnitDistance inSrcUnit, EnumUnitDistance inDestUnit) {
		switch (inSrcUnit) {
		case CENTIMETER:
			inDistance = convertDistanceFromCentimeter(inDistance, inDestUnit);
			break;
		case FOOT:
			inDistance = convertDistanceFromFoot(inDistance, inDestUnit);
			break;
		case INCH:
			inDistance = convertDistanceFromInch(inDistance, inDestUnit);
			break;
		case KILOMETER:
			inDistance = convertDistanceFromKilometer(inDistance, inDestUnit);
			break;
		case METER: // Intentional fall through
		// Default shares the meter branch, so any unit without its own case would be read as
		// meters; with the current constants every unit has a case.
		default:
			inDistance = convertDistanceFromMeter(inDistance, inDestUnit);
			break;
		case MILE:
			inDistance = convertDistanceFromMile(inDistance, inDestUnit);
			break;
		case MILLIMETER:
			inDistance = convertDistanceFromMillimeter(inDistance, inDestUnit);
			break;
		case YARD:
			inDistance = convertDistanceFromYard(inDistance, inDestUnit);
			break;
		}

		return inDistance;
	}

	/**
	 * Metric destinations use powers of ten, while imperial ones use decimals rounded to about
	 * thirteen significant digits, so results in imperial units carry a small rounding error.
	 */
	private static double convertDistanceFromCentimeter(double inDistance, EnumUnitDistance inDestUnit) {
		switch (inDestUnit) {
		case FOOT:
			// One centimeter is 1/30.48 foot, rounded; 100 cm gives 3.280839895013 ft.
			inDistance *= 0.03280839895013;
			break;
		case INCH:
			inDistance *= 0.3937007874016;
			break;
		case KILOMETER:
			inDistance *= 0.00001;
			break;
		case METER:
			inDistance *= 0.01;
			break;
		case MILE:
			inDistance *= 0.000006213711922373;
			break;
		case MILLIMETER:
			inDistance *= 10;
			break;
		case YARD:
			inDistance *= 0.01093613298338;
			break;
		case CENTIMETER:
		// The same unit, or any unit not listed, leaves the value as given.
		default:
			break;
		}

		return inDistance;
	}

	/**
	 * Each factor here is exact except MILE and YARD, since the foot is exactly 0.3048 m and 12
	 * in.
	 */
	private static double convertDistanceFromFoot(double inDistance, EnumUnitDistance inDestUnit) {
		switch (inDestUnit) {
		case CENTIMETER:
			inDistance *= 30.48;
			break;
		case INCH:
			inDistance *= 12;
			break;
		case KILOMETER:
			inDistance *= 0.0003048;
			break;
		case METER:
			inDistance *= 0.3048;
			break;
		case MILE:
			inDistance *= 0.0001893939393939;
			break;
		case MILLIMETER:
			inDistance *= 304.8;
			break;
		case YARD:
			// One third is rounded, so 3 feet gives 0.9999999999999 yards rather than exactly 1.
			inDistance *= 0.3333333333333;
			break;
		case FOOT:
		default:
			break;
		}

		return inDistance;
	}

	/**
	 * The metric factors all scale from the exact 2.54 cm per inch; MILE and YARD are rounded
	 * reciprocals of 63360 and 36.
	 */
	private static double convertDistanceFromInch(double inDistance, EnumUnitDistance inDestUnit) {
		switch (inDestUnit) {
		case CENTIMETER:
			inDistance *= 2.54;
			break;
		case FOOT:
			inDistance *= 0.08333333333333;
			break;
		case KILOMETER:
			inDistance *= 0.0000254;
			break;
		case METER:
			inDistance *= 0.0254;
			break;
		case MILE:
			inDistance *= 0.00001578282828283;
			break;
		case MILLIMETER:
			inDistance *= 25.4;
			break;
		case YARD:
			inDistance *= 0.02777777777778;
			break;
		case INCH:
		default:
			break;
		}

		return inDistance;
	}

	/**
	 * Kilometer factors are the meter factors times 1000; for example, FOOT here is 3280.839895013
	 * against 3.280839895013 per meter.
	 */
	private static double convertDistanceFromKilometer(double inDistance, EnumUnitDistance inDestUnit) {
		switch (inDestUnit) {
		case CENTIMETER:
			inDistance *= 100000;
			break;
		case FOOT:
			inDistance *= 3280.839895013;
			break;
		case INCH:
			inDistance *= 39370.07874016;
			break;
		case METER:
			inDistance *= 1000;
			break;
		case MILE:
			inDistance *= 0.6213711922373;
			break;
		case MILLIMETER:
			inDistance *= 1000000;
			break;
		case YARD:
			inDistance *= 1093.613298338;
			break;
		case KILOMETER:
		default:
			break;
		}

		return inDistance;
	}

	/**
	 * Meter is both the dispatcher's default source and the base that the other metric factors
	 * scale from; 2 m to FOOT is 2 * 3.280839895013 = 6.561679790026.
	 */
	private static double convertDistanceFromMeter(double inDistance, EnumUnitDistance inDestUnit) {
		switch (inDestUnit) {
		case CENTIMETER:
			inDistance *= 100;
			break;
		case FOOT:
			inDistance *= 3.280839895013;
			break;
		case INCH:
			inDistance *= 39.37007874016;
			break;
		case KILOMETER:
			inDistance *= 0.001;
			break;
		case MILE:
			inDistance *= 0.0006213711922373;
			break;
		case MILLIMETER:
			inDistance *= 1000;
			break;
		case YARD:
			inDistance *= 1.093613298338;
			break;
		case METER:
		default:
			break;
		}

		return inDistance;
	}

	/**
	 * Every factor here is exact (5280 ft, 1760 yd, 63360 in, 1609.344 m), so these results carry
	 * only floating-point multiplication error.
	 */
	private static double convertDistanceFromMile(double inDistance, EnumUnitDistance inDestUnit) {
		switch (inDestUnit) {
		case CENTIMETER:
			inDistance *= 160934.4;
			break;
		case FOOT:
			inDistance *= 5280;
			break;
		case INCH:
			inDistance *= 63360;
			break;
		case KILOMETER:
			inDistance *= 1.609344;
			break;
		case METER:
			inDistance *= 1609.344;
			break;
		case MILLIMETER:
			inDistance *= 1609344;
			break;
		case YARD:
			inDistance *= 1760;
			break;
		case MILE:
		default:
			break;
		}

		return inDistance;
	}

	/**
	 * Millimeter factors are the meter ones divided by 1000; 1000 mm to METER is 1000 * 0.001 = 1.
	 */
	private static double convertDistanceFromMillimeter(double inDistance, EnumUnitDistance inDestUnit) {
		switch (inDestUnit) {
		case CENTIMETER:
			inDistance *= 0.1;
			break;
		case FOOT:
			inDistance *= 0.003280839895013;
			break;
		case INCH:
			inDistance *= 0.03937007874016;
			break;
		case KILOMETER:
			inDistance *= 0.000001;
			break;
		case METER:
			inDistance *= 0.001;
			break;
		case MILE:
			inDistance *= 0.0000006213711922373;
			break;
		case YARD:
			inDistance *= 0.001093613298338;
			break;
		case MILLIMETER:
		default:
			break;
		}

		return inDistance;
	}

	/**
	 * Yard factors are three times the foot ones: 91.44 cm against 30.48, and 0.9144 m against
	 * 0.3048.
	 */
	private static double convertDistanceFromYard(double inDistance, EnumUnitDistance inDestUnit) {
		switch (inDestUnit) {
		case CENTIMETER:
			inDistance *= 91.44;
			break;
		case FOOT:
			inDistance *= 3;
			break;
		case INCH:
			inDistance *= 36;
			break;
		case KILOMETER:
			inDistance *= 0.0009144;
			break;
		case METER:
			inDistance *= 0.9144;
			break;
		case MILE:
			// The reciprocal of 1760 yards per mile, rounded.
			inDistance *= 0.0005681818181818;
			break;
		case MILLIMETER:
			inDistance *= 914.4;
			break;
		case YARD:
		default:
			break;
		}

		return inDistance;
	}

	// *************************************************************************
	// Temperature Conversion
	// *************************************************************************
	public enum EnumUnitTemperature {
		/**
		 * Scales accepted by convertTemperature. These differ by an offset as well as a scale, so
		 * the helpers apply formulas instead of a single multiplication.
		 */
		CELSIUS,
		FAHRENHEIT,
		KELVIN
	}

	/**
	 * KELVIN shares the default branch, so any unlisted scale is read as Kelvin. A null scale on
	 * either side throws NullPointerException from a switch.
	 */
	public static double convertTemperature(double inTemperature, EnumUnitTemperature inSrcUnit, EnumUnitTemperature inDestUnit) {
		switch (inSrcUnit) {
		case CELSIUS:
			inTemperature = convertTemperatureFromCelsius(inTemperature, inDestUnit);
			break;
		case FAHRENHEIT:
			inTemperature = convertTemperatureFromFahrenheit(inTemperature, inDestUnit);
			break;
		case KELVIN:
		default:
			inTemperature = convertTemperatureFromKelvin(inTemperature, inDestUnit);
			break;
		}

		return inTemperature;
	}

	private static double convertTemperatureFromCelsius(double inTemperature, EnumUnitTemperature inDestUnit) {
		switch (inDestUnit) {
		case FAHRENHEIT:
			// Scales by 9/5 first, then adds 32: 100 °C gives 100 * 1.8 + 32 = 212. Adding 32
			// first would give 237.6.
			inTemperature = ((inTemperature * 1.8) + 32);
			break;
		case KELVIN:
			// 0 °C gives 273.15 K. Nothing checks the result against absolute zero, so inputs
			// below -273.15 return negative Kelvin.
			inTemperature += 273.15;
			break;
		case CELSIUS:
		default:
			break;
		}

		return inTemperature;
	}

	private static double convertTemperatureFromFahrenheit(double inTemperature, EnumUnitTemperature inDestUnit) {
		switch (inDestUnit) {
		case CELSIUS:
			// Subtracts 32 before scaling by 5/9: 212 °F gives 180 * 5 / 9 = 100.
			inTemperature = ((inTemperature - 32) * 5) / 9;
			break;
		case KELVIN:
			// Adding 459.67 moves to the Rankine scale, which starts at absolute zero, and 5/9
			// then rescales: 32 °F gives 491.67 * 5 / 9 = 273.15.
			inTemperature = (459.67 + inTemperature) * 5 / 9;
			break;
		case FAHRENHEIT:
		default:
			break;
		}

		return inTemperature;
	}

	private static double convertTemperatureFromKelvin(double inTemperature, EnumUnitTemperature inDestUnit) {
		switch (inDestUnit) {
		case CELSIUS:
			// 273.15 K gives 0 °C; this is the exact inverse of the Celsius-to-Kelvin step.
			inTemperature -= 273.15;
			break;
		case FAHRENHEIT:
			// Reverses the Fahrenheit-to-Kelvin formula: 273.15 K gives 9 * 273.15 / 5 - 459.67 =
			// 491.67 - 459.67 = 32.
			inTemperature = ((9 * inTemperature) / 5 - 459.67);
			break;
		case KELVIN:
		default:
			break;
		}

		return inTemperature;
	}

	// *************************************************************************
	// Time Conversion
	// *************************************************************************

	public enum EnumUnitTime {
		/**
		 * Fixed-length spans only: a day is always 86400 seconds here and a week always 7 days.
		 */
		DAY,
		HOUR,
		MINUTE,
		SECOND,
		WEEK
	}

	/**
	 * SECOND shares the default branch. The velocity helpers also call this method to rescale the
	 * time part of a rate, so a change to any time factor also shifts every velocity result built
	 * on it.
	 */
	public static double convertTime(double inTime, EnumUnitTime inSrcUnit, EnumUnitTime inDestUnit) {
		switch (inSrcUnit) {
		case DAY:
			inTime = convertTimeFromDay(inTime, inDestUnit);
			break;
		case HOUR:
			inTime = convertTimeFromHour(inTime, inDestUnit);
			break;
		case MINUTE:
			inTime = convertTimeFromMinute(inTime, inDestUnit);
			break;
		case WEEK:
			inTime = convertTimeFromWeek(inTime, inDestUnit);
			break;
		case SECOND:
		default:
			inTime = convertTimeFromSecond(inTime, inDestUnit);
			break;
		}

		return inTime;
	}

	/**
	 * HOUR, MINUTE and SECOND factors are exact; WEEK is a rounded 1/7.
	 */
	private static double convertTimeFromDay(double inTime, EnumUnitTime inDestUnit) {
		switch (inDestUnit) {
		case HOUR:
			inTime *= 24;
			break;
		case MINUTE:
			inTime *= 1440;
			break;
		case SECOND:
			inTime *= 86400;
			break;
		case WEEK:
			// 7 days gives 7 * 0.1428571428571 = 0.9999999999997 weeks, not exactly 1.
			inTime *= 0.1428571428571;
			break;
		case DAY:
		default:
			break;
		}

		return inTime;
	}

	private static double convertTimeFromHour(double inTime, EnumUnitTime inDestUnit) {
		switch (inDestUnit) {
		case DAY:
			// A rounded 1/24: 36 hours gives about 1.50000000000012 days.
			inTime *= 0.04166666666667;
			break;
		case MINUTE:
			inTime *= 60;
			break;
		case SECOND:
			inTime *= 3600;
			break;
		case WEEK:
			inTime *= 0.005952380952381;
			break;
		case HOUR:
		default:
			break;
		}

		return inTime;
	}

	private static double convertTimeFromMinute(double inTime, EnumUnitTime inDestUnit) {
		switch (inDestUnit) {
		case DAY:
			inTime *= 0.0006944444444444;
			break;
		case HOUR:
			// A rounded 1/60: 90 minutes gives about 1.5000000000003 hours.
			inTime *= 0.01666666666667;
			break;
		case SECOND:
			inTime *= 60;
			break;
		case WEEK:
			inTime *= 0.00009920634920635;
			break;
		case MINUTE:
		default:
			break;
		}

		return inTime;
	}

	/**
	 * The factors are rounded reciprocals of 86400, 3600, 60 and 604800.
	 */
	private static double convertTimeFromSecond(double inTime, EnumUnitTime inDestUnit) {
		switch (inDestUnit) {
		case DAY:
			inTime *= 0.00001157407407407;
			break;
		case HOUR:
			inTime *= 0.0002777777777778;
			break;
		case MINUTE:
			// Velocity helpers use this branch to turn a per-minute rate into a per-second one, so
			// its rounding reaches those results too.
			inTime *= 0.01666666666667;
			break;
		case WEEK:
			inTime *= 0.000001653439153439;
			break;
		case SECOND:
		default:
			break;
		}

		return inTime;
	}

	/**
	 * Every factor is an exact integer: 7 days, 168 hours, 10080 minutes, 604800 seconds.
	 */
	private static double convertTimeFromWeek(double inTime, EnumUnitTime inDestUnit) {
		switch (inDestUnit) {
		case DAY:
			inTime *= 7;
			break;
		case HOUR:
			inTime *= 168;
			break;
		case MINUTE:
			inTime *= 10080;
			break;
		case SECOND:
			inTime *= 604800;
			break;
		case WEEK:
		default:
			break;
		}

		return inTime;
	}

	// *************************************************************************
	// Velocity Conversion
	// *************************************************************************

	public enum EnumUnitVelocity {
		/**
		 * Each unit is a distance over a time, except KNOTS, which the helpers treat as 1.852 km
		 * per hour.
		 */
		CM_PER_SEC,
		FEET_PER_SEC,
		KM_PER_HR,
		KM_PER_MIN,
		KM_PER_SEC,
		KNOTS,
		METERS_PER_MIN,
		METERS_PER_SEC,
		MILES_PER_HR,
		YARDS_PER_SEC
	}

	/**
	 * KM_PER_HR shares the default branch. Helpers call back into this method only to reach km/h,
	 * or to leave it from KNOTS, and neither the km/h helper nor any KM_PER_HR branch calls it
	 * again, so recursion stops after one level.
	 */
	public static double convertVelocity(double inVelocity, EnumUnitVelocity inSrcUnit, EnumUnitVelocity inDestUnit) {
		switch (inSrcUnit) {
		case CM_PER_SEC:
			inVelocity = convertVelocityFromCmPerSecond(inVelocity, inDestUnit);
			break;
		case FEET_PER_SEC:
			inVelocity = convertVelocityFromFeetPerSecond(inVelocity, inDestUnit);
			break;
		case KM_PER_HR:
		default:
			inVelocity = convertVelocityFromKmPerHour(inVelocity, inDestUnit);
			break;
		case KM_PER_MIN:
			inVelocity = convertVelocityFromKmPerMinute(inVelocity, inDestUnit);
			break;
		case KM_PER_SEC:
			inVelocity = convertVelocityFromKmPerSecond(inVelocity, inDestUnit);
			break;
		case KNOTS:
			inVelocity = convertVelocityFromKnots(inVelocity, inDestUnit);
			break;
		case METERS_PER_MIN:
			inVelocity = convertVelocityFromMetersPerMinute(inVelocity, inDestUnit);
			break;
		case METERS_PER_SEC:
			inVelocity = convertVelocityFromMetersPerSecond(inVelocity, inDestUnit);
			break;
		case MILES_PER_HR:
			inVelocity = convertVelocityFromMilesPerHour(inVelocity, inDestUnit);
			break;
		case YARDS_PER_SEC:
			inVelocity = convertVelocityFromYardsPerSecond(inVelocity, inDestUnit);
			break;
		}

		return inVelocity;
	}

	/**
	 * Converts the distance with convertDistance and, when the time unit differs, the rate with
	 * convertTime. To turn a per-second rate into a per-minute one, the code calls
	 * convertTime(value, MINUTE, SECOND), which multiplies by 60, the seconds in a minute. The
	 * time arguments therefore read in the opposite direction to the velocity conversion.
	 */
	private static double convertVelocityFromCmPerSecond(double inVelocity, EnumUnitVelocity inDestUnit) {
		switch (inDestUnit) {
		case FEET_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.CENTIMETER, EnumUnitDistance.FOOT);
			break;
		case KM_PER_HR:
			// Gets 3600 as convertTime(1, HOUR, SECOND) and multiplies it in, which matches
			// passing the value through convertTime as the other branches do. For example, 1 cm/s
			// gives 0.00001 * 3600 = 0.036 km/h.
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.CENTIMETER, EnumUnitDistance.KILOMETER)
					* convertTime(1, EnumUnitTime.HOUR, EnumUnitTime.SECOND);
			break;
		case KM_PER_MIN:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.CENTIMETER, EnumUnitDistance.KILOMETER), EnumUnitTime.MINUTE,
					EnumUnitTime.SECOND);
			break;
		case KM_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.CENTIMETER, EnumUnitDistance.KILOMETER);
			break;
		case KNOTS:
			// Goes through km/h and divides by 1.852, the kilometers in one knot-hour. The nested
			// convertVelocity call lands in this helper's KM_PER_HR branch, which makes no further
			// velocity call.
			inVelocity = convertVelocity(inVelocity, EnumUnitVelocity.CM_PER_SEC, EnumUnitVelocity.KM_PER_HR) / 1.852;
			break;
		case METERS_PER_MIN:
			// Converts cm to m, then multiplies by 60: 1 cm/s gives 0.01 * 60 = 0.6 m/min.
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.CENTIMETER, EnumUnitDistance.METER), EnumUnitTime.MINUTE, EnumUnitTime.SECOND);
			break;
		case METERS_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.CENTIMETER, EnumUnitDistance.METER);
			break;
		case MILES_PER_HR:
			// Converts cm to miles, then multiplies by 3600; the error of the rounded mile factor
			// carries through.
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.CENTIMETER, EnumUnitDistance.MILE), EnumUnitTime.HOUR, EnumUnitTime.SECOND);
			break;
		case YARDS_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.CENTIMETER, EnumUnitDistance.YARD);
			break;
		case CM_PER_SEC:
		default:
			break;
		}

		return inVelocity;
	}

	/**
	 * Follows the same distance-then-time order as the cm/s helper, with FOOT as the distance
	 * source.
	 */
	private static double convertVelocityFromFeetPerSecond(double inVelocity, EnumUnitVelocity inDestUnit) {
		switch (inDestUnit) {
		case CM_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.FOOT, EnumUnitDistance.CENTIMETER);
			break;
		case KM_PER_HR:
			// 1 ft/s gives 0.0003048 km, times 3600 = 1.09728 km/h.
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.FOOT, EnumUnitDistance.KILOMETER), EnumUnitTime.HOUR, EnumUnitTime.SECOND);
			break;
		case KM_PER_MIN:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.FOOT, EnumUnitDistance.KILOMETER), EnumUnitTime.MINUTE, EnumUnitTime.SECOND);
			break;
		case KM_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.FOOT, EnumUnitDistance.KILOMETER);
			break;
		case KNOTS:
			inVelocity = convertVelocity(inVelocity, EnumUnitVelocity.FEET_PER_SEC, EnumUnitVelocity.KM_PER_HR) / 1.852;
			break;
		case METERS_PER_MIN:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.FOOT, EnumUnitDistance.METER), EnumUnitTime.MINUTE, EnumUnitTime.SECOND);
			break;
		case METERS_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.FOOT, EnumUnitDistance.METER);
			break;
		case MILES_PER_HR:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.FOOT, EnumUnitDistance.MILE), EnumUnitTime.HOUR, EnumUnitTime.SECOND);
			break;
		case YARDS_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.FOOT, EnumUnitDistance.YARD);
			break;
		case FEET_PER_SEC:
		default:
			break;
		}

		return inVelocity;
	}

	/**
	 * From km/h the rate shrinks. convertTime(value, SECOND, HOUR) multiplies by
	 * 0.0002777777777778, the hours in one second, so 100 km/h to METERS_PER_SEC is 100000 *
	 * 0.0002777777777778 ≈ 27.7778.
	 */
	private static double convertVelocityFromKmPerHour(double inVelocity, EnumUnitVelocity inDestUnit) {
		switch (inDestUnit) {
		case CM_PER_SEC:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.KILOMETER, EnumUnitDistance.CENTIMETER), EnumUnitTime.SECOND, EnumUnitTime.HOUR);
			break;
		case FEET_PER_SEC:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.KILOMETER, EnumUnitDistance.FOOT), EnumUnitTime.SECOND, EnumUnitTime.HOUR);
			break;
		case KM_PER_MIN:
			inVelocity = convertTime(inVelocity, EnumUnitTime.MINUTE, EnumUnitTime.HOUR);
			break;
		case KM_PER_SEC:
			inVelocity = convertTime(inVelocity, EnumUnitTime.SECOND, EnumUnitTime.HOUR);
			break;
		case KNOTS:
			// 18.52 km/h gives 10 knots.
			inVelocity /= 1.852;
			break;
		case METERS_PER_MIN:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.KILOMETER, EnumUnitDistance.METER), EnumUnitTime.MINUTE, EnumUnitTime.HOUR);
			break;
		case METERS_PER_SEC:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.KILOMETER, EnumUnitDistance.METER), EnumUnitTime.SECOND, EnumUnitTime.HOUR);
			break;
		case MILES_PER_HR:
			// Both units are per hour, so only the distance changes.
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.KILOMETER, EnumUnitDistance.MILE);
			break;
		case YARDS_PER_SEC:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.KILOMETER, EnumUnitDistance.YARD), EnumUnitTime.SECOND, EnumUnitTime.HOUR);
			break;
		case KM_PER_HR:
		default:
			break;
		}

		return inVelocity;
	}

	/**
	 * For targets per second, convertTime(value, SECOND, MINUTE) divides by 60; for targets per
	 * hour, convertTime(value, HOUR, MINUTE) multiplies by 60.
	 */
	private static double convertVelocityFromKmPerMinute(double inVelocity, EnumUnitVelocity inDestUnit) {
		switch (inDestUnit) {
		case CM_PER_SEC:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.KILOMETER, EnumUnitDistance.CENTIMETER), EnumUnitTime.SECOND, EnumUnitTime.MINUTE);
			break;
		case FEET_PER_SEC:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.KILOMETER, EnumUnitDistance.FOOT), EnumUnitTime.SECOND, EnumUnitTime.MINUTE);
			break;
		case KM_PER_HR:
			inVelocity = convertTime(inVelocity, EnumUnitTime.HOUR, EnumUnitTime.MINUTE);
			break;
		case KM_PER_SEC:
			inVelocity = convertTime(inVelocity, EnumUnitTime.SECOND, EnumUnitTime.MINUTE);
			break;
		case KNOTS:
			// 1 km/min is 60 km/h, which divided by 1.852 is about 32.397 knots.
			inVelocity = convertTime(inVelocity, EnumUnitTime.HOUR, EnumUnitTime.MINUTE) / 1.852;
			break;
		case METERS_PER_MIN:
			// Both units are per minute, so 1 km/min gives 1000 m/min.
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.KILOMETER, EnumUnitDistance.METER);
			break;
		case METERS_PER_SEC:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.KILOMETER, EnumUnitDistance.METER), EnumUnitTime.SECOND, EnumUnitTime.MINUTE);
			break;
		case MILES_PER_HR:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.KILOMETER, EnumUnitDistance.MILE), EnumUnitTime.HOUR, EnumUnitTime.MINUTE);
			break;
		case YARDS_PER_SEC:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.KILOMETER, EnumUnitDistance.YARD), EnumUnitTime.SECOND, EnumUnitTime.MINUTE);
			break;
		case KM_PER_MIN:
		default:
			break;
		}

		return inVelocity;
	}

	/**
	 * Targets per second need only convertDistance; per-minute and per-hour targets multiply by 60
	 * or 3600 through convertTime(value, MINUTE or HOUR, SECOND).
	 */
	private static double convertVelocityFromKmPerSecond(double inVelocity, EnumUnitVelocity inDestUnit) {
		switch (inDestUnit) {
		case CM_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.KILOMETER, EnumUnitDistance.CENTIMETER);
			break;
		case FEET_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.KILOMETER, EnumUnitDistance.FOOT);
			break;
		case KM_PER_HR:
			inVelocity = convertTime(inVelocity, EnumUnitTime.HOUR, EnumUnitTime.SECOND);
			break;
		case KM_PER_MIN:
			inVelocity = convertTime(inVelocity, EnumUnitTime.MINUTE, EnumUnitTime.SECOND);
			break;
		case KNOTS:
			// 1 km/s is 3600 km/h, or about 1943.84 knots.
			inVelocity = convertTime(inVelocity, EnumUnitTime.HOUR, EnumUnitTime.SECOND) / 1.852;
			break;
		case METERS_PER_MIN:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.KILOMETER, EnumUnitDistance.METER), EnumUnitTime.MINUTE, EnumUnitTime.SECOND);
			break;
		case METERS_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.KILOMETER, EnumUnitDistance.METER);
			break;
		case MILES_PER_HR:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.KILOMETER, EnumUnitDistance.MILE), EnumUnitTime.HOUR, EnumUnitTime.SECOND);
			break;
		case YARDS_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.KILOMETER, EnumUnitDistance.YARD);
			break;
		case KM_PER_SEC:
		default:
			break;
		}

		return inVelocity;
	}

	/**
	 * Each branch multiplies by 1.852 to get km/h, then lets convertVelocity take the km/h path,
	 * so all other factors come from convertVelocityFromKmPerHour. For example, 10 knots to
	 * METERS_PER_SEC becomes 18.52 km/h, then 18520 m * 0.0002777777777778 ≈ 5.1444.
	 */
	private static double convertVelocityFromKnots(double inVelocity, EnumUnitVelocity inDestUnit) {
		switch (inDestUnit) {
		case CM_PER_SEC:
			inVelocity = convertVelocity(inVelocity * 1.852, EnumUnitVelocity.KM_PER_HR, EnumUnitVelocity.CM_PER_SEC);
			break;
		case FEET_PER_SEC:
			inVelocity = convertVelocity(inVelocity * 1.852, EnumUnitVelocity.KM_PER_HR, EnumUnitVelocity.FEET_PER_SEC);
			break;
		case KM_PER_HR:
			inVelocity *= 1.852;
			break;
		case KM_PER_MIN:
			inVelocity = convertVelocity(inVelocity * 1.852, EnumUnitVelocity.KM_PER_HR, EnumUnitVelocity.KM_PER_MIN);
			break;
		case KM_PER_SEC:
			inVelocity = convertVelocity(inVelocity * 1.852, EnumUnitVelocity.KM_PER_HR, EnumUnitVelocity.KM_PER_SEC);
			break;
		case METERS_PER_MIN:
			inVelocity = convertVelocity(inVelocity * 1.852, EnumUnitVelocity.KM_PER_HR, EnumUnitVelocity.METERS_PER_MIN);
			break;
		case METERS_PER_SEC:
			inVelocity = convertVelocity(inVelocity * 1.852, EnumUnitVelocity.KM_PER_HR, EnumUnitVelocity.METERS_PER_SEC);
			break;
		case MILES_PER_HR:
			inVelocity = convertVelocity(inVelocity * 1.852, EnumUnitVelocity.KM_PER_HR, EnumUnitVelocity.MILES_PER_HR);
			break;
		case YARDS_PER_SEC:
			inVelocity = convertVelocity(inVelocity * 1.852, EnumUnitVelocity.KM_PER_HR, EnumUnitVelocity.YARDS_PER_SEC);
			break;
		case KNOTS:
		default:
			break;
		}

		return inVelocity;
	}

	/**
	 * Converts the distance with convertDistance, then rescales from per minute to per second or
	 * per hour through convertTime.
	 */
	private static double convertVelocityFromMetersPerMinute(double inVelocity, EnumUnitVelocity inDestUnit) {
		switch (inDestUnit) {
		case CM_PER_SEC:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.METER, EnumUnitDistance.CENTIMETER), EnumUnitTime.SECOND, EnumUnitTime.MINUTE);
			break;
		case FEET_PER_SEC:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.METER, EnumUnitDistance.FOOT), EnumUnitTime.SECOND, EnumUnitTime.MINUTE);
			break;
		case KM_PER_HR:
			// 1000 m/min becomes 1 km/min, times 60 = 60 km/h.
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.METER, EnumUnitDistance.KILOMETER), EnumUnitTime.HOUR, EnumUnitTime.MINUTE);
			break;
		case KM_PER_MIN:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.METER, EnumUnitDistance.KILOMETER);
			break;
		case KM_PER_SEC:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.METER, EnumUnitDistance.KILOMETER), EnumUnitTime.SECOND, EnumUnitTime.MINUTE);
			break;
		case KNOTS:
			inVelocity = convertVelocity(inVelocity, EnumUnitVelocity.METERS_PER_MIN, EnumUnitVelocity.KM_PER_HR) / 1.852;
			break;
		case METERS_PER_SEC:
			// Only the time part changes: 120 m/min * 0.01666666666667 ≈ 2 m/s.
			inVelocity = convertTime(inVelocity, EnumUnitTime.SECOND, EnumUnitTime.MINUTE);
			break;
		case MILES_PER_HR:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.METER, EnumUnitDistance.MILE), EnumUnitTime.HOUR, EnumUnitTime.MINUTE);
			break;
		case YARDS_PER_SEC:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.METER, EnumUnitDistance.YARD), EnumUnitTime.SECOND, EnumUnitTime.MINUTE);
			break;
		case METERS_PER_MIN:
		default:
			break;
		}

		return inVelocity;
	}

	private static double convertVelocityFromMetersPerSecond(double inVelocity, EnumUnitVelocity inDestUnit) {
		switch (inDestUnit) {
		case CM_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.METER, EnumUnitDistance.CENTIMETER);
			break;
		case FEET_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.METER, EnumUnitDistance.FOOT);
			break;
		case KM_PER_HR:
			// 10 m/s becomes 0.01 km, times 3600 = 36 km/h.
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.METER, EnumUnitDistance.KILOMETER), EnumUnitTime.HOUR, EnumUnitTime.SECOND);
			break;
		case KM_PER_MIN:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.METER, EnumUnitDistance.KILOMETER), EnumUnitTime.MINUTE, EnumUnitTime.SECOND);
			break;
		case KM_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.METER, EnumUnitDistance.KILOMETER);
			break;
		case KNOTS:
			inVelocity = convertVelocity(inVelocity, EnumUnitVelocity.METERS_PER_SEC, EnumUnitVelocity.KM_PER_HR) / 1.852;
			break;
		case METERS_PER_MIN:
			// 1 m/s gives 60 m/min.
			inVelocity = convertTime(inVelocity, EnumUnitTime.MINUTE, EnumUnitTime.SECOND);
			break;
		case MILES_PER_HR:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.METER, EnumUnitDistance.MILE), EnumUnitTime.HOUR, EnumUnitTime.SECOND);
			break;
		case YARDS_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.METER, EnumUnitDistance.YARD);
			break;
		case METERS_PER_SEC:
		default:
			break;
		}

		return inVelocity;
	}

	/**
	 * Targets per second or per minute divide by 3600 or 60 through convertTime(value, SECOND or
	 * MINUTE, HOUR).
	 */
	private static double convertVelocityFromMilesPerHour(double inVelocity, EnumUnitVelocity inDestUnit) {
		switch (inDestUnit) {
		case CM_PER_SEC:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.MILE, EnumUnitDistance.CENTIMETER), EnumUnitTime.SECOND, EnumUnitTime.HOUR);
			break;
		case FEET_PER_SEC:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.MILE, EnumUnitDistance.FOOT), EnumUnitTime.SECOND, EnumUnitTime.HOUR);
			break;
		case KM_PER_HR:
			// Both units are per hour, so 60 mph is 60 * 1.609344 = 96.56064 km/h.
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.MILE, EnumUnitDistance.KILOMETER);
			break;
		case KM_PER_MIN:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.MILE, EnumUnitDistance.KILOMETER), EnumUnitTime.MINUTE, EnumUnitTime.HOUR);
			break;
		case KM_PER_SEC:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.MILE, EnumUnitDistance.KILOMETER), EnumUnitTime.SECOND, EnumUnitTime.HOUR);
			break;
		case KNOTS:
			inVelocity = convertVelocity(inVelocity, EnumUnitVelocity.MILES_PER_HR, EnumUnitVelocity.KM_PER_HR) / 1.852;
			break;
		case METERS_PER_MIN:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.MILE, EnumUnitDistance.METER), EnumUnitTime.MINUTE, EnumUnitTime.HOUR);
			break;
		case METERS_PER_SEC:
			// 60 mph becomes 96560.64 m per hour, times 0.0002777777777778 ≈ 26.8224 m/s.
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.MILE, EnumUnitDistance.METER), EnumUnitTime.SECOND, EnumUnitTime.HOUR);
			break;
		case YARDS_PER_SEC:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.MILE, EnumUnitDistance.YARD), EnumUnitTime.SECOND, EnumUnitTime.HOUR);
			break;
		case MILES_PER_HR:
		default:
			break;
		}

		return inVelocity;
	}

	/**
	 * Targets per second need only the distance factor from convertDistance; per-minute and
	 * per-hour targets multiply by 60 or 3600.
	 */
	private static double convertVelocityFromYardsPerSecond(double inVelocity, EnumUnitVelocity inDestUnit) {
		switch (inDestUnit) {
		case CM_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.YARD, EnumUnitDistance.CENTIMETER);
			break;
		case FEET_PER_SEC:
			// 1 yd/s gives 3 ft/s.
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.YARD, EnumUnitDistance.FOOT);
			break;
		case KM_PER_HR:
			// 1 yd/s becomes 0.0009144 km, times 3600 = 3.29184 km/h.
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.YARD, EnumUnitDistance.KILOMETER), EnumUnitTime.HOUR, EnumUnitTime.SECOND);
			break;
		case KM_PER_MIN:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.YARD, EnumUnitDistance.KILOMETER), EnumUnitTime.MINUTE, EnumUnitTime.SECOND);
			break;
		case KM_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.YARD, EnumUnitDistance.KILOMETER);
			break;
		case KNOTS:
			inVelocity = convertVelocity(inVelocity, EnumUnitVelocity.YARDS_PER_SEC, EnumUnitVelocity.KM_PER_HR) / 1.852;
			break;
		case METERS_PER_MIN:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.YARD, EnumUnitDistance.METER), EnumUnitTime.MINUTE, EnumUnitTime.SECOND);
			break;
		case METERS_PER_SEC:
			inVelocity = convertDistance(inVelocity, EnumUnitDistance.YARD, EnumUnitDistance.METER);
			break;
		case MILES_PER_HR:
			inVelocity = convertTime(convertDistance(inVelocity, EnumUnitDistance.YARD, EnumUnitDistance.MILE), EnumUnitTime.HOUR, EnumUnitTime.SECOND);
			break;
		case YARDS_PER_SEC:
		default:
			break;
		}

		return inVelocity;
	}

	// *************************************************************************
	// Pressure Conversion
	// *************************************************************************

	public enum EnumUnitPressure {
		/**
		 * Kilopascal and millibar differ by exactly 10; inches of mercury use a fixed factor and
		 * its rounded reciprocal.
		 */
		INCHES_HG,
		KILOPASCAL,
		MILLIBAR
	}

	/**
	 * MILLIBAR shares the default branch, so any unlisted unit is read as millibars.
	 */
	public static double convertPressure(double inPressure, EnumUnitPressure inSrcUnit, EnumUnitPressure inDestUnit) {
		switch (inSrcUnit) {
		case INCHES_HG:
			inPressure = convertPressureFromInchesHg(inPressure, inDestUnit);
			break;
		case KILOPASCAL:
			inPressure = convertPressureFromKilopascal(inPressure, inDestUnit);
			break;
		case MILLIBAR:
		default:
			inPressure = convertPressureFromMillibar(inPressure, inDestUnit);
			break;
		}

		return inPressure;
	}

	private static double convertPressureFromInchesHg(double inPressure, EnumUnitPressure inDestUnit) {
		switch (inDestUnit) {
		case KILOPASCAL:
			// The MILLIBAR factor below is ten times this one.
			inPressure *= 3.3863788;
			break;
		case MILLIBAR:
			// 29.92 inHg gives about 1013.2 mbar.
			inPressure *= 33.863788;
			break;
		case INCHES_HG:
		default:
			break;
		}

		return inPressure;
	}

	private static double convertPressureFromKilopascal(double inPressure, EnumUnitPressure inDestUnit) {
		switch (inDestUnit) {
		case INCHES_HG:
			// A rounded reciprocal of 3.3863788, so converting to kilopascal and back lands close
			// to, but not always exactly on, the start value.
			inPressure *= 0.29529983071;
			break;
		case MILLIBAR:
			inPressure *= 10;
			break;
		case KILOPASCAL:
		default:
			break;
		}

		return inPressure;
	}

	private static double convertPressureFromMillibar(double inPressure, EnumUnitPressure inDestUnit) {
		switch (inDestUnit) {
		case INCHES_HG:
			// The kilopascal factor divided by 10; 1013.25 mbar gives about 29.921 inHg.
			inPressure *= 0.029529983071;
			break;
		case KILOPASCAL:
			// 1013.25 mbar gives 101.325 kPa.
			inPressure *= 0.1;
			break;
		case MILLIBAR:
		default:
			break;
		}

		return inPressure;
	}
}
