/*
 * Wraps one shared Jalvilix SDK for the app and forwards its data and video events to one
 * registered listener of each kind. The SDK is built lazily: every getInstance call runs initSdk,
 * which does nothing once the SDK exists. It creates the SDK config, applies Nielsen analytics
 * settings and the media ad tag to it, then gets the SDK with this object as both event listeners.
 * onResume and onPause keep a count of active users. onDestroy releases the SDK only when that
 * count is zero, and the next getInstance builds it again.
 */
package com.valteno.android.whitelabel.managers;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.JalvilixSDKException;
import com.google.gson.JsonObject;
import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTResourceUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton wrapper around the Jalvilix SDK. It forwards SDK data and video events to at most one
 * listener of each kind.
 */
public class WHTJalvilixManager implements JalvilixGlobals.JalvilixDataEventListener, JalvilixGlobals.JalvilixVideoEventListener {

    public static synchronized WHTJalvilixManager getInstance() {
        if (instance == null) {
            instance = new WHTJalvilixManager();
        }
        // Runs on every call, not just the first, so an SDK released by onDestroy is recreated
        // here.
        instance.initSdk();
        return instance;

    }

    private WHTJalvilixManager() {
    }

    /**
     * Uses the same test that decides whether applyNielsenConfig changes anything: an "analytics"
     * object containing a "nielsen" object.
     */
    public static boolean hasNielsen() {
        boolean result = false;

        WDTConfigManager configManager = WDTConfigManager.getInstance();
        JsonObject analytics = configManager.jsonObjectForKey("analytics");
        if (analytics != null) {
            JsonObject nielsen = WDTGsonUtils.objectForKey(analytics, "nielsen");
            if (nielsen != null) {
                result = true;
            } //endif

        } //endif

        return result;
    }

    public static void setAdTag(String inAdTag) {
        // A null tag or a missing config instance leaves the config unchanged.
        if (inAdTag == null) {
            return;
        } //endif

        JalvilixConfig config = JalvilixConfig.getInstance();
        if (config == null) {
            return;
        }

        JalvilixConfig.PluginConfig plugin = config.plugin;
        if (plugin != null) {
            // The DFP plugin is enabled before its ad tag URL is set.
            plugin.enablePlugin(JalvilixConfig.Plugin.dfp);
        } // endif

        JalvilixConfig.DFPConfig dfpSettings = config.dfp;
        if (dfpSettings != null) {
            dfpSettings.setDFPClientParam(JalvilixConfig.DFPClientParam.adTagUrl, inAdTag);
        } // endif

    }

    ///////////////////
    //               //
    // Managers      //
    //               //
    ///////////////////
    private void initSdk() {

        // Guard that makes repeated getInstance calls cheap once the SDK exists.
        if (sdk != null) {
            return;
        } //endif

        try {

            Context context = WDTResourceUtils.appContext();
            JalvilixConfig.createNew(context, "YOUR_JALVILIX_ACCESS_KEY", "YOUR_JALVILIX_SECRET_KEY", new JSONObject());
            // Both helpers edit JalvilixConfig.getInstance, so they must follow createNew. The SDK
            // is fetched last, after plugins and params are set.
            applyNielsenConfig();
            applyMediaAdTag();
            // Registers this object for both event kinds; the forwarding methods below pass events
            // on to the listeners set here.
            sdk = JalvilixSDK.getInstance(context,this,this);

        } catch (JalvilixSDKException jalvilixEx) {
            // Log it...
            jalvilixEx.printStackTrace();
        } // endtry/catch
    }



    private void applyMediaAdTag() {
        // Get the ad tag from the media config
        WHTMediaConfigManager configManager = WHTMediaConfigManager.getInstance();
        Map<String, Object> config = configManager.getMediaConfig();
        if (config != null) {
            // A non-String value throws ClassCastException; a missing one is null, which setAdTag
            // ignores.
            String adTag = (String) config.get("jalvilixAdTag");
            setAdTag(adTag);
        } //endif

    }

    private void applyNielsenConfig() {
        WDTConfigManager configManager = WDTConfigManager.getInstance();
        JsonObject analytics = configManager.jsonObjectForKey("analytics");
        // Each missing stage in the config returns early, leaving Nielsen off.
        if (analytics == null) {
            return;
        } //endif

        JsonObject nielsen = WDTGsonUtils.objectForKey(analytics, "nielsen");
        if (nielsen == null) {
            return;
        } //endif

        // Values missing from the nielsen object are passed to the SDK as null.
        String appId = WDTGsonUtils.stringForKey(nielsen, "appId");
        String appName = WDTGsonUtils.stringForKey(nielsen, "appName");
        String versionString = WDTPlatformUtils.getVersionString();
        String sfCode = WDTGsonUtils.stringForKey(nielsen, "sfCode");

        JalvilixConfig config = JalvilixConfig.getInstance();
        if (config == null) {
            return;
        }

        JalvilixConfig.PluginConfig plugin = config.plugin;
        if (plugin != null) {
            plugin.enablePlugin(JalvilixConfig.Plugin.nielsentvr);
        } // endif

        JalvilixConfig.NielsenTVRConfig nielsenSettings = config.nielsenTVR;
        if (nielsenSettings != null) {
             nielsenSettings.setNielsenTVRParam (JalvilixConfig.NielsenParam.app_id, appId);
            nielsenSettings.setNielsenTVRParam (JalvilixConfig.NielsenParam.app_version, versionString);
            nielsenSettings.setNielsenTVRParam (JalvilixConfig.NielsenParam.app_name, appName);
            nielsenSettings.setNielsenTVRParam (JalvilixConfig.NielsenParam.sf_code, sfCode);
        } // endif

    }


    public JalvilixSDK jalvilixSDK() {
        return sdk;
    }
    /**
     * Null when the SDK is not set up or the lookup throws.
     */
    public String nielsenOptOutUrl() {
        String result = null;
        if (sdk != null) {
            try {
                result = sdk.analytics.getNielsenUserOptOutUrl();
            } catch (Exception e) {
                e.printStackTrace();
            } // endtry/catch
        } // endif

        return result;
    }
    public void setDataEventListener(JalvilixGlobals.JalvilixDataEventListener inListener) {
        // Replaces any earlier listener; only one is kept.
        dataListener = inListener;
    }
    public void setVideoEventListener(JalvilixGlobals.JalvilixVideoEventListener inListener) {
        videoListener = inListener;
    }
    public void setNielsenOptOutUrl(String inOptOutUrl) {
        // Requires an initialized SDK; with sdk null this throws NullPointerException.
        sdk.analytics.setNielsenUserOptOutUrl(inOptOutUrl);
    }

    //////////////////////
    //                  //
    // Delegate Methods //
    //                  //
    //////////////////////
    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent evt, String inUrl, Bundle inData) {
        // With no listener set, the event is reported as unhandled.
        if (dataListener != null) {
            return dataListener.onDataEvent(evt,inUrl,inData);
        } // endif

        return false;
    }
    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent evt, Bundle inData ) {
        if (videoListener != null) {
            return videoListener.onVideoEvent(evt, inData);
        } //endif

        return false;
    }


    //////////////
    //          //
    // Fragment //
    // Support  //
    //          //
    //////////////
    public void onPause() {
        // The count is updated even when the SDK is null, so later resumes and pauses stay
        // balanced.
        --activeCount;
        if (sdk != null) {
            sdk.onPause();
        } // endif
    }
    public void onResume() {
        ++activeCount;
        if (sdk != null) {
            sdk.onResume();
        } // endif
    }
    public void onDestroy() {
        // Any nonzero count blocks teardown. For example, two resumes and one pause leave 1, so
        // destroy is skipped.
        if (sdk != null && activeCount == 0) {
            sdk.onDestroy();
            // Clearing sdk lets initSdk build a fresh one on the next getInstance.
            sdk = null;
        } // endif
    }

    private static WHTJalvilixManager instance;
    private JalvilixSDK sdk;
    private JalvilixGlobals.JalvilixDataEventListener dataListener;
    private JalvilixGlobals.JalvilixVideoEventListener videoListener;
    /**
     * Net number of resumes minus pauses.
     */
    private int activeCount = 0;

}
