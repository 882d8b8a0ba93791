package com.valteno.android.pushlib;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

/**
 * Class that provides various utility functions that simplify operations not commonly available.
 */
class PushUtils {

    static int INITIAL_RETRY_DELAY = 1000;

    private static Handler mainHandler = null;

    static String getPackageNameOf(Context context) {
        if(context == null) return null;

        return context.getPackageName();
    }

    // Returns the string resource with the given name, or the name itself if no such resource exists
    static String getStringResource(Context context, String resourceName) {
        // The name itself is returned when no resource matches.
        String result = resourceName;

        // Make sure the context is valid
        if(context == null) {
            // A null context gives null, not the name.
            return null;
        }

        // Return null when resource name null
        if(resourceName == null) {
            result = null;
        }
        else {
            // Load resources
            Resources res = context.getResources();

            // Retrieve string id from resources based on name
            int msgResId = res.getIdentifier(resourceName, "string", context.getPackageName());

            // Check for string resources based on this type
            if (msgResId > 0) {
                // getIdentifier returns 0 when nothing matches, and in that case the name is kept.
                result = res.getString(msgResId);
            }
        }
        return result;
    }

    /**
     * Returns null when the context or name is null, or when no array resource has that name.
     */
    static String[] getStringArrayResource(Context context, String resourceName) {
        String[] result = null;

        // Make sure the context is valid
        if(context != null && resourceName != null) {
            // Load resources
            Resources res = context.getResources();

            // Retrieve string id from resources based on name
            int msgResId = res.getIdentifier(resourceName, "array", context.getPackageName());

            // Check for array of strings resources based on this resource type
            if(msgResId > 0) {
                result = res.getStringArray(msgResId);
            }
        }

        return result;
    }

    /**
     * Created once and reused afterwards; it always posts to the main looper.
     */
    static Handler getMainHandler() {
        if(mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    static boolean isValid(String s) {
        // The literal text "null" counts as invalid, the same as null or empty.
        return (s != null) && (s.length() > 0) && (!s.equals("null"));
    }

    static boolean isNullOrEmpty(String s) {
        return (s == null || s.length() == 0 || s.equals("null"));
    }

    static String urlEncode(String s) {
        return Uri.encode(s);
    }

    /**
     * For example, {"a","b"} with "," gives "a,b"; an empty array gives "".
     */
    static String join(String[] array, String delim) {
        StringBuffer buf = new StringBuffer();

        if(array.length > 0) {
            buf.append(array[0]);

            for(int idx=1; idx<array.length; ++idx) {
                buf.append(delim);
                buf.append(array[idx]);
            }
        }

        return buf.toString();
    }

    /**
     * Missing latitude or longitude becomes 0 rather than null, so a partial object still yields a
     * point.
     */
    static LatLng toLatLng(JsonObject root) {
        LatLng result;

        if(root == null) {
            result = null;
        }
        else {
            double latitude = JsonHelper.getDouble(root, "latitude");
            double longitude = JsonHelper.getDouble(root, "longitude");

            result = new LatLng(latitude, longitude);
        }

        return result;
    }
}
