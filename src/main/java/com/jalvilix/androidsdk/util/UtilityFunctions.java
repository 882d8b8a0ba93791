/*
 * Small helpers: an MD5 hex digest, screen-size and network checks that pick defaults, a random
 * session id, and a sleep that keeps the thread's interrupt status.
 */
package com.jalvilix.androidsdk.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class UtilityFunctions {

    /**
     * Lower-case hex MD5 of the UTF-8 text; null gives null.
     */
    public static String md5hash(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes at two digits, e.g. -16 becomes 240 and
                // prints "f0", giving 32 characters for the 16-byte digest.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            return null;
        }
    }

    public static boolean isTablet(Context context) {
        // Size classes are ordered, so large and xlarge both count; a null context gives false.
        return context != null && (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The bitrate (kbps) assumed before the stream reports one: higher on Wi-Fi.
     */
    public static int getInitialBitrate(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 2048;
            }
        }
        // Reached with no context, no connectivity manager, no active network, or any network type
        // other than Wi-Fi.
        return 1024;
    }

    /**
     * A new id for each viewing session.
     */
    public static UUID getUUID(Context context) {
        // The context is not used; each call returns a new random UUID.
        return UUID.randomUUID();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the exception cleared, so callers can still see it;
            // the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }
}
