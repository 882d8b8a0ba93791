/*
 * Sets the build flags inherited from the base build info and derives the push API key from the
 * config manager. initialize must run before init, since init reads USE_PRODUCTION_URLS.
 */
package com.valteno.android.whitelabel.application;

import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.utils.WDTBuildInfo;
import com.valteno.android.utils.WDTStringUtils;

import java.util.Date;
import java.util.GregorianCalendar;

public class WHTConfig extends WDTBuildInfo {
  // Enable logging
  public static final boolean ENABLE_LOGGING = false;
  
  // Third-party API keys
  public static final String FLURRY_API_KEY = "";
  public static String PUSH_API_KEY = null;

  public static void initialize() {
    // General settings
    DEVELOP_MODE = false;
    USE_PRODUCTION_URLS = true;
    LICENSING_ACTIVE = false;
  }

  public static void init() {
    // Configure keys dependent on the USE_PRODUCTION_URLS value
    final WDTConfigManager cfgMgr = WDTConfigManager.getInstance();
    PUSH_API_KEY = cfgMgr.stringForKey("alertApiKeyStaging");

    // The staging key is kept only when production URLs are off and the staging value is
    // non-empty; otherwise the production key replaces it.
    if (USE_PRODUCTION_URLS || WDTStringUtils.isEmpty(PUSH_API_KEY)) {
      PUSH_API_KEY = cfgMgr.stringForKey("alertApiKey");
    }
  }

  public static boolean timeBombExpired() {
    boolean result;

    // The expiry check applies only in develop mode; release builds never expire.
    if (DEVELOP_MODE) {
      final Date today = new GregorianCalendar().getTime();
      final Date expirationDate = new GregorianCalendar(2015, 11, 1).getTime();
      
      result = today.after(expirationDate);
    } else {
      result = false;
    }

    return result;
  }
}
