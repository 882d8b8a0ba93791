/*
 * Pairs a tile with its level of detail so the lightning controller can key its feeds by tile and
 * compare visible tiles by value.
 */
package com.valteno.android.location.maps.bing;

/**
 * Represents a Bing Map tile at a given zoom level.
 */
public class WDTBingQuadZoomTile {

    public WDTBingQuadTile tile;
    public WDTBingQuadLevel level;

    public static WDTBingQuadZoomTile make(WDTBingQuadTile inTile, WDTBingQuadLevel inLevel) {
        return new WDTBingQuadZoomTile(inTile, inLevel);
    }

    private WDTBingQuadZoomTile(WDTBingQuadTile inTile, WDTBingQuadLevel inLevel) {
        tile = inTile;
        level = inLevel;
    }

    /**
     * Levels are compared null-safely and x, y with equals, because == on Integer boxes compares
     * references and can fail outside the small cached range.
     */
    public static boolean zoomTileEqualToTile(WDTBingQuadZoomTile inTile1, WDTBingQuadZoomTile inTile2) {
        Integer level1 = inTile1.level.toInteger();
        Integer level2 = inTile2.level.toInteger();
        return (level1 == null ? level2 == null : level1.equals(level2)) && inTile1.tile.x.equals(inTile2.tile.x) &&
                inTile1.tile.y.equals(inTile2.tile.y);
    }
}
