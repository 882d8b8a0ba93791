/*
 * Holds parallel arrays of report ids, longitudes and latitudes, where index i describes one
 * report; numReports counts only the ids array, so the others are expected to match its length,
 * and all three are kept by reference.
 */
package com.valteno.android.location.maps.socialreport;

public class WDTSocialReportData {

    private int[] ids;
    private double[] lons;
    private double[] lats;

    public WDTSocialReportData(int[] inIds, double[] inLons, double[] inLats) {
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
