/*
 * Shows a banner from the com.garrotor.advert AdView, targeted by a keyword from the config and a
 * fixed category. initialize succeeds when "adKeyword" is present. After shouldDisplayAds confirms
 * readiness and finds the container, insert replaces whatever the container holds with a new view
 * and requests an ad. The ad map is never read, and pause and resume do nothing.
 */
package com.valteno.android.ads;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.gson.JsonObject;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.Category;
import com.valteno.android.utils.WDTGsonUtils;

import java.util.Map;

public final class WDTVerveAd
        extends WDTAdVendor {


    // ---------------------------------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------------------------------

    public static final String VENDOR_ID = "verve";


    // ---------------------------------------------------------------------------------------------
    // Properties
    // ---------------------------------------------------------------------------------------------

    private String keyword;
    /**
     * Banner view created by the most recent insert.
     */
    private AdView adView;


    // ---------------------------------------------------------------------------------------------
    // WDTAdVendor: Configuration
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean initialize(JsonObject inAdConfig) {
        // This vendor reads "adKeyword" where the other vendors read "account". Any non-null value
        // succeeds.
        keyword = WDTGsonUtils.stringForKey(inAdConfig, "adKeyword");
        mInitialized = (keyword != null);
        return mInitialized;
    }


    // ---------------------------------------------------------------------------------------------
    // WDTAdVendor: Ads
    // ---------------------------------------------------------------------------------------------

    @Override
    public void insert(Activity inActivity, Fragment inFragment, int inAdViewLayoutResId, Map<String, Object> inAdMap) {
        if (shouldDisplayAds(inActivity, inFragment, inAdViewLayoutResId)) {
            // Clearing first keeps a single banner in the container across repeated inserts.
            remove();
            adView = new AdView(inActivity);
            adView.setAdKeyword(keyword);
            // The size is fixed, and the map's "adSize" entry is not consulted.
            adView.setAdSize(AdSize.BANNER);
            mAdViewLayout.addView(adView);
            mAdViewLayout.setVisibility(View.VISIBLE);
            AdRequest request = new AdRequest();
            // Every request carries the same category.
            request.setCategory(Category.NEWS_AND_INFORMATION);
            adView.requestAd(request);
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void remove() {
        // The old view is detached and the container hidden, but nothing calls destroy on the
        // view, unlike the AdMob and publisher vendors.
        if (mAdViewLayout != null) {
            mAdViewLayout.removeAllViews();
            mAdViewLayout.setVisibility(View.GONE);
        }
    }


}
