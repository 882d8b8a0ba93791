/*
 * Holds the string keys under which WDTPrefs and WDTSqlPrefs store values, plus one integer
 * default. Keys are plain strings, so a value must be read with the typed getter that matches the
 * setter that wrote it: setLongForKey pairs with longForKey, for example.
 */
package com.valteno.android.core.prefs;

/**
 * Keys for preferences and defaults
 *
 */
public class WDTPrefKeys {

    /**
     * A default value only; nothing in the stores applies it, so a caller passes it explicitly,
     * for example to integerForKeyWithDefault with KEY_BACKGROUND_TRACKING_ACCURACY.
     */
    public static final int DEFAULT_BACKGROUND_TRACKING_ACCURACY = 0;

    // must make sure these are unique or with class name
    public static final String KEY_UDID = "WDT_APP_UDID";
    public static final String KEY_REGISTERED = "WDT_MAS_REGISTERED";
    public static final String KEY_ZIPCODE = "WDT_MAS_ZIPCODE";
    public static final String KEY_MAS_EXPIRY = "WDT_MAS_XP";
    public static final String KEY_REGISTER_MEDIA_SUCCESS = "WDT_REGISTER_MEDIA_SUCCESS";


    /**
     * WDTPrefs.initialize removes this key whenever the stored "lastVersion" differs from the
     * running build's version string, so the cached config does not survive a version change.
     */
    public static final String KEY_JSON_CONFIG = "jsonconfig_2";

    public static final String KEY_MEDIA_CONFIG_LASTUPDATED = "mediaConfigLastUpdate";
    public static final String KEY_BRANDING_SIDEBAR_LASTUPDATED = "brandingSidebarLastUpdate";
    public static final String KEY_BRANDING_MEDIAALERTS_LASTUPDATED = "brandingMediaAlertsLastUpdate";
    public static final String KEY_BRANDING_MEDIAVIDEOS_LASTUPDATED = "brandingMediaVideosLastUpdate";

    // My Locations
    public static final String KEY_CURRENT_LOCATION = "currentLocation";

    public static final String KEY_LAST_LOCATIONX = "lastLocationX";
    public static final String KEY_LAST_LOCATIONY = "lastLocationY";

    public static final String KEY_SELECTED_LOCATION = "selectedLocation";

    public static final String KEY_SAVED_LOCATIONS = "savedLocations";  // all the saved locations

    public static final String KEY_STORE_DICTIONARY = "storeStateDictionary";  // store the state of the app

    public static final String KEY_MAS_SERVICE = "masService";
    public static final String KEY_MAS_SERVICE_SUCCESS = "masServiceSuccess";
    public static final String KEY_MAS_RUNNING = "masRunning";
    public static final String KEY_MAS_REGISTRATION = "masRegistration";
    public static final String KEY_MAS_INSTALLID = "masInstallId";
    public static final String KEY_MEDIA_STATION_ID = "MEDIA_STATION_ID";
    public static final String KEY_GCM_REGID = "gcmRegId";
    public static final String KEY_GCM_SENDER = "gcmSenderId";
    /**
     * WDTPrefsHelper reads this as a boolean through WDTPrefs.booleanForKey, so an absent key
     * means false.
     */
    public static final String KEY_BACKGROUND_TRACKING = "backgroundTracking";
    public static final String KEY_BACKGROUND_TRACKING_ACCURACY = "backgroundTrackingAccuracy";
    /**
     * WDTPrefsHelper only ever writes "us" or "metric" here.
     */
    public static final String KEY_UNIT_SYSTEM = "unitSystem";

    public static final String KEY_TWITTER_CONSUMER_KEY = "twitterConsumerKey";
    public static final String KEY_TWITTER_CONSUMER_SECRET = "twitterConsumerSecret";
    public static final String KEY_TWITTER_ACCESS_TOKEN = "TWITTER_ACCESS_TOKEN";
    public static final String KEY_TWITTER_ACCESS_SECRET = "TWITTER_ACCESS_SECRET";
    public static final String KEY_TWITTER_LOGGED_IN = "twitterLoggedIn";

    public static final String KEY_FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";
}
