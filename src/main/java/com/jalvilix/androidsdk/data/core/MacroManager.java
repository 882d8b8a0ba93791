/*
 * Fills {{name}} placeholders from the JSON of the last video loaded. onDataEvent stores that JSON
 * when a VIDEO_LOAD_SUCCESS event carries it under "videoJson", and replaceMacros reads it later.
 * Both sides lock the instance, so one replacement uses a single video throughout.
 */
package com.jalvilix.androidsdk.data.core;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaces macros, {{name}}, in metadata values with the values of the loaded video's JSON (a
 * top-level key, or a key of its derived_metadata). An unknown macro becomes "".
 */
public class MacroManager implements JalvilixGlobals.JalvilixDataEventListener {

    private static final String TAG = MacroManager.class.getSimpleName();
    /**
     * A name is letters, digits, underscores and dots; "{{a-b}}" does not match and stays in the
     * text, and a dot is part of the key, not a path.
     */
    private static final Pattern MACRO = Pattern.compile("\\{\\{([A-Za-z0-9_.]+)\\}\\}");
    private static MacroManager instance;

    private JSONObject video = new JSONObject();

    /**
     * Null until the SDK has made the instance.
     */
    public static MacroManager getInstance() {
        return instance;
    }

    public static synchronized MacroManager createNew() {
        instance = new MacroManager();
        return instance;
    }

    /**
     * Null gives "".
     */
    public synchronized String replaceMacros(String text) {
        if (text == null) {
            return "";
        }
        Matcher matcher = MACRO.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            // A top-level key wins over derived_metadata; with video {"title": "News"}, "Watch
            // {{title}}" becomes "Watch News".
            String value = video.optString(name, null);
            JSONObject derived = video.optJSONObject("derived_metadata");
            if (value == null && derived != null) {
                value = derived.optString(name, null);
            }
            // quoteReplacement keeps $ and \ in a value literal instead of letting them be read as
            // group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String message, Bundle extra) {
        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS && extra.getString("videoJson") != null) {
            try {
                JSONObject json = new JSONObject(extra.getString("videoJson"));
                synchronized (this) {
                    video = json;
                }
            } catch (JSONException e) {
                // A JSON that cannot be parsed leaves the previous video in place.
                AnvtLog.e(TAG, "Video JSON cannot be read: " + e);
            }
        }
        return false;
    }
}
