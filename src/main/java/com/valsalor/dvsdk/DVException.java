package com.valsalor.dvsdk;

/**
 * Thrown when the SDK is used against its contract, e.g. init with a context that is no Activity.
 */
public class DVException extends RuntimeException {
    public DVException(String message) {
        super(message);
    }
}
