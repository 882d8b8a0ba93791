/*
 * Maps weather conditions to drawable resource ids and asset names, refreshes and selects
 * locations, and opens a location in an external radar app. Icon lookups turn an icon code into
 * the string resource "wxicon_<code>", read the icon name from it, and resolve the drawable
 * "wxcond_<style>_<name>". The style comes from the config key "wxcondIconStyle" and defaults to
 * "flat". Null input gives 0, which is not a valid resource id. Selection goes through
 * WDTLocationManager, and both the selection and refresh helpers end by calling the location's
 * refreshFeeds.
 */
package com.valteno.android.whitelabel.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTCurrentConditions;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTDailyConditions;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTHourlyConditions;
import com.valteno.android.utils.WDTFileUtils;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.util.Map;

public class WHTLocationHelper
{
    /*
     *  Returns the current weather condition icon resource id for the given WDTCurrentConditions
     */
    public static int iconResIdForCurrentConditions(WDTCurrentConditions inConditions) {
        if (inConditions == null)
            return 0;

        // Current, daily and hourly conditions all share the same code-to-drawable path in
        // iconResIdForWxIconCode.
        return iconResIdForWxIconCode(inConditions.wxIconCode());
    }

    /*
     *  Returns the daily weather condition icon resource id for the given WDTDailyConditions
     */
    public static int iconResIdForDailyConditions(WDTDailyConditions inConditions)
    {
        if (inConditions == null)
            return 0;

        return iconResIdForWxIconCode(inConditions.wxIconCode());
    }

    /*
     *  Returns the hourly weather condition icon resource id for the given WDTHourlyConditions
     */
    public static int iconResIdForHourlyConditions(WDTHourlyConditions inConditions)
    {
        if (inConditions == null)
            return 0;

        return iconResIdForWxIconCode(inConditions.wxIconCode());
    }

    /*
     *  Resolves a drawable resource id by combining the configured icon style (default "flat") with the icon name
     *  looked up in string resources for the given icon code.
     */
    private static int iconResIdForWxIconCode(String wxIconCode)
    {
        if (wxIconCode == null)
            return 0;

        String iconColorSet = WDTConfigManager.getInstance().stringForKey("wxcondIconStyle");
        if (WDTStringUtils.isEmpty(iconColorSet)) {
            iconColorSet = "flat";
        }

        final String wxIconKey = String.format("wxicon_%s", wxIconCode);
        // The icon code is first turned into a name through the string resource; that name, not
        // the raw code, forms the drawable name. For example, code c with the flat style looks up
        // "wxicon_c" and then "wxcond_flat_<that string>".
        final String wxIconName = WDTResourceUtils.getStringByName(wxIconKey);

        final String resIconName = String.format("wxcond_%s_%s", iconColorSet, wxIconName);

        return WDTResourceUtils.getResourceIdByName(resIconName, "drawable");
    }

    public static String weatherIconFileNameForIconCode(String inIconCode)
    {
        String weatherIconFileName = null;

        // Reads the plist asset on every call and maps the code straight to a file-name suffix.
        // The "flat" style is always used here, regardless of the configured icon style.
        Map<String, Object> plistMap = WDTFileUtils.loadAssetPropertyListDictionary("plist/weather_graphics.plist");
        if(plistMap != null) {
            Object value = plistMap.get(inIconCode);
            // Returns null when the asset fails to load or has no entry for the code.
            if(value != null) {
                String fileNamePlistKey = (String)value;

                weatherIconFileName = String.format("wxcond_flat_%s", fileNamePlistKey);
            }
        }

        return weatherIconFileName;
    }

    /**
     * Returns the conditions image resid for a given condition name
     */
    public static int iconResIdForConditionsName(String inConditionsName)
    {
        if (inConditionsName == null)
            return 0;

        String iconColorSet = WDTConfigManager.getInstance().stringForKey("wxcondIconStyle");
        if (WDTStringUtils.isEmpty(iconColorSet)) {
            iconColorSet = "flat";
        }

        // The condition name is used directly as the icon name, skipping the string-resource step
        // that icon codes go through.
        final String resIconName = String.format("wxcond_%s_%s", iconColorSet, inConditionsName);

        return WDTResourceUtils.getResourceIdByName(resIconName, "drawable");
    }

    /*********************************************************************************************************************

    Refresh helpers

    *********************************************************************************************************************/

    public static void refreshLocationFeeds(WDTLocation inLocation)
    {
        // Null locations are ignored. The alert feed and forecast feed are fetched before
        // refreshFeeds is called, and their returned values are discarded.
        if(inLocation != null) {

            inLocation.getAlertFeed();
            inLocation.getForecastFeed();

            // Refresh feed data
            inLocation.refreshFeeds();
        }
    }

    public static void viewInRadarScope(Activity inActivity, WDTLocation inLocation)
    {
        if(inActivity != null && inLocation != null) {

            // Targets one exact activity class in another app's package and passes the location's
            // longitude and latitude as extras.
            final String vPackageName = "com.basevelocity.radarscope";
            final String vClassName = "com.basevelocity.radarscope.map.RsMapActivity";

            Bundle vBundle = new Bundle();
            vBundle.putDouble("viewInMapLon", inLocation.getLatLng().longitude);
            vBundle.putDouble("viewInMapLat", inLocation.getLatLng().latitude);

            Intent vIntent = new Intent();
            vIntent.setClassName(vPackageName, vClassName);
            // NEW_TASK lets the other app's activity start in its own task, and CLEAR_TOP drops
            // any activities above an existing instance of it in that task.
            vIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            vIntent.putExtras(vBundle);

            try {
                inActivity.startActivity(vIntent);
            } catch(ActivityNotFoundException e) {
                // When the app is not installed, startActivity throws ActivityNotFoundException,
                // and the app's store page is opened for the same package instead.
                WDTIntentUtils.openProductPageInGooglePlay(inActivity, vPackageName);
            }
        }
    }

    /*********************************************************************************************************************

    Selection helpers

    *********************************************************************************************************************/

    /**
     * If location is not the currently selected one, select it; then refresh its feeds
     */
    public static void selectLocation(WDTLocation inLocation)
    {
        if(inLocation != null) {
            // The selected location is set again only when it is not equal to the current one. The
            // feeds are refreshed in both cases.
            if (!inLocation.equals(WDTLocationManager.getInstance().getSelectedLocation())) {
                WDTLocationManager.getInstance().setSelectedLocation(inLocation);
            }

            inLocation.refreshFeeds();
        }
    }
}
