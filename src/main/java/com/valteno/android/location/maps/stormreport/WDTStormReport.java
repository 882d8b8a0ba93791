/*
 * Holds one storm report as a map clustering item, filled in through setters, with its location
 * kept as a WDTLatLng and converted to a Maps LatLng only in getPosition. Marker title, snippet
 * and icon come from the event name and date, and icon names share the "wdt_map_sr_" prefix and
 * generic fallback used for social reports. equals and hashCode cover the same thirteen fields, so
 * reports differing in any field, not just the identifier, are distinct in sets and maps.
 */
package com.valteno.android.location.maps.stormreport;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.location.maps.WDTMapHelper;

import java.util.Locale;

public class WDTStormReport implements ClusterItem {
    /**
     * Static, so every storm report shares one formatter, built lazily by getDateFormatter.
     */
    private static WDTDateFormatter dateFormatter;
    private int identifier;
    private String event;
    private String locationName;
    private String county;
    private String state;
    private WDTDate date;
    private WDTLatLng location;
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
     * Unboxing a null Integer into the int field throws a NullPointerException.
     */
    public void setIdentifier(Integer identifier) {
        this.identifier = identifier;
    }

    public WDTLatLng getLocation() {
        return location;
    }

    public void setLocation(WDTLatLng location) {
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
     * location must be set before this, getLatitude or getPosition is called, since each
     * dereferences it.
     */
    public double getLongitude() {
        return location.longitude;
    }

    public double getLatitude() {
        return location.latitude;
    }

    @Override
    public LatLng getPosition() {
        // Copies the WDTLatLng coordinates into a new Maps LatLng on every call.
        return new LatLng(location.latitude, location.longitude);
    }

    public String getMarkerTitle() {
        // Locale.US fixes the casing rules regardless of the device locale; a null event throws.
        return event.toUpperCase(Locale.US);
    }

    public String getMarkerSnippet() {
        return getDateFormatter().stringFromDate(date);
    }

    public BitmapDescriptor getIcon() {
        // For example "Thunderstorm Wind" becomes "wdt_map_sr_thunderstorm_wind"; when no
        // descriptor comes back for that name, the generic "wdt_map_sr_report" icon is used.
        String iconName = String.format("wdt_map_sr_%s", event.toLowerCase(Locale.US).replace(" ", "_"));

        BitmapDescriptor icon = WDTMapHelper.decodeDescriptorByName(iconName);

        if (icon == null) {
            icon = WDTMapHelper.decodeDescriptorByName("wdt_map_sr_report");
        }

        return icon;
    }

    /**
     * Duplicates getIcon, getMarkerTitle and getMarkerSnippet, so naming or format changes must be
     * made in both places.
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof rejects subclasses, which keeps equality
        // symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        WDTStormReport report = (WDTStormReport) o;

        // The int identifier is checked first as the cheapest test; every later field must also
        // match, with null equal only to null.
        if (identifier != report.identifier) return false;
        if (comments != null ? !comments.equals(report.comments) : report.comments != null)
            return false;
        if (county != null ? !county.equals(report.county) : report.county != null) return false;
        // Date and location comparison rely on the equals of WDTDate and WDTLatLng.
        if (date != null ? !date.equals(report.date) : report.date != null) return false;
        if (event != null ? !event.equals(report.event) : report.event != null) return false;
        if (location != null ? !location.equals(report.location) : report.location != null)
            return false;
        if (locationName != null ? !locationName.equals(report.locationName) : report.locationName != null)
            return false;
        if (magnitude != null ? !magnitude.equals(report.magnitude) : report.magnitude != null)
            return false;
        if (measured != null ? !measured.equals(report.measured) : report.measured != null)
            return false;
        if (site != null ? !site.equals(report.site) : report.site != null) return false;
        if (source != null ? !source.equals(report.source) : report.source != null) return false;
        if (state != null ? !state.equals(report.state) : report.state != null) return false;
        if (units != null ? !units.equals(report.units) : report.units != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the identifier and folds in each field the same way with multiplier 31, a
        // null field adding 0; int overflow simply wraps, which changes only the hash value.
        int result = identifier;
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (date != null ? date.hashCode() : 0);
        result = 31 * result + (magnitude != null ? magnitude.hashCode() : 0);
        result = 31 * result + (measured != null ? measured.hashCode() : 0);
        result = 31 * result + (site != null ? site.hashCode() : 0);
        result = 31 * result + (event != null ? event.hashCode() : 0);
        result = 31 * result + (locationName != null ? locationName.hashCode() : 0);
        result = 31 * result + (county != null ? county.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (units != null ? units.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (comments != null ? comments.hashCode() : 0);
        return result;
    }
}
