/*
 * Presents custom alerts for one location by listening to WDTDeviceAlertsFeedManager instead of
 * making its own request. The constructor computes the location's tile, invalidates the manager's
 * feed and registers a weak observer. On each error-free manager notification, the feed fetches
 * the alerts for locationId. When they differ from the stored list, it splits them into heavy
 * rain, tropical threat and other custom lists. refresh and tile changes are forwarded to the
 * manager, and this feed notifies its own observers after every error-free update.
 */
package com.valteno.android.location.feeds.location;

import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.core.extras.WDTWeakObserver;
import com.valteno.android.location.WDTTileHelper;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.pushlib.WDTPushAlert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class WDTCustomAlertsFeed extends WDTLocationFeed {

    /**
     * The tile of the current location, which setLocation compares to decide whether to invalidate
     * the manager's feed.
     */
    private String tile;
    private String locationId;
    public void setLocationId(String inValue) { this.locationId = inValue; }

    /**
     * Holds the full list from the manager plus three lists split from it by type. All four start
     * empty and are only ever replaced with non-null lists, so the getters never return null.
     */
    private List<WDTCustomAlert> alerts;
    private List<WDTCustomAlert> customAlerts;
    private List<WDTCustomAlert> heavyRainAlerts;
    private List<WDTCustomAlert> tropicalThreatAlerts;

    /**
     * Created once in observeAlertsManager; the null check there stops the feed from registering
     * twice.
     */
    private WDTWeakObserver observer;

    public WDTCustomAlertsFeed(WDTLatLng inLatLng) {
        super(inLatLng);

        this.tile = WDTTileHelper.getTileForLocation(inLatLng);

        this.alerts = new ArrayList<WDTCustomAlert>();

        this.customAlerts = new ArrayList<WDTCustomAlert>();
        this.heavyRainAlerts = new ArrayList<WDTCustomAlert>();
        this.tropicalThreatAlerts = new ArrayList<WDTCustomAlert>();

        // The manager's feed is invalidated for every new instance, and again in setLocation only
        // when the tile changes.
        WDTDeviceAlertsFeedManager.getInstance().invalidateFeed();

        this.observeAlertsManager();
    }

    /**
     * Forwards to the manager returned by getInstance rather than changing anything on this feed.
     */
    public static void setCustomAlertsAllowed(boolean inValue) {
        WDTDeviceAlertsFeedManager.getInstance().setCustomAlertsAllowed(inValue);
    }

    /**
     * Matches only CUSTOM push alerts. It tries the event ID first, then a case-insensitive type
     * match when no ID matches. The first matching alert in the full list wins, and null is
     * returned when nothing matches.
     */
    public WDTCustomAlert customAlertForPushAlert(WDTPushAlert inPushAlert) {
        WDTCustomAlert result = null;

        if (inPushAlert != null) {
            if (inPushAlert.getAlertCategory() == WDTPushAlert.Category.CUSTOM) {

                if (result == null) {
                    for (WDTCustomAlert alert : this.alerts) {
                        if (alert.eventId() != null && alert.eventId().equals(inPushAlert.getEventId())) {
                            result = alert;
                            break;
                        }
                    }
                }

                if (result == null) {
                    for (WDTCustomAlert alert : this.alerts) {
                        if (alert.type().toLowerCase().equals(inPushAlert.getCustomType().toLowerCase())) {
                            result = alert;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void setLocation(WDTLatLng inLocation) {
        // Invalidates the manager only when the tile changes, so moving within one tile keeps the
        // current alerts. The tile is updated before the superclass handles the new location.
        String newTile = WDTTileHelper.getTileForLocation(inLocation);

        if (this.tile != null && !this.tile.equals(newTile)) {
            WDTDeviceAlertsFeedManager.getInstance().invalidateFeed();
        }

        this.tile = newTile;

        super.setLocation(inLocation);
    }

    // Observes the shared device alerts manager and splits its alerts for this location by type
    private void observeAlertsManager() {
        if (this.observer == null) {
            final WDTDeviceAlertsFeedManager manager = WDTDeviceAlertsFeedManager.getInstance();

            this.observer = new WDTWeakObserver(this);

            this.observer.observe(manager, new WDTWeakObserver.WDTObserverCallback() {
                @Override
                public void onValueChanged(Observable inObservable, Object inData) {
                    // A manager error skips the whole update, so the previous lists stay and
                    // observers are not notified.
                    if (manager.getLastError() == null) {
                        mLastUpdated = new WDTDate();
                        List<WDTCustomAlert> updatedAlerts = manager.getAlertsForLocation(locationId);
                        if (updatedAlerts != null) {
                            // The split runs only when the list differs. mLastUpdated and observer
                            // notification happen on every error-free update, including when the
                            // manager returns null for locationId.
                            if (!updatedAlerts.equals(alerts)) {

                                List<WDTCustomAlert> updatedCustomAlerts = new ArrayList<WDTCustomAlert>();
                                List<WDTCustomAlert> updatedHeavyRainAlerts = new ArrayList<WDTCustomAlert>();
                                List<WDTCustomAlert> updatedTropicalThreatAlerts = new ArrayList<WDTCustomAlert>();

                                for (int i = 0; i < updatedAlerts.size(); i++) {
                                    WDTCustomAlert alert = updatedAlerts.get(i);

                                    String type = alert.type();

                                    // The type match is exact and case-sensitive; any other type,
                                    // including null, goes to the custom list.
                                    if ("WDT_HEAVY_RAIN".equals(type)) {
                                        updatedHeavyRainAlerts.add(alert);
                                    } else if ("WDT_TROPICAL_THREAT".equals(type)) {
                                        updatedTropicalThreatAlerts.add(alert);
                                    } else {
                                        updatedCustomAlerts.add(alert);
                                    }
                                }

                                // All four lists are assigned before observers are notified, so
                                // readers see them from the same update.
                                customAlerts = updatedCustomAlerts;
                                heavyRainAlerts = updatedHeavyRainAlerts;
                                tropicalThreatAlerts = updatedTropicalThreatAlerts;

                                alerts = updatedAlerts;
                            }
                        }
                        setChanged();
                        notifyObservers();
                    }
                }
            });
        }
    }

    public List<WDTCustomAlert> getAlerts() {
        return this.alerts;
    }

    public List<WDTCustomAlert> getCustomAlerts() {
        return this.customAlerts;
    }

    public List<WDTCustomAlert> getHeavyRainAlerts() {
        return this.heavyRainAlerts;
    }

    public List<WDTCustomAlert> getTropicalThreatAlerts() {
        return this.tropicalThreatAlerts;
    }

    public int getAlertsCount() {
        return this.alerts == null ? 0 : this.alerts.size();
    }

    public int getCustomAlertsCount() {
        return this.customAlerts == null ? 0 : this.customAlerts.size();
    }

    public int getHeavyRainAlertsCount() {
        return this.heavyRainAlerts == null ? 0 : this.heavyRainAlerts.size();
    }

    public int getTropicalThreatAlertsCount() {
        return this.tropicalThreatAlerts == null ? 0 : this.tropicalThreatAlerts.size();
    }

    @Override
    public void refresh(boolean inForce) {
        WDTDeviceAlertsFeedManager.getInstance().refresh();
    }

    /**
     * This feed makes no request of its own; its data arrives through the manager callback in
     * observeAlertsManager.
     */
    @Override
    protected String requestUrlString() {
        return null;
    }

    @Override
    protected Map<String, String> requestParameters() {
        return null;
    }

    @Override
    protected void parseObject(Object inObject, String inError) {

    }
}
