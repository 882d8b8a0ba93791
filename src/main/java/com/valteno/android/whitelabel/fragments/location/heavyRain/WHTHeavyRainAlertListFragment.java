/*
 * Lists a location's heavy rain alerts and opens a detail activity for the one tapped or requested
 * by id. updateView sets the location and registers an Observer on it, and that observer refreshes
 * the list when the HEAVY_RAIN feed updates while the app is in the foreground. refreshAlerts
 * rebuilds the adapter from the alerts feed and sizes the list to fit, and AlertListAdapter tags
 * each row with its position so itemClickListener can look the alert up. An id passed to
 * openDetailsForAlertId stays pending until the fragment is active; openPendingAlert then retries
 * it on resume or on the next feed update.
 */
package com.valteno.android.whitelabel.fragments.location.heavyRain;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valteno.android.common.push.WDTGooglePushService;
import com.valteno.android.core.application.WDTApplicationStateService;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;
import com.valteno.android.whitelabel.helpers.WHTLocationHelper;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Fragment to display a list of heavy rain alert.
 *
 */
public class WHTHeavyRainAlertListFragment extends ListFragment {

    public static final String TAG = "locationHeavyRainAlertList";

    /**
     * Shared with the adapter, whose bindView reads it directly; replaced on each refresh.
     */
    private List<WDTCustomAlert> alerts;
    private AlertListAdapter adapter;
    private WDTLocation location;
    private Observer locationObserver;
    /**
     * Id of an alert requested while the fragment could not open it; null when nothing is waiting.
     */
    private String pendingAlertId = null;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View inView) {
            // The position is the view id that getView set when the row was bound. The size
            // check guards against a list that has shrunk since then.
            int pos = Integer.valueOf(inView.getId()).intValue();
            if (alerts.size() > pos) {

                WDTCustomAlert alert = alerts.get(pos);

                if (alert != null) {
                    openAlertDetail(alert);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        return inInflater.inflate(R.layout.fragment_location_alert_list, inContainer, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the observer that onPause removed, then refreshes to catch up on any update
        // missed while paused.
        if (location != null) {
            observeLocation(location);
        }
        refreshAlerts();
        openPendingAlert();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume registers the observer again.
        stopObserving();
    }

    /**
     * observeLocation runs before the field is reassigned, so stopObserving removes the observer
     * from the previous location, not from the new one.
     */
    public void updateView(WDTLocation inLocation) {

        observeLocation(inLocation);

        location = inLocation;
        refreshAlerts();
    }

    private void observeLocation(WDTLocation inNewLocation) {

        stopObserving();

        // A new observer each time; the old one was first removed from the location held in the
        // field.
        this.locationObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // Updates that arrive while the app is in the background are ignored; onResume
                // refreshes instead.
                if (WDTApplicationStateService.inForeground()) {
                    // data is cast to the WDTLocation.EnumFeed naming the feed that changed, and
                    // only HEAVY_RAIN triggers work here.
                    WDTLocation.EnumFeed feed = (WDTLocation.EnumFeed) data;
                    if (feed == WDTLocation.EnumFeed.HEAVY_RAIN) {
                        refreshAlerts();
                        openPendingAlert();
                    }
                }
            }
        };
        inNewLocation.addObserver(this.locationObserver);
    }

    private void stopObserving() {
        if (location != null && locationObserver != null) {
            location.deleteObserver(this.locationObserver);
        }
    }

    private void refreshAlerts() {

        // Skips when the fragment is not active or there is no feed yet, leaving alerts and the
        // adapter as they were, possibly null.
        if (!WHTFragmentHelper.isActive(this) || location == null || location.getCustomAlertsFeed() == null) {
            return;
        }

        // A new adapter on each refresh, over the same list that the alerts field now holds and
        // that bindView reads.
        alerts = location.getCustomAlertsFeed().getHeavyRainAlerts();
        adapter = new AlertListAdapter(this, R.layout.listitem_location_alert, alerts);
        setListAdapter(adapter);
        // Must follow setListAdapter because the height comes from the new adapter's count.
        resizeListHeight();
        adapter.notifyDataSetChanged();
    }

    private void resizeListHeight() {
        Resources res = getResources();

        int height = res.getDimensionPixelSize(R.dimen.alertList_height);

        ViewGroup.LayoutParams layout = getView().getLayoutParams();
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) layout;
        // One alertList_height per alert: with a 60 px dimension and 3 alerts the list is 180 px
        // tall, and 0 alerts collapse it to 0. The cast requires the fragment's view to sit in a
        // LinearLayout.
        llp.height = (height * adapter.getCount());
        getView().requestLayout();
    }

    private void openAlertDetail(WDTCustomAlert inAlert) {

        // Clears pending push notifications before launching the detail.
        WDTGooglePushService.clearUnhandledNotifications();

        Bundle b = new Bundle();
        b.putParcelable(WHTHeavyRainAlertDetailActivity.KEY_CUSTOM_ALERT, inAlert);
        b.putParcelable(WHTHeavyRainAlertDetailActivity.KEY_LOCATION, location);
        // Starting an activity from a non-activity context such as the base context needs
        // FLAG_ACTIVITY_NEW_TASK.
        WDTIntentUtils.launchActivity(getActivity().getBaseContext(), WHTHeavyRainAlertDetailActivity.class, b,
                Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void openPendingAlert() {
        if (pendingAlertId != null) {
            String alertId = pendingAlertId;
            // Cleared first, so an id that openDetailsForAlertId keeps pending stays pending.
            pendingAlertId = null;
            openDetailsForAlertId(alertId);
        }
    }

    /**
     * Load a weather alert if available.
     * @param inAlertId ID of the alert potentially queued to be loaded.
     */
    public void openDetailsForAlertId(String inAlertId) {

        if (inAlertId != null) {
            // Stored first so that, if the fragment turns out to be inactive, the id waits for
            // openPendingAlert.
            pendingAlertId = inAlertId;

            // Reload alerts to make sure this one is available.
            refreshAlerts();

            // When the fragment is inactive, the id stays pending and the method returns without
            // searching.
            if (WHTFragmentHelper.isActive(this)) {

                boolean alertOpened = false;

                if (alerts != null) {
                    Iterator<WDTCustomAlert> iterator = alerts.iterator();

                    while (iterator.hasNext()) {
                        WDTCustomAlert next = iterator.next();
                        // Matches on eventId and opens only the first match.
                        if (inAlertId.equals(next.eventId())) {
                            alertOpened = true;
                            openAlertDetail(next);
                            break;
                        }
                    }
                }

                // Cleared whether or not a match was found, so a missing id is reported once
                // rather than retried.
                pendingAlertId = null;

                // If alert wasn't launched show no match popup.
                if (!alertOpened && WHTFragmentHelper.isActive(this)) {
                    ((WHTMainActivity) getActivity()).showInfoPopupViewWithTextOnClickClose(
                            "Alert not found, network may be slow or alert may have expired." + " " +
                                    "Please wait for the alerts to be refreshed.");
                    // Refreshes again after the popup so the list reflects the feed as it now
                    // stands.
                    refreshAlerts();
                }
            }
        }
    }

    /**
     * Static nested class, so it holds no implicit reference to the fragment; the weak reference
     * is its only link.
     */
    private static class AlertListAdapter extends ArrayAdapter<WDTCustomAlert> {

        private static class AlertItemHolder {
            TextView titleView;
            TextView expireView;
            ImageView iconView;
        }

        /**
         * Does not keep the fragment from being garbage collected, so getView and bindView check
         * for null.
         */
        private WeakReference<WHTHeavyRainAlertListFragment> fragmentRef;
        private LayoutInflater inflater;
        private int layoutResId;

        public AlertListAdapter(
                WHTHeavyRainAlertListFragment inFragment,
                int inResource,
                List<WDTCustomAlert> inAlerts) {
            super(inFragment.getActivity(), inResource, inAlerts);
            fragmentRef = new WeakReference<>(inFragment);
            inflater = (LayoutInflater) inFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutResId = inResource;
        }

        @Override
        public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
            WHTHeavyRainAlertListFragment fragment = fragmentRef.get();
            View view;
            AlertItemHolder holder;

            // A new row gets its holder, id and click listener; a recycled row keeps its holder
            // and listener and only takes the new position as its id.
            if (inConvertView == null) {
                view = inflater.inflate(layoutResId, inParent, false);
                holder = new AlertItemHolder();

                // The row id is the position, set again when a recycled row is bound, and
                // itemClickListener reads it.
                view.setId(inPosition);
                view.setTag(holder);

                if (fragment != null) {
                    view.setOnClickListener(fragment.itemClickListener);
                }

                holder.titleView = (TextView) view.findViewById(R.id.alertTitle);
                holder.expireView = (TextView) view.findViewById(R.id.alertExpire);
                holder.iconView = (ImageView) view.findViewById(R.id.alertIcon);
            } else {
                view = inConvertView;
                holder = (AlertItemHolder) view.getTag();
                view.setId(inPosition);
            }
            bindView(view, inPosition, holder);

            return view;
        }

        private void bindView(View inView, int inPosition, AlertItemHolder inHolder) {
            WHTHeavyRainAlertListFragment fragment = fragmentRef.get();
            String titleText;

            // Leaves the row unchanged when the fragment is gone or the position is past the
            // current list, as after the list shrinks.
            if (fragment == null || fragment.alerts == null || fragment.alerts.size() <= inPosition) {
                return;
            }

            WDTCustomAlert alert = fragment.alerts.get(inPosition);
            titleText = alert.eventTitle();
            inHolder.titleView.setText(titleText);

            // Every row shows the same heavy rain icon, whatever the alert.
            int iconResId = WHTLocationHelper.iconResIdForConditionsName("heavy_rain");
            inHolder.iconView.setImageResource(iconResId);

            // No expiration data.
            inView.setBackgroundColor(Color.parseColor("#aaaaaa"));
            inHolder.titleView.setTextColor(0xFFFFFFFF);
            inHolder.iconView.setColorFilter(0xFFFFFFFF);
            inHolder.expireView.setVisibility(View.GONE);
        }
    }
}
