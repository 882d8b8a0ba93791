package com.valteno.android.location.feeds.location;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.location.feeds.WDTFeed;
import com.valteno.android.location.maps.bing.WDTBingQuadKey;
import com.valteno.android.location.maps.bing.WDTBingQuadZoomTile;
import com.valteno.android.location.maps.lightning.WDTLightningStrike;
import com.valteno.android.utils.WDTGsonUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Feed of the recent lightning strikes inside one Bing map tile. Observers receive the strikes as a
 * Set of WDTLightningStrike, or null when the request failed.
 */
public class WDTLightningTileFeed extends WDTFeed {

    /** Strikes of the last half hour are shown; the markers fade out over the same time. */
    static final String STRIKE_MINUTES = "30";
    static final String LIGHTNING_URL = "https://weather.example/feeds/mobile/lightning";

    private WDTBingQuadZoomTile tile;
    private int limit = 0;

    public void setQuadZoomTile(WDTBingQuadZoomTile inTile) {
        tile = inTile;
    }

    public WDTBingQuadZoomTile getTile() {
        return tile;
    }

    /** Most strikes to ask for; 0 leaves the count to the server. */
    public void setLimit(int inLimit) {
        limit = inLimit;
    }

    @Override
    protected String requestUrlString() {
        return tile != null ? LIGHTNING_URL : null;
    }

    @Override
    protected Map<String, String> requestParameters() {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("QUADKEY", WDTBingQuadKey.quadKeyFromTile(tile.tile, tile.level).toString());
        requestParams.put("MINUTES", STRIKE_MINUTES);
        if (limit > 0) {
            requestParams.put("LIMIT", Integer.toString(limit));
        }
        return requestParams;
    }

    @Override
    protected void parseObject(Object inData, String inError) {
        setChanged();
        notifyObservers(parseStrikes((byte[]) inData));
    }

    /**
     * Reads a GeoJSON feature collection; each feature's timestamp is "yyyy-MM-dd HH:mm:ss" in UTC.
     * Returns null for data that is not such a collection.
     */
    static Set<WDTLightningStrike> parseStrikes(byte[] inData) {
        Set<WDTLightningStrike> strikes = null;
        JsonObject data = WDTGsonUtils.jsonObjectFromData(inData);
        JsonArray features = WDTGsonUtils.arrayForKey(data, "features");

        if (features != null) {
            WDTDateFormatter dateFormatter = new WDTDateFormatter(WDTDateFormatter.FORMAT_SHORTDATE_YEARFIRST_MILITARY_TIME, null);
            strikes = new HashSet<WDTLightningStrike>();
            for (JsonElement feature : features) {
                JsonObject featureObject = WDTGsonUtils.getAsJsonObject(feature);
                if (featureObject != null) {
                    strikes.add(new WDTLightningStrike(featureObject, dateFormatter));
                }
            }
        }
        return strikes;
    }
}
