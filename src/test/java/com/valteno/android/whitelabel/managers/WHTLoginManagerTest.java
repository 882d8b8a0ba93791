/*
 * Tests the login manager against a login API handler on the stub server: a correct password signs
 * in, logout signs out, a wrong password is refused, and at start-up a stored login older than six
 * hours is checked again. The manager is a singleton whose static field outlives each test's app,
 * so restart clears that field by reflection. The next getInstance therefore builds a fresh
 * manager from the stored preferences. @After stops the server, removes loginUrl from the config
 * and clears the singleton again, so later tests inherit nothing.
 */
package com.valteno.android.whitelabel.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.fragments.WHTScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import stubs.server.LoginApiHandler;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WHTLoginManagerTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own server.
     */
    private StubServer server = WHTHost.serve(WHTScreens.DATA);

    @After
    public void stopServer() throws Exception {
        WHTHost.stop(server);
        WHTHost.config().remove("loginUrl");
        restart();
    }

    /** The login manager starts afresh, as in a new app process (its static outlives each test's app). */
    private static void restart() throws Exception {
        // The string must match the private static field's name in WHTLoginManager; a rename makes
        // this throw NoSuchFieldException.
        Field instance = WHTLoginManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The login API stand-in, with the account "ana" and its password, at the config's loginUrl. */
    private LoginApiHandler loginApi(String inPassword) throws Exception {
        LoginApiHandler api = new LoginApiHandler();
        api.addAccount("ana", inPassword);
        server.handle("/login-service.example/api/auth/", api);
        WHTHost.config().put("loginUrl", "https://login-service.example/weatherops");
        return api;
    }

    @Test
    public void theAccountsPasswordLogsInLogoutSignsOutAndARefusedLoginStaysOut() throws Exception {
        LoginApiHandler api = loginApi("secret");
        // The manager is rebuilt after loginUrl is set, so the new instance sees the URL.
        restart();
        WHTLoginManager login = WHTLoginManager.getInstance();
        final List<IOException> replies = new ArrayList<>();
        // Each finished call adds exactly one entry, so the size of replies counts the replies
        // received; a null entry means the call succeeded.
        WHTLoginManager.WDTLoginResponseBlock reply = (inJson, inException) -> replies.add(inException);

        login.login("ana", "secret", reply);
        assertTrue(WHTHost.waitFor(() -> replies.size() == 1));
        assertNull(replies.get(0));
        assertTrue(login.getIsAuthenticated());
        assertEquals("ana", login.username());
        // The handler's signed-in set confirms the login on the server's side as well as in the
        // manager.
        assertEquals(Collections.singleton("ana"), api.signedIn());

        login.logout(reply);
        assertTrue(WHTHost.waitFor(() -> replies.size() == 2));
        assertFalse(login.getIsAuthenticated());
        assertTrue(api.signedIn().isEmpty());

        login.login("ana", "guess", reply);
        assertTrue(WHTHost.waitFor(() -> replies.size() == 3));
        // The wrong password makes the third reply carry an exception, and the manager stays
        // signed out.
        assertNotNull(replies.get(2));
        assertFalse(login.getIsAuthenticated());
    }

    @Test
    public void theAppsStartRechecksALoginOlderThanSixHoursAndARefusedOneLogsOutAndClearsTheStation() throws Exception {
        // The server accepts only "changed", while the stored credential below is "secret", so the
        // start-up recheck is refused.
        loginApi("changed");
        // Signed in 7 hours ago with the password of then, a media station chosen since.
        JsonObject user = new JsonObject();
        user.addProperty("username", "ana");
        WDTPrefs.setJsonMapForKey(user, "WHT_LOGIN_USER");
        WDTPrefs.encryptStringForKey("secret", "WHT_LOGIN_CREDENTIAL");
        // 7 × MILLIS_PER_HOUR = 25,200,000 ms before now, which is past the six-hour limit.
        WDTPrefs.setDateForKey(new WDTDate(System.currentTimeMillis() - 7 * WDTDateUtils.MILLIS_PER_HOUR, TimeZone.getDefault()), "WHT_LOGIN_DATE");
        WDTPrefs.setStringForKey("station-1", "MEDIA_STATION_ID");
        // The stored values are synchronized before the manager is rebuilt, so the new instance
        // reads them.
        WDTPrefs.synchronize();
        restart();
        // From the stored preferences alone, the rebuilt manager counts as signed in before any
        // recheck has run.
        assertTrue(WHTLoginManager.getInstance().getIsAuthenticated());

        WHTHost.device(35.47, -97.52);
        WHTHost.launch();
        // After the launch, the refused recheck must sign out and clear the station id; the stored
        // user is checked last, once both waits have passed.
        assertTrue(WHTHost.waitFor(() -> !WHTLoginManager.getInstance().getIsAuthenticated()));
        assertTrue(WHTHost.waitFor(() -> WDTPrefs.stringForKey("MEDIA_STATION_ID") == null));
        assertNull(WDTPrefs.jsonMapForKey("WHT_LOGIN_USER"));
    }
}
