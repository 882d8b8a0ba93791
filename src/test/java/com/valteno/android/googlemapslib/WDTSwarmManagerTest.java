/*
 * Starts the stub server from the test resources and lays out a real MapView so the SWARM manager
 * gets a camera with a visible region. A listener records frame progress, every frame date and any
 * failure message in fields the tests poll. One test expects the latest frame first and then two
 * animation frames. The other expects a group absent from the valid frames to fail with no date
 * reported.
 */
package com.valteno.android.googlemapslib;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SWARM overlay: valid frames from the local server, the latest frame on tiles, then the
 * animation frames joined from the tiles of the map's visible region.
 */
@RunWith(RobolectricTestRunner.class)
public class WDTSwarmManagerTest
{
	private StubServer server;
	private final List<Long> dates = new ArrayList<>();
	/**
	 * Index 0 holds the last processed frame number and index 1 the total frames.
	 */
	private final int[] progress = new int[2];
	private String failure;

	private final WDTSwarmOverlayListener listener = new WDTSwarmOverlayListener()
	{
		@Override
		public void onOverlayFrameProcessed(int inFrameNum, int inTotalFrames)
		{
			progress[0] = inFrameNum;
			progress[1] = inTotalFrames;
		}

		@Override
		public void onOverlayDateChanged(Calendar inFrameDate)
		{
			dates.add(inFrameDate.getTimeInMillis());
		}

		@Override
		public void onOverlayCreationFailed(String inErrorMessage)
		{
			failure = inErrorMessage;
		}
	};

	@Before
	public void setUp()
	{
		server = StubServer.start(new File("src/test/resources/server"));
		// The literal key here points the manager's requests at the stub server. It is cleared in
		// tearDown.
		System.setProperty("wdt.server", server.getBaseUrl());

		// A 200 px map at zoom 4 inside the tile (3, 6)
		final MapView mapView = new MapView(RuntimeEnvironment.getApplication());
		// Measuring and laying out at 200 × 200 gives the map a size, so the camera has a visible
		// region to pick tiles from.
		mapView.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		mapView.layout(0, 0, 200, 200);
		mapView.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap inMap)
			{
				inMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.0, -101.25), 4));
				WDTSwarmManager.getInstance().setMap(RuntimeEnvironment.getApplication(), inMap, listener);
			}
		});
		// Idling runs the getMapAsync callback, so the manager holds the map before any test asks
		// for an overlay.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown()
	{
		System.clearProperty("wdt.server");
		server.stop();
	}

	@Test
	public void overlayShowsLatestFrameThenAnimatesFrames() throws InterruptedException
	{
		final WDTSwarmOverlay overlay = WDTSwarmManager.getInstance().overlayForGroup("wind");
		waitFor(() -> !dates.isEmpty());
		// The first date reported is the latest valid frame, 10:20 UTC.
		assertEquals(utc(2026, 12, 16, 10, 20), (long) dates.get(0));

		// Asking for two frames before animating makes the manager load the 10:10 frame as well.
		overlay.setNumAnimationFrames(2);
		overlay.setAnimating(true);
		// Both frames load, then the animation steps back to the older one.
		waitFor(() -> (2 == progress[0]) && dates.contains(utc(2026, 12, 16, 10, 10)));
		// progress[1] is the total the listener last saw, so both frames were counted.
		assertEquals(2, progress[1]);
		assertEquals(2, overlay.getNumAvailableFrames());
		assertTrue(dates.contains(utc(2026, 12, 16, 10, 10)));
		overlay.remove();
	}

	@Test
	public void productMissingFromValidFramesFailsOverlay() throws InterruptedException
	{
		// The fire group has no entry in the served valid frames, so the overlay must report a
		// failure instead of a date.
		WDTSwarmManager.getInstance().overlayForGroup("fire");
		waitFor(() -> null != failure);
		assertNotNull(failure);
		assertTrue(dates.isEmpty());
	}

	/**
	 * Calendar months are zero-based, hence month − 1. clear() zeroes seconds and milliseconds so
	 * the value matches whole-minute frame times.
	 */
	private static long utc(int year, int month, int day, int hour, int minute)
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute);
		return calendar.getTimeInMillis();
	}

	/**
	 * Each round advances the main looper's clock by 100 ms and sleeps 10 ms of real time for
	 * background loads, for at most 1500 rounds. Nothing is asserted here, so callers check the
	 * outcome after it returns.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; (i < 1500) && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}
}
