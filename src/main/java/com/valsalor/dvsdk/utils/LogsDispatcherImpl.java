package com.valsalor.dvsdk.utils;

import android.app.Application;
import android.util.Log;

import com.valsalor.dvsdk.LoggerMode;
import com.valsalor.dvsdk.entities.LogLevel;

/**
 * Writes the messages that the logger mode lets through to Logcat. The mode is process-wide, so it
 * can be set before init.
 */
public class LogsDispatcherImpl implements LogsDispatcher {
    private static final String TAG = "DVSDK";
    private static volatile LoggerMode loggerMode = LoggerMode.ERROR;

    public LogsDispatcherImpl(Application application) {
    }

    public static void setLoggerMode(LoggerMode mode) {
        loggerMode = mode;
    }

    @Override
    public void dispatchMessage(String message, LogLevel logLevel) {
        LoggerMode mode = loggerMode;
        if (mode == null || mode == LoggerMode.NONE || logLevel.compareTo(LogLevel.valueOf(mode.name())) < 0) {
            return;
        }
        int priority = logLevel == LogLevel.ERROR ? Log.ERROR
                : logLevel == LogLevel.INFO ? Log.INFO
                : logLevel == LogLevel.DEBUG ? Log.DEBUG : Log.VERBOSE;
        Log.println(priority, TAG, message);
    }
}
