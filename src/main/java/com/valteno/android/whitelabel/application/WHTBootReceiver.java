/*
 * Runs on the boot broadcast and restarts background location tracking only when the stored
 * setting enables it, Play services report SUCCESS and fine location permission is held.
 */
package com.valteno.android.whitelabel.application;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.valteno.android.core.managers.WDTPermissionsManager;
import com.valteno.android.core.prefs.WDTPrefsHelper;
import com.valteno.android.location.WDTLocationManager;

public class WHTBootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    
    // Start tracking service
    // The stored setting and Play services themselves: the tracking service is not bound yet at boot.
    final boolean bgTracking = WDTPrefsHelper.getBackgroundTracking();
    final boolean hasGooglePlay = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    
    // Check permissions
    final WDTPermissionsManager permMgr = WDTPermissionsManager.getInstance();
    // Only fine location is checked, so coarse permission alone does not start tracking.
    final boolean hasPermissions = permMgr.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    
    // If any of the three checks fails nothing is started, and nothing here tries again later.
    if (bgTracking && hasGooglePlay && hasPermissions) {
      WDTLocationManager.startTrackingService();
    }
  }
}
