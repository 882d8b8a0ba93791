/*
 * Static read-only access to app-specific settings, with fallback defaults. Most values come from
 * the WDTConfigManager singleton. forecastOverride instead reads the media config held by
 * WHTMediaConfigManager. Each call looks the value up again, and nothing is cached here.
 */
package com.valteno.android.whitelabel.managers;

import com.google.gson.internal.LinkedTreeMap;
import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.utils.WDTStringUtils;

import java.util.List;
import java.util.Map;

/**
 * Provides a convenience over {@link WDTConfigManager} for app-specific config items.
 */
public final class WHTConfigManager {

    public static int postcardStyle() {
        // Gives 1 when the key has no value.
        return getConfigMgr().integerForKeyWithDefault(POSTCARD_STYLE_KEY, 1);
    }

    public static String polygonAlertOwner() {
        return getConfigMgr().stringForKey(POLYGON_ALERT_OWNER_KEY);
    }

    public static boolean authenticationRequired() {
        // Only whether a login URL is present matters; its value is not used.
        return getConfigMgr().stringForKey(LOGIN_URL_KEY) != null;
    }

    public static WDTMap forecastOverride() {
        // The override object comes from the media config; wrap it in a WDTMap if present.
        WHTMediaConfigManager configManager = WHTMediaConfigManager.getInstance();
        final Map<String, Object> mediaConfig = configManager.getMediaConfig();
        if (mediaConfig != null) {
            Object config = mediaConfig.get("forecastOverride");
            if (config != null) {
                // Assumes the entry was parsed by Gson into a map; any other type throws
                // ClassCastException here.
                LinkedTreeMap ltmObj = (LinkedTreeMap)config;
                return new WDTMap(ltmObj);

            }
        }

        return null;
    }
    public static String radarMapLayer() {

        String result = getConfigMgr().stringForKey(RADAR_MAP_LAYER_KEY);
        // Any value that WDTStringUtils.isValid rejects, including a missing one, falls back to
        // the default layer.
        if (!WDTStringUtils.isValid(result)) {
            result = "lowaltradarcontours";
        } //endif

        return result;

    }

    public static String alertApiKey() {
        // Null when the key is absent; no default is applied.
        String result = getConfigMgr().stringForKey(ALERT_API_KEY);
        return result;
    }

    public static boolean useAnimatedWeatherIcons() {
        // Fetches the same singleton that getConfigMgr returns.
        WDTConfigManager configMgr = WDTConfigManager.getInstance();
        return configMgr.booleanForKey(ANIMATED_WEATHER_ICONS_KEY);
    }

    public static List<String> defaultNotifications() {
        Object result = getConfigMgr().arrayForKey(DEFAULT_NOTIFICATIONS_KEY);
        // The built-in codes are used only when the config has no array for the key.
        if (result == null) {
            // Default alert type codes.
            String [] fallbackArray = { "ffw", "bzw", "zzz", "lby", "hia",
                    "hua", "zfy", "hiw", "bza", "ffa", "tia", "ipy", "ipw",
                    "fla", "fay", "faw", "tyw", "tra",
                    "sby", "isw", "hfa", "lsw", "hsw", "lsy", "tiw", "hfw",
                    "fly", "flw", "faa", "trw", "tys", "tsa", "tya", "cfa",
                    "fzw", "wwy", "bsy", "sny", "hzw", "wsw", "toa",
                    "wsa", "tow", "tsy", "tsw", "sva", "lsa", "ley",
                    "lew", "hza", "hus", "huw", "fza", "cfy", "zry",
                    "cfw", "eca", "svw", "ecw", "lea", "fry", "dws",
                    "duy", "qqq" };
            result = WDTStringUtils.stringArrayToList(fallbackArray);
        } //endif

        // Unchecked cast: a configured value that is not a List throws here, and non-String
        // elements fail only when read.
        return (List<String>)result;
    }
    public static int maxNumberOfLocations() {
        int result = getConfigMgr().integerForKey(MAX_NUMBER_OF_LOCATIONS_KEY);
        // A value of 0, whether configured or missing, becomes 5; negative values are returned
        // unchanged.
        if (result == 0) {
            result = 5;
        }
        return result;
    }

    private static WDTConfigManager getConfigMgr() {
        WDTConfigManager result = WDTConfigManager.getInstance();
        return result;
    }


    static private final String DEFAULT_NOTIFICATIONS_KEY = "defaultNotifications";
    static private final String POLYGON_ALERT_OWNER_KEY = "polygonAlertOwner";
    static private final String LOGIN_URL_KEY = "loginUrl";
    static private final String ANIMATED_WEATHER_ICONS_KEY = "animatedWeatherIcons";
    static private final String MAX_NUMBER_OF_LOCATIONS_KEY = "maxNumberOfLocations";
    static private final String RADAR_MAP_LAYER_KEY = "radarMapLayer";
    static private final String ALERT_API_KEY = "alertApiKey";
    static private final String POSTCARD_STYLE_KEY = "postcardStyle";

}
