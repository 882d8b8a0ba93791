/*
 * Reads a raw resource fully into memory and decodes it as UTF-8 text, logging and returning "" on
 * a read error.
 */
package com.garrotor.advert.internal;

import android.content.Context;

import com.garrotor.advert.AdSdkLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /**
     * Reads a raw template resource as UTF-8 text; an unreadable template gives an empty string.
     */
    public static String loadTemplate(final Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding happens once all bytes are collected, so a multi-byte character split
            // across two 4096-byte chunks still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            AdSdkLogger.logError("Template not loaded: " + e.getMessage());
            return "";
        }
    }
}
