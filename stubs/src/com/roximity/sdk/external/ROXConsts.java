/*
 * Stand-in for the Roximity SDK (a beacon and location service that needs its server and the
 * device's Bluetooth): the engine option keys.
 */
package com.roximity.sdk.external;

public class ROXConsts {
    public static final String ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT = "mute_bluetooth_off_alert";
    public static final String ENGINE_OPTIONS_START_LIMIT_AD_TARGETING = "start_limit_ad_targeting";
    public static final String ENGINE_OPTIONS_START_LOCATION_DEACTIVATED = "start_location_deactivated";
}
