/*
 * Base for observable data feeds that fetch bytes over HTTP or read a canned asset, track status,
 * error and last-update time, and pass results to subclasses through parseObject. refresh gates on
 * status, an in-flight call and the refresh interval, then either enqueues an OkHttp call built
 * from the subclass URL and parameters or reads the asset synchronously. Both paths set status and
 * timestamp before parsing, so observers notified from parseObject see DONE and the new time.
 * Network failures notify observers with null.
 */
package com.valteno.android.location.feeds;

import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.networking.WDTHttpHelper;
import com.valteno.android.networking.WDTUrlCallback;
import com.valteno.android.utils.WDTFileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Observable;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class WDTFeed extends Observable {
    /**
     * The in-flight request; while non-null it blocks refresh, and either callback or cancel
     * clears it.
     */
    private Call activeCall;
    /** Duration or age of content before requesting new data */
    private long refreshInterval = 0;

    public enum EnumFeedStatus {
        DONE, LOADING, FAILED;
    }

    /**
     * Null until the first refresh, and treated like any non-LOADING state.
     */
    protected EnumFeedStatus mStatus;
    protected String mError;
    protected WDTDate mLastUpdated;

    /** Expected object type of a response, default object is ArrayList.class */
    protected Class<?> expectedResponseObjectType() { return ArrayList.class; }

    public final WDTDate getLastUpdated() {
        if (mLastUpdated == null) {
            // A never-updated feed reports the distant past, which makes shouldUpdate return true.
            mLastUpdated = WDTDate.distantPast();
        }
        return mLastUpdated;
    }

    public final void setRefreshInterval(long inRefreshIntervalMillis) {
        refreshInterval = inRefreshIntervalMillis;
    }

    protected final boolean shouldUpdate() {
        if (refreshInterval == 0) {
            // Auto refresh disabled, always return true
            return true;
        }

        // Due once the last update plus the interval is past, e.g. with a 60000 ms interval and a
        // last update at 10:00:00 the feed is due from 10:01:00.
        WDTDate lastUpdatedWithRefreshInterval = WDTDate.offsetDate(getLastUpdated(), Calendar.MILLISECOND, (int) refreshInterval);
        return lastUpdatedWithRefreshInterval.isPast();
    }

    public final String getLastError() {
        return mError;
    }

    /** When false, refresh loads the local canned data instead of the network */
    protected boolean useLiveData() { return true; }
    /** Location in assets folder for the local canned data */
    protected String cannedDataAssetPath() { return null; }

    public void refresh(boolean inForceRefresh) {
        if (((mStatus == null) || (mStatus != EnumFeedStatus.LOADING)) &&
            (activeCall == null) &&
            (inForceRefresh || shouldUpdate())) {

            // Kept so a refresh that starts no request can be undone.
            EnumFeedStatus previousStatus = mStatus;
            mStatus = EnumFeedStatus.LOADING;

            if (useLiveData()) {
                fetchRemote();
                // fetchRemote starts nothing when requestUrlString returns null; restoring the
                // previous status keeps the feed from staying LOADING with no request running.
                if ((activeCall == null) && (mStatus == EnumFeedStatus.LOADING)) {
                    mStatus = previousStatus;
                }
            } else {
                loadCannedData();
            }
        }
    }

    private void fetchRemote() {
        String urlString = requestUrlString();
        if (urlString != null) {
            Map<String, String> parameters = requestParameters();
            Request request = WDTHttpHelper.buildRequest(urlString, parameters, null);

            WDTUrlCallback urlCallback = new WDTUrlCallback(true) {
                @Override
                public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
                    mStatus = EnumFeedStatus.DONE;
                    mError = null;
                    mLastUpdated = WDTDate.now();

                    parseObject(inData, null);
                    // Cleared only after parsing, so a refresh triggered by an observer during
                    // parseObject is still blocked by the active call.
                    activeCall = null;
                }

                @Override
                public void onFailure(Call inCall, Response inResponse, IOException inException) {
                    mStatus = EnumFeedStatus.FAILED;
                    mError = WDTHttpHelper.getResponseMessage(inResponse, inException);
                    activeCall = null;

                    setChanged();
                    // Null tells observers the load failed; getLastError then holds the message.
                    notifyObservers(null);
                }
            };

            activeCall = WDTLocationManager.getInstance().httpClient().newCall(request);
            activeCall.enqueue(urlCallback);
        }
    }

    private void loadCannedData() {
        // Status and timestamp are set before parsing whatever the asset read returned, so this
        // path never reports FAILED.
        byte[] data = WDTFileUtils.readAsset(cannedDataAssetPath());
        mStatus = EnumFeedStatus.DONE;
        mError = null;
        activeCall = null;
        mLastUpdated = WDTDate.now();

        parseObject(data, null);
    }

    /** Cancels the currently active call */
    public void cancel() {
        if (activeCall != null) {
            activeCall.cancel();
            activeCall = null;
        }
        // The feed is marked FAILED even when no call was running.
        mStatus = EnumFeedStatus.FAILED;
    }

    protected abstract String requestUrlString();
    protected abstract Map<String, String> requestParameters();
    protected abstract void parseObject(Object inData, String inError);
}
