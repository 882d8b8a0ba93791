/*
 * Keeps the device's current location and a list of user-saved ("static") locations as a lazily
 * created singleton, stores both in preferences and can mirror the static list to a server through
 * the push library. A background location service is started, bound and stopped according to the
 * fine-location permission, whether the app is in the foreground and the "backgroundTracking"
 * preference; the binding callback sets its request priority. Each new android Location passed to
 * onLocationChanged updates the current location, uploads the device position when its tile
 * changes and asks a geocoder for a readable name and zip code. Adding, removing and refreshing go
 * to the server first when syncing, then change the static list, save it and merge it, which
 * rebuilds the combined list (current first, then static), reclamps the selected index and tells
 * Observable observers which kind of location changed.
 */
package com.valteno.android.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valteno.android.core.application.WDTApplicationStateService;
import com.valteno.android.core.events.WDTEventBusHelper;
import com.valteno.android.core.events.WDTEventCurrentLocationChanged;
import com.valteno.android.core.events.WDTEventPermissionsChanged;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.core.geocoder.WDTClientGeocoder;
import com.valteno.android.core.geocoder.WDTGeoNamesGeocoder;
import com.valteno.android.core.geocoder.WDTGeocoder;
import com.valteno.android.core.location.WDTGeocoderLocation;
import com.valteno.android.core.managers.WDTPermissionsManager;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.networking.WDTHttpHelper;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.utils.WDTBuildInfo;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Observers receive an EnumChangedLocation value as the notifyObservers argument;
 * getStaticLocations is the method required by WDTLocationListProvider.
 */
public class WDTLocationManager extends Observable implements WDTLocationListProvider {

    /*************************************************************************************************
     * Enum & Constants
     ************************************************************************************************/
    public static final String NAME_CURRENT_LOCATION = "Current Location";
    public static final String BUY_MORE_LOCATIONS = "More Locations...";
    /**
     * Written into the current location's zip code whenever a fix arrives while the app is in the
     * background.
     */
    public static final String ZIP_CODE_UNDETERMINED = "Zip Code Unavailable";
    public static final String ADD_NEW_LOCATION = "Add Location...";
    public static final String ADD_NEW_ASSET = "Add Asset...";

    /**
     * STATIC follows a merge or a zip code lookup, CURRENT follows each finished reverse geocode,
     * SELECTED follows a selection change, and ERROR follows a failed server read.
     */
    public enum EnumChangedLocation {
        STATIC,
        CURRENT,
        SELECTED,
        ERROR,
    }

    /*************************************************************************************************
     * Members
     ************************************************************************************************/
    private OkHttpClient client;
    private static WDTLocationManager instance = null;
    /**
     * Set when the service connects; the service reference below is taken from it.
     */
    private static WDTLocationService.WDTLocationServiceBinder serviceBinder;
    /**
     * Null means no running service is known; it is set only inside onServiceConnected, after the
     * asynchronous bind completes, and cleared by stopTrackingService.
     */
    private static WDTLocationService trackingService;
    /**
     * Guards unbindService so an unbound connection is never unbound.
     */
    private static boolean serviceBound = false;

    /**
     * Held even when permission is missing; getCurrentLocation hides it then, but
     * getLocationForTile, getLocationForId and onLocationChanged read the field directly.
     */
    private WDTLocation currentLocation;
    /**
     * The combined list that getLocations clears and refills in place, so every caller holds the
     * same instance and sees later rebuilds.
     */
    private ArrayList<WDTLocation> locations;
    private List<WDTLocation> staticLocations; // User defined
    /**
     * Index into the combined list, or -1 for no selection; because the current location takes
     * index 0 when present, an index shifts by one when the current location appears.
     */
    private int selectedIndex = -1;
    /**
     * When true, add, remove, replace and refresh go through the push library's server calls
     * before the local list changes.
     */
    private boolean syncsToServer = false;
    /**
     * True once a reverse geocode has been started for the current tile; a geocode failure sets it
     * back to false so the next fix or foreground entry tries again.
     */
    private boolean currentLocationResolved = false;

    /*************************************************************************************************
     * Location Service
     ************************************************************************************************/
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        // The priority is chosen from the foreground state at the moment the bind completes, not
        // when startTrackingService was called.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            serviceBinder = (WDTLocationService.WDTLocationServiceBinder)binder;
            trackingService = serviceBinder.getService();

            if (WDTApplicationStateService.inForeground()) {
                trackingService.setForegroundRequestPriority();
            } else {
                trackingService.setBackgroundRequestPriority();
            }

            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The service reference is left in place here, so startTrackingService keeps seeing a
            // non-null reference until stopTrackingService clears it.
            if (trackingService != null) {
                trackingService.setBackgroundRequestPriority();
            }
            serviceBound = false;
        }
    };

    /**
     * Does nothing without fine-location permission or when a service reference exists;
     * startService keeps the service running apart from the binding, while bindService with
     * BIND_AUTO_CREATE delivers the binder through serviceConnection later.
     */
    public static void startTrackingService() {
        if (trackingService == null) {
            Context appContext = WDTResourceUtils.appContext();
            WDTPermissionsManager permissionsManager = WDTPermissionsManager.getInstance();
            if (permissionsManager.hasPermission(appContext, "android.permission.ACCESS_FINE_LOCATION")) {
                Intent intent = new Intent(appContext, WDTLocationService.class);
                appContext.startService(intent);
                appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Unbinds first when bound, then asks the service itself to stop and drops the reference so a
     * later start creates a new one.
     */
    public static void stopTrackingService() {
        if (serviceBound) {
            Context appContext = WDTResourceUtils.appContext();
            appContext.unbindService(serviceConnection);
        }
        if (trackingService != null) {
            trackingService.stopSelf();
            trackingService = null;
        }
    }

    /*************************************************************************************************
     * public methods
     ************************************************************************************************/
    public static WDTLocationManager getInstance() {
        // The first call builds and initializes the manager; notifyLocationChanged relies on this
        // static instance being set.
        if (instance == null) {
            instance = new WDTLocationManager();
            instance.initialize();
        }
        return instance;
    }

    /**
     * The order matters: locations must exist before clampSelectedIndex, whose getLocations call
     * clears and refills it, and staticLocations must be loaded because that rebuild iterates it.
     */
    private void initialize() {
        staticLocations = loadStaticLocations();

        locations = new ArrayList<>();
        currentLocation = loadCurrentLocation();
        if (currentLocation != null) {
            currentLocation.setIsCurrent();
        }

        // A saved index may point past a shorter list; the clamp resets it, for example index 4
        // with three locations becomes 0.
        selectedIndex = loadSelectedIndex();
        clampSelectedIndex();
    }

    /**
     * Builds an HTTP User Agent to be used for all HTTP requests.
     *
     * @return A string that may be used as an HTTP User Agent
     */
    private String buildUserAgent() {
        String appName = WDTPlatformUtils.getAppName();
        String version = WDTPlatformUtils.getVersionString();

        // With app name "Foo", version "1.2", model "Pixel", release "14" and SDK 34 this gives
        // "Foo Android 1.2 (Pixel - Android 14, SDK 34)"; Locale.US keeps the SDK number in ASCII
        // digits.
        return String.format(Locale.US, "%s Android %s (%s - Android %s, SDK %d)",
                appName, version,
                Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    /**
     * Built once on first use and reused for every geocoder lookup made through this manager.
     */
    public OkHttpClient httpClient() {
        if (client == null) {
            client = WDTHttpHelper.buildClient(buildUserAgent());
        }
        return client;
    }

    /**
     * The manager can sync it's settings and locations to the server when necessary.
     * This will perform any necessary updates that may be required _only_ if the value changes.
     *
     * @param inFlag Flag indicating whether or not this component should sync to the server.
     * @param inPushApiKey api key to be used for push library.
     * @param inPushLibListener App listener that responds to push library callbacks.
     */
    public void setSyncsToServer(boolean inFlag, String inPushApiKey, WDTPushManager.WDTPushLibListener inPushLibListener) {
        // Acts only when the flag actually changes, and on either change, so turning sync off also
        // configures and starts the push library and refreshes.
        boolean oldValue = syncsToServer;
        syncsToServer = inFlag;
        if (syncsToServer != oldValue) {
            configurePush(inPushApiKey, inPushLibListener);
            refreshLocations(null);
        }
    }

    private void configurePush(String inPushApiKey, WDTPushManager.WDTPushLibListener inPushLibListener) {
        WDTPushManager pushManager = WDTPushManager.getInstance();

        // Staging endpoints are used whenever the build is not set to production URLs.
        boolean useStaging = !WDTBuildInfo.USE_PRODUCTION_URLS;
        pushManager.setListener(inPushLibListener);
        pushManager.setAuthenticationKey(inPushApiKey);
        pushManager.setUseStaging(useStaging);
        pushManager.startup();
    }

    /**
     * Tracking is resumed before event registration, so the permission events that follow can
     * start or stop the service.
     */
    public void appDidEnterForeground(Context inContext) {
        // Make sure location services kick on again
        resumeForegroundTracking(inContext);

        // Register for location events
        WDTEventBusHelper.register(this);

        // Resolve locations if needed
        WDTLocation location = getCurrentLocation();
        // Geocodes again when the name is still the placeholder or the last lookup did not
        // resolve; a location with a null name is skipped.
        if (location != null && location.getName() != null && (location.getName().equals(NAME_CURRENT_LOCATION) || !currentLocationResolved)) {
            reverseGeocodeCurrentLocation();
        }
    }

    /**
     * Permission events are only handled while in the foreground, between this unregister and the
     * register in appDidEnterForeground.
     */
    public void appDidEnterBackground(Context inContext) {
        // Unregister from location events
        WDTEventBusHelper.getEventBus().unregister(this);

        onEnterBackgroundTracking(inContext);
    }

    /**
     * Called when the fine-location permission is granted; the service starts in the foreground,
     * or in the background only if the "backgroundTracking" preference is set.
     */
    private void startTrackingIfPermitted(Context appContext) {
        WDTPermissionsManager permissionsManager = WDTPermissionsManager.getInstance();
        boolean havePermission = permissionsManager.hasPermission(appContext, "android.permission.ACCESS_FINE_LOCATION");
        if (havePermission && trackingService == null) {
            boolean trackInForeground = WDTApplicationStateService.inForeground();
            boolean trackInBackground = WDTPrefs.booleanForKey("backgroundTracking");
            if (trackInForeground || trackInBackground) {
                startTrackingService();
                // Binding is asynchronous; the connection sets the priority once the service is bound
                if (!trackInForeground && trackingService != null) {
                    trackingService.setBackgroundRequestPriority();
                }
            }
        }
    }

    private void onPermissionDenied(Context appContext) {
        if (trackingService != null) {
            stopTrackingService();
        }
    }

    /**
     * Starts the service when none is known, otherwise raises the existing service to foreground
     * priority; without permission nothing changes.
     */
    private void resumeForegroundTracking(Context appContext) {
        WDTPermissionsManager permissionsManager = WDTPermissionsManager.getInstance();
        boolean havePermission = permissionsManager.hasPermission(appContext, "android.permission.ACCESS_FINE_LOCATION");
        if (havePermission) {
            if (trackingService == null) {
                startTrackingService();
            } else {
                trackingService.setForegroundRequestPriority();
            }
        }
    }

    /**
     * With no service known there is nothing to do; otherwise the service is kept at background
     * priority only when both the preference and the permission allow it, and stopped in every
     * other case.
     */
    private void onEnterBackgroundTracking(Context appContext) {
        if (trackingService != null) {
            boolean backgroundTrackingEnabled = WDTPrefs.booleanForKey("backgroundTracking");
            WDTPermissionsManager permissionsManager = WDTPermissionsManager.getInstance();
            boolean havePermission = permissionsManager.hasPermission(appContext, "android.permission.ACCESS_FINE_LOCATION");
            if (backgroundTrackingEnabled && havePermission) {
                trackingService.setBackgroundRequestPriority();
            } else {
                stopTrackingService();
            }
        }
    }

    /**
     * Delivered on the main thread; only the first permission in the event is examined, so an
     * event whose first entry is another permission is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WDTEventPermissionsChanged inEvent)
    {
        final String permission = inEvent.permissions()[0];
        if ("android.permission.ACCESS_FINE_LOCATION".equals(permission)) {
            Context appContext = WDTResourceUtils.appContext();
            if (inEvent.permissionGranted()) {
                startTrackingIfPermitted(appContext);
            } else {
                onPermissionDenied(appContext);
            }
        }
    }

    /**
     * False whenever no service reference is held, even if the service is still binding.
     */
    public boolean locationServicesAvailable() {
        return trackingService != null && trackingService.locationServicesAvailable();
    }

    public boolean locationPermissionsEnabled() {
        Context appContext = WDTResourceUtils.appContext();
        WDTPermissionsManager permissionsManager = WDTPermissionsManager.getInstance();
        return permissionsManager.hasPermission(appContext, "android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * Checks the current location first, then the static list in order, returning the first match
     * or null; a static location with no valid stored tile has one computed from its latitude and
     * longitude for the comparison.
     */
    public WDTLocation getLocationForTile(String inTile) {
        WDTLocation result = null;
        if (inTile != null) {
            if (currentLocation != null && inTile.equals(currentLocation.getTile())) {
                result = currentLocation;
            } else {
                for (WDTLocation location : getStaticLocations()) {
                    String locationTile = WDTStringUtils.isValid(location.getTile())
                            ? location.getTile()
                            : WDTTileHelper.getTileForLatLon(location.getLatitude(), location.getLongitude());
                    if (locationTile.equals(inTile)) {
                        result = location;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same search order as getLocationForTile, matched by identifier; a null id returns null.
     */
    public WDTLocation getLocationForId(String inLocationId) {
        WDTLocation result = null;
        if (inLocationId != null) {
            if (currentLocation != null && inLocationId.equals(currentLocation.getIdentifier())) {
                result = currentLocation;
            } else {
                for (WDTLocation location : getStaticLocations()) {
                    if (inLocationId.equals(location.getIdentifier())) {
                        result = location;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public interface WDTLocationCallback {
        void onComplete(boolean inSuccess);
    }

    /**
     * A null location does nothing and the callback is never called; when syncing, the callback
     * reports the server result, not the refresh result, and the refresh runs whether the create
     * succeeded or not.
     */
    public void addLocation(final WDTLocation inLocation, final WDTLocationCallback inCallback) {
        if (inLocation != null) {
            if (syncsToServer) {
                // Send to server, then insert
                JsonObject jsonObject = WDTLocationSerializer.serialize(inLocation);
                WDTPushManager pushManager = WDTPushManager.getInstance();
                pushManager.createLocation(jsonObject, new WDTPushManager.WDTPushCallback() {
                    @Override
                    public void onResponse(JsonObject inJson, IOException inResult) {
                        // Success needs both a JSON body and no IOException; the server's "id"
                        // becomes the location's identifier so later merges match it.
                        boolean success = inJson != null && inResult == null;
                        if (success) {
                            String identifier = WDTGsonUtils.stringForKey(inJson, "id");
                            inLocation.setIdentifier(identifier);
                            addStaticLocation(inLocation);
                        }
                        final boolean status = success;
                        refreshLocations(new WDTLocationCallback() {
                            @Override
                            public void onComplete(boolean inSuccess) {
                                if (inCallback != null) inCallback.onComplete(status);
                            }
                        });
                    }
                });
            } else {
                addStaticLocation(inLocation);
                refreshLocations(new WDTLocationCallback() {
                    @Override
                    public void onComplete(boolean inSuccess) {
                        if (inCallback != null) inCallback.onComplete(true);
                    }
                });
            }
        }
    }

    /**
     * getStaticLocations returns the live field, so this changes the shared list in place before
     * the whole list is saved.
     */
    private void addStaticLocation(WDTLocation inLocation) {
        List<WDTLocation> currentLocations = getStaticLocations();
        currentLocations.add(inLocation);
        saveStaticLocations(currentLocations);
    }

    /**
     * A null location does nothing; when not syncing the local removal always reports true.
     */
    public void removeLocation(final WDTLocation inLocation, final WDTLocationCallback inCallback) {
        if (inLocation != null) {
            if (syncsToServer) {
                String id = inLocation.getIdentifier();
                // When syncing and the location has no valid identifier, nothing is sent and the
                // callback reports failure.
                if (WDTStringUtils.isValid(id)) {
                    WDTPushManager pushManager = WDTPushManager.getInstance();
                    pushManager.deleteLocation(id, new WDTPushManager.WDTPushCallback() {
                        @Override
                        public void onResponse(JsonObject inJson, IOException inResult) {
                            // Unlike add, success here needs only the absence of an IOException; a
                            // null body still counts.
                            boolean success = inResult == null;
                            if (success) {
                                removeStaticLocation(inLocation);
                            }
                            final boolean status = success;
                            refreshLocations(new WDTLocationCallback() {
                                @Override
                                public void onComplete(boolean inSuccess) {
                                    if (inCallback != null) inCallback.onComplete(status);
                                }
                            });
                        }
                    });
                } else if (inCallback != null) {
                    inCallback.onComplete(false);
                }
            } else {
                removeStaticLocation(inLocation);
                refreshLocations(new WDTLocationCallback() {
                    @Override
                    public void onComplete(boolean inSuccess) {
                        if (inCallback != null) inCallback.onComplete(true);
                    }
                });
            }
        }
    }

    /**
     * Removal uses equals; a location not in the list leaves it unchanged but the list is still
     * saved.
     */
    private void removeStaticLocation(WDTLocation inLocation) {
        List<WDTLocation> currentLocations = getStaticLocations();
        currentLocations.remove(inLocation);
        saveStaticLocations(currentLocations);
    }

    /**
     * Unlike add and remove, this neither refreshes nor notifies observers; when syncing, success
     * also requires a valid "id" in the response.
     */
    public void replaceLocation(final WDTLocation inOldLocation, final WDTLocation inNewLocation, final WDTLocationCallback inCallback) {
        if (inOldLocation != null && inNewLocation != null) {
            if (syncsToServer) {
                JsonObject jsonObject = WDTLocationSerializer.serialize(inNewLocation);
                WDTPushManager pushManager = WDTPushManager.getInstance();
                pushManager.updateLocation(jsonObject, new WDTPushManager.WDTPushCallback() {
                    @Override
                    public void onResponse(JsonObject inJson, IOException inError) {
                        String identifier = WDTGsonUtils.stringForKey(inJson, "id");
                        boolean success = (inError == null && WDTStringUtils.isValid(identifier));
                        if (success) {
                            replaceStaticLocation(inOldLocation, inNewLocation);
                        }
                        if (inCallback != null) inCallback.onComplete(success);
                    }
                });
            } else {
                replaceStaticLocation(inOldLocation, inNewLocation);
                if (inCallback != null) inCallback.onComplete(true);
            }
        }
    }

    /**
     * The old location must be in the list by equals; otherwise indexOf gives -1 and set throws
     * IndexOutOfBoundsException.
     */
    private void replaceStaticLocation(WDTLocation inOldLocation, WDTLocation inNewLocation) {
        List<WDTLocation> currentLocations = getStaticLocations();
        int index = currentLocations.indexOf(inOldLocation);
        currentLocations.set(index, inNewLocation);
        saveStaticLocations(currentLocations);
    }

    /**
     * The callback always receives true, even when the server read failed and ERROR was sent to
     * observers.
     */
    public void refreshLocations(final WDTLocationCallback inCallback) {
        if (syncsToServer) {
            WDTPushManager pushManager = WDTPushManager.getInstance();
            pushManager.readLocations(new WDTPushManager.WDTPushCallback() {
                @Override
                public void onResponse(JsonObject inJson, IOException inError) {
                    JsonArray jsonLocations = null;
                    if (inError == null && inJson != null) {
                        JsonElement jsonLocationsElem = inJson.get("locations");
                        if (jsonLocationsElem != null) {
                            jsonLocations = jsonLocationsElem.getAsJsonArray();
                        }
                        // A response without a "locations" key passes a null array to the
                        // deserializer.
                        List<WDTLocation> remoteLocations = WDTLocationSerializer.deserializeArray(jsonLocations);
                        mergeLocations(remoteLocations);
                        saveStaticLocations(getStaticLocations());
                    } else {
                        // Report error
                        notifyLocationChanged(EnumChangedLocation.ERROR);
                    }
                    if (inCallback != null) {
                        inCallback.onComplete(true);
                    }
                }
            });
        } else {
            // mergeLocations uses its argument only when syncing, so here the loaded list does not
            // replace staticLocations; the call reclamps, rebuilds, looks up zip codes and
            // notifies.
            List<WDTLocation> devicesLocations = loadStaticLocations();
            mergeLocations(devicesLocations);
            if (inCallback != null) inCallback.onComplete(true);
        }
    }

    /**
     * Collects static locations whose zip is null or "noZipCode" before any lookup starts, then
     * fires one GeoNames reverse lookup per location; each merge repeats this for locations still
     * missing a zip.
     */
    private void lookUpMissingZipCodes() {
        ArrayList<WDTLocation> list = new ArrayList<>();
        List<WDTLocation> theStatic = staticLocations;
        for (WDTLocation theLoc : theStatic) {
            String theZip = theLoc.getZipCode();
            boolean needsLookup = (theZip == null || "noZipCode".equals(theZip));
            if (needsLookup) list.add(theLoc);
        }

        for (int i=0; i<list.size(); i++) {
            final WDTLocation theLoc = list.get(i);
            WDTGeocoder.WDTGeocoderCallback callback = new WDTGeocoder.WDTGeocoderCallback() {
                @Override
                public void onSuccess(WDTGeocoder geocoder, List<WDTGeocoderLocation> results) {
                    // Only the first result is used, and a "noZipCode" answer is not stored, so
                    // that location stays eligible for the next lookup; failures are ignored.
                    if (results != null && results.size() > 0) {
                        String zip = results.get(0).getZipCode();
                        if (!"noZipCode".equals(zip)) {
                            theLoc.setZipCode(zip);
                            saveStaticLocations(staticLocations);
                            notifyLocationChanged(EnumChangedLocation.STATIC);
                        }
                    }
                }
                @Override
                public void onFailure(WDTGeocoder geocoder, String inMessage) {} // Do nothing
            };
            WDTGeoNamesGeocoder geocoder = new WDTGeoNamesGeocoder();
            geocoder.doReverseLookup(httpClient(), theLoc.getLatLng(), callback);
        }
    }

    /**
     * Locations are matched by identifier: with local ids [a, b] and remote ids [b, c], a is
     * removed and c is added, leaving [b, c], where b is still the local object, not the remote
     * copy.
     */
    private void mergeLocations(List<WDTLocation> inNewLocations) {
        if (syncsToServer) {
            // Both id lists are snapshots taken before any removal, so removing old locations
            // cannot make an incoming one look new.
            ArrayList<String> currentIds = new ArrayList<>();
            for (WDTLocation location : getStaticLocations()) currentIds.add(location.getIdentifier());
            ArrayList<String> newIds = new ArrayList<>();
            for (WDTLocation location : inNewLocations) newIds.add(location.getIdentifier());

            // Remove old locations
            ArrayList<WDTLocation> toRemove = new ArrayList<>();
            List<WDTLocation> theStatic = getStaticLocations();
            for (WDTLocation theLoc : theStatic) {
                if (!newIds.contains(theLoc.getIdentifier())) toRemove.add(theLoc);
            }
            if (toRemove.size() > 0) theStatic.removeAll(toRemove);

            // Add new locations
            for (WDTLocation theLoc : inNewLocations) {
                if (!currentIds.contains(theLoc.getIdentifier())) theStatic.add(theLoc);
            }
        }

        // The list may have shrunk, so an index past its end falls back to 0, or -1 when empty.
        clampSelectedIndex();

        // Update the compiled locations (don't care about the result, this forces it to create
        // the compiled list)
        getLocations();

        // Look up zip codes for custom locations if nil
        lookUpMissingZipCodes();

        // Inform listeners of change
        notifyLocationChanged(EnumChangedLocation.STATIC);
    }

    /**
     * Observable only notifies after setChanged, so that call must come first; the static instance
     * is used, which getInstance sets.
     */
    private void notifyLocationChanged(EnumChangedLocation inChangeType) {
        instance.setChanged();
        instance.notifyObservers(inChangeType);
    }

    /**
     * Returns the live list, not a copy; changes made by callers change the manager's state.
     */
    @Override
    public List<WDTLocation> getStaticLocations() {
        return staticLocations; // These cannot be nil
    }

    /**
     * The current location is included only when fine-location permission is granted, so with
     * permission removed every index shifts down by one.
     */
    public List<WDTLocation> getLocations() {
        // Clear without releasing memory
        locations.clear();

        // Add the dynamic current location first
        WDTLocation current = getCurrentLocation();
        if (current != null) locations.add(current);

        // Add static locations after
        for (WDTLocation location : staticLocations) {
            locations.add(location);
        }

        return locations;
    }

    /**
     * An empty or invalid stored string yields a new empty list, so staticLocations starts
     * non-null.
     */
    private static List<WDTLocation> loadStaticLocations() {
        List<WDTLocation> result;
        String json = WDTPrefs.stringForKey("savedLocations");
        if (WDTStringUtils.isValid(json)) {
            JsonArray jsonArray = WDTGsonUtils.jsonArrayFromString(json);
            result = WDTLocationSerializer.deserializeArray(jsonArray);
        } else {
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * The whole list is written as one JSON string under "savedLocations", then flushed with
     * synchronize.
     */
    private static void saveStaticLocations(List<WDTLocation> inLocations) {
        JsonArray jsonArray = WDTLocationSerializer.serializeArray(inLocations);
        WDTPrefs.setStringForKey(jsonArray.toString(), "savedLocations");
        WDTPrefs.synchronize();
    }

    /**
     * Reports the size from the last getLocations rebuild, not a fresh one.
     */
    public int getLocationsCount() {
        return (locations != null) ? locations.size() : 0;
    }

    public int getStaticLocationsCount() {
        return (staticLocations != null) ? staticLocations.size() : 0;
    }

    /**
     * A location not found by equals gives -1, which the clamp turns into 0 when the list is
     * non-empty, so the first location is saved and announced as selected; with an empty list
     * nothing is saved or sent.
     */
    public void setSelectedLocation(WDTLocation location) {
        selectedIndex = getLocations().indexOf(location);
        clampSelectedIndex();

        if (selectedIndex != -1) {
            saveSelectedIndex(selectedIndex);
            notifyLocationChanged(EnumChangedLocation.SELECTED);
        }
    }

    /**
     * Example: with three locations, index 5 or -1 becomes 0; with none, any index becomes -1.
     */
    private void clampSelectedIndex() {
        List<WDTLocation> theLocations = getLocations();
        if (selectedIndex < 0 || selectedIndex >= theLocations.size()) {
            selectedIndex = (theLocations.size() > 0) ? 0 : -1;
        }
    }

    /**
     * Clamps and rebuilds before reading, so the returned item matches the current permission and
     * list contents.
     */
    public WDTLocation getSelectedLocation() {
        clampSelectedIndex();

        WDTLocation location = null;
        if (selectedIndex != -1) {
            location = getLocations().get(selectedIndex);
        }
        return location;
    }

    /**
     * Returns -1 when nothing has been saved yet, which the clamp then resolves.
     */
    private static int loadSelectedIndex() {
        return WDTPrefs.integerForKeyWithDefault("selectedLocationIndex", -1);
    }

    private static void saveSelectedIndex(int inIndex) {
        WDTPrefs.setIntegerForKey(inIndex, "selectedLocationIndex");
        WDTPrefs.synchronize();
    }

    /**
     * Returns the index of the first location whose identifier equals the id; the loop stops as
     * soon as result is set, and a null id returns -1 without scanning.
     */
    public static int indexOfLocationWithId(ArrayList<WDTLocation> inLocations, String inLocationId) {
        int result = -1;

        // If no id exists, return -1
        if (inLocationId != null) {
            for (int i = 0; result == -1 && i < inLocations.size(); ++i) {
                WDTLocation location = inLocations.get(i);
                if (inLocationId.equals(location.getIdentifier())) {
                    result = i;
                }
            }
        }

        return result;
    }

    /**
     * A null result means no saved current location, which initialize tolerates.
     */
    private static WDTLocation loadCurrentLocation() {
        return WDTLocationSerializer.deserialize(WDTPrefs.jsonMapForKey("currentLocation"));
    }

    private static void saveCurrentLocation(WDTLocation inCurrentLocation) {
        WDTPrefs.setJsonMapForKey(WDTLocationSerializer.serialize(inCurrentLocation), "currentLocation");
        WDTPrefs.synchronize();
    }

    /**
     * The local variable shadows the field and stays null unless permission is granted.
     */
    public WDTLocation getCurrentLocation() {
        Context appContext = WDTResourceUtils.appContext();
        WDTLocation currentLocation = null;
        WDTPermissionsManager permissionsManager = WDTPermissionsManager.getInstance();
        if (permissionsManager.hasPermission(appContext, "android.permission.ACCESS_FINE_LOCATION")) {
            currentLocation = this.currentLocation;
        }
        return currentLocation;
    }

    public String getCurrentLocationTile() {
        String result = null;
        WDTLocation theLocation = getCurrentLocation();
        if (theLocation != null) {
            result = theLocation.getTile();
        }
        return result;
    }

    /**
     * The old tile is read before any update so the tile change can be detected; the first fix
     * creates the location under the placeholder name and marks it current.
     */
    public void onLocationChanged(Location inLocation) {
        String oldTile = (currentLocation != null) ? currentLocation.getTile() : null;

        if (currentLocation == null) {
            WDTLocation tempLocation = new WDTLocation(NAME_CURRENT_LOCATION, inLocation);
            tempLocation.setIsCurrent();
            currentLocation = new WDTLocation(tempLocation);

            // Update selected index since the "current location" index is now valid
            if (selectedIndex != -1) {
                // The current location now takes index 0, pushing every static location down one,
                // so a saved selection moves with it; -1 stays -1 and is clamped later.
                ++selectedIndex;
            }
        } else {
            currentLocation.setLatLng(new WDTLatLng(inLocation.getLatitude(), inLocation.getLongitude()));
        }

        // if for some reason the list was initialized before current location was set...
        getLocations();

        if (isTileChanged(oldTile)) {
            uploadDeviceLocation(inLocation);
        }

        // * If in the background, do NOT show zipcode lookups
        boolean inForeground = WDTApplicationStateService.inForeground();
        // Background fixes do not geocode, so the name and zip are reset to placeholders rather
        // than kept from an older position.
        if (!inForeground) {
            currentLocation.setName(NAME_CURRENT_LOCATION);
            currentLocation.setZipCode(ZIP_CODE_UNDETERMINED);
        }

        boolean isTileChanged = isTileChanged(oldTile);
        // Within the same tile after a successful lookup only the new position is saved; a new
        // tile or an unresolved location triggers a reverse geocode, which does nothing while in
        // the background.
        if (!isTileChanged && currentLocationResolved) {
            // If we're still in the same grid, persist the new location
            // in the background. No need to fire off another zip code lookup
            // or server sync. The location will be fetched when app re-opens.
            saveCurrentLocation(currentLocation);
        } else  {
            // If the tile changed, perform a reverse lookup with the new
            // location to find a human-readable name and zip code.
            currentLocationResolved = true;
            reverseGeocodeCurrentLocation();
        }
    }

    /**
     * True on the first fix, when the old tile is null, or when the current location's tile
     * differs from the old one.
     */
    private boolean isTileChanged(String inOldTile) {
        return (currentLocation != null &&
                (inOldTile == null || !currentLocation.getTile().equals(inOldTile)));
    }

    /**
     * Sent only when syncing; without the "backgroundTracking" preference the coordinates are
     * replaced with 0.0, 0.0 before upload, and the response is ignored.
     */
    private void uploadDeviceLocation(Location inLocation) {
        if (inLocation != null && syncsToServer) {
            // Check for location service policy
            boolean estimateLocation = !WDTPrefs.booleanForKey("backgroundTracking");
            Location theLocation = inLocation;
            if (estimateLocation) {
                theLocation = new Location("EmptyLocation");
                theLocation.setLatitude(0.0);
                theLocation.setLongitude(0.0);
            }

            WDTPushManager pushManager = WDTPushManager.getInstance();
            pushManager.updateDeviceLocation(theLocation, new WDTPushManager.WDTPushCallback() {
                @Override
                public void onResponse(JsonObject inJson, IOException inResult) {
                    // Do nothing
                }
            });
        }
    }

    /**
     * Runs only in the foreground; the tile recorded at request time lets the callback drop
     * answers for a position the device has since left.
     */
    private void reverseGeocodeCurrentLocation() {
        boolean inForeground = WDTApplicationStateService.inForeground();
        if (inForeground) {
            // This is the same object as currentLocation, not a copy, so the lookup uses its
            // coordinates at request time.
            final WDTLocation existingLocation = currentLocation;
            final String currentTile = WDTTileHelper.getTileForLocation(currentLocation.getLatLng());
            final WDTGeocoder.WDTGeocoderCallback callback = new WDTGeocoder.WDTGeocoderCallback() {
                @Override
                public void onSuccess(WDTGeocoder geocoder, List<WDTGeocoderLocation> results) {
                    if (results != null && results.size() > 0) {
                        String name = results.get(0).getName();
                        String zipCode = results.get(0).getZipCode();

                        // Recomputed from the location's coordinates at callback time; if a later
                        // fix moved it to another tile, the name and zip are not applied, but
                        // observers and the event still fire.
                        String resultTile = WDTTileHelper.getTileForLocation(currentLocation.getLatLng());
                        if (resultTile.equals(currentTile)) {
                            currentLocation.setName(name);
                            currentLocation.setZipCode(zipCode);
                            saveCurrentLocation(currentLocation);
                        }
                    }
                    notifyLocationChanged(EnumChangedLocation.CURRENT);
                    WDTEventCurrentLocationChanged.postEvent(currentLocation.getLongitude(), currentLocation.getLatitude());
                }

                @Override
                public void onFailure(WDTGeocoder geocoder, String inMessage) {
                    notifyLocationChanged(EnumChangedLocation.CURRENT);
                    WDTEventCurrentLocationChanged.postEvent(currentLocation.getLongitude(), currentLocation.getLatitude());
                    // Clearing the flag makes the next fix or foreground entry try the lookup
                    // again.
                    currentLocationResolved = false;
                }
            };

            Context appContext = WDTResourceUtils.appContext();
            WDTClientGeocoder geocoder = new WDTClientGeocoder(appContext);
            geocoder.doReverseLookup(existingLocation.getLatLng(), callback);
        }
    }
}
