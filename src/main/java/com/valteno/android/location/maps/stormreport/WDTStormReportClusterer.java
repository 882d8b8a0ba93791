/*
 * Wraps a ClusterManager for storm reports, keeping the context through a weak reference. setMap
 * has to run before setReports or removeReports, because both dereference the manager without a
 * null check. setReports replaces every item and ignores a null list; removeReports clears and
 * re-clusters so the markers leave the map.
 */
package com.valteno.android.location.maps.stormreport;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.maps.android.clustering.ClusterManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WDTStormReportClusterer {
    private WeakReference<Context> contextRef;
    private ClusterManager<WDTStormReport> clusterManager;

    public WDTStormReportClusterer(Context inContext) {
        contextRef = new WeakReference<>(inContext);
    }

    public void setMap(GoogleMap inMap) {

        Context context = contextRef.get();

        if (context != null) {
            // Built only while the context is still reachable; otherwise the previous manager, or
            // none, stays in place.
            clusterManager = new ClusterManager<>(context, inMap);
        }
    }

    public void cameraChangedTo(CameraPosition inPosition) {

        if (clusterManager != null) {
            // Re-clusters for the map's current camera; the passed position is not read.
            clusterManager.onCameraIdle();
        }
    }

    public void setReports(ArrayList<WDTStormReport> inReports) {

        if (inReports != null) {
            // Clearing first makes each call a full replacement rather than an addition.
            clusterManager.clearItems();
            clusterManager.addItems(inReports);
            clusterManager.cluster();
        }
    }

    public void removeReports() {
        clusterManager.clearItems();
        // Re-clustering after clearing is what removes the existing markers from the map.
        clusterManager.cluster();
    }
}
