/*
 * Wraps a level of detail as an Integer, built from an Integer or from a Double truncated toward
 * zero (12.9 becomes 12), and read back as Integer or Long.
 */
package com.valteno.android.location.maps.bing;

/**
 * Represents a Bing Map level of detail.
 */
public class WDTBingQuadLevel {

    private Integer level;

    public static WDTBingQuadLevel make(Integer inLevel) {
        return new WDTBingQuadLevel(inLevel);
    }

    public static WDTBingQuadLevel make(Double inLevel) {
        return new WDTBingQuadLevel(inLevel.intValue());
    }

    private WDTBingQuadLevel(Integer inLevel) {
        level = inLevel;
    }

    public Integer toInteger() {
        return level;
    }

    public Long toLong() {
        return level.longValue();
    }
}
