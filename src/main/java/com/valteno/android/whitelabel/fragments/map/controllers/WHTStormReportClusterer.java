package com.valteno.android.whitelabel.fragments.map.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.location.maps.stormreport.WDTStormReport;
import com.valteno.android.utils.WDTBitmapUtils;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.whitelabel.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * For use only with {@link WHTStormReportController}. Handles clustering of storm reports retrieved
 * from the WDT report feed. Only works with Google Maps SDK.
 */
public class WHTStormReportClusterer {

    /** Map the storm reports should be clustered into. **/
    private WeakReference<GoogleMap> mapRef;

    /** Reference to the Activity context for constructing views. **/
    private WeakReference<Activity> activityRef;

    /** The current cluster that has been selected (clicked) on the map if there was one. **/
    private Cluster<WDTStormReport> selectedCluster;

    /** The currently selected storm report on the map if there was one. **/
    private WDTStormReport selectedReport;

    /** Cluster render helper. **/
    private ClusterIconRenderer renderer;

    /** Helper that handles the clustering of markers. **/
    private ClusterManager<WDTStormReport> clusterManager;

    /**
     * @param inActivity is the activity.
     */
    public WHTStormReportClusterer(Activity inActivity) {
        // The activity is held weakly so this clusterer does not keep it alive. If it has been
        // collected, setMap skips all cluster setup.
        activityRef = new WeakReference<>(inActivity);
    }

    /**
     * Sets map for the clusterer to use to render storm reports.
     * @param inMap is the map.
     */
    public void setMap(GoogleMap inMap) {
        mapRef = new WeakReference<>(inMap);

        // If no activity is alive, no ClusterManager is created. Every public method that checks
        // clusterManager then does nothing.
        Context context = activityRef.get();
        if (context != null) {
            initClusterManager(inMap, context);
        }
    }

    private void initClusterManager(GoogleMap inMap, Context inContext) {
        // This must be assigned before the renderer is built, because the ClusterIconRenderer
        // constructor reads clusterManager and mapRef from this object.
        clusterManager = new ClusterManager<>(inContext, inMap);

        // Set renderer and adapters
        renderer = new ClusterIconRenderer(this);
        clusterManager.setRenderer(renderer);

        // The map hands every info window request to the MarkerManager. It routes cluster markers
        // to ClusterInfoWindowAdapter and single report markers to ReportInfoWindowAdapter.
        inMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
        clusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(new ClusterInfoWindowAdapter(this));
        clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new ReportInfoWindowAdapter(this));

        // Configure listeners
        setupListeners(inMap);
    }

    private void setupListeners(GoogleMap inMap) {
        // Marker clicks on this map go to the ClusterManager, which dispatches them to the two
        // listeners below. This replaces any marker click listener set on the map before.
        inMap.setOnMarkerClickListener(clusterManager);

        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<WDTStormReport>() {
            @Override
            public boolean onClusterClick(Cluster<WDTStormReport> cluster) {
                // The info window adapters read the recorded cluster when the default handling
                // goes on to open the info window.
                selectedCluster = cluster;

                // Return false to allow default behavior
                return false;
            }
        });

        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<WDTStormReport>() {
            @Override
            public boolean onClusterItemClick(WDTStormReport wdtStormReport) {
                // ReportInfoWindowAdapter reads this report, not the marker it is passed, so this
                // must be set before the window is built.
                selectedReport = wdtStormReport;

                // Return false to allow default behavior
                return false;
            }
        });
    }

    /**
     * Notifies the clusterer the camera position changed.
     * @param inPosition is the new position.
     */
    public void cameraChangedTo(CameraPosition inPosition) {
        if (clusterManager != null) {
            // The position argument is not used. The manager re-clusters for the map's current
            // camera.
            clusterManager.onCameraIdle();
        }
    }

    /**
     * Sets a list of storm reports for the clusterer to render.
     * @param inReports are the storm reports.
     */
    public void setReports(ArrayList<WDTStormReport> inReports) {
        // A null list leaves the markers already shown in place. A non-null list replaces them
        // completely.
        if (inReports != null && clusterManager != null) {
            removeReports();
            clusterManager.addItems(inReports);
            // Added items do not appear on the map until cluster() runs.
            clusterManager.cluster();
        }
    }

    /**
     * Removes all placed storm reports.
     */
    public void removeReports() {
        if (clusterManager != null) {
            clusterManager.clearItems();
            // The marker collections are cleared as well, so markers leave the map at once instead
            // of lingering until the next clustering pass.
            clusterManager.getMarkerCollection().clear();
            clusterManager.getClusterMarkerCollection().clear();
        }
    }

    /**
     * Retrieves an object (could be a cluster or storm report) for a given marker.
     * @param inMarker is the marker.
     * @return the corresponding object. Null if one wasn't found.
     */
    public Object getObjectForMarker(Marker inMarker) {
        // Clusters are checked first. A marker stands for either a cluster or a single report,
        // never both.
        if (renderer == null) {
            return null;
        }
        Object result = renderer.getCluster(inMarker);

        // If not cluster, check if report
        if (result == null) {
            result = renderer.getClusterItem(inMarker);
        }

        return result;
    }

    /**
     * Notifies the clusterer a info window click occurred.
     * @param inMarker is the marker.
     */
    public void handleInfoWindowClick(Marker inMarker) {
        if (clusterManager != null) {
            clusterManager.onInfoWindowClick(inMarker);
        }
    }

    /**
     * No-Frills Renderer for the cluster manager
     */
    private static class ClusterIconRenderer extends DefaultClusterRenderer<WDTStormReport> {

        /** Size in pixels of the icon cluster bitmap. **/
        private float iconSize;

        /** Bitmap that will be used to draw the icon for clusters. **/
        private Bitmap iconBitmap;

        /** Reference to canvas that will be used to draw icon shapes on bitmap. **/
        private Canvas iconCanvas;

        /** Rectangle that represents the bounds of the bitmap icon. **/
        private RectF iconBounds;

        /** Paint used to draw the base drawable before applying icon enhancements. **/
        private Paint basePaint;

        /** Dark paint used as fill for the cluster icon. **/
        private Paint fillPaint;

        /** White paint use to draw an outline around a cluster. **/
        private Paint strokePaint;

        public ClusterIconRenderer(WHTStormReportClusterer inClusterer) {
            // Must run after mapRef and clusterManager are set on the clusterer, as
            // initClusterManager does.
            super(WDTResourceUtils.appContext(), inClusterer.mapRef.get(), inClusterer.clusterManager);

            // Configure drawable paints
            initIconBitmap();

            basePaint = new Paint();

            final String descriptionBGColor = "#37569e";
            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.parseColor(descriptionBGColor));
            strokePaint = new Paint();
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(WDTDeviceUtils.devicePixelsToPixels(2));
        }

        private void initIconBitmap() {
            final String descriptionBGColor = "#37569e";
            Paint backgroundFillPaint = new Paint();
            backgroundFillPaint.setColor(Color.parseColor(descriptionBGColor));

            // The size is converted once. The bitmap uses it truncated to int, and iconBounds uses
            // it as a float.
            iconSize = WDTDeviceUtils.devicePixelsToPixels(40);

            // Create bitmap for cluster icon
            iconBounds = new RectF(0, 0, iconSize, iconSize);
            iconBitmap = WDTBitmapUtils.createBitmap((int) iconSize, (int) iconSize, Bitmap.Config.ARGB_8888);
            // The canvas exists only if the bitmap could be created, so iconCanvas may stay null.
            if (iconBitmap != null) {
                iconCanvas = new Canvas(iconBitmap);
            }
        }

        @Override
        protected void onBeforeClusterItemRendered(WDTStormReport item, MarkerOptions markerOptions) {
            applyReportIcon(item, markerOptions);
        }

        /* Updates the marker options with a custom icon instead of letting the default render do it */
        protected void applyReportIcon(WDTStormReport inReport, MarkerOptions inMarkerOptions) {
            BitmapDescriptor icon = inReport.getIcon();

            // A report without an icon keeps the library's default marker icon.
            if (icon != null) {
                inMarkerOptions.icon(icon);
            }
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<WDTStormReport> cluster, MarkerOptions markerOptions) {
            // This is only called for clusters accepted by shouldRenderAsCluster, so at least two
            // reports exist and next() has an element. The icon comes from whichever report the
            // iterator yields first.
            WDTStormReport report = cluster.getItems().iterator().next();
            BitmapDescriptor icon = report.getIcon();

            if (icon != null) {
                markerOptions.icon(icon);
            }
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Any two or more nearby reports merge into one cluster marker. A lone report is drawn
            // as its own marker.
            return cluster.getSize() > 1;
        }
    }

    /**
     * Info window controller for showing the description of a storm report.
     */
    private static class ReportInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private WeakReference<WHTStormReportClusterer> clustererRef;

        private View infoView;
        private TextView titleView;
        private TextView subtitleView;

        private WDTDateFormatter dateFormatter;

        private Map<String,String> formattedCache;

        /**
         * @param inClusterer is the storm report clusterer.
         */
        ReportInfoWindowAdapter(WHTStormReportClusterer inClusterer) {
            clustererRef = new WeakReference<>(inClusterer);
            formattedCache = new HashMap<>();

            // Construct info window view
            LayoutInflater layoutInflater = inClusterer.activityRef.get().getLayoutInflater();
            // This view is inflated once and reused for every report window, with its texts
            // overwritten on each call.
            infoView = layoutInflater.inflate(R.layout.mapinfo_storm_report_single, null);
            titleView = (TextView) infoView.findViewById(R.id.infoTitle);
            subtitleView = (TextView) infoView.findViewById(R.id.infoSubtitle);

            // Configure date formatter for setting subtitle
            dateFormatter = new WDTDateFormatter("M/d/yy, h:mm a");
        }

        /**
         * Returning null makes the map call getInfoContents and place that view inside the default
         * frame.
         */
        @Override
        public View getInfoWindow(Marker inMarker) {
            // Return null to indicate that the default window (white bubble) should be used
            return null;
        }

        @Override
        public View getInfoContents(Marker inMarker) {
            WHTStormReportClusterer clusterer = clustererRef.get();
            // The content comes from the report recorded by the item click listener, not from
            // inMarker.
            titleView.setText(clusterer.selectedReport.getEvent());

            WDTDate date = clusterer.selectedReport.getDate();
            subtitleView.setText(dateFormatter.stringFromDate(date));

            return infoView;
        }
    }

    /**
     * Info window for a cluster of storm reports. Shows first storm report detail.
     */
    private static class ClusterInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private WeakReference<WHTStormReportClusterer> clustererRef;

        private View infoView;
        private TextView titleView;
        private TextView subtitleView;
        private ImageView thumbnailView;

        /**
         * @param inClusterer is the storm report clusterer.
         */
        ClusterInfoWindowAdapter(WHTStormReportClusterer inClusterer) {
            clustererRef = new WeakReference<>(inClusterer);

            // Construct info window view
            LayoutInflater layoutInflater = inClusterer.activityRef.get().getLayoutInflater();
            infoView = layoutInflater.inflate(R.layout.mapinfo_storm_report_cluster, null);
            titleView = (TextView) infoView.findViewById(R.id.infoTitle);
            subtitleView = (TextView) infoView.findViewById(R.id.infoSubtitle);
            thumbnailView = (ImageView) infoView.findViewById(R.id.infoThumbnail);
        }

        @Override
        public View getInfoWindow(Marker inMarker) {
            // Return null to indicate that the default window (white bubble) should be used
            return null;
        }

        @Override
        public View getInfoContents(Marker inMarker) {
            WHTStormReportClusterer clusterer = clustererRef.get();
            // For example, a cluster of 12 reports gets the title "12 Reports".
            String title = String.format("%d Reports", clusterer.selectedCluster.getSize());
            titleView.setText(title);

            // The subtitle shows the event of whichever report the cluster's iterator yields
            // first.
            WDTStormReport report = clusterer.selectedCluster.getItems().iterator().next();
            subtitleView.setText(report.getEvent());

            return infoView;
        }
    }
}
