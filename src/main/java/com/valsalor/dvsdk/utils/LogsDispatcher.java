package com.valsalor.dvsdk.utils;

import com.valsalor.dvsdk.entities.LogLevel;

/**
 * Where the SDK's parts write their log messages.
 */
public interface LogsDispatcher {
    void dispatchMessage(String message, LogLevel logLevel);
}
