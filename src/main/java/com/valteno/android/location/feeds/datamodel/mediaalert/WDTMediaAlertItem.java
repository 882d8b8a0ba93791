/*
 * Holds one media alert: creation and expiry times, a numeric id and a subject parsed from JSON,
 * plus detail text that is fetched later. loadDetails asks the push manager for the alert's
 * message by id, stores it, and then notifies the caller. The key constants are shared with
 * WDTMediaAlertSerializer, which writes items back in the same shape this constructor reads.
 */
package com.valteno.android.location.feeds.datamodel.mediaalert;

import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTTimeStamp;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.utils.WDTGsonUtils;

import java.io.IOException;
import java.util.TimeZone;

public class WDTMediaAlertItem {

    public static final String JSON_ID = "id";
    public static final String JSON_EXPIRY = "expireTime";
    public static final String JSON_CREATION = "creationTime";
    public static final String JSON_SUBJECT = "subject";

    private WDTDate expireTime;
    private WDTDate creationTime;
    private int identifier;
    private String subject;
    private String detailText;

    /**
     * Both times are stored as whole seconds since 1970 and converted to dates in UTC. A missing
     * key leaves the matching date null. The subject may be null.
     */
    public WDTMediaAlertItem(JsonObject inObj) {
        Integer time = WDTGsonUtils.integerForKey(inObj, JSON_EXPIRY);
        if (time != null) {
            expireTime = WDTDate.dateFromTimeStamp(WDTTimeStamp.timestampSecondsSince1970(time), TimeZone.getTimeZone("UTC"));
        }

        time = WDTGsonUtils.integerForKey(inObj, JSON_CREATION);
        if (time != null) {
            creationTime = WDTDate.dateFromTimeStamp(WDTTimeStamp.timestampSecondsSince1970(time), TimeZone.getTimeZone("UTC"));
        }

        identifier = WDTGsonUtils.integerValueForKey(inObj, JSON_ID);
        subject = WDTGsonUtils.stringForKey(inObj, JSON_SUBJECT);
    }

    public WDTDate expireTime() {
        return expireTime;
    }

    public WDTDate creationTime() {
        return creationTime;
    }

    public int identifier() {
        return identifier;
    }

    public String subject() {
        return subject;
    }

    public String detailText() {
        return detailText;
    }

    /**
     * An alert counts as expired once the current time is after its expiry time.
     */
    public boolean expired() {
        return WDTDate.now().after(expireTime);
    }

    /**
     * The numeric id is sent as a decimal string. When the request reports an IOException, the
     * detail text is left unchanged and the callback is not called. On success, the "message"
     * value is stored before the callback runs.
     */
    public void loadDetails(final WDTMediaAlertCallback inCallback) {
        WDTPushManager.getInstance().getCustomAlertTextForAlertId(String.valueOf(identifier), new WDTPushManager.WDTPushCallback() {
            @Override
            public void onResponse(JsonObject inJson, IOException inResult) {
                if (inResult == null) {
                    WDTGsonUtils.integerValueForKey(inJson, "id");
                    detailText = WDTGsonUtils.stringForKey(inJson, "message");

                    if (inCallback != null)
                        inCallback.onDetailsLoaded(WDTMediaAlertItem.this);
                }
            }
        });
    }

    /**
     * Notified with the item itself once its detail text has been stored.
     */
    public interface WDTMediaAlertCallback {
        void onDetailsLoaded(WDTMediaAlertItem inAlert);
    }
}
