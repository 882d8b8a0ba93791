package com.valteno.android.location;

import android.app.IntentService;
import android.content.Intent;

import java.util.List;

public class WDTPurgeLocationsService extends IntentService {

    private Object lock = new Object();

    // Set once the purge has finished, so a notify sent before the wait is not lost.
    private boolean purgeFinished = false;

    public WDTPurgeLocationsService() {
        super("WDTPurgeLocationsService");
    }

    @Override
    protected void onHandleIntent(Intent inIntent) {
        //Kick off a thread for the purge operation.
        //This service will end as soon as onHandleIntent() returns so the blocking operation should be done in the background if it needs to complete
        //before the service ends.
        Runnable purgeTask = new Runnable() {
            @Override
            public void run() {
                purgeStaticLocations();
            }
        };
        // Reset before the thread starts so awaitLock waits for this run to finish, not a previous
        // one.
        purgeFinished = false;
        Thread t = new Thread(purgeTask);
        t.start();

        // Blocks the worker thread because the service ends as soon as onHandleIntent returns.
        this.awaitLock();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Removes the last static location, then recurses from the completion callback, one removal at
     * a time. It stops when the count reaches zero or a removal fails, leaving any remaining
     * locations in place.
     */
    private void purgeStaticLocations() {
        int locationCount = WDTLocationManager.getInstance().getStaticLocationsCount();
        if(locationCount > 0) {
            List<WDTLocation> locations = WDTLocationManager.getInstance().getStaticLocations();
            WDTLocation loc = locations.get(locationCount - 1);
            WDTLocationManager.getInstance().removeLocation(loc, new WDTLocationManager.WDTLocationCallback() {
                @Override
                public void onComplete(boolean inSuccess) {
                    if(inSuccess) {
                        //Recursively remove the locations.
                        purgeStaticLocations();
                    }
                    else {
                        finishPurge();
                    }
                }
            });
        }
        else {
            finishPurge();
        }
    }

    private void finishPurge() {
        //Wake the waiting thread when finished.
        this.wakeWaiter();
    }

    private void awaitLock() {
        //Wait for the purge task to complete.
        synchronized (lock) {
            // Checking the flag in a loop covers a notify that arrives before wait is called, as
            // well as spurious wakeups.
            while (!purgeFinished) {
                // On interrupt the wait is abandoned, and onHandleIntent returns while the purge
                // may still be running.
                try {
                    lock.wait();
                }
                catch (InterruptedException ex) {
                    //Ignore.
                    return;
                }
            }
        }
    }

    private void wakeWaiter() {
        //Wake up the waiting thread after the purge is complete.
        synchronized (lock) {
            purgeFinished = true;
            lock.notify();
        }
    }
}
