/*
 * Every build method turns its arguments into alternating key and value pairs and hands them, with
 * a path, to build. build prefixes the host, session id and advertising id, which it reads from
 * volatile fields. setBootstrapData fills in the host and session id, and fetchAdvertising fills
 * in the advertising id. Until those calls run, the default host and empty sid and aid values are
 * used. Values are URL-encoded, but additionalParams is appended as it is. The finished URL goes
 * through WDTServerSetting.rewrite.
 */
package com.valsalor.dvsdk.utils;

import android.content.Context;
import android.provider.Settings;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valteno.android.networking.WDTServerSetting;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RequestUrlBuilderImpl implements RequestUrlBuilder {
    /**
     * Used until bootstrap data names the measurement host.
     */
    private static final String DEFAULT_TPS_HOST = "tps.dvsdk.example";

    private final Context context;
    /**
     * Volatile because the setters and build may run on different threads.
     */
    private volatile String advertisingId;
    private volatile BootstrapData bootstrapData;

    public RequestUrlBuilderImpl(Context context) {
        this.context = context;
    }

    /**
     * The device's ANDROID_ID stands for the advertising identifier.
     */
    @Override
    public void fetchAdvertising() {
        // The lookup may return null, in which case encode sends an empty aid.
        advertisingId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public void setBootstrapData(BootstrapData bootstrapData) {
        this.bootstrapData = bootstrapData;
    }

    @Override
    public String buildVisitUrl(String apiKey, String webViewUrl, String mainWindowName, int viewsFoundCount,
                                boolean javaScriptEnabled, double longitude, double latitude, String tagInfo,
                                String additionalParams) {
        // Booleans go as 1 or 0. Doubles go through String.valueOf, so 12.5 becomes "12.5".
        return build("visit", additionalParams, "key", apiKey, "app", context.getPackageName(), "wvu", webViewUrl,
                "win", mainWindowName, "vfc", viewsFoundCount, "jse", javaScriptEnabled ? 1 : 0,
                "lon", longitude, "lat", latitude, "tag", tagInfo);
    }

    @Override
    public String buildMeasuredUrl(String impressionId, int adWidth, int adHeight, String additionalParams,
                                   long measuredMilliseconds, double longitude, double latitude,
                                   long viewablePortrait, long viewableLandscape, long portrait, long landscape) {
        return build("measured", additionalParams, "imp", impressionId, "w", adWidth, "h", adHeight,
                "ms", measuredMilliseconds, "lon", longitude, "lat", latitude, "vpa", viewablePortrait,
                "vla", viewableLandscape, "pa", portrait, "la", landscape);
    }

    @Override
    public String buildViewedUrl(String impressionId, long initTimeMilliseconds, long measuredMilliseconds,
                                 double longitude, double latitude, long viewablePortrait, long viewableLandscape,
                                 long portrait, long landscape, boolean isNative) {
        // The viewed, buckets, error and sync URLs pass null for additionalParams, so no extra
        // query is ever appended to them.
        return build("viewed", null, "imp", impressionId, "init", initTimeMilliseconds, "ms", measuredMilliseconds,
                "lon", longitude, "lat", latitude, "vpa", viewablePortrait, "vla", viewableLandscape,
                "pa", portrait, "la", landscape, "nat", isNative ? 1 : 0);
    }

    @Override
    public String buildMuteUrl(String impressionId, String additionalParams, double longitude, double latitude,
                               long viewablePortrait, long viewableLandscape, long portrait, long landscape) {
        return build("mute", additionalParams, "imp", impressionId, "lon", longitude, "lat", latitude,
                "vpa", viewablePortrait, "vla", viewableLandscape, "pa", portrait, "la", landscape);
    }

    @Override
    public String buildPauseUrl(String impressionId, String additionalParams, double longitude, double latitude,
                                long viewablePortrait, long viewableLandscape, long portrait, long landscape) {
        return build("pause", additionalParams, "imp", impressionId, "lon", longitude, "lat", latitude,
                "vpa", viewablePortrait, "vla", viewableLandscape, "pa", portrait, "la", landscape);
    }

    @Override
    public String buildBucketsUrl(String impressionId, long measuredMilliseconds, String buckets, double longitude,
                                  double latitude, long viewablePortrait, long viewableLandscape, long portrait,
                                  long landscape) {
        return build("buckets", null, "imp", impressionId, "ms", measuredMilliseconds, "b", buckets,
                "lon", longitude, "lat", latitude, "vpa", viewablePortrait, "vla", viewableLandscape,
                "pa", portrait, "la", landscape);
    }

    @Override
    public String buildVideoBucketsUrl(String impressionId, int quarterNumber, long measuredMilliseconds,
                                       String buckets, String audioBucket, String additionalParams, double longitude,
                                       double latitude, long viewablePortrait, long viewableLandscape, long portrait,
                                       long landscape) {
        return build("vbuckets", additionalParams, "imp", impressionId, "q", quarterNumber, "ms", measuredMilliseconds,
                "b", buckets, "ab", audioBucket, "lon", longitude, "lat", latitude, "vpa", viewablePortrait,
                "vla", viewableLandscape, "pa", portrait, "la", landscape);
    }

    @Override
    public String buildErrorUrl(String impressionId, long measuredMilliseconds, String errorMessage, double longitude,
                                double latitude) {
        // The error message is encoded like any other value, so its escaped form sets the URL's
        // length.
        return build("error", null, "imp", impressionId, "ms", measuredMilliseconds, "err", errorMessage,
                "lon", longitude, "lat", latitude);
    }

    @Override
    public String buildSyncUrl(String impressionId, String jsImpressionId, double longitude, double latitude) {
        return build("sync", null, "imp", impressionId, "jsimp", jsImpressionId, "lon", longitude, "lat", latitude);
    }

    /**
     * https://HOST/PATH?sid=SESSION&aid=ADVERTISING_ID&KEY=VALUE...[&additionalParams], sent where the
     * server setting says. Null values go as empty ones.
     */
    private String build(String path, String additionalParams, Object... keysAndValues) {
        // A single read of the volatile field, so the host and sid come from the same bootstrap
        // object.
        BootstrapData bootstrap = bootstrapData;
        // The default host is used when there is no bootstrap data or when it has no host.
        String host = bootstrap != null && bootstrap.getTpsDnsName() != null ? bootstrap.getTpsDnsName() : DEFAULT_TPS_HOST;
        StringBuilder url = new StringBuilder("https://").append(host).append('/').append(path)
                .append("?sid=").append(encode(bootstrap != null ? bootstrap.getSessionId() : null))
                .append("&aid=").append(encode(advertisingId));
        // Pairs are read two at a time, so the count of arguments must be even. Keys are appended
        // without encoding.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Example: ("ms", 1500L, "b", "0,3") appends &ms=1500&b=0%2C3.
            url.append('&').append(keysAndValues[i]).append('=').append(encode(keysAndValues[i + 1]));
        }
        // additionalParams must already be encoded and must not start with &. An empty string adds
        // nothing.
        if (additionalParams != null && !additionalParams.isEmpty()) {
            url.append('&').append(additionalParams);
        }
        return WDTServerSetting.rewrite(url.toString());
    }

    private static String encode(Object value) {
        try {
            // URLEncoder uses form encoding, so a space becomes "+". A null value becomes an empty
            // string.
            return value == null ? "" : URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only wraps a checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
