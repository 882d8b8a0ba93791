/*
 * Coordinates one display or video ad's measurement across the caller's thread, the viewability
 * and check-and-send executors, and the main thread, which runs the script polling. The sent and
 * stopped flags and the current ViewabilityThread are volatile, while startMeasuring,
 * stopMeasuring and stop are synchronized, so a restart and a stop cannot interleave. Once stop
 * has run, the flow's executors are shut down, and the stopped flag turns later starts, resumes
 * and script polls into no-ops. Each media event from paused to thirdQuartile only logs at
 * VERBOSE.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.BootstrapDataJsApiFunctions;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.requests.RequestData;
import com.valsalor.dvsdk.requests.RequestType;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import org.json.JSONArray;
import org.json.JSONException;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The measurement of a display ad: load sends its visit and starts measuring at once. The
 * viewability thread runs every bootstrap "vi" milliseconds; a check at the same rate sends the
 * measured and the viewed request once each, as soon as the thread says so. stop sends the buckets
 * and ends the flow. The ad's requests carry the view id, the flow's key in DVSDKServiceImpl.
 * In an ad's web view with JavaScript on, the bootstrap script is run and its impression id, once
 * it has one, is sent with a sync request.
 */
public class DisplayFlowManagerImpl implements FlowManager {
    protected final Application appContext;
    protected final APIManager apiManager;
    protected final LogsDispatcher logsDispatcher;
    protected final int viewId;
    private final LocationService locationService;
    private final String apiKey;
    private final BootstrapData bootstrapData;
    private final ScheduledExecutorService flowManagerExecutor;
    private final ScheduledExecutorService viewabilityThreadExecutor;
    private final ScheduledExecutorService checkAndSendExecutor;
    /**
     * Weak references: the flow does not keep the ad view or its Activity alive, so each use
     * checks for null.
     */
    private final WeakReference<View> adView;
    private final WeakReference<Activity> currentActivity;
    private final LayoutTraverserUtil layoutTraverserUtil;
    /**
     * Reported in the visit request.
     */
    private final int viewsFoundCount;
    protected final String adId;

    /**
     * Volatile so that a thread set by setViewabilityThread is seen by the executor thread that
     * runs checkAndSend.
     */
    private volatile ViewabilityThread viewabilityThread;
    private BucketsManager bucketsManager;
    private ScheduledFuture viewabilityFuture;
    private ScheduledFuture checkAndSendFuture;
    /**
     * Set by the first startMeasuring and never cleared; stop sends buckets only when it is true,
     * so a flow that never measured sends none.
     */
    private boolean measuring;
    /**
     * Once-only flags for the measured and viewed requests, set on the check-and-send thread
     * before each send.
     */
    private volatile boolean measuredSent;
    private volatile boolean viewedSent;
    /**
     * Set by stop and never cleared.
     */
    private volatile boolean stopped;

    public DisplayFlowManagerImpl(Application appContext, LocationService locationService, APIManager apiManager,
                                  ViewabilityThread viewabilityThread, BucketsManager bucketsManager, String apiKey,
                                  BootstrapData bootstrapData, ScheduledExecutorService flowManagerExecutor,
                                  ScheduledExecutorService viewabilityThreadExecutor,
                                  ScheduledExecutorService checkAndSendExecutor, long initializedMs,
                                  WeakReference<View> adView, WeakReference<Activity> currentActivity,
                                  RequestUrlBuilder requestUrlBuilder, BucketsSelector bucketsSelector,
                                  ViewabilityManager viewabilityManager, LogsDispatcher logsDispatcher,
                                  LayoutTraverserUtil layoutTraverserUtil, ErrorManagerImpl errorManager,
                                  int viewsFoundCount, String adId) {
        this.appContext = appContext;
        this.locationService = locationService;
        this.apiManager = apiManager;
        this.viewabilityThread = viewabilityThread;
        this.bucketsManager = bucketsManager;
        this.apiKey = apiKey;
        this.bootstrapData = bootstrapData;
        this.flowManagerExecutor = flowManagerExecutor;
        this.viewabilityThreadExecutor = viewabilityThreadExecutor;
        this.checkAndSendExecutor = checkAndSendExecutor;
        this.adView = adView;
        this.currentActivity = currentActivity;
        this.logsDispatcher = logsDispatcher;
        this.layoutTraverserUtil = layoutTraverserUtil;
        this.viewsFoundCount = viewsFoundCount;
        this.adId = adId;
        // The key of the flow's requests: the hash of adId when one is given, else the view's
        // hashCode, so two flows with equal adIds share a key.
        this.viewId = adId != null ? adId.hashCode() : adView.get().hashCode();
    }

    @Override
    public void load(String additionalParams) {
        View view = adView.get();
        Activity activity = currentActivity.get();
        // The web view is looked up inside the ad view; with no view left, the visit carries no
        // URL and no view class, and JavaScript counts as off.
        WebView webView = view != null ? layoutTraverserUtil.findWebView(view) : null;
        boolean javaScriptEnabled = webView != null && webView.getSettings().getJavaScriptEnabled();
        RequestData visit = new RequestData(RequestType.VisitRequest, viewId);
        visit.setVisitInfo(apiKey, webView != null ? webView.getUrl() : null,
                activity != null ? activity.getClass().getName() : null, viewsFoundCount, javaScriptEnabled,
                view != null ? view.getClass().getName() : null);
        visit.setAdditionalParams(additionalParams);
        putLocation(visit);
        apiManager.executeRequest(visit);
        // Measuring starts now only when a ViewabilityThread is already set; otherwise start and
        // resumed stay no-ops until setViewabilityThread gives one.
        if (viewabilityThread != null) {
            startMeasuring();
        }
        if (javaScriptEnabled) {
            syncJsImpression(webView);
        }
    }

    @Override
    public void start(View adView, String additionalParams) {
        // The arguments are not used; the view and params given at construction and load stay in
        // effect.
        startMeasuring();
    }

    @Override
    public synchronized void stop() {
        // A second stop returns here, so buckets go out at most once.
        if (stopped) {
            return;
        }
        // The periodic tasks are cancelled before the final buckets are built; those buckets go as
        // quarter 0 with no extra params.
        stopMeasuring();
        if (measuring && bucketsManager != null) {
            sendBuckets(0, null);
        }
        stopped = true;
        // shutdownNow drops queued tasks and interrupts running ones; these executors cannot take
        // new work afterwards, so a stopped flow cannot measure again.
        flowManagerExecutor.shutdownNow();
        viewabilityThreadExecutor.shutdownNow();
        checkAndSendExecutor.shutdownNow();
    }

    @Override
    public void resumed() {
        startMeasuring();
    }

    @Override
    public void paused(String additionalParams) {
        // Only logged: measuring keeps running while paused.
        logsDispatcher.dispatchMessage("paused " + viewId, LogLevel.VERBOSE);
    }

    @Override
    public void mute(String additionalParams) {
        logsDispatcher.dispatchMessage("mute " + viewId, LogLevel.VERBOSE);
    }

    @Override
    public void volumeChange() {
        logsDispatcher.dispatchMessage("volumeChange " + viewId, LogLevel.VERBOSE);
    }

    @Override
    public void durationChange() {
        logsDispatcher.dispatchMessage("durationChange " + viewId, LogLevel.VERBOSE);
    }

    @Override
    public void adImpression() {
        logsDispatcher.dispatchMessage("adImpression " + viewId, LogLevel.VERBOSE);
    }

    @Override
    public void linearChange() {
        logsDispatcher.dispatchMessage("linearChange " + viewId, LogLevel.VERBOSE);
    }

    @Override
    public void complete(String additionalParams) {
        logsDispatcher.dispatchMessage("complete " + viewId, LogLevel.VERBOSE);
    }

    @Override
    public void firstQuartile(String additionalParams) {
        logsDispatcher.dispatchMessage("firstQuartile " + viewId, LogLevel.VERBOSE);
    }

    @Override
    public void midpoint(String additionalParams) {
        logsDispatcher.dispatchMessage("midpoint " + viewId, LogLevel.VERBOSE);
    }

    @Override
    public void thirdQuartile(String additionalParams) {
        logsDispatcher.dispatchMessage("thirdQuartile " + viewId, LogLevel.VERBOSE);
    }

    @Override
    public BucketsManager getBucketsManager() {
        return bucketsManager;
    }

    @Override
    public void setBucketsManager(BucketsManager bucketsManager) {
        this.bucketsManager = bucketsManager;
    }

    @Override
    public void setViewabilityThread(ViewabilityThread viewabilityThread) {
        this.viewabilityThread = viewabilityThread;
    }

    /**
     * (Re)starts the viewability thread last set, and the check that sends what it finds.
     */
    protected synchronized void startMeasuring() {
        if (stopped || viewabilityThread == null) {
            return;
        }
        // Any earlier schedule is cancelled first, so resuming twice still leaves one pair of
        // tasks running.
        stopMeasuring();
        measuring = true;
        // Bootstrap "vi" in ms; scheduleAtFixedRate throws IllegalArgumentException when it is
        // zero or negative.
        long interval = bootstrapData.getViewabilityInterval();
        viewabilityFuture = viewabilityThreadExecutor.scheduleAtFixedRate(viewabilityThread, 0, interval, TimeUnit.MILLISECONDS);
        // The check starts one interval after the thread: with 200 ms the thread is scheduled at
        // 0, 200 and 400, and the check at 200 and 400, so the first check comes 200 ms after the
        // first thread run.
        checkAndSendFuture = checkAndSendExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkAndSend();
            }
        }, interval, interval, TimeUnit.MILLISECONDS);
    }

    protected synchronized void stopMeasuring() {
        if (viewabilityFuture != null) {
            // cancel(false) lets a tick that is already running finish; no further ticks start.
            viewabilityFuture.cancel(false);
            checkAndSendFuture.cancel(false);
        }
    }

    private void checkAndSend() {
        // Read once, so both checks use the same thread even if setViewabilityThread swaps it
        // meanwhile.
        ViewabilityThread thread = viewabilityThread;
        if (!measuredSent && thread.isMeasured()) {
            // The flag is set before sending; runs of one fixed-rate task never overlap, so the
            // request goes once.
            measuredSent = true;
            apiManager.executeRequest(newMeasurement(RequestType.MeasureRequest));
        }
        if (!viewedSent && thread.isViewed()) {
            viewedSent = true;
            RequestData viewed = newMeasurement(RequestType.ViewedRequest);
            // Only the viewed request carries whether the view is native.
            viewed.setNative(thread.isNative());
            apiManager.executeRequest(viewed);
        }
    }

    /**
     * Sends the buckets: display buckets, or a video quarter's (quarter 0 for the rest at stop).
     */
    protected void sendBuckets(int quarterNumber, String additionalParams) {
        // A flow with an adId is a video flow and sends BucketsVideoRequest; one without sends
        // BucketsRequest.
        RequestData buckets = newMeasurement(adId != null ? RequestType.BucketsVideoRequest : RequestType.BucketsRequest);
        buckets.setQuarterNumber(quarterNumber);
        buckets.setAdditionalParams(additionalParams);
        // bucketsManager must be non-null here; stop checks it before calling.
        bucketsManager.sendBuckets(buckets);
    }

    /**
     * @return a request of this ad with the location and what was measured so far
     */
    protected RequestData newMeasurement(RequestType requestType) {
        RequestData requestData = new RequestData(requestType, viewId);
        putLocation(requestData);
        if (viewabilityThread != null) {
            // The current thread writes what it has measured so far; with none set, the request
            // holds only type, view id and location.
            viewabilityThread.fillMeasurement(requestData);
        }
        return requestData;
    }

    private void putLocation(RequestData requestData) {
        // The bootstrap minimum refresh time is passed on; a null location leaves the request
        // without coordinates.
        Location location = locationService.getLocation(appContext, bootstrapData.getLocationMinimumRefreshTime());
        if (location != null) {
            requestData.setLocation(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Runs the bootstrap script in the web view, then asks it for its impression id every bootstrap
     * "hi" milliseconds, at most "hir" times, until it has one.
     */
    private void syncJsImpression(final WebView webView) {
        final BootstrapDataJsApiFunctions functions = bootstrapData.getBootstrapDataJsApiFunctions();
        // Needs the script text, the function table and the impression id function name; if any of
        // these is missing, nothing is run.
        if (bootstrapData.getJsResponse() == null || functions == null || functions.getImpressionIdFunction() == null) {
            return;
        }
        // The script's own result is ignored.
        webView.evaluateJavascript(bootstrapData.getJsResponse(), null);
        // A main-looper Handler, so every WebView call and every retry happens on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            private int tries;

            @Override
            public void run() {
                final Runnable retry = this;
                // tries++ counts polls on the one reused Runnable: with "hir" 3 it polls at most
                // three times, and with 0 never. A stopped flow also ends the polling.
                if (stopped || tries++ >= bootstrapData.getJsRetryCount()) {
                    return;
                }
                // Calls the named function with no arguments; WebView hands back its result
                // JSON-encoded.
                webView.evaluateJavascript(functions.getImpressionIdFunction() + "()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        String jsImpressionId = decodeJsValue(value);
                        if (jsImpressionId == null) {
                            // No id yet: the same Runnable is posted again "hi" ms later, keeping
                            // its try count.
                            handler.postDelayed(retry, bootstrapData.getJsInterval());
                            return;
                        }
                        // Only the first id found is sent; no poll follows it.
                        RequestData sync = new RequestData(RequestType.SyncOperation, viewId);
                        sync.setJsImpressionId(jsImpressionId);
                        putLocation(sync);
                        apiManager.executeRequest(sync);
                    }
                });
            }
        }, bootstrapData.getJsInterval());
    }

    /**
     * @return the string that a JSON encoded script result holds, or null for none or an empty one
     */
    private static String decodeJsValue(String value) {
        try {
            // Wrapping the value in brackets lets JSONArray parse any JSON value, e.g. a quoted
            // "abc" becomes abc and 5 becomes "5".
            String decoded = value != null ? new JSONArray("[" + value + "]").optString(0, null) : null;
            // JSON null is read as the text "null", so it is caught here along with empty strings.
            return decoded == null || decoded.isEmpty() || "null".equals(decoded) ? null : decoded;
        } catch (JSONException e) {
            return null;
        }
    }
}
