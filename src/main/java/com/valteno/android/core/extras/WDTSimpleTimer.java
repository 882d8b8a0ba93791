/*
 * Runs a callback once, either after a delay or at a given date, by posting it to an Android
 * Handler; cancel() removes it if it has not run yet.
 */
package com.valteno.android.core.extras;

import android.os.Handler;

import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.utils.WDTDispatchUtils;

/**
 * A simple, one-time delay timer using the Android handler clock
 */
public class WDTSimpleTimer {

	private Handler handler;
	private boolean cancelled;
	private Runnable task;
	
	public WDTSimpleTimer(long inTimerIntervalMillis, boolean inRunInMainThread, Runnable inTimerCallback) {
		
		this.schedule(inTimerIntervalMillis, inRunInMainThread, inTimerCallback);
	}

	public WDTSimpleTimer(WDTDate inTimerDate, boolean inRunInMainThread, Runnable inTimerCallback) {

		// A date in the past gives a zero or negative delay, and schedule() turns that into an
		// immediate post.
		long timerIntervalMillis = inTimerDate.timeInMillis() - System.currentTimeMillis();
		this.schedule(timerIntervalMillis, inRunInMainThread, inTimerCallback);
	}

	private void schedule(long inTimerIntervalMillis, boolean inRunInMainThread, Runnable inTimerCallback) {

		task = inTimerCallback;
		cancelled = false;

		// new Handler() binds to the calling thread's Looper, so a caller off the main thread
		// needs a thread that has one.
		handler = inRunInMainThread ? WDTDispatchUtils.mainThreadHandler() : new Handler();
		if (inTimerIntervalMillis > 0)
			handler.postDelayed(task, inTimerIntervalMillis);

		else
			handler.post(task);
	}

	public void cancel() {

		if (handler != null) {
			// Removing callbacks does nothing once the task has run; cancelled is set either way.
			handler.removeCallbacks(task);
		}

		handler = null;
		cancelled = true;
	}
	
	public boolean cancelled() {
		return cancelled;
	}
}
