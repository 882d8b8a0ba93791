/*
 * Singleton facade that an app uses to register its device with a push alert service and to manage
 * the device's subscribed event types, locations, lightning alerts, media station and active
 * events. Most public methods forward to PushDeviceApiClient and pass its result to a
 * WDTPushCallback, and do nothing when initialize has not yet created the client. Alert text, tile
 * alert lists and station alert lists are instead fetched with direct HTTP requests on the
 * client's HTTP client. initialize must run first; startup then recovers the device id from the
 * push token, registers a new device, or migrates an existing one, based on a stored API version
 * preference. Registration and migration retry on the main handler with doubling delays, and a
 * one-permit semaphore makes updatePushToken wait while a migration request holds the permit.
 */
package com.valteno.android.pushlib;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valteno.android.networking.WDTUrlCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class WDTPushManager {

    /**
     * JSON key of the array in a readLocations response; createLocation counts its entries against
     * the quota and updatePushToken copies them to the re-registered device.
     */
    public static final String KEY_LOCATIONS = "locations";
    public static final String KEY_LOCATION_LATITUDE = "latitude";
    public static final String KEY_LOCATION_LONGITUDE = "longitude";
    /**
     * Same string as KEY_DEVICE_TILE; createLocation always overwrites this property with the tile
     * it resolved, whether given or computed from coordinates.
     */
    public static final String KEY_LOCATION_TILE = "tileName";
    public static final String KEY_LOCATION_NAME = "name";
    /**
     * Same string as KEY_DEVICE_ID, so the one key names either a location id or a device id
     * depending on which object it is read from.
     */
    public static final String KEY_LOCATION_ID = "id";
    public static final String KEY_LOCATION_ASSETID = "assetId";
    public static final String KEY_DEVICE_ID = "id";
    public static final String KEY_DEVICE_TOKEN = "token";
    public static final String KEY_DEVICE_TILE = "tileName";

    public static final String KEY_API_VERSION = "apiVersion";

    /**
     * JSON key of the event type array in a readEventTypes response; updatePushToken reads each
     * element's KEY_TYPE from it.
     */
    public static final String KEY_EVENTTYPES = "eventTypes";
    public static final String KEY_LIGHTNINGALERTS = "lightningAlerts";

    public static final String KEY_TYPES = "types";
    public static final String KEY_TYPE = "type";

    /**
     * Created lazily by getInstance and kept for the life of the process, so all state below is
     * shared by every caller.
     */
    private static WDTPushManager instance;

    /**
     * Null until initialize runs, so methods that call get on it need initialize first; get
     * returns null once the Context is collected, and callers must handle that.
     */
    private WeakReference<Context> contextRef;

    /**
     * Null until initialize; nearly every public method checks it and silently returns without
     * invoking the callback when it is null.
     */
    private PushDeviceApiClient apiClient;

    /**
     * Changed only through setUseStaging, and only once apiClient exists; it picks between staging
     * and production hosts in the station URL builders.
     */
    private boolean useStaging;

    /**
     * Kept here as well as on the client so setUseStaging can apply it again after switching
     * environments.
     */
    private String authKey;

    /**
     * Results from the client are passed through as they come, so a response can carry JSON, an
     * error, or both, as in the quota-exceeded case of createLocation.
     */
    public interface WDTPushCallback {
        public void onResponse(JsonObject inJson, IOException inError);
    }

    /**
     * The default types and locations are used only after a successful registration, and the
     * default types also after a token re-registration; returning null from defaultAlertTypes
     * skips both default subscriptions.
     */
    public interface WDTPushLibListener {
        public JsonArray defaultAlertTypes();
        public JsonArray defaultAlertLocations();
        public void onDeviceRegistered();
        public void onDeviceMigrated();
    }

    /**
     * May stay null; registerDevice checks it before use, but the token re-registration path in
     * updatePushToken dereferences it when the server returns no event types.
     */
    private WDTPushLibListener listener;

    /**
     * Returns the active-alert URL for one station; the path depends on whether the app's package
     * name ends in alertfm, and the host depends on useStaging.
     */
    private String buildStationAlertUrl(String inStationId){
        String rval = null;

        Context context = contextRef.get();
        boolean isAlertFM = false;

        if(context != null){
            // If the Context has been collected this check is skipped and the stations path is
            // used.
            if(context.getPackageName().endsWith("alertfm")) {
                isAlertFM = true;
            }
        }

        if(isAlertFM) {
            if(useStaging) {
                rval = "http://mobile-api.staging.alertservice.example/v1/alerts/alertfm/%s/active";
            } else {
                rval = "https://mobile.api.alertservice.example/v1/alerts/alertfm/%s/active";
            }
        } else {
            if(useStaging) {
                rval = "http://mobile-api.staging.alertservice.example/v1/alerts/stations/%s/active";
            } else {
                rval = "https://mobile.api.alertservice.example/v1/alerts/stations/%s/active";
            }
        }

        // The station id fills the single placeholder in the chosen template.
        return String.format(rval, inStationId);
    }

    /**
     * Same product and environment choice as buildStationAlertUrl, but the id goes at the end of
     * the path under an all/active segment.
     */
    private String buildAllActiveAlertUrl(String inStationId){
        String rval = null;

        Context context = contextRef.get();
        boolean isAlertFM = false;

        if(context != null){
            if(context.getPackageName().endsWith("alertfm")) {
                isAlertFM = true;
            }
        }

        if(isAlertFM){
            if(useStaging){
                rval = "http://mobile-api.staging.alertservice.example/v1/alerts/alertfm/all/active/%s";
            } else {
                rval = "https://mobile.api.alertservice.example/v1/alerts/alertfm/all/active/%s";
            }
        } else {
            if(useStaging){
                rval = "http://mobile-api.staging.alertservice.example/v1/alerts/stations/all/active/%s";
            } else {
                rval = "https://mobile.api.alertservice.example/v1/alerts/stations/all/active/%s";
            }
        }

        return String.format(rval, inStationId);
    }

    /**
     * Singleton instance method
     */
    public synchronized static WDTPushManager getInstance() {
        // The method is synchronized, so concurrent first calls still create exactly one instance.
        if(instance == null) {
            instance = new WDTPushManager();
        }

        return instance;
    }

    /**
     * One permit, shared by migrateDevice and updatePushToken; migrateDevice takes it after
     * sending its request and its callback gives it back.
     */
    private final Semaphore syncLock = new Semaphore(1);

    /**
     * Saves the Context and sets up preferences and the API client.
     * @param inContext Context reference
     */
    public void initialize(Context inContext) {
        // Only a weak reference is kept, so the manager does not hold the Context alive.
        contextRef = new WeakReference<>(inContext);

        // Both retry delays restart at thirty times the initial delay each time initialize runs,
        // and are doubled after every failed attempt.
        registerRetryDelay = PushUtils.INITIAL_RETRY_DELAY * 30;
        migrateRetryDelay = registerRetryDelay;

        // Preferences must be set up before any PrefsHelper read, such as the version or vendor id
        // lookups done during startup.
        PrefsHelper.init(inContext);
        apiClient = PushDeviceApiClient.getInstance();
    }

    /**
     * May return null before initialize or after the Context is collected.
     */
    Context getContext(){
        return contextRef.get();
    }

    /**
     * Use {@link WDTPushLibListener} to receive callbacks related to your device and
     * asset operations.
     * @param inListener
     */
    public void setListener(WDTPushLibListener inListener){
        listener = inListener;
    }

    /**
     * Set the Push Token to be used when registering with the API.
     * @param inToken Push Token String
     */
    void setPushToken(String inToken){ if(apiClient != null){ apiClient.setPushToken(inToken); } }

    /**
     * Set the authentication key to be used when registering with the API.
     * @param inAuthKey Authentication key for the API
     */
    public void setAuthenticationKey(String inAuthKey){

        // Before initialize the key is only stored in authKey and reaches the client later, when
        // setUseStaging runs.
        if(apiClient != null){
            apiClient.setBasicAuth(inAuthKey);
        }

        authKey = inAuthKey;
    }

    /**
     * Enables or disables this device.
     */
    public void setActiveState(boolean inActiveState){ apiClient.setDeviceState(inActiveState); }
    /**
     * Returns false both before initialize and when the client reports the device disabled.
     */
    public boolean getActiveState(){ return apiClient != null && apiClient.isDeviceEnabled(); }

    public void setUseStaging(boolean inUseStaging){
        // Before initialize this whole call is ignored, including the flag, so the environment
        // must be chosen after initialize.
        if(apiClient != null){
            useStaging = inUseStaging;
            apiClient.setStaging(useStaging);

            if(authKey != null){
                // The stored key is sent to the client again after the environment switch.
                apiClient.setBasicAuth(authKey);
            }
        }
    }

    /**
     * Null before initialize or before a device id is known; startup and registerDevice branch on
     * this being null.
     */
    public String getDeviceId(){ return apiClient != null ? apiClient.getDeviceId() : null; }

    private String getVendorDeviceId(){
        // Returns the stored vendor id when one exists; otherwise builds a new one here without
        // saving it, so each call before saveVendorDeviceId can return a different value.
        String rval = PrefsHelper.getString("WDT_MAS_VENDORDEVICE");

        if(rval == null){
            try{
                // A random UUID's text is hashed with MD5 and the 16-byte digest is read as an
                // unsigned number in hex.
                String uuid = UUID.randomUUID().toString();
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] md5 = uuid.getBytes();
                md.update(md5, 0, md5.length);
                BigInteger i = new BigInteger(1,md.digest());
                // BigInteger drops leading zeros, so a digest whose first byte is 0x0a gives a hex
                // string starting with a and 31 characters long instead of 32.
                rval = i.toString(16);
            }catch(NoSuchAlgorithmException e){
                // If MD5 is unavailable the stack trace is printed and null is returned.
                e.printStackTrace();
            }
        }

        return rval;
    }

    private void saveVendorDeviceId(String inId){
        // Arguments are value then key, matching the other putString calls; apply writes the
        // change out without waiting.
        PrefsHelper.putString(inId, "WDT_MAS_VENDORDEVICE");
        PrefsHelper.apply();
    }

    public String getPushToken(){  return apiClient != null ? apiClient.getPushToken() : null; }

    /**
     * Reads a string array resource by name through PushUtils using the current Context, which may
     * be null.
     */
    public List<String> availableAlertTypes(){
        return Arrays.asList(PushUtils.getStringArrayResource(contextRef.get(), "alertList"));
    }

    public List<String> weatherOpsHaloTypes(){
        return Arrays.asList(PushUtils.getStringArrayResource(contextRef.get(), "weatherOpsHaloTypes"));
    }

    public List<String> wdtTypes(){
        return Arrays.asList(PushUtils.getStringArrayResource(contextRef.get(), "wdtTypes"));
    }

    //<editor-fold desc="Device Creation/Migration">
    private int registerRetryDelay;
    /**
     * Doubled after each failed migration; starts from the same value as registerRetryDelay.
     */
    private int migrateRetryDelay;

    /**
     * A single Runnable instance is reused for every delayed retry of registration.
     */
    Runnable registerRetryTask = new Runnable() {
        @Override
        public void run() {
            registerDevice();
        }
    };

    /**
     * A single Runnable instance is reused for every delayed retry of migration.
     */
    Runnable migrateRetryTask = new Runnable() {
        @Override
        public void run() {
            migrateDevice();
        }
    };

    /**
     * Does nothing once a device id exists. On success it records API version "3"; with a listener
     * set it also subscribes the default types and locations, then calls onDeviceRegistered. On
     * error it schedules itself again.
     */
    private void registerDevice(){
        // Registration happens only when no device id exists, so a retry that fires after an id
        // was obtained does nothing.
        if(apiClient != null && apiClient.getDeviceId() == null){
            createDevice(new WDTPushCallback() {
                @Override
                public void onResponse(JsonObject inJson, IOException inError) {
                    if(inError == null){
                        // Recording version 3 makes a later migrateDevice skip, since a freshly
                        // registered device needs no migration.
                        PrefsHelper.putString("3", "WDT_PUSH_API_VERSION");
                        PrefsHelper.apply();

                        // Without a listener, or when it returns null types, both the default type
                        // and default location subscriptions are skipped.
                        final JsonArray alertTypeList = listener != null ? listener.defaultAlertTypes() : null;

                        if(alertTypeList != null){
                            // The default types are written only after the read completes, and
                            // they are written whether or not the read failed.
                            apiClient.readEventTypes(new PushDeviceApiClient.ResultCallback() {
                                @Override
                                public void onResult(JsonObject inJson, IOException inError) {
                                    apiClient.updateEventTypes(alertTypeList, null);
                                }
                            });

                            // Default locations are only looked at inside this branch, so they
                            // need non-null default types to be applied.
                            JsonArray locations = listener.defaultAlertLocations();

                            if(locations != null){

                                Iterator<JsonElement> iterator = locations.iterator();

                                while(iterator.hasNext()){
                                    JsonObject json = JsonHelper.asObject(iterator.next());
                                    String name = JsonHelper.getString(json, KEY_LOCATION_NAME);
                                    String tileName = JsonHelper.getString(json, KEY_LOCATION_TILE);

                                    // A location with no tile name gets one computed from its
                                    // latitude and longitude fields.
                                    if(tileName == null){
                                        double latitude = JsonHelper.getDouble(json, KEY_LOCATION_LATITUDE);
                                        double longitude = JsonHelper.getDouble(json, KEY_LOCATION_LONGITUDE);
                                        tileName = LocationUtils.latLngCode(new LatLng(latitude, longitude));
                                    }

                                    // Entries still lacking a name or tile are skipped; the rest
                                    // are created without waiting for or checking results.
                                    if(name != null && tileName != null){
                                        JsonObject location = new JsonObject();
                                        location.addProperty(KEY_LOCATION_NAME, name);
                                        location.addProperty(KEY_LOCATION_TILE, tileName);

                                        apiClient.createLocation(location, null);
                                    }
                                }
                            }
                        }

                        // This fires right after the subscription requests are sent, not after
                        // they finish.
                        if(listener != null){
                            listener.onDeviceRegistered();
                        }
                    } else {
                        // Example: with a starting delay of 30000 ms, the failures wait 30000,
                        // 60000, then 120000 ms before trying again.
                        PushUtils.getMainHandler().postDelayed(registerRetryTask, registerRetryDelay);
                        registerRetryDelay = registerRetryDelay * 2;
                    }
                }
            });
        }
    }

    private void migrateDevice(){
        if(apiClient != null){
            // A device with no stored version is treated as version 1.
            String version = PrefsHelper.getStringWithDefault("WDT_PUSH_API_VERSION", "1");

            // Only devices not yet on version 3 are migrated; the client is given the old version
            // string.
            if(!"3".equals(version)){
                apiClient.migrateDevice(version,new PushDeviceApiClient.ResultCallback() {
                    @Override
                    public void onResult(JsonObject inJson, IOException inError) {
                        if(inError == null) {
                            // Storing version 3 stops further migrations on later startups.
                            PrefsHelper.putString("3", "WDT_PUSH_API_VERSION");
                            PrefsHelper.apply();

                            if(listener != null){
                                listener.onDeviceMigrated();
                            }
                        } else {
                            // The delay posted is the current migrateRetryDelay plus two, after
                            // which the stored delay is doubled for the next failure.
                            PushUtils.getMainHandler().postDelayed(migrateRetryTask, migrateRetryDelay + 2);
                            migrateRetryDelay = migrateRetryDelay * 2;
                        }

                        // The permit is returned on success and failure alike, which lets a
                        // waiting updatePushToken proceed.
                        syncLock.release();
                    }
                });

                try {
                    // Taken after the request is queued and held until the callback releases it;
                    // an interrupt is swallowed and the method returns.
                    syncLock.acquire();
                } catch (InterruptedException e) { }
            }
        }
    }


    /**
     * Call after initialize and after the push token is set; each branch starts asynchronous work
     * and returns at once.
     */
    public void startup() {
        if(apiClient != null){
            //If no device ID, attempt to retrieve it by reading the token
            if(apiClient.getDeviceId() == null){
                //Use token to retrieve device ID
                if(apiClient.getPushToken() != null){
                    // Tries to recover the id the server already holds for this token before
                    // creating a new device.
                    apiClient.readToken(new PushDeviceApiClient.ResultCallback() {
                        @Override
                        public void onResult(JsonObject inJson, IOException inFailure) {
                            if(inFailure == null){
                                // A successful read without a deviceID field leaves the id unset
                                // and does not register.
                                String deviceId = JsonHelper.getString(inJson, "deviceID");

                                if(deviceId != null){
                                    apiClient.setDeviceId(deviceId);
                                }
                            } else {
                                // Any read failure, not only an unknown token, falls through to
                                // registering a new device.
                                registerDevice();
                            }
                        }
                    });
                }
                //Create a device, which will also retrieve a device ID
                else {
                    registerDevice();
                }
            } else {
                // With an id already known, the only startup work is a possible migration.
                migrateDevice();
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Device API">

    public void createDevice(final WDTPushCallback outResponse){
        // Nothing is sent and the callback is not called before initialize.
        if(apiClient != null){
            apiClient.registerDevice(new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    // The vendor id is saved after every registration response, success or
                    // failure, and before the caller's callback runs.
                    String id = getVendorDeviceId();
                    saveVendorDeviceId(id);

                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }

    /**
     * Passes the client's result straight to the callback; before initialize nothing happens.
     */
    public void readDevice(final WDTPushCallback outResponse){
        if(apiClient != null){
            apiClient.readDevice(new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }

    /**
     * Passes the client's result straight to the callback; before initialize nothing happens.
     */
    public void updateDevice(final WDTPushCallback outResponse){
        if(apiClient != null){
            apiClient.updateDevice(new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }

    /**
     * Passes the client's result straight to the callback; the locally stored device id is left as
     * it is here, forgetDevice clears it.
     */
    public void deleteDevice(final WDTPushCallback outResponse){
        if(apiClient != null){
            apiClient.deleteDevice(new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }
    //</editor-fold>

    //<editor-fold desc="Event Type API">

    /**
     * Returns all subscribed event types for this device.
     * @param outResponse Callback
     */
    public void readTypes(final WDTPushCallback outResponse){
        // Passes the client's result straight to the callback; before initialize nothing happens.
        if(apiClient != null){
            apiClient.readEventTypes(new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }

    /**
     * Updates the list of event types to be subscribed to by this device.
     * @param inTypesArray Array of event types
     * @param outResponse Callback
     */
    public void updateTypes(JsonArray inTypesArray, final WDTPushCallback outResponse){

        if(apiClient != null){
            // The whole array is sent through updateEventTypes, the same client call addTypes
            // makes.
            apiClient.updateEventTypes(inTypesArray, new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }

    /**
     * Adds a new event type to this device's subscribed events.
     * @param inType Name of event type
     * @param outResponse callback
     */
    public void addType(String inType, final WDTPushCallback outResponse){
        if(apiClient != null){
            // Sends a single type name; the client's result goes straight to the callback.
            apiClient.putEventType(inType, new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }

    /**
     * Adds multiple new event types to this device's subscribed events.
     * @param inTypesArray Name List of event types
     * @param outResponse callback
     */
    public void addTypes(JsonArray inTypesArray, final WDTPushCallback outResponse){
        if(apiClient != null){
            // Makes the same updateEventTypes call as updateTypes with the given array.
            apiClient.updateEventTypes(inTypesArray, new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }

    /**
     * Removes an event type from the list of subscribed event types.
     * @param inType Name of event type
     * @param outResponse Callback
     */
    public void deleteType(final String inType, final WDTPushCallback outResponse){
        if(apiClient != null){
            // Removes a single type by name; the client's result goes straight to the callback.
            apiClient.deleteEventType(inType, new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }

    /**
     * Removes event types from the list of subscribed event types.
     * @param inTypesArray Name List of event types
     * @param outResponse Callback
     */
    public void deleteTypes(JsonArray inTypesArray, final WDTPushCallback outResponse){
        if(apiClient != null){
            // Removes every type in the array with one client call.
            apiClient.removeEventTypes(inTypesArray, new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }
    //</editor-fold>

    //<editor-fold desc="Location API">
    /**
     * Create a new location for this device. A tile name will be created
     * from latitude/longitude when the location has none. Fails when the
     * location quota has been reached.
     * @param inLocationMap Location dictionary providing the location's details
     * @param outResponse Callback
     */

    public void createLocation(JsonObject inLocationMap, final WDTPushCallback outResponse){
        // Before initialize nothing happens and the callback is not called.
        if(apiClient != null){
            String tileName = JsonHelper.getString(inLocationMap, KEY_LOCATION_TILE);
            LatLng latLng = PushUtils.toLatLng(inLocationMap);

            // The tile comes from the map when present, otherwise from its coordinates.
            if(tileName == null){
                tileName = LocationUtils.latLngCode(latLng);
            }

            // With neither a tile nor usable coordinates, the caller gets an error and no request
            // is sent.
            if(tileName == null){
                if(outResponse != null){
                    outResponse.onResponse(null, new IOException("Missing location keys, cannot be created"));
                }
                return;
            }

            // The caller's object is copied so the resolved tile name can be written without
            // changing it.
            final JsonObject safeLocation = JsonHelper.copyObject(inLocationMap);

            if(tileName != null){
                if(safeLocation.has(KEY_LOCATION_TILE)){
                    safeLocation.remove(KEY_LOCATION_TILE);
                }
                // The existing tile property is removed first so only the resolved value remains.
                safeLocation.addProperty(KEY_LOCATION_TILE, tileName);
            }

            // Current locations are read first so the quota can be checked before creating
            // another.
            apiClient.readLocations(new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if (inFailure == null) {
                        // The quota is read each time from preferences and defaults to 5.
                        int locationQuota = getLocationQuota();
                        JsonArray locationArray = JsonHelper.getArray(inJson, KEY_LOCATIONS);

                        // Example with a quota of 5: four existing locations allow the create,
                        // five give the quota error; a response without a locations array is also
                        // treated as over quota.
                        if (locationArray != null && locationArray.size() < locationQuota) {
                            apiClient.createLocation(safeLocation, new PushDeviceApiClient.ResultCallback() {
                                @Override
                                public void onResult(JsonObject inJson, IOException inFailure) {
                                    if (outResponse != null) {
                                        outResponse.onResponse(inJson, inFailure);
                                    }
                                }
                            });
                        } else if (outResponse != null) {
                            // The read response is passed along with the quota error.
                            outResponse.onResponse(inJson, new IOException("Location quota exceeded."));
                        }
                    } else {
                        if (outResponse != null) {
                            outResponse.onResponse(inJson, inFailure);
                        }
                    }
                }
            });
        }
    }

    /**
     * Return all subscribed locations for this device
     * @param outResponse Callback
     */
    public void readLocations(final WDTPushCallback outResponse){
        // Passes the client's result straight to the callback; before initialize nothing happens.
        if(apiClient != null){
            apiClient.readLocations(new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }

    /**
     * Updates a subscribed location of this device.
     * @param inLocationMap Location dictionary
     * @param outResponse Response callback
     */
    public void updateLocation(JsonObject inLocationMap, final WDTPushCallback outResponse){
        if(apiClient != null){
            // The map is sent as given, with no tile resolution as createLocation does.
            apiClient.updateLocation(inLocationMap, new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }

    /**
     * Removes a subscribed location from this device.
     * @param inLocationId The location's ID
     * @param outResponse Callback
     */
    public void deleteLocation(String inLocationId, final WDTPushCallback outResponse){
        if(apiClient != null){
            // Deletes by server location id; the client's result goes straight to the callback.
            apiClient.deleteLocation(inLocationId, new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }
    //</editor-fold>

    //<editor-fold desc="Device Convenience API">
    public void readToken(final WDTPushCallback outResponse){
        if(apiClient != null){
            // Looks up the server record for the current push token; startup uses the same call to
            // recover a device id.
            apiClient.readToken(new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }
    public void updateDeviceLocation(Location inLocation, final WDTPushCallback outResponse){
        if(apiClient != null){
            // The location is set on the client first, then a device update is sent.
            apiClient.setLocation(inLocation);

            apiClient.updateDevice(new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }
    public void updatePushToken(final String inPushToken, final WDTPushCallback outResponse){
        if(apiClient != null){
            try {
                // Waits while migrateDevice holds the permit; an interrupt is swallowed and the
                // method goes on without it, and the release below still runs.
                syncLock.acquire();
            } catch (InterruptedException e) { }

            // Formatting a null token yields the text null, so the null case is handled separately
            // next; angle brackets are stripped, so <ab12> becomes ab12.
            final String token = String.format("%s", String.format("%s", inPushToken)).replace("<","").replace(">","");

            String newToken = inPushToken != null ? token : null;
            final String updateToken = newToken;
            // Because getVendorDeviceId returns the stored value when one exists, the vendor id
            // test below passes only when no vendor id has been saved yet.
            String newTokenVendorId = getVendorDeviceId();
            boolean registerNewToken = false;

            // Re-registers only when a token is already set, it differs from the new one, and no
            // vendor id is saved; otherwise the existing device is just updated.
            if(apiClient.getPushToken() != null && !apiClient.getPushToken().equals(updateToken)
                    && !newTokenVendorId.equals(PrefsHelper.getString("WDT_MAS_VENDORDEVICE"))) {
                registerNewToken = true;

                // The existing subscriptions are read so they can be copied onto the newly
                // registered device.
                apiClient.readEventTypes(new PushDeviceApiClient.ResultCallback() {
                    @Override
                    public void onResult(JsonObject inOptJson, IOException inError) {
                        if (inError == null) {
                            JsonArray typesArray = new JsonArray();
                            JsonArray typeObjects = JsonHelper.getArray(inOptJson,KEY_EVENTTYPES);

                            if (typeObjects != null) {
                                Iterator<JsonElement> iterator = typeObjects.iterator();

                                while (iterator.hasNext()) {
                                    JsonObject object = JsonHelper.asObject(iterator.next());

                                    if (object != null) {
                                        // Each element must carry a KEY_TYPE string; Locale.ROOT
                                        // lowercases the same on every device, so Flood becomes
                                        // flood regardless of the user's language.
                                        typesArray.add(JsonHelper.getString(object, KEY_TYPE).toLowerCase(Locale.ROOT));
                                    }
                                }
                            }

                            // An empty or missing type list falls back to the listener's defaults,
                            // so a listener must be set when this path can run.
                            final JsonArray typeList = typeObjects == null || typeObjects.size() <= 0 ? listener.defaultAlertTypes() : typesArray;

                            apiClient.readLocations(new PushDeviceApiClient.ResultCallback(){
                                @Override
                                public void onResult(JsonObject inLocationsJson,IOException inError){
                                    if(inError == null){
                                        // The new token is set only after the old locations were
                                        // read, so that read still runs under the old
                                        // registration.
                                        apiClient.setPushToken(updateToken);

                                        // Locations are captured now because registering again
                                        // gives a device that has none.
                                        final JsonArray oldLocations = inLocationsJson.getAsJsonArray(KEY_LOCATIONS);
                                        // The caller's callback is not invoked anywhere on this
                                        // re-registration path.
                                        apiClient.registerDevice(new PushDeviceApiClient.ResultCallback() {
                                            @Override
                                            public void onResult(JsonObject inJson, IOException inFailure) {
                                                if (inFailure == null) {
                                                    // As in registerDevice, the types are written only
                                                    // after a read completes, whatever that read
                                                    // returned.
                                                    apiClient.readEventTypes(new PushDeviceApiClient.ResultCallback() {
                                                        @Override
                                                        public void onResult(JsonObject inJson, IOException inFailure) {
                                                            apiClient.updateEventTypes(typeList, null);
                                                        }
                                                    });

                                                    // Only name and tile are copied; other fields of the
                                                    // old locations, such as their ids, are not sent.
                                                    if (oldLocations != null) {
                                                        for (int i = 0; i < oldLocations.size(); i++) {
                                                            JsonObject jsLocation = oldLocations.get(i).getAsJsonObject();
                                                            String locName = JsonHelper.getString(jsLocation,KEY_LOCATION_NAME);
                                                            String locTile = JsonHelper.getString(jsLocation,KEY_LOCATION_TILE);

                                                            if(locName != null && locTile != null){
                                                                JsonObject location = new JsonObject();
                                                                location.addProperty(KEY_LOCATION_NAME,locName);
                                                                location.addProperty(KEY_LOCATION_TILE,locTile);
                                                                apiClient.createLocation(location, null);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
            }

            if(!registerNewToken){
                // The vendor id produced above is saved here, so later calls reuse it and skip the
                // re-registration branch.
                saveVendorDeviceId(newTokenVendorId);
                apiClient.setPushToken(updateToken);

                apiClient.updateDevice(new PushDeviceApiClient.ResultCallback() {
                    @Override
                    public void onResult(JsonObject inJson, IOException inFailure) {
                        if(outResponse != null){
                            outResponse.onResponse(inJson, inFailure);
                        }
                    }
                });
            }
            // Released as soon as the requests are queued, not when they finish.
            syncLock.release();
        }
    }
    public void updateMediaPartner(final String inMediaStation, final WDTPushCallback outResponse){
        if(apiClient != null){
            // The station set here is what getCustomAlertList reads back from the client.
            apiClient.setMediaStation(inMediaStation);

            apiClient.updateDevice(new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }

    public void getMediaInfoForZipCode(String inZipCode, final WDTPushCallback outResponse){
        if(apiClient != null){
            // Passes the zip code to the client and its result straight to the callback.
            apiClient.readMedia(inZipCode, new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }

    public void getAlertTextForNotificationPayload(String inNotificationPayload, final WDTPushCallback outResponse){
        JsonObject payloadDictionary = JsonHelper.parseObject(inNotificationPayload);
        // The alert object is found under aps then alert; a missing level gives a null lookup and
        // the fallback below then finds nothing.
        JsonObject alertDictionary = JsonHelper.getObject(JsonHelper.getObject(payloadDictionary, "aps"), "alert");

        // The top-level alertid wins; the nested one is only a fallback.
        String alertId = JsonHelper.getString(payloadDictionary, "alertid");
        String tileName = JsonHelper.getString(payloadDictionary, "tile");

        if(alertId == null){
            alertId = JsonHelper.getString(alertDictionary, "alertid");
        }

        if(tileName == null){
            tileName = JsonHelper.getString(alertDictionary, "tile");
        }

        // A payload with no alert id in either place ends with the No alert ID error from
        // getAlertTextForAlertId.
        getAlertTextForAlertId(alertId, outResponse);
    }

    public void getAlertTextForAlertId(String inAlertId, final WDTPushCallback outResponse){
        if(apiClient != null){

            // A null id gives an immediate error and no request is sent.
            if(inAlertId == null){
                if(outResponse != null){
                    outResponse.onResponse(null, new IOException("No alert ID provided in payload."));
                }
            } else {
                String template = "https://content.alertservice.example/feeds/mwr/alerttext?ID=%s";

                if(useStaging){
                }

                // The alert id is placed in the query string as given.
                String urlString = String.format(template, inAlertId);

                Request request = new Request.Builder()
                        .url(urlString)
                        .build();

                WDTUrlCallback callback = new WDTUrlCallback(true){
                    @Override
                    public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
                        String string = new String(inData);
                        JsonObject json = JsonHelper.parseObject(string);

                        // If the body does not parse as a JSON object, the callback is never
                        // called.
                        if(json != null){
                            if(outResponse != null){
                                outResponse.onResponse(json, null);
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call inCall, Response inErrorResponse, IOException inError) {
                        // Network failures and error responses both reach the caller with null
                        // JSON.
                        if(outResponse != null){
                            outResponse.onResponse(null, inError);
                        }
                    }
                };

                apiClient.getHttpClient().newCall(request).enqueue(callback);
            }
        }
    }

    /**
     * The tile is taken from the map or computed from its coordinates, as in createLocation.
     */
    public void getAlertListForLocation(JsonObject inLocationMap, final WDTPushCallback outResponse){
        String tileName = JsonHelper.getString(inLocationMap, KEY_LOCATION_TILE);

        LatLng latLng = PushUtils.toLatLng(inLocationMap);

        if(tileName == null){
            tileName = LocationUtils.latLngCode(latLng);
        }

        getAlertListForTileId(tileName, outResponse);
    }

    public void getAlertListForTileId(String inTileId, final WDTPushCallback outResponse){
        if(apiClient != null){
            // A null tile, for example from a map with neither tile nor coordinates, gives an
            // immediate error.
            if(inTileId == null){
                if(outResponse != null){
                    outResponse.onResponse(null, new IOException("No tile ID provided in location dictionary."));
                }
            } else {
                String template = "https://weather.alertservice.example/feeds/mwr/alertlist?TN=%s";

                if(useStaging){
                }

                String urlString = String.format(template, inTileId);

                Request request = new Request.Builder()
                        .url(urlString)
                        .build();

                WDTUrlCallback callback = new WDTUrlCallback(true){
                    @Override
                    public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
                        String string = new String(inData);
                        JsonObject json = JsonHelper.parseObject(string);

                        // Unlike the alert text lookup, the callback is called even when the body
                        // does not parse, with null JSON and no error.
                        if(outResponse != null){
                            outResponse.onResponse(json, null);
                        }
                    }
                    @Override
                    public void onFailure(Call inCall, Response inErrorResponse, IOException inError) {
                        if(outResponse != null){
                            outResponse.onResponse(null, inError);
                        }
                    }
                };

                apiClient.getHttpClient().newCall(request).enqueue(callback);
            }
        }
    }

    /**
     * Uses the same lookup order as getAlertTextForNotificationPayload: top-level alertid first,
     * then aps.alert.alertid; null when neither exists.
     */
    public String getAlertIdFromNotificationPayload(String inNotificationPayload){
        JsonObject payloadDictionary = JsonHelper.parseObject(inNotificationPayload);
        JsonObject alertDictionary = JsonHelper.getObject(JsonHelper.getObject(payloadDictionary, "aps"), "alert");

        String alertId = JsonHelper.getString(payloadDictionary, "alertid");

        if(alertId == null){
            alertId = JsonHelper.getString(alertDictionary, "alertid");
        }

        return alertId;
    }

    /**
     * Same lookup order for the tile: top-level tile first, then aps.alert.tile; null when neither
     * exists.
     */
    public String getTileNameFromNotificationPayload(String inNotificationPayload){
        JsonObject payloadDictionary = JsonHelper.parseObject(inNotificationPayload);
        JsonObject alertDictionary = JsonHelper.getObject(JsonHelper.getObject(payloadDictionary, "aps"), "alert");

        String tileName = JsonHelper.getString(payloadDictionary, "tile");

        if(tileName == null){
            tileName = JsonHelper.getString(alertDictionary, "tile");
        }

        return tileName;
    }

    //</editor-fold>

    public void getCustomAlertList(final WDTPushCallback outResponse){
        if(apiClient != null){

            // The station comes from updateMediaPartner; without one the caller gets an error and
            // no request is made.
            if(apiClient.getMediaStation() == null){
                if(outResponse != null){
                    outResponse.onResponse(null,new IOException("No station ID provided."));
                }
            } else {
                // The URL's path and host follow the package name and useStaging, as
                // buildStationAlertUrl chooses.
                String urlString = buildStationAlertUrl(apiClient.getMediaStation());

                Request request = new Request.Builder()
                        .url(urlString)
                        .build();

                WDTUrlCallback callback = new WDTUrlCallback(true){
                    @Override
                    public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
                        String string = new String(inData);
                        JsonObject json = JsonHelper.parseObject(string);

                        // An unparsable body leaves the callback uncalled, as in
                        // getAlertTextForAlertId.
                        if(json != null){
                            if(outResponse != null){
                                outResponse.onResponse(json, null);
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call inCall, Response inErrorResponse, IOException inError) {
                        if(outResponse != null){
                            outResponse.onResponse(null, inError);
                        }
                    }
                };

                apiClient.getHttpClient().newCall(request).enqueue(callback);
            }
        }
    }

    public void getCustomAlertTextForAlertId(String inAlertId, final WDTPushCallback outResponse){
        if(apiClient != null){
            // A null id gives an immediate error and no request is sent.
            if(inAlertId == null){
                if(outResponse != null){
                    outResponse.onResponse(null, new IOException("No alert ID provided."));
                }
            } else {

                // The id fills the final segment of the all-active URL.
                String urlString = buildAllActiveAlertUrl(inAlertId);

                Request request = new Request.Builder()
                        .url(urlString)
                        .build();

                WDTUrlCallback callback = new WDTUrlCallback(true){
                    @Override
                    public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
                        String string = new String(inData);
                        JsonObject json = JsonHelper.parseObject(string);

                        // An unparsable body leaves the callback uncalled.
                        if(json != null){
                            if(outResponse != null){
                                outResponse.onResponse(json, null);
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call inCall, Response inErrorResponse, IOException inError) {
                        if(outResponse != null){
                            outResponse.onResponse(null, inError);
                        }
                    }
                };

                apiClient.getHttpClient().newCall(request).enqueue(callback);
            }
        }
    }




    //<editor-fold desc="Forget Device">
    public void forgetDevice(){
        if(apiClient != null){
            // With the id cleared, the next startup takes the no-id path and reads the token or
            // registers again; nothing is sent to the server here.
            apiClient.setDeviceId(null);
        }
    }
    //</editor-fold>

    // Location quota is read from preferences under an assembled key; defaults to 5.
    int getLocationQuota(){
        // Used when the stored value is 0.
        int rval = 5;

        char[] suffix = new char[]{'a','b','c','d'};
        int[] prefix = new int[] {7,6,7};
        int[] infix = new int[] {9,6,3,6,8};
        int[] endfix = new int[]{1,3,8,8,5,7,0};
        int[] endfix2 = new int[]{0,1,8,4};

        // The preference key is assembled at run time by appending the digits and letters below in
        // a fixed order; changing any array element or the order changes which preference is read.
        StringBuilder s = new StringBuilder();
        for(int i1 : prefix)
            s.append(String.valueOf(i1));

        s.append(suffix[2]);

        for(int i1 : infix)
            s.append(String.valueOf(i1));

        s.append(suffix[0]);
        s.append(String.valueOf(prefix[1]));
        s.append(suffix[3]);
        s.append(suffix[2]);

        for(int i1 : endfix)
            s.append(String.valueOf(i1));

        s.append(suffix[2]);

        for(int i1 : endfix2)
            s.append(String.valueOf(i1));

        s.append(suffix[2]);
        s.append(String.valueOf(endfix[4]));
        s.append(String.valueOf(endfix[5]));
        s.append(suffix[2]);
        s.append(String.valueOf(prefix[2]));
        s.append(suffix[2]);
        s.append(String.valueOf(endfix[1]));

        // Example: a stored 10 allows ten locations, while a stored 0 keeps the limit at 5.
        int temp = PrefsHelper.getInt(s.toString());

        if(temp != 0){
            rval = temp;
        }

        return rval;
    }

    //<editor-fold desc="Lightning Alerts API">
    public void enableLightningAlertsWithRadius(final Integer radius,final Integer allClearTimeout,final WDTPushCallback outResponse){
        if(apiClient != null){
            // Radius and timeout are passed to the client as given, null included; the result goes
            // straight to the callback.
            apiClient.enableLightningAlerts(radius, allClearTimeout, new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }

    public void disableLightningAlertsWithCompletion(final WDTPushCallback outResponse){
        if(apiClient != null){
            // Passes the client's result straight to the callback; before initialize nothing
            // happens.
            apiClient.disableLightningAlerts(new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }

    public void readLightningAlertsWithCompletion(final WDTPushCallback outResponse){
        if(apiClient != null){
            // Reads the lightning alert settings through readLightningAlerts, while the next
            // method calls fetchLightningAlerts.
            apiClient.readLightningAlerts(new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }

    public void readLightningAlertsActiveWithCompletion(final WDTPushCallback outResponse){
        if(apiClient != null){
            // Calls fetchLightningAlerts and passes its result straight to the callback.
            apiClient.fetchLightningAlerts(new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }
    //</editor-fold>

    //<editor-fold desc="Events API">
    public void readCustomEventsForOwner(String inOwner, final WDTPushCallback outResponse){
        if(apiClient != null){
            // The owner string is passed to the client as given; before initialize nothing
            // happens.
            apiClient.readCustomEvents(inOwner, new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }

    public void readActiveEventsFields(String[] inFields, final WDTPushCallback outResponse){
        if(apiClient != null){
            // The field names are passed to the client as given; the result goes straight to the
            // callback.
            apiClient.readActiveEvents(inFields, new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }

    public void readActiveEventKey(String inEventKey, String inAlertableLocationId, String[] inFields, final WDTPushCallback outResponse){
        if(apiClient != null){
            // Sends the event key, alertable location id and fields in that order to the client;
            // the result goes straight to the callback.
            apiClient.readAlertableActiveEvents(inEventKey, inAlertableLocationId, inFields, new PushDeviceApiClient.ResultCallback() {
                @Override
                public void onResult(JsonObject inJson, IOException inFailure) {
                    if(outResponse != null){
                        outResponse.onResponse(inJson, inFailure);
                    }
                }
            });
        }
    }
    //</editor-fold>
}
