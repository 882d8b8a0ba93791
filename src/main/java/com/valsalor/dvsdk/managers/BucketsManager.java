package com.valsalor.dvsdk.managers;

import com.valsalor.dvsdk.requests.RequestData;

/**
 * Adds up how long an ad showed in each viewability bucket, and sends the sums.
 */
public interface BucketsManager {
    void addMeasurement(int percentage, boolean audible, long milliseconds);

    /**
     * Puts the sums into the request and sends it.
     */
    void sendBuckets(RequestData requestData);
}
