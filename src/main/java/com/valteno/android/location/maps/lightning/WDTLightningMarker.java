/*
 * Places one bolt marker per strike on a Google map and fades it by age. A static counter tracks
 * live markers, and a shared icon descriptor is built lazily or when a new drawable is set.
 */
package com.valteno.android.location.maps.lightning;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valteno.android.location.R;
import com.valteno.android.utils.WDTDateUtils;

/**
 * Represents a lightning strike displayed on the top level layer of the map as an overlay/marker.
 * Lightning strikes are represented by a lightning bolt graphic, and fade out over time.
 *
 */
public class WDTLightningMarker {
    private static int instanceCount = 0;

    private static int iconResId = R.drawable.wdt_map_lightning_bolt;
    private Marker marker;
    private long timeStamp;

    private static BitmapDescriptor icon = null;

    /**
     * Rounds each coordinate to hundredths of a degree offset by 5, then joins the two numbers
     * with no separator: longitude 12.345 and latitude 45.678 give "12404573".
     */
    static public String keyHash(LatLng inPos) {
        long x = Math.round(inPos.longitude * 100.0 + 5.0);
        long y = Math.round(inPos.latitude * 100.0 + 5.0);

        return String.format("%s%s",
                Long.toString(x),
                Long.toString(y));
    }

    /**
     * An id of 0 is ignored; otherwise the descriptor is rebuilt at once, and only markers created
     * afterwards use it.
     */
    static public void setStrikeIconResId(int inDrawableResId) {
        if(inDrawableResId != 0) {
            iconResId = inDrawableResId;
            icon = BitmapDescriptorFactory.fromResource(iconResId);
        }
    }

    static private BitmapDescriptor getIcon() {
        if(icon == null) {
            icon = BitmapDescriptorFactory.fromResource(iconResId);
        }
        return icon;
    }

    static public int markerCount() {
        return instanceCount;
    }

    public WDTLightningMarker(GoogleMap inMap, LatLng inPosition, long inTimeStamp) {
        marker = inMap.addMarker(new MarkerOptions().icon(getIcon()).position(inPosition));
        timeStamp = inTimeStamp;

        // Counted here and uncounted in remove, so markerCount is right only if remove runs once
        // per marker.
        instanceCount++;
    }

    /**
     * Alpha falls linearly over 30 minutes: an interval of 15 minutes gives 1 - 15/30 = 0.5, and
     * any negative interval gives 0.
     */
    public void setAlpha(long inMapTime) {
        final long expireInterval = WDTDateUtils.MILLIS_PER_MINUTE * 30;
        final long dateTime = WDTDateUtils.timeIntervalSinceDate(inMapTime, timeStamp);
        float newAlpha;

        if(dateTime < 0) {
            newAlpha = 0.0f;
        } else {
            newAlpha = 1.0f - ((float)dateTime / expireInterval);
        }

        marker.setAlpha(newAlpha);
    }

    public String keyHash() {
        return keyHash(marker.getPosition());
    }

    public boolean isVisible(LatLngBounds inMapVisibleBounds) {
        return inMapVisibleBounds.contains(marker.getPosition());
    }

    public void remove() {
        marker.remove();
        instanceCount--;
    }
}
