/*
 * Lists lightning alerts for one location and opens a lightning detail screen when a row is tapped
 * or when an alert is handed in from outside. refreshAlerts rebuilds the list whenever a location
 * is set, the fragment resumes, or the location reports a lightning feed update. The list holds at
 * most one entry: the lightning alert label, present while the feed reports an active alert. A
 * thirty-second timer only re-binds the rows so the all-clear text stays current, and it is paused
 * and resumed with the fragment. A detail request made before the location and its lightning feed
 * exist is remembered and retried on the next resume.
 */
package com.valteno.android.whitelabel.fragments.location.lightning;

import android.app.Activity;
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
import com.valteno.android.core.extras.WDTTimer;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.helpers.WHTAlertHelper;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;
import com.valteno.android.whitelabel.helpers.WHTLocationHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows lightning alerts in a listview. Features include:
 * - auto-updates to display most current alerts
 * - ability to open a detail page for a alerts (where applicable)
 */
public class WHTLightningAlertListFragment extends ListFragment {

    // Constants --------------------------------------------------------------
    public static final String TAG = "lightningAlertList";

    /**
     * Every row gets the same red background, thunderstorm icon and all-clear duration for the
     * fragment's location; only the title comes from the list entry.
     */
    private static class AlertAdapter extends ArrayAdapter<String> {

        /**
         * Holds the row's child views in the row's tag so recycled rows skip the findViewById
         * lookups.
         */
        private static class ViewHolder {
            ImageView iconView;
            TextView titleView;
            TextView expireView;
        }

        /**
         * Alerts and location are read through this reference on every bind; once it is cleared,
         * rows are still inflated but left unbound and get no click listener.
         */
        private WeakReference<WHTLightningAlertListFragment> fragmentRef;
        private LayoutInflater inflater;
        private int layoutResId;

        /**
         * The fragment must be attached, since both the superclass and the inflater lookup use its
         * activity.
         */
        public AlertAdapter(WHTLightningAlertListFragment inFragment, int inResource, List<String> inAlerts) {
            super(inFragment.getActivity(), inResource, inAlerts);
            this.fragmentRef = new WeakReference<>(inFragment);
            this.inflater = (LayoutInflater) inFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutResId = inResource;
        }

        @Override
        public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
            ViewHolder holder;
            WHTLightningAlertListFragment fragment = fragmentRef.get();

            // New rows are inflated and given a holder and the fragment's click listener; recycled
            // rows reuse the holder in their tag and keep the listener they already have.
            if (inConvertView == null) {
                inConvertView = inflater.inflate(layoutResId, inParent, false);

                holder = new ViewHolder();
                inConvertView.setId(inPosition);
                inConvertView.setTag(holder);
                if (fragment != null) {
                    inConvertView.setOnClickListener(fragment.itemClickListener);
                }

                holder.titleView = (TextView) inConvertView.findViewById(R.id.alertTitle);
                holder.expireView = (TextView) inConvertView.findViewById(R.id.alertExpire);
                holder.iconView = (ImageView) inConvertView.findViewById(R.id.alertIcon);
            }
            else {
                holder = (ViewHolder) inConvertView.getTag();
            }

            bindView(inConvertView, inPosition, holder);
            return inConvertView;
        }

        private void bindView(View inRowView, int inPosition, ViewHolder inHolder) {
            WHTLightningAlertListFragment fragment = fragmentRef.get();

            // The size check skips positions past the end, e.g. position 0 after refreshAlerts has
            // cleared the list and found no active alert.
            if (fragment != null && fragment.alerts != null && fragment.alerts.size() > inPosition) {

                String alertText = fragment.alerts.get(inPosition);

                inHolder.titleView.setText(alertText);
                inRowView.setBackgroundColor(Color.parseColor("#ff0000"));
                int iconId = WHTLocationHelper.iconResIdForConditionsName("thunderstorms");
                inHolder.iconView.setImageResource(iconId);

                // Computed on each bind, so the thirty-second re-bind from refreshRunnable keeps
                // this text moving toward the all-clear time.
                String alertExpire = WHTAlertHelper.getLightningAllClearDuration(fragment.location);
                inHolder.expireView.setText(alertExpire);
            }
        }
    }

    // Members ----------------------------------------------------------------
    private final long refreshIntervalMillis = WDTDateUtils.MILLIS_PER_SECOND * 30;
    /**
     * Set by openLightningAlertDetail when the location or its lightning feed is missing; onResume
     * retries the open once and then clears it.
     */
    private boolean pendingDetailOpen = false;

    private WDTLocation location;
    private ArrayList<String> alerts;

    private WHTLightningAlertListFragment.AlertAdapter adapter;
    private WDTTimer refreshTimer;

    private Observer locationObserver;
    private WDTPushAlert pushAlert;

    // Listeners --------------------------------------------------------------
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        // Any row tap opens the same detail screen; the tapped position is not used.
        @Override
        public void onClick(View inView) {
            openLightningAlertDetail();
        }
    };

    /**
     * Only makes the rows re-bind; it does not reload the alert list.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    // Public methods ---------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        // refreshAlerts and the adapter clear and fill this list in place.
        View view = inInflater.inflate(R.layout.fragment_location_alert_list, inContainer, false);
        alerts = new ArrayList<>();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-registers the observer that onPause removed, then rebuilds the list, since lightning
        // updates were not seen while paused.
        if (location != null) {
            observeLocation(location);
        }
        refreshAlerts();

        // The retry runs after refreshAlerts, and the flag is cleared after this one attempt even
        // if the detail still could not open.
        if (pendingDetailOpen) {
            openLightningAlertDetail();
            pendingDetailOpen = false;
        }

        // The timer is built on the first resume and only paused and resumed after that.
        if(refreshTimer == null) {
            refreshTimer = new WDTTimer(refreshRunnable, refreshIntervalMillis, 0, true);
        }
        else {
            refreshTimer.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Observation is re-registered on resume.
        stopObservingLocation();
        if(refreshTimer != null) {
            refreshTimer.pause();
        }
    }

    /**
     * observeLocation must run before the field is reassigned: it detaches the observer from the
     * location still held in the field, then attaches a new one to inLocation.
     */
    public void updateView(WDTLocation inLocation) {
        observeLocation(inLocation);
        this.location = inLocation;

        // Update the view (new list of alerts).
        refreshAlerts();
    }

    /**
     * Any earlier observer is removed first, so the current location holds at most one observer
     * from this fragment.
     */
    private void observeLocation(WDTLocation inLocation) {
        stopObservingLocation();
        this.locationObserver = new Observer() {
            @Override
            public void update(Observable inObservable, Object inData) {
                // Updates that arrive while the app is in the background are ignored, and only
                // lightning feed changes trigger a rebuild.
                if(WDTApplicationStateService.inForeground()) {
                    WDTLocation.EnumFeed feed = (WDTLocation.EnumFeed) inData;
                    if (feed == WDTLocation.EnumFeed.LIGHTNING) {
                        refreshAlerts();
                    }
                }
            }
        };
        inLocation.addObserver(this.locationObserver);
    }

    /**
     * Detaches from whatever location is in the field at the time of the call; the observer
     * reference is kept until observeLocation replaces it.
     */
    private void stopObservingLocation() {
        if(this.location != null && this.locationObserver != null) {
            this.location.deleteObserver(this.locationObserver);
        }
    }

    // Wx refresh methods ---------------------------------------------
    private void refreshAlerts() {
        // Nothing changes unless the fragment is active and the location has a lightning feed, so
        // the previous list stays on screen until both hold.
        if(WHTFragmentHelper.isActive(this) && this.location != null && this.location.getLightningFeed() != null) {
            this.alerts.clear();
            if (this.location.getLightningFeed().inLightningAlert()) {
                String title = getContext().getString(R.string.lightningAlertLabel);
                this.alerts.add(title);
            }

            // A fresh adapter is set on every rebuild, and the list is resized to its count before
            // it is notified.
            this.adapter = new WHTLightningAlertListFragment.AlertAdapter(this, R.layout.listitem_location_alert, this.alerts);
            setListAdapter(this.adapter);
            resizeListHeight();
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sizes the list to fit its rows exactly: with a 48 px row dimension, one alert gives 48 and
     * none gives 0. The fragment's view must sit inside a LinearLayout.
     */
    private void resizeListHeight() {
        int rowHeight = getResources().getDimensionPixelSize(R.dimen.alertList_height); // height per row.
        ((LinearLayout.LayoutParams) getView().getLayoutParams()).height = rowHeight * this.adapter.getCount();
        getView().requestLayout();
    }

    /**
     * Stores the alert and location that the detail screen will receive; if the location has no
     * lightning feed yet, the open is deferred to the next resume.
     */
    public void openDetailsForAlert(WDTPushAlert inAlert, WDTLocation inLocation) {
        this.location  = inLocation;
        this.pushAlert = inAlert;
        openLightningAlertDetail();
    }

    /**
     * Opens only when the location and its feed exist and the fragment is active; the flag records
     * only a missing location or feed, not an inactive fragment.
     */
    public void openLightningAlertDetail() {
        this.pendingDetailOpen = (location == null || location.getLightningFeed() == null);
        if (!this.pendingDetailOpen && WHTFragmentHelper.isActive(this)) {

            // We don't need those notifications around anymore
            WDTGooglePushService.clearUnhandledNotifications();

            Activity activity = getActivity();
            Bundle extras = new Bundle();
            extras.putParcelable(WHTLightningDetailActivity.KEY_LOCATION, location);
            extras.putParcelable(WHTLightningDetailActivity.KEY_PUSHALERT, this.pushAlert);

            // The detail activity reads the location and push alert back from these extras under
            // its own keys.
            WDTIntentUtils.launchActivity(activity.getBaseContext(), WHTLightningDetailActivity.class, extras, Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }
}
