package com.valsalor.dvsdk.requests;

/**
 * Kind of a request to the measurement server; RequestManagerImpl builds the URL from it.
 */
public enum RequestType {
    VisitRequest, MeasureRequest, ViewedRequest, MuteRequest, PauseRequest, BucketsRequest, ErrorRequest,
    SyncOperation, BucketsVideoRequest
}
