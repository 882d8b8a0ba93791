/*
 * Event holding one longitude/latitude pair. postEvent builds it and posts it on the shared bus
 * from WDTEventBusHelper.
 */
package com.valteno.android.core.events;

public class WDTEventCurrentLocationChanged {

    private double longitude;
    private double latitude;

    /**
     * Longitude comes first, as in the constructor, which is the reverse of the getters' usual
     * pairing.
     */
    public static void postEvent(double inLon, double inLat) {
        WDTEventCurrentLocationChanged event = new WDTEventCurrentLocationChanged(inLon, inLat);
        WDTEventBusHelper.getEventBus().post(event);
    }

    public WDTEventCurrentLocationChanged(double inLon, double inLat) {
        longitude = inLon;
        latitude = inLat;
    }

    public double longitude() {
        return longitude;
    }

    public double latitude() {
        return latitude;
    }
}
