package com.valsalor.dvsdk.entities;

/**
 * Measurement mode that bootstrap key "mod" names. Only AdvertiserMode reads VAST tracking data.
 */
public enum ModeDefinition {
    AdvertiserMode;

    /**
     * @return the mode of that name (case ignored), or null for any other value
     */
    public static ModeDefinition fromString(String value) {
        for (ModeDefinition mode : values()) {
            if (mode.name().equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return null;
    }
}
