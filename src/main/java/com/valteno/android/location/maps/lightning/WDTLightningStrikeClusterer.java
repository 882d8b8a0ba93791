/*
 * Wraps a ClusterManager for lightning strikes, holding the context and map through weak
 * references. setMap builds a fresh manager only while the context is still reachable; the
 * constructor calls it, and setStrikes, removeStrikes and updateFrameTime dereference the manager
 * without a null check, so they depend on that having succeeded. setStrikes adds to whatever items
 * are already present, and removeStrikes clears items without re-clustering.
 */
package com.valteno.android.location.maps.lightning;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Set;

public class WDTLightningStrikeClusterer {

    private WeakReference<Context> contextRef;
    private WeakReference<GoogleMap> mapRef;

    private ClusterManager<WDTLightningStrike> clusterManager;
    private BitmapDescriptor strikeIcon;

    public WDTLightningStrikeClusterer(Context inContext, GoogleMap inMap) {

        this.contextRef = new WeakReference<>(inContext);
        // contextRef must be assigned before setMap runs, because setMap reads it to build the
        // manager.
        setMap(inMap);
    }

    public void setMap(GoogleMap inMap) {
        mapRef = new WeakReference<>(inMap);

        Context context = contextRef.get();

        if(context != null) {
            // Each call replaces the manager, so items added to an earlier manager are not carried
            // over.
            clusterManager = new ClusterManager<>(context, inMap);
        }
    }

    public void cameraChangedTo(CameraPosition inPosition) {

        if(clusterManager != null) {
            // onCameraIdle makes the manager re-cluster for the map's current camera; the passed
            // position itself is not used.
            clusterManager.onCameraIdle();
        }
    }

    public void setStrikeIcon(BitmapDescriptor inIcon) {
        strikeIcon = inIcon;
    }

    public void setStrikes(Set<WDTLightningStrike> inStrikes) {

        // Items are added without clearing first, so strikes from earlier calls remain until
        // removeStrikes.
        clusterManager.addItems(inStrikes);
        clusterManager.cluster();
    }

    public void removeStrikes() {
        clusterManager.clearItems();
    }

    public void updateFrameTime(GregorianCalendar inFrameTime, boolean inAnimating) {
        Collection<Marker> markers = clusterManager.getMarkerCollection().getMarkers();

        for(Marker marker : markers) {
            // Markers are not updated per frame
        }

        Collection<Marker> clusterMarkers = clusterManager.getClusterMarkerCollection().getMarkers();

        for(Marker clusterMarker : clusterMarkers) {
            // Cluster markers are not updated per frame
        }
    }

    public void updateMarkers() {
    }


    public void purgeMemory() {
    }


}
