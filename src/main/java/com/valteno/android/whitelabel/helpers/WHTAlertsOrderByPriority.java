/*
 * Orders alerts by the position of their type string in the alert_priority string array resource,
 * so a lower index sorts first. The array is read once per comparator instance in the constructor
 * and copied into a list for indexOf lookups.
 */
package com.valteno.android.whitelabel.helpers;

import com.valteno.android.location.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.whitelabel.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class WHTAlertsOrderByPriority implements Comparator {

    ArrayList<String> priorityOrder = null;

    public WHTAlertsOrderByPriority() {

        String[] finalArray = WDTResourceUtils.getStringArray(R.array.alert_priority);
        priorityOrder = new ArrayList<>(Arrays.asList(finalArray));
    }

    @Override
    public int compare(Object lhs, Object rhs) {

        // The raw Comparator casts both sides, so comparing anything other than WDTAlert objects
        // throws ClassCastException.
        WDTAlert alert1 = (WDTAlert)lhs;
        WDTAlert alert2 = (WDTAlert)rhs;

        String phenomenon1 = alert1.type();
        String phenomenon2 = alert2.type();

        // A type missing from the array gets index -1, so it sorts ahead of every listed type.
        // Alerts with equal indexes compare as 0.
        int sort1 = priorityOrder.indexOf(phenomenon1);
        int sort2 = priorityOrder.indexOf(phenomenon2);

        if (sort1 < sort2) {
            return -1;
        }

        if (sort1 > sort2) {
            return 1;
        }

        return 0;
    }
}
