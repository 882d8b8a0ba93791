/*
 * Latitude/longitude pair that can be read from a [longitude, latitude] JSON array and printed as
 * degrees.
 */
package com.valteno.android.core.extras;

import com.google.gson.JsonArray;
import com.valteno.android.utils.WDTGsonUtils;

import java.util.Locale;

public class WDTLatLng {
    public double latitude;
    public double longitude;

    public WDTLatLng(double inLatitude, double inLongitude) {
        latitude = inLatitude;
        longitude = inLongitude;
    }

    public WDTLatLng(JsonArray inJson) {
        // Index 0 is longitude and index 1 is latitude, the reverse of the two-double
        // constructor's order.
        longitude = WDTGsonUtils.doubleFromArrayAtIndex(inJson, 0);
        latitude = WDTGsonUtils.doubleFromArrayAtIndex(inJson, 1);
    }

    public boolean isValid() {
        // Either coordinate being exactly 0 makes the point invalid, so a point on the equator
        // reports false.
        return latitude != 0.0 && longitude != 0.0;
    }

    @Override
    public String toString() {
        // Longitude is negated and labelled W, so (40.5, -73.25) prints as "40.500000° N,
        // 73.250000° W".
        return String.format(Locale.US, "%f%c N, %f%c W",  latitude, '\u00b0', -longitude, '\u00b0');
    }


}
