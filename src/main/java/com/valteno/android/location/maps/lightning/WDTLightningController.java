/*
 * While enabled, each camera change cancels all tile feeds and starts one feed for each tile
 * visible at the floored zoom, refreshing any feed with no recent update. The controller observes
 * the swarm overlay, forwarding each frame time to the clusterer. It also observes its tile feeds,
 * handing each delivered strike set to the clusterer and then dropping that feed. setClusterer
 * must run before setEnabled, because enabling does nothing until an overlay is stored, and the
 * clusterer is then used without checks.
 */
package com.valteno.android.location.maps.lightning;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.valteno.android.googlemapslib.WDTSwarmOverlay;
import com.valteno.android.location.feeds.location.WDTLightningTileFeed;
import com.valteno.android.location.maps.bing.WDTBingQuadLevel;
import com.valteno.android.location.maps.bing.WDTBingQuadTile;
import com.valteno.android.location.maps.bing.WDTBingQuadZoomTile;
import com.valteno.android.utils.WDTDateUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Utility class for controlling display of lightning overlay tiles on map.
 */
public class WDTLightningController implements Observer {

    private WDTLightningStrikeClustererInterface    clusterer;
    /**
     * Held weakly so this controller does not keep the overlay alive; each read checks for a
     * cleared reference.
     */
    private WeakReference<WDTSwarmOverlay>          overlayRef;
    private long                                    expireMinutes = 30;
    private boolean                                 enabled = false;
    /**
     * Feeds in flight, keyed by the zoom tile they cover; entries leave on delivery, on purge, or
     * when all feeds are cleared.
     */
    private HashMap<WDTBingQuadZoomTile, WDTLightningTileFeed> tileFeeds = new HashMap<>();

    public WDTLightningController(final Context inContext) {

    }

    /**
     * A null overlay makes the whole call a no-op, clusterer included. The old overlay stops
     * notifying this controller, but the new one is observed only once setEnabled(true) runs.
     */
    public void setClusterer(WDTLightningStrikeClustererInterface inClusterer, WDTSwarmOverlay inSwarmOverlay) {
        if(inSwarmOverlay != null) {
            if (overlayRef != null) {
                WDTSwarmOverlay swarmOverlay = overlayRef.get();
                if (swarmOverlay != null) {
                    swarmOverlay.deleteObserver(this);
                }
            }

            overlayRef = new WeakReference<>(inSwarmOverlay);
            clusterer = inClusterer;
            clusterer.setMap(inSwarmOverlay.getMap());
            clusterer.setLimit(100);
        }
    }

    /**
     * Set the resource id get lightning drawable resource
     * @param inDrawableResId drawable resource id
     */
    public void setStrikeIconResId(final int inDrawableResId) {
        WDTLightningMarker.setStrikeIconResId(inDrawableResId);
    }

    /**
     * Overlay notifications carry the new frame GregorianCalendar. Feed notifications carry a
     * strike set, after which the feed is unregistered and forgotten, so the tile gets a fresh
     * feed on the next refreshTiles.
     */
    public void update(final Observable inObservable, final Object inData) {
        if(enabled == true) {
            if (inObservable instanceof WDTSwarmOverlay) {
                final GregorianCalendar newFrameTime = (GregorianCalendar)inData;
                final WDTSwarmOverlay swarmOverlay = (WDTSwarmOverlay)inObservable;

                clusterer.updateFrameTime(newFrameTime, swarmOverlay.isAnimating());

            } else if (inObservable instanceof WDTLightningTileFeed) {
                final Set<WDTLightningStrike> strikes = (Set<WDTLightningStrike>) inData;

                clusterer.setStrikes(strikes);

                // Remove feed from observing
                final WDTLightningTileFeed feed = (WDTLightningTileFeed)inObservable;
                final WDTBingQuadZoomTile key = feed.getTile();
                feed.deleteObserver(this);

                // Remove feed from mapping
                tileFeeds.remove(key);
            }
        }
    }

    /**
     * Specify the interval (in minutes) to use for caching lightning data.
     *
     */
    public void setExpireInterval(int inMinutes) {
        expireMinutes = inMinutes;
    }

    /**
     * Set enabled state of the controller. Viewing lightning strikes can be enabled/disabled.
     *
     */
    public void setEnabled(boolean inEnabled) {
        if(overlayRef != null) {
            enabled = inEnabled;
            final WDTSwarmOverlay swarmOverlay = overlayRef.get();

            if(enabled == true) {
                if(swarmOverlay != null) {
                    final GoogleMap map = swarmOverlay.getMap();
                    if(map != null) {
                        // enabled is already true here, which cameraChangedTo requires before it
                        // loads tiles. Observable ignores a repeated addObserver, so enabling
                        // twice does not double notifications.
                        cameraChangedTo(map.getCameraPosition());

                        // Register with swarm overlay
                        swarmOverlay.addObserver(this);
                    }
                }
            } else {

                if(swarmOverlay != null) {
                    // Unregister from swarm overlay
                    swarmOverlay.deleteObserver(this);
                }

                // Clean up
                clearFeeds();
                // Disabling cancels every feed and clears the clusterer's strikes even when the
                // overlay has been collected.
                clusterer.removeStrikes();
            }
        }
    }

    /**
     * Returns null when there is no overlay or it has been collected, so callers leave feeds
     * untouched. Returns an empty list when the overlay has no map.
     */
    private List<WDTBingQuadZoomTile> buildVisibleTiles() {
        List<WDTBingQuadZoomTile> allTiles;

        if(overlayRef == null) {
            allTiles = null;
        } else {
            final WDTSwarmOverlay swarmOverlay = overlayRef.get();

            if(swarmOverlay == null) {
                allTiles = null;
            } else {
                allTiles = new ArrayList<>();

                // Build zoomed tiles (from current map bounds)
                final GoogleMap map = swarmOverlay.getMap();
                if(map != null) {

                    final VisibleRegion region = map.getProjection().getVisibleRegion();
                    final LatLngBounds bounds = region.latLngBounds;
                    // A fractional zoom is floored, so 10.6 requests level 10 tiles.
                    final WDTBingQuadLevel zoom = WDTBingQuadLevel.make(Math.floor(swarmOverlay.getZoomLevel()));
                    final WDTBingQuadTile tilesUL = WDTBingQuadTile.quadTileForCoordinate(bounds.southwest, zoom);
                    final WDTBingQuadTile tilesBR = WDTBingQuadTile.quadTileForCoordinate(bounds.northeast, zoom);

                    // Tile y grows southward, so southwest gives the smallest x and largest y, and
                    // northeast the largest x and smallest y. The loops add one tile per cell,
                    // west to east and north to south.
                    for (int ix = tilesUL.x; ix <= tilesBR.x; ix++) {
                        for (int iy = tilesBR.y; iy <= tilesUL.y; iy++) {
                            allTiles.add(WDTBingQuadZoomTile.make(WDTBingQuadTile.make(ix, iy), zoom));
                        }
                    }
                }
            }
        }

        return allTiles;
    }

    /**
     * Releases feeds for tiles that are no longer visible.
     *
     */
    public void purgeMemory() {
        final List<WDTBingQuadZoomTile> visibleTiles = buildVisibleTiles();
        // Iterates a copy of the keys so entries can be removed from tileFeeds inside the loop
        // without a ConcurrentModificationException.
        final Set<WDTBingQuadZoomTile> keys = new HashSet<>(tileFeeds.keySet());

        if(visibleTiles != null) {

            // Traverse keys (tiles)
            for (WDTBingQuadZoomTile ti : keys) {

                // Flag a tile if it's currently visible in the map area
                boolean visible = false;
                for (WDTBingQuadZoomTile tiInLoop : visibleTiles) {
                    if (WDTBingQuadZoomTile.zoomTileEqualToTile(ti, tiInLoop)) {
                        visible = true;
                    }
                }

                // If key tile is no longer visible, remove it from memory and stop observing updates
                if (visible == false) {

                    // A feed outside the view is unregistered before removal. When visibleTiles is
                    // null nothing is removed, yet the clusterer is still purged below.
                    final WDTLightningTileFeed feed = tileFeeds.get(ti);

                    if(feed != null) {
                        feed.deleteObserver(this);
                    }

                    tileFeeds.remove(ti);
                }
            }
        }


        clusterer.purgeMemory();
    }

    /**
     * Call when camera position changes.
     *
     */
    public void cameraChangedTo(final CameraPosition inPosition) {
        // Every existing feed is cancelled, even for tiles still in view, and refreshTiles then
        // starts feeds for the new view.
        if(enabled == true) {
            clusterer.cameraChangedTo(inPosition);

            clearFeeds();
            refreshTiles();
        }
    }

    /**
     * Unregisters and cancels each feed before emptying the map, so none still notifies this
     * controller.
     */
    private void clearFeeds() {
        for (WDTLightningTileFeed feed : tileFeeds.values()) {
            feed.deleteObserver(this);
            feed.cancel();
        }
        tileFeeds.clear();
    }

    private void refreshTiles() {
        final List<WDTBingQuadZoomTile> visibleTiles = buildVisibleTiles();

        if(visibleTiles != null) {
            final long STALE_THRESHOLD = WDTDateUtils.MILLIS_PER_SECOND * 60;

            for(WDTBingQuadZoomTile ti : visibleTiles) {
                WDTLightningTileFeed feed = tileFeeds.get(ti);

                // A tile without a feed gets a new one with limit 100, matching the clusterer's
                // limit; it is stored and observed before any refresh.
                if(feed == null) {
                    feed = new WDTLightningTileFeed();
                    feed.setLimit(100);
                    feed.setQuadZoomTile(ti);
                    tileFeeds.put(ti, feed);
                    feed.addObserver(this);
                }

                boolean refresh = false;
                {
                    final long now = WDTDateUtils.currentTimeMillis();
                    final long lastUpdate;
                    // A missing update time counts as 0 and always triggers a refresh. Otherwise,
                    // with the 60-second threshold, a feed updated 90 seconds ago is refreshed and
                    // one updated 30 seconds ago is not.
                    if(feed.getLastUpdated() != null) {
                        lastUpdate = feed.getLastUpdated().timeInMillis();
                    } else {
                        lastUpdate = 0;
                    }

                    // Refresh when no update time is available
                    if(lastUpdate == 0) {
                        refresh = true;
                    } else {
                        // Refresh when stale
                        refresh = WDTDateUtils.timeIntervalSinceDate(now, lastUpdate) > STALE_THRESHOLD;
                    }
                }

                if(refresh == true) {
                    feed.refresh(true);
                }
            }
        }
    }
}
