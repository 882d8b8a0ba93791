package com.valsalor.dvsdk.utils;

import com.valsalor.dvsdk.entities.BootstrapData;

/**
 * Builds the GET URLs of the measurement server's requests. Location and the four accumulations
 * (milliseconds measured viewable in portrait and landscape, and in all in each) go with most.
 * additionalParams, when given, is a query string appended as it is.
 */
public interface RequestUrlBuilder {
    /**
     * Reads the device's advertising identifier, which goes with every request.
     */
    void fetchAdvertising();

    /**
     * The measurement host (bootstrap "a") and session id come from here.
     */
    void setBootstrapData(BootstrapData bootstrapData);

    String buildVisitUrl(String apiKey, String webViewUrl, String mainWindowName, int viewsFoundCount,
                         boolean javaScriptEnabled, double longitude, double latitude, String tagInfo,
                         String additionalParams);

    String buildMeasuredUrl(String impressionId, int adWidth, int adHeight, String additionalParams,
                            long measuredMilliseconds, double longitude, double latitude,
                            long viewablePortrait, long viewableLandscape, long portrait, long landscape);

    String buildViewedUrl(String impressionId, long initTimeMilliseconds, long measuredMilliseconds,
                          double longitude, double latitude, long viewablePortrait, long viewableLandscape,
                          long portrait, long landscape, boolean isNative);

    String buildMuteUrl(String impressionId, String additionalParams, double longitude, double latitude,
                        long viewablePortrait, long viewableLandscape, long portrait, long landscape);

    String buildPauseUrl(String impressionId, String additionalParams, double longitude, double latitude,
                         long viewablePortrait, long viewableLandscape, long portrait, long landscape);

    String buildBucketsUrl(String impressionId, long measuredMilliseconds, String buckets, double longitude,
                           double latitude, long viewablePortrait, long viewableLandscape, long portrait,
                           long landscape);

    String buildVideoBucketsUrl(String impressionId, int quarterNumber, long measuredMilliseconds, String buckets,
                                String audioBucket, String additionalParams, double longitude, double latitude,
                                long viewablePortrait, long viewableLandscape, long portrait, long landscape);

    String buildErrorUrl(String impressionId, long measuredMilliseconds, String errorMessage, double longitude,
                         double latitude);

    String buildSyncUrl(String impressionId, String jsImpressionId, double longitude, double latitude);
}
