package com.valteno.android.whitelabel.application;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valteno.android.core.managers.WDTPermissionsManager;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.whitelabel.prefs.WHTPrefsHelper;

/**
 * On boot, restarts background location tracking only if the user enabled it, location services
 * are available and fine location permission is granted.
 */
public class WHTBootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    
    // Start tracking service
    final boolean bgTracking = WHTPrefsHelper.getBackgroundTracking();
    final boolean hasGooglePlay = WDTLocationManager.getInstance().locationServicesAvailable();
    
    // Check permissions
    final WDTPermissionsManager permMgr = WDTPermissionsManager.getInstance();
    final boolean hasPermissions = permMgr.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    
    if (bgTracking && hasGooglePlay && hasPermissions) {
      WDTLocationManager.startTrackingService();
    }
  }
}
