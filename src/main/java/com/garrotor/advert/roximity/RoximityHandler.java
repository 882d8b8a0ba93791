/*
 * Controls the ROXIMITY engine's lifecycle and forwards its place events. start records the
 * partner keyword, device id, config summary and API key, then starts the engine with this object
 * as listener. reinit compares new inputs with those stored values and does one of three things:
 * restarts the engine, pushes new options to the running engine, or does nothing. When the engine
 * reports that it has started, the handler reports a start event, sets the device id as alias, and
 * registers one broadcast receiver. The receiver turns entry and exit broadcasts into reports to
 * RoximityEventHandler. destroy stops the engine and unregisters that receiver.
 */
package com.garrotor.advert.roximity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.roximity.sdk.ROXIMITYEngine;
import com.roximity.sdk.ROXIMITYEngineListener;
import com.roximity.sdk.actions.ActionTriggerEvent;
import com.roximity.sdk.external.ROXConsts;
import com.roximity.sdk.messages.ROXEventInfo;
import com.roximity.sdk.messages.ROXIMITYSignal;
import com.roximity.sdk.regions.SignalOriginType;
import com.roximity.system.classes.ROXIMITYStatusCallback;
import com.roximity.system.exceptions.GooglePlayServicesMissingException;
import com.roximity.system.exceptions.IncorrectContextException;
import com.roximity.system.exceptions.MissingApplicationIdException;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.adattribution.MonitoredType;
import com.garrotor.advert.adattribution.RoximityEventHandler;
import com.garrotor.advert.configuration.RoximityConfig;
import com.garrotor.advert.permissions.PermissionHelper;

import java.util.HashMap;

public class RoximityHandler implements ROXIMITYEngineListener {
    private static final String LOG_TAG = "RoximityHandler";

    private final Context context;
    private String partnerKeyword;
    private String deviceId;
    private EventReceiver eventReceiver;
    /**
     * Starts as "N/A", the same value start treats as "no configured key". A first reinit with an
     * "N/A" config key therefore does not count as a key change.
     */
    private String apiKey = "N/A";
    /**
     * Text form of the option flags, compared as a string to detect option changes.
     */
    private String configSummary;

    public RoximityHandler(final Context context) {
        this.context = context;
    }

    public void reinit(final Application app, final String partnerKeyword, final String deviceId, @NonNull RoximityConfig config) {
        // Null-aware comparison. Null to a value and a value to null both count as changed, while
        // null to null does not.
        boolean keywordChanged = (this.partnerKeyword == null && partnerKeyword != null) || (this.partnerKeyword != null && !this.partnerKeyword.equals(partnerKeyword));
        boolean deviceIdChanged = (this.deviceId == null && deviceId != null) || (this.deviceId != null && !this.deviceId.equals(deviceId));

        if (deviceIdChanged) {
            AdSdkLogger.logDebug(LOG_TAG + " - deviceIdChanged: " + deviceId);
        }

        boolean apiKeyChanged = false;
        String apiKey = config.getApiKey();
        // Requires config.getApiKey() to be non-null, because equals is called on it.
        if (!apiKey.equals(this.apiKey)) {
            this.apiKey = apiKey;
            apiKeyChanged = true;
            AdSdkLogger.logDebug(LOG_TAG + " - apiKeyChanged: " + this.apiKey);
        }

        String configSummary = buildConfigSummary(config);

        boolean configChanged = false;
        // A missing previous summary counts as a change.
        if (this.configSummary == null || !this.configSummary.equals(configSummary)) {
            this.configSummary = configSummary;
            configChanged = true;
            AdSdkLogger.logDebug(LOG_TAG + " - configChanged: " + this.configSummary);
        }

        // The API key is only passed when the engine starts, and the alias is only set in the
        // engine-started callback. A change in key, keyword or device id therefore needs a full
        // stop and start. A change in options alone is applied to the running engine.
        if (apiKeyChanged || keywordChanged || deviceIdChanged) {
            stopEngine();
            start(app, partnerKeyword, deviceId, config);
            AdSdkLogger.logDebug(LOG_TAG + " - Reinit Roximity on partner keyword change.");
        } else if (configChanged){
            ROXIMITYEngine.updateEngineOptions(buildEngineOptions(config));
            AdSdkLogger.logDebug(LOG_TAG + " - Update Roximity options on config changed.");
        } else {
            AdSdkLogger.logDebug(LOG_TAG + " - Reinit of Roximity not needed.");
        }
    }

    /**
     * Covers only the two config flags. The location flag in buildEngineOptions depends on a
     * permission and is not included, so a permission change alone triggers no option update.
     */
    private String buildConfigSummary(@NonNull RoximityConfig config) {
        return "targetingLimited: " + config.isTargetingLimited() + ", muteBLA: " + config.isMuteBluetoothAlert();
    }

    public void start(final Application app, final String partnerKeyword, final String deviceId, @NonNull RoximityConfig config) {
        this.partnerKeyword = partnerKeyword;
        this.deviceId = deviceId;
        // State is stored before the engine starts, and start failures are caught below. So reinit
        // compares against these values even when the start failed.
        this.configSummary = buildConfigSummary(config);
        // Keeps the configured value, which may be "N/A", rather than the derived key. This way
        // reinit compares config values with config values.
        this.apiKey = config.getApiKey();

        AdSdkLogger.logDebug(LOG_TAG + " - start with - partnerKeyword: " + this.partnerKeyword
            + ", deviceId: " + this.deviceId + ", config: " + this.configSummary);

        String apiKey = config.getApiKey();
        // Derives a key when none is configured. For example, keyword "abc" and package
        // "com.example.app" give "abc-com.example.app", and a null keyword gives
        // "-com.example.app".
        if ("N/A".equals(apiKey)) {
            apiKey = (this.partnerKeyword == null ? "" : this.partnerKeyword) + "-" + app.getPackageName();
        }
        AdSdkLogger.logDebug(LOG_TAG + " - API Key: " + apiKey);

        // Any exception from starting the engine is logged and not rethrown, so callers cannot
        // tell whether the start succeeded.
        try {
            ROXIMITYEngine.startEngineWithOptions(
                    app,
                    apiKey,
                    buildEngineOptions(config),
                    this
            );
        } catch (MissingApplicationIdException e1) {
            AdSdkLogger.logError(LOG_TAG +  " - Missing Application ID!");
        } catch (IncorrectContextException e2) {
            AdSdkLogger.logError(LOG_TAG +  " - Incorrect context passed!");
        } catch (GooglePlayServicesMissingException e3) {
            AdSdkLogger.logError(LOG_TAG +  " - Google Play services missing!");
        } catch (Exception e) {
            AdSdkLogger.logError(LOG_TAG +  " - e: "  + e.getMessage());
        }
    }

    /**
     * Stops the engine only if it is running. The log line is written either way.
     */
    private void stopEngine() {
        if (ROXIMITYEngine.isROXIMITYEngineRunning()) {
            ROXIMITYEngine.stop();
        }
        AdSdkLogger.logDebug("Roximity stop!");
    }

    /**
     * Does nothing unless the engine is running and location is still off.
     */
    public void activateLocation() {
        if (ROXIMITYEngine.isROXIMITYEngineRunning() && !ROXIMITYEngine.isLocationActivated()) {
            AdSdkLogger.logDebug(LOG_TAG +  " - activate location");
            ROXIMITYEngine.activateLocation();
        }
    }

    /**
     * Clearing eventReceiver lets a later engine start register a new receiver.
     */
    public void destroy() {
        stopEngine();
        if(eventReceiver != null) {
            context.unregisterReceiver(eventReceiver);
            eventReceiver = null;
        }
    }

    private HashMap<String, Object> buildEngineOptions(RoximityConfig config){
        HashMap<String, Object> options = new HashMap<>();
        options.put(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, config.isMuteBluetoothAlert());
        options.put(ROXConsts.ENGINE_OPTIONS_START_LIMIT_AD_TARGETING, config.isTargetingLimited());
        // Location starts off when the fine location permission is missing. activateLocation can
        // turn it on later.
        options.put(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, !PermissionHelper.hasFINEPermission(context));
        return options;
    }

    private void registerEventReceiver(Context mContext) {
        eventReceiver = new EventReceiver();
        IntentFilter intentFilter = new IntentFilter("com.roximity.sdk.roximity_event");
        // From API 33 on, the receiver is registered as not exported, so other apps cannot deliver
        // broadcasts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(eventReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(eventReceiver, intentFilter);
        }
    }

    @Override
    public void onROXIMITYEngineStarted() {
        AdSdkLogger.logDebug("Roximity engine started!");
        RoximityEventHandler.reportStartEvent(context);
        try {
            // A null device id is sent as an empty alias. Both a failure callback and a thrown
            // exception only log a warning.
            ROXIMITYEngine.setAlias(deviceId != null ? deviceId : "", new ROXIMITYStatusCallback() {
                @Override
                public void onSuccess(String s) {
                    AdSdkLogger.logDebug(LOG_TAG + " - set alias success: " + s);
                }

                @Override
                public void onFailure(String s) {
                    AdSdkLogger.logWarning(LOG_TAG + " - set alias failure!");
                    AdSdkLogger.logDebug(LOG_TAG + " - set alias failure: " + s);
                }
            });
        } catch (Exception e) {
            AdSdkLogger.logWarning(LOG_TAG + " - set alias failure: " + e.getMessage());
        }

        // Restarts also call this method, so the null check keeps a single receiver registered.
        if (eventReceiver == null) {
            registerEventReceiver(context);
        }
    }

    @Override
    public void onROXIMITYEngineStopped() {
        AdSdkLogger.logDebug("Roximity engine stopped!");
        RoximityEventHandler.reportEndEvent(context);
    }

    /**
     * GEOFENCE maps to REGION, and any type without a case maps to UNKNOWN.
     */
    private MonitoredType toMonitoredType(SignalOriginType type){
        switch (type){
            case PLACE:
                return MonitoredType.PLACE;
            case BEACON:
                return MonitoredType.BEACON;
            case WIFI:
                return MonitoredType.WIFI;
            case GEOFENCE:
                return MonitoredType.REGION;
            default:
                return MonitoredType.UNKNOWN;
        }
    }

    private class EventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context mContext, Intent intent) {
            try {
                // A missing extra or a null action or signal throws here, and the catch below logs
                // the error.
                final ROXEventInfo obj = (ROXEventInfo) intent.getSerializableExtra("rox_event_data");
                final ROXIMITYSignal signal = obj.getROXIMITYSignal();
                final ActionTriggerEvent triggerEvent = obj.getROXIMITYAction().getTriggerEvent();
                // Events whose signal has an empty name are logged but never reported.
                final boolean completeData = !TextUtils.isEmpty(signal.getName());

                // Only ENTRY and EXIT triggers are handled, and other trigger events are ignored
                // without logging.
                if (triggerEvent == ActionTriggerEvent.ENTRY) {
                    AdSdkLogger.logDebug(LOG_TAG + " - enter, name: " + signal.getName() + ", type: " + signal.getType());
                    if (completeData) {
                        RoximityEventHandler.reportEnterEvent(mContext, signal.getId(), signal.getName(), obj.getEventLocation(), toMonitoredType(signal.getType()));
                    } else {
                        AdSdkLogger.logDebug(LOG_TAG +  " - event not reported, signal name is empty!");
                    }
                } else if (triggerEvent == ActionTriggerEvent.EXIT) {
                    AdSdkLogger.logDebug(LOG_TAG + " - exit, name: " + signal.getName() + ", type: " + signal.getType());
                    if (completeData) {
                        RoximityEventHandler.reportExitEvent(mContext, signal.getId(), signal.getName(), obj.getEventLocation(), toMonitoredType(signal.getType()));
                    } else {
                        AdSdkLogger.logDebug(LOG_TAG +  " - event not reported, signal name is empty!");
                    }
                }
            } catch(Exception ex){
                AdSdkLogger.logError("Roximity Receiver: " + ex.getMessage());
            }
        }
    }
}
