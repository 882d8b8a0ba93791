package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.requests.RequestData;
import com.valsalor.dvsdk.requests.RequestType;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The measurement of a video ad: load sends the visit, with the VAST "start" parameters, and
 * measuring waits for start (adStarted), which brings the viewability thread and buckets. Pause
 * stops measuring until resumed; the quartiles and complete send the quarter's buckets, and pause
 * and mute their own requests, each with the VAST parameters of the event.
 */
public class VideoFlowManagerImpl extends DisplayFlowManagerImpl {

    public VideoFlowManagerImpl(Application appContext, LocationService locationService, APIManager apiManager,
                                String apiKey, BootstrapData bootstrapData, ScheduledExecutorService executor,
                                long initializedMs, WeakReference<View> adView, WeakReference<Activity> currentActivity,
                                RequestUrlBuilder requestUrlBuilder, BucketsSelector bucketsSelector,
                                ViewabilityManager viewabilityManager, LogsDispatcher logsDispatcher,
                                LayoutTraverserUtil layoutTraverserUtil, ErrorManagerImpl errorManager,
                                int viewsFoundCount, String adId) {
        super(appContext, locationService, apiManager, null, null, apiKey, bootstrapData, executor, executor, executor,
                initializedMs, adView, currentActivity, requestUrlBuilder, bucketsSelector, viewabilityManager,
                logsDispatcher, layoutTraverserUtil, errorManager, viewsFoundCount, adId);
    }

    @Override
    public void paused(String additionalParams) {
        stopMeasuring();
        send(RequestType.PauseRequest, additionalParams);
    }

    @Override
    public void mute(String additionalParams) {
        send(RequestType.MuteRequest, additionalParams);
    }

    @Override
    public void firstQuartile(String additionalParams) {
        sendBuckets(1, additionalParams);
    }

    @Override
    public void midpoint(String additionalParams) {
        sendBuckets(2, additionalParams);
    }

    @Override
    public void thirdQuartile(String additionalParams) {
        sendBuckets(3, additionalParams);
    }

    @Override
    public void complete(String additionalParams) {
        sendBuckets(4, additionalParams);
    }

    private void send(RequestType requestType, String additionalParams) {
        RequestData requestData = newMeasurement(requestType);
        requestData.setAdditionalParams(additionalParams);
        apiManager.executeRequest(requestData);
    }
}
