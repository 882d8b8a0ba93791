// Stand-in for the IMA SDK (an ad service, not rebuilt): plays one ad through the display container's player and reports
// its events.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsManager {

    private final String mediaUrl;
    private final AdDisplayContainer container;
    private final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<AdEvent.AdEventListener>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<AdErrorEvent.AdErrorListener>();
    private boolean done;

    private final VideoAdPlayer.VideoAdPlayerCallback callback = new VideoAdPlayer.VideoAdPlayerCallback() {
        // Play, pause and resume from the player raise no events here, whereas the IMA SDK reports
        // STARTED, PAUSED and RESUMED, and sends CONTENT_PAUSE_REQUESTED before an ad plays; these
        // listeners never get any of those.
        @Override
        public void onPlay() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onEnded() {
            if (!done) {
                done = true;
                fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
                fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
            }
        }

        @Override
        public void onError() {
            if (!done) {
                done = true;
                AdErrorEvent error = new AdErrorEvent("Ad playback failed: " + mediaUrl);
                for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                    listener.onAdError(error);
                }
            }
        }
    };

    AdsManager(String mediaUrl, AdDisplayContainer container) {
        this.mediaUrl = mediaUrl;
        this.container = container;
    }

    private void fire(AdEvent.AdEventType type) {
        AdEvent event = new AdEvent(type);
        for (AdEvent.AdEventListener listener : eventListeners) {
            listener.onAdEvent(event);
        }
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void init() {
        VideoAdPlayer player = container.getPlayer();
        if (player != null) {
            player.addCallback(callback);
            player.loadAd(mediaUrl);
            fire(AdEvent.AdEventType.LOADED);
        }
    }

    public void start() {
        VideoAdPlayer player = container.getPlayer();
        if (player != null && !done) {
            player.playAd();
        }
    }

    public void destroy() {
        done = true;
        VideoAdPlayer player = container.getPlayer();
        if (player != null) {
            player.removeCallback(callback);
        }
    }
}
