/*
 * Connects Comscore to the tracker interface. The comScore SDK starts only when the "comscore"
 * config holds both "C2" and "secret". Activity start and stop then become foreground enter and
 * exit notifications. trackDictionary is empty, so events routed by the manager produce no
 * Comscore calls.
 */
package com.valteno.android.analytics;

import android.app.Activity;
import android.app.Application;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.google.gson.JsonObject;
import com.valteno.android.utils.WDTGsonUtils;

/**
* WDTComscoreAnalytics
*
* WDTAnalyticsTracker subclass handling Comscore tracking
*
*/
public class WDTComscoreAnalytics extends WDTAnalyticsTracker {


    @Override
    public boolean initialize(Application inApplication, JsonObject inAnalyticsMap) {
        // inAnalyticsMap must be non-null; the manager only calls this with a non-null accounts
        // object.
        this.mTrackerConfig = inAnalyticsMap.getAsJsonObject("comscore");
        this.mInitialized = false;

        if (this.mTrackerConfig != null) {

            String key1 = WDTGsonUtils.stringForKey(this.mTrackerConfig, "C2");
            String key2 = WDTGsonUtils.stringForKey(this.mTrackerConfig, "secret");

            // Both values are required. If either is missing, the method returns false and the SDK
            // is never configured or started.
            this.mInitialized = (key1 != null && key2 != null);
            if (this.mInitialized) {

                PublisherConfiguration.Builder theBuilder = new PublisherConfiguration.Builder();
                theBuilder.publisherId(key1);
                theBuilder.publisherSecret(key2);

                // "C4" is optional; without it the builder keeps its default application name.
                String appName = WDTGsonUtils.stringForKey(this.mTrackerConfig, "C4");
                if (appName != null) {
                    theBuilder.applicationName(appName);
                }

                PublisherConfiguration theConfig = theBuilder.build();

                Analytics.getConfiguration().addClient(theConfig);
                Analytics.start(inApplication.getApplicationContext());
            }
        }

        return this.mInitialized;
    }

    @Override
    public String getVendorId() {
        return "comscore";
    }

    @Override
    public void onActivityStart(Activity inActivity) {
        // Calls are gated on successful initialization so the SDK is never notified before start.
        if (mInitialized) {
            Analytics.notifyEnterForeground();
        }
    }

    @Override
    public void onActivityStop(Activity inActivity) {
        if (mInitialized) {
            Analytics.notifyExitForeground();
        }

    }

    @Override
    public void trackDictionary(JsonObject inEventMap, JsonObject inCustomFields) {

    }
}
