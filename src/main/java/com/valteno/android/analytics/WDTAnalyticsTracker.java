package com.valteno.android.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.google.gson.JsonObject;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.util.Set;

/**
* WDTAnalyticsTracker
*
* abstract base class for a tracking framework
*
*/
public abstract class WDTAnalyticsTracker {

    //region Class variables
    protected JsonObject mTrackerConfig;
    /**
     * Each subclass sets this in initialize. Its lifecycle and tracking methods check the flag and
     * do nothing while it is false.
     */
    protected boolean mInitialized = false;

    protected static final String KEY_EVENT = "event";
    protected static final String KEY_PAGE = "page";
    protected static final String KEY_TRACK = "track";
    protected static final String KEY_PAGENAME = "pageName";
    protected static final String KEY_EVENTNAME = "eventName";
    //endregion

    //region Factory methods
    /***
     * Initialize the tracker, and the tracking framework
     * @param inApplication     Application
     * @param inAnalyticsMap    JsonObject
     * @return boolean true if tracker is initialized
     */
    public abstract boolean initialize(Application inApplication, JsonObject inAnalyticsMap);
    //endregion

    //region Activity lifecycle event implementation
    public void onActivityCreate(Activity inActivity) {

    }

    public void onActivityStart(Activity inActivity) {

    }

    public void onActivityStop(Activity inActivity) {

    }
    //endregion

    //region Application lifecycle event implementation
    public void onApplicationResume(Context inAppContext) {

    }

    public void onApplicationSuspend(Context inAppContext) {

    }
    //endregion

    //region Track dictionary method
    /***
     *
     * @param inEventMap JsonObject event map to send to tracking framework
     * @param inCustomFields JsonObject custom fields to substitute in string values in the dictionary
     */
    public abstract void trackDictionary(JsonObject inEventMap, JsonObject inCustomFields);
    //endregion

    //region Location tracking
    public void trackLocation(double inLon, double inLat) {

    }
    //endregion

    public abstract String getVendorId();

    //region Custom field methods
    public JsonObject addCustomFields(JsonObject inCustomFields, JsonObject inDictionary) {

        // A null inCustomFields returns inDictionary unchanged. An empty dictionary is replaced by
        // the inCustomFields object itself, not by a copy.
        if (inCustomFields != null) {

            if (WDTGsonUtils.isEmpty(inDictionary)) {
                // if the dictionary doesn't exists, just return the custom fields
                inDictionary = inCustomFields;
            } else {

                JsonObject newDictionary;
                if (inDictionary != null) {
                    newDictionary = WDTGsonUtils.copyJsonObject(inDictionary);
                } else {
                    newDictionary = new JsonObject();
                }

                // Otherwise each value is read as a string, passed through substitution, and
                // written with addProperty into a copy, so inDictionary itself is left unchanged.
                Set<String> keys = WDTGsonUtils.keySet(inDictionary);
                String currentString;

                for (String currentKey : keys) {

                    currentString = WDTGsonUtils.stringForKey(inDictionary, currentKey);
                    currentString = addCustomFields(inCustomFields, currentString);

                    newDictionary.addProperty(currentKey, currentString);
                }

                inDictionary = newDictionary;
            }
        }

        return inDictionary;
    }

    /**
     * Keys are applied one after another in key-set order, each to the output of the previous
     * replacement. A null inDictionary is passed on to WDTStringUtils.replaceAll as is.
     */
    public String addCustomFields(JsonObject inCustomFields, String inDictionary) {
        String result = inDictionary;

        Set<String> keys = WDTGsonUtils.keySet(inCustomFields);
        for (String currentKey : keys) {
            String currentString = WDTGsonUtils.stringForKey(inCustomFields, currentKey);
            result = WDTStringUtils.replaceAll(result, currentKey, currentString);
        }

        return result;
    }
    //endregion

}
