package com.valteno.android.whitelabel.prefs;

import android.content.Context;

import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.core.managers.WDTPermissionsManager;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.core.prefs.WDTPrefsHelper;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.managers.WHTConfigManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows how to extend WDTPrefs with application-dependent settings
 */
public final class WHTPrefsHelper {

  // ++Private Vars
  private static boolean newVersion = false;
  // --Private Vars

  public static final int UNKNOWN_TEMPERATURE = 7779311;

  // ++Constructor
  private WHTPrefsHelper() {
    // no op
  }

  // --Constructor

  // ++Getters & Setters
  public static boolean isNewVersion() {
    return newVersion;
  }

  // --Getters & Setters

  // ++Initialize
  public static void initialize(Context inContext) {
    // The stored version is null on the very first run, so that case also counts as a new version
    // below.
    final String previousAppVersion = WDTPrefs.stringForKey(WHTPrefKeys.KEY_LAST_VERSION);
    final String currentAppVersion = WDTPlatformUtils.getVersionString();

    // A version that differs in any way from the stored one triggers the work below, including a
    // downgrade.
    newVersion = !currentAppVersion.equals(previousAppVersion);

    if (newVersion) {
      // Update prefs table
      // Check for individual version changes here
      if (previousAppVersion != null) {
        // A stored version means an upgrade, so legacy keys are migrated. Only a missing version
        // gets first-run defaults.
        migrateLegacyPrefs(inContext);
      } else {
        // Do any first-time initializations here
        setFirstRunDefaults(inContext);
      }

      // Set new version
      WDTPrefs.setStringForKey(currentAppVersion, WHTPrefKeys.KEY_LAST_VERSION);

      // Save all changes at once
      WDTPrefs.synchronize();
    }
  }

  // --Initialize

  // ++Defaults/Migration
  private static void setFirstRunDefaults(Context inContext) {
    // These writes are not synchronized here. initialize saves them together with the new version.
    String testString = WDTPrefs.stringForKey("savedLocations");

    // Defaults apply only while "savedLocations" has no stored value, so existing user data is
    // never overwritten.
    if (testString == null) {
      // Place anything to set on the very first run here
      WDTPrefs.setStringForKey("", "savedLocations");

      WDTPrefs.setBooleanForKey(false, "backgroundTracking");
      // set map to Oklahoma
      // map center latitude 35.3331
      WDTPrefs.setDoubleForKey(WHTPrefKeys.DEFAULT_MAP_LATITUDE, WHTPrefKeys.KEY_MAP_CENTERLAT);
      // map center longitude -97.2778
      WDTPrefs.setDoubleForKey(WHTPrefKeys.DEFAULT_MAP_LONGITUDE, WHTPrefKeys.KEY_MAP_CENTERLON);
      // map zoom 6
      WDTPrefs.setFloatForKey(6.0F, WHTPrefKeys.KEY_MAP_ZOOM);
      // Style definitions
      final String styleParmsFormat = WDTResourceUtils.getStringById(R.string.defaultLayerParams);
      final String style = WDTResourceUtils.getStringById(R.string.defaultLayerStyle);
      WDTPrefs.setStringForKey(styleParmsFormat, WHTPrefKeys.KEY_MAP_OVERLAYPARMSFORMAT);
      WDTPrefs.setStringForKey(style, WHTPrefKeys.KEY_MAP_OVERLAYSTYLE);
    }
  }

  /**
   * Saves the migrations right away. initialize synchronizes again after writing the new version.
   */
  private static void migrateLegacyPrefs(Context inContext) {
    migrateLegacyMapPrefs();
    // Save all migrations at once
    WDTPrefs.synchronize();
  }

  private static void migrateLegacyMapPrefs() {
    final String mapCenterLatKey = "mapCenterLat";
    final String mapCenterLonKey = "mapCenterLon";
    final String mapZoomKey = "mapZoom";

    // Grab whole-integer values stored as micro degrees
    Integer mapLatInt = WDTPrefs.integerForKeyWithDefault(mapCenterLatKey, 0);
    Integer mapLonInt = WDTPrefs.integerForKeyWithDefault(mapCenterLonKey, 0);
    Integer mapZoomInt = WDTPrefs.integerForKeyWithDefault(mapZoomKey, 0);

    // Migration runs only when all three legacy values are nonzero. A missing key, or a stored 0
    // such as a center on the equator, skips it and leaves the legacy keys in place.
    if (mapLatInt != 0 && mapLonInt != 0 && mapZoomInt != 0) {
      // Converting our old system
      // Latitude and Longitude used to be saved as integers measured in microdegrees
      // (x1000000)
      double fLat = mapLatInt.intValue() / 1000000.0;
      // For example, 35333100 becomes 35.3331 and -97277800 becomes -97.2778.
      double fLon = mapLonInt.intValue() / 1000000.0;
      // Zoom used to be saved as an integer
      float fZoom = mapZoomInt.floatValue();
      WDTPrefs.setDoubleForKey(fLat, WHTPrefKeys.KEY_MAP_CENTERLAT);
      WDTPrefs.setDoubleForKey(fLon, WHTPrefKeys.KEY_MAP_CENTERLON);
      WDTPrefs.setFloatForKey(fZoom, WHTPrefKeys.KEY_MAP_ZOOM);
      // Remove old key/values
      WDTPrefs.removeKey(mapCenterLatKey);
      WDTPrefs.removeKey(mapCenterLonKey);
      WDTPrefs.removeKey(mapZoomKey);
    }
  }

  // --Defaults/Migration

  // ++Gets & Sets
  public static boolean getBackgroundTracking() {
    boolean hasLocationPermission =
        WDTPermissionsManager.getInstance().hasPermission(WDTResourceUtils.appContext(),
            "android.permission.ACCESS_FINE_LOCATION");

    boolean backgroundTracking = false;
    // Tracking reads as false whenever location services are unavailable or fine location
    // permission is missing, whatever is stored.
    if ((WDTLocationManager.getInstance().locationServicesAvailable()) && (hasLocationPermission))
      backgroundTracking = WDTPrefs.booleanForKey("backgroundTracking");

    // A false result is written back through WDTPrefsHelper on every call, even when false was
    // already stored.
    if (!backgroundTracking)
      // Store value
      WDTPrefsHelper.setBackgroundTracking(backgroundTracking);

    return backgroundTracking;
  }

  public static void setBackgroundTracking(boolean inTrackLocation) {
    WDTPrefs.setBooleanForKey(inTrackLocation, "backgroundTracking");
    WDTPrefs.synchronize();
  }

  // ++Current Temperature functions
  /**
   * Return temperature value as an integer
   * If the value is unknown, then a value of UNKNOWN_TEMPERATURE is returned
   * 
   * @return
   */
  public static int getCurrentTemperature() {
    // A stored temperature equal to UNKNOWN_TEMPERATURE cannot be told apart from "no value".
    return WDTPrefs.integerForKeyWithDefault(WHTPrefKeys.KEY_CURRENT_TEMPERATURE, UNKNOWN_TEMPERATURE);
  }

  /**
   * Returns the temperature as a String, suitable for display.
   * If a temperature is unknown, this function will return null
   * 
   * @return
   */
  public static String getCurrentTemperatureAsString() {
    int tempVal = WDTPrefs.integerForKeyWithDefault(WHTPrefKeys.KEY_CURRENT_TEMPERATURE, UNKNOWN_TEMPERATURE);
    // For example, 72 gives "72°".
    if (tempVal != UNKNOWN_TEMPERATURE)
      return String.valueOf(tempVal) + "\u00B0";
    else
      return null;
  }

  /**
   * Sets the current temperature to display as an integer
   */
  public static void setCurrentTemperature(int inTemperatureValue) {
    WDTPrefs.setIntegerForKey(inTemperatureValue, WHTPrefKeys.KEY_CURRENT_TEMPERATURE);
    WDTPrefs.synchronize();
  }

  // --Current Temperature functions
  // --Gets & Sets

  // ++Application Parameters
  /**
   * Default radius (km) to retrieve lightning strikes
   * 
   * @return
   */
  public static int getLightningRadiusKilometers() {
    return 13;
  }

  /**
   * Default duration that lightning colors remain displayed on the map
   * 
   * @return
   */
  public static int getLightningTimeoutMinutes() {
    return 30;
  }

  // --Application Parameters

  // ++Default alert/location maint
  /**
   * Determine whether or not default alerts have already been set
   * 
   * @return
   */
  public static boolean defaultAlertsSet() {
    boolean includeDefaultAlerts = WDTConfigManager.getInstance().booleanForKey("readdDefaultAlerts");
    // When the config flag "readdDefaultAlerts" is off, defaults are reported as already set, so
    // they are never added.
    return (includeDefaultAlerts ? WDTPrefs.booleanForKey(WHTPrefKeys.KEY_DEFAULT_ALERTS_SET) : true);
  }

  /**
   * Sets a flag indicating whether or not the default user alerts have been added
   * to the
   * UserAlertList
   * 
   * @param inFlag
   */
  public static void setDefaultAlertsSet(boolean inFlag) {
    WDTPrefs.setBooleanForKey(inFlag, WHTPrefKeys.KEY_DEFAULT_ALERTS_SET);
    WDTPrefs.synchronize();
  }

  /**
   * Determine whether or not the default location has already been set
   * 
   * @return
   */
  public static boolean defaultLocationSet() {
    // Without a "defaultLocation" entry in the config, the default location is reported as already
    // set.
    return (WDTConfigManager.getInstance().dictionaryForKey("defaultLocation") == null ? true : WDTPrefs
        .booleanForKey(WHTPrefKeys.KEY_DEFAULT_LOCATION_SET));
  }

  /**
   * Sets a flag indicating whether or not the default user location has been added
   * to the UserLocationList
   * 
   * @param inFlag
   */
  public static void setDefaultLocationSet(boolean inFlag) {
    WDTPrefs.setBooleanForKey(inFlag, WHTPrefKeys.KEY_DEFAULT_LOCATION_SET);
    WDTPrefs.synchronize();
  }

  // --Default alert/location maint

  // Visited Features
  public static void visitFeature(final String inFeature) {
    List<String> visitedFeatures = WDTPrefs.stringListForKey("WHT_VISITED_FEATURES");
    if (visitedFeatures == null)
      visitedFeatures = new ArrayList<String>();

    // Duplicates are never stored. Prefs are written only when the feature is new.
    if (!visitedFeatures.contains(inFeature)) {
      // A null feature is never added, but the list is still saved.
      if (inFeature != null)
        visitedFeatures.add(inFeature);

      WDTPrefs.setStringListForKey(visitedFeatures, "WHT_VISITED_FEATURES");
      WDTPrefs.synchronize();
    }
  }

  public static boolean hasVisitedFeature(final String inFeature) {
    boolean hasSeenFeature = false;

    List<String> visitedFeatures = WDTPrefs.stringListForKey("WHT_VISITED_FEATURES");
    if (visitedFeatures != null)
      hasSeenFeature = visitedFeatures.contains(inFeature);

    return hasSeenFeature;
  }

  // Lightning
  public static void setLightningRegistrationEmail(final String inEmail) {
    WDTPrefs.setStringForKey(inEmail, "registeredLightningEmail");
    WDTPrefs.synchronize();
  }

  public static String lightningRegistrationEmail() {
    return WDTPrefs.stringForKey("registeredLightningEmail");
  }

  public static boolean lightningRegistered() {
    boolean lightningRequiresRegistration =
        WDTConfigManager.getInstance().booleanForKey("lightningRequiresRegistration");

    boolean emailIsValid = WDTStringUtils.isValidEmail(lightningRegistrationEmail());

    // Same as: registration not required, or a valid email is stored.
    return !lightningRequiresRegistration || (lightningRequiresRegistration && emailIsValid);
  }

  // Map Layers
  public static String baseWeatherLayer() {
    String weatherBaseLayer = WDTPrefs.stringForKey(WHTPrefKeys.KEY_MAP_BASELAYER);
    // Any stored layer other than "irsatellitegrid", including none, falls back to the configured
    // radar layer.
    if (!"irsatellitegrid".equals(weatherBaseLayer)) {
      weatherBaseLayer = WHTConfigManager.radarMapLayer();
    }

    return weatherBaseLayer;
  }
}
