package com.valteno.android.location.maps.bing;

/**
 * Leverage to calculate Bing Map tile Quad Keys.
 */
public class WDTBingQuadKey {

    private String key;

    private WDTBingQuadKey(String inKey) {
        key = inKey;
    }

    public String toString() {
        return key;
    }

    public static WDTBingQuadKey quadKeyFromTile(WDTBingQuadTile inTile, WDTBingQuadLevel inLevelOfDetail) {
        char digit;
        String tileQuadKey = new String();

        // One digit per level of detail, from the highest level down to 1
        for(int i = inLevelOfDetail.toInteger(); i > 0; i--) {
            digit = '0';
            // Bit i-1 of x adds 1 and of y adds 2, so each digit is 0-3, most significant level
            // first; e.g. x=3, y=5 at level 3 gives "213". Level 0 gives an empty key.
            int mask = 1 << (i - 1);
            if((inTile.x & mask) != 0) {
                digit++;
            }
            if((inTile.y & mask) != 0) {
                digit++;
                digit++;
            }

            tileQuadKey = tileQuadKey.concat(String.format("%c", digit));
        }

        return new WDTBingQuadKey(tileQuadKey);
    }
}
