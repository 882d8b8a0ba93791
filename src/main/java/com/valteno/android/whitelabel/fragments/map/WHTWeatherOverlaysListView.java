/*
 * A single-choice list of weather overlay groups. refresh builds the product ids from a string
 * array resource, then adds or removes the hazards id according to the feature flag. It turns each
 * id into a display name by resource name and installs an adapter over those names.
 * productIdForIndex and setCheckedItem work only because productIds and overlayNames are kept in
 * the same order, index for index.
 */
package com.valteno.android.whitelabel.fragments.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Overlay type selection
 */
public class WHTWeatherOverlaysListView extends ListView {
    List<String> productIds;
    List<String> overlayNames;

    public WHTWeatherOverlaysListView(Context inContext, AttributeSet inAttrs) {
        super(inContext, inAttrs);
        // In the layout editor the list stays empty, because refresh needs the app's resources and
        // feature manager.
        if (!isInEditMode()) {
            refresh(inContext);
        }
    }

    public void refresh(Context inContext) {
        productIds = getMapOverlays();
        if (WHTFeatureManager.getInstance().arePolygonAlertsAllowed()) {
            if (!productIds.contains("wxopshazards")) {
                // The hazards entry is placed second. This requires the resource array to have at
                // least one entry, since add(1, …) on an empty list throws.
                productIds.add(1, "wxopshazards");
            }
        } else {
            productIds.remove("wxopshazards");
        }

        overlayNames = new ArrayList<String>();
        String overlayGroupName;
        for (String overlayGroup : productIds) {
            overlayGroupName = WDTResourceUtils.getStringByName(overlayGroup);
            overlayNames.add(overlayGroupName);
        }

        setAdapter(new ArrayAdapter<String>(inContext, R.layout.listitem_sectioned, overlayNames));
        setItemsCanFocus(false);
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    private List<String> getMapOverlays() {
        final String[] mapOverlaysArray = WDTResourceUtils.getStringArray(R.array.whtOverlayGroups);
        // The copy into an ArrayList is what allows refresh to add and remove entries. The list
        // from Arrays.asList has a fixed size.
        final List<String> mapOverlays = new ArrayList<String>(Arrays.asList(mapOverlaysArray));
        return mapOverlays;
    }

    public String productIdForIndex(int inIndex) {
        return productIds.get(inIndex);
    }

    public void setCheckedItem(String inProductCode) {
        int i = 0;
        // Matching is done on display names, not ids. If no name matches, the loop ends with i
        // equal to the list size. For example, with three names and no match, index 3 is passed to
        // setItemChecked and setSelection.
        String overlayGroupName = WDTResourceUtils.getStringByName(inProductCode);
        boolean found = false;
        for (int length = overlayNames.size(); !found && i < length; ) {
            found = overlayNames.get(i).equals(overlayGroupName);
            if (!found) {
                i++;
            }
        }
        setItemChecked(i, true);
        setSelection(i);
    }
}
