/*
 * Shows the custom alerts of one location as a list sized to its rows, and opens a detail screen
 * for a tapped alert or for an alert id requested from outside. updateView sets the location and
 * registers an observer on it. The observer, onResume and openDetailsForAlertId all go through
 * refreshAlerts, which rebuilds the adapter from the location's alert feed and sets the list
 * height. The alerts list is shared with the adapter, which binds rows from it through a weak
 * reference to the fragment, and with the row click listener, which uses each row's view id as its
 * index. An id requested while the fragment is not active is kept in pendingAlertId and retried
 * when the fragment resumes or the alert feed changes.
 */
package com.valteno.android.whitelabel.fragments.location.customAlert;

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

/**
 * List of custom alerts for a location.
 */
public class WHTCustomAlertListFragment extends ListFragment {

	public static final String TAG = "locationCustomAlertList";

	/**
	 * The same list is handed to the adapter, and both row binding and clicks index into it by
	 * position.
	 */
	private List<WDTCustomAlert> alerts;
	private AlertListAdapter adapter;
	/**
	 * Alert id waiting to be opened; it survives openDetailsForAlertId only when the fragment was
	 * not active at the time.
	 */
	private String pendingAlertId = null;
	private WDTLocation location;
	/**
	 * Observer currently attached to location; each observeLocation call replaces it.
	 */
	private Observer locationObserver;

    @Override
	public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
		return inInflater.inflate(R.layout.fragment_location_alert_list, inContainer, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-attaches the observer removed in onPause, then retries any alert id that arrived
		// while the fragment was paused.
		if(location != null) {
			observeLocation(location);
		}
		refreshAlerts();
		openPendingAlert();
	}

	@Override
	public void onPause() {
		super.onPause();
		unobserveLocation();
	}
	
	
	/**
	 * Update view based on the location's custom alerts.
	 */
	public void updateView(WDTLocation inLocation) {
		// Must run before location is reassigned, because observeLocation first detaches the
		// observer from the location still held in the field, which is the previous one.
		observeLocation(inLocation);
		location = inLocation;
		refreshAlerts();
	}

	private void observeLocation(WDTLocation inLocation) {
		unobserveLocation();
		
		locationObserver = new Observer() {
			@Override
			public void update(Observable inObserverable, Object inData) { 
				// Reacts only while the app is in the foreground and only to custom alert feed
				// changes; inData is cast to the feed enum, so the notification must carry one.
				if(WDTApplicationStateService.inForeground() && (WDTLocation.EnumFeed)inData == WDTLocation.EnumFeed.CUSTOM_ALERTS) {
					refreshAlerts();
					openPendingAlert();
				}
			}
		};
		inLocation.addObserver(locationObserver);
	}

	private void unobserveLocation() {
		if(location != null && locationObserver != null) {
			location.deleteObserver(locationObserver);
		}
	}
	
	private void refreshAlerts() {

		// Does nothing until the fragment is active and the location has an alert feed, so the
		// previous adapter stays in place.
		if(!WHTFragmentHelper.isActive(this) || location == null || location.getCustomAlertsFeed() == null) {
			return;
		}
		
		alerts = location.getCustomAlertsFeed().getCustomAlerts();
		
		// A new adapter is built on every refresh instead of updating the existing one.
		adapter = new AlertListAdapter(this,
									   R.layout.listitem_location_alert,
									   alerts);
		
		setListAdapter(adapter);
		resizeListHeight();
		adapter.notifyDataSetChanged();
	}
	

	private void resizeListHeight() {
		
		Resources res = getResources();
		int rowHeight = res.getDimensionPixelSize(R.dimen.alertList_height);
		
		ViewGroup.LayoutParams param = getView().getLayoutParams();
		// Sizes the list to show every row without scrolling, for example 4 alerts with 60 px rows
		// give 240 px; the cast below requires the fragment's view to sit inside a LinearLayout.
		int listViewHeight = rowHeight * adapter.getCount();

		((LinearLayout.LayoutParams)param).height = listViewHeight;
		getView().requestLayout();
	}
	
	private View.OnClickListener alertClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View inView) {
			
			// getView sets each row's id to its position, so the id is the index into alerts; ids
			// at or past the list size are ignored.
			Integer indexToUse = Integer.valueOf(inView.getId());
			
			if(alerts.size() > indexToUse.intValue()) {
				WDTCustomAlert alert = alerts.get(indexToUse);
				if(alert != null) {
					openAlertDetail(alert);
				}
			}
		}
	};
	
	private void openAlertDetail(WDTCustomAlert inAlert) {
		
		// Clear any unhandled alert notifications
		WDTGooglePushService.clearUnhandledNotifications();
		
		Bundle passedValues = new Bundle();
		passedValues.putParcelable("alert", inAlert);
		passedValues.putParcelable("location", location);
        // Starting an activity from a non-activity context such as the base context requires
        // FLAG_ACTIVITY_NEW_TASK.
        WDTIntentUtils.launchActivity(getActivity().getBaseContext(), WHTCustomAlertDetailActivity.class, passedValues, Intent.FLAG_ACTIVITY_NEW_TASK);
	}
	
	private void openPendingAlert() {
		
		if(pendingAlertId != null) {
			// Cleared before the call; openDetailsForAlertId sets it again and keeps it only if
			// the fragment is still inactive.
			String alertId = pendingAlertId;
			pendingAlertId = null;
			openDetailsForAlertId(alertId);
		}
	}
	
	public void openDetailsForAlertId(String inAlertId) {
		
		// Save alert id in case view isn't initialized yet
		if(inAlertId != null) {
			// Kept while the refresh and search run; if the fragment is not active, the id stays
			// here for openPendingAlert to retry.
			pendingAlertId = inAlertId;
		
			refreshAlerts();
		
			if(WHTFragmentHelper.isActive(this)) {
				boolean success = false;
			
				if(alerts != null) {
					for(WDTCustomAlert alert : alerts) {
						if(inAlertId.equals(alert.identifier())) {
							openAlertDetail(alert);
							success = true;
							break;
						}
					}
				}
			
				pendingAlertId = null;

				// When no alert in the refreshed list matches, a popup tells the user and the list
				// is refreshed again; this cast requires the host activity to be a
				// WHTMainActivity.
				if(!success && WHTFragmentHelper.isActive(this)) {
					((WHTMainActivity)getActivity()).showInfoPopupViewWithTextOnClickClose("Alert not found, network may be slow or alert may have expired. Please wait for the alerts to be refreshed.");
					refreshAlerts();
				}
			}
		}
		
	}
	
	private static class AlertListAdapter extends ArrayAdapter<WDTCustomAlert> {
		
		private int layoutResId;
		/**
		 * Weak so the adapter does not keep the fragment reachable; once the fragment is gone,
		 * listener wiring and binding are skipped.
		 */
		private WeakReference<WHTCustomAlertListFragment> fragmentRef;
		private LayoutInflater inflater;

		public AlertListAdapter(WHTCustomAlertListFragment inFragment, int inTextViewResourceId, List<WDTCustomAlert> inObjects) {
			super(inFragment.getActivity(), inTextViewResourceId, inObjects);

			fragmentRef = new WeakReference<WHTCustomAlertListFragment>(inFragment);
			inflater = (LayoutInflater)inFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutResId = inTextViewResourceId;
		}

		@Override
		public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
			
			AlertViewHolder holder = null;
			View v = inConvertView;
			
			WHTCustomAlertListFragment frag = fragmentRef.get();
			
			// A recycled row already has its holder and click listener, so only new rows are
			// inflated and wired.
			if(v == null) {
			    v = inflater.inflate(layoutResId, inParent, false);
			    holder = new AlertViewHolder();

			    // Set listener/position
			    v.setId(inPosition);
			    v.setTag(holder);

			    if(frag != null) {
					v.setOnClickListener(frag.alertClickListener);
			    }
			    
			    holder.title = (TextView)v.findViewById(R.id.alertTitle);
			    holder.expireText = (TextView)v.findViewById(R.id.alertExpire);
			    holder.icon = (ImageView)v.findViewById(R.id.alertIcon);
			} else {
				holder = (AlertViewHolder)v.getTag();
			}

			// Reassigned for recycled rows so a click maps to the position now shown, not the one
			// the view was created for.
			v.setId(inPosition);
			bindView(v, inPosition, holder);
			
			return v;
		}
		
		private void bindView(View inView, int inPos, AlertViewHolder inHolder) {
			
			WHTCustomAlertListFragment frag = fragmentRef.get();
			
			// With no fragment, or a position past the end of its list, the row keeps whatever it
			// showed before.
			if(frag == null || frag.alerts == null || frag.alerts.size() <= inPos) {
				return;
			}
			
			final WDTCustomAlert alert = frag.alerts.get(inPos);
			String titleText = alert.eventTitle();
			
			// Bind title text
			inHolder.title.setText(titleText);
			
			//  Set default colors
			inView.setBackgroundColor(Color.parseColor("#aaaaaa"));
			
			inHolder.title.setTextColor(Color.WHITE);
			inHolder.expireText.setTextColor(Color.WHITE);
			inHolder.icon.setColorFilter(Color.WHITE);
			
			WDTDateFormatter formatter = new WDTDateFormatter("M/d/yy h:mm a");
			// The text reads "until" followed by the expiry as month/day/two-digit year and a
			// 12-hour time, or is empty without an expiry.
			String postString = alert.expirationDate() != null ? String.format("until %s", formatter.stringFromDate(alert.expirationDate())) : "";
			inHolder.expireText.setText(postString);
		}
		
		// Alert view holder
		private static class AlertViewHolder {
			TextView title;
			TextView expireText;
			ImageView icon;
		}
	}

}
