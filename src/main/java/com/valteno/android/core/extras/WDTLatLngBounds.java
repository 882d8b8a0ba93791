/*
 * Rectangle given by its southwest and northeast corners. It can report its midpoint and can grow
 * to also cover another rectangle.
 */
package com.valteno.android.core.extras;

public class WDTLatLngBounds {
    public WDTLatLng southwest;
    public WDTLatLng northeast;

    public WDTLatLngBounds(double inSouth, double inWest, double inNorth, double inEast) {
        southwest = new WDTLatLng(inSouth,inWest);
        northeast = new WDTLatLng(inNorth,inEast);
    }

    public WDTLatLngBounds(WDTLatLng inSouthwest, WDTLatLng inNortheast) {
        southwest = inSouthwest;
        northeast = inNortheast;
    }

    public WDTLatLng getCenter() {
        WDTLatLng center = null;

        if (isValid()) {
            double north = northeast.latitude;
            double east = northeast.longitude;
            double south = southwest.latitude;
            double west = southwest.longitude;

            // Plain average of each coordinate, so south 10, north 20, west -80 and east -70 give
            // (15, -75). Null comes back if either corner is null.
            center = new WDTLatLng((north + south) / 2.0, (east + west) / 2.0);
        }

        return center;
    }

    /**
     * Takes the smaller south and west and the larger north and east. For example,
     * (10,-80)-(20,-70) combined with (5,-75)-(15,-60) becomes (5,-80)-(20,-60). Both bounds need
     * non-null corners, or this throws NullPointerException.
     */
    public void combineWith(WDTLatLngBounds inBounds) {
        double west = Math.min(southwest.longitude, inBounds.southwest.longitude);
        double south = Math.min(southwest.latitude, inBounds.southwest.latitude);
        double east = Math.max(northeast.longitude, inBounds.northeast.longitude);
        double north = Math.max(northeast.latitude, inBounds.northeast.latitude);

        // Fresh corner objects replace the old ones, so WDTLatLng instances shared with other code
        // are left unchanged.
        southwest = new WDTLatLng(south, west);
        northeast = new WDTLatLng(north, east);
    }

    public boolean isValid() {
        return northeast != null && southwest != null;
    }
}
