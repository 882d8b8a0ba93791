/*
 * Stand-in for the Roximity SDK (a beacon and location service that needs its server and the
 * device's Bluetooth): the data of a signal event broadcast, with the place where it happened.
 */
package com.roximity.sdk.messages;

import android.location.Location;

import com.roximity.sdk.actions.ROXIMITYAction;

import java.io.Serializable;

public class ROXEventInfo implements Serializable {
    private final ROXIMITYSignal signal;
    private final ROXIMITYAction action;
    private final double latitude;
    private final double longitude;

    public ROXEventInfo(ROXIMITYSignal signal, ROXIMITYAction action, Location location) {
        this.signal = signal;
        this.action = action;
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

    public ROXIMITYSignal getROXIMITYSignal() {
        return signal;
    }

    public ROXIMITYAction getROXIMITYAction() {
        return action;
    }

    public Location getEventLocation() {
        Location location = new Location("roximity");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
