package com.valsalor.dvsdk.utils;

/**
 * Video buckets, by lower bound in percent: 0, 1-49, 50-99, 100.
 */
public class VideoBucketsSelectorImpl extends DisplayBucketsSelectorImpl {

    public VideoBucketsSelectorImpl() {
        super(0, 1, 50, 100);
    }
}
