package com.valteno.android.networking;

import android.os.AsyncTask;

/**
 * A convenience class for running safely managed AsyncTasks. Sub-classes should overwrite:
 * doInBackground().
 */
public abstract class WDTAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Both flags are read by subclasses; a new task counts as running and successful until it is
     * cancelled.
     */
    protected boolean mSuccess;
    protected boolean mRunning;

    /**
     * Convenience function for sleeping since thread.sleep() can throw but in the context of being
     * on a background thread it is often necessary to sleep. This method hides the exception so
     * no need to clutter your method in try/catch.
     * <p/>
     */
    public static void sleep(long inMillis) {

        try {
            Thread.sleep(inMillis);
        }
        catch (InterruptedException e) {

        }
    }

    protected WDTAsyncTask() {

        this.mSuccess = true;
        this.mRunning = true;
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        // Stub
    }

    @Override
    protected void onCancelled() {

        super.onCancelled();

        this.mRunning = false;
        this.mSuccess = false;
    }

    /**
     * Tells the task to stop its execution and marks it as no longer running and unsuccessful.
     */
    public void cancel() {

        // cancel(true) may interrupt the background thread. The flags are also cleared here, so
        // they read false right after this call rather than only once onCancelled runs.
        this.cancel(true);

        this.mRunning = false;
        this.mSuccess = false;
    }
}
