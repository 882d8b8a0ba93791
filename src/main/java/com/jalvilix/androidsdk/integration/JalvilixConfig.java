/*
 * Holds the SDK's settings as one shared instance. createNew builds a fresh JalvilixConfig with
 * its defaults, lets load overwrite them section by section from the JSON, and only then makes it
 * the instance that getInstance and HeartbeatFields read. Boolean settings live in plain public
 * fields, while the dfp, jalvilixRT, nielsenTVR and the heartbeat's nielsen and fields sections
 * are free-form string maps built on ParamConfig. Plugins are enabled through the "plugin" section
 * or enablePlugin and are never turned off on an existing config.
 */
package com.jalvilix.androidsdk.integration;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The SDK's settings: access key and secret, active plugins and the settings of each part. createNew
 * makes the one instance from the keys and a JSON object whose sections ("video", "ui", "plugin",
 * "dfp", "jalvilixRT", "nielsenTVR", "heartbeat") override the defaults below.
 */
public class JalvilixConfig {

    private static JalvilixConfig instance;

    public String anvack;
    public String secKey;

    public PluginConfig plugin = new PluginConfig();
    public DFPConfig dfp = new DFPConfig();
    public VideoConfig video = new VideoConfig();
    public UIConfig ui = new UIConfig();
    public JalvilixRTConfig jalvilixRT = new JalvilixRTConfig();
    public NielsenTVRConfig nielsenTVR = new NielsenTVRConfig();
    public HeartbeatConfig heartbeat = new HeartbeatConfig();

    public enum Plugin {
        dfp, nielsentvr
    }

    public enum DFPClientParam {
        adTagUrl
    }

    public enum JalvilixRTParam {
        service_url, owner_id, mcp_id
    }

    public enum NielsenParam {
        app_id, app_version, app_name, sf_code
    }

    public enum HeartbeatNielsenParams {
        assetID, program, title, length, segB, segC, adLoadType, airDate, isFullEpisode, vcID, channel
    }

    /**
     * Heartbeat fields whose configured value names a derived metadata key (or is a literal).
     */
    public enum HeartbeatFields {
        videoId, videoName, channel;

        /**
         * Looks the constant's own name up in heartbeat.fields: with "fields": {"videoId":
         * "video_id"}, videoId.getValue() gives "video_id"; an unset field gives "" and no config
         * at all gives null.
         */
        public String getValue() {
            JalvilixConfig config = JalvilixConfig.getInstance();
            return config == null ? null : config.heartbeat.fields.getParam(name());
        }
    }

    /**
     * String settings by name; a name that is not set reads as "".
     */
    public static class ParamConfig {
        protected Map<String, String> params = new HashMap<String, String>();

        public String getParam(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        protected void setParam(String name, String value) {
            params.put(name, value);
        }

        /**
         * Copies every key of the section as text, overwriting an equal key already set; a number
         * such as 42 is kept as "42". A null section leaves the map unchanged.
         */
        void load(JSONObject json) {
            if (json != null) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, json.optString(key));
                }
            }
        }
    }

    public static class PluginConfig {
        private Set<Plugin> active = new HashSet<Plugin>();

        public boolean isActive(Plugin plugin) {
            return active.contains(plugin);
        }

        public void enablePlugin(Plugin plugin) {
            active.add(plugin);
        }
    }

    public static class DFPConfig extends ParamConfig {
        public String getDFPClientParam(DFPClientParam param) {
            // Reads the map directly, so an unset parameter gives null here, while getParam gives
            // "".
            return params.get(param.toString());
        }

        public void setDFPClientParam(DFPClientParam param, String value) {
            setParam(param.toString(), value);
        }
    }

    public static class NielsenTVRConfig extends ParamConfig {
        public void setNielsenTVRParam(NielsenParam param, String value) {
            setParam(param.toString(), value);
        }
    }

    public static class JalvilixRTConfig extends ParamConfig {
    }

    public static class HeartbeatNielsenConfig extends ParamConfig {
    }

    public static class VideoConfig {
        public boolean isAdvancedVodExperienceEnabled = true;
        public boolean isImaSdkEnabled = true;
        public boolean isAdTrackingEnabled = true;
    }

    public static class UIConfig {
        public boolean isChromecastActive = false;
        public boolean isAdClickPopupActive = true;
        public boolean isAdWebViewEnabled = true;
        public boolean isExternalCCActive = false;
    }

    public static class HeartbeatConfig {
        public JSONObject mVideoContextData;
        public JSONObject mChapterContextData;
        public JSONObject mAdContextData;
        public boolean mIsChapterTrackingEnabled = false;
        public boolean mIsAdTrackingEnabled = false;
        public HeartbeatNielsenConfig heartbeatNielsen = new HeartbeatNielsenConfig();
        /**
         * Package-private: filled from the heartbeat section's "fields" object and read through
         * HeartbeatFields.getValue.
         */
        ParamConfig fields = new ParamConfig();
    }

    public static JalvilixConfig getInstance() {
        return instance;
    }

    /**
     * Replaces the current config. A null json keeps every default.
     */
    public static synchronized JalvilixConfig createNew(Context context, String accessKey, String secretKey, JSONObject json) {
        // Every call starts from a new object, so settings of an earlier config never carry over;
        // the old instance is left unchanged for anyone still holding it.
        JalvilixConfig config = new JalvilixConfig();
        config.anvack = accessKey;
        config.secKey = secretKey;
        if (json != null) {
            config.load(json);
        }
        // The instance changes only here, after loading, so the SDK's getInstance check keeps
        // failing until this first call has finished.
        instance = config;
        return config;
    }

    private void load(JSONObject json) {
        JSONObject section = json.optJSONObject("plugin");
        if (section != null) {
            for (Plugin p : Plugin.values()) {
                // optBoolean gives false for a missing key, so {"nielsentvr": true} turns on
                // nielsentvr and leaves dfp off.
                if (section.optBoolean(p.toString())) {
                    plugin.enablePlugin(p);
                }
            }
        }
        dfp.load(json.optJSONObject("dfp"));
        jalvilixRT.load(json.optJSONObject("jalvilixRT"));
        nielsenTVR.load(json.optJSONObject("nielsenTVR"));

        section = json.optJSONObject("video");
        if (section != null) {
            // Each optBoolean falls back to the current default, so a missing key keeps it;
            // {"isImaSdkEnabled": false} changes only that flag.
            video.isAdvancedVodExperienceEnabled = section.optBoolean("isAdvancedVodExperienceEnabled", video.isAdvancedVodExperienceEnabled);
            video.isImaSdkEnabled = section.optBoolean("isImaSdkEnabled", video.isImaSdkEnabled);
            video.isAdTrackingEnabled = section.optBoolean("isAdTrackingEnabled", video.isAdTrackingEnabled);
        }

        section = json.optJSONObject("ui");
        if (section != null) {
            ui.isChromecastActive = section.optBoolean("isChromecastActive", ui.isChromecastActive);
            ui.isAdClickPopupActive = section.optBoolean("isAdClickPopupActive", ui.isAdClickPopupActive);
            ui.isAdWebViewEnabled = section.optBoolean("isAdWebViewEnabled", ui.isAdWebViewEnabled);
            ui.isExternalCCActive = section.optBoolean("isExternalCCActive", ui.isExternalCCActive);
        }

        section = json.optJSONObject("heartbeat");
        if (section != null) {
            // Unlike the video and ui sections, absent keys here keep no default: missing context
            // objects become null and missing tracking flags false.
            heartbeat.mVideoContextData = section.optJSONObject("videoContextData");
            heartbeat.mChapterContextData = section.optJSONObject("chapterContextData");
            heartbeat.mAdContextData = section.optJSONObject("adContextData");
            heartbeat.mIsChapterTrackingEnabled = section.optBoolean("isChapterTrackingEnabled");
            heartbeat.mIsAdTrackingEnabled = section.optBoolean("isAdTrackingEnabled");
            // The nested "nielsen" and "fields" objects fill their maps the same way as the
            // top-level dfp section.
            heartbeat.heartbeatNielsen.load(section.optJSONObject("nielsen"));
            heartbeat.fields.load(section.optJSONObject("fields"));
        }
    }
}
