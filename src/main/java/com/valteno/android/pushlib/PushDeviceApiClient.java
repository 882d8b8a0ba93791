package com.valteno.android.pushlib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valteno.android.networking.WDTOperationQueue;
import com.valteno.android.networking.WDTServerSetting;
import com.valteno.android.networking.WDTUrlCallback;
import com.valteno.android.networking.WDTUserAgentInterceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Push device API interface.
 */
final class PushDeviceApiClient {

    /**
     * Success gives (data, null), and data may be null when the body is not a JSON object. Failure
     * gives (null, exception). readToken and updateDevice give (null, null) when they skip the
     * request.
     */
    interface ResultCallback {
        void onResult(final JsonObject inData, final IOException inException);
    }
    private static enum HttpMethod {
        METHOD_GET,
        METHOD_DELETE,
        METHOD_POST,
        METHOD_PUT,
        METHOD_PATCH
    }
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static PushDeviceApiClient instance;

    private boolean loggingEnabled;
    private String logTag;
    private String baseUrl;
    private String mediaStation;
    private String appPath;
    private String appId;
    private String deviceId;
    private String pushToken;
    private String expirationTime; // This will only be sent to the server if it is not null
    private String authHeader;
    private OkHttpClient httpClient;
    private Location location;
    /**
     * Compared against each new updateDevice payload and cleared when an update request ends.
     */
    private JsonObject inFlightPayload;
    /**
     * The last payload the server accepted in updateDevice, used to skip repeat updates.
     */
    private JsonObject lastSentPayload;

    /** Constructor. */
    private PushDeviceApiClient() {}

    /**
     * Gets the singleton instance of the API.
     *
     * @return The API instance.
     */
    static synchronized PushDeviceApiClient getInstance() {

        // Created lazily under the class lock, so initialize runs exactly once.
        if (PushDeviceApiClient.instance == null) {
            PushDeviceApiClient.instance = new PushDeviceApiClient();
            PushDeviceApiClient.instance.initialize();
        }
        return PushDeviceApiClient.instance;
    }

    /** Initializes the client. */
    private void initialize() {

        // The device id comes only from preferences. It stays null until a create or a token read
        // stores one.
        this.deviceId = PrefsHelper.getString("PUSH_UUID");

        // Populate token from shared preferences or Firebase.
        this.loadToken();

        this.appId = PushUtils.getPackageNameOf(WDTPushManager.getInstance().getContext());
        this.mediaStation = PrefsHelper.getString("PUSH_MEDIA_STATION");
        // The app path comes from the package name. Example: "com.example.app" gives
        // "apps/com.example.app".
        this.appPath = String.format("apps/%s", this.appId);
        this.baseUrl = "https://mobile.api.push-service.example/v3/"; // PRODUCTION
        this.loggingEnabled = false;
        this.logTag = null;
        this.initHttpClient();
    }

    private void loadToken() {
        this.setPushToken(PrefsHelper.getString("PUSH_TOKEN"));
        // Firebase is asked only when preferences hold no token.
        if (this.pushToken == null) {
            try {
                // FirebaseInstanceId.getInstance throws IllegalStateException when no default
                // FirebaseApp exists.
                String firebaseToken = FirebaseInstanceId.getInstance().getToken();
                if (firebaseToken != null) {
                    this.setPushToken(firebaseToken);
                }
            } catch (IllegalStateException e) {
                // The token stays unset
            }
        }
    }

    /**
     * Retrieves the application name from the manifest.
     *
     * @return The name of the application.
     */
    private String getAppName() {
        final Context context = WDTPushManager.getInstance().getContext();
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        final CharSequence label = context.getPackageManager().getApplicationLabel(applicationInfo);
        return label.toString();
    }

    /**
     * Returns the http client.
     *
     * @return The http client.
     */
    OkHttpClient getHttpClient() {
        return this.httpClient;
    }

    /**
     * Sets the server environment.
     *
     * @param inStaging true uses the staging environment, false uses production.
     */
    void setStaging(boolean inStaging) {
        // Only the base url changes. The http client and all other state are kept.
        this.baseUrl = inStaging
                ? "http://mobileapistaging.push-service.example/v3/" // STAGING
                : "https://mobile.api.push-service.example/v3/" // PRODUCTION
        ;
    }

    /** Initializes the http client. */
    private void initHttpClient() {

        // Building the client reads the app label through the push manager's context, so that
        // context must be set before the first getInstance call.
        final String appName = this.getAppName();
        final WDTUserAgentInterceptor interceptor = new WDTUserAgentInterceptor(appName);
        // Every asynchronous call from this client runs on this one dispatcher, backed by the
        // queue built here.
        final Dispatcher dispatcher = new Dispatcher(new WDTOperationQueue(1));
        this.httpClient = new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .addInterceptor(interceptor)
                .addInterceptor(WDTServerSetting.interceptor())
                .build();
    }

    /**
     * Sets the basic auth token.
     *
     * @param inBasicAuthToken The basic auth token.
     */
    void setBasicAuth(final String inBasicAuthToken) {
        assert inBasicAuthToken != null;
        // The caller passes only the encoded credentials; the "Basic " prefix is added here. A
        // null argument fails only when assertions are enabled.
        this.authHeader = String.format("Basic %s", inBasicAuthToken);
    }

    /**
     * Creates a new http request and provides authorization headers.
     *
     * @param inMethod The http method for the request.
     * @param inUrl The url for the request.
     * @param inJsonParams The parameters for request (body for POST / PUT / PATCH / DELETE; query for GET).
     * @return The request, null if no authorization header is set.
     */
    private Request buildRequest(final HttpMethod inMethod,
                                 final String inUrl,
                                 final JsonObject inJsonParams) {

        Request request = null;
        // With no auth header this returns null. Methods that call validateReady first never reach
        // this with a null header.
        if (this.authHeader != null) {

            // inUrl must be an absolute http or https URL. HttpUrl.parse returns null for anything
            // else, and newBuilder would then throw NullPointerException.
            final HttpUrl.Builder urlBuilder = HttpUrl.parse(inUrl).newBuilder();
            if (inJsonParams != null) {

                // GET parameters go into the query string, each value read as a string. Example:
                // {"region":"X"} becomes ?region=X.
                if (inMethod == HttpMethod.METHOD_GET) {
                    // Add query parameters
                    String value;
                    for (final String key : JsonHelper.keySet(inJsonParams)) {
                        value = JsonHelper.getString(inJsonParams, key);
                        urlBuilder.addQueryParameter(key, value);
                    }
                }
            }

            final Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build());
            // The JSON content type header is added for every method, including GET.
            requestBuilder.addHeader("Content-type", "application/json");
            requestBuilder.addHeader("Authorization", this.authHeader);

            byte[] postBodyBytes;

            // A null parameter object still gives POST, PUT and PATCH a "{}" body. For example,
            // migrateDevice and putEventType send "{}". getBytes uses the platform default
            // charset, which is UTF-8 on Android and matches JSON_MEDIA_TYPE.
            if (inJsonParams == null) {
                // Use an empty JSON object for the request body
                postBodyBytes = "{}".getBytes();
            } else {
                // Use the specified parameters for the body
                postBodyBytes = inJsonParams.toString().getBytes();
            }

            // Add method specific details
            if (inMethod == HttpMethod.METHOD_POST) {

                requestBuilder.post(RequestBody.create(PushDeviceApiClient.JSON_MEDIA_TYPE, postBodyBytes));
            } else if (inMethod == HttpMethod.METHOD_PUT) {

                requestBuilder.put(RequestBody.create(PushDeviceApiClient.JSON_MEDIA_TYPE, postBodyBytes));
            } else if (inMethod == HttpMethod.METHOD_PATCH) {

                requestBuilder.patch(RequestBody.create(PushDeviceApiClient.JSON_MEDIA_TYPE, postBodyBytes));
            } else if (inMethod == HttpMethod.METHOD_DELETE) {

                // DELETE carries a body only when parameters are given. removeEventTypes uses this
                // to send its list.
                if (inJsonParams == null) {
                    // Delete with no body
                    requestBuilder.delete();
                } else {
                    // Delete with body
                    requestBuilder.delete(RequestBody.create(PushDeviceApiClient.JSON_MEDIA_TYPE, postBodyBytes));
                }
            }

            // For GET no method call is made, because Request.Builder defaults to GET. The body
            // bytes built above are then unused.
            request = requestBuilder.build();
        }
        return request;
    }

    /**
     * Ensures that a base url, authorization header, and device id are defined.
     *
     * @param inCallback The callback for notifying the initialization issue.
     * @return true if not ready, false if ready.
     */
    private boolean validateReady(final ResultCallback inCallback) {

        boolean notReady = this.deviceId == null;
        final boolean notInitialized = this.baseUrl == null || this.authHeader == null;
        // A missing device id and a missing base url or auth header both count as not ready. When
        // both are missing, the "not properly initialized" message is the one reported.
        notReady = notReady || notInitialized;

        // Signal that ready condition came back false
        // Notify callback with not initialized error, if provided
        if (notReady && inCallback != null) {

            // The error is posted to the main handler, so it reaches the callback later.
            // validateReady has already returned true by then, and the caller has returned.
            PushUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {

                    String errorText = notInitialized
                            ? "The push manager has not been properly initialized."
                            : "The device ID is not set.";
                    final IOException error = new IOException(errorText);
                    inCallback.onResult(null, error);
                }
            });
        }
        // True means NOT ready. Every caller returns early on true and builds no request.
        return notReady;
    }

    /* ================================================================================
     * Device operations
     * ================================================================================ */

    /**
     * Builds a new json object for a JSON payload based on a provided tile location and the device's state.
     *
     * @param inTileLocation The tile location to include in the payload.
     * @return The JSON object for the payload.
     */
    private JsonObject buildLocationJson(final String inTileLocation) {

        // The flag is "y" or "n", from the stored device state.
        final String activeFlag = this.getDeviceStateFlag();
        final JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("name", "Current Location");
        jsonParams.addProperty("carrierCode", "att");
        jsonParams.addProperty("activeFlag", activeFlag);
        jsonParams.addProperty("tileName", inTileLocation);
        return jsonParams;
    }

    /**
     * Sets the push token.
     *
     * @param inToken The push token.
     */
    void setPushToken(final String inToken) {
        // A null or empty token is ignored and the previous token stays in place.
        if (PushUtils.isNullOrEmpty(inToken)) {
            return;
        }

        // Angle brackets are stripped. Example: "<abc>" becomes "abc".
        String cleanToken = inToken.replace("<", "");
        cleanToken = cleanToken.replace(">", "");

        this.pushToken = cleanToken;

        // The field always takes the cleaned token. Preferences keep it only when
        // PushUtils.isValid accepts it; otherwise the stored copy is removed.
        if (PushUtils.isValid(cleanToken)) {
            PrefsHelper.putString(cleanToken, "PUSH_TOKEN");
        } else {
            PrefsHelper.remove("PUSH_TOKEN");
        }
        PrefsHelper.apply();
    }

    /**
     * Gets the push token.
     *
     * @return The push token.
     */
    String getPushToken() {
        return this.pushToken;
    }

    /**
     * Sets the unique media station code for the device.
     *
     * @param inMediaStation The media station code.
     */
    void setMediaStation(final String inMediaStation) {

        // The field keeps the value even when PushUtils.isValid rejects it, so later payloads
        // still send it.
        this.mediaStation = inMediaStation;
        if (PushUtils.isValid(inMediaStation)) {
            PrefsHelper.putString(inMediaStation, "PUSH_MEDIA_STATION");
        } else {
            PrefsHelper.remove("PUSH_MEDIA_STATION");
        }
        PrefsHelper.apply();
    }

    /**
     * Gets the unique media station code for the device.
     *
     * @return The media station.
     */
    String getMediaStation() {
        return this.mediaStation;
    }

    /**
     * Gets the unique ID for the given device.
     *
     * @return The unique ID for the given device.
     */
    String getDeviceId() {
        return this.deviceId;
    }

    /**
     * Sets the unique ID for the given device.
     *
     * @param inDeviceId The unique ID for the given device.
     */
    void setDeviceId(final String inDeviceId) {
        // The field keeps the value even when it is not persisted.
        this.deviceId = inDeviceId;

        if (PushUtils.isValid(inDeviceId)) {
            PrefsHelper.putString(inDeviceId, "PUSH_UUID");
        } else {
            PrefsHelper.remove("PUSH_UUID");
        }
        PrefsHelper.apply();
    }

    /**
     * Sets whether the device is enabled or not.
     *
     * @param inIsEnabled true if the device is enabled, false if not.
     */
    void setDeviceState(final boolean inIsEnabled) {

        // Only the stored state changes here. The server sees it when the next device payload is
        // built.
        PrefsHelper.putBoolean(inIsEnabled, "PUSH_DEVICE_STATE");
        PrefsHelper.apply();
    }

    /**
     * Provides the most recent location for calls to the API.
     *
     * @param inLocation The location to send to the server.
     */
    void setLocation(final Location inLocation) {
        this.location = inLocation;
    }

    /**
     * Gets the most recently used tile location code.
     *
     * @return The tile location code.
     */
    private String getLastTile() {

        String lastTile = PrefsHelper.getString("PUSH_LAST_TILE");
        // A location passed to setLocation overrides the stored tile. Without either, the tile for
        // coordinates 0.0, 0.0 is used.
        if (this.location != null) { // Get tile from provided or newest
            lastTile = LocationUtils.locationCode(this.location);
        }

        // Never returns null.
        return lastTile != null ? lastTile : LocationUtils.encodeCoords(0.0, 0.0);
    }

    /**
     * Gets the cached push notification token with surrounding brackets removed.
     *
     * @return The push notification token, null if missing or invalid.
     */
    private String getCleanToken() {
        // Returns null when no token is stored. Callers then leave "token" out of the payload.
        final String token = PrefsHelper.getString("PUSH_TOKEN");
        String returnVal = null;
        if (token != null) {

            String cleanToken = token.replace("<", "");
            cleanToken = cleanToken.replace(">", "");
            // The stored value "invalid" is treated as no token. This reads preferences rather
            // than the field, so a token that setPushToken did not persist is not sent.
            returnVal = cleanToken.equals("invalid")
                    ? null
                    : cleanToken;
        }
        return returnVal;
    }

    /**
     * Determines whether or not the device is currently enabled.
     *
     * @return true if the device is enabled, false if not.
     */
    boolean isDeviceEnabled() {

        final boolean hasLocalCopy = PrefsHelper.contains(
                "PUSH_DEVICE_STATE");
        // With no stored state the device counts as enabled. Only an explicit false disables it.
        return !hasLocalCopy || PrefsHelper.getBoolean("PUSH_DEVICE_STATE");
    }

    /**
     * Creates the flag to determine if the device is enabled.
     *
     * @return The device state flag. 'y' for enabled, 'n' for not enabled.
     */
    private String getDeviceStateFlag() {
        final boolean enabled = this.isDeviceEnabled();
        return enabled ? "y" : "n";
    }

    /**
     * Reads the token from the server.
     *
     * @param inCallback Callback called when the server method returns or the request fails.
     */
    void readToken(final ResultCallback inCallback) {
        // Skip the call if the push token is not available yet
        if (this.pushToken == null) {
            // With no token the callback runs at once, on the caller's thread, with (null, null),
            // and no request is made.
            if (inCallback != null) {
                inCallback.onResult(null, null);
            }
            return;
        }
        // The token is URL-encoded because it becomes a path segment.
        final String encodedToken = PushUtils.urlEncode(this.pushToken);
        final String path = this.appPath.concat("/tokens");

        final String url = String.format("%s%s/%s",
                this.baseUrl, path, encodedToken);

        final Request request = this.buildRequest(HttpMethod.METHOD_GET, url, null);
        final WDTUrlCallback callback = new WDTUrlCallback(true) {
            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
                // A deviceID in the response is persisted through setDeviceId. A response without
                // one leaves the current id unchanged.
                JsonObject object = JsonHelper.parseBytes(inData);
                if (object != null) {
                    final String deviceId = JsonHelper.getString(object,
                            "deviceID");
                    if (deviceId != null) {
                        PushDeviceApiClient.this.setDeviceId(deviceId);
                    }
                }

                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("READ TOKEN ERROR: %s",
                            inException.getLocalizedMessage()));
                }

                if (inCallback != null) {
                    inCallback.onResult(null, inException);
                }
            }
        };
        // The request runs asynchronously. This method returns before either callback method runs.
        this.httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Creates the device with the API, or updates it if a device id is already known.
     *
     * @param inCallback Callback called when the server method returns or the request fails.
     */
    void registerDevice(final ResultCallback inCallback) {

        // A known device id turns registration into an update (PUT). Otherwise the device is
        // created with a POST.
        if (this.deviceId != null) {
            this.updateDevice(inCallback);
        } else {

            final String lastTile = this.getLastTile();
            final String cleanToken = this.getCleanToken();

            // Create the query parameters for the request
            final JsonObject params = this.buildLocationJson(lastTile);
            if (cleanToken != null) {
                params.addProperty("token", cleanToken);
            }

            if (this.mediaStation != null) {
                params.addProperty("stationID", this.mediaStation);
            }

            if (this.expirationTime != null) {
                params.addProperty("expirationTime", this.expirationTime);
            }

            final String path = this.appPath.concat("/devices");
            final String url = String.format("%s%s", this.baseUrl, path);

            final Request request = this.buildRequest(HttpMethod.METHOD_POST, url, params);
            final WDTUrlCallback callback = new WDTUrlCallback(true) {
                @Override
                public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                    final JsonObject result = JsonHelper.parseBytes(inData);
                    if (result != null) {
                        final String newId = JsonHelper.getString(result,
                                "id");

                        // newId may be null when the response has no "id". setDeviceId stores it
                        // in the field either way; whether preferences keep it depends on
                        // PushUtils.isValid.
                        PushDeviceApiClient.this.setDeviceId(newId);

                        // The tile is persisted only after the server answered with a parseable
                        // body. A later getLastTile with no location then returns the tile the
                        // server was last given.
                        PrefsHelper.putString(lastTile, "PUSH_LAST_TILE");
                        PrefsHelper.apply();
                    }

                    if (inCallback != null) {
                        inCallback.onResult(result, null);
                    }
                }

                @Override
                public void onFailure(Call inCall, Response inResponse, IOException inException) {

                    if (loggingEnabled) {
                        Log.d(logTag, String.format("CREATE DEVICE ERROR: %s",
                                inException.getLocalizedMessage()));
                    }

                    if (inCallback != null) {
                        inCallback.onResult(null, inException);
                    }
                }
            };
            this.httpClient.newCall(request).enqueue(callback);
        }
    }

    /**
     * Migrates the device from the API version in use to the new version.
     * Requires a valid base url, authorization header, and device id.
     *
     * @param inFromApiVersion The api version that the app migrated from.
     * @param inCallback Callback called when the server method returns or the request fails.
     */
    void migrateDevice(final String inFromApiVersion, final ResultCallback inCallback) {
        if (this.validateReady(inCallback)) {
            return;
        }
        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");
        // inFromApiVersion goes into the query string as given, without encoding.
        final String url = String.format("%s%s/%s/migrate?from_version=%s",
                this.baseUrl, path, encodedDeviceId, inFromApiVersion);

        final Request request = this.buildRequest(HttpMethod.METHOD_PUT, url, null);
        final WDTUrlCallback callback = new WDTUrlCallback(true) {
            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
                final JsonObject object = JsonHelper.parseBytes(inData);
                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("MIGRATE DEVICE ERROR: %s",
                            inException.getLocalizedMessage()));
                }

                // A 410 response counts as success and yields an empty object instead of an error.
                if (inCallback == null) {
                    return;
                }
                if (inResponse != null && inResponse.code() == 410) {
                    inCallback.onResult(new JsonObject(), null);
                } else {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Reads the device from the API. Requires a valid base url,
     * authorization header, and device id.
     *
     * @param inCallback Callback called when the server method returns or the request fails.
     */
    void readDevice(final ResultCallback inCallback) {
        if (this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");

        final String url = String.format("%s%s/%s",
                this.baseUrl, path, encodedDeviceId);

        final Request request = this.buildRequest(HttpMethod.METHOD_GET, url, null);
        final WDTUrlCallback callback = new WDTUrlCallback(true) {
            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
                JsonObject object = JsonHelper.parseBytes(inData);

                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("READ DEVICE ERROR: %s",
                            inException.getLocalizedMessage()));
                }

                if (inCallback != null) {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Update the device with the API. Requires a valid base url, authorization header, and
     * device id.
     *
     * @param inCallback Callback called when the server method returns or the request fails.
     */
    void updateDevice(final ResultCallback inCallback) {
        if (this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        // Create request payload
        final String lastTile = this.getLastTile();
        final String cleanToken = this.getCleanToken();

        // Create payload for request
        final JsonObject payload = this.buildLocationJson(lastTile);
        if (cleanToken != null) { // Add token, if available
            payload.addProperty("token", cleanToken);
        }

        // Add station code, if available
        if (this.mediaStation != null) {
            payload.addProperty("stationID", this.mediaStation);
        }

        if (this.expirationTime != null) {
            payload.addProperty("expirationTime", this.expirationTime);
        }

        // Optimization - Filter redundant device metadata changes.
        // IF the payload is equal to one in flight or one that was successfully sent earlier
        // THEN don't make the HTTP request and return early
        if (payload.equals(this.inFlightPayload)) {

            if (this.loggingEnabled) {
                Log.d(this.logTag, "This dictionary is already in flight.");
            }

            if (inCallback != null) {
                inCallback.onResult(null, null);
            }
            return;
        } else if (payload.equals(this.lastSentPayload)) {

            if (this.loggingEnabled) {
                Log.d(this.logTag, String.format("This dictionary already successfully sent."));
            }

            if (inCallback != null) {
                inCallback.onResult(null, null);
            }
            return;
        }

        final String devicePath = this.appPath.concat("/devices");
        final String encodedDeviceId = this.getEncodedDeviceId();

        final String url = String.format("%s%s/%s",
                this.baseUrl, devicePath, encodedDeviceId);

        final Request request = this.buildRequest(HttpMethod.METHOD_PUT, url, payload);
        final WDTUrlCallback callback = new WDTUrlCallback(true) {
            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                // The baseline for the duplicate check moves only when the PUT succeeds. A failed
                // update therefore sends the same payload again on the next call instead of being
                // filtered.
                PushDeviceApiClient.this.lastSentPayload = JsonHelper.copyObject(payload);
                PushDeviceApiClient.this.inFlightPayload = null;

                final JsonObject object = JsonHelper.parseBytes(inData);
                if (object != null) {
                    // The tile is persisted only when the response body parsed. The duplicate
                    // baseline above is updated even when it did not.
                    PrefsHelper.putString(lastTile, "PUSH_LAST_TILE");
                    PrefsHelper.apply();
                }

                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("UPDATE DEVICE ERROR: %s",
                            inException.getLocalizedMessage()));
                }

                // lastSentPayload is left alone on failure, so the next identical payload is still
                // sent.
                PushDeviceApiClient.this.inFlightPayload = null;
                if (inCallback != null) {
                    inCallback.onResult(null, inException);
                }
            }
        };

        this.httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Deletes the device from the API.
     *
     * @param inCallback Callback called when the server returns or the request fails.
     */
    void deleteDevice(final ResultCallback inCallback) {
        if (this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");

        final String url = String.format("%s%s/%s",
                this.baseUrl, path, encodedDeviceId);

        final Request request = this.buildRequest(HttpMethod.METHOD_DELETE, url, null);
        final WDTUrlCallback callback = new WDTUrlCallback(true) {

            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
                JsonObject object = JsonHelper.parseBytes(inData);

                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("DELETE DEVICE ERROR: %s",
                            inException.getLocalizedMessage()));
                }

                if (inCallback != null) {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    /* ================================================================================
     * Location operations
     * ================================================================================ */

    /**
     * Create the location of interest for the device with the API. Requires a valid base url, authorization header, and
     * device id.
     *
     * @param inLocation    JSON Object representing the location of interest
     * @param inCallback    Callback called when the server finishes processing request
     */
    void createLocation(final JsonObject inLocation, final ResultCallback inCallback) {

        if (this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        // Working on a copy leaves the caller's object unchanged. authFlag is always forced to
        // "y", and appID always overwrites any value given.
        final JsonObject locationCopy = JsonHelper.copyObject(inLocation);
        locationCopy.addProperty("authFlag", "y");
        locationCopy.addProperty("appID", this.appId);
        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");

        final String url = String.format("%s%s/%s/locations",
                this.baseUrl, path, encodedDeviceId);

        final Request request = this.buildRequest(HttpMethod.METHOD_POST, url, locationCopy);
        final WDTUrlCallback callback = new WDTUrlCallback(true) {

            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                final JsonObject object = JsonHelper.parseBytes(inData);
                if (object != null && PushDeviceApiClient.this.loggingEnabled) {

                    Log.d(PushDeviceApiClient.this.logTag, String.format("Created id: %s",
                            JsonHelper.getString(object, "id")));
                }

                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("CREATE LOCATION ERROR: %s",
                            inException.getLocalizedMessage()));
                }

                if (inCallback != null) {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    /* ================================================================================
     * Location operations
     * ================================================================================ */

    void readLocations(final ResultCallback inCallback) {
        // This also requires an app id. When that check fails, the callback is not called.
        if (this.appId == null || this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");

        final String url = String.format("%s%s/%s/locations",
                this.baseUrl, path, encodedDeviceId);

        final Request request = this.buildRequest(HttpMethod.METHOD_GET, url, null);
        final WDTUrlCallback callback = new WDTUrlCallback(true) {

            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                if (PushDeviceApiClient.this.loggingEnabled) {
                    Log.d(PushDeviceApiClient.this.logTag, String.format("readLocations success"));
                }

                final JsonObject object = JsonHelper.parseBytes(inData);

                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("readLocations error: %s", inException.getLocalizedMessage()));
                }

                if (inCallback != null) {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
        if (loggingEnabled) {
            Log.d(logTag, String.format("readLocations request: %s", url));
        }
    }

    void deleteLocation(final String inLocationId, final ResultCallback inCallback) {
        // A null location id returns without calling the callback at all.
        if (inLocationId == null || this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        final String encodedId = PushUtils.urlEncode(inLocationId);
        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");

        final String url = String.format("%s%s/%s/locations/%s",
                this.baseUrl, path, encodedDeviceId, encodedId);

        final Request request = this.buildRequest(HttpMethod.METHOD_DELETE, url, null);
        final WDTUrlCallback callback = new WDTUrlCallback(true) {

            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                final JsonObject object = JsonHelper.parseBytes(inData);

                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("DELETE LOCATION ERROR: %s",
                            inException.getLocalizedMessage()));
                }

                if (inCallback != null) {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    void updateLocation(final JsonObject inLocation, final ResultCallback inCallback) {
        // A missing app id returns without calling the callback. A device that is not ready is
        // reported through validateReady.
        if (this.appId == null || this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        // Without an "id" nothing is sent and the callback is never called.
        final String locationId = JsonHelper.getString(inLocation, "id");
        if (locationId != null) {

            final JsonObject locationCopy = JsonHelper.copyObject(inLocation);
            locationCopy.addProperty("appID", this.appId);

            // The "location" member is dropped from the PUT body. authFlag is set to "y" only when
            // the caller gave none, unlike createLocation, which always forces it.
            if (locationCopy.has("location")) {
                locationCopy.remove("location");
            }

            if (!locationCopy.has("authFlag")) {
                locationCopy.addProperty("authFlag", "y");
            }

            final String encodedId = PushUtils.urlEncode(locationId);
            final String encodedDeviceId = this.getEncodedDeviceId();
            final String path = this.appPath.concat("/devices");

            final String url = String.format("%s%s/%s/locations/%s",
                    this.baseUrl, path, encodedDeviceId, encodedId);

            final Request request = this.buildRequest(HttpMethod.METHOD_PUT, url, locationCopy);
            final WDTUrlCallback callback = new WDTUrlCallback(true) {

                @Override
                public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                    final JsonObject object = JsonHelper.parseBytes(inData);

                    if (inCallback != null) {
                        inCallback.onResult(object, null);
                    }
                }

                @Override
                public void onFailure(Call inCall, Response inResponse, IOException inException) {

                    if (loggingEnabled) {
                        Log.d(logTag, String.format("UPDATE LOCATION ERROR: %s",
                                inException.getLocalizedMessage()));
                    }

                    if (inCallback != null) {
                        inCallback.onResult(null, inException);
                    }
                }
            };
            this.httpClient.newCall(request).enqueue(callback);
        }
    }

    /* ================================================================================
     * Lightning alert operations
     * ================================================================================ */

    /**
     * Enables alerts for the device with the API. Requires a valid base url, authorization header, and
     * device id.
     *
     * @param allClearTimeout The time to wait before indicating all clear. Set to null to use 30.
     * @param radius The radius of the alert area. Set to null to use 13.
     * @param inCallback Callback called when the server returns or the request fails.
     */
    void enableLightningAlerts(final Integer radius, final Integer allClearTimeout, final ResultCallback inCallback) {

        if (this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        // Defaults are radius 13 and timeout 30. Both values are sent as JSON strings, not
        // numbers.
        final String radiusString = radius != null ? String.valueOf(radius) : "13";
        final String allClearTimeoutString = allClearTimeout != null ? String.valueOf(allClearTimeout) : "30";
        final JsonObject payload = new JsonObject();
        payload.addProperty("radius", radiusString);
        payload.addProperty("allClearTimeout", allClearTimeoutString);

        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");
        final String url = String.format("%s%s/%s/lightning_alerts", this.baseUrl, path, encodedDeviceId);

        final Request request = this.buildRequest(HttpMethod.METHOD_PUT, url, payload);
        if (loggingEnabled) {
            Log.d(logTag, String.format("PUT: %s", url));
        }

        final WDTUrlCallback callback = new WDTUrlCallback(true) {
            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("ENABLE LIGHTNING ALERTS OK: %d", inResponse.code()));
                }

                final JsonObject object = JsonHelper.parseBytes(inData);
                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("ENABLE LIGHTNING ALERTS WITH RADIUS ERROR: %s", inException.getLocalizedMessage()));
                }

                if (inCallback != null) {
                    // A 409 response counts as success and yields an empty object instead of an
                    // error.
                    if (inResponse != null && inResponse.code() == 409) {
                        inCallback.onResult(new JsonObject(), null);
                    } else {
                        inCallback.onResult(null, inException);
                    }
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Disables alerts for the device with the API. Requires a valid base url, authorization header, and
     * device id.
     *
     * @param inCallback Callback called when the server returns or the request fails.
     */
    void disableLightningAlerts(final ResultCallback inCallback) {
        if (this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");
        final String url = String.format("%s%s/%s/lightning_alerts", this.baseUrl, path, encodedDeviceId);

        final Request request = this.buildRequest(HttpMethod.METHOD_DELETE, url, null);
        if (loggingEnabled) {
            Log.d(logTag, String.format("DELETE: %s", url));
        }

        final WDTUrlCallback callback = new WDTUrlCallback(true) {
            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("UPDATE LIGHTNING ALERTS WITH RADIUS OK: %d", inResponse.code()));
                }

                final JsonObject object = JsonHelper.parseBytes(inData);
                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("UPDATE LIGHTNING ALERTS WITH RADIUS ERROR: %s", inException.getLocalizedMessage()));
                }

                if (inCallback != null) {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Reads the alerts for the device from the API. Requires a valid base url, authorization header, and
     * device id.
     *
     * @param inCallback Callback called when the server returns or the request fails.
     */
    void readLightningAlerts(final ResultCallback inCallback) {
        if (this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");
        final String url = String.format("%s%s/%s/lightning_alerts", this.baseUrl, path, encodedDeviceId);

        final Request request = this.buildRequest(HttpMethod.METHOD_GET, url, null);
        if (loggingEnabled) {
            Log.d(logTag, String.format("GET: %s", url));
        }

        final WDTUrlCallback callback = new WDTUrlCallback(true) {
            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("READ LIGHTNING ALERTS OK: %d", inResponse.code()));
                }

                final JsonObject object = JsonHelper.parseBytes(inData);
                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("READ LIGHTNING ALERTS ERROR: %s", inException.getLocalizedMessage()));
                }

                if (inCallback != null) {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Reads the lightning alerts for the device from the API without logging the response code.
     *
     * @param inCallback The callback.
     */
    void fetchLightningAlerts(final ResultCallback inCallback) {
        // Same request as readLightningAlerts, but the response code is not logged on success.
        if (this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");
        final String url = String.format("%s%s/%s/lightning_alerts", this.baseUrl, path, encodedDeviceId);

        final Request request = this.buildRequest(HttpMethod.METHOD_GET, url, null);
        if (loggingEnabled) {
            Log.d(logTag, String.format("GET: %s", url));
        }

        final WDTUrlCallback callback = new WDTUrlCallback(true) {
            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                final JsonObject object = JsonHelper.parseBytes(inData);
                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("READ LIGHTNING ALERTS ERROR: %s", inException.getLocalizedMessage()));
                }

                if (inCallback != null) {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    /* ================================================================================
     * Custom alerts operations
     * ================================================================================ */

    /**
     * Reads the custom events from the API. Requires a valid base url, authorization header, and
     * device id.
     *
     * @param inAlertName   String name of the custom alert
     * @param inCallback    Callback called when the server returns or the request fails.
     */
    void readCustomEvents(final String inAlertName, final ResultCallback inCallback) {

        if (this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");
        // inAlertName goes into the path without URL encoding.
        final String url = String.format("%s%s/%s/custom_events/%s", this.baseUrl, path, encodedDeviceId, inAlertName);

        final Request request = this.buildRequest(HttpMethod.METHOD_GET, url, null);
        if (loggingEnabled) {
            Log.d(logTag, String.format("GET: %s", url));
        }

        final WDTUrlCallback callback = new WDTUrlCallback(true) {
            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
                JsonObject object = JsonHelper.parseBytes(inData);

                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("READ CUSTOM EVENTS FOR OWNER ERROR: %s",
                            inException.getLocalizedMessage()));
                }

                if (inCallback != null) {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    /* ================================================================================
     * Active alert operations
     * ================================================================================ */

    /**
     * Reads the active events the device from the API. Requires a valid base url,
     * authorization header, and device id.
     *
     * @param inEventTypes The event types. null for all events.
     * @param inCallback The callback.
     */
    void readActiveEvents(final String[] inEventTypes, final ResultCallback inCallback) {
        if (this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");
        final String url = String.format("%s%s/%s/active_events", this.baseUrl, path, encodedDeviceId);

        // Check if specific fields were spec'd
        JsonObject params = null;
        // A null or empty array adds no "fields" parameter, so the server is asked for all types.
        // Example: {"A","B"} gives fields=A,B.
        if (inEventTypes != null && inEventTypes.length > 0) {
            final String fields = PushUtils.join(inEventTypes, ",");
            params = new JsonObject();
            params.addProperty("fields", fields);
        }

        final Request request = this.buildRequest(HttpMethod.METHOD_GET, url, params);
        if (loggingEnabled) {
            Log.d(logTag, String.format("GET: %s", url));
        }

        final WDTUrlCallback callback = new WDTUrlCallback(true) {

            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                final JsonObject object = JsonHelper.parseBytes(inData);
                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("READ ACTIVE EVENTS ERROR: %s",
                            inException.getLocalizedMessage()));
                }

                // A 404 response counts as success with an empty object, so callers can treat it
                // as having no active events.
                if (inCallback == null) {
                    return;
                }
                if (inResponse != null && inResponse.code() == 404) {
                    inCallback.onResult(new JsonObject(), null);
                } else {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Read the active events for the device and location to confirm that it can alert from the API.
     * Requires a valid base url, authorization header, and
     * device id.
     *
     * @param inEventKey The event key.
     * @param inAlertableLocationId The alertable location id.
     * @param inFields The fields to read. null for all fields.
     * @param inCallback  The callback.
     */
    void readAlertableActiveEvents(final String inEventKey, final String inAlertableLocationId, final String[] inFields, final ResultCallback inCallback) {
        if (this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");
        // Neither value is URL-encoded.
        final String url = String.format("%s%s/%s/alertable_locations/%s/active_events/%s", this.baseUrl, path, encodedDeviceId, inAlertableLocationId, inEventKey);

        // Check if specific fields were spec'd
        JsonObject params = null;
        if (inFields != null && inFields.length > 0) {
            final String fields = PushUtils.join(inFields, ",");
            params = new JsonObject();
            params.addProperty("fields", fields);
        }

        final Request request = this.buildRequest(HttpMethod.METHOD_GET, url, params);
        if (loggingEnabled) {
            Log.d(logTag, String.format("GET: %s", url));
        }

        final WDTUrlCallback callback = new WDTUrlCallback(true) {

            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                final JsonObject object = JsonHelper.parseBytes(inData);
                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("READ ACTIVE EVENTS ERROR: %s",
                            inException.getLocalizedMessage()));
                }

                // A 404 response counts as success with an empty object, the same as
                // readActiveEvents.
                if (inCallback == null) {
                    return;
                }
                if (inResponse != null && inResponse.code() == 404) {
                    inCallback.onResult(new JsonObject(), null);
                } else {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    /* ================================================================================
     * Types operations
     * ================================================================================ */

    /**
     * Reads the event types setting for the device from the API. Requires a valid base url,
     * authorization header, and device id.
     *
     * @param inCallback Callback called when the server returns or the request fails.
     */
    void readEventTypes(final ResultCallback inCallback) {
        if (this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");
        final String url = String.format("%s%s/%s/types", this.baseUrl, path, encodedDeviceId);

        final Request request = this.buildRequest(HttpMethod.METHOD_GET, url, null);
        final WDTUrlCallback callback = new WDTUrlCallback(true) {
            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
                JsonObject object = JsonHelper.parseBytes(inData);

                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("READ TYPES ERROR: %s",
                            inException.getLocalizedMessage()));
                }

                if (inCallback != null) {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Sets the event types for the device from the API. Requires a valid base url, authorization header, and
     * device id.
     *
     * Keep in mind that updating eventTypes via this method will *clobber* any previous event types.
     * If you want to *add* individual eventTypes, see updateEventTypes.
     *
     * @param inEventTypes Json array of event types.
     * @param inCallback Callback called when the server returns or the request fails.
     */
    void setEventTypes(final JsonArray inEventTypes, final ResultCallback inCallback) {
        if (this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        ArrayList<String> eventTypesList;
        eventTypesList = JsonHelper.toStringList(inEventTypes);
        final ArrayList<String> uppercasedEventTypes = new ArrayList<>();
        for (String eventType : eventTypesList) {
            uppercasedEventTypes.add(eventType.toUpperCase(Locale.ROOT));
        }
        // The HashSet removes duplicates after uppercasing but does not keep order. Example:
        // ["hail","HAIL","wind"] sends HAIL and WIND in no fixed order.
        final JsonArray uniqueEventTypes = JsonHelper.toJsonArray(new HashSet(uppercasedEventTypes));
        final JsonObject params = new JsonObject();
        params.add("eventTypes", uniqueEventTypes);

        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");
        final String url = String.format("%s%s/%s/types", this.baseUrl, path, encodedDeviceId);

        final Request request = this.buildRequest(HttpMethod.METHOD_PUT, url, params);
        final WDTUrlCallback callback = new WDTUrlCallback(true) {
            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                final JsonObject object = JsonHelper.parseBytes(inData);

                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("UPDATE TYPES ERROR: %s",
                            inException.getLocalizedMessage()));
                }

                if (inCallback != null) {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Sets the supplied event type for the given device.  Has no effect on other event types for this device.
     *
     * @param inEventType   String event type
     * @param inCallback    Callback
     */
    void putEventType(final String inEventType, final ResultCallback inCallback) {
        if (this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");
        // The type is uppercased and placed in the path without URL encoding. A null type throws
        // NullPointerException here.
        final String url = String.format("%s%s/%s/types/%s", this.baseUrl, path, encodedDeviceId, inEventType.toUpperCase(Locale.ROOT));

        final Request request = this.buildRequest(HttpMethod.METHOD_PUT, url, null);
        final WDTUrlCallback callback = new WDTUrlCallback(true) {
            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                final JsonObject object = JsonHelper.parseBytes(inData);

                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("UPDATE TYPE ERROR: %s",
                            inException.getLocalizedMessage()));
                }

                if (inCallback != null) {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Sets the listed event types for the device.  Has no effect on other event types for this device.
     *
     * @param inEventTypes Json array of event types to add.
     * @param inCallback Callback called when the server returns or the request fails.
     */
    void updateEventTypes(final JsonArray inEventTypes, final ResultCallback inCallback) {
        if (this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        ArrayList<String> eventTypesList;
        eventTypesList = JsonHelper.toStringList(inEventTypes);
        final ArrayList<String> uppercasedEventTypes = new ArrayList<>();
        for (String eventType : eventTypesList) {
            uppercasedEventTypes.add(eventType.toUpperCase(Locale.ROOT));
        }
        // Duplicates are removed after uppercasing, with no fixed order, just as in setEventTypes.
        final JsonArray uniqueEventTypes = JsonHelper.toJsonArray(new HashSet(uppercasedEventTypes));
        final JsonObject params = new JsonObject();
        params.add("eventTypes", uniqueEventTypes);

        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");
        final String url = String.format("%s%s/%s/types", this.baseUrl, path, encodedDeviceId);

        // PATCH adds the listed types to those already set. setEventTypes uses PUT and replaces
        // the whole set.
        final Request request = this.buildRequest(HttpMethod.METHOD_PATCH, url, params);
        final WDTUrlCallback callback = new WDTUrlCallback(true) {
            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                final JsonObject object = JsonHelper.parseBytes(inData);

                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("UPDATE TYPES ERROR: %s",
                            inException.getLocalizedMessage()));
                }

                if (inCallback != null) {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Remove the event type for the device in the API.
     *
     * To remove multiple event types at once, see removeEventTypes.
     *
     * @param inEventType    String event type to delete
     * @param inCallback    Callback called when the server returns or the request fails.
     */
    void deleteEventType(final String inEventType, final ResultCallback inCallback) {
        if (this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");
        // The type is uppercased and placed in the path without URL encoding, so it must match
        // what putEventType used.
        final String url = String.format("%s%s/%s/types/%s", this.baseUrl, path, encodedDeviceId, inEventType.toUpperCase(Locale.ROOT));

        final Request request = this.buildRequest(HttpMethod.METHOD_DELETE, url, null);
        final WDTUrlCallback callback = new WDTUrlCallback(true) {

            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                final JsonObject object = JsonHelper.parseBytes(inData);

                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("UPDATE TYPE ERROR: %s",
                            inException.getLocalizedMessage()));
                }

                if (inCallback != null) {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Remove the event types for the device in the API.
     *
     * @param inEventTypes   Json array of event types
     * @param inCallback    Callback called when the server returns or the request fails.
     */
    void removeEventTypes(final JsonArray inEventTypes, final ResultCallback inCallback) {
        if (this.validateReady(inCallback)) { // not ready, return early
            return;
        }

        ArrayList<String> eventTypesList;
        eventTypesList = JsonHelper.toStringList(inEventTypes);
        final ArrayList<String> uppercasedEventTypes = new ArrayList<>();
        for (String eventType : eventTypesList) {
            uppercasedEventTypes.add(eventType.toUpperCase(Locale.ROOT));
        }
        // Duplicates are removed after uppercasing, with no fixed order, just as in setEventTypes.
        final JsonArray uniqueEventTypes = JsonHelper.toJsonArray(new HashSet(uppercasedEventTypes));
        final JsonObject params = new JsonObject();
        params.add("eventTypes", uniqueEventTypes);

        final String encodedDeviceId = this.getEncodedDeviceId();
        final String path = this.appPath.concat("/devices");
        final String url = String.format("%s%s/%s/types", this.baseUrl, path, encodedDeviceId);

        // The types to remove travel in the DELETE body, not the URL.
        final Request request = this.buildRequest(HttpMethod.METHOD_DELETE, url, params);
        final WDTUrlCallback callback = new WDTUrlCallback(true) {

            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                final JsonObject object = JsonHelper.parseBytes(inData);

                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("UPDATE TYPES ERROR: %s",
                            inException.getLocalizedMessage()));
                }

                if (inCallback != null) {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Reads the media for the given region from the API.
     *
     * @param inRegion The region to read the media for; nothing is requested if null.
     * @param inCallback Callback called when the server returns or the request fails.
     */
    void readMedia(final String inRegion, final ResultCallback inCallback) {
        // A null region returns without calling the callback.
        if (inRegion == null) {
            return;
        }

        String pathSuffix = "/media";
        Context context = WDTPushManager.getInstance().getContext();
        if (context != null) {
            // Packages whose name ends in "alertfm" read from a different path under the same app
            // path.
            if (context.getPackageName().endsWith("alertfm")) {
                pathSuffix = "/alertfm_domain";
            }
        }

        final String path = this.appPath.concat(pathSuffix);
        final String url = String.format("%s%s", this.baseUrl, path);

        final JsonObject params = new JsonObject();
        params.addProperty("region", inRegion);

        // The region is sent as a query parameter, for example ?region=X.
        final Request request = this.buildRequest(HttpMethod.METHOD_GET, url, params);
        final WDTUrlCallback callback = new WDTUrlCallback(true) {

            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                final JsonObject object = JsonHelper.parseBytes(inData);

                if (inCallback != null) {
                    inCallback.onResult(object, null);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (loggingEnabled) {
                    Log.d(logTag, String.format("READ MEDIA ERROR: %s",
                            inException.getLocalizedMessage()));
                }

                if (inCallback != null) {
                    inCallback.onResult(null, inException);
                }
            }
        };
        this.httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Url encodes the device ID and returns the result.
     *
     * @return The encoded device id.
     */
    String getEncodedDeviceId() {

        // The device id is encoded because every device route uses it as a path segment.
        return PushUtils.urlEncode(this.deviceId);
    }
}
