/*
 * Shows a selected location's weather in four tabs: a map, a daily forecast list, that list with
 * every day expanded into hourly rows, and a panel of stacked alert lists. Lifecycle calls build
 * the views, add a fresh map child fragment on each resume, add the five alert list fragments to
 * generated containers, and schedule a delayed updateView. updateView moves the map to the new
 * location, attaches an Observer to it and refreshes the alert lists, the alert badge and the
 * forecast list. The observer then routes each feed change to the matching alert list, or to a
 * reload of the forecast data. The nested adapter reads the shared dailyConditions list and the
 * icon style fields through a weak reference to this fragment.
 */
package com.valteno.android.whitelabel.fragments.location.forecast;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTDailyConditions;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTHourlyConditions;
import com.valteno.android.location.feeds.location.WDTMegaFeed;
import com.valteno.android.location.maps.WDTSwarmMapFragment;
import com.valteno.android.utils.WDTBitmapUtils;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.utils.WDTDispatchUtils;
import com.valteno.android.utils.WDTFileUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.fragments.location.alert.WHTLocationAlertListFragment;
import com.valteno.android.whitelabel.fragments.location.customAlert.WHTCustomAlertListFragment;
import com.valteno.android.whitelabel.fragments.location.heavyRain.WHTHeavyRainAlertListFragment;
import com.valteno.android.whitelabel.fragments.location.lightning.WHTLightningAlertListFragment;
import com.valteno.android.whitelabel.fragments.location.tropical.WHTTropicalAlertListFragment;
import com.valteno.android.whitelabel.fragments.map.WHTMapFragment;
import com.valteno.android.whitelabel.gui.WHTTabbedAlertBadgeButton;
import com.valteno.android.whitelabel.helpers.WHTAlertHelper;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Tabbed forecast fragment that houses and manages an adapter for the hourly and daily forecasts.
 *
 */
@SuppressWarnings("unused")
public class WHTForecastTabbedFragment extends WHTBaseFragment implements WHTForecastDisplayInterface,
        WHTTabbedForecastView.OnTabClickListener {

    /**
     * Returned by getMediaConfigTag, so this value is the key under which this fragment's media
     * config is looked up.
     */
    public static final String TAG = "forecastTabbed";

    // Members

    /** Current location being forecast. */
    private WDTLocation location;

    /**
     * The list's group click listener swallows taps, so groups are opened and closed only by the
     * tab handlers.
     */
    private ExpandableListView forecastList;
    private ExpandableListAdapter forecastAdapter;
    /**
     * Backing data for the adapter: one group per day. reloadForecastList clears and refills this
     * same instance, and the adapter reads it on every call.
     */
    private ArrayList<WDTDailyConditions> dailyConditions = new ArrayList<WDTDailyConditions>();

	private String iconStyleKey;
    /**
     * Maps a weather icon code to the suffix that follows "wxcond_flat_" in a drawable name. It is
     * loaded from a plist asset in initIconStyle.
     */
    private Map<String, Object> weatherIconMap;
	/**
	 * Colour for every text field of a daily row, chosen from the configured icon style.
	 */
	private int textColor;
	private int iconSetId;
	private int hourlyIconSetFlag;

    private Button firstTabButton;
    private Button secondTabButton;
    private Button thirdTabButton;
    private WHTTabbedAlertBadgeButton alertTabButton;
    private View mapContainer;
    private FrameLayout alertsGroupContainer;
    private WHTTabbedForecastView tabbedView;

    /**
     * Replaced by a new instance in each addMapFragment call and set to null by removeMapFragment.
     * The map click listener checks it for null before it reads the zoom.
     */
    private WDTSwarmMapFragment mapFragment;
    private WHTLightningAlertListFragment lightningAlertsFragment;
    private WHTCustomAlertListFragment customAlertsFragment;
    private WHTLocationAlertListFragment locationAlertsFragment;
    private WHTHeavyRainAlertListFragment heavyRainAlertsFragment;
    private WHTTropicalAlertListFragment tropicalAlertsFragment;

    /**
     * Parent into which ensureFragmentContainer appends one generated LinearLayout per alert list
     * fragment.
     */
    private LinearLayout alertsListContainer;
    /**
     * Remembers the view id generated for each alert fragment's container, so the same container
     * is reused on later resumes while it is still in the view tree.
     */
    private Map<Fragment, Integer> fragmentIds = new HashMap<Fragment, Integer>();
    /**
     * Last view id handed out. It is incremented before use, so the first container gets id 1, the
     * next gets 2, and so on.
     */
    private int nextViewId = 0;

    /**
     * Single observer registered on the current location. It is replaced in observeLocation and
     * removed in onPause and updateView.
     */
    private Observer feedObserver;

    // Life Cycle

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        // The layout is inflated without attaching; initViews must run here because later
        // lifecycle methods use the buttons, containers and list it looks up.
        View mView = inInflater.inflate(R.layout.fragment_forecast_tabbed, inContainer, false);
        initViews(mView);
        return mView;
    }


    @Override
    public void onActivityCreated(Bundle inSavedState) {
        // Loads the icon style before any rows are bound, because getGroupView reads
        // weatherIconMap and textColor from this fragment.
        super.onActivityCreated(inSavedState);
        initIconStyle();
        // Starts from the manager's selected location. updateView replaces it later, including
        // through the delayed call scheduled in setupAlertFragments.
        location = WDTLocationManager.getInstance().getSelectedLocation();
    }


    @Override
    public String getMediaConfigTag() {
        // The constant TAG doubles as this fragment's media config tag.
        return TAG;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Removing before adding leaves exactly one map child per resume. Each resume builds the
        // map again for the current location.
        removeMapFragment();
        addMapFragment();
        setupAlertFragments();
        // Refills the daily list from whatever feed the location already holds, so the list is not
        // blank until the delayed updateView runs.
        reloadForecastList();
    }


    @Override
    public void onPause() {
        super.onPause();
        // The observer added in observeLocation is detached while paused. updateView attaches a
        // new one later.
        if(location != null) {
            location.deleteObserver(feedObserver);
        }
    }


    @Override
    public void onHiddenChanged(boolean inIsHidden) {
        // Child fragment transactions need the fragment attached; while hidden, the map child is
        // removed entirely rather than kept.
        if(isAdded()) {
            if(inIsHidden) {
                removeMapFragment();
            } else {
                addMapFragment();
            }
        }
    }


    private void setupAlertFragments () {
        // Looked up on every resume, because ensureFragmentContainer checks this view for each
        // stored container id.
        alertsListContainer = (LinearLayout) getView().findViewById(R.id.alertsListContainer);

        FragmentTransaction mTransaction = getChildFragmentManager().beginTransaction();

        // The add order fixes the order in which new containers are appended: custom, heavy rain,
        // tropical, location alerts, lightning.
        addCustomAlertFragment(mTransaction);
        addHeavyRainFragment(mTransaction);
        addTropicalFragment(mTransaction);
        addLocationAlertFragment(mTransaction);
        addLightningFragment(mTransaction);

        // All five alert fragments are added in one commit, after every container view has been
        // created and appended.
        mTransaction.commit();

        // Runs updateView on the main thread after WDTDate.MILLIS_PER_SECOND times three. That
        // call refreshes the alert lists with the current location and sets up the feed observer.
        WDTDispatchUtils.performMainThreadRunnableAfterDelay(new Runnable() {
            @Override
            public void run() {
                updateView(location);
            }
        }, WDTDate.MILLIS_PER_SECOND * 3);
    }


    private int fragmentContainerId (ListFragment inFragment) {
        int viewId;

        // On a phone each alert list fills the width. Otherwise it is 300 device-independent
        // pixels wide, converted to pixels. Height wraps content in both cases, and -1 means no
        // layout weight.
        if (WDTDeviceUtils.isPhone()) {
            viewId = ensureFragmentContainer(inFragment, alertsListContainer, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, -1);
        } else {
            // 300.0F is converted to pixels, so tablet columns keep the same physical width across
            // screen densities.
            int mWidth = (int) WDTDeviceUtils.devicePixelsToPixels(300.0F);
            viewId = ensureFragmentContainer(inFragment, alertsListContainer, mWidth, ViewGroup.LayoutParams.WRAP_CONTENT, -1);
        }

        return viewId;
    }


    private void addCustomAlertFragment(FragmentTransaction inTransaction) {
        // The fragment instance is created once and kept in its field. Later resumes add that same
        // instance again.
        if (customAlertsFragment == null) {
            customAlertsFragment = new WHTCustomAlertListFragment();
        }

        // Must run before the add call, because it creates the container view whose id the
        // transaction needs.
        int containerId = fragmentContainerId(customAlertsFragment);
        WHTFragmentHelper.addFragment(inTransaction, getActivity(), customAlertsFragment, "locationCustomAlertList", containerId);
    }


    private void addHeavyRainFragment(FragmentTransaction inTransaction) {
        if (heavyRainAlertsFragment == null) {
            heavyRainAlertsFragment = new WHTHeavyRainAlertListFragment();
        }

        int containerId = fragmentContainerId(heavyRainAlertsFragment);
        WHTFragmentHelper.addFragment(inTransaction, getActivity(), heavyRainAlertsFragment, "locationHeavyRainAlertList", containerId);
    }


    private void addTropicalFragment(FragmentTransaction inTransaction) {
        if (tropicalAlertsFragment == null) {
            tropicalAlertsFragment = new WHTTropicalAlertListFragment();
        }

        int containerId = fragmentContainerId(tropicalAlertsFragment);
        // The tag string is used exactly as written; lookups by tag must match it character for
        // character.
        WHTFragmentHelper.addFragment(inTransaction, getActivity(), tropicalAlertsFragment, "locationTropicalaaThreatAlertList", containerId);
    }


    private void addLocationAlertFragment(FragmentTransaction inTransaction) {
        if (locationAlertsFragment == null) {
            locationAlertsFragment = new WHTLocationAlertListFragment();
        }

        int containerId = fragmentContainerId(locationAlertsFragment);
        WHTFragmentHelper.addFragment(inTransaction, getActivity(), locationAlertsFragment, "locationAlertList", containerId);
    }


    private void addLightningFragment(FragmentTransaction inTransaction) {
        if (lightningAlertsFragment == null) {
            lightningAlertsFragment = new WHTLightningAlertListFragment();
        }

        int containerId = fragmentContainerId(lightningAlertsFragment);
        WHTFragmentHelper.addFragment(inTransaction, getActivity(), lightningAlertsFragment, "lightningAlertList", containerId);
    }


    private int ensureFragmentContainer (Fragment inFragment, LinearLayout inContainer, int inLayoutWidth, int inLayoutHeight, int inLayoutWeight) {

        // A stored id is reused only while a view with that id still exists under the container.
        // After the view is rebuilt, a new container and a new id are made.
        Integer mViewId = fragmentIds.get(inFragment);
        // Example: on first resume the map is empty, so a container gets id 1. On the next resume
        // with the same views, findViewById(1) succeeds and 1 is returned without adding a view.
        if(mViewId == null || inContainer.findViewById(mViewId) == null) {

            // Make sure we don't use id 0, it's special
            nextViewId++;

            LinearLayout mContainer = new LinearLayout(getActivity());
            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(inLayoutWidth, inLayoutHeight);

            // -1 marks "no weight". Any other value becomes the LinearLayout weight, for example 1
            // becomes 1.0f.
            if (inLayoutWeight != -1) {
                mLayoutParams.weight = (float)inLayoutWeight;
            }

            mContainer.setLayoutParams(mLayoutParams);
            mContainer.setId(nextViewId);
            // The container is appended last among the children, so containers appear in creation
            // order.
            inContainer.addView(mContainer);

            // The map stores the new id per fragment instance; the return value is read back from
            // the view, so it matches the stored id.
            fragmentIds.put(inFragment, nextViewId);
            mViewId = mContainer.getId();
        }

        return mViewId;
    }


    /**
     * Add map fragment for the current location to the current layout.
     */
    private void addMapFragment() {
        FragmentTransaction mTransaction = getChildFragmentManager().beginTransaction();
        // A new map fragment is created on every call and replaces the field. Callers pair this
        // with removeMapFragment, in onResume and through onHiddenChanged.
        mapFragment = WDTSwarmMapFragment.newInstance(location, null);

        // Padding comes from a dimension resource and is handed to the map before the fragment is
        // added.
        int mPadding = getResources().getDimensionPixelSize(R.dimen.locationMapPadding);
        mapFragment.setPadding(mPadding);

        mTransaction.add(R.id.mapFragmentContainer, mapFragment);

        // Tapping the small map opens a full-screen WHTMapFragment over the activity layout,
        // centred on the location at the small map's current zoom.
        mapFragment.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng inLatLng) {
                // After removeMapFragment the field is null, so a click reaching a removed map
                // does nothing.
                if (location == null || mapFragment == null) {
                    return;
                }

                WHTMapFragment mMapFragment = new WHTMapFragment();
                mMapFragment.setAsDetailViewWithNoHeaderBar();
                // The zoom is read from the current small map, so the full-screen map opens at the
                // same scale.
                mMapFragment.setMapCenter(location, mapFragment.mapZoom());

                WDTMap mMediaConfig = getMediaConfig();
                WDTMap mPersistentData = WHTMediaConfigManager.getInstance().getInterfacePersistentData();

                // Under the "Map" key the persistent interface data can supply a base config. If
                // it has none, the fragment's own media config is used unchanged. If the result is
                // null, the new map keeps its default config.
                mMediaConfig = mergeMediaConfig(mMediaConfig, mPersistentData, "Map");
                if (mMediaConfig != null) {
                    mMapFragment.setMediaConfig(mMediaConfig);
                }

                final WHTForecastTabbedFragment mActiveFragment = WHTForecastTabbedFragment.this;
                // The activity's fragment manager is used, not the child manager, so the detail
                // map can sit over fullScreenLayout while this fragment is hidden. The back stack
                // entry lets Back undo both the add and the hide.
                FragmentTransaction mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                mFragmentTransaction
                        .setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left,
                                R.anim.transition_from_right, R.anim.transition_to_left)
                        .add(R.id.fullScreenLayout, mMapFragment)
                        .hide(mActiveFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        mTransaction.commit();
    }


    /**
     * Returns the persistent map stored under inKey with inMediaConfig added into it when such a
     * map exists, and otherwise returns inMediaConfig itself. Example: with no persistent data, or
     * no entry for "Map", the result is exactly the media config passed in.
     */
    private WDTMap mergeMediaConfig (WDTMap inMediaConfig, WDTMap inPersistentData, String inKey) {

        WDTMap mConfigForKey = null;
        boolean mIsConfigForKey = false;

        // A null inPersistentData is treated like data with no entry for the key.
        if (inPersistentData != null) {
            mConfigForKey = inPersistentData.mapForKey(inKey);
        }

        if (mConfigForKey != null) {
            mIsConfigForKey = true;
        }

        // The merge is applied to the map that mapForKey returned, and that same map is returned.
        if (mIsConfigForKey) {
            mConfigForKey.addMap(inMediaConfig);
        }

        return (mIsConfigForKey) ? mConfigForKey : inMediaConfig;
    }


    private void removeMapFragment() {
        // Does nothing when no map is attached, so it can be called before any map exists, as
        // onResume does.
        if(mapFragment != null) {
            FragmentTransaction mTransaction = getChildFragmentManager().beginTransaction();

            mTransaction.remove(mapFragment);
            mTransaction.commit();
            // Clearing the field lets updateView and the click listener tell that no map is
            // showing.
            mapFragment = null;
        }
    }


    // Guts

    /**
     * Load appropriate weather icon style from the configuration.
     */
    private void initIconStyle() {

        // Keys are weather icon codes and values are drawable name suffixes, as the adapter's
        // lookups use them.
        weatherIconMap = WDTFileUtils.loadAssetPropertyListDictionary("plist/weather_graphics.plist");

        // The config integer is turned into a string, so the style checks below compare with "1",
        // "2" and "3".
        iconStyleKey = WDTConfigManager.getInstance().integerForKey("weatherIconStyle")+"";

        if(iconStyleKey == null) {
            iconStyleKey = "2";
        }

        // Defaults are style 1's colour and set values of 1. A key other than "1", "2" or "3"
        // keeps them.
        textColor = getResources().getColor(R.color.forecast_text_color_style1);
        hourlyIconSetFlag = 1;
        iconSetId = 1;

        // Each recognised style takes its text colour and two integers from resources named after
        // that style.
        if (iconStyleKey.equals("1")) {
            textColor = WDTResourceUtils.getColor(R.color.forecast_text_color_style1);
            iconSetId = getResources().getInteger(R.integer.forecast_iconset_for_style1);
            hourlyIconSetFlag = getResources().getInteger(R.integer.forecast_hourly_icon_for_hourly_style1_use_iconset);
        } else if (iconStyleKey.equals("2")) {
            textColor = WDTResourceUtils.getColor(R.color.forecast_text_color_style2);
            iconSetId = getResources().getInteger(R.integer.forecast_iconset_for_style2);
            hourlyIconSetFlag = getResources().getInteger(R.integer.forecast_hourly_icon_for_hourly_style2_use_iconset);
        } else  if (iconStyleKey.equals("3")) {
            textColor = WDTResourceUtils.getColor(R.color.forecast_text_color_style3);
            iconSetId = getResources().getInteger(R.integer.forecast_iconset_for_style3);
            hourlyIconSetFlag = getResources().getInteger(R.integer.forecast_hourly_icon_for_hourly_style3_use_iconset);
        }
    }


    /**
     * Initialize UI components.
     */
    private void initViews(View inView) {

        // The activity's inflater is used for the tab strip, which is inflated without a parent
        // and then added by hand.
        LayoutInflater mInflater = getActivity().getLayoutInflater();

        mapContainer = inView.findViewById(R.id.mapFragmentContainer);
        alertsGroupContainer = (FrameLayout) inView.findViewById(R.id.alertsGroupContainer);

        // The tab strip reports taps through OnTabClick, so all four buttons switch panels through
        // one switch.
        tabbedView = (WHTTabbedForecastView) mInflater.inflate(R.layout.view_tabbed_forecast, null);
        tabbedView.setOnTabClickListener(this);

        LinearLayout mFillerCell = (LinearLayout) inView.findViewById(R.id.fillerLinearLayout);
        // The filler cell in the fragment layout hosts the tab strip view.
        mFillerCell.addView(tabbedView);

        firstTabButton = (Button) inView.findViewById(R.id.button1);
        secondTabButton = (Button) inView.findViewById(R.id.button2);
        thirdTabButton = (Button) inView.findViewById(R.id.button3);

        alertTabButton = (WHTTabbedAlertBadgeButton) inView.findViewById(R.id.button4);

        // Must come before the first tab selection, because every select method changes the
        // forecast list's visibility and some expand or collapse its groups.
        initForecastList(inView);
        // Starts on the map tab by simulating a tap on the first button.
        OnTabClick(inView.findViewById(R.id.button1));

    }


    /**
     * Initialize forecast view components and adapter.
     *
     * @param inView Root view for the current composition.
     */
	private void initForecastList(View inView) {

		forecastList = (ExpandableListView) inView.findViewById(R.id.listView);

		// Returning true consumes the header tap, so the selected tab alone decides whether days
		// show their hourly rows.
		forecastList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true; // disable the expanding
			}
        });
		
		forecastList.setHeaderDividersEnabled(true);

		// Removing the indicator and the selector leaves rows without the default arrow and press
		// highlight.
		forecastList.setGroupIndicator(null);
        forecastList.setSelector(android.R.color.transparent);
		
		forecastList.setScrollingCacheEnabled(true);
        forecastList.setSmoothScrollbarEnabled(true);

        // The adapter keeps only a weak reference to this fragment and reads dailyConditions,
        // weatherIconMap, textColor and forecastList from it.
        forecastAdapter = new MyExpandableListAdapter(this);
        forecastList.setAdapter(forecastAdapter);
	}


    /**
     * Expands groups 0 to getGroupCount()-1 as they exist now. Days loaded later are not expanded
     * by this call.
     */
    private void expandAllGroups() {
        int mCount = forecastAdapter.getGroupCount();

        for (int i = 0; i < mCount; i++) {
            forecastList.expandGroup(i);
        }
    }


    /**
     * Collapses every current group, so the second tab shows only the daily headers.
     */
    private void collapseAllGroups() {
        int mCount = forecastAdapter.getGroupCount();

        for (int i = 0; i < mCount; i++) {
            forecastList.collapseGroup(i);
        }
    }


    /**
     * Map tab: the selected button gets black text on a white background, the others get the
     * shared tab drawable, and only the map container stays visible.
     */
    private void selectFirstTab() {
        firstTabButton.setTextColor(Color.BLACK);
        secondTabButton.setTextColor(Color.WHITE);
        thirdTabButton.setTextColor(Color.WHITE);

        Drawable mDrawable = WDTResourceUtils.getDrawableById(R.drawable.button_tab_forecast);
        firstTabButton.setBackgroundColor(Color.WHITE);
        secondTabButton.setBackground(mDrawable);
        thirdTabButton.setBackground(mDrawable);
        alertTabButton.setBackground(mDrawable);
        alertTabButton.setBadgeTextColor(Color.WHITE);

        // The map container is shown and both the alerts panel and the forecast list are removed
        // from layout.
        mapContainer.setVisibility(View.VISIBLE);
        alertsGroupContainer.setVisibility(View.GONE);
        forecastList.setVisibility(View.GONE);
    }


    /**
     * Daily tab: the same list as the hourly tab, with every group collapsed.
     */
    private void selectSecondTab() {
        firstTabButton.setTextColor(Color.WHITE);
        secondTabButton.setTextColor(Color.BLACK);
        thirdTabButton.setTextColor(Color.WHITE);

        Drawable mDrawable = WDTResourceUtils.getDrawableById(R.drawable.button_tab_forecast);
        firstTabButton.setBackground(mDrawable);
        secondTabButton.setBackgroundColor(Color.WHITE);
        thirdTabButton.setBackground(mDrawable);
        alertTabButton.setBackground(mDrawable);
        alertTabButton.setBadgeTextColor(Color.WHITE);

        // Collapsing before the list is shown means no day appears with its hourly rows still open
        // from the third tab.
        collapseAllGroups();

        forecastList.setVisibility(View.VISIBLE);
        alertsGroupContainer.setVisibility(View.GONE);
        mapContainer.setVisibility(View.GONE);
    }


    /**
     * Hourly tab: the same list as the daily tab, with every group expanded so each day's hourly
     * rows show under it.
     */
    private void selectThirdTab() {
        firstTabButton.setTextColor(Color.WHITE);
        secondTabButton.setTextColor(Color.WHITE);
        thirdTabButton.setTextColor(Color.BLACK);

        Drawable mDrawable = WDTResourceUtils.getDrawableById(R.drawable.button_tab_forecast);
        firstTabButton.setBackground(mDrawable);
        secondTabButton.setBackground(mDrawable);
        thirdTabButton.setBackgroundColor(Color.WHITE);
        alertTabButton.setBackground(mDrawable);
        alertTabButton.setBadgeTextColor(Color.WHITE);

        // Expanding also makes getGroupView paint expanded headers that have children in the
        // selected header colour.
        expandAllGroups();

        forecastList.setVisibility(View.VISIBLE);
        alertsGroupContainer.setVisibility(View.GONE);
        mapContainer.setVisibility(View.GONE);
    }


    /**
     * Alert tab: the badge button is highlighted with a white background and black badge text, and
     * only the alerts panel is shown.
     */
    private void selectAlertTab() {
        firstTabButton.setTextColor(Color.WHITE);
        secondTabButton.setTextColor(Color.WHITE);
        thirdTabButton.setTextColor(Color.WHITE);

        Drawable mDrawable = WDTResourceUtils.getDrawableById(R.drawable.button_tab_forecast);
        firstTabButton.setBackground(mDrawable);
        secondTabButton.setBackground(mDrawable);
        thirdTabButton.setBackground(mDrawable);
        // The badge button's badge text colour is flipped to stay readable on the white selected
        // background.
        alertTabButton.setBackgroundColor(Color.WHITE);
        alertTabButton.setBadgeTextColor(Color.BLACK);

        onAlertTabSelected();

        forecastList.setVisibility(View.GONE);
        alertsGroupContainer.setVisibility(View.VISIBLE);
        mapContainer.setVisibility(View.GONE);
    }


    private void onAlertTabSelected() {

    }

	// Adapter

	public static class MyExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * A weak reference lets the adapter outlive the fragment without holding it. If it has
         * been collected, getGroup returns null and getGroupCount returns 0.
         */
        private WeakReference<WHTForecastTabbedFragment> fragmentRef;
        LayoutInflater inflater;

		/**
		 * Alternating header colours for collapsed rows and the colour for expanded rows; all
		 * three are read from resources once in the constructor.
		 */
		private int headerColorOne = 0;
		private int headerColorTwo = 0;
		private int selectedHeaderColor = 0;


		/**
		 * The fragment must be attached when the adapter is built, because the inflater comes from
		 * its activity.
		 */
		public MyExpandableListAdapter(WHTForecastTabbedFragment inFragment) {
			super();

            fragmentRef = new WeakReference<WHTForecastTabbedFragment>(inFragment);
            // This single inflater is used for both the daily and the hourly row layouts.
            inflater = inFragment.getActivity().getLayoutInflater();

			headerColorOne = WDTResourceUtils.getColor(R.color.forecast_header_color_1);
			headerColorTwo = WDTResourceUtils.getColor(R.color.forecast_header_color_2);
			selectedHeaderColor = WDTResourceUtils.getColor(R.color.forecast_header_selected);
			
		}

		
		@Override
		public Object getChild(int inGroupPosition, int inChildPosition) {
			// A child is an hour inside its day: group position picks the day and child position
			// indexes that day's hourly list.
			WDTDailyConditions mGroup = (WDTDailyConditions) getGroup(inGroupPosition);
			WDTHourlyConditions mHourly = mGroup.getHourlyForecasts().get(inChildPosition);
			return mHourly;
		}

		
		@Override
		public long getChildId(int inGroupPosition, int inChildPosition) {
			// Ids are plain positions; hasStableIds reports true with these ids.
			return inChildPosition;
		}


		@Override
		public int getChildrenCount(int inGroupPosition) {

			WDTDailyConditions mGroup = (WDTDailyConditions) getGroup(inGroupPosition);
            List<WDTHourlyConditions> mChildren = mGroup.getHourlyForecasts();
			// A day with a null hourly list counts as having no children. getGroupView relies on
			// this count to decide the header colour.
			int mCount = (mChildren != null) ? mChildren.size() : 0;
			return mCount;
		}


		@Override
		public Object getGroup(int inGroupPosition) {

            Object mItem = null;
            // The fragment's current dailyConditions is read on each call, so after
            // reloadForecastList refills it, notifyDataSetChanged is enough.
            WHTForecastTabbedFragment mFragment = fragmentRef.get();

            if (mFragment != null) {
                // The position must be below getGroupCount; the list's get is called without a
                // range check here.
                mItem = mFragment.dailyConditions.get(inGroupPosition);
            }

            return mItem;
		}


		@Override
		public int getGroupCount() {

            // Zero groups when the fragment is gone, so the list then shows nothing.
            int mCount = 0;
            WHTForecastTabbedFragment mFragment = fragmentRef.get();

            if (mFragment != null) {
                mCount = mFragment.dailyConditions.size();
            }

            return mCount;
		}


		@Override
		public long getGroupId(int inGroupPosition) {
			return inGroupPosition;
		}


		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		
		@Override
		public View getChildView(int inGroupPosition, int inChildPosition, boolean inIsLastChild,
								 View inConvertView, ViewGroup inParent) {

			ViewHolder mHolder;
			
			// A new row is inflated only when there is no view to recycle. The holder is stored as
			// the tag so recycled rows skip the findViewById calls.
			if (inConvertView == null) {

                inConvertView = inflater.inflate(R.layout.listitem_forecast_hourly, inParent, false);

				mHolder = new ViewHolder();

				mHolder.title = (TextView) inConvertView.findViewById(R.id.forecastTitle);
				mHolder.icon = (ImageView) inConvertView.findViewById(R.id.wxIcon);
				mHolder.popPct = (TextView) inConvertView.findViewById(R.id.popPct);
				mHolder.maxTemp = (TextView) inConvertView.findViewById(R.id.maxTemp);
				mHolder.windDirIcon = (ImageView) inConvertView.findViewById(R.id.wxWindDirIcon);
				mHolder.windSpeed = (TextView) inConvertView.findViewById(R.id.windSpeed);
				
				// The holder is stored on the row itself and read back through getTag when the row
				// is recycled.
				inConvertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) inConvertView.getTag();
			}
			
			// Each field below is read from the hourly record and written to the row.
			WDTHourlyConditions mHourly = (WDTHourlyConditions) getChild(inGroupPosition, inChildPosition);

            // date

            WDTDate mDate = mHourly.date();
            if(mDate != null) {
                // Pattern "h a" gives an hour and a marker in the hour's own time zone, for
                // example "3 PM". With no date, the title keeps its earlier text.
                WDTDateFormatter mFormatter = new WDTDateFormatter("h a", mDate.timeZone());
                String mDateString = mFormatter.stringFromDate(mDate);
                mHolder.title.setText(mDateString);
            }

            // icon

            String mIconCode = mHourly.wxIconCode();

            // pop pct

			Number mPopNumber = mHourly.probabilityOfPrecipPct();
			String mPopPct = "";

			// With no precipitation value the field shows only "%", because the empty string is
			// still suffixed.
			if(mPopNumber != null) {
				mPopPct = WDTMegaFeed.toString(mPopNumber);
			}

            // max temp

			String mMaxTemp = mHourly.localizedTemperature();
			String mWindSpeed = mHourly.localizedWindSpeed();


			mHolder.maxTemp.setText(mMaxTemp);
			// The percent sign is added here, so WDTMegaFeed.toString supplies only the number.
			mHolder.popPct.setText(mPopPct + "%");
			mHolder.windSpeed.setText(mWindSpeed);

            // wind direction

			float windDirection = mHourly.windDirectionDeg().floatValue();
			WDTBitmapUtils.rotateImageViewBitmap(mHolder.windDirIcon, R.drawable.winddir_arrow_light, windDirection);
			
			// icon
			WHTForecastTabbedFragment mFragment = fragmentRef.get();
            // Only a valid code is mapped: "wxcond_flat_" plus the plist value is resolved by name
            // among drawables.
            if (WDTStringUtils.isValid(mIconCode)) {
                String mResourceName = "wxcond_flat_" + mFragment.weatherIconMap.get(mIconCode);
                int mResourceId = WDTResourceUtils.getResourceIdByName(mResourceName, "drawable");
                mHolder.icon.setImageResource(mResourceId);
            }

			// Hourly rows use one fixed background colour, unlike the alternating day headers.
			inConvertView.setBackgroundResource(R.color.hourly_forecast_color);
			return inConvertView;
		}

		
		@Override
		public View getGroupView(int inGroupPosition, boolean inIsExpanded, View inConvertView, ViewGroup inParent) {
			
			ViewHolder mHolder;
			
			if (inConvertView == null) {

                // Day headers use their own layout, which adds the minimum temperature and a slash
                // between the two temperatures.
                inConvertView = inflater.inflate(R.layout.listitem_forecast_daily, inParent, false);

				mHolder = new ViewHolder();

				mHolder.title = (TextView) inConvertView.findViewById(R.id.forecastTitle);
				mHolder.icon = (ImageView) inConvertView.findViewById(R.id.wxIcon);
				mHolder.popPct = (TextView) inConvertView.findViewById(R.id.popPct);
				mHolder.maxTemp = (TextView) inConvertView.findViewById(R.id.maxTemp);
                mHolder.minTemp = (TextView) inConvertView.findViewById(R.id.minTemp);
				mHolder.tempSlash = (TextView) inConvertView.findViewById(R.id.tempSlash);

				inConvertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) inConvertView.getTag();
			}
			
			WDTDailyConditions mDaily = (WDTDailyConditions) getGroup(inGroupPosition);

            String mIconCode = mDaily.wxIconCode();
			String mDailyTitle = mDaily.shortDayOfWeek();
            Number mPopNumber = mDaily.probabilityOfPrecipPct();

			// Null code and title are turned into empty strings, so the title shows blank instead
			// of "null".
			if(mIconCode == null) { mIconCode = ""; }
			if(mDailyTitle == null) { mDailyTitle = ""; }

            String mMaxTemp = mDaily.localizedMaxTemperature();
            String mMinTemp = mDaily.localizedMinTemperature();
			String mPopPct = "";

			// Same rule as the hourly rows: a null value leaves only "%" on screen.
			if(mPopNumber != null) {
				mPopPct = WDTMegaFeed.toString(mPopNumber);
			}


			mHolder.title.setText(mDailyTitle);

            mHolder.maxTemp.setText(mMaxTemp);
            mHolder.minTemp.setText(mMinTemp);
			mHolder.popPct.setText(mPopPct + "%");

			// look up the icon name from the plist by code
			WHTForecastTabbedFragment mFragment = fragmentRef.get();
            // The day's icon is looked up without the validity check used for hourly rows, so an
            // empty code is also passed to the plist map.
            String mResourceName = "wxcond_flat_" + mFragment.weatherIconMap.get(mIconCode);
            int mResourceId = WDTResourceUtils.getResourceIdByName(mResourceName, "drawable");
            mHolder.icon.setImageResource(mResourceId);

			mHolder.title.setTextColor(mFragment.textColor);
            mHolder.maxTemp.setTextColor(mFragment.textColor);
            mHolder.minTemp.setTextColor(mFragment.textColor);
			mHolder.popPct.setTextColor(mFragment.textColor);
			mHolder.tempSlash.setTextColor(mFragment.textColor);
			
			// Only an expanded day that has hourly rows gets the selected colour. For example, on
			// the hourly tab a day with an empty hourly list keeps its alternating colour.
			if (mFragment.forecastList.isGroupExpanded(inGroupPosition) && mFragment.forecastAdapter.getChildrenCount(inGroupPosition) > 0) {
				inConvertView.setBackgroundColor(selectedHeaderColor);
			} else {
				inConvertView.setBackgroundColor(getGroupBackgroundColor(inGroupPosition));
			}
			
			return inConvertView;
		}
		
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		
		/**
		 * Even positions get colour one and odd positions colour two; for example, position 3
		 * gives 3 % 2 = 1, so colour two.
		 */
		public int getGroupBackgroundColor(int inGroupPosition) {
			return (inGroupPosition % 2 == 0) ? headerColorOne : headerColorTwo;
		}
		
		
		/**
		 * One holder type serves both row kinds. Daily rows leave windDirIcon and windSpeed unset,
		 * and hourly rows leave minTemp and tempSlash unset.
		 */
		class ViewHolder {
			TextView title;
			ImageView icon;
			TextView popPct;
			TextView maxTemp;
            TextView minTemp;
			TextView tempSlash;
			ImageView windDirIcon;
			TextView windSpeed;

		}

	}


    // Interface Implementation

    @Override
    public void updateView(WDTLocation inLocation) {
        // The field is set first, so later helpers and the map click listener see the new
        // location. Alert lists, badge and forecast list are refreshed only once the location has
        // a forecast feed. The forecast list is rebuilt only while this fragment is active. The
        // feed observer leaves the previous location before the field changes.
        if(location != null) {
            location.deleteObserver(feedObserver);
        }
        location = inLocation;

        if(mapFragment != null) {
            // An existing map is moved to the new location instead of being rebuilt.
            mapFragment.setLocation(inLocation);
        }

        // Registers the new observer on the new location and asks it to refresh its feeds, even
        // when it has no forecast feed yet.
        observeLocation(inLocation);

        if(location != null && location.getForecastFeed() != null) {

            if (customAlertsFragment != null) {
                customAlertsFragment.updateView(inLocation);
            }
            if (heavyRainAlertsFragment != null) {
                heavyRainAlertsFragment.updateView(inLocation);
            }
            if (tropicalAlertsFragment != null) {
                tropicalAlertsFragment.updateView(inLocation);
            }
            if (locationAlertsFragment != null) {
                locationAlertsFragment.updateView(inLocation);
            }
            if (lightningAlertsFragment != null) {
                lightningAlertsFragment.updateView(inLocation);
            }

            // The alert panel's empty or list view is switched only after every list has been
            // given the new location.
            updateAlertVisibility(inLocation);

            if (alertTabButton != null) {
                alertTabButton.updateForLocation(inLocation);
            }

            // The fragment helper decides whether this fragment is active. When it is not,
            // dailyConditions keeps the old days until the next reload.
            if(WHTFragmentHelper.isActive(this)) {
                reloadForecastList();
            }
        }
    }


    /**
     * Shows the alert list scroll view when the location has any alert of any kind, and the "no
     * active alerts" view otherwise.
     */
    private void updateAlertVisibility(WDTLocation inLocation) {
        if (inLocation == null || alertsGroupContainer == null) {
            return;
        }

        // The five sources are counted separately; lightning is a yes/no state and adds at most 1.
        int mAdjustedAlerts = WHTAlertHelper.getNumAlertsForLocation(inLocation);
        int mCustomAlerts = WHTAlertHelper.customAlertsCount(inLocation);
        int mHeavyRainAlerts = WHTAlertHelper.heavyRainAlertsCount(inLocation);
        int mTropicalThreatAlerts = WHTAlertHelper.tropicalThreatAlertsCount(inLocation);
        boolean mIsLightningAlert = WHTAlertHelper.inLightningAlert(inLocation);

        // Example: 2 location alerts, 0 custom, 1 heavy rain, 0 tropical, with lightning active,
        // gives 2 + 0 + 1 + 0 + 1 = 4, so the list is shown.
        int mTotalAlerts = mAdjustedAlerts + mCustomAlerts + mHeavyRainAlerts + mTropicalThreatAlerts + ((mIsLightningAlert) ? 1 : 0);

        // The two visibilities are always opposite, so exactly one of the two views is shown.
        int mHasAlerts = (mTotalAlerts > 0) ? View.VISIBLE : View.GONE;
        int mHasNoAlerts = (mTotalAlerts > 0) ? View.GONE : View.VISIBLE;

        View mNoActiveAlertsView = alertsGroupContainer.findViewById(R.id.noActiveAlerts);
        View mAlertsListScrollView = alertsGroupContainer.findViewById(R.id.alertsListScrollView);

        mNoActiveAlertsView.setVisibility(mHasNoAlerts);
        mAlertsListScrollView.setVisibility(mHasAlerts);
    }


    /**
     * A null location leaves the current observer registered and does not request any feeds.
     */
    private void observeLocation(final WDTLocation inLocation) {
        if(inLocation == null){
            return;
        }

        // Any earlier observer is detached from the location held in the field before a new one is
        // made.
        if(feedObserver != null){
            location.deleteObserver(feedObserver);
            feedObserver = null;
        }

        feedObserver = new Observer(){
            @Override
            public void update(Observable observable, Object data) {
                // The notification argument is cast to the feed type enum, so observers of
                // WDTLocation expect that type to arrive as data.
                WDTLocation.EnumFeed mFeedType = (WDTLocation.EnumFeed) data;
                boolean mFragmentIsActive = WHTFragmentHelper.isActive(WHTForecastTabbedFragment.this);

                // Updates that arrive while this fragment is not active are dropped. onResume and
                // updateView rebuild the views from current data later.
                if (!mFragmentIsActive) {
                    return;
                }

                // Each alert feed refreshes only its own list. Any feed type not listed here is
                // ignored.
                switch (mFeedType) {
                    case ALERT:
                        if (locationAlertsFragment != null) {
                            locationAlertsFragment.updateView(inLocation);
                        }
                        break;
                    case CUSTOM_ALERTS:
                        if (customAlertsFragment != null) {
                            customAlertsFragment.updateView(inLocation);
                        }
                        break;
                    case LIGHTNING:
                        if (lightningAlertsFragment != null) {
                            lightningAlertsFragment.updateView(inLocation);
                        }
                        break;
                    case HEAVY_RAIN:
                        if (heavyRainAlertsFragment != null) {
                            heavyRainAlertsFragment.updateView(inLocation);
                        }
                        break;
                    case TROPICAL_THREAT:
                        if (tropicalAlertsFragment != null) {
                            tropicalAlertsFragment.updateView(inLocation);
                        }
                        break;
                    // A MEGAFEED change reloads the daily list, which carries the hourly rows.
                    case MEGAFEED:
                        reloadForecastList();
                        break;
                    default:
                        break;
                }
            }
        };

        // trigger download for feeds

        inLocation.getForecastFeed();
        inLocation.getAlertFeed();

        inLocation.getLightningFeed();
        inLocation.getCustomAlertsFeed();

        // The refresh is requested before the observer is added.
        inLocation.refreshFeeds();

        // add observation

        inLocation.addObserver(feedObserver);
    }


    /**
     * Copies the location's current daily forecasts into dailyConditions and tells the adapter to
     * redraw.
     */
    private void reloadForecastList() {
        // Cleared first, so with no location or no forecast feed the list ends up empty instead of
        // showing the previous location's days.
        dailyConditions.clear();

        if(location != null && location.getForecastFeed() != null) {
            List<WDTDailyConditions> mDailyForecasts =  location.getForecastFeed().getDailyForecasts();

            if (mDailyForecasts != null) {
                for (int i = 0; i < mDailyForecasts.size(); ++i) {
                    WDTDailyConditions mDaily = mDailyForecasts.get(i);
                    dailyConditions.add(mDaily);
                }
            }
        }

        // The field is typed as the interface, which has no notify method; the cast reaches
        // notifyDataSetChanged on the concrete adapter.
        BaseExpandableListAdapter mAdapter = (BaseExpandableListAdapter) forecastAdapter;
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void OnTabClick(View inButtonView) {
        // Dispatch uses only the clicked view's id, so initViews can pass the first button
        // directly to select the map tab.
        int id1 = inButtonView.getId();

        // Ids other than the four tab buttons fall through the switch and change nothing.
        switch (id1) {
            case R.id.button1:
                selectFirstTab();
                break;

            case R.id.button2:
                selectSecondTab();
                break;

            case R.id.button3:
                selectThirdTab();
                break;

            case R.id.button4:
                selectAlertTab();
                break;
        }

    }


}
