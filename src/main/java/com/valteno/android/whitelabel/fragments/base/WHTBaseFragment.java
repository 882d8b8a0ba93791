/*
 * Base fragment that holds a media configuration map and uses it for analytics, ads and titles.
 * mConfig is filled from the "mediaConfig" arguments entry, or from the interface persistent data
 * under the subclass's tag when the fragment has no arguments. It is also filled from saved
 * instance state when still unset, or directly through setMediaConfig. initMediaConfig stores the
 * map in the arguments, loads it and then calls the initFromMediaConfig hook. onStart inserts ads
 * and onResume records appearance events, and both read the loaded map.
 */
package com.valteno.android.whitelabel.fragments.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.valteno.android.ads.WDTAdManager;
import com.valteno.android.analytics.WDTAnalyticsManager;
import com.valteno.android.application.fragment.WDTBaseSupportFragment;
import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.gui.WHTIndexPath;
import com.valteno.android.whitelabel.interfaces.base.WHTInterfaceListener;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

import java.io.Serializable;
import java.util.Map;

/**
 * Provides common methods and properties used by all fragments.
 */
public abstract class WHTBaseFragment extends WDTBaseSupportFragment {

    /**
     * Key used both in the arguments bundle and in the saved instance state bundle.
     */
    public static final String ARG_MEDIA_CONFIG = "mediaConfig";

    public static final String KEY_ICON = "image";
    public static final String KEY_TITLE = "title";
    public static final String KEY_CLASS = "class";
    public static final String KEY_ANALYTICS = "analytics";

    /**
     * Stays true until setAsDetailView is called; isSummaryView reports it.
     */
    private boolean summaryView = true;
    private boolean headerBarVisible = true;

    protected WHTInterfaceListener mInterfaceListener;
    protected WDTMap mConfig;

    private WHTIndexPath indexPath;

    // Media Fragment Calls //

    private static void setMediaConfigArgument(Fragment frag, WDTMap inConfig) {
        // Nothing is stored when the fragment or config is null. Existing arguments are reused, so
        // their other entries survive.
        if (frag != null && inConfig != null) {
            Bundle args = frag.getArguments();
            if (args == null) {
                args = new Bundle();
            }
            args.putSerializable(ARG_MEDIA_CONFIG, inConfig);
            frag.setArguments(args);
        }
    }

    /**
     * Retrieves a string from the media config stored in the fragment's arguments
     *
     * @param frag The fragment to retrieve the media config from
     * @param key  The key for the data to retrieve
     */
    private static String getMediaConfigArgument(Fragment frag, String key) {

        // Reached only when mConfig is null, and reads the key straight from the arguments copy.
        // The stored value must be a string, or the cast throws ClassCastException.
        Bundle args = frag.getArguments();
        if (args != null) {
            Serializable configSerializable = args.getSerializable(ARG_MEDIA_CONFIG);
            if (configSerializable != null) {
                return (String) new WDTMap((Map<String, Object>) configSerializable).get(key);
            }
        }
        return null;
    }

    // Fragment Life Cycle //

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Subclasses that override saveInstanceState write into the same bundle after the
        // superclass has saved its own state.
        saveInstanceState(outState);
    }

    //Makes use of the serializable interface to write our state data out or read it in.
    protected void saveInstanceState(Bundle inInstanceState) {
        // A null config is stored as a null entry, which restoreInstanceState then ignores.
        if (inInstanceState != null) {
            // Save serializable media config
            inInstanceState.putSerializable(ARG_MEDIA_CONFIG, mConfig);
        }
    }

    protected void restoreInstanceState(Bundle inInstanceState) {
        // A config already held in mConfig is kept; the saved copy only fills an empty one.
        if (inInstanceState != null && mConfig == null) {
            // Retrieve media config from serializable object
            Serializable configSerializable = inInstanceState.getSerializable(ARG_MEDIA_CONFIG);
            if (configSerializable != null) {
                mConfig = new WDTMap((Map<String, Object>) configSerializable);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ads are inserted on every start, not only the first.
        loadAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Two appearance events are recorded on each resume; both are dropped when the config has
        // no "analytics" object.
        trackEvent("appear");
        trackEvent("appearEvent");
    }

    //Called when our Activity is created in code. This is where we restore our state.
    @Override
    public void onActivityCreated(Bundle inInstanceState) {
        super.onActivityCreated(inInstanceState);
        // Restores the config only after the superclass has handled the bundle; a null bundle on
        // first creation leaves mConfig as it is.
        restoreInstanceState(inInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration inNewConf) {
        super.onConfigurationChanged(inNewConf);
    }

    // Sub-Class Listener //

    public void setInterfaceListener(WHTInterfaceListener inListener) {
        mInterfaceListener = inListener;
    }

    // Fragment Configuration //

    public void setIndexPath(WHTIndexPath inIndexPath) {
        indexPath = inIndexPath;
    }

    public WHTIndexPath indexPath() {
        return indexPath;
    }

    public void setAsDetailView() {
        // summaryView is private, and nothing in this class sets it back to true.
        summaryView = false;
    }

    public void setAsDetailViewWithNoHeaderBar() {
        this.setAsDetailView();
        headerBarVisible = false;
    }

    public boolean isSummaryView() {
        return summaryView;
    }


    // Fragment Config Getters
    public String getMediaConfigTitle() {
        return getMediaConfigKey(KEY_TITLE);
    }

    public String getMediaConfigIcon() {
        return getMediaConfigKey(KEY_ICON);
    }

    public String getMediaConfigClass() {
        return getMediaConfigKey(KEY_CLASS);
    }

    // Fragment Configuration //

    /**
     * Sets up a fragment for presenting its content using the configuration settings stored in the mediaConfig map.
     */
    public void initMediaConfig(WDTMap inConfig) {
        // Order matters: the arguments must hold the config before loadMediaConfig reads them, and
        // initFromMediaConfig runs only once mConfig is loaded. A null config is not stored, so
        // the config then comes from whatever arguments already exist.
        setMediaConfigArgument(this, inConfig);
        loadMediaConfig();
        initFromMediaConfig();
    }

    private void loadMediaConfig() {

        // Grab config from arguments, otherwise from the persistent interface data
        Bundle args = getArguments();
        // The persistent data is consulted only when the fragment has no arguments bundle at all.
        // A bundle without the config entry leaves mConfig unchanged.
        if (args != null) {
            Serializable configSerializable = args.getSerializable(ARG_MEDIA_CONFIG);
            if (configSerializable != null) {
                mConfig = new WDTMap((Map<String, Object>) configSerializable);
            }
        } else {
            // Subclasses supply the tag that selects their entry in the persistent interface data.
            String tag = getMediaConfigTag();
            WDTMap interfacePersistentData = WHTMediaConfigManager.getInstance().getInterfacePersistentData();

            if (interfacePersistentData != null) {
                mConfig = interfacePersistentData.mapForKey(tag);
            }
        }

        // Every successful load also hands the config to the analytics manager as JSON.
        if (mConfig != null) {
            JsonObject json = WDTGsonUtils.mapToJson(mConfig);
            WDTAnalyticsManager.getInstance().setFragmentConfig(json);
        }
    }

    /**
     * Hook for subclasses, called by initMediaConfig once the config is loaded; it is empty by
     * default.
     */
    protected void initFromMediaConfig() {

    }

    public WDTMap getMediaConfig() {
        return mConfig;
    }

    public JsonObject getMediaConfigJson() {

        JsonObject res = null;

        if (mConfig != null) {
            res = WDTGsonUtils.mapToJson(mConfig);
        }

        return res;
    }

    public void setMediaConfig(WDTMap inConfig) {
        mConfig = inConfig;
    }

    public abstract String getMediaConfigTag();

    public JsonObject analyticsConfig() {
        // Requires mConfig to be non-null; trackEvent checks this before calling.
        return mConfig.jsonObjectForKey(KEY_ANALYTICS);
    }

    public void trackEvent(String inEvent) {
        if (mConfig != null) {
            JsonObject json = analyticsConfig();
            if (json != null) {
                // Events go out only when the config holds an "analytics" object; this form passes
                // null for the custom items.
                WDTAnalyticsManager.getInstance().trackEvent(inEvent, json, null);
            }
        }
    }

    public void trackEvent(String inEvent, JsonObject inCustomItems) {
        if (mConfig != null) {
            JsonObject json = analyticsConfig();
            if (json != null) {
                WDTAnalyticsManager.getInstance().trackEvent(inEvent, json, inCustomItems);
            }
        }
    }

    /**
     * Gets string values directly from the media config map.
     * If no media config exists, then getMediaConfigArgument is called
     */
    public String getMediaConfigKey(String inKey) {

        WDTMap mediaConfig = getMediaConfig();
        if (mediaConfig != null) {
            // Values are cast to String, so a key holding another type throws ClassCastException.
            return (String) mediaConfig.get(inKey);
        } else {
            return getMediaConfigArgument(this, inKey);
        }
    }

    /**
     * Retrieves an instance key built from the given key and the media config title.
     */
    public String getInstanceKey(String inKey) {
        String instanceName = this.getMediaConfigTitle();
        // Appends the title to the key: key "units" with title "Radar" gives "unitsRadar", and
        // with no title the key alone is returned.
        return String.format("%s%s", inKey, (instanceName == null ? "" : instanceName));
    }

    public void loadAd() {

        // Ads need both the feature flag to allow them and an "ads" map in the config; otherwise
        // nothing is inserted.
        boolean adsAllowed = !WHTFeatureManager.getInstance().areAdsHidden();

        WDTMap mediaConfig = getMediaConfig();
        if (mediaConfig != null && adsAllowed) {
            Map<String, Object> frontPageAds = (Map<String, Object>) mediaConfig.get("ads");

            if (frontPageAds != null) {
                WDTAdManager.getInstance().insert(this.getActivity(), this, R.id.adViewLayout, frontPageAds);
            }
        }
    }
}
