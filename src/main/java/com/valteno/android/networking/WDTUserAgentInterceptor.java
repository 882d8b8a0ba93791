/*
 * An OkHttp interceptor that replaces the User-Agent header of every request passing through it
 * with one fixed string. That string is either given to the constructor or built once from the app
 * name and version plus the device model, OS release and SDK level.
 */
package com.valteno.android.networking;

import android.os.Build;

import com.valteno.android.utils.WDTPlatformUtils;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class WDTUserAgentInterceptor implements Interceptor {

    private final String userAgent;

    /**
     * The string is built once here, so later platform values are not picked up.
     */
    public WDTUserAgentInterceptor() {
        userAgent = buildUserAgent();
    }

    /**
     * The given string is used exactly as passed, with no formatting.
     */
    public WDTUserAgentInterceptor(final String inUserAgent) {
        userAgent = inUserAgent;
    }

    /**
     * E.g. "App Android 1.0 (X1 - Android 9, SDK 28)". Locale.US keeps the SDK number in ASCII
     * digits.
     */
    private String buildUserAgent() {

        final String appName = WDTPlatformUtils.getAppName();
        final String versionName = WDTPlatformUtils.getVersionString();

        return String.format(Locale.US, "%s Android %s (%s - Android %s, SDK %d)",
                appName, versionName, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    @Override
    public Response intercept(final Chain inChain) throws IOException {

        // The old header is removed before adding because addHeader appends, which would otherwise
        // leave two User-Agent values.
        final Request request = inChain.request();

        // Swap existing with branded user agent
        final Request userAgentRequest = request
                .newBuilder()
                .removeHeader("User-Agent")
                .addHeader("User-Agent", userAgent)
                .build();

        // Later interceptors and the network only ever see the rewritten request.
        return inChain.proceed(userAgentRequest);
    }
}
