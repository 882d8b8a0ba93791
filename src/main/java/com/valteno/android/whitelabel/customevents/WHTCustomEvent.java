/*
 * Turns a JSON response holding an "events" array into lists of custom events and custom alerts,
 * and turns each event into Google Maps drawing options: a polygon built from its coordinate rings
 * and a marker drawn as a coloured dot. activeEventsForOwner fetches the JSON for an owner through
 * WDTPushManager and parses it both ways. getActiveCustomEventsForOwner chains onto it to map
 * every returned event to its polygon and marker. All marker icons share one static bitmap, canvas
 * and paint, which are created on the first marker and redrawn for each event before being copied.
 */
package com.valteno.android.whitelabel.customevents;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.utils.WDTBitmapUtils;
import com.valteno.android.utils.WDTColorUtils;
import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.utils.WDTGsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class WHTCustomEvent {

    /**
     * Receives the parsed events and alerts; both lists are null when the response has no "events"
     * array.
     */
    public static interface WHTCustomEventsCallback {
        public void onResponse(ArrayList<WDTCustomEvent> inEvents, ArrayList<WDTCustomAlert> inAlerts);
    }

    /**
     * Receives polygon and marker options, each mapped back to the event it was built from, plus
     * the full event and alert lists as parsed.
     */
    public static interface WHTCustomEventsPolygonsCallback {
        public void onResponse(HashMap<PolygonOptions, WDTCustomEvent> inPolygons,
                               HashMap<MarkerOptions, WDTCustomEvent> inMarkers,
                               ArrayList<WDTCustomEvent> inOriginalEvents,
                               ArrayList<WDTCustomAlert> inAlerts);
    }

    /**
     * Shared scratch bitmap that is redrawn for every marker; it stays null until
     * initIconResources runs.
     */
    private static Bitmap iconBitmap;
    private static Canvas iconCanvas;
    private static Paint iconPaint;

    static void initIconResources() {
        // Side length of the square icon, from WDTDeviceUtils.devicePixelsToPixels(20.0f),
        // truncated to int for the bitmap.
        float density = WDTDeviceUtils.devicePixelsToPixels(20.0f);
        iconBitmap = WDTBitmapUtils.createBitmap((int) density, (int) density, Bitmap.Config.ARGB_8888);
        iconCanvas = new Canvas(iconBitmap);
        iconPaint = new Paint();
        // Fill style makes drawOval paint a solid disc rather than an outline.
        iconPaint.setStyle(Paint.Style.FILL);
    }

    public static ArrayList<WDTCustomEvent> getCustomEventsWithDictionary(JsonObject inDictionary) {
        // Returns null, not an empty list, when the key is missing, so callers can tell an absent
        // array from an empty one.
        JsonArray eventsArray = WDTGsonUtils.arrayForKey(inDictionary, "events");
        if (eventsArray == null) {
            return null;
        } else {
            ArrayList<WDTCustomEvent> events = new ArrayList<WDTCustomEvent>();
            for (int i = 0; i < eventsArray.size(); i++) {
                // Entries that are not JSON objects come back null and are skipped.
                JsonObject eventObj = WDTGsonUtils.objectFromArrayAtIndex(eventsArray, i);
                if (eventObj != null) {
                    // A constructor failure on one entry is logged and only that entry is dropped,
                    // so the rest of the array still parses.
                    try {
                        WDTCustomEvent newAlert = new WDTCustomEvent(eventObj);

                        if (newAlert != null) {
                            events.add(newAlert);
                        }
                    } catch (final Exception e) {
                        WDTDebugUtils.log(e);
                    }
                }

            }

            return events;
        }
    }

    public static ArrayList<WDTCustomAlert> getCustomAlertsWithDictionary(JsonObject inDictionary) {
        // Reads the same "events" array as getCustomEventsWithDictionary, so each entry is parsed
        // once as an event and once as an alert. Failures are dropped separately in each method,
        // so the two lists need not line up index by index.
        JsonArray eventsArray = WDTGsonUtils.arrayForKey(inDictionary, "events");
        if (eventsArray == null) {
            return null;
        } else {
            ArrayList<WDTCustomAlert> events = new ArrayList<WDTCustomAlert>();
            for (int i = 0; i < eventsArray.size(); i++) {
                JsonObject eventObj = WDTGsonUtils.objectFromArrayAtIndex(eventsArray, i);
                if (eventObj != null) {
                    try {
                        WDTCustomAlert newAlert = new WDTCustomAlert(eventObj);

                        // The entry's "id" string is copied onto the alert as its event id, which
                        // ties it to the event built from the same entry.
                        newAlert.setEventId(WDTGsonUtils.stringForKey(eventObj, "id"));

                        if (newAlert != null) {
                            events.add(newAlert);
                        }
                    } catch (final Exception e) {
                        WDTDebugUtils.log(e);
                    }
                }
            }

            return events;
        }
    }

    public static PolygonOptions polygonWithPolygonCoordinates(ArrayList<ArrayList<LatLng>> inCoords) {

        // An empty ring list yields null; a null list would throw.
        if (inCoords.size() == 0) {
            return null;
        }

        // The first ring is the outer boundary and every later ring becomes a hole: for [outer,
        // h1, h2], outer is the outline and h1 and h2 are two holes.
        ArrayList<LatLng> outerRing = inCoords.get(0);

        PolygonOptions options;
        if (inCoords.size() == 1) {
            options = WHTCustomEvent.polygonWithLinearRingCoordinates(outerRing);
        } else {
            options = WHTCustomEvent.polygonWithLinearRingCoordinates(outerRing);
            for (int i = 1; i < inCoords.size(); i++) {
                options.addHole(inCoords.get(i));
            }
        }

        return options;
    }

    /**
     * Applies default styling: a 2 pixel red stroke at z-index 200. polygonWithCustomEvent later
     * replaces the stroke colour.
     */
    public static PolygonOptions polygonWithLinearRingCoordinates(ArrayList<LatLng> inCoords) {
        PolygonOptions mapPolygon = new PolygonOptions();
        mapPolygon.addAll(inCoords);
        mapPolygon.strokeWidth(2.0f);
        mapPolygon.strokeColor(Color.RED);
        mapPolygon.zIndex(200);
        return mapPolygon;
    }

    public static MarkerOptions markerWithCustomEvent(WDTCustomEvent inEvent) {
        // Hidden events get no marker.
        if (inEvent.isHidden()) {
            return null;
        }

        LatLng origin = new LatLng(0, 0);
        // The marker sits on the first point of the outer ring, or at latitude 0, longitude 0 when
        // there are no rings or the first ring is empty.
        LatLng centroid = inEvent.getPolygonCoords().size() > 0 && inEvent.getPolygonCoords().get(0).size() > 0 ? inEvent.getPolygonCoords().get(0).get(0) : origin;

        // The snippet is the expiry time relative to the moment this marker is built.
        String expiresText = WDTDateUtils.expireRelativeToCurrentTime(inEvent.getExpireTime().timeInMillis());

        int eventColor = WDTColorUtils.colorFromString(inEvent.getColorString());

        // The shared icon resources are created on the first marker request.
        if (WHTCustomEvent.iconBitmap == null) {
            WHTCustomEvent.initIconResources();
        }
        WHTCustomEvent.iconPaint.setColor(eventColor);
        // The oval fills the whole bitmap, giving a circle in the event's colour.
        WHTCustomEvent.iconCanvas.drawOval(new RectF(0, 0, WHTCustomEvent.iconBitmap.getWidth(), WHTCustomEvent.iconBitmap.getHeight()), WHTCustomEvent.iconPaint);

        // A copy is taken because the shared bitmap is redrawn for the next event; each descriptor
        // keeps its own immutable snapshot.
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(WHTCustomEvent.iconBitmap.copy(Bitmap.Config.ARGB_8888, false));

        // Anchor (0.5, 0.5) centres the dot on the position instead of the default bottom centre.
        MarkerOptions marker = new MarkerOptions().title(inEvent.getDisplayName()).snippet(expiresText).position(centroid).icon(icon).anchor(0.5f, 0.5f);
        return marker;
    }

    public static PolygonOptions polygonWithCustomEvent(WDTCustomEvent inEvent) {

        // Events that have no coordinate rings, or that are marked hidden, get no polygon.
        if (inEvent.getPolygonCoords().size() == 0 || inEvent.isHidden()) {
            return null;
        }

        PolygonOptions fencePolygon = WHTCustomEvent.polygonWithPolygonCoordinates(inEvent.getPolygonCoords());

        int eventColor = WDTColorUtils.colorFromString(inEvent.getColorString());

        fencePolygon.strokeColor(eventColor);
        // The fill keeps the event's RGB with a tenth of its alpha, truncated: an opaque colour
        // (alpha 255) fills at alpha 25, while the stroke uses the full colour.
        fencePolygon.fillColor(Color.argb((int) (Color.alpha(eventColor) * 0.1), Color.red(eventColor), Color.green(eventColor), Color.blue(eventColor)));

        return fencePolygon;
    }

    public static void activeEventsForOwner(String inOwner, final WHTCustomEventsCallback inBlock) {
        // With no callback, the request is never made.
        if (inBlock != null) {
            WDTPushManager.getInstance().readCustomEventsForOwner(inOwner, new WDTPushManager.WDTPushCallback() {
                @Override
                public void onResponse(JsonObject inJson, IOException inResult) {
                    // On an I/O error or a null body, the callback is not invoked at all.
                    if (inResult == null && inJson != null) {
                        ArrayList<WDTCustomEvent> events = WHTCustomEvent.getCustomEventsWithDictionary(inJson);
                        ArrayList<WDTCustomAlert> alerts = WHTCustomEvent.getCustomAlertsWithDictionary(inJson);
                        inBlock.onResponse(events, alerts);
                    }
                }
            });
        }
    }

    public static void getActiveCustomEventsForOwner(String inOwner, final WHTCustomEventsPolygonsCallback inBlock) {
        // The request is always issued, because the inner callback is never null; inBlock is
        // checked only once the results are ready.
        WHTCustomEvent.activeEventsForOwner(inOwner, new WHTCustomEventsCallback() {
            @Override
            public void onResponse(ArrayList<WDTCustomEvent> inEvents, ArrayList<WDTCustomAlert> inAlerts) {
                ArrayList<PolygonOptions> polygons = new ArrayList<PolygonOptions>();
                HashMap<PolygonOptions, WDTCustomEvent> eventsForPolygons = new HashMap<PolygonOptions, WDTCustomEvent>();
                HashMap<MarkerOptions, WDTCustomEvent> eventsForMarkers = new HashMap<MarkerOptions, WDTCustomEvent>();
                // A null event list is treated as empty here, but the original, possibly null,
                // list is still passed on.
                for (WDTCustomEvent event : inEvents != null ? inEvents : new ArrayList<WDTCustomEvent>()) {
                    PolygonOptions polygon = WHTCustomEvent.polygonWithCustomEvent(event);
                    if (polygon != null) {
                        eventsForPolygons.put(polygon, event);
                    }
                    MarkerOptions marker = WHTCustomEvent.markerWithCustomEvent(event);
                    if (marker != null) {
                        eventsForMarkers.put(marker, event);
                    }
                }
                if (inBlock != null) {
                    inBlock.onResponse(eventsForPolygons, eventsForMarkers, inEvents, inAlerts);
                }
            }
        });
    }
}
