/*
 * Stand-in for the Roximity SDK (a beacon and location service that needs its server and the
 * device's Bluetooth): a place, beacon, Wi-Fi or geofence signal.
 */
package com.roximity.sdk.messages;

import com.roximity.sdk.regions.SignalOriginType;

import java.io.Serializable;

public class ROXIMITYSignal implements Serializable {
    private final String id;
    private final String name;
    private final SignalOriginType type;

    public ROXIMITYSignal(String id, String name, SignalOriginType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public SignalOriginType getType() {
        return type;
    }
}
