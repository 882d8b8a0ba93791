/*
 * Boots the white-label app and answers the push library's callbacks. onCreate sets build flags
 * and push keys first. It then brings up push, preferences, features, speech, ads, analytics,
 * social sign-in and media configuration, plus an image loader that sends each URI through the
 * server setting's rewrite. Resume and suspend pass foreground changes to location and analytics.
 * When the push library reports the device registered, onDeviceRegistered refreshes locations,
 * sends the default alert types until an update succeeds, sets the media partner and subscribes
 * lightning alerts.
 */
package com.valteno.android.whitelabel.application;

import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valteno.android.ads.WDTAdManager;
import com.valteno.android.analytics.WDTAnalyticsManager;
import com.valteno.android.application.WDTBaseApplication;
import com.valteno.android.common.social.WDTFacebookAuthenticator;
import com.valteno.android.common.social.WDTTwitterAuthenticator;
import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.WDTLocationSerializer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.valteno.android.media.audio.WDTTextToSpeech;
import com.valteno.android.networking.WDTServerSetting;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.managers.WHTConfigManager;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;
import com.valteno.android.whitelabel.managers.WHTLoginManager;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;
import com.valteno.android.whitelabel.prefs.WHTPrefsHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WHTApplication extends WDTBaseApplication implements WDTPushManager.WDTPushLibListener {
  @Override
  public void onCreate() {
    super.onCreate();
    // initialize must run before init, because init picks the staging or production push key from
    // USE_PRODUCTION_URLS, which initialize sets; both run before the push manager is initialized.
    WHTConfig.initialize();
    WHTConfig.init();
    
    WDTPushManager.getInstance().initialize(this);
    WHTPrefsHelper.initialize(this);
    WHTFeatureManager.getInstance();
    WDTTextToSpeech.getInstance().startup(this);

    // Read account dictionaries from local config
    final JsonObject adAccountDict = WDTConfigManager.getInstance().jsonObjectForKey("ads");
    final JsonObject anAcctDict = WDTConfigManager.getInstance().jsonObjectForKey("analytics");
    // Either dictionary may be missing from the local config, and the matching manager is then
    // given no account dictionary.
    if (adAccountDict != null) {
      WDTAdManager.getInstance().setAccountDictionary(adAccountDict);
    }
    if (anAcctDict != null) {
      WDTAnalyticsManager.getInstance().setAccountDictionary(this, anAcctDict);
    }
    // Configure account keys
    WDTFacebookAuthenticator.getInstance();
    WDTTwitterAuthenticator.getInstance();

    // initialize media configuration
    WHTMediaConfigManager.getInstance();

    // Images load through the server setting, as the HTTP clients do. Picasso keeps one instance
    // per process, so a second start in the same process finds it already set.
    try {
      Picasso.setSingletonInstance(new Picasso.Builder(this).requestTransformer(new Picasso.RequestTransformer() {
        @Override
        public Request transformRequest(Request inRequest) {
          // Requests built without a URI pass through unchanged; otherwise the URI string is
          // rewritten by the server setting and parsed back into the request.
          return (inRequest.uri == null) ? inRequest
                  : inRequest.buildUpon().setUri(Uri.parse(WDTServerSetting.rewrite(inRequest.uri.toString()))).build();
        }
      }).build());
    } catch (IllegalStateException e) {
      // Already set in this process.
    }
  }
  
  @Override
  public Class<?> getMainActivityClass() {
    return WHTMainActivity.class;
  }
  
  @Override
  public void onApplicationResume() {
    super.onApplicationResume();
    WDTLocationManager.getInstance().appDidEnterForeground(this);
    WDTAnalyticsManager.getInstance().onApplicationResume(this);
    
    // Login checking starts on each resume, but only when the config requires authentication.
    if (WHTConfigManager.authenticationRequired()) {
      WHTLoginManager.getInstance().startCheckingLogin();
    }
  }

  @Override
  public void onApplicationSuspend() {
    super.onApplicationSuspend();
    WDTLocationManager.getInstance().appDidEnterBackground(this);
    WDTAnalyticsManager.getInstance().onApplicationSuspend(this);
  }
  
  @Override
  public JsonArray defaultAlertTypes() {
    // Starts from the list that is both configured and available, then appends the two
    // feature-gated types, so a feature that is turned off leaves its type out of the defaults.
    JsonArray alertTypes = legacyDefaultAlertTypes();
    
    if (WHTFeatureManager.getInstance().areHeavyRainAlertsAllowed()) {
      alertTypes.add("WDT_HEAVY_RAIN");
    }
    
    if (WHTFeatureManager.getInstance().areTropicalThreatAlertsAllowed()) {
      alertTypes.add("WDT_TROPICAL_THREAT");
    }
    
    return alertTypes;
  }
  
  public JsonArray legacyDefaultAlertTypes() {
    final List<String> defaultTypes = WHTConfigManager.defaultNotifications();
    final List<String> availableTypes = WHTFeatureManager.getInstance().availableAlertTypes();
    
    JsonArray result;
    // A null or empty default list means all available types; otherwise the result is the
    // intersection, e.g. defaults [A, B, B] and available [B, C] give [B]. Going through a HashSet
    // drops duplicates and does not keep the configured order.
    if (defaultTypes == null || defaultTypes.size() == 0) {
      // Empty set, add all types that are available
      result = WDTGsonUtils.arrayListToJson(availableTypes);
    } else {
      final Set<String> set = new HashSet<String>(defaultTypes);

      // Remove all types not in available
      set.retainAll(availableTypes);

      result = WDTGsonUtils.arrayListToJson(new ArrayList<String>(set));
    }
    
    return result;
  }

  @Override
  public JsonArray defaultAlertLocations() {
    JsonArray result;
    
    final WDTLocationManager locationMgr = WDTLocationManager.getInstance();
    
    // Only the manager's static locations are serialized into the alert defaults.
    result = WDTLocationSerializer.serializeArray(locationMgr.getStaticLocations());
    
    return result;
  }

  @Override
  public void onDeviceRegistered() {
    // Refresh locations 
    WDTLocationManager.getInstance().refreshLocations(null);
    
    // Default alert settings, if necessary
    addDefaultAlerts();
    
    // Set the media partner 
    final String mediaStation = WDTPrefs.stringForKey("MEDIA_STATION_ID");
    // The partner is sent only when a station id was stored earlier; with none, the push side is
    // left as it is.
    if (mediaStation != null) {
      WDTPushManager.getInstance().updateMediaPartner(mediaStation, null);
    }
    
    // Update lightning alerts if we have any stored
    if (WHTFeatureManager.getInstance().isLightningAllowed()) {
      final WDTConfigManager configMgr = WDTConfigManager.getInstance();
      final boolean requiresReg = configMgr.booleanForKey("lightningRequiresRegistration");
      final boolean isRegistered = WDTStringUtils.isValidEmail(WHTPrefsHelper.lightningRegistrationEmail());
      
      // An email is needed only when the config flag asks for one; a stored address that is not a
      // valid email counts as unregistered, so nothing is subscribed.
      if ((requiresReg == false) || isRegistered) {
        // Either no registration needed, or we fulfill requirements. Go ahead and subscribe.
        final int lightningRadius = WHTPrefsHelper.getLightningRadiusKilometers();
        WDTPushManager.getInstance().enableLightningAlertsWithRadius(lightningRadius, null, null);
      }
    }
  }

  @Override
  public void onDeviceMigrated() {
    // No action on migration
  }

  public void addDefaultAlerts() {
    // Check if we have adjusted the alerts already
    if (WHTPrefsHelper.defaultAlertsSet() == false) {
      final JsonArray alertArray = defaultAlertTypes();
      
      WDTPushManager.getInstance().updateTypes(alertArray, new WDTPushManager.WDTPushCallback() {
        @Override
        public void onResponse(JsonObject inJson, IOException inResult) {
          // A null IOException is the only success signal checked; the response JSON is not read.
          boolean success = (inResult == null);
          if (success) {
            WHTPrefsHelper.setDefaultAlertsSet(true);
          }
        }
      });
    }
  }
}
