package com.jalvilix.androidsdk.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs a GET off the calling thread and waits for it.
 */
public class JalvilixAsyncUtil {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Blocks for at most timeoutMs. Returns the body, or null on failure or timeout.
     */
    public static String asyncWget(final String url, final int timeoutMs) {
        Future<String> future = executor.submit(new Callable<String>() {
            @Override
            public String call() {
                return JalvilixNetwork.wgetText(url, 1, timeoutMs, timeoutMs);
            }
        });
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            future.cancel(true);
            AnvtLog.e("JalvilixAsyncUtil", "wget of " + url + " has failed: " + e);
            return null;
        }
    }
}
