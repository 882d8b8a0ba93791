/*
 * Keeps the user's chosen alert types as a JSON array of strings, persisted in prefs, and syncs
 * each addition or removal with the push service. addAlertType and removeAlertType update
 * alertList at once, mark the types pending and send the request to WDTPushManager. Each one keeps
 * a snapshot to restore if the request fails. Each callback clears the pending mark, records the
 * outcome in an added, removed or failed list and calls applyPendingChanges. That method folds the
 * outcomes into alertList and the status map, saves the list and notifies observers. Each outcome
 * list and the pending list is guarded by its own object lock.
 */
package com.valteno.android.whitelabel.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTResourceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

/**
 * Manager to sync alert types with the push service.
 */
public class WHTAlertManager extends Observable {

    /**
     * Lazily created singleton; set only inside the synchronized getInstance.
     */
    private static WHTAlertManager instance;
    /**
     * Current alert types as JSON strings; always replaced by a new array, never edited in place.
     */
    private JsonArray alertList;
    /**
     * Error from the most recent push callback. It is null after an add with no error, and also
     * after a remove that failed only because of a null response.
     */
    private IOException lastError;

    /* The following lists are synchronized with their own object lock. */
    private ArrayList<String> pendingChanges;
    /**
     * Outcome lists filled by push callbacks and emptied by applyPendingChanges.
     */
    private ArrayList<String> addedTypes;
    private ArrayList<String> removedTypes;
    private ArrayList<String> failedAdds;
    private ArrayList<String> failedRemoves;
    /**
     * Latest status text per type: a failure resource string, "Added" or "Removed".
     */
    private HashMap<String, String> syncStatusByType;


    public static synchronized WHTAlertManager getInstance() {
        if (instance == null) {
            instance = new WHTAlertManager();
            instance.initialize();
        }
        return instance;
    }

    private WHTAlertManager() { }

    /**
     * Must run before any other method, which is why getInstance calls it right after
     * construction.
     */
    private void initialize() {

        pendingChanges = new ArrayList<String>();
        addedTypes = new ArrayList<String>();
        removedTypes = new ArrayList<String>();
        failedAdds = new ArrayList<String>();
        failedRemoves = new ArrayList<String>();
        syncStatusByType = new HashMap<String, String>();

        // Restores the list saved by applyPendingChanges; with nothing stored it starts empty.
        alertList = WDTPrefs.jsonArrayForKey(ADD_ALERT_PREFS_KEY);
        if (alertList == null) {
            alertList = new JsonArray();
        }
    }

    public void addAlertType(String inAlertTypes) {
        // Wraps the single type in a one-element list so the callback and loop below treat it as a
        // batch.
        final List<String> alertTypes = Arrays.asList(inAlertTypes);
        if (alertTypes.size() == 0) {
            return;
        } //endif

        // Snapshot taken before the list changes, so a failed request can put the list back as it
        // was.
        final JsonArray previousAlertList = copyAlertList();
        WDTPushManager.WDTPushCallback handler = new WDTPushManager.WDTPushCallback() {
            @Override
            public void onResponse(JsonObject inJson, IOException inError) {

                // For adds, only a missing error counts as success; removes also need a non-null
                // response.
                boolean success = (inError == null);

                synchronized (pendingChanges) {
                    // removeAll drops every copy of the type, so if two requests overlap for one
                    // type, the first callback clears the pending mark for both.
                    pendingChanges.removeAll(alertTypes);
                } // endsync

                if (success) {
                    synchronized (addedTypes) {
                        addedTypes.addAll(alertTypes);
                    } //endsync
                } else {
                    synchronized (failedAdds) {
                        failedAdds.addAll(alertTypes);
                    } //endsync
                    // Reset list.
                    alertList = previousAlertList;
                } //endif

                applyPendingChanges();
                lastError = inError;
            }
        };


        // Marked pending before the request is sent, so isChangePending is true until the callback
        // runs.
        synchronized (pendingChanges) {
            pendingChanges.addAll(alertTypes);
        } //endsync

        // Edits a copy so alertList changes in the single assignment below.
        JsonArray newAlertList = copyAlertList();
        JsonArray typeArray = new JsonArray();
        for (String type : alertTypes) {
            // Types already in the list are skipped. Adding "ffw" to ["ffw"] sends an empty array
            // but still marks "ffw" pending until the callback.
            if (WDTGsonUtils.arrayContainsString(newAlertList, type) == false) {
                WDTGsonUtils.addStringToArray(newAlertList, type);
                JsonElement jsonElement = WDTGsonUtils.jsonElementFromString(type);
                // If the type can't be turned into a JSON element, it stays in the local list but
                // is not sent.
                if (jsonElement != null) {
                    typeArray.add(jsonElement);
                } //endif
            } // endif
        } // endfor

        alertList = newAlertList;

        WDTPushManager.getInstance().addTypes(typeArray, handler);
    }
    public void removeAlertType(String inAlertTypes) {
        final List<String> alertTypes = Arrays.asList(inAlertTypes);
        if (alertTypes.size() == 0) {
            return;
        } //endif

        final JsonArray previousAlertList = copyAlertList();
        WDTPushManager.WDTPushCallback handler = new WDTPushManager.WDTPushCallback() {
            @Override
            public void onResponse(JsonObject inJson, IOException inError) {

                boolean success = (inError == null) && (inJson != null);
                synchronized (pendingChanges) {
                    pendingChanges.removeAll(alertTypes);
                }

                if (success) {
                    synchronized (removedTypes) {
                        removedTypes.addAll(alertTypes);
                    }
                } else {
                    synchronized (failedRemoves) {
                        failedRemoves.addAll(alertTypes);
                    }
                    // Reset List
                    alertList = previousAlertList;
                } //endif

                applyPendingChanges();
                lastError = inError;

            }
        };

        synchronized (pendingChanges) {
            pendingChanges.addAll(alertTypes);
        } //endsync

        JsonArray newAlertList = copyAlertList();
        JsonArray typeArray = new JsonArray();
        for (String type: alertTypes) {
            // Only types already in the list are sent for deletion.
            if (WDTGsonUtils.arrayContainsString(newAlertList, type)) {
                JsonElement jsonElement = WDTGsonUtils.jsonElementFromString(type);
                if (jsonElement != null) {
                    // JsonArray.remove matches by element equality, so it drops the first element
                    // with the same string value.
                    newAlertList.remove(jsonElement);
                    typeArray.add(jsonElement);
                } // endif
            } //endif
        } // endfor

        alertList = newAlertList;

        WDTPushManager.getInstance().deleteTypes(typeArray, handler);

    }
    /**
     * Callers edit the result and also keep it as a restore snapshot, so they rely on it not
     * sharing storage with alertList.
     */
    private JsonArray copyAlertList() {
        JsonArray result = WDTGsonUtils.copyJsonObject(alertList);
        return result;
    }
    public boolean isChangePending(String inAlertType) {
        // Reads the pending list without taking its lock.
        boolean result = pendingChanges.contains(inAlertType);
        return result;
    }
    public String getSyncStatusForAlertType(String inAlertType) {
        // A null type gives an empty string, but an unknown type gives null from the map.
        if (inAlertType == null) {
            return "";
        } //endif
        String result = syncStatusByType.get(inAlertType);
        return result;
    }

    private void applyPendingChanges() {
        // Works on a plain string list and converts it back to JSON at the end.
        ArrayList<String> jsonStringList = WDTGsonUtils.arrayListFromJson(alertList);

        // Update items by updating status and adding/removing in list.
        synchronized (failedRemoves) {
            // Failures change only the status text. The list itself was already reset by the
            // callback.
            for (String type: failedRemoves) {
                String failed = WDTResourceUtils.getStringByName("deleteAlertFailed");
                syncStatusByType.put(type, failed);
            } //endfor
            failedRemoves.clear();
        } //endsync

        synchronized (failedAdds) {
            for (String type: failedAdds) {
                String failed = WDTResourceUtils.getStringByName("saveAlertFailed");
                syncStatusByType.put(type, failed);
            } //endfor
            failedAdds.clear();
        } //endsync

        synchronized (addedTypes) {
            for (String type : addedTypes) {
                // The contains check keeps an added type from appearing twice.
                if (!jsonStringList.contains(type)) {
                    jsonStringList.add(type);
                } //endif
                syncStatusByType.put(type, "Added");
            } //endfor
            addedTypes.clear();
        } //endsync

        synchronized (removedTypes) {
            for (String type : removedTypes) {
                // Removes only the first matching entry. For example, ["ffw","bzw"] with "ffw"
                // removed becomes ["bzw"] with status "Removed".
                jsonStringList.remove(type);
                syncStatusByType.put(type, "Removed");
            } //endfor
            removedTypes.clear();
        } //endsync

        alertList = WDTGsonUtils.arrayListToJson(jsonStringList);

        // The list is saved only when the conversion gives a result; alertList is reassigned
        // either way.
        if (alertList != null) {
            WDTPrefs.setJsonArrayForKey(alertList, ADD_ALERT_PREFS_KEY);
            WDTPrefs.synchronize();
        } // endif

        // Observable ignores notifyObservers unless setChanged was called first; observers get a
        // null argument.
        setChanged();
        notifyObservers(null);

    }

    /**
     * Key used both to load the list in initialize and to save it after each sync.
     */
    static private final String ADD_ALERT_PREFS_KEY = "userAlertListArray";

}
