/*
 * Turns one feed record, a map of string keys to values, into the current conditions for a
 * location. The constructor drops missing entries and parses the dates with the supplied
 * formatter. It copies strings and numbers in feed units (Fahrenheit, mph, inches, feet), derives
 * visibility in miles and sets a day flag. Each localized getter picks metric or imperial from the
 * user preference at call time and formats through the shared unit formatter, passing absent
 * values to WDTMegaFeed.toString instead. The sentence builders each return one sentence or an
 * empty string, which speakableText and text join in a fixed order for speech and for display.
 */
package com.valteno.android.location.feeds.datamodel.megafeed;

import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.core.prefs.WDTPrefsHelper;
import com.valteno.android.core.units.WDTUnitConversion.EnumUnitDistance;
import com.valteno.android.core.units.WDTUnitConversion.EnumUnitPressure;
import com.valteno.android.core.units.WDTUnitConversion.EnumUnitTemperature;
import com.valteno.android.core.units.WDTUnitConversion.EnumUnitVelocity;
import com.valteno.android.core.units.WDTUnitFormatter;
import com.valteno.android.location.feeds.location.WDTMegaFeed;
import com.valteno.android.utils.WDTStringUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * Provides current conditions for a location.
 *
 */
public class WDTCurrentConditions {
    /**
     * Result of pressureTrend(); NONE covers every trend code other than the two that are
     * recognized.
     */
    public static enum PressureTrend {
        RISING, FALLING, NONE
    }

    public WDTDate mDate;
    public WDTDate mSunrise;
    public WDTDate mSunset;
    /**
     * Set once in the constructor to format times as h:mm a in the parsing formatter's time zone,
     * so sunrise and sunset print as local times such as 6:42 PM.
     */
    private WDTDateFormatter timeFormatter;

    public String mStationId;
    /**
     * Compass abbreviation as sent by the feed, such as NNE; it is also the lookup key into
     * windDirectionNames for the spoken form.
     */
    private String windDirection;
    public String mWeatherConditions;
    public String mCloudCoverText;
    public String mIconText;
    public String mIconCode;

    public Number mTemperatureF;
    public Number mApparentTemperatureF;
    public Number mDewPointF;
    public Number mRelHumidityPct;
    public Number mWindSpeedMph;
    public Number mWindGustMph;
    public Number mPressureIn;
    public Number mPressureTrendThreeHour;
    public Number mVisibilityFt;
    /**
     * Derived from mVisibilityFt in the constructor and never null: it is 0 when the feet value is
     * absent.
     */
    public Number mVisibilityMi;
    public Boolean mIsDay;

    public WDTUnitFormatter mUnitFormatter;

    public WDTCurrentConditions(HashMap<String,Object> inMap, WDTDateFormatter inDateFormatter, WDTUnitFormatter inUnitFormatter) {
        // Remove missing data from the dictionary
        WDTMap map = WDTMap.mapByRemovingMissingData(inMap);

        // Form the dates from the date strings
        String dateStr = map.stringForKey("ob_time");
        String sunriseStr = map.stringForKey("sunrise");
        String sunsetStr = map.stringForKey("sunset");

        // Each date is parsed only when its key survived the missing-data filter; otherwise the
        // field stays null.
        if (dateStr != null) {
            mDate = inDateFormatter.dateFromString(dateStr);
        }
        if (sunriseStr!= null)  {
            mSunrise = inDateFormatter.dateFromString(sunriseStr);
        }
        if (sunsetStr != null) {
            mSunset = inDateFormatter.dateFromString(sunsetStr);
        }
        timeFormatter = new WDTDateFormatter("h:mm a", inDateFormatter.timeZone());

        mStationId = map.stringForKey("stn");
        windDirection = map.stringForKey("wnd_dir");
        mWeatherConditions = map.stringForKey("wx");
        mCloudCoverText = map.stringForKey("sky_cover");
        mIconText = map.stringForKey("wx_icon_text");
        mIconCode = map.stringForKey("icon_code");
        // All numbers stay in the feed's units; the getters below treat a null from doubleForKey
        // as missing data.
        mTemperatureF = map.doubleForKey("temp_F");
        mApparentTemperatureF = map.doubleForKey("apparent_temp_F");
        mDewPointF = map.doubleForKey("dewp_F");
        mRelHumidityPct = map.doubleForKey("rh");
        mWindSpeedMph = map.doubleForKey("wnd_spd_mph");
        mWindGustMph = map.doubleForKey("wnd_gst_mph");
        mPressureIn = map.doubleForKey("sfc_pres_in");
        mPressureTrendThreeHour = map.doubleForKey("pres_trend_3hr");
        mVisibilityFt = map.doubleForKey("visibility_ft");
        // Converts at 5280 feet per mile, e.g. 26400 ft gives 5.0 mi. Absent feet give 0 rather
        // than null, so speakableVisibilityText has to check mVisibilityFt to detect missing data.
        if (mVisibilityFt == null) {
            mVisibilityMi = 0;
        } else {
            mVisibilityMi = mVisibilityFt.doubleValue() / 5280.0;
        }
        String dayNightStr = map.stringForKey("day_night");
        // Only an exact D counts as day; a missing or any other value yields false, never null.
        mIsDay = "D".equals(dayNightStr);

        mUnitFormatter = inUnitFormatter;
    }

    public WDTDate date() { return mDate; }
    public WDTDate sunrise() { return mSunrise; }
    public WDTDate sunset() { return mSunset; }

    public String stationId() { return mStationId; }

    public String wxConditions() { return mWeatherConditions; }
    public String cloudCoverText() { return mCloudCoverText; }
    public String wxIconText() { return mIconText; }
    public String wxIconCode() { return mIconCode; }

    public Number tempF() { return mTemperatureF; }
    /**
     * The target unit is read from the metric preference on every call, so a settings change
     * affects objects that were already built. The value is always converted from Fahrenheit, e.g.
     * 68 becomes 20 under metric.
     */
    public String localizedTemperature() {
        String retVal;

        // A null value never reaches the unit formatter; WDTMegaFeed.toString supplies the text
        // for missing data.
        if (mTemperatureF == null) {
            retVal = WDTMegaFeed.toString(mTemperatureF);
        } else {
            EnumUnitTemperature toUnit = WDTPrefsHelper.useMetricUnits() ? EnumUnitTemperature.CELSIUS : EnumUnitTemperature.FAHRENHEIT;
            retVal = mUnitFormatter.formatTemperature(mTemperatureF, EnumUnitTemperature.FAHRENHEIT, toUnit);
        }

        return retVal;
    }

    public Number apparentTempF() { return mApparentTemperatureF; }
    /**
     * Same conversion as localizedTemperature, applied to the apparent temperature.
     */
    public String localizedApparentTemperature() {
        String retVal;

        if (mApparentTemperatureF == null) {
            retVal = WDTMegaFeed.toString(mApparentTemperatureF);
        } else {
            EnumUnitTemperature toUnit = WDTPrefsHelper.useMetricUnits() ? EnumUnitTemperature.CELSIUS : EnumUnitTemperature.FAHRENHEIT;
            retVal = mUnitFormatter.formatTemperature(mApparentTemperatureF, EnumUnitTemperature.FAHRENHEIT, toUnit);
        }

        return retVal;
    }

    public Number dewPointF() { return mDewPointF; }
    /**
     * Same conversion as localizedTemperature, applied to the dew point.
     */
    public String localizedDewPoint() {
        String retVal;

        if (mDewPointF == null) {
            retVal = WDTMegaFeed.toString(mDewPointF);
        } else {
            EnumUnitTemperature toUnit = WDTPrefsHelper.useMetricUnits() ? EnumUnitTemperature.CELSIUS : EnumUnitTemperature.FAHRENHEIT;
            retVal = mUnitFormatter.formatTemperature(mDewPointF, EnumUnitTemperature.FAHRENHEIT, toUnit);
        }

        return retVal;
    }

    public Number relHumidityPct() { return mRelHumidityPct; }
    /**
     * The feed sends humidity as 0 to 100, while a percent format multiplies by 100. The value is
     * therefore divided first: 65 becomes 0.65, which prints as 65% in an English locale.
     */
    public String localizedRelHumidity() {
        String retVal;

        if (mRelHumidityPct == null) {
            retVal = WDTMegaFeed.toString(mRelHumidityPct);
        } else {
            retVal = DecimalFormat.getPercentInstance(Locale.getDefault()).format(mRelHumidityPct.doubleValue() / 100.0);
        }

        return retVal;
    }

    /**
     * Passes the raw abbreviation through WDTMegaFeed.toString, so an absent direction is
     * formatted like other missing values.
     */
    public String windDirectionText() {
        return WDTMegaFeed.toString(windDirection);
    }

    /**
     * Yields calm whenever the direction fails WDTStringUtils.isValid, whatever the wind speed is;
     * otherwise it yields text such as from the NW.
     */
    public String windDirectionTextWithOrigin() {
        String retVal;

        if (!WDTStringUtils.isValid(windDirection)) {
            retVal = "calm";
        } else {
            retVal = String.format("from the %s", windDirection);
        }

        return retVal;
    }

    /**
     * The speed is never converted here. A direction of NW and a speed of 12 give NW at 12 mph;
     * without a valid direction the result is just 12 mph.
     */
    public String windDirAndSpeedMph() {
        String windDirAndSpeedMph;
        String windMphStr = WDTMegaFeed.toString(mWindSpeedMph);

        if (WDTStringUtils.isValid(windDirection)) {
            windDirAndSpeedMph = String.format("%s at %s mph", windDirection, windMphStr);
        }
        else {
            windDirAndSpeedMph = String.format("%s mph", windMphStr);
        }

        return windDirAndSpeedMph;
    }

    /**
     * Converts mph to km/h when metric units are preferred; otherwise the value is formatted in
     * mph.
     */
    public String localizedWindSpeed() {
        String windSpeedStr;

        if (mWindSpeedMph == null) {
            windSpeedStr = WDTMegaFeed.toString(mWindSpeedMph);
        } else {
            EnumUnitVelocity toUnit = WDTPrefsHelper.useMetricUnits() ? EnumUnitVelocity.KM_PER_HR : EnumUnitVelocity.MILES_PER_HR;
            windSpeedStr = mUnitFormatter.formatVelocity(mWindSpeedMph, EnumUnitVelocity.MILES_PER_HR, toUnit);
        }

        return windSpeedStr;
    }

    public Number windSpeedMph() { return mWindSpeedMph; }

    /**
     * Same preference-driven mph or km/h conversion as localizedWindSpeed, applied to the gust.
     */
    public String localizedWindGust() {
        String windGustStr;

        if (mWindGustMph == null) {
            windGustStr = WDTMegaFeed.toString(mWindGustMph);
        } else {
            EnumUnitVelocity toUnit = WDTPrefsHelper.useMetricUnits() ? EnumUnitVelocity.KM_PER_HR : EnumUnitVelocity.MILES_PER_HR;
            windGustStr = mUnitFormatter.formatVelocity(mWindGustMph, EnumUnitVelocity.MILES_PER_HR, toUnit);
        }

        return windGustStr;
    }

    public Number windGustMph() { return mWindGustMph; }

    /**
     * Converts inches of mercury to kilopascals under metric; otherwise the value stays in inches.
     */
    public String localizedPressure() {
        String pressureStr;

        if (mPressureIn == null) {
            pressureStr = WDTMegaFeed.toString(mPressureIn);
        } else {
            EnumUnitPressure toUnit = WDTPrefsHelper.useMetricUnits() ? EnumUnitPressure.KILOPASCAL : EnumUnitPressure.INCHES_HG;
            pressureStr = mUnitFormatter.formatPressure(mPressureIn, EnumUnitPressure.INCHES_HG, toUnit);
        }

        return pressureStr;
    }

    public Number pressureIn() { return mPressureIn; }
    public Number pressureTrendThreeHour() { return mPressureTrendThreeHour; }

    /**
     * Truncates the trend value to an int, so 4.0 maps to RISING and 2.0 to FALLING, and every
     * other code gives NONE. The trend field must be non-null before this is called, because
     * intValue is invoked on it directly.
     */
    public PressureTrend pressureTrend() {
        PressureTrend pressureTrend;

        switch (mPressureTrendThreeHour.intValue()) {
            case 4:
                pressureTrend = PressureTrend.RISING;
                break;

            case 2:
                pressureTrend = PressureTrend.FALLING;
                break;

            default:
                pressureTrend = PressureTrend.NONE;
                break;
        }

        return pressureTrend;
    }

    public Number visibilityFt() { return mVisibilityFt; }
    /**
     * Converts from the stored feet value, not from mVisibilityMi, into kilometres or miles.
     */
    public String localizedVisibility() {
        String retVal;

        if (mVisibilityFt == null) {
            retVal = WDTMegaFeed.toString(mVisibilityFt);
        } else {
            EnumUnitDistance toUnit = WDTPrefsHelper.useMetricUnits() ? EnumUnitDistance.KILOMETER : EnumUnitDistance.MILE;
            retVal = mUnitFormatter.formatDistance(mVisibilityFt, EnumUnitDistance.FOOT, toUnit);
        }

        return retVal;
    }

    public Boolean isDay() { return mIsDay; }


    /**
     * Static cache shared by all instances and filled on first use.
     */
    private static HashMap<String,String> windDirectionNames;
    /**
     * Builds the sixteen-point compass table on first call, mapping abbreviations to spoken words.
     * An abbreviation not in the table, or a null direction, makes get return null.
     */
    private HashMap<String,String> windDirectionNames() {
        if (windDirectionNames == null) {
            windDirectionNames = new HashMap<String, String>();
            windDirectionNames.put("N","north");
            windDirectionNames.put("NNE","north northeast");
            windDirectionNames.put("NE","northeast");
            windDirectionNames.put("ENE","east northeast");
            windDirectionNames.put("E","east");
            windDirectionNames.put("ESE","east southeast");
            windDirectionNames.put("SE","southeast");
            windDirectionNames.put("SSE","south southeast");
            windDirectionNames.put("S","south");
            windDirectionNames.put("SSW","south southwest");
            windDirectionNames.put("SW","southwest");
            windDirectionNames.put("WSW","west southwest");
            windDirectionNames.put("W","west");
            windDirectionNames.put("WNW","west northwest");
            windDirectionNames.put("NW","northwest");
            windDirectionNames.put("NNW","north northwest");
        }

        return windDirectionNames;
    }


    /**
     * Formats a copy of mSunrise with the h:mm a formatter.
     */
    public String sunriseText() {
        WDTDate sunriseCopy = new WDTDate(mSunrise);
        return String.format(timeFormatter.stringFromDate(sunriseCopy));
    }

    /**
     * Formats a copy of mSunset with the h:mm a formatter.
     */
    public String sunsetText() {
        WDTDate sunsetCopy = new WDTDate(mSunset);
        return String.format(timeFormatter.stringFromDate(sunsetCopy));
    }

    /**
     * The tense follows whether sunset is already past at call time, e.g. Sunset was at 7:31 PM.
     * It is used only by speakableText.
     */
    private String sunsetSentence() {
        String retVal;

        WDTDate sunsetCopy = new WDTDate(mSunset);
        boolean sunsetIsPast = sunsetCopy.isPast();
        retVal = String.format("Sunset %s at %s.", sunsetIsPast ? "was" : "is", sunsetText());

        return retVal;
    }

    /**
     * Uses the raw Fahrenheit value, not the localized one, followed by a degree sign. It yields
     * an empty string when WDTMegaFeed.isDataValid rejects the formatted value.
     */
    public String temperatureText() {
        String retVal = "";

        String tempStr = WDTMegaFeed.toString(mTemperatureF);
        if (WDTMegaFeed.isDataValid(tempStr)) {
            retVal = String.format("The temperature is %s\u00ba.", tempStr);
        }

        return retVal;
    }

    public String speakableTemperatureText() {
        String retVal = "";

        String tempStr = WDTMegaFeed.toString(mTemperatureF);
        if (WDTMegaFeed.isDataValid(tempStr)) {
            retVal = String.format("The temperature is %s degrees.", tempStr);
        } else {
            retVal = "";
        }

        return retVal;
    }

    /**
     * Picks one of four sentences: direction and speed, direction only, speed only, or calm. Speed
     * is rounded to whole mph, so W at 12.6 gives The wind is from the west at 13 miles per hour.
     * A direction missing from the table counts as absent. The display text reuses this sentence
     * too.
     */
    public String speakableWindDirectionText() {
        String retVal;

        String direction = windDirectionNames().get(windDirection);
        if (direction != null && mWindSpeedMph != null) {
            retVal = String.format("The wind is from the %s at %.0f miles per hour.", direction, mWindSpeedMph.doubleValue());
        } else if (direction != null) {
            retVal = String.format("The wind is from the %s.", direction);
        } else if (mWindSpeedMph != null ) {
            retVal = String.format("The wind speed is %.0f miles per hour.", mWindSpeedMph.doubleValue());
        } else {
            retVal = "The wind is calm.";
        }

        return retVal;
    }

    /**
     * The doubled percent prints a literal percent sign, so a value formatted as 65 gives The
     * relative humidity is 65%.
     */
    private String relHumidityText() {
        String retVal = "";

        String relHumidityStr = WDTMegaFeed.toString(mRelHumidityPct);
        if (WDTMegaFeed.isDataValid(relHumidityStr)) {
            retVal = String.format("The relative humidity is %s%%.", relHumidityStr);
        }

        return retVal;
    }

    private String speakableRelHumidityText() {
        String retVal;

        String relHumidityStr = WDTMegaFeed.toString(mRelHumidityPct);
        if (WDTMegaFeed.isDataValid(relHumidityStr)) {
            retVal = String.format("The relative humidity is %s percent.", relHumidityStr);
        } else {
            retVal = "";
        }

        return retVal;
    }

    /**
     * The gust stays in mph here, whatever the unit preference.
     */
    private String speakableWindGustText() {
        String retVal;

        String windGustStr = WDTMegaFeed.toString(mWindGustMph);
        if (WDTMegaFeed.isDataValid(windGustStr)) {
            retVal = String.format("The wind gust is %s miles per hour.", windGustStr);
        } else {
            retVal = "";
        }

        return retVal;
    }

    private String speakableVisibilityText() {
        String retVal;

        // mVisibilityMi is never null, so an absent mVisibilityFt is checked directly; otherwise
        // whether this sentence appears depends on how WDTMegaFeed formats and validates the number.
        String visibilityMiStr = WDTMegaFeed.toString(mVisibilityMi);
        if (mVisibilityFt != null && WDTMegaFeed.isDataValid(visibilityMiStr)) {
            retVal = String.format("Visibility is %s miles.", visibilityMiStr);
        } else {
            retVal = "";
        }

        return retVal;
    }

    private String dewPointText() {
        String retVal = "";

        String dewPointStr = WDTMegaFeed.toString(mDewPointF);
        if (WDTMegaFeed.isDataValid(dewPointStr)) {
            retVal = String.format("The dew point is %s\u00ba.", dewPointStr);
        }

        return retVal;
    }

    private String speakableDewPointText() {
        String retVal;

        String dewPointStr = WDTMegaFeed.toString(mDewPointF);
        if (WDTMegaFeed.isDataValid(dewPointStr)) {
            retVal = String.format("The dew point is %s degrees.", dewPointStr);
        } else {
            retVal = "";
        }

        return retVal;
    }

    /**
     * Formats to two decimals, e.g. 29.92, and always in inches regardless of preference.
     */
    private String speakablePressureText() {
        String retVal;

        String pressureStr = WDTMegaFeed.toString(mPressureIn, "%.2f");
        if (WDTMegaFeed.isDataValid(pressureStr)) {
            retVal = String.format("The barometric pressure is %s inches.", pressureStr);
        }
        else {
            retVal = "";
        }

        return retVal;
    }

    /**
     * Joins the spoken sentences with three spaces each. Empty sentences still add their
     * separators, so missing data widens the gaps. The result always ends with the sunset
     * sentence.
     */
    public String speakableText() {
        return speakableTemperatureText() + "   " +
               speakableWindDirectionText() + "   " +
               speakableRelHumidityText() + "   " +
               speakableWindGustText() + "   " +
               speakableVisibilityText() + "   " +
               speakableDewPointText() + "   " +
               speakablePressureText() + "   " +
               sunsetSentence();
    }

    /**
     * Display variant that uses a degree sign and a percent symbol for temperature, humidity and
     * dew point. It shares the wind, gust, visibility and pressure sentences with the spoken form
     * and omits sunset. Parts are joined by single spaces.
     */
    public String text() {
        return temperatureText() + " " +
               speakableWindDirectionText() + " " +
               relHumidityText() + " " +
               speakableWindGustText() + " " +
               speakableVisibilityText() + " " +
               dewPointText() + " " +
               speakablePressureText();
    }
}
