/*
 * Lets an Atom feed entry be placed by the map clustering library, using the inherited mLocation
 * as its position and giving no snippet text.
 */
package com.valteno.android.location.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.valteno.android.location.feeds.datamodel.atom.WDTAtomEntry;

public class WDTClusteredAtomEntry extends WDTAtomEntry implements ClusterItem {

    @Override
    public LatLng getPosition() {
        return new LatLng(mLocation.latitude, mLocation.longitude);
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
