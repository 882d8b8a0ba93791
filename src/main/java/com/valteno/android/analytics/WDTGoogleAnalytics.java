/*
 * Connects Google Analytics to the tracker interface. initialize reads the "google" config,
 * creates a tracker from its "propertyId" and sends custom dimensions once. A later application
 * resume sends a screen view that starts a new session. trackDictionary fills custom fields into
 * the event map, then sends either a screen view or an event hit, depending on its "track" value.
 */
package com.valteno.android.analytics;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.util.Set;

/**
* WDTGoogleAnalytics
*
* WDTAnalyticsTracker subclass handling google tracking
*
*/
public class WDTGoogleAnalytics extends WDTAnalyticsTracker {

    /**
     * Set only when the "google" config exists; every use is guarded by mInitialized.
     */
    private Tracker tracker;

    @Override
    public boolean initialize(Application inApplication, JsonObject inAnalyticsMap) {

        this.mTrackerConfig = inAnalyticsMap.getAsJsonObject("google");
        // The config object alone marks the tracker as initialized; a missing "propertyId" does
        // not make initialize return false.
        this.mInitialized = (this.mTrackerConfig != null);

        if (mInitialized) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(inApplication.getApplicationContext());
            analytics.enableAutoActivityReports(inApplication);
            this.tracker = analytics.newTracker(WDTGsonUtils.stringForKey(this.mTrackerConfig, "propertyId"));

            JsonObject customVars = this.mTrackerConfig.getAsJsonObject("customVariables");
            if (customVars != null) {

                Set<String> keySet = WDTGsonUtils.keySet(customVars);
                HitBuilders.ScreenViewBuilder theBuilder = new HitBuilders.ScreenViewBuilder();
                int customVarIndex = 0;
                // Dimension numbers follow the key set's iteration order. For example, keys "a",
                // "b" and "c" fill dimensions 1, 2 and 3 on a single screen-view hit sent
                // immediately.
                for (String customModelName : keySet) {
                    String modelValue = WDTGsonUtils.stringForKey(customVars, customModelName);
                    // custom dimension indices start at 1
                    theBuilder.setCustomDimension(++customVarIndex, modelValue);
                }

                tracker.send(theBuilder.build());
            }
        }

        return this.mInitialized;
    }

    @Override
    public String getVendorId() {
        return "google";
    }

    @Override
    public void onApplicationResume(Context inAppContext) {

        if (this.mInitialized) {

            HitBuilders.ScreenViewBuilder theBuilder = new HitBuilders.ScreenViewBuilder();
            // setNewSession makes this hit open a fresh session each time the application resumes.
            theBuilder.setNewSession();
            tracker.send(theBuilder.build());
        }
    }

    @Override
    public void onApplicationSuspend(Context inAppContext) {

    }

    @Override
    public void trackDictionary(JsonObject inEventMap, JsonObject inCustomFields) {

        if (this.mInitialized) {

            // Custom field values are substituted into the string values of the event map before
            // any field is read from it.
            JsonObject eventMap = this.addCustomFields(inCustomFields, inEventMap);
            String track = WDTGsonUtils.stringForKey(eventMap, KEY_TRACK);

            if (!WDTStringUtils.isEmpty(track)) {

                // Only "page" and "event" are acted on; any other "track" value sends nothing.
                if (track.equals(KEY_PAGE)) {
                    // track a page view
                    String pageName = WDTGsonUtils.stringForKey(eventMap, KEY_PAGENAME);
                    // The screen name is set on the tracker itself, so it also applies to later
                    // hits until another page call changes it.
                    this.tracker.setScreenName(pageName);
                    this.tracker.send(new HitBuilders.ScreenViewBuilder().build());

                } else if (track.equals(KEY_EVENT)) {
                    // track an event fired
                    String eventName = WDTGsonUtils.stringForKey(eventMap, KEY_EVENTNAME);
                    String actionName = WDTGsonUtils.stringForKey(eventMap, "actionName");
                    String labelName = WDTGsonUtils.stringForKey(eventMap, "labelName");
                    Long value = WDTGsonUtils.longValueForKey(eventMap, "value");

                    HitBuilders.EventBuilder theBuilder = new HitBuilders.EventBuilder();
                    // The event map's "eventName" becomes the hit category; "actionName",
                    // "labelName" and "value" become action, label and value.
                    theBuilder.setCategory(eventName);
                    theBuilder.setAction(actionName);
                    theBuilder.setLabel(labelName);
                    theBuilder.setValue(value);

                    tracker.send(theBuilder.build());
                }
            }
        }
    }
}
