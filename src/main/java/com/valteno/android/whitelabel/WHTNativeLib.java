package com.valteno.android.whitelabel;

import com.valteno.android.location.maps.lightning.WDTLightningStrike;
import com.valteno.android.location.maps.lightning.WDTLightningStrikeData;
import com.valteno.android.utils.WDTDateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lightning strike cache of the lightning clusterer. The clusterer calls it from its single worker
 * queue only: init first, then writes, purges and queries in order. Strikes are kept for 30
 * minutes, the time a strike marker takes to fade out.
 */
public final class WHTNativeLib {

    private static final long expireMillis = WDTDateUtils.MILLIS_PER_MINUTE * 30;

    /**
     * Keyed by strike identifier, so a strike written twice is kept once.
     */
    private static final Map<String, WDTLightningStrike> strikes = new LinkedHashMap<>();

    private WHTNativeLib() {}

    public static void lightningCacheInit(String inCacheDirectory) {
        strikes.clear();
    }

    public static void lightningCacheWriteStrikes(Set<WDTLightningStrike> inStrikes) {
        for (WDTLightningStrike strike : inStrikes) {
            strikes.put(strike.getIdentifier(), strike);
        }
    }

    /**
     * Drops the strikes older than the expiry interval.
     */
    public static void lightningCachePurge() {
        final long oldest = WDTDateUtils.currentTimeMillis() - expireMillis;
        final List<String> staleIds = new ArrayList<>();
        for (WDTLightningStrike strike : strikes.values()) {
            if (strike.getTimeStamp() < oldest) {
                staleIds.add(strike.getIdentifier());
            }
        }
        strikes.keySet().removeAll(staleIds);
    }

    /**
     * The newest strikes, at most inLimit, inside the bounds that struck within the expiry interval
     * before inFrameTime (0 for now). The zoom is not used: every strike gets its own marker.
     */
    public static WDTLightningStrikeData getLightningMarkersForBounds(double inSwLon, double inSwLat, double inNeLon, double inNeLat,
                                                                      float inZoom, long inFrameTime, int inLimit) {
        final long frameTime = inFrameTime > 0 ? inFrameTime : WDTDateUtils.currentTimeMillis();
        final List<WDTLightningStrike> found = new ArrayList<>();
        for (WDTLightningStrike strike : strikes.values()) {
            final boolean inBounds = strike.getLatitude() >= inSwLat && strike.getLatitude() <= inNeLat
                    && strike.getLongitude() >= inSwLon && strike.getLongitude() <= inNeLon;
            final long age = frameTime - strike.getTimeStamp();
            if (inBounds && age >= 0 && age <= expireMillis) {
                found.add(strike);
            }
        }
        Collections.sort(found, new Comparator<WDTLightningStrike>() {
            @Override
            public int compare(WDTLightningStrike inA, WDTLightningStrike inB) {
                return Long.compare(inB.getTimeStamp(), inA.getTimeStamp());
            }
        });

        final int count = inLimit > 0 ? Math.min(inLimit, found.size()) : found.size();
        final double[] lons = new double[count];
        final double[] lats = new double[count];
        final double[] timeStamps = new double[count];
        for (int i = 0; i < count; i++) {
            lons[i] = found.get(i).getLongitude();
            lats[i] = found.get(i).getLatitude();
            timeStamps[i] = found.get(i).getTimeStamp();
        }
        return new WDTLightningStrikeData(lons, lats, timeStamps);
    }
}
