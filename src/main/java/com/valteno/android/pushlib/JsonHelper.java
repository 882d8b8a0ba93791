/*
 * Wraps Gson so callers can read push payload JSON without null checks or caught exceptions.
 * parseElement, parseObject and parseBytes turn text into a tree, and the get helpers pull typed
 * values out of an object by key. When the root, key or value is missing or JSON null, they answer
 * null, 0 or an empty collection. Text round trips do much of the work: copyObject and
 * toStringList serialize a tree and parse it again, and toJsonArray parses each string as its own
 * JSON value. The class keeps no state, so its methods can be called in any order.
 */
package com.valteno.android.pushlib;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class that helps parse JSON content into basic element types.
 */
final class JsonHelper {

    /**
     * Is the element present and not a JSON null
     * @param element The element to check
     * @return          True if the element is present
     */
    public static boolean isPresent(JsonElement element) {
        // A key absent from a JsonObject gives Java null from get, while an explicit null value
        // gives JsonNull; neither counts as present here.
        return element != null && !(element instanceof JsonNull);
    }

    /**
     * Is the element null or presence not been set
     * @param element The element to check
     * @return          True if the element is absent or null
     */
    public static boolean isNullOrAbsent(JsonElement element) {
        return element == null || element instanceof JsonNull;
    }

    /**
     * Deserializes a JSON array text into strings with a fresh Gson; null input gives null rather
     * than an empty list, unlike toStringList.
     */
    public static ArrayList<String> parseStringList(String inContent) {
        ArrayList<String> resultList = null;

        if(inContent != null) {
            Gson gson = new Gson();
            Type resultType = new TypeToken<ArrayList<String>>() { }.getType();

            resultList = gson.fromJson(inContent, resultType);
        }

        return resultList;
    }

    public static ArrayList<String> toStringList(JsonArray inArray) {
        ArrayList<String> resultList;

        if(inArray != null) {
            // Serializes the array to text and parses it back, so the result is a new list rather
            // than a view of the tree.
            resultList = parseStringList(inArray.toString());
        }
        else {
            // A missing array yields an empty list so callers can iterate without a null check.
            resultList = new ArrayList<>();
        }

        return resultList;
    }

    private static double toDouble(JsonElement element) {
        // Defaults to 0 for null, JsonNull or a string element that is not a number, such as
        // "abc"; callers cannot tell these cases from a real 0.
        double result = 0;
        if (!isNullOrAbsent(element)) {
            try {
                result = element.getAsDouble();
            } catch (NumberFormatException e) {
            }
        }

        return result;
    }

    public static double getDouble(JsonObject root, String key) {
        // A missing root or key also gives 0, so a payload without "latitude" reads as latitude 0.
        double result = 0;

        if(root != null) {
            JsonElement element = root.get(key);
            if(isPresent(element)) {
                result = toDouble(element);
            }
        }

        return result;
    }

    public static String getString(JsonObject root, String key) {
        String result = null;

        if(root != null) {
            JsonElement element = root.get(key);
            if(isPresent(element)) {
                // getAsString turns primitives into text, so a number value 5 comes back as "5".
                result = element.getAsString();
            }
        }

        return result;
    }

    public static JsonArray getArray(JsonObject root, String key) {
        JsonArray result = null;

        if(root != null) {
            JsonElement element = root.get(key);
            if(isPresent(element)) {
                result = element.getAsJsonArray();
            }

        }

        return result;
    }

    public static JsonObject getObject(JsonObject root, String key) {
        JsonObject result = null;

        if(root != null) {
            JsonElement element = root.get(key);
            if(isPresent(element)) {
                result = element.getAsJsonObject();
            }

        }

        return result;
    }

    public static JsonObject copyObject(JsonObject object) {
        // Makes a deep copy by serializing to text and parsing back, so edits to the copy do not
        // reach the original.
        return object == null ? null : parseObject(object.toString());
    }

    public static JsonObject asObject(JsonElement element) {
        // Anything other than a JSON object, such as an array or a primitive, maps to null.
        boolean isHashMap = (element != null && element.isJsonObject());
        return isHashMap ? element.getAsJsonObject() : null;
    }

    public static JsonElement parseElement(String content) {

        JsonElement json;

        try {
            // isValid rejects null, empty text and the literal text "null", so those return null
            // without reaching Gson.
            if(PushUtils.isValid(content)) {
                Gson gson = new Gson();
                JsonReader jr = new JsonReader(new StringReader(content));
                // Lenient mode accepts loose syntax, such as unquoted names or single-quoted
                // strings, instead of failing.
                jr.setLenient(true);
                json = gson.fromJson(jr, JsonElement.class);
            }
            else {
                json = null;
            }
        }
        catch(JsonSyntaxException jse) {
            jse.printStackTrace();
            json = null;
        }

        return json;
    }

    public static JsonObject parseObject(String content) {
        return asObject(parseElement(content));
    }

    /**
     * new String(byte[]) decodes the bytes with the platform default charset.
     */
    public static JsonObject parseBytes(byte[] content) { return parseObject(new String(content)); }

    public static Set<String> keySet(JsonObject root) {
        Set<String> result;

        if(root == null) {
            result = new HashSet<>();
        }
        else {
            final Set<Map.Entry<String, JsonElement>> entrySet = root.entrySet();
            // Copies the keys into a new set sized to the entry count, so changing the result does
            // not alter the object.
            result = new HashSet<>(entrySet.size());

            for(Map.Entry<String, JsonElement> entry : entrySet) {
                result.add(entry.getKey());
            }
        }

        return result;
    }

    public static JsonArray toJsonArray(Set<String> setContent) {
        JsonArray result;

        if(setContent == null) {
            result = new JsonArray();
        }
        else {
            final Iterator<String> itr = setContent.iterator();

            result = new JsonArray();

            while(itr.hasNext()) {
                String s = itr.next();
                // Each string is parsed as JSON text rather than added as a string value: "42"
                // becomes a number and an object text becomes an object. The order follows the
                // set's iterator.
                result.add(JsonHelper.parseElement(s));
            }
        }

        return result;
    }
}
