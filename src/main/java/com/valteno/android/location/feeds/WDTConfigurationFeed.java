/*
 * Loads a JSON configuration object for one station, either from the network or from a bundled
 * asset, and hands it to observers as a Gson JsonObject. A station id must be set before refresh
 * does anything, and changing the id resets the last-update time and status so the next refresh
 * starts fresh. Remote results are dropped if the station id changed while the request was in
 * flight, so observers only get data for the current station. Failures set the status and error
 * but notify no observer.
 */
package com.valteno.android.location.feeds;

import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.networking.WDTHttpHelper;
import com.valteno.android.networking.WDTUrlCallback;
import com.valteno.android.utils.WDTFileUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTPlatformUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WDTConfigurationFeed extends WDTFeed {

    /** When false, content is loaded from the local plist asset instead of the network */
    private boolean liveDataEnabled = true;

    /**
     * Station whose configuration is requested; while it is null, refresh does nothing.
     */
    private String stationId;

    public void setUseLiveData(boolean inFlag) {
        liveDataEnabled = inFlag;
    }

    public void setStationId(String inStationId) {
        // A null id always resets state; a non-null id resets only when it differs, so setting the
        // same id twice keeps the current timestamp and status.
        if ((inStationId == null) || (!inStationId.equals(stationId))) {
            stationId = inStationId;
            mLastUpdated = WDTDate.distantPast();
            mStatus = EnumFeedStatus.DONE;
        }
    }

    @Override
    public void refresh(boolean inForceRefresh) {
        // Unlike the base class, neither inForceRefresh nor the refresh interval is checked: any
        // call with a station set and no load running starts one.
        if ((stationId != null) && ((mStatus == null) || (mStatus != EnumFeedStatus.LOADING))) {
            mStatus = EnumFeedStatus.LOADING;

            if (liveDataEnabled) {
                fetchRemote();
            } else {
                // The local path completes synchronously, so status is DONE with a fresh timestamp
                // before the asset is parsed and observers are notified.
                mStatus = EnumFeedStatus.DONE;
                mError = null;
                mLastUpdated = new WDTDate();
                loadLocalMediaConfig();
            }
        }
    }

    @Override
    protected void parseObject(Object inData, String inError) {
        if ((inData != null) && (inError == null)) {
            // Both the remote body and the asset arrive as raw bytes; bytes that do not yield a
            // JsonObject are ignored without notifying anyone.
            JsonObject jsonObject = WDTGsonUtils.jsonObjectFromData((byte[]) inData);
            if (jsonObject != null) {
                setChanged();
                notifyObservers(jsonObject);
            }
        }
    }

    private void fetchRemote() {
        String urlString = requestUrlString();
        Map<String, String> parameters = requestParameters();
        Request request = WDTHttpHelper.buildRequest(urlString, parameters, null);
        // Captured so the callbacks can tell whether the station changed before the response
        // arrived.
        final String requestStationId = stationId;

        WDTUrlCallback urlCallback = new WDTUrlCallback(true) {
            @Override
            public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
                // For a stale response nothing is touched, including mStatus, which setStationId
                // already set to DONE for the new station.
                if (!requestStationId.equals(stationId)) {
                    return;
                }
                mStatus = EnumFeedStatus.DONE;
                mError = null;
                mLastUpdated = new WDTDate();

                parseObject(inData, null);
            }

            @Override
            public void onFailure(Call inCall, Response inResponse, IOException inException) {
                if (!requestStationId.equals(stationId)) {
                    return;
                }
                mStatus = EnumFeedStatus.FAILED;
                mError = WDTHttpHelper.getResponseMessage(inResponse, inException);
            }
        };

        final OkHttpClient httpClient = WDTLocationManager.getInstance().httpClient();
        final Call call = httpClient.newCall(request);
        call.enqueue(urlCallback);
    }

    /**
     * Loads plist/default.json from the application assets.
     */
    public void loadLocalMediaConfig() {
        byte[] data = WDTFileUtils.readAsset("plist/default.json");
        if (data != null) {
            parseObject(data, null);
        }
    }

    protected Class<?> expectedResponseObjectType() { return JsonObject.class; }
    protected String requestUrlString() {
        String unformattedURLString = "https://content.weatherfeeds.example/clients/main/%s/%s/%s_3.json";
        String bundleIdentifier = WDTPlatformUtils.getPackageName();
        // The package name and the station id fill the three placeholders, with the station id
        // used twice.
        return String.format(Locale.getDefault(), unformattedURLString, bundleIdentifier, stationId, stationId);
    }
    protected Map<String, String> requestParameters() {
        return null;
    }
}
