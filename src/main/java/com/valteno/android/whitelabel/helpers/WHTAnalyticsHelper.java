/*
 * Sends an analytics event for a shared postcard or weather report through WDTAnalyticsManager,
 * using the caller's JSON config. The event properties are the condition name, a fixed media type
 * of "photo", the caption (empty if missing), the media source ("none" if missing), the current
 * time formatted with the pattern "h a", and the temperature as a ten-degree bucket label. Nothing
 * is sent when the event name is empty or when the postcard data or config is null.
 */
package com.valteno.android.whitelabel.helpers;

import com.google.gson.JsonObject;
import com.valteno.android.analytics.WDTAnalyticsManager;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.fragments.createPostcard.postcards.WHTPostcardData;

public class WHTAnalyticsHelper
{
    public enum EnumReportType { REPORT, POSTCARD };

    /**
     *
     * Tracks a social postcard based on the postcard create activity
     */
    public static void trackSocialWeatherEvent(EnumReportType inType, WHTPostcardData inPostcardData, JsonObject inJsonConfig)
    {
        // REPORT maps to "weather_report"; any other type, currently only POSTCARD, maps to
        // "postcard_share".
        String eventName = inType == EnumReportType.REPORT ? "weather_report" : "postcard_share";
        trackSocialWeatherEventName(eventName, inPostcardData, inJsonConfig);
    }

    /**
     *
     * Tracks a social postcard based on a specific event name
     */
    public static void trackSocialWeatherEventName(String inEventName, WHTPostcardData inPostcardData, JsonObject inJsonConfig)
    {
        if(!WDTStringUtils.isEmpty(inEventName) && inPostcardData != null && inJsonConfig != null) {

            JsonObject jsonEventProps = new JsonObject();
            jsonEventProps.addProperty("$conditions", inPostcardData.getConditionName());
            jsonEventProps.addProperty("mediaType", "photo");

            String weatherReportCaption = inPostcardData.getCaption();
            jsonEventProps.addProperty("$caption", WDTStringUtils.isEmpty(weatherReportCaption) ? "" : weatherReportCaption);

            String mediaSource = inPostcardData.getMediaSource();
            jsonEventProps.addProperty("$mediaSource", WDTStringUtils.isEmpty(mediaSource) ? "none" : mediaSource);

            final WDTDate now = WDTDate.now();

            WDTDateFormatter formatter = new WDTDateFormatter("h a");
            jsonEventProps.addProperty("$time", formatter.stringFromDate(now));

            int tempFahrenheit = inPostcardData.getTemperature();

            String temperatureRange = null;

            int range1 = 1;
            int range2 = 10;

            // Find the ten-degree bucket containing the temperature
            while (temperatureRange == null) {

                if(tempFahrenheit >= range1) {
                    if(tempFahrenheit <= range2) {
                        temperatureRange = String.format("%d-%d", range1, range2);
                    } else {
                        range1 = range2 + 1;
                        range2 = range1 + 9;
                    }
                } else {
                    range1 = range1 - 10;
                    range2 = range1 + 9;

                    if(tempFahrenheit >= range1) {
                        temperatureRange = String.format("%d-%d", range1, range2);
                    }
                }
            }
            jsonEventProps.addProperty("temperature", temperatureRange);

            WDTAnalyticsManager.getInstance().trackEvent(inEventName, inJsonConfig, jsonEventProps);
        }
    }
}
