package com.valteno.android.whitelabel.fragments.map.controllers;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.extras.WDTTimer;
import com.valteno.android.location.feeds.datamodel.atom.WDTCellJournalistItem;
import com.valteno.android.location.feeds.media.WDTCellJournalistFeed;
import com.valteno.android.whitelabel.fragments.map.WHTBaseMapFragment;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * WHTSocialReportController manages online social reporting images and videos. It supports clustering,
 * automatic feed refresh, and updates to markers on the map.
 */
public class WHTSocialReportController implements Observer {

    /**
     * Two minutes, that is 120000 ms between feed refreshes.
     */
    private static long updateIntervalMillis = WDTDate.MILLIS_PER_MINUTE * 2;

    private WDTCellJournalistFeed feed;
    private WHTSocialReportClusterer clusterer;

    /**
     * Only true while a feed is set and reports are turned on.
     */
    private boolean enabled;

    // Timers
    private WDTTimer refreshTimer;

    /**
     * Reports show only once setMap has given the clusterer a map.
     */
    public WHTSocialReportController(Activity inActivity, WHTBaseMapFragment inFragment) {
        clusterer = new WHTSocialReportClusterer(inActivity, inFragment);
    }

    /** Set map reference
     *
     * @param inMap Google map instance to update with report clusters/markers
     */
    public void setMap(GoogleMap inMap) {
        if (inMap != null) {
            clusterer.setMap(inMap);
        }
    }

    public void setFeed(WDTCellJournalistFeed inFeed) {
        this.feed = inFeed;
    }

    @Override
    public void update(Observable inObservable, Object inData) {
        // Feed notifications are ignored while disabled, so a late update after disabling adds no
        // markers.
        if (enabled && inObservable instanceof WDTCellJournalistFeed) {
            List<WDTCellJournalistItem> reportList = feed.getLocatableFeedItems();
            clusterer.setReports(reportList);
        }
    }

    public boolean getEnabled() {
        return enabled;
    }
    /** Call with true/false to start/stop social reports */
    public void setEnabled(boolean inEnabled) {

        // Only update enabled state and stop/start timer if the new state is different
        if (enabled != inEnabled) {

            // Enabled stays false when enabling is requested without a feed
            enabled = inEnabled && feed != null;

            if (enabled) {

                // Start the update timer for associated Cell Journalist items
                feed.addObserver(this);

                // Runs refreshTask every updateIntervalMillis while enabled.
                refreshTimer = new WDTTimer(refreshTask, updateIntervalMillis, 0L, true);

            } else if (!inEnabled) {

                // Stop the update timer for associated Cell Journalist items.
                feed.deleteObserver(this);
                // Observers are removed and the pending load is cancelled before the markers are
                // cleared.
                feed.cancel();

                // Clean-up all report markers
                clusterer.removeReports();

                // Stop active timers
                refreshTimer.pause();
                // Dropped so the next enable creates a new timer.
                refreshTimer = null;
            }
        }
    }

    public void cameraChangedTo(CameraPosition inPosition) {
        clusterer.cameraChangedTo(inPosition);
    }

    public Object getObjectForMarker(Marker inMarker) {
        return clusterer.getObjectForMarker(inMarker);
    }

    public void handleInfoWindowClick(Marker inMarker) {
        clusterer.handleInfoWindowClick(inMarker);
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Any running request is cancelled before a fresh one starts.
            feed.cancel();
            feed.refresh(true);
        }
    };
}
