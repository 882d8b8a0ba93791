package com.jalvilix.androidsdk.integration;

/**
 * Unchecked error of the Jalvilix SDK, thrown when it is used in a way it cannot serve.
 */
public class JalvilixSDKException extends RuntimeException {

    public JalvilixSDKException(String message) {
        super(message);
    }
}
