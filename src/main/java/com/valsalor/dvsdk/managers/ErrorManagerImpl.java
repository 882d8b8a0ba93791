package com.valsalor.dvsdk.managers;

import android.util.Log;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.GZipUtil;

import java.io.IOException;

/**
 * Reports the SDK's own errors to the measurement server, when bootstrap turns error reporting on
 * (feature bit "errfb"), up to bootstrap's "err" reports per session.
 */
public class ErrorManagerImpl {
    private final APIManager apiManager;
    private final GZipUtil gZipUtil;
    private volatile BootstrapData bootstrapData;
    private int reportedErrors;

    public ErrorManagerImpl(APIManager apiManager, GZipUtil gZipUtil) {
        this.apiManager = apiManager;
        this.gZipUtil = gZipUtil;
    }

    public void setBootstrapData(BootstrapData bootstrapData) {
        this.bootstrapData = bootstrapData;
    }

    /**
     * Sends the error's stack trace, gzipped.
     */
    public synchronized void reportError(Throwable error) {
        BootstrapData bootstrap = bootstrapData;
        if (bootstrap == null || !bootstrap.containsFeatureBit(BootstrapData.FEATURE_BIT_ERROR_REPORTING)
                || reportedErrors >= bootstrap.getMaxErrorReporting()) {
            return;
        }
        reportedErrors++;
        try {
            apiManager.executeErrorRequest(gZipUtil.compress(Log.getStackTraceString(error)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
