/*
 * Models one playlist item with a failover list of play URLs: index 0 is the URL given at
 * creation, and backups are appended after it. A failure is first flagged with setPlayURLFailed
 * and takes effect only at the next updatePlayURLIndex, which moves one step and clears the flag.
 * Once the index passes the last URL, the current URL is null until resetErrorRecord starts over.
 * Only the URL methods are synchronized; the other getters and setters are plain field access.
 */
package com.jalvilix.androidsdk.player.playlist;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.VastAd;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

/**
 * One playlist item: its play URL and backup URLs, stream format, VOD or live, ad flags and extra
 * info. The current URL moves on to the next backup once it is marked failed.
 */
public class Playable {

    private static final String TAG = Playable.class.getSimpleName();

    public enum StreamFormat {
        NULL, M3U8, MP4, DASH
    }

    /**
     * A fresh random ID per instance, so two items built from the same URL still differ.
     */
    private final UUID id = UUID.randomUUID();
    private final ArrayList<URL> playURLs = new ArrayList<URL>();
    private int playURLIndex = 0;
    private boolean playURLFailed = false;
    private final StreamFormat format;
    private final boolean vod;
    private boolean ad = false;
    private boolean jalvilixVOD = false;
    private VastAd vast;
    private final Bundle extraInfo = new Bundle();
    private JalvilixPlaybackOptions playbackOptions;

    /**
     * Private; instances come from createNew, which checks the URL.
     */
    private Playable(URL url, StreamFormat format, boolean vod, JalvilixPlaybackOptions options) {
        playURLs.add(url);
        this.format = format;
        this.vod = vod;
        this.playbackOptions = options;
    }

    /**
     * The format follows the extension: m3u8, mp4 or mpd (anything else is NULL). Returns null for
     * a malformed URL.
     */
    public static Playable createNew(String url, String ext, boolean isVod, JalvilixPlaybackOptions options) {
        try {
            StreamFormat format = StreamFormat.NULL;
            // The comparison ignores case and accepts null, so ext "M3U8" gives M3U8 and a null
            // ext gives NULL.
            if ("m3u8".equalsIgnoreCase(ext)) {
                format = StreamFormat.M3U8;
            } else if ("mp4".equalsIgnoreCase(ext)) {
                format = StreamFormat.MP4;
            } else if ("mpd".equalsIgnoreCase(ext)) {
                format = StreamFormat.DASH;
            }
            return new Playable(new URL(url), format, isVod, options);
        } catch (MalformedURLException e) {
            AnvtLog.e(TAG, "Invalid play URL: " + url);
            return null;
        }
    }

    // Play URLs
    // -----------------------------------------------------------------------------------------

    /**
     * Null once every URL has failed.
     */
    public synchronized URL getCurrentPlayURL() {
        // For example, with one URL and one backup, two failures move the index to 2 and this
        // returns null.
        return playURLIndex < playURLs.size() ? playURLs.get(playURLIndex) : null;
    }

    public synchronized void setCurrentPlayUrl(URL url) {
        if (playURLIndex < playURLs.size()) {
            // Replaces the URL in its slot without touching the index or the failure flag. Does
            // nothing when every URL has failed.
            playURLs.set(playURLIndex, url);
        }
    }

    public synchronized int getNumPlayURLs() {
        // Counts every URL, including those already passed over.
        return playURLs.size();
    }

    public synchronized void addBackupPlayURL(URL url) {
        playURLs.add(url);
    }

    /**
     * Moves to the next URL when the current one has failed.
     */
    public synchronized void updatePlayURLIndex() {
        if (playURLFailed) {
            // The flag is cleared, so another call without a new failure does not skip a second
            // URL.
            playURLIndex++;
            playURLFailed = false;
        }
    }

    public synchronized void setPlayURLFailed(boolean failed) {
        playURLFailed = failed;
    }

    /**
     * Starts again from the first URL.
     */
    public synchronized void resetErrorRecord() {
        playURLIndex = 0;
        playURLFailed = false;
    }

    // Item
    // -----------------------------------------------------------------------------------------

    public StreamFormat getFormat() {
        return format;
    }

    public boolean isVod() {
        return vod;
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    public boolean isJalvilixVOD() {
        return jalvilixVOD;
    }

    public void setJalvilixVOD(boolean jalvilixVOD) {
        this.jalvilixVOD = jalvilixVOD;
    }

    public VastAd getVast() {
        return vast;
    }

    public boolean isVastAd() {
        return vast != null;
    }

    public boolean isVpaidAd() {
        return vast != null && vast.isVpaid();
    }

    public int getAdDuration() {
        // 0 when the item has no VAST; otherwise whatever the VAST reports.
        return vast == null ? 0 : vast.getDuration();
    }

    public Bundle getExtraInfo() {
        // Returns the live bundle itself, so a key a caller puts here, such as captionUrl, is what
        // getCaptionUrl reads.
        return extraInfo;
    }

    public UUID getID() {
        return id;
    }

    public String getCaptionUrl() {
        // Null when no caption URL was put into the extra info.
        return extraInfo.getString("captionUrl");
    }

    public JalvilixPlaybackOptions getJalvilixPlaybackOptions() {
        return playbackOptions;
    }

    public void setJalvilixPlaybackOptions(JalvilixPlaybackOptions options) {
        playbackOptions = options;
    }
}
