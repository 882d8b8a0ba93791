package com.valsalor.dvsdk.entities;

import org.json.JSONObject;

/**
 * Answer to a visit request: the impression id that the server gives the measured ad.
 */
public class Visit {
    private static final String IMPRESSION_ID_KEY = "impId";

    private final String impressionId;

    /**
     * A missing "impId" leaves the impression id null.
     */
    public Visit(JSONObject jsonObject) {
        impressionId = jsonObject.optString(IMPRESSION_ID_KEY, null);
    }

    public String getImpressionId() {
        return impressionId;
    }
}
