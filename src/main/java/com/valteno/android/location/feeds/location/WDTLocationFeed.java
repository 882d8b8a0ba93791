/*
 * Base for feeds tied to a single point: it stores the location and refuses to refresh when none
 * is set. Changing the location resets the update time and status, then refreshes at once if the
 * app is in the foreground.
 */
package com.valteno.android.location.feeds.location;

import com.valteno.android.core.application.WDTApplicationStateService;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.location.feeds.WDTFeed;

/**
 * Base class for location-based feeds.
 */

public abstract class WDTLocationFeed extends WDTFeed {
    protected WDTLatLng mLocation;

    public WDTLocationFeed(WDTLatLng inLocation) {
        mLocation = inLocation;
    }

    public void setLocation(WDTLatLng inLocation) {
        mLocation = inLocation;
        // Puts the last-update time in the distant past so data for the old location is treated as
        // stale.
        mLastUpdated = WDTDate.distantPast();
        mStatus = WDTFeed.EnumFeedStatus.DONE;

        if (WDTApplicationStateService.inForeground()) {
            refresh(false);
        }
    }

    @Override
    public void refresh(boolean inForceRefresh) {
        if (mLocation != null) {
            super.refresh(inForceRefresh);
        } else {
            // With no location no request is made; the error goes to the subclass parser as if a
            // request had failed.
            parseObject(null, "Location is not set.");
        }
    }
}
