/*
 * Builds and drives a sidebar list whose rows each open a fragment, either with or without a
 * location. rebuild asks a WHTInterfaceManagerListener for sections and wraps each one's rows in a
 * WHTSidebarRecord inside a new WDTSectionedListAdapter. The adapter calls updateListItem back to
 * bind each row's label, icons, badge and click listener. A click loads the row's fragment through
 * the WHTSidebarInterface, which is held only weakly. setInterface must run before rebuild or a
 * click, because loadFragment and attachInterface dereference interfaceRef, and the find methods
 * need an adapter that rebuild has installed.
 */
package com.valteno.android.whitelabel.interfaces.sidebar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valteno.android.application.gui.listAdapters.WDTListViewUpdateListener;
import com.valteno.android.application.gui.listAdapters.WDTSectionedListAdapter;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.feeds.location.WDTMegaFeed;
import com.valteno.android.utils.WDTBitmapUtils;
import com.valteno.android.utils.WDTJavaUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.fragments.location.WHTLocationFragment;
import com.valteno.android.whitelabel.fragments.media.WHTMediaFragment;
import com.valteno.android.whitelabel.fragments.media.WHTMediaProvider;
import com.valteno.android.whitelabel.fragments.settings.WHTSettingsActivity;
import com.valteno.android.whitelabel.fragments.settings.WHTSettingsFragment;
import com.valteno.android.whitelabel.fragments.support.WHTSupportFragment;
import com.valteno.android.whitelabel.gui.WHTLocationAlertBadgeButton;
import com.valteno.android.whitelabel.helpers.WHTLocationHelper;
import com.valteno.android.whitelabel.interfaces.base.WHTInterfaceManagerListener;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class WHTSidebarListView extends ListView implements WDTListViewUpdateListener{
    /**
     * SimpleAdapter maps each key here to the view id at the same index in labelIds. The key must
     * also match the one written by buildItemMap, or the label stays blank.
     */
    private static final String []sidebarKeys = {"sidebarItemTitle"};
    private static final int []labelIds = {R.id.label};

    /**
     * A weak reference, so this view does not keep the interface alive; loadFragment and
     * attachInterface do nothing once it has been cleared.
     */
    private WeakReference<WHTSidebarInterface> interfaceRef;
    /**
     * This is the fragment most recently handed to loadSection. Null means the next rebuild loads
     * the default fragment.
     */
    private WHTBaseFragment content;
    /**
     * This is the last WHTLocationFragment passed through addRecord during building; it is
     * overwritten on every rebuild that adds one.
     */
    private WHTLocationFragment locationFragment;
    private View selectedView = null;
    /**
     * This is the adapter position of the highlighted row, or -1 when nothing has been clicked;
     * selectedView is the row view that was highlighted for it.
     */
    private int selectedPosition = -1;

    public WHTSidebarListView(Context inContext, AttributeSet inAttrs, int inDefStyle) {
        super(inContext, inAttrs, inDefStyle);
    }

    public WHTSidebarListView(Context inContext, AttributeSet inAttrs) {
        super(inContext, inAttrs);
    }

    /**
     * Only the interface's activity is used, as the context; the interface itself is stored later
     * by setInterface.
     */
    public WHTSidebarListView(WHTSidebarInterface inInterface) {
        super(inInterface.getActivity());
    }

    private static Map<String, String> buildItemMap(String inTitle){
        Map<String, String> itemMap = new HashMap<>();
        itemMap.put("sidebarItemTitle", inTitle);
        return itemMap;
    }
    /**
     * Setting content to null means the following rebuild will load the default fragment again.
     */
    public void setInterface(WHTSidebarInterface inInterface){
        setChoiceMode(CHOICE_MODE_SINGLE);

        setId(android.R.id.list);
        content = null;
        interfaceRef = new WeakReference<>(inInterface);
        selectedView = null;
    }

    public WHTBaseFragment getContent(){
        return content;
    }

    public WHTLocationFragment getLocationFragment() {
        return locationFragment;
    }

    /**
     * Scans adapter positions in order and returns the fragment of the first record that is an
     * instance of the class, or null. Positions with no record are skipped, and the loop stops at
     * the first match.
     */
    public WHTBaseFragment findBaseFragment(Class<?> inFragmentClass) {
        boolean found = false;
        WHTBaseFragment foundFragment = null;
        WDTSectionedListAdapter adapter = ((WDTSectionedListAdapter)getAdapter());
        for (int i = 0; i < adapter.getCount() && !found; i++) {
            WHTSidebarRecord record = (WHTSidebarRecord) adapter.getCustomData(i);

            if (record != null)
                found = inFragmentClass.isInstance(record.getFragment());
            else
                found = false;

            if (found)
                foundFragment = record.getFragment();
        }

        return foundFragment;
    }

    /**
     * Only a WHTMediaFragment can match. Its arguments must hold a "mediaConfig" map whose "feeds"
     * list has an "accountType" in its first entry. Only that first entry is checked: with feeds
     * [{accountType:"video"},{accountType:"mediaAlerts"}], a search for "mediaAlerts" returns
     * null. Any missing level along the way also yields null.
     */
    private WHTBaseFragment fragmentForAccountType(WHTSidebarRecord record, String inAccountType) {
        WHTBaseFragment foundFragment = null;
        if (record!= null && WHTMediaFragment.class.isInstance(record.getFragment())) {

            Bundle bundle = record.getFragment().getArguments();
            if (bundle != null) {
                Serializable serializable = bundle.getSerializable("mediaConfig");
                if (serializable != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> mediaConfig = (Map<String, Object>) serializable;
                    if (mediaConfig != null) {
                        ArrayList<Map<String, Object>> feeds = (ArrayList<Map<String, Object>>) mediaConfig.get("feeds");

                        if (feeds != null && feeds.size() > 0) {
                            Map<String, Object> feedConfig = feeds.get(0);
                            if (feedConfig != null) {
                                String accountType = (String) feedConfig.get("accountType");
                                if (accountType != null && accountType.equals(inAccountType)) {
                                    foundFragment = record.getFragment();
                                }
                            }
                        }
                    }
                }
            }
        }

        return foundFragment;
    }

    /**
     * Returns the first fragment, in adapter order, whose first feed has the requested account
     * type; the loop ends as soon as one is found.
     */
    public WHTBaseFragment findMediaFragmentByType(String inMediaAccountType) {
        WHTBaseFragment foundFragment = null;
        WDTSectionedListAdapter adapter = (WDTSectionedListAdapter) getAdapter();

        for (int i = 0; i < adapter.getCount() && foundFragment == null; i++) {
            WHTSidebarRecord record = (WHTSidebarRecord) adapter.getCustomData(i);
            foundFragment =  fragmentForAccountType(record, inMediaAccountType);
        }
        return foundFragment;
    }

    /**
     * content is replaced before the call, so loadSection receives both the new fragment and the
     * one it replaces. If the interface is gone, content stays unchanged.
     */
    private void loadFragment(WHTBaseFragment inFragment, WDTLocation inLocation){
        
        WHTSidebarInterface sidebarInterface = interfaceRef.get();
        if(sidebarInterface != null){
            WHTBaseFragment oldContent = content;
            content = inFragment;
            sidebarInterface.loadSection(inFragment, oldContent, inLocation);
        }
    }

    private void loadDefaultFragment(WHTInterfaceManagerListener inListener){
        // The default is always item 0 of section 0, loaded with no location, even when section 0
        // is a location section.
        WHTBaseFragment defaultFragment = inListener.fragmentForSectionItem(0, 0);
        if(defaultFragment != null){
            loadFragment(defaultFragment, null);
        }
    }
    private void loadSectionAt(int inPosition){
        WDTSectionedListAdapter adapter = (WDTSectionedListAdapter)getAdapter();
        // Location rows share one fragment, so passing record.getLocation() is what makes each
        // location row show different data.
        WHTSidebarRecord record = (WHTSidebarRecord)adapter.getCustomData(inPosition);
        if(record != null){
            loadFragment(record.getFragment(), record.getLocation());
        }
    }

    /**
     * Shared by every row. It relies on updateListItem having stored the row's adapter position as
     * the view tag.
     */
    View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View inView) {
            Integer tag = (Integer)inView.getTag();
            int selectedBackgroundRid = R.color.sidebarRowBackgroundSelectedColor;
            int backgroundRid = R.color.sidebarRowBackgroundColor;
            // This restores the previous highlight before applying the new one. selectedView is
            // only ever set together with a position, so it is non-null here.
            if(selectedPosition != -1){
                selectedView.setBackgroundResource(backgroundRid);
            }

            inView.setBackgroundResource(selectedBackgroundRid);

            selectedView = inView;
            selectedPosition = tag;

            loadSectionAt(tag);

            WDTSectionedListAdapter adapter = (WDTSectionedListAdapter)getAdapter();
            // Rows are recycled, so the old selectedView may now show another position. Rebinding
            // all rows repaints the highlight from selectedPosition.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * A location row's badge follows that location. Any other row shows a badge only if its
     * fragment's first feed is "mediaAlerts" and it has a media provider; the feed is refreshed
     * before the badge reads it. Every other row hides its badge.
     */
    private void updateAlertBadge(WHTLocationAlertBadgeButton badgeButton, WHTSidebarRecord inRecord) {
        WDTLocation location = inRecord.getLocation();
        if (location != null) {
            badgeButton.updateForLocation(location);
        }
        else {
            WHTMediaFragment mediaFragment = (WHTMediaFragment) fragmentForAccountType(inRecord, "mediaAlerts");
            if (mediaFragment != null) {
                WHTMediaProvider mediaProvider = mediaFragment.getMediaProvider();
                if (mediaProvider != null) {
                    mediaProvider.refreshFeedForAccountType("mediaAlerts");
                    badgeButton.updateMediaAlerts(mediaProvider);
                }
                else {
                    badgeButton.setVisibility(GONE);
                }
            }
            else {
                badgeButton.setVisibility(GONE);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void updateListItem(View inView, int inPosition) {
        // The click listener reads this tag as the position to load, so it has to be set on every
        // bind, including recycled views.
        inView.setTag(inPosition);

        WDTSectionedListAdapter adapter = (WDTSectionedListAdapter)getAdapter();
        WHTSidebarRecord record = (WHTSidebarRecord)adapter.getCustomData(inPosition);
        if(record != null){
            TextView label = (TextView)inView.findViewById(R.id.label);
            ImageView icon = (ImageView)inView.findViewById(R.id.icon);

            WHTLocationAlertBadgeButton badgeButton  = (WHTLocationAlertBadgeButton)inView.findViewById(R.id.alertBadge);
            label.setText(record.title);

            ImageView currentLocationIcon = (ImageView)inView.findViewById(R.id.currentLocationIcon);
            ImageView assetIcon = (ImageView) inView.findViewById(R.id.assetIcon);
            WDTLocation location = record.getLocation();

            // Only a location flagged as the current location shows the current-location marker;
            // rows with no location never show it.
            boolean defaultLocation = location != null ? location.isCurrentLocation() : false;
            currentLocationIcon.setVisibility(defaultLocation ? VISIBLE : GONE);

            if(location != null) {
                // The asset icon appears only when the location has a valid asset id.
                boolean assetPresent = WDTStringUtils.isValid(location.getAssetId());
                assetIcon.setVisibility(assetPresent ? VISIBLE : GONE);
            } else {
                assetIcon.setVisibility(GONE);
            }

            // iconResId is 0 when the record has no icon. Tinting is skipped if no drawable is
            // found, and setImageDrawable(null) then clears the icon.
            int iconRid = record.iconResId;
            Drawable background = WDTResourceUtils.getDrawableById(iconRid);

            if(background != null){
                WDTBitmapUtils.tintDrawable(background, Color.WHITE, 0);
            }

            icon.setImageDrawable(background);

            int backgroundRid;
            // Selection comes from selectedPosition rather than selectedView, because recycled
            // views cannot be trusted to match positions.
            boolean selected = selectedPosition != -1 ? inPosition == selectedPosition : false;

            if(selected){
                backgroundRid = R.color.sidebarRowBackgroundSelectedColor;
            }else{
                backgroundRid = R.color.sidebarRowBackgroundColor;
            }

            inView.setBackgroundResource(backgroundRid);
            // The badge gets the row's background so it matches both the selected and the
            // unselected state.
            badgeButton.setBackgroundResource(backgroundRid);

            updateAlertBadge(badgeButton, record);

            inView.setOnClickListener(rowClickListener);
        }
    }

    /**
     * A new adapter is built on each call, which rebuilds every record and fragment reference. A
     * section that ends up with no rows is left out, so adapter sections can be fewer than
     * numberOfSections.
     */
    public void rebuild(WHTInterfaceManagerListener inListener){
        int sections = inListener.numberOfSections();
        WDTSectionedListAdapter adapter = new WDTSectionedListAdapter(getContext(), this);

        for(int i = 0; i < sections; i++){
            if(inListener.isLocationSection(i)){
                addLocationSection(inListener, adapter, i);
            }else{
                addFragmentSection(inListener, adapter, i);
            }
        }

        setAdapter(adapter);

        // If content is already set, the fragment on screen is kept and only the list is
        // refreshed.
        if(content == null){
            loadDefaultFragment(inListener);
        }

        setItemsCanFocus(true);
        setChoiceMode(CHOICE_MODE_SINGLE);
    }

    private void addLocationSection(WHTInterfaceManagerListener inListener, WDTSectionedListAdapter inAdapter, int inSectionIndex){
        ArrayList<WHTSidebarRecord> records = new ArrayList<>();
        LinkedList<Map<String, String>> itemList = new LinkedList<>();
        // Every location row in this section shares the fragment of item 0 and differs only by
        // location.
        WHTBaseFragment locationInterfaceFragment = inListener.fragmentForSectionItem(inSectionIndex, 0);

        // The current location is added, as the first row, only when location services are
        // available and a current location exists; static locations follow in the manager's order.
        if(WDTLocationManager.getInstance().locationServicesAvailable()){
            WDTLocation currentLocation = WDTLocationManager.getInstance().getCurrentLocation();

            if(currentLocation != null){
                addRecord(locationInterfaceFragment,
                        currentLocation,
                        records,
                        itemList);
            }
        }

        List<WDTLocation> staticLocations = WDTLocationManager.getInstance().getStaticLocations();
        if(staticLocations != null){
            for(WDTLocation inLocation: staticLocations){
                addRecord(locationInterfaceFragment,
                        inLocation,
                        records,
                        itemList);
            }
        }

        // This row is added after the location rows. The section can therefore exist with only
        // this row when there are no locations.
        addLocationListItem(records, itemList);

        if(records.size() > 0){
            SimpleAdapter adapter = new SimpleAdapter(getContext(),
                    itemList,
                    R.layout.listitem_sidebar,
                    sidebarKeys,
                    labelIds);
            String sectionTitle = inListener.titleForSection(inSectionIndex);
            inAdapter.addSection(sectionTitle, adapter, records);
        }
    }

    private void addLocationListItem(ArrayList<WHTSidebarRecord> inRecords,
                                     List<Map<String, String>> inItems){
        // The fragment class comes from a string resource and is built reflectively. An invalid
        // name means no list row is added.
        String locationListFragmentClassName = WDTResourceUtils.getStringByName("WHTLocationListFragment");
        if(WDTStringUtils.isValid(locationListFragmentClassName)){
            WHTBaseFragment locationListFragment = (WHTBaseFragment)WDTJavaUtils.constructDefaultObject(locationListFragmentClassName);
            // The listener does not supply this fragment, so the interface is attached here by
            // hand.
            attachInterface(locationListFragment);

            addRecord(locationListFragment,
                    null,
                    inRecords,
                    inItems);
        }
    }

    private void addFragmentSection(WHTInterfaceManagerListener inListener, WDTSectionedListAdapter inAdapter, int inSectionIndex){
        ArrayList<WHTSidebarRecord> records = new ArrayList<>();
        LinkedList<Map<String, String>> itemList = new LinkedList<>();

        int items = inListener.numberOfItemsInSection(inSectionIndex);
        for(int i = 0; i < items; i++){
            WHTBaseFragment fragment = inListener.fragmentForSectionItem(inSectionIndex, i);
            addRecord(fragment, null, records, itemList);
        }

        // Settings and Support are appended only when the last section is a fragment section. With
        // 3 sections, only section index 2 gets them, and never if it is a location section.
        boolean isLastSection = inSectionIndex == inListener.numberOfSections() - 1;
        if(isLastSection){
            addSettingsAndSupport(records, itemList);
        }

        if(records.size() > 0){
            SimpleAdapter adapter = new SimpleAdapter(getContext(),
                    itemList,
                    R.layout.listitem_sidebar,
                    sidebarKeys,
                    labelIds);
            String sectionTitle = inListener.titleForSection(inSectionIndex);
            inAdapter.addSection(sectionTitle, adapter, records);
        }
    }

    private void addSettingsAndSupport(ArrayList<WHTSidebarRecord> inRecords,
                                       List<Map<String, String>> inItems){

        // Settings appears only when WHTSettingsActivity allows it; Support is always added.
        if(WHTSettingsActivity.shouldShowSettings()){
            addRecord(new WHTSettingsFragment(), null, inRecords, inItems);
        }


        addRecord(new WHTSupportFragment(), null, inRecords, inItems);
    }

    private void addRecord(WHTBaseFragment inContent,
                           WDTLocation inLocation,
                           ArrayList<WHTSidebarRecord> inRecords,
                           List<Map<String, String>> inItems){
        // The title is the location name for location rows and the fragment's media-config title
        // otherwise. inContent must be non-null because both this line and the record dereference
        // it.
        String title = inLocation != null ? inLocation.getName() : inContent.getMediaConfigTitle();
        if (inContent instanceof WHTLocationFragment) {
            locationFragment = (WHTLocationFragment)inContent;
        }
        // The item map and the record are appended together, so item i in the SimpleAdapter always
        // lines up with record i in the section.
        inItems.add(buildItemMap(title));

        WHTSidebarRecord record = new WHTSidebarRecord(inContent, inLocation);
        inRecords.add(record);
    }

    private void attachInterface(WHTBaseFragment inFragment){
        WHTSidebarInterface listener = interfaceRef.get();
        // A null fragment, for example when reflective construction returns nothing, or a cleared
        // interface reference, leaves the fragment untouched.
        if(listener != null && inFragment != null){
            inFragment.setInterfaceListener(listener);
        }
    }


    /**
     * Holds one sidebar row: its fragment, plus display data taken from the location at
     * construction time.
     */
    public static class WHTSidebarRecord{
        private String tile;
        private WHTBaseFragment fragment;
        private String title;
        private int iconResId;
        private String assetId;

        public WHTSidebarRecord(WHTBaseFragment inFragment, WDTLocation inLocation){
            // Only the location's tile is kept. getLocation looks the location up again through
            // the manager each time, and tile is null for rows without a location.
            tile = inLocation != null ? inLocation.getTile() : null;
            fragment = inFragment;
            title = inLocation != null ? inLocation.getName() : fragment.getMediaConfigTitle();
            assetId = inLocation != null ? inLocation.getAssetId() : null;
            // When the location has no forecast feed, or the fragment has no icon, 0 means no
            // icon, and updateListItem then finds no drawable.
            iconResId = 0;

            // This runs after the title is set, because it reads that title.
            overrideTitle(inFragment);

            if(inLocation != null){
                WDTMegaFeed megaFeed = inLocation.getForecastFeed();
                // A location row's icon reflects the current conditions in the forecast feed it
                // had when the record was built.
                iconResId = megaFeed != null ? WHTLocationHelper.iconResIdForCurrentConditions(megaFeed.getCurrentConditions()) : 0;
            }else{
                String icon = fragment.getMediaConfigIcon();

                if(icon != null){
                    // The ".png" extension is removed because drawable resource names are looked
                    // up without file extensions.
                    String iconName = WDTStringUtils.prepend("interface_", icon).replace(".png", "");
                    iconResId = WDTResourceUtils.getResourceIdByName(iconName, "drawable");
                }
            }

        }

        public WDTLocation getLocation(){
            return WDTLocationManager.getInstance().getLocationForTile(tile);
        }

        public WHTBaseFragment getFragment() {
            return fragment;
        }

        /**
         * This is true only for records built with a location whose tile is non-null.
         */
        public boolean isInLocationSection(){
            return tile != null;
        }

        // Swaps the upgrade title for an informational one once the essentials pack is owned.
        private boolean overrideTitle(WHTBaseFragment inFragment) {
            boolean overridden = false;
            // The match is exact and case-sensitive, and the feature manager is consulted only
            // after the title matches.
            if (!WDTStringUtils.isEmpty(title) &&
                    title.equals("Upgrade to Weather Radio") &&
                        WHTFeatureManager.getInstance().hasEssentialsPack()) {

                overridden = true;
            }

            if (overridden) {
                title = "Learn about Weather Radio";
            }
            return overridden;
        }
    }
}
