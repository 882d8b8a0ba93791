/*
 * Holds one forecast hour read from a key/value map. The constructor reads every value once,
 * turning epoch_UTC seconds into a WDTDate in the time zone of the date formatter passed in, and
 * later calls only read the stored fields. Raw readings stay in the feed's units, and the
 * localized methods convert them on each call, choosing metric or imperial from
 * WDTPrefsHelper.useMetricUnits() and leaving the text to mUnitFormatter. Apart from the public
 * mUnitFormatter field, nothing is changed after construction.
 */
package com.valteno.android.location.feeds.datamodel.megafeed;

import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.core.dates.WDTTimeStamp;
import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.core.prefs.WDTPrefsHelper;
import com.valteno.android.core.units.WDTUnitConversion;
import com.valteno.android.core.units.WDTUnitFormatter;
import com.valteno.android.location.feeds.location.WDTMegaFeed;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

public class WDTHourlyConditions {
    
    /**
     * Used by the three temperature methods and localizedWindSpeed. It is public and assigned last
     * in the constructor, so it must be non-null before any of those methods runs.
     */
    public WDTUnitFormatter mUnitFormatter;
	
	/**
	 * Built from epoch_UTC seconds and placed in the time zone of the formatter given to the
	 * constructor.
	 */
	private WDTDate date;
	/**
	 * Kept so that formattedHour renders date with the same formatter, and therefore the same
	 * zone, that was used to build it.
	 */
	private WDTDateFormatter dateFormatter;
	
	private String summaryDate;
	private String dayOfWeekText;
	private String windDirectionText;
	private String cloudCoverText;
	private String wxConditionsText;
	private String wxIconCodeText;
	
	/**
	 * Numeric readings are kept as doubleForKey returned them, in the feed's units. The plain
	 * getters return them unchanged, and the localized methods convert from them.
	 */
	private Number temperatureF;
    private Number apparentTempF;
    private Number dewPointF;
    private Number relHumidityPct;
    private Number probabilityOfPrecipPct;
    private Number windSpeedMph;
    private Number windDirectionDeg;
    private Number cloudCoverPct;

    /**
     * True only when day_night is exactly "D". A missing value, "N" or any other text leaves it
     * false.
     */
    private Boolean isDayTime;

    public WDTHourlyConditions(HashMap<String, Object> inMap, WDTDateFormatter inFormatter, WDTUnitFormatter inUnitFormatter) {
		// Every field below is read from this filtered view, not from inMap itself.
		WDTMap md = WDTMap.mapByRemovingMissingData(inMap);


        summaryDate = md.stringForKey("summary_date");

		// Read as whole seconds since 1970 and then placed in inFormatter's zone, so the same
		// instant gives a different local hour under a formatter with a different zone.
		int epochSeconds = md.integerForKey("epoch_UTC");
		WDTTimeStamp stamp = WDTTimeStamp.timestampSecondsSince1970(epochSeconds);
		date = WDTDate.dateFromTimeStamp(stamp, inFormatter.timeZone());
		dateFormatter = inFormatter;

        dayOfWeekText = md.stringForKey("day_valid");
        windDirectionText = md.stringForKey("wnd_dir");
        cloudCoverText = md.stringForKey("sky_cover");
        wxConditionsText = md.stringForKey("wx");
		wxIconCodeText = md.stringForKey("icon_code");

        temperatureF = md.doubleForKey("temp_F");
        apparentTempF = md.doubleForKey("apparent_temp_F");
        dewPointF = md.doubleForKey("dewp_F");


        relHumidityPct = md.doubleForKey("rh");
        probabilityOfPrecipPct = md.doubleForKey("pop_pct");
		windSpeedMph = md.doubleForKey("wnd_spd_mph");
		windDirectionDeg = md.doubleForKey("wnd_dir_deg");
		cloudCoverPct = md.doubleForKey("sky_cover_pct");

        String dayNight = md.stringForKey("day_night");

        // The feed marks day hours "D" and night hours "N".
        isDayTime = "D".equals(dayNight);

        mUnitFormatter = inUnitFormatter;
    }

    public String summaryDateString(){
        return summaryDate;
    }

	
	public WDTDate date() {
		return date;
	}
	
	public String dayOfWeek() {
		return dayOfWeekText;
	}

    /**
     * Because date was created in this formatter's zone, the text shows the local hour of that
     * zone.
     */
    public String formattedHour() {
        return dateFormatter.stringFromDate(date);
    }

    public String windDirectionText() {
        return windDirectionText;
    }
	
	/**
	 * Maps the twelve listed compass codes, matched case-sensitively, to full names. Null,
	 * lowercase or any other code such as ENE returns an empty string, never null.
	 */
	public String windDirectionFullText() {

        if (windDirectionText == null) {
            return "";
        } else if (windDirectionText.equals("N")) {
            return "North";
        } else if (windDirectionText.equals("NE")) {
            return "Northeast";
        } else if (windDirectionText.equals("NW")) {
            return "Northwest";
        } else if (windDirectionText.equals("S")) {
            return "South";
        } else if (windDirectionText.equals("SE")) {
            return "Southeast";
        } else if (windDirectionText.equals("SW")) {
            return "Southwest";
        } else if (windDirectionText.equals("E")) {
            return "East";
        } else if (windDirectionText.equals("W")) {
            return "West";
        } else if (windDirectionText.equals("NNE")) {
            return "North Northeast";
        } else if (windDirectionText.equals("NNW")) {
            return "North Northwest";
        } else if (windDirectionText.equals("SSE")) {
            return "South Southeast";
        } else if (windDirectionText.equals("SSW")) {
            return "South Southwest";
        } else {
            return "";
        }
    }

    public String cloudCoverText() {
        return cloudCoverText;
    }

    public String wxConditions() {
        return wxConditionsText;
    }

    public String wxIconCode() {
        return wxIconCodeText;
    }

    /**
     * Reads the metric preference on every call, so a changed setting shows on the next call
     * without rebuilding this object. The source unit is always Fahrenheit.
     */
    public String localizedTemperature(){
        WDTUnitConversion.EnumUnitTemperature originTemperatureUnits = WDTUnitConversion.EnumUnitTemperature.FAHRENHEIT;

        WDTUnitConversion.EnumUnitTemperature destinationTemperatureUnits;
        if( WDTPrefsHelper.useMetricUnits() ){
            destinationTemperatureUnits = WDTUnitConversion.EnumUnitTemperature.CELSIUS;
        } else {
            destinationTemperatureUnits = WDTUnitConversion.EnumUnitTemperature.FAHRENHEIT;
        }
        String localString = mUnitFormatter.formatTemperature(temperatureF, originTemperatureUnits, destinationTemperatureUnits);
        return localString;
    }

    public Number temperatureF() {
        return this.temperatureF;
    }

    /**
     * Uses the same unit choice as localizedTemperature, applied to the apparent temperature.
     */
    public String localizedApparentTemperature(){
        WDTUnitConversion.EnumUnitTemperature originTemperatureUnits = WDTUnitConversion.EnumUnitTemperature.FAHRENHEIT;

        WDTUnitConversion.EnumUnitTemperature destinationTemperatureUnits;
        if( WDTPrefsHelper.useMetricUnits() ){
            destinationTemperatureUnits = WDTUnitConversion.EnumUnitTemperature.CELSIUS;
        } else {
            destinationTemperatureUnits = WDTUnitConversion.EnumUnitTemperature.FAHRENHEIT;
        }
        String localString = mUnitFormatter.formatTemperature(apparentTempF, originTemperatureUnits, destinationTemperatureUnits);
        return localString;
    }

    public Number apparentTempF() {
        return apparentTempF;
    }

    /**
     * Uses the same unit choice as localizedTemperature, applied to the dew point.
     */
    public String localizedDewPoint() {

        WDTUnitConversion.EnumUnitTemperature originTemperatureUnits = WDTUnitConversion.EnumUnitTemperature.FAHRENHEIT;

        WDTUnitConversion.EnumUnitTemperature destinationTemperatureUnits;
        if (WDTPrefsHelper.useMetricUnits()) {
            destinationTemperatureUnits = WDTUnitConversion.EnumUnitTemperature.CELSIUS;
        } else {
            destinationTemperatureUnits = WDTUnitConversion.EnumUnitTemperature.FAHRENHEIT;
        }

        String localString = mUnitFormatter.formatTemperature(dewPointF, originTemperatureUnits, destinationTemperatureUnits);
        return localString;
    }

    public Number dewPointF() {
        return dewPointF;
    }

    public Number relHumidityPct() {
        return relHumidityPct;
    }

    public Number probabilityOfPrecipPct() {
        return probabilityOfPrecipPct;
    }

    /**
     * Turns a value from 0 to 100 into a locale percent string. For example, 57 becomes 0.57,
     * which the default percent format prints as 57% in an English locale, and any fraction is
     * rounded away because that format shows no decimals.
     */
    public String localizedPrecipPct(){

        // A missing value skips formatting and is handed to WDTMegaFeed.toString.
        if(probabilityOfPrecipPct == null ){
            return WDTMegaFeed.toString(probabilityOfPrecipPct);
        }

        // Assume the input value is a whole number, for valid percent
        double doubleValue = probabilityOfPrecipPct.doubleValue()/ 100.;

        NumberFormat localizedNumberFormatter = DecimalFormat.getPercentInstance(Locale.getDefault());

        String percentString = localizedNumberFormatter.format(doubleValue);
        return percentString;
    }

    /**
     * Feed speed is always in mph. Metric users get km/h; otherwise mph is kept.
     */
    public String localizedWindSpeed(){

        WDTUnitConversion.EnumUnitVelocity originVelocityUnits = WDTUnitConversion.EnumUnitVelocity.MILES_PER_HR;

        WDTUnitConversion.EnumUnitVelocity destinationVelocityUnits;
        if( WDTPrefsHelper.useMetricUnits() ){
            destinationVelocityUnits = WDTUnitConversion.EnumUnitVelocity.KM_PER_HR;
        } else {
            destinationVelocityUnits = WDTUnitConversion.EnumUnitVelocity.MILES_PER_HR;
        }

        String localString = mUnitFormatter.formatVelocity(windSpeedMph, originVelocityUnits, destinationVelocityUnits);
        return localString;
    }

    public Number windSpeedMph() {
        return windSpeedMph;
    }

	public Number windDirectionDeg() {
		return windDirectionDeg;
	}
	
	public Number cloudCoverPct() {
		return cloudCoverPct;
	}

}
