package com.valteno.android.whitelabel.fragments.map.controllers;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.core.extras.WDTLatLngBounds;
import com.valteno.android.core.extras.WDTTimer;
import com.valteno.android.location.feeds.location.WDTStormReportFeed;
import com.valteno.android.location.maps.WDTMapHelper;
import com.valteno.android.location.maps.stormreport.WDTStormReport;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Handles the feed of storm reports to power the clustering of these reports on a
 * given map.
 */
public class WHTStormReportController implements Observer {

    /**
     * 5 minutes, that is 5 × 60,000 = 300,000 ms between refreshes.
     */
    private static long REFRESH_INTERVAL_MILLIS = WDTDate.MILLIS_PER_MINUTE * 5;

    /** Whether or not reports should be showing. */
    private boolean enabled;

    /** The feed used to retrieve the list of storm reports (markers). **/
    private WDTStormReportFeed feed;

    /** The clusterer used to render the storm reports (markers). */
    private WHTStormReportClusterer clusterer;

    /** Timer to handle the refresh scheduling of the feed. **/
    private WDTTimer refreshTimer;

    /**
     * @param inActivity is the Activity.
     */
    public WHTStormReportController(Activity inActivity) {
        // The point given here is not what limits the results. refreshTask sets continental US
        // bounds on the feed before every refresh.
        feed = new WDTStormReportFeed(new WDTLatLng(35, -97));
        clusterer = new WHTStormReportClusterer(inActivity);
    }

    /**
     * Updates the map the storm report clusterer will render reports to.
     * @param inMap is the Google Map.
     */
    public void setMap(GoogleMap inMap) {
        // A null map is ignored, and the clusterer keeps any map it already has.
        if (inMap != null) {
            clusterer.setMap(inMap);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // When the storm report feed retrieves a new list of storm reports, they can be
        // updated on the map using the clusterer.
        if (enabled && observable instanceof WDTStormReportFeed) {
            // The feed must deliver an ArrayList of reports, or this unchecked cast throws
            // ClassCastException. Results that arrive while disabled are dropped.
            ArrayList<WDTStormReport> reports = (ArrayList<WDTStormReport>) data;
            clusterer.setReports(reports);
        }
    }

    /**
     * Sets whether or not storm report markers should be shown on the map.
     * @param inEnabled whether or not to show storm reports on the map.
     */
    public void setEnabled(boolean inEnabled) {
        // Make sure doing something (state changing)
        if (enabled != inEnabled) {
            // enabled can be true only when a feed exists.
            enabled = inEnabled && (feed != null);

            if (inEnabled) {
                feed.addObserver(this);

                // Begin refreshing the feed at the configured interval
                refreshTimer = new WDTTimer(refreshTask, REFRESH_INTERVAL_MILLIS, 0, true);
            } else {
                // The observer is removed and the request cancelled before markers are cleared, so
                // a late response cannot put reports back on the map.
                feed.deleteObserver(this);
                feed.cancel();

                clusterer.removeReports();
                refreshTimer.pause();
                refreshTimer = null;
            }
        }
    }

    /** Refreshes the storm report feed. */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Stop any ongoing refresh
            feed.cancel();

            // Use the bounding box for the continental US instead of the current map bounds
            WDTLatLngBounds bounds = WDTMapHelper.convertBounds(WDTMapHelper.getContinentalUnitedStatesBounds());
            feed.setMapRect(bounds);

            feed.refresh(true);
        }
    };

    /**
     * Notifies the clusterer the camera position changed.
     * @param inPosition is the new position.
     */
    public void cameraChangedTo(CameraPosition inPosition) {
        clusterer.cameraChangedTo(inPosition);
    }

    /**
     * Retrieves an object (could be a cluster or storm report) for a given marker.
     * @param inMarker is the marker.
     * @return the corresponding object. Null if one wasn't found. See {@link WHTStormReportClusterer}
     */
    public Object getObjectForMarker(Marker inMarker) {
        return clusterer.getObjectForMarker(inMarker);
    }

    /**
     * Notifies the clusterer a info window click occurred.
     * @param inMarker is the marker.
     */
    public void handleInfoWindowClick(Marker inMarker) {
        clusterer.handleInfoWindowClick(inMarker);
    }
}
