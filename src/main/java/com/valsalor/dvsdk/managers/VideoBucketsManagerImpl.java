/*
 * Adds an audible/muted time split to the display bucket sums, and zeroes both after each send so
 * that every send covers only the time since the previous one.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.requests.RequestData;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

/**
 * Video buckets count per quarter of the ad: each send starts the sums again. The audio bucket holds
 * the milliseconds audible and muted.
 */
public class VideoBucketsManagerImpl extends DisplayBucketsManagerImpl {
    /**
     * Index 0 holds audible milliseconds and index 1 holds muted milliseconds.
     */
    private final long[] audio = new long[2];

    public VideoBucketsManagerImpl(WeakReference<Activity> activity, BootstrapData bootstrapData, APIManager apiManager,
                                   BucketsSelector bucketsSelector, LogsDispatcher logsDispatcher) {
        super(null, bootstrapData, apiManager, bucketsSelector, logsDispatcher);
    }

    @Override
    public synchronized void addMeasurement(int percentage, boolean audible, long milliseconds) {
        super.addMeasurement(percentage, audible, milliseconds);
        audio[audible ? 0 : 1] += milliseconds;
    }

    @Override
    public synchronized void sendBuckets(RequestData requestData) {
        // Set before the parent sends, so the audio sums go out in the same request as the
        // viewability buckets.
        requestData.setAudioBucket(join(audio));
        super.sendBuckets(requestData);
        // A fresh zeroed array of the same length replaces the sums only after they have been
        // handed on, so the sent values are kept.
        buckets = new long[buckets.length];
        audio[0] = 0;
        audio[1] = 0;
    }
}
