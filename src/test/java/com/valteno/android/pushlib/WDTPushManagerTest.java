package com.valteno.android.pushlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.valteno.android.networking.WDTServerSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Map;

import stubs.server.PushApiHandler;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WDTPushManagerTest {
	private boolean mRegistered;

	@Test
	public void registersTheDeviceWithItsTokenAndDefaultTypes() throws Exception {
		PushApiHandler api = new PushApiHandler();
		StubServer server = StubServer.start(new File("target"));
		server.handle("/mobile.api.push-service.example/v3/", api);
		System.setProperty(WDTServerSetting.PROPERTY, server.getBaseUrl());
		try {
			WDTPushManager push = WDTPushManager.getInstance();
			push.initialize(RuntimeEnvironment.getApplication());
			push.setAuthenticationKey("a2V5");
			push.setListener(new WDTPushManager.WDTPushLibListener() {
				public JsonArray defaultAlertTypes() {
					JsonArray types = new JsonArray();
					types.add(new JsonPrimitive("wwa"));
					return types;
				}

				public JsonArray defaultAlertLocations() {
					return null;
				}

				public void onDeviceRegistered() {
					mRegistered = true;
				}

				public void onDeviceMigrated() {
				}
			});
			push.startup();

			Map<String, JsonObject> devices = api.devices();
			for (int i = 0; i < 200 && (!mRegistered || devices.isEmpty() || devices.values().iterator().next().getAsJsonArray("eventTypes").size() == 0); i++) {
				Thread.sleep(25);
				ShadowLooper.idleMainLooper();
				devices = api.devices();
			}

			assertTrue(mRegistered);
			assertEquals(1, devices.size());
			JsonObject device = devices.get(push.getDeviceId());
			assertEquals(FirebaseInstanceId.getInstance().getToken(), device.get("token").getAsString());
			assertEquals("WWA", device.getAsJsonArray("eventTypes").get(0).getAsJsonObject().get("type").getAsString());

			JsonArray added = new JsonArray();
			added.add(new JsonPrimitive("ltg"));
			push.addTypes(added, null);
			for (int i = 0; i < 200 && api.devices().get(push.getDeviceId()).getAsJsonArray("eventTypes").size() < 2; i++) {
				Thread.sleep(25);
			}
			assertEquals("[{\"type\":\"WWA\"},{\"type\":\"LTG\"}]", api.devices().get(push.getDeviceId()).get("eventTypes").toString());
		} finally {
			System.clearProperty(WDTServerSetting.PROPERTY);
			server.stop();
		}
	}
}
