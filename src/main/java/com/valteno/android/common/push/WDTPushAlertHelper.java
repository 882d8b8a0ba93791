/*
 * Collects helpers around WDTPushAlert: turning its sound name into a raw resource URI and playing
 * it, matching it to a saved or current location, checking payload shape, and reading an alert
 * back from a launch intent. The remaining methods build test payloads for lightning, all-clear,
 * heavy rain and media alerts. They post them either as a local notification through
 * WDTGooglePushService or as a message to the cloud messaging send endpoint. Both posting paths
 * run only in develop mode and share the alertPosted flag, so only the first test post in a
 * process goes out.
 */
package com.valteno.android.common.push;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.networking.WDTHttpHelper;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.utils.WDTBuildInfo;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.utils.WDTStringUtils;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.Locale;

/**
 * Helper methods for push alerts, including test notifications for debugging.
 */
public class WDTPushAlertHelper {
    /**
     * Set by the first test post, local or remote; no shown code clears it.
     */
    private static boolean alertPosted = false;

    public static Uri getAudioUri(WDTPushAlert inPushAlert) {
        if (inPushAlert == null) {
            return null;
        }

        // Sound names are matched in lower case, and a missing sound means no custom sound URI.
        String sound = (inPushAlert.getSound() != null) ? inPushAlert.getSound().toLowerCase(Locale.ROOT) : null;
        if (sound == null) {
            return null;
        }

        // Example: "111" becomes "a11"; Android resource names cannot begin with a digit.
        if (sound.equals("111")) {
            sound = "a11";
        }
        if (sound.equals("222")) {
            sound =  "a22";
        }

        final String packageName = WDTPlatformUtils.getPackageName();
        return Uri.parse("android.resource://" + packageName + "/raw/" + sound);
    }

    public static void playAlertSound(WDTPushAlert inPushAlert) {
        if (inPushAlert == null) {
            return;
        }

        Uri audioUri = getAudioUri(inPushAlert);
        if (audioUri == null) {
            return;
        }

        Context context = WDTResourceUtils.appContext();
        if (context == null) {
            return;
        }

        // create returns null when the URI cannot be opened, and then nothing plays.
        MediaPlayer player = MediaPlayer.create(context, audioUri);
        if (player != null) {
            // Releases the player once playback ends, since no other reference to it is kept.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
    }


    public static WDTLocation getLocationForPushAlert(WDTPushAlert inPushAlert) {
        if (inPushAlert == null) {
            return null;
        }

        WDTLocation location;

        // Custom and lightning alerts carry a location id. It is matched first against the device
        // location, then against each static location in order.
        if (inPushAlert.getAlertCategory() == WDTPushAlert.Category.CUSTOM || inPushAlert.getAlertCategory() == WDTPushAlert.Category.LIGHTNING) {
            String locationId = inPushAlert.getLocationId();
            String deviceLocationId;
            location = WDTLocationManager.getInstance().getCurrentLocation();
            deviceLocationId = location != null ? location.getIdentifier() : null;

            if (location != null && deviceLocationId != null && locationId.equals(deviceLocationId)) {
                return location;
            }

            for (WDTLocation l : WDTLocationManager.getInstance().getStaticLocations()) {
                if (l.getIdentifier() != null && l.getIdentifier().equals(locationId))
                    return l;
            }

            // If no location has that id, the result is null.
            return null;

        } else if (inPushAlert.getAlertCategory() == WDTPushAlert.Category.WWA) {
            String tileId = inPushAlert.getTileId();
            if (WDTStringUtils.isEmpty(tileId)) {
                return null;
            }

            // A WWA should be for a static location
            // If not returned, check against device location
            location = WDTLocationManager.getInstance().getLocationForTile(tileId);
            if (location == null) {
                location = WDTLocationManager.getInstance().getCurrentLocation();
                if (location == null || !location.getTile().equals(tileId)) {
                    return null;
                }
            }
            return location;
        }
        // Any other category has no location.
        return null;
    }

    public static boolean isPayloadValid(String inPayload) {
        if (!WDTStringUtils.isValid(inPayload)) {
            return false;
        }

        JsonObject payload = WDTGsonUtils.jsonObjectFromString(inPayload);
        if (payload == null) {
            return false;
        }

        // Two shapes are accepted: an "aps" object whose alert has a non-empty body, or a flat
        // object with type, body and locationId all valid. The media test payload passes through
        // "aps", and the lightning test payload through the flat branch.
        JsonObject apsDict = WDTGsonUtils.objectForKey(payload, "aps");
        // When "aps" is present, the flat keys are never checked.
        if (apsDict != null) {
            JsonObject aps = WDTGsonUtils.objectForKey(apsDict, "alert");
            return aps != null && WDTStringUtils.isValid(WDTGsonUtils.stringForKey(aps, "body"));
        }

        String type = WDTGsonUtils.stringForKey(payload, "type");
        String body = WDTGsonUtils.stringForKey(payload, "body");
        String locationId = WDTGsonUtils.stringForKey(payload, "locationId");

        return WDTStringUtils.isValid(type) && WDTStringUtils.isValid(body) && WDTStringUtils.isValid(locationId);
    }

    public static boolean isMediaAlert(WDTPushAlert inPushAlert) {
        String sound = inPushAlert.getSound();
        String alertType = inPushAlert.getAlertType();
        // Calling equals on the constant keeps a null sound or type from throwing.
        return ("qqq.aiff".equals(sound) || "qqq".equals(alertType));
    }

    public static void postLocalNotification(Context inContext, String inPayload) {
        // The gate is checked and set before parsing, so a payload that fails to parse still uses
        // up the one allowed post.
        if (!alertPosted && WDTBuildInfo.DEVELOP_MODE) {
            alertPosted = true;
            WDTPushAlert pushAlert = WDTPushAlert.pushAlertFromNotificationPayload(inPayload);
            WDTGooglePushService.postLocalNotificationForAlert(inContext, pushAlert);
        }
    }

    /**
     * Post notification to Google Cloud Messaging
     * @param inBrowserApiKey "Browser API Key" of application
     * @param inPushToken target device token
     * @param inPayload message payload
     */
    public static void postRemoteNotification(final String inBrowserApiKey, String inPushToken, String inPayload) {
        if (!alertPosted && WDTBuildInfo.DEVELOP_MODE) {
            alertPosted = true;

            // The JSON body holds registration_ids with the one token, and data with the payload
            // under the same "payload" key that onMessageReceived reads.
            Request.Builder reqBuilder = new Request.Builder();
            String gcmEndpoint = "https://android.googleapis.com/gcm/send";

            reqBuilder.url(gcmEndpoint);
            reqBuilder.addHeader("Content-type", "application/json");
            // The key is sent in the "key=" form of the Authorization header.
            reqBuilder.addHeader("Authorization", String.format("key=%s", inBrowserApiKey));

            JsonArray tokenArray = new JsonArray();
            tokenArray.add(new JsonPrimitive(inPushToken));

            JsonObject dataObject = new JsonObject();
            dataObject.addProperty(WDTGooglePushService.KEY_PAYLOAD, inPayload);

            JsonObject root = new JsonObject();
            root.add("registration_ids", tokenArray);
            root.add("data", dataObject);

            OkHttpClient client = WDTLocationManager.getInstance().httpClient();
            Request request = WDTHttpHelper.setPostBody(reqBuilder, root).build();
            final Call call = client.newCall(request);

            // Sent asynchronously, with the response handed to an empty callback, so failures are
            // not reported here.
            call.enqueue(WDTHttpHelper.emptyCallback(request));
        }
    }

    public static void postMediaAlertLocalNotification(Context inContext) {
        // Uses the "aps" shape with sound "qqq.aiff", which isMediaAlert recognizes.
        final String mediaAlertPayload = "{\"aps\":{\"alert\":{\"action-loc-key\":\"View\",\"body\":\"Media Alert Test...\",\"alertid\":735},\"sound\":\"qqq.aiff\"}}";
        postLocalNotification(inContext, mediaAlertPayload);
    }

    public static void postMediaAlertRemoteNotification(String inBrowserApiKey, String inPushToken) {
        final String mediaAlertPayload = "{\"aps\":{\"alert\":{\"action-loc-key\":\"View\",\"body\":\"Media Alert Test...\",\"alertid\":735},\"sound\":\"qqq.aiff\"}}";
        postRemoteNotification(inBrowserApiKey, inPushToken, mediaAlertPayload);
    }

    public static void postLightningLocalNotification(Context inContext, WDTLocation inLocation) {
        postLocalNotification(inContext, lightningAlertPayload(inLocation));
    }

    public static void postLightningRemoteNotification(String inBrowserApiKey, String inPushToken, WDTLocation inLocation) {
        postRemoteNotification(inBrowserApiKey, inPushToken, lightningAlertPayload(inLocation));
    }

    public static void postLightningAllClearLocalNotification(Context inContext, WDTLocation inLocation) {
        postLocalNotification(inContext, lightningAllClearPayload(inLocation));
    }

    public static void postLightningAllClearRemoteNotification(String inBrowserApiKey, String inPushToken, WDTLocation inLocation) {
        postRemoteNotification(inBrowserApiKey, inPushToken, lightningAllClearPayload(inLocation));
    }

    private static String lightningAlertPayload(WDTLocation inLocation) {
        // Longitude comes before latitude in lonlat, and %f writes each with six decimals.
        final String fmt = "{\"lonlat\":[%f,%f],\"locationId\":\"%s\",\"type\":\"ltg\",\"body\":\"Lightning has been detected near %s\",\"sound\":\"ltg.aiff\"}";
        return String.format(
                fmt,
                inLocation.getLongitude(),
                inLocation.getLatitude(),
                inLocation.getIdentifier(),
                inLocation.getName());
    }

    private static String lightningAllClearPayload(WDTLocation inLocation) {
        final String fmt = "{\"lonlat\":[%f,%f],\"locationId\":\"%s\",\"type\":\"ltgac\",\"body\":\"All clear for lightning near %s\",\"sound\":\"ltgac.aiff\"}";
        return String.format(
                fmt,
                inLocation.getLongitude(),
                inLocation.getLatitude(),
                inLocation.getIdentifier(),
                inLocation.getName());
    }

    public static void postHeavyRainLocalNotification(Context inContext, WDTLocation inLocation, int inEventId) {
        postLocalNotification(inContext, heavyRainAlertPayload(inLocation, inEventId));
    }

    public static void postHeavyRainRemoteNotification(String inBrowserApiKey, String inPushToken, WDTLocation inLocation, int inEventId) {
        postRemoteNotification(inBrowserApiKey, inPushToken, heavyRainAlertPayload(inLocation, inEventId));
    }

    private static String heavyRainAlertPayload(WDTLocation inLocation, int inEventId) {
        // The location id and name go in as quoted strings, while eventId is written as a bare
        // JSON number.
        final String fmt = "{\"locationId\":\"%s\",\"type\":\"wdt-custom\",\"customType\":\"HEAVY_RAIN\",\"body\":\"Heavy Rain Event for %s\",\"sound\":\"HEAVY_RAIN.aiff\",\"eventId\":%d}";
        return String.format(
                fmt,
                inLocation.getIdentifier(),
                inLocation.getName(),
                inEventId);
    }

    public static WDTPushAlert getPushAlertFromIntent(Intent inIntent) {
        WDTPushAlert intentPushAlert = null;
        // Only intents carrying the push action built by createLaunchIntent are read. Any other
        // action, or a missing extra, gives null.
        if (WDTIntentUtils.fullActionName(WDTGooglePushService.GCM_ACTION).equals(inIntent.getAction())) {
            String pushAlertDescription = inIntent.getStringExtra(WDTIntentUtils.fullExtraName(WDTGooglePushService.INTENTKEY_PUSH_ALERT));
            if (pushAlertDescription != null) {
                intentPushAlert = WDTPushAlert.pushAlertFromNotificationPayload(pushAlertDescription);
            }
        }
        return intentPushAlert;
    }
}
