package com.valsalor.dvsdk;

/**
 * Called on the main thread once bootstrap data has arrived and traversal has started.
 */
public interface DVSDKInitCallback {
    void initFinished();
}
