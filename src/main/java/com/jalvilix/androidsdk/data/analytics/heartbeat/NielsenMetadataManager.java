/*
 * Builds the Nielsen content, ad and channel metadata maps from a video's or program's
 * derived_metadata. Each time a video loads or new program metadata arrives, buildMetadata creates
 * fresh maps. Each value comes from a config parameter naming a derived_metadata key, and that
 * key's value is run through MacroManager. When the result is empty, a fixed fallback string is
 * used instead. The getters return the latest maps and are null until the first successful build.
 */
package com.jalvilix.androidsdk.data.analytics.heartbeat;

import static com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA;
import static com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.analytics.BaseAnalyticsListener;
import com.jalvilix.androidsdk.data.core.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixConfig.HeartbeatNielsenConfig;
import com.jalvilix.androidsdk.integration.JalvilixConfig.HeartbeatNielsenParams;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps track of the Nielsen content, ad and channel metadata, built from the values of the
 * video object.
 *
 */
public class NielsenMetadataManager extends BaseAnalyticsListener {

    private static final String TAG = NielsenMetadataManager.class.getSimpleName();

    /**
     * Replaced with new maps on each rebuild and never changed afterwards.
     */
    private Map<String, Object> contentMetadata;
    private Map<String, Object> adMetadata;
    private Map<String, Object> channelMetadata;

    // Event Broadcasts
    // -----------------------------------------------------------------------------------------

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String msg, Bundle bundle) {
        if (event == VIDEO_LOAD_SUCCESS) {
            try {
                JSONObject jsonObject = new JSONObject(bundle.getString("videoJson"));
                buildMetadata(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event == NEW_PROGRAM_METADATA) {
            try {
                // Program metadata must contain an "event" object; otherwise getJSONObject throws,
                // the exception is caught and the previous maps stay in place.
                JSONObject object = new JSONObject(bundle.getString("metaDataString")).getJSONObject("event");
                buildMetadata(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    // Getters
    // -----------------------------------------------------------------------------------------
    public Map<String, Object> getContentMetadata() { return this.contentMetadata; }
    public Map<String, Object> getAdMetadata() { return this.adMetadata; }
    public Map<String, Object> getChannelMetadata() { return this.channelMetadata; }

    private void buildMetadata(JSONObject object) {
        JSONObject derivedMetadata;
        MacroManager manager = MacroManager.getInstance();

        // Without a MacroManager nothing is rebuilt and the earlier maps (or nulls) remain.
        if (manager == null) {
            AnvtLog.e(TAG, "MacroManager is null");
            return;
        } else {
            derivedMetadata = object.optJSONObject("derived_metadata");
            if (derivedMetadata == null) {
                AnvtLog.e(TAG, "Derived Metadata is null");
                // An empty object lets every field fall back to its default instead of failing.
                derivedMetadata = new JSONObject();
            }
        }

        HeartbeatNielsenConfig config = JalvilixConfig.getInstance().heartbeat.heartbeatNielsen;
        this.contentMetadata = new HashMap<>();
        this.contentMetadata.put("type", "content");
        this.contentMetadata.put("assetid", resolveMacro(manager, derivedMetadata, config.getParam(HeartbeatNielsenParams.assetID.toString()), "assetid"));
        this.contentMetadata.put("program", resolveMacro(manager, derivedMetadata, config.getParam(HeartbeatNielsenParams.program.toString()), "program"));
        this.contentMetadata.put("title", resolveMacro(manager, derivedMetadata, config.getParam(HeartbeatNielsenParams.title.toString()), "title"));
        this.contentMetadata.put("length", resolveMacro(manager, derivedMetadata, config.getParam(HeartbeatNielsenParams.length.toString()), "length"));

        // segA is filled from the title parameter with the same "title" fallback as the title
        // entry.
        this.contentMetadata.put("segA", resolveMacro(manager, derivedMetadata, config.getParam(HeartbeatNielsenParams.title.toString()), "title"));
        this.contentMetadata.put("segB", resolveMacro(manager, derivedMetadata, config.getParam(HeartbeatNielsenParams.segB.toString()), "segB"));
        this.contentMetadata.put("segC", resolveMacro(manager, derivedMetadata, config.getParam(HeartbeatNielsenParams.segC.toString()), "segC"));
        // adloadtype falls back to "2"; most other fields fall back to their own key name.
        this.contentMetadata.put("adloadtype", resolveMacro(manager, derivedMetadata, config.getParam(HeartbeatNielsenParams.adLoadType.toString()), "2"));
        this.contentMetadata.put("airdate", resolveMacro(manager, derivedMetadata, config.getParam(HeartbeatNielsenParams.airDate.toString()), "airdate"));
        this.contentMetadata.put("isfullepisode", resolveMacro(manager, derivedMetadata, config.getParam(HeartbeatNielsenParams.isFullEpisode.toString()), "isfullepisode"));
        // vcid is the raw config value, with no lookup or macro expansion.
        this.contentMetadata.put("vcid", config.getParam(HeartbeatNielsenParams.vcID.toString()));

        AnvtLog.d(TAG, "Heartbeat Nielsen metadataInfo is:" + contentMetadata.toString());
        this.adMetadata = new HashMap<>();
        this.adMetadata.put("type", "ad");
        this.adMetadata.put("assetid", resolveMacro(manager, derivedMetadata, config.getParam(HeartbeatNielsenParams.assetID.toString()), "assetid"));
        AnvtLog.d(TAG, "Heartbeat Nielsen adMetadataInfo is:" + adMetadata.toString());

        this.channelMetadata = new HashMap<>();
        this.channelMetadata.put("channelName", resolveMacro(manager, derivedMetadata, config.getParam(HeartbeatNielsenParams.channel.toString()), "channelName" ));
        AnvtLog.d(TAG, "Heartbeat Nielsen channelInfo is:" + channelMetadata.toString());
    }

    /**
     * optString returns "" for a key not in derived_metadata, so the lookup never throws. The
     * expanded result, or macroDev when it is null or empty, is returned.
     */
    private String resolveMacro(MacroManager manager, JSONObject jsonObject, String key, String macroDev) {
        String ret = manager.replaceMacros(jsonObject.optString(key));
        return (ret == null || ret.isEmpty()) ? macroDev : ret;
    }
}
