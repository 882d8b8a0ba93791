/*
 * Converts tiles and latitude/longitude coordinates into global pixel positions on a square map
 * whose side doubles with each level of detail, where each tile spans 256 pixels.
 */
package com.valteno.android.location.maps.bing;

import com.google.android.gms.maps.model.LatLng;

/**
 * Represents a Bing Map pixel (x, y dimensions) in global pixel coordinates.
 *
 */
public class WDTBingQuadPixel {

    public Integer x;
    public Integer y;

    private WDTBingQuadPixel(Integer inX, Integer inY) {
        x = inX; y = inY;
    }

    public static WDTBingQuadPixel make(Integer inX, Integer inY) {
        return new WDTBingQuadPixel(inX, inY);
    }

    public static WDTBingQuadPixel quadPixelFromTile(WDTBingQuadTile inTile) {
        return WDTBingQuadPixel.make(inTile.x * 256, inTile.y * 256);
    }

    public static WDTBingQuadPixel quadPixelFromCoordinate(LatLng inCoordinate, WDTBingQuadLevel inLevelOfDetail) {
        double latitude = WDTBingQuadTileHelper.clamp(inCoordinate.latitude, WDTBingQuadTileHelper.MIN_LATITUDE, WDTBingQuadTileHelper.MAX_LATITUDE);
        double longitude = WDTBingQuadTileHelper.clamp(inCoordinate.longitude, WDTBingQuadTileHelper.MIN_LONGITUDE, WDTBingQuadTileHelper.MAX_LONGITUDE);

        // Longitude maps linearly onto 0..1 and latitude goes through the Mercator formula, so
        // latitude 0 and longitude 0 give x = y = 0.5.
        double x = (longitude + 180.0 /*MAX_LONGITUDE*/) / 360.0;
        double sinLatitude = Math.sin(latitude * Math.PI / 180.0);
        double y = 0.5 - Math.log((1.0 + sinLatitude) / (1.0 - sinLatitude)) / (4.0 * Math.PI);

        int mapSize = WDTBingQuadTileHelper.mapSize(inLevelOfDetail);
        // Adding 0.5 rounds to the nearest pixel, and the clamp keeps the result in 0..mapSize-1.
        // At level 1 (mapSize 512), x = 0.5 gives pixel 256, and longitude 180 gives 512.5, which
        // is clamped to 511.
        int pixelX = (int)WDTBingQuadTileHelper.clamp(x * mapSize + 0.5, 0.0, (double)mapSize - 1.0);
        int pixelY = (int)WDTBingQuadTileHelper.clamp(y * mapSize + 0.5, 0.0, (double)mapSize - 1.0);

        return WDTBingQuadPixel.make(pixelX, pixelY);
    }
}
