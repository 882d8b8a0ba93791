/*
 * Turns one daily forecast record into a day summary. The constructor drops missing entries,
 * builds the calendar date from a slash-separated summary date, and prepends that date to the
 * sunrise and sunset times before parsing them. It copies strings and numbers in Fahrenheit and
 * mph. Hourly forecasts are attached afterwards through addHourlyConditions. Localized getters
 * convert to metric or imperial from the user preference at call time through the shared unit
 * formatter. text and speakableText assemble the day name and the sentences into one line.
 */
package com.valteno.android.location.feeds.datamodel.megafeed;

import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.core.prefs.WDTPrefsHelper;
import com.valteno.android.core.units.WDTUnitConversion.EnumUnitTemperature;
import com.valteno.android.core.units.WDTUnitConversion.EnumUnitVelocity;
import com.valteno.android.core.units.WDTUnitFormatter;
import com.valteno.android.location.feeds.location.WDTMegaFeed;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Provides daily conditions for a location.
 * 
 */
public class WDTDailyConditions {
    /**
     * Raw slash-separated date string; its parts build date, and it is prefixed to the sunrise and
     * sunset times.
     */
    private String summaryDate;
    private WDTDate date;
    private WDTDate sunrise;
    private WDTDate sunset;

    private String windDirection;
    private String wxConditions;
    private String textDescription;
    private String wxIconText;
    private String iconCode;

    private Number maxTemperatureF;
    private Number minTemperatureF;
    private Number apparentTemperatureF;
    private Number windSpeedMph;
    private Number maxWindSpeedMph;
    private Number minWindSpeedMph;
    private Number probabilityOfPrecipPct;

    /**
     * Starts empty and grows only through addHourlyConditions, keeping insertion order with no
     * sorting or duplicate check.
     */
    private List<WDTHourlyConditions> hourlyForecasts;

    public WDTUnitFormatter mUnitFormatter;

    public WDTDailyConditions(HashMap<String,Object> inMap, WDTDateFormatter inDateFormatter, WDTUnitFormatter inUnitFormatter) {
        // Remove missing data from the dictionary
        WDTMap map = WDTMap.mapByRemovingMissingData(inMap);

        summaryDate = map.stringForKey("summary_date");
        // summary_date is required: the split and the index access below assume it is present and
        // has at least three slash-separated parts, which go to WDTDate in the order they appear.
        String[] dateStrings = map.stringForKey("summary_date").split("/");
        // The feed gives sunrise and sunset as times only, so each is prefixed with the summary
        // date and a space before the formatter parses it.
        String sunriseStr = String.format("%s %s", summaryDate,map.stringForKey("sunrise"));
        String sunsetStr = String.format("%s %s", summaryDate,map.stringForKey("sunset"));

        date = new WDTDate(dateStrings[0], dateStrings[1], dateStrings[2], inDateFormatter.timeZone());
        sunrise = inDateFormatter.dateFromString(sunriseStr);
        sunset = inDateFormatter.dateFromString(sunsetStr);

        windDirection = map.stringForKey("wnd_dir");
        wxConditions = map.stringForKey("wx");
        textDescription = map.stringForKey("text_description");
        wxIconText = map.stringForKey("wx_icon_text");
        iconCode = map.stringForKey("icon_code");

        maxTemperatureF = map.doubleForKey("max_temp_F");
        minTemperatureF = map.doubleForKey("min_temp_F");
        apparentTemperatureF = map.doubleForKey("apparent_temp_F");
        windSpeedMph = map.doubleForKey("wnd_spd_mph");
        maxWindSpeedMph = map.doubleForKey("max_wnd_spd_mph");
        minWindSpeedMph = map.doubleForKey("min_wnd_spd_mph");
        probabilityOfPrecipPct = map.doubleForKey("pop");

        hourlyForecasts = new ArrayList<WDTHourlyConditions>();

        mUnitFormatter = inUnitFormatter;
    }

    public void addHourlyConditions(WDTHourlyConditions inHourlyConditions) {
        hourlyForecasts.add(inHourlyConditions);
    }

    /**
     * Returns the live list itself, so any changes the caller makes are seen by this object.
     */
    public List<WDTHourlyConditions> getHourlyForecasts() { return hourlyForecasts; }

    public String summaryDateString() { return summaryDate; }

    public WDTDate date() { return date; }
    public WDTDate sunrise() { return sunrise; }
    public WDTDate sunset() { return sunset; }

    /**
     * Derived from date; it also begins both text and speakableText.
     */
    public String dayOfWeek() { return date.dayName(); }
    public String shortDayOfWeek() { return date.shortDayName(); }
    public String windDirectionText() { return windDirection; }

    public String wxConditions() { return wxConditions; }
    public String wxDescription() { return textDescription; }
    public String wxIconText() { return wxIconText; }
    public String wxIconCode() { return iconCode; }

    /**
     * The stored value, null included, goes straight to formatTemperature. The high and low
     * sentences keep the result only if WDTMegaFeed.isDataValid accepts it.
     */
    public String localizedMinTemperature() {
        EnumUnitTemperature toUnit = WDTPrefsHelper.useMetricUnits() ? EnumUnitTemperature.CELSIUS : EnumUnitTemperature.FAHRENHEIT;

        return mUnitFormatter.formatTemperature(minTemperatureF, EnumUnitTemperature.FAHRENHEIT, toUnit);
    }
    public Number minTemperatureF() { return minTemperatureF; }

    public String localizedMaxTemperature() {
        EnumUnitTemperature toUnit = WDTPrefsHelper.useMetricUnits() ? EnumUnitTemperature.CELSIUS : EnumUnitTemperature.FAHRENHEIT;

        return mUnitFormatter.formatTemperature(maxTemperatureF, EnumUnitTemperature.FAHRENHEIT, toUnit);
    }
    public Number maxTemperatureF() { return maxTemperatureF; }

    public String localizedApparentTemperature() {
        EnumUnitTemperature toUnit = WDTPrefsHelper.useMetricUnits() ? EnumUnitTemperature.CELSIUS : EnumUnitTemperature.FAHRENHEIT;

        return mUnitFormatter.formatTemperature(apparentTemperatureF, EnumUnitTemperature.FAHRENHEIT, toUnit);
    }
    public Number apparentTempF() { return apparentTemperatureF; }

    /**
     * Converts mph to km/h under metric; the min and max variants below work the same way.
     */
    public String localizedWindSpeed() {
        EnumUnitVelocity toUnit = WDTPrefsHelper.useMetricUnits() ? EnumUnitVelocity.KM_PER_HR : EnumUnitVelocity.MILES_PER_HR;

        return mUnitFormatter.formatVelocity(windSpeedMph, EnumUnitVelocity.MILES_PER_HR, toUnit);
    }
    public Number windSpeedMph() { return windSpeedMph; }

    public String localizedMinWindSpeed() {
        EnumUnitVelocity toUnit = WDTPrefsHelper.useMetricUnits() ? EnumUnitVelocity.KM_PER_HR : EnumUnitVelocity.MILES_PER_HR;

        return mUnitFormatter.formatVelocity(minWindSpeedMph, EnumUnitVelocity.MILES_PER_HR, toUnit);
    }
    public Number minWindSpeedMph() { return minWindSpeedMph; }

    public String localizedMaxWindSpeed() {
        EnumUnitVelocity toUnit = WDTPrefsHelper.useMetricUnits() ? EnumUnitVelocity.KM_PER_HR : EnumUnitVelocity.MILES_PER_HR;

        return mUnitFormatter.formatVelocity(maxWindSpeedMph, EnumUnitVelocity.MILES_PER_HR, toUnit);
    }
    public Number maxWindSpeedMph() { return maxWindSpeedMph; }

    public Number probabilityOfPrecipPct() { return probabilityOfPrecipPct; }

    /**
     * Feed values run from 0 to 100 and are divided before percent formatting, so 30 becomes 0.3
     * and prints as 30% in an English locale.
     */
    public String localizedPrecipPct() {
        String retVal;

        if (probabilityOfPrecipPct == null) {
            retVal = WDTMegaFeed.toString(probabilityOfPrecipPct);
        } else {
            retVal = DecimalFormat.getPercentInstance(Locale.getDefault()).format(probabilityOfPrecipPct.doubleValue() / 100.0);
        }

        return retVal;
    }


    /**
     * Adds a period to the text description, with no validity check unlike the other sentences.
     */
    private String descriptionSentence() {
        String retVal;

        retVal = String.format("%s.", textDescription);

        return retVal;
    }

    /**
     * Uses the localized maximum, so the number follows the unit preference; the sentence is empty
     * when the formatted text is not valid data.
     */
    private String highTemperatureText() {
        String retVal = "";

        String highStr = localizedMaxTemperature();
        if (WDTMegaFeed.isDataValid(highStr)) {
            retVal = String.format("High of %s.", highStr);
        }

        return retVal;
    }

    /**
     * Builds the same sentence as highTemperatureText; the spoken form reuses the localized text
     * unchanged.
     */
    private String speakableHighTemperatureText() {
        String retVal = "";

        String highStr = localizedMaxTemperature();
        if (WDTMegaFeed.isDataValid(highStr)) {
            retVal = String.format("High of %s.", highStr);
        }

        return retVal;
    }

    private String lowTemperatureText() {
        String retVal = "";

        String lowStr = localizedMinTemperature();
        if (WDTMegaFeed.isDataValid(lowStr)) {
            retVal = String.format("Low of %s.", lowStr);
        }

        return retVal;
    }

    /**
     * Builds the same sentence as lowTemperatureText.
     */
    private String speakableLowTemperatureText() {
        String retVal = "";

        String lowStr = localizedMinTemperature();
        if (WDTMegaFeed.isDataValid(lowStr)) {
            retVal = String.format("Low of %s.", lowStr);
        }

        return retVal;
    }

    /**
     * A formatted value of exactly 0 gets its own sentence, while 30 gives There is a 30% chance
     * of precipitation. Because the comparison is on the string, the zero case depends on
     * WDTMegaFeed.toString printing zero as 0.
     */
    private String precipChanceText() {
        String retVal = "";

        String precipPctStr = WDTMegaFeed.toString(probabilityOfPrecipPct);
        if (!WDTMegaFeed.isDataValid(precipPctStr)) {
            retVal = "";
        } else {
            if (precipPctStr.equals("0")) {
                retVal = "There is no chance of precipitation.";
            } else {
                retVal = String.format("There is a %s%% chance of precipitation.", precipPctStr);
            }
        }

        return retVal;
    }

    /**
     * Same logic as precipChanceText, but it spells out the word percent for speech.
     */
    private String speakablePrecipChanceText() {
        String retVal = "";

        String precipPctStr = WDTMegaFeed.toString(probabilityOfPrecipPct);
        if (!WDTMegaFeed.isDataValid(precipPctStr)) {
            retVal = "";
        } else {
            if (precipPctStr.equals("0")) {
                retVal = "There is no chance of precipitation.";
            } else {
                retVal = String.format("There is a %s percent chance of precipitation.", precipPctStr);
            }
        }

        return retVal;
    }



    /**
     * Builds the day name, a colon, then the description, high, low and precipitation sentences,
     * each followed by one space. The result therefore ends in a space, and empty sentences leave
     * doubled spaces.
     */
    public String text() {
        return new StringBuilder(dayOfWeek()).append(": ")
                                             .append(descriptionSentence()).append(" ")
                                             .append(highTemperatureText()).append(" ")
                                             .append(lowTemperatureText()).append(" ")
                                             .append(precipChanceText()).append(" ").toString();
    }

    /**
     * Differs from text only in the precipitation wording, since the high and low sentences are
     * identical.
     */
    public String speakableText() {
        return new StringBuilder(dayOfWeek()).append(": ")
                                             .append(descriptionSentence()).append(" ")
                                             .append(speakableHighTemperatureText()).append(" ")
                                             .append(speakableLowTemperatureText()).append(" ")
                                             .append(speakablePrecipChanceText()).append(" ").toString();
    }
}
