/*
 * Stand-in for the Roximity SDK (a beacon and location service that needs its server and the
 * device's Bluetooth): the result of an engine call.
 */
package com.roximity.system.classes;

public interface ROXIMITYStatusCallback {
    void onSuccess(String message);

    void onFailure(String message);
}
