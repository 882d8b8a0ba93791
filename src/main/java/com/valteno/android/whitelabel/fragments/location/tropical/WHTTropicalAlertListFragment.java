/*
 * Lists the tropical threat alerts of one location and opens a detail activity for a tapped row,
 * or for an alert id requested from outside. updateView sets the location, observes it, and
 * rebuilds the adapter from its custom alerts feed. The observer refreshes the list and retries a
 * pending id when the location reports a TROPICAL_THREAT feed update while the app is in the
 * foreground. Observation stops in onPause and resumes in onResume. An id that cannot be matched
 * while the fragment is inactive stays in pendingAlertId until a later resume or feed update
 * consumes it.
 */
package com.valteno.android.whitelabel.fragments.location.tropical;

import android.content.Context;
import android.content.Intent;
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
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class WHTTropicalAlertListFragment
extends ListFragment
{
    public static final String TAG = "locationTropicalaaThreatAlertList";

    /**
     * Replaced on each refresh. The click listener and the adapter's bindView both index into this
     * same list by row position.
     */
    private List<WDTCustomAlert> alerts;
    private WHTTropicalAlertListFragment.AlertListAdapter adapter;

    private WDTLocation location;
    /**
     * At most one observer is registered at a time; unobserveLocation removes it from the location
     * currently stored in the field.
     */
    private Observer locationObserver;
    /**
     * Alert id still to be opened. It is cleared once an attempt is made to match it.
     */
    private String pendingAlertId = null;

    /**
     * Shared by all rows; the adapter attaches it when a row view is first inflated.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View inView) {
            // The row's view id is set to its position each time the row is bound, so it is read
            // back as an index. The size check skips positions past the current list.
            int position = Integer.valueOf(inView.getId());

            if (alerts.size() > position) {
                WDTCustomAlert alert = alerts.get(position);

                if (alert != null) {
                    openAlertDetail(alert);
                }
            }
        }
    };

    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        // adjustListHeight later casts this root's layout params to LinearLayout.LayoutParams, so
        // the fragment is expected to sit in a LinearLayout container.
        return inInflater.inflate(R.layout.fragment_location_alert_list, inContainer, false);
    }

    public void onResume() {
        super.onResume();

        // Before the first updateView the location is null, so nothing is observed and
        // refreshAlerts does nothing.
        if (location != null) {
            observeLocation(location);
        }
        refreshAlerts();
        // Runs after the refresh, so a pending id is looked up against the freshly loaded alerts.
        openPendingAlert();
    }

    public void onPause() {
        super.onPause();

        // Observation stops while paused and is set up again on resume.
        unobserveLocation();
    }

    public void updateView(WDTLocation inLocation) {
        // The old observer is removed before the field is reassigned, because unobserveLocation
        // reads the field. Switching from location A to B detaches from A, attaches a new observer
        // to B, and only then stores B.
        observeLocation(inLocation);

        location = inLocation;
        refreshAlerts();
    }

    private void observeLocation(WDTLocation location) {
        // Works on the field, not on the parameter, so this detaches from the previously stored
        // location.
        unobserveLocation();

        locationObserver = new Observer() {
            public void update(Observable observable, Object object) {
                // Updates for other feeds, or any update while the app is in the background, are
                // ignored.
                if (WDTApplicationStateService.inForeground() && (WDTLocation.EnumFeed)object == WDTLocation.EnumFeed.TROPICAL_THREAT) {
                    refreshAlerts();
                    openPendingAlert();
                }
            }
        };

        location.addObserver(locationObserver);
    }

    private void unobserveLocation() {
        if (location != null && locationObserver != null) {
            location.deleteObserver(locationObserver);
        }
    }

    private void refreshAlerts() {
        // If any condition fails, alerts and the adapter keep their previous values.
        if (WHTFragmentHelper.isActive(this) && location != null && location.getCustomAlertsFeed() != null) {
            alerts = location.getCustomAlertsFeed().getTropicalThreatAlerts();

            // Setup data adapter and associate it with the list fragment
            adapter = new WHTTropicalAlertListFragment.AlertListAdapter(this, R.layout.listitem_location_alert, alerts);

            setListAdapter(adapter);
            // The height is set from the new adapter's count, so it must follow setListAdapter.
            adjustListHeight();

            adapter.notifyDataSetChanged();
        }
    }

    private void adjustListHeight() {
        // Resize fragment to match number of list items
        int listHeight = getResources().getDimensionPixelSize(R.dimen.alertList_height);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getView().getLayoutParams();

        // Height is row height times row count; for example, with a 60 px row dimension and 3
        // alerts the list is 180 px, and with no alerts it collapses to 0.
        params.height = listHeight * (adapter.getCount());

        // Needed so the changed height in the layout params takes effect.
        getView().requestLayout();
    }

    /**
     * Static and holding the fragment only weakly, so the adapter does not keep the fragment
     * alive. Rows read their data from the fragment's alerts list, the same instance passed to the
     * superclass.
     */
    private static class AlertListAdapter
    extends ArrayAdapter<WDTCustomAlert>
    {
        private WeakReference<WHTTropicalAlertListFragment> fragmentRef;
        private LayoutInflater inflater;
        private int itemLayoutRes;

        private static class AlertViewHolder {
            TextView titleView;
            TextView expireView;
            ImageView iconView;
        }

        public AlertListAdapter(WHTTropicalAlertListFragment inFragment, int inItemLayoutRes, List<WDTCustomAlert> inAlerts) {
            super(inFragment.getActivity(), inItemLayoutRes, inAlerts);

            fragmentRef = new WeakReference<>(inFragment);
            inflater = (LayoutInflater)inFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemLayoutRes = inItemLayoutRes;
        }

        /**
         * Recycles row views through a view holder. The view id is reset to the current position
         * in both branches, so the shared click listener always reads the row's present index.
         */
        public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
            WHTTropicalAlertListFragment fragment = fragmentRef.get();
            AlertViewHolder holder;

            if (inConvertView == null) {
                inConvertView = inflater.inflate(itemLayoutRes, inParent, false);
                holder = new AlertViewHolder();

                inConvertView.setId(inPosition);
                inConvertView.setTag(holder);

                // The listener is attached only at inflation; recycled views keep it.
                if (fragment != null) {
                    inConvertView.setOnClickListener(fragment.itemClickListener);
                }

                holder.titleView = (TextView)inConvertView.findViewById(R.id.alertTitle);
                holder.expireView = (TextView)inConvertView.findViewById(R.id.alertExpire);
                holder.iconView = (ImageView)inConvertView.findViewById(R.id.alertIcon);
            } else {
                holder = (AlertViewHolder)inConvertView.getTag();
                inConvertView.setId(inPosition);
            }

            bindView(inConvertView, inPosition, holder);

            return inConvertView;
        }

        private void bindView(View inConvertView, int inPosition, AlertViewHolder inHolder) {
            WHTTropicalAlertListFragment fragment = fragmentRef.get();

            // When this check fails, the row is left showing whatever it was last bound to.
            if (fragment != null && fragment.alerts != null && fragment.alerts.size() > inPosition) {
                WDTCustomAlert alert = fragment.alerts.get(inPosition);
                String title = alert.eventTitle();

                inHolder.titleView.setText(title);
                // Every row gets the same grey background and white text and icon.
                inConvertView.setBackgroundColor(Color.parseColor("#aaaaaa"));

                inHolder.titleView.setTextColor(Color.WHITE);
                inHolder.expireView.setTextColor(Color.WHITE);
                inHolder.iconView.setColorFilter(Color.WHITE);

                // Set expiration text
                String text = alert.expirationDate() != null ? String.format("until %s", new WDTDateFormatter("M/d/yy h:mm a").stringFromDate(alert.expirationDate())) : "";

                inHolder.expireView.setText(text);
            }
        }
    }

    private void openAlertDetail(WDTCustomAlert inAlert) {
        WDTGooglePushService.clearUnhandledNotifications();

        Bundle extras = new Bundle();
        // These keys are the ones the detail activity reads back in loadExtras.
        extras.putParcelable(WHTTropicalAlertDetailActivity.KEY_CUSTOM_ALERT, inAlert);
        extras.putParcelable(WHTTropicalAlertDetailActivity.KEY_LOCATION, location);

        // Started from a non-Activity context, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK.
        WDTIntentUtils.launchActivity(getActivity().getBaseContext(), WHTTropicalAlertDetailActivity.class, extras, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void openPendingAlert() {
        if (pendingAlertId != null) {
            // Copied and cleared first. openDetailsForAlertId stores the id again and keeps it
            // only if the fragment is inactive, so an unmatched id survives for a later retry.
            String alertId = pendingAlertId;

            pendingAlertId = null;
            openDetailsForAlertId(alertId);
        }
    }

    /**
     * The id is stored as pending before the lookup. When the fragment is inactive the lookup is
     * skipped and the id stays pending. When active, the id is cleared whether or not it matched,
     * and a miss shows an info popup, which requires the host to be WHTMainActivity.
     */
    public void openDetailsForAlertId(String inAlertId) {
        if (inAlertId != null) {
            boolean found = false;

            pendingAlertId = inAlertId;
            refreshAlerts();

            if (WHTFragmentHelper.isActive(this)) {
                if (alerts != null) {
                    for (WDTCustomAlert alert : alerts) {
                        // The first alert whose eventId equals the id is opened; an alert with a
                        // null eventId never matches.
                        if (inAlertId.equals(alert.eventId())) {
                            openAlertDetail(alert);
                            found = true;

                            break;
                        }
                    }
                }

                pendingAlertId = null;

                if (!found && WHTFragmentHelper.isActive(this)) {
                    WHTMainActivity activity = (WHTMainActivity)getActivity();
                    String message = "Alert not found, network may be slow or alert may have expired. Please wait for the alerts to be refreshed.";

                    activity.showInfoPopupViewWithTextOnClickClose(message);

                    // A second refresh after the popup, so alerts that have arrived since can
                    // still show up in the list.
                    refreshAlerts();
                }
            }
        }
    }
}
