package com.valsalor.dvsdk.managers;

import android.database.sqlite.SQLiteDatabase;

import com.valsalor.dvsdk.DVCallback;
import com.valsalor.dvsdk.requests.BaseRequest;
import com.valsalor.dvsdk.requests.BootstrapRequest;
import com.valsalor.dvsdk.requests.RequestData;

import java.util.LinkedHashMap;

/**
 * Hands requests to RequestService, which keeps them in SQLite, and sends what the service says.
 */
public interface RequestManager {
    boolean addRequest(BaseRequest baseRequest);

    SQLiteDatabase getDatabase();

    /**
     * @return the requests sent and not yet answered, by request id
     */
    LinkedHashMap<Integer, RequestData> getPendingRequests();

    boolean isBootstrapExists();

    void sendBootstrapRequest(BootstrapRequest bootstrapRequest);

    void sendRequest(RequestData requestData);

    void setBootstrapReceived();

    void setDVCallback(String adId, DVCallback dvCallback);

    void setVisit(Integer requestId, String impId);

    void setVisitRequestCallback(VisitRequestCallback visitRequestCallback);
}
