/*
 * Lets a map dialog read the base layer, map type, overlay transparency and social-report state,
 * and report its dismissal.
 */
package com.valteno.android.whitelabel.fragments.map;

import android.content.DialogInterface;

public interface WHTMapDialogInterface {
    boolean hasSocialReports();

    String getBaseLayer();

    int getMapType();

    float getOverlayTransparency();

    void onDismiss(final DialogInterface dialog);
}
