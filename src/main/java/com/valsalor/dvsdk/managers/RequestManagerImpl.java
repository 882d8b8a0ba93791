/*
 * Turns measurement events into Volley GET requests and reports each outcome back to
 * RequestService through intents. A caller hands a BaseRequest to addRequest, which does not send
 * anything itself; it only passes the request's RequestData to the service. sendRequest picks a
 * builder by RequestType, and every builder's listeners end in requestSucceeded or requestFailed,
 * which start the service again with the result. Each builder stores its URL on the RequestData,
 * so a later send of the same data reuses that address. The constructor registers this instance
 * with RequestService, listens for local connectivity and bootstrap broadcasts, opens the database
 * and asks the service to refresh pending requests.
 */
package com.valsalor.dvsdk.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.valsalor.dvsdk.DVCallback;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.requests.BaseRequest;
import com.valsalor.dvsdk.requests.BootstrapRequest;
import com.valsalor.dvsdk.requests.ErrorRequest;
import com.valsalor.dvsdk.requests.RequestData;
import com.valsalor.dvsdk.requests.RequestType;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which responsible for communication with {@link RequestService} as well
 * as sending volley requests to DV servers
 */
@SuppressWarnings("deprecation")
public class RequestManagerImpl implements RequestManager, RequestManagerCallback {

    /**
     * Action name of the local broadcast that sets bootstrapExists. Because it is public, senders
     * in other classes can use the same string.
     */
    public static final String BOOTSTRAP_RECEIVED = "bootstrap_received";

    /**
     * Starts false and is set to true either by a BOOTSTRAP_RECEIVED broadcast or by
     * setBootstrapReceived. Nothing in this class sets it back to false, and isBootstrapExists
     * reads it.
     */
    private boolean bootstrapExists = false;
    /**
     * Created once in the constructor. Every request built below, and every bootstrap request, is
     * added to this one queue.
     */
    private RequestQueue queue;
    /**
     * Insertion-ordered map keyed by Integer. getPendingRequests returns this same instance, not a
     * copy, so callers see and change the map held here.
     */
    private LinkedHashMap<Integer, RequestData> offlineRequestsQueue;
    private final LogsDispatcher logsDispatcher;
    private DBHelper mHelper;
    /**
     * Obtained once in the constructor; getDatabase hands out this same handle on every call.
     */
    private SQLiteDatabase mDb;
    /**
     * Sent as the User-agent header by every request this class builds.
     */
    private final String userAgent;
    private Context mContext;
    /**
     * Consulted only when a RequestData has no stored URL yet; otherwise the stored URL wins.
     */
    private final RequestUrlBuilder requestUrlBuilder;
    /**
     * Set together with dvCallback by setDVCallback. It stays null until then, and sendRequest
     * skips the measured and viewed callbacks while it is null.
     */
    private String adId;
    private DVCallback dvCallback;
    /**
     * Optional listener; only the success path of the visit request calls it, and only when it is
     * non-null.
     */
    private VisitRequestCallback visitRequestCallback;

    /**
     * Construct manager by initializing volley requests queue and saving passed arguments
     *
     * @param context          context
     * @param logsDispatcher   logs dispatcher
     * @param requestUrlBuilder builds urls before requests are sent to DV
     * @param userAgent        user agent string sent with each request
     */
    RequestManagerImpl(Context context, LogsDispatcher logsDispatcher, RequestUrlBuilder requestUrlBuilder, String userAgent) {
        this.logsDispatcher = logsDispatcher;
        // The queue is created before the service is started at the end of the constructor, so a
        // send triggered by that start can already use it.
        queue = Volley.newRequestQueue(context);
        offlineRequestsQueue = new LinkedHashMap<>();

        // A single receiver handles both actions, so the filter must list both or one kind of
        // broadcast would never arrive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("connectivity_status_changed");
        intentFilter.addAction(BOOTSTRAP_RECEIVED);
        // Static registration happens before any startService call in this constructor.
        RequestService.setManagerCallback(this);
        BroadcastReceiver serviceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("connectivity_status_changed".equals(action)) {
                    // If the extra is missing it defaults to false, so such a broadcast is treated
                    // as no connectivity and starts nothing.
                    boolean statusExist = intent.getBooleanExtra("connectivity_status", false);
                    if (statusExist) {
                        // When connectivity comes back, the service is asked to refresh pending
                        // requests, using the same action as the start-up intent below.
                        Intent serviceIntent = new Intent(context, RequestService.class);
                        serviceIntent.setAction("refresh_pending_requests");
                        context.startService(serviceIntent);
                    }
                } else if (BOOTSTRAP_RECEIVED.equals(action)) {
                    // Same effect as setBootstrapReceived; LocalBroadcastManager delivers on the
                    // main thread.
                    bootstrapExists = true;
                }
            }
        };

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
        // reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(serviceBroadcastReceiver, intentFilter);
        this.mContext = context;
        mHelper = new DBHelper(context);
        // Opened eagerly on the constructing thread rather than when getDatabase is first called.
        mDb = mHelper.getWritableDatabase();
        this.requestUrlBuilder = requestUrlBuilder;
        // Start-up refresh, so requests already pending are handled without waiting for a
        // connectivity change.
        Intent serviceIntent = new Intent(context, RequestService.class);
        serviceIntent.setAction("refresh_pending_requests");
        context.startService(serviceIntent);

        // Assigned after the service start. That is harmless because no request is built inside
        // the constructor itself.
        this.userAgent = userAgent;
    }

    /**
     * Creating buckets request object according to arguments inside {@code requestData}
     *
     * @param requestData object which contains info for request
     * @return buckets request
     */
    private Request getBucketsRequest(final RequestData requestData) {

        String url;
        // URL reuse rule shared by every builder: the first send has no URL, so one is built and
        // stored at the next step; a second send of the same RequestData takes this branch and
        // hits the identical URL, even if location or accumulation values have changed since.
        if (requestData.getRequestUrl() != null) {
            url = requestData.getRequestUrl();
        } else {
            url = requestUrlBuilder.buildBucketsUrl(requestData.getImpressionId(),
                    requestData.getMeasuredMilliseconds(),
                    requestData.getBuckets(),
                    requestData.getLongitude(),
                    requestData.getLatitude(),
                    requestData.getViewablePortraitAccumulation(),
                    requestData.getViewableLandscapeAccumulation(),
                    requestData.getPortraitAccumulation(),
                    requestData.getLandscapeAccumulation());
        }
        // Storing the URL on the RequestData lets it travel with the data to the service in
        // requestSucceeded.
        requestData.setRequestUrl(url);
        return new Request<NetworkResponse>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The failure is reported before the body is decoded, so an exception while
                // decoding cannot suppress the report.
                requestFailed(requestData.getRequestId(), error);
                try {
                    // networkResponse is null for errors that produced no HTTP response, such as
                    // timeouts or no connection. Only server replies have a body to log.
                    if (error.networkResponse != null) {
                        String responseString = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("BUCKETS LOG:" + responseString, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
                // The raw response is passed through unparsed; only the cache headers are read.
                // Success alone is what the service is told about.
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(NetworkResponse response) {
                // Buckets responses carry no impression id, so null is passed as impId.
                requestSucceeded(requestData, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // A fresh map is built on every call, so each request gets only this one header.
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    /**
     * Creating video buckets request object according to arguments inside {@code requestData}
     *
     * @param requestData object which contains info for request
     * @return video buckets request
     */
    private Request getBucketsVideoRequest(final RequestData requestData) {

        String url;
        if (requestData.getRequestUrl() != null) {
            url = requestData.getRequestUrl();
        } else {
            // Unlike plain buckets, the video URL also takes the quarter number, the audio bucket
            // and the additional params. The failure and success flow is the same, including the
            // BUCKETS LOG prefix.
            url = requestUrlBuilder.buildVideoBucketsUrl(requestData.getImpressionId(),
                    requestData.getQuarterNumber(),
                    requestData.getMeasuredMilliseconds(),
                    requestData.getBuckets(),
                    requestData.getAudioBucket(),
                    requestData.getAdditionalParams(),
                    requestData.getLongitude(),
                    requestData.getLatitude(),
                    requestData.getViewablePortraitAccumulation(),
                    requestData.getViewableLandscapeAccumulation(),
                    requestData.getPortraitAccumulation(),
                    requestData.getLandscapeAccumulation());
        }
        // Cached the same way as in getBucketsRequest, so a repeated send uses this URL unchanged.
        requestData.setRequestUrl(url);
        return new Request<NetworkResponse>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestFailed(requestData.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        String responseString = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("BUCKETS LOG:" + responseString, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(NetworkResponse response) {
                // Success carries no impression id, as with plain buckets.
                requestSucceeded(requestData, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    /**
     * Creating error request object according to arguments inside {@code requestData}
     *
     * @param requestData object which contains info for request
     * @return error request
     */
    private Request getErrorRequest(final RequestData requestData) {
        String url;
        if (requestData.getRequestUrl() != null) {
            url = requestData.getRequestUrl();
        } else {
            // The error URL takes the error message text in place of the viewability accumulations
            // used by the other builders.
            url = requestUrlBuilder.buildErrorUrl(requestData.getImpressionId(),
                    requestData.getMeasuredMilliseconds(),
                    requestData.getErrorMessage(),
                    requestData.getLongitude(),
                    requestData.getLatitude());
        }
        requestData.setRequestUrl(url);
        // ErrorRequest is only the nominal response type; parseNetworkResponse below delivers
        // null.
        return new Request<ErrorRequest>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logged at ERROR level before the failure is reported; buckets, mute and pause
                // failures have no such line.
                logsDispatcher.dispatchMessage("ERROR FAILED", LogLevel.ERROR);
                requestFailed(requestData.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        String responseString = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("ERROR LOG:" + responseString, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Response<ErrorRequest> parseNetworkResponse(NetworkResponse response) {
                // body is not needed, only the successful delivery matters
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(ErrorRequest response) {
                // The response argument is always null here, and requestSucceeded does not read
                // it.
                requestSucceeded(requestData, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    /**
     * Creating measured request object according to arguments inside {@code requestData}
     *
     * @param requestData object which contains info for request
     * @return measured request
     */
    private Request getMeasuredRequest(final RequestData requestData) {
        String url;
        if (requestData.getRequestUrl() != null) {
            url = requestData.getRequestUrl();
        } else {
            // The measured URL is the only one built with the ad's width and height.
            url = requestUrlBuilder.buildMeasuredUrl(requestData.getImpressionId(),
                    requestData.getAdWidth(),
                    requestData.getAdHeight(),
                    requestData.getAdditionalParams(),
                    requestData.getMeasuredMilliseconds(),
                    requestData.getLongitude(),
                    requestData.getLatitude(),
                    requestData.getViewablePortraitAccumulation(),
                    requestData.getViewableLandscapeAccumulation(),
                    requestData.getPortraitAccumulation(),
                    requestData.getLandscapeAccumulation());
        }
        requestData.setRequestUrl(url);
        // A raw Request type is used, which is why deliverResponse below takes Object.
        return new Request(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logsDispatcher.dispatchMessage("MEASURED FAILED", LogLevel.ERROR);
                requestFailed(requestData.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        String responseString = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("MEASURED LOG:" + responseString, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(Object response) {
                // Only the service is notified here. The onAdVideoMeasured callback has already
                // fired in sendRequest, before the request went out.
                requestSucceeded(requestData, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    /**
     * Creating mute request object according to arguments inside {@code requestData}
     *
     * @param requestData object which contains info for request
     * @return mute request
     */
    private Request getMuteRequest(final RequestData requestData) {
        String url;
        if (requestData.getRequestUrl() != null) {
            url = requestData.getRequestUrl();
        } else {
            // The mute URL carries no measured time, only the params, location and the four
            // accumulations.
            url = requestUrlBuilder.buildMuteUrl(requestData.getImpressionId(),
                    requestData.getAdditionalParams(),
                    requestData.getLongitude(),
                    requestData.getLatitude(),
                    requestData.getViewablePortraitAccumulation(),
                    requestData.getViewableLandscapeAccumulation(),
                    requestData.getPortraitAccumulation(),
                    requestData.getLandscapeAccumulation());
        }
        requestData.setRequestUrl(url);
        return new Request<NetworkResponse>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reported first, as in the other builders, so the service learns of the failure
                // even when there is no body to log.
                requestFailed(requestData.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        String responseString = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("MUTE LOG:" + responseString, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(NetworkResponse response) {
                // As with the other simple requests, success is reported without an impression id.
                requestSucceeded(requestData, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    /**
     * Creating pause request object according to arguments inside {@code requestData}
     *
     * @param requestData object which contains info for request
     * @return pause request
     */
    private Request getPauseRequest(final RequestData requestData) {
        String url;
        if (requestData.getRequestUrl() != null) {
            url = requestData.getRequestUrl();
        } else {
            // Same argument list as buildMuteUrl; only the builder method differs.
            url = requestUrlBuilder.buildPauseUrl(requestData.getImpressionId(),
                    requestData.getAdditionalParams(),
                    requestData.getLongitude(),
                    requestData.getLatitude(),
                    requestData.getViewablePortraitAccumulation(),
                    requestData.getViewableLandscapeAccumulation(),
                    requestData.getPortraitAccumulation(),
                    requestData.getLandscapeAccumulation());
        }
        requestData.setRequestUrl(url);

        return new Request<NetworkResponse>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The failure flow matches mute; only the log prefix changes.
                requestFailed(requestData.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        String responseString = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("PAUSE LOG:" + responseString, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(NetworkResponse response) {
                // Success goes straight to requestSucceeded; no DVCallback fires for pause.
                requestSucceeded(requestData, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    /**
     * Creating sync request object according to arguments inside {@code requestData}
     *
     * @param requestData object which contains info for request
     * @return sync request
     */
    private Request getSyncRequest(final RequestData requestData) {
        // Logged each time the request object is built, including sends that reuse a stored URL.
        logsDispatcher.dispatchMessage("STARTING SYNC REQUEST", LogLevel.INFO);
        String url;
        if (requestData.getRequestUrl() != null) {
            url = requestData.getRequestUrl();
        } else {
            // The sync URL pairs the impression id with the JavaScript impression id, plus
            // location.
            url = requestUrlBuilder.buildSyncUrl(requestData.getImpressionId(),
                    requestData.getJsImpressionId(),
                    requestData.getLongitude(),
                    requestData.getLatitude());
        }

        requestData.setRequestUrl(url);
        return new Request(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logsDispatcher.dispatchMessage("SYNC FAILED", LogLevel.ERROR);
                requestFailed(requestData.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        String responseString = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("SYNC LOG:" + responseString, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                // parseNetworkResponse runs on a Volley worker thread, so this log can appear
                // before deliverResponse runs on the main thread.
                logsDispatcher.dispatchMessage("SYNC REQUEST SUCCEEDED", LogLevel.INFO);
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(Object response) {
                // The success notification comes only from deliverResponse, after parsing has
                // finished.
                requestSucceeded(requestData, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    /**
     * Creating viewed request object according to arguments inside {@code requestData}
     *
     * @param requestData object which contains info for request
     * @return viewed request
     */
    private Request getViewedRequest(final RequestData requestData) {
        String url;
        if (requestData.getRequestUrl() != null) {
            url = requestData.getRequestUrl();
        } else {
            // Only the viewed URL includes the init time and the isNative flag.
            url = requestUrlBuilder.buildViewedUrl(requestData.getImpressionId(),
                    requestData.getInitTimeMilliseconds(),
                    requestData.getMeasuredMilliseconds(),
                    requestData.getLongitude(),
                    requestData.getLatitude(),
                    requestData.getViewablePortraitAccumulation(),
                    requestData.getViewableLandscapeAccumulation(),
                    requestData.getPortraitAccumulation(),
                    requestData.getLandscapeAccumulation(),
                    requestData.isNative());
        }
        requestData.setRequestUrl(url);
        return new Request(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logsDispatcher.dispatchMessage("VIEWED FAILED", LogLevel.ERROR);
                // The service gets only the request id; the onAdVideoViewed callback already fired
                // in sendRequest whatever the outcome.
                requestFailed(requestData.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        String responseString = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("VIEWED LOG:" + responseString, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(Object response) {
                // Success for viewed, like measured, sends only the RequestData to the service.
                requestSucceeded(requestData, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    /**
     * Creating visit request object according to arguments inside {@code requestData}
     *
     * @param requestData object which contains info for request
     * @return visit request
     */
    private Request getVisitRequest(final RequestData requestData) {
        // Like the other builders, a stored URL is reused as is: it was built with additionalParams
        // already.
        String url;
        if (requestData.getRequestUrl() != null) {
            url = requestData.getRequestUrl();
        } else {
            url = requestUrlBuilder.buildVisitUrl(
                    requestData.getApiKey(),
                    requestData.getWebViewUrl(),
                    requestData.getMainWindowName(),
                    requestData.getViewsFoundCount(),
                    requestData.isJavaScriptEnabled(),
                    requestData.getLongitude(),
                    requestData.getLatitude(),
                    requestData.getTagInfo(),
                    requestData.getAdditionalParams());
        }
        requestData.setRequestUrl(url);
        // The only builder whose response body is parsed; the parsed Visit supplies the impression
        // id for later requests.
        return new Request<Visit>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logsDispatcher.dispatchMessage("VISIT FAILED", LogLevel.ERROR);
                requestFailed(requestData.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        String responseString = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("VISIT LOG:" + responseString, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Response<Visit> parseNetworkResponse(NetworkResponse response) {
                // The body is decoded with the platform default charset, whereas error bodies
                // elsewhere are decoded as UTF-8.
                String string = new String(response.data);
                Visit res = null;
                try {
                    // A body that is not a JSON object throws here. Response.error then sends the
                    // request to the error listener above, so a reply that cannot be parsed is
                    // counted as a failure through requestFailed.
                    JSONObject resObj = new JSONObject(string);
                    res = new Visit(resObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return Response.error(new VolleyError(e.getMessage()));
                }
                return Response.success(res, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(Visit response) {
                if (response != null) {
                    // The server's impression id is written into requestData before
                    // requestSucceeded passes that same object to the service, so the stored data
                    // carries the id.
                    requestData.setImpressionId(response.getImpressionId());
                    // The service is notified first; the logs and the visit callback follow.
                    requestSucceeded(requestData, response.getImpressionId());
                    logsDispatcher.dispatchMessage("VISIT SUCCEEDED " + requestData.getViewId(), LogLevel.INFO);
                    logsDispatcher.dispatchMessage("(ID: " + response.getImpressionId() + ')', LogLevel.DEBUG);
                    if (visitRequestCallback != null) {
                        // The listener gets the whole parsed Visit, not just the id.
                        visitRequestCallback.visitRequestFinished(response);
                    }
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    @Override
    public boolean addRequest(BaseRequest baseRequest) {
        // The BaseRequest is converted to RequestData here; nothing is sent on the network at this
        // point.
        RequestData requestData = baseRequest.prepareRequestData();
        Intent requestIntent = new Intent(mContext, RequestService.class);
        requestIntent.setAction("add_requests_to_que");
        // The RequestData travels as an intent extra under this key, so it must be a type
        // Intent.putExtra accepts; requestSucceeded uses the same key.
        requestIntent.putExtra("get_saved_requests_count", requestData);
        mContext.startService(requestIntent);
        logsDispatcher.dispatchMessage("ADDING REQUEST TYPE " + requestData.getRequestType(), LogLevel.DEBUG);
        // Always true: it only means the intent was handed to startService, not that the request
        // was queued or sent.
        return true;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return mDb;
    }

    @Override
    public LinkedHashMap<Integer, RequestData> getPendingRequests() {
        // Returns the live map, so changes made by the caller are visible through this field.
        return offlineRequestsQueue;
    }

    @Override
    public boolean isBootstrapExists() {
        return bootstrapExists;
    }

    @Override
    public void requestFailed(Integer requestId, VolleyError error) {
        // Only the request id reaches the service; the VolleyError itself is not passed on.
        Intent intent = new Intent(mContext, RequestService.class);
        intent.setAction("request_sent_failed");
        intent.putExtra("extra_request_id", requestId);
        mContext.startService(intent);
    }

    @Override
    public void requestSucceeded(RequestData requestData, String impId) {
        RequestType requestType = requestData.getRequestType();
        logsDispatcher.dispatchMessage("REQUEST " + requestType + " SENT SUCCESSFULLY ", LogLevel.INFO);
        // Only VisitRequest triggers a DVCallback here, and only after a successful send. Measured
        // and viewed callbacks fire in sendRequest instead.
        if (dvCallback != null)
            switch (requestType) {
                case VisitRequest:
                    dvCallback.onAdVideoImpression(adId);
                    break;
                default:
                    break;
            }
        // The whole RequestData is sent, including the stored URL and, for visits, the impression
        // id set just before this call.
        Intent intent = new Intent(mContext, RequestService.class);
        intent.setAction("request_sent_successfully");
        intent.putExtra("get_saved_requests_count", requestData);
        mContext.startService(intent);
    }

    @Override
    public void sendBootstrapRequest(BootstrapRequest bootstrapRequest) {
        // Bootstrap requests skip RequestService, RequestData and URL caching; the Volley request
        // comes ready-made from BootstrapRequest.
        queue.add(bootstrapRequest.getRequest());
    }

    @Override
    public void sendRequest(RequestData requestData) {
        logsDispatcher.dispatchMessage("SENDING REQUEST " + requestData.getRequestType(), LogLevel.INFO);
        // For example, a MeasureRequest with dvCallback and adId set first fires
        // onAdVideoMeasured, then queues the measured request; the callback does not wait for the
        // server's answer.
        switch (requestData.getRequestType()) {
            case VisitRequest:
                queue.add(getVisitRequest(requestData));
                break;
            case MeasureRequest: {
                // Skipped when adId is null, whereas requestSucceeded calls onAdVideoImpression
                // after checking only dvCallback.
                if (dvCallback != null && adId != null)
                    dvCallback.onAdVideoMeasured(adId);
                queue.add(getMeasuredRequest(requestData));
                break;
            }
            case ViewedRequest: {
                if (dvCallback != null && adId != null)
                    dvCallback.onAdVideoViewed(adId);
                queue.add(getViewedRequest(requestData));
                break;
            }
            case MuteRequest:
                queue.add(getMuteRequest(requestData));
                break;
            case PauseRequest:
                queue.add(getPauseRequest(requestData));
                break;
            case BucketsRequest:
                queue.add(getBucketsRequest(requestData));
                break;
            case ErrorRequest:
                queue.add(getErrorRequest(requestData));
                break;
            case SyncOperation:
                queue.add(getSyncRequest(requestData));
                break;
            case BucketsVideoRequest:
                queue.add(getBucketsVideoRequest(requestData));
                break;
            // Request types not listed above are dropped without calling requestSucceeded or
            // requestFailed, so the service hears nothing back about them.
            default:
                break;
        }
    }

    @Override
    public void setBootstrapReceived() {
        // Has the same effect as receiving a BOOTSTRAP_RECEIVED broadcast.
        bootstrapExists = true;
    }

    @Override
    public void setDVCallback(String adId, DVCallback dvCallback) {
        // Each call replaces both values, and passing a null callback turns the DVCallback calls
        // off.
        this.dvCallback = dvCallback;
        this.adId = adId;
    }

    @Override
    public void setVisit(Integer requestId, String impId) {
        // Only logs the id pair; no state in this class changes.
        logsDispatcher.dispatchMessage("VISIT RECEIVED " + requestId + ' ' + impId, LogLevel.DEBUG);
    }

    @Override
    public void setVisitRequestCallback(VisitRequestCallback visitRequestCallback) {
        // Replaces any earlier listener; null disables the visit notification.
        this.visitRequestCallback = visitRequestCallback;
    }
}
