package com.valteno.android.networking;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.valteno.android.utils.WDTDispatchUtils;
import com.valteno.android.utils.WDTFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Static helpers built on top of the OkHttp networking framework for building clients,
 * requests and bodies, and for handling responses.
 */
public class WDTHttpHelper {

    // MIME types
    public static final MediaType CONTENT_JSON = MediaType.parse("application/json; charset=utf-8");

    public static final String LAST_MODIFIED = "Last-Modified";

    public enum EnumHttpMethod {
        METHOD_GET,
        METHOD_DELETE,
        METHOD_POST,
        METHOD_PUT
    }

    public interface FileCallback {
        void onFileAvailable(final File inFile);
    }

    /**
     * Returns a new client with only the read timeout changed; the given client keeps its own
     * settings.
     */
    public static OkHttpClient setTimeout(final OkHttpClient inClient, final long inTimeoutMillis) {
        return inClient.newBuilder().readTimeout(inTimeoutMillis, TimeUnit.MILLISECONDS).build();
    }

    public static Request.Builder disableCaching(final Request.Builder inBuilder) {
        // noCache makes any stored response be revalidated with the server before use.
        return inBuilder.cacheControl(new CacheControl.Builder().noCache().build());
    }

    public static OkHttpClient buildClient(final String inUserAgent) {

        // Every request sent through this client has its User-Agent replaced with the given
        // string.
        final WDTUserAgentInterceptor userAgentInterceptor = new WDTUserAgentInterceptor(inUserAgent);

        return new OkHttpClient.Builder()
                .addInterceptor(userAgentInterceptor)
                .addInterceptor(WDTServerSetting.interceptor())
                .build();
    }

    /**
     * Generate an OkHttp Request object from url string, query parameters and headers
     *
     * @param inUrlString       url destination for request
     * @param inQueryParameters Empty map or null instance for no query
     * @param inHeaders         Headers to build into request
     * @return A {@link Request} object with a safe and encoded URL.
     */
    public static Request buildRequest(final String inUrlString, final Map<String, String> inQueryParameters,
                                       final Map<String, String> inHeaders) {

        return buildPartialRequest(inUrlString, inQueryParameters, inHeaders).build();
    }

    /**
     * Generate an OkHttp Request.Builder from url string, query parameters and headers
     *
     * @param inUrlString       url destination for request
     * @param inQueryParameters Empty map or null instance for no query
     * @param inHeaders         Headers to build into request
     * @return A {@link Request.Builder} object with a safe and encoded URL.
     */
    public static Request.Builder buildPartialRequest(final String inUrlString, final Map<String, String> inQueryParameters,
                                                      final Map<String, String> inHeaders) {

        // HttpUrl.parse returns null for a url it cannot parse, so such input throws
        // NullPointerException here.
        final HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(inUrlString).newBuilder();

        if (inQueryParameters != null) {
            // Add query parameters
            for (String queryKey : inQueryParameters.keySet()) {
                // The key and value are encoded. This appends rather than replaces, so a key
                // already in the url appears twice.
                httpUrlBuilder.addQueryParameter(queryKey, inQueryParameters.get(queryKey));
            }
        }

        final Request.Builder requestBuilder = new Request.Builder().url(httpUrlBuilder.build());

        if (inHeaders != null) {
            // Add headers
            for (String headerKey : inHeaders.keySet()) {
                // addHeader appends, so a header already on the builder stays alongside this one.
                requestBuilder.addHeader(headerKey, inHeaders.get(headerKey));
            }
        }

        return requestBuilder;
    }

    public static Request.Builder setAuthorization(final Request.Builder inBuilder, final String inUserName, final String inPassword) {

        // HTTP Basic credentials are "user:pass" Base64 encoded with no line breaks, which would
        // break the header; e.g. "a:b" becomes "YTpi".
        inBuilder.addHeader("Authorization",
                String.format("Basic %s",
                        Base64.encodeToString(String.format("%s:%s", inUserName, inPassword).getBytes(), Base64.NO_WRAP)));

        return inBuilder;
    }

    public static Request.Builder setAuthorization(final Request.Builder inBuilder, final String inEncodedAuth) {

        // Used as is, so it must already be the Base64 "user:pass" form.
        inBuilder.addHeader("Authorization",
                String.format("Basic %s",
                        inEncodedAuth));

        return inBuilder;
    }

    public static WDTUrlCallback emptyCallback(final Request inRequest) {
        // false: the stub callbacks run on the OkHttp thread, and the response is still closed
        // after them.
        return new WDTUrlCallback(false) {
            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
                // STUB
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {
                // STUB
            }
        };
    }

    /**
     * Executes the request synchronously on the calling thread, which should be a background thread
     *
     * @return Response body byte array if successful, null if failed
     */
    public static byte[] requestSynchronous(final OkHttpClient inClient, final Request inRequest) {

        Response response = null;
        try {
            // Blocks until the response arrives. Error statuses still return their body bytes;
            // only an IOException yields null.
            response = inClient.newCall(inRequest).execute();
            return response.body().bytes();
        } catch (IOException e) {
            // ignore
        } finally {
            closeResponse(response);
        }

        return null;
    }

    public static String getResponseMessage(final Response inResponse, final IOException inException) {

        // A code of 0 stands for no response. In that case the exception's message, or "unknown
        // error", is returned. E.g. 404 with "Not Found" gives "404: Not Found".
        final int responseCode = inResponse != null ? inResponse.code() : 0;
        final String responseMsg = inResponse != null ? inResponse.message() : null;
        final String excepMsg = inException != null ? inException.getLocalizedMessage() : "unknown error";

        return responseCode != 0 && responseMsg != null ?
                String.format("%d: %s", responseCode, responseMsg) : excepMsg;
    }

    public static Request.Builder setPostBody(final Request.Builder inBuilder, final JsonObject inBody) {

        final RequestBody requestBody;

        if (inBody != null) {
            final byte[] bodyBytes = inBody.toString().getBytes();
            requestBody = RequestBody.create(CONTENT_JSON, bodyBytes);
        } else {
            // A null body still posts, with an empty body and no content type, since OkHttp
            // requires a body for POST.
            requestBody = RequestBody.create(null, new byte[0]);
        }

        return inBuilder.post(requestBody);
    }

    public static Request.Builder setPutBody(final Request.Builder inBuilder, final JsonObject inBody) {

        // Unlike setPostBody, a null body leaves the builder untouched and the method is not
        // switched to PUT.
        if (inBody != null) {
            final byte[] bodyBytes = inBody.toString().getBytes();
            final RequestBody requestBody = RequestBody.create(CONTENT_JSON, bodyBytes);

            return inBuilder.put(requestBody);
        }

        return inBuilder;
    }

    public static void cancelCall(final Call inCall) {
        if (inCall != null) {
            inCall.cancel();
        }
    }

    public static CookieJar allCookiesJar() {
        return new CookieJar() {

            private final HashMap<HttpUrl, List<Cookie>> cookieStore = new HashMap<>();

            @Override
            public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // Keyed by the url's scheme, host and port, with the path and query dropped.
                // Cookies go back to any path on that host, and a later response replaces the whole list.
                cookieStore.put(url.resolve("/"), cookies);
            }

            @Override
            public synchronized List<Cookie> loadForRequest(HttpUrl url) {
                final List<Cookie> cookies = cookieStore.get(url.resolve("/"));
                // Returns an empty list, never null.
                return cookies != null ? cookies : new ArrayList<Cookie>();
            }
        };
    }

    public static byte[] responseBytes(final Response inResponse) {
        byte[] responseBytes = null;
        try {

            if (inResponse != null && inResponse.body() != null) {
                responseBytes = inResponse.body().bytes();
            }

        } catch (IOException e) {
            // Ignore
        } finally {
            // Closed even when reading fails; a null response is passed through and ignored.
            closeResponse(inResponse);
        }
        return responseBytes;
    }

    public static void closeResponse(final Response inResponse) {

        if (inResponse != null && inResponse.body() != null) {
            // Off the main thread the body is closed at once. On the main thread the close goes to
            // a background runnable, so any I/O it does stays off that thread.
            if (!WDTDispatchUtils.isMainThread()) {
                inResponse.body().close();
            } else {
                WDTDispatchUtils.performBackgroundRunnable(new Runnable() {
                    @Override
                    public void run() {
                        inResponse.body().close();
                    }
                });
            }
        }
    }

    public static void downloadUrlToFile(final OkHttpClient inHttpClient, final String inUrlString,
                                         final String inFileExtension, final FileCallback inCallback) {

        final Request request = buildRequest(inUrlString, null, null);

        // true: both callbacks run on the main thread, so the file is written there too.
        final WDTUrlCallback callback = new WDTUrlCallback(true) {
            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {

                // A file that could not be written is passed on as null, as for a failed download.
                final File file = WDTFileUtils.writeDataToFile(inData, inFileExtension);

                if (inCallback != null) {
                    inCallback.onFileAvailable(file);
                }
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {

                if (inCallback != null) {
                    // A null file tells the callback the download failed.
                    inCallback.onFileAvailable(null);
                }
            }
        };

        // Returns at once; the callback fires later.
        inHttpClient.newCall(request).enqueue(callback);
    }
}
