/*
 * Runs a task on a fresh thread each time, scheduled by a Handler on the constructing thread's
 * looper: first after the initial delay, then every interval.
 */
package com.valteno.android.googlemapslib;

import android.os.Handler;
import android.os.Looper;

class PeriodicRunner
{
	private Runnable task;
	private long intervalMillis;

	private Handler handler;
	private Runnable periodicRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			new Thread(task).start();
			// Rescheduled from the start of this run, not its end, so slow runs can overlap.
			PeriodicRunner.this.handler.postDelayed(PeriodicRunner.this.periodicRunnable, PeriodicRunner.this.intervalMillis);
		}
	};

	public PeriodicRunner(Runnable task, long intervalMillis, long initialDelay)
	{
		this.task = task;
		this.intervalMillis = intervalMillis;

		// Handler() needs a looper on the current thread.
		if (null == Looper.myLooper())
		{
			Looper.prepare();
		}

		this.handler = new Handler();
		this.handler.postDelayed(this.periodicRunnable, initialDelay);
	}

	/**
	 * Ends the runs; a run already started finishes. Safe to call from the task's thread.
	 */
	public void stop()
	{
		this.handler.removeCallbacks(this.periodicRunnable);
	}
}
