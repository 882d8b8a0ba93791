/*
 * The request type and view id are fixed at construction; every other field starts at its Java
 * default and is filled by setters as the request moves along. The request id is set once the
 * request is stored, the impression id once a visit has answered, and the times just before the
 * request is handed on. Related fields are set together through the grouped setters.
 */
package com.valsalor.dvsdk.requests;

import java.io.Serializable;

/**
 * Everything a request to the measurement server is built from. It travels to RequestService in
 * intents and is kept in its SQLite store, so it is Serializable.
 */
public class RequestData implements Serializable {
    /**
     * Kept fixed so that instances already serialized into the store can still be read back;
     * changing it makes those instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final RequestType requestType;
    /**
     * The flow that made the request (its key in DVSDKServiceImpl), or null for requests of no ad.
     */
    private final Integer viewId;
    /**
     * Null until RequestService stores the request and sets the id that DBHelper.insertRequest
     * returns; it then keys the pending map and the stored row.
     */
    private Integer requestId;
    private String requestUrl;
    /**
     * Null for a visit until its answer arrives; for an ad's later requests, RequestService copies
     * it from the visit of the same view id before sending.
     */
    private String impressionId;
    private String jsImpressionId;
    private long initTimeMilliseconds;
    /**
     * Equals the send time minus the init time, as computed in setTimes.
     */
    private long measuredMilliseconds;
    private String buckets;
    private String audioBucket;
    private int quarterNumber;
    /**
     * Both stay at 0.0 when no location is set.
     */
    private double longitude;
    private double latitude;
    private long viewablePortraitAccumulation;
    private long viewableLandscapeAccumulation;
    private long portraitAccumulation;
    private long landscapeAccumulation;
    private String additionalParams;
    private String errorMessage;
    private int adWidth;
    private int adHeight;
    private boolean isNative;
    private String apiKey;
    private String webViewUrl;
    private String mainWindowName;
    private int viewsFoundCount;
    private boolean javaScriptEnabled;
    private String tagInfo;

    public RequestData(RequestType requestType, Integer viewId) {
        this.requestType = requestType;
        this.viewId = viewId;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public Integer getViewId() {
        return viewId;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public void setImpressionId(String impressionId) {
        this.impressionId = impressionId;
    }

    public String getJsImpressionId() {
        return jsImpressionId;
    }

    public void setJsImpressionId(String jsImpressionId) {
        this.jsImpressionId = jsImpressionId;
    }

    public long getInitTimeMilliseconds() {
        return initTimeMilliseconds;
    }

    public long getMeasuredMilliseconds() {
        return measuredMilliseconds;
    }

    /**
     * @param initTimeMilliseconds when the SDK was initialized; the measured time is the time since
     */
    public void setTimes(long initTimeMilliseconds, long nowMilliseconds) {
        this.initTimeMilliseconds = initTimeMilliseconds;
        // For example, init 1000 and now 4500 give 3500 ms; a clock that went backwards gives a
        // negative value.
        this.measuredMilliseconds = nowMilliseconds - initTimeMilliseconds;
    }

    public String getBuckets() {
        return buckets;
    }

    public void setBuckets(String buckets) {
        this.buckets = buckets;
    }

    public String getAudioBucket() {
        return audioBucket;
    }

    public void setAudioBucket(String audioBucket) {
        this.audioBucket = audioBucket;
    }

    public int getQuarterNumber() {
        return quarterNumber;
    }

    public void setQuarterNumber(int quarterNumber) {
        this.quarterNumber = quarterNumber;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Takes latitude first, the reverse of the order in which the fields are declared.
     */
    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public long getViewablePortraitAccumulation() {
        return viewablePortraitAccumulation;
    }

    public long getViewableLandscapeAccumulation() {
        return viewableLandscapeAccumulation;
    }

    public long getPortraitAccumulation() {
        return portraitAccumulation;
    }

    public long getLandscapeAccumulation() {
        return landscapeAccumulation;
    }

    /**
     * Milliseconds measured in each orientation, in all and while viewable.
     */
    public void setAccumulations(long viewablePortrait, long viewableLandscape, long portrait, long landscape) {
        this.viewablePortraitAccumulation = viewablePortrait;
        this.viewableLandscapeAccumulation = viewableLandscape;
        this.portraitAccumulation = portrait;
        this.landscapeAccumulation = landscape;
    }

    public String getAdditionalParams() {
        return additionalParams;
    }

    public void setAdditionalParams(String additionalParams) {
        this.additionalParams = additionalParams;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getAdWidth() {
        return adWidth;
    }

    public int getAdHeight() {
        return adHeight;
    }

    /**
     * Width and height are always set together, so a request never carries half of a size.
     */
    public void setAdSize(int adWidth, int adHeight) {
        this.adWidth = adWidth;
        this.adHeight = adHeight;
    }

    public boolean isNative() {
        return isNative;
    }

    public void setNative(boolean isNative) {
        this.isNative = isNative;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getWebViewUrl() {
        return webViewUrl;
    }

    public String getMainWindowName() {
        return mainWindowName;
    }

    public int getViewsFoundCount() {
        return viewsFoundCount;
    }

    public boolean isJavaScriptEnabled() {
        return javaScriptEnabled;
    }

    public String getTagInfo() {
        return tagInfo;
    }

    /**
     * The fields of a visit: the app's key, the ad's web view (if any) and where the ad was found.
     */
    public void setVisitInfo(String apiKey, String webViewUrl, String mainWindowName, int viewsFoundCount,
                             boolean javaScriptEnabled, String tagInfo) {
        // All six visit fields are overwritten on each call; a null argument clears the previous
        // value.
        this.apiKey = apiKey;
        this.webViewUrl = webViewUrl;
        this.mainWindowName = mainWindowName;
        this.viewsFoundCount = viewsFoundCount;
        this.javaScriptEnabled = javaScriptEnabled;
        this.tagInfo = tagInfo;
    }
}
