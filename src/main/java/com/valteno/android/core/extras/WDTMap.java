/*
 * HashMap from string keys to loosely typed values, such as parsed JSON, with typed getters that
 * coerce whatever is stored. Each xForKey getter reads the raw value and converts it when the
 * stored type allows, and returns null otherwise. The WithDefault forms swap null for a given
 * default. The Bundle forms try this map first, then an activity Bundle, then a fragment Bundle.
 * toJson and toString turn the map back into JSON through WDTGsonUtils. removeMissingData strips
 * the -999 placeholder values after copying.
 */
package com.valteno.android.core.extras;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.valteno.android.utils.WDTGsonUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class WDTMap extends HashMap<String, Object> {

    private static final long serialVersionUID = 0L;


    // ------------------------------------------------------
    // Contructors
    // ------------------------------------------------------
    public static WDTMap mapByRemovingMissingData(HashMap<String, Object> inMap) {
        // The work is done on a copy, so the caller's map keeps its -999 entries.
        WDTMap map = new WDTMap(inMap);
        map.removeMissingData();
        return map;
    }

    public static WDTMap mapFromString(String inMapString) {
        HashMap<String, Object> map = WDTGsonUtils.mapFromJson(inMapString);
        return new WDTMap(map);
    }

    public WDTMap() {
        super();
    }

    public WDTMap(int capacity) {
        super(capacity);
    }

    public WDTMap(int capacity, float loadFactor) {
        super(capacity, loadFactor);
    }

    /**
     * Shallow copy: nested maps and lists are shared with inMap, not duplicated.
     */
    public WDTMap(Map<String, Object> inMap) {
        super(inMap);
    }


    // ------------------------------------------------------
    // String
    // ------------------------------------------------------
    public String stringForKey(String inKey) {
        // Only a stored String is returned. Any other type, even a number such as 42, gives null
        // rather than its text.
        Object object = super.get(inKey);

        String string = null;
        if (object != null) {
            if (object instanceof String) {
                string = (String) object;
            }
        }

        return string;
    }

    public String stringForKeyWithDefault(String inKey, String inDefault) {
        String string = stringForKey(inKey);
        return string != null ? string : inDefault;
    }

    /**
     * Sources are tried in order: this map, then the activity Bundle, then the fragment Bundle.
     * The first non-null String wins, and a null Bundle is skipped. A non-String value in the map
     * does not stop the fallback, because stringForKey treats it as absent.
     */
    public String stringForKey(String inKey, Bundle inActivityBundle, Bundle inFragmentBundle) {
        String string = stringForKey(inKey);

        if (string == null) {
            if (inActivityBundle != null) {
                string = inActivityBundle.getString(inKey);
            }
        }

        if (string == null) {
            if (inFragmentBundle != null) {
                string = inFragmentBundle.getString(inKey);
            }
        }

        return string;
    }

    /**
     * Same three-step order as the Bundle form of stringForKey, returning inDefault only when all
     * three give null.
     */
    public String stringForKeyWithDefault(String inKey, String inDefault, Bundle inActivityBundle, Bundle inFragmentBundle) {
        String string = stringForKey(inKey);

        if (string == null) {
            if (inActivityBundle != null) {
                string = inActivityBundle.getString(inKey);
            }
        }

        if (string == null) {
            if (inFragmentBundle != null) {
                string = inFragmentBundle.getString(inKey);
            }
        }

        return string != null ? string : inDefault;
    }


    // ------------------------------------------------------
    // Integer
    // ------------------------------------------------------
    public Integer integerForKey(String inKey) {
        // Any Number is narrowed with intValue, so 2.9 gives 2 and the long 4294967297 wraps to 1.
        // A String must parse as a whole decimal int, so "2.9" or "abc" gives null.
        Object object = super.get(inKey);

        Integer integer = null;
        if (object != null) {
            if (object instanceof Number) {
                integer = ((Number) object).intValue();
            } else if (object instanceof String) {
                try {
                    integer = Integer.valueOf((String) object);
                } catch (NumberFormatException nfe) {
                }
            }
        }

        return integer;
    }

    public int integerForKeyWithDefault(String inKey, int inDefault) {
        Integer integer = integerForKey(inKey);
        return integer != null ? integer.intValue() : inDefault;
    }

    /**
     * containsKey is checked first because Bundle.getInt returns 0 for a missing key, which could
     * not be told apart from a stored 0. A key stored in the Bundle with another type still yields
     * getInt's default 0. A map value that cannot be converted falls through to the Bundles.
     */
    public Integer integerForKey(String inKey, Bundle inActivityBundle, Bundle inFragmentBundle) {
        Integer integer = integerForKey(inKey);

        if (integer == null) {
            if (inActivityBundle != null && inActivityBundle.containsKey(inKey)) {
                integer = inActivityBundle.getInt(inKey);
            }
        }

        if (integer == null) {
            if (inFragmentBundle != null && inFragmentBundle.containsKey(inKey)) {
                integer = inFragmentBundle.getInt(inKey);
            }
        }

        return integer;
    }

    /**
     * Same order as the Bundle form of integerForKey, returning inDefault when no source holds the
     * key.
     */
    public int integerForKeyWithDefault(String inKey, int inDefault, Bundle inActivityBundle, Bundle inFragmentBundle) {
        Integer integer = integerForKey(inKey);

        if (integer == null) {
            if (inActivityBundle != null && inActivityBundle.containsKey(inKey)) {
                integer = inActivityBundle.getInt(inKey);
            }
        }

        if (integer == null) {
            if (inFragmentBundle != null && inFragmentBundle.containsKey(inKey)) {
                integer = inFragmentBundle.getInt(inKey);
            }
        }

        return integer != null ? integer.intValue() : inDefault;
    }


    // ------------------------------------------------------
    // Long
    // ------------------------------------------------------
    public Long longForKey(String inKey) {
        // Numbers are narrowed with longValue, so 3.7 gives 3. A String must parse as a whole
        // decimal long, so "3.7" gives null.
        Object object = super.get(inKey);

        Long longNumber = null;
        if (object != null) {
            if (object instanceof Number) {
                longNumber = ((Number) object).longValue();
            } else if (object instanceof String) {
                try {
                    longNumber = Long.valueOf((String) object);
                } catch (NumberFormatException nfe) {
                }
            }
        }

        return longNumber;
    }

    public long longForKeyWithDefault(String inKey, long inDefault) {
        Long longNumber = longForKey(inKey);
        return longNumber != null ? longNumber.longValue() : inDefault;
    }

    /**
     * The containsKey checks are needed because Bundle.getLong returns 0 for a missing key.
     */
    public Long longForKey(String inKey, Bundle inActivityBundle, Bundle inFragmentBundle) {
        Long longNumber = longForKey(inKey);

        if (longNumber == null) {
            if (inActivityBundle != null && inActivityBundle.containsKey(inKey)) {
                longNumber = inActivityBundle.getLong(inKey);
            }
        }

        if (longNumber == null) {
            if (inFragmentBundle != null && inFragmentBundle.containsKey(inKey)) {
                longNumber = inFragmentBundle.getLong(inKey);
            }
        }

        return longNumber;
    }

    /**
     * inDefault is an int here and is widened to long on return, so defaults beyond the int range
     * cannot be passed.
     */
    public long longForKeyWithDefault(String inKey, int inDefault, Bundle inActivityBundle, Bundle inFragmentBundle) {
        Long longNumber = longForKey(inKey);

        if (longNumber == null) {
            if (inActivityBundle != null && inActivityBundle.containsKey(inKey)) {
                longNumber = inActivityBundle.getLong(inKey);
            }
        }

        if (longNumber == null) {
            if (inFragmentBundle != null && inFragmentBundle.containsKey(inKey)) {
                longNumber = inFragmentBundle.getLong(inKey);
            }
        }

        return longNumber != null ? longNumber.longValue() : inDefault;
    }


    // ------------------------------------------------------
    // Double
    // ------------------------------------------------------
    public Double doubleForKey(String inKey) {
        // Any Number is turned into a double. A String goes through Double.valueOf, which also
        // accepts forms such as "1e3" (1000.0) and "NaN".
        Object object = super.get(inKey);

        Double doubleNumber = null;
        if (object != null) {
            if (object instanceof Number) {
                doubleNumber = ((Number) object).doubleValue();
            } else if (object instanceof String) {
                try {
                    doubleNumber = Double.valueOf((String) object);
                } catch (NumberFormatException nfe) {
                }
            }
        }

        return doubleNumber;
    }

    public double doubleForKeyWithDefault(String inKey, double inDefault) {
        Double doubleNumber = doubleForKey(inKey);
        return doubleNumber != null ? doubleNumber.doubleValue() : inDefault;
    }

    /**
     * The containsKey checks keep getDouble's missing-key 0.0 from standing in for a real value.
     */
    public Double doubleForKey(String inKey, Bundle inActivityBundle, Bundle inFragmentBundle) {
        Double doubleNumber = doubleForKey(inKey);

        if (doubleNumber == null) {
            if (inActivityBundle != null && inActivityBundle.containsKey(inKey)) {
                doubleNumber = inActivityBundle.getDouble(inKey);
            }
        }

        if (doubleNumber == null) {
            if (inFragmentBundle != null && inFragmentBundle.containsKey(inKey)) {
                doubleNumber = inFragmentBundle.getDouble(inKey);
            }
        }

        return doubleNumber;
    }

    public double doubleForKeyWithDefault(String inKey, double inDefault, Bundle inActivityBundle, Bundle inFragmentBundle) {
        Double doubleNumber = doubleForKey(inKey);

        if (doubleNumber == null) {
            if (inActivityBundle != null && inActivityBundle.containsKey(inKey)) {
                doubleNumber = inActivityBundle.getDouble(inKey);
            }
        }

        if (doubleNumber == null) {
            if (inFragmentBundle != null && inFragmentBundle.containsKey(inKey)) {
                doubleNumber = inFragmentBundle.getDouble(inKey);
            }
        }

        return doubleNumber != null ? doubleNumber.doubleValue() : inDefault;
    }


    // ------------------------------------------------------
    // Float
    // ------------------------------------------------------
    public Float floatForKey(String inKey) {
        // Works like doubleForKey but through floatValue, so a double beyond float range becomes
        // Infinity and precision drops to about seven digits.
        Object object = super.get(inKey);

        Float floatNumber = null;
        if (object != null) {
            if (object instanceof Number) {
                floatNumber = ((Number) object).floatValue();
            } else if (object instanceof String) {
                try {
                    floatNumber = Float.valueOf((String) object);
                } catch (NumberFormatException nfe) {
                }
            }
        }

        return floatNumber;
    }

    public float floatForKeyWithDefault(String inKey, float inDefault) {
        Float floatNumber = floatForKey(inKey);
        return floatNumber != null ? floatNumber.floatValue() : inDefault;
    }

    /**
     * The containsKey checks keep getFloat's missing-key 0 from standing in for a real value.
     */
    public Float floatForKey(String inKey, Bundle inActivityBundle, Bundle inFragmentBundle) {
        Float floatNumber = floatForKey(inKey);

        if (floatNumber == null) {
            if (inActivityBundle != null && inActivityBundle.containsKey(inKey)) {
                floatNumber = inActivityBundle.getFloat(inKey);
            }
        }

        if (floatNumber == null) {
            if (inFragmentBundle != null && inFragmentBundle.containsKey(inKey)) {
                floatNumber = inFragmentBundle.getFloat(inKey);
            }
        }

        return floatNumber;
    }

    public float floatForKeyWithDefault(String inKey, float inDefault, Bundle inActivityBundle, Bundle inFragmentBundle) {
        Float floatNumber = floatForKey(inKey);

        if (floatNumber == null) {
            if (inActivityBundle != null && inActivityBundle.containsKey(inKey)) {
                floatNumber = inActivityBundle.getFloat(inKey);
            }
        }

        if (floatNumber == null) {
            if (inFragmentBundle != null && inFragmentBundle.containsKey(inKey)) {
                floatNumber = inFragmentBundle.getFloat(inKey);
            }
        }

        return floatNumber != null ? floatNumber.floatValue() : inDefault;
    }


    // ------------------------------------------------------
    // Boolean
    // ------------------------------------------------------
    public Boolean booleanForKey(String inKey) {
        // Only a Boolean, an Integer or a String is read. Any other type, such as a Double 1.0 or
        // a Long 1, gives null.
        Object object = super.get(inKey);

        Boolean booleanValue = null;
        if (object != null) {
            if (object instanceof Boolean) {
                booleanValue = (Boolean) object;

            } else if (object instanceof Integer) {
                // Only exactly 1 is true. Any other Integer, including 2 or -1, is false.
                booleanValue = ((Integer) object).intValue() == 1;

            } else if (object instanceof String) {
                // The check ignores case, so "TRUE", "Yes" and "1" are true. Any other string,
                // such as "no" or "on", is false rather than null.
                String text = ((String) object).toLowerCase(Locale.US);
                booleanValue = text.equals("true") || text.equals("yes") || text.equals("1");
            }
        }

        return booleanValue;
    }

    public boolean booleanForKeyWithDefault(String inKey, boolean inDefault) {
        Boolean booleanValue = booleanForKey(inKey);
        return booleanValue != null ? booleanValue.booleanValue() : inDefault;
    }

    /**
     * containsKey matters because Bundle.getBoolean returns false for a missing key, which would
     * otherwise hide the fragment Bundle.
     */
    public Boolean booleanForKey(String inKey, Bundle inActivityBundle, Bundle inFragmentBundle) {
        Boolean booleanValue = booleanForKey(inKey);

        if (booleanValue == null) {
            if (inActivityBundle != null && inActivityBundle.containsKey(inKey)) {
                booleanValue = inActivityBundle.getBoolean(inKey);
            }
        }

        if (booleanValue == null) {
            if (inFragmentBundle != null && inFragmentBundle.containsKey(inKey)) {
                booleanValue = inFragmentBundle.getBoolean(inKey);
            }
        }

        return booleanValue;
    }

    public boolean booleanForKeyWithDefault(String inKey, boolean inDefault, Bundle inActivityBundle, Bundle inFragmentBundle) {
        Boolean booleanValue = booleanForKey(inKey);

        if (booleanValue == null) {
            if (inActivityBundle != null && inActivityBundle.containsKey(inKey)) {
                booleanValue = inActivityBundle.getBoolean(inKey);
            }
        }

        if (booleanValue == null) {
            if (inFragmentBundle != null && inFragmentBundle.containsKey(inKey)) {
                booleanValue = inFragmentBundle.getBoolean(inKey);
            }
        }

        return booleanValue != null ? booleanValue.booleanValue() : inDefault;
    }


    // ------------------------
    // Extras
    // ------------------------
    public WDTMap mapForKey(String inKey) {
        // A nested Map is copied into a new WDTMap, so puts on the result do not reach this map,
        // though values nested deeper are still shared. The cast is unchecked, so non-String keys
        // pass through as they are.
        Object object = super.get(inKey);

        WDTMap map = null;
        if (object != null) {
            if (object instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, Object> tempMap = (Map<String, Object>) object;
                map = new WDTMap(tempMap);
            }
        }

        return map;
    }

    /**
     * The stored List itself is returned, not a copy, so changes made through it show up in this
     * map.
     */
    public List<?> arrayForKey(String inKey) {
        Object object = super.get(inKey);

        List<?> array = null;
        if (object != null) {
            if (object instanceof List<?>) {
                array = (List<?>) object;
            }
        }

        return array;
    }

    /**
     * Elements are not checked. A stored List of numbers comes back typed as List<String> and
     * throws ClassCastException only when an element is read as a String.
     */
    public List<String> stringArrayForKey(String inKey) {
        Object object = super.get(inKey);

        @SuppressWarnings("unchecked")
        List<String> array = null;
        if (object != null) {
            if (object instanceof List<?>) {
                array = (List<String>) object;
            }
        }

        return array;
    }

    /**
     * Only a nested Map is converted. Any other stored value, including a JSON string, gives null.
     */
    public JsonObject jsonObjectForKey(String inKey) {
        Object object = super.get(inKey);

        JsonObject json = null;
        if (object != null) {
            if (object instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) object;
                json = WDTGsonUtils.mapToJson(map);
            }
        }

        return json;
    }

    public JsonObject toJson() {
        return WDTGsonUtils.mapToJson(this);
    }

    @Override
    public String toString() {
        String string = null;

        // The result is the JSON text of the whole map, or null when mapToJson returns null.
        JsonObject json = WDTGsonUtils.mapToJson(this);
        if (json != null) {
            string = json.toString();
        }

        return string;
    }

    /**
     * Removes every entry whose value equals the Integer -999 or the String "-999". Each
     * values().remove call drops only one matching entry, so each loop runs until it returns
     * false. A Double -999.0 or a Long -999 does not equal the Integer and stays.
     */
    private void removeMissingData() {
        final Integer MISSING_INT = -999;
        final String MISSING_STRING = "-999";

        Collection<Object> values = this.values();
        while (values.remove(MISSING_INT)) {
        }
        while (values.remove(MISSING_STRING)) {
        }
    }

    /**
     * The result is a separate set, so callers can remove keys from the map while looping over it
     * without ConcurrentModificationException.
     */
    public Set<String> keySetCopy() {
        Set<String> keys = keySet();
        return new HashSet<>(keys);
    }

    public void addMap(WDTMap inMap) {
        // Values from inMap overwrite existing entries with the same key. Nested values are
        // shared, not copied.
        for (String key : inMap.keySet()) {
            put(key, inMap.get(key));
        }
    }
}
