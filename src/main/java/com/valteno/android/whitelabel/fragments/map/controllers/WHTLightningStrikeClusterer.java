/*
 * Shows lightning strike markers on a Google map, backed by a native cache that stores strikes and
 * answers queries by bounds. All native work runs on one static operation queue: cache
 * initialisation is queued first, then strike writes and bounds queries. Query results are applied
 * on the main thread only if the visible bounds have not moved beyond BOUNDS_SLOP since the query
 * began. Markers are kept by a position hash, which prevents duplicates. After a zoom-out all
 * markers are cleared before new ones are added; otherwise only markers outside the view are
 * cleared. setMap must be called before anything is queried or drawn.
 */
package com.valteno.android.whitelabel.fragments.map.controllers;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.location.maps.lightning.WDTLightningMarker;
import com.valteno.android.location.maps.lightning.WDTLightningStrike;
import com.valteno.android.location.maps.lightning.WDTLightningStrikeClustererInterface;
import com.valteno.android.location.maps.lightning.WDTLightningStrikeData;
import com.valteno.android.networking.WDTOperationQueue;
import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.utils.WDTDispatchUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.whitelabel.WHTNativeLib;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

public class WHTLightningStrikeClusterer implements WDTLightningStrikeClustererInterface {
    /**
     * Tolerance in degrees, applied to each corner coordinate separately and compared strictly. A
     * difference of 5 passes; a difference of exactly 10 fails.
     */
    public static final double BOUNDS_SLOP = 10.0;
    /**
     * The native cache is purged at most once every three minutes, checked when strikes are
     * written.
     */
    private static final long purgeAgeMillis = WDTDate.MILLIS_PER_MINUTE * 3;
    private static WDTOperationQueue queue;

    public static WDTOperationQueue getQueue() {
        // The queue is created once and shared by every instance. The init task goes in first, so
        // it is ahead of any write or query queued later.
        if(queue == null) {
            queue = new WDTOperationQueue(1);
            initNativeCache(queue);
        }
        return queue;
    }

    private static void initNativeCache(WDTOperationQueue inQueue) {
        inQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                // The cache directory is built from the app's package name under /data/data.
                WHTNativeLib.lightningCacheInit(String.format("/data/data/%s/", WDTPlatformUtils.getPackageName()));
            }
        });
    }

    public static boolean visibleBoundsUnchanged(LatLngBounds inBoundsA, LatLngBounds inBoundsB, double inSlopValue) {
        double swLatDelta = Math.abs(inBoundsA.southwest.latitude - inBoundsB.southwest.latitude);
        double swLonDelta = Math.abs(inBoundsA.southwest.longitude - inBoundsB.southwest.longitude);
        double neLatDelta = Math.abs(inBoundsA.northeast.latitude - inBoundsB.northeast.latitude);
        double neLonDelta = Math.abs(inBoundsA.northeast.longitude - inBoundsB.northeast.longitude);

        return (swLatDelta < inSlopValue && swLonDelta < inSlopValue &&
                neLatDelta < inSlopValue && neLonDelta < inSlopValue);
    }

    /**
     * The last zoom seen. It starts at 0, so the first camera change is never treated as a
     * zoom-out.
     */
    private float zoom;
    private boolean zoomedOut;

    /**
     * Starting in the distant past makes the first setStrikes purge the cache.
     */
    private WDTDate lastPurge = WDTDate.distantPast();
    /**
     * Stays 0 until the first updateFrameTime. It is used both in native queries and for marker
     * alpha.
     */
    private long frameTime;
    private int strikesLimit;

    private WeakReference<GoogleMap> mapRef;
    private WDTMap markers = new WDTMap();

    public WHTLightningStrikeClusterer(Context inContext) {
        getQueue();
    }

    @Override
    public void setMap(GoogleMap inMap) {
        mapRef = new WeakReference<GoogleMap>(inMap);
    }

    @Override
    public void setLimit(int inStrikesLimit) {
        strikesLimit = inStrikesLimit;
    }

    @Override
    public void cameraChangedTo(CameraPosition inPosition) {
        // Compared before zoom is overwritten, so zoomedOut describes this camera change only.
        zoomedOut = inPosition.zoom < zoom;
        zoom = inPosition.zoom;

        queryStrikes(inPosition);
    }

    private void queryStrikes(final CameraPosition inPosition) {
        if(mapRef != null) {
            final GoogleMap map = mapRef.get();
            if (map != null) {
                // The bounds are captured now, on the calling thread. addStrikeMarkers later
                // compares them with the bounds at the moment the result arrives.
                final LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                getQueue().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        // frameTime and strikesLimit are read when the task runs on the queue, not
                        // when it is queued. Arguments go in longitude, latitude order for the
                        // south-west and then the north-east corner.
                        final WDTLightningStrikeData strikeData =
                                WHTNativeLib.getLightningMarkersForBounds(bounds.southwest.longitude, bounds.southwest.latitude, bounds.northeast.longitude, bounds.northeast.latitude, inPosition.zoom, frameTime, strikesLimit);
                        addStrikeMarkers(strikeData, bounds);
                    }
                });
            }
        }
    }

    /**
     * Remove all markers from the map and markers map
     */
    private void removeAllMarkers() {
        // Iterates over a copy because entries are removed from markers inside the loop.
        List<WDTLightningMarker> markerList = new ArrayList<WDTLightningMarker>((Collection) markers.values());
        for (WDTLightningMarker lightMarker : markerList) {
            lightMarker.remove();
            markers.remove(lightMarker.keyHash());
        }
    }


    /**
     * Remove markers that lie outside the given bounds
     * @param inBounds Bounds used to filter markers
     */
    private void removeMarkersOutside(LatLngBounds inBounds) {
        List<WDTLightningMarker> markerList = new ArrayList<WDTLightningMarker>((Collection) markers.values());
        for (WDTLightningMarker lightMarker : markerList) {
            if (!lightMarker.isVisible(inBounds)) {
                lightMarker.remove();
                markers.remove(lightMarker.keyHash());
            }
        }
    }

    /**
     * Remove markers from map and markers map depending on camera zoom state
     * @param inBounds Current visible bounds used
     */
    private void refreshMarkers(LatLngBounds inBounds) {
        // After a zoom-out every marker is cleared, and the new result alone decides what is
        // shown. Otherwise markers still in view are kept and only off-screen ones are removed.
        if(zoomedOut)
            removeAllMarkers();
        else
            removeMarkersOutside(inBounds);
    }

    private void addStrikeMarkers(final WDTLightningStrikeData inStrikeData, final LatLngBounds inStartingBounds) {
        if (mapRef != null && inStrikeData != null) {
            final GoogleMap map = mapRef.get();
            if(map != null) {
                WDTDispatchUtils.performMainThreadRunnable(new Runnable() {
                    @Override
                    public void run() {
                        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                        // If the view moved beyond the slop while the query ran, the result is
                        // dropped and the existing markers are left untouched.
                        if (visibleBoundsUnchanged(inStartingBounds, bounds, BOUNDS_SLOP)) {

                            refreshMarkers(bounds);

                            double[] lons = inStrikeData.getLons();
                            double[] lats = inStrikeData.getLats();
                            double[] timeStamps = inStrikeData.getTimeStamps();
                            String latLngHash;
                            WDTLightningMarker light;
                            for (int i = 0; i < inStrikeData.numStrikes(); i++) {
                                LatLng latLng = new LatLng(lats[i], lons[i]);
                                latLngHash = WDTLightningMarker.keyHash(latLng);
                                // Skips positions that already have a marker and positions outside
                                // the current view.
                                if (!markers.containsKey(latLngHash) && (bounds.contains(latLng))) {
                                    light = new WDTLightningMarker(map, latLng, (long) timeStamps[i]);
                                    // New markers are styled from the frame time, as
                                    // updateFrameTime does for existing ones, or from the current
                                    // time before the first frame.
                                    light.setAlpha(frameTime > 0 ? frameTime : WDTDateUtils.currentTimeMillis());
                                    markers.put(latLngHash, light);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void setStrikes(final Set<WDTLightningStrike> inStrikes) {
        // Null or empty sets cause no cache write and no query.
        if(mapRef != null && inStrikes != null && inStrikes.size() != 0) {
            final GoogleMap map = mapRef.get();
            if(map != null) {
                final LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                getQueue().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        // Purges when lastPurge is more than three minutes in the past. The
                        // comparison relies on millisSinceNow giving a negative value for past
                        // times.
                        if (lastPurge.millisSinceNow() < -purgeAgeMillis) {
                            WHTNativeLib.lightningCachePurge();
                            // lastPurge is read and written only inside tasks run by the queue.
                            lastPurge = WDTDate.now();
                        }

                        WHTNativeLib.lightningCacheWriteStrikes(inStrikes);

                        WDTDispatchUtils.performMainThreadRunnable(new Runnable() {
                            @Override
                            public void run() {
                                LatLngBounds newBounds = map.getProjection().getVisibleRegion().latLngBounds;
                                if (WHTLightningStrikeClusterer.visibleBoundsUnchanged(bounds, newBounds, BOUNDS_SLOP)) {
                                    // Re-queries with the current camera so the strikes just
                                    // written appear, but only if the view stayed within the slop
                                    // while they were being written.
                                    queryStrikes(map.getCameraPosition());
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void removeStrikes() {
        removeAllMarkers();
    }

    @Override
    public void updateFrameTime(GregorianCalendar inFrameTime, boolean inAnimating) {
        // frameTime is updated before the loop, so existing markers and any markers added later
        // use the same time.
        frameTime = inFrameTime.getTimeInMillis();

        List<WDTLightningMarker> markerList = new ArrayList<WDTLightningMarker>((Collection) markers.values());
        for (WDTLightningMarker light : markerList) {
            light.setAlpha(frameTime);
        }
    }

    @Override
    public void purgeMemory() {
        // Markers are removed only while the map can still be reached through the weak reference.
        GoogleMap map = mapRef.get();
        if(map != null) {
            // Only this clusterer's strike markers: the map also holds the overlay, other layers and locations
            removeAllMarkers();
        }
    }
}
