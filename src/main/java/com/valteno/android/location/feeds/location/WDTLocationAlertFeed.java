/*
 * Keeps the list of weather alerts for one tile and tells observers when that list changes.
 * refresh asks the push manager for the tile's alert list and hands a good response to
 * AlertParseTask. The task turns it into WDTAlert objects off the main thread, then replaces the
 * feed's list and sets the status to DONE. The status stays LOADING from the request until the
 * task finishes, and refresh does nothing while it is LOADING. setTile must be called before
 * refresh, because the tile is the only request key.
 */
package com.valteno.android.location.feeds.location;

import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.location.feeds.WDTFeed;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.utils.WDTDispatchUtils;
import com.valteno.android.utils.WDTGsonUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Weather alert feed for location-based requests.
 */

public class WDTLocationAlertFeed extends WDTLocationFeed {
    /**
     * Tile id sent with each alert-list request; it is null until setTile is called.
     */
    private String tile;
    /**
     * Alert list that observers receive; applyAlerts clears and refills this same instance instead
     * of replacing it.
     */
    private ArrayList<WDTAlert> alerts = new ArrayList<WDTAlert>();

    public void setTile(String inTile)
    {tile = inTile;}

    public WDTLocationAlertFeed(WDTLatLng inLocation) {
        super(inLocation);
    }

    @Override
    protected String requestUrlString() {
        return null;
    }

    @Override
    protected HashMap<String, String> requestParameters() {
        return null;
    }

    @Override
    public void refresh(boolean inForceRefresh) {

        // Stops a second request from starting while one is in flight; a null status, as on a new
        // feed, lets the first request through.
        if (mStatus == null || mStatus != EnumFeedStatus.LOADING) {
           if (inForceRefresh || shouldUpdate()) {
            mStatus = EnumFeedStatus.LOADING;
            // Overrides the location-based refresh without calling it, so the location is never
            // checked here; only the tile selects the alerts.
            WDTPushManager.getInstance().getAlertListForTileId(tile, new WDTPushManager.WDTPushCallback() {
                @Override
                public void onResponse(JsonObject inResponse, IOException inException) {
                    if (inException == null) {
                        // A successful response goes to a background parse task; the status stays
                        // LOADING until that task sets it to DONE.
                        WDTDispatchUtils.executeTask(new AlertParseTask(WDTLocationAlertFeed.this), new JsonObject[]{inResponse});
                        // The timestamp is set when the parse task is dispatched, before its
                        // results have been applied.
                        mLastUpdated = new WDTDate();
                    } else {
                        WDTDebugUtils.log("location alert list refresh failed: ");
                        // On failure the current alert list is kept; only the status and error
                        // message change.
                        mStatus = EnumFeedStatus.FAILED;
                        mError = inException.getLocalizedMessage();
                    }
                }
            });
            }
        }
    }

    /**
     * Holds the feed through a WeakReference so a pending parse does not keep the feed in memory;
     * if the feed has been collected, the parsed alerts are discarded.
     */
    private static class AlertParseTask extends AsyncTask<JsonObject, Void, ArrayList<WDTAlert>> {
        private WeakReference<WDTLocationAlertFeed> feedRef;

        AlertParseTask(WDTLocationAlertFeed inFeed) {
            feedRef = new WeakReference<WDTLocationAlertFeed>(inFeed);
        }

        @Override
        protected ArrayList<WDTAlert> doInBackground(JsonObject... params) {
            // Only the first argument is read; refresh always passes a one-element array.
            JsonObject data = params[0];
            ArrayList<WDTAlert> parsedAlerts = new ArrayList<>();

            // A null response gives an empty list, and applyAlerts then clears any alerts the feed
            // held.
            if (data != null) {
                JsonArray output = WDTGsonUtils.arrayForKey(data, "OUTPUT");

                for (int i=0; i<output.size(); i++) {
                    JsonObject alertObject = WDTGsonUtils.objectFromArrayAtIndex(output, i);
                    String itemId = WDTGsonUtils.stringForKey(alertObject, "ID");
                    String type = WDTGsonUtils.stringForKey(alertObject, "TYPE");
                    String expiration = WDTGsonUtils.stringForKey(alertObject, "END");
                    String audio = WDTGsonUtils.stringForKey(alertObject, "AUDIO");
                    String bounding = WDTGsonUtils.stringForKey(alertObject, "BOUNDS");
                    // Each OUTPUT entry becomes one alert; note that the constructor takes audio
                    // before expiration, not in the order the keys are read.
                    parsedAlerts.add(new WDTAlert(itemId, type, audio, expiration, bounding));
                }
            }

            return(parsedAlerts);
        }

        @Override
        protected void onPostExecute(ArrayList<WDTAlert> inAlerts) {
            applyAlerts(inAlerts);
        }

        protected void applyAlerts(ArrayList<WDTAlert> inAlerts) {
            WDTLocationAlertFeed feed = feedRef.get();
            if (feed != null) {
                // ArrayList.equals compares the lists element by element in order, so the same
                // alerts in a new order still count as a change and notify observers.
                if (inAlerts != null && !feed.alerts.equals(inAlerts)) {
                    feed.alerts.clear();
                    feed.alerts.addAll(inAlerts);

                    feed.setChanged();
                    // Observers receive the feed's own live list, not a copy.
                    feed.notifyObservers(feed.alerts);
                }
                // DONE is set even when nothing changed, which lets the next refresh through.
                feed.mStatus = WDTFeed.EnumFeedStatus.DONE;
            }
        }
    }

    @Override
    protected void parseObject(Object inData, String inError) {

    }

    public List<WDTAlert> getFeedItems() {
        return(alerts);
    }

    public int getFeedItemsCount() {
        return(alerts != null ? alerts.size() : 0);
    }

    /**
     * Returns the most severe level, using the enum's declaration order, with CLEAR as the floor.
     * An empty list gives CLEAR; a level declared after the current maximum replaces it.
     */
    public WDTAlert.EnumAlertLevel getAlertLevel() {
        WDTAlert.EnumAlertLevel maxLevel = WDTAlert.EnumAlertLevel.CLEAR;
        List<WDTAlert> feedItems = getFeedItems();
        if (feedItems != null) {
            for (WDTAlert alert : feedItems) {
                maxLevel = alert.alertLevel().compareTo(maxLevel) > 0 ? alert.alertLevel() : maxLevel;
            }
        }
        return(maxLevel);
    }

    /**
     * Only WWA push alerts are matched. The first alert whose identifier equals the push alert id
     * wins. Otherwise the first alert with the same type, ignoring case, is used. Null is returned
     * when neither matches.
     */
    public WDTAlert alertForPushAlert(WDTPushAlert inPushAlert) {
        WDTAlert alert = null;

        if (inPushAlert != null) {
            if (inPushAlert.getAlertCategory() == WDTPushAlert.Category.WWA) {
                for (WDTAlert candidateAlert : alerts) {
                    if (candidateAlert.identifier() != null && candidateAlert.identifier().equals(inPushAlert.getAlertId())) {
                        alert = candidateAlert;
                        break;
                    }
                }

                if (alert == null) {
                    for (WDTAlert candidateAlert : alerts) {
                        if (candidateAlert.type().toLowerCase().equals(inPushAlert.getAlertType().toLowerCase())) {
                            alert = candidateAlert;
                            break;
                        }
                    }
                }
            }
        }

        return alert;
    }
}
