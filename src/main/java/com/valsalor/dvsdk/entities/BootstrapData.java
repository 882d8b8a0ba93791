/*
 * Holds the settings parsed from a bootstrap JSON object whose keys are short codes such as "js"
 * and "sessid". The constructor reads them with org.json, and the same codes sit in
 * @SerializedName annotations, so Gson maps fields by these codes rather than by field names. Most
 * keys are read with get* calls, which throw JSONException when a key is missing. The single catch
 * block swallows that exception, leaving every field after the failing key at its default. Getters
 * expose the parsed values; sessionEndTime is the only field with a setter.
 */
package com.valsalor.dvsdk.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BootstrapData {
    /**
     * Unlike the private key constants, this one is public and is not used as a key in the
     * constructor.
     */
    public static final String FEATURE_BIT_ERROR_REPORTING = "errfb";
    private static final String AD_CLASSES_KEY = "p";
    private static final String CONTENT_DESCRIPTION_KEY = "cd";
    private static final String FEATURE_BITS_KEY = "fb";
    private static final String JS_FUNCTION_NAMES_KEY = "jse";
    private static final String JS_INTERVAL_KEY = "hi";
    private static final String JS_INTERVAL_RETRY_COUNT_KEY = "hir";
    private static final String JS_RESPONSE_KEY = "js";
    private static final String LOCATION_MINIMUM_REFRESH_MINUTES = "lmrm";
    private static final String MAX_ERROR_REPORTING = "err";
    private static final String MODE_DESCRIPTION_KEY = "mod";
    private static final String SESSION_END_TIME_KEY = "set";
    private static final String SESSION_ID_KEY = "sessid";
    private static final String TPS_DNS_NAME_KEY = "a";
    private static final String TRAVERSAL_INTERVAL_KEY = "ti";
    private static final String VIEWABILITY_INTERVAL_KEY = "vi";

    /**
     * Gson fills these fields by the annotated key names; that path does not go through the
     * JSONObject constructor below.
     */
    @SerializedName(AD_CLASSES_KEY)
    private ArrayList<String> adClasses;

    @SerializedName(CONTENT_DESCRIPTION_KEY)
    private ArrayList<String> contentDescriptions;

    @SerializedName(FEATURE_BITS_KEY)
    private ArrayList<String> featureBits;

    @SerializedName(JS_FUNCTION_NAMES_KEY)
    private BootstrapDataJsApiFunctions bootstrapDataJsApiFunctions;

    @SerializedName(JS_INTERVAL_KEY)
    private long jsInterval;

    @SerializedName(JS_RESPONSE_KEY)
    private String jsResponse;

    @SerializedName(JS_INTERVAL_RETRY_COUNT_KEY)
    private int jsRetryCount;

    @SerializedName(LOCATION_MINIMUM_REFRESH_MINUTES)
    private int locationMinimumRefreshTime;

    @SerializedName(MAX_ERROR_REPORTING)
    private int maxErrorReporting;

    @SerializedName(MODE_DESCRIPTION_KEY)
    private ModeDefinition modeValue;

    @SerializedName(SESSION_END_TIME_KEY)
    private long sessionEndTime;

    @SerializedName(SESSION_ID_KEY)
    private String sessionId;

    @SerializedName(TPS_DNS_NAME_KEY)
    private String tpsDnsName;

    @SerializedName(TRAVERSAL_INTERVAL_KEY)
    private long traversalInterval;

    @SerializedName(VIEWABILITY_INTERVAL_KEY)
    private long viewabilityInterval;


    /**
     * A null argument leaves every field null or zero, including both lists. For a non-null
     * argument, adClasses and contentDescriptions are created before the try block, so they are
     * non-null even when parsing stops early.
     */
    public BootstrapData(JSONObject jsonObject) {
        if (jsonObject != null) {
            adClasses = new ArrayList<>();
            contentDescriptions = new ArrayList<>();
            try {
                // get* calls throw on a missing key, skipping every later assignment in the block.
                jsResponse = jsonObject.getString(JS_RESPONSE_KEY);
                tpsDnsName = jsonObject.getString(TPS_DNS_NAME_KEY);
                sessionId = jsonObject.getString(SESSION_ID_KEY);
                traversalInterval = jsonObject.getLong(TRAVERSAL_INTERVAL_KEY);
                viewabilityInterval = jsonObject.getLong(VIEWABILITY_INTERVAL_KEY);
                jsInterval = jsonObject.getLong(JS_INTERVAL_KEY);
                jsRetryCount = jsonObject.getInt(JS_INTERVAL_RETRY_COUNT_KEY);
                // optInt returns 0 for an absent key instead of throwing, so this value is
                // optional.
                locationMinimumRefreshTime = jsonObject.optInt(LOCATION_MINIMUM_REFRESH_MINUTES);
                JSONArray jsonArray = jsonObject.getJSONArray(FEATURE_BITS_KEY);
                // An empty array leaves featureBits null rather than empty; containsFeatureBit
                // allows for that.
                if (jsonArray != null && jsonArray.length() > 0) {
                    featureBits = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        featureBits.add(jsonArray.getString(i));
                    }
                }
                // Both the error limit and the mode are required keys; the mode text is converted
                // by ModeDefinition.fromString.
                maxErrorReporting = jsonObject.getInt(MAX_ERROR_REPORTING);
                modeValue = ModeDefinition.fromString(jsonObject.getString(MODE_DESCRIPTION_KEY));
                // Optional like "lmrm": an absent "set" gives 0.
                sessionEndTime = jsonObject.optLong(SESSION_END_TIME_KEY);
                // "p" is required, and its entries are appended to the list created before the try
                // block.
                JSONArray adClassesJsonArray = jsonObject.getJSONArray(AD_CLASSES_KEY);
                for (int i = 0; i < adClassesJsonArray.length(); i++) {
                    adClasses.add(adClassesJsonArray.getString(i));
                }
                // "jse" is required and must be a JSON object, which is then handed to
                // BootstrapDataJsApiFunctions for its own parsing.
                JSONObject jsFunctionsJsonObject = jsonObject.getJSONObject(JS_FUNCTION_NAMES_KEY);
                bootstrapDataJsApiFunctions = new BootstrapDataJsApiFunctions(jsFunctionsJsonObject);

                // optJSONArray returns null when "cd" is absent, which leaves contentDescriptions
                // as an empty list.
                JSONArray contentDescriptionJsonArray = jsonObject.optJSONArray(CONTENT_DESCRIPTION_KEY);
                if (contentDescriptionJsonArray != null) {
                    for (int i = 0; i < contentDescriptionJsonArray.length(); i++) {
                        contentDescriptions.add(contentDescriptionJsonArray.getString(i));
                    }
                }


            } catch (JSONException e) {
                // The object stays partly filled. For example, if "hi" is missing, jsResponse,
                // tpsDnsName, sessionId, traversalInterval and viewabilityInterval are set.
                // jsInterval, jsRetryCount and every field after them keep their defaults, and
                // adClasses stays empty.
                e.printStackTrace();
            }
        }
    }

    /**
     * Null-safe, so this returns false when the "fb" array was empty or parsing stopped before it.
     */
    public boolean containsFeatureBit(String featureBit) {
        return featureBits != null && featureBits.contains(featureBit);
    }

    /**
     * Returns the internal list itself, so changes made by a caller show up in this object.
     */
    public ArrayList<String> getAdClasses() {
        return adClasses;
    }

    public BootstrapDataJsApiFunctions getBootstrapDataJsApiFunctions() {
        return bootstrapDataJsApiFunctions;
    }

    public ArrayList<String> getContentDescriptions() {
        return contentDescriptions;
    }

    /**
     * May be null; see the constructor.
     */
    public ArrayList<String> getFeatureBits() {
        return featureBits;
    }

    public long getJsInterval() {
        return jsInterval;
    }

    public String getJsResponse() {
        return jsResponse;
    }

    public int getJsRetryCount() {
        return jsRetryCount;
    }

    public int getLocationMinimumRefreshTime() {
        return locationMinimumRefreshTime;
    }

    public int getMaxErrorReporting() {
        return maxErrorReporting;
    }

    /**
     * Null when the "mod" key was never reached.
     */
    public ModeDefinition getMode() {
        return modeValue;
    }

    public long getSessionEndTime() {
        return sessionEndTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTpsDnsName() {
        return tpsDnsName;
    }

    public long getTraversalInterval() {
        return traversalInterval;
    }

    public long getViewabilityInterval() {
        return viewabilityInterval;
    }

    /**
     * The only mutator; it overwrites the value from the "set" key, which is 0 when that key is
     * absent.
     */
    public void setSessionEndTime(long sessionEndTime) {
        this.sessionEndTime = sessionEndTime;
    }
}
