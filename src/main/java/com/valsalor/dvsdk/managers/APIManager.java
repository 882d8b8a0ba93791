package com.valsalor.dvsdk.managers;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.requests.RequestData;

import java.util.Dictionary;

/**
 * The measurement server's API: the bootstrap, and every other request through RequestManager.
 */
public interface APIManager {
    void executeBootstrapRequest(String apiKey, BootstrapRequestCallback callback);

    void setBootstrapData(BootstrapData bootstrapData);

    /**
     * Sends a video ad's own event; its properties go as query parameters.
     */
    void executeVideoRequest(int viewId, Dictionary eventProperties);

    void executeRequest(RequestData requestData);

    void executeErrorRequest(String errorMessage);
}
