/*
 * Fetches a URL's body as UTF-8 text with HttpURLConnection, retrying on failure. wgetText opens
 * one connection per attempt to the URL returned by WDTServerSetting.rewrite, sets both timeouts
 * and the shared User-Agent, and hands a 2xx body to readAll. Any other status, or a caught
 * exception, moves on to the next attempt with no pause in between. The two-argument form uses
 * 5000 ms for both timeouts.
 */
package com.jalvilix.androidsdk.util;

import com.valteno.android.networking.WDTServerSetting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GETs of the SDK. Each request goes through the server setting.
 */
public class JalvilixNetwork {

    private static final String TAG = JalvilixNetwork.class.getSimpleName();
    private static final int DEFAULT_TIMEOUT_MS = 5000;

    /**
     * Mutable and shared: every later request, from any caller, sends its current value as
     * User-Agent.
     */
    public static String proxyServerUserAgent = "JalvilixSDK/1.0 (Linux; Android)";

    /**
     * GETs the URL, trying at most the given number of times. Returns the body of the first
     * answer with a 2xx status, or null.
     */
    public static String wgetText(String url, int tries, int connectTimeoutMs, int readTimeoutMs) {
        // At least one attempt is made, so tries of 0 or -2 still give one GET.
        for (int i = 0; i < Math.max(tries, 1); i++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(WDTServerSetting.rewrite(url)).openConnection();
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);
                connection.setRequestProperty("User-Agent", proxyServerUserAgent);
                int status = connection.getResponseCode();
                if (status >= 200 && status < 300) {
                    return readAll(connection.getInputStream());
                }
                AnvtLog.e(TAG, "GET " + url + " answered " + status);
            } catch (IOException | IllegalArgumentException e) {
                AnvtLog.e(TAG, "GET " + url + " has failed: " + e);
            } finally {
                // Each attempt's connection is closed here, whether it returned a body, logged a
                // status or threw.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return null;
    }

    public static String wgetText(String url, int tries) {
        return wgetText(url, tries, DEFAULT_TIMEOUT_MS, DEFAULT_TIMEOUT_MS);
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The bytes are gathered first and decoded once, so a multi-byte character split
            // across two 8192-byte reads still decodes whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
