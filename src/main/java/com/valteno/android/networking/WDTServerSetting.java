package com.valteno.android.networking;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * The server setting: when the system property `wdt.server` is set (e.g. "http://127.0.0.1:8089"),
 * every request for `scheme://host[:port]/path?query` goes to `<wdt.server>/host/path?query`
 * instead. Unset, urls stay unchanged.
 */
public final class WDTServerSetting {

    public static final String PROPERTY = "wdt.server";

    private static final Pattern URL_PATTERN = Pattern.compile("^https?://([^/?#:]+)(?::\\d+)?(.*)$", Pattern.CASE_INSENSITIVE);

    /**
     * @return The url sent to the server of the setting, or `inUrl` itself when the setting is
     * unset, the url is not http(s) or already points at that server.
     */
    public static String rewrite(final String inUrl) {

        String server = System.getProperty(PROPERTY);

        if (server == null || server.isEmpty() || inUrl == null) {
            return inUrl;
        }

        server = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        final Matcher matcher = URL_PATTERN.matcher(inUrl);

        if (inUrl.startsWith(server + "/") || !matcher.matches()) {
            return inUrl;
        }

        final String rest = matcher.group(2);

        return server + "/" + matcher.group(1) + (rest.startsWith("/") ? rest : "/" + rest);
    }

    /**
     * @return An OkHttp interceptor that sends each request where `rewrite` says.
     */
    public static Interceptor interceptor() {
        return new Interceptor() {
            @Override
            public okhttp3.Response intercept(final Chain inChain) throws IOException {

                final Request request = inChain.request();
                final String url = request.url().toString();
                final String rewritten = rewrite(url);

                return inChain.proceed(rewritten.equals(url) ? request
                        : request.newBuilder().url(HttpUrl.parse(rewritten)).build());
            }
        };
    }
}
