package com.valsalor.dvsdk.utils;

/**
 * State of a video ad, kept by its ordinal: loaded, then started.
 */
public enum FlowStateDefinition {
    adLoadedDef, adStartedDef;

    /**
     * @return the state of that ordinal, or null for null or an unknown ordinal
     */
    public static FlowStateDefinition fromInteger(Integer ordinal) {
        if (ordinal == null || ordinal < 0 || ordinal >= values().length) {
            return null;
        }
        return values()[ordinal];
    }
}
