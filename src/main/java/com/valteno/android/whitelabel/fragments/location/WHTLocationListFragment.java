/*
 * Shows the saved (static) locations from WDTLocationManager in a list, with a current-location
 * row above it and an add-location row, and lets the user select, remove or add locations. The
 * fragment observes the location manager. A STATIC change redraws the list, any other change
 * refreshes the current location, and until a location is chosen each update retries
 * syncSelectedLocation. Once locationInitialized is true, refreshRunnable reloads the selected
 * location's feeds every refreshIntervalMillis while the fragment is resumed: onResume or the
 * observer starts it, and onPause cancels it. Adding a location opens a search or store fragment
 * over fullScreenLayout and hides this one on the back stack.
 */
package com.valteno.android.whitelabel.fragments.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.utils.WDTBitmapUtils;
import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.utils.WDTJavaUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;
import com.valteno.android.whitelabel.store.WHTStoreFragment;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Displays a list of current locations.
 */
public class WHTLocationListFragment extends WHTBaseFragment {

	public static final String	TAG = "LocationList";

	/**
	 * Stored as the row's tag so a recycled row reuses its TextView, and so confirmRemoveLocation
	 * can read the label of a long-pressed row.
	 */
	private static class LocationViewHolder {
		TextView textView;
	}

	/**
	 * Adapter over the list handed over in onActivityCreated; refreshList only notifies it and
	 * never swaps in a new list.
	 */
	private static class LocationAdapter extends ArrayAdapter<WDTLocation> {
		LayoutInflater inflater;

		public LocationAdapter(Context inContext,
		                       int inResource,
		                       List<WDTLocation> inObjects) {
			super(inContext, inResource, inObjects);

			inflater = (LayoutInflater) inContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int inPosition,
		                    View inConvertView,
		                    final ViewGroup inParent) {
			LocationViewHolder holder;
			if (inConvertView == null) {
				// The root of listitem_location is cast straight to TextView, so that layout's
				// root must stay a TextView.
				inConvertView = inflater.inflate(R.layout.listitem_location, inParent, false);

				holder = new LocationViewHolder();
				holder.textView = (TextView)inConvertView;
				inConvertView.setTag(holder);
			}
			else {
				// A recycled row already carries the holder set when it was first inflated.
				holder = (LocationViewHolder)inConvertView.getTag();
			}

			final WDTLocation location = this.getItem(inPosition);
			holder.textView.setText(location.getName());

			return inConvertView;
		}
	}

	private LocationAdapter 		adapter;
	private ListView 				listView;
	private TextView 				currentLocationView;
	private TextView 				addLocationView;
	/**
	 * Created in onCreate and used by both onResume and the observer to schedule refreshRunnable.
	 */
	private Handler 				handler                 = null;
	/**
	 * Delay between refreshRunnable runs: five times WDTDateUtils.MILLIS_PER_MINUTE.
	 */
	private int 					refreshIntervalMillis   = WDTDateUtils.MILLIS_PER_MINUTE * 5;
	/**
	 * Set to true only by syncSelectedLocation, once a location has been picked and its feeds
	 * refreshed, and never reset here. It decides whether onResume starts the refresh loop at once
	 * or leaves that to the observer.
	 */
	private boolean 				locationInitialized     = false;
	/**
	 * Registered in onCreate. The manager passes an EnumChangedLocation: STATIC means the saved
	 * list changed, and any other value means the current location changed. Data of any other type
	 * only hides the popup and retries initialization.
	 */
	private Observer 				locationObserver        = new Observer() {
		@Override
		public void update(Observable inObservable,
		                   Object inData) {
			if (inData instanceof WDTLocationManager.EnumChangedLocation) {
				if (inData.equals(WDTLocationManager.EnumChangedLocation.STATIC)) {
					refreshList();
				}
				else {
					refreshCurrentLocation();
				}
			}

			// hide the info popup, if shown
			if (getActivity() != null) {
				((WHTMainActivity) getActivity()).hideInfoPopupView();
			}

			if (!locationInitialized) {
				// The current location may only now be known, so each update retries the sync
				// until it succeeds.
				syncSelectedLocation();
				// The sync has just refreshed the feeds; start the loop that onResume left to it.
				if (locationInitialized && isResumed()) {
					// The isResumed check prevents a double start: if the fragment is paused now,
					// onResume will see locationInitialized and post the runnable itself.
					handler.postDelayed(refreshRunnable, refreshIntervalMillis);
				}
			}
		}
	};
	/**
	 * Reposts itself before refreshing, so the loop keeps going every interval until onPause
	 * removes it. The first run comes from onResume immediately, or from the observer one interval
	 * after initialization.
	 */
	private Runnable 				refreshRunnable = new Runnable() {
		@Override
		public void run() {

			// Schedule self to run again after 5 minutes.
			handler.postDelayed(refreshRunnable, refreshIntervalMillis);
			refreshSelectedFeeds();
		}
	};

	/* Lifecycle */

	@Override
	public void onCreate(final Bundle inSavedInstanceState) {
		super.onCreate(inSavedInstanceState);

		// Registered once per instance and removed in onDestroy. Updates can arrive without an
		// activity, hence the getActivity null check in update.
		WDTLocationManager.getInstance().addObserver(locationObserver);

		// A Handler built with no arguments posts to the looper of the thread that creates it.
		this.handler = new Handler();
	}

	@Override
	public void onDestroy() {
		// Pairs with the addObserver in onCreate, so the manager stops calling into a destroyed
		// fragment.
		WDTLocationManager.getInstance().deleteObserver(locationObserver);
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(final boolean inHidden) {
		// Skipped when the fragment is detached, because getActivity is needed for the animations.
		if (this.isAdded()) {
			final WHTMainActivity activity = (WHTMainActivity)getActivity();
			if (activity != null) {
				if (inHidden) {
					activity.closeLocationFragmentAnimation();
				}
				else {
					activity.openLocationFragmentAnimation();
					// Being shown again, for example after the fragment that hid it is popped, so
					// the rows, list height and add button are brought up to date.
					this.refreshList();
				}
			}
		}
	}

	/* View Configuration */

	@Override
	public String getMediaConfigTitle() {
		return "Manage Locations";
	}

	@Override
	public String getMediaConfigIcon() {
		return "add";
	}

	/**
	 * Both this row handler and the current-location row follow the same steps: select the
	 * location, then close this screen when the host manages locations outside the interface.
	 */
	private void onLocationItemClick(View inView, int inPosition) {
        this.selectLocation(adapter.getItem(inPosition));
        if (this.mInterfaceListener.managesLocationsOutsideInterface()) {
            this.getActivity().getSupportFragmentManager().popBackStack();
        }
	}

	private void openAddLocation() {
		Fragment fragment;

        // Reads the label that updateAddLocationButton set: "Add Location..." means there is room
        // for another location, so the search opens. Otherwise ("More Locations...") the store
        // opens.
        final boolean addingLocation = addLocationView.getText().toString().equals("Add Location...");
        final Fragment defaultFragment = addingLocation ? new WHTLocationSearchFragment() : new WHTStoreFragment();

		// Prefer a custom add-location fragment when one is available.
		fragment = WDTJavaUtils.classForName("WHTWxOpsAddLocationFragment") != null
				? (Fragment) WDTJavaUtils.constructDefaultObject("WHTWxOpsAddLocationFragment") : defaultFragment;

		FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();

		// Using add and hide rather than replace keeps this fragment alive. Back pops the new
		// fragment and shows this one again, which calls onHiddenChanged(false).
		fragmentManager
				.beginTransaction()
				.setCustomAnimations(R.anim.transition_from_right,
				                     R.anim.transition_to_left,
				                     R.anim.transition_to_right,
				                     R.anim.transition_from_left)
				.add(R.id.fullScreenLayout, fragment)
				.hide(this)
				.addToBackStack("locationSearchFragmentTag")
				.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
		final View contentView = inInflater.inflate(R.layout.fragment_location, inContainer, false);

		this.currentLocationView = (TextView)contentView.findViewById(R.id.currentLocationLayout);
		this.currentLocationView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.current_location, 0, 0, 0);
		this.currentLocationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View inView) {
				final WDTLocation location = WDTLocationManager.getInstance().getCurrentLocation();
				selectLocation(location);
                if (mInterfaceListener.managesLocationsOutsideInterface()) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
			}
		});
		// Hidden until a current location exists; syncSelectedLocation and refreshCurrentLocation
		// make it visible later.
		if (WDTLocationManager.getInstance().getCurrentLocation() == null) {
			this.currentLocationView.setVisibility(View.GONE);
		}

		this.addLocationView = (TextView) contentView.findViewById(R.id.addLocationLayout);
		this.addLocationView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.interface_add, 0, 0, 0);
		// Tints the add icon just set on the row's compound drawables to black.
		WDTBitmapUtils.tintTextViewCompoundDrawables(this.addLocationView, Color.BLACK);
        // Must follow the findViewById above, since it writes to addLocationView.
        this.updateAddLocationButton();
		this.addLocationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View inView) {
				openAddLocation();
			}
		});


		this.listView = (ListView)contentView.findViewById(R.id.locationListView);
		this.listView.setSelected(true);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View inView, int inPosition, long inId) {
				onLocationItemClick(inView, inPosition);
			}
		});
		// A long press asks to remove the row; returning true consumes the event so no item click
		// follows.
		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView,
			                               final View inView,
			                               final int inPosition,
			                               long inId) {
				confirmRemoveLocation(inView, inPosition);
				return true;
			}
		});

		return contentView;
	}

	/**
	 * Asks for confirmation, then removes the location. If the removed location was the selected
	 * one, the selection moves to the row above it. From the top row it falls back to the current
	 * location. Example: removing position 3 selects position 2; removing position 0 with a
	 * current location present clicks the current-location row.
	 */
	private void confirmRemoveLocation(View inView, final int inPosition) {			// Show popup to confirm removal.

		// The holder comes from the tag that getView set on this row.
		final LocationViewHolder holder = (LocationViewHolder)inView.getTag();

		// Do not remove the add location button.
		if (!"Add Location...".equals(holder.textView.getText())) {
			final WDTLocation location = adapter.getItem(inPosition);

			new AlertDialog.Builder(getActivity())
					.setMessage("Remove " + location.getName() + "?")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface inDialog, int inWhich) {

							// Focus on the previous location in the list. Don't focus on removed location.
							final WDTLocation selected = WDTLocationManager.getInstance().getSelectedLocation();
							((WHTMainActivity)getActivity()).showInfoPopupViewWithText("Removing " + location.getName() + " ...");
							// The selection is read before removal and compared by name after it,
							// so the check still sees the removed location as selected.
							WDTLocationManager.getInstance().removeLocation(location, new WDTLocationManager.WDTLocationCallback() {
								@Override
								public void onComplete(boolean inSuccess) {
									// Nothing else changes after a failed removal or a removed
									// location that was not selected; the dialog is still
									// dismissed.
									if (inSuccess && location.getName().equals(selected.getName())) {
										int nextPosition = inPosition - 1;
										if (nextPosition < 0) {
											if (WDTLocationManager.getInstance().getCurrentLocation() != null) {
												// performClick reuses that row's handler, which
												// selects the current location and may pop the back
												// stack.
												currentLocationView.performClick();
											}
										}
										else {
											final WDTLocation nextLocation = adapter.getItem(nextPosition);
											// The feeds are refreshed before the location becomes
											// selected.
											refreshLocationFeeds(nextLocation);
											selectLocation(nextLocation);
										}
									}
									inDialog.dismiss();
								}
							});
						}
					})
					.show();
		}
	}

	@Override
	public void onActivityCreated(Bundle inSavedInstanceState) {
		super.onActivityCreated(inSavedInstanceState);

		// Initialize the list.
		final List<WDTLocation> list = WDTLocationManager.getInstance().getStaticLocations();
		// Needs listView from onCreateView. The sync below needs currentLocationView, and the
		// header and footer updates need getView.
		this.adapter = new LocationAdapter(this.getActivity(), R.layout.listitem_location, list);
		this.listView.setAdapter(this.adapter);

		// Sync the selected location.
		this.syncSelectedLocation();

		// The header and footer bars appear only when the host manages locations outside the
		// interface.
		this.updateHeaderVisibility();
        this.updateFooterVisibility();
		this.updateListHeight();
	}

	private void updateHeaderVisibility() {
		final int visibility = this.mInterfaceListener.managesLocationsOutsideInterface() ? View.VISIBLE : View.GONE;
		getView().findViewById(R.id.locationHeaderBar).setVisibility(visibility);
	}

    private void updateFooterVisibility() {
        final boolean visible = this.mInterfaceListener.managesLocationsOutsideInterface();
        final int visibility = visible ? View.VISIBLE : View.GONE;
        View view = getView().findViewById(R.id.locationFooterBar);
        view.setVisibility(visibility);

        if (visible) {
            // Consumes every touch on the footer so it does not fall through to views behind it.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View inView, MotionEvent inEvent) {
                    return true;
                }
            });
            view.findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View inView) {
                    ((WHTMainActivity)getActivity()).showSettingsFragment();
                }
            });
            view.findViewById(R.id.supportButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View inView) {
                    ((WHTMainActivity)getActivity()).showSupportFragment();
                }
            });
        }
    }

    @Override
	public String getMediaConfigTag() {
		return TAG;
	}

	@Override
	public void onResume() {
		super.onResume();

		// If location is already initialized start the update loop immediately, otherwise we are waiting for a location update to start the loop.
		if (locationInitialized) {
			// Posting with no delay gives an immediate refresh, then one every
			// refreshIntervalMillis.
			handler.post(refreshRunnable);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops the self-reposting loop so no feed refresh runs while paused.
		handler.removeCallbacks(refreshRunnable);
		handler.removeCallbacks(null);
	}

	/* Helper Methods */

	/**
	 * Mark the specified location as selected.
	 */
	private void selectLocation(final WDTLocation inLocation) {
		WDTLocationManager.getInstance().setSelectedLocation(inLocation);
	}

	/**
	 * Refresh the feeds of the selected location, falling back to selecting the current location.
	 */
	private void syncSelectedLocation() {
		// Picks the first location to show, comparing by tile rather than by object or name. The
		// order is: the current location if the selection matches its tile, then a saved location
		// matching the selection's tile, then the current location itself. With no current
		// location and no match, it stays uninitialized and waits for the next observer update.
		final WDTLocation selectedLocation = WDTLocationManager.getInstance().getSelectedLocation();
		final WDTLocation currentLocation = WDTLocationManager.getInstance().getCurrentLocation();

		if (currentLocation != null) {
			// The current-location label is updated on every call, even when the fragment is
			// already initialized.
			this.currentLocationView.setText(currentLocation.getName());
			this.currentLocationView.setVisibility(View.VISIBLE);

			if (!locationInitialized) {
				// Update the feeds once a static or current location is selected.
				if (selectedLocation != null && selectedLocation.getTile().equals(currentLocation.getTile())) {
					refreshLocationFeeds(currentLocation);
					locationInitialized = true;
					return;
				}
			}
		}

		// Otherwise use the static location matching the selection, if available.
		final List<WDTLocation> locations = WDTLocationManager.getInstance().getStaticLocations();
		// Only the first successful sync sets a location; after that this search is skipped.
		if (!locationInitialized && selectedLocation != null) {
			for (WDTLocation location : locations) {
				if (selectedLocation.getTile().equals(location.getTile())) {
					refreshLocationFeeds(location);
					locationInitialized = true;
					return;
				}
			}
		}

		// Also reached when already initialized, for example if onActivityCreated runs again. In
		// that case it reselects the current location whenever one exists.
		if (currentLocation != null) {
            selectLocation(currentLocation);
            refreshCurrentLocation();
            locationInitialized = true;
		}
	}

	/**
	 * Update the graphical list of locations.
	 */
	private void refreshList() {
		// Redraws the rows from the adapter's list, then resizes the list and relabels the add
		// button to match the new count.
		this.adapter.notifyDataSetChanged();
        this.updateListHeight();
        this.updateAddLocationButton();
	}

	/**
	 * Updates the current location label and then
	 * causes the downloading of fresh feed data for the current location.
	 */
	private void refreshCurrentLocation() {
		final WDTLocation location = WDTLocationManager.getInstance().getCurrentLocation();

		if (location != null) {
			// Shows the row in case it was hidden because no current location existed when the
			// view was built.
			this.currentLocationView.setText(location.getName());
			this.currentLocationView.setVisibility(View.VISIBLE);
			refreshLocationFeeds(location);
		}
	}

	/**
	 * Causes the downloading of fresh feed data for the selected location.
	 */
	private void refreshSelectedFeeds() {
		WDTLocation location = WDTLocationManager.getInstance().getSelectedLocation();
		if (location != null) {
			refreshLocationFeeds(location);
		}
	}

	/**
	 * Force the location to download fresh feed data.
	 */
	private void refreshLocationFeeds(final WDTLocation inLocation) {
		// Null is ignored, so callers can pass an unchecked getItem or manager result.
		if (inLocation != null) {
			inLocation.refreshFeeds();
		}
	}

	/**
	 * Update the list view height based on the number of locations.
	 */
	private void updateListHeight() {
		// Skipped unless WHTFragmentHelper.isActive reports the fragment active, since it uses
		// resources and listView.
		if (WHTFragmentHelper.isActive(this)) {
			final int itemHeight = this.getResources().getDimensionPixelSize(R.dimen.locationList_height);
			final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.listView.getLayoutParams();
			// The list is sized to show every row. Example: 3 saved locations with a 56px row
			// dimension give a height of 168px.
			params.height = itemHeight * WDTLocationManager.getInstance().getStaticLocationsCount();
			// The params were changed in place, so the parent must lay out again for the new
			// height to apply.
			this.listView.getParent().requestLayout();
		}
	}
    
    public boolean canAddLocation() {
        // True only while the saved count is below the feature limit. Example: a limit of 5 with 5
        // saved gives false.
        return WHTFeatureManager.getInstance().maxNumberOfCustomLocations() > WDTLocationManager.getInstance().getStaticLocationsCount();
    }

    private void updateAddLocationButton() {
        final boolean canPurchase = WHTFeatureManager.getInstance().canFeatureBePurchased(WHTFeatureManager.EnumFeature.NUM_LOCATIONS);
        final boolean canAdd = this.canAddLocation();
        // The three cases: can add gives "Add Location...", cannot add but can purchase gives
        // "More Locations...", and neither hides the row. openAddLocation relies on this exact
        // label.
        final boolean visible = canPurchase || canAdd;

        if (!visible) {
            this.addLocationView.setVisibility(View.GONE);
        }
        else {
            String text = "More Locations...";
            if (canAdd) {
                text = "Add Location...";
            }
            this.addLocationView.setText(text);
            this.addLocationView.setVisibility(View.VISIBLE);
        }
    }
}
