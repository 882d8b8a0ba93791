/*
 * A thread pool whose core and maximum thread counts are both set to the given number, so it keeps
 * exactly that many workers and queues further tasks until one is free. enqueue and dequeue simply
 * forward to execute and remove.
 */
package com.valteno.android.networking;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed-size thread pool; its pool sizes cannot be changed after construction.
 */
public class WDTOperationQueue extends ThreadPoolExecutor {

    /**
     * Queue capacity is Integer.MAX_VALUE, so submissions practically never hit a full queue.
     */
    public WDTOperationQueue(final int inNumConcurrentOperations) {
        super(inNumConcurrentOperations, inNumConcurrentOperations,
                0L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(Integer.MAX_VALUE));
    }

    /**
     * When all threads are busy and inQueueLength tasks already wait, execute goes to the default
     * rejection handler, which throws RejectedExecutionException.
     */
    public WDTOperationQueue(final int inNumConcurrentOperations, final int inQueueLength) {
        super(inNumConcurrentOperations, inNumConcurrentOperations,
                0L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(inQueueLength));
    }

    public void enqueue(final Runnable inRunnable) {
        execute(inRunnable);
    }

    /**
     * remove only drops a task still waiting in the queue; a running task is not stopped.
     */
    public void dequeue(final Runnable inRunnable) {
        remove(inRunnable);
    }

    /**
     * Both setters are final no-ops, so resize calls are silently ignored.
     */
    @Override
    public final void setCorePoolSize(int corePoolSize) {
        // Pool size is fixed
    }

    @Override
    public final void setMaximumPoolSize(int maximumPoolSize) {
        // Pool size is fixed
    }
}
