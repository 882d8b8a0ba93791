/*
 * Maps a percentage to the index of the highest lower bound that does not exceed it, walking
 * upward from index 0. The bounds must be in ascending order.
 */
package com.valsalor.dvsdk.utils;

/**
 * Display buckets, by lower bound in percent: 0, 1-24, 25-49, 50-74, 75-99, 100.
 */
public class DisplayBucketsSelectorImpl implements BucketsSelector {
    private final int[] lowerBounds;

    public DisplayBucketsSelectorImpl() {
        this(0, 1, 25, 50, 75, 100);
    }

    protected DisplayBucketsSelectorImpl(int... lowerBounds) {
        this.lowerBounds = lowerBounds;
    }

    @Override
    public int getBucketsCount() {
        return lowerBounds.length;
    }

    @Override
    public int selectBucket(int percentage) {
        int bucket = 0;
        // Example with the default bounds: 60 passes 1, 25 and 50 and stops at 75, so it falls in
        // bucket 3. 100 gives bucket 5, and 0 or a negative value gives bucket 0.
        while (bucket + 1 < lowerBounds.length && percentage >= lowerBounds[bucket + 1]) {
            bucket++;
        }
        return bucket;
    }
}
