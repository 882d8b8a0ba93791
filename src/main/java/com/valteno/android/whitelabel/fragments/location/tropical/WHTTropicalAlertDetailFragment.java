/*
 * Tropical variant of the custom alert detail screen: it keeps the inherited layout and swaps in a
 * zoom level, a source for the alert text and a map overlay. The text is fetched asynchronously by
 * event key and alertable location id, and handed to buildAlertText when the reply arrives. The
 * overlay is the swarm overlay for one fixed group.
 */
package com.valteno.android.whitelabel.fragments.location.tropical;

import com.google.gson.JsonObject;
import com.valteno.android.googlemapslib.WDTSwarmManager;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.fragments.location.customAlert.WHTCustomAlertDetailFragment;

import java.io.IOException;

public class WHTTropicalAlertDetailFragment
extends WHTCustomAlertDetailFragment
{
    public static WHTTropicalAlertDetailFragment newInstance(WDTCustomAlert inAlert, WDTLocation inLocation) {
        WHTTropicalAlertDetailFragment fragment = new WHTTropicalAlertDetailFragment();

        // The alert and location reach the fragment through the inherited initialize, not through
        // constructor arguments.
        fragment.initialize(inAlert, inLocation);

        return fragment;
    }

    protected float getMapZoom() {
        // Fixed Google Maps zoom level; at 5 the camera shows a wide region rather than a single
        // town.
        return 5.0f;
    }

    protected void setupTextView() {
        // Without all three values no request is made, and no alert text is built.
        if (mCustomAlert != null && mCustomAlert.eventKey() != null && mCustomAlert.alertableLocationId() != null) {
            // Only the "text" part of the active event is requested.
            String arPartNames[] = {"text"};

            WDTPushManager.getInstance().readActiveEventKey(mCustomAlert.eventKey(), mCustomAlert.alertableLocationId(), arPartNames,
                new WDTPushManager.WDTPushCallback() {
                    public void onResponse(JsonObject inJson, IOException inResult) {
                        // A failed read or a null reply is dropped, which leaves the text as it
                        // was.
                        if (inJson != null && inResult == null) {
                            JsonObject object = WDTGsonUtils.objectForKey(inJson, "activeEvent");

                            if (object != null) {
                                String text = WDTGsonUtils.stringForKey(object, "text");

                                // Runs before the null check, so replaceAll receives whatever
                                // stringForKey returned; only a non-null result reaches
                                // buildAlertText.
                                text = WDTStringUtils.replaceAll(text, "\\n", "\n");

                                if (text != null) {
                                    buildAlertText(text);
                                }
                            }
                        }
                    }
                });
        }
    }

    protected void addOverlay() {
        if (mCustomAlert.type() != null) {
            // removeOverlay runs before the map check, so the previous overlay is cleared even
            // when no new one gets assigned.
            removeOverlay();

            if (mGoogleMap != null) {
                // The group name is fixed, so every alert with a non-null type gets the same track
                // overlay.
                mSwarmOverlay = WDTSwarmManager.getInstance().overlayForGroup("hurricanetracks");
            }
        }
    }
}
