/*
 * Builds the settings screen as one ListView whose header holds single toggle rows (store preview,
 * metric units, background tracking, lightning, heavy rain, tropical threat) and whose body lists
 * push alert types, either flat from the free feature config or grouped from an asset property
 * list. The alert types enabled on the server are read through the push manager into enabledTypes,
 * which the header toggles and the nested adapter both consult when drawing a checkbox. A row
 * click marks its checkbox indeterminate, updates enabledTypes at once, then adds or deletes the
 * type on the server and redraws or reloads from the response. onActivityCreated must add the
 * header before setting the adapter and load enabled types afterwards, and the alert-manager
 * observer it registers is removed again in onDestroyView.
 */
package com.valteno.android.whitelabel.fragments.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valteno.android.application.gui.WDTTriStateCheckBox;
import com.valteno.android.application.gui.listAdapters.WDTListAdapter;
import com.valteno.android.application.gui.listAdapters.WDTSectionedListAdapter;
import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.core.managers.WDTPermissionsManager;
import com.valteno.android.core.prefs.WDTPrefsHelper;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.utils.WDTFileUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;
import com.valteno.android.whitelabel.managers.WHTAlertManager;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;
import com.valteno.android.whitelabel.prefs.WHTPrefsHelper;
import com.valteno.android.whitelabel.store.WDTStorePreviewView;
import com.valteno.android.whitelabel.store.WHTStoreActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class WHTSettingsFragment extends WHTBaseFragment {

    public static final String TAG = "Settings";
    /**
     * Request code passed with the fine-location request; permissionCallback acts on any granted
     * permission without checking this code.
     */
    private static final int PERMISSION_REQUEST_CODE_BACKGROUND_TRACKING = 68;
    /**
     * Request code for the lightning email registration activity; onActivityResult handles only
     * results carrying this code.
     */
    private static final int EMAIL_NOTIFICATIONS_REQUEST_CODE = 3291;
    private ListView listView;
    /**
     * Alert types with a server request in flight; a click adds the type and a successful response
     * removes it.
     */
    private ArrayList<String> pendingTypes;
    /**
     * Lower-cased alert type keys the server reports as enabled. It stays null until
     * loadEnabledTypes first runs, then is an empty list while the read is pending, and is edited
     * in place by row clicks before the server answers.
     */
    private ArrayList<String> enabledTypes;
    /**
     * Controls whether the "Custom Alerts" group is built in the sectioned list; onActivityCreated
     * sets it before the list is built.
     */
    private boolean showCustomAlerts;
    /**
     * Kept as a field because the async read callback, the activity result and the email
     * registration hooks all drive the same checkbox.
     */
    private WDTTriStateCheckBox lightningToggle;
    /**
     * Held so the permission callback can flip the toggle after location permission is granted.
     */
    private WDTTriStateCheckBox bgTrackingToggle;
    /**
     * Kept so onDestroyView can detach exactly the instance that was registered.
     */
    private Observer alertObserver;

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {

        // The layout root must be a ListView, because onActivityCreated casts getView() to one.
        View view = inInflater.inflate(R.layout.fragment_settings, inContainer, false);

        // Keep fragments loaded while suspended
        WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle inSavedState) {

        // The steps below need the inflated view and the host activity, which are both available
        // once this callback runs.
        super.onActivityCreated(inSavedState);

        setupHeaderBar();

        // Must exist before any row click, since the adapter adds to this list without a null
        // check.
        pendingTypes = new ArrayList<>();
        showCustomAlerts = true;

        // The fragment's root view is the list itself, so no child lookup is needed.
        listView = (ListView) getView();
        listView.setItemsCanFocus(false);
        // Rows handle their own clicks and draw their checkboxes from enabledTypes; focus is kept
        // off children so row clicks reach the row.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setDividerHeight(0);

        // Adds the header and sets the adapter before enabled types exist, so rows first draw
        // unchecked and are redrawn when loadEnabledTypes succeeds.
        updateList(getActivity());

        loadEnabledTypes();

        observeAlertManager();
    }

    private void setupHeaderBar() {
        FragmentActivity activity = getActivity();
        // The header bar is only reachable through the main activity; under any other host this
        // does nothing.
        if (activity != null && activity instanceof WHTMainActivity) {
            WHTMainActivity mainActivity = (WHTMainActivity) activity;

            final WHTHeaderBar headerBar = mainActivity.getHeaderBar();
            if (headerBar != null) {
                headerBar.reset();
                // The title comes from getMediaConfigTitle, which returns TAG.
                headerBar.setTitle(this.getMediaConfigTitle());
            }
        }
    }

    /**
     * Store preview, metric units and background tracking are always handled here, though the
     * metric row only inflates when the config allows unit changes; lightning, heavy rain and
     * tropical threat rows inflate only when the feature manager allows them.
     */
    private void setupHeaderItems(View headerView) {
        setupStorePreview(headerView);
        setupMetricUnitsItem(headerView);
        setupBackgroundTrackingItem(headerView);

        WHTFeatureManager featureManager = WHTFeatureManager.getInstance();
        if (featureManager.isLightningAllowed()) {
            setupLightningItem(headerView);
        }

        if (featureManager.areHeavyRainAlertsAllowed()) {
            final String type = "WDT_HEAVY_RAIN";
            // Heavy rain and tropical threat rows show a checked state from enabledTypes but get
            // no click handler here.
            setupAlertItem(headerView, R.id.heavyRainAlertsStub, type,
                    WDTResourceUtils.getStringById(R.string.settingsHeavyRainLabel),
                    WDTResourceUtils.getStringById(R.string.settingsHeavyRainDesc));
        }

        if (featureManager.areTropicalThreatAlertsAllowed()) {
            final String type = "WDT_TROPICAL_THREAT";
            setupAlertItem(headerView, R.id.tropicalThreatAlertsStub, type,
                    WDTResourceUtils.getStringById(R.string.settingsTropicalThreatLabel),
                    WDTResourceUtils.getStringById(R.string.settingsTropicalThreatDesc));
        }
    }

    private void setupStorePreview(View headerView) {

        final WDTStorePreviewView storePreview = (WDTStorePreviewView) headerView.findViewById(R.id.storePreview);

        // The buy row is shown only while some alerts are still locked, that is, when
        // areAllAlertsEnabled is false.
        boolean showBuyMinutes = !WHTFeatureManager.getInstance().areAllAlertsEnabled();
        final int visibility = showBuyMinutes ? View.VISIBLE : View.GONE;
        storePreview.setVisibility(visibility);

        // The buy listener is wired only for the visible case, so a hidden preview has no click
        // behaviour.
        if (visibility == View.VISIBLE) {
            storePreview.configureForSettings();
            storePreview.setBuyButtonOnClickListener(new View.OnClickListener() {

                public void onClick(View inView) {
                    openStore();
                }
            });
        }
    }

    private void setupMetricUnitsItem(View headerView) {

        final ViewStub stub = (ViewStub) headerView.findViewById(R.id.useMetricUnitsStub);

        // The stub is inflated only when the "allowUnitChange" config flag is true; otherwise it
        // stays collapsed and takes no space.
        if (WDTConfigManager.getInstance().booleanForKey("allowUnitChange")) {

            final View view = stub.inflate();
            if (view != null) {
                final TextView itemLabelView = (TextView) view.findViewById(R.id.itemLabel);
                final TextView itemDescView = (TextView) view.findViewById(R.id.itemDescription);

                itemLabelView.setText(WDTResourceUtils.getStringById(R.string.settingsUseMetricUnitsLabel));
                itemDescView.setText(WDTResourceUtils.getStringById(R.string.settingsUseMetricUnitsDesc));

                final WDTTriStateCheckBox toggle = (WDTTriStateCheckBox) view.findViewById(R.id.itemToggle);

                boolean useMetric = WDTPrefsHelper.useMetricUnits();

                // The row takes the click and the checkbox is made non-clickable, so every tap
                // goes through toggleMetricUnits and the stored preference stays in step with the
                // box.
                view.setClickable(true);
                toggle.setClickable(false);
                toggle.setChecked(useMetric);

                view.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        toggleMetricUnits(toggle);
                    }
                });
            }
        }
    }

    private void setupBackgroundTrackingItem(View headerView) {

        // All three conditions are read fresh each time the header is built, so a revoked
        // permission or disabled location service shows as off even if the stored preference is
        // on.
        boolean bgTracking = WHTPrefsHelper.getBackgroundTracking();
        boolean locationServicesEnabled = WDTLocationManager.getInstance().locationServicesAvailable();
        boolean hasLocationPermission = WDTPermissionsManager.getInstance().hasPermission(this.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);

        // Example: preference on, location services on, permission missing gives false, so the
        // toggle draws unchecked.
        boolean toggleState = bgTracking && locationServicesEnabled && hasLocationPermission;

        final View view = headerView.findViewById(R.id.bgTrackingItem);
        final TextView itemLabelView = (TextView) view.findViewById(R.id.itemLabel);
        final TextView itemDescView = (TextView) view.findViewById(R.id.itemDescription);

        itemLabelView.setText(WDTResourceUtils.getStringById(R.string.settingsBgTrackingLabel));
        itemDescView.setText(WDTResourceUtils.getStringById(R.string.settingsBgTrackingDesc));

        bgTrackingToggle = (WDTTriStateCheckBox) view.findViewById(R.id.itemToggle);

        view.setClickable(true);
        bgTrackingToggle.setClickable(false);
        bgTrackingToggle.setChecked(toggleState);

        // A tap always asks for fine location first; the toggle only changes in
        // permissionCallback.onPermissionGranted, never directly here.
        view.setOnClickListener(new View.OnClickListener() {

            public void onClick(View inView) {

                WDTPermissionsManager.getInstance().requestPermissions(
                        WHTSettingsFragment.this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION,
                        PERMISSION_REQUEST_CODE_BACKGROUND_TRACKING, true, permissionCallback);
            }
        });
    }

    /**
     * Inflates the given stub with a label and description and returns its toggle, or null when
     * inflation yields no view.
     */
    private WDTTriStateCheckBox setupAlertItem(View headerView, int resId, String type, String label, String desc) {

        final ViewStub stub = (ViewStub) headerView.findViewById(resId);
        // A ViewStub replaces itself when inflated, so this runs once per freshly inflated header.
        final View view = stub.inflate();

        if (view == null) {
            return null;
        }

        final TextView itemLabelView = (TextView) view.findViewById(R.id.itemLabel);
        final TextView itemDescView = (TextView) view.findViewById(R.id.itemDescription);

        itemLabelView.setText(label);
        itemDescView.setText(desc);

        WDTTriStateCheckBox toggle = (WDTTriStateCheckBox) view.findViewById(R.id.itemToggle);
        updateCheckedState(toggle, type);

        return toggle;
    }

    /**
     * The null check covers the first header build, when updateList runs before loadEnabledTypes
     * has created the list; such toggles draw unchecked.
     */
    private void updateCheckedState(WDTTriStateCheckBox toggle, String type) {

        // The server keys in enabledTypes are lower-cased, so the match succeeds only if the type
        // passed in compares equal to those lower-cased keys.
        boolean typeChecked = this.enabledTypes != null && this.enabledTypes.contains(type);

        toggle.setChecked(typeChecked);
    }

    private void setupLightningItem(View headerView) {

        ViewStub stub = (ViewStub) headerView.findViewById(R.id.lightningAlertsStub);
        View view = stub.inflate();

        if (view != null) {

            TextView itemLabelView = (TextView) view.findViewById(R.id.itemLabel);
            TextView itemDescView = (TextView) view.findViewById(R.id.itemDescription);

            itemLabelView.setText(WDTResourceUtils.getStringById(R.string.settingsLightningAlertsLabel));
            itemDescView.setText(WDTResourceUtils.getStringById(R.string.settingsLightningAlertsDesc));

            lightningToggle = (WDTTriStateCheckBox) view.findViewById(R.id.itemToggle);
            // The toggle stays indeterminate until the server reports whether lightning alerts are
            // registered.
            lightningToggle.setIndeterminate();

            final WDTPushManager pushManager = WDTPushManager.getInstance();
            pushManager.readLightningAlertsWithCompletion(new WDTPushManager.WDTPushCallback() {

                public void onResponse(JsonObject inJson, IOException inResult) {

                    // Defaults to unchecked when the read fails and inJson is null.
                    boolean selected = false;

                    if (inJson != null) {

                        JsonArray coords = WDTGsonUtils.arrayForKey(inJson, "lightningAlerts");
                        // Lightning is treated as on when the "lightningAlerts" array exists and
                        // has at least one entry; an empty or missing array means off.
                        selected = coords != null && coords.size() > 0;
                    }

                    lightningToggle.setChecked(selected);

                    // The listener is attached only after setChecked, so setting the initial state
                    // does not itself send an enable or disable request.
                    lightningToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        public void onCheckedChanged(CompoundButton inCheckBox, boolean inIsChecked) {

                            // The toggle stays indeterminate until the matching server call or
                            // registration result clears it.
                            lightningToggle.setIndeterminate(true);

                            if (!inIsChecked) {

                                pushManager.disableLightningAlertsWithCompletion(new WDTPushManager.WDTPushCallback() {

                                    public void onResponse(JsonObject inJson, IOException inResult) {
                                        // Cleared on any response, success or failure, leaving the
                                        // checked state as the user left it.
                                        lightningToggle.setIndeterminate(false);
                                    }
                                });

                            } else {

                                // Enabling may first need email registration, so it goes through
                                // requestLightningEnable instead of calling the push manager
                                // directly.
                                requestLightningEnable();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onActivityResult(int inRequestCode, int inResultCode, Intent inIntent) {
        // Results with other request codes are ignored here.
        if (inRequestCode == EMAIL_NOTIFICATIONS_REQUEST_CODE) {
            if (inResultCode == Activity.RESULT_OK) {
                enableLightningAlerts();
            } else {
                // A cancelled or failed registration resets the toggle to unchecked, since
                // lightning was not enabled.
                lightningToggle.setIndeterminate(false);
                lightningToggle.setChecked(false);
            }
        }
    }

    private void requestLightningEnable() {

        // When the "lightningRequiresRegistration" config flag is set, the result arrives later in
        // onActivityResult; otherwise alerts are enabled right away.
        boolean pushRequiresRegistration = WDTConfigManager.getInstance().booleanForKey("lightningRequiresRegistration");
        if (pushRequiresRegistration) {
            // Show email registration first.
            Intent intent = new Intent(getActivity(), WHTLightningRegistrationActivity.class);
            if (intent != null) {
                // These flags reuse an existing registration activity instead of stacking a second
                // copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, EMAIL_NOTIFICATIONS_REQUEST_CODE);
            }
        } else {
            enableLightningAlerts();
        }
    }

    /**
     * Public hook for outside code that learns registration finished; it follows the same path as
     * a RESULT_OK activity result.
     */
    public void onEmailRegistered() {
        enableLightningAlerts();
    }

    /**
     * Mirrors the cancelled-registration branch of onActivityResult: the toggle leaves its pending
     * state and shows off.
     */
    public void onEmailUnregistered() {
        lightningToggle.setIndeterminate(false);
        lightningToggle.setChecked(false);
    }

    private void enableLightningAlerts() {
        // Radius is in kilometres and timeout in minutes, both read from stored preferences when
        // the request is made.
        int radius = WHTPrefsHelper.getLightningRadiusKilometers();
        int timeout = WHTPrefsHelper.getLightningTimeoutMinutes();

        final WDTPushManager pushManager = WDTPushManager.getInstance();
        pushManager.enableLightningAlertsWithRadius(radius, timeout, new WDTPushManager.WDTPushCallback() {

            public void onResponse(JsonObject inJson, IOException inResult) {
                // Only the pending state is cleared; the checkbox keeps the checked state the user
                // set, even if the request failed.
                lightningToggle.setIndeterminate(false);
            }
        });
    }

    @Override
    public String getMediaConfigTag() {
        return TAG;
    }

    private void loadEnabledTypes() {
        // The list is disabled until a successful read, so rows cannot be toggled against an
        // unknown state; after an error it stays disabled.
        listView.setEnabled(false);
        // Reset to an empty list so getView can call contains on it while the read is pending.
        enabledTypes = new ArrayList<>();

        WDTPushManager pushManager = WDTPushManager.getInstance();
        pushManager.readTypes(new WDTPushManager.WDTPushCallback() {

            public void onResponse(JsonObject inJson, IOException inError) {
                // On error the previous empty list is kept and nothing is redrawn.
                if (inError == null) {

                    JsonArray types = WDTGsonUtils.arrayForKey(inJson, "eventTypes");
                    if (types != null) {

                        JsonArray keys = new JsonArray();
                        for (JsonElement element : types) {

                            JsonObject type = WDTGsonUtils.getAsJsonObject(element);
                            if (type != null) {
                                // Keys are lower-cased with Locale.ROOT so the result does not
                                // depend on the device language; for example "WDT_HEAVY_RAIN"
                                // becomes "wdt_heavy_rain".
                                String key = WDTGsonUtils.stringForKey(type, "type").toLowerCase(Locale.ROOT);
                                keys.add(key);
                            }
                        }

                        enabledTypes = WDTGsonUtils.arrayListFromJson(keys);
                        // Because addHeaderView ran before setAdapter, the ListView wraps the
                        // adapter in a HeaderViewListAdapter, so the real adapter is unwrapped to
                        // trigger a redraw of every row.
                        listView.setEnabled(true);
                        ((BaseAdapter) ((HeaderViewListAdapter) listView.getAdapter())
                                .getWrappedAdapter()).notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void observeAlertManager() {

        // The observer forwards every alert-manager notification to onAlertsChanged, whatever data
        // it carries.
        alertObserver = new Observer() {

            @Override
            public void update(Observable inObservable, Object inData) {
                onAlertsChanged();
            }
        };
        WHTAlertManager.getInstance().addObserver(alertObserver);
    }

    @Override
    public void onDestroyView() {
        // Detaching here stops a notification from reaching this fragment after its list view is
        // gone; clearing the field keeps a second call from acting twice.
        if (alertObserver != null) {
            WHTAlertManager.getInstance().deleteObserver(alertObserver);
            alertObserver = null;
        }
        super.onDestroyView();
    }

    private void onAlertsChanged() {
    }

    private void openStore() {
        // The store activity is brought to the front if it already exists rather than started
        // again.
        WDTIntentUtils.launchActivity(this.getActivity(), WHTStoreActivity.class,
                null,
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    private void toggleMetricUnits(WDTTriStateCheckBox inCheckBox) {

        // The new state is the inverse of what the box shows now, so a tap on a checked box gives
        // "us" and a tap on an unchecked one gives "metric".
        boolean checked = !inCheckBox.isChecked();
        inCheckBox.setChecked(checked);

        String unitSystemString = checked ? "metric" : "us";
        WDTPrefsHelper.setUnitSystem(unitSystemString);
    }

    private void toggleBackgroundTracking(WDTTriStateCheckBox inCheckBox) {

        // The stored preference follows the inverted checkbox state, so the two stay matched after
        // each tap.
        boolean checked = !inCheckBox.isChecked();
        inCheckBox.setChecked(checked);
        WHTPrefsHelper.setBackgroundTracking(checked);
    }

    @Nullable
    @Override
    public String getMediaConfigTitle() {

        return TAG;
    }

    @Nullable
    @Override
    public String getMediaConfigIcon() {

        return "settings";
    }

    /**
     * Adds the settings header to the list and fills it with the alert types.
     *
     * @param inContext	The context used to build the list adapters.
     */
    public void updateList(Context inContext) {

        // The header is inflated with a null parent; addHeaderView below attaches it to the list.
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View headerView = inflater.inflate(R.layout.fragment_settings_header, null);
        if (headerView != null) {
            this.setupHeaderItems(headerView);
            // This must come before setAdapter in both populate methods, because the header is
            // bound into the adapter wrapper that setAdapter builds.
            listView.addHeaderView(headerView);
        }

        // Users with every alert unlocked get the full grouped catalogue; others get only the free
        // subset from config.
        if (WHTFeatureManager.getInstance().areAllAlertsEnabled()) {
            populateSectionedList(inContext);
        } else {
            populateFreeList(inContext);
        }
    }

    private void populateFreeList(Context inContext) {
        WDTConfigManager configManager = WDTConfigManager.getInstance();
        Map<String, Object> features = configManager.dictionaryForKey("features");
        // Reads features, then "free", then "alertTypes" from the config dictionary; a missing
        // alertTypes list yields an empty adapter.
        Map<String, Object> freeFeatures = (Map<String, Object>)features.get("free");
        List<String> alertTypes = (List<String>)freeFeatures.get("alertTypes");
        Iterator<String> typesIterator = alertTypes == null ? null : alertTypes.iterator();

        List<AlertType> alertItems = new ArrayList<>();

        if (typesIterator != null) {
            while (typesIterator.hasNext()) {
                try {
                    String alertType = typesIterator.next();
                    // The alert type string doubles as the string resource name for its label.
                    String label = WDTResourceUtils.getStringByName(alertType);
                    alertItems.add(new AlertType(label, alertType));
                }
                catch (Resources.NotFoundException e) {
                    // proceed onto the next item
                }
            }
        }

		/* Create the list adapter. */
        AlertSettingsAdapter adapter = new AlertSettingsAdapter(this, inContext,
                R.layout.listitem_alertsettings, alertItems);

        // Wrapped in the shared list adapter type before being set, so row redraws go through the
        // wrapper.
        WDTListAdapter listAdapter = new WDTListAdapter(adapter, null);
        listView.setAdapter(listAdapter);
    }

    private void populateSectionedList(Context inContext) {
        // Each alert group becomes one section, headed by the listheader_settings layout.
        WDTSectionedListAdapter shapeListAdapter = new WDTSectionedListAdapter(inContext, null,
                R.layout.listheader_settings);

        HashMap<String, String> keyMap = new HashMap<>();

		/* Load the alert hierarchy, which is a map containing all parent
    	 * alerts and their subalerts.
    	 */
        Map<String, Object> alertDict = WDTFileUtils.loadAssetPropertyListDictionary("plist/WDTAlertTypes.mp3");
        ArrayList<LinkedHashMap<String, Object>> alertList =
                (ArrayList<LinkedHashMap<String, Object>>) alertDict.get("alertList");

        // Each entry carries a "group" label and an "alerts" list of type strings, and becomes one
        // section in file order.
        for (LinkedHashMap<String, Object> alertMap : alertList) {
            List<AlertType> alertItems = new ArrayList<>();
            String sectionLabel = (String) alertMap.get("group");
            boolean addSection = true;
            // Only the group labelled exactly "Custom Alerts" can be hidden, and only while
            // showCustomAlerts is false.
            if (sectionLabel.equals("Custom Alerts") && !showCustomAlerts) {
                addSection = false;
            }

            if (addSection) {
                ArrayList<String> sectionAlertMap =
                        (ArrayList<String>) alertMap.get("alerts");

                for (String alertType : sectionAlertMap) {
                    // Unlike the free list, a type with no string resource is kept here and shown
                    // with an empty label.
                    String label = "";
                    try {
                        label = WDTResourceUtils.getStringByName(alertType);
                    }
                    catch (Resources.NotFoundException e) {

                    }
                    alertItems.add(new AlertType(label, alertType));
                }

                AlertSettingsAdapter adapter = new AlertSettingsAdapter(this, inContext,
                        R.layout.listitem_alertsettings, alertItems);

                // The section receives its own adapter plus the raw type list for that group.
                shapeListAdapter.addSection(sectionLabel, adapter, sectionAlertMap);
            }
        }

		/* Set the adapter */
        shapeListAdapter.setKeyMap(keyMap);
        listView.setAdapter(shapeListAdapter);
    }
    //==============================================================================================
    // PermissionsManager Implementation
    //==============================================================================================

    private WDTPermissionsManager.PermissionCallback permissionCallback = new WDTPermissionsManager.PermissionCallback() {

        @Override
        public void onPermissionDenied(String permission, int requestCode) {

        }

        @Override
        public void onPermissionGranted(String permission, int requestCode) {

            // A grant leads to the toggle flip only when the feature manager allows background
            // tracking; otherwise the store opens so the user can buy it.
            if (WHTFeatureManager.getInstance().isBackgroundTrackingAllowed()) {

                // Flips the toggle and the stored preference together, starting from whatever the
                // toggle currently shows.
                toggleBackgroundTracking(WHTSettingsFragment.this.bgTrackingToggle);
            } else {

                openStore();
            }
        }

        @Override
        public void onShowPermissionRationale(String permission, int requestCode) {

        }
    };

    //==============================================================================================
    // Alerts Adapter Class
    //==============================================================================================

    private static class AlertSettingsAdapter extends ArrayAdapter implements View.OnClickListener {

        /**
         * Cached child views stored in each row's tag so a recycled row skips the findViewById
         * lookups.
         */
        class ViewHolder {
            TextView abbrevText;
            TextView descText;
            WDTTriStateCheckBox checkBox;
        }

        /**
         * A weak reference lets the fragment be released even if the adapter lives on; when it is
         * gone, rows draw unchecked and clicks do nothing.
         */
        private WeakReference<WHTSettingsFragment> fragmentRef;
        private List<AlertType> alertItems;
        private int layoutResId;
        private LayoutInflater inflater;

        public AlertSettingsAdapter(WHTSettingsFragment inFragment, Context inContext,
                                    int inTextViewResourceId, List<AlertType> inObjects) {

            // The base ArrayAdapter gets no items, which is why getCount and getItem are
            // overridden to read alertItems.
            super(inContext, inTextViewResourceId);
            this.fragmentRef = new WeakReference<>(inFragment);
            this.alertItems = inObjects;
            this.layoutResId = inTextViewResourceId;
            this.inflater = (LayoutInflater) inContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return this.alertItems.size();
        }

        public AlertType getAlertItem(int inPosition) {
            return this.alertItems.get(inPosition);
        }

        @Override
        public Object getItem(int inPosition) {
            return this.getAlertItem(inPosition);
        }

        @Override
        public View getView(int inPosition, View inConvertView, ViewGroup inParent) {

            ViewHolder holder;

            if (inConvertView == null) {

                // Rows are inflated with a null parent; click handling is set once per new row and
                // kept when the row is reused.
                inConvertView = inflater.inflate(this.layoutResId, null);

                holder = new ViewHolder();
                holder.abbrevText = (TextView) inConvertView.findViewById(R.id.alertAbbrev);
                holder.descText = (TextView) inConvertView.findViewById(R.id.alertDescText);
                holder.checkBox = (WDTTriStateCheckBox) inConvertView.findViewById(R.id.alertCheck);
                inConvertView.setTag(holder);

                // The row takes the click and the checkbox is non-clickable, so every tap reaches
                // onClick below.
                inConvertView.setClickable(true);
                inConvertView.setOnClickListener(this);
                holder.checkBox.setClickable(false);

            } else {

                holder = (ViewHolder) inConvertView.getTag();
            }

            AlertType alert = alertItems.get(inPosition);
            // The type key is written into the abbreviation view because onClick reads it back
            // from there to know which alert was tapped.
            holder.abbrevText.setText(alert.type);
            holder.descText.setText(alert.label);
            boolean checked = false;
            final WHTSettingsFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                // Checked when the fragment's enabledTypes holds this exact type string.
                checked = fragment.enabledTypes.contains(alert.type);
            }
            holder.checkBox.setChecked(checked);

            return inConvertView;
        }

        public void onClick(View inView) {

            final WHTSettingsFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return;
            }
            final ArrayList<String> enabledTypes = fragment.enabledTypes;
            final ArrayList<String> pendingTypes = fragment.pendingTypes;
            TextView typeView = (TextView) inView.findViewById(R.id.alertAbbrev);
            final WDTTriStateCheckBox checkBox = (WDTTriStateCheckBox) inView.findViewById(R.id.alertCheck);

            // The key comes from the row's text, so it is always the type bound by the last
            // getView call for that row.
            final String type = typeView.getText().toString();
            // The state before the tap decides the request: enabled means delete, not enabled
            // means add.
            final boolean enabled = enabledTypes != null ? enabledTypes.contains(type) : false;

            pendingTypes.add(type);
            // The box shows indeterminate until the server answers.
            checkBox.setIndeterminate();

            WDTPushManager.WDTPushCallback pushCallback = new WDTPushManager.WDTPushCallback() {

                public void onResponse(JsonObject inJson, IOException inError) {

                    // On success the type leaves pendingTypes and every row is redrawn from
                    // enabledTypes, which already holds the new state.
                    if (inError == null) {
                        pendingTypes.remove(type);
                        checkBox.setChecked(enabled);
                        ((BaseAdapter) ((HeaderViewListAdapter) fragment.listView.getAdapter())
                                .getWrappedAdapter()).notifyDataSetChanged();

                    } else {

                        // On error the local change is discarded by rereading the whole enabled
                        // set from the server, which also disables the list until that read
                        // succeeds.
                        fragment.loadEnabledTypes();
                    }
                }
            };

            if (enabled) {

                // enabledTypes is changed before the request is sent, so the list reflects the tap
                // at once.
                enabledTypes.remove(type);
                WDTPushManager pushManager = WDTPushManager.getInstance();
                pushManager.deleteType(type, pushCallback);

            } else {

                enabledTypes.add(type);
                WDTPushManager pushManager = WDTPushManager.getInstance();
                pushManager.addType(type, pushCallback);
            }
        }
    }

    /**
     * Pairs the readable label shown in a row with the type key sent to the push service.
     */
    private static class AlertType {

        String label;
        String type;

        public AlertType(String inLabel, String inType) {
            this.label = inLabel;
            this.type = inType;
        }

        @Override
        public String toString() {
            // Returns the label, so any default text rendering of an item shows the readable name
            // rather than the key.
            return label;
        }
    }
}
