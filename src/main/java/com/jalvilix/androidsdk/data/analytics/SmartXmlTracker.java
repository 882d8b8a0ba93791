/*
 * Pings a video-view tracking URL while non-ad content plays, at growing intervals of watched
 * time. The URL arrives in an EVENT_SMART_XML internal event of type "videoView". Playhead events
 * then add up the time between consecutive timestamps, skipping jumps larger than 500 ms. Each
 * time the sum reaches the current interval from pingIntervals, one ping is sent and the sum
 * restarts.
 */
package com.jalvilix.androidsdk.data.analytics;

import static com.jalvilix.androidsdk.data.DataEvents.InternalEvent.EVENT_SMART_XML;
import static com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.DataEvents.InternalEvent;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;

/**
 * Handles the smart xml tracking.
 *
 */

public class SmartXmlTracker extends BaseAnalyticsListener {
    private static final String TAG = SmartXmlTracker.class.getSimpleName();

    /**
     * Only set once an EVENT_SMART_XML of type videoView arrives; no pings are sent while it is
     * null.
     */
    private long lastPlayheadMs;
    private String videoUrl;
    private long accumulatedMs;
    private int pingCount;
    /**
     * Seconds of watched time needed before each successive ping; after the last entry every ping
     * waits 300 s.
     */
    private int[] pingIntervals = new int[]{0, 5, 10, 15, 30, 60, 120, 180, 300};

    // Init
    // -----------------------------------------------------------------------------------------

    public SmartXmlTracker() {
        resetState();
    }

    @Override
    public boolean onVideoEvent(VideoEvent event, Bundle bundleExtra) {
        if (event == VIDEO_PLAYHEAD
                && JalvilixConfig.getInstance().video.isAdTrackingEnabled
                && !bundleExtra.getBoolean("curIsAd")
                && videoUrl != null) {

            long currentTimeStampMs = bundleExtra.getLong("ts");
            long timePassedMs = currentTimeStampMs - lastPlayheadMs;

            // Gaps over 500 ms (a seek, a pause, or the first tick after reset with the -1 start)
            // only move the base. E.g. a tick at 10000 after the -1 start just sets the base, a
            // tick at 10250 adds 250, and 250/1000 = 0 meets the first interval of 0, sending
            // init=1 and ct=0.
            if (Math.abs(timePassedMs) > 500) {
                lastPlayheadMs = currentTimeStampMs;
                return false;
            }

            accumulatedMs += timePassedMs;
            lastPlayheadMs = currentTimeStampMs;

            // pingCount keeps growing, so the index is clamped to the last interval.
            int index = Math.min(pingCount, pingIntervals.length - 1);
            if (accumulatedMs / 1000 >= pingIntervals[index]) {
                int init = pingCount == 0 ? 1 : 0;
                int ct = pingIntervals[index];
                String url = videoUrl + "&init=" + init + "&ct=" + ct;
                accumulatedMs = 0;
                pingCount += 1;

                JalvilixNetwork.wgetText(url, 1);
                AnvtLog.i(TAG, "SmartXML ping: video view " + url);
            }
        }

        return false;
    }

    @Override
    public boolean onInternalEvent(InternalEvent event, Bundle bundleExtra) {
        // Ads Tracking url
        if (event == EVENT_SMART_XML) {
            String type = bundleExtra.getString("type", "");
            if (type.equalsIgnoreCase("videoView")) {
                videoUrl = bundleExtra.getString("url", null);
            }
            AnvtLog.d(TAG, "SS Param " + type + "\t" + "url" + bundleExtra.getString("url", null));
        }
        return false;
    }

    // Helpers
    // -----------------------------------------------------------------------------------------

    public void resetState() {
        lastPlayheadMs = -1;
        videoUrl = null;
        accumulatedMs = 0;
        pingCount = 0;

    }
}
