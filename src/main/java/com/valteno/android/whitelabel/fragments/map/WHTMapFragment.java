/*
 * Radar map screen built on the base map fragment, adding an overlay legend, a layers panel and
 * locate, share and layers toolbar buttons. onActivityCreated picks the initial overlay group and
 * sends it through overlayListener, the same path a user choice takes. That path tracks the
 * change, stores mOverlayGroup, redraws and toggles the legend, replots the overlay when the group
 * changed, and adds or clears operations overlays. The locate button asks for fine location
 * permission and flips the my-location layer when it is granted. The share button snapshots the
 * map with the legends and timestamp drawn over it.
 */
package com.valteno.android.whitelabel.fragments.map;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.valteno.android.application.gui.WDTImageToggleButton;
import com.valteno.android.core.managers.WDTPermissionsManager;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.utils.WDTBitmapUtils;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

import java.util.Locale;

public class WHTMapFragment
extends WHTBaseMapFragment
implements Animation.AnimationListener
{
    public static final String TAG = "Map";

    /**
     * Its top edge also sets the map padding in getMapPaddingHeight.
     */
    protected ViewGroup mBaseLayerLegend;
    private View legendView;
    private WHTWeatherOverlaysPanel overlayPanel;
    private WDTImageToggleButton layersButton;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    /**
     * Flipped by every toggleLegend call rather than read from the view, so it tracks how many
     * toggles ran; onActivityCreated starts it at false.
     */
    private boolean legendVisible;

    /**
     * Flipped on each permission grant; the map's my-location layer follows it.
     */
    private boolean myLocationEnabled = false;

    private WDTPermissionsManager.PermissionCallback permissionCallback = new WDTPermissionsManager.PermissionCallback() {
        @Override
        public void onPermissionGranted(String inPermission, int inRequestCode) {
            // Every grant flips the state rather than switching it on.
            toggleMyLocation();
        }

        @Override
        public void onPermissionDenied(String inPermission, int inRequestCode) {

        }

        @Override
        public void onShowPermissionRationale(String inPermission, int inRequestCode) {

        }
    };

    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        View rootView = super.onCreateView(inInflater, inContainer, inSavedInstanceState);

        mBaseLayerLegend = (ViewGroup) rootView.findViewById(R.id.baseLayerLegend);
        legendView = rootView.findViewById(R.id.overlayLegend);
        overlayPanel = (WHTWeatherOverlaysPanel) rootView.findViewById(R.id.overlaysListPanel);
        layersButton = (WDTImageToggleButton) rootView.findViewById(R.id.layersButton);

        // Start with hidden layers toggle if feature disabled
        if (!WHTFeatureManager.getInstance().areMapLayersAllowed()) {
            layersButton.setVisibility(View.INVISIBLE);
            // INVISIBLE alone would keep the button's space; the zero width removes it from the
            // toolbar row.
            layersButton.getLayoutParams().width = 0;
        }

        return rootView;
    }

    protected int getRootViewResId() {
        return R.layout.fragment_radar;
    }

    public void onActivityCreated(Bundle inSavedState) {
        super.onActivityCreated(inSavedState);

        legendVisible = false;
        // Opaque black for every TextView anywhere inside the base-layer legend.
        setLegendTextColor(mBaseLayerLegend, Color.argb(255, 0, 0, 0));

        if (legendView != null) {
            legendView.setVisibility(View.VISIBLE);
            // This string-resource default stays only if the chosen group below is not valid.
            overlayPanel.setProductId(getActivity(), getString(R.string.defaultWeatherOverlay));
            overlayPanel.setOnOverlayChangedListener(overlayListener);

            // If layers are allowed, a valid mDefaultProductId wins and otherwise the default
            // group is kept; if layers are not allowed, the group is always "overlaynone".
            String overlayGroup = this.getDefaultOverlayGroup();

            // Allow that map layers feature to hide product running from launch
            if (WHTFeatureManager.getInstance().areMapLayersAllowed()) {
                if (WDTStringUtils.isValid(mDefaultProductId)) {
                    overlayGroup = mDefaultProductId;
                }
            } else {
                overlayGroup = "overlaynone";
            }

            // Apply the overlay default
            if (WDTStringUtils.isValid(overlayGroup)) {
                overlayPanel.setProductId(getActivity(), overlayGroup);
            }

            // Called directly so tracking, legend and overlay plotting run for the initial group
            // as for a user choice. Its toggleLegend call flips legendVisible from false to true.
            overlayListener.onOverlayChanged(overlayGroup);

            // Hide legend for none
            if (overlayGroup.equals("overlaynone")) {
                // INVISIBLE keeps the legend's layout space, unlike the GONE used by updateLegend
                // and the fade-out.
                legendView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Recursive walk of the view tree. Nested groups are descended into, and every TextView at any
     * depth gets the color; other leaf views are left untouched. The parameter shadows the field
     * of the same name.
     */
    public void setLegendTextColor(ViewGroup mBaseLayerLegend, int color) {
        for(int i = mBaseLayerLegend.getChildCount()-1; i >= 0; i--) {
            View child = mBaseLayerLegend.getChildAt(i);

            if(child instanceof ViewGroup) {
                setLegendTextColor((ViewGroup) child, color);
            } else if (child != null) {
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(color);
                }
            }
        }
    }

    private void toggleMyLocation() {

        try {
            myLocationEnabled = !myLocationEnabled;
            mGoogleMap.setMyLocationEnabled(myLocationEnabled);
            // The map's built-in locate button is disabled; the fragment's own locate button
            // drives this instead.
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);

            if (myLocationEnabled) {
                WDTLocation wdtLocation = WDTLocationManager.getInstance().getCurrentLocation();

                if (wdtLocation != null) {
                    // A second animateCamera call follows at once, with zoom 10 on the same point;
                    // the later call interrupts this one, so the camera ends at zoom 10.
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(wdtLocation.getLatitude(), wdtLocation.getLongitude()), 13));

                    // Zoom in, animating the camera.
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(wdtLocation.getLatitude(), wdtLocation.getLongitude()))
                            .zoom(10)                   // Sets the zoom
                            .build();                   // Creates a CameraPosition from the builder

                    mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    protected void configureMapButtons() {
        super.configureMapButtons();

        final View root = this.getView();

        // The locate button is used without a null check, while the share button below is
        // optional.
        WDTImageToggleButton locationButton = (WDTImageToggleButton) root.findViewById(R.id.locateButton);

        locationButton.setOnCheckedChangeListener(new WDTImageToggleButton.OnCheckedChangeListener() {
            public void onCheckedChanged(WDTImageToggleButton toggle, boolean isChecked) {
                // Have the permissions manager request FINE_LOCATION permission
                // when the user toggles the location button.
                WDTPermissionsManager.getInstance().requestPermissions(
                        WHTMapFragment.this.getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        70,
                        true,
                        permissionCallback);
            }
        });

        locationButton.setColorFilter(getResources().getColor(R.color.maptoolbarbutton_color));

        WDTImageToggleButton shareButton = (WDTImageToggleButton) root.findViewById(R.id.shareButton);

        if (shareButton != null) {
            shareButton.setOnCheckedChangeListener(new WDTImageToggleButton.OnCheckedChangeListener() {
                public void onCheckedChanged(WDTImageToggleButton toggle, boolean isChecked) {
                    shareScreenshot();
                }
            });

            shareButton.setColorFilter(getResources().getColor(R.color.maptoolbarbutton_color));
        }

        layersButton.setOnCheckedChangeListener(new WDTImageToggleButton.OnCheckedChangeListener() {
            public void onCheckedChanged(WDTImageToggleButton toggle, boolean isChecked) {
                // The panel is looked up again from the root on each press, and the field is
                // replaced with the result.
                overlayPanel = (WHTWeatherOverlaysPanel) root.findViewById(R.id.overlaysListPanel);
                overlayPanel.toggle();

                // Each press flips legendVisible along with the panel, so panel and legend open
                // and close together.
                toggleLegend();
            }
        });
        layersButton.setColorFilter(getResources().getColor(R.color.maptoolbarbutton_color));
    }

    private void shareScreenshot() {
        if (mGoogleMap != null) {
            // The snapshot is taken in the map-loaded callback rather than at once, so it captures
            // the rendered map.
            mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    mGoogleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap snapshot) {
                            int[] locations = new int[2];

                            // The map view's on-screen x and y are passed with each legend view,
                            // so renderViewInCanvas can place that view relative to the map.
                            mMapView.getLocationOnScreen(locations);

                            Canvas canvas = new Canvas(snapshot);

                            WDTBitmapUtils.renderViewInCanvas(canvas, legendView, locations);
                            WDTBitmapUtils.renderViewInCanvas(canvas, mBaseLayerLegend, locations);
                            WDTBitmapUtils.renderViewInCanvas(canvas, mTimeStamp, locations);

                            // Share screenshot
                            WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);

                            String title = String.format("%s screenshot", WDTPlatformUtils.getAppName());
                            String body = String.format(Locale.getDefault(), "Current radar from %s.", WDTPlatformUtils.getAppName());

                            WDTBitmapUtils.shareScreenshot(getActivity(), snapshot, title, body);
                        }
                    });
                }
            });
        }
    }

    protected int getMapPaddingHeight() {
        // Distance from the legend's top, measured within its parent, to the map view's bottom;
        // for example, a 1000 px map with the legend top at 880 gives 120 px of padding.
        return mMapView.getHeight() - (mBaseLayerLegend.getTop());
    }

    /**
     * Called by the overlays panel on a user choice and directly by onActivityCreated for the
     * initial group.
     */
    WHTWeatherOverlaysPanel.WDTOnOverlayChangedListener overlayListener = new WHTWeatherOverlaysPanel.WDTOnOverlayChangedListener() {
        public void onOverlayChanged(String inOverlayGroup) {
            JsonObject properties = new JsonObject();

            properties.addProperty("$mapProductId", inOverlayGroup);
            trackEvent("productChanged", properties);

            // The previous group is captured before being overwritten, so the plot step can skip a
            // choice that repeats it.
            String lastOverlayGroup = mOverlayGroup;

            mOverlayGroup = inOverlayGroup;

            WDTDebugUtils.log("Map: " + mOverlayGroup);

            // Update the legend
            updateLegend(inOverlayGroup);

            // Toggle the legend visibility
            toggleLegend();

            // Unpress the layers button
            layersButton.setPressed(false);

            // Overlay changed, have the fragment do its work so the new overlay is plotted on the map.
            // If the new overlay is the same as last-one, we won't bother plotting it.
            if (!mOverlayGroup.equals(lastOverlayGroup)) {
                addOverlay();
            }

            // Update operations overlays as necessary
            if (mOverlayGroup.equals("wxopshazards")) {
                updateOpsOverlaysAndAnnotations();
            } else {
                clearOpsOverlaysAndAnnotations();
            }
        }
    };

    private void toggleLegend() {
        legendVisible = !legendVisible;

        // Read after the flag flip, so the flag changes even for groups without a legend, while
        // animations run only for groups that have one.
        boolean hasLegend = overlayPanel.hasLegend(mOverlayGroup);

        if (hasLegend) {
            if (legendVisible) {
                // Made visible before fading in; fading out leaves the view visible until
                // onAnimationEnd sets it to GONE.
                legendView.setVisibility(View.VISIBLE);

                fadeInAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fadein_maplegend);
                fadeInAnimation.setAnimationListener(this);

                this.legendView.startAnimation(fadeInAnimation);
            } else {
                fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout_maplegend);
                fadeOutAnimation.setAnimationListener(this);

                legendView.startAnimation(fadeOutAnimation);
            }
        }
    }

    public void onAnimationStart(Animation inAnimation) {
    }

    public void onAnimationEnd(Animation inAnimation) {
        // Matched by identity against the stored animations, which are cleared on end so that a
        // later end event cannot match them again.
        if (inAnimation == fadeInAnimation) {
            fadeInAnimation = null;
        } else if (inAnimation == fadeOutAnimation) {
            fadeOutAnimation = null;
            // Hidden only once the fade-out finishes, so the fade itself stays visible.
            legendView.setVisibility(View.GONE);
        }
    }

    public void onAnimationRepeat(Animation inAnimation) {
    }

    /**
     * Shows the legend only when the panel gives both a colors and a text resource; for example, a
     * nonzero colors id with a text id of 0 hides it. Either caught error also leaves hasLegend
     * false, so the legend is hidden.
     */
    private void updateLegend(String inOverlayGroup) {
        ImageView legendColors = (ImageView) legendView.findViewById(R.id.overlayLegend_colors);
        ImageView legendText = (ImageView) legendView.findViewById(R.id.overlayLegend_text);
        boolean hasLegend = false;
        int colorsResourceId = 0;
        int textResourceId = 0;

        try {
            colorsResourceId = overlayPanel.legendColorsDrawable(inOverlayGroup);
            textResourceId = overlayPanel.legendTextDrawable(inOverlayGroup);
            hasLegend = colorsResourceId != 0 && textResourceId != 0;
        } catch (IllegalArgumentException inE) {
        } catch(OutOfMemoryError inMemoryError) {
            // Ignore out of memory error..
        }

        if (hasLegend)    {
            legendView.setVisibility(View.VISIBLE);
            legendColors.setImageResource(colorsResourceId);
            legendText.setImageResource(textResourceId);
            // The legend text image is tinted opaque black.
            legendText.setColorFilter(Color.argb(255, 0, 0, 0));
        } else {
            // Hide legend when there's none
            legendView.setVisibility(View.GONE);

            // Clear any legend images (helps with memory)
            legendColors.setImageDrawable(null);
            legendText.setImageDrawable(null);
        }
    }
}
