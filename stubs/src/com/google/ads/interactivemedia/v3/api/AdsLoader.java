// Stand-in for the IMA SDK (an ad service, not rebuilt): GETs the ad tag (through the server setting) and takes the first
// MediaFile of its VAST as the ad; no MediaFile is an ad error. Listeners are called on the main thread.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.jalvilix.androidsdk.util.JalvilixNetwork;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdsLoader {

    private static final Pattern MEDIA_FILE = Pattern.compile("<MediaFile[^>]*>\\s*(?:<!\\[CDATA\\[)?\\s*([^<\\]\\s]+)", Pattern.CASE_INSENSITIVE);

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<AdsLoadedListener>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<AdErrorEvent.AdErrorListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void removeAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.remove(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.remove(listener);
    }

    public void requestAds(final AdsRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String vast = JalvilixNetwork.wgetText(request.getAdTagUrl(), 1);
                Matcher matcher = vast == null ? null : MEDIA_FILE.matcher(vast);
                // Only the text of the first MediaFile tag is taken; wrapper redirects are not
                // followed and no media file is chosen by type or bitrate, unlike the IMA SDK,
                // which resolves wrappers and picks a suitable file.
                final String mediaUrl = matcher != null && matcher.find() ? matcher.group(1) : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaUrl == null) {
                            AdErrorEvent error = new AdErrorEvent("No ad for " + request.getAdTagUrl());
                            for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                                listener.onAdError(error);
                            }
                        } else {
                            AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(mediaUrl, request.getAdDisplayContainer()));
                            for (AdsLoadedListener listener : loadedListeners) {
                                listener.onAdsManagerLoaded(event);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * No ad follows the content.
     */
    public void contentComplete() {
    }
}
