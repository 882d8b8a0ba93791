package com.valsalor.dvsdk.managers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.valsalor.dvsdk.requests.RequestData;
import com.valsalor.dvsdk.requests.RequestType;
import com.valsalor.dvsdk.utils.NetworkUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps every request of RequestManagerImpl in SQLite (DBHelper) until the server has answered it,
 * and has the manager send it once bootstrap data exists, the device is online and, for an ad's
 * later requests, the ad's visit has given its impression id. A failed request stays stored and is
 * sent again on the next refresh (at the next start of the manager, or when the device comes back
 * online, which this service tells the manager through the local "connectivity_status_changed").
 */
@SuppressWarnings("deprecation")
public class RequestService extends Service {
    static final String ACTION_ADD_REQUESTS = "add_requests_to_que";
    static final String ACTION_REFRESH_PENDING_REQUESTS = "refresh_pending_requests";
    static final String ACTION_REQUEST_SENT_SUCCESSFULLY = "request_sent_successfully";
    static final String ACTION_REQUEST_SENT_FAILED = "request_sent_failed";
    static final String EXTRA_REQUEST_DATA = "get_saved_requests_count";
    static final String EXTRA_REQUEST_ID = "extra_request_id";

    private static volatile RequestManager manager;
    /**
     * Impression ids given by visits, by the view id of the ad's flow.
     */
    private static final Map<Integer, String> impressionIds = new ConcurrentHashMap<>();

    private BroadcastReceiver connectivityReceiver;

    public static void setManagerCallback(RequestManager requestManager) {
        manager = requestManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent status = new Intent("connectivity_status_changed");
                status.putExtra("connectivity_status", NetworkUtils.isOnline(context));
                LocalBroadcastManager.getInstance(context).sendBroadcast(status);
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RequestManager requestManager = manager;
        if (intent == null || requestManager == null) {
            return START_NOT_STICKY;
        }
        SQLiteDatabase db = requestManager.getDatabase();
        String action = intent.getAction();
        if (ACTION_ADD_REQUESTS.equals(action)) {
            RequestData requestData = (RequestData) intent.getSerializableExtra(EXTRA_REQUEST_DATA);
            requestData.setRequestId(DBHelper.insertRequest(db, requestData));
            send(requestManager, requestData);
        } else if (ACTION_REFRESH_PENDING_REQUESTS.equals(action)) {
            refresh(requestManager, db);
        } else if (ACTION_REQUEST_SENT_SUCCESSFULLY.equals(action)) {
            RequestData requestData = (RequestData) intent.getSerializableExtra(EXTRA_REQUEST_DATA);
            DBHelper.deleteRequest(db, requestData.getRequestId());
            requestManager.getPendingRequests().remove(requestData.getRequestId());
            if (requestData.getRequestType() == RequestType.VisitRequest && requestData.getViewId() != null
                    && requestData.getImpressionId() != null) {
                impressionIds.put(requestData.getViewId(), requestData.getImpressionId());
                requestManager.setVisit(requestData.getRequestId(), requestData.getImpressionId());
                refresh(requestManager, db);
            }
        } else if (ACTION_REQUEST_SENT_FAILED.equals(action)) {
            requestManager.getPendingRequests().remove(intent.getIntExtra(EXTRA_REQUEST_ID, -1));
        }
        return START_NOT_STICKY;
    }

    /**
     * Sends each stored request that is not already on its way.
     */
    private void refresh(RequestManager requestManager, SQLiteDatabase db) {
        for (RequestData requestData : DBHelper.loadRequests(db)) {
            if (!requestManager.getPendingRequests().containsKey(requestData.getRequestId())) {
                send(requestManager, requestData);
            }
        }
    }

    private void send(RequestManager requestManager, RequestData requestData) {
        if (!requestManager.isBootstrapExists() || !NetworkUtils.isOnline(this)) {
            return;
        }
        if (requestData.getImpressionId() == null && requestData.getViewId() != null
                && requestData.getRequestType() != RequestType.VisitRequest) {
            String impressionId = impressionIds.get(requestData.getViewId());
            if (impressionId == null) {
                return;
            }
            requestData.setImpressionId(impressionId);
        }
        requestManager.getPendingRequests().put(requestData.getRequestId(), requestData);
        requestManager.sendRequest(requestData);
    }
}
