/*
 * Gives WDTAnalyticsManager a fragment config of event-tracker entries, fires three events and an
 * activity start, and checks the results only in the trackers' log output captured by ShadowLog.
 * The "appear" event fills the CITY field into its page name and app state. "tap" sends an event
 * with category, action and value, and "video" is a media entry sent without a media state.
 */
package com.valteno.android.analytics;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adobe.mobile.Config;
import com.google.gson.JsonObject;
import com.valteno.android.utils.WDTGsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WDTAnalyticsManagerTest {
	private String logs(String inTag) {
		// Joins every message logged under the tag, one per line, for substring checks.
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(inTag)) {
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}

	/** The trackers are the ones the app's start configures from the config's "analytics" accounts. */
	@Test
	public void forwardsPagesAndForegroundToTheConfiguredTrackers() throws Exception {
		WDTAnalyticsManager manager = WDTAnalyticsManager.getInstance();
		// Turns on the Adobe library's debug logging, which produces the ADBMobile lines checked
		// at the end.
		Config.setDebugLogging(true);
		manager.setFragmentConfig(WDTGsonUtils.jsonObjectFromString(
				"{\"appear-google\":{\"track\":\"page\",\"pageName\":\"forecast/CITY\"},"
						+ "\"appear-omniture\":{\"track\":\"page\",\"appState\":\"forecast:CITY\",\"contextData\":{\"city\":\"CITY\"}},"
						+ "\"tap-google\":{\"track\":\"event\",\"eventName\":\"radar\",\"actionName\":\"play\",\"value\":3},"
						+ "\"video-omniture\":{\"track\":\"media\",\"appState\":\"clip\",\"contextData\":{}}}"));
		JsonObject fields = new JsonObject();
		// Each CITY placeholder is replaced with boston, giving forecast/boston and
		// forecast:boston.
		fields.addProperty("CITY", "boston");

		manager.trackEvent("appear", fields);
		manager.trackEvent("tap");
		// A media event without a media state is no crash
		manager.trackEvent("video");
		manager.onActivityStart(Robolectric.buildActivity(Activity.class).get());

		String hits = logs("GoogleAnalytics");
		assertTrue(hits, hits.contains("cd=forecast/boston") && hits.contains("tid=UA-1000001-1"));
		assertTrue(hits, hits.contains("ec=radar") && hits.contains("ea=play") && hits.contains("ev=3"));
		assertTrue(logs("comScore").contains("enter foreground [c2=1000001"));
		// The ADBMobile line is polled for up to 100 rounds of 100 ms because it can appear after
		// trackEvent has returned.
		for (int i = 0; i < 100 && !logs("ADBMobile").contains("pageName=forecast"); i++) {
			Thread.sleep(100);
		}
		String adobe = logs("ADBMobile");
		assertTrue(adobe, adobe.contains("city=boston") && adobe.contains("platform=android%20phone") && adobe.contains("pageName=forecast%3Aboston"));
	}
}
