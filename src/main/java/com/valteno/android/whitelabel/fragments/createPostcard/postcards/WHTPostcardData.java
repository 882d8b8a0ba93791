package com.valteno.android.whitelabel.fragments.createPostcard.postcards;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTResourceUtils;

/**
 * Data required for postcard generation.
 */
public class WHTPostcardData {
    // Constants
    public static final String KEY_BRANDIMAGE_URL = "brandingImageURL";
    public static final String KEY_STATIONLOGO_URL = "stationLogoURL";
    public static final String KEY_POSTCARD = "postcard";

    // Fields
    private WDTLatLng location;
    private Integer temperature;
    private String conditionName;
    private String conditionIconName;
    /**
     * This empty default only holds for the no-arg constructor; the JSON constructor overwrites it
     * with whatever stringForKey returns.
     */
    private String caption = "";
    private String locationName;
    private String stationLogoUrl;
    private String brandingImageUrl;
    private String mediaSource;

    /**
     * Create postcard with no data.
     */
    public WHTPostcardData() {
    }

    /**
     * Create postcard from JSON data.
     * @param inObject data JSON
     */
    public WHTPostcardData(JsonObject inObject) {
        // Location
        double lat = WDTGsonUtils.doubleValueForKey(inObject, "lat");
        double lon = WDTGsonUtils.doubleValueForKey(inObject, "lon");
        location = new WDTLatLng(lat, lon);

        // Temperature
        temperature = WDTGsonUtils.integerForKey(inObject, "temperature");
        conditionName = WDTGsonUtils.stringForKey(inObject, "conditionName");
        conditionIconName = WDTGsonUtils.stringForKey(inObject, "conditionIconName");

        // User caption
        caption = WDTGsonUtils.stringForKey(inObject, "caption");

        // Displayed location name
        locationName = WDTGsonUtils.stringForKey(inObject, "locationName");
    }

    /**
     * Data to bundled arguments to create post card data.
     * @param inFragmentsArgs bundled arguments
     * @return  on success, postcard data. Otherwise, null
     */
    public static WHTPostcardData dataFromBundle(Bundle inFragmentsArgs) {
        WHTPostcardData result = null;

        // Returns null when the bundle has no "postcardData" string or that string does not yield
        // a JsonObject, so callers must check for null.
        final String dataStr = inFragmentsArgs.getString("postcardData");
        // The key must match the one written in dataToBundle.
        if(dataStr != null) {
            JsonObject dataJson = WDTGsonUtils.jsonObjectFromString(dataStr);
            if(dataJson != null) {
                result = new WHTPostcardData(dataJson);
            }
        }

        return result;
    }

    /**
     * @return  temperature or null, if unset
     */
    public Integer getTemperature() {
        return temperature;
    }

    /**
     * Set temperature value represented by postcard.
     * @param inTemperature value
     */
    public void setTemperature(Number inTemperature) {
        // The value is truncated to a whole number, e.g. 72.9 becomes 72 and -3.7 becomes -3. A
        // null argument throws.
        temperature = inTemperature.intValue();
    }

    /**
     * @return  current condition name
     */
    public String getConditionName() {
        return conditionName;
    }

    /**
     * Set current condition for postcard.
     * @param inConditionName condition name
     */
    public void setConditionName(String inConditionName) {
        conditionName = inConditionName;
    }

    /**
     * @return  current condition icon name
     */
    public String getConditionIconName() {
        return conditionIconName;
    }

    /**
     * Get resource id for current condition set in postcard data.
     * @return Android resource id
     */
    public int getConditionIconResId() {
        // 0 means no icon, either because no icon name is set or because the lookup result is
        // passed through as is. Android never uses 0 as a valid resource id.
        int result = 0;

        if(conditionIconName != null) {
            result = WDTResourceUtils.getResourceIdByName(conditionIconName, "drawable");
        }

        return result;
    }

    /**
     * Set current condition for postcard.
     * @param inConditionIconName condition icon name
     */
    public void setConditionIconName(String inConditionIconName) {
        conditionIconName = inConditionIconName;
    }

    /**
     * @return  postcard caption
     */
    public String getCaption() {
        return caption;
    }

    /**
     * Caption the postcard.
     * @param inCaption caption text
     */
    public void setCaption(String inCaption) {
        caption = inCaption;
    }

    /**
     * Returns the name of the postcard location.
     * @return  location name
     */
    public String getLocationName() {
        return locationName;
    }

    /**
     * Sets the name of the postcard location.
     * @param inLocationName location name
     */
    public void setLocationName(String inLocationName) {
        locationName = inLocationName;
    }

    /**
     * Lat/lon location property of the postcard.
     * @return  location
     */
    public WDTLatLng getLocation() {
        return location;
    }

    /**
     * Set lat/lon location property of postcard.
     * @param inLocation location
     */
    public void setLocation(WDTLatLng inLocation) {
        location = inLocation;
    }

    /**
     * @return  station branding logo url
     */
    public String getStationLogoUrl() {
        return stationLogoUrl;
    }

    /**
     * Set station branding logo used during postcard generation
     * @param inStationLogoUrl station branding logo url
     */
    public void setStationLogoUrl(String inStationLogoUrl) {
        stationLogoUrl = inStationLogoUrl;
    }

    /**
     * @return  branding image url
     */
    public String getBrandingImageUrl() {
        return brandingImageUrl;
    }

    /**
     * Set branding image used during postcard generation.
     * @param inBrandingImageUrl branding image url
     */
    public void setBrandingImageUrl(String inBrandingImageUrl) {
        brandingImageUrl = inBrandingImageUrl;
    }

    /**
     * @return  postcard media source
     */
    public String getMediaSource() {
        return mediaSource;
    }

    /**
     * Set media source of postcard.
     * @param inMediaSource source
     */
    public void setMediaSource(String inMediaSource) {
        mediaSource = inMediaSource;
    }

    /**
     * Data as stringified JSON.
     * @return  data
     */
    @Override
    public String toString() {
        // dataToBundle stores this string, so changes here change what dataFromBundle has to
        // parse.
        return toJson().toString();
    }

    /**
     * Convert data to JSON.
     * @return JSON data
     */
    public JsonObject toJson() {
        final JsonObject result = new JsonObject();

        WDTDateUtils.currentTimeSecs();
        // A null field is written as JSON null; a null location is left out. Station logo URL,
        // branding image URL and media source are not written, so data rebuilt by dataFromBundle
        // never carries them.
        if (location != null) {
            result.addProperty("lat", location.latitude);
            result.addProperty("lon", location.longitude);
        }
        result.addProperty("temperature", temperature);
        result.addProperty("conditionName", conditionName);
        result.addProperty("conditionIconName", conditionIconName);
        result.addProperty("caption", caption);
        result.addProperty("locationName", locationName);

        return result;
    }

    /**
     * Data as bundle arguments.
     * @return bundled arguments
     */
    public Bundle dataToBundle() {
        Bundle result = new Bundle();
        // The key must match the one read in dataFromBundle.
        result.putString("postcardData", toString());

        return result;
    }

}
