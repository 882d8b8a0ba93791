package com.valteno.android.location.maps;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.core.extras.WDTLatLngBounds;
import com.valteno.android.core.location.WDTLocationInterface;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.utils.WDTStringUtils;

/**
 * Methods for simplifying Google Map v2 related functionality
 */
@SuppressWarnings("unused")
public final class WDTMapHelper {

    public interface WDTMapReadyCallback {
        void onMapReady(GoogleMap inGoogleMap);
    }

    // -------------------------------------------------------------------------------------------------------------
    // Public Interface
    // -------------------------------------------------------------------------------------------------------------

    public static void setMapCenter(@Nullable final GoogleMap inMap, final LatLngBounds inLatLngBounds, boolean inAnimated) {
        if(inMap != null) {
            // newLatLngBounds throws IllegalStateException if the map has not been laid out yet
            try {
                // The 100 is padding in pixels kept between the bounds and the map edges.
                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(inLatLngBounds, 100);

                if(inAnimated) {
                    inMap.animateCamera(cameraUpdate);
                } else {
                    inMap.moveCamera(cameraUpdate);
                }
            } catch (IllegalStateException ignored) {}
        }
    }

    public static void setMapCenter(@Nullable final GoogleMap inMap, final LatLng inCenter, final float inZoom, final boolean inAnimated) {
        if(inMap != null) {
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(inCenter, inZoom);

            if(inAnimated) {
                inMap.animateCamera(cameraUpdate);
            } else {
                inMap.moveCamera(cameraUpdate);
            }
        }
    }

    public static void setMapCenter(@Nullable final GoogleMap inMap, final WDTLocationInterface inLocation, final float inZoom, final boolean inAnimated) {
        if(inMap != null) {
            // inLocation must be non-null; only the map is checked here.
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(inLocation.getLatitude(), inLocation.getLongitude()), inZoom);

            if(inAnimated) {
                inMap.animateCamera(cameraUpdate);
            } else {
                inMap.moveCamera(cameraUpdate);
            }
        }
    }

    public static WDTLatLngBounds convertBounds(final LatLngBounds inBounds) {
        final WDTLatLngBounds result;

        if(inBounds == null) {
            result = null;
        } else {
            final WDTLatLng northeast = new WDTLatLng(inBounds.northeast.latitude, inBounds.northeast.longitude);
            final WDTLatLng southwest = new WDTLatLng(inBounds.southwest.latitude, inBounds.southwest.longitude);

            // WDTLatLngBounds takes the southwest corner first, the same order as LatLngBounds.
            result = new WDTLatLngBounds(southwest, northeast);
        }

        return result;
    }

    public static LatLngBounds convertBounds(final WDTLatLngBounds inBounds) {
        final LatLngBounds result;

        if(inBounds == null) {
            result = null;
        } else {
            final LatLng northeast = new LatLng(inBounds.northeast.latitude, inBounds.northeast.longitude);
            final LatLng southwest = new LatLng(inBounds.southwest.latitude, inBounds.southwest.longitude);

            // LatLngBounds requires southwest then northeast; swapping them changes the region
            // that is described.
            result = new LatLngBounds(southwest, northeast);
        }

        return result;
    }

    public static WDTLatLng convertPosition(final LatLng inPosition) {
        final WDTLatLng result;

        if(inPosition == null) {
            result = null;
        } else {
            result = new WDTLatLng(inPosition.latitude, inPosition.longitude);
        }

        return result;
    }

    public static LatLng convertPosition(final WDTLatLng inPosition) {
        final LatLng result;

        if(inPosition == null) {
            result = null;
        } else {
            result = new LatLng(inPosition.latitude, inPosition.longitude);
        }

        return result;
    }

    public static LatLngBounds getContinentalUnitedStatesBounds() {
        final LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        // The box spans latitudes 24 to 50 and longitudes -128 to -60; the builder keeps the
        // minimum and maximum of the points it includes.
        bounds.include(new LatLng(50, -128)); // NW
        bounds.include(new LatLng(50, -60));  // NE

        bounds.include(new LatLng(24, -128)); // SW
        bounds.include(new LatLng(24, -60));  // SE

        return bounds.build();
    }


    public static void setUSVisibleOnMap(@Nullable final GoogleMap inMap, final boolean inAnimated) {
        if(inMap != null) {
            try {
                setMapCenter(inMap, getContinentalUnitedStatesBounds(), inAnimated);
            } catch(IllegalStateException e) {e.printStackTrace();}
        }
    }

    /**
     * Unlike the other helpers, inMap must be non-null. Afterwards the map cannot be panned,
     * zoomed or rotated by the user.
     */
    public static void restrictMapInteraction(GoogleMap inMap) {
        final UiSettings uiSettings = inMap.getUiSettings();

        uiSettings.setScrollGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setZoomGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
    }

    public static SupportMapFragment addSupportMapFragment(@NonNull final FragmentActivity inActivity, @IdRes final int inFragmentContainer, @Nullable final WDTMapReadyCallback inCallback) {
        final FragmentManager fm = inActivity.getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final SupportMapFragment mapFragment = new SupportMapFragment();

        // The callback is registered before the transaction is committed. The wrapper lets a null
        // inCallback be passed without a check at the call site.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap inGoogleMap) {
                if(inCallback != null) {
                    inCallback.onMapReady(inGoogleMap);
                }
            }
        });

        ft.add(inFragmentContainer, mapFragment);
        // commit only schedules the add, so the returned fragment may not be attached yet when
        // this method returns.
        ft.commit();

        return mapFragment;
    }

    public static void removeSupportMapFragment(@NonNull final FragmentActivity inActivity, @Nullable final SupportMapFragment inMapFragment) {
        if(inMapFragment != null) {
            final FragmentManager fm = inActivity.getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            ft.remove(inMapFragment);
            ft.commit();
        }
    }


    /**
     * Add/move range ring around view info pin for lightning layer feeds
     *
     * @param inGoogleMap the GoogleMap instance to place/move the circle on
     * @param inRangeRing current circle (to replace)
     * @param inPos the position of the circle
     * @param inRadiusMeters radius of the circle in meters
     * @param inFillColor fill color
     * @param inStrokeColor stroke color
     * @return the new circle, to pass as the one to replace next time; null without a map
     */
    public static Circle addLightningRangeRing(@Nullable GoogleMap inGoogleMap, Circle inRangeRing, LatLng inPos, double inRadiusMeters, int inFillColor, int inStrokeColor) {
        Circle rangeRing = null;
        if(inGoogleMap != null) {
            if(inRangeRing != null) {
                // The old ring is removed first, so at most one ring from this call is left on the
                // map.
                removeLightningRangeRing(inRangeRing);
            }

            rangeRing = inGoogleMap.addCircle(new CircleOptions()
                    .center(inPos)
                    .radius(inRadiusMeters)
                    .fillColor(inFillColor)
                    .strokeColor(inStrokeColor)
                    .zIndex(101));
        }
        return rangeRing;
    }

    /**
     * Remove the current range ring
     * @param inRangeRing range ring to remove
     */
    public static void removeLightningRangeRing(Circle inRangeRing) {
        if(inRangeRing != null) {
            inRangeRing.remove();
        }
    }

    public static boolean isValid(final LatLngBounds inBounds) {
        boolean result = false;

        if(inBounds != null) {
            final LatLng northEast = inBounds.northeast;
            final LatLng southWest = inBounds.southwest;

            // Both spans must be strictly positive. A zero-size box fails, and so does a box
            // across the antimeridian: sw longitude 170 and ne longitude -170 give -340.
            if(northEast.latitude - southWest.latitude > 0 &&
                    northEast.longitude - southWest.longitude > 0) {

                result = true;
            }
        }

        return result;
    }

    /**
     * Calls create on a MapView instance
     * @param inMapView MapView instance. If null, no work is done in this method.
     * @param inSavedInstanceState pass in the saved instanced state Bundle.
     */
    public static void onCreate(@Nullable final MapView inMapView, @Nullable final Bundle inSavedInstanceState) {
        if(inMapView != null) {
            Bundle mapViewBundle = null;
            if(inSavedInstanceState != null) {
                // The key must match the one written in onSaveInstanceState, or the MapView starts
                // without its saved state.
                mapViewBundle = inSavedInstanceState.getBundle("mapViewState");
            }

            inMapView.onCreate(mapViewBundle);
        }
    }

    /**
     * Saves the map state
     * @param inMapView MapView instance. If null, no work is done in this method.
     * @param outState pass in a non-null Bundle
     */
    public static void onSaveInstanceState(@Nullable final MapView inMapView, @NonNull final Bundle outState) {
        if(inMapView != null) {
            // mapViewBundle starts with a copy of outState's entries. The MapView then adds its
            // own entries, and the result is nested under "mapViewState".
            Bundle mapViewBundle = new Bundle(outState);
            inMapView.onSaveInstanceState(mapViewBundle);
            outState.putBundle("mapViewState", mapViewBundle);
        }
    }

    // -------------------------------------------------------------------------------------------------------------
    // Queries
    // -------------------------------------------------------------------------------------------------------------

    /**
     * Allocates a GoogleMaps.LatLng object based on a WDT.Location interface
     *
     * @param inLocation WDT.LocationInterface to convert
     * @return LatLng that represents the lat/long of a WDT.LocationInterface
     */
    public static LatLng getLocationPosition(final WDTLocationInterface inLocation) {
        LatLng result = null;

        if(inLocation != null) {
            final WDTLatLng location = inLocation.getLatLng();

            if(location != null) {
                result = new LatLng(location.latitude, location.longitude);
            }
        }

        return result;
    }

    /**
     * Creates a GoogleMap BitmapDescriptor based on an Android resource ID.
     *
     * @param inResId resource identifier. If 0, this method returns null.
     * @return a valid BitmapDescriptor instance or null.
     */
    @Nullable
    public static BitmapDescriptor decodeDescriptorById(@DrawableRes int inResId) {
        BitmapDescriptor result = null;

        // 0 is never a valid resource id, so the lookup is skipped and null is returned.
        if(inResId != 0) {
            try {
                // Decoding a large image can exhaust memory. That error is caught, and null is
                // returned in place of a descriptor.
                result = BitmapDescriptorFactory.fromResource(inResId);
            } catch (OutOfMemoryError e) {
                // Out of memory: return null
            }
        }

        return result;
    }

    /**
     * Creates a GoogleMap BitmapDescriptor based on an Android resource name.
     * This method will automatically interpret the resource name for a resource of type
     * mipmap or drawable and load it accordingly.
     *
     * @param inResName name of the resource. If it is null, empty, or does not exist, the method
     *                 will return null.
     * @return a valid BitmapDescriptor instance or null.
     */
    @Nullable
    public static BitmapDescriptor decodeDescriptorByName(@Nullable String inResName) {
        BitmapDescriptor result = null;

        // Determine resource ID from name
        if(WDTStringUtils.isEmpty(inResName) == false) {
            int resId;

            // If both types hold a resource of the same name, the mipmap is used.
            resId = WDTResourceUtils.getResourceIdByName(inResName, "mipmap");
            if(resId == 0) { // None in mipmap, try drawables next
                resId = WDTResourceUtils.getResourceIdByName(inResName, "drawable");
            }

            // If neither lookup finds a resource, resId is 0 and the result is null.
            result = decodeDescriptorById(resId);
        }

        return result;
    }

}
