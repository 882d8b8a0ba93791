/*
 * Keeps a list of apps, given as JSON entries with a name and an Android package id, each marked
 * by whether that package is installed on the device. refresh fetches nothing and only re-notifies
 * observers with the current list.
 */
package com.valteno.android.location.feeds;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.location.feeds.media.WDTMediaFeed;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class WDTMediaAppStoreListFeed extends WDTMediaFeed {
    public static final String FEEDTYPE_APP_STORE = "feedTypeAppStore";

    public class AppInfo {
        public String appId;
        public String name;
        /**
         * Checked once when the entry is added and not updated afterwards.
         */
        public boolean appInstalled;
    }

    private ArrayList<AppInfo> appInfos = new ArrayList<>();

    /**
     * Each call appends to the existing list without clearing it; every element must be a JSON
     * object, or getAsJsonObject throws.
     */
    public void setList(JsonArray inAppList) {
        // Populate the appInfos
        for (JsonElement jsonElement : inAppList) {

            JsonObject jsonObject = jsonElement.getAsJsonObject();

            String name = WDTGsonUtils.stringForKey(jsonObject, "name");
            String appId = WDTGsonUtils.stringForKey(jsonObject, "androidId");

            // Entries missing either field, or with an empty name or id, are dropped.
            if (appId == null || name == null || appId.equals("") || name.equals("")) {
                // Skip this one because it isn't complete
            } else {
                // Convert to AppInfo object so we can keep track of isAppInstalled
                AppInfo appInfo = new AppInfo();
                appInfo.name = name;
                appInfo.appId = appId;
                appInfo.appInstalled = isAppInstalled(appId);

                appInfos.add(appInfo);
            }
        }
    }

    public ArrayList<AppInfo> getFeedItems() {
        return appInfos;
    }

    private boolean isAppInstalled(String inAppId) {
        boolean found = false;
        Context appContext = WDTResourceUtils.appContext();
        if (appContext != null) {
            PackageManager packageManager = appContext.getPackageManager();
            try {
                // A successful lookup means installed; NameNotFoundException leaves found false,
                // as does a missing app context.
                packageManager.getPackageInfo(inAppId, PackageManager.GET_ACTIVITIES);
                found = true;
            } catch (PackageManager.NameNotFoundException ignored) {}
        }

        return found;
    }

    public void refresh(boolean inForceRefresh) {
        // Completes immediately with status DONE and a fresh timestamp, without re-checking
        // install status.
        mStatus = EnumFeedStatus.DONE;
        mError = null;
        mLastUpdated = WDTDate.now();

        setChanged();
        notifyObservers(appInfos);
    }

    public ArrayList<?> getFeedItemsCopy() { return null; }
    public String getFeedType() { return FEEDTYPE_APP_STORE; }
    protected String requestUrlString() { return null; }
    protected HashMap<String, String> requestParameters() { return null; }
    /**
     * Left empty because refresh never produces data to parse.
     */
    protected void parseObject(Object inData, String inError) {}
}
