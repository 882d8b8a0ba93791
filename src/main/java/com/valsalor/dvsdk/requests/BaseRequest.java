package com.valsalor.dvsdk.requests;

/**
 * A request on its way to RequestManager. The times are fixed when it is handed on, so a request
 * sent later (e.g. after being kept offline) still reports when it was made.
 */
public class BaseRequest {
    private final RequestData requestData;
    private final long initTimeMilliseconds;

    public BaseRequest(RequestData requestData, long initTimeMilliseconds) {
        this.requestData = requestData;
        this.initTimeMilliseconds = initTimeMilliseconds;
    }

    public RequestData prepareRequestData() {
        requestData.setTimes(initTimeMilliseconds, System.currentTimeMillis());
        return requestData;
    }
}
