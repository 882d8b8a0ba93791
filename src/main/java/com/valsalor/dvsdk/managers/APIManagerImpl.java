/*
 * Turns the SDK's measurement calls into server requests. The bootstrap request is built from the
 * API key, package name and SDK version and handed straight to RequestManager.sendBootstrapRequest
 * on the calling thread. Every other request is wrapped with the SDK's initialization time and
 * posted to the main looper before RequestManager.addRequest takes it. Bootstrap data only reaches
 * the RequestUrlBuilder: in the constructor when it is already known, and later through
 * setBootstrapData.
 */
package com.valsalor.dvsdk.managers;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.valsalor.dvsdk.DVSDK;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.requests.BootstrapRequest;
import com.valsalor.dvsdk.requests.ErrorRequest;
import com.valsalor.dvsdk.requests.RequestData;
import com.valsalor.dvsdk.requests.RequestType;
import com.valsalor.dvsdk.requests.BaseRequest;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;
import com.valteno.android.networking.WDTServerSetting;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Dictionary;
import java.util.Enumeration;

public class APIManagerImpl implements APIManager {
    private static final String BOOTSTRAP_URL = "https://bootstrap.dvsdk.example/bootstrap";

    private final Application application;
    private final long initializedMs;
    private final RequestUrlBuilder requestUrlBuilder;
    private final LogsDispatcher logsDispatcher;
    private final RequestManager requestManager;
    /**
     * A Handler on the main looper, so posted requests reach addRequest one at a time on the main
     * thread, in the order they were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param bootstrapData null until setBootstrapData gives it
     * @param initializedMs when the SDK was initialized; each request reports the time since
     */
    public APIManagerImpl(Application application, BootstrapData bootstrapData, long initializedMs,
                          RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher, RequestManager requestManager) {
        this.application = application;
        this.initializedMs = initializedMs;
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
        this.requestManager = requestManager;
        if (bootstrapData != null) {
            requestUrlBuilder.setBootstrapData(bootstrapData);
        }
    }

    @Override
    public void executeBootstrapRequest(String apiKey, BootstrapRequestCallback callback) {
        // Each value is URL-encoded and a null becomes empty, e.g. a null key gives
        // "?key=&app=...".
        String url = BOOTSTRAP_URL + "?key=" + encode(apiKey) + "&app=" + encode(application.getPackageName())
                + "&ver=" + encode(DVSDK.getVersion(application));
        logsDispatcher.dispatchMessage("BOOTSTRAP REQUEST " + url, LogLevel.DEBUG);
        // The log shows the URL before WDTServerSetting.rewrite; the request goes to the rewritten
        // one.
        requestManager.sendBootstrapRequest(new BootstrapRequest(WDTServerSetting.rewrite(url), callback));
    }

    @Override
    public void setBootstrapData(BootstrapData bootstrapData) {
        requestUrlBuilder.setBootstrapData(bootstrapData);
    }

    @Override
    public void executeVideoRequest(int viewId, Dictionary eventProperties) {
        StringBuilder params = new StringBuilder();
        if (eventProperties != null) {
            // Pairs follow the Dictionary's enumeration order, and keys and values go through
            // String.valueOf and URLEncoder, e.g. {b=x y} gives "b=x+y".
            for (Enumeration keys = eventProperties.keys(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                params.append(params.length() > 0 ? "&" : "").append(encode(String.valueOf(key)))
                        .append('=').append(encode(String.valueOf(eventProperties.get(key))));
            }
        }
        // Sent as a BucketsVideoRequest of the view, with the pairs as its additional params; an
        // empty or null Dictionary gives an empty string.
        RequestData requestData = new RequestData(RequestType.BucketsVideoRequest, viewId);
        requestData.setAdditionalParams(params.toString());
        executeRequest(requestData);
    }

    /**
     * The request is handed on from the main thread, whichever thread measured it.
     */
    @Override
    public void executeRequest(RequestData requestData) {
        // The request object is built on the calling thread; only its hand-off waits for the main
        // thread.
        post(new BaseRequest(requestData, initializedMs));
    }

    @Override
    public void executeErrorRequest(String errorMessage) {
        post(new ErrorRequest(errorMessage, initializedMs));
    }

    private void post(final BaseRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                requestManager.addRequest(request);
            }
        });
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the Java platform, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
