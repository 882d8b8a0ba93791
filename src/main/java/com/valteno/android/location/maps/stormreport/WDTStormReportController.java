/*
 * Connects a storm report feed to a clusterer as an Observer. Enabling registers with the feed and
 * starts a timer that runs refreshTask every refresh interval; each feed notification, while
 * enabled, hands the report list to the clusterer. Disabling unregisters, cancels the feed, clears
 * the reports and stops the timer. setMap should come before enabling, since refreshTask reads
 * mapRef, and camera changes are passed straight to the clusterer.
 */
package com.valteno.android.location.maps.stormreport;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.core.extras.WDTLatLngBounds;
import com.valteno.android.core.extras.WDTTimer;
import com.valteno.android.location.feeds.location.WDTStormReportFeed;
import com.valteno.android.location.maps.WDTMapHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class WDTStormReportController implements Observer {
    private WeakReference<GoogleMap> mapRef;
    private WDTStormReportClusterer clusterer;
    private WDTStormReportFeed feed;

    private boolean enabled;
    private WDTTimer timer;
    /**
     * Five minutes, that is 300,000 milliseconds between refreshes.
     */
    private static long refreshInterval = WDTDate.MILLIS_PER_MINUTE * 5;

    public WDTStormReportController(Context inContext) {
        feed = new WDTStormReportFeed(new WDTLatLng(35, -97));
        clusterer = new WDTStormReportClusterer(inContext);

    }

    public void setMap(GoogleMap inMap) {
        mapRef = new WeakReference<>(inMap);
        clusterer.setMap(inMap);
    }

    @Override
    public void update(Observable inObservable, Object inData) {
        if (enabled) {
            if (inObservable instanceof WDTStormReportFeed) {
                // Unchecked cast: the feed's notification data must be an ArrayList of storm
                // reports or this throws ClassCastException; a null list passes through and
                // setReports ignores it.
                ArrayList<WDTStormReport> reports = (ArrayList<WDTStormReport>) inData;
                clusterer.setReports(reports);
            }
        }
    }

    public void setEnabled(boolean inEnable) {
        // Comparing against the current state makes repeated calls with the same value do nothing,
        // so enabling twice starts only one timer.
        if (enabled != inEnable) {
            // enabled becomes true only when a feed exists.
            enabled = (inEnable && feed != null);

            if (inEnable) {
                feed.addObserver(this);
                timer = new WDTTimer(refreshTask, refreshInterval, 0, true);
            } else {
                feed.deleteObserver(this);
                feed.cancel();
                clusterer.removeReports();
                timer.pause();
                timer = null;
            }
        }
    }

    public void cameraChangedTo(CameraPosition inPosition) {
        clusterer.cameraChangedTo(inPosition);
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Cancels any request still running before the next one starts.
            feed.cancel();

            GoogleMap map = mapRef.get();

            if (map != null) {
                // The request area is always the continental United States bounds, whatever the
                // camera shows; the map is only checked for presence, and refresh runs either way
                // with the last rectangle set.
                WDTLatLngBounds bounds = WDTMapHelper.convertBounds(WDTMapHelper.getContinentalUnitedStatesBounds());

                feed.setMapRect(bounds);
            }
            feed.refresh(true);
        }
    };
}
