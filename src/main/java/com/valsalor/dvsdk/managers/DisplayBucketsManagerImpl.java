/*
 * Sums display time per viewability bucket. addMeasurement adds the milliseconds to the slot that
 * BucketsSelector picks for the percentage. sendBuckets writes all slots into the request and
 * passes it to APIManager.executeRequest. Both methods are synchronized, so a send never sees half
 * an addition.
 */
package com.valsalor.dvsdk.managers;

import android.app.Application;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.requests.RequestData;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.LogsDispatcher;

/**
 * Milliseconds per bucket since the ad was first measured; sent as a comma separated list.
 */
public class DisplayBucketsManagerImpl implements BucketsManager {
    protected final APIManager apiManager;
    protected final LogsDispatcher logsDispatcher;
    private final BucketsSelector bucketsSelector;
    protected long[] buckets;

    public DisplayBucketsManagerImpl(Application application, BootstrapData bootstrapData, APIManager apiManager,
                                     BucketsSelector bucketsSelector, LogsDispatcher logsDispatcher) {
        this.apiManager = apiManager;
        this.bucketsSelector = bucketsSelector;
        this.logsDispatcher = logsDispatcher;
        // One slot per bucket, all starting at zero.
        buckets = new long[bucketsSelector.getBucketsCount()];
    }

    @Override
    public synchronized void addMeasurement(int percentage, boolean audible, long milliseconds) {
        // The audible flag is not used, and slots are never reset, so each send carries the totals
        // since creation.
        buckets[bucketsSelector.selectBucket(percentage)] += milliseconds;
    }

    @Override
    public synchronized void sendBuckets(RequestData requestData) {
        requestData.setBuckets(join(buckets));
        logsDispatcher.dispatchMessage("BUCKETS " + requestData.getBuckets(), LogLevel.DEBUG);
        apiManager.executeRequest(requestData);
    }

    protected static String join(long[] values) {
        StringBuilder joined = new StringBuilder();
        for (long value : values) {
            // Example: slots 200, 0 and 300 give "200,0,300".
            joined.append(joined.length() > 0 ? "," : "").append(value);
        }
        return joined.toString();
    }
}
