/*
 * Declares one method through which implementers hand out a list of WDTLocation objects.
 */
package com.valteno.android.location;

import java.util.List;

public interface WDTLocationListProvider {
    List<WDTLocation> getStaticLocations();
}
