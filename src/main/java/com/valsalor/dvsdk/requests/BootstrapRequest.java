package com.valsalor.dvsdk.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.managers.BootstrapRequestCallback;

import org.json.JSONObject;

/**
 * The GET of the bootstrap settings. Its answer goes to the callback on the main thread.
 */
public class BootstrapRequest {
    private final String url;
    private final BootstrapRequestCallback callback;

    public BootstrapRequest(String url, BootstrapRequestCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    public Request getRequest() {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.bootstrapRequestFinished(new BootstrapData(response));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.bootstrapRequestFailed(String.valueOf(error));
                    }
                });
        // Settings change between runs; an answer is never taken from Volley's cache.
        request.setShouldCache(false);
        return request;
    }
}
