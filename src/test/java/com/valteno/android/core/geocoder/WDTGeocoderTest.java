/*
 * Tests the device geocoder and the GeoNames geocoder through one callback that stores results and
 * turns any failure into an AssertionError. The device geocoder is fed canned addresses through
 * the Robolectric shadow of its private Android Geocoder. The GeoNames tests point the server
 * setting at a local stub server. One serves real data; the other serves an error status that must
 * arrive as a failure. Each waits by polling while idling the main looper, so callbacks posted
 * there can run.
 */
package com.valteno.android.core.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import com.valteno.android.application.WDTTestApplication;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.core.location.WDTGeocoderLocation;
import com.valteno.android.networking.WDTHttpHelper;
import com.valteno.android.networking.WDTServerSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = WDTTestApplication.class)
public class WDTGeocoderTest {
	private List<WDTGeocoderLocation> mResults;

	/**
	 * Results are kept in a field for awaitResults to poll. A failure throws, so an unexpected
	 * error fails the test with the geocoder's message.
	 */
	private final WDTGeocoder.WDTGeocoderCallback mCallback = new WDTGeocoder.WDTGeocoderCallback() {
		@Override
		public void onSuccess(WDTGeocoder inGeocoder, List<WDTGeocoderLocation> inResults) {
			mResults = inResults;
		}

		@Override
		public void onFailure(WDTGeocoder inGeocoder, String inErrorMessage) {
			throw new AssertionError(inErrorMessage);
		}
	};

	/**
	 * Polls at most 500 times at 10 ms (about 5 s), idling the main looper each round. A null
	 * result after that fails the assertion.
	 */
	private List<WDTGeocoderLocation> awaitResults() throws InterruptedException {
		for (int i = 0; i < 500 && mResults == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(mResults);
		return mResults;
	}

	/**
	 * Every canned address shares the same coordinates, so only locality and admin area differ
	 * between them.
	 */
	private static Address address(String inLocality, String inAdminArea) {
		Address address = new Address(Locale.US);
		address.setLocality(inLocality);
		address.setAdminArea(inAdminArea);
		address.setLatitude(27.95);
		address.setLongitude(-82.46);
		return address;
	}

	@Test
	public void clientGeocoderNamesPlacesWithStateAbbreviations() throws Exception {
		WDTClientGeocoder geocoder = new WDTClientGeocoder(RuntimeEnvironment.getApplication());
		// The Android Geocoder is held in a private field named geocoder. Reflection reaches it so
		// its shadow can be given the canned answer.
		Field field = WDTClientGeocoder.class.getDeclaredField("geocoder");
		field.setAccessible(true);
		// Of the three addresses, the one with no locality is dropped (two results are expected).
		// Tampa's Florida becomes FL, and Paris, whose region is not a US state, is named alone.
		shadowOf((Geocoder) field.get(geocoder)).setFromLocation(Arrays.asList(
				address("Tampa", "Florida"), address(null, "Florida"), address("Paris", "Ile-de-France")));

		geocoder.doReverseLookup(new WDTLatLng(27.95, -82.46), mCallback);
		List<WDTGeocoderLocation> results = awaitResults();
		assertEquals(2, results.size());
		assertEquals("Tampa, FL", results.get(0).getName());
		assertEquals("Paris", results.get(1).getName());
	}

	@Test
	public void geoNamesReverseLookupThroughTheLocalServer() throws Exception {
		StubServer server = StubServer.start(new File("src/test/resources/server"));
		// Setting this property sends the geocoder's requests to the stub server instead of the
		// live service.
		System.setProperty(WDTServerSetting.PROPERTY, server.getBaseUrl());
		try {
			new WDTGeoNamesGeocoder().doReverseLookup(WDTHttpHelper.buildClient("test"), new WDTLatLng(27.9506, -82.4572), mCallback);
			WDTGeocoderLocation place = awaitResults().get(0);
			assertEquals("Tampa, FL", place.getName());
			assertEquals("33602", place.getZipCode());
			assertEquals(27.9506, place.getLatitude(), 1e-9);
		} finally {
			// The property is cleared in finally so a failed assertion does not leave later tests
			// pointed at a stopped server.
			System.clearProperty(WDTServerSetting.PROPERTY);
			server.stop();
		}
	}

	@Test
	public void geoNamesErrorStatusIsReportedAsAFailure() throws Exception {
		File data = Files.createTempDirectory("geonames").toFile();
		// The answer file is placed under the host name and request path, the layout the stub
		// server answers from for this lookup.
		File answer = new File(data, "ws.geonames.net/findNearbyPostalCodesJSON");
		answer.getParentFile().mkdirs();
		// The body holds only a status object with a message and a code and no postal codes. The
		// geocoder must report this through onFailure carrying that message.
		Files.write(answer.toPath(), "{\"status\":{\"message\":\"daily limit exceeded\",\"value\":18}}".getBytes("UTF-8"));
		StubServer server = StubServer.start(data);
		System.setProperty(WDTServerSetting.PROPERTY, server.getBaseUrl());
		final String[] failure = new String[1];
		try {
			new WDTGeoNamesGeocoder().doReverseLookup(WDTHttpHelper.buildClient("test"), new WDTLatLng(27.9506, -82.4572), new WDTGeocoder.WDTGeocoderCallback() {
				@Override
				public void onSuccess(WDTGeocoder inGeocoder, List<WDTGeocoderLocation> inResults) {
					throw new AssertionError("success with " + inResults);
				}

				@Override
				public void onFailure(WDTGeocoder inGeocoder, String inErrorMessage) {
					failure[0] = inErrorMessage;
				}
			});
			// This loop waits the same way as awaitResults, up to about 5 s. An unchanged null
			// makes contains throw and fail the test.
			for (int i = 0; i < 500 && failure[0] == null; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(failure[0].contains("daily limit exceeded"));
		} finally {
			System.clearProperty(WDTServerSetting.PROPERTY);
			server.stop();
		}
	}
}
