/*
 * Singleton that links the host app to ad measurement. init builds its helpers from an Activity
 * context and asks for bootstrap data, either at once or once a connectivity broadcast reports the
 * device online. When bootstrap data arrives, whether fresh or loaded from SharedPreferences after
 * the retries run out, it is handed to the managers and a periodic layout traversal is scheduled.
 * Display ads get a FlowManager per view, from startMeasuringAd or from traversal results, and
 * video ads get one per adId, from adLoaded. Both kinds share the flowManagers map, and video
 * event methods are gated by a per-adId loaded/started state. init must run first, because every
 * public method logs through logsDispatcher, which only init assigns.
 */
package com.valsalor.dvsdk.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.valsalor.dvsdk.DVCallback;
import com.valsalor.dvsdk.DVException;
import com.valsalor.dvsdk.DVSDKInitCallback;
import com.valsalor.dvsdk.LoggerMode;
import com.valsalor.dvsdk.R;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.ModeDefinition;
import com.valsalor.dvsdk.entities.ViewWrapper;
import com.valsalor.dvsdk.threads.TraversalThread;
import com.valsalor.dvsdk.threads.TraversalThreadDelegate;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.DisplayBucketsSelectorImpl;
import com.valsalor.dvsdk.utils.FlowStateDefinition;
import com.valsalor.dvsdk.utils.GZipUtil;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LayoutTraverserUtilImpl;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.LogsDispatcherImpl;
import com.valsalor.dvsdk.utils.NetworkUtils;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;
import com.valsalor.dvsdk.utils.RequestUrlBuilderImpl;
import com.valsalor.dvsdk.utils.VastFileReader;
import com.valsalor.dvsdk.utils.VideoBucketsSelectorImpl;
import com.valsalor.dvsdk.utils.ViewUtils;
import com.valsalor.dvsdk.utils.ViewUtilsImpl;
import com.google.gson.Gson;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Receives three kinds of callbacks: activity lifecycle events from the Application, success or
 * failure of the bootstrap request, and the ad views found by each traversal pass.
 */
public class DVSDKServiceImpl implements
        Application.ActivityLifecycleCallbacks, BootstrapRequestCallback, TraversalThreadDelegate {

    /**
     * Created by the first getInstance call and held statically. It is never reset here, so every
     * later call gets the same object.
     */
    @SuppressLint("StaticFieldLeak")
    private static DVSDKServiceImpl instance;
    /**
     * bootstrapRequestFailed increments the counter before comparing, so failures 1 to 4 each
     * reissue the request and the 5th falls back to the cached data. That makes five requests in
     * all, counting the one from init or the network receiver.
     */
    private static final int BOOTSTRAP_MAX_RETRY_COUNT = 5;
    /**
     * SharedPreferences file name. Its DV_BOOTSTRAP_DATA_KEY entry holds the Gson JSON of the last
     * successful bootstrap.
     */
    private static final String DV_SHARED_PREFERENCES_KEY = "DV_SHARED_PREFERENCES";
    private static final String DV_BOOTSTRAP_DATA_KEY = "DV_BOOTSTRAP_DATA_KEY";

    /**
     * Becomes true only at the end of a successful init. A repeat init uses it to stop the old
     * traversal, and resumeTraversalThread requires it.
     */
    private boolean wasInit = false;
    /**
     * Set true at the very start of init, before the Activity check. startTraversalThread
     * schedules nothing while it is false.
     */
    private boolean sdkRunning = false;
    private int bootstrapRetryCount;

    /**
     * The last view passed to startMeasuringAd. While it is set, stopMeasuringAd accepts this view
     * and any view that has a flow.
     */
    private WeakReference<View> detectedView = null;
    /**
     * Stays null until a bootstrap succeeds or a cached one is restored. Until then, most public
     * ad methods log and return without doing anything.
     */
    private BootstrapData bootstrapData;
    /**
     * Only the Application is held strongly; Activities are kept behind WeakReference.
     */
    private Application appContext;
    /**
     * Replaced by init and by each onActivityStarted. It is passed to the traversal thread and to
     * video viewability threads.
     */
    private WeakReference<Activity> currentActivity;
    /**
     * Weak, so a callback the caller no longer holds is skipped instead of being called in
     * handleBootstrapReturn.
     */
    private WeakReference<DVSDKInitCallback> initCallback;
    private String apiKey;
    private AudioManager audioManager;
    /**
     * Time of the last init in milliseconds. It is passed to APIManager and to every flow manager.
     */
    private long initializedMs;
    /**
     * Maps adId to the ordinal of a FlowStateDefinition. adLoaded stores adLoadedDef, adStarted
     * stores adStartedDef, adStopped removes the entry, and the assert helpers turn it back with
     * fromInteger.
     */
    private Map<String, Integer> adidToVideoStateMap;
    /**
     * Built once in the constructor and shared by every display flow. The video selector below is
     * shared the same way by every video flow.
     */
    private BucketsSelector displayBucketsSelector;
    private BucketsSelector videoBucketsSelector;

    /**
     * Keys are the hashCode of a display ad View or of a video adId String; both kinds of flow
     * share this map.
     */
    private Map<Integer,FlowManager> flowManagers;
    private GZipUtil gZipUtil;
    private ViewUtils viewUtils;
    private LayoutTraverserUtil layoutTraverserUtil;
    private ViewabilityManager viewabilityManager;
    private LocationService locationService;
    private RequestUrlBuilder requestUrlBuilder;
    private LogsDispatcher logsDispatcher;
    private APIManager apiManager;
    private RequestManager requestManager;
    private ErrorManagerImpl errorManager;

    /**
     * Traversal passes run on this executor. init shuts down any earlier one and creates a new
     * single-thread executor.
     */
    private ScheduledExecutorService traversalExecutor;
    private TraversalThread traversalThread;
    /**
     * Handle of the current periodic traversal. It is cancelled before each reschedule and by
     * stopTraversalThread.
     */
    private ScheduledFuture scheduledTraversal;

    private NetworkStateReceiver networkStateReceiver;

    // Dictionary of ad id mapped to another dictionary of event name and uri
    private Map<String, Map<String, String>> adVastMap;

    /**
     * Private so that only getInstance creates the object. The flow map and selectors are built
     * here, so they survive a repeat init; the other helpers are rebuilt by init.
     */
    private DVSDKServiceImpl() {
        flowManagers = new HashMap<>();
        displayBucketsSelector = new DisplayBucketsSelectorImpl();
        videoBucketsSelector = new VideoBucketsSelectorImpl();
    }

    /**
     * Registered only when init() finds the device offline. The first connectivity broadcast that
     * arrives while online unregisters it and issues the bootstrap request.
     */
    public class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity broadcasts also arrive when the network drops, so the request is sent
            // only when the device is online.
            if (NetworkUtils.isOnline(appContext)) {
                // Unregistering before the request means later connectivity changes cannot trigger
                // more bootstrap requests.
                appContext.unregisterReceiver(this);
                apiManager.executeBootstrapRequest(apiKey, DVSDKServiceImpl.this);
            }
        }
    }

    /**
     * Common path for fresh and cached bootstrap data. The error and API managers get the data
     * before traversal starts and before the init callback fires, so anything triggered afterwards
     * already sees it.
     */
    private void handleBootstrapReturn(){
        errorManager.setBootstrapData(bootstrapData);
        apiManager.setBootstrapData(bootstrapData);

        Intent intent = new Intent("bootstrap_received");
        // Local broadcast so that components in this app can react to the bootstrap arriving.
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        // Marks the request manager as having received the bootstrap before traversal can start
        // sending.
        if ( requestManager != null ) {
            requestManager.setBootstrapReceived();
        }

        // Schedules only while sdkRunning is true. If stopTracking ran before the bootstrap
        // arrived, nothing is scheduled until resumeTracking.
        startTraversalThread();
        if ( initCallback != null && initCallback.get() != null) {
            initCallback.get().initFinished();
        }
    }

    @Override
    public void bootstrapRequestFailed(String errorMessage) {
        // Example: on the 4th failure the count becomes 4, 4 < 5, so the request is retried. On
        // the 5th failure the count is 5 and the cache is used instead.
        bootstrapRetryCount++;
        if ( bootstrapRetryCount < BOOTSTRAP_MAX_RETRY_COUNT ) {
            apiManager.executeBootstrapRequest(apiKey, this);
        } else {
            // Mode 0 is Context.MODE_PRIVATE. The default value "" below means no bootstrap was
            // ever saved.
            SharedPreferences pref = appContext.getSharedPreferences(DV_SHARED_PREFERENCES_KEY, 0);
            Gson gson = new Gson();
            String savedBootstrap = pref.getString(DV_BOOTSTRAP_DATA_KEY, "");
            if ( !savedBootstrap.isEmpty() ) {
                logsDispatcher.dispatchMessage("TAKING LAST SUCCESSFUL BOOTSTRAP DATA",LogLevel.DEBUG);
                BootstrapData bootstrapData = gson.fromJson(savedBootstrap, BootstrapData.class);
                // If the saved JSON parses to null, state is left as it was, traversal does not
                // start and the init callback is not called.
                if ( bootstrapData != null ) {
                    this.bootstrapData = bootstrapData;
                    handleBootstrapReturn();
                }
            } else {
                // With no cache, bootstrapData stays null, so ad calls keep being rejected and the
                // init callback never fires.
                logsDispatcher.dispatchMessage("NO PREVIOUS BOOTSTRAP DATA - BAILING",LogLevel.DEBUG);
            }
        }
    }

    @Override
    public void bootstrapRequestFinished(BootstrapData bootstrapData) {
        // The successful result is written to SharedPreferences as JSON. apply() writes in the
        // background, and this copy is what bootstrapRequestFailed restores after the retries run
        // out.
        this.bootstrapData = bootstrapData;
        SharedPreferences.Editor editor = appContext.getSharedPreferences(DV_SHARED_PREFERENCES_KEY, 0).edit();
        Gson gson = new Gson();
        String json = gson.toJson(this.bootstrapData);
        editor.putString(DV_BOOTSTRAP_DATA_KEY, json);
        editor.apply();

        handleBootstrapReturn();
    }

    /**
     * Example: a dv_sdk_version string resource of "2" gives "ver2".
     */
    public static String getVersion(Context context) {
        String version = "ver" + context.getString(R.string.dv_sdk_version);
        return version;
    }

    /**
     * Lazy creation with no locking, so the first call is expected to come from a single thread.
     */
    public static DVSDKServiceImpl getInstance() {
        if (instance == null) {
            instance = new DVSDKServiceImpl();
        }
        return instance;
    }

    public boolean isInitialized() {
        return wasInit;
    }

    public boolean isRunning() {
        return this.sdkRunning;
    }

    // <editor-fold desc="Common State Implementation">

    public void init(Context appContext, String apiKey) {
        init(appContext, apiKey, null);
    }

    /**
     * Any context other than an Activity throws DVException, which is unchecked since init
     * declares no throws. sdkRunning and initCallback are already set when that happens. On a
     * repeat call, the current traversal is cancelled and every flow is stopped and cleared before
     * the helpers are rebuilt.
     */
    public void init(Context appContext, String apiKey, DVSDKInitCallback initCallback) {
        this.sdkRunning = true;
        this.initCallback = new WeakReference<>(initCallback);
        // stopTraversalThread acts only when a traversal thread and bootstrap data both exist, so
        // on a first init this does nothing.
        if ( wasInit )
            stopTraversalThread();

        this.apiKey = apiKey;
        if ( appContext instanceof Activity) {
            this.currentActivity = new WeakReference<>((Activity)appContext);
            this.appContext = ((Activity)appContext).getApplication();

            logsDispatcher = new LogsDispatcherImpl(this.appContext);
            initializedMs = System.currentTimeMillis();
            // AudioManager comes from the Activity context and is shared by every viewability
            // thread created later.
            audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

            adVastMap = new HashMap<>();

            requestUrlBuilder = new RequestUrlBuilderImpl(this.appContext);
            requestUrlBuilder.fetchAdvertising();

            // The user agent is read from a WebView built on the Activity, then passed to
            // RequestManagerImpl.
            String userAgent = new WebView(appContext).getSettings().getUserAgentString();
            requestManager = new RequestManagerImpl(this.appContext, logsDispatcher, requestUrlBuilder, userAgent);
            apiManager = new APIManagerImpl(this.appContext, null, initializedMs, requestUrlBuilder, logsDispatcher, requestManager);

            // Online: the bootstrap request goes out now. Offline: NetworkStateReceiver sends it
            // on the first online broadcast.
            if(NetworkUtils.isOnline(this.appContext)){
                apiManager.executeBootstrapRequest(apiKey, this);
            }else{
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                networkStateReceiver = new NetworkStateReceiver();
                this.appContext.registerReceiver(networkStateReceiver, filter);
            }

            gZipUtil = new GZipUtil();
            errorManager = new ErrorManagerImpl(apiManager, gZipUtil);
            viewUtils = new ViewUtilsImpl();
            layoutTraverserUtil = new LayoutTraverserUtilImpl();
            viewabilityManager = new ViewabilityManagerImpl(viewUtils);
            locationService = new LocationService(logsDispatcher);
            // shutdown() on a ScheduledThreadPoolExecutor drops its periodic tasks by default, so
            // the old traversal schedule stops running.
            if ( traversalExecutor != null ) {
                traversalExecutor.shutdown();
            }
            // A single thread, so traversal passes run one at a time, in order.
            traversalExecutor = new ScheduledThreadPoolExecutor(1);

            adidToVideoStateMap = new HashMap<>();

            // Removing this object before adding it keeps a single registration when init is
            // called again on the same Application.
            this.appContext.unregisterActivityLifecycleCallbacks(this);
            this.appContext.registerActivityLifecycleCallbacks(this);

            wasInit = true;
        }
        else
            throw new DVException("Context passed is not the activity context");
    }

    /**
     * Static and forwarded to LogsDispatcherImpl, so it can be called before init.
     */
    public static void setLoggerMode(LoggerMode loggerMode) {
        LogsDispatcherImpl.setLoggerMode(loggerMode);
    }

    /**
     * resumeTraversalThread acts only if init finished and tracking is stopped, so calling this
     * while already running reschedules nothing. Without bootstrap data it only logs.
     */
    public void resumeTracking(){
        logsDispatcher.dispatchMessage("resumeTracking call", LogLevel.VERBOSE);
        if ( this.bootstrapData != null) {
            resumeTraversalThread();
            this.sdkRunning = true;
        }
    }

    /**
     * Does nothing before bootstrap or when already stopped. Otherwise it cancels traversal, stops
     * every flow and marks the SDK not running.
     */
    public void stopTracking(){
        logsDispatcher.dispatchMessage("stopTracking call", LogLevel.VERBOSE);
        if ( this.bootstrapData != null && this.sdkRunning) {
            stopTraversalThread();
            this.sdkRunning = false;
        }
    }

    /**
     * One TraversalThread is created and reused across restarts. Each call cancels the previous
     * schedule and schedules it again, first immediately and then every getTraversalInterval()
     * milliseconds.
     */
    private void startTraversalThread(){
        // Called from handleBootstrapReturn, resumeTraversalThread and onActivityStarted; each
        // requires bootstrapData to be non-null first.
        if ( sdkRunning ) {
            // Built on the first start with the bootstrap data current then. Every later start
            // reuses the same instance.
            if (traversalThread == null) {
                traversalThread = new TraversalThread(bootstrapData, this, errorManager, logsDispatcher, layoutTraverserUtil);
            }

            // The activity is handed over only while it is still reachable; otherwise the thread
            // keeps the one it already had.
            if (currentActivity != null && currentActivity.get() != null) {
                traversalThread.setCurrentActivity(currentActivity);
            }

            // cancel(false) lets a running pass finish while preventing the old schedule from
            // firing again, so two schedules never share one thread object.
            if (scheduledTraversal != null) {
                scheduledTraversal.cancel(false);
            }
            // First run right away, then repeats at the bootstrap's traversal interval. Example:
            // an interval of 500 gives runs at 0, 500, 1000 ms and so on.
            scheduledTraversal = traversalExecutor.scheduleAtFixedRate(traversalThread, 0, bootstrapData.getTraversalInterval(), TimeUnit.MILLISECONDS);
        }
    }

    private void resumeTraversalThread(){
        if ( wasInit && !sdkRunning ) {
            sdkRunning = true;
            startTraversalThread();
        }
    }

    /**
     * Stops each flow but leaves them in the map; callers clear it when needed.
     */
    private void stopFlowManagers() {
        if ( flowManagers != null ) {
            for ( Map.Entry<Integer,FlowManager> flowManager : flowManagers.entrySet() ) {
                flowManager.getValue().stop();
            }
        }
    }

    /**
     * cancel(true) interrupts a pass that is already running. The flow managers are stopped and
     * removed from flowManagers.
     */
    private void stopTraversalThread(){
        // Before bootstrap there is no schedule to cancel, so the call is skipped.
        if ( traversalThread != null && bootstrapData != null) {
            if (scheduledTraversal != null) {
                scheduledTraversal.cancel(true);
            }
            stopFlowManagers();
            // Clearing the map after stopping lets the next traversal pass or start call build
            // fresh flows for the same views.
            flowManagers.clear();
        }
    }

    // </editor-fold>

    // <editor-fold desc="Display State Implementation">

    public void startMeasuringAd(Activity activity, View adPlayerView){
        // Before bootstrap data exists, the call returns after the log line with no error message.
        logsDispatcher.dispatchMessage("startMeasuringAd call", LogLevel.VERBOSE);
        if ( bootstrapData != null) {
            if ( activity != null && adPlayerView != null ) {
                int adViewHaschCode = adPlayerView.hashCode();
                // A repeat call for the same view creates no second flow but still makes it the
                // detected view.
                if ( !flowManagers.containsKey(adViewHaschCode)) {
                    // Each display flow gets three single-thread executors of its own, handed to
                    // DisplayFlowManagerImpl with the view and activity held weakly.
                    ScheduledExecutorService flowManagerExecutor = Executors.newSingleThreadScheduledExecutor();
                    ScheduledExecutorService viewabilityThreadExecutor = Executors.newSingleThreadScheduledExecutor();
                    ScheduledExecutorService checkAndSendExecutor = Executors.newSingleThreadScheduledExecutor();

                    WeakReference<View> weakAdPlayer = new WeakReference<>(adPlayerView);

                    ViewWrapper viewWrapper = new ViewWrapper(weakAdPlayer, false);
                    DisplayBucketsManagerImpl displayBucketsManager = new DisplayBucketsManagerImpl(appContext, bootstrapData, apiManager, displayBucketsSelector, logsDispatcher);
                    ViewabilityThread viewabilityThread = new ViewabilityThread(bootstrapData, new WeakReference<>(activity), viewWrapper, apiManager, displayBucketsManager, viewabilityManager, audioManager, logsDispatcher, errorManager, 1000, null);
                    FlowManager flowManager = new DisplayFlowManagerImpl(appContext, locationService, apiManager, viewabilityThread, displayBucketsManager,
                            apiKey, bootstrapData, flowManagerExecutor, viewabilityThreadExecutor, checkAndSendExecutor, initializedMs, weakAdPlayer, new WeakReference<>(activity),
                            requestUrlBuilder, displayBucketsSelector ,viewabilityManager, logsDispatcher, layoutTraverserUtil, errorManager, 1, null);
                    flowManagers.put(adViewHaschCode, flowManager);
                    // Display flows load with null because they have no VAST start parameter.
                    flowManager.load(null);
                }

                this.detectedView = new WeakReference<>(adPlayerView);
            }else{
                // Logged when either the activity or the view is null.
                logsDispatcher.dispatchMessage("Empty Ad ID ",LogLevel.ERROR);
            }
        }
    }

    /**
     * Accepted for the view recorded by startMeasuringAd, for any view that has a flow, or for any
     * view when none is recorded. A matching view without a flow just clears detectedView.
     */
    public void stopMeasuringAd(View adPlayerView){
        logsDispatcher.dispatchMessage("stopMeasuringAd call", LogLevel.VERBOSE);
        if ( bootstrapData != null ) {
            // Example: detectedView is A. stopMeasuringAd(B), where B has a flow, stops and
            // removes B's flow and leaves A recorded. stopMeasuringAd(C), where C has no flow,
            // logs "Wrong Ad ID". If A has been garbage-collected, get() returns null, so only the
            // flow check can match.
            if ( adPlayerView != null && (this.detectedView == null || this.detectedView.get() == adPlayerView || flowManagers.containsKey(adPlayerView.hashCode()))){
                int adPlayerHashCode = adPlayerView.hashCode();
                if (flowManagers.containsKey(adPlayerHashCode)){
                    flowManagers.get(adPlayerHashCode).stop();
                    flowManagers.remove(adPlayerHashCode);
                }

                if ( this.detectedView == null || this.detectedView.get() == adPlayerView ) {
                    this.detectedView = null;
                }
            }else{
                logsDispatcher.dispatchMessage("Wrong Ad ID ",LogLevel.ERROR);
            }
        }
    }

    // </editor-fold>

    // <editor-fold desc="Video State Implementation">

    public void adDurationChange(String adId){
        logsDispatcher.dispatchMessage("adDurationChange call", LogLevel.VERBOSE);
        // Needs only bootstrap data, a non-empty adId and an existing flow; the load or start
        // state is not checked.
        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId)) {
            FlowManager flowManager = flowManagers.get(adId.hashCode());
            flowManager.durationChange();
        }
    }

    public void adImpression(String adId){
        logsDispatcher.dispatchMessage("adImpression call", LogLevel.VERBOSE);
        // Requires the loaded state, so an impression sent after adStarted (state started) is
        // ignored and logged.
        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId) && assertAdidToVideoStateMap(adId) && assertAdIdHasLoaded(adId)) {
            FlowManager flowManager = flowManagers.get(adId.hashCode());
            flowManager.adImpression();
        }
    }

    public void adLinearChange(String adId){
        logsDispatcher.dispatchMessage("adLinearChange call", LogLevel.VERBOSE);
        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId)) {
            FlowManager flowManager = flowManagers.get(adId.hashCode());
            flowManager.linearChange();
        }
    }

    /**
     * Creates the video flow for adId. Outside AdvertiserMode, or with no VAST stream, no
     * adVastMap entry exists, getParamsForEvent returns "" for DV_TAG, and the method returns
     * before any flow is built.
     */
    public void adLoaded(DVCallback onLoadedCallback, final View adViewOverlay, InputStream vastInputStream, String adId) {
        logsDispatcher.dispatchMessage("adLoaded call adid "+adId, LogLevel.VERBOSE);
        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) ) {
            if ( vastInputStream != null && bootstrapData.getMode() == ModeDefinition.AdvertiserMode ) {
                Map<String, String> vastUriList = VastFileReader.GetVastUrlParams(vastInputStream);
                adVastMap.put(adId, vastUriList);
            }

            // Set before the flow and DV tag checks. It is set even when the method then returns
            // early, and a repeat adLoaded turns a started ad back to loaded.
            adidToVideoStateMap.put(adId, FlowStateDefinition.adLoadedDef.ordinal());
            int videoId = adId.hashCode();

            if (!assertExistingFlowManager(adId)) {
                // Executor with three core threads, owned by the new video flow.
                ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);

                WeakReference<View> weakAdViewOverlay = new WeakReference<>(adViewOverlay);
                // CHECK DV TAG
                String dvTag = getParamsForEvent(adId, "DV_TAG");
                if ( dvTag == null || dvTag.isEmpty() ) {
                    logsDispatcher.dispatchMessage("DV tag was not found in VAST", LogLevel.VERBOSE);
                    return ;
                }

                FlowManager flowManager = new VideoFlowManagerImpl(appContext, locationService, apiManager,
                        apiKey, bootstrapData, executor, initializedMs, weakAdViewOverlay,
                        currentActivity, requestUrlBuilder, videoBucketsSelector,
                        viewabilityManager, logsDispatcher, layoutTraverserUtil, errorManager,
                        1, adId);
                flowManagers.put(videoId, flowManager);
                // The load callback is registered with the request manager under adId only after a
                // flow exists.
                requestManager.setDVCallback(adId, onLoadedCallback);

                // The VAST start value, or "" when the VAST had none.
                String start = getParamsForEvent(adId, "start");
                flowManager.load(start);
            }
        }
    }

    public void adMute(String adId){
        logsDispatcher.dispatchMessage("adMute call", LogLevel.VERBOSE);
        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId)) {
            // No state check. The mute value is "" when the VAST lacks it.
            String mute = getParamsForEvent(adId, "mute");
            FlowManager flowManager = flowManagers.get(adId.hashCode());
            flowManager.mute(mute);
        }
    }

    public void adPaused(String adId){
        logsDispatcher.dispatchMessage("adPaused call", LogLevel.VERBOSE);
        // Allowed only in the started state; pausing does not change that state.
        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId) && assertAdidToVideoStateMap(adId) && assertAdIdHasStarted(adId)) {
            String pause = getParamsForEvent(adId, "pause");
            FlowManager flowManager = flowManagers.get(adId.hashCode());
            flowManager.paused(pause);
        }
    }

    public void adPlaying(String adId){
        logsDispatcher.dispatchMessage("adPlaying call", LogLevel.VERBOSE);
        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId)) {
        }
    }

    /**
     * Callers run assertAdidToVideoStateMap first, so a mapped value exists for fromInteger.
     */
    private boolean assertAdIdHasStarted(String adId) {
        FlowStateDefinition flowState = FlowStateDefinition.fromInteger(adidToVideoStateMap.get(adId));
        boolean isStarted = FlowStateDefinition.adStartedDef == flowState;
        if ( !isStarted ) {
            logsDispatcher.dispatchMessage("Ad associated to AdId " + adId + " was not started yet", LogLevel.DEBUG);
        }
        return isStarted;
    }

    private boolean assertAdIdHasLoaded(String adId) {
        FlowStateDefinition flowState = FlowStateDefinition.fromInteger(adidToVideoStateMap.get(adId));
        boolean isLoaded = FlowStateDefinition.adLoadedDef == flowState;
        if ( !isLoaded ) {
            logsDispatcher.dispatchMessage("Ad associated to AdId " + adId + " was not loaded yet", LogLevel.DEBUG);
        }
        return isLoaded;
    }

    /**
     * Video flows are keyed by String.hashCode. Example: "ab" gives 97*31+98 = 3105.
     */
    private boolean assertExistingFlowManager(String adId) {
        int adHashCode = adId.hashCode();
        boolean hasFlow = flowManagers.containsKey(adHashCode);
        if ( !hasFlow ) {
            logsDispatcher.dispatchMessage("No video found for this AdId: " + adId, LogLevel.DEBUG);
        }
        return hasFlow;
    }

    private boolean assertAdidToVideoStateMap(String adId) {
        boolean stateExists = adidToVideoStateMap.containsKey(adId);
        if ( !stateExists ) {
            logsDispatcher.dispatchMessage("No state for this AdId: " + adId, LogLevel.DEBUG);
        }
        return stateExists;
    }

    /**
     * Fails for both null and "".
     */
    private boolean assertNonEmptyAdid(String adId) {
        boolean result = (adId != null && !adId.isEmpty() );
        if ( !result ) {
            logsDispatcher.dispatchMessage("Empty AdId passed", LogLevel.ERROR);
        }
        return result;
    }

    /**
     * Logs when bootstrap data is missing, and then returns false.
     */
    private boolean assertNonEmptyBootstrap() {
        if ( bootstrapData == null ) {
            logsDispatcher.dispatchMessage("Ad actions called before SDK initialization finished", LogLevel.ERROR);
        }
        return bootstrapData != null;
    }

    private boolean assertNonEmptyPlayerView(View playerView) {
        boolean result = (playerView != null);
        if ( !result ) {
            logsDispatcher.dispatchMessage("Empty player view passed", LogLevel.ERROR);
        }
        return result;
    }

    /**
     * No state check: a volume change reaches any existing flow, whether it is loaded or started.
     */
    public void adVolumeChange(String adId){
        logsDispatcher.dispatchMessage("adVolumeChange call", LogLevel.VERBOSE);
        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adId)) {
            if ( !assertExistingFlowManager(adId)) {
                return ;
            }

            FlowManager flowManager = flowManagers.get(adId.hashCode());
            flowManager.volumeChange();
        }
    }

    /**
     * Requires the started state. After complete, adStopped runs, finds the state still started,
     * and removes both the flow and its state.
     */
    public void adVideoComplete(String adId){
        logsDispatcher.dispatchMessage("adVideoComplete call", LogLevel.VERBOSE);
        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adId)) {
            if ( !assertExistingFlowManager(adId) ||
                    !assertAdidToVideoStateMap(adId) ||
                    !assertAdIdHasStarted(adId) ) {
                return ;
            }

            String complete = getParamsForEvent(adId, "complete");
            FlowManager flowManager = flowManagers.get(adId.hashCode());
            flowManager.complete(complete);
            adStopped(adId);
        }
    }

    /**
     * Requires the started state, so a resume after adPaused passes. The flow's existing buckets
     * manager is reused when there is one, and a new viewability thread is built each time on the
     * view passed in.
     */
    public void adResumed(View adViewOverlay, String adId){
        logsDispatcher.dispatchMessage("adResumed call", LogLevel.VERBOSE);
        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adId)) {

            if ( !assertExistingFlowManager(adId) ||
                    !assertAdidToVideoStateMap(adId) ||
                    !assertAdIdHasStarted(adId) ) {
                return ;
            }

            WeakReference<View> weakAdPlayer = new WeakReference<>(adViewOverlay);
            ViewWrapper viewWrapper = new ViewWrapper(weakAdPlayer, false);
            int videoId = adId.hashCode();
            BucketsManager videoBucketsManager = flowManagers.get(videoId).getBucketsManager();
            if ( videoBucketsManager == null ) {
                videoBucketsManager = new VideoBucketsManagerImpl(currentActivity, bootstrapData, apiManager, videoBucketsSelector, logsDispatcher);
            }

            ViewabilityThread videoViewabilityThread = new ViewabilityThread(bootstrapData, currentActivity, viewWrapper, apiManager,
                    videoBucketsManager, viewabilityManager, audioManager, logsDispatcher, errorManager, 2000, adId);
            flowManagers.get(videoId).setViewabilityThread(videoViewabilityThread);
            flowManagers.get(videoId).setBucketsManager(videoBucketsManager);
            flowManagers.get(videoId).resumed();
        }
    }

    /**
     * Requires the loaded state and moves the ad to started, so a second adStarted for the same
     * adId is rejected. Each start builds a new buckets manager and viewability thread on the
     * player view.
     */
    public void adStarted(View adPlayerView, String adId) {
        logsDispatcher.dispatchMessage("adStarted call", LogLevel.VERBOSE);
        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertNonEmptyPlayerView(adPlayerView) ) {

            if ( !assertExistingFlowManager(adId) ||
                    !assertAdidToVideoStateMap(adId) ||
                    !assertAdIdHasLoaded(adId) ) {
                return;
            }

            adidToVideoStateMap.put(adId, FlowStateDefinition.adStartedDef.ordinal());

            FlowManager flowManager = flowManagers.get(adId.hashCode());

            WeakReference<View> weakAdPlayer = new WeakReference<>(adPlayerView);
            ViewWrapper viewWrapper = new ViewWrapper(weakAdPlayer, false);
            BucketsManager videoBucketsManager = new VideoBucketsManagerImpl(currentActivity, bootstrapData, apiManager, videoBucketsSelector, logsDispatcher);
            ViewabilityThread videoViewabilityThread = new ViewabilityThread(bootstrapData, currentActivity, viewWrapper, apiManager,
                    videoBucketsManager, viewabilityManager, audioManager, logsDispatcher, errorManager, 2000, adId);
            flowManager.setViewabilityThread(videoViewabilityThread);
            flowManager.setBucketsManager(videoBucketsManager);

            String videoStart = getParamsForEvent(adId, "start");
            flowManager.start(adPlayerView, videoStart);
        }
    }

    /**
     * Requires the started state, so an ad that was loaded but never started keeps its flow and
     * state. Otherwise the flow is stopped and the flow and the state entry are both removed.
     */
    public void adStopped(String adId) {
        logsDispatcher.dispatchMessage("adStopped call", LogLevel.VERBOSE);
        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) ) {

            if ( !assertExistingFlowManager(adId) ||
                    !assertAdidToVideoStateMap(adId) ||
                    !assertAdIdHasStarted(adId) ) {
                return;
            }

            int adReferenceCode = adId.hashCode();

            FlowManager currentFlowManager = flowManagers.get(adReferenceCode);
            currentFlowManager.stop();
            flowManagers.remove(adReferenceCode);
            adidToVideoStateMap.remove(adId);
        }
    }

    /**
     * Needs an existing flow but no particular state. The properties are sent under the adId's
     * hash code.
     */
    public void adVideoEvent(String eventName, Dictionary eventProperties, String adId) {
        logsDispatcher.dispatchMessage("adVideoEvent call", LogLevel.VERBOSE);
        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) ) {
            if (!assertExistingFlowManager(adId)) {
                return ;
            }

            int adReferenceCode = adId.hashCode();
            apiManager.executeVideoRequest(adReferenceCode, eventProperties);
        }
    }

    /**
     * Like the other quartile and midpoint methods, it requires the started state and passes the
     * VAST value, or "".
     */
    public void adVideoFirstQuartile(String adId) {
        logsDispatcher.dispatchMessage("adVideoFirstQuartile call", LogLevel.VERBOSE);
        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adId)) {
            if ( !assertExistingFlowManager(adId) ||
                    !assertAdidToVideoStateMap(adId) ||
                    !assertAdIdHasStarted(adId) ) {
                return ;
            }

            String firstQuartile = getParamsForEvent(adId, "firstQuartile");
            FlowManager flowManager = flowManagers.get(adId.hashCode());
            flowManager.firstQuartile(firstQuartile);
        }
    }

    public void adVideoMidpoint(String adId) {
        logsDispatcher.dispatchMessage("adVideoMidpoint call", LogLevel.VERBOSE);
        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) ) {
            if ( !assertExistingFlowManager(adId) ||
                    !assertAdidToVideoStateMap(adId) ||
                    !assertAdIdHasStarted(adId) ) {
                return ;
            }

            String midpoint = getParamsForEvent(adId, "midpoint");
            FlowManager flowManager = flowManagers.get(adId.hashCode());
            flowManager.midpoint(midpoint);
        }
    }

    public void adVideoThirdQuartile(String adId) {
        logsDispatcher.dispatchMessage("adVideoThirdQuartile call", LogLevel.VERBOSE);
        if (assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) ) {
            if ( !assertExistingFlowManager(adId) ||
                    !assertAdidToVideoStateMap(adId) ||
                    !assertAdIdHasStarted(adId) ) {
                return ;
            }

            String thirdQuartile = getParamsForEvent(adId, "thirdQuartile");
            FlowManager flowManager = flowManagers.get(adId.hashCode());
            flowManager.thirdQuartile(thirdQuartile);
        }
    }

    /**
     * Returns "" whenever the ad or the event is missing, so callers always receive a String to
     * pass on.
     */
    private String getParamsForEvent(String adId, String eventName) {
        if ( adVastMap != null && adVastMap.containsKey(adId) ) {
            Map<String, String> vastParams = adVastMap.get(adId);
            if ( vastParams.containsKey(eventName) ) {
                return vastParams.get(eventName);
            }
        }
        return "";
    }

    // </editor-fold>

    // <editor-fold desc="Lifecycle methods">

    @Override
    public void onActivityStarted(Activity activity) {
        // Every activity start records the activity. Once bootstrap data exists, it also
        // reschedules traversal, cancelling the previous schedule.
        Log.e("DV", " onActivityStarted "+activity.getClass().getSimpleName());
        this.currentActivity = new WeakReference<>(activity);
        if ( this.bootstrapData != null ) {
            startTraversalThread();
        }
    }

    /**
     * The remaining lifecycle callbacks do nothing; only onActivityStarted changes state.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    // </editor-fold>

    // <editor-fold desc="TraversalThreadDelegate implementation">

    @Override
    public void traversalThreadReturnedWithAdViews(Map<Integer, ViewWrapper> adWrappers, WeakReference<Activity> currentActivity, ArrayList<Integer> removedAdIds) {
        // Flows for ads that traversal no longer finds are stopped and dropped first. Keys that
        // are no longer in flowManagers are skipped.
        for ( Integer key : removedAdIds ) {
            FlowManager removedFlowManager = flowManagers.get(key);
            if ( removedFlowManager != null ) {
                removedFlowManager.stop();
            }
            flowManagers.remove(key);
        }

        // Display flows here use the view's hash code, the same key as startMeasuringAd, so a view
        // already measured that way gets no second flow.
        Object[] keyValues = adWrappers.values().toArray();
        for ( Object keyValue : keyValues ) {
            ViewWrapper viewWrapper = (ViewWrapper)keyValue;
            WeakReference<View> adView = viewWrapper.getView();
            int hashCode = adView.get().hashCode();
            if ( !flowManagers.containsKey(hashCode)) {
                // Unlike startMeasuringAd, these flows get three executors with three core threads
                // each.
                ScheduledThreadPoolExecutor flowManagerExecutor = new ScheduledThreadPoolExecutor(3);
                ScheduledThreadPoolExecutor viewabilityThreadFlowManager = new ScheduledThreadPoolExecutor(3);
                ScheduledThreadPoolExecutor checkAndSend = new ScheduledThreadPoolExecutor(3);

                DisplayBucketsManagerImpl displayBucketsManager = new DisplayBucketsManagerImpl(appContext, bootstrapData, apiManager, displayBucketsSelector, logsDispatcher);
                ViewabilityThread viewabilityThread = new ViewabilityThread(bootstrapData, currentActivity, viewWrapper, apiManager, displayBucketsManager, viewabilityManager, audioManager, logsDispatcher, errorManager, 1000, null);
                // keyValues.length, the number of ads found in this pass, goes where
                // startMeasuringAd passes 1. Example: with three views found, each new flow
                // receives 3.
                FlowManager flowManager = new DisplayFlowManagerImpl(appContext, locationService, apiManager, viewabilityThread, displayBucketsManager,
                        apiKey, bootstrapData, flowManagerExecutor, viewabilityThreadFlowManager, checkAndSend, initializedMs, adView, currentActivity,
                        requestUrlBuilder, displayBucketsSelector, viewabilityManager, logsDispatcher, layoutTraverserUtil, errorManager, keyValues.length, null);
                flowManagers.put(hashCode, flowManager);
                // Display flows load with null because there is no VAST start parameter.
                flowManager.load(null);
            }
        }
    }

    // </editor-fold>
}
