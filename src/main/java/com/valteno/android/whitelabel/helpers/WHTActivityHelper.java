/*
 * Forwards an Activity's lifecycle callbacks to the shared analytics manager and ad manager, so
 * each Activity only has to call the matching static method from its own onCreate, onStart,
 * onResume, onPause, onStop and onDestroy. Ads are resumed in onResume, paused in onPause and
 * removed in onDestroy, so these calls should stay paired with the real lifecycle. On each resume,
 * the Facebook SDK's app-activation event is logged, but only when the remote config's "analytics"
 * object contains a "facebook" key.
 */
package com.valteno.android.whitelabel.helpers;

import android.app.Activity;

import com.facebook.appevents.AppEventsLogger;
import com.google.gson.JsonObject;
import com.valteno.android.ads.WDTAdManager;
import com.valteno.android.analytics.WDTAnalyticsManager;
import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.utils.WDTPlatformUtils;

public class WHTActivityHelper
{
    public static void onCreate(Activity inActivity)
    {
        WDTAnalyticsManager.getInstance().onActivityCreate(inActivity);
    }

    public static void onStart(Activity inActivity)
    {
        WDTAnalyticsManager.getInstance().onActivityStart(inActivity);
    }

    public static void onResume(Activity inActivity)
    {
        WDTAnalyticsManager.getInstance().onActivityResume(inActivity);
        WDTAdManager.getInstance().resume();

        // A missing "analytics" object makes the check false, so the Facebook SDK is never touched
        // without that config.
        JsonObject jsonAnalytics = WDTConfigManager.getInstance().jsonObjectForKey("analytics");
        if (jsonAnalytics != null ? jsonAnalytics.has("facebook") : false) {
            AppEventsLogger.activateApp(inActivity, WDTPlatformUtils.getPackageName());
        }
    }

    public static void onPause(Activity inActivity)
    {
        WDTAnalyticsManager.getInstance().onActivityPause(inActivity);
        WDTAdManager.getInstance().pause();
    }

    public static void onStop(Activity inActivity)
    {
        WDTAnalyticsManager.getInstance().onActivityStop(inActivity);
    }

    public static void onDestroy()
    {
        WDTAdManager.getInstance().remove();
    }
}
