/*
 * Stand-in for the Roximity SDK (a beacon and location service that needs its server and the
 * device's Bluetooth): what the engine tells its host.
 */
package com.roximity.sdk;

public interface ROXIMITYEngineListener {
    void onROXIMITYEngineStarted();

    void onROXIMITYEngineStopped();
}
