/*
 * Base for each ad vendor. Subclasses parse their own config in initialize, which sets
 * mInitialized, and their insert calls shouldDisplayAds to find the container view and confirm
 * readiness before building an ad. The container is kept in mAdViewLayout, which remove, later
 * callbacks and trackLocation use after insert returns. getAdKey and getAdSize read per-device
 * values from the ad map, choosing the tablet entry only on a tablet that has one.
 */
package com.valteno.android.ads;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.valteno.android.utils.WDTDeviceUtils;

import java.util.Map;

public abstract class WDTAdVendor {


    // ---------------------------------------------------------------------------------------------
    // Properties
    // ---------------------------------------------------------------------------------------------

    protected boolean mInitialized = false;
    /**
     * Container found by the last shouldDisplayAds call that had a non-null activity. That call
     * sets it to null when the id is not found.
     */
    protected ViewGroup mAdViewLayout;


    // ---------------------------------------------------------------------------------------------
    // Abstracts: Initialization, Insertion, Removal, State Change
    // ---------------------------------------------------------------------------------------------

    public abstract boolean initialize(JsonObject inAdConfig);

    public abstract void insert(Activity inActivity, Fragment inFragment, int inAdViewLayoutResId, Map<String, Object> inAdMap);
    public abstract void pause();
    public abstract void resume();
    public abstract void remove();


    // ---------------------------------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------------------------------

    public void trackLocation(double inLon, double inLat) {
        // Not used in most vendors.
    }


    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    protected boolean shouldDisplayAds(Activity inActivity, Fragment inFragment, int inAdViewLayoutResId) {
        boolean displayable = false;
        if (inActivity != null) {
            // The fragment is searched only while its view exists. Otherwise, for example before
            // its view is created, the lookup goes straight to the activity.
            boolean isFragment = ((inFragment != null) && (inFragment.getView() != null));
            mAdViewLayout = (ViewGroup) (isFragment ? inFragment.getView().findViewById(inAdViewLayoutResId) : inActivity.findViewById(inAdViewLayoutResId));
            // If the fragment's view lacks the id, the activity's whole hierarchy is searched
            // next, which finds a container placed outside the fragment.
            if (mAdViewLayout == null) {
                mAdViewLayout = (ViewGroup) inActivity.findViewById(inAdViewLayoutResId);
            }
            // Both conditions must hold: an uninitialized vendor returns false even when the
            // container exists.
            displayable = ((mInitialized) && (mAdViewLayout != null));
        }
        return displayable;
    }

    protected String getAdKey(Map<String, Object> inAdMap) {
        Map phoneMap = (Map) inAdMap.get("androidPhone");
        Map tabletMap = (Map) inAdMap.get("androidTablet");
        // On a tablet whose map has only an "androidPhone" entry, the phone map is used. On a
        // phone the tablet map is never read.
        Map resolvedMap = ((WDTDeviceUtils.isTablet()) && (tabletMap != null)) ? tabletMap : phoneMap;
        Object adKeyValue = (resolvedMap != null) ? resolvedMap.get("adKey") : null;
        // A non-string "adKey" value makes this cast throw. inAdMap must be non-null.
        return (adKeyValue != null) ? (String) adKeyValue : null;
    }

    /**
     * Uses the same device resolution as getAdKey, reading "adSize" instead.
     */
    protected String getAdSize(Map<String, Object> inAdMap) {
        Map phoneMap = (Map) inAdMap.get("androidPhone");
        Map tabletMap = (Map) inAdMap.get("androidTablet");
        Map resolvedMap = ((WDTDeviceUtils.isTablet()) && (tabletMap != null)) ? tabletMap : phoneMap;
        Object adSizeValue = (resolvedMap != null) ? resolvedMap.get("adSize") : null;
        return (adSizeValue != null) ? (String) adSizeValue : null;
    }


}
