package com.valteno.android.location.maps.bing;

/**
 * Represents a Bing Maps tile system.
 */
public class WDTBingQuadTileHelper {

    public static final double EARTH_RADIUS = 6378137.0;
    /**
     * Latitude at which the square Mercator map ends, where y reaches 0 or 1.
     */
    public static final double MIN_LATITUDE = -85.05112878;
    public static final double MAX_LATITUDE = 85.05112878;
    public static final double MIN_LONGITUDE = -180.0;
    public static final double MAX_LONGITUDE = 180.0;

    /**
     * Clips a number to the specified minimum and maximum values.
     *
     */
    static final double clamp(double n, double minValue, double maxValue) {
        return Math.min(Math.max(n, minValue), maxValue);
    }

    /**
     * Determines the map width and height (in pixels) at a specified level of detail.
     *
     */
    static final int mapSize(WDTBingQuadLevel inLevelOfDetail) {
        // Level 1 gives 512 pixels, level 3 gives 2048. The int shift overflows above level 22, so
        // levels must stay within 0..22.
        return 256 << inLevelOfDetail.toInteger();
    }
}
