/*
 * Builds the video, chapter and ad context maps for heartbeat analytics. When a loaded video or
 * new program metadata carries derived_metadata, it replaces the stored object and reloadMetadata
 * rebuilds the maps from the configured templates. A template value that names a derived_metadata
 * key is swapped for that key's value, and MacroManager then expands macros in it. The getters
 * expand macros again, overlay programMetadata and return copies, while resolveField applies the
 * same lookup to a single configured field.
 */
package com.jalvilix.androidsdk.data.analytics.heartbeat;

import static com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA;
import static com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.core.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The standard implementation for the heartbeat custom metadata manager. This receives data events from the video
 * metadata, whose derived metadata is used to fill the video, chapter and ad context data.
 *
 */
public class HeartbeatMetadataManager implements JalvilixGlobals.JalvilixDataEventListener {

    private static final String PROVIDER_NAME = "ExampleVendor";
    private static final String DEVICE_OS_NAME ="Mobile Operating System";
    private static final String DEVICE_TYPE_NAME = "Mobile";
    private static final String NETWORK_NAME = "Network";
    private static final String APP_NAME = "ExampleVendorRefApp";
    private static final String LOG_TAG = "DefaultAdobeHeartCustomMetadataManager";

    /**
     * When set, its keys overwrite same-named entries in every context map the getters return.
     */
    protected JSONObject programMetadata;
    private HashMap<String, String> adContextData = new HashMap<String, String>();
    private HashMap<String, String> chapterContextData = new HashMap<String, String>();
    private HashMap<String, String> videoContextData = new HashMap<String, String>();
    /**
     * Starts empty, so lookups pass values through unchanged until a video supplies
     * derived_metadata.
     */
    private JSONObject derivedMetadata;

    public HeartbeatMetadataManager() {
        derivedMetadata = new JSONObject();
        AnvtLog.d(LOG_TAG, "Creating default custom handler.");
    }

    public String getDeviceCategory() {
        return DEVICE_TYPE_NAME;
    }

    public String getAppName() {
        return APP_NAME;
    }

    public String getConnectionType() { return NETWORK_NAME; }

    /**
     * E.g. a field value "series" with derived_metadata {"series":"Alpha"} becomes "Alpha", then
     * goes through macro expansion. An empty field, or an empty expansion, returns defaultValue.
     * Without a MacroManager the looked-up value is returned unexpanded.
     */
    public String resolveField(JalvilixConfig.HeartbeatFields fields, String defaultValue) {
        String value = fields.getValue();
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        value = derivedMetadata.optString(value, null) == null ? value : derivedMetadata.optString(value, null);
        return MacroManager.getInstance() == null ? value : !MacroManager.getInstance().replaceMacros(value).isEmpty() ? MacroManager.getInstance().replaceMacros(value) : defaultValue;
    }

    /**
     * Expands the stored map in place, then hands out a copy so callers cannot change the stored
     * entries.
     */
    public HashMap<String, String> getVideoContextData() {
        applyMacros(videoContextData);

        HashMap<String, String> map = new HashMap<String, String>();
        map.putAll(videoContextData);

        return map;
    }

    public HashMap<String, String> getChapterContextData() {
        applyMacros(chapterContextData);

        HashMap<String, String> map = new HashMap<String, String>();
        map.putAll(chapterContextData);

        return map;
    }

    public HashMap<String, String> getAdContextData() {
        applyMacros(adContextData);
        HashMap<String, String> map = new HashMap<String, String>();
        map.putAll(adContextData);

        return map;
    }

    /**
     * Only existing keys are overwritten while iterating keySet, which does not change the map's
     * structure during the loop.
     */
    private void applyMacros(HashMap<String, String> values) {
        MacroManager manager = MacroManager.getInstance();
        if (values != null) {
            for (String key : values.keySet()) {
                String value = values.get(key);
                if (manager != null) {
                    values.put(key, manager.replaceMacros(value));
                } else {
                    values.put(key, value);
                }
            }
        }

        if (programMetadata != null) {
            Iterator<String> iter = programMetadata.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                values.put(key, programMetadata.optString(key));
            }
        }
    }

    /**
     * Returns an empty map when no MacroManager exists. Entries whose resolved value is empty are
     * dropped.
     */
    private HashMap<String, String> parseMacros(JSONObject jsonObject) {
        HashMap<String, String> parsedMacros = new HashMap<>();
        MacroManager manager = MacroManager.getInstance();
        Iterator<String> iter = jsonObject.keys();
        if (manager == null) {
            AnvtLog.e(LOG_TAG, "MacroManager is null");
        } else {
            while (iter.hasNext()) {
                String key = iter.next();
                String value = jsonObject.optString(key);
                value = derivedMetadata.optString(value, null) == null ? value : derivedMetadata.optString(value, null);
                if (value.length() != 0) {
                    parsedMacros.put(key, manager.replaceMacros(value));
                }
            }
        }

        return parsedMacros;
    }

    /**
     * Each map is replaced by a new one. A map stays empty if its template is missing, and the
     * chapter and ad maps also need their tracking flags on.
     */
    private void reloadMetadata() {
        adContextData.clear();
        videoContextData.clear();
        chapterContextData.clear();

        if (JalvilixConfig.getInstance().heartbeat.mVideoContextData != null) {
            videoContextData = parseMacros(JalvilixConfig.getInstance().heartbeat.mVideoContextData);
        }
        if (JalvilixConfig.getInstance().heartbeat.mChapterContextData != null && JalvilixConfig.getInstance().heartbeat.mIsChapterTrackingEnabled) {
            chapterContextData = parseMacros(JalvilixConfig.getInstance().heartbeat.mChapterContextData);
        }
        if (JalvilixConfig.getInstance().heartbeat.mAdContextData != null && JalvilixConfig.getInstance().heartbeat.mIsAdTrackingEnabled) {
            adContextData = parseMacros(JalvilixConfig.getInstance().heartbeat.mAdContextData);
        }
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String msg, Bundle bundle) {
        if (event == VIDEO_LOAD_SUCCESS) {
            try {
                JSONObject jsonObject = new JSONObject(bundle.getString("videoJson"));
                // Without derived_metadata nothing changes and the maps from the previous video
                // stay in place.
                JSONObject derivedMetadata = jsonObject.optJSONObject("derived_metadata") == null ? null : jsonObject.optJSONObject("derived_metadata");
                if (derivedMetadata != null) {
                    // The assignment is locked on this object; reloadMetadata then reads the new
                    // object.
                    synchronized (this) {
                        this.derivedMetadata = derivedMetadata;
                    }
                    reloadMetadata();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event == NEW_PROGRAM_METADATA) {
            try {
                JSONObject object = new JSONObject(bundle.getString("metaDataString"));
                // Program metadata may wrap its fields in an "event" object; if not, the top-level
                // object is used.
                object = object.optJSONObject("event") == null ? object : object.optJSONObject("event");
                JSONObject derivedMetadata = object.optJSONObject("derived_metadata") == null ? null : object.optJSONObject("derived_metadata");
                if (derivedMetadata != null) {
                    synchronized (this) {
                        this.derivedMetadata = derivedMetadata;
                    }
                    reloadMetadata();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }



}
