/*
 * Runs a task again and again at a fixed rate on a single-thread scheduled executor, and can hand
 * each run to the main thread. Construction registers the timer with WDTApplicationStateService
 * and starts it at once. pause() and resume() stop and restart the timer. The suspend and resume
 * callbacks do the same when the application goes to the background, and use suspended so that
 * only timers stopped by the suspension are restarted.
 */
package com.valteno.android.core.extras;

import android.util.Log;

import com.valteno.android.core.application.WDTApplicationStateListener;
import com.valteno.android.core.application.WDTApplicationStateService;
import com.valteno.android.utils.WDTDispatchUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class WDTScheduledTimer implements WDTApplicationStateListener {

    private Runnable task;
    private long initialInterval;
    private long interval;
    private Thread thread;
    private boolean cancelled;
    private boolean suspended;
    private boolean runInMainThread;
    private ScheduledExecutorService executor;
    private ScheduledFuture future;
    
    /**
     * Uses the interval as the initial delay as well, and runs the task on the main thread.
     */
    public WDTScheduledTimer(Runnable inRunnable, long inTimerIntervalMillis) {
        initTimer(inRunnable,inTimerIntervalMillis,inTimerIntervalMillis, true);
    }

    public WDTScheduledTimer(Runnable inRunnable, long inTimerIntervalMillis, long inInitialIntervalMillis, boolean inRunInMainThread) {
        initTimer(inRunnable, inTimerIntervalMillis, inInitialIntervalMillis, inRunInMainThread);
    }

    private void initTimer(Runnable inRunnable, long inTimerIntervalMillis, long inInitialIntervalMillis, boolean inRunInMainThread) {

        // Logs whole seconds by integer division, so 1500 ms shows as 1.
        Log.d("WDTAsync", String.format("%s WDTTimer initTimer - %d interval, %d initial",
                this, inTimerIntervalMillis/1000, inInitialIntervalMillis/1000));
        task = inRunnable;
        initialInterval = inInitialIntervalMillis;
        interval = inTimerIntervalMillis;
        thread = null;
        cancelled = false;
        runInMainThread = inRunInMainThread;
        WDTApplicationStateService.addListener(this);

        this.resume();
    }

    public boolean cancelled() {
        return cancelled;
    }

    /**
     * Cancels the current future from the executor's own thread, through a zero-delay task
     * scheduled before shutdown() is called. The check on future keeps this old task from clearing
     * a future that a later resume() has already created.
     */
    private void stopExecutor() {
        if (executor.isShutdown()) {
            return;
        }
        final ScheduledFuture stoppedFuture = future;
        executor.schedule(new Runnable() {

            @Override
            public void run() {
                stoppedFuture.cancel(true);
                if (future == stoppedFuture) {
                    future = null;
                }
            }
        }, 0, TimeUnit.SECONDS);
        executor.shutdown();
    }

    public void pause() {
        // Clearing suspended makes an explicit pause stick, so onApplicationResume will not
        // restart it.
        suspended = false;
        cancelled = true;
        this.stopExecutor();
    }

    public void resume() {
        cancelled = false;
        this.startExecutor();
    }

    private void startExecutor() {
        // Returns while an executor is still live, so repeated resume() calls never schedule a
        // second run.
        if (executor != null && !executor.isShutdown()) {
            return;
        }
        // Each start makes a new executor; when runInMainThread is set, each run of the task is
        // posted to the main thread.
        executor = Executors.newSingleThreadScheduledExecutor();
        final Runnable scheduledTask = runInMainThread ? new Runnable() {
            @Override
            public void run() {
                WDTDispatchUtils.performMainThreadRunnable(task);
            }
        } : task;
        // scheduleAtFixedRate rejects an interval of zero or less with an
        // IllegalArgumentException.
        future = executor.scheduleAtFixedRate(scheduledTask, initialInterval, interval, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onApplicationResume() {
        // Restarts only timers that onApplicationSuspend stopped.
        if (suspended) {
            suspended = false;
            this.resume();
        }
    }

    @Override
    public void onApplicationSuspend() {
        if (!cancelled) {
            // pause() clears suspended, so the flag has to be set after that call.
            this.pause();
            suspended = true;
        }
    }
}
