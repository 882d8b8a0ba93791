package com.valsalor.dvsdk.managers;

import com.android.volley.VolleyError;
import com.valsalor.dvsdk.requests.RequestData;

/**
 * How a request sent to the measurement server ended.
 */
public interface RequestManagerCallback {
    void requestFailed(Integer requestId, VolleyError error);

    void requestSucceeded(RequestData requestData, String impId);
}
