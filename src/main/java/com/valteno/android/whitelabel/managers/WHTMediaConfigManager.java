/*
 * Holds the app's media configuration as a lazily created singleton and tells observers when it
 * changes. On first use it wires up a configuration feed, restores the station id and loads the
 * last cached config JSON, falling back to a bundled asset. Feed updates replace the in-memory
 * map, are cached in preferences and trigger notifyObservers. Setting a station starts a timer
 * whose run() asks the feed to refresh. The accessors unwrap sections, items and persistent data
 * from that map for WHTInterfaceManager and other callers.
 */
package com.valteno.android.whitelabel.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.core.extras.WDTTimer;
import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.location.feeds.WDTConfigurationFeed;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.utils.WDTFileUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public final class WHTMediaConfigManager extends Observable implements Runnable {
    private static WHTMediaConfigManager instance = null;

    //Properties
    private WDTMap mediaConfig;
    private WDTConfigurationFeed configFeed;
    private long refreshInterval;
    private WDTTimer refreshTimer;
    private String stationId;
    /**
     * Only stored and returned here; it defaults to true.
     */
    private boolean unloadFragments = true;

    //Accessors
    public static synchronized WHTMediaConfigManager getInstance() {
        if (instance == null) {
            instance = new WHTMediaConfigManager();
            instance.initialize();
        }
        return instance;
    }

    //Initialization
    private WHTMediaConfigManager() {}

    private void initialize() {
        this.refreshTimer = null;
        // Refresh period for the station timer: ten minutes.
        this.refreshInterval = 10 * WDTDateUtils.MILLIS_PER_MINUTE;
        this.mediaConfig = null;
        // The feed must exist before loadStationId, because setting a station drives the feed.
        setupConfigFeed();
        loadStationId();
        loadCachedConfig();
    }

    private void loadStationId() {
        String storedId = WDTPrefs.stringForKey("MEDIA_STATION_ID");
        // The stored id comes first, then the app config's defaultStationId; an empty or invalid
        // value sets nothing.
        if (storedId == null) {
            storedId = WDTConfigManager.getInstance().stringForKey("defaultStationId");
        }
        if (WDTStringUtils.isValid(storedId)) {
            setStationIdentifier(storedId);
        }
    }

    private void setupConfigFeed() {
        this.configFeed = new WDTConfigurationFeed();
        this.configFeed.setUseLiveData(true);
        this.configFeed.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (arg != null) {
                    JsonObject wrappedObject = (JsonObject) arg;
                    Map<String, Object> newConfig = WDTGsonUtils.mapFromJson(wrappedObject);
                    // A null map, or one equal to the current config, is ignored, so observers
                    // fire only on real changes.
                    if ((newConfig != null) && (!newConfig.equals(WHTMediaConfigManager.this.mediaConfig))) {
                        WHTMediaConfigManager.this.mediaConfig = new WDTMap((Map) newConfig);
                        // The raw JSON is cached under the key that loadCachedConfig reads at the
                        // next start.
                        WDTPrefs.setStringForKey(wrappedObject.toString(), "jsonconfig_2");
                        WDTPrefs.synchronize();
                        WHTMediaConfigManager.this.setChanged();
                        WHTMediaConfigManager.this.notifyObservers();
                    }

                }
            }
        });
    }

    private void loadCachedConfig() {
        String jsonConfig = WDTPrefs.stringForKey("jsonconfig_2");
        // Without a cached copy, the bundled plist/default.json asset is used.
        if (jsonConfig == null) {
            byte[] buffer = WDTFileUtils.readAsset("plist/default.json");
            jsonConfig = new String(buffer);
        }
        if (jsonConfig != null) {
            JsonObject bundleObject = WDTGsonUtils.jsonObjectFromString(jsonConfig);
            Map<String, Object> bundleMap = WDTGsonUtils.mapFromJson(bundleObject);
            if (bundleMap != null) {
                this.mediaConfig = new WDTMap((Map) bundleMap);
            }
        }
    }

    public boolean shouldUnloadFragmentsOnSuspend() {
        return this.unloadFragments;
    }

    public void setUnloadFragmentsOnSuspend(boolean value) {
        this.unloadFragments = value;
    }

    //Hierarchical accessors
    public Map<String, Object> getMediaConfig() { return this.mediaConfig; }

    public WDTMap getInterfaceRootMap() {
        Map wrappedMap = (Map) this.mediaConfig.get("root");
        // Null when the key is missing; otherwise the raw map is wrapped for typed access.
        return (wrappedMap != null) ? new WDTMap(wrappedMap) : null;
    }

    public WDTMap getInterfacePersistentData() {
        Map wrappedMap = (Map) this.mediaConfig.get("persistentData");
        return (wrappedMap != null) ? new WDTMap(wrappedMap) : null;
    }

    public List<Object> getInterfaceSections() {
        // A list of section maps, each with a "name" and an "items" list of item maps.
        return (List) this.mediaConfig.get("sections");
    }

    public WDTMap wdtMapForIndexedSection(int sectionIndex) {
        // List.get throws for an index outside the sections list, so callers keep the index in
        // range.
        Map wrappedMap = (Map) getInterfaceSections().get(sectionIndex);
        return (wrappedMap != null) ? new WDTMap(wrappedMap) : null;
    }

    public WDTMap wdtMapForIndexedItem(int section, int item) {
        WDTMap sectionMap = wdtMapForIndexedSection(section);
        List items = (List) sectionMap.get("items");

        Map wrappedMap = (Map) items.get(item);
        return (wrappedMap != null) ? new WDTMap(wrappedMap) : null;
    }

    //Convenience accessors
    public List<Object> arrayForMediaKey(String key) {
        return (List) this.mediaConfig.get(key);
    }

    public Map<String, Object> dictionaryForMediaKey(String key) {
        return (Map) this.mediaConfig.get(key);
    }

    public JsonArray jsonArrayForMediaKey(String key) {
        List<Object> originalArray = arrayForMediaKey(key);
        // The type tokens give the Gson helpers the generic shape to serialize.
        Type originalType = new TypeToken<ArrayList<Object>>() {}.getType();
        return WDTGsonUtils.arrayListToJson(originalArray, originalType);
    }
    public JsonObject jsonObjectForMediaKey(String key) {
        Map<String, Object> dictionary = dictionaryForMediaKey(key);
        Type originalType = new TypeToken<HashMap<String, Object>>() {}.getType();
        return WDTGsonUtils.mapToJson(dictionary, originalType);
    }

    //Station identifier accessors
    public String stationIdentifier() {
        return this.stationId;
    }

    public void setStationIdentifier(String newStation) {
        WDTDebugUtils.log("setStationIdentifier: + " + newStation);
        // Null always goes through, even when the id is already null; a non-null id goes through
        // only when it differs, e.g. setting the same id twice does nothing the second time.
        if ((newStation == null) ||
                (!newStation.equals(this.stationId))) {
            this.stationId = newStation;
            this.configFeed.setStationId(this.stationId);
            // Clearing the station drops the timer and the config and has the feed load its local
            // config instead.
            if (this.stationId == null) {
                this.refreshTimer = null;
                this.mediaConfig = null;
                this.configFeed.loadLocalMediaConfig();
            }
            else {
                // The timer is created once and reused for later stations; the feed is then
                // refreshed with true, while timer ticks pass false.
                if (this.refreshTimer == null) {
                    this.refreshTimer = new WDTTimer(this, this.refreshInterval, 0, false);
                }
                this.configFeed.refresh(true);
            }
            // The id, null included, is persisted and passed to the push manager as the media
            // partner.
            WDTPrefs.setStringForKey(this.stationId, "MEDIA_STATION_ID");
            WDTPrefs.synchronize();
            WDTPushManager.getInstance().updateMediaPartner(this.stationId, null);
        }
    }

    /**
     * Falls back from the media config to the app config, then to "sidebar" when neither gives a
     * valid name.
     */
    public String rootInterface() {
        String rootInterface = null;
        if (mediaConfig != null) {
            rootInterface = mediaConfig.stringForKey("rootInterface");
        }
        if (rootInterface == null) {
            rootInterface = WDTConfigManager.getInstance().stringForKey("rootInterface");
        }
        if (!WDTStringUtils.isValid(rootInterface)) {
            rootInterface = "sidebar";
        }
        return rootInterface;
    }

    //Runnable
    @Override
    public void run() {
        // Each timer tick refreshes with false, unlike the true used when a station is set.
        if (this.configFeed != null) { this.configFeed.refresh(false); }
    }
}
