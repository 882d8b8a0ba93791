/*
 * Stand-in for Fabric's Kit (the Twitter Kit's loader, a sign-in service that can't be had here).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
