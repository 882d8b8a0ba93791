package com.valteno.android.core.dates;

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
import com.valteno.android.utils.WDTGsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Converts WDTDate to and from Gson JSON trees by writing the calendar's zone ID and six calendar
 * fields as separate properties, and reading objects back through WDTDate's JsonObject
 * constructor. The instance methods are the Gson adapter callbacks. The static helpers wrap them
 * for single values, JSON text and lists, and each helper call registers a fresh adapter.
 */
public class WDTDateSerializer implements JsonDeserializer<WDTDate>, JsonSerializer<WDTDate> {

    @Override
    public JsonElement serialize(WDTDate inObject, Type inType,
            JsonSerializationContext inContext) {
        GregorianCalendar cal = inObject.calendar();

        // Fields are read in the calendar's own zone, so the stored numbers are wall-clock values
        // in that zone, not UTC.
        String timeZone = cal.getTimeZone().getID();
        Integer year    = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March is written as 2; the hour comes from HOUR_OF_DAY,
        // giving 0 to 23 rather than a 12-hour value.
        Integer month   = cal.get(Calendar.MONTH);
        Integer day     = cal.get(Calendar.DAY_OF_MONTH);
        Integer hour    = cal.get(Calendar.HOUR_OF_DAY);
        Integer minute  = cal.get(Calendar.MINUTE);
        Integer second  = cal.get(Calendar.SECOND);

        JsonObject retval = new JsonObject();
        retval.addProperty("timezone", timeZone);
        retval.addProperty("year", year);
        retval.addProperty("month", month);
        retval.addProperty("day", day);
        retval.addProperty("hour", hour);
        retval.addProperty("minute", minute);
        retval.addProperty("second", second);

        return retval;
    }

    @Override
    public WDTDate deserialize(JsonElement inJson, Type inType,
            JsonDeserializationContext inContext) throws JsonParseException {
        WDTDate retval = null;

        try {
            // getAsJsonObject throws IllegalStateException for arrays, primitives and JSON null,
            // and that case becomes a null result instead of an error.
            JsonObject object = inJson.getAsJsonObject();
            retval = new WDTDate(object);

        } catch (IllegalStateException e) {
            return null;
        }

        return retval;
    }

    public static JsonObject serialize(WDTDate inDate) {
        if (inDate == null) {
            return null;
        }

        return WDTGsonUtils.getAsJsonObject(
                WDTGsonUtils.serialize(inDate, WDTDate.class, new WDTDateSerializer()));
    }

    public static String serializeToString(WDTDate inDate) {
        JsonObject object = serialize(inDate);
        // Null input gives null output rather than the text "null".
        return (object != null)
                ? object.toString()
                : null;
    }

    public static WDTDate deserialize(JsonObject inDateObj) {
        return (inDateObj != null)
                ? (WDTDate)WDTGsonUtils.deserialize(inDateObj, WDTDate.class,
                new WDTDateSerializer())
                : null;
    }

    public static WDTDate deserializeFromString(String inDateJson) {
        WDTDate retval = null;
        JsonObject object = WDTGsonUtils.jsonObjectFromString(inDateJson);

        if (object != null) {
            retval = deserialize(object);
        }

        return retval;
    }

    public static JsonArray serializeArray(List<WDTDate> inDateArray) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(WDTDate.class, new WDTDateSerializer());
        Gson gson = builder.create();

        // Gson writes the list as JSON text, which is parsed back into a tree so the result is a
        // JsonArray of the adapter's objects.
        return new JsonParser().parse(gson.toJson(inDateArray)).getAsJsonArray();
    }

    public static List<WDTDate> deserializeArray(JsonArray inDateArray) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(WDTDate.class, new WDTDateSerializer());
        Gson gson = builder.create();

        // The TypeToken keeps the element type, which erasure would otherwise drop, so each
        // element goes through this adapter instead of becoming a generic map.
        Type collectionType = new TypeToken<ArrayList<WDTDate>>(){}.getType();
        return gson.fromJson(inDateArray, collectionType);
    }

}
