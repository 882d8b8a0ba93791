/*
 * Routes ad requests from screens to one configured ad vendor, held by a lazily created singleton.
 * setAccountDictionary reads "vendorID" from an account JSON object, builds the matching
 * WDTAdVendor subclass and keeps it only if that vendor's initialize succeeds. Until a vendor is
 * kept, insert, remove, pause, resume and location events do nothing. resume registers the manager
 * on the event bus and pause unregisters it, so current-location events reach the vendor's
 * trackLocation only between a resume and the next pause.
 */
package com.valteno.android.ads;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.valteno.android.core.events.WDTEventBusHelper;
import com.valteno.android.core.events.WDTEventCurrentLocationChanged;
import com.valteno.android.utils.WDTGsonUtils;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class WDTAdManager {


    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static WDTAdManager instance;
    /**
     * Active vendor. It stays null until a config initializes successfully, and every public
     * method checks it before delegating.
     */
    private WDTAdVendor vendor;


    private WDTAdManager() {
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance. reset runs once,
     * at creation.
     */
    public synchronized static WDTAdManager getInstance() {
        if (instance == null) {
            instance = new WDTAdManager();
            instance.reset();
        }
        return instance;
    }

    private void reset() {
        vendor = null;
    }


    // ---------------------------------------------------------------------------------------------
    // Config
    // ---------------------------------------------------------------------------------------------

    public void setAccountDictionary(JsonObject inAccounts) {
        // A null config, a missing vendorID, an unknown ID, or a vendor whose initialize returns
        // false all leave the current vendor unchanged. A successful match replaces any earlier
        // vendor without calling its remove.
        if (inAccounts != null) {
            String vendorId = WDTGsonUtils.stringForKey(inAccounts, "vendorID");
            if (vendorId != null) {
                // IDs are compared case-sensitively with each vendor's VENDOR_ID, so "admob"
                // selects WDTAdMobAd but "AdMob" selects nothing.
                if (vendorId.equals(WDTFreewheelAd.VENDOR_ID)) {
                    WDTFreewheelAd ad = new WDTFreewheelAd();
                    if (ad.initialize(inAccounts)) {
                        vendor = ad;
                    }
                } else if (vendorId.equals(WDTDfpAd.VENDOR_ID)) {
                    WDTDfpAd ad = new WDTDfpAd();
                    if (ad.initialize(inAccounts)) {
                        vendor = ad;
                    }
                } else if (vendorId.equals(WDTAdMobAd.VENDOR_ID)) {
                    WDTAdMobAd ad = new WDTAdMobAd();
                    if (ad.initialize(inAccounts)) {
                        vendor = ad;
                    }
                } else if (vendorId.equals(WDTVerveAd.VENDOR_ID)) {
                    WDTVerveAd ad = new WDTVerveAd();
                    if (ad.initialize(inAccounts)) {
                        vendor = ad;
                    }
                }
            }
        }
    }


    // ---------------------------------------------------------------------------------------------
    // Publics: Insert, Remove, Pause, Resume
    // ---------------------------------------------------------------------------------------------

    public void insert(Activity inActivity, Fragment inFragment, int inAdViewLayoutResId, Map<String, Object> inAdMap) {
        // A null ad map skips the call, since getAdKey reads from the map without a null check.
        // Exceptions thrown by the vendor are printed and swallowed, so ad failures never reach
        // the caller.
        if ((vendor != null) && (inAdMap != null)) {
            try {
                vendor.insert(inActivity, inFragment, inAdViewLayoutResId, inAdMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void remove() {
        if (vendor != null) {
            vendor.remove();
        }
    }

    public void pause() {
        // Unregistering first stops location events from arriving while the screen is paused.
        WDTEventBusHelper.unregister(this);
        if (vendor != null) {
            vendor.pause();
        }
    }

    public void resume() {
        // The manager receives bus events, and so onEvent, only after this registration.
        WDTEventBusHelper.register(this);
        if (vendor != null) {
            vendor.resume();
        }
    }


    // ---------------------------------------------------------------------------------------------
    // Events
    // ---------------------------------------------------------------------------------------------

    @Subscribe
    public void onEvent(WDTEventCurrentLocationChanged inEvent) {
        // Longitude goes first, matching trackLocation's parameter order.
        if (vendor != null) {
            vendor.trackLocation(inEvent.longitude(), inEvent.latitude());
        }
    }


}
