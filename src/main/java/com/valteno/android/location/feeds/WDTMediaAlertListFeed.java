/*
 * Holds the list of active media alerts fetched through the push manager rather than by the feed's
 * own HTTP request, and notifies observers with that list after each successful load.
 */
package com.valteno.android.location.feeds;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.location.feeds.datamodel.mediaalert.WDTMediaAlertItem;
import com.valteno.android.location.feeds.datamodel.mediaalert.WDTMediaAlertSerializer;
import com.valteno.android.location.feeds.media.WDTMediaFeed;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.utils.WDTGsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WDTMediaAlertListFeed extends WDTMediaFeed {
    public static final String FEEDTYPE_ALERT_LIST = "feedTypeAlertList";

    /**
     * One list instance is reused, cleared and refilled on each parse, and it is what observers
     * and getFeedItems receive.
     */
    private List<WDTMediaAlertItem> alertItems = new ArrayList<>();

    public void refresh(boolean inForceRefresh) {
        // No active-call check here; the LOADING status alone prevents overlapping requests.
        if (((mStatus == null) || (mStatus != EnumFeedStatus.LOADING)) &&
            (inForceRefresh || shouldUpdate())) {

            mStatus = EnumFeedStatus.LOADING;
            WDTPushManager.getInstance().getCustomAlertList(new WDTPushManager.WDTPushCallback() {
                public void onResponse(JsonObject inJson, IOException inResult) {
                    if (inResult == null) {
                        mStatus = EnumFeedStatus.DONE;
                        mError = null;
                        mLastUpdated = WDTDate.now();

                        parseObject(inJson, null);
                    } else {
                        // On failure the old alert list stays in place and no observer is
                        // notified.
                        mStatus = EnumFeedStatus.FAILED;
                        mError = inResult.getLocalizedMessage();
                    }
                }
            });
        }
    }

    protected void parseObject(Object inData, String inError) {
        if (inData != null) {
            // Cleared before reading, so a response without an active_alerts array leaves an empty
            // list and observers are still notified.
            alertItems.clear();
            JsonObject jsonObject = (JsonObject)inData;
            JsonArray jsonArray = WDTGsonUtils.arrayForKey(jsonObject, "active_alerts");
            if (jsonArray != null) {
                List<WDTMediaAlertItem> alertList = WDTMediaAlertSerializer.deserializeArray(jsonArray);
                if (alertList != null) {
                    for (WDTMediaAlertItem m : alertList) {
                        alertItems.add(m);
                    }
                }
            }
            setChanged();
            notifyObservers(alertItems);
        }
    }

    public List<WDTMediaAlertItem> getFeedItems() {
        return alertItems;
    }

    public int getFeedItemsCount() {
        return (alertItems != null) ? alertItems.size() : 0;
    }

    public ArrayList<?> getFeedItemsCopy() { return null; }
    public String getFeedType() { return FEEDTYPE_ALERT_LIST; }
    /**
     * Null URL, since all loading goes through the push manager in refresh.
     */
    protected String requestUrlString() { return null; }
    protected HashMap<String, String> requestParameters() { return null; }
}
