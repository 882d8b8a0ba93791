/*
 * Fetches a combined weather feed for one latitude and longitude as an XML property list. It
 * parses the result into location properties, current conditions and daily forecasts, with each
 * hourly entry attached to the day it falls on. Observers are notified after a successful parse.
 * Every conditions object is built with the feed's one unitFormatter, and the getters reset its
 * display system from preferences before handing data out. configureDailyForecastDates must run
 * after dailyForecasts is set and before getDailyForecastDates is used; parseObject does this
 * itself.
 */
package com.valteno.android.location.feeds.location;

import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.core.prefs.WDTPrefsHelper;
import com.valteno.android.core.units.WDTUnitFormatter;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTCurrentConditions;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTDailyConditions;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTHourlyConditions;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTLocationProperties;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.utils.XMLPropertyListParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Mega-feed of current, daily and hourly conditions for a location.
 */

public class WDTMegaFeed extends WDTLocationFeed {
    public static final String KEY_UNITS = "units";
    public static final String KEY_CURRENT = "current";
    public static final String KEY_DAILY = "daily";
    public static final String KEY_HOURLY = "hourly";

    public static final String KEY_HOURLY_DATE = "epoch_UTC";
    public static final String KEY_RELH = "rh";
    public static final String KEY_TEMP_F = "temp_F";
    public static final String KEY_APPARENT_TEMP_F = "apparent_temp_F";
    public static final String KEY_DEWPOINT_F = "dewp_F";
    public static final String KEY_WIND_SPEED_MPH = "wnd_spd_mph";
    public static final String KEY_WIND_DIR = "wnd_dir";
    public static final String KEY_WIND_DIR_DEG = "wnd_dir_deg";
    public static final String KEY_SFC_PRES_IN = "sfc_pres_in";
    public static final String KEY_VISIBILITY_FT = "visibility_ft";
    public static final String KEY_WX = "wx";
    public static final String KEY_SKY_COVER = "sky_cover";
    public static final String KEY_TEXT_DESCRIPTION = "text_description";
    public static final String KEY_ZIPCODE = "zipcode";
    public static final String KEY_PRES_TREND_3HR = "pres_trend_3hr";
    public static final String KEY_UTC_OFFSET = "utc_offset";
    public static final String KEY_DAY_NIGHT = "day_night";
    public static final String KEY_OB_TIME = "ob_time";
    public static final String KEY_STN = "stn";
    public static final String KEY_WIND_GUST_MPH = "wnd_gst_mph";
    public static final String KEY_ICON_CODE = "icon_code";

    public static final String KEY_LOCATION = "location";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LON = "lon";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_REGION = "region";
    public static final String KEY_CITY = "city";
    public static final String KEY_TIMEZONE = "timezone";

    public static final String KEY_DAY_VALID = "day_valid";
    public static final String KEY_TIME_VALID = "time_valid";

    public static final String KEY_SHORT_DATE  = "shortdate";
    public static final String KEY_MAX_TEMP_F  = "max_temp_F";
    public static final String KEY_MIN_TEMP_F  = "min_temp_F";
    public static final String KEY_SKY_COVER_PCT = "sky_cover_pct";
    public static final String KEY_WX_ICON_TEXT = "wx_icon_text";
    public static final String KEY_POP_PCT = "pop_pct";
    public static final String KEY_MAX_WIND_MPH = "max_wnd_spd_mph";
    public static final String KEY_MIN_WIND_MPH = "min_wnd_spd_mph";
    public static final String KEY_POP = "pop";
    public static final String KEY_SUNRISE = "sunrise";
    public static final String KEY_SUNSET = "sunset";
    public static final String KEY_DAY = "day";
    public static final String KEY_SUMMARY_DATE = "summary_date";

    private static WDTMap forecastOverride;

    public static final char sDegreeSymbol = 0x00B0;



    public static String toString(String inValue) {
        return inValue == null ? "--" : inValue;
    }

    public static String toString(Number inValue) {
        return toString(inValue, "%.0f");
    }

    /**
     * Double and Float values are formatted in Locale.US so the decimal mark is always a point:
     * 72.6 with "%.0f" gives "73". Other Number types use toString, so Integer 5 gives "5". A null
     * value gives the "--" placeholder.
     */
    public static String toString(Number inValue, String inFormat) {
        String stringValue = "--";
        if (inValue != null) {
            if (inValue instanceof Double || inValue instanceof Float) {
                stringValue = String.format(Locale.US, inFormat, inValue);
            }
            else {
                stringValue = inValue.toString();
            }
        }
        return stringValue == null ? "--" : stringValue;
    }

    /**
     * Rejects the "--" placeholder produced by the toString helpers, as well as anything
     * WDTStringUtils.isValid rejects.
     */
    public static boolean isDataValid(String inDataString) {
        return WDTStringUtils.isValid(inDataString) && !"--".equals(inDataString);
    }


    /**
     * Requests ask for UNITS=us, so the formatter's source system is "us". The display system
     * follows the preference each time conditions are handed out for display.
     */
    private WDTUnitFormatter unitFormatter = new WDTUnitFormatter("us");
    /**
     * Units value as the server reported it in the property list; it is null after a failed
     * request.
     */
    private String units;

    private WDTLocationProperties locationProperties;
    private WDTCurrentConditions currentConditions;
    private List<WDTDailyConditions> dailyForecasts;
    private List<WDTDate> dailyForecastDates;

    public WDTMegaFeed(WDTLatLng inLocation) {
        super(inLocation);

        unitFormatter.setDisplayUnitSystem(WDTPrefsHelper.getUnitSystem());
    }

    public String getUnits() {
        return(units);
    }

    /**
     * Produce a text-only version of the current forecast.
     */
    public String text() {
        // Returns null until location, current conditions and daily forecasts have all been
        // parsed. The date and time shown are those of the last update, not the current time.
        // Sections are separated by blank lines.
        String weatherText = null;
        if (locationProperties != null && currentConditions != null && dailyForecasts != null) {
            String city = locationProperties.city();
            WDTDateFormatter dateFormatter = new WDTDateFormatter("EEEE, LLLL d, yyyy");
            WDTDateFormatter timeFormatter = new WDTDateFormatter("h:mm a");
            weatherText = String.format("The current conditions for %s on %s at %s:\n\n",
                    city, dateFormatter.stringFromDate(mLastUpdated), timeFormatter.stringFromDate(mLastUpdated));
            weatherText = weatherText.concat(String.format("%s\n\n", currentConditions.text()));
            weatherText = weatherText.concat(String.format("The current forecast for %s:\n\n", city));
            for (WDTDailyConditions dailyForecast : dailyForecasts) {
                weatherText = weatherText.concat(String.format("%s\n\n", dailyForecast.text()));
            }
        }
        return(weatherText);
    }

    public String speakableText() {
        // Same layout as text, but it uses each part's speakable form and puts a single newline
        // between sections.
        String weatherText = null;
        if (locationProperties != null && currentConditions != null && dailyForecasts != null) {
            String city = locationProperties.city();
            WDTDateFormatter dateFormatter = new WDTDateFormatter("EEEE, LLLL d, yyyy");
            WDTDateFormatter timeFormatter = new WDTDateFormatter("h:mm a");
            weatherText = String.format("The current conditions for %s on %s at %s:\n",
                    city, dateFormatter.stringFromDate(mLastUpdated), timeFormatter.stringFromDate(mLastUpdated));
            weatherText = weatherText.concat(String.format("%s\n", currentConditions.speakableText()));
            weatherText = weatherText.concat(String.format("The current forecast for %s:\n", city));
            for (WDTDailyConditions dailyForecast : dailyForecasts) {
                weatherText = weatherText.concat(String.format("%s\n", dailyForecast.speakableText()));
            }
        }
        return(weatherText);
    }

    public WDTLocationProperties getLocationProperties() {
        return locationProperties;
    }

    public WDTCurrentConditions getCurrentConditions() {
        // Updates the shared formatter from preferences on each call, so a unit change made after
        // the parse is used when these conditions are displayed.
        unitFormatter.setDisplayUnitSystem(WDTPrefsHelper.getUnitSystem());
        return currentConditions;
    }

    public List<WDTDailyConditions> getDailyForecasts() {
        unitFormatter.setDisplayUnitSystem(WDTPrefsHelper.getUnitSystem());
        return dailyForecasts;
    }

    /**
     * Rebuilds the date list from dailyForecasts, which must not be null. The existing list
     * instance is refilled so callers holding it see the new dates.
     */
    public void configureDailyForecastDates() {
        List<WDTDate> updatedDates = new ArrayList<WDTDate>();
        for (WDTDailyConditions forecastData : dailyForecasts) {
            updatedDates.add(forecastData.date());
        }

        if (dailyForecastDates != null) {
            dailyForecastDates.clear();
            dailyForecastDates.addAll(updatedDates);
        } else {
            dailyForecastDates = new ArrayList<WDTDate>(updatedDates);
        }
    }

    /**
     * Returns a copy of the first inNumDays dates, trimmed from the end. For example, 7 dates with
     * inNumDays 3 give the first 3. A count at or above the size gives all dates, and zero or a
     * negative count gives an empty list.
     */
    public List<WDTDate> getDailyForecastDates(int inNumDays) {
        List<WDTDate> subsetDates = new ArrayList<WDTDate>(dailyForecastDates);
        while(subsetDates.size() > inNumDays) {
            subsetDates.remove(subsetDates.size() - 1);
        }
        return subsetDates;
    }

    public WDTDailyConditions dailyForecastDataFor(WDTDate inDate) {
        unitFormatter.setDisplayUnitSystem(WDTPrefsHelper.getUnitSystem());
        WDTDailyConditions foundData = null;
        if (dailyForecasts != null && dailyForecasts.size() != 0) {
            for (WDTDailyConditions forecastData : dailyForecasts) {
                // Days are compared in the location's time zone. If more than one entry matches,
                // the last one wins; if none match, null is returned.
                if (inDate.sameDay(forecastData.date(), locationProperties.timeZone())) {
                    foundData = forecastData;
                }
            }
        }
        return foundData;
    }

    public List<WDTHourlyConditions> hourlyConditionsDataFor(int inNumHours) {
        List<WDTHourlyConditions> hourlyConditions = new ArrayList<WDTHourlyConditions>();

        if (dailyForecasts != null && dailyForecasts.size() != 0) {
            // Takes hourly entries day by day in order until inNumHours is used up. For example, a
            // request for 24 with 10 hours on day one and 24 on day two gives 10 plus the first
            // 14. If the feed holds fewer hours, a shorter list is returned.
            for (int forecastIdx = 0; inNumHours > 0 && forecastIdx < dailyForecasts.size(); forecastIdx++) {
                WDTDailyConditions forecastData = dailyForecasts.get(forecastIdx);
                List<WDTHourlyConditions> hourlyForecasts = forecastData.getHourlyForecasts();
                for (int hourIdx = 0; inNumHours > 0 && hourIdx < hourlyForecasts.size(); inNumHours--, hourIdx++) {
                    hourlyConditions.add(hourlyForecasts.get(hourIdx));
                }
            }
        }

        return(hourlyConditions);
    }

    /**
     * Static, so the override is shared by every instance and applies to all later requests until
     * it is replaced.
     */
    public static void setForecastOverride(WDTMap inForecastOverride) {
        forecastOverride = inForecastOverride;
    }

    @Override
    protected String requestUrlString() {
        String requestUrl = null;

        // Without a location no URL is produced.
        if (mLocation != null) {
            requestUrl = "https://weather.example/feeds/mobile/mega2.php";
        }

        return requestUrl;
    }

    @Override
    protected Map<String, String> requestParameters() {

        HashMap<String, String> requestParams = null;
        if (mLocation != null) {
            if (forecastOverride != null) {
                // The override is cloned on each request, so the fixed keys set below never change
                // the stored map. Those keys always replace any override values with the same
                // name.
                requestParams = (HashMap<String, String>)forecastOverride.clone();
            } else {
                requestParams = new HashMap<String, String>();
            }

            // Coordinates are rounded to two decimals in Locale.US, so 40.7128 becomes "40.71".
            String latString = String.format(Locale.US, "%.2f", mLocation.latitude);
            String lonString = String.format(Locale.US, "%.2f", mLocation.longitude);

            requestParams.put("FORMAT", "plistxml");
            requestParams.put("TIMEZONE", "LOCAL");
            // Must stay "us", because unitFormatter is built with "us" as its source system.
            requestParams.put("UNITS", "us");
            requestParams.put("LAT", latString);
            requestParams.put("LON", lonString);
        }

        return requestParams;
    }

    @Override
    protected void parseObject(Object inData, String inError) {

        boolean parsed = false;

        if (inError != null) {
            // On error all parsed data is cleared; the date list is emptied rather than dropped.
            // No notification is sent, because parsed stays false.
            locationProperties = null;
            currentConditions = null;
            dailyForecasts = null;
            if (dailyForecastDates != null) dailyForecastDates.clear();
            units = null;

        } else {
            LinkedHashMap<String,Object> propertyList = null;

            ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) inData);
            if (bais != null) {
                XMLPropertyListParser parser = new XMLPropertyListParser(bais);
                // If the bytes do not yield a root dictionary, every field keeps its previous
                // value and observers are not notified.
                propertyList = parser.getRootDictionary();
                try {bais.close();}catch (IOException e) {}
            }

            if (propertyList != null) {
                parsed = true;

                units = (String)propertyList.get(KEY_UNITS);

                HashMap<String, Object> locationDict = (HashMap<String, Object>)propertyList.get(KEY_LOCATION);
                // Location properties are parsed first because their time zone is needed by every
                // date formatter that follows.
                locationProperties = new WDTLocationProperties(locationDict);

                HashMap<String, Object> currentDict = (HashMap<String, Object>)propertyList.get(KEY_CURRENT);
                // Each section reads dates in its own pattern: current conditions as "yyyy-MM-dd
                // HH:mm:ss", daily entries as "M/d/yyyy hh:mm a" and hourly entries as "h a", all
                // in the location's time zone.
                WDTDateFormatter currentDateFormatter = new WDTDateFormatter("yyyy-MM-dd HH:mm:ss", locationProperties.timeZone());
                currentConditions = new WDTCurrentConditions(currentDict, currentDateFormatter, unitFormatter);

                List<WDTDailyConditions> parsedDailyForecasts = new ArrayList<WDTDailyConditions>();
                List<HashMap<String, Object>> dailyDictList = (List<HashMap<String, Object>>)propertyList.get(KEY_DAILY);
                for (HashMap<String, Object> dailyDict : dailyDictList) {
                    WDTDateFormatter dailyDateFormatter = new WDTDateFormatter("M/d/yyyy hh:mm a", locationProperties.timeZone());
                    WDTDailyConditions dailyData = new WDTDailyConditions(dailyDict, dailyDateFormatter, unitFormatter);
                    parsedDailyForecasts.add(dailyData);
                }

                List<HashMap<String, Object>> hourlyDictList = (List<HashMap<String, Object>>)propertyList.get(KEY_HOURLY);
                for (HashMap<String, Object> hourlyDict : hourlyDictList) {
                    WDTDateFormatter hourlyDateFormatter = new WDTDateFormatter("h a", locationProperties.timeZone());
                    WDTHourlyConditions hourlyConditions = new WDTHourlyConditions(hourlyDict, hourlyDateFormatter, unitFormatter);
                    // An hourly entry is added to every daily entry on the same local day. An hour
                    // that matches no day is dropped.
                    for (WDTDailyConditions dailyConditions : parsedDailyForecasts) {
                        if (hourlyConditions.date().sameDay(dailyConditions.date(), locationProperties.timeZone())) {
                            dailyConditions.addHourlyConditions(hourlyConditions);
                        }
                    }
                }

                // The new list replaces the old one only after it has been fully built, and the
                // date list is refreshed straight after so the two stay in step.
                dailyForecasts = parsedDailyForecasts;
                configureDailyForecastDates();

            }
        }

        if (parsed) {
            setChanged();
            // Notifies without an argument; observers read the results through the getters.
            notifyObservers();
        }
    }
}
