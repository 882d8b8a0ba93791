/*
 * Builds the fragment tree for the root interface from the media configuration and answers section
 * and row queries about it. loadInterface constructs the root interface class named in the config,
 * then creates the manager. The manager's constructor loads every fragment at once, and only then
 * is the root interface attached to the activity. Fragments are held twice, as a flat list for
 * totals and grouped per config section for the listener lookups, and both lists are replaced
 * together at the end of loading. Each fragment gets the media config as its settings and the root
 * interface as its listener.
 */
package com.valteno.android.whitelabel.managers;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.google.gson.internal.LinkedTreeMap;
import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.utils.WDTJavaUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.gui.WHTIndexPath;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;
import com.valteno.android.whitelabel.interfaces.base.WHTBaseInterface;
import com.valteno.android.whitelabel.interfaces.base.WHTInterfaceManagerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class WHTInterfaceManager implements WHTInterfaceManagerListener {
    private Activity activity;
    private WHTBaseInterface rootInterface;
    private List<WHTBaseFragment> fragments;
    /**
     * One list per config section, holding the same fragment objects as fragments; a section whose
     * items all fail to load still gets an empty list, so section numbers stay aligned with the
     * config.
     */
    private List<List<WHTBaseFragment>> sections;

    //Statics
    public static int getContentLayoutResId() {
        // The layout name is the configured root interface in lower case, e.g. "sidebar" gives
        // "activity_sidebar", and its id is then looked up by name among layout resources.
        String layoutName = String.format("activity_%s", WHTMediaConfigManager.getInstance().rootInterface().toLowerCase(Locale.ROOT));
        return WDTResourceUtils.getResourceIdByName(layoutName,"layout");
    }

    //Initialization
    public WHTInterfaceManager(Activity inActivity, WHTBaseInterface inRootInterface) {
        activity = inActivity;
        rootInterface = inRootInterface;
        // Fragments are built here, so the media config must already be loaded when the manager is
        // created.
        loadFragments();
    }

    private void loadFragments() {
        List<Object> mediaSections = WHTMediaConfigManager.getInstance().getInterfaceSections();
        WDTMap persistentData = WHTMediaConfigManager.getInstance().getInterfacePersistentData();
        List<WHTBaseFragment> flatFrags = new ArrayList<>();
        List<List<WHTBaseFragment>> newSections = new ArrayList<>(mediaSections.size());

        for (int i = 0; i < mediaSections.size(); i++) {
            WDTMap sectionMap =  WHTMediaConfigManager.getInstance().wdtMapForIndexedSection(i);
            // Each section map must hold an "items" list, whose entries are read as Gson
            // LinkedTreeMap objects.
            ArrayList sectionItems = (ArrayList) sectionMap.arrayForKey("items");
            List<WHTBaseFragment> sectionFrags = new ArrayList<>(sectionItems.size());

            for (int j = 0; j < sectionItems.size(); j++) {
                LinkedTreeMap itemMap = (LinkedTreeMap)  sectionItems.get(j);

                // An item is skipped when it has no "class" key, when that value is not a valid
                // string, or when no fragment of the derived name can be constructed.
                String aClass = null;
                if (itemMap.containsKey("class")) {
                    Object klass = itemMap.get("class");
                    aClass = klass.toString();
                }
                String fragmentName = null;
                if (WDTStringUtils.isValid(aClass)) {
                    // E.g. class "Location" gives "WHTLocationFragment", which is then built by
                    // name through its default constructor.
                    fragmentName = String.format("WHT%sFragment", aClass);
                }
                if (WDTStringUtils.isValid(fragmentName)) {
                    WHTBaseFragment aFrag = (WHTBaseFragment) WDTJavaUtils.constructDefaultObject(fragmentName);
                    if (aFrag != null) {
                        WDTMap newConfig = new WDTMap(itemMap);
                        // Per-class persistent data, if any, is combined with the item's own map
                        // before the fragment receives it.
                        WDTMap mergedConfig = mergePersistentMap(newConfig, persistentData, aClass);
                        aFrag.initMediaConfig(mergedConfig);
                        aFrag.setInterfaceListener(rootInterface);
                        // j counts config items, including skipped ones, so it can differ from the
                        // fragment's position in sectionFrags.
                        aFrag.setIndexPath(new WHTIndexPath(i, j));
                        sectionFrags.add(aFrag);
                        flatFrags.add(aFrag);
                    }
                }
            }
            newSections.add(sectionFrags);
        }

        // Assigned only after both loops, so the flat and grouped lists are always replaced
        // together.
        fragments = flatFrags;
        sections = newSections;
    }

    private WDTMap mergePersistentMap(WDTMap newConfig, WDTMap persistentData, String fragClass) {
        // Persistent data is keyed by the item's class name. With no persistentData block or no
        // entry for that class, the item map is returned as is; otherwise the item's keys are
        // added into the persistent map through addMap and that map is returned.
        WDTMap map = persistentData != null ? persistentData.mapForKey(fragClass) : null;
        boolean hasPersistentData = map != null;
        if (hasPersistentData) {
            map.addMap(newConfig);
        }
        return hasPersistentData ? map : newConfig;
    }

    //Interface
    public WHTBaseInterface getRootInterface() {
        return rootInterface;
    }

    /**
     * Returns the list as given, so every count and lookup below covers all loaded fragments.
     */
    List<WHTBaseFragment> visibleItems(List<WHTBaseFragment> itemsList) {
        return itemsList;
    }
    //WHTInterfaceManagerListener
    @Override
    public int numberOfSections() {
        return sections.size();
    }
    //WHTInterfaceManagerListener
    @Override
    public int numberOfItemsInSection(int sectionNumber) {
        // An out-of-range section gives 0 instead of throwing.
        return sectionNumber >= 0 && sectionNumber < sections.size() ? visibleItems(sections.get(sectionNumber)).size() : 0;
    }
    //WHTInterfaceManagerListener
    @Override
    public WHTBaseFragment fragmentForSectionItem(int sectionNumber, int rowNumber) {
        WHTBaseFragment curFrag = null;
        // Null is returned for any negative or too-large section or row.
        if (rowNumber >= 0 && sectionNumber >= 0 && sectionNumber < sections.size()) {
            List<WHTBaseFragment> sectionFrags = visibleItems(sections.get(sectionNumber));
            if (rowNumber < sectionFrags.size()) {
                curFrag = sectionFrags.get(rowNumber);
            }
        }
        return curFrag;
    }

    public int totalItems() {
        return visibleItems(fragments).size();
    }
    //WHTInterfaceManagerListener
    @Override
    public String titleForSection(int section) {
        // Titles are read from the live media config on each call, not from the loaded fragments;
        // an out-of-range section gives an empty string.
        List<Object> mediaSections = WHTMediaConfigManager.getInstance().getInterfaceSections();
        String retVal = "";
        if (section >= 0 && section < mediaSections.size()) {
            WDTMap sectionMap = WHTMediaConfigManager.getInstance().wdtMapForIndexedSection(section);
            retVal = (String) sectionMap.get("name");
        }
        return retVal;
    }
    //WHTInterfaceManagerListener
    @Override
    public boolean isLocationSection(int section) {
        // A section counts as a location section when its first fragment is a location item.
        return isLocationItem(section, 0);
    }
    //WHTInterfaceManagerListener
    @Override
    public boolean isLocationItem(int section, int item) {
        WHTBaseFragment aFrag = fragmentForSectionItem(section, item);
        // Compares the fragment's media config tag with "Location"; a missing fragment gives
        // false.
        return aFrag != null ? "Location".equals(aFrag.getMediaConfigTag()) : false;
    }

    //Statics
    public static WHTInterfaceManager loadInterface(FragmentActivity activity) {
        // The capitalized root interface name forms the class name, e.g. "sidebar" gives
        // "WHTSidebarInterface".
        String interfaceClass =
                WDTStringUtils.capitalizeFirstLetter(WHTMediaConfigManager.getInstance().rootInterface());
        WHTBaseInterface rootInterface =
                (WHTBaseInterface) WDTJavaUtils.constructDefaultObject(String.format("WHT%sInterface", interfaceClass));
        WHTInterfaceManager interfaceManager =
                new WHTInterfaceManager(activity, rootInterface);

        FragmentTransaction fragTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragTransaction.add(R.id.rootInterface, rootInterface);
        fragTransaction.commit();
        // Runs the add at once, so the root interface is attached by the time this returns.
        activity.getSupportFragmentManager().executePendingTransactions();
        return interfaceManager;
    }

    public void removeInterface(FragmentActivity activity) {
        // Looks up whatever fragment sits in the rootInterface container; nothing happens when
        // that container is empty.
        Fragment rootInterface = WHTFragmentHelper.getFragmentById(activity, R.id.rootInterface);
        if (rootInterface != null) {
            FragmentTransaction fragTransaction = activity.getSupportFragmentManager().beginTransaction();
            fragTransaction.remove(rootInterface);
            fragTransaction.commit();
            activity.getSupportFragmentManager().executePendingTransactions();
        }
    }
}
