/*
 * Builds a read-only view of a push notification from its JSON payload and carries it between
 * Android components as a Parcelable. The private string constructor parses the payload once and
 * fills the fields from one of two layouts. One layout uses a top-level "type" field, for
 * lightning and custom alerts; the other uses an "aps" object whose sound name picks the alert
 * type, for standard, test and media alerts. The constructor then derives the title from a string
 * resource named by the alert type or the custom type. writeToParcel and the Parcel constructor
 * copy the derived fields in one fixed order, but not the raw payload.
 */
package com.valteno.android.pushlib;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Small class for organizing push notification data
 */
public final class WDTPushAlert implements Parcelable {
    // Categories of alerts
    public enum Category {
        WWA,
        CUSTOM,
        LIGHTNING,
        MEDIA,
        TEST,
        UNKNOWN,
    }

    // Create a new push alert instance from the notification payload
    public static WDTPushAlert pushAlertFromNotificationPayload(String inPayload) {
        // Always returns an instance; an unparsable payload gives an alert whose fields, category
        // and title are all null.
        return new WDTPushAlert(inPayload);
    }

    public static boolean isMediaAlertType(String inAlertAbbrev) {
        // Uses the same code that the constructor maps to Category.MEDIA.
        return "qqq".equals(inAlertAbbrev);
    }

    // Keys found in notification payload
    public static final String KEY_APS = "aps";
    public static final String KEY_ALERT = "alert";

    public static final String KEY_TYPE = "type";
    public static final String KEY_BODY = "body";
    public static final String KEY_PAYLOAD = "payload";
    public static final String KEY_LOCATION_ID = "locationId";
    public static final String KEY_EVENT_ID = "eventId";
    public static final String KEY_CUSTOM_TYPE = "customType";

    // Data section
    private JsonObject payload; // the parsed notification payload

    // Standard fields
    private Category category;
    private String title;
    private String message;
    private String sound;
    private String eventId;
    // Custom fields
    private String customType;
    // Media fields
    private String alertId;
    private String tileId;
    // Alert fields
    private String alertType;
    private String locationId;
    // Lightning fields
    private LatLng strikeCoord;

    // Private constructor - use create methods
    private WDTPushAlert(String inPayload) {
        // parseObject gives null for empty, "null", malformed or non-object text.
        payload = JsonHelper.parseObject(inPayload);

        if(payload == null) {
            // Returning here also skips localize, so the title stays null.
            return;
        }

        // Look for the top level 'type' parameter, used by lightning and custom alerts
        final String type = JsonHelper.getString(payload, KEY_TYPE);
        // In the type layout the category defaults to UNKNOWN, so any type other than the three
        // checked below still gets a non-null category.
        if(type != null) {
            // Set alert type from 'type' notification field
            alertType = type;

            // Set default alert category to unknown
            category = Category.UNKNOWN;

            // Check for lightning
            if(type.equals("ltg")) {
                category = Category.LIGHTNING;
            }
            else if(type.equals("ltgac")) {
                category = Category.LIGHTNING;
            }
            else if(type.equals("wdt-custom")) {
                category = Category.CUSTOM;
            }

            locationId = JsonHelper.getString(payload, KEY_LOCATION_ID);
            message = JsonHelper.getString(payload, KEY_BODY);
            eventId = JsonHelper.getString(payload, KEY_EVENT_ID);
            customType = JsonHelper.getString(payload, KEY_CUSTOM_TYPE);

            // Sound file name without the .aiff extension
            final String soundFile = JsonHelper.getString(payload, "sound");
            if(soundFile != null) {
                // Strips the extension, so "siren.aiff" becomes "siren"; replace also removes
                // ".aiff" if it appears anywhere else in the name.
                sound = soundFile.replace(".aiff", "");
            }

            // Event id is also used as the alert id
            alertId = JsonHelper.getString(payload, KEY_EVENT_ID);

            // Strike coordinate for lightning
            final JsonArray lonLat = JsonHelper.getArray(payload, "lonlat");

            // The array holds longitude first and latitude second, so the values are swapped into
            // LatLng's latitude-first order; fewer than two entries leave strikeCoord null.
            if(lonLat != null && lonLat.size() > 1) {
                double longitude = lonLat.get(0).getAsDouble();
                double latitude = lonLat.get(1).getAsDouble();

                strikeCoord = new LatLng(latitude, longitude);
            }
        }
        else {
            // aps may be missing; the JsonHelper getters then yield null, so the fields below stay
            // null instead of throwing.
            final JsonObject aps = JsonHelper.getObject(payload, KEY_APS);

            final String soundFile = JsonHelper.getString(aps, "sound");
            if(soundFile != null) {
                // The sound name without its extension doubles as the alert type, so "abc.aiff"
                // gives the type "abc".
                alertType = soundFile.replace(".aiff", "");
                sound = alertType;
            }

            final JsonObject alertObject = JsonHelper.getObject(aps, KEY_ALERT);

            // alertObject is aps.alert, so these look for the key on it first and then on an
            // aps.alert nested inside it.
            alertId = getAlertValue(alertObject, "alertid");
            tileId = getAlertValue(alertObject, "tile");
            message = JsonHelper.getString(alertObject, KEY_BODY);

            // With no sound, the alert type and so the category stay null; otherwise "zzz" marks a
            // test, "qqq" marks media and any other value marks WWA.
            if(alertType != null) {
                if(alertType.equals("zzz")) {
                    category = Category.TEST;
                }
                else if(alertType.equals("qqq")) {
                    category = Category.MEDIA;
                }
                else {
                    category = Category.WWA;
                }
            }
        }

        // Localize title, based on type
        title = localize(alertType);
    }

    private String localize(String inAlertCode) {
        // Check for custom alert
        String resourceName = category == Category.CUSTOM ? customType : inAlertCode;

        return PushUtils.getStringResource(WDTPushManager.getInstance().getContext(), resourceName);
    }

    private String getAlertValue(JsonObject root, String key) {
        // A null root is allowed; the JsonHelper getters then give null for both aps and alert.
        final JsonObject aps = JsonHelper.getObject(root, KEY_APS);
        final JsonObject alert = JsonHelper.getObject(aps, KEY_ALERT);

        // The root's own key wins, and the nested alert object is only a fallback.
        String result = JsonHelper.getString(root, key);
        if(result == null && alert != null) {
            result = JsonHelper.getString(alert, key);
        }

        return result;
    }

    public boolean isCustomAlert() {
        return category == Category.CUSTOM;
    }

    public boolean isLightningAlert() {
        return category == Category.LIGHTNING;
    }

    public boolean isMediaAlert() {
        return category == Category.MEDIA;
    }

    public boolean isTestAlert() {
        return category == Category.TEST;
    }

    public boolean isStandardAlert() {
        return category == Category.WWA;
    }

    public Category getAlertCategory() {
        return category;
    }

    public String getAlertType() {
        return alertType;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getCustomType() {
        return customType;
    }

    public String getEventId() {
        return eventId;
    }

    public String getAlertId() {
        return alertId;
    }

    public String getTileId() {
        return tileId;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getStrikeCoord() {
        return strikeCoord;
    }

    public String getSound() {
        return sound;
    }

    @Override
    public String toString() {
        // The payload is not parceled, so an alert rebuilt from a Parcel prints as empty text.
        return payload != null ? payload.toString() : "";
    }

    /* Parcelable interface */
    public static final Parcelable.Creator<WDTPushAlert> CREATOR = new Parcelable.Creator() {

        @Override
        public WDTPushAlert createFromParcel(android.os.Parcel source) {
            // Android calls this to rebuild an alert from a parcel written by writeToParcel, which
            // goes through the private Parcel constructor.
            return parseAlert(source);
        }

        @Override
        public WDTPushAlert[] newArray(int size) {
            return newAlertArray(size);
        }

        public WDTPushAlert parseAlert(android.os.Parcel in) {
            return new WDTPushAlert(in);
        }

        public WDTPushAlert[] newAlertArray(int size) {
            return new WDTPushAlert[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // A null field is written as the text "null" so the reader never receives a null string; a
        // field whose real value is "null" therefore reads back as null.
        out.writeString(alertType == null ? "null" : alertType);
        out.writeString(locationId == null ? "null" : locationId);
        out.writeString(alertId == null ? "null" : alertId);
        out.writeString(tileId == null ? "null" : tileId);
        out.writeString(message == null ? "null" : message);
        out.writeString(title == null ? "null" : title);
        out.writeString(sound == null ? "null" : sound);
        out.writeString(eventId == null ? "null" : eventId);
        out.writeString(customType == null ? "null" : customType);
        // The category is stored by enum name and rebuilt with valueOf.
        out.writeString(category == null ? "null" : category.name());
        // A flag and both doubles are always written, with -1 placeholders when there is no
        // coordinate, so the record layout stays fixed.
        out.writeInt(strikeCoord == null ? 0 : 1);
        out.writeDouble(strikeCoord == null ? -1 : strikeCoord.latitude);
        out.writeDouble(strikeCoord == null ? -1 : strikeCoord.longitude);
    }

    private WDTPushAlert(Parcel in) {
        // read must be in same order as write
        alertType = in.readString();
        // Each string is compared with the "null" marker from writeToParcel and mapped back to
        // Java null.
        alertType = (alertType.equals("null")) ? null : alertType;
        locationId = in.readString();
        locationId = (locationId.equals("null")) ? null : locationId;
        alertId = in.readString();
        alertId = (alertId.equals("null")) ? null : alertId;
        tileId = in.readString();
        tileId = (tileId.equals("null")) ? null : tileId;
        message = in.readString();
        message = (message.equals("null")) ? null : message;
        title = in.readString();
        title = (title.equals("null")) ? null : title;
        sound = in.readString();
        sound = (sound.equals("null")) ? null : sound;
        eventId = in.readString();
        eventId = (eventId.equals("null")) ? null : eventId;
        customType = in.readString();
        customType = (customType.equals("null")) ? null : customType;


        final String categoryStr = in.readString();

        try {
            // A name that matches no constant becomes null instead of failing the whole unparcel.
            category = categoryStr.equals("null") ? null : Category.valueOf(categoryStr);
        } catch(IllegalArgumentException e) {
            category = null;
        }

        if(in.readInt() == 0) {
            // Skip the two placeholder doubles so later reads stay aligned.
            in.readDouble();
            in.readDouble();
            strikeCoord = null;
        } else {
            // Java evaluates arguments left to right, so the first double read is the latitude,
            // matching the write order.
            strikeCoord = new LatLng(in.readDouble(), in.readDouble());
        }
    }
}
