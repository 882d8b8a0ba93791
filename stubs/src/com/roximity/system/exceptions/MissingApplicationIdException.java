/*
 * Stand-in for the Roximity SDK (a beacon and location service that needs its server and the
 * device's Bluetooth): a reason the engine does not start.
 */
package com.roximity.system.exceptions;

public class MissingApplicationIdException extends Exception {
    public MissingApplicationIdException(String message) {
        super(message);
    }
}
