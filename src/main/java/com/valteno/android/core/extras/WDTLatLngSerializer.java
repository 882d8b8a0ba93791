/*
 * Gson adapter that writes a WDTLatLng as a two-element [longitude, latitude] array and reads it
 * back. Static helpers cover single points, JSON strings and arrays of points. Each helper hands a
 * new adapter to Gson or WDTGsonUtils, so that nested conversions pass through the instance
 * serialize and deserialize methods.
 */
package com.valteno.android.core.extras;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.valteno.android.utils.WDTGsonUtils;

import java.lang.reflect.Type;

public class WDTLatLngSerializer implements JsonDeserializer<WDTLatLng>, JsonSerializer<WDTLatLng> {
    @Override
    public JsonElement serialize(WDTLatLng inObject, Type inType, JsonSerializationContext inContext) {
        JsonArray array = new JsonArray();
        // Longitude goes first, the order the WDTLatLng JsonArray constructor reads back.
        array.add(inObject.longitude);
        array.add(inObject.latitude);
        return array;
    }

    @Override
    public WDTLatLng deserialize(JsonElement inJson, Type inType, JsonDeserializationContext inContext) throws JsonParseException {
        WDTLatLng latLng = null;

        try {
            // getAsJsonArray throws IllegalStateException for an object or number element. That
            // case returns null instead of a parse error.
            JsonArray temp = inJson.getAsJsonArray();
            latLng = new WDTLatLng(temp);
        } catch (IllegalStateException e) {
            // Ignore and return null.
        }

        return latLng;
    }

    public static JsonArray serialize(WDTLatLng inObject) {
        JsonArray latLngArray = null;

        // A null point gives null rather than a JSON null element.
        if (inObject != null) {
                JsonElement json = WDTGsonUtils.serialize(inObject, WDTLatLng.class, new WDTLatLngSerializer());
                latLngArray = WDTGsonUtils.getAsJsonArray(json);
        }


        return latLngArray;
    }

    public static String serializeToString(WDTLatLng inObject) {
        JsonArray latLngArray = serialize(inObject);
        // The JSON text looks like "[-73.25,40.5]", longitude first. A null point gives null, not
        // the string "null".
        return latLngArray != null ? latLngArray.toString() : null;
    }

    public static WDTLatLng deserialize(JsonArray inJson) {
        WDTLatLng latLng = null;

        // A null array gives null without reaching Gson.
        if (inJson != null) {
            latLng = (WDTLatLng) WDTGsonUtils.deserialize(inJson, WDTLatLng.class, new WDTLatLngSerializer());
        }

        return latLng;
    }

    public static WDTLatLng deserializeFromString(String inJsonString) {
        JsonArray latLngArray = WDTGsonUtils.jsonArrayFromString(inJsonString);
               // A null result from jsonArrayFromString is passed on as null instead of reaching
               // deserialize.
               return latLngArray != null ? deserialize(latLngArray) : null;
    }

    public static JsonArray serializeArray(WDTLatLng[] inGeoArray) {
        Gson gson;
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(WDTLatLng.class, new WDTLatLngSerializer());
        gson = builder.create();
        // Going through a JSON string makes every element pass through serialize, so two points
        // become [[lon1,lat1],[lon2,lat2]].
        JsonElement element = new JsonParser().parse(gson.toJson(inGeoArray));
        return element.getAsJsonArray();
    }

    public static WDTLatLng[] deserializeArray(JsonArray inGeoArray) {
        Gson gson;
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(WDTLatLng.class, new WDTLatLngSerializer());
        gson = builder.create();
        // The TypeToken tells Gson the target is an array, so each inner element goes to
        // deserialize. An element that is not an array becomes a null entry.
        return gson.fromJson(inGeoArray, new TypeToken<WDTLatLng[]>(){}.getType());
    }
 }
