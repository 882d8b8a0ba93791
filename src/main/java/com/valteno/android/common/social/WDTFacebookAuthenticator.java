/*
 * Keeps one lazily created authenticator that wraps the Facebook SDK login flow and reports
 * changes in the user's identity to java.util Observers. initiateFacebookLogin registers a
 * callback on the shared LoginManager and starts the login from the application's main activity.
 * The host activity must forward its activity results through onActivityResult so the
 * CallbackManager can deliver them to that callback. A successful login starts an asynchronous
 * Graph "me" request that stores the user id and notifies observers, while cancel or error clears
 * the id and notifies as well. Authorization is judged only by whether the SDK holds a current
 * access token.
 */
package com.valteno.android.common.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.valteno.android.application.WDTBaseApplication;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTResourceUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Used to login to facebook.
 * <p/>
 */
public class WDTFacebookAuthenticator extends Observable {
    /**
     * Created in initialize before any login can start; the login callback is registered against
     * it, and onActivityResult passes results to it only when it is non-null.
     */
    public  CallbackManager mCallbackManager;
    /**
     * Single shared instance, created on the first getInstance call and reused after that.
     */
    private static WDTFacebookAuthenticator instance;
    /**
     * Set by the Graph request callback after a successful login and cleared on cancel or error;
     * WDTFacebookPost compares it with the ids in a post's likes to decide whether the user liked
     * that post.
     */
    private String userId;

    public static WDTFacebookAuthenticator getInstance() {
        if (instance == null) {
            instance = new WDTFacebookAuthenticator();
            // initialize runs only when the instance is first created, so the SDK is set up once
            // and mCallbackManager exists before any login or activity result is handled.
            instance.initialize();
        }
        return instance;
    }

    private void initialize() {
        // The SDK is initialized with the application context before the CallbackManager is
        // created, and that order is kept here.
        FacebookSdk.sdkInitialize(WDTResourceUtils.appContext());
        mCallbackManager = CallbackManager.Factory.create();
    }

    public boolean isAuthorized() {
        // Being authorized means only that the SDK currently holds an access token;
        // WDTFacebookFeed checks this in its observer to decide when to load posts.
        return AccessToken.getCurrentAccessToken() != null;
    }

    public String getUserId() {
        return userId;
    }

    public AccessToken getAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    public void initiateFacebookLogin(List<String> inReadPermissions, List<String> inPublishPermissions) {
        // The callback sends success to onLoginResult and sends both cancel and error to
        // clearUserId, so observers are notified of each outcome.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        onLoginResult(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        clearUserId();
                    }

                    @Override
                    public void onError(FacebookException inError) {
                        clearUserId();
                    }
                });

        // Present the login view
        WDTBaseApplication application = (WDTBaseApplication) WDTResourceUtils.appContext();

        // When the application context is null, the callback is still registered but no login
        // screen is shown.
        if (application != null) {
            Activity activity = application.getMainActivity();

            // Ensure we have some minimum permissions, always
            if (inReadPermissions == null) {
                // Passing null requests exactly "public_profile" and "user_posts"; a non-null
                // list, even an empty one, is passed on unchanged.
                inReadPermissions = Arrays.asList("public_profile", "user_posts");
            }

            LoginManager.getInstance().logInWithReadPermissions(activity, inReadPermissions);

            // Request any additional permissions, if user indicates they want to post to facebook
            if (inPublishPermissions != null && inPublishPermissions.size() > 0) {
                // The publish request is issued straight after the read request, and only when the
                // list has at least one entry.
                LoginManager.getInstance().logInWithPublishPermissions(activity, inPublishPermissions);
            }
        }
    }

    /**
     * Asks the Graph API for the current user's object using the given token; the callback runs
     * when the response arrives, stores its "id" and notifies observers.
     */
    private void fetchUserId(AccessToken inAccessToken) {
        GraphRequest graphRequest = GraphRequest.newMeRequest(
                inAccessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject userObject,
                            GraphResponse response) {

                        // optString reads the "id" field of the returned user object.
                        userId = userObject.optString("id");

                        if (userId != null) {
                            setChanged();
                            notifyObservers();
                        }
                    }
                });

        // The request runs asynchronously, so userId keeps its old value until the callback
        // completes.
        graphRequest.executeAsync();
    }

    private void onLoginResult(LoginResult inLoginResult) {
        AccessToken accessToken = inLoginResult.getAccessToken();

        // An id is fetched only while none is stored, so a second successful login keeps the
        // earlier id and sends no new notification.
        if (userId == null) {
            fetchUserId(accessToken);
        }
    }

    /**
     * Observers are notified even when the id was already null, which lets a waiting feed check
     * isAuthorized again.
     */
    private void clearUserId() {
        userId = null;
        setChanged();
        notifyObservers();
    }

    /**
     * Must be called from the host activity's onActivityResult, or login results never reach the
     * callback registered in initiateFacebookLogin.
     */
    public void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(inRequestCode, inResultCode, inData);
        }
    }

    /**
     * Utility to discover the facebook key hash that can be registered with facebook
     */
    public static void generateFacebookKeyHash() {
        // For each signing certificate of this package, the certificate bytes are hashed and the
        // Base64 result is logged with the tag "Digest: "; a missing package or digest algorithm
        // is logged instead of thrown.
        try {
            Context context = WDTResourceUtils.appContext();

            if (context != null) {
                PackageManager packageManager = context.getPackageManager();

                if (packageManager != null) {
                    PackageInfo info = packageManager.getPackageInfo(
                            WDTPlatformUtils.getPackageName(),
                            PackageManager.GET_SIGNATURES);
                    for (Signature signature : info.signatures) {
                        // A new digest is created for each signature, so each logged hash covers
                        // only one certificate.
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        md.update(signature.toByteArray());
                        WDTDebugUtils.log("Digest: ", Base64.encodeToString(md.digest(), Base64.DEFAULT));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            WDTDebugUtils.log("WDTBaseApplication", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            WDTDebugUtils.log("WDTBaseApplication", e.getMessage());
        }
    }
}
