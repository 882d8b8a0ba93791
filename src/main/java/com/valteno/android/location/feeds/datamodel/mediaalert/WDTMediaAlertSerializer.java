/*
 * Gson adapter that converts WDTMediaAlertItem to and from JSON using the item's key constants.
 * Static helpers handle single objects and lists. Times are written as whole seconds, matching the
 * seconds the item constructor reads, so a round trip keeps times only to second precision. The
 * detail text is never written, so it is lost on a round trip and must be loaded again.
 */
package com.valteno.android.location.feeds.datamodel.mediaalert;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class WDTMediaAlertSerializer implements JsonDeserializer<WDTMediaAlertItem>, JsonSerializer<WDTMediaAlertItem> {

    /**
     * Leaves out null times, an id of zero, and a subject that WDTStringUtils.isValid rejects.
     * Absent keys read back as unset fields. Integer division drops milliseconds, so a creation
     * time of 1500 ms is written as 1.
     */
    @Override
    public JsonElement serialize(WDTMediaAlertItem inObject, Type inType, JsonSerializationContext inContext) {
        WDTDate expireTime = inObject.expireTime();
        WDTDate creationTime = inObject.creationTime();
        int identifier = inObject.identifier();
        String subject = inObject.subject();

        JsonObject result = new JsonObject();

        if (expireTime != null) {
            result.addProperty(WDTMediaAlertItem.JSON_EXPIRY, expireTime.timeInMillis() / 1000);
        }
        if (creationTime != null) {
            result.addProperty(WDTMediaAlertItem.JSON_CREATION, creationTime.timeInMillis() / 1000);
        }
        if (identifier != 0) {
            result.addProperty(WDTMediaAlertItem.JSON_ID, identifier);
        }
        if (WDTStringUtils.isValid(subject)) {
            result.addProperty(WDTMediaAlertItem.JSON_SUBJECT, subject);
        }

        return result;
    }

    /**
     * A JSON element that is not an object makes getAsJsonObject throw IllegalStateException. That
     * exception is caught and null is returned instead of aborting the whole parse.
     */
    @Override
    public WDTMediaAlertItem deserialize(JsonElement inJson, Type inType, JsonDeserializationContext inContext) throws JsonParseException {
        WDTMediaAlertItem result = null;
        try {
            JsonObject obj = inJson.getAsJsonObject();
            result = new WDTMediaAlertItem(obj);
        } catch (IllegalStateException e) {
            // error in parsing, just return null
        }

        return result;
    }


    /**
     * Wraps this adapter around a single item through WDTGsonUtils and returns the result as a
     * JSON object.
     */
    public static JsonObject serialize(WDTMediaAlertItem inLocation) {
        return WDTGsonUtils.getAsJsonObject(WDTGsonUtils.serialize(inLocation, WDTMediaAlertItem.class, new WDTMediaAlertSerializer()));
    }


    public static WDTMediaAlertItem deserialize(JsonObject inMediaAlertObj) {
        return (WDTMediaAlertItem) WDTGsonUtils.deserialize(inMediaAlertObj, WDTMediaAlertItem.class, new WDTMediaAlertSerializer());
    }


    /**
     * Builds a Gson instance with this adapter on every call. It turns the list into a JSON string
     * and parses that string back into an array.
     */
    public static JsonArray serializeArray(List<WDTMediaAlertItem> inMediaAlertsArray) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(WDTMediaAlertItem.class, new WDTMediaAlertSerializer());
        Gson mediaAlertGson = builder.create();
        String mediaAlertsJson = mediaAlertGson.toJson(inMediaAlertsArray);

        return new JsonParser().parse(mediaAlertsJson).getAsJsonArray();
    }


    public static List<WDTMediaAlertItem> deserializeArray(JsonArray inMediaAlertsArray) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(WDTMediaAlertItem.class, new WDTMediaAlertSerializer());
        Gson mediaAlertGson = builder.create();

        // The TypeToken keeps the ArrayList element type, so Gson passes each element through this
        // adapter. An element that is not an object becomes a null entry in the list.
        Type type = new TypeToken<ArrayList<WDTMediaAlertItem>>(){}.getType();
        ArrayList<WDTMediaAlertItem> locationsArray = mediaAlertGson.fromJson(inMediaAlertsArray, type);
        return locationsArray;
    }
}
