package com.valsalor.dvsdk.entities;

/**
 * Level of a log message, from the most to the least verbose.
 */
public enum LogLevel {
    VERBOSE, DEBUG, INFO, ERROR
}
