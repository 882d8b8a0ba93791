/*
 * Singleton that checks and requests single Android runtime permissions. requestPermissions either
 * reports a grant right away, offers a rationale, or asks the system, and when it asks, the
 * callback is parked in a map under the request code. processPermissions takes the system's
 * answer, posts a WDTEventPermissionsChanged event and then fires and removes the parked callback.
 * A callback therefore fires only when processPermissions is later called with the same request
 * code.
 */
package com.valteno.android.core.managers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.valteno.android.core.events.WDTEventPermissionsChanged;
import com.valteno.android.utils.WDTPlatformUtils;

import java.util.HashMap;
import java.util.Map;

public final class WDTPermissionsManager {
    public static final String PERMISSION_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String PERMISSION_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String PERMISSION_ACCOUNTS = Manifest.permission.GET_ACCOUNTS;

    public interface PermissionCallback {
        void onPermissionGranted(String inPermission, int inRequestCode);
        void onShowPermissionRationale(String inPermission, int inRequestCode);
        void onPermissionDenied(String inPermission, int inRequestCode);
    }

    private static WDTPermissionsManager instance;

    /**
     * Pending callbacks keyed by request code. A second request with the same code before its
     * answer arrives replaces the earlier callback.
     */
    private Map<Integer, PermissionCallback> callbacks = new HashMap<>();

    //region Singleton Pattern
    private WDTPermissionsManager() {
    }

    public static synchronized WDTPermissionsManager getInstance() {
        if (instance == null) {
            instance = new WDTPermissionsManager();

            //Perform any needed initialization
            instance.initialize();
        }
        return instance;
    }

    //endregion

    private void initialize() {
    }

    public boolean hasPermission(Context inContext, String inPermission) {
        boolean result = false;
        // A null context or permission gives false.
        if ((inContext != null) && (inPermission != null)) {
            int currentStatus = ContextCompat.checkSelfPermission(inContext, inPermission);
            // Below Marshmallow, permissions are granted at install time, so the runtime check
            // result is ignored and the answer is true.
            boolean preMarshmellow = !WDTPlatformUtils.hasMarshmellow();
            if (preMarshmellow || currentStatus == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
        }
        return result;
    }

    public void requestPermissions(Activity inActivity, String inPermission,
                                   int inRequestCode, boolean inAlwaysRequest,
                                   PermissionCallback inCallback) {
        // A null activity with a callback only reports denial. With no callback, the answer
        // arrives only through the WDTEventPermissionsChanged event that processPermissions posts.
        final boolean canRequestPermission = (inActivity != null) || (inCallback != null);

        if (canRequestPermission) {
            if (inActivity == null) {
                inCallback.onPermissionDenied(inPermission, inRequestCode);
                return;
            }
            int currentStatus = ContextCompat.checkSelfPermission(inActivity, inPermission);
            boolean preMarshmellow = !WDTPlatformUtils.hasMarshmellow();
            // True when the user has denied the permission before and the system suggests
            // explaining why it is needed.
            boolean showPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(inActivity, inPermission);

            if (preMarshmellow || currentStatus == PackageManager.PERMISSION_GRANTED) {
                if (inCallback != null) {
                    inCallback.onPermissionGranted(inPermission, inRequestCode);
                }
            } else {
                if (showPermissionRationale) {
                    // inAlwaysRequest skips the rationale and goes straight to the system dialog.
                    // Without it, the caller is told to show a rationale and nothing is requested.
                    if (inAlwaysRequest) {
                        requestSystemPermission(inActivity, inPermission,
                                inRequestCode, inCallback);
                    } else if (inCallback != null) {
                        inCallback.onShowPermissionRationale(inPermission, inRequestCode);
                    }
                } else {
                    // No rationale is indicated, so the system is asked directly.
                    requestSystemPermission(inActivity, inPermission,
                            inRequestCode, inCallback);
                }
            }
        }
    }

    private void requestSystemPermission(Activity inActivity, String inPermission,
                                         int inRequestCode, PermissionCallback inCallback) {
        // Stored before the request so that processPermissions can find it. A null callback is
        // stored as well, and processPermissions skips it.
        callbacks.put(inRequestCode, inCallback);

        String[] permissions = new String[]{inPermission};
        ActivityCompat.requestPermissions(inActivity, permissions, inRequestCode);
    }

    public void processPermissions(int inRequestCode,
                                   String[] inPermissions,
                                   int[] inPermissionResults) {
        // The event is posted for every answer, even when no callback is waiting for this code.
        WDTEventPermissionsChanged.postEvent(inRequestCode, inPermissions, inPermissionResults);

        PermissionCallback callback = this.callbacks.get(inRequestCode);

        if (callback != null) {
            // One permission is requested at a time, so only the first entry is examined. An
            // interrupted request comes back with empty arrays and is reported as denied.
            String permission = inPermissions.length > 0 ? inPermissions[0] : null;
            if (permissionGranted(inPermissionResults, 0)) {
                callback.onPermissionGranted(permission, inRequestCode);
            } else {
                callback.onPermissionDenied(permission, inRequestCode);
            }
            // Removed after firing, so a repeated answer with the same code does not call it
            // twice.
            this.callbacks.remove(inRequestCode);
        }
    }

    public boolean permissionGranted(int[] inPermissionResults, int inPermissionIndex) {
        // Checks bounds first, so a null or too-short array gives false rather than an exception.
        return inPermissionResults != null
                && inPermissionResults.length > inPermissionIndex
                && inPermissionResults[inPermissionIndex] == PackageManager.PERMISSION_GRANTED;
    }
}
