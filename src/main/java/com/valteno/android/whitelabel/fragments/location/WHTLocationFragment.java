package com.valteno.android.whitelabel.fragments.location;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.valteno.android.common.push.WDTEventPushAlertReceived;
import com.valteno.android.common.push.WDTGooglePushService;
import com.valteno.android.core.events.WDTEventBusHelper;
import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.core.extras.WDTTimer;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.feeds.location.WDTLocationAlertFeed;
import com.valteno.android.location.feeds.location.WDTMegaFeed;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTJavaUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.fragments.location.alert.WHTLocationAlertListFragment;
import com.valteno.android.whitelabel.fragments.location.audioForecast.WHTAudioForecastFragment;
import com.valteno.android.whitelabel.fragments.location.customAlert.WHTCustomAlertListFragment;
import com.valteno.android.whitelabel.fragments.location.forecast.WHTCurrentConditionsSummaryFragment;
import com.valteno.android.whitelabel.fragments.location.forecast.WHTForecastDefaultFragment;
import com.valteno.android.whitelabel.fragments.location.forecast.WHTForecastDisplayInterface;
import com.valteno.android.whitelabel.fragments.location.forecast.WHTForecastTabbedFragment;
import com.valteno.android.whitelabel.fragments.location.heavyRain.WHTHeavyRainAlertListFragment;
import com.valteno.android.whitelabel.fragments.location.lightning.WHTLightningAlertListFragment;
import com.valteno.android.whitelabel.fragments.location.tropical.WHTTropicalAlertListFragment;
import com.valteno.android.whitelabel.fragments.social.WHTSocialWeatherActivity;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.Subscribe;

/******************************************************************************
 * This fragment represents a single location and all relevant weather data
 * pertaining to that location, such as the current weather forecast for
 * that location, the associated weather alerts, and current lightning
 * info.
 *
 * This fragment is designed to be reusable throughout the engine, even beyond
 * the fragment base view pattern where we have a multi-page pane with each
 * page holding a single location.
 *
 * On a tablet, the fragment with a list of favorites and the fragment
 * holding this fragment make up a two-pane layout.
 *
 * Whenever a favorite location is changed the observer is fired and
 * we refresh this fragment's view to that new location.
 *
 * Usage of this fragment:
 *
 *    WHTLocationFragment frag = new WHTLocationFragment();
 *    frag.setLocationForDetailsView(location);
 *
 ******************************************************************************/
public class WHTLocationFragment extends WHTBaseFragment
{

    /**
     * Period of mRefreshRunnable, which is one minute (60000 ms).
     */
    private final long refreshInterval = WDTDateUtils.MILLIS_PER_MINUTE;

    public static final String TAG = "Location";


    /**********************************************************************************************
     *
     * Vars
     *
     **********************************************************************************************/
    private WHTHeaderBar headerBar;
    private WDTLocation location;

    private View loadProgressView;
    private String videoForecastUrl;
    private boolean videoForecastEnabled;
    private WDTMap forecastOverride;
    private int mapType;
    private float zoomLevel;
    private boolean socialReportsAllowed;
    private boolean showMap;
    private WDTTimer refreshTimer;
    /**
     * This holds only the latest push alert received while the summary was inactive. A newer alert
     * replaces it.
     */
    private WDTPushAlert pendingPushAlert;
    /**
     * This is replaced on every observeLocation call, and at most one is attached to the observed
     * location.
     */
    private Observer mFeedObserver;

    private LinearLayout contentLayout;
    private boolean customTitleView = false;
    private int unusedViewId = -1;
    /**
     * -1 means no live video container has been created yet.
     */
    private int liveVideoContainerId = -1;
    private int nextViewId = 0;
    /**
     * When this is null the layout is not tabbed, so the alert lists and the default or asset
     * forecast are used.
     */
    private String collectionLayoutPhone = null;
    /**
     * This maps each child fragment instance to the id of the container view built for it.
     */
    private Map<Fragment, Integer> fragmentViewIds = new HashMap<>();

    private LinearLayout summaryContainer;
    private LinearLayout forecastContainer;
    private LinearLayout alertContainer;
    private LinearLayout customAlertContainer;
    private LinearLayout videoContainer;



    /**********************************************************************************************
     *
     * Child Fragments
     *
     **********************************************************************************************/
    private WHTCurrentConditionsSummaryFragment conditionsSummaryFragment;
    /**
     * Typed as Fragment because it may hold the tabbed, asset or default forecast fragment.
     */
    private Fragment forecastFragment;
    private WHTLocationAlertListFragment alertListFragment;
    private WHTCustomAlertListFragment customAlertListFragment;
    private WHTHeavyRainAlertListFragment heavyRainAlertListFragment;
    private WHTTropicalAlertListFragment tropicalAlertListFragment;
    private WHTLightningAlertListFragment lightningAlertListFragment;
    private WHTAudioForecastFragment audioForecastFragment;
    private WHTLiveVideoFragment liveVideoFragment;



    /**********************************************************************************************
     *
     * Observers
     *
     **********************************************************************************************/
    // Show the selected location, or the current location when it's the selected one and has changed.
    private Observer mLocationListObserver = new Observer()
    {
        @Override
        public void update(Observable inObservable, Object inData)
        {
            // Notifications that arrive while detached are ignored. Only SELECTED and CURRENT
            // changes are acted on.
            if (isAdded() && inData instanceof WDTLocationManager.EnumChangedLocation) {
                WDTLocationManager.EnumChangedLocation changedLocation = (WDTLocationManager.EnumChangedLocation) inData;
                if (changedLocation == WDTLocationManager.EnumChangedLocation.SELECTED) {
                    WDTLocation selectedLocation = WDTLocationManager.getInstance().getSelectedLocation();
                    Log.d("WHTLoc", String.format("mLocationListObserver.EnumChangedLocation - %s", selectedLocation != null ? selectedLocation.getName() : null));
                    showLocation(selectedLocation);
                }
                else if (changedLocation == WDTLocationManager.EnumChangedLocation.CURRENT) {
                    // A CURRENT change matters only when the selected favorite is the current
                    // location itself, that is, when the device position has moved.
                    WDTLocation selectedLocation = WDTLocationManager.getInstance().getSelectedLocation();
                    WDTLocation currentLocation = WDTLocationManager.getInstance().getCurrentLocation();
                    if (selectedLocation != null && selectedLocation.equals(currentLocation)) {
                        showLocation(currentLocation);
                    }
                }
            }
        }
    };

    // Periodically re-observe the location so its feeds get refreshed.
    private Runnable mRefreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // This reads the field each minute. It does nothing until a location has been set, and
            // each run replaces the feed observer and refreshes the feeds.
            observeLocation(location);
        }
    };



    /********************************************************************************************
     *
     * onCreateView
     *
     ********************************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState)
    {
        initFromConfig();
        
        // Inflate the layout container.  We'll add all the views to this container and return the
        // complete view hierarchy
        View view = inInflater.inflate(R.layout.fragment_weather, inContainer, false);

        contentLayout = (LinearLayout)view.findViewById(R.id.contentLayout);
        loadProgressView = view.findViewById(R.id.loadProgressView);

        // Every container alias points at the same contentLayout, so all child fragments stack in
        // one vertical list. Their on-screen order is the order in which commitFragments first
        // creates their containers.
        summaryContainer = contentLayout;
        forecastContainer = contentLayout;
        alertContainer = contentLayout;
        customAlertContainer = contentLayout;
        videoContainer = contentLayout;

        setupHeaderBar();

        return view;
    }


    /********************************************************************************************
     *
     * onActivityCreated
     *
     ********************************************************************************************/
    @Override
    public void onActivityCreated(Bundle inSavedState)
    {
        super.onActivityCreated(inSavedState);
    }


    /********************************************************************************************
     *
     * getMediaConfigTag
     *
     ********************************************************************************************/
    @Override
    public String getMediaConfigTag()
    {
        return TAG;
    }



    /**********************************************************************************************
     *
     * onResume
     *
     **********************************************************************************************/
    @Override
    public void onResume()
    {
        super.onResume();

        // Ensure we have any fragments that are needed, added now, so that the push alerts
        // below find the summary active
        commitFragments();
        getChildFragmentManager().executePendingTransactions();

        // Listen for location changes in the fragment.
        WDTLocationManager.getInstance().addObserver(mLocationListObserver);
        Log.d("WHTLoc", "WDTLocationManager.getInstance().addObserver(mLocationListObserver)");

        // Observe this location
        showLocation(WDTLocationManager.getInstance().getSelectedLocation());

        // The timer is created on the first resume only. Later resumes restart the paused timer
        // rather than creating a second one.
        if (refreshTimer == null) {
            refreshTimer = new WDTTimer(mRefreshRunnable, refreshInterval);
        }
        else {
            refreshTimer.resume();
        }

        // Handle push alerts.
        // If this is the first time resuming, then it will already have been handled
        // by adding the fragment. With the activity from a notification tap, we resume
        // again when the notification is tapped and when this is the case, we need to
        // handle the notification again.
        if (pendingPushAlert != null) {
            handlePushAlert(pendingPushAlert);
            pendingPushAlert = null;
        }

        // Listen for events (specifically we'll get notified when a push alert is received
        // while the app is running and is in the foreground). Also, receive any sticky
        // push events that we recently posted off the background thread, right after adding
        // this fragment.
        WDTEventBusHelper.register(this);
        // The sticky event may be null, and onEvent ignores null.
        onEvent(WDTEventPushAlertReceived.getStickyEvent());
    }


    /**********************************************************************************************
     *
     * onPause
     *
     **********************************************************************************************/
    @Override
    public void onPause()
    {
        super.onPause();

        // Stop listening to location changes
        WDTLocationManager.getInstance().deleteObserver(mLocationListObserver);

        // Stop observering push/alerts
        WDTEventBusHelper.unregister(this);

        // Stop observing changes to the location
        if (location != null) {
            // mFeedObserver is not cleared here. observeLocation removes it again before adding a
            // new one, and deleting an observer that is not present has no effect on
            // java.util.Observable.
            location.deleteObserver(mFeedObserver);
        }

        // Stop the timer
        if (refreshTimer != null) {
            refreshTimer.pause();
        }
    }


    /***************************************************************************
     *
     * onHiddenChanged
     *
     ***************************************************************************/
    @Override
    public void onHiddenChanged(boolean inHidden)
    {
        if (isAdded()) {

            if (inHidden) {

                // The containers are removed along with the fragments so that flipping
                // back and forth between them doesn't load multiple views into the
                // scrollview.  We'll likely need to figure out a different approach
                // instead of removing the fragments
                WHTFragmentHelper.removeChildFragment(this, forecastFragment);
                WHTFragmentHelper.removeChildFragment(this, audioForecastFragment);
                // A container is removed only after its fragment, which may still wait to be added.
                getChildFragmentManager().executePendingTransactions();
                removeContainerView(forecastFragment);
                removeContainerView(audioForecastFragment);

                // Null out the fragment so we can recreate it when needed
                forecastFragment = null;
                audioForecastFragment = null;
            }
            else {

                // Ensure we have any fragments that are needed
                commitFragments();
                
                // Make sure we load the correct media config.
                setupHeaderBar();
            }
        }
    }



    /**********************************************************************************************
     *
     * setupHeaderBar
     *
     **********************************************************************************************/
    private void setupHeaderBar()
    {
        WHTMainActivity activity = (WHTMainActivity)getActivity();
        // The header bar belongs to the activity, so there is none while this fragment is
        // detached.
        headerBar = activity != null ? activity.getHeaderBar() : null;
        
        if (headerBar != null) {

            // First reset the header bar so it doesn't retain any views
            headerBar.reset();

          
            // Show the social report button only for the current location when social reports are allowed.
            boolean showSocialReports = this.location != null &&
                                        this.location.isCurrentLocation() &&
                                        this.socialReportsAllowed;

            if (showSocialReports) {

                ImageView rightButton1View = new ImageView(getActivity());
                rightButton1View.setAdjustViewBounds(true);
                rightButton1View.setImageResource(R.drawable.interface_report_weather);

                // The button is 35 dp square. The 5 margin is in raw pixels.
                int width = (int)WDTDeviceUtils.devicePixelsToPixels(35);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                params.rightMargin = 5;

                rightButton1View.setLayoutParams(params);
                headerBar.addRightItem(rightButton1View);

                rightButton1View.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openSocialWeather();
                    }
                });
            }


            // Display the location name in the header bar.
            if (this.location != null) {
                // A null name shows as an empty title rather than keeping the previous one.
                String title = this.location.getName() != null ? this.location.getName() : "";

                // For White Labels, we're always showing the title of the location no matter if it's
                // current location or not.
                headerBar.setTitle(title);
            }
        }

    }


    private void removeContainerView(Fragment inFragment)
    {
        Integer containerId = fragmentViewIds.remove(inFragment);
        if (containerId != null) {
            View containerView = contentLayout.findViewById(containerId);
            if (containerView != null) {
                contentLayout.removeView(containerView);
            }
        }
    }


    /**********************************************************************************************
     *
     * getOrCreateContainerId
     *
     **********************************************************************************************/
    private int getOrCreateContainerId(Fragment inFragment, LinearLayout inContainer, int inWidth, int inHeight, int inWeight)
    {
        // Get or create the viewId.  If the view has already been laid out, no need to add an entirely
        // new container
        Integer containerId = fragmentViewIds.get(inFragment);
        // A container is reused only while it is both mapped to this fragment instance and still
        // inside the layout. If either check fails, a fresh container is appended at the bottom. A
        // fragment whose container was removed therefore moves to the end of the list.
        if (containerId != null && inContainer.findViewById(containerId) != null) {
            return containerId;
        }


        // Create a new viewId for the container and a container view to hold this fragment.
        // Add the container view to the layout with the requested dimensions.
        nextViewId++;
        LinearLayout containerView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(inWidth, inHeight);

        // -1 means "no weight". Any other value is stored as the float layout weight, so 1 becomes
        // 1.0f.
        if (inWeight != -1) {
            params.weight = inWeight;
        }

        containerView.setLayoutParams(params);
        containerView.setId(nextViewId);

        inContainer.addView(containerView);
        // The map is keyed by fragment instance. A recreated fragment, such as the forecast after
        // onHiddenChanged, gets a new entry and a new container.
        fragmentViewIds.put(inFragment, nextViewId);

        return containerView.getId();
    }


    /***************************************************************************
     *
     * commitFragments
     *
     ***************************************************************************/
    private void commitFragments() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // TODO - We can reduce this after we refactor to send the layout name instead of using
        // tabbed layout
        boolean isTabbedCollection = "ABCLocation".equals(collectionLayoutPhone);
        // All additions share one transaction. The call order fixes the top-to-bottom layout:
        // summary, then the alert lists (skipped for the tabbed collection), then forecast, audio
        // and video.
        addSummaryFragment(fragmentTransaction);
        if (!isTabbedCollection) {
            addCustomAlertFragment(fragmentTransaction);
            addHeavyRainFragment(fragmentTransaction);
            addTropicalFragment(fragmentTransaction);
            addAlertListFragment(fragmentTransaction);
            addLightningFragment(fragmentTransaction);
        }
        addForecastFragment(fragmentTransaction);
        addAudioForecastFragment(fragmentTransaction);
        addLiveVideoFragment(fragmentTransaction);

        fragmentTransaction.commit();
    }


    /***************************************************************************
     *
     * addSummaryFragment
     *
     ***************************************************************************/
    private void addSummaryFragment(FragmentTransaction inTransaction) {

        // Init the summary view
        if (conditionsSummaryFragment == null) {
            this.conditionsSummaryFragment = new WHTCurrentConditionsSummaryFragment();
            this.conditionsSummaryFragment.setWeatherViewType(this.isSummaryView());
        }

        int containerId = getOrCreateContainerId(this.conditionsSummaryFragment, summaryContainer,
                                                 LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, -1);

        WHTFragmentHelper.addFragment(inTransaction, getActivity(), this.conditionsSummaryFragment,
                                      "currentConditionsSummary", containerId);

    }

    /***************************************************************************
     *
     * addAlertListFragment
     *
     ***************************************************************************/
    private void addAlertListFragment(FragmentTransaction inTransaction) {

        // Add the warning alert fragment
        if (alertListFragment == null) {
            alertListFragment = new WHTLocationAlertListFragment();
        }

        // On phones the list spans the full width. On tablets it is fixed at 300 dp so it can
        // share the row.
        int containerId = WDTDeviceUtils.isPhone() ? getOrCreateContainerId(this.alertListFragment, alertContainer,
                                                                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, -1) :
                                                     getOrCreateContainerId(this.alertListFragment, alertContainer,
                                                                            (int)WDTDeviceUtils.devicePixelsToPixels(300), LinearLayout.LayoutParams.WRAP_CONTENT, -1);

        WHTFragmentHelper.addFragment(inTransaction, getActivity(), this.alertListFragment,
                                      "locationAlertList", containerId);

    }


    /***************************************************************************
     *
     * addCustomAlertFragment
     *
     ***************************************************************************/
    private void addCustomAlertFragment(FragmentTransaction inTransaction) {

        // Add the custom alert fragment
        if (customAlertListFragment == null) {
            customAlertListFragment = new WHTCustomAlertListFragment();
        }

        int containerId = WDTDeviceUtils.isPhone() ? getOrCreateContainerId(this.customAlertListFragment, customAlertContainer,
                                                                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, -1) :
                          getOrCreateContainerId(this.customAlertListFragment, customAlertContainer,
                                                 (int) WDTDeviceUtils.devicePixelsToPixels(300), LinearLayout.LayoutParams.WRAP_CONTENT, -1);

        WHTFragmentHelper.addFragment(inTransaction, getActivity(), this.customAlertListFragment,
                                      "locationCustomAlertList", containerId);

    }

    private void addHeavyRainFragment(FragmentTransaction inTransaction) {

        // Add the heavy rain alert fragment
        if (heavyRainAlertListFragment == null) {
            heavyRainAlertListFragment = new WHTHeavyRainAlertListFragment();
        }

        int containerId = WDTDeviceUtils.isPhone() ? getOrCreateContainerId(this.heavyRainAlertListFragment, customAlertContainer,
                                                                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, -1) :
                          getOrCreateContainerId(this.heavyRainAlertListFragment, customAlertContainer,
                                                 (int) WDTDeviceUtils.devicePixelsToPixels(300), LinearLayout.LayoutParams.WRAP_CONTENT, -1);

        WHTFragmentHelper.addFragment(inTransaction, getActivity(), this.heavyRainAlertListFragment,
                                      "locationHeavyRainAlertList", containerId);

    }

    private void addTropicalFragment(FragmentTransaction inTransaction) {

        // Add the tropical threat alert fragment
        if (tropicalAlertListFragment == null) {
            tropicalAlertListFragment = new WHTTropicalAlertListFragment();
        }

        int containerId = WDTDeviceUtils.isPhone() ? getOrCreateContainerId(this.tropicalAlertListFragment, customAlertContainer,
                                                                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, -1) :
                          getOrCreateContainerId(this.tropicalAlertListFragment, customAlertContainer,
                                                 (int) WDTDeviceUtils.devicePixelsToPixels(300), LinearLayout.LayoutParams.WRAP_CONTENT, -1);

        WHTFragmentHelper.addFragment(inTransaction, getActivity(), this.tropicalAlertListFragment,
                                      "locationTropicalaaThreatAlertList", containerId);

    }

    /***************************************************************************
     *
     * addLightningFragment
     *
     ***************************************************************************/
    private void addLightningFragment(FragmentTransaction inTransaction) {

        // Add the lightning alert fragment.  On phone, we'll take up the full width.  On tablet
        // we're constrained to a fixed width since it needs to share space with other views in the collection
        if (lightningAlertListFragment == null) {
            lightningAlertListFragment = new WHTLightningAlertListFragment();
        }

        int containerId = WDTDeviceUtils.isPhone() ? getOrCreateContainerId(this.lightningAlertListFragment, alertContainer,
                                                                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, -1) :
                          getOrCreateContainerId(this.lightningAlertListFragment, alertContainer,
                                                 (int) WDTDeviceUtils.devicePixelsToPixels(300), LinearLayout.LayoutParams.WRAP_CONTENT, -1);

        WHTFragmentHelper.addFragment(inTransaction, getActivity(), this.lightningAlertListFragment,
                                      "lightningAlertList", containerId);

    }


    /***************************************************************************
     *
     * addForecastFragment
     *
     ***************************************************************************/
    private void addForecastFragment(FragmentTransaction inTransaction) {

        // Default behavior if no collectionLayoutPhone is set, then we'll use
        // the default forecast view that gets the data from the MegaFeed (newer data).
        // If the collection view is tabbed, then we use the carousel tabbed view for the forecast
        // If the location is an asset location, then we'll show the historical forecast
        forecastFragment = createForecastFragment();
        if (this.forecastFragment == null) {
            return;
        }

        int containerId = getOrCreateContainerId(this.forecastFragment, forecastContainer,
                                                 LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, -1);

        // For a newly created fragment, getTag() is null until the fragment has been added. Later
        // commits pass the tag it was added under.
        WHTFragmentHelper.addFragment(inTransaction, getActivity(), this.forecastFragment,
                                      this.forecastFragment.getTag(), containerId);
    }


    /**********************************************************************************************
     *
     * addAudioForecastFragment
     *
     **********************************************************************************************/
    private void addAudioForecastFragment(FragmentTransaction inTransaction)
    {
        // For asset locations the current week view uses a different view where we do not have hourly blocks.
        // Since we can't generate the audio forecast for that week view, we'll remove the audio and display the
        // default weekly forecast view instead.  The hourly/asset weekly forecast view uses the forecast
        // array to update the view where the week view uses the megafeed.
        boolean shouldShowAudioForecast = WHTFeatureManager.getInstance().isForecastAudioAllowed() && !this.hasAssetLocation();

        if (shouldShowAudioForecast) {

            if (audioForecastFragment == null) {
                // The location is passed in only when the fragment is created. Later locations
                // reach it through updateView in showLocation.
                audioForecastFragment = WHTAudioForecastFragment.newInstance(location);
            }

            int containerId = getOrCreateContainerId(this.audioForecastFragment, forecastContainer,
                                                     LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, -1);

            WHTFragmentHelper.addFragment(inTransaction, getActivity(), this.audioForecastFragment,
                                          "audioForecast", containerId);
        }
    }


    /**********************************************************************************************
     *
     * addLiveVideoFragment
     *
     **********************************************************************************************/
    private void addLiveVideoFragment(FragmentTransaction inTransaction)
    {
        // videoForecastEnabled is assigned only false in this class (initFromConfig and
        // setMediaConfig).
        boolean shouldShowLiveVideo = this.videoForecastEnabled && this.videoForecastUrl != null;

        if (shouldShowLiveVideo) {
            // Init the fragment.  Not sure if we should re-init the fragment
            // if it has a different url but for the time being, let's just
            // pump the url as the argument in the constructor as a convenience
            if (liveVideoFragment == null) {

                // Read the analytics
                WDTMap fullConfig = getMediaConfig();
                // Analytics are null when there is no media config or it has no "analytics" entry.
                JsonObject videoAnalytics = fullConfig != null ? fullConfig.jsonObjectForKey("analytics") : null;

                // Pass in the video url and analytics tags
                liveVideoFragment = WHTLiveVideoFragment.newInstance(videoForecastUrl, videoAnalytics);
            }

            // We want to manage the video container ID.  If we create multiple views for a
            // single fragment type (different IDs) we want to reuse them as we may end up with
            // scenarios where the video is playing in one of the containers in the linear layout
            // and then we roll onto a different container, which just creates a fresh video view
            // for the new container.  For that reason, we should reuse the old container.
            if (this.liveVideoContainerId == -1) {
                this.liveVideoContainerId = getOrCreateContainerId(this.liveVideoFragment, videoContainer,
                                                                   LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, -1);
            }

            WHTFragmentHelper.addFragment(inTransaction, getActivity(), this.liveVideoFragment,
                                          "liveVideo", this.liveVideoContainerId);
        }
        else if (liveVideoFragment != null) {
            removeChildFragment(inTransaction, this.liveVideoFragment);
        }
    }


    /**********************************************************************************************
     *
     * removeChildFragment
     *
     **********************************************************************************************/
    private void removeChildFragment(FragmentTransaction inTransaction, Fragment inFragment)
    {
        if (inFragment != null) {
            View fragmentView = inFragment.getView();
            // The fragment must already have a view. Its parent is the per-fragment container from
            // getOrCreateContainerId, and that whole container is removed from contentLayout.
            ViewGroup containerView = (ViewGroup) fragmentView.getParent();
            contentLayout.removeView(containerView);
            inTransaction.remove(inFragment);
        }
    }


    /***************************************************************************
     *
     * observeLocation
     *
     ***************************************************************************/
    private void observeLocation(WDTLocation location) {

        if (location != null) {

            // Remove the earlier observer
            if (mFeedObserver != null) {
                // this.location still holds the previously observed location here, because
                // showLocation assigns the field only after calling this method. That is what lets
                // the old location's observer be detached before the new one is attached. Moving
                // the assignment above the call would leave the old observer registered.
                this.location.deleteObserver(mFeedObserver);
                mFeedObserver = null;
            }

            // Observe the feeds for changes.  As things change, update the underlying views
            mFeedObserver = new Observer() {
                @Override
                public void update(Observable observable, Object data)
                {
                    // A location's notifications must carry a WDTLocation.EnumFeed value. The cast
                    // and the switch assume it.
                    WDTLocation.EnumFeed feed = (WDTLocation.EnumFeed) data;

                    // Updates that arrive while this fragment is hidden or detached are dropped.
                    // The next showLocation or timer tick brings the views up to date.
                    if (WHTFragmentHelper.isActive(WHTLocationFragment.this)) {
                        switch (feed) {
                            case MEGAFEED:
                                // Megafeed changes only touch the summary and forecast. Every
                                // alert-type feed change refreshes all alert lists and the badge.
                                updateSummaryViews();
                                break;
                            case ALERT:
                            case CUSTOM_ALERTS:
                            case LIGHTNING:
                            case HEAVY_RAIN:
                            case TROPICAL_THREAT:
                                updateAllViews();
                                break;
                            default:
                                break;
                        }
                    }

                }

            };

            // Start the feed fetching
            //
            // Initialize all of them now if the fragment is loading.  This would work much better if the feeds
            // live on each fragment that needs it but for the time being, let's get this working
            location.getForecastFeed();
            location.getAlertFeed();
            location.getLightningFeed();
            location.getCustomAlertsFeed();

            // Initialize watcher, poller and callback
            location.refreshFeeds();
            // The observer is attached after refreshFeeds is called.
            location.addObserver(mFeedObserver);
        }
    }


    /***************************************************************************
     *
     * showLocation
     *
     ***************************************************************************/
    private void showLocation(WDTLocation location) {
        // This also runs before this.location is updated, so the spinner decision is based on the
        // previous location. It dereferences loadProgressView, so it needs onCreateView to have
        // run.
        updateLoadProgress();

        if (location != null) {
            // Listen for changes to this location
            observeLocation(location);

            // Save the location for refreshing the feeds
            this.location = location;

            // Refresh the header bar for this location.
            setupHeaderBar();

            // Make sure we have any fragments we need
            if (WHTFragmentHelper.isActive(this)) {

            // This logic is mildly convoluted but stems from how we're fetching data
                // and the views.  During load, etc we may or may not have valid views,
                // particularly when we swap between low data, etc where we remove the
                // views, which null them out.  If they're nil, then we ignore the update
                // until the view is initialized again.
                if (this.alertListFragment != null) {
                    this.alertListFragment.updateView(location);
                }
                if (this.customAlertListFragment != null) {
                    this.customAlertListFragment.updateView(location);
                }
                if (this.lightningAlertListFragment != null) {
                    this.lightningAlertListFragment.updateView(location);
                }
                if (this.heavyRainAlertListFragment != null) {
                    this.heavyRainAlertListFragment.updateView(location);
                }
                if (this.tropicalAlertListFragment != null) {
                    this.tropicalAlertListFragment.updateView(location);
                }
                if (this.conditionsSummaryFragment != null) {
                    this.conditionsSummaryFragment.updateView(location);
                }
                if (this.audioForecastFragment != null) {
                    this.audioForecastFragment.updateView(location);
                }

                if (this.forecastFragment != null ) {
                    // For now just checking if it implements an interface but perhaps
                    // this checks for an input/stat type, etc.
                    // This would also be the case that we determine which layout (fragment)
                    // to use based on the type and if it implements the interface then we
                    // just update the view to the adapter.
                    if (this.forecastFragment instanceof WHTForecastDisplayInterface) {
                        WHTForecastDisplayInterface forecastInterface = (WHTForecastDisplayInterface) this.forecastFragment;
                        forecastInterface.updateView(this.location);
                    }
                }

                // The loading view is shown here and hidden again at the end of updateAllViews, so
                // it stays visible only while the updates below run.
                if (loadProgressView != null) {
                    loadProgressView.setVisibility(View.VISIBLE);
                }

                // If we have a header bar then update the title to the incoming location
                if (headerBar != null) {
                    headerBar.setTitle(this.location.getName());
                }

            // Apply the configured forecast override
            if (this.location.getForecastFeed() != null) {
                // This setter is called on the WDTMegaFeed class, not on this location's feed. It
                // is applied only once the location has a forecast feed.
                WDTMegaFeed.setForecastOverride(forecastOverride);
            }

                // Update all of the views
                updateAllViews();
                updateSummaryViews();
           }
        }

    }


    /***************************************************************************
     *
     * setLocationForDetailsView
     *
     ***************************************************************************/
    public void setLocationForDetailsView(WDTLocation inLocation) {
        // onResume overwrites this value with the manager's selected location whenever one exists.
        this.location = inLocation;
    }


    /***************************************************************************
     *
     * updateSummaryViews
     *
     ***************************************************************************/
    private void updateSummaryViews() {
        // Update the data in the child views
        if (this.conditionsSummaryFragment != null) {
            // The forecast child is refreshed only when the summary child exists.
            this.conditionsSummaryFragment.updateView(location);

            if (this.forecastFragment != null ) {
                if (this.forecastFragment instanceof WHTForecastDisplayInterface) {
                    WHTForecastDisplayInterface forecastInterface = (WHTForecastDisplayInterface) this.forecastFragment;
                    forecastInterface.updateView(location);
                }
            }        
        }
    }


    /***************************************************************************
     *
     * updateLoadProgress
     *
     ***************************************************************************/
    private void updateLoadProgress() {
        boolean locationPermissionsEnabled = WDTLocationManager.getInstance().locationPermissionsEnabled();
        boolean locationServicesAvailable = WDTLocationManager.getInstance().locationServicesAvailable();

        // Only show progress while forecast data is missing and location access can still provide it.
        boolean isLoading = (this.location == null ||
                             this.location.getForecastFeed() == null) &&
                            locationPermissionsEnabled &&
                            locationServicesAvailable;
        loadProgressView.setVisibility(isLoading ? View.VISIBLE : View.GONE);

    }


    /***************************************************************************
     *
     * updateAllViews
     *
     ***************************************************************************/
    private void updateAllViews() {

        // This has no null check, so it must run after commitFragments has created the summary
        // fragment.
        this.conditionsSummaryFragment.updateView(this.location);

        // Update the data in the child views
        if (this.alertListFragment != null) {
            this.alertListFragment.updateView(location);
        }
        if (this.customAlertListFragment != null) {
            this.customAlertListFragment.updateView(location);
        }
        if (this.lightningAlertListFragment != null) {
            this.lightningAlertListFragment.updateView(location);
        }
        if (this.heavyRainAlertListFragment != null) {
            this.heavyRainAlertListFragment.updateView(location);
        }
        if (this.tropicalAlertListFragment != null) {
            this.tropicalAlertListFragment.updateView(location);
        }

        // Update the badge count.  This will get
        // called from multiple feed observers, but
        // that's okay.
        WDTLocationAlertFeed alertFeed = this.location.getAlertFeed();
        if (alertFeed != null) {
            mInterfaceListener.setBadgeCount(this, alertFeed.getFeedItemsCount());
        }
        else {
            mInterfaceListener.setBadgeCount(this, 0);
        }

        // Hide the loading view.
        this.loadProgressView.setVisibility(View.GONE);
    }


    /***************************************************************************
     *
     * initFromConfig
     *
     ***************************************************************************/
    public void initFromConfig()
    {
        // Nothing is read without a config, so every field keeps its declared default.
        if (this.mConfig != null) {
            // The defaults hold unless the "map" entry has the key. Example: {"map":
            // {"defaultZoomLevel": 10}} gives mapType 0 and zoomLevel 10.0.
            mapType = 0;
            zoomLevel = 8.0f;

            WDTMap configMap = this.mConfig.mapForKey("map");
            if (configMap != null) {
                if (configMap.containsKey("defaultMapType")) {
                    mapType = configMap.integerForKey("defaultMapType");
                }
                if (configMap.containsKey("defaultZoomLevel")) {
                    zoomLevel = configMap.floatForKey("defaultZoomLevel");
                }
            }

            this.videoForecastUrl = this.mConfig.stringForKey("videoForecastUrl");

            // We support buttons through the header bar.  There's some implications w/this and
            // custom views but leaving this for now.
            this.socialReportsAllowed = mConfig.booleanForKeyWithDefault("allowSocialReports", false);

            // Hide the map on phones if configured.
            if (WDTDeviceUtils.isPhone() && this.mConfig.booleanForKeyWithDefault("hideMapPhone", false)) {
                showMap = false;
            } else {
                showMap = true;
            }
            
            this.videoForecastEnabled = false;

            // Flag if this is tabbed (TODO - change this)
            this.collectionLayoutPhone = this.mConfig.stringForKey("collectionLayoutPhone");

            this.forecastOverride = this.mConfig.mapForKey("forecastOverride");
            
            // Make the custom fragment title view a configurable option
            this.customTitleView = mConfig.booleanForKeyWithDefault("useCustomTitleView", false);

        }



    }


    /***************************************************************************
     *
     * setMediaConfig
     *
     ***************************************************************************/
    @Override
    public void setMediaConfig(WDTMap inConfig)
    {
        super.setMediaConfig(inConfig);

        mapType = 0;
        zoomLevel = 8.0f;

        // inConfig must be non-null. The same defaults apply as in initFromConfig.
        WDTMap configMap = inConfig.mapForKey("map");
        if (configMap != null) {
            if (configMap.containsKey("defaultMapType")) {
                this.mapType = configMap.integerForKey("defaultMapType");
            }
            if (configMap.containsKey("defaultZoomLevel")) {
                this.zoomLevel = configMap.floatForKey("defaultZoomLevel");
            }
        }

        this.videoForecastUrl = inConfig.stringForKey("videoForecastUrl");

        // Hide the map on phones if configured.
        if (WDTDeviceUtils.isPhone() && this.mConfig.booleanForKeyWithDefault("hideMapPhone", false)) {
            showMap = false;
        } else {
            showMap = true;
        }

        this.videoForecastEnabled = false;

        this.forecastOverride = inConfig.mapForKey("forecastOverride");
        
        // Make the custom fragment title view a configurable option
        this.customTitleView = inConfig.booleanForKeyWithDefault("useCustomTitleView", false);

    }



    /***************************************************************************
     *
     * createForecastFragment
     *
     ***************************************************************************/
    private Fragment createForecastFragment()
    {
        Fragment resultFragment = null;

        // Check for an existing fragment we've already set
        if (this.forecastFragment != null) {

            resultFragment = this.forecastFragment;

        }
        else {

            boolean isTabbedCollection = "ABCLocation".equals(this.collectionLayoutPhone);

            // TODO - We'll take out the tabbed logic once we can send the collection layout name to the client
            // Initializes the appropriate forecast view based on the cached info for the collection phone
            // layout and whether this is an asset location or not.  If this is a tabbed collection phone
            // layout view then we use the tabbed forecast fragment.  With an asset location we get the
            // forecast data from the location.getForecast() where for default locations we get the
            // forecast from the mega feed.
            if (isTabbedCollection) {
                resultFragment = new WHTForecastTabbedFragment();
            }
            else if (hasAssetLocation()) {

                // we'll fetch via class name just to make sure this class exists
                Class defaultObject = WDTJavaUtils.classForName("WHTForecastAssetFragment");

                if (defaultObject != null) {
                    resultFragment = (WHTBaseFragment)WDTJavaUtils.constructDefaultObject("WHTForecastAssetFragment");
                }
            }
            else {
                resultFragment = new WHTForecastDefaultFragment();
            }

            // Init with the config info
            if (resultFragment != null) {
                // All three forecast fragment types must extend WHTBaseFragment for this cast to
                // hold.
                WHTBaseFragment fragment = (WHTBaseFragment)resultFragment;
                fragment.setMediaConfig(getMediaConfig());
            }
        }

        return resultFragment;
    }


    /***************************************************************************
     *
     * hasAssetLocation
     *
     ***************************************************************************/
    private boolean hasAssetLocation() {
        boolean hasAsset = false;

        // This looks at the manager's selected location, not this.location. The two differ when
        // the location came from setLocationForDetailsView.
        WDTLocation selectedLocation = WDTLocationManager.getInstance().getSelectedLocation();

        if (selectedLocation != null) {
            hasAsset = WDTStringUtils.isValid(selectedLocation.getAssetId());
        }

        return hasAsset;
    }


    /***************************************************************************
     *
     * handlePushAlert
     *
     ***************************************************************************/
    private void handlePushAlert(WDTPushAlert inPushAlert) {
        WDTDebugUtils.log("push: TODO");

        // Categories other than WWA, LIGHTNING and CUSTOM are ignored.
        switch (inPushAlert.getAlertCategory()) {
            case WWA:

                // TODO How should we go to the details screen for when the user
                // clicks a weather alert from a push notification, when another
                // dialog is already shown in the app (like the WWA detail view)?
                openLocationAlertDetailViewForId(inPushAlert.getAlertId());
                break;
            case LIGHTNING:
                openLightningAlertDetailViewForPushAlert(inPushAlert);
                break;
            case CUSTOM:
                // Switch on the custom push alert type.  Since we can have custom alert types
                // that different implementations can support the type may not actually be a heavy rain type.
                String customAlertType = inPushAlert.getCustomType();
                if ("WDT_HEAVY_RAIN".equals(customAlertType)) {
                    openHeavyRainAlertDetailViewForPushAlert(inPushAlert);
                }
                else if ("WDT_TROPICAL_THREAT".equals(customAlertType)) {
                    openTropicalThreatAlertDetailViewForPushAlert(inPushAlert);
                }
                else {
                    // Assume other types.  If our custom type doesn't match the custom type then
                    // it's broadcasting the message for an event alert, etc that doesn't have a custom
                    // subclass.
                    openCustomAlertDetailViewForPushAlert(inPushAlert);
                }
                break;
            default:
                break;
        }

    }


    /***************************************************************************
     *
     * onEvent
     *
     ***************************************************************************/
    @Subscribe
    public void onEvent(WDTEventPushAlertReceived inEvent) {
        // inEvent is null when no sticky push event is waiting; see the call at the end of
        // onResume.
        if (inEvent != null) {

            WDTPushAlert pushAlert = inEvent.pushAlert();

            // If the summary view is active then we can handle the push alert
            // otherwise it means we're likely navigating elsewhere and we'll
            // hold onto the last push alert received.  The branches for each
            // child view will make those decisions based on the current active
            // fragment, etc.
            if (WHTFragmentHelper.isActive(this.conditionsSummaryFragment)) {
                handlePushAlert(pushAlert);
            }
            else {
                this.pendingPushAlert = pushAlert;
            }

            // Remove the sticky event and clear any unread badge counters
            WDTEventBusHelper.clearSticky(inEvent);
            WDTGooglePushService.clearUnhandledNotifications();
        }
    }


    /**********************************************************************************************
     *
     * openLocationAlertDetailViewForId
     *
     **********************************************************************************************/
    public void openLocationAlertDetailViewForId(String inAlertId) {
        // If our alerts list exists, forward the alert to it.  If not,
        // refresh the alert feed.
        if (this.alertListFragment != null) {
            this.alertListFragment.openDetailsForAlertId(inAlertId);
        }
        else {
            // The fallback needs this.location and its alert feed to be non-null.
            this.location.getAlertFeed().refresh(true);
        }

    }

    /***************************************************************************
     *
     * openLightningAlertDetailViewForPushAlert
     *
     ***************************************************************************/
    public void openLightningAlertDetailViewForPushAlert(WDTPushAlert inPushAlert) {
        // If our lightning alerts list exists, forward the alert to it.  If not,
        // refresh the lightning feed.
        if (this.lightningAlertListFragment != null) {
            this.lightningAlertListFragment.openDetailsForAlert(inPushAlert, this.location);
        }
        else {
            this.location.getLightningFeed().refresh(true);
        }
    }


    /**********************************************************************************************
     *
     * openCustomAlertDetailViewForPushAlert
     *
     **********************************************************************************************/
    public void openCustomAlertDetailViewForPushAlert(WDTPushAlert inPushAlert) {

        // If our custom alerts list exists, forward the alert to it.  If not,
        // refresh the custom alerts feed.
        if (this.customAlertListFragment != null) {
            this.customAlertListFragment.openDetailsForAlertId(inPushAlert.getEventId());
        }
        else {
            this.location.getCustomAlertsFeed().refresh(true);
        }

    }

    /**********************************************************************************************
     *
     * openHeavyRainAlertDetailViewForPushAlert
     *
     **********************************************************************************************/
    public void openHeavyRainAlertDetailViewForPushAlert(WDTPushAlert inPushAlert) {

        // If our heavy rain alerts list exists, forward the alert to it.  If not,
        // refresh the custom alerts feed.
        if (this.heavyRainAlertListFragment != null) {
            this.heavyRainAlertListFragment.openDetailsForAlertId(inPushAlert.getEventId());
        }
        else {
            // Heavy rain alerts come from the custom alerts feed, so that is the feed refreshed
            // here.
            this.location.getCustomAlertsFeed().refresh(true);
        }

    }

    public void openTropicalThreatAlertDetailViewForPushAlert(WDTPushAlert inPushAlert) {

        // If our tropical threat alerts list exists, forward the alert to it.  If not,
        // refresh the custom alerts feed.
        if (this.tropicalAlertListFragment != null) {
            this.tropicalAlertListFragment.openDetailsForAlertId(inPushAlert.getEventId());
        }
        else {
            // Tropical threat alerts also come from the custom alerts feed.
            this.location.getCustomAlertsFeed().refresh(true);
        }

    }


    /**********************************************************************************************
     *
     * openSocialWeather
     *
     **********************************************************************************************/
    private void openSocialWeather()
    {
        FragmentActivity activity = getActivity();
        // The media config travels to the activity as a JSON string under "mediaConfig", and the
        // request code is 0.
        JsonObject mediaConfigJson = this.getMediaConfigJson();
        if (mediaConfigJson == null) {
            return;
        }
        String configContent = mediaConfigJson.toString();
        Bundle bundle = new Bundle();
        bundle.putString("mediaConfig", configContent);
        WDTIntentUtils.launchActivity(activity, WHTSocialWeatherActivity.class, bundle, 0);
    }




}
