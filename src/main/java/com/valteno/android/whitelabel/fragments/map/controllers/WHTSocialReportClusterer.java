package com.valteno.android.whitelabel.fragments.map.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.valteno.android.location.feeds.datamodel.atom.WDTCellJournalistItem;
import com.valteno.android.location.feeds.media.WDTMediaViewerContent;
import com.valteno.android.location.feeds.media.WDTMediaViewerContentProvider;
import com.valteno.android.utils.WDTBitmapUtils;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.map.WHTBaseMapFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the activity, map and fragment only weakly and places report markers through a
 * ClusterManager. Nothing is drawn until setMap runs while the activity is alive.
 */
public class WHTSocialReportClusterer {

    // Activity, map and image cache references
    private WeakReference<Activity> activityRef;
    private WeakReference<GoogleMap> mapRef;
    /**
     * Thumbnails are cached by URL string, shared by both info adapters.
     */
    private LruCache cache;
    private Picasso picasso;

    // Parent Fragment Reference
    private WeakReference<WHTBaseMapFragment> fragmentRef;

    // Clustering
    private ClusterManager<WHTSocialReport> clusterManager;
    /**
     * Last clicked cluster and report. They stay set until the next click and decide what the info
     * windows show.
     */
    private Cluster<WHTSocialReport> selectedCluster;
    private WHTSocialReport selectedReport;
    private ReportClusterRenderer renderer;

    public WHTSocialReportClusterer(Activity inActivity, WHTBaseMapFragment inFragment) {
        activityRef = new WeakReference<>(inActivity);
        fragmentRef = new WeakReference<>(inFragment);

        cache = new LruCache(inActivity);
        picasso = new Picasso.Builder(inActivity)
                .memoryCache(cache).build();
    }

    /**
     * Set map reference
     */
    public void setMap(GoogleMap inMap) {
        // Assigned before initClusterManager because ReportClusterRenderer reads mapRef.get() in
        // its constructor.
        mapRef = new WeakReference<>(inMap);

        Activity activity = activityRef.get();
        if (activity != null) {
            // If the activity is already gone, clusterManager stays null. setReports,
            // removeReports and cameraChangedTo then do nothing.
            initClusterManager(inMap, activity);
        }
    }

    /**
     * Initialize cluster manager to facilitate geofeed report clustering
     * @param inMap Map reference
     * @param inActivity Activity reference
     */
    private void initClusterManager(GoogleMap inMap, Context inActivity) {
        // The renderer's constructor reads clusterManager and mapRef from this object, so the
        // manager must be assigned and the map set before the renderer is created.
        clusterManager = new ClusterManager<>(inActivity, inMap);
        renderer = new ReportClusterRenderer(this);
        clusterManager.setRenderer(renderer);

        // The map takes a single info window adapter. The MarkerManager passes each request to the
        // adapter of the collection that owns the marker.
        inMap.setInfoWindowAdapter(clusterManager.getMarkerManager());

        // Set up adapters to handle cluster/item rendering
        MarkerManager.Collection clusterMarkers = clusterManager.getClusterMarkerCollection();
        // These adapters inflate their views from the activity here, so they rely on the activity
        // still being alive at setMap time.
        clusterMarkers.setOnInfoWindowAdapter(new ClusterInfoAdapter(this));

        MarkerManager.Collection singleMarkers = clusterManager.getMarkerCollection();
        singleMarkers.setOnInfoWindowAdapter(new SingleReportInfoAdapter(this));

        // Setup click listeners
        setupClickListeners(inMap);

        // Setup info window listeners
        setupInfoWindowListeners(inMap);
    }

    /**
     * Setup click listeners on the map to handle cluster and item marker clicks
     * @param inMap Google Map reference that will use the click listeners
     */
    private void setupClickListeners(GoogleMap inMap) {
        inMap.setOnMarkerClickListener(clusterManager);

        // Set marker click listeners
        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<WHTSocialReport>() {
            @Override
            public boolean onClusterClick(Cluster<WHTSocialReport> inCluster) {
                // Stored before the info window is built, because ClusterInfoAdapter reads
                // selectedCluster to fill the contents.
                selectedCluster = inCluster;

                // Return false so center/zoom is applied
                return false;
            }
        });

        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<WHTSocialReport>() {
            @Override
            public boolean onClusterItemClick(WHTSocialReport inReport) {
                // Stored before the info window is built, because SingleReportInfoAdapter reads
                // selectedReport to fill the contents.
                selectedReport = inReport;

                // Return false so center/zoom is applied
                return false;
            }
        });
    }

    /**
     * Setup click listeners on the map to handle info window clicks for clusters and individual
     * reports.
     * @param inMap Google Map reference that will use the click listeners
     */
    private void setupInfoWindowListeners(GoogleMap inMap) {
        inMap.setOnInfoWindowClickListener(clusterManager);

        // Set info windows click listeners
        clusterManager.setOnClusterInfoWindowClickListener(new ClusterManager.OnClusterInfoWindowClickListener<WHTSocialReport>() {
            @Override
            public void onClusterInfoWindowClick(Cluster<WHTSocialReport> inCluster) {
                List<WDTMediaViewerContentProvider> providers = new ArrayList<>();

                Collection<WHTSocialReport> items = inCluster.getItems();
                // Use first item in collection to determine if we're showing video/images
                Iterator<WHTSocialReport> iter = inCluster.getItems().iterator();
                // Cluster markers always hold more than one item (see shouldRenderAsCluster), so
                // next() has an element.
                WHTSocialReport nextReport = iter.next();

                WDTMediaViewerContent content = nextReport.getMediaViewerContent();
                WDTMediaViewerContent.EnumType contentType = content.getType();

                // Populate providers list based on type shown in first item of collection
                for (WDTMediaViewerContentProvider item: items) {
                    nextReport = (WHTSocialReport)item;
                    // Only items of the first item's media type reach the viewer. For example, a
                    // cluster of 3 images and 2 videos whose first item is an image passes 3
                    // providers.
                    if (nextReport.getMediaViewerContent().getType() == contentType) {
                        providers.add(item);
                    }
                }

                // Call fragment to display media viewer
                WHTBaseMapFragment fragment = fragmentRef.get();
                // If the fragment is gone, the click is dropped.
                if (fragment != null) {
                    fragment.viewSocialReports(providers);
                }
            }
        });

        clusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<WHTSocialReport>() {
            @Override
            public void onClusterItemInfoWindowClick(WHTSocialReport inReport) {
                // Display single report
                List<WDTMediaViewerContentProvider> providers = new ArrayList<>();
                providers.add(inReport);
                WHTBaseMapFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    fragment.viewSocialReports(providers);
                }
            }
        });
    }

    /**
     * Re-clusters the items for the camera's current zoom. Does nothing before the map is set.
     */
    public void cameraChangedTo(CameraPosition inPosition) {
        if (clusterManager != null) {
            clusterManager.onCameraIdle();
        }
    }

    /**
     * Returns the Cluster for a cluster marker, otherwise the report of a single marker, or null
     * if neither matches.
     */
    public Object getObjectForMarker(Marker inMarker) {
        if (renderer == null) {
            return null;
        }
        Object object = renderer.getCluster(inMarker);
        if (object == null) {
            object = renderer.getClusterItem(inMarker);
        }
        return object;
    }

    public void handleInfoWindowClick(Marker inMarker) {
        clusterManager.onInfoWindowClick(inMarker);
    }

    /**
     * Replace the current reports with the valid items of the given list.
     */
    public void setReports(List<WDTCellJournalistItem> inReports) {

        // A null list, or no map yet, leaves the current markers as they are. Invalid items are
        // dropped, and a list with no valid items clears every marker.
        if (inReports != null && clusterManager != null) {
            List<WHTSocialReport> socialReports = new ArrayList<>();
            for (WDTCellJournalistItem item : inReports) {
                if (WHTSocialReport.isValid(item)) {
                    socialReports.add(new WHTSocialReport(item));
                }
            }

            removeReports();

            clusterManager.addItems(socialReports);
            // Without cluster() the added items do not appear on the map.
            clusterManager.cluster();
        }
    }

    /**
     * Clear active report markers
     */
    public void removeReports() {
        if (clusterManager != null) {
            clusterManager.clearItems();

            // Additional clean-up
            clusterManager.getMarkerCollection().clear();
            // Markers already on the map are cleared from both collections directly, as well as
            // the items.
            clusterManager.getClusterMarkerCollection().clear();
        }
    }

    /**
     * Cluster renderer for all geo feed items with media attached.
     */
    private static class ReportClusterRenderer extends DefaultClusterRenderer<WHTSocialReport> {

        private Paint bitmapPaint;
        private Paint fillPaint;
        private Paint strokePaint;

        /**
         * One bitmap and canvas are shared by every createIcon call to limit allocations. Each
         * call paints over the previous icon, then builds the descriptor from a copy.
         */
        private Bitmap iconBitmap;
        private Canvas iconCanvas;
        private RectF iconBounds;
        private float iconSize;

        public ReportClusterRenderer(WHTSocialReportClusterer inParent) {
            super(WDTResourceUtils.appContext(), inParent.mapRef.get(), inParent.clusterManager);

            initIconResources();

            bitmapPaint = new Paint();

            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.parseColor("#37569e"));

            strokePaint = new Paint();
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(WDTDeviceUtils.devicePixelsToPixels(2.0f));
        }

        private void initIconResources() {
            Paint iconBkPaint = new Paint();
            iconBkPaint.setColor(Color.parseColor("#37569e"));
            iconSize = WDTDeviceUtils.devicePixelsToPixels(40.0f);
            iconBounds = new RectF(0, 0, iconSize, iconSize);
            // createBitmap can return null. iconCanvas then stays null and createIcon always
            // returns null.
            iconBitmap = WDTBitmapUtils.createBitmap((int) iconSize, (int) iconSize, Bitmap.Config.ARGB_8888);

            if (iconBitmap != null) {
                iconCanvas = new Canvas(iconBitmap);
            }
        }

        @Override
        protected void onBeforeClusterItemRendered(WHTSocialReport item, MarkerOptions markerOptions) {
            applyIcon(item, markerOptions);
        }

        /** Methods to handle changing marker's icon representation on map */
        protected void applyIcon(WHTSocialReport inSocialReport, MarkerOptions markerOptions) {
            int iconId = inSocialReport.getConditionIconResId();
            BitmapDescriptor icon = createIcon(iconId);

            if (icon != null) {
                markerOptions.icon(icon);
            }
        }

        /**
         * A cluster marker shows the icon of its first item, not a count.
         */
        @Override
        protected void onBeforeClusterRendered(Cluster inCluster, MarkerOptions inMarkerOptions) {

            // Use first item in collection
            Iterator<WHTSocialReport> iter = inCluster.getItems().iterator();
            WHTSocialReport nextReport = iter.next();

            int iconId = nextReport.getConditionIconResId();
            BitmapDescriptor icon = createIcon(iconId);
            if (icon != null) {
                inMarkerOptions.icon(icon);
            }
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster inCluster) {
            // A cluster of one is drawn as a single report marker.
            return (inCluster.getSize() > 1);
        }

        /**
         * Draw a background image with a circle and and icon in the center.
         * @param iconResId Resource used as an icon in the middle of the bitmap.
         * @return Bitmap drawable composed of the background image along with inserted icon.
         */
        public BitmapDescriptor createIcon(int iconResId) {

            // Do not render unless an id is provided and the conditions that is required to render the Bitmap icon are met
            if (iconResId == 0 || iconCanvas == null || iconBitmap == null) {
                // With no icon id, or no canvas because the bitmap failed to allocate, null keeps
                // the marker's default icon.
                return null;
            }

            // Get a bitmap of the desired size and below it the span used to store
            // the background image
            Bitmap iconBitmap = WDTBitmapUtils.decodeResourceById(
                    iconResId, (int) iconSize, (int) iconSize);
            // The source rectangle covers the whole decoded bitmap, so it is scaled to fill
            // iconBounds.
            Rect bitmapBounds = new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());

            // Get storage bounds where the actual image will be drawn
            final RectF iconBounds = this.iconBounds;

            // Draw background to storage bounds
            iconCanvas.drawOval(iconBounds, fillPaint);
            // Fill first, then stroke, so the white ring stays on top of the fill. The icon is
            // drawn last, over both, across the full bounds.
            iconCanvas.drawOval(iconBounds, strokePaint);

            // Draw icon to storaged bounds (insert in background)
            iconCanvas.drawBitmap(iconBitmap, bitmapBounds, iconBounds, bitmapPaint);

            // Discard temporary icon bitmap
            iconBitmap.recycle();

            // Create the actual bitmap descriptor based on the information in the storage bitmap
            // constructed above. Each descriptor gets its own copy, as the next call redraws it.
            BitmapDescriptor result = BitmapDescriptorFactory.fromBitmap(this.iconBitmap.copy(Bitmap.Config.ARGB_8888, false));

            return result;
        }
    }

    /***
     * Builds the info bubble contents for a cluster of items.
     */
    private static class ClusterInfoAdapter implements GoogleMap.InfoWindowAdapter {
        private WeakReference<WHTSocialReportClusterer> clustererRef;
        private View infoView;
        private ImageView thumbnailView;
        private TextView titleView;
        private TextView subtitleView;
        private Target thumbnailTarget;
        private String thumbnailUrl;

        ClusterInfoAdapter(WHTSocialReportClusterer inClusterer) {
            clustererRef = new WeakReference<>(inClusterer);

            Activity activity = inClusterer.activityRef.get();
            // Inflated once and reused for every cluster info window.
            infoView = activity.getLayoutInflater().inflate(R.layout.mapinfo_socialweather_report_cluster, null);
            titleView = (TextView) infoView.findViewById(R.id.infoTitle);
            subtitleView = (TextView) infoView.findViewById(R.id.infoSubtitle);
            thumbnailView = (ImageView) infoView.findViewById(R.id.infoThumbnail);
        }

        @Override
        public View getInfoWindow(Marker inMarker) {
            // Returning null keeps the default frame and makes the map call getInfoContents.
            return null;
        }

        @Override
        public View getInfoContents(final Marker inMarker) {

            WHTSocialReportClusterer clusterer = clustererRef.get();

            // For a cluster of 5 this reads "5 Reports".
            String title = String.format("%d Reports", clusterer.selectedCluster.getSize());
            titleView.setText(title);

            // Use first item in collection
            Iterator<WHTSocialReport> iter = clusterer.selectedCluster.getItems().iterator();
            WHTSocialReport nextReport = iter.next();
            subtitleView.setText(nextReport.getTemperature());

            thumbnailUrl = nextReport.getThumbnailUrlString();
            Bitmap cachedBitmap = clusterer.cache.get(thumbnailUrl);
            if (cachedBitmap != null) {
                thumbnailView.setImageBitmap(cachedBitmap);
            } else {
                // The map draws info contents as a snapshot. A bitmap that arrives later only
                // shows after the target calls showInfoWindow, which rebuilds the contents and
                // then finds the bitmap in the cache.
                loadThumbnail(inMarker, thumbnailView);
            }

            return infoView;
        }


        /**
         * Load bitmap from url and assign it to the infoview thumbnail imageview.
         */
        private void loadThumbnail(final Marker inMarker, final ImageView inThumbnailView) {

            // The target is kept in a field so a strong reference exists while Picasso loads. It
            // is rebuilt on each call, so it keeps the marker and image view of the latest call.
            if (thumbnailTarget != null) {
                Picasso.with(inThumbnailView.getContext()).cancelRequest(thumbnailTarget);
                thumbnailTarget = null;
            }
            if (thumbnailTarget == null) {
                thumbnailTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        if (inThumbnailView != null && bitmap != null) {
                            WHTSocialReportClusterer clusterer = clustererRef.get();
                            // Stored under the current thumbnailUrl field, which is the URL of the
                            // most recent request. Later info windows for that URL then read the
                            // cache and load nothing.
                            clusterer.cache.set(thumbnailUrl, bitmap);

                            inThumbnailView.setImageBitmap(bitmap);

                            // Refresh info windows
                            if (inMarker != null) {
                                inMarker.showInfoWindow();
                            }
                        }
                    }
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };
            }

            WHTSocialReportClusterer clusterer = clustererRef.get();
            Activity activity = clusterer.activityRef.get();
            if (activity != null) {
                RequestCreator creator = Picasso.with(activity).load(thumbnailUrl);

                int width = inThumbnailView.getWidth();
                int height = inThumbnailView.getHeight();

                // Before layout the view measures 0, so the thumbnail loads at full size.
                if (width > 0 && height > 0) {
                    creator.resize(width, height);
                }

                creator.into(thumbnailTarget);
            }
        }
    }

    /***
     * Builds the info bubble contents for a single non-clustered item.
     */
    private static class SingleReportInfoAdapter implements GoogleMap.InfoWindowAdapter {
        private WeakReference<WHTSocialReportClusterer> clustererRef;
        private View infoView;
        private ImageView thumbnailView;
        private TextView titleView;
        private TextView subtitleView;
        private Map<String, String> reportCache;
        private Target thumbnailTarget;
        private String thumbnailUrl;

        SingleReportInfoAdapter(WHTSocialReportClusterer inClusterer) {
            clustererRef = new WeakReference<>(inClusterer);

            Activity activity = inClusterer.activityRef.get();

            // Set up info view elements
            infoView = activity.getLayoutInflater().inflate(R.layout.mapinfo_socialweather_report_cluster, null);
            titleView = (TextView) infoView.findViewById(R.id.infoTitle);
            subtitleView = (TextView) infoView.findViewById(R.id.infoSubtitle);
            thumbnailView = (ImageView) infoView.findViewById(R.id.infoThumbnail);

            reportCache = new HashMap<>();
        }

        @Override
        public View getInfoWindow(Marker inMarker) {
            return null;
        }

        @Override
        public View getInfoContents(final Marker inMarker) {
            WHTSocialReportClusterer clusterer = clustererRef.get();

            // selectedReport is set by the item click listener before this runs.
            titleView.setText(clusterer.selectedReport.getTemperature());
            subtitleView.setText(clusterer.selectedReport.getAuthorName());

            thumbnailUrl = clusterer.selectedReport.getThumbnailUrlString();
            Bitmap cachedBitmap = clusterer.cache.get(thumbnailUrl);
            if (cachedBitmap != null) {
                thumbnailView.setImageBitmap(cachedBitmap);
            } else {
                loadThumbnail(inMarker, thumbnailView);
            }

            return infoView;
        }

        /**
         * Load bitmap from url and assign it to the infoview thumbnail imageview.
         */
        private void loadThumbnail(final Marker inMarker, final ImageView inThumbnailView) {

            if (thumbnailTarget != null) {
                Picasso.with(inThumbnailView.getContext()).cancelRequest(thumbnailTarget);
                thumbnailTarget = null;
            }
            if (thumbnailTarget == null) {
                thumbnailTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        if (inThumbnailView != null && bitmap != null) {
                            WHTSocialReportClusterer clusterer = clustererRef.get();
                            clusterer.cache.set(thumbnailUrl, bitmap);

                            inThumbnailView.setImageBitmap(bitmap);

                            // Refresh info windows
                            if (inMarker != null) {
                                inMarker.showInfoWindow();
                            }
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };
            }

            WHTSocialReportClusterer clusterer = clustererRef.get();
            Activity activity = clusterer.activityRef.get();
            if (activity != null) {
                RequestCreator creator = Picasso.with(activity).load(thumbnailUrl);

                int width = inThumbnailView.getWidth();
                int height = inThumbnailView.getHeight();

                if (width > 0 && height > 0) {
                    creator.resize(width, height);
                }

                creator.into(thumbnailTarget);
            }
        }
    }
}
