/*
 * Holds parallel arrays in which index i of each array describes one strike; numStrikes reads only
 * the longitude array, so all three arrays are expected to share its length.
 */
package com.valteno.android.location.maps.lightning;

public class WDTLightningStrikeData {

    private double[] lats;
    private double[] lons;
    private double[] timeStamps;

    /**
     * Arguments come longitude first, then latitude; the arrays are stored by reference, not
     * copied.
     */
    public WDTLightningStrikeData(double[] inLons, double[] inLats, double[] inTimeStamps) {

        lons = inLons;
        lats = inLats;
        timeStamps = inTimeStamps;
    }

    public int numStrikes() {
        return lons.length;
    }

    public double[] getLons() {
        return lons;
    }

    public double[] getLats() {
        return lats;
    }

    public double[] getTimeStamps() {
        return timeStamps;
    }
}
