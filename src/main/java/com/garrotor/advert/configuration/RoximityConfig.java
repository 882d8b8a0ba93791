/*
 * Holds the Roximity API key and two flags, fixed at construction; the getters only read them
 * back.
 */
package com.garrotor.advert.configuration;

/**
 * Roximity settings of the ad SDK. Without an API key, getApiKey() gives "N/A".
 */
public class RoximityConfig {
    private final String apiKey;
    private final boolean targetingLimited;
    private final boolean muteBluetoothAlert;

    public RoximityConfig(String apiKey, boolean targetingLimited, boolean muteBluetoothAlert) {
        this.apiKey = apiKey;
        this.targetingLimited = targetingLimited;
        this.muteBluetoothAlert = muteBluetoothAlert;
    }

    public String getApiKey() {
        // A null key reads as "N/A", so callers of getApiKey get a non-null string.
        return apiKey != null ? apiKey : "N/A";
    }

    public boolean isTargetingLimited() {
        return targetingLimited;
    }

    public boolean isMuteBluetoothAlert() {
        return muteBluetoothAlert;
    }
}
