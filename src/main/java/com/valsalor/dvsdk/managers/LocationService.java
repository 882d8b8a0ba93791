/*
 * Caches the newest last known location across the enabled providers for a number of minutes the
 * caller chooses. One synchronized getter serves the cached fix while it is fresh. Otherwise it
 * checks for fine or coarse location permission and scans every enabled provider again. The cached
 * fix and its read time are shared by all callers.
 */
package com.valsalor.dvsdk.managers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.utils.LogsDispatcher;

/**
 * The device's last known location, read again at most every bootstrap "lmrm" minutes. Without a
 * location permission there is none.
 */
public class LocationService {
    private final LogsDispatcher logsDispatcher;
    /**
     * Kept between scans, so a rescan only replaces it with a fix whose timestamp is newer; older
     * provider fixes leave it unchanged.
     */
    private Location location;
    private long readAtMs;

    public LocationService(LogsDispatcher logsDispatcher) {
        this.logsDispatcher = logsDispatcher;
    }

    /**
     * @return the newest last known location of the enabled providers, or null
     */
    public synchronized Location getLocation(Context context, int minimumRefreshMinutes) {
        long now = System.currentTimeMillis();
        // The L suffix keeps the product in long. For example, 5 minutes gives 300000 ms, so a fix
        // read 200000 ms ago is returned as is; 0 or fewer minutes always rescans.
        if (location != null && now - readAtMs < minimumRefreshMinutes * 60000L) {
            return location;
        }
        // Checked only after the cache, so a fix cached earlier is still returned within its
        // window even if permission has since been withdrawn.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
            // Only set when the scan ends without a SecurityException, so after that failure the
            // next call scans again.
            readAtMs = now;
        } catch (SecurityException e) {
            logsDispatcher.dispatchMessage("NO LOCATION PERMISSION", LogLevel.DEBUG);
        }
        return location;
    }
}
