/*
 * Sends live playback-quality reports to a real-time analytics endpoint. Player and data events go
 * onto a synchronized queue as ReportEvent values. A background thread wakes every intervalMs,
 * adds a PLAYING sample while playback is active, drains the queue into one "&"-joined report, and
 * wraps it in a URL carrying the device, DMA, asset and session ids. A report that fails to send
 * is kept in unsentReport and retried first on the next cycle. clearEvents stops the loop, and the
 * next play start launches a new thread.
 */
package com.jalvilix.androidsdk.data.analytics;

import static com.jalvilix.androidsdk.data.DataEvents.InternalEvent.BIT_RATE_CHANGE;
import static com.jalvilix.androidsdk.data.DataEvents.InternalEvent.SET_BITRATE;
import static com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent.ADOBEPASS_ERROR;
import static com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS;
import static com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED;
import static com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_STARTED;
import static com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent.VIDEO_ENDED;
import static com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR;
import static com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent.VIDEO_STARTED;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.DataEvents.InternalEvent;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixConfig.JalvilixRTParam;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for sending LIVE analytic events.
 *
 */

public class RealTimeAnalyticsManager extends BaseAnalyticsListener {

    private static String TAG = RealTimeAnalyticsManager.class.getSimpleName();
    /**
     * Weak so this listener does not keep the Context alive; get() may return null once the
     * Context is collected.
     */
    private WeakReference<Context> contextRef;

    protected String deviceType;
    protected String dmaId;
    protected String ownerId;
    protected String mcpId;
    protected String uploadId;
    protected String sessionId;
    /**
     * Kept as a string because it is appended as-is to "playing:" samples; updated by bitrate
     * events.
     */
    protected String bitrate;

    private String adId;
    private String serviceUrl;
    /**
     * Full URL of the last report whose send returned null; while set, flushEvents sends nothing
     * else.
     */
    private String unsentReport;
    private String contentType = "content";
    /**
     * True from a play start until the video either starts or fails, so VIDEO_STARTED reports
     * start-ok only once per attempt.
     */
    private boolean startPending;
    /**
     * Holds the wall-clock time of the start try, then is overwritten with the elapsed startup
     * time once the video starts.
     */
    private long startTimeMs;
    private int intervalMs;
    /**
     * Both are read by the report thread and written from event callbacks, so they are volatile.
     */
    private volatile boolean running;
    private volatile Thread reportThread;
    /**
     * Read by the report thread on every cycle to decide whether to add a PLAYING sample.
     */
    private AtomicBoolean playing;
    private ReportSender reportSender;

    /**
     * Shared by the event callbacks and the report thread; every access locks on the list itself.
     */
    private final LinkedList<ReportEvent> eventQueue;

    /**
     * Kinds of entries in a report; flushEvents maps each one to its own text token.
     */
    private enum ReportEvent {
        START_TRY, START_FAIL, START_OK, REBUFFER, PLAYING, AD, META_FAIL, PLAY_FAIL
    }

    // init
    // -----------------------------------------------------------------------------------------
    
    public RealTimeAnalyticsManager(Context context) {
        contextRef = new WeakReference<>(context);

        serviceUrl = JalvilixConfig.getInstance().jalvilixRT
                .getParam(JalvilixRTParam.service_url.toString());
        // Sleep between report cycles: 10 seconds.
        intervalMs = 10000;
        ownerId = JalvilixConfig.getInstance().jalvilixRT
                .getParam(JalvilixRTParam.owner_id.toString());
        mcpId = JalvilixConfig.getInstance().jalvilixRT
                .getParam(JalvilixRTParam.mcp_id.toString());

        reportSender = new ReportSender();
        running = true;
        playing = new AtomicBoolean(false);
        eventQueue = new LinkedList<>();
        // The thread starts here with running true, so cycles run even before any video loads.
        startReportThread();

        AnvtLog.d(TAG, "RealTime Analytics Manager is initialized.");
    }


    // Event Broadcasts
    // -----------------------------------------------------------------------------------------

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String msg, Bundle bundle) {
        // New video: per-video ids, flags and the pending retry are reset and refilled from the
        // video JSON.
        if (event == VIDEO_LOAD_SUCCESS) {
            if (UtilityFunctions.isTablet(contextRef.get())) {
                deviceType = "tablet";
            } else {
                deviceType = "mobile";
            }
            dmaId = "1";
            startPending = false;

            // A fresh flag rather than set(false) replaces the object the report thread reads on
            // its next cycle.
            playing = new AtomicBoolean(false);
            unsentReport = null;
            contentType = "content";

            try {
                JSONObject videoJSON = new JSONObject(bundle.getString("videoJson"));
                mcpId = videoJSON.optString("mcp_id");
                ownerId = videoJSON.optString("owner_id");
                try {
                    JSONObject user = videoJSON.optJSONObject("user");
                    // Any missing level in user.geo.dma throws a NullPointerException and falls
                    // back to "1"; a missing dma_id key alone yields "".
                    dmaId = user.optJSONObject("geo").optJSONObject("dma").optString("dma_id");
                } catch (NullPointerException e) {
                    dmaId = "1";
                }
                uploadId = videoJSON.optString("upload_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The session id is regenerated for each loaded video.
            bitrate = "" + UtilityFunctions.getInitialBitrate(contextRef.get());
            sessionId = UtilityFunctions.getUUID(contextRef.get()).toString();
        }
        if (event == ADOBEPASS_ERROR) {
            enqueueEvent(ReportEvent.META_FAIL);
        }

        return false;
    }

    @Override
    public boolean onInternalEvent(InternalEvent event, Bundle bundleExtra) {
        // Each item played (ad or content) counts as a new start try, and contentType records
        // which kind it is.
        if (event == InternalEvent.PLAY_NEXT_ITEM) {
            if (bundleExtra.getBoolean("isad")) {
                contentType = "ad";
            } else {
                contentType = "content";
            }
            onPlayStart();
        } else if (event == BIT_RATE_CHANGE) {
            // Falls back to 1024 when the bundle has no "bitrate".
            bitrate = String.valueOf(bundleExtra.getInt("bitrate", 1024));
        } else if (event == SET_BITRATE) {
            bitrate = String.valueOf(bundleExtra.getInt("bitrate"));
        }

        return super.onInternalEvent(event, bundleExtra);
    }

    @Override
    public boolean onVideoEvent(VideoEvent event, Bundle bundleExtra) {
        if (event == VIDEO_STARTED) {
            if (startPending) {
                startPending = false;
                playing.set(true);
                // Converts the stored start time into a duration, e.g. a try at 1000 ms and a
                // start at 1850 ms give 850.
                startTimeMs = System.currentTimeMillis() - startTimeMs;
                enqueueEvent(ReportEvent.START_OK);
            }
            if (bundleExtra.getBoolean("curIsAd")) {
                enqueueEvent(ReportEvent.AD);
            }

        } else if (event == STREAMINFO_AD_STARTED) {
            adId = bundleExtra.getString("adid");
            // While a start is pending, the AD entry is left to VIDEO_STARTED with curIsAd, which
            // avoids reporting it twice.
            if (!startPending) {
                enqueueEvent(ReportEvent.AD);
            }

        } else if (event == VIDEO_ENDED) {
            // Ending before the video started counts as a failed start; otherwise playback stops
            // and the report loop is shut down.
            if (startPending) {
                enqueueEvent(ReportEvent.START_FAIL);
            } else {
                playing.set(false);
                clearEvents();
            }

        } else if (event == VIDEO_PLAYBACK_ERROR) {
            if (startPending) {
                enqueueEvent(ReportEvent.START_FAIL);
            } else {
                // Cleared first, so the loop's last flush after its sleep still reports the failure.
                playing.set(false);
                clearEvents();
                enqueueEvent(ReportEvent.PLAY_FAIL);
            }

        } else if (event == VIDEO_BUFFERING_STARTED) {
            enqueueEvent(ReportEvent.REBUFFER);
        }

        return super.onVideoEvent(event, bundleExtra);
    }

    @Override
    public void clearEvents() {
        // This ends the report loop after its current sleep. The next start try starts a new
        // one.
        running = false;
        synchronized (eventQueue) {
            eventQueue.clear();
        }
    }

    // Helpers
    // -----------------------------------------------------------------------------------------

    public static class ReportSender {
        /**
         * Null from the fetch means failure; flushEvents uses that to keep the URL for a retry.
         */
        protected String requestReport(String url) {
            String result = JalvilixNetwork.wgetText(url, 2, 1000, 1000);
            AnvtLog.d(TAG, "RealTime Analytics sent report: " + url + " with response: " + result);
            return result;
        }
    }

    private String sendReport(String report) {
        return reportSender.requestReport(report);
    }

    /**
     * Runs on the report thread once per interval, draining the queue into a single report.
     */
    private void flushEvents() {
        // Send unsent reports
        if (unsentReport != null) {
            // The old report goes first; if it still fails the cycle ends and queued events wait
            // for the next one.
            if (sendReport(unsentReport) == null) {
                AnvtLog.d(TAG, "RealTime Analytics: no good connection. Do nothing");
                return;
            } else {
                AnvtLog.d(TAG, "RealTime Analytics: connectionRestored continue");
                unsentReport = null;
            }
        }

        // Get a list of events
        AnvtLog.d(TAG, "RealTime Analytics: New Send Cycle");
        // One PLAYING sample per cycle gives the endpoint a steady bitrate reading during
        // playback.
        if (playing.get()) {
            enqueueEvent(ReportEvent.PLAYING);
        }

        synchronized (eventQueue) {
            if (eventQueue.peek() == null) {
                return;
            }
        }

        StringBuilder report = new StringBuilder("");
        ReportEvent event;

        // The lock is held while draining, so events offered during the drain wait and land in the
        // next report.
        synchronized (eventQueue) {
            while (eventQueue.peek() != null) {
                event = eventQueue.pop();
                // append a separating & for all but the first event
                if (report.length() != 0) {
                    report.append("&");
                }

                if (event == ReportEvent.START_TRY) {
                    report.append("start-try").append(contentType);
                } else if (event == ReportEvent.START_OK) {
                    report.append("start-ok:").append(startTimeMs);
                } else if (event == ReportEvent.START_FAIL) {
                    report.append("start-fail");
                } else if (event == ReportEvent.REBUFFER) {
                    report.append("rebuffer");
                } else if (event == ReportEvent.PLAYING) {
                    report.append("playing:").append(bitrate);
                } else if (event == ReportEvent.AD) {
                    report.append("ad:").append(adId);
                } else if (event == ReportEvent.META_FAIL) {
                    report.append("event:meta-fail");
                } else if (event == ReportEvent.PLAY_FAIL) {
                    report.append("event:play-fail");
                }
            }
        }

        if (!report.toString().equals("")) {
            String url = buildReportUrl(report.toString());
            AnvtLog.d(TAG, "RealTime Analtyics about to send current report");
            // A failed send keeps the whole URL, so the retry reuses the ids that were current
            // when it was built.
            if (sendReport(url) == null) {
                AnvtLog.d(TAG, "RealTime Analtyics report didn't go through. Put to resent buffer");
                unsentReport = url;
            }
        }
    }

    private void onPlayStart() {
        // Restarts the loop if clearEvents stopped it; the new thread replaces reportThread.
        if (!running) {
            running = true;
            startReportThread();
        }
        startPending = true;
        startTimeMs = System.currentTimeMillis();
        enqueueEvent(ReportEvent.START_TRY);
    }

    // Thread
    // -----------------------------------------------------------------------------------------

    private void startReportThread() {
        Runnable runnable;

        runnable = new Runnable() {
            @Override
            public void run() {
                if (intervalMs >= 0) {
                    // Comparing with reportThread makes a loop exit once a newer thread has been
                    // started, even if running is true again.
                    while (running && Thread.currentThread() == reportThread) {
                        try {
                            Thread.sleep(intervalMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Also flushes after an interrupted sleep.
                        flushEvents();
                    }
                }
            }
        };

        reportThread = new Thread(runnable);
        reportThread.setName("RealTimeAnalyticsManager");
        reportThread.start();
    }

    // Helper
    // -----------------------------------------------------------------------------------------

    private void enqueueEvent(ReportEvent event) {
        synchronized (eventQueue) {
            eventQueue.offer(event);
        }
    }

    /**
     * With no configured service URL the report goes to the built-in host after "act="; otherwise
     * the report is appended directly to the configured URL, which must supply its own query
     * prefix.
     */
    private String buildReportUrl(String report) {
        String url;
        if (serviceUrl.equalsIgnoreCase("")) {
            url = "http://rt.analytics.example/?"
                    + "act=" + report
                    + "&dma=" + dmaId
                    + "&dev=" + deviceType
                    + "&aid=" + mcpId + "~" + ownerId + "~" + uploadId
                    + "&sid=" + sessionId;
        } else {
            url = serviceUrl + report
                    + "&dma=" + dmaId
                    + "&dev=" + deviceType
                    + "&aid=" + mcpId + "~" + ownerId + "~" + uploadId
                    + "&sid=" + sessionId;
        }

        return url;
    }
}
