package com.valteno.android.location;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/*
 *  Gson TypeAdapter, for serializing and deserializing location objects.
 *
 *  Optional fields are only serialized when they hold a valid value.
 */

public class WDTLocationSerializer implements JsonDeserializer<WDTLocation>, JsonSerializer<WDTLocation> {

    // ================ JsonSerializer ===============

    @Override
    public JsonElement serialize(final WDTLocation inObject, final Type inType, final JsonSerializationContext inContext) {
        // Optional strings are written only when WDTStringUtils.isValid accepts them, so a missing
        // value shows up as an absent key rather than a null.
        String name = inObject.getName();
        String identifier = inObject.getIdentifier();
        String assetId = inObject.getAssetId();
        String tile = inObject.getTile();
        String zipCode = inObject.getZipCode();

        JsonObject json = new JsonObject();

        //Name --------------------------------------------------------------
        if(WDTStringUtils.isValid(name)) {
            json.addProperty("name", name);
        }

        //Identifier --------------------------------------------------------
        if(WDTStringUtils.isValid(identifier)) {
            json.addProperty("id", identifier);
        }

        //AssetId------------------------------------------------------------
        if(WDTStringUtils.isValid(assetId)) {
            json.addProperty("assetId", assetId);
        }

        //Tile---------------------------------------------------------------
        if(WDTStringUtils.isValid(tile)) {
            json.addProperty("tileName", tile);
        }

        //Zip----------------------------------------------------------------
        if(WDTStringUtils.isValid(zipCode)) {
            json.addProperty("zip", zipCode);
        }

        //Coordinates (required)---------------------------------------------
        json.add("latitude", new JsonPrimitive(inObject.getLatitude()));
        json.add("longitude", new JsonPrimitive(inObject.getLongitude()));

        return json;
    }

    // ================ JsonDeserializer ===============

    @Override
    public WDTLocation deserialize(final JsonElement inJson, final Type inType, final JsonDeserializationContext inContext) throws JsonParseException {
        // Stays null when the element is not a JSON object. getAsJsonObject throws
        // IllegalStateException in that case, which is swallowed, so callers get null instead of
        // an exception.
        WDTLocation location = null;

        try {
            JsonObject obj = inJson.getAsJsonObject();
            location = new WDTLocation(obj);
        }
        catch (IllegalStateException e) {
        }

        return location;
    }

    /**
     * Serialize
     * @param inLocation location to convert to a JSON object
     * @return JsonObject with no null fields
     */
    public static JsonObject serialize(WDTLocation inLocation) {
        final JsonElement element = WDTGsonUtils.serialize(inLocation, WDTLocation.class, new WDTLocationSerializer());
        return WDTGsonUtils.getAsJsonObject(element);
    }

    /**
     * Deserialize
     * @param inLocationObj location object
     * @return WDTLocation object instance or null if deserialization failed or the location is invalid
     */
    public static WDTLocation deserialize(JsonObject inLocationObj) {
        WDTLocation retLocation = (WDTLocation) WDTGsonUtils.deserialize(inLocationObj, WDTLocation.class, new WDTLocationSerializer());
        // A location that parses but fails isValidLocation is reported as null, the same as a
        // parse failure.
        return WDTLocation.isValidLocation(retLocation) ? retLocation : null;
    }

    /**
     * Serialize location array into json array. Returns empty json array if inLocationArray is null or empty.
     * @param inLocationArray location array to serialize
     * @return json array of WDTLocations
     */
    public static JsonArray serializeArray(List<WDTLocation> inLocationArray) {

        JsonArray retArray;
        // Null and empty lists both yield a new empty JsonArray, never null.
        if(inLocationArray != null && inLocationArray.size() != 0) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(WDTLocation.class, new WDTLocationSerializer());
            Gson gson = gsonBuilder.create();

            // Goes through a JSON string so the registered adapter writes every element. The
            // parsed tree is an array because the input is a List.
            final String serialize = gson.toJson(inLocationArray);
            final JsonElement jsonSerializedElement = new JsonParser().parse(serialize);
            retArray = jsonSerializedElement.getAsJsonArray();
        }
        else {
            retArray = new JsonArray();
        }
        return retArray;
    }

    /**
     * Deserialize static location array in json format.
     * @param inLocationArray Json array of locations
     * @return List of valid WDTLocations after deserialization
     */
    public static List<WDTLocation> deserializeArray(JsonArray inLocationArray) {

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(WDTLocation.class, new WDTLocationSerializer());
        Gson gson = builder.create();

        // Elements that are not objects come back as null from deserialize and reach the validity
        // filter below.
        ArrayList<WDTLocation> retLocations = gson.fromJson(inLocationArray, new TypeToken<ArrayList<WDTLocation>>(){}.getType());

        // Remove any invalid locations from list
        WDTLocation loc;
        final int numLocations = retLocations.size();
        // Walks from the end so that remove(i) never shifts an index still to be visited. For
        // example, with 3 items, removing index 1 leaves index 0 where it was.
        for(int i = numLocations - 1; i >= 0; --i) {

            loc = retLocations.get(i);
            if(!WDTLocation.isValidLocation(loc)) {
                retLocations.remove(i);
            }
        }

        return retLocations;
    }
}
