/*
 * Keeps the signed-in user as a lazily created singleton. On first use it reads the stored user
 * JSON, the encrypted password and the login date from preferences, and builds a Retrofit client
 * for WHTLoginService from the host of the configured loginUrl. login and logout update those
 * stored values and the authenticated flag from their network callbacks, then report through the
 * caller's block and a local broadcast. startCheckingLogin adds a timer that signs in again with
 * the stored credentials once the last login is over six hours old, and ends the login when
 * credentials are missing.
 */
package com.valteno.android.whitelabel.managers;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.extras.WDTTimer;
import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.networking.WDTHttpHelper;
import com.valteno.android.networking.WDTServerSetting;
import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTInterfaceUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTResourceUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Observable;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class WHTLoginManager extends Observable {
    //Immutables
    public final static String WHT_BROADCAST_LOGIN_CHANGED = WDTPlatformUtils.getPackageName() + ".login";

    private static WHTLoginManager instance = null;

    //Interfaces
    public interface WDTLoginResponseBlock {
        /**
         * Called with the result JSON, the error, or both, depending on how the request ended.
         */
        void onResponse(JsonObject user, IOException error);
    }

    //Properties
    private Runnable checkRunnable;
    private WDTDate loginDate;
    private WHTLoginService service;
    private boolean authenticated;
    private String loginUrl;
    private JsonObject user;
    private String password;
    private WDTTimer checkTimer;

    //Accessors
    public final boolean getIsAuthenticated() {
        return authenticated;
    }

    /**
     * Synchronized, so only one instance is created and initialized across threads.
     */
    public static synchronized WHTLoginManager getInstance() {
        if (instance == null) {
            instance = new WHTLoginManager();
            instance.initialize();
        }
        return instance;
    }

    //Initialization
    private void initialize() {
        this.loginUrl = WDTConfigManager.getInstance().stringForKey("loginUrl");
        this.user = WDTPrefs.jsonMapForKey("WHT_LOGIN_USER");
        if (this.user != null) {
            // At start-up, authentication depends only on the stored user JSON having a "username"
            // field; no server call is made.
            this.authenticated = this.user.has("username");
        }
        else {
            this.authenticated = false;
        }
        this.loginDate = WDTPrefs.dateForKey("WHT_LOGIN_DATE");
        // Read back from the encrypted preference and kept in memory for the periodic re-login.
        this.password = WDTPrefs.decryptStringForKey("WHT_LOGIN_CREDENTIAL");

        String serviceProtocol = "https";
        String serviceUrl = "login-service.example";
        try {
            URL authUrl = new URL(this.loginUrl);
            serviceProtocol = authUrl.getProtocol();
            serviceUrl = authUrl.getHost();
        } catch (Exception e) {}

        String baseUrl = String.format("%s://%s", serviceProtocol, serviceUrl);
        CookieJar cookieJar = WDTHttpHelper.allCookiesJar();
        // Every request goes through the shared cookie jar from WDTHttpHelper and the
        // server-setting interceptor.
        OkHttpClient client = new OkHttpClient.Builder().cookieJar(cookieJar).addInterceptor(WDTServerSetting.interceptor()).build();
        Retrofit retroFit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create()).build();
        this.service = retroFit.create(WHTLoginService.class);
    }

    private void setAuthenticated(boolean authenticated) {
        // Acts only when the value changes, and touches the feature manager singleton before
        // updating the flag.
        if (this.authenticated != authenticated) {
            WHTFeatureManager.getInstance();
            this.authenticated = authenticated;
        }
    }

    //Login/Logout
    public void login(final String username, final String password, final WDTLoginResponseBlock responseBlock) {
        // Missing arguments are reported synchronously through the block, with no request and no
        // broadcast.
        if ((username == null) || (password == null)) {
            if (responseBlock != null) {
                responseBlock.onResponse(null, new IOException("Login: Missing username/password arguments."));
            }
        }
        else {
            JsonObject args = new JsonObject();
            args.addProperty("username", username);
            args.addProperty("password", password);
            this.service.login(args).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> inCall, Response<JsonObject> inResponse) {
                    JsonObject user = inResponse.body();
                    IOException error = null;
                    // Any response with a body counts as a login: the date, user and password are
                    // stored in memory and in preferences before the flag is set.
                    if (user != null) {
                        WHTLoginManager.this.loginDate = new WDTDate();
                        WHTLoginManager.this.user = user;
                        WHTLoginManager.this.password = password;
                        WDTPrefs.setJsonMapForKey(user, "WHT_LOGIN_USER");
                        WDTPrefs.encryptStringForKey(password, "WHT_LOGIN_CREDENTIAL");
                        WDTPrefs.setDateForKey(WHTLoginManager.this.loginDate, "WHT_LOGIN_DATE");
                        WDTPrefs.synchronize();
                        WHTLoginManager.this.setAuthenticated(true);
                    }
                    int statusCode = inResponse.code();
                    // 401 and 403 undo authentication and drop the stored user; because this runs
                    // after the body check, a 401 that carries a body still ends unauthenticated.
                    if ((statusCode == 401) || (statusCode == 403)) {
                        WHTLoginManager.this.setAuthenticated(false);
                        WDTPrefs.removeKey("WHT_LOGIN_USER");
                        WDTPrefs.synchronize();
                        error = new IOException(inResponse.toString());
                    }
                    else if (!inResponse.isSuccessful()) {
                        error = new IOException(inResponse.toString());
                    }
                    if (responseBlock != null) {
                        responseBlock.onResponse(user, error);
                    }
                    // Sent for every server response, successful or not.
                    WHTLoginManager.this.broadcastLoginChanged();
                }

                @Override
                public void onFailure(Call<JsonObject> inCall, Throwable inError) {
                    if (responseBlock != null) {
                        responseBlock.onResponse(null, new IOException(inError.getLocalizedMessage()));
                    }
                    String message = String.format("Login failed: %s", inError.getLocalizedMessage());
                    WDTInterfaceUtils.displayToast(message);
                }
            });
        }
    }

    public void logout(final WDTLoginResponseBlock responseBlock) {
        // The local credential and the stored user are cleared at once, before the server answers.
        if (this.password != null) {
            WDTPrefs.removeKey("WHT_LOGIN_CREDENTIAL");
        }
        this.password = null;
        this.user = null;
        WDTPrefs.removeKey("WHT_LOGIN_USER");
        WDTPrefs.synchronize();
        // Without a loginUrl no request is made, so the authenticated flag, the block and the
        // broadcast are all left untouched.
        if (this.loginUrl != null) {
            this.service.logout().enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> inCall, Response<String> inResponse) {
                    // Both callbacks clear the authenticated flag, so logout ends signed out even
                    // when the request fails.
                    WHTLoginManager.this.setAuthenticated(false);
                    JsonObject jsonOut = new JsonObject();
                    if (inResponse != null) {
                        jsonOut.addProperty("response", inResponse.body());
                    }
                    if (responseBlock != null) {
                        responseBlock.onResponse(jsonOut, null);
                    }
                    WHTLoginManager.this.broadcastLoginChanged();
                }

                @Override
                public void onFailure(Call<String> inCall, Throwable inError) {
                    WHTLoginManager.this.setAuthenticated(false);
                    if (responseBlock != null) {
                        responseBlock.onResponse(null, new IOException(inError.toString()));
                    }
                    WHTLoginManager.this.broadcastLoginChanged();
                }
            });
        }
    }

    private void broadcastLoginChanged() {
        Intent loginIntent = new Intent(WHT_BROADCAST_LOGIN_CHANGED);
        // The toast reflects the flag at send time, which is why callers update authenticated
        // first.
        WDTInterfaceUtils.displayToast(this.authenticated ? "Authenticated" : "Logged out");
        LocalBroadcastManager.getInstance(WDTResourceUtils.appContext()).sendBroadcast(loginIntent);
    }

    public void startCheckingLogin(){
        // Only the first call creates the runnable and the timer; later calls do nothing.
        if (this.checkTimer == null) {
            this.checkRunnable = new Runnable() {
                @Override
                public void run() {
                    WDTDate currentDate = new WDTDate();
                    // Milliseconds since the stored login date.
                    long interval = currentDate.millisSinceDate(WHTLoginManager.this.loginDate);
                    if (WHTLoginManager.this.authenticated) {
                        String username = WDTGsonUtils.stringForKey(WHTLoginManager.this.user,"username");

                        if (WHTLoginManager.this.password != null) {
                            WDTDebugUtils.log("Interval: " + Long.toString(interval));
                            // Re-login happens only once the last login is over six hours old;
                            // e.g. at 7 hours it runs, and at 5 hours it waits for a later tick.
                            if (interval > WDTDateUtils.MILLIS_PER_HOUR * 6) {
                                WDTInterfaceUtils.displayToast("Checking credentials...");
                                WHTLoginManager.this.login(username, WHTLoginManager.this.password, new WDTLoginResponseBlock() {
                                    @Override
                                    public void onResponse(JsonObject inJson, IOException inException) {
                                        WDTDebugUtils.log("Login: " + ((inException == null) ? "null" : inException.toString()));
                                        if (inException != null) {
                                            WDTInterfaceUtils.displayToast(inException.toString());
                                        }
                                        WDTDebugUtils.log("Login: authenticated " + Boolean.toString(WHTLoginManager.this.authenticated));
                                        // A failed re-check clears the station, and that also
                                        // clears the media config.
                                        if (!WHTLoginManager.this.authenticated) {
                                            WHTMediaConfigManager.getInstance().setStationIdentifier(null);
                                        }
                                    }
                                });
                            }
                        }
                        // This check runs on every tick while authenticated, whatever the login
                        // age: a stored user without a username, or a missing password, ends the
                        // login.
                        if ((WHTLoginManager.this.password == null) || (username == null)) {
                            WHTLoginManager.this.setAuthenticated(false);
                            WHTMediaConfigManager.getInstance().setStationIdentifier(null);
                            WDTPrefs.removeKey("WHT_LOGIN_USER");
                            WDTPrefs.synchronize();
                            WHTLoginManager.this.broadcastLoginChanged();
                            // The toast names whichever of username and password was missing.
                            String err = "WeatherOps: Missing credentials- ";
                            if (username == null) {
                                err += "username";
                            }
                            if (WHTLoginManager.this.password == null) {
                                err += " password";
                            }
                            WDTInterfaceUtils.displayToast(err);
                        }
                    }
                }
            };
            // Given the runnable and one hour in milliseconds; storing it in checkTimer is what
            // makes the guard above stop a second timer.
            this.checkTimer = new WDTTimer(this.checkRunnable, WDTDateUtils.MILLIS_PER_HOUR, 0L, true);
        }
    }

    //User accessors
    public String username() {
        String username = null;
        if (this.user != null) {
            // Read from the stored user JSON; null when no user is held.
            username = WDTGsonUtils.stringForKey(this.user,"username");
        }
        return username;
    }

    public String password() {
        return this.password;
    }
}
