/*
 * Wraps the app's default SharedPreferences in static state. init stores the preferences and one
 * shared editor, and reads go straight to the preferences. put and remove calls only stage changes
 * on that editor until apply writes them. Every other method needs init to have run first, since
 * both fields start unset.
 */
package com.valteno.android.pushlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class PrefsHelper {

    static SharedPreferences prefs = null;
    static SharedPreferences.Editor editor;

    @SuppressLint("CommitPrefEdits")
    static void init(Context context) {
        // Later calls keep the preferences and editor from the first context.
        if(prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            editor = prefs.edit();
        }
    }

    static void apply() {
        editor.apply();
    }

    static void remove(String key) {
        editor.remove(key);
    }

    static boolean contains(String key) {
        return prefs.contains(key);
    }

    /**
     * A missing key reads as false here, as null in getString and as 0 in getInt.
     */
    static boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }
    static void putBoolean(boolean value, String key) {
        editor.putBoolean(key, value);
    }

    static String getString(String key) {
        return prefs.getString(key, null);
    }

    static String getStringWithDefault(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    static void putString(String value, String key) {
        editor.putString(key, value);
    }

    public static int getInt(String key) {
        return prefs.getInt(key, 0);
    }
}
