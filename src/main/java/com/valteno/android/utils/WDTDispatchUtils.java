package com.valteno.android.utils;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class WDTDispatchUtils 
{
	
	/** Lazily created single thread background executor */
	private static ExecutorService singleThreadExecutor = null;
	
	/** Main thread handler, created on first use */
	private static Handler mainHandler = null;

	/**
	 * Retrieve background executor service, will create if it does not
	 * already exist
	 * @return  Background executor
	 */
	public static ExecutorService getSingleThreadExecutor() {
		// Created on first call and reused afterwards; it is never shut down here.
		if (singleThreadExecutor == null) {
			singleThreadExecutor = Executors.newSingleThreadExecutor();
		}

		return singleThreadExecutor;
	}

	/** Retrieve the main thread */
	public static Thread mainThread() {
		return Looper.getMainLooper().getThread();
	}
	
	/**
	 * Answer if current thread is the main thread
	 * 
	 * @return
	 */
	public static boolean isMainThread() {
        // A thread with no Looper gets null from myLooper, so it reports false.
        return (Looper.myLooper() == Looper.getMainLooper());
	}
	
	/**
	 * Retrieve main thread handler, will create if it does not
	 * already exist
	 * 
	 * @return
	 */
	public static Handler mainThreadHandler() {
		if (mainHandler == null) {
			// Bound to the main Looper, so posts run on the main thread whichever thread calls
			// this.
			mainHandler = new Handler(Looper.getMainLooper());
		}
		
		return mainHandler;
	}

    /**
     * Perform Runnable on thread Handler was created on
     * @param inRunnable    Runnable performed
     */
    public static void performRunnable(Runnable inRunnable) {
        /* Must create handler on thread it is going to be used on */
        new Handler().post(inRunnable);
    }

    /**
     * Perform runnable on thread Handler was created on after a delay
     *      of delayMillis milliseconds
     * @param inRunnable    Runnable performed
     * @param inDelayMillis Millisecond delay
     */
    public static void performRunnableAfterDelay(Runnable inRunnable, long inDelayMillis) {
        /* Must create handler on thread it is going to be used on */
        new Handler().postDelayed(inRunnable, inDelayMillis);
    }

    /**
     * Perform Runnable on the main thread
     * @param inRunnable    Runnable performed
     */
    public static void performMainThreadRunnable(Runnable inRunnable) {
        mainThreadHandler().post(inRunnable);
    }

    /**
     * Perform runnable on the main thread after a delay of delayMillis milliseconds
     * @param inRunnable    Runnable performed
     * @param inDelayMillis Millisecond delay
     */
    public static void performMainThreadRunnableAfterDelay(Runnable inRunnable, long inDelayMillis) {
        mainThreadHandler().postDelayed(inRunnable, inDelayMillis);
    }

    /**
     * Cancel performing a Runnable on the main thread
     * @param inRunnable    Runnable to cancel
     */
    public static void cancelMainThreadRunnable(Runnable inRunnable) {
        mainThreadHandler().removeCallbacks(inRunnable);
    }

    /**
     * Perform block of code in a background thread
     * @param inRunnable  Runnable performed on background thread
     */
    public static void performBackgroundRunnable(Runnable inRunnable)
    {
        // A new thread per call; the single-thread executor is not used.
        new Thread(inRunnable).start();
    }

    /**
     * Perform block of code in a background thread after a delay of delayMillis milliseconds
     * @param inRunnable    Runnable to perform on background thread
     * @param inDelayMillis Millisecond delay
     */
    public static void performBackgroundRunnableAfterDelay(Runnable inRunnable, long inDelayMillis)
    {
        Runnable delayCallback = new Runnable()
        {
            @Override
            public void run()
            {
                // Only the delay is timed on the main thread; the runnable itself runs on a new
                // background thread.
                new Thread(inRunnable).start();
            }
        };

        mainThreadHandler().postDelayed(delayCallback, inDelayMillis);
    }
    
    /**
	 * Perform task on separate thread
	 *
	 * @param inAsyncTask task to execute
	 */
	@TargetApi(11)
	public static <T> void executeTask(AsyncTask<T, ?, ?> inAsyncTask, T... inParams) {
        // A rejected task never runs and the caller is not told.
        try {
            // THREAD_POOL_EXECUTOR lets tasks run in parallel, instead of in the serial order that
            // plain execute gives on later platforms.
            if (WDTPlatformUtils.hasHoneycomb()) {
                inAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inParams);
            } else {
                inAsyncTask.execute(inParams);
            }
        } catch (RejectedExecutionException e) {
            // a rejected task is silently ignored
        }
	}
}
