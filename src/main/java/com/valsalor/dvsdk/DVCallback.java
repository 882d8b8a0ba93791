package com.valsalor.dvsdk;

/**
 * Told about a measured video ad; each call carries the adId given to adLoaded.
 */
public interface DVCallback {
    void onAdVideoImpression(String adId);

    void onAdVideoMeasured(String adId);

    void onAdVideoViewed(String adId);
}
