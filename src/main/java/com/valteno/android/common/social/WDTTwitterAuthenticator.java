/*
 * Lazily creates one authenticator that sets up Fabric's Twitter kit from config values and passes
 * login results from a TwitterLoginButton on to Observers. The host hands over its login button
 * and then forwards activity results through onActivityResult. A successful login notifies
 * observers with null data, while a failed one only prints the stack trace. Authorization is read
 * from Twitter's session manager.
 */
package com.valteno.android.common.social;

import android.content.Intent;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.utils.WDTResourceUtils;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.Observable;

/**
 * Used to configure Fabric for Twitter feeds and handle the login via
 * an observable
 * <p/>
 */
public final class WDTTwitterAuthenticator extends Observable {
    /**
     * Held weakly so the singleton does not keep the button, and the screen it belongs to, alive;
     * once the button is collected, onActivityResult does nothing.
     */
    private WeakReference<TwitterLoginButton> loginButton;

    private static WDTTwitterAuthenticator instance;

    private WDTTwitterAuthenticator() {}

    /**
     * Synchronized so that concurrent first calls create and configure only one instance.
     */
    public static synchronized WDTTwitterAuthenticator getInstance() {
        if (instance == null) {
            instance = new WDTTwitterAuthenticator();
            instance.configureFabric();
        }

        return instance;
    }

    private void configureFabric() {
        String consumerKey = WDTConfigManager.getInstance()
                .stringForKey("twitterConsumerKey");

        String consumerSecret = WDTConfigManager.getInstance()
                .stringForKey("twitterConsumerSecret");

        // If either config value is null, Fabric is not started with the Twitter kit.
        if (consumerKey != null && consumerSecret != null) {
            TwitterAuthConfig authConfig = new TwitterAuthConfig(consumerKey, consumerSecret);

            // Fabric config
            Fabric.with(WDTResourceUtils.appContext(), new Twitter(authConfig));
        }
    }

    /**
     * A null button leaves any earlier button and its callback in place.
     */
    public void setLoginButton(TwitterLoginButton inLoginButton) {
        if (inLoginButton != null) {
            loginButton = new WeakReference<>(inLoginButton);

            inLoginButton.setCallback(new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> inResult) {
                    setChanged();
                    // No data is passed, so observers must call isAuthorized or getActiveSession
                    // to learn the result.
                    notifyObservers(null);
                }

                @Override
                public void failure(TwitterException inException) {
                    inException.printStackTrace();
                }
            });
        }
    }

    public boolean isAuthorized() {
        TwitterSession session = Twitter.getSessionManager().getActiveSession();
        // Both an active session and its auth token must be present.
        return session != null && session.getAuthToken() != null;
    }

    public TwitterSession getActiveSession() {
        return Twitter.getSessionManager().getActiveSession();
    }

    /**
     * Results are forwarded only while the button is still reachable, because the button delivers
     * them to its login callback.
     */
    public void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        if (loginButton != null) {
            TwitterLoginButton localLoginButton = loginButton.get();

            if (localLoginButton != null) {
                localLoginButton.onActivityResult(inRequestCode, inResultCode, inData);
            }
        }
    }
}
