package com.garrotor.advert.adattribution;

/**
 * Kind of the place or signal that an attribution event was monitored at.
 */
public enum MonitoredType {
    PLACE, BEACON, WIFI, REGION, UNKNOWN
}
