/*
 * Holds parallel arrays of storm report ids, longitudes and latitudes, index i describing one
 * report; numReports reads only the ids array, so the others should match its length, and the
 * arrays are kept by reference.
 */
package com.valteno.android.location.maps.stormreport;

public class WDTStormReportData {

    private int[] ids;
    private double[] lons;
    private double[] lats;

    public WDTStormReportData(int[] inIds, double[] inLons, double[] inLats) {
        ids = inIds;
        lons = inLons;
        lats = inLats;
    }

    public int numReports() {
        return ids.length;
    }

    public int[] getIds() {
        return ids;
    }

    public double[] getLons() {
        return lons;
    }

    public double[] getLats() {
        return lats;
    }
}
