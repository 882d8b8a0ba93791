package com.valsalor.dvsdk.managers;

import com.valsalor.dvsdk.entities.BootstrapData;

/**
 * Told on the main thread how a bootstrap request ended.
 */
public interface BootstrapRequestCallback {
    void bootstrapRequestFailed(String errorMessage);

    void bootstrapRequestFinished(BootstrapData bootstrapData);
}
