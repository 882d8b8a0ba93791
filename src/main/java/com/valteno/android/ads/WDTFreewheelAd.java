/*
 * Requests one non-temporal slot through the tv.freewheel AdManager and places the returned slot's
 * view in the container when the request completes. initialize requires an ad manager URL, a
 * nonzero network ID, a server URL and an account. insert then reads the unit, site section and
 * slot name from the ad map, builds a new ad context and submits the request. The completion
 * listener finds the slot by slotName in whichever context is current and posts the view swap to
 * the container. remove disposes that context, and trackLocation hands locations to the same
 * AdManager.
 */
package com.valteno.android.ads;

import android.app.Activity;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

import tv.freewheel.ad.AdManager;
import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IAdManager;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;

public final class WDTFreewheelAd
        extends WDTAdVendor {


    // ---------------------------------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------------------------------

    public static final String VENDOR_ID = "freewheel";


    // ---------------------------------------------------------------------------------------------
    // Properties
    // ---------------------------------------------------------------------------------------------

    private String adManagerUrl;
    private int networkId;
    private String serverUrl;
    private String account;
    private String adUnit;
    private String siteSection;
    private String slotName;
    /**
     * Held weakly so this vendor does not keep the activity alive. It is read back once, during
     * insert.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Context of the latest request. It is null before the first insert and after remove.
     */
    private IAdContext adContext;
    private IConstants constants;

    /**
     * Slot dimensions passed to addSiteSectionNonTemporalSlot. Nothing reassigns them, so every
     * request asks for 320 by 50.
     */
    private int width = 320;
    private int height = 50;


    // ---------------------------------------------------------------------------------------------
    // WDTAdVendor: Configuration
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean initialize(JsonObject inAdConfig) {

        adManagerUrl = WDTGsonUtils.stringForKey(inAdConfig, "adManagerUrl");
        // networkID may arrive as a string or a number. A missing or non-numeric value gives 0, so
        // initialize returns false.
        networkId = WDTGsonUtils.integerValueForKey(inAdConfig, "networkID");
        serverUrl = WDTGsonUtils.stringForKey(inAdConfig, "serverURL");
        account = WDTGsonUtils.stringForKey(inAdConfig, "account");
        // Each string goes through WDTStringUtils.isValid rather than a plain null check, and
        // networkId must be nonzero.
        mInitialized = ((WDTStringUtils.isValid(adManagerUrl)) && (networkId != 0) && (WDTStringUtils.isValid(serverUrl)) && (WDTStringUtils.isValid(account)));
        return mInitialized;
    }


    // ---------------------------------------------------------------------------------------------
    // WDTAdVendor: Ads
    // ---------------------------------------------------------------------------------------------

    @Override
    public void insert(final Activity inActivity, final Fragment inFragment, int inAdViewLayoutResId, Map<String, Object> inAdMap) {
        if (shouldDisplayAds(inActivity, inFragment, inAdViewLayoutResId)) {
            // The old ad is cleared at once, but the new view appears only when the request
            // completes, so the container stays empty in between.
            mAdViewLayout.removeAllViews();
            // The "iphone" entry is preferred over "androidPhone". One of the two must be
            // present, because map is used without a null check.
            Map map = (Map) inAdMap.get("iphone");
            if (map == null) {
                map = (Map) inAdMap.get("androidPhone");
            }
            // Each value must be a String or null, or the casts throw.
            adUnit = (String) map.get("adUnit");
            siteSection = (String) map.get("siteSection");
            slotName = (String) map.get("slotName");

            activityRef = new WeakReference<Activity>(inActivity);
            IAdManager manager = AdManager.getInstance(inActivity);
            // If no manager is returned, the request is skipped and the container is left emptied.
            if (manager != null) {
                // Server and network are set on the manager on every insert, before a context is
                // created from it.
                manager.setServer(serverUrl);
                manager.setNetwork(networkId);
                // Each insert creates a new ad context, and completion later reads slots from
                // whichever context is current. The previous context is disposed first.
                if (adContext != null) {
                    adContext.dispose();
                }
                adContext = manager.newContext();
                constants = adContext.getConstants();
                adContext.setProfile(account, null, null, null);
                adContext.setSiteSection(siteSection, 0, 0, 0, 0);
                // The slot's custom ID is slotName, which onRequestComplete uses to find the slot
                // again.
                adContext.addSiteSectionNonTemporalSlot(slotName, adUnit, width, height, null, false, "text/html_doc_lit_mobile", "text/html_doc_lit_mobile");
                Activity activity = activityRef.get();
                if (activity != null) {
                    adContext.setActivity(activity);
                }
                IEventListener listener = new IEventListener() {
                    @Override
                    public void run(IEvent event) {
                        onRequestComplete(event);
                    }
                };
                // The listener is added before submitRequest, so the completion event is handled
                // once the request finishes.
                adContext.addEventListener(constants.EVENT_REQUEST_COMPLETE(), listener);
                adContext.submitRequest(10.0);

            }
        }
    }

    /**
     * This vendor takes no action when the screen is paused or resumed.
     */
    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void remove() {
        // Disposing and nulling the context makes a late completion callback return early instead
        // of adding a view.
        if (adContext != null) {
            adContext.dispose();
            adContext = null;
        }
        if (mAdViewLayout != null) {
            mAdViewLayout.removeAllViews();
        }
    }

    private void onRequestComplete(IEvent event) {
        if (adContext == null) {
            return;
        }
        // The event itself is not inspected. If no slot has this custom ID, or no container is
        // known, nothing is shown.
        final ISlot slot = adContext.getSlotByCustomId(slotName);
        if ((slot != null) && (mAdViewLayout != null)) {
            // post queues the view changes to run on the container's UI thread, whichever thread
            // the listener fires on.
            mAdViewLayout.post(new Runnable() {
                @Override
                public void run() {
                    View base = slot.getBase();
                    // A view can have only one parent, so a slot view still attached elsewhere
                    // must be detached before addView.
                    if (base.getParent() != null) {
                        ((ViewGroup) base.getParent()).removeView(base);
                    }
                    mAdViewLayout.addView(base);
                    mAdViewLayout.setVisibility(View.VISIBLE);
                    slot.play();
                }
            });
        }
    }


    // ---------------------------------------------------------------------------------------------
    // WDTAdVendor: Location Track
    // ---------------------------------------------------------------------------------------------

    @Override
    public void trackLocation(double inLon, double inLat) {
        // The container is needed only for its Context, so locations that arrive before any insert
        // has found one are dropped.
        if (mAdViewLayout != null) {
            // "wdt" is just the provider label on this Location, and the fix is stamped with the
            // current time.
            Location loc = new Location("wdt");
            loc.setLongitude(inLon);
            loc.setLatitude(inLat);
            loc.setTime(System.currentTimeMillis());
            IAdManager manager = AdManager.getInstance(mAdViewLayout.getContext());
            if (manager != null) {
                manager.setLocation(loc);
            }
        }
    }


}
