/*
 * Stores typed values in the app's default SharedPreferences through static methods that share one
 * reader and one editor. initialize must run first: it sets both fields and, when the build
 * version changes, drops the cached JSON config. Setters and removeKey only stage edits on the
 * shared editor, and nothing is written until synchronize (asynchronous) or commitSynchronously
 * (blocking) runs. Doubles, string arrays, maps, JSON and dates are kept as encoded ints or
 * strings, and getters return null or the caller's default when a key is absent.
 */
package com.valteno.android.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTDateSerializer;
import com.valteno.android.utils.WDTCryptoUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class WDTPrefs {

    /**
     * Doubles are stored as ints multiplied by this scale, which keeps six decimal places.
     */
    private static int doubleScale = 1000000;

    /**
     * Null until initialize runs. Every getter reads through it, so calling one earlier throws
     * NullPointerException.
     */
    protected static SharedPreferences sUserDefaults = null;
    /**
     * One editor shared by every setter. Staged changes pile up here and getters do not see them
     * until apply or commit runs.
     */
    protected static SharedPreferences.Editor sEditor;

    public static void initialize(Context inContext) {

        // The guard keeps the first reader and editor on repeated calls, so edits already staged
        // on the editor are not lost.
        if (sUserDefaults == null) {
            sUserDefaults = PreferenceManager.getDefaultSharedPreferences(inContext);
            sEditor = sUserDefaults.edit();
        }

        // Check for a cached version, if does not match
        // current build, delete it.
        String lastVersion = WDTPrefs.stringForKey("lastVersion");
        String currentVersion = WDTPlatformUtils.getVersionString();
        // On first run lastVersion is null, so equals returns false and the JSON config key is
        // removed even though nothing is stored yet.
        if (!currentVersion.equals(lastVersion)) {
            // clear out the JSON config from shared preferences
            WDTPrefs.removeKey(WDTPrefKeys.KEY_JSON_CONFIG);
            // commit blocks until the removal is on disk. It also writes any other edits already
            // staged on the shared editor.
            sEditor.commit();
        }
    }

    public static void synchronize() {
        // apply returns at once and writes in the background.
        sEditor.apply();
    }

    public static void commitSynchronously() {
        sEditor.commit();
    }

    /**
     * The removal is only staged, like the setters; it takes effect on the next synchronize or
     * commitSynchronously.
     */
    public static void removeKey(String inKey) {
        sEditor.remove(inKey);
    }

    // Getters

    public static boolean contains(String inKey) {
        return sUserDefaults.contains(inKey);
    }

    // if we are expecting null value if key not there use this
    public static Boolean booleanObjectForKey(String inKey) {
        Boolean returnValue = null;
        if (contains(inKey)) {
            returnValue = sUserDefaults.getBoolean(inKey, false);
        }
        return returnValue;
    }

    /**
     * An absent key reads as false; booleanObjectForKey tells an absent key apart from a stored
     * false.
     */
    public static boolean booleanForKey(String inKey) {
        return sUserDefaults.getBoolean(inKey, false);
    }

    public static boolean booleanForKeyWithDefault(String inKey, boolean inDefault) {
        return sUserDefaults.getBoolean(inKey, inDefault);
    }

    public static void setBooleanForKey(boolean inBool, String inKey) {
        sEditor.putBoolean(inKey, inBool);
    }

    public static float floatForKey(String inKey) {
        return sUserDefaults.getFloat(inKey, 0.0f);
    }

    public static float floatForKeyWithDefault(String inKey, float inDefault) {
        return sUserDefaults.getFloat(inKey, inDefault);
    }

    public static void setFloatForKey(float inFloat, String inKey) {
        sEditor.putFloat(inKey, inFloat);
    }

    /**
     * The stored int is divided by the scale, so a stored 12345678 reads back as 12.345678.
     */
    public static double doubleForKey(String inKey) {
        int value = sUserDefaults.getInt(inKey, 0);
        return (double) value / (double) doubleScale;
    }

    public static double doubleForKeyWithDefault(String inKey, double inDefault) {
        int value = sUserDefaults.getInt(inKey, 0);
        // A stored 0 is treated as missing, so after setDoubleForKey(0.0, k),
        // doubleForKeyWithDefault(k, 5.0) returns 5.0.
        if (value != 0) {
            return (double) value / (double) doubleScale;
        } else {
            return inDefault;
        }
    }

    public static void setDoubleForKey(double inDouble, String inKey) {
        // The cast truncates toward zero: 1.23456789 becomes 1234567.89, then 1234567, and reads
        // back as 1.234567. Magnitudes above 2147.483647 overflow the int range, and Java clamps
        // them to the int limits.
        int value = (int)(inDouble * (double)doubleScale);
        sEditor.putInt(inKey, value);
    }

    public static int integerForKey(String inKey) {
        return sUserDefaults.getInt(inKey, 0);
    }

    public static int integerForKeyWithDefault(String inKey, int inDefault) {
        return sUserDefaults.getInt(inKey, inDefault);
    }

    public static void setIntegerForKey(int inInteger, String inKey) {
        sEditor.putInt(inKey, inInteger);
    }

    public static long longForKey(String inKey) {
        return sUserDefaults.getLong(inKey, 0);
    }

    public static long longForKeyWithDefault(String inKey, long inDefault) {
        return sUserDefaults.getLong(inKey, inDefault);
    }

    public static void setLongForKey(long inLong, String inKey) {
        sEditor.putLong(inKey, inLong);
    }

    /**
     * Returns null when the key is absent.
     */
    public static String stringForKey(String inKey) {
        return sUserDefaults.getString(inKey, null);
    }

    public static String stringForKeyWithDefault(String inKey, String inDefault) {
        return sUserDefaults.getString(inKey, inDefault);
    }

    public static void setStringForKey(String inString, String inKey) {
        sEditor.putString(inKey, inString);
    }

    public static void encryptStringForKey(String inString, String inKey) {
        // Two layers are applied: the DESede output is Base64-encoded again by encodeStringForKey.
        // When encryption returns null, nothing is staged and the previous value stays.
        String obfuscated = WDTCryptoUtils.encryptStringDESede(inString);
        if (obfuscated != null) {
            encodeStringForKey(obfuscated, inKey);
        }
    }

    public static String decryptStringForKey(String inKey) {
        // Undoes encryptStringForKey in reverse order, Base64 first and then DESede. Returns null
        // when the key is absent.
        String encoded = decodeStringForKey(inKey);
        String decrypted = null;
        if (encoded != null) {
            decrypted = WDTCryptoUtils.decryptStringDESede(encoded);
        }
        return decrypted;
    }

    public static void encodeStringForKey(String inString, String inKey) {
        String encoded = WDTCryptoUtils.encryptStringBase64(inString);
        WDTPrefs.setStringForKey(encoded, inKey);
    }

    public static String decodeStringForKey(String inKey) {
        String text = WDTPrefs.stringForKey(inKey);
        String decoded = null;
        if (text != null) {
            decoded = WDTCryptoUtils.decryptStringBase64(text);
        }
        return decoded;
    }

    public static String[] stringArrayForKey(String inKey) {
        String[] array = null;
        String delimitedString = stringForKey(inKey);
        if (delimitedString != null) {
            // String.split drops trailing empty strings, so "a,b,," gives ["a","b"], while ""
            // gives one empty element.
            array = delimitedString.split(",");
        }
        return array;
    }

    public static void setStringArrayForKey(String[] inStringArray, String inKey) {
        // Elements that contain a comma are split into more than one element when read back.
        String delimitedString = WDTStringUtils.stringArrayToDelimitedString(inStringArray, ",");
        setStringForKey(delimitedString, inKey);
    }


    public static List<String> stringListForKey(String inKey) {
        List<String> list = null;
        String delimitedString = stringForKey(inKey);
        if (delimitedString != null) {
            String[] arrayString = delimitedString.split(",");
            // Arrays.asList is fixed-size; copying it into an ArrayList gives callers a list they
            // can grow.
            List<String> stringList = new ArrayList<String>(Arrays.asList(arrayString));
            list = stringList;
        }
        return list;
    }

    public static void setStringListForKey(List<String> inStringArray, String inKey) {
        String delimitedString = WDTStringUtils.listToDelimitedString(inStringArray, ",");
        setStringForKey(delimitedString, inKey);
    }

    public static HashMap<String, Object> mapForKey(String inKey) {
        HashMap<String, Object> map = null;
        String jsonString = stringForKey(inKey);
        // Returns null when the key is absent or when WDTGsonUtils yields no object for the text.
        if (jsonString != null) {
            JsonObject jsonObject = WDTGsonUtils.jsonObjectFromString(jsonString);
            if (jsonObject != null) {
                map = WDTGsonUtils.mapFromJson(jsonObject);
            }
        }
        return map;
    }

    public static void setMapForKey(HashMap<String, Object> inMap, String inKey) {
        JsonObject jsonObject = WDTGsonUtils.mapToJson(inMap);
        if (jsonObject != null) {
            setJsonMapForKey(jsonObject, inKey);
        }
    }

    public static JsonObject jsonMapForKey(String inKey) {
        JsonObject map = null;
        String jsonString = stringForKey(inKey);
        // An absent key passes null straight to WDTGsonUtils, so the result in that case is
        // whatever the helper returns.
        map = WDTGsonUtils.jsonObjectFromString(jsonString);
        return map;
    }

    public static void setJsonMapForKey(JsonObject inMap, String inKey) {
        // The object is stored as its JSON text and parsed again by jsonMapForKey.
        String jsonString = inMap.toString();
        setStringForKey(jsonString, inKey);
    }

    public static JsonArray jsonArrayForKey(String inKey) {
        JsonArray array = null;
        String jsonString = stringForKey(inKey);
        array = WDTGsonUtils.jsonArrayFromString(jsonString);
        return array;
    }

    public static void setJsonArrayForKey(JsonArray inArray, String inKey) {
        setStringForKey(inArray.toString(), inKey);
    }

    public static WDTDate dateForKey(String inKey) {
        WDTDate date = null;
        // The contains check skips parsing for absent keys, which return null.
        if (contains(inKey)) {
            JsonObject map = jsonMapForKey(inKey);
            if (map != null) {
                date = WDTDateSerializer.deserialize(map);
            }
        }
        return date;
    }

    public static void setDateForKey(WDTDate inDate, String inKey) {
        // The date is stored as the JSON object WDTDateSerializer produces, which dateForKey reads
        // back.
        JsonObject map = WDTDateSerializer.serialize(inDate);
        setJsonMapForKey(map, inKey);
    }
}
