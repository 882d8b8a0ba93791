/*
 * Stand-in for the Roximity SDK (a beacon and location service that needs its server and the
 * device's Bluetooth): the engine keeps its state in memory, reports start and stop to its
 * listener, alerts that Bluetooth is off unless muted and starts with location off when asked.
 * It sees no beacons here: signal events reach the host as the broadcast
 * "com.roximity.sdk.roximity_event" with a ROXEventInfo under "rox_event_data".
 */
package com.roximity.sdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.roximity.sdk.external.ROXConsts;
import com.roximity.system.classes.ROXIMITYStatusCallback;
import com.roximity.system.exceptions.GooglePlayServicesMissingException;
import com.roximity.system.exceptions.IncorrectContextException;
import com.roximity.system.exceptions.MissingApplicationIdException;

import java.util.HashMap;

public class ROXIMITYEngine {
    private static ROXIMITYEngineListener listener;
    private static HashMap<String, Object> options = new HashMap<>();
    private static boolean running;
    private static boolean locationActivated;
    private static String alias;

    public static void startEngineWithOptions(Application app, String applicationId, HashMap<String, Object> engineOptions,
            ROXIMITYEngineListener engineListener) throws MissingApplicationIdException, IncorrectContextException,
            GooglePlayServicesMissingException {
        if (app == null) {
            throw new IncorrectContextException("An Application is needed");
        }
        if (applicationId == null || applicationId.isEmpty()) {
            throw new MissingApplicationIdException("No application id");
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app) != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesMissingException("Google Play services are missing");
        }
        listener = engineListener;
        options = engineOptions != null ? engineOptions : new HashMap<String, Object>();
        locationActivated = !Boolean.TRUE.equals(options.get(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED));
        running = true;
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if ((bluetooth == null || !bluetooth.isEnabled())
                && !Boolean.TRUE.equals(options.get(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT))) {
            Toast.makeText(app, "Turn Bluetooth on to find nearby places", Toast.LENGTH_LONG).show();
        }
        if (listener != null) {
            listener.onROXIMITYEngineStarted();
        }
    }

    public static void updateEngineOptions(HashMap<String, Object> engineOptions) {
        options = engineOptions;
    }

    public static boolean isROXIMITYEngineRunning() {
        return running;
    }

    public static void stop() {
        running = false;
        alias = null;
        if (listener != null) {
            listener.onROXIMITYEngineStopped();
        }
    }

    public static boolean isLocationActivated() {
        return locationActivated;
    }

    public static void activateLocation() {
        locationActivated = true;
    }

    public static void setAlias(String newAlias, ROXIMITYStatusCallback callback) {
        if (!running) {
            callback.onFailure("Engine not running");
        } else if (Boolean.TRUE.equals(options.get(ROXConsts.ENGINE_OPTIONS_START_LIMIT_AD_TARGETING))) {
            callback.onFailure("Ad targeting is limited");
        } else {
            alias = newAlias;
            callback.onSuccess(alias);
        }
    }
}
