/*
 * Builds a custom alert from a JSON event record. It fills its own event fields and the inherited
 * alert fields (identifier, name, type, expiry and text), using fixed fallback strings when keys
 * are missing. loadDetails can later replace the text by asking the device alerts feed manager for
 * the active event text, then notifies a callback. The alert can be written to and restored from a
 * Parcel: the parcel constructor reads the fields in the same order writeToParcel writes them,
 * after the superclass's data. Equality and hashing extend the superclass's with subject, color,
 * event id and event type.
 */
package com.valteno.android.location.feeds.datamodel.locationalert;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.location.feeds.location.WDTDeviceAlertsFeedManager;
import com.valteno.android.utils.WDTGsonUtils;

public class WDTCustomAlert extends WDTAlert {

    /**
     * The two tropical threat spellings are checked in the constructor. With either one, the event
     * title takes the subject.
     */
    public static final String TYPE_TROPICAL_THREAT_LEGACY = "TROPICAL_THREAT";
    public static final String TYPE_TROPICAL_THREAT_V3 = "WDT_TROPICAL_THREAT";
    public static final String TYPE_HEAVY_RAIN_LEGACY = "HEAVY_RAIN";
    public static final String TYPE_HEAVY_RAIN_V3 = "WDT_HEAVY_RAIN";

    private String subject;
    private String color;
    private String eventId;
    private String eventType;
    private String eventKey;
    private String eventTitle;
    private String alertableLocationId;

    /**
     * Each field falls back in order. The subject comes from "title", then from
     * eventType.description, then a fixed string. The event title comes from eventType.title, then
     * the type code, then a fixed string. For example, {"eventType":{"type":"X"}} with no titles
     * or description gives subject "Custom Alert" and event title "X".
     */
    public WDTCustomAlert(JsonObject inJSON) {
        eventId = WDTGsonUtils.stringForKey(inJSON, "id");
        eventKey = WDTGsonUtils.stringForKey(inJSON, "eventKey");

        JsonObject eventTypeObject = WDTGsonUtils.objectForKey(inJSON, "eventType");
        subject = WDTGsonUtils.stringForKey(inJSON, "title");
        if (subject == null) {
            subject = WDTGsonUtils.stringForKey(eventTypeObject, "description");
        }
        if (subject == null) {
            subject = "Custom Alert";
        }

        eventType = WDTGsonUtils.stringForKey(eventTypeObject, "type");
        eventTitle = WDTGsonUtils.stringForKey(eventTypeObject, "title");
        if (eventTitle == null) {
            eventTitle = eventType;  // Fall back to event type if title absent.
        }
        if (eventTitle == null) {
            eventTitle = "Custom Alert Event";
        }

        // Color is read only when the event type carries a metadata object; otherwise it stays
        // null.
        JsonObject metadata = WDTGsonUtils.objectForKey(eventTypeObject, "metadata");
        if (metadata != null) {
            color = WDTGsonUtils.stringForKey(metadata, "color");
        }

        // The expiry is parsed as RFC 3339 text and left unset when the key is absent.
        String expireTimeText = WDTGsonUtils.stringForKey(inJSON, "expireTime");
        if (expireTimeText != null) {
            mExpirationDate = WDTDate.dateWithFormatRFC3339(expireTimeText);
        }

        // The inherited type is the raw event type code, which may be null when the record has no
        // type.
        mType = eventType;

        String fullText = WDTGsonUtils.stringForKey(inJSON, "text");
        mFullText = fullText == null ? "Message Unavailable" : fullText;
        // For tropical threat events, the type-based title is overridden by the subject. The alert
        // name then shows the record's title or description.
        if (eventType != null && (eventType.equals(TYPE_TROPICAL_THREAT_V3))) {
            eventTitle = subject;
        }
        if (eventType != null && (eventType.equals(TYPE_TROPICAL_THREAT_LEGACY))) {
            eventTitle = subject;
        }

        // The inherited identifier and name mirror the event id and the final event title. The
        // speakable text starts out equal to the full text.
        mIdentifier = eventId;
        mAlertName = eventTitle;
        mSpeakableText = mFullText;
    }

    public String subject() {
        return subject;
    }

    public String colorString() {
        return color;
    }

    public String eventId() {
        return eventId;
    }

    public void setEventId(String inEventId) {
        eventId = inEventId;
    }

    public String eventType() {
        return eventType;
    }

    public void setEventType(String inEventType) {
        eventType = inEventType;
    }

    public String eventKey() {
        return eventKey;
    }

    public String eventTitle() {
        return eventTitle;
    }

    public String alertableLocationId() {
        return alertableLocationId;
    }

    public void setAlertableLocationId(String inAlertableLocationId) {
        alertableLocationId = inAlertableLocationId;
    }

    /**
     * mLoadingDetails blocks overlapping requests. A second call while one is pending does
     * nothing, and its callback is never invoked. The flag is cleared only inside the response
     * handler.
     */
    @Override
    public void loadDetails(final WDTAlertCallback inCallback) {
        if (mLoadingDetails == false) {
            mLoadingDetails = true;

            WDTDeviceAlertsFeedManager.getInstance().readActiveEventText(this,
                    new WDTDeviceAlertsFeedManager.WDTActiveEventTextCallback() {
                        @Override
                        public void onActiveEventText(String inEventText) {
                            // A null response puts a fixed failure message into both the full and
                            // the speakable text, so the caller still receives readable text.
                            boolean success = inEventText != null;

                            if (success) {
                                mFullText = inEventText;
                                mSpeakableText = inEventText;
                            } else {
                                mFullText = "Unable to load alert text.";
                                mSpeakableText = "Unable to load alert text.";
                            }

                            // The detail text always mirrors the full text, whether the load
                            // succeeded or failed.
                            mDetailText = mFullText;
                            mLoadingDetails = false;
                            if (inCallback != null) {
                                inCallback.onDetailsLoaded(WDTCustomAlert.this);
                            }
                        }
                    });
        }
    }


    /**
     * Beyond the superclass, only subject, color, event id and event type are compared. Event key,
     * event title and alertable location id do not affect equality. Both objects must be exactly
     * the same class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        WDTCustomAlert that = (WDTCustomAlert) o;

        if (subject != null ? !subject.equals(that.subject) : that.subject != null) return false;
        if (color != null ? !color.equals(that.color) : that.color != null) return false;
        if (eventId != null ? !eventId.equals(that.eventId) : that.eventId != null) return false;
        return !(eventType != null ? !eventType.equals(that.eventType) : that.eventType != null);

    }


    /**
     * Hashes the same four fields that equals compares, so equal alerts produce equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (subject != null ? subject.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (eventId != null ? eventId.hashCode() : 0);
        result = 31 * result + (eventType != null ? eventType.hashCode() : 0);

        return result;
    }


    /*
     * Parcelable Implementation
     */

    public static final Parcelable.Creator<WDTCustomAlert> CREATOR = new Parcelable.Creator<WDTCustomAlert>() {
        public WDTCustomAlert createFromParcel(Parcel in) {
            return new WDTCustomAlert(in);
        }

        public WDTCustomAlert[] newArray(int size) {
            return new WDTCustomAlert[size];
        }
    };


    /**
     * Reads strings in exactly the order writeToParcel writes them, after the superclass data.
     * Note that the alertable location id comes before the event title. Reordering one side
     * without the other would load values into the wrong fields.
     */
    private WDTCustomAlert(Parcel in) {
        super(in);

        subject = in.readString();
        color = in.readString();
        eventId = in.readString();
        eventType = in.readString();
        eventKey = in.readString();
        alertableLocationId = in.readString();
        eventTitle = in.readString();
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeString(subject);
        out.writeString(color);
        out.writeString(eventId);
        out.writeString(eventType);
        out.writeString(eventKey);
        out.writeString(alertableLocationId);
        out.writeString(eventTitle);
    }
}
