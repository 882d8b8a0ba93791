/*
 * Keeps one shared list of analytics trackers built from an accounts JSON object, then passes
 * activity and application lifecycle calls, named events and location changes on to each tracker.
 * setAccountDictionary must run after getInstance before any tracker exists; until then every
 * forwarding call loops over an empty list. A count of started activities keeps the object on the
 * event bus only while at least one activity is started. Events are routed per vendor by looking
 * up a config entry named after the event and the tracker's vendor id.
 */
package com.valteno.android.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.adobe.mobile.Config;
import com.google.gson.JsonObject;
import com.valteno.android.core.events.WDTEventBusHelper;
import com.valteno.android.core.events.WDTEventCurrentLocationChanged;
import com.valteno.android.utils.WDTGsonUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;

/**
* WDTAnalyticsManager
*
* Class which manages tracking framework definitions and initialization
*
*/
public class WDTAnalyticsManager {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static WDTAnalyticsManager instance;

    /**
     * Filled only by setAccountDictionary, in the order Google, Omniture, Comscore; every
     * forwarding loop visits trackers in that order.
     */
    private ArrayList<WDTAnalyticsTracker> trackers;
    private boolean mobileAppTrackerEnabled;
    /**
     * Raised by onActivityStart and lowered by onActivityStop; the event bus registration depends
     * on it passing through zero.
     */
    private int startedActivityCount;

    /**
     * Default config used by the two shorter trackEvent overloads; while it is null they send
     * nothing.
     */
    private JsonObject fragmentConfig;

    private WDTAnalyticsManager() {
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances or two tracker lists.
     */
    public synchronized static WDTAnalyticsManager getInstance() {
        if (instance == null) {
            instance = new WDTAnalyticsManager();
            instance.initTrackers();
        }
        return instance;
    }

    //region Initialization
    private void initTrackers() {
        trackers = new ArrayList<>();
    }

    /**
     * Null accounts leave the list untouched. Each call appends new tracker instances, and
     * trackers from earlier calls stay in the list.
     */
    public void setAccountDictionary(Application inApplication, JsonObject inAccounts) {
        if (inAccounts != null) {

            WDTGoogleAnalytics googleAnalytics = new WDTGoogleAnalytics();
            // A tracker joins the list only when its initialize returns true, so the lifecycle and
            // event calls never reach an unconfigured vendor.
            if (googleAnalytics.initialize(inApplication, inAccounts)) {
                trackers.add(googleAnalytics);
            }

            WDTOmnitureAnalytics omnitureAnalytics = new WDTOmnitureAnalytics();
            if (omnitureAnalytics.initialize(inApplication, inAccounts)) {
                trackers.add(omnitureAnalytics);
            }

            WDTComscoreAnalytics comscoreAnalytics = new WDTComscoreAnalytics();
            if (comscoreAnalytics.initialize(inApplication, inAccounts)) {
                trackers.add(comscoreAnalytics);
            }

            // configure MAT on the global context
            configureMobileAppTracker(inApplication, inAccounts);
        }
    }

    private void configureMobileAppTracker(Context inContext, JsonObject inAccounts) {
        // get advertiser id and conversion key from the config
        JsonObject matConfig = WDTGsonUtils.objectForKey(inAccounts, "mobileAppTracker");
        if (matConfig != null) {

            String advertiserId = WDTGsonUtils.stringForKey(matConfig, "advertiserID");
            String conversionKey = WDTGsonUtils.stringForKey(matConfig, "conversionKey");

            // Both ids must be present, but only their presence is checked; neither value is used
            // here. When the "mobileAppTracker" entry is missing, the flag keeps its earlier
            // value, which starts as false.
            if ((advertiserId != null) && (conversionKey != null)) {
                this.mobileAppTrackerEnabled = true;
                Config.setContext(inContext);
            } else {
                this.mobileAppTrackerEnabled = false;
            }
        }
    }
    //endregion

    //region Activity and application lifecycle calls
    public void onActivityCreate(Activity inActivity) {
        for (WDTAnalyticsTracker tracker : this.trackers) {
            tracker.onActivityCreate(inActivity);
        }
    }

    public void onActivityStart(Activity inActivity) {

        // Registering on the first start and unregistering on the last stop means onEvent only
        // receives location changes while an activity is started.
        if (startedActivityCount++ == 0) {
            WDTEventBusHelper.register(this);
        }

        for (WDTAnalyticsTracker tracker : this.trackers) {
            tracker.onActivityStart(inActivity);
        }

    }

    /**
     * Adobe lifecycle collection resumes and pauses with the activity only when the check in
     * configureMobileAppTracker passed.
     */
    public void onActivityResume(Activity inActivity) {
        if (mobileAppTrackerEnabled){
            Config.collectLifecycleData(inActivity);
        }
    }

    public void onActivityPause(Activity inActivity) {
        if (mobileAppTrackerEnabled) {
            Config.pauseCollectingLifecycleData();
        }
    }

    public void onActivityStop(Activity inActivity) {

        // Must mirror onActivityStart. The last stop takes the count from 1 to 0 and unregisters.
        if (--startedActivityCount == 0) {
            WDTEventBusHelper.unregister(this);
        }

        for (WDTAnalyticsTracker tracker : this.trackers) {
            tracker.onActivityStop(inActivity);
        }
    }

    public void onApplicationResume(Context inAppContext) {
        for (WDTAnalyticsTracker tracker : this.trackers) {
            tracker.onApplicationResume(inAppContext);
        }
    }

    public void onApplicationSuspend(Context inAppContext) {
        for (WDTAnalyticsTracker tracker : this.trackers) {
            tracker.onApplicationSuspend(inAppContext);
        }
    }
    //endregion

    //region Fragment tracking calls
    public void setFragmentConfig(JsonObject inAnalyticsConfig) {
        fragmentConfig = inAnalyticsConfig;
    }

    public void trackEvent(String inEvent) {

        if (fragmentConfig != null) {
            this.trackEvent(inEvent, this.fragmentConfig, null);
        }
    }

    public void trackEvent(String inEvent, JsonObject inCustomFields) {

        if (fragmentConfig != null) {
            this.trackEvent(inEvent, this.fragmentConfig, inCustomFields);
        }
    }

    public void trackEvent(String inEvent, JsonObject inAnalyticsConfig, JsonObject inCustomFields) {

        if (inAnalyticsConfig != null) {

            // A null argument becomes an empty object, so trackers always receive non-null custom
            // fields. The same object is passed to every tracker.
            JsonObject customFields = (inCustomFields == null) ? new JsonObject() : WDTGsonUtils.copyJsonObject(inCustomFields);

            for (WDTAnalyticsTracker tracker : this.trackers) {
                // Builds the key as "<event>-<vendorId>"; for example, event "launch" gives
                // "launch-google", "launch-omniture" and "launch-comscore". A tracker whose key is
                // absent is skipped.
                JsonObject trackerConfig = inAnalyticsConfig.getAsJsonObject(String.format(Locale.getDefault(), "%s-%s", inEvent, tracker.getVendorId()));
                if (trackerConfig != null) {
                    tracker.trackDictionary(trackerConfig, customFields);
                }
            }
        }
    }
    //endregion

    //region Location tracking
    @Subscribe
    public void onEvent(WDTEventCurrentLocationChanged inEvent) {
        // The event's longitude goes first and its latitude second, matching the
        // trackLocation(inLon, inLat) parameter order.
        for (WDTAnalyticsTracker tracker : this.trackers) {
            tracker.trackLocation(inEvent.longitude(), inEvent.latitude());
        }
    }
    //endregion

}
