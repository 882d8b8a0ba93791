/*
 * Holds one social report as a map clustering item, filled in entirely through setters. The
 * ClusterItem title and snippet are null; instead the event name and formatted date reach the
 * marker through setupMarkerOptions or the getMarkerTitle and getMarkerSnippet accessors. The
 * marker icon is chosen by turning the event name into a drawable name, with a generic report icon
 * as the fallback.
 */
package com.valteno.android.location.maps.socialreport;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.location.maps.WDTMapHelper;

import java.util.Locale;

public class WDTSocialReport implements ClusterItem {
    /**
     * Static, so one formatter serves every report; getDateFormatter creates it on first use.
     */
    private static WDTDateFormatter dateFormatter;
    private int identifier;
    private String event;
    private String locationName;
    private String county;
    private String state;
    private WDTDate date;
    private LatLng location;
    private Double magnitude;
    private String units;
    private Boolean measured;
    private String source;
    private String site;
    private String comments;

    private WDTDateFormatter getDateFormatter() {
        if (dateFormatter == null) {
            dateFormatter = new WDTDateFormatter("M/d/yy, h:mm a");
        }
        return dateFormatter;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public int getIdentifier() {
        return identifier;
    }

    /**
     * The Integer is unboxed into the int field, so passing null throws a NullPointerException.
     */
    public void setIdentifier(Integer identifier) {
        this.identifier = identifier;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public WDTDate getDate() {
        return date;
    }

    public void setDate(WDTDate date) {
        this.date = date;
    }

    public Double getMagnitude() {
        return magnitude;
    }

    public void setMagnitude(Double magnitude) {
        this.magnitude = magnitude;
    }

    public Boolean getMeasured() {
        return measured;
    }

    public void setMeasured(Boolean measured) {
        this.measured = measured;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * location must be set first; getLongitude, getLatitude and getPosition all dereference it.
     */
    public double getLongitude() {
        return location.longitude;
    }

    public double getLatitude() {
        return location.latitude;
    }

    @Override
    public LatLng getPosition() {
        // A new LatLng is built on each call, so callers never hold this report's stored location
        // object.
        return new LatLng(location.latitude, location.longitude);
    }

    /**
     * Locale.US keeps the result independent of the device locale, where for example Turkish rules
     * would upper-case "i" differently; a null event throws here.
     */
    public String getMarkerTitle() {
        return event.toUpperCase(Locale.US);
    }

    public String getMarkerSnippet() {
        return getDateFormatter().stringFromDate(date);
    }

    public BitmapDescriptor getIcon() {
        // The event is lower-cased and spaces become underscores: "Funnel Cloud" becomes
        // "wdt_map_sr_funnel_cloud". When that lookup yields null, the generic report icon is used
        // instead.
        String iconName = String.format("wdt_map_sr_%s", event.toLowerCase(Locale.US).replace(" ", "_"));

        BitmapDescriptor icon = WDTMapHelper.decodeDescriptorByName(iconName);

        if (icon == null) {
            icon = WDTMapHelper.decodeDescriptorByName("wdt_map_sr_report");
        }

        return icon;
    }

    /**
     * Repeats the icon, title and snippet logic of getIcon, getMarkerTitle and getMarkerSnippet,
     * so a change to naming or formatting has to be made in both places.
     */
    public void setupMarkerOptions(MarkerOptions inOptions) {
        String iconName = String.format("wdt_map_sr_%s", event.toLowerCase(Locale.US).replace(" ", "_"));

        BitmapDescriptor icon = WDTMapHelper.decodeDescriptorByName(iconName);

        if (icon == null) {
            icon = WDTMapHelper.decodeDescriptorByName("wdt_map_sr_report");
        }

        String title = event.toUpperCase(Locale.US);
        String snippet = getDateFormatter().stringFromDate(date);

        inOptions.icon(icon).title(title).snippet(snippet);
    }
}
