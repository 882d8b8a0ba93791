/*
 * Event carrying the request code, permission names and grant results of a permission request,
 * posted on the shared bus by postEvent. Receivers use isRequestCode to pick out their own request
 * and permissionGranted to read the outcome.
 */
package com.valteno.android.core.events;

import android.content.pm.PackageManager;

public class WDTEventPermissionsChanged {
    private int requestCode;
    private String[] permissions;
    private int[] grantResults;

    public static void postEvent(int inRequestCode, String[] inPermissions, int[] inGrantResults) {
        WDTEventPermissionsChanged event = new WDTEventPermissionsChanged(inRequestCode, inPermissions, inGrantResults);
        WDTEventBusHelper.getEventBus().post(event);
    }

    public WDTEventPermissionsChanged(int inRequestCode, String[] inPermissions, int[] inGrantResults) {
        requestCode = inRequestCode;
        // The arrays are stored as given, not copied, so later changes by the caller show through
        // the getters.
        permissions = inPermissions;
        grantResults = inGrantResults;
    }

    /**
     * Only the first grant result is checked, so [GRANTED, DENIED] returns true. A null or empty
     * array counts as not granted.
     */
    public boolean permissionGranted() {
        return grantResults != null &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    public int requestCode() {
        return requestCode;
    }

    public boolean isRequestCode(int inRequestCode) {
        return requestCode == inRequestCode;
    }

    public String[] permissions() {
        return permissions;
    }

    public int[] grantResults() { return grantResults; }
}
