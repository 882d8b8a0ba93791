/*
 * Loads a signed-in wall through WDTFacebookFeed from StubServer, which serves
 * src/test/resources/server. It checks the two posts parsed from the response. The server
 * property, access token and server are set up first and undone in finally, so none of them leak
 * into other tests.
 */
package com.valteno.android.common.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.valteno.android.networking.WDTServerSetting;
import com.valteno.android.utils.WDTResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WDTFacebookFeedTest {
	@Test
	public void signedInWallLoadsItsPostsFromTheGraph() throws Exception {
		StubServer server = StubServer.start(new File("src/test/resources/server"));
		System.setProperty(WDTServerSetting.PROPERTY, server.getBaseUrl());
		try {
			// WDTResourceUtils is initialized with the application before the feed is created.
			WDTResourceUtils.initialize(RuntimeEnvironment.getApplication());
			AccessToken.setCurrentAccessToken(new AccessToken("token"));
			WDTFacebookFeed feed = new WDTFacebookFeed();
			// A refresh before the wall is known sends nothing and holds back no later one.
			feed.refresh(true);
			feed.setWallId("wall1");
			feed.refresh(true);
			// Polls up to 200 rounds of 25 ms, idling the main looper each time so a result
			// delivered there is applied; getFeedItems stays null until then.
			for (int i = 0; i < 200 && feed.getFeedItems() == null; i++) {
				Thread.sleep(25);
				ShadowLooper.idleMainLooper();
			}

			List<?> posts = feed.getFeedItems();
			assertEquals(2, posts.size());
			WDTFacebookPost post = (WDTFacebookPost) posts.get(0);
			assertEquals("Hail reported downtown", post.getText());
			assertEquals("Storm Desk", post.getProfileName());
			assertEquals(2, post.getNumLikes());
			assertEquals("https://www.facebook.com/wall1/posts/1", post.getLinkUrl());
			// The creation time is compared as epoch milliseconds.
			assertEquals(1797359400000L, post.getDateCreated().getTime());
			assertTrue(((WDTFacebookPost) posts.get(1)).getStory().startsWith("Storm Desk shared"));
			// A post with a caption and no message shows its caption.
			assertEquals("Radar at 5 PM", ((WDTFacebookPost) posts.get(1)).getText());
		} finally {
			AccessToken.setCurrentAccessToken(null);
			System.clearProperty(WDTServerSetting.PROPERTY);
			server.stop();
		}
	}
}
