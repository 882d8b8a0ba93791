/*
 * Turns a coordinate into a grid code made of "LLG" and two five-digit indexes: whole arc-minutes
 * of longitude on a 0–360 scale, then whole arc-minutes of latitude. For example, longitude -97.5
 * becomes 262.5 and then 15750 minutes, and latitude 35.2 becomes 2112 minutes, giving
 * "LLG1575002112".
 */
package com.valteno.android.pushlib;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

final class LocationUtils {

    static private double unsetValue = -999;

    static double round3(double value) {
        // Rounds half up to three decimals: 12.34567 scales to 12345.67, adding 0.5 gives
        // 12346.17, the floor is 12346, and dividing back gives 12.346.
        return (int) Math.floor(value * 1000d + 0.5d) / 1000d;

    }

    static String formatIndex(int index) {
        return String.format(Locale.US, "%05d", index);
    }

    public static double toMinutes(double deg) {
        return round3(deg) * 60.0;
    }

    /**
     * Shifts negative longitudes up by 360, so -97.5 becomes 262.5 and the index never needs a
     * sign.
     */
    public static double normalizeLongitude(double inLng) { return inLng < 0 ? 360 + inLng : inLng; }

    public static String locationCode(Location location) {
        return encodeCoords(location.getLatitude(), location.getLongitude());
    }

    public static String latLngCode(LatLng latLng) {
        return encodeCoords(latLng.latitude, latLng.longitude);
    }

    public static String encodeCoords(double latitude, double longitude) {
        // Start with longitude
        final double site = LocationUtils.normalizeLongitude(longitude);
        final double siteInMin = LocationUtils.toMinutes(site);
        final double siteMinCeil = Math.floor(siteInMin);

        // Latitude next
        final double latitudeInMin = LocationUtils.toMinutes(latitude);
        final double latitudeMinCeil = Math.floor(latitudeInMin);

        final String result =
                String.format("%s%s%s",
                        "LLG",
                        LocationUtils.formatIndex((int)siteMinCeil),
                        LocationUtils.formatIndex((int)latitudeMinCeil)
                );

        return result;
    }
}
