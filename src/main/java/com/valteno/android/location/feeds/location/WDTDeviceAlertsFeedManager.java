package com.valteno.android.location.feeds.location;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.utils.WDTGsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

/**
 * Shared feed of the device's active custom events, read once for all locations from the push API
 * and split by the alertable location (the saved location id, or the device id for the current
 * location) that each event names. Observers are told after each read, also after a failed one.
 */
public class WDTDeviceAlertsFeedManager extends Observable {

    public interface WDTActiveEventTextCallback {
        void onActiveEventText(String inEventText);
    }

    private static WDTDeviceAlertsFeedManager instance;

    private boolean customAlertsAllowed = false;
    private boolean loading = false;
    private String lastError;
    private WDTDate lastUpdated = WDTDate.distantPast();
    private HashMap<String, List<WDTCustomAlert>> alertsByLocation = new HashMap<String, List<WDTCustomAlert>>();

    public static synchronized WDTDeviceAlertsFeedManager getInstance() {
        if (instance == null) {
            instance = new WDTDeviceAlertsFeedManager();
        }
        return instance;
    }

    /**
     * Turning custom alerts off drops the alerts held and tells the observers.
     */
    public void setCustomAlertsAllowed(boolean inValue) {
        customAlertsAllowed = inValue;
        if (!inValue && !alertsByLocation.isEmpty()) {
            alertsByLocation = new HashMap<String, List<WDTCustomAlert>>();
            setChanged();
            notifyObservers();
        }
    }

    /** The next refresh reads the events even if the last read is recent. */
    public void invalidateFeed() {
        lastUpdated = WDTDate.distantPast();
    }

    public String getLastError() {
        return lastError;
    }

    /**
     * Reads the active events when allowed, the device is registered, no read is running and the
     * last read is older than a minute.
     */
    public void refresh() {
        final WDTPushManager pushManager = WDTPushManager.getInstance();
        if (customAlertsAllowed && !loading && pushManager.getDeviceId() != null &&
                lastUpdated.isOlderThan(WDTDate.MILLIS_PER_MINUTE)) {
            loading = true;
            pushManager.readActiveEventsFields(null, new WDTPushManager.WDTPushCallback() {
                @Override
                public void onResponse(JsonObject inJson, IOException inError) {
                    loading = false;
                    if (!customAlertsAllowed) {
                        return;
                    }
                    if (inError == null && inJson != null) {
                        lastError = null;
                        lastUpdated = WDTDate.now();
                        alertsByLocation = parseEvents(inJson, pushManager.getDeviceId());
                    } else {
                        lastError = inError != null ? inError.getLocalizedMessage() : "No active events";
                    }
                    setChanged();
                    notifyObservers();
                }
            });
        }
    }

    /**
     * {"activeEvents":[{"alertableLocationId", "id", "eventKey", "title", "text", "expireTime",
     * "eventType":{...}}]}; events of the device's own id belong to the current location.
     */
    private static HashMap<String, List<WDTCustomAlert>> parseEvents(JsonObject inJson, String inDeviceId) {
        HashMap<String, List<WDTCustomAlert>> result = new HashMap<String, List<WDTCustomAlert>>();
        JsonArray events = WDTGsonUtils.arrayForKey(inJson, "activeEvents");
        if (events != null) {
            for (JsonElement event : events) {
                JsonObject eventObject = WDTGsonUtils.getAsJsonObject(event);
                String locationId = WDTGsonUtils.stringForKey(eventObject, "alertableLocationId");
                if (locationId != null) {
                    WDTCustomAlert alert = new WDTCustomAlert(eventObject);
                    alert.setAlertableLocationId(locationId);
                    // The current location carries the identifier "Moving Location".
                    String key = locationId.equals(inDeviceId) ? "Moving Location" : locationId;
                    if (!result.containsKey(key)) {
                        result.put(key, new ArrayList<WDTCustomAlert>());
                    }
                    result.get(key).add(alert);
                }
            }
        }
        return result;
    }

    /**
     * The active custom alerts of the location with this id, empty when it has none.
     */
    public List<WDTCustomAlert> getAlertsForLocation(String inLocationId) {
        List<WDTCustomAlert> alerts = alertsByLocation.get(inLocationId);
        return alerts != null ? alerts : new ArrayList<WDTCustomAlert>();
    }

    /**
     * Reads the full text of an active event; the callback gets null when it can't be read.
     */
    public void readActiveEventText(WDTCustomAlert inAlert, final WDTActiveEventTextCallback inCallback) {
        WDTPushManager pushManager = WDTPushManager.getInstance();
        if (inAlert.eventKey() != null && inAlert.alertableLocationId() != null && pushManager.getDeviceId() != null) {
            pushManager.readActiveEventKey(inAlert.eventKey(), inAlert.alertableLocationId(), new String[]{"text"},
                    new WDTPushManager.WDTPushCallback() {
                        @Override
                        public void onResponse(JsonObject inJson, IOException inError) {
                            JsonObject event = inError == null ? WDTGsonUtils.objectForKey(inJson, "activeEvent") : null;
                            inCallback.onActiveEventText(WDTGsonUtils.stringForKey(event, "text"));
                        }
                    });
        } else {
            inCallback.onActiveEventText(null);
        }
    }
}
