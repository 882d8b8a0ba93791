package com.garrotor.advert;

import android.util.Log;

/**
 * Log output of the ad SDK, under one tag.
 */
public class AdSdkLogger {
    private static final String LOG_TAG = "AdSdk";

    public static void logDebug(String message) {
        Log.d(LOG_TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(LOG_TAG, message);
    }

    public static void logError(String message) {
        Log.e(LOG_TAG, message);
    }
}
