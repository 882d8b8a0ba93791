package com.valteno.android.pushlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.networking.WDTServerSetting;
import com.valteno.android.whitelabel.fragments.location.WHTAlertsHost;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;
import com.valteno.android.whitelabel.prefs.WHTPrefsHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.PushApiHandler;
import stubs.server.StubServer;

/** The app's start registers the device with the push API stand-in, through the server setting. */
@RunWith(RobolectricTestRunner.class)
public class WDTPushManagerTest {
	private static PushApiHandler sApi;
	private static StubServer sServer;

	@BeforeClass
	public static void serve() throws Exception {
		sApi = new PushApiHandler();
		sServer = StubServer.start(new File("target"));
		sServer.handle("/mobile.api.push-service.example/v3/", sApi);
		System.setProperty(WDTServerSetting.PROPERTY, sServer.getBaseUrl());
		// The app starts as in a new process of a fresh install: the statics of the JVM outlive each
		// test's app, so the push client, its preferences and the managers that start push begin afresh.
		String[][] singletons = {{PushDeviceApiClient.class.getName(), "instance"},
				{WDTLocationManager.class.getName(), "instance"}, {WHTFeatureManager.class.getName(), "sharedInstance"}};
		for (String[] singleton : singletons) {
			Field instance = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			instance.setAccessible(true);
			instance.set(null, null);
		}
		PrefsHelper.prefs = null;
	}

	@AfterClass
	public static void stop() {
		// The feature manager outlives this test's app: the tests that follow start unpaid.
		WHTAlertsHost.setPaid(false);
		System.clearProperty(WDTServerSetting.PROPERTY);
		sServer.stop();
	}

	private static JsonObject devices() {
		Map<String, JsonObject> devices = sApi.devices();
		return devices.isEmpty() ? new JsonObject() : devices.values().iterator().next();
	}

	private static JsonArray types() {
		return devices().has("eventTypes") ? devices().getAsJsonArray("eventTypes") : new JsonArray();
	}

	private static boolean waitFor(Callable<Boolean> inCondition) throws Exception {
		for (int i = 0; i < 200 && !inCondition.call(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		return inCondition.call();
	}

	@Test
	public void startRegistersTheDeviceWithItsTokenDefaultTypesMediaPartnerAndLightning() throws Exception {
		// Stored by an earlier run: the media partner, the lightning registration and the paid pack.
		WDTPrefs.setStringForKey("station-7", "MEDIA_STATION_ID");
		WHTPrefsHelper.setLightningRegistrationEmail("viewer@weather.example");
		WHTAlertsHost.setPaid(true);
		assertTrue(waitFor(() -> types().size() >= 2 && devices().has("lightningAlert") && devices().get("lightningAlert").isJsonObject()));

		Map<String, JsonObject> devices = sApi.devices();
		WDTPushManager push = WDTPushManager.getInstance();
		assertEquals(1, devices.size());
		JsonObject device = devices.get(push.getDeviceId());
		assertEquals(FirebaseInstanceId.getInstance().getToken(), device.get("token").getAsString());
		assertEquals("station-7", device.get("stationID").getAsString());
		// Active, as push features are allowed.
		assertEquals("y", device.get("activeFlag").getAsString());
		assertEquals("13", device.getAsJsonObject("lightningAlert").get("radius").getAsString());
		assertTrue(types().toString(), types().toString().contains("TOW") && types().toString().contains("SVW"));

		JsonArray added = new JsonArray();
		added.add(new JsonPrimitive("ltg"));
		push.addTypes(added, null);
		assertTrue(waitFor(() -> types().toString().contains("LTG")));
		String kept = types().toString();
		assertTrue(kept, kept.contains("TOW") && kept.contains("SVW") && kept.contains("LTG"));

		// Firebase gives the app a new token: the refresh, on Firebase's own thread, reaches the device.
		Field firebase = FirebaseInstanceId.class.getDeclaredField("sInstance");
		firebase.setAccessible(true);
		firebase.set(null, null);
		final String fresh = FirebaseInstanceId.getInstance().getToken();
		new Thread(Robolectric.setupService(WDTPushListenerService.class)::onTokenRefresh).start();
		assertTrue(waitFor(() -> fresh.equals(devices().get("token").getAsString())));
	}
}
