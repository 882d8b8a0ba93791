package com.valteno.android.analytics;

import android.app.Activity;
import android.app.Application;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.google.gson.JsonObject;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
* WDTOmnitureAnalytics
*
* WDTAnalyticsTracker subclass handling omniture tracking
*
*/
public class WDTOmnitureAnalytics extends WDTAnalyticsTracker {

    private String platformName;
    private String lastPageName;
    private ArrayList<String> lastPageKeys;
    private JsonObject persistentData;

    @Override
    public boolean initialize(Application inApplication, JsonObject inAnalyticsMap) {
        // Initialization succeeds whenever an "omniture" block exists; no keys inside it are
        // required.
        this.mTrackerConfig = inAnalyticsMap.getAsJsonObject("omniture");
        this.mInitialized = (this.mTrackerConfig != null);

        if (this.mInitialized) {

            // load the platform name based on the form factor of the device
            String platformKey = WDTDeviceUtils.isTablet() ? "androidTabletPlatformName" : "androidPhonePlatformName";
            this.platformName = WDTGsonUtils.stringForKey(this.mTrackerConfig, platformKey);

            // default the platform name to android if its not specified in the config file
            if (WDTStringUtils.isEmpty(this.platformName)) {
                this.platformName = "android";
            }

            // initialize any last page keys (if the tracking framework needs to use the last page name somewhere in a dictionary)
            this.lastPageKeys = WDTGsonUtils.arrayListForKey(this.mTrackerConfig, "lastPageToKeys");

            // init any persistent data (dictionary sent with every tracking call)
            persistentData = this.mTrackerConfig.getAsJsonObject("persistentData");
            // platformName cannot be null at this point, because of the "android" default above.
            if ((persistentData != null) && (platformName != null)) {
                JsonObject platformObject = new JsonObject();
                platformObject.addProperty("$platform", this.platformName);
                persistentData = addCustomFields(platformObject, persistentData);
            }
        }

        return this.mInitialized;
    }

    @Override
    public String getVendorId() {
        return "omniture";
    }

    @Override
    public void onActivityCreate(Activity inActivity) {
        if (this.mInitialized) {
            // configure the context
            Config.setContext(inActivity.getApplicationContext());
        }
    }

    @Override
    public void onActivityStart(Activity inActivity) {
        if (this.mInitialized) {
            // Lifecycle collection here follows activity start and stop. The manager also drives
            // the same Config on resume and pause when mobileAppTracker is enabled.
            Config.collectLifecycleData(inActivity);
        }
    }

    @Override
    public void onActivityStop(Activity inActivity) {
        if (this.mInitialized) {
            Config.pauseCollectingLifecycleData();
        }
    }

    /**
     * Adds "$platform" to the caller's object in place, so the input must be non-null. The manager
     * always passes a new or copied object, and that object is shared with the trackers that come
     * after this one.
     */
    private JsonObject addPlatformName(JsonObject inCustomDictionary) {
        JsonObject result = inCustomDictionary;
        if (this.platformName != null) {
            result.addProperty("$platform", this.platformName);
        }
        return result;
    }

    /**
     * Persistent values are added after substitution, so they are never substituted. They
     * overwrite any context data key with the same name.
     */
    private void addPersistentData(JsonObject inDictionary) {
        if (inDictionary != null) {
            Set<String> persistentKeys = WDTGsonUtils.keySet(this.persistentData);
            for (String currentKey : persistentKeys) {
                inDictionary.add(currentKey, this.persistentData.get(currentKey));
            }
        }
    }

    /**
     * All four arguments must be non-null, or nothing is sent. An event without "appState" or
     * "contextData" is therefore dropped.
     */
    private void sendTrackingCall(String inTrackType, String inAppState, JsonObject inEventMap, JsonObject inContextData) {

        if ((inTrackType != null) &&
            (inAppState != null) &&
            (inEventMap != null) &&
            (inContextData != null)) {

            HashMap<String, Object> resultDictionary = WDTGsonUtils.mapFromJson(inContextData);

            if (inTrackType.equals(KEY_PAGE)) {
                // Only page calls update lastPageName, so lastPageToKeys always carries the page
                // before the current one.
                this.lastPageName = inAppState;
                Analytics.trackState(inAppState, resultDictionary);
            } else if (inTrackType.equals(KEY_EVENT)) {
                Analytics.trackAction(inAppState, resultDictionary);
            } else if (inTrackType.equals("media")) {

                // derive the media state
                String mediaState = WDTGsonUtils.stringForKey(inEventMap, "mediaState");

                // "open" starts a video media item named by appState with length 0.0. "close" ends
                // the item with the same name.
                if ("open".equals(mediaState)) {
                    // run the open call
                    Media.open(Media.settingsWith(inAppState, 0.0, "video", ""), new Media.MediaCallback() {
                        @Override
                        public void call(Object context) {

                        }
                    });

                } else if ("close".equals(mediaState)) {
                    // run the closing call
                    Media.close(inAppState);
                }
            }
        }
    }

    @Override
    public void trackDictionary(JsonObject inEventMap, JsonObject inCustomFields) {

        if (this.mInitialized) {

            // make sure there is a platform name in the custom fields
            JsonObject platformName = this.addPlatformName(inCustomFields);

            String appState = WDTGsonUtils.stringForKey(inEventMap, "appState");
            if (appState != null) {
                // make sure to substitute the custom fields into the appState
                appState = this.addCustomFields(platformName, appState);
            }

            // try and load the context data object
            JsonObject contextDataDict = inEventMap.getAsJsonObject("contextData");
            if (contextDataDict != null) {
                // make sure custom fields are added into the context data as well
                contextDataDict = addCustomFields(platformName, contextDataDict);
            }

            // derive the track type
            String trackType = WDTGsonUtils.stringForKey(inEventMap, KEY_TRACK);

            // The order is substitution, then persistent data, then last page keys. Because of
            // this, a last page key overwrites a persistent key of the same name.
            addPersistentData(contextDataDict);

            boolean attachLastPageName = ((this.lastPageKeys != null) && (this.lastPageKeys.size() > 0));
            if (attachLastPageName && (contextDataDict != null)) {
                // need to attach the last page that was viewed to the dictionary
                for (String currentLastPageKey : this.lastPageKeys) {
                    contextDataDict.addProperty(currentLastPageKey, this.lastPageName);
                }
            }

            this.sendTrackingCall(trackType, appState, inEventMap, contextDataDict);

        }
    }

}
