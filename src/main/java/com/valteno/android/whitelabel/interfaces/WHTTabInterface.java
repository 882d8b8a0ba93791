/*
 * Shows a tab bar in which each tab hosts one content fragment supplied by the interface-manager
 * listener, and swaps those fragments in a shared content layout as tabs are selected. Tabs are
 * built once, when both the view and the listener exist, and are rebuilt whenever the config
 * manager notifies, after all old tab fragments are removed. Selection state is split between
 * selectedSectionIndex and the parallel tabViewHolders list, and showSectionFragment and
 * selectSection update the two together. One tab may be the location tab: its title follows the
 * selected location, and a push alert selects the alert's location and switches to that tab.
 */
package com.valteno.android.whitelabel.interfaces;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valteno.android.common.push.WDTEventPushAlertReceived;
import com.valteno.android.core.events.WDTEventBusHelper;
import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.utils.WDTDispatchUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.gui.WHTIndexPath;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;
import com.valteno.android.whitelabel.helpers.WHTLocationHelper;
import com.valteno.android.whitelabel.interfaces.base.WHTBaseInterface;
import com.valteno.android.whitelabel.interfaces.base.WHTInterfaceManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.Subscribe;

public class WHTTabInterface extends WHTBaseInterface {
    /**
     * The key is the 0-based tab position. This is the same index used in tabViewHolders and the
     * id given to each tab frame.
     */
    private HashMap<Integer, WHTBaseFragment> fragmentsBySection;
    private ArrayList<TabViewHolder> tabViewHolders;
    private LinearLayout tabBarLayout;
    /**
     * A value of -1 means no location tab. addTabView sets it when the listener reports an item as
     * a location item.
     */
    private int locationTabIndex = -1;
    /**
     * A value of -1 means nothing is selected yet. showSectionFragment then skips the slide
     * animation and the hide step.
     */
    private int selectedSectionIndex = -1;
    private int normalTextColor;
    private int selectedTextColor;
    private Observer configObserver;

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View layoutView = inInflater.inflate(R.layout.fragment_tab, container, false);
        // Resolved once per view creation. The same colors tint both the tab titles and the icons.
        normalTextColor = getResources().getColor(R.color.tabbarTextNormalColor);
        selectedTextColor = getResources().getColor(R.color.tabbarTextSelectedColor);

        return layoutView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tabs may be built here or in setInterfaceManagerListener, whichever runs when both the
        // view and the listener are available.
        buildTabsWhenReady();
    }

    @Override
    public void setInterfaceManagerListener(WHTInterfaceManagerListener inInterfaceListener) {
        buildTabsWhenReady();
    }

    private void buildTabsWhenReady() {
        final View view = getView();
        final WHTInterfaceManagerListener ifaceListener = getInterfaceManagerListener();
        // A null map means tabs were never built. The check keeps the config observer from being
        // registered twice; later rebuilds go through that observer instead.
        if (view != null && ifaceListener != null && fragmentsBySection == null) {
            observeConfig();
            buildTabs();
        }
    }

    private void observeConfig() {
        configObserver = new Observer() {
            @Override
            public void update(Observable inObservable, Object inData) {
                //clear all associated tab fragments
                final FragmentTransaction allFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // All previous tab fragments are removed in one transaction before buildTabs
                // replaces the map with new ones.
                for (Integer key : fragmentsBySection.keySet()) {
                    final Fragment tabFrag = fragmentsBySection.get(key);
                    if (tabFrag != null) {
                        allFragmentTransaction.remove(tabFrag);
                    }
                }

                allFragmentTransaction.commit();

                //rebuild
                buildTabs();
            }
        };
        // The observer is removed only in onDestroy, so config changes still rebuild the tabs
        // while the fragment is paused.
        WDTConfigManager.getInstance().addObserver(configObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Push-alert events and location changes are received only while resumed, and onPause
        // removes both.
        WDTEventBusHelper.register(this);
        WDTLocationManager.getInstance().addObserver(locationObserver);
    }

    @Override
    public void onPause() {

        super.onPause();

        //remove observers
        final WDTLocationManager locationMgr = WDTLocationManager.getInstance();
        locationMgr.deleteObserver(locationObserver);
        WDTEventBusHelper.unregister(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (configObserver != null) {
            WDTConfigManager.getInstance().deleteObserver(configObserver);
        }
    }

    @Override
    public void switchToSection(int inSectionNum) {
        selectSection(inSectionNum);
    }

    private void buildTabs() {
        tabBarLayout = (LinearLayout) getView().findViewById(R.id.tabBar);
        // Clearing the old tab views and resetting the selection to -1 ensures selectSection(0)
        // below is not skipped as "already selected". It also stops showSectionFragment from
        // trying to hide a fragment from the previous build.
        tabBarLayout.removeAllViews();
        selectedSectionIndex = -1;

        //create map of fragments
        fragmentsBySection = new HashMap<Integer, WHTBaseFragment>();
        tabViewHolders = new ArrayList<TabViewHolder>();
        final WHTInterfaceManagerListener interfaceManagerListener = getInterfaceManagerListener();
        if (interfaceManagerListener != null) {
            // Only section 0 is used; each item in it becomes one tab.
            final int tabsCount = interfaceManagerListener.numberOfItemsInSection(0);
            //builds tabs from mediaConfiguration - 1 tab per media
            for (int curTab = 0; curTab < tabsCount; curTab++) {
                final WHTBaseFragment mediaFragment = interfaceManagerListener.fragmentForSectionItem(0, curTab);

                fragmentsBySection.put(curTab, mediaFragment);

                //adds tabbar items after fragments succesfully created
                TabViewHolder tabViewHolder = new TabViewHolder();
                // The holder is appended before addTabView fills it, so its list index equals the
                // tab position.
                tabViewHolders.add(tabViewHolder);
                addTabView(curTab, mediaFragment, tabViewHolder);
            }
        }

        //sets first tab selected
        selectSection(0);

        // Sets the location tab's title from the currently selected location, if there is one.
        updateLocationTab();
    }

    private void addTabView(int tabPosition, final WHTBaseFragment inFragment, TabViewHolder tabViewHolder) {
        FrameLayout tabFrame = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.include_tab, null);
        final String tabTitle;
        final String tabIcon;
        // tabClickListener reads this id back as the section to select.
        tabFrame.setId(tabPosition);

        // Add listener
        tabFrame.setOnClickListener(tabClickListener);

        {
            tabTitle = inFragment.getMediaConfigTitle();
            tabIcon = inFragment.getMediaConfigIcon();

            final WHTInterfaceManagerListener interfaceManagerListener = getInterfaceManagerListener();
            if (interfaceManagerListener != null && interfaceManagerListener.isLocationItem(0, tabPosition)) {
                locationTabIndex = tabPosition;
            }
        }

        //looks up resource id for icon, if failure doesnt show
        final int resourceIdNormal = WDTResourceUtils.getResourceIdByName(tabIcon, "drawable");
        // The selected variant is found by suffixing the icon name; for example, "tab_home" looks
        // up "tab_home_selected". If the normal icon resolves to 0, no icon view, badge view or
        // resource ids are stored for this tab.
        final int resourceIdSelected = WDTResourceUtils.getResourceIdByName(tabIcon+"_selected", "drawable");
        if (resourceIdNormal != 0) {
            tabViewHolder.iconResId = resourceIdNormal;
            tabViewHolder.selectedIconResId = resourceIdSelected;
            //ImageView
            ImageView tabImage = (ImageView) tabFrame.findViewById(R.id.tabImage);
            // This is only the initial tint; selection later re-tints with the normal or selected
            // color.
            tabImage.setColorFilter(Color.WHITE);
            tabViewHolder.iconView = tabImage;

            //Badged Count
            tabViewHolder.badgeView = (TextView) tabFrame.findViewById(R.id.tabBadgeCount);

            tabViewHolder.iconView.setImageResource(tabViewHolder.iconResId);
        }

        //title
        TextView tabTextView = (TextView) tabFrame.findViewById(R.id.tabTitle);
        tabTextView.setText(tabTitle);
        tabViewHolder.titleView = tabTextView;

        tabViewHolder.container = tabFrame;

        //adds to layout with even weight
        tabBarLayout.addView(tabFrame);
        // Layout params become LinearLayout params only after the frame is added to tabBarLayout.
        // A weight of 1 on every tab gives them equal widths.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabFrame.getLayoutParams();
        params.weight = 1.0F;
    }

    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View inView) {
            final Integer tabIndex = inView.getId();
            selectSection(tabIndex);
        }
    };

    private void showSectionFragment(int inSectionIndex) {
        final FragmentActivity activity = getActivity();
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();

        if (selectedSectionIndex != -1) {

            // The direction follows the tab order. Going from tab 2 to tab 0 slides in from the
            // left, and going from 0 to 2 slides in from the right.
            if (selectedSectionIndex > inSectionIndex) {
                fragmentTransaction.setCustomAnimations(R.anim.transition_from_left, R.anim.transition_to_right);
            } else {
                fragmentTransaction.setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left);
            }
        }

        final WHTBaseFragment fragment = fragmentsBySection.get(inSectionIndex);

        // The new tab's fragment is handed to the helper with its own tag and the tab content
        // container. This happens in the same transaction that hides the previous fragment, so
        // both changes animate together.
        WHTFragmentHelper.addFragment(fragmentTransaction, activity, fragment, fragment.getTag(), R.id.tabContentLayout);

        // The previous tab gets back its normal color and normal icon, and its fragment is hidden
        // and marked as not visible to the user.
        if (selectedSectionIndex != -1) {
            final TabViewHolder lastSelectedHolder = tabViewHolders.get(selectedSectionIndex);
            if (lastSelectedHolder.titleView != null) {
                lastSelectedHolder.titleView.setTextColor(normalTextColor);
            }

            if (lastSelectedHolder.iconView != null) {
                lastSelectedHolder.iconView.setColorFilter(normalTextColor);
                lastSelectedHolder.iconView.setImageResource(lastSelectedHolder.iconResId);
            }
            WHTBaseFragment selectedFragment = fragmentsBySection.get(selectedSectionIndex);
            fragmentTransaction.hide(selectedFragment);

            selectedFragment.setUserVisibleHint(false);
        }

        fragmentTransaction.commit();
    }


    private void selectSection(int inSectionIndex) {
        // Re-selecting the current tab does nothing.
        if (selectedSectionIndex != inSectionIndex) {

            // This must run before selectedSectionIndex is updated, because showSectionFragment
            // reads the old index to pick the animation and to find the fragment to hide.
            showSectionFragment(inSectionIndex);

            selectedSectionIndex = inSectionIndex;

            final TabViewHolder curViewHolder = tabViewHolders.get(selectedSectionIndex);
            // The selected icon is applied only when a "_selected" drawable was found in
            // addTabView.
            if (curViewHolder.selectedIconResId != 0) {
                curViewHolder.iconView.setImageResource(tabViewHolders.get(selectedSectionIndex).selectedIconResId);
            }

            if (curViewHolder.iconView != null) {
                curViewHolder.iconView.setColorFilter(selectedTextColor);
            }

            if (curViewHolder.titleView != null) {
                curViewHolder.titleView.setTextColor(selectedTextColor);
            }

            if (isLocationSelected()) {
                // When the location tab becomes selected, onSectionSettled runs on the main thread
                // after 500 ms.
                WDTDispatchUtils.performMainThreadRunnableAfterDelay(new Runnable() {
                    @Override
                    public void run() {
                        onSectionSettled();
                    }
                }, 500);
            }
        }
    }

    // Called shortly after the location tab is selected; nothing to do yet.
    private void onSectionSettled() {
    }

    private boolean isLocationSelected() {
        // When there is no location tab, this is true only before the first selection, while both
        // fields are -1.
        return selectedSectionIndex == locationTabIndex;
    }

    //NOTIFICATIONS

    @Subscribe
    public void onEvent(WDTEventPushAlertReceived inEvent) {
        if (inEvent != null) {
            WDTLocation alertLocation = inEvent.location();
            // The alert's location is always selected. The tab switches only if a location tab
            // exists and is not already showing.
            WHTLocationHelper.selectLocation(alertLocation);
            if (!isLocationSelected() && locationTabIndex != -1) {
                //switches if we show local tab
                int section = locationTabIndex;
                selectSection(section);
            }
        }
    }

    public void hideTabWithIndex(int inIndex) {
        tabViewHolders.get(inIndex).container.setVisibility(View.GONE);
    }

    public void showTabWithIndex(int inIndex) {
        tabViewHolders.get(inIndex).container.setVisibility(View.VISIBLE);
    }



    private Observer locationObserver = new Observer() {

        @Override
        public void update(Observable inObservable, Object inData) {

            // Only SELECTED notifications refresh the tab title; other change kinds are ignored.
            if (inData instanceof WDTLocationManager.EnumChangedLocation) {
                WDTLocationManager.EnumChangedLocation locationChange = (WDTLocationManager.EnumChangedLocation) inData;
                switch (locationChange) {
                    case SELECTED:
                        final WDTLocationManager locationManager = WDTLocationManager.getInstance();
                        final WDTLocation selectedLocation = locationManager.getSelectedLocation();

                        onLocationChanged(selectedLocation);
                        break;
                }
            }
        }
    };

    private void onLocationChanged(WDTLocation inSelectedLocation) {
        updateLocationTab();
    }

    @Override
    public void setBadgeCount(WHTBaseFragment inFragment, int inCount) {

        final WHTIndexPath indexPath = inFragment.indexPath();
        // The fragment's itemIndex is used directly as the tab position, so it must match the
        // fragment's position in section 0.
        final TabViewHolder viewHolder = tabViewHolders.get(indexPath.itemIndex);
        if (viewHolder != null) {
            viewHolder.showBadgeCount(inCount);
        }
    }

    public void updateLocationTab() {
        // Without a location tab there is no title to update.
        if (locationTabIndex == -1) { return; }
        WDTLocation selectedLocation;
        if ((tabViewHolders.get(locationTabIndex) != null) && ((tabViewHolders.get(locationTabIndex).titleView) != null)) {

            selectedLocation = WDTLocationManager.getInstance().getSelectedLocation();
            if (selectedLocation != null) {
                // The title stays unchanged when no location is selected.
                tabViewHolders.get(locationTabIndex).titleView.setText(selectedLocation.getName());
            }
        }

    }

    @Override
    public boolean managesLocationsOutsideInterface() {
        return true;
    }

    public Fragment getLocationFragment() {
        // Returns the mapped fragment for the location tab. With no location tab, this is the
        // lookup for key -1.
        return fragmentsBySection.get(locationTabIndex);
    }

    @Override
    public void animateOpenLocationFragment(View inLayoutFull) {
        AnimationSet animation = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout_image);
        // Fill-after keeps the animation's final state on the view once it ends.
        animation.setFillAfter(true);
        inLayoutFull.setAnimation(animation);
        animation.start();
    }

    @Override
    public void animateCloseLocationFragment(View inLayoutFull) {
        AnimationSet animation = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_image);
        animation.setFillAfter(true);
        inLayoutFull.setAnimation(animation);
        animation.start();
    }

    @Override
    public void showLocationListFragment(Fragment inLocationListFragment, FragmentManager inFragmentMgr) {

        final FragmentTransaction locToLocTransaction = inFragmentMgr.beginTransaction();
        locToLocTransaction
                .setCustomAnimations(R.anim.transition_from_bottom, R.anim.fadeout_image, R.anim.fadein_image, R.anim.transition_to_bottom)
                .show(inLocationListFragment);

        // The list is shown and the location tab's fragment hidden in one back-stack entry, so
        // Back reverses both using the pop animations.
        locToLocTransaction.hide(getLocationFragment());

        locToLocTransaction
                .addToBackStack(null)
                .commit();
    }


    /**
     * The fields hold one tab's views and icon ids. The icon, badge and id fields stay null or 0
     * when the tab's icon drawable was not found.
     */
    private static class TabViewHolder {
        View container;
        ImageView iconView;
        TextView titleView;
        TextView badgeView;
        int iconResId;
        int selectedIconResId;

        public void showBadgeCount(int inCount) {
            if (badgeView == null) {
                return;
            }
            // A count of zero hides the badge. Any other value, negative ones included, is shown
            // as text.
            if (inCount == 0) {
                badgeView.setVisibility(View.GONE);
            } else {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText(String.valueOf(inCount));
            }
        }
    }

}
