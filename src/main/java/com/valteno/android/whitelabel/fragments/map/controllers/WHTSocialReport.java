/*
 * Wraps a cell journalist feed entry as a map cluster item. Display fields are pulled from JSON
 * metadata in the entry's description, and the author name and thumbnail link from the entry
 * itself. isValid accepts only entries that have a location and were published less than a day
 * ago. Title and snippet are always null, and the position comes from the inherited location.
 */
package com.valteno.android.whitelabel.fragments.map.controllers;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.maps.android.clustering.ClusterItem;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.location.feeds.datamodel.atom.WDTCellJournalistItem;
import com.valteno.android.location.maps.WDTMapHelper;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTResourceUtils;

public class WHTSocialReport extends WDTCellJournalistItem implements ClusterItem {
    private String conditionName;
    private int conditionIconResId;
    private String temperature;
    private String locationName;
    private String caption;
    private String thumbnailUrl;
    private String authorName;


    public static boolean isValid(WDTCellJournalistItem inEntry) {
        WDTDate now = WDTDate.now();

        boolean hasLocation = (inEntry.getLocation() != null);
        // Strictly under one day: an entry published 25 hours ago is rejected.
        boolean isRecent = (now.millisSinceDate(inEntry.getPublished()) < WDTDate.MILLIS_PER_DAY);
        return (hasLocation && isRecent);
    }

    public WHTSocialReport(WDTCellJournalistItem inEntry) {
        super(inEntry);


        JsonObject metadata = inEntry.jsonFromDescription();
        // Without metadata, the text fields (temperature included) stay null and the icon id stays
        // 0. Only when metadata exists does a missing temperature become an empty string.
        if(metadata != null) {
            locationName = WDTGsonUtils.stringForKey(metadata, "locationName");
            conditionName = WDTGsonUtils.stringForKey(metadata, "conditionName");
            temperature = WDTGsonUtils.stringForKey(metadata, "temperature");
            caption = WDTGsonUtils.stringForKey(metadata, "caption");

            String iconName = WDTGsonUtils.stringForKey(metadata, "conditionIconName");
            // An entry that names no icon gets the clear_day icon.
            if(iconName == null) iconName = "clear_day";

            // The drawable name is built from the icon name; "clear_day" becomes
            // "wxcond_flat_clear_day".
            conditionIconResId = WDTResourceUtils.getResourceIdByName(String.format("wxcond_flat_%s", iconName), "drawable");

            // Append degree symbol
            temperature = (temperature != null ? temperature.concat("\u00b0") : "");
        }

        // Set author name
        authorName = inEntry.getAuthor().getName();

        // Set thumbnail url
        thumbnailUrl = inEntry.getMediaLinkByType("thumbnail");
    }




    /*** ClusterItem methods **************************************************/

    @Override
    public String getTitle() {return null;}
    @Override
    public String getSnippet() {return null;}



    /*** Data methods **********************************************************/

    public String getTemperature() {
        return temperature;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getConditionName() {
        return conditionName;
    }

    public int getConditionIconResId() {
        return conditionIconResId;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getCaption() {
        return caption;
    }

    public String getThumbnailUrlString() {
        return thumbnailUrl;
    }

    @Override
    public com.google.android.gms.maps.model.LatLng getPosition() {
        // The position is converted from the location inherited from the wrapped entry, which
        // isValid requires to be present.
        return WDTMapHelper.convertPosition(mLocation);
    }
}
