/*
 * Fetches storm reports from the last three hours inside a latitude and longitude box. The box is
 * the map rectangle if one has been set, or otherwise a box about 160 km each side of the feed's
 * location. The JSON OUTPUT array is turned into WDTStormReport objects, and the stored list is
 * replaced and observers are notified only when the new list differs from the old one.
 */
package com.valteno.android.location.feeds.location;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.core.extras.WDTLatLngBounds;
import com.valteno.android.location.maps.stormreport.WDTStormReport;
import com.valteno.android.utils.WDTGsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Feed for storm reports.
 */

public class WDTStormReportFeed extends WDTLocationFeed {

    private WDTLatLngBounds bounds;
    private ArrayList<WDTStormReport> reports = new ArrayList<WDTStormReport>();

    public WDTStormReportFeed(WDTLatLng inLocation) {
        super(inLocation);
    }

    @Override
    protected Class<?> expectedResponseObjectType() {
        // Tells the base feed to expect an ArrayList response object.
        return(ArrayList.class);
    }

    @Override
    protected String requestUrlString() {
        return "https://weather.example/feeds/mobile/lsrbb";
    }

    @Override
    protected HashMap<String, String> requestParameters() {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("HOURS", "3");

        // Once setMapRect has been called, its rectangle is used for every later request instead
        // of a box around the location.
        WDTLatLngBounds boundsLatLng = bounds != null ? bounds : boundsAround(mLocation);
        // The box is sent as south latitude, west longitude, north latitude, east longitude, each
        // with six decimals in Locale.US.
        requestParams.put("BB", String.format(Locale.US, "%f,%f,%f,%f",
                boundsLatLng.southwest.latitude, boundsLatLng.southwest.longitude,
                boundsLatLng.northeast.latitude, boundsLatLng.northeast.longitude));

        return(requestParams);
    }

    @Override
    protected void parseObject(Object inData, String inError) {

        ArrayList<WDTStormReport> parsedReports = null;
        boolean dataUpdated = false;

        if (inData != null && inError == null) {
            JsonObject data = WDTGsonUtils.jsonObjectFromData((byte[]) inData);
            if (data != null) {
                JsonArray reportsArray = WDTGsonUtils.arrayForKey(data, "OUTPUT");
                if (reportsArray != null) {
                    parsedReports = new ArrayList<WDTStormReport>(reportsArray.size());

                    WDTStormReport stormReport;
                    // Elements that are not JSON objects are skipped, so the list can be shorter
                    // than OUTPUT.
                    for (JsonElement reportElement : reportsArray) {
                        JsonObject reportObject = WDTGsonUtils.getAsJsonObject(reportElement);
                        if (reportObject != null) {
                            stormReport = parseReport(reportObject);
                            parsedReports.add(stormReport);
                        }
                    }

                    // The stored list is a shallow clone, while observers receive parsedReports
                    // itself, so changes to either list do not affect the other.
                    ArrayList<WDTStormReport> copyOfNewReports = (ArrayList<WDTStormReport>)parsedReports.clone();
                    // An error, a missing OUTPUT array, or an unchanged list leaves reports as
                    // they were and sends no notification.
                    if (!reports.equals(copyOfNewReports)) {
                        dataUpdated = true;
                        reports = copyOfNewReports;
                    }
                }
            }
        }

        if (dataUpdated) {
            setChanged();
            notifyObservers(parsedReports);
        }
    }

    private WDTStormReport parseReport(JsonObject inReportObject) {

        WDTDateFormatter dateFormatter = new WDTDateFormatter("yyyy-MM-dd HH:mm:ss", null);


        WDTStormReport report = new WDTStormReport();

        // The identifier is kept as an Integer, so a report without an ID can stay null.
        Integer keyValue = WDTGsonUtils.integerValueForKey(inReportObject, "ID");
        report.setIdentifier(keyValue);

        double latValue = WDTGsonUtils.doubleValueForKey(inReportObject, "LAT");
        double lonValue = WDTGsonUtils.doubleValueForKey(inReportObject, "LON");
        report.setLocation(new WDTLatLng(latValue, lonValue));

        String dateString = WDTGsonUtils.stringForKey(inReportObject, "EVENT_DATE");
        report.setDate(dateFormatter.dateFromString(dateString));

        String stringValue = WDTGsonUtils.stringForKey(inReportObject, "SITE");
        report.setSite(stringValue);

        stringValue = WDTGsonUtils.stringForKey(inReportObject, "EVENT");
        report.setEvent(stringValue);

        stringValue = WDTGsonUtils.stringForKey(inReportObject, "LOCATION");
        report.setLocationName(stringValue);

        stringValue = WDTGsonUtils.stringForKey(inReportObject, "COUNTY");
        report.setCounty(stringValue);

        stringValue = WDTGsonUtils.stringForKey(inReportObject, "STATE");
        report.setState(stringValue);

        stringValue = WDTGsonUtils.stringForKey(inReportObject, "UNITS");
        report.setUnits(stringValue);

        stringValue = WDTGsonUtils.stringForKey(inReportObject, "SOURCE");
        report.setSource(stringValue);

        stringValue = WDTGsonUtils.stringForKey(inReportObject, "COMMENTS");
        report.setComments(stringValue);

        stringValue = WDTGsonUtils.stringForKey(inReportObject, "MAG");
        if (stringValue != null) {
            // A MAG value that is not numeric leaves the magnitude unset.
            try {
                Double magValue = Double.valueOf(stringValue);
                report.setMagnitude(magValue);
            } catch (NumberFormatException e) {
                // magnitude stays unset
            }
        }

        stringValue = WDTGsonUtils.stringForKey(inReportObject, "MEAS_EST");
        // A report counts as measured when MEAS_EST is "M" (measured) rather than "E" (estimated).
        report.setMeasured("M".equals(stringValue));

        return(report);
    }

    public void setMapRect(WDTLatLngBounds inMapRect) {
        bounds = inMapRect;
        // The map rectangle also moves the location to the rectangle's center.
        mLocation = inMapRect.getCenter();
    }

    // Box of 160 km on each side of the point; 6371 km is the earth's radius.
    private WDTLatLngBounds boundsAround(WDTLatLng inLatLng) {
        // At the equator 160 / 6371 radians is about 1.439 degrees in each direction. The
        // longitude offset is divided by the cosine of the latitude, so at 60 degrees latitude,
        // where the cosine is 0.5, it doubles to about 2.878 degrees.
        double mapWidth = 160.f;
        double westLon = inLatLng.longitude - Math.toDegrees(mapWidth / 6371.0F / Math.cos(Math.toRadians(inLatLng.latitude)));
        double eastLon = inLatLng.longitude + Math.toDegrees(mapWidth / 6371.0F / Math.cos(Math.toRadians(inLatLng.latitude)));
        double southLat = inLatLng.latitude - Math.toDegrees(mapWidth / 6371.0F);
        double northLat = inLatLng.latitude + Math.toDegrees(mapWidth / 6371.0F);
        WDTLatLngBounds latLngBounds = new WDTLatLngBounds(new WDTLatLng(southLat, westLon), new WDTLatLng(northLat, eastLon));
        return(latLngBounds);
    }
}
