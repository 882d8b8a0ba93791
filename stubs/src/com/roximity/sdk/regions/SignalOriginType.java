/*
 * Stand-in for the Roximity SDK (a beacon and location service that needs its server and the
 * device's Bluetooth): the kinds of signal.
 */
package com.roximity.sdk.regions;

public enum SignalOriginType {
    PLACE, BEACON, WIFI, GEOFENCE
}
