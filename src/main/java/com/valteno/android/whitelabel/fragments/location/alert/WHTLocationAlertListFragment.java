/*
 * Lists the alerts of one location as a list sized to show every row, each row coloured by its
 * alert. Tapping a row opens the detail activity with that alert and the location. updateView
 * attaches an observer to the location. The observer is detached in onPause and reattached in
 * onResume, and it refreshes the list when the alert feed changes while the app is in the
 * foreground. openDetailsForAlertId opens one alert by its identifier. If the fragment is not
 * active yet, the id is kept and tried again on resume or on the next feed update. If no alert
 * matches, a popup is shown in the main activity.
 */
package com.valteno.android.whitelabel.fragments.location.alert;

import android.content.Context;
import android.content.Intent;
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
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class WHTLocationAlertListFragment extends ListFragment {

    public static final String TAG = "locationAlertList";
    private AlertAdapter adapter;
    private List<WDTAlert> alerts;
    private WDTLocation location;
    /**
     * Retried by openPendingAlert from onResume and from the feed observer.
     */
    private String pendingAlertId = null;
    /**
     * Replaced by every updateView. It is removed in onPause and added again in onResume.
     */
    private Observer locationObserver;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View inView) {
            // getView sets each row's id to its adapter position, so a tap on the third row reads
            // id 2 and opens alerts.get(2).
            int pos = Integer.valueOf(inView.getId());
            // Guards against a row id that is beyond the end of the current list.
            if(alerts.size() > pos) {
                WDTAlert alert = alerts.get(pos);
                if(alert != null) {
                    openAlertDetail(alert);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer,
            Bundle inSavedInstanceState) {

        View view = inInflater.inflate(R.layout.fragment_location_alert_list,
                inContainer, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches the observer that onPause removed. It is still null before the first
        // updateView.
        if(location != null && locationObserver != null) {
            location.addObserver(locationObserver);
        }
        refreshList();
        openPendingAlert();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopObservingLocation();
    }

    public void updateView(WDTLocation inLocation) {
        // Must come before location is reassigned, so that stopObservingLocation detaches from the
        // previous location.
        observeLocation(inLocation);
        location = inLocation;
        if(WHTFragmentHelper.isActive(this)) {
            refreshList();
        }
    }

    private void observeLocation(WDTLocation inLocation) {
        stopObservingLocation();
        locationObserver = new Observer() {

            @Override
            public void update(Observable inObservable, Object inData) {
                // Reacts only to ALERT feed notifications that arrive while the app is in the
                // foreground. The cast expects the notification data to be an EnumFeed.
                if(WDTApplicationStateService.inForeground()
                        && (WDTLocation.EnumFeed) inData == WDTLocation.EnumFeed.ALERT) {
                    refreshList();
                    openPendingAlert();
                }
            }
        };
        inLocation.addObserver(locationObserver);
    }

    private void stopObservingLocation() {
        // The observer field is kept, so onResume can attach it again.
        if(location != null && locationObserver != null) {
            location.deleteObserver(locationObserver);
        }
    }

    private void refreshList() {
        if(WHTFragmentHelper.isActive(this)) {
            if(location != null && location.getAlertFeed() != null) {
                // alerts and the adapter share the feed's list, so row positions match indexes
                // into alerts.
                alerts = location.getAlertFeed().getFeedItems();
                adapter = new AlertAdapter(this,
                        R.layout.listitem_location_alert, alerts);
                setListAdapter(adapter);
                resizeListHeight();
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void resizeListHeight() {
        int listItemHeight = getResources().getDimensionPixelSize(R.dimen.alertList_height);
        LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams)getView().getLayoutParams();
        // The list is made exactly tall enough for every row. For example, 4 alerts at a 100 px
        // row height give 400 px. The cast expects a LinearLayout parent.
        listParams.height = adapter.getCount()*listItemHeight;
        getView().requestLayout();
    }

    private void openAlertDetail(WDTAlert inAlert) {
        WDTGooglePushService.clearUnhandledNotifications();
        Bundle bundle = new Bundle();
        bundle.putParcelable(WHTLocationAlertDetailActivity.KEY_ALERT, inAlert);
        bundle.putParcelable(WHTLocationAlertDetailActivity.KEY_LOCATION, location);

        // The base context is not an activity, so the launch needs FLAG_ACTIVITY_NEW_TASK.
        WDTIntentUtils.launchActivity(getActivity().getBaseContext(),
                WHTLocationAlertDetailActivity.class, bundle, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * The id is cleared before the attempt, so one that openDetailsForAlertId keeps pending stays pending.
     */
    private void openPendingAlert() {
        if(pendingAlertId != null) {
            String alertId = pendingAlertId;
            pendingAlertId = null;
            openDetailsForAlertId(alertId);
        }
    }

    public void openDetailsForAlertId(String inAlertId) {
        // Stored first, so that if the fragment is inactive the id survives until onResume or the
        // next feed update.
        pendingAlertId = inAlertId;
        refreshList();

        boolean foundAlert = false;
        if(WHTFragmentHelper.isActive(this)) {
            if(alerts != null) {
                for (WDTAlert alert : alerts) {
                    // inAlertId must be non-null, because it is the receiver of equals.
                    if (inAlertId.equals(alert.identifier())) {
                        foundAlert = true;
                        openAlertDetail(alert);
                        break;
                    }
                }
            }
            // Once the fragment is active, the id is cleared whether or not a match was found.
            pendingAlertId = null;
            // Display a helpful message to the user if no alert found for push
            // notification
            if(!foundAlert && WHTFragmentHelper.isActive(this)) {
                // The cast expects the host activity to be WHTMainActivity.
                WHTMainActivity mainActivity = (WHTMainActivity)getActivity();
                mainActivity.showInfoPopupViewWithTextOnClickClose(
                        "Alert not found, network may be slow or alert may have expired. Please wait for the alerts to be refreshed.");
                refreshList();
            }
        }
    }

    /**
     * A static class holding the fragment only through a WeakReference, so the adapter does not
     * keep the fragment alive.
     */
    private static class AlertAdapter extends ArrayAdapter<WDTAlert> {

        private LayoutInflater inflater;

        private int layoutResId;

        private WeakReference<WHTLocationAlertListFragment> fragmentRef;

        public AlertAdapter(WHTLocationAlertListFragment inFragment,
                int inLayoutResId, List<WDTAlert> inAlerts) {
            super(inFragment.getActivity(), inLayoutResId, inAlerts);
            fragmentRef = new WeakReference<WHTLocationAlertListFragment>(inFragment);
            Context c = inFragment.getActivity();
            inflater = (LayoutInflater)c
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutResId = inLayoutResId;
        }

        @Override
        public View getView(int inPosition, View inConvertView,
                ViewGroup inParent) {
            ViewHolder vh;
            View view;
            WHTLocationAlertListFragment fragment = fragmentRef.get();
            if (inConvertView == null) {
                view = inflater.inflate(layoutResId, inParent, false);
                vh = new ViewHolder();

                // The position is stored as the view id for itemClickListener. The recycled branch
                // resets it, because a reused row may now show another position.
                view.setId(inPosition);
                view.setTag(vh);

                if(fragment != null) {
                    // The listener is attached only when a row is inflated. Recycled rows keep it.
                    view.setOnClickListener(fragment.itemClickListener);
                }

                vh.titleView = (TextView) view.findViewById(R.id.alertTitle);
                vh.expireView = (TextView) view.findViewById(R.id.alertExpire);
                vh.iconView = (ImageView) view.findViewById(R.id.alertIcon);
            } else {
                view = inConvertView;
                vh = (ViewHolder) view.getTag();
                view.setId(inPosition);
            }
            bindView(view, inPosition, vh);

            return view;
        }

        private void bindView(View view, int position, ViewHolder vh) {
            WHTLocationAlertListFragment fragment = fragmentRef.get();
            // Reads from the fragment's alerts instead of the adapter's items. The size check
            // skips binding when position is out of range or the fragment is gone.
            if(fragment != null && fragment.alerts != null && fragment.alerts.size() > position) {
                WDTAlert alert = fragment.alerts.get(position);
                String title = alert.alertName();
                vh.titleView.setText(title);

                view.setBackgroundColor(alert.alertColor());
                vh.titleView.setTextColor(alert.textColor());
                vh.expireView.setTextColor(alert.textColor());

                vh.iconView.setColorFilter(0xFFFFFFFF);

                // Uses the same "until M/d/yy h:mm a" text as the detail screen, and is left empty
                // when there is no expiry.
                String expirationString = "";
                if (alert.expirationDate() != null) {
                    WDTDateFormatter localFormatter = new WDTDateFormatter("M/d/yy h:mm a");
                    String expiresOn = localFormatter.stringFromDate(alert.expirationDate());
                    expirationString = String.format("until %s", expiresOn);
                }
                vh.expireView.setText(expirationString);
            }
        }

        private static class ViewHolder {
            TextView titleView;
            TextView expireView;
            ImageView iconView;
        }
    }
}
