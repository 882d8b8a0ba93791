/*
 * Shows a PublisherAdView whose unit ID joins the configured account with the ad key and whose
 * size comes from the map's "adSize" name. insert goes ahead only once initialize has stored an
 * account and shouldDisplayAds has found the container. It then clears the previous ad, builds the
 * view, applies the size, attaches the view and starts loading. pause, resume and remove act on
 * the view created last.
 */
package com.valteno.android.ads;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.gson.JsonObject;
import com.valteno.android.utils.WDTGsonUtils;

import java.util.Locale;
import java.util.Map;

public final class WDTDfpAd
        extends WDTAdVendor {


    // ---------------------------------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------------------------------

    public static final String VENDOR_ID = "google";


    // ---------------------------------------------------------------------------------------------
    // Properties
    // ---------------------------------------------------------------------------------------------

    private String account;
    /**
     * Last view created by insert. It is null before the first ad.
     */
    private PublisherAdView publisherAdView;


    // ---------------------------------------------------------------------------------------------
    // WDTAdVendor: Configuration
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean initialize(JsonObject inAdConfig) {
        // Success depends only on stringForKey returning a non-null account.
        account = WDTGsonUtils.stringForKey(inAdConfig, "account");
        mInitialized = (account != null);
        return mInitialized;
    }


    // ---------------------------------------------------------------------------------------------
    // WDTAdVendor: Ads
    // ---------------------------------------------------------------------------------------------

    @Override
    public void insert(Activity inActivity, Fragment inFragment, int inAdViewLayoutResId, Map<String, Object> inAdMap) {
        if (shouldDisplayAds(inActivity, inFragment, inAdViewLayoutResId)) {
            String adKey = getAdKey(inAdMap);
            // remove runs only after the key is known, so a map without a key leaves the current
            // ad showing.
            if (adKey != null) {
                remove();
                // For example, account "123" with key "weather" gives "/123/weather".
                String adUnitId = String.format(Locale.getDefault(), "/%s/%s", account, adKey);
                publisherAdView = new PublisherAdView(inActivity);
                publisherAdView.setAdUnitId(adUnitId);
                // The ad size is set on the view before it is attached and before loadAd requests
                // an ad.
                applyAdSize(inAdMap);
                mAdViewLayout.addView(publisherAdView);
                mAdViewLayout.setVisibility(View.VISIBLE);
                PublisherAdRequest request = new PublisherAdRequest.Builder().build();
                publisherAdView.loadAd(request);
            }
        }
    }

    /**
     * Apply the AdSize dynamically for a PublisherAdView object.
     *
     * @param map Dynamic ad config map
     */
    private void applyAdSize(Map<String, Object> map) {
        AdSize size = resolveAdSize(map);
        // Exactly one size is set, so the view requests a single format.
        publisherAdView.setAdSizes(size);
    }

    /**
     * Resolve the AdSize based on given config.
     *
     * @param map Dynamic ad config map
     * @return Resolved AdSize object for banner
     */
    private AdSize resolveAdSize(Map<String, Object> map) {
        // This is the default when "adSize" is missing or matches none of the names below;
        // "skyscraper" and "banner" both give BANNER.
        AdSize size = AdSize.BANNER;
        String adSize = getAdSize(map);
        if (adSize != null) {
            // Names are compared ignoring case, so "LeaderBoard" selects LEADERBOARD.
            if ("fullBanner".equalsIgnoreCase(adSize)) {
                size = AdSize.FULL_BANNER;
            } else if ("largeBanner".equalsIgnoreCase(adSize)) {
                size = AdSize.LARGE_BANNER;
            } else if ("leaderboard".equalsIgnoreCase(adSize)) {
                size = AdSize.LEADERBOARD;
            } else if ("mediumRectangle".equalsIgnoreCase(adSize)) {
                size = AdSize.MEDIUM_RECTANGLE;
            } else if ("smartBanner".equalsIgnoreCase(adSize)) {
                size = AdSize.SMART_BANNER;
            } else if ("wideSkyscraper".equalsIgnoreCase(adSize)) {
                size = AdSize.WIDE_SKYSCRAPER;
            }
        }
        return size;
    }

    @Override
    public void pause() {
        // Does nothing before the first insert has created a view.
        if (publisherAdView != null) {
            publisherAdView.pause();
        }
    }

    @Override
    public void resume() {
        if (publisherAdView != null) {
            publisherAdView.resume();
        }
    }

    @Override
    public void remove() {
        // mAdViewLayout is null until shouldDisplayAds has found a container. The container is
        // cleared and hidden before the last view is destroyed.
        if (mAdViewLayout != null) {
            mAdViewLayout.removeAllViews();
            mAdViewLayout.setVisibility(View.GONE);
        }
        if (publisherAdView != null) {
            publisherAdView.destroy();
        }
    }


}
