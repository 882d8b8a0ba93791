/*
 * Tracks whether the application is in the foreground by tying a static flag to the lifetime of
 * this bound service. onCreate sets the flag and sends resume, and onDestroy clears it and sends
 * suspend. Listeners are held through weak references, so registering one does not keep it alive,
 * and cleared entries are dropped when they are met. A single application listener is kept apart
 * from the list; it hears resume before the list listeners and suspend after them.
 */
package com.valteno.android.core.application;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A service for maintaining the state of the application.
 * Listeners are notified when the service is created (resume)
 * or destroyed (suspend).
 */
public class WDTApplicationStateService extends Service
{
    /**
     * The single application listener; each addApplicationListener call replaces it rather than
     * adding a second one.
     */
    private static WeakReference<WDTApplicationStateListener> applicationListener;
    /**
     * Every read or change of this list happens inside a block synchronized on the list itself.
     */
    private static final List<WeakReference<WDTApplicationStateListener>> listeners = new ArrayList<WeakReference<WDTApplicationStateListener>>();
    /**
     * True from onCreate until onDestroy of this service.
     */
    private static boolean foreground = false;

    /**
     * Handed to bound clients so they can reach this service instance through getService.
     */
    private final IBinder binder = new WDTApplicationStateServiceBinder();

    public static boolean inForeground()
    {
        return foreground;
    }

    public static void addApplicationListener(WDTApplicationStateListener inListener)
    {
        applicationListener = new WeakReference<WDTApplicationStateListener>(inListener);
    }

    public static void addListener(WDTApplicationStateListener inListener)
    {
        synchronized(listeners)
        {
            // Adding the same listener twice creates two entries, so it then receives each event
            // twice.
            WeakReference<WDTApplicationStateListener> listenerRef = new WeakReference<WDTApplicationStateListener>(inListener);
            listeners.add(listenerRef);
        }
    }

    public static void removeListener(WDTApplicationStateListener inListener)
    {
        synchronized(listeners)
        {
            boolean found = false;
            // Only the first entry that is either cleared or identical to inListener is removed;
            // the found flag ends the loop before the iterator is advanced again after the list
            // was changed.
            for (Iterator<WeakReference<WDTApplicationStateListener>> iterator = listeners.iterator(); !found && iterator.hasNext(); )
            {
                WeakReference<WDTApplicationStateListener> listenerRef = iterator.next();
                WDTApplicationStateListener listener = listenerRef.get();
                if (listener == null || listener == inListener)
                {
                    listeners.remove(listenerRef);
                    found = true;
                }
            }
        }
    }

    private static void notifyApplicationListener(boolean inResume)
    {
        if (applicationListener != null)
        {
            WDTApplicationStateListener listener = applicationListener.get();
            if (listener != null)
            {
                if (inResume)
                {
                    listener.onApplicationResume();
                }
                else
                {
                    listener.onApplicationSuspend();
                }
            }
        }
    }

    private static void notifyListeners(boolean inResume)
    {
        synchronized(listeners)
        {
            // Cleared references are collected here and removed after the loop, because removing
            // from the list inside the for-each would throw ConcurrentModificationException.
            ArrayList<WeakReference<WDTApplicationStateListener>> removeListeners = new ArrayList<WeakReference<WDTApplicationStateListener>>();

            if (inResume)
            {
                // On resume the application listener is told first, ahead of every list listener.
                notifyApplicationListener(true);
            }

            for (WeakReference<WDTApplicationStateListener> listenerRef : listeners)
            {
                WDTApplicationStateListener listener = listenerRef.get();
                if (listener != null)
                {
                    if (inResume)
                    {
                        listener.onApplicationResume();
                    }
                    else
                    {
                        listener.onApplicationSuspend();
                    }
                }
                else
                {
                    removeListeners.add(listenerRef);
                }
            }

            if (!inResume)
            {
                // On suspend the order is reversed, so the application listener is told last.
                notifyApplicationListener(false);
            }

            for (WeakReference<WDTApplicationStateListener> listenerRef : removeListeners)
            {
                listeners.remove(listenerRef);
            }
        }
    }

    @Override
    public IBinder onBind(Intent inIntent)
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The flag is set before notifying, so a listener that calls inForeground during its
        // callback already sees the new state.
        foreground = true;
        notifyListeners(foreground);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        foreground = false;
        notifyListeners(foreground);
    }

    public class WDTApplicationStateServiceBinder extends Binder
    {
        public WDTApplicationStateService getService()
        {
            return WDTApplicationStateService.this;
        }
    }
}
