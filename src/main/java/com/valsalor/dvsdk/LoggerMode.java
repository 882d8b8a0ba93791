package com.valsalor.dvsdk;

/**
 * How much the SDK writes to Logcat: NONE, or every message from the named level up
 * (VERBOSE &lt; DEBUG &lt; INFO &lt; ERROR).
 */
public enum LoggerMode {
    NONE, VERBOSE, DEBUG, INFO, ERROR
}
