package com.valteno.android.media.graphics.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads text, such as shader sources, from raw resources.
 */
public class RawResourceReader {

    /**
     * @return the resource's text, one line break after each line, or null if it can't be read.
     */
    public static String readTextFileFromRawResource(Context inContext, int inResourceId) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inContext.getResources().openRawResource(inResourceId), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }
}
