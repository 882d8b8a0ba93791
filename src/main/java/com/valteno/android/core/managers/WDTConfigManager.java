package com.valteno.android.core.managers;

import android.os.Build;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.utils.WDTFileUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

/**
 * Manages the app's configuration settings picked up from plist files in the Assets section
 */
public class WDTConfigManager extends Observable
{
    // region Members
    private static WDTConfigManager instance;

    private Map<String, Object> iosConfig;                  //Config settings from ios .plist file
    private Map<String, Object> androidConfig;              //Config settings from android .plist file
    // endregion

    private WDTConfigManager()
    { }

    /**
     * Lazily created under the class lock. Both plists are read only once, on first access.
     */
    public static synchronized WDTConfigManager getInstance() {
        if (instance == null) {
            instance = new WDTConfigManager();

            //Perform any needed initialization
            instance.loadPlists();
        }
        return instance;
    }

    /**
     * Load config .plist files into hash maps for quicker access
     */
    private void loadPlists() {
        // Lookups check the Android map first and fall back to the iOS map.
        iosConfig = WDTFileUtils.loadAssetPropertyListDictionary("plist/ios_config.plist");
        androidConfig = WDTFileUtils.loadAssetPropertyListDictionary("plist/android_config.plist");
    }

    /**
     * Retrieve the app name, version and build number
     *
     * @return the version as a string (e.g. "AppName 1.0 build 100")
     */
    public String formattedAppVersion() {
        String appName = WDTPlatformUtils.getAppName();
        String versionTag = WDTPlatformUtils.getVersionString();
        int buildNumber = WDTPlatformUtils.getBuildNumber();
        return String.format(Locale.US, "%s %s build %d", appName, versionTag, buildNumber);
    }

    /**
     * Get the formatted version of the android OS
     */
    public String formattedAndroidVersion() {
        return String.format(Locale.US, "(Android %s, SDK %d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    /**
     * Get the formatted version of the device hardware
     */
    public String formattedDeviceVersion() {
        return String.format("Device: %s %s", Build.MANUFACTURER, Build.MODEL);
    }

    /**
     * Retrieve a configuration value given the item's key
     *
     * @param inMap dictionary in which to find the item
     * @param inKey key to use to find the item
     *
     * @return data item to which the key maps, or null if not found
     */
    private Object valueForKey(Map<String, Object> inMap, String inKey) {
        Object result = null;

        // Either map may be null; the lookup then yields null.
        if (inMap != null) {
            result = inMap.get(inKey);
        }

        return result;
    }

    /**
     * Get a boolean value for a key *
     * @param inKey key of the boolean value in the .plist file *
     * @return the value of the key
     */
    public boolean booleanForKey(String inKey) {
        // A value of another type under the key throws ClassCastException rather than falling
        // back. A key absent from both maps gives false.
        Boolean result = (Boolean) valueForKey(androidConfig, inKey);

        if (result == null) {
            result = (Boolean) valueForKey(iosConfig, inKey);
        }

        return (result != null) ? result : false;
    }

    /**
     * Get an integer value for a key *
     * @param inKey key of the integer value in the .plist file *
     * @return the value of the key
     */
    public int integerForKey(String inKey) {
        // A key absent from both maps gives 0.
        Integer result = (Integer) valueForKey(androidConfig, inKey);

        if (result == null) {
            result = (Integer) valueForKey(iosConfig, inKey);
        }

        return (result != null) ? result : 0;
    }

    /**
     * Get an integer value for a key *
     * @param inKey key of the integer value in the .plist file *
     * @return the value of the key
     */
    public int integerForKeyWithDefault(String inKey, int inDefaultValue) {
        Integer result = (Integer) valueForKey(androidConfig, inKey);

        if (result == null) {
            result = (Integer) valueForKey(iosConfig, inKey);
        }

        // The default applies only when the key is absent from both maps.
        return (result != null) ? result : inDefaultValue;
    }

    /**
     * Get a long value for a key *
     * @param inKey key of the long value in the .plist file *
     * @return the value of the key
     */
    public long longForKey(String inKey) {
        // The stored object must be a Long; an Integer under the key throws ClassCastException on
        // this cast.
        Long result = (Long) valueForKey(androidConfig, inKey);

        if (result == null) {
            result = (Long) valueForKey(iosConfig, inKey);
        }

        return result != null ? result : 0;
    }

    /**
     * Get a string value for a key *
     * @param inKey key of the string value in the .plist file *
     * @return the value of the key
     */
    public String stringForKey(String inKey) {
        String result = (String) valueForKey(androidConfig, inKey);

        // Unlike the other getters, an empty Android value also falls back. The result can still
        // be empty or null.
        if (WDTStringUtils.isEmpty(result)) {
            result = (String) valueForKey(iosConfig, inKey);
        }

        return result;
    }

    /**
     * Get an array value for a key *
     * @param inKey key of the array value in the .plist file *
     * @return the value of the key
     */
    @SuppressWarnings("unchecked")
    public List<Object> arrayForKey(String inKey) {
        // The list returned is the one held by the config map, so changes to it are seen by later
        // lookups.
        List<Object> result = (List<Object>) valueForKey(androidConfig, inKey);

        if (result == null) {
            result = (List<Object>) valueForKey(iosConfig, inKey);
        }

        return result;
    }

    /**
     * Get a dictionary value for a key *
     * @param inKey key of the dictionary value in the .plist file *
     * @return the value of the key
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> dictionaryForKey(String inKey) {
        // The returned map is the config's own object; getFeaturesDictionary rewrites its keys in
        // place.
        Map<String, Object> result = (Map<String, Object>) valueForKey(androidConfig, inKey);

        if (result == null) {
            result = (Map<String, Object>) valueForKey(iosConfig, inKey);
        }

        return result;
    }

    /**
     * Convert an array value under a key in the configuration file to a JsonArray
     * and return a reference to it *
     * @param inKey key of the array value in the .plist file *
     * @return the converted JsonArray, or null if the key was not found
     */
    public JsonArray jsonArrayForKey(String inKey) {
        JsonArray result = null;
        List<Object> array = arrayForKey(inKey); //Get the array value for the key
        if (array != null) {
            //Make a type-token so we can get the Gson parser to convert the list
            Type arrayType = new TypeToken<ArrayList<Object>>() {}.getType();
            result = WDTGsonUtils.arrayListToJson( array, arrayType);
        }
        return result;
    }

    /**
     * Given a jsonObjectLookupKey, find an object in the configuration file and return it as a JsonObject *
     * @param inKey the key for the object in the .plist file
     * @return the JsonObject with the given key
     */
    public JsonObject jsonObjectForKey(String inKey){
        JsonObject result = null;
        Map<String, Object> map = dictionaryForKey(inKey); //Get the dictionary value for the key
        if (map != null) {
            //Make a type-token so we can get the Gson parser to convert the map
            Type mapType = new TypeToken<HashMap<String, Object>>() {}.getType();
            result = WDTGsonUtils.mapToJson(map, mapType);
        }
        return result;
    }

    /**
     * Get the list of developer-specified URL schemes.
     *
     * @return URL schemes, or null if none found
     */
    public List<String> urlSchemes() {
        List<String> result = null;
        List<Object> list = arrayForKey("urlSchemes");

        if (list != null) {
            // Unchecked cast: elements are not checked, so a non-String element throws
            // ClassCastException only when read as a String.
            result = (List)list;
        }

        return result;
    }

    /**
     * Get the URL scheme that we're using to define a scheme for this program to wake up via a URL
     *
     * @return Primary URL scheme, or null if none found
     */
    public String urlScheme() {
        List<String> schemes = urlSchemes();
        String scheme = null;

        if (schemes != null) {
            for (String anItem : schemes) {
                // Keeps the last scheme not starting with "fb", lowercased. For example, ["fb1",
                // "MyApp", "Other"] gives "other". If every entry starts with "fb", the result is
                // null.
                scheme = (!anItem.startsWith("fb")) ? anItem.toLowerCase(Locale.US) : scheme;
            }
        }

        return scheme;
    }

    /**
     * Get the features dictionary from the configuration
     *
     * @return the features, or null if none found
     */
    public WDTMap getFeaturesDictionary() {
        WDTMap result = null;
        Map<String, Object> dictionary = dictionaryForKey("features");

        if (dictionary != null) {
            // Iterates over a copy because the loop removes and re-adds entries; iterating the
            // live key set could throw ConcurrentModificationException.
            Set<String> productIDs = new HashSet<>(dictionary.keySet());

            //Change the product IDs of all entries except the free and authenticationRequired entries and those starting with "."
            for (String anItem : productIDs) {
                // The stored dictionary itself is changed. Renamed keys start with "." and so are
                // skipped on later calls, which keeps repeated calls from adding a second prefix.
                if (!((anItem.equals("free")) || (anItem.equals("authenticationRequired")) || anItem.startsWith("."))) {
                    //Change the key of this product
                    Object value = dictionary.get(anItem);  //Keep a copy of data associated with this key
                    dictionary.remove(anItem);              //Remove entry with this key
                    // Keys starting with "subscription" or "product" are removed and put back
                    // unchanged. Others get a prefix, so "premium" becomes ".prod.premium".
                    boolean subscriptionProduct = anItem.startsWith("subscription") || anItem.startsWith("product");

                    if (!subscriptionProduct) {
                        anItem = String.format(".prod.%s", anItem); //Replace the product's product ID
                    }

                    dictionary.put(anItem, value);          //Put the entry back in the dictionary under the new product ID
                }
            }

            result = new WDTMap(dictionary);
        }

        return result;
    }

    /**
     * Process the feature list and return the IDs of those features
     * @return a list of strings of product IDs from the features dictionary
     */
    public List<String> getStoreProducts() {
        List<String> result;
        WDTMap dictionary = getFeaturesDictionary();

        if (dictionary == null) {
            result = null;
        }else{
            @SuppressWarnings("unchecked")
            Set<String> keys = (Set<String>)dictionary.keySetCopy();

            //Remove the entries for free and require signup
            keys.remove("free");
            keys.remove("authenticationRequired");

            //Convert to list
            result = new ArrayList<>(keys);
        }

        return result;
    }
}
