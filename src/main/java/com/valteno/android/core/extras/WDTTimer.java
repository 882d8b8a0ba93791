package com.valteno.android.core.extras;

import com.valteno.android.core.application.WDTApplicationStateListener;
import com.valteno.android.core.application.WDTApplicationStateService;
import com.valteno.android.utils.WDTDispatchUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A repeating timer that invokes its timer callback at a given interval.
 * Callbacks are run on the main thread by default.
 */
public class WDTTimer implements WDTApplicationStateListener {

	/**
	 * Static: one executor is shared by every WDTTimer instance. It is created lazily in
	 * startExecutor(); stopExecutor() cancels only this timer's task.
	 */
	private static ScheduledExecutorService executor;
	private long initialDelay;
	private long period;
	/**
	 * Wall-clock millis of the expected next tick. resume() compares it with now to catch up a
	 * tick missed while paused.
	 */
	private long nextRunTime;
	private boolean cancelled;
	private boolean suspended;
	private boolean runInMainThread;
	private Runnable ticker, task;
	private ScheduledFuture future;
	
	public WDTTimer(Runnable inRunnable, long inTimerIntervalMillis) {

		// Executor ticks go through invoke() rather than straight to task, so the foreground and
		// cancel checks apply to every tick.
		this.ticker = new Runnable() {
			@Override
			public void run() { invoke(); }
		};

		initTimer(inRunnable, inTimerIntervalMillis, inTimerIntervalMillis, true);
	}

	public WDTTimer(Runnable inRunnable, long inTimerIntervalMillis, long inInitialIntervalMillis, boolean inRunInMainThread) {

		this.ticker = new Runnable() {
			@Override
			public void run() { invoke(); }
		};

		initTimer(inRunnable, inTimerIntervalMillis, inInitialIntervalMillis, inRunInMainThread);
	}

	private void initTimer(Runnable inRunnable, long inTimerIntervalMillis, long inInitialIntervalMillis, boolean inRunInMainThread) {
		
		task = inRunnable;
		initialDelay = inInitialIntervalMillis;
		period = inTimerIntervalMillis;
		runInMainThread = inRunInMainThread;
		nextRunTime = 0;
		WDTApplicationStateService.addListener(this);
		
		this.startExecutor();
	}

	public void invoke() {

		// Ticks that arrive while the app is in the background are dropped, not queued.
		if (WDTApplicationStateService.inForeground()) {
			try {
				if (cancelled || task == null)
					return;

				// Off the main thread the task runs on the executor thread, which has no running Looper.
				if (runInMainThread) {
					WDTDispatchUtils.mainThreadHandler().post(task);
				} else {
					task.run();
				}

				//Reset the "await" wait time, since we've invoked the timer
				this.resetNextRunPeriod();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean cancelled() {
		return cancelled;
	}

	public void pause() {
		
		suspended = false;
		cancelled = true;
		this.stopExecutor();
	}

	public void resume() {

		boolean due = this.isDue();
		cancelled = false;
		this.startExecutor();

		// A tick missed while paused fires once now instead of waiting out the initial delay; with
		// no initial delay the executor runs it at once.
		if (due && initialDelay > 0) //Timer should already have run, run it immediately
			this.invoke();
	}

	private void startExecutor() {

		if (executor == null)
			executor = Executors.newSingleThreadScheduledExecutor();

		// A non-null future means this instance is already scheduled, so a second periodic
		// schedule is never added.
		if (future == null) {
			future = executor.scheduleAtFixedRate(ticker, initialDelay, period, TimeUnit.MILLISECONDS);
			// Expected first run is now plus the initial delay. For example, a 1000 ms delay at
			// t=50000 gives 51000.
			this.resetNextRunInitial();
		}
	}

	private void stopExecutor() {
		// Clearing future lets the next startExecutor() schedule again; other timers keep ticking.
		if (future != null) {
			future.cancel(false);
			future = null;
		}
	}

	@Override
	public void onApplicationResume() {
		if (suspended) {
			suspended = false;
			this.resume();
		}
	}

	@Override
	public void onApplicationSuspend() {
		if (!cancelled) {
			this.pause();
			suspended = true;
		}
	}
	
	private void resetNextRunInitial() {
		nextRunTime = System.currentTimeMillis() + this.initialDelay;
	}

	private void resetNextRunPeriod() {
		nextRunTime = System.currentTimeMillis() + this.period;
	}

	private boolean isDue() {
		return nextRunTime < System.currentTimeMillis();
	}
}
