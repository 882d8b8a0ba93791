/*
 * Gates app features by merging feature maps from the config manager's features dictionary with
 * what the user has bought and whether they are logged in. A lazily created singleton sets up the
 * store, then listens for store events and a local login broadcast, and each of these calls
 * refreshFeatures. refreshFeatures builds one merged map and hands it to applyFeatures, which
 * copies it into the flag and count fields read by the getters and writes related prefs. When
 * asked to apply changes, applyFeatures compares each old flag with its new value and sends
 * additions or removals to the push server. Failed server updates are retried on the main thread
 * after five minutes.
 */
package com.valteno.android.whitelabel.managers;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valteno.android.core.events.WDTEventBusHelper;
import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.feeds.location.WDTCustomAlertsFeed;
import com.valteno.android.location.feeds.location.WDTLightningFeed;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.store.WDTStoreManager;
import com.valteno.android.store.events.WDTEventStorePurchaseCompleted;
import com.valteno.android.store.events.WDTEventStoreQueryPurchasesCompleted;
import com.valteno.android.store.events.WDTEventStoreSubscriptionExpired;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.utils.WDTDispatchUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.application.WHTApplication;
import com.valteno.android.whitelabel.application.WHTConfig;
import com.valteno.android.whitelabel.events.WHTEventFeatureChanged;
import com.valteno.android.whitelabel.prefs.WHTPrefsHelper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The feature manager handles feature gating.
 */

@SuppressWarnings({"WeakerAccess", "unused"})
public final class WHTFeatureManager {
    // Key of the pack in the features dictionary that refreshFeatures merges into the free pack
    // whenever any configured store product is purchased; it also appears in the log text.
    public static final String KEY_ESSENTIALS_PACK = ".prod.essentialspack";

    /**
     * Features that can be configured.
     */
    public enum EnumFeature {NONE, ALERT_TYPES, ALL_ALERTS, NUM_LOCATIONS, FORECAST_AUDIO, ALERT_AUDIO, BACKGROUND_TRACKING, MAP_LAYERS, LIGHTNING, HEAVY_RAIN, TROPICAL_THREAT, HIDE_ADS}

    // Created on the first getInstance call and never replaced after that.
    private static WHTFeatureManager sharedInstance = null;

    /**
     * {@link com.valteno.android.store.WDTStoreManager} instance.
     */
    private WDTStoreManager storeManager;

    // Each flag below mirrors one key of features and is rewritten on every applyFeatures call,
    // reading false when its key is absent.
    private boolean mapLayersAllowed;
    private boolean adsHidden;
    private boolean polygonAlertsAllowed;
    private boolean lightningAllowed;
    private boolean heavyRainAlertsAllowed;
    private boolean tropicalThreatAlertsAllowed;
    private boolean backgroundTrackingAllowed;
    private boolean alertAudioAllowed;
    private boolean forecastAudioAllowed;
    private boolean allAlertsEnabled;
    // Only refreshFeatures writes this, and only ever sets it to true, so once a purchased product
    // is seen it stays set for the life of the instance.
    private boolean essentialsPackOwned;
    // Starts at 0 and then takes the numLocations value, or the config maximum when that key is
    // absent; see updateMaxLocations.
    private int maxCustomLocations;
    // Replaced with a fresh list on each applyFeatures run; the first run happens inside
    // initialize.
    private List<String> alertTypes;
    // Merged feature map from the last refresh; refreshFeatures replaces it rather than editing it
    // in place.
    private WDTMap features;

    // Recomputes features with changes applied whenever the login broadcast arrives, because
    // values under authenticationRequired only count while the user is authenticated.
    private BroadcastReceiver loginChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            refreshFeatures(true);
        }
    };

    private WHTFeatureManager() {}

    // Synchronized so that two threads cannot both create an instance; initialize runs inside the
    // lock, so the first caller also pays for store setup and the first feature refresh.
    public static synchronized WHTFeatureManager getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new WHTFeatureManager();
            sharedInstance.initialize();
        }
        return sharedInstance;
    }

    /**
     * Initialize the manager.
     */
    private void initialize() {
        // Gives features a non-null value before refreshFeatures replaces it at the end of this
        // method.
        this.features = new WDTMap();

        // The push key is set before store setup and the first refresh, since applyFeatures can
        // change the push manager's active state and update the device; an invalid key leaves the
        // push manager untouched.
        final String theAuthKey = WHTConfig.PUSH_API_KEY;
        if (WDTStringUtils.isValid(theAuthKey)) {
            WDTPushManager.getInstance().setAuthenticationKey(theAuthKey);
        }

        this.setupStore();

        // Login changes trigger a refresh with changes applied; see loginChangedReceiver.
        WDTIntentUtils.registerLocalReceiver(this.loginChangedReceiver, new IntentFilter(WHTLoginManager.WHT_BROADCAST_LOGIN_CHANGED));

        // Passing false loads the flags and writes prefs without sending any old-versus-new sync
        // calls to the push server, since every flag still holds its initial false value at this
        // point.
        this.refreshFeatures(false);
    }

    /**
     * Setup stuff for the store.
     */
    private void setupStore() {
        // The public key is read from the config manager under googlePlayPublicKey and passed to
        // the store manager together with the app context.
        final String theKey = WDTConfigManager.getInstance().stringForKey("googlePlayPublicKey");

        final Context theContext = WDTResourceUtils.appContext();
        this.storeManager = new WDTStoreManager(theContext, theKey);
        this.storeManager.startService();

        final OkHttpClient theClient = WDTLocationManager.getInstance().httpClient();
        // Product ids get the package name as their prefix. The id list comes from the same config
        // method that refreshFeatures and canFeatureBePurchased use, and the location manager's
        // OkHttp client is passed to the store.
        final String theIdPrefix = WDTPlatformUtils.getPackageName();
        final List<String> theProductIds = WDTConfigManager.getInstance().getStoreProducts();
        this.storeManager.setProductIdentifierPrefix(theIdPrefix);
        this.storeManager.setStoreProducts(theClient, null, theProductIds);

        // Registers the onEvent handlers below with the event bus; until this runs, no store event
        // reaches this manager.
        WDTEventBusHelper.register(this);
    }

    /* EVENT HANDLING */

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WDTEventStorePurchaseCompleted inEvent) {
        // A completed purchase refreshes with changes applied, so features it unlocks are sent to
        // the push server.
        this.refreshFeatures(true);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WDTEventStoreQueryPurchasesCompleted inEvent) {
        // A purchases query only reloads state and sends no sync calls, the same as the initial
        // refresh.
        this.refreshFeatures(false);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WDTEventStoreSubscriptionExpired inEvent) {
        // Expiry refreshes with changes applied, so lost features are removed from the push server
        // and their prefs are reset.
        this.refreshFeatures(true);
    }

    /**
     * Getter for the {@link #storeManager}
     *
     * @return The store manager.
     */
    public WDTStoreManager getStore() {
        return this.storeManager;
    }

    /**
     * Method to determine if in-app purchases are supported by this app.
     *
     * @return YES if products are found.
     */
    public boolean offersInAppPurchases() {
        final boolean hasInAppPurchases;

        // True when the config lists at least one store product; a null or empty list gives false.
        // Purchase state is not checked.
        final List<String> productIDs = WDTConfigManager.getInstance().getStoreProducts();
        hasInAppPurchases = ((productIDs != null) && (productIDs.size() > 0));

        return hasInAppPurchases;
    }

    /* PURCHASE */
    public boolean areMapLayersAllowed() {
        // Each getter returns the value from the last applyFeatures run, with no recomputation.
        return mapLayersAllowed;
    }

    public boolean areAdsHidden() {
        return adsHidden;
    }

    public boolean isLightningAllowed() {
        return lightningAllowed;
    }

    public boolean isBackgroundTrackingAllowed() {
        return backgroundTrackingAllowed;
    }

    public boolean isAlertAudioAllowed() {
        return alertAudioAllowed;
    }

    public boolean isForecastAudioAllowed() {
        return forecastAudioAllowed;
    }

    public boolean areAllAlertsEnabled() {
        return allAlertsEnabled;
    }

    public boolean areHeavyRainAlertsAllowed() {
        return heavyRainAlertsAllowed;
    }

    public boolean areTropicalThreatAlertsAllowed() {
        return tropicalThreatAlertsAllowed;
    }

    public boolean arePolygonAlertsAllowed() {
        return polygonAlertsAllowed;
    }

    public List<String> availableAlertTypes() {
        // Returns the field itself rather than a copy; the next refresh replaces it with a new
        // list.
        return alertTypes;
    }

    public int maxNumberOfCustomLocations() {
        return maxCustomLocations;
    }

    public boolean canAddLocations() {
        // More locations can be added only while the count is strictly below the maximum: with a
        // maximum of 3, two static locations allow one more, and three do not.
        final int numCustomLocs = WDTLocationManager.getInstance().getStaticLocationsCount();
        return getInstance().maxNumberOfCustomLocations() > numCustomLocs;
    }

    /**
     * Method to determine if alerts in the supplied array are allowed
     *
     * @return YES if alerts are allowed
     */
    public boolean areAlertsAvailable(List<String> inAlertTypes) {
        // True when at least one requested type is available, and an empty input list gives false.
        // For example, available [a, b] with input [a, x] leaves {a}, so the result is true.
        final Set<String> setAvail = new HashSet<>(this.alertTypes);
        final Set<String> setCheck = new HashSet<>(inAlertTypes);

        // Get intersection
        setCheck.retainAll(setAvail);

        return (setCheck.size() > 0);
    }

    /**
     * Method to return YES if the user has purchased the essentials pack.
     *
     * @return YES if the user has the pack.
     */
    public boolean hasEssentialsPack() {
        // Set by refreshFeatures when any configured product is purchased, not only the product
        // matching the essentials pack key.
        return this.essentialsPackOwned;
    }

    /**
     * Returns whether the feature can be purchased
     *
     * @return boolean
     */
    public boolean canFeatureBePurchased(EnumFeature inFeature) {
        // Walks the configured products in order, skips those already purchased, and looks up each
        // remaining product's pack by its product id. The first pack that would grant something
        // the user lacks sets the result to true and stops the loop. NONE always gives false.
        final String theKey = keyForFeature(inFeature);
        boolean result = false;

        if ((inFeature != EnumFeature.NONE) && (theKey != null)) {
            final WDTMap featuresDictionary = WDTConfigManager.getInstance().getFeaturesDictionary();
            final List<String> products = WDTConfigManager.getInstance().getStoreProducts();

            for (String productId : products) {
                final boolean isPurchased = this.storeManager.isProductPurchased(productId);

                if (!isPurchased) {
                    final WDTMap thePack = featuresDictionary.mapForKey(productId);

                    if (thePack != null) {
                        switch (inFeature) {
                            case NONE:
                                break;
                            case ALERT_TYPES: {
                                // Any alertTypes entry in the pack counts, whatever it contains
                                // and whatever types are already available.
                                if (thePack.containsKey(theKey)) {
                                    result = true;
                                }
                            }
                            break;
                            case ALL_ALERTS:
                                // A boolean feature counts only when the pack turns it on and the
                                // user does not already have it; the boolean cases below follow
                                // the same pattern.
                                if (thePack.booleanForKeyWithDefault(theKey, false) && !allAlertsEnabled)
                                    result = true;
                                break;
                            case NUM_LOCATIONS: {
                                // A pack offering more locations than the current maximum counts.
                                // A pack value of 10 against a maximum of 3 gives true, while a
                                // missing value reads as 0 and never does.
                                if (thePack.integerForKeyWithDefault(theKey, 0) > maxCustomLocations) {
                                    result = true;
                                }
                            }
                            break;
                            case FORECAST_AUDIO:
                                if (thePack.booleanForKeyWithDefault(theKey, false) && !forecastAudioAllowed)
                                    result = true;
                                break;
                            case ALERT_AUDIO:
                                if (thePack.booleanForKeyWithDefault(theKey, false) && !alertAudioAllowed)
                                    result = true;
                                break;
                            case BACKGROUND_TRACKING:
                                if (thePack.booleanForKeyWithDefault(theKey, false) && !backgroundTrackingAllowed)
                                    result = true;
                                break;
                            case MAP_LAYERS:
                                if (thePack.booleanForKeyWithDefault(theKey, false) && !mapLayersAllowed)
                                    result = true;
                                break;
                            case LIGHTNING:
                                if (thePack.booleanForKeyWithDefault(theKey, false) && !lightningAllowed)
                                    result = true;
                                break;
                            case HEAVY_RAIN:
                                if (thePack.booleanForKeyWithDefault(theKey, false) && !heavyRainAlertsAllowed)
                                    result = true;
                                break;
                            case TROPICAL_THREAT:
                                if (thePack.booleanForKeyWithDefault(theKey, false) && !tropicalThreatAlertsAllowed)
                                    result = true;
                                break;
                            case HIDE_ADS:
                                // Unlike the other boolean cases, this one does not check
                                // adsHidden, so any unpurchased pack that hides ads gives true.
                                if (thePack.booleanForKeyWithDefault(theKey, false))
                                    result = true;
                                break;
                        }

                        // Ends the product loop at the first match; when a case does not match,
                        // result stays false and the loop moves on to the next product.
                        if (result == true) {
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Method to return the key for a given enum value
     *
     * @return String
     */
    private String keyForFeature(EnumFeature inFeature) {
        // Maps each feature to its key in the features dictionary and in each pack. NONE falls
        // through to the default and returns none.
        String key = "none";

        switch (inFeature) {
            case ALERT_TYPES:
                key = "alertTypes";
                break;

            case ALL_ALERTS:
                key = "allAlerts";
                break;

            case NUM_LOCATIONS:
                key = "numLocations";
                break;

            case FORECAST_AUDIO:
                key = "forecastAudio";
                break;

            case ALERT_AUDIO:
                key = "alertAudio";
                break;

            case BACKGROUND_TRACKING:
                key = "backgroundTracking";
                break;

            case MAP_LAYERS:
                key = "mapLayers";
                break;

            case LIGHTNING:
                key = "lightning";
                break;

            case HEAVY_RAIN:
                key = "heavyRainAlerts";
                break;

            case TROPICAL_THREAT:
                key = "tropicalThreatAlerts";
                break;

            case HIDE_ADS:
                key = "hideAds";
                break;

            default:
                break;
        }

        return key;
    }

    /**
     * Refresh the features
     */
    private void refreshFeatures(boolean inApplyChanges) {
        // Starts from the free pack, folds in the essentials pack for each purchased product,
        // overlays the authentication-only values, and then applies the result. All of these
        // writes go straight into the map returned for free.
        final WDTMap featuresDictionary = WDTConfigManager.getInstance().getFeaturesDictionary();

        // Use free pack to retain default values
        final WDTMap freePack = featuresDictionary.mapForKey("free");

        final List<String> products = WDTConfigManager.getInstance().getStoreProducts();
        // Every purchased product, whichever one it is, merges the map stored under
        // KEY_ESSENTIALS_PACK rather than its own map. With two purchased products the same merge
        // runs twice.
        for (String productId : products) {
            if (storeManager.isProductPurchased(productId)) {
                this.essentialsPackOwned = true;

                WDTDebugUtils.log("WHTFeatureManager - " + KEY_ESSENTIALS_PACK + " purchased");

                // Get features that exist in pack
                final WDTMap thePack = featuresDictionary.mapForKey(KEY_ESSENTIALS_PACK);

                // Merge the pack's keys into the free feature map
                Set<String> packKeySet = thePack.keySet();
                for (String key : packKeySet) {
                    // Keys missing from the free pack are copied across unchanged; the switch
                    // below only decides how to combine a value that exists in both maps.
                    if (!freePack.containsKey(key)) {
                        WDTDebugUtils.log("WHTFeatureManager - " + "adding key:value " + key + ":" + thePack.get(key));
                        freePack.put(key, thePack.get(key));
                        continue;
                    }

                    switch (key) {
                        case "alertTypes": {
                            List<String> existingAlertTypes;
                            Set<String> newAlertTypeSet;

                            // Alert types are combined as a set union, so duplicates are dropped
                            // and order is lost. Free [a, b] with pack [b, c] gives three entries.
                            existingAlertTypes = (List<String>) freePack.arrayForKey(key);
                            newAlertTypeSet = new HashSet<>(existingAlertTypes);
                            newAlertTypeSet.addAll((List<String>) thePack.arrayForKey(key));

                            freePack.put(key, new ArrayList<>(newAlertTypeSet));
                            break;
                        }
                        case "numLocations": {
                            // The larger count wins: free 3 with pack 10 gives 10, and free 0 with
                            // pack 0 gives 1.
                            int existingLocs = freePack.integerForKey(key);
                            int packLocs = thePack.integerForKey(key);
                            //Ensure that 1 is minimum number of locations allowed.
                            freePack.put(key, Math.max(1, Math.max(existingLocs, packLocs)));
                            break;
                        }
                        default: {
                            //Apply boolean "OR"
                            boolean existingFeatureBool = freePack.booleanForKey(key);
                            boolean packFeatureBool = thePack.booleanForKey(key);
                            freePack.put(key, existingFeatureBool || packFeatureBool);
                            break;
                        }
                    }
                }
            }
        }

        // Apply the features that require authentication
        if (WHTLoginManager.getInstance().getIsAuthenticated()) {
            // These values replace the merged ones instead of combining with them, so a merged
            // numLocations of 10 with an authenticated value of 5 becomes 5. When the user is not
            // authenticated they are left out entirely.
            final WDTMap authFeatures = featuresDictionary.mapForKey("authenticationRequired");

            if (authFeatures != null) {
                // Copy over all the values
                final Set<String> keys = authFeatures.keySet();

                for (String key : keys) {
                    final Object value = (authFeatures.get(key));

                    freePack.put(key, value);
                }
            }
        }

        // The merged map becomes the source for every flag that applyFeatures reads.
        this.features = freePack;

        this.applyFeatures(inApplyChanges);
    }

    /**
     * Method to update the max locations.
     */
    private void updateMaxLocations() {
        final int orig = this.maxCustomLocations;
        // A missing numLocations falls back to the config manager's maximum. The pref is written
        // only when the value changes, and because the field starts at 0, the first refresh with a
        // non-zero maximum writes it.
        final int numLocs = this.features.integerForKeyWithDefault("numLocations", WHTConfigManager.maxNumberOfLocations());
        this.maxCustomLocations = numLocs;

        if (this.maxCustomLocations != orig) {
            WDTPrefs.setIntegerForKey(this.maxCustomLocations, "767c96368a6dc1388570c0184c57c7c3");
        }
    }

    /**
     * Apply all the features
     */
    private void applyFeatures(boolean inApplyChanges) {
        boolean response = false;

        // All alerts
        final boolean origAllAlerts = this.allAlertsEnabled;
        // The old value is captured before the field is overwritten so that syncAlertTypes can
        // tell whether all-alerts changed. The later sync calls use the same
        // capture-then-overwrite order.
        this.allAlertsEnabled = this.features.booleanForKeyWithDefault("allAlerts", false);
        final List<String> at = (List<String>) this.features.arrayForKey("alertTypes");
        // A missing alertTypes entry becomes an empty list.
        final List<String> eal = (at == null) ? new ArrayList<String>() : at;
        // With all alerts enabled, the push manager's full type list replaces the configured one.
        // Either way a new list is built, so the removal below leaves the source list untouched.
        // List.remove drops only the first zzz entry.
        this.alertTypes = new ArrayList<>(this.allAlertsEnabled ? WDTPushManager.getInstance().availableAlertTypes() : eal);
        this.alertTypes.remove("zzz");

        if (inApplyChanges == true) {
            // Runs before the other flags are updated; it only reads allAlertsEnabled and
            // alertTypes, and both are already set by this point.
            this.syncAlertTypes(origAllAlerts);
        }

        // Number of locations
        this.updateMaxLocations();

        // Forecast audio
        this.forecastAudioAllowed = this.features.booleanForKeyWithDefault("forecastAudio", false);

        // Alert audio
        this.alertAudioAllowed = this.features.booleanForKeyWithDefault("alertAudio", false);

        // Background Tracking
        final boolean origBackgroundTracking = this.backgroundTrackingAllowed;
        this.backgroundTrackingAllowed = this.features.booleanForKeyWithDefault("backgroundTracking", false);

        // Map Layers
        this.mapLayersAllowed = this.features.booleanForKeyWithDefault("mapLayers", false);

        // Hide Ads
        this.adsHidden = this.features.booleanForKeyWithDefault("hideAds", false);

        // Polygon Alerts
        final boolean origPolygonAlerts = this.polygonAlertsAllowed;
        this.polygonAlertsAllowed = this.features.booleanForKeyWithDefault("polygonAlerts", false);

        if (inApplyChanges == true) {
            this.syncPolygonAlerts(origPolygonAlerts);
        }

        // Lightning
        boolean originLightning = this.lightningAllowed;
        this.lightningAllowed = this.features.booleanForKeyWithDefault("lightning", false);
        // The lightning feed gets the new value on every refresh, even when changes are not
        // applied.
        WDTLightningFeed.setLightningAllowed(this.lightningAllowed);

        if (inApplyChanges) {
            syncLightningAlerts(originLightning);
        }

        // Heavy Rain Alerts
        boolean origHeavyRain = this.heavyRainAlertsAllowed;
        this.heavyRainAlertsAllowed = this.features.booleanForKeyWithDefault("heavyRainAlerts", false);

        if (inApplyChanges) {
            syncHeavyRainAlerts(origHeavyRain);
        }

        // Tropical Threat Alerts
        final boolean origTropicalThreat = this.tropicalThreatAlertsAllowed;
        this.tropicalThreatAlertsAllowed = this.features.booleanForKeyWithDefault("tropicalThreatAlerts", false);

        if (inApplyChanges == true) {
            this.syncTropicalThreatAlerts(origTropicalThreat);
        }

        // Custom Alerts
        boolean customAlertsAllowed = this.polygonAlertsAllowed || this.heavyRainAlertsAllowed || this.tropicalThreatAlertsAllowed;
        // Custom alerts are allowed when any one of polygon, heavy rain or tropical threat alerts
        // is allowed.
        WDTCustomAlertsFeed.setCustomAlertsAllowed(customAlertsAllowed);

        // Update if any push stuff is allowed
        if (this.alertTypes.size() > 0 || this.lightningAllowed || this.polygonAlertsAllowed || this.heavyRainAlertsAllowed || this.tropicalThreatAlertsAllowed) {
            // Server syncing is switched on when there is any alert type or any alert feature;
            // nothing here switches it off. It needs a running Application, which is cast to
            // WHTApplication.
            final Application theApplication = WDTPlatformUtils.getApplication();
            if (theApplication != null) {
                final String keyId = WHTConfig.PUSH_API_KEY;
                WDTLocationManager.getInstance().setSyncsToServer(true, keyId, ((WHTApplication) theApplication));

                // Turn background tracking off when it is not allowed
                if (!this.backgroundTrackingAllowed) {
                    // This forced reset only happens inside the enclosing branch, which needs some
                    // alert feature and a running application.
                    WDTPrefs.setBooleanForKey(false, "backgroundTracking");
                }
            }
        }

        // Default background tracking state to "on" based on config
        boolean backgroundTrackingOn = WDTConfigManager.getInstance().booleanForKey("backgroundTrackingOn");
        // Runs on every refresh, so whenever tracking is allowed and the config flag is on, the
        // pref goes back to true no matter what it was before.
        if (this.backgroundTrackingAllowed && backgroundTrackingOn) {
            WDTPrefs.setBooleanForKey(true, "backgroundTracking");
        }

        if (inApplyChanges == true) {
            // Receives the earlier allowed value and writes the pref only when that value has
            // changed.
            this.syncBackgroundTracking(origBackgroundTracking);
        }

        // Should be active state based on polygonAlerts, heavyRainAlerts and Lightning as well
        boolean shouldBeActive = this.allAlertsEnabled ||
                this.backgroundTrackingAllowed ||
                this.lightningAllowed ||
                this.polygonAlertsAllowed ||
                this.heavyRainAlertsAllowed ||
                this.tropicalThreatAlertsAllowed ||
                this.alertTypes.size() > 0;

        // Check active state and set appropriately
        if (shouldBeActive != WDTPushManager.getInstance().getActiveState()) {
            // The push manager is touched only when the computed state differs, so a refresh that
            // changes nothing sends no device update.
            WDTPushManager.getInstance().setActiveState(shouldBeActive);
            WDTPushManager.getInstance().updateDevice(null);
        }

        // Prefs are synchronized before the change event is posted, so anything that reacts to the
        // event reads the values written above.
        WDTPrefs.synchronize();

        // Send out change event
        WHTEventFeatureChanged.postStickyEvent();
    }

    /**
     * Method to update lightning alerts.
     */
    private void syncLightningAlerts(final boolean inEnabled) {
        // inEnabled is the previous allowed value. Losing lightning reads the current alerts and
        // then disables them, while gaining it enables them. When the previous and current values
        // match, for example on a retry after the state has settled, neither branch runs.
        final WDTPushManager pushManager = WDTPushManager.getInstance();
        if (inEnabled && !this.lightningAllowed) {
            pushManager.readLightningAlertsWithCompletion(new WDTPushManager.WDTPushCallback() {
                @Override
                public void onResponse(JsonObject inJson, IOException inResult) {
                    // A null read result ends the attempt with no disable call and no retry.
                    if (inJson != null) { // Read request finished
                        pushManager.disableLightningAlertsWithCompletion(new WDTPushManager.WDTPushCallback() {
                            @Override
                            public void onResponse(JsonObject inJson, IOException inResult) {
                                if (inResult != null) { // Failed to disable, retry
                                    scheduleLightningRetry(inEnabled);
                                }
                            }
                        });
                    }
                }
            });
        } else if (!inEnabled && this.lightningAllowed) {
            // Radius in kilometres and timeout in minutes are read from prefs at the time of each
            // call, so a retry picks up any change made in the meantime.
            int radiusKm = WHTPrefsHelper.getLightningRadiusKilometers();
            int timeoutMin = WHTPrefsHelper.getLightningTimeoutMinutes();

            pushManager.enableLightningAlertsWithRadius(radiusKm, timeoutMin, new WDTPushManager.WDTPushCallback() {
                @Override
                public void onResponse(JsonObject inJson, IOException inResult) {
                    if (inResult != null) { // If we failed to update the server
                        scheduleLightningRetry(inEnabled);
                    }
                }
            });
        }
    }

    // Waits 300000 ms, which is five minutes, then calls syncLightningAlerts again with the same
    // previous value. That call compares it with the flag as it stands then, so if lightning was
    // restored in the meantime, nothing is sent.
    private void scheduleLightningRetry(final boolean inEnabled) {
        // Schedule to try again
        final Runnable retryRunnable = new Runnable() {
            @Override
            public void run() {
                syncLightningAlerts(inEnabled);
            }
        };

        WDTDispatchUtils.mainThreadHandler().postDelayed(retryRunnable, 300000L);
    }

    /**
     * Method to update heavy rain alerts.
     */
    private void syncHeavyRainAlerts(final boolean inEnabled) {
        final WDTPushManager pushManager = WDTPushManager.getInstance();

        // inEnabled is the previous allowed value. Losing the feature deletes the WDT_HEAVY_RAIN
        // type and retries on failure, while gaining it adds the type with no callback, so a
        // failed add is not retried.
        if (inEnabled && !this.heavyRainAlertsAllowed) {
            final String type = "WDT_HEAVY_RAIN";
            pushManager.deleteType(type, new WDTPushManager.WDTPushCallback() {
                @Override
                public void onResponse(JsonObject inJson, IOException inResult) {
                    if (inResult != null) { // If we failed to update the server, retry
                        scheduleHeavyRainRetry(inEnabled);
                    }
                }
            });
        } else if (!inEnabled && this.heavyRainAlertsAllowed) {
            final String type = "WDT_HEAVY_RAIN";
            pushManager.addType(type, null);
        }
    }

    // Five-minute main-thread retry that replays the previous value against the current heavy rain
    // flag.
    private void scheduleHeavyRainRetry(final boolean inEnabled) {
        // Schedule to try again
        final Runnable retryRunnable = new Runnable() {
            @Override
            public void run() {
                syncHeavyRainAlerts(inEnabled);
            }
        };

        WDTDispatchUtils.mainThreadHandler().postDelayed(retryRunnable, 300000L);
    }

    /**
     * Method to update tropical threat alerts.
     */
    private void syncTropicalThreatAlerts(final boolean inEnabled) {
        final WDTPushManager pushManager = WDTPushManager.getInstance();

        // Follows the heavy rain logic for WDT_TROPICAL_THREAT: a delete with a retry when the
        // feature is lost, and an add with no callback when it is gained.
        if (inEnabled && !this.tropicalThreatAlertsAllowed) {
            final String type = "WDT_TROPICAL_THREAT";
            pushManager.deleteType(type, new WDTPushManager.WDTPushCallback() {
                @Override
                public void onResponse(JsonObject inJson, IOException inResult) {
                    if (inResult != null) { // If we failed to update the server, retry
                        scheduleTropicalThreatRetry(inEnabled);
                    }
                }
            });
        } else if (!inEnabled && this.tropicalThreatAlertsAllowed) {
            final String type = "WDT_TROPICAL_THREAT";
            pushManager.addType(type, null);
        }
    }

    // Five-minute main-thread retry that replays the previous value against the current tropical
    // threat flag.
    private void scheduleTropicalThreatRetry(final boolean inEnabled) {
        // Schedule to try again
        final Runnable retryRunnable = new Runnable() {
            @Override
            public void run() {
                syncTropicalThreatAlerts(inEnabled);
            }
        };

        WDTDispatchUtils.mainThreadHandler().postDelayed(retryRunnable, 300000L);
    }

    /**
     * Method to update background tracking.
     */
    private void syncBackgroundTracking(final boolean inApplyChanges) {
        // inApplyChanges carries the previous allowed value from applyFeatures. Going from allowed
        // to not allowed sets the pref to false, going the other way sets it to true, and no
        // change leaves the pref alone.
        if (inApplyChanges == true && this.isBackgroundTrackingAllowed() == false) {
            WDTPrefs.setBooleanForKey(false, "backgroundTracking");
        }

        if (inApplyChanges == false && this.isBackgroundTrackingAllowed() == true) {
            WDTPrefs.setBooleanForKey(true, "backgroundTracking");
        }
    }

    /**
     * Method to update alert types.
     */
    private void syncAlertTypes(final boolean inEnabled) {
        final WDTPushManager pushManager = WDTPushManager.getInstance();
        final String deviceId = pushManager.getDeviceId();
        // Without a device id nothing is sent and no retry is scheduled.
        if (deviceId != null) {
            // Only a change in the all-alerts state is synced. Turning it on sends the full
            // available list and turning it off sends an empty array, so configured types are
            // never sent individually from here.
            if (inEnabled != this.allAlertsEnabled) {
                // The TypeToken captures List<String> so that Gson can turn the list into a JSON
                // array of strings.
                final Type stringsCollection = new TypeToken<List<String>>() {
                }.getType();
                final JsonArray newAlertTypes;
                if (this.allAlertsEnabled) {
                    newAlertTypes = WDTGsonUtils.arrayListToJson(this.alertTypes, stringsCollection);
                } else {
                    newAlertTypes = new JsonArray();
                }

                // Update server types
                pushManager.updateTypes(newAlertTypes, new WDTPushManager.WDTPushCallback() {
                    @Override
                    public void onResponse(JsonObject inJson, IOException inResult) {
                        if (inResult != null) { // If we failed to update the server
                            scheduleAlertTypesRetry(inEnabled);
                        }
                    }
                });
            }
        }
    }

    // Retries after five minutes with the same previous all-alerts value; if the device id is
    // still missing or the state has since changed back, nothing is sent.
    private void scheduleAlertTypesRetry(final boolean inEnabled) {
        // Schedule to try again
        final Runnable retryRunnable = new Runnable() {
            @Override
            public void run() {
                syncAlertTypes(inEnabled);
            }
        };

        WDTDispatchUtils.mainThreadHandler().postDelayed(retryRunnable, 300000L);
    }

    /**
     * Method to update polygon alerts
     */
    private void syncPolygonAlerts(final boolean inEnabled) {
        final WDTPushManager pushManager = WDTPushManager.getInstance();

        // The categories are built before the branch, so both the add and the delete use the same
        // list. inEnabled is the previous allowed value: gaining the feature adds the types and
        // losing it deletes them.
        final JsonArray categories = WDTGsonUtils.arrayListToJson(pushManager.weatherOpsHaloTypes());
        if (!inEnabled && this.polygonAlertsAllowed) {
            pushManager.addTypes(categories, new WDTPushManager.WDTPushCallback() {
                @Override
                public void onResponse(JsonObject inJson, IOException inResult) {
                    if (inResult != null) { // Retry add
                        schedulePolygonAlertsRetry(inEnabled);
                    }
                }
            });
        } else if (inEnabled && !this.polygonAlertsAllowed) {
            // The delete has no callback, so unlike the add above, a failed removal is not
            // retried.
            pushManager.deleteTypes(categories, null);
        }
    }

    // Five-minute main-thread retry; when it runs, syncPolygonAlerts rebuilds the categories from
    // the push manager.
    private void schedulePolygonAlertsRetry(final boolean inEnabled) {
        // Schedule to try again
        final Runnable retryRunnable = new Runnable() {
            @Override
            public void run() {
                syncPolygonAlerts(inEnabled);
            }
        };

        WDTDispatchUtils.mainThreadHandler().postDelayed(retryRunnable, 300000L);
    }
}
