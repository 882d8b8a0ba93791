/*
 * Static wrappers that send a tagged message to Logcat at debug, error, info or warn level;
 * String.valueOf makes a null message log as the text "null".
 */
package com.jalvilix.androidsdk.util;

import android.util.Log;

/**
 * The SDK's log, written to Logcat.
 */
public class AnvtLog {

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }
}
