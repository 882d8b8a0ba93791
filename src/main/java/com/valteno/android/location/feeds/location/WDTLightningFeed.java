package com.valteno.android.location.feeds.location;

import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.location.maps.lightning.WDTLightningStrike;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Feed of the recent lightning strikes near a location. The location is in a lightning alert while
 * its last strike is younger than the all-clear time. Nothing is fetched while lightning is not
 * allowed.
 */
public class WDTLightningFeed extends WDTLocationFeed {

    /** The alert radius (km) and all-clear time (minutes) that lightning alerts default to. */
    private static final String ALERT_RADIUS_KM = "13";
    private static final int ALL_CLEAR_MINUTES = 30;

    private static boolean lightningAllowed = false;

    private String locationId;
    private WDTDate lastStrikeDate;

    public WDTLightningFeed(WDTLatLng inLocation) {
        super(inLocation);
    }

    public static void setLightningAllowed(boolean inValue) {
        lightningAllowed = inValue;
    }

    public void setLocationId(String inValue) { this.locationId = inValue; }

    public String locationId() {
        return locationId;
    }

    /**
     * Time of the newest strike near the location, or null when there was none.
     */
    public WDTDate lastStrikeDate() {
        return lastStrikeDate;
    }

    public boolean inLightningAlert() {
        return lightningAllowed && lastStrikeDate != null &&
                WDTDate.offsetDate(lastStrikeDate, Calendar.MINUTE, ALL_CLEAR_MINUTES).isFuture();
    }

    @Override
    public void refresh(boolean inForceRefresh) {
        if (lightningAllowed) {
            super.refresh(inForceRefresh);
        }
    }

    @Override
    protected String requestUrlString() {
        return WDTLightningTileFeed.LIGHTNING_URL;
    }

    @Override
    protected Map<String, String> requestParameters() {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("LAT", String.format(Locale.US, "%.2f", mLocation.latitude));
        requestParams.put("LON", String.format(Locale.US, "%.2f", mLocation.longitude));
        requestParams.put("RADIUS", ALERT_RADIUS_KM);
        requestParams.put("MINUTES", WDTLightningTileFeed.STRIKE_MINUTES);
        return requestParams;
    }

    /**
     * On error the last strike is kept and observers receive null, as from a failed request.
     */
    @Override
    protected void parseObject(Object inData, String inError) {
        Set<WDTLightningStrike> strikes = inError == null ? WDTLightningTileFeed.parseStrikes((byte[]) inData) : null;

        if (strikes != null) {
            long newest = 0;
            for (WDTLightningStrike strike : strikes) {
                newest = Math.max(newest, strike.getTimeStamp());
            }
            lastStrikeDate = newest > 0 ? new WDTDate(newest, null) : null;
        } else {
            mStatus = EnumFeedStatus.FAILED;
            mError = inError;
        }

        setChanged();
        notifyObservers(strikes);
    }
}
