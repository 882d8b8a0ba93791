package com.valsalor.dvsdk.managers;

import android.view.View;

import com.valsalor.dvsdk.threads.ViewabilityThread;

/**
 * The measurement of one ad, from its visit to its stop. The String arguments are the query
 * parameters that the ad's VAST gives for the event (null or "" for none).
 */
public interface FlowManager {
    void load(String additionalParams);

    void start(View adView, String additionalParams);

    void stop();

    void resumed();

    void paused(String additionalParams);

    void mute(String additionalParams);

    void volumeChange();

    void durationChange();

    void adImpression();

    void linearChange();

    void complete(String additionalParams);

    void firstQuartile(String additionalParams);

    void midpoint(String additionalParams);

    void thirdQuartile(String additionalParams);

    BucketsManager getBucketsManager();

    void setBucketsManager(BucketsManager bucketsManager);

    void setViewabilityThread(ViewabilityThread viewabilityThread);
}
