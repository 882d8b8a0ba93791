package com.valteno.android.whitelabel.prefs;

import com.valteno.android.core.prefs.WDTPrefKeys;

/**
* Extends the library prefkeys with additional app-specific keys
*/
public class WHTPrefKeys extends WDTPrefKeys
{
	// ++currentTemperature
	public static final String KEY_CURRENT_TEMPERATURE                              = "currentTemperature";
	// --currentTemperature

	// ++lastVersion
	// app version which was last run
	public static final String          KEY_LAST_VERSION                            = "lastVersion";
	// --lastVersion

	// ++defaultLocationSet
	// Flag indicates if default user locations have been added during first app run
	public static final String          KEY_DEFAULT_LOCATION_SET                    = "defaultLocationSet";
	// --defaultLocationSet

	// ++defaultAlertsSet
	// Flag indicates if default user alerts have been added during first app run
	public static final String          KEY_DEFAULT_ALERTS_SET                      = "defaultAlertsSet";
	// --defaultAlertsSet

	// ++userAlertListArray
	// List of user alert defintions
	public static final String          KEY_USER_ALERTLIST_ARRAY                    = "userAlertListArray";
	// --userAlertListArray

	// ++showLightning
	public static final String          KEY_SHOW_LIGHTNING                          = "showLightning";
	// --showLightning

	// ++showSocialWeatherReports
	public static final String          KEY_SHOW_SOCIAL_REPORTS                     = "showSocialWeatherReports";
	// --showSocialWeatherReports

	// ++showStormReports
	public static final String          KEY_SHOW_STORM_REPORTS                      = "showStormReports";
	// --showStormReports

	// ++Map
	// weather radar layer base
	public static final String      KEY_MAP_BASELAYER                           = "iMapBaseLayer";
	// Latitude of the view center
	public static final String      KEY_MAP_CENTERLAT 	                        = "mapCenterLatv2";
	// Longitude of the view center
	public static final String      KEY_MAP_CENTERLON 	                        = "mapCenterLonv2";
	// Zoom level of the map view
	public static final String      KEY_MAP_ZOOM  		                        = "mapZoomv2";
	// Overlay layer style definitions
	public static final String      KEY_MAP_OVERLAYSTYLE                        = "mapOverlayStyle";
	// Parameter format sent with the overlay layers
	public static final String      KEY_MAP_OVERLAYPARMSFORMAT                  = "mapOvlyParmsFormat";
	// selected layer type: Radar, Cloud, etc.
	public static final String      KEY_MAP_TYPE                                = "mapType";
	// selected severe overlay product
	public static final String      KEY_MAP_OVERLAYGROUP                        = "mapSevereOvlyProduct";
  // Default latitude of the map view
	public static final double DEFAULT_MAP_LATITUDE  									= 35.3331;
	// Default longitude of the map view
	public static final double DEFAULT_MAP_LONGITUDE 									= -97.2778;
	// --Map
}
