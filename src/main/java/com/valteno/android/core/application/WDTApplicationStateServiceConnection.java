package com.valteno.android.core.application;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Manages the service connection from within an activity.
 */
public class WDTApplicationStateServiceConnection implements ServiceConnection
{
    private boolean bound = false;

    private boolean registered = false;

    @Override
    public void onServiceConnected(ComponentName inClassName, IBinder inService)
    {
        // Only set once the system delivers the connection, not when bindService is called.
        bound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName inArg0)
    {
        bound = false;
    }

    public void bindToService(Activity inActivity)
    {
        Intent bindIntent = new Intent(inActivity, WDTApplicationStateService.class);
        // BIND_AUTO_CREATE creates the service on the first bind, which triggers the resume
        // notification.
        inActivity.bindService(bindIntent, this, Service.BIND_AUTO_CREATE);
        registered = true;
    }

    public void unbindFromService(Activity inActivity)
    {
        // unbindService throws IllegalArgumentException for a connection that is not bound, so it
        // is only called after bindService was called.
        if (registered)
        {
            inActivity.unbindService(this);
            registered = false;
            bound = false;
        }
    }
}
