/*
 * Drives repeating timers with real sleeps and main-looper idling, counting their ticks in atomic
 * counters. It checks that pausing one timer leaves another running and that resume restarts it.
 * Destroying the application-state service stops every timer. A timer its caller paused stays
 * paused when the service is created again.
 */
package com.valteno.android.core.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valteno.android.core.application.WDTApplicationStateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WDTTimerTest {
	/**
	 * The sleep lets several 20 ms periods pass in real time. Idling the main looper then runs the
	 * tick callbacks they posted, so the counters move.
	 */
	private static void tick() throws InterruptedException {
		Thread.sleep(150);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void timersTickPauseAndResume() throws InterruptedException {
		ServiceController<WDTApplicationStateService> state = Robolectric.buildService(WDTApplicationStateService.class).create();
		AtomicInteger mainTicks = new AtomicInteger();
		AtomicInteger backgroundTicks = new AtomicInteger();
		WDTTimer mainTimer = new WDTTimer(mainTicks::incrementAndGet, 20);
		// This timer uses the four-argument constructor with a final false. The assertions below
		// require it to keep ticking while the other timer is paused.
		WDTTimer backgroundTimer = new WDTTimer(backgroundTicks::incrementAndGet, 20, 0, false);
		tick();
		assertTrue(mainTicks.get() > 0 && backgroundTicks.get() > 0);

		// pausing one timer leaves the others ticking
		mainTimer.pause();
		// This extra tick lets any tick already in flight land before the baseline counts are
		// read.
		tick();
		int paused = mainTicks.get();
		int background = backgroundTicks.get();
		tick();
		assertEquals(paused, mainTicks.get());
		assertTrue(backgroundTicks.get() > background);

		mainTimer.resume();
		tick();
		assertTrue(mainTicks.get() > paused);

		// the app suspended: every timer stops
		state.destroy();
		tick();
		paused = mainTicks.get();
		background = backgroundTicks.get();
		tick();
		assertEquals(paused, mainTicks.get());
		assertEquals(background, backgroundTicks.get());
		backgroundTimer.pause();
	}

	@Test
	public void aTimerItsCallerPausedStaysPausedWhenTheAppReturns() throws InterruptedException {
		ServiceController<WDTApplicationStateService> state = Robolectric.buildService(WDTApplicationStateService.class).create();
		AtomicInteger ticks = new AtomicInteger();
		WDTTimer timer = new WDTTimer(ticks::incrementAndGet, 20);
		tick();
		timer.pause();
		// The pause comes before the suspend, and a new service instance is created after it. The
		// counter must stay flat, so the app returning must not resume this timer.
		state.destroy();
		Robolectric.buildService(WDTApplicationStateService.class).create();
		tick();
		int paused = ticks.get();
		tick();
		assertEquals(paused, ticks.get());
	}
}
