package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.DataEvents;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.VastAd;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the VAST data of the ad playing: set for a client-side ad item, or taken from an incoming
 * stream ad. Gives its click-through URL, and pings its impression trackers when the ad starts and
 * its click trackers when it is clicked.
 */
public class VastHandler extends BasePlayer implements JalvilixGlobals.JalvilixVideoEventListener, DataEvents.InternalEventListener {

    private static final String TAG = VastHandler.class.getSimpleName();

    private VastAd vast;

    public synchronized void setVast(VastAd vast) {
        this.vast = vast;
    }

    /**
     * Null without an ad or a click-through tracker.
     */
    public synchronized String getClickThroughUrl() {
        if (vast == null) {
            return null;
        }
        ArrayList<String> urls = vast.getTrackers().get("clickthrough");
        return urls == null || urls.isEmpty() ? null : urls.get(0);
    }

    private synchronized void ping(String type) {
        if (vast == null || vast.getTrackers().get(type) == null) {
            return;
        }
        for (final String url : vast.getTrackers().get(type)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JalvilixNetwork.wgetText(url, 1);
                }
            }).start();
        }
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {
        if (event == JalvilixGlobals.VideoEvent.VIDEO_STARTED && extra.getBoolean("curIsAd")) {
            ping("impression");
        }
        return false;
    }

    @Override
    public boolean onInternalEvent(DataEvents.InternalEvent event, Bundle extra) {
        if (event == DataEvents.InternalEvent.EVENT_INCOMING_VAST_AD && extra.getString("vast") != null) {
            try {
                setVast(new VastAd(new JSONObject(extra.getString("vast"))));
            } catch (JSONException e) {
                AnvtLog.e(TAG, "Incoming VAST cannot be read: " + e);
            }
        } else if (event == DataEvents.InternalEvent.EVENT_VAST_CLICKED) {
            ping("clicktracking");
        }
        return false;
    }

    @Override
    protected void reset() {
        setVast(null);
    }
}
