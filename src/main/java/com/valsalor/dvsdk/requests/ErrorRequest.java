package com.valsalor.dvsdk.requests;

/**
 * Reports an error of the SDK to the measurement server; it belongs to no ad.
 */
public class ErrorRequest extends BaseRequest {

    public ErrorRequest(String errorMessage, long initTimeMilliseconds) {
        super(newRequestData(errorMessage), initTimeMilliseconds);
    }

    private static RequestData newRequestData(String errorMessage) {
        RequestData requestData = new RequestData(RequestType.ErrorRequest, null);
        requestData.setErrorMessage(errorMessage);
        return requestData;
    }
}
