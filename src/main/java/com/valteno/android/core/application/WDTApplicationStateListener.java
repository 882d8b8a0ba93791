package com.valteno.android.core.application;

/**
 * This listener can receive callbacks from
 * changes in the applications overall state.
 */
public interface WDTApplicationStateListener
{
    /**
     * Fired when the state service is created, after an activity binds.
     */
    void onApplicationResume();
    /**
     * Fired when the state service is destroyed, after the last client unbinds.
     */
    void onApplicationSuspend();
}
