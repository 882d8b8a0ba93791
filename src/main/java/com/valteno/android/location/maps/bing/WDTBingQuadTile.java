/*
 * Tile indices come from pixel positions by integer division by 256, and quadTileForCoordinate
 * chains coordinate to pixel to tile, so latitude 0 and longitude 0 at level 1 give pixel 256 and
 * tile 1.
 */
package com.valteno.android.location.maps.bing;

import com.google.android.gms.maps.model.LatLng;

/**
 * Represents a Bing Map tile (x, y dimensions).
 *
 */
public class WDTBingQuadTile {

    public Integer x;
    public Integer y;

    private WDTBingQuadTile(int inX, int inY) {
        x = inX; y = inY;
    }

    public static WDTBingQuadTile make(int inX, int inY) {
        return new WDTBingQuadTile(inX, inY);
    }

    public static WDTBingQuadTile quadTileFromPixel(WDTBingQuadPixel inPixel) {
        return WDTBingQuadTile.make(inPixel.x / 256, inPixel.y / 256);
    }

    public static WDTBingQuadTile quadTileForCoordinate(LatLng inLatLng, WDTBingQuadLevel inLevel) {
        return WDTBingQuadTile.quadTileFromPixel(WDTBingQuadPixel.quadPixelFromCoordinate(inLatLng, inLevel));
    }

    /**
     * Inverts the Mercator projection for the tile's top-left pixel and reads only its arguments,
     * not this instance. Tile (1,1) at level 1 gives pixel 256 of 512, so x = y = 0, longitude 0
     * and latitude 0.
     */
    public LatLng latLngFromTile(WDTBingQuadTile inTile, WDTBingQuadLevel inLevel) {

        WDTBingQuadPixel pixel = WDTBingQuadPixel.quadPixelFromTile(inTile);
        int mapSize = WDTBingQuadTileHelper.mapSize(inLevel);

        double x = (WDTBingQuadTileHelper.clamp(pixel.x, 0.0, mapSize - 1.0)) / mapSize - 0.5;
        double y = 0.5 - WDTBingQuadTileHelper.clamp(pixel.y, 0.0, mapSize - 1.0) / mapSize;

        double longitude = 360.0 * x;
        double latitude = 90.0 - 360.0 * Math.atan(Math.exp(-y * 2.0 * Math.PI)) / Math.PI;

        return new LatLng(latitude, longitude);
    }
}
