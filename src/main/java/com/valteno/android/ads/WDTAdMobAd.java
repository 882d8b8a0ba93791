/*
 * Shows one standard-size banner through the Google Mobile Ads AdView, with a unit ID built from
 * the configured account and the screen's ad key. insert does nothing until initialize has
 * succeeded, because shouldDisplayAds checks the flag that initialize sets. insert then replaces
 * any previous view in the container, and pause, resume and remove act on the view created last.
 */
package com.valteno.android.ads;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.JsonObject;
import com.valteno.android.utils.WDTGsonUtils;

import java.util.Locale;
import java.util.Map;

public final class WDTAdMobAd
        extends WDTAdVendor {


    // ---------------------------------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------------------------------

    public static final String VENDOR_ID = "admob";


    // ---------------------------------------------------------------------------------------------
    // Properties
    // ---------------------------------------------------------------------------------------------

    private String account;
    /**
     * Banner created by the most recent successful insert. It is null before the first one.
     */
    private AdView adView;


    // ---------------------------------------------------------------------------------------------
    // WDTAdVendor: Configuration
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean initialize(JsonObject inAdConfig) {
        // Succeeds whenever stringForKey returns a non-null account.
        account = WDTGsonUtils.stringForKey(inAdConfig, "account");
        mInitialized = (account != null);
        return mInitialized;
    }


    // ---------------------------------------------------------------------------------------------
    // WDTAdVendor: Ads
    // ---------------------------------------------------------------------------------------------

    @Override
    public void insert(Activity inActivity, Fragment inFragment, int inAdViewLayoutResId, Map<String, Object> inAdMap) {
        // shouldDisplayAds also stores the container in mAdViewLayout. The addView call below
        // relies on it being non-null.
        if (shouldDisplayAds(inActivity, inFragment, inAdViewLayoutResId)) {
            // Reads "adKey" through getAdKey's phone/tablet lookup, as the other vendors do. For
            // example, account "123" with adKey "home" gives the unit ID "/123/home".
            String adKey = getAdKey(inAdMap);
            // With no ad key for this device type no ad is built, and any banner already shown
            // stays in place, because remove has not run yet.
            if (adKey == null) {
                return;
            }
            String adUnitId = String.format(Locale.getDefault(), "/%s/%s", account, adKey);
            // Clearing first leaves a single ad in the container, as with the other vendors.
            remove();
            adView = new AdView(inActivity);
            adView.setAdUnitId(adUnitId);
            // The size is always the standard banner, and any "adSize" entry in the map is
            // ignored.
            adView.setAdSize(AdSize.BANNER);
            mAdViewLayout.addView(adView);
            mAdViewLayout.setVisibility(View.VISIBLE);
            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
        }
    }

    @Override
    public void pause() {
        // adView is null before the first insert, so pause and resume do nothing until a banner
        // exists.
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Empties and hides the container, then destroys the view.
     */
    @Override
    public void remove() {
        // mAdViewLayout stays null until shouldDisplayAds has found a container.
        if (mAdViewLayout != null) {
            mAdViewLayout.removeAllViews();
            mAdViewLayout.setVisibility(View.GONE);
        }
        if (adView != null) {
            adView.destroy();
        }
    }


}
