package com.valsalor.dvsdk.utils;

/**
 * Sorts a viewable percentage into one of a fixed number of buckets.
 */
public interface BucketsSelector {
    int getBucketsCount();

    int selectBucket(int percentage);
}
