/*
 * Hosts the section list inside a drawer layout and keeps that list rebuilt as location data
 * changes. From onResume to onPause it watches the location manager and the event bus, and a timer
 * re-runs a feed refresh every refreshIntervalMillis. Each refresh refreshes the current and/or
 * static locations and attaches one observer per location identifier, tracked in two maps that
 * onPause empties. Push alerts and loadSection swap the fragment shown in the content frame and
 * close the drawer. Every rebuild goes through rebuildSidebar, which does nothing until both the
 * list view and the activity's interface manager listener exist.
 */
package com.valteno.android.whitelabel.interfaces.sidebar;

import android.Manifest;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.valteno.android.common.push.WDTEventPushAlertReceived;
import com.valteno.android.core.application.WDTApplicationStateService;
import com.valteno.android.core.events.WDTEventBusHelper;
import com.valteno.android.core.events.WDTEventLocationServicesChanged;
import com.valteno.android.core.extras.WDTTimer;
import com.valteno.android.core.managers.WDTPermissionsManager;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocation.EnumFeed;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.WDTLocationManager.EnumChangedLocation;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.utils.WDTDispatchUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.fragments.media.WHTMediaFragment;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;
import com.valteno.android.whitelabel.helpers.WHTLocationHelper;
import com.valteno.android.whitelabel.interfaces.base.WHTBaseInterface;
import com.valteno.android.whitelabel.interfaces.base.WHTInterfaceManagerListener;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.Subscribe;

/**
 * The sidebar interface
 *
 */
public class WHTSidebarInterface extends WHTBaseInterface
{
	// Fields -------------------------------------------------
	private final long refreshIntervalMillis = WDTDateUtils.MILLIS_PER_MINUTE;
	/**
	 * Assigned in setupListView during onCreateView and null before that, which rebuildSidebar
	 * checks before rebuilding.
	 */
	private WHTSidebarListView sidebarListView;
	private DrawerLayout drawerLayout;
	/**
	 * Created in setupDrawer during onActivityCreated; onOptionsItemSelected, onActivityPostCreate
	 * and onConfigurationChanged use it without a null check, so they must only run after that.
	 */
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Built on the first onResume, then paused in onPause and resumed on later onResume calls
	 * rather than rebuilt.
	 */
	private WDTTimer refreshTimer;
	/**
	 * Maps a location identifier to the observer attached to that location; kept in step with
	 * locationsByIdentifier so the observer can later be removed from the same location object.
	 */
	private HashMap<String, Observer> observersByIdentifier =
			new HashMap<String, Observer>();
	private HashMap<String, WDTLocation> locationsByIdentifier =
			new HashMap<String, WDTLocation>();

	/**
	 * Registered on the location manager while resumed; notifications whose payload is not an
	 * EnumChangedLocation are ignored.
	 */
	private Observer locationObserver = new Observer() {
		@Override
		public void update(Observable inObservable, Object inData)
		{
			if(inData instanceof EnumChangedLocation) {
				EnumChangedLocation enumChangedLocation = (EnumChangedLocation)inData;
				WHTSidebarInterface.this.handleLocationChange(enumChangedLocation);

				WHTSidebarInterface.this.rebuildSidebar();
			}
		}
	};

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run()
		{
			// A null change type makes handleLocationChange refresh both the current location and
			// every static location.
			handleLocationChange(null);
		}
	};

	// Fragment lifecycle -------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState)
	{
		// Not attached here; the fragment framework attaches the returned view to the container.
		View rootView = inInflater.inflate(R.layout.fragment_interface_sidebar, inContainer, false);

		setupListView(rootView);

		return rootView;
	}

    /**
     * Runs after onCreateView, so getView() is available to setupDrawer; the rebuild covers the
     * case where setInterfaceManagerListener was called before the view existed.
     */
    @Override
    public void onActivityCreated(Bundle inSavedState) {
        super.onActivityCreated(inSavedState);

        // set up the drawer, then rebuild in case the listener is already set
        setupDrawer();
        rebuildSidebarIfReady();
    }

	/**
	 * Inflate the list view containing the menu items
	 *
	 * @param inRootView
	 */
	private void setupListView(View inRootView)
	{
		this.sidebarListView = (WHTSidebarListView)inRootView.findViewById(R.id.left_drawer);
		this.sidebarListView.setInterface(this);

		// set the user selector
		this.sidebarListView.setSelector(R.drawable.sidebar_cell_background_row);
	}

	// Operations -------------------------------------------------
	@Override
	public void setInterfaceManagerListener(WHTInterfaceManagerListener inActivity)
	{
        // The argument is not stored; the listener is always read back from the activity, so this
        // only attempts a rebuild.
        rebuildSidebarIfReady();
	}

    private void rebuildSidebarIfReady() {
        // Only rebuild when the view and the listener are available
        View view = getView();
        WHTInterfaceManagerListener activity = super.getInterfaceManagerListener();
        if (view != null && activity != null) {
            rebuildSidebar();
        }
    }

    private void setupDrawer() {
        Activity activity = this.getActivity();

        this.drawerLayout = (DrawerLayout)this.getView().findViewById(R.id.drawer_layout);

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Both drawer callbacks invalidate the activity's options menu so the action bar items are
        // rebuilt for the new open or closed state.
        this.drawerToggle = new ActionBarDrawerToggle(activity, this.drawerLayout, R.string.drawer_open, R.string.drawer_close)
        {
            @Override
            public void onDrawerClosed(View inDrawerView)
            {
                activity.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View inDrawerView)
            {
                activity.invalidateOptionsMenu();
            }
        };

        this.drawerLayout.addDrawerListener(drawerToggle);

        // Aligns the toggle's indicator with the drawer's current state right after the listener
        // is added.
        this.drawerToggle.syncState();

        setupHeaderBar();
    }

	private void setupHeaderBar()
	{
        WHTMainActivity mainActivity = (WHTMainActivity)this.getActivity();
		WHTHeaderBar headerBar = mainActivity.getHeaderBar();
		mainActivity.setHeaderBar(headerBar);

		ActionBar actionBar = mainActivity.getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		headerBar.setNavigationIcon(R.drawable.hamburger);
		headerBar.setBackgroundColor(Color.BLACK);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The first resume builds the timer around refreshRunnable; later resumes continue the
		// paused one, so at most one timer exists per fragment.
		if(this.refreshTimer == null) {
			this.refreshTimer = new WDTTimer(this.refreshRunnable, this.refreshIntervalMillis);
		}
		else {
			this.refreshTimer.resume();
		}

		WDTLocationManager.getInstance().addObserver(this.locationObserver);

		WDTEventBusHelper.register(this);

		// Refreshes every location at once instead of waiting for the first timer tick.
		handleLocationChange(null);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		WDTLocationManager.getInstance().deleteObserver(this.locationObserver);

		WDTEventBusHelper.unregister(this);

		if(this.refreshTimer != null) {
			this.refreshTimer.pause();
		}

		// Each stored observer is removed from its paired location before both maps are cleared,
		// so the next onResume attaches fresh observers with nothing left over.
		for(String identifier : this.observersByIdentifier.keySet()) {
			this.locationsByIdentifier.get(identifier).deleteObserver(this.observersByIdentifier.get(identifier));
		}
		this.observersByIdentifier.clear();
		this.locationsByIdentifier.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem inItem)
	{
		boolean handled = false;

		// this handles the hamburger icon
		if(this.drawerToggle.onOptionsItemSelected(inItem)) {
			handled = true;
		}
		else {
			// Handle your other action bar items...
			switch(inItem.getItemId()) {
				default: {
					if(super.onOptionsItemSelected(inItem)) {
						handled = true;
					}
				}
			}
		}
		return handled;
	}

	@Override
	public void onActivityPostCreate(Bundle savedInstanceState)
	{
		// sync the toggle state after onRestoreInstanceState has occurred
		this.drawerToggle.syncState();

		// When location permission is not yet enabled, the permission request is posted 3000 ms
		// later on the main thread, after switching off fragment unloading on suspend.
		if(!WDTLocationManager.getInstance().locationPermissionsEnabled()) {
			WDTDispatchUtils.performMainThreadRunnableAfterDelay(new Runnable() {
				@Override
				public void run()
				{
					WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);
					WDTPermissionsManager.getInstance().requestPermissions(
							WHTSidebarInterface.this.getActivity(),
							Manifest.permission.ACCESS_FINE_LOCATION,
							73,
							true,
							null);
				}
			}, 3000L);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration inNewConfig)
	{
		super.onConfigurationChanged(inNewConfig);

		// pass any configuration change to the drawer toggles
		this.drawerToggle.onConfigurationChanged(inNewConfig);
	}

	@Subscribe
	public void onEvent(WDTEventLocationServicesChanged inEvent)
	{
		// A change in location services is treated like a current-location change, followed by an
		// immediate rebuild.
		handleLocationChange(EnumChangedLocation.CURRENT);

		rebuildSidebar();
	}

	@Subscribe
	public void onEvent(WDTEventPushAlertReceived inEvent)
	{
        // A MEDIA alert loads the media alerts fragment; any other category loads the location
        // fragment only when the event carries a location. In both cases a rebuild is scheduled
        // 5000 ms later.
        if (inEvent != null) {
            // Set selected location
            WHTLocationHelper.selectLocation(inEvent.location());

            // Display either the media alerts page or the location fragment based on push alert category
            WDTPushAlert pushAlert = inEvent.pushAlert();
            WDTLocation location = inEvent.location();

            if (pushAlert.getAlertCategory() == WDTPushAlert.Category.MEDIA) {
                // Switch to the proper media alert page
                WHTBaseFragment oldFragment = sidebarListView.getContent();
                // The cast assumes the fragment found for the "mediaAlerts" type is a
                // WHTMediaFragment.
                WHTMediaFragment alertFragment = (WHTMediaFragment) sidebarListView.findMediaFragmentByType("mediaAlerts");
                loadSection(alertFragment, oldFragment, location);
            } else if (location != null) {
                // Switch to the location fragment
                WHTBaseFragment oldFragment = sidebarListView.getContent();
                WHTBaseFragment locationFragment = sidebarListView.getLocationFragment();
                loadSection(locationFragment, oldFragment, location);
            }

            // Force a rebuild of the sidebar after a delay
            WDTDispatchUtils.performMainThreadRunnableAfterDelay(new Runnable() {
                @Override
                public void run()
                {
                    rebuildSidebar();
                }
            }, 5000L);
        }
	}

	// Operations -------------------------------------------------
    /**
     * Section switching is not supported by the sidebar; does nothing.
     *
     * @param sectionNum
     */
    @Override
    public void switchToSection(int sectionNum)
    {
    }

	/**
	 * Switches the content displayed in the sidebar.
	 *
	 * @param inNewContent	The new content fragment
	 * @param inOldContent	The content fragment to hide, may be null
	 * @param inLocation	The location to use for the new content
	 */
	public void loadSection(WHTBaseFragment inNewContent, WHTBaseFragment inOldContent, WDTLocation inLocation)
	{
		// Updates the manager's selected location only when a non-null location differs from it;
		// null keeps the current selection.
		selectLocation(inLocation);

		FragmentActivity activity = this.getActivity();
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if(inOldContent != null) {
			fragmentTransaction.hide(inOldContent);
		}
		// The old fragment is hidden, not removed, and the new one is added to the content frame
		// under its own tag.
		WHTFragmentHelper.addFragment(fragmentTransaction, activity, inNewContent, inNewContent.getTag(),
				R.id.content_frame);
		fragmentTransaction.commit();

		// Null when the drawer has not been set up yet, in which case there is no drawer to close.
		if(this.drawerLayout != null) {
			this.drawerLayout.closeDrawers();
		}
	}

	private void selectLocation(WDTLocation inLocation)
	{
		if(inLocation != null && !inLocation.equals(WDTLocationManager.getInstance().getSelectedLocation())) {
			WDTLocationManager.getInstance().setSelectedLocation(inLocation);
		}
	}

	/**
	 * A location has changed.  Force a reload of the feed.
	 *
	 * @param inChangeType    Location type.
	 */
	private void handleLocationChange(EnumChangedLocation inChangeType)
	{
		// ERROR changes are ignored. Null refreshes everything; for example, STATIC sets
		// staticLocationChange only, so only the static locations are refreshed and observed.
		if(inChangeType != EnumChangedLocation.ERROR) {
			boolean all = inChangeType == null;
			boolean currentLocationChange = all || inChangeType == EnumChangedLocation.CURRENT;
			boolean staticLocationChange = all || inChangeType == EnumChangedLocation.STATIC;

			if(currentLocationChange) {
				// current location changed, refresh the proper feed!
				WDTLocation currentLocation = WDTLocationManager.getInstance().getCurrentLocation();
				if(currentLocation != null) {
					currentLocation.refreshFeeds();
					observeLocation(currentLocation);
				}
			}

			if(staticLocationChange) {
				List<WDTLocation> dataLocations = WDTLocationManager.getInstance().getStaticLocations();
				if(dataLocations != null) {
					for(WDTLocation location : dataLocations) {
						location.refreshFeeds();
						observeLocation(location);
					}
				}
			}
		}
	}

	private void observeLocation(WDTLocation inLocation)
	{
		// Removing any earlier observer first means the repeated calls from each timer tick leave
		// one observer per identifier instead of stacking them.
		stopObservingLocation(inLocation);

		Observer observer = new Observer() {
			@Override
			public void update(Observable inObservable, Object inData)
			{
				// Only rebuilds while the app is in the foreground and this fragment is active.
				// The payload is cast to EnumFeed, and only the megafeed, alert, custom alert and
				// lightning feeds trigger a rebuild.
				if(WDTApplicationStateService.inForeground() && WHTFragmentHelper.isActive(WHTSidebarInterface.this)) {
					EnumFeed feed = (EnumFeed)inData;

					if(feed == EnumFeed.MEGAFEED || feed == EnumFeed.ALERT
							|| feed == EnumFeed.CUSTOM_ALERTS || feed == EnumFeed.LIGHTNING) {
						WHTSidebarInterface.this.rebuildSidebar();
					}
				}
			}
		};
		inLocation.addObserver(observer);

		// These feed getters run after the observer is attached, so any notification they cause
		// reaches it.
		inLocation.getForecastFeed();
		inLocation.getAlertFeed();
		inLocation.getCustomAlertsFeed();
		inLocation.getLightningFeed();

		// Keyed by identifier, so a later location with the same identifier replaces the earlier
		// entry in both maps.
		this.observersByIdentifier.put(inLocation.getIdentifier(), observer);
		this.locationsByIdentifier.put(inLocation.getIdentifier(), inLocation);
	}

	private void stopObservingLocation(WDTLocation inLocation)
	{
		String identifier = inLocation.getIdentifier();
		Observer observer = this.observersByIdentifier.get(identifier);

		// The observer is removed from the stored location object, the one it was attached to,
		// even if inLocation is a different instance with the same identifier.
		WDTLocation location = this.locationsByIdentifier.get(identifier);
		if(observer != null) {
			location.deleteObserver(observer);
		}

		// Location no longer observed
		this.observersByIdentifier.remove(identifier);
		this.locationsByIdentifier.remove(identifier);
	}

	private void rebuildSidebar()
	{
		// Does nothing until both the list view and the activity's listener exist, so early events
		// and timer ticks are safe to deliver.
		WHTInterfaceManagerListener listener = getInterfaceManagerListener();
		if(this.sidebarListView != null && listener != null) {
			this.sidebarListView.rebuild(listener);
		}
	}
}
