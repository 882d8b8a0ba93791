/*
 * Stand-in for the Roximity SDK (a beacon and location service that needs its server and the
 * device's Bluetooth): what makes an action fire.
 */
package com.roximity.sdk.actions;

public enum ActionTriggerEvent {
    ENTRY, EXIT
}
