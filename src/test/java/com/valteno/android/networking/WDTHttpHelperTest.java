/*
 * Checks that a request for an https URL is answered by a local server serving the test resources
 * directory, because the server setting property points requests at that server's base URL.
 */
package com.valteno.android.networking;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WDTHttpHelperTest {
	private StubServer mServer;

	@Before
	public void startServer() {
		mServer = StubServer.start(new File("src/test/resources/server"));
		System.setProperty(WDTServerSetting.PROPERTY, mServer.getBaseUrl());
	}

	@After
	public void stopServer() {
		// Cleared so that later tests do not send requests to this server after it stops.
		System.clearProperty(WDTServerSetting.PROPERTY);
		mServer.stop();
	}

	@Test
	public void fetchesThroughTheServerSetting() {
		byte[] data = WDTHttpHelper.requestSynchronous(WDTHttpHelper.buildClient("test"),
				WDTHttpHelper.buildRequest("https://weather.example/feeds/hello.txt?v=1", null, null));
		// The body is the file found at the URL's host and path under the resources directory; the
		// query string does not change which file is served.
		assertEquals("hello from the stand-in server\n", new String(data));
	}
}
