/*
 * Wraps WDTPrefs for two settings, background tracking and unit system; each setter stages the
 * value and starts an asynchronous write.
 */
package com.valteno.android.core.prefs;

import com.valteno.android.core.units.WDTUnitFormatter;

public final class WDTPrefsHelper {

    public static boolean getBackgroundTracking() {
        return WDTPrefs.booleanForKey( WDTPrefKeys.KEY_BACKGROUND_TRACKING );
    }

    public static void setBackgroundTracking( boolean inTrackLocation) {
        WDTPrefs.setBooleanForKey(inTrackLocation, WDTPrefKeys.KEY_BACKGROUND_TRACKING );
        // Starts an asynchronous write of every edit staged on the shared WDTPrefs editor, not
        // just this one.
        WDTPrefs.synchronize();
    }

    public static String getUnitSystem() {
        // If nothing is stored, falls back to the unit system for the device locale.
        return WDTPrefs.stringForKeyWithDefault(WDTPrefKeys.KEY_UNIT_SYSTEM, WDTUnitFormatter.localeUnitSystem());
    }

    public static void setUnitSystem( String inUnitSystem ) {
        // Any other value, null included, is silently ignored and the stored setting stays.
        if ("us".equals(inUnitSystem) || "metric".equals(inUnitSystem)) {
            WDTPrefs.setStringForKey(inUnitSystem, WDTPrefKeys.KEY_UNIT_SYSTEM);
            WDTPrefs.synchronize();
        }
    }

    public static boolean useMetricUnits() {
        return "metric".equals(getUnitSystem());
    }
}
