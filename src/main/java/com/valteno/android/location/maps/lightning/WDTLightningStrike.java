/*
 * Builds one lightning strike as a map clustering item from a feature-style JSON object. The
 * constructor reads the position from geometry.coordinates, turns the properties timestamp into
 * epoch milliseconds with the supplied formatter, and maps the properties type string onto the
 * strike type enum. setupMarkerOptions fades the marker linearly over thirty minutes after the
 * strike time and applies the shared static icon. Equality and hashing both rest only on the
 * identifier string built from the raw timestamp, location and type values, so two strikes parsed
 * from identical properties count as one in a set.
 */
package com.valteno.android.location.maps.lightning;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.maps.android.clustering.ClusterItem;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTJavaUtils;

import java.util.Date;

public class WDTLightningStrike implements ClusterItem {

    public enum EnumStrikeType {
        UNKNOWN,
        CLOUD,
        GROUND
    }

    /**
     * Shared by every strike instance; getIcon hands this same descriptor to each marker's
     * options.
     */
    private static BitmapDescriptor icon;

    private LatLng position;
    private long timeStamp;
    private float alpha;
    private String identifier;
    private EnumStrikeType type;
    private Marker marker;


    public WDTLightningStrike(JsonObject inMap, WDTDateFormatter inDateFormatter) {
        // Holds -1 until setupMarkerOptions or setAlpha assigns a real opacity.
        alpha = -1;

        JsonArray coordinateArray = WDTGsonUtils.arrayForKey(WDTGsonUtils.objectForKey(inMap, "geometry"), "coordinates");
        // The array stores longitude at index 0 and latitude at index 1, the reverse of the LatLng
        // constructor's argument order, so the two values are swapped when building position.
        double lon = WDTGsonUtils.doubleFromArrayAtIndex(coordinateArray, 0);
        double lat = WDTGsonUtils.doubleFromArrayAtIndex(coordinateArray, 1);
        position = new LatLng(lat, lon);

        JsonObject propertiesObj = WDTGsonUtils.objectForKey(inMap, "properties");
        String timeStampString = WDTGsonUtils.stringForKey(propertiesObj, "timestamp");
        timeStamp = inDateFormatter.dateMillisFromString(timeStampString);
        String locationValue = WDTGsonUtils.stringForKey(propertiesObj, "location");
        String typeValue = WDTGsonUtils.stringForKey(propertiesObj, "type");

        // The three raw strings are joined with no separator, for example timestamp "T1", location
        // "L" and type "cloud" give "T1Lcloud"; this string alone drives equals and hashCode.
        identifier = String.format("%s%s%s", timeStampString, locationValue, typeValue);

        // Type
        if(typeValue.equals("cloud")) {
            type = EnumStrikeType.CLOUD;
        } else if(typeValue.equals("ground")) {
            type = EnumStrikeType.GROUND;
        } else {
            // Matching is exact and case-sensitive, so "Cloud" or any other value lands here as
            // UNKNOWN.
            type = EnumStrikeType.UNKNOWN;
        }

    }

    /**
     * Return the static shared lightning strike icon.
     * @return BitmapDescriptor icon if available, null otherwise.
     */
    private static BitmapDescriptor getIcon() {
        return icon;
    }

    public EnumStrikeType getType() {
        return type;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public double getLatitude() {
        return position.latitude;
    }

    public double getLongitude() {
        return position.longitude;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    /**
     * Opacity is one minus the fraction of a thirty-minute window that has passed since the
     * strike: fifteen minutes old gives 1 - 15/30 = 0.5, thirty minutes gives 0, and forty-five
     * minutes gives -0.5 from the same formula.
     */
    public void setupMarkerOptions(MarkerOptions inOptions) {

        // Setup alpha
        Date date = new Date(timeStamp);
        WDTDateUtils.currentTime();
        long timeInterval = 30 * WDTDateUtils.MILLIS_PER_MINUTE;
        long difference = WDTDateUtils.timeIntervalSinceDate(WDTDateUtils.currentTimeMillis(), date.getTime());

        // Strikes stamped in the future are fully transparent
        if(difference < 0) {
            alpha = 0;
        } else {
            alpha = 1 - ((float)difference / (float)timeInterval);
        }

        inOptions.icon(getIcon()).alpha(alpha);
    }

    public void setAlpha(float inAlpha) {
        this.alpha = inAlpha;
    }

    public void setMarker(Marker inMarker) {
        marker = inMarker;
    }

    /**
     * Returns true only when the given bounds contain this strike's position.
     */
    public boolean visibleOnMap(LatLngBounds inMapVisibleBounds) {
        boolean onMap = false;

        onMap = inMapVisibleBounds.contains(position);

        return onMap;
    }

    public void setMapLevel(int inMapLevel) {
    }

    public boolean hasMarker() {
        return marker != null;
    }

    @Override
    public String toString() {
        // The timestamp is printed as raw epoch milliseconds, not as a formatted date.
        return String.format("WDTLightningStrike - %s - (%f, %f)", timeStamp, position.latitude, position.longitude);
    }

    @Override
    public boolean equals(Object inObject) {
        boolean retVal = false;

        // The callback compares identifiers only, and hashCode hashes that same field, so equal
        // strikes always share a hash code.
        retVal = WDTJavaUtils.genericEquals(this, inObject, WDTLightningStrike.class, new WDTJavaUtils.WDTEqualsCallback() {
            @Override
            public boolean equalsObject(Object inObject) {
                WDTLightningStrike otherStrike = (WDTLightningStrike)inObject;

                boolean equalResult = identifier.equals(otherStrike.identifier);

                return equalResult;
            }
        });

        return retVal;
    }

    @Override
    public int hashCode() {
        int retVal = identifier.hashCode();

        return retVal;
    }
}
