package com.jalvilix.androidsdk.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of one VAST ad as the stream's vast meta JSON gives it: ad_id, ad_title, duration,
 * companions, and "tracking", a list of {type, url}.
 */
public class VastAd {

    private final JSONObject json;
    private final HashMap<String, ArrayList<String>> trackers = new HashMap<String, ArrayList<String>>();

    public VastAd(JSONObject json) throws JSONException {
        this.json = json;
        JSONArray tracking = json.optJSONArray("tracking");
        if (tracking != null) {
            for (int i = 0; i < tracking.length(); i++) {
                JSONObject tracker = tracking.getJSONObject(i);
                String type = tracker.getString("type").toLowerCase(Locale.ROOT);
                if (!trackers.containsKey(type)) {
                    trackers.put(type, new ArrayList<String>());
                }
                trackers.get(type).add(tracker.getString("url"));
            }
        }
    }

    /**
     * Tracker URLs by lower-case type, e.g. "clickthrough", "clicktracking", "impression".
     */
    public HashMap<String, ArrayList<String>> getTrackers() {
        return trackers;
    }

    public String getAdID() {
        return json.optString("ad_id", null);
    }

    public String getAdTitle() {
        return json.optString("ad_title", null);
    }

    public JSONArray getCompanionAds() {
        return json.optJSONArray("companions");
    }

    public int getDuration() {
        return json.optInt("duration");
    }

    public boolean isVpaid() {
        return "vpaid".equalsIgnoreCase(json.optString("api"));
    }
}
