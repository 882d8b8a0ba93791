package com.valsalor.dvsdk.entities;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * Names of the functions that the bootstrap script ("js") defines in an ad's web view.
 */
public class BootstrapDataJsApiFunctions {
    private static final String IMPRESSION_ID_FUNCTION_KEY = "imp";

    @SerializedName(IMPRESSION_ID_FUNCTION_KEY)
    private String impressionIdFunction;

    public BootstrapDataJsApiFunctions(JSONObject jsonObject) {
        impressionIdFunction = jsonObject.optString(IMPRESSION_ID_FUNCTION_KEY, null);
    }

    /**
     * @return the function that returns the script's impression id, or null when none is named
     */
    public String getImpressionIdFunction() {
        return impressionIdFunction;
    }
}
