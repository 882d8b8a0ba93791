/*
 * Coordinates playback of a playlist of Playable items by owning a set of BasePlayer components,
 * passing lifecycle calls (start, stop, reset, close) to all of them, and offering SDK video and
 * internal events to ordered listener lists until one handles it. loadPlaylist resets state and
 * then either asks the DFP ad player to request ads, whose AdPlaybackHandler later inserts the ad
 * and starts playback, or goes straight to playNextItemInPlaylist. That method picks the next
 * item, resolves its URL and calls playNextBlock to prepare the media player. Events arriving at
 * onVideoEvent drive the rest: VIDEO_PREPARED starts playback and publishes ad info, VIDEO_ENDED
 * advances the playlist, retryable live errors trigger URL failover, and Chromecast events swap
 * the media player. Seek and go-live requests are published as internal events and are carried out
 * in onInternalEvent.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.data.DataEvents;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.JalvilixSDKException;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilitiyChromecastFunctions;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VideoSession handles media playback lifecycle.
 */
public final class VideoSession extends BasePlayer implements DataEvents.InternalEventListener, JalvilixGlobals.JalvilixVideoEventListener {

    private static final String logTag = VideoSession.class.getSimpleName();

    /**
     * The item now playing, set only by playNextItemInPlaylist and cleared by reset; most handlers
     * test it for null because reset and close clear it.
     */
    private Playable currentPlayable;
    /**
     * Stored by loadPlaylist and not cleared by reset; the REQUEST_TOGGLE_PP error reload passes
     * it again, and onAdLoad copies its playback options onto an inserted ad.
     */
    private Playable requestedPlayable;
    /**
     * Stays -1 until playNextBlock stamps it just before prepare. VIDEO_PREPARED reports now
     * minus this value as "loadingDelay", so starting at 1000 and preparing at 3500 gives 2500 ms.
     */
    private long loadStartTime = -1;
    /**
     * Last whole second counted from VIDEO_PLAYHEAD timestamps, used to tell one-second steps of
     * playback from jumps.
     */
    private long playheadSeconds = 0;

    /**
     * Set by pause() and resume() only when the media player reports success; VIDEO_PREPARED reads
     * it to hold back the start, and VIDEO_STARTED pauses again while it is true.
     */
    private boolean paused;
    /**
     * -1 means nothing has played yet. playNextItemInPlaylist increments before reading, so the
     * first call plays index 0.
     */
    private int playlistIndex;
    /**
     * Replaced by loadPlaylist and set to null by reset; EVENT_AD_FREE_POD and onAdLoad change it
     * in place, and playNextItemInPlaylist locks it while reading an entry.
     */
    private ArrayList<Playable> playlist;
    private AdInfo adInfo;

    /**
     * Weak, so the session does not keep the context alive; get() can return null, which the
     * dialog handler checks before starting an activity.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<JalvilixPlayerUI> uiRef;	// Using weak references for activity related activities
    /**
     * Every part of the player, in insertion order; resetComponents, onStart, onStop and close
     * walk it, and swapMediaPlayer removes the old player and appends the new one.
     */
    private ArrayList<BasePlayer> components;
    /**
     * Offered each video event in insertion order; the first listener that returns true stops the
     * walk, so order decides priority.
     */
    private ArrayList<JalvilixGlobals.JalvilixVideoEventListener> videoEventListeners;
    /**
     * Same first-true-wins rule as videoEventListeners, for internal events.
     */
    private ArrayList<DataEvents.InternalEventListener> internalEventListeners;

    // Multi media player components
    private MediaPlayerBase mediaPlayer;
    private PlayerUIManager uiManager;
    private ControlStateHandler controlStateHandler;
    private PlaybackStateTracker playbackStateTracker;
    private MetadataHandler metadataHandler;
    /**
     * Stays null unless Chromecast is active in the config, in which case it is built on the
     * control bar's cast button.
     */
    private JalvilixCastManager castManager;
    private VastHandler vastHandler;
    private VpaidAdHandler vpaidHandler;
    /**
     * Stays null unless the dfp plugin and the IMA SDK flag are both enabled; loadPlaylist then
     * hands playback start to its ad request.
     */
    private AdPlayer dfpAdManager;

    /**
     * Filled from STREAMINFO_AD_STARTED and reported by getVideoStatus only while the current
     * item is an ad. reset() replaces it with zeros.
     */
    private class AdInfo {
        /**
         * Copied from the "numAds", "seq" and "podDuration" extras of STREAMINFO_AD_STARTED; the
         * duration is read as an int and kept as a long.
         */
        int numAds;
        int adIndex;
        long adPodDuration;
    }

    /**
     * Only nativePlayer is used in this class, as the "playerType" of getVideoStatus.
     */
    public enum PlayerType {
        nativePlayer, chromecast
    }

    /**
     * String values for the "videoType" field of getVideoStatus, chosen by isVod.
     */
    public enum VideoType {
        vod, live
    }

    /**
     * Throws when ui is null because the components below read its player, vpaid container,
     * control bar and ad container; the context is not checked.
     */
    public VideoSession(Context context, JalvilixPlayerUI ui) {
        if (ui == null) {
            throw new JalvilixSDKException("JalvilixSDK NPE: JalvilixPlayerUI element cannot be null.");
        }

        this.contextRef = new WeakReference<Context>(context);
        this.uiRef = new WeakReference<JalvilixPlayerUI>(ui);
        components = new ArrayList<BasePlayer>();
        videoEventListeners = new ArrayList<JalvilixGlobals.JalvilixVideoEventListener>();
        internalEventListeners = new ArrayList<DataEvents.InternalEventListener>();

        // Components are added in a fixed order; resetComponents, onStart, onStop and close run in
        // this order.
        uiManager = new PlayerUIManager(context, ui);
        components.add(uiManager);

        vastHandler = new VastHandler();
        components.add(vastHandler);

        vpaidHandler = new VpaidAdHandler(ui.vpaidContainer);
        components.add(vpaidHandler);

        // The native player wraps the UI's video view and serves both as a component and as the
        // current mediaPlayer.
        JalvilixV4Player jalvilixVideoPlayer = new JalvilixV4Player(context, ui.player.getVideoView());
        components.add(jalvilixVideoPlayer);
        mediaPlayer = jalvilixVideoPlayer;

        controlStateHandler = new ControlStateHandler();
        components.add(controlStateHandler);

        playbackStateTracker = new PlaybackStateTracker();
        components.add(playbackStateTracker);

        metadataHandler = new MetadataHandler();
        components.add(metadataHandler);

        if (JalvilixConfig.getInstance().ui.isChromecastActive) {
            castManager = new JalvilixCastManager(ui.controlBar.getCastButton());
            components.add(castManager);
        }

        // Both the dfp plugin and the IMA flag are required; the AdPlaybackHandler passed here
        // gets the ad callbacks that insert ads and pause or resume content.
        if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.dfp) && JalvilixConfig.getInstance().video.isImaSdkEnabled) {
            dfpAdManager = new AdPlayer(context, new AdPlaybackHandler(), (FrameLayout) ui.findViewById(R.id.dfpAdContainer));
            components.add(dfpAdManager);
        }

        // event listener initialization
        videoEventListeners.add(uiManager);
        internalEventListeners.add(uiManager);

        videoEventListeners.add(metadataHandler);
        internalEventListeners.add(metadataHandler);

        internalEventListeners.add(controlStateHandler);

        videoEventListeners.add(vastHandler);
        internalEventListeners.add(vastHandler);

        if (dfpAdManager != null) {
            videoEventListeners.add(dfpAdManager);
        }

        // Registers this session as an SDK player listener; close removes it again.
        JalvilixSDK.addPlayerListener(this);
        // Gives the fresh session a playlistIndex of -1 and an empty AdInfo.
        reset();
    }

    /**
     * Returns true as soon as one listener claims the event, skipping the rest; an empty list or
     * no claim gives false.
     */
    private boolean dispatchVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {
        for (JalvilixGlobals.JalvilixVideoEventListener listener : videoEventListeners) {
            if (listener.onVideoEvent(event, extra)) {
                AnvtLog.d(logTag, listener.getClass() + " handled event: " + event);
                return true;
            }
        }
        return false;
    }

    /**
     * Same first-claim rule as dispatchVideoEvent, for internal events.
     */
    private boolean dispatchInternalEvent(DataEvents.InternalEvent event, Bundle extra) {
        for (DataEvents.InternalEventListener listener : internalEventListeners) {
            if (listener.onInternalEvent(event, extra)) {
                AnvtLog.d(logTag, listener.getClass() + " handled event: " + event);
                return true;
            }
        }
        return false;
    }

    /**
     * Called at the start of each playNextItemInPlaylist, so every item, including the end-of-list
     * case, begins with all components reset.
     */
    private void resetComponents() {
        for (BasePlayer p : components) {
            p.reset();
        }
    }

    /**
     * Returns whatever mediaPlayer.isConnected() returns; after close the player is null and this
     * logs and returns false. VIDEO_PREPARED makes the same call for items whose playback options
     * ask for mute.
     */
    public synchronized boolean mute() {
        if (mediaPlayer != null) {
            return mediaPlayer.isConnected();
        } else {
            AnvtLog.e(logTag, "JalvilixVideoSession::mute has failed. mediaPlayerManager not created");
            return false;
        }
    }

    /**
     * The paused flag changes only when the player reports success, so a refused pause leaves the
     * session unpaused.
     */
    public synchronized boolean pause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.pause()) {
                paused = true;
                return true;
            }
        } else {
            AnvtLog.e(logTag, "JalvilixVideoSession::pause has failed. Media Player is not created");
        }

        return false;
    }

    /**
     * reset runs first because it nulls the playlist; with DFP active this returns true right
     * after requestAds and playback starts later in onAdLoad, otherwise it returns
     * playNextItemInPlaylist's result.
     */
    public synchronized boolean loadPlaylist(ArrayList<Playable> p, Playable requested) {
        reset();
        playlist = p;
        requestedPlayable = requested;
        boolean ret = false;
        if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.dfp) && JalvilixConfig.getInstance().video.isImaSdkEnabled && dfpAdManager != null) {
            dfpAdManager.requestAds();
            ret = true;
        } else {
            ret = playNextItemInPlaylist();
        }
        return ret;
    }

    public synchronized void printDebug(String text) {
        if (uiManager != null) {
            uiManager.printDebug(text);
        } else {
            AnvtLog.e(logTag, "JalvilixVideoSession::printDebug has failed. playerUIManager not created");
        }
    }

    /**
     * Mirror of pause: paused is cleared only when the player's resume succeeds.
     */
    public synchronized boolean resume() {
        if (mediaPlayer != null) {
            if (mediaPlayer.resume()) {
                paused = false;
                return true;
            }
        } else {
            AnvtLog.e(logTag, "JalvilixVideoSession::resumeVideo has failed. Media Player is not created");
        }
        return false;
    }

    /**
     * Only for VOD content; the percent becomes a position from the player's duration, e.g. 25 on
     * 200000 gives 50000. Values over 100 give a position at or past the duration, which
     * REQUEST_SEEK handling answers by advancing the playlist. True means only that the request
     * was published.
     */
    public synchronized boolean seekToPercent(int percentage) {
        if (currentPlayable != null && currentPlayable.isVod() && !currentPlayable.isAd()) {
            float percentFactor = ((float) percentage) / 100;
            long seekPos = (long) (mediaPlayer.getDuration() * percentFactor);
            Bundle bundle = new Bundle();
            bundle.putLong("seekPosition", seekPos);
            JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.REQUEST_SEEK, bundle);
            return true;
        } else {
            AnvtLog.e(logTag, "Invalid playable for seek operation.");
            return false;
        }
    }

    /**
     * Seek to a specific time in ms
     */
    public synchronized boolean seekTo(long ms) {
        // Same VOD, non-ad check as seekToPercent; the range check on ms happens later in the
        // REQUEST_SEEK branch of onInternalEvent.
        if (currentPlayable != null && currentPlayable.isVod() && !currentPlayable.isAd()) {
            Bundle bundle = new Bundle();
            bundle.putLong("seekPosition", ms);
            JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.REQUEST_SEEK, bundle);
            return true;
        } else {
            AnvtLog.e(logTag, "Invalid playable for seek operation.");
            return false;
        }
    }

    /**
     * Passes the volume straight to the media player and returns its result, or false once close
     * has cleared the player.
     */
    public synchronized boolean setVolume(float volume) {
        if (mediaPlayer != null) {
            return mediaPlayer.setVolume(volume);
        } else {
            AnvtLog.e(logTag, "JalvilixVideoSession::setVolume has failed. mediaPlayerManager not created");
            return false;
        }
    }

    /**
     * Reports success when there is no player or the player's isBuffering, which stops it,
     * succeeds. Clearing replaces the list instead of emptying it; with no list there is nothing
     * to clear.
     */
    public boolean stopVideo(boolean clearRemainingPlayList) {
        if (mediaPlayer == null || mediaPlayer.isBuffering()) {
            if (clearRemainingPlayList && this.playlist != null) {
                // Locks the list being replaced, the same object playNextItemInPlaylist locks
                // while reading an entry.
                synchronized (this.playlist) {
                    this.playlist = new ArrayList<Playable>();
                }
            }
            return true;
        } else {
            AnvtLog.e(logTag, "Stop video has failed");
            return false;
        }
    }

    /**
     * Components are closed before reset; uiManager and mediaPlayer are then cleared, and the
     * listener and component lists are emptied, so later lifecycle calls find nothing to forward
     * to.
     */
    @Override
    public void close() {
        AnvtLog.d(logTag,"Starting to close session. ThreadID: "+Thread.currentThread().getId());
        super.close();
        if (components != null) {
            for (BasePlayer p : components) {
                p.close();
            }
        }
        reset();
        // The synchronized public methods test uiManager and mediaPlayer for null, so clearing
        // them under the same lock means such a call either finishes first or sees null and logs.
        synchronized (this) {
            uiManager = null;
            mediaPlayer = null;
        }

        JalvilixSDK.removeListener(this);
        videoEventListeners.clear();
        components.clear();
        vastHandler = null;
        controlStateHandler = null;
        playbackStateTracker = null;
        metadataHandler = null;
    }

    /**
     * Resumes playback before notifying components; onStop below pauses before notifying them.
     */
    @Override
    public synchronized void onStart() {
        resume();
        for (BasePlayer p : components) {
            p.onStart();
        }
    }

    @Override
    public synchronized void onStop() {
        pause();
        for (BasePlayer p : components) {
            p.onStop();
        }
    }

    /**
     * Leaves paused, requestedPlayable and playheadSeconds unchanged; called by the constructor,
     * loadPlaylist and close.
     */
    @Override
    public void reset() {
        currentPlayable = null;
        loadStartTime = -1;
        playlistIndex = -1;
        playlist = null;

        adInfo = new AdInfo();
    }

    /**
     * Returns whatever mediaPlayer.isFinished() returns; VIDEO_PREPARED makes the same call for
     * items not set to mute.
     */
    public synchronized boolean unmute() {
        if (mediaPlayer != null) {
            return mediaPlayer.isFinished();
        } else {
            AnvtLog.e(logTag, "JalvilixVideoSession::unmute has failed. mediaPlayerManager not created");
            return false;
        }
    }

    /**
     * Works only when the Chromecast cast manager was created; otherwise logs and returns false.
     */
    public synchronized boolean sendCustomMessage(String message) {
        if (castManager != null) {
            return castManager.sendMessage(message);
        } else {
            AnvtLog.e(logTag, "JalvilixVideoSession::sendCustomMessage has failed. CastManager not created");
            return false;
        }
    }

    public synchronized Playable getRequestedPlayable() {
        return this.requestedPlayable;
    }

    /**
     * Playhead and duration appear only for VOD items and "adInfo" only for ads, so a live ad
     * reports videoType "live", isAd true and adInfo but no playheadTime. A JSONException yields
     * null.
     */
    public synchronized JSONObject getVideoStatus() {
        try {
            JSONObject obj = new JSONObject();
            String playerType = PlayerType.nativePlayer.toString();
            String playerName = JalvilixSDK.getSDKVersionLong();
            obj.put("playerType", playerType);
            obj.put("playerName", playerName);
            obj.put("state", mediaPlayer.getState());
            if (currentPlayable != null) {
                obj.put("videoType", currentPlayable.isVod() ? VideoType.vod.toString() : VideoType.live.toString());
                obj.put("isAd", currentPlayable.isAd());
                if (currentPlayable.isVod()) {
                    obj.put("playheadTime", mediaPlayer.getPlayhead());
                    obj.put("duration", mediaPlayer.getDuration());
                }
                if (currentPlayable.isAd()) {
                    JSONObject adinfo = new JSONObject();
                    adinfo.put("numAds", adInfo.numAds);
                    adinfo.put("adIndex", adInfo.adIndex);
                    adinfo.put("adPodDur", adInfo.adPodDuration);
                    obj.put("adInfo", adinfo);
                }
            }
            return obj;
        } catch (JSONException e) {
            AnvtLog.e(logTag, "getVideoStatus() has failed due to " + e.getMessage());
        }
        return null;
    }

    /**
     * Requests a jump to the live position of a live stream.
     */
    public synchronized boolean goLive() {
        // Only a live item qualifies; the empty request is acted on in onInternalEvent, which
        // re-runs playNextBlock when the player is ready.
        if (currentPlayable != null && !currentPlayable.isVod()) {
            Bundle bundle = new Bundle();
            JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.REQUEST_GO_LIVE, bundle);
            return true;
        } else {
            AnvtLog.e(logTag, "Invalid playable for goLive operation.");
            return false;
        }
    }

    /**
     * Advances before reading, so swapMediaPlayer and onAdLoad step the index back by one to
     * replay an item. Past the end, it publishes VIDEO_PLAYLIST_COMPLETED and
     * returns false. Null entries are skipped by recursion.
     */
    private boolean playNextItemInPlaylist() {
        AnvtLog.d(logTag, "playNextItemInPlaylist()");

        // Components are reset before the index moves, so the null-entry recursion and the
        // end-of-list case also start clean.
        resetComponents();
        playlistIndex++;
        // A null playlist counts as finished; with three items, the call that moves the index to 3
        // publishes VIDEO_PLAYLIST_COMPLETED.
        if (playlist == null || playlistIndex >= playlist.size()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", "Playlist is completed.");
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYLIST_COMPLETED, bundle);
            AnvtLog.e(logTag, "Play list finished.");
            return false;
        }

        // Reads under the list's lock, the same lock stopVideo takes when it replaces the list.
        synchronized (playlist) {
            currentPlayable = playlist.get(playlistIndex);
        }

        if (currentPlayable == null) {
            return playNextItemInPlaylist();
        }

        // Announces the item to internal listeners, with "isad" taken from isVastAd.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isad", currentPlayable.isVastAd());
        JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.PLAY_NEXT_ITEM, bundle);

        // With a single URL, the primary is added again as backup. The failover step in
        // playNextBlock then has a second try at the same address.
        if (currentPlayable.getNumPlayURLs() == 1) {
            currentPlayable.addBackupPlayURL(currentPlayable.getCurrentPlayURL());
            AnvtLog.d(logTag, "No backup URL. Adding primary URL as backup.");
        }

        // A null URL here ends the item with a non-retryable playback error and false, without
        // reaching playNextBlock.
        URL nextPlayURL = currentPlayable.getCurrentPlayURL();
        if (nextPlayURL == null ) {
            Bundle extra = new Bundle();
            extra.putString("message", "Failover: All backup URLs has failed.");
            extra.getBoolean("canRetry", false);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR, extra);
            return false;
        }
        // Do a wget to see if the new url is master m3u8 or Media m3u8 file
        if (currentPlayable.isVod() && currentPlayable.getFormat() == Playable.StreamFormat.M3U8) {
            // Blocks with a 10000 timeout argument; a null reply ends the item with false and no
            // event. A JSON reply carrying "master_m3u8" replaces the play URL and marks the item
            // as a Jalvilix VOD; non-JSON replies and malformed URLs leave the URL unchanged.
            String req = JalvilixAsyncUtil.asyncWget(nextPlayURL.toString(), 10000);
            if (req == null) {
                return false;
            }
            try {
                JSONObject reqObj = new JSONObject(req);
                if (reqObj.optString("master_m3u8", null) != null) {
                    String master_m3u8 = reqObj.optString("master_m3u8");
                    URL master_m3u8_url = null;
                    try {
                        master_m3u8_url = new URL(master_m3u8);
                        currentPlayable.setCurrentPlayUrl(master_m3u8_url);
                        currentPlayable.setJalvilixVOD(true);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
            }
        }


        // The UI is prepared before any of the three start paths below.
        uiManager.prepareForNewItem();
        if (currentPlayable.isVod() && !currentPlayable.isAd()) {
            // External captions load only for VOD content items and only when external CC is
            // active.
            if (JalvilixConfig.getInstance().ui.isExternalCCActive) {
                CaptionUtils.CaptionLoader.load(currentPlayable.getCaptionUrl());
            }
        }
        // VPAID ads play through the VPAID handler, never mediaPlayer.prepare. A VOD item with a
        // stored "seekTo" above 0, saved by VIDEO_PLAYHEAD, first tries mediaPlayer.seekTo and
        // prepares only if that returns false. True is returned once a path starts; later failures
        // arrive as VIDEO_PLAYBACK_ERROR.
        if (currentPlayable.isVpaidAd()) {
            vpaidHandler.play(currentPlayable.getVast());
        } else if (currentPlayable.isVod() && currentPlayable.getExtraInfo().getLong("seekTo", 0) > 0) {
            uiManager.prepareForSeek();
            if (!mediaPlayer.seekTo(currentPlayable.getExtraInfo().getLong("seekTo", 0))) {
                playNextBlock();
            }
        } else {
            playNextBlock();
        }

        return true;
    }

    /**
     * Runs for each prepare attempt: first start, live failover retries from VIDEO_PLAYBACK_ERROR,
     * and REQUEST_GO_LIVE.
     */
    private boolean playNextBlock() {
        boolean returnVal = false;
        AnvtLog.d(logTag, "playNextBlock()");
        // currentPlayable is null after reset or close, so a retry arriving then stops here.
        if (currentPlayable == null) {
            AnvtLog.d(logTag, new StringBuilder().append("playNextBlock fails, session closed. Cannot play next segment.").append(currentPlayable == null).append(" Thread ID ").append(Thread.currentThread().getId()).toString());
            return false;
        }
        AnvtLog.d(logTag, new StringBuilder().append("playNextBlock: Is Ad: ").append(currentPlayable.isAd()).append(" isVOD: ").append(currentPlayable.isVod()).toString());
        // The URL index is updated before every read, so the URL used can differ from the one read
        // in playNextItemInPlaylist; a null result publishes a non-retryable error.
        currentPlayable.updatePlayURLIndex();
        URL nextPlayURL = currentPlayable.getCurrentPlayURL();
        if (nextPlayURL == null) {
            Bundle extra = new Bundle();
            extra.putString("message", "Failover: All backup URLs has failed.");
            extra.putBoolean("canRetry", false);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR, extra);
        } else {
            returnVal = true;
            // Stamped just before prepare so VIDEO_PREPARED can report loadingDelay.
            loadStartTime = System.currentTimeMillis();
            uiManager.onPrepareStart();
            AnvtLog.d(logTag, "Playing next video: " + nextPlayURL + " ");
            this.mediaPlayer.prepare(currentPlayable);
            // The control bar mode follows the item type after prepare is issued.
            if (currentPlayable.isVod()) {
                uiManager.setMode(JalvilixControlBarUI.Mode.VOD);
            } else {
                uiManager.setMode(JalvilixControlBarUI.Mode.LIVE);
            }
        }
        return returnVal;
    }

    /**
     * The old player is paused and closed before it leaves components; the new one is appended.
     * Stepping the index back makes the following advance replay the same item, e.g. index 2 goes
     * to 1 and back to 2, resuming from any saved "seekTo".
     */
    private void swapMediaPlayer(MediaPlayerBase mpb) {
        mediaPlayer.pause();
        mediaPlayer.close();
        components.remove(mediaPlayer);
        mediaPlayer = mpb;
        components.add(mediaPlayer);
        playlistIndex--;
        playNextItemInPlaylist();
    }

    /**
     * Stamps the extras with the current item's ad, VOD, extra-info, id and ad id before dispatch,
     * so listeners see them. A listener that claims the event skips all handling below.
     */
    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {

        if (currentPlayable != null) {
            extra.putBoolean("curIsAd", currentPlayable.isAd());
            extra.putBoolean("curIsVod", currentPlayable.isVod());
            extra.putBundle("extra", currentPlayable.getExtraInfo());
            extra.putSerializable("uuid", currentPlayable.getID());
            if (currentPlayable.getVast() != null) {
                extra.putString("adID", currentPlayable.getVast().getAdID());
            }
        }

        if (dispatchVideoEvent(event, extra)) {
            return true;
        }

        // Ad stream info is published before VIDEO_STARTED; the mute option picks isConnected or
        // isFinished as mute() and unmute() do, and a paused session only marks the UI paused
        // instead of starting.
        if (event == JalvilixGlobals.VideoEvent.VIDEO_PREPARED) {
            publishAdStreamInfo();
            extra.putLong("duration", mediaPlayer.getDuration());
            extra.putLong("loadingDelay", System.currentTimeMillis() - loadStartTime);
            if (currentPlayable.getJalvilixPlaybackOptions().videoInfo.isMute) {
                mediaPlayer.isConnected();
            } else {
                mediaPlayer.isFinished();
            }
            if (!paused) {
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_STARTED, extra);
                mediaPlayer.isPlaying2();
            } else {
                AnvtLog.e(logTag, "Don't start video onPause.");
                uiManager.setPausedState(true);
            }
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_PAUSED) {
            AnvtLog.d(logTag, "Video paused");
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_STARTED) {
            // A start arriving while paused, e.g. after onStop, is paused again; a real start
            // clears the URL failure flag.
            if (paused) {
                pause();
            } else {
                currentPlayable.setPlayURLFailed(false);
                AnvtLog.d(logTag, "Video started");
            }
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_RESUMED) {
            AnvtLog.d(logTag, "Video resumed");
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD) {
            // The playhead is saved as the item's "seekTo", so a replay after a player swap or an
            // error reload resumes there.
            if( currentPlayable != null && currentPlayable.isVod() && extra.getSerializable("uuid") != null &&
                    currentPlayable.getID().compareTo((UUID) extra.getSerializable("uuid"))==0){
                currentPlayable.getExtraInfo().putLong("seekTo", extra.getLong("ts"));
            }

            // Count whole seconds of continuous playback
            long diff = (extra.getLong("ts") / 1000) - playheadSeconds;
            // With playheadSeconds 10, ts 11400 gives diff 1, so it becomes 11 and playedSeconds
            // grows by one; ts 11900 gives 0 and changes nothing; ts 30000 gives 19 and ts 5000
            // gives a negative diff, both resetting the count to the new second without counting.
            if (diff == 1) {
                playheadSeconds++;
                if (mediaPlayer.getCallbacks() != null) {
                    mediaPlayer.getCallbacks().playedSeconds++;
                }
            } else if (diff < 0 || diff > 1) {
                // seek
                playheadSeconds = extra.getLong("ts") / 1000;
            }
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR) {
            // Prints the current thread's stack to standard error; with no current item the error
            // is dropped and false returned.
            Thread.dumpStack();
            if (currentPlayable == null) {
                // Eating error
                return false;
            }
            String errorMsg = extra.getString("message");
            AnvtLog.e(logTag, "Media player error has occurred: " + errorMsg);
            AnvtLog.i(logTag, "Media player error has occurred: " + errorMsg);

            // Only live items with "canRetry" true fail over: the URL is marked failed, this
            // thread sleeps 750 ms, and playNextBlock's result is returned. VOD and non-retryable
            // errors go to the UI instead.
            if (!currentPlayable.isVod() && extra.getBoolean("canRetry", false)) {
                currentPlayable.setPlayURLFailed(true);
                UtilityFunctions.sleep(750);
                AnvtLog.d(logTag, "Invoking failover scenario!!!");
                return playNextBlock();
            }

            uiManager.onPlaybackError();

            return false;
        } else if (event == JalvilixGlobals.VideoEvent.CHROMECAST_CONNECTED) {
            // Sends a verification payload built from the config's anvack and secKey over the cast
            // channel.
            JalvilixConfig apo = JalvilixConfig.getInstance();
            String startSession = UtilitiyChromecastFunctions.getChromecastVerificationPayload(apo.anvack, apo.secKey);
            castManager.sendMessage(startSession);
        } else if (event == JalvilixGlobals.VideoEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED) {
            // The new Chromecast player takes the "token" extra as its encryption key and becomes
            // the cast event listener before it replaces the native player.
            ChromecastPlayer mediaPlayerBase = new ChromecastPlayer(castManager);
            mediaPlayerBase.setEncryptionKey(extra.getString("token"));
            castManager.setCastEventListener(mediaPlayerBase);
            swapMediaPlayer(mediaPlayerBase);
        } else if (event == JalvilixGlobals.VideoEvent.CHROMECAST_DISCONNECTED) {
            // The cast listener is detached and a fresh native player is built on the UI's video
            // view from the weak references.
            castManager.setCastEventListener(null);
            swapMediaPlayer(new JalvilixV4Player(contextRef.get(), uiRef.get().player.getVideoView()));
        } else if (event == JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED) {
            AnvtLog.d(logTag, "Ad Pod started.");
        } else if (event == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED) {
            adInfo.numAds = extra.getInt("numAds");
            adInfo.adIndex = extra.getInt("seq");
            adInfo.adPodDuration = extra.getInt("podDuration");
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_ENDED) {
            // Natural ends advance the playlist; an end flagged "isStopped" does not.
            if (!extra.getBoolean("isStopped", false)) {
                return playNextItemInPlaylist();
            }
        } else if (event == JalvilixGlobals.VideoEvent.VIDEOVIEW_TABBED) {
            // For an ad, a missing click-through URL consumes the tap. With the popup active the
            // click is first offered to internal listeners as SHOW_CLICKTHROUGH_DIALOG, falling
            // back to uiManager's yes/no dialog; EVENT_DIALOG_DISMISSED in onInternalEvent acts on
            // bundles of type "AdClick". Content taps go to the UI.
            if (currentPlayable != null) {
                if (currentPlayable.isAd() && vastHandler != null) {
                    String vastUrl = vastHandler.getClickThroughUrl();
                    if (vastUrl == null) {
                        AnvtLog.e(logTag, "Vast click through URL is null");
                        return true;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "AdClick");
                    bundle.putString("url", vastUrl);
                    if (JalvilixConfig.getInstance().ui.isAdClickPopupActive) {
                        if (!dispatchInternalEvent(DataEvents.InternalEvent.SHOW_CLICKTHROUGH_DIALOG, bundle)) {
                            uiManager.showYesNoDialog("Would you like to get more information?", bundle);
                        }
                    }
                } else {
                    uiManager.onVideoViewTapped();
                }
            }
        } else if (event == JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED) {
            // Marks the current item as content once the stream reports content has started.
            currentPlayable.setAd(false);
        }
        return false;
    }

    /**
     * Unlike onVideoEvent, the session acts on several events before dispatch and adds "adTitle";
     * seek, go-live and metadata fallbacks run only when no listener claims the event.
     */
    @Override
    public boolean onInternalEvent(DataEvents.InternalEvent event, Bundle extra) {
        if (currentPlayable != null) {
            extra.putBoolean("curIsAd", currentPlayable.isAd());
            extra.putBoolean("curIsVod", currentPlayable.isVod());
            extra.putBundle("extra", currentPlayable.getExtraInfo());
            extra.putSerializable("uuid", currentPlayable.getID());
            if (currentPlayable.getVast() != null) {
                extra.putString("adID", currentPlayable.getVast().getAdID());
                extra.putString("adTitle", currentPlayable.getVast().getAdTitle());
            }
        }

        if (event == DataEvents.InternalEvent.EVENT_STREAM_BEACON) {
            // A beacon while the player is inactive is claimed here, so no listener receives it.
            if (!mediaPlayer.isActive()) {
                return true;
            }
        } else if (event == DataEvents.InternalEvent.EVENT_AD_FREE_POD) {
            // Drop the leading ads of the playlist
            Iterator<Playable> iterator = playlist.iterator();
            // Removal happens in place and stops at the first non-ad, e.g. [ad, ad, content, ad]
            // becomes [content, ad].
            while (iterator.hasNext()) {
                if (iterator.next().isAd()) {
                    iterator.remove();
                } else {
                    break;
                }
            }
        } else if (event == DataEvents.InternalEvent.EVENT_DIALOG_DISMISSED) {
            // The URL opens only when id is "YesNo", type "AdClick", the answer positive, the URL
            // present, the ad web view enabled and the context still alive; EVENT_VAST_CLICKED is
            // published first. FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-activity
            // context.
            String id = extra.getString("id");
            if (id != null && id.equalsIgnoreCase("YesNo")) {
                String type = extra.getString("type");
                if (type != null && type.equalsIgnoreCase("AdClick") && extra.getBoolean("isPositive")) {
                    String url = extra.getString("url");
                    if (url == null) {
                        return false;
                    }
                    if (!JalvilixConfig.getInstance().ui.isAdWebViewEnabled) {
                        return false;
                    }
                    JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.EVENT_VAST_CLICKED, extra);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(url));
                    Context context = this.contextRef.get();
                    if (context == null) {
                        AnvtLog.e(logTag, "EVENT_DIALOG_DISMISSED ignored. Context is released.");
                        return false;
                    }
                    context.startActivity(intent);
                }
            }
        } else if (event == DataEvents.InternalEvent.UPDATE_PLAY_PAUSE_ICON) {
            // The play/pause icon follows the player's isActive state.
            uiManager.updatePlayPauseIcon(mediaPlayer.isActive());
        } else if (event == DataEvents.InternalEvent.REQUEST_TOGGLE_PP) {
            // Ignored during ads. After an error the current item, with its error record reset, is
            // reloaded as a one-item playlist and resumes from any saved "seekTo". Otherwise pause
            // and resume go to the player directly and leave the paused flag unchanged.
            if (currentPlayable == null || currentPlayable.isAd()) {
                return false;
            }

            if (mediaPlayer.isError()) {
                ArrayList<Playable> list = new ArrayList<Playable>();
                currentPlayable.resetErrorRecord();
                list.add(currentPlayable);
                loadPlaylist(list, requestedPlayable);
            }else if (mediaPlayer.isActive()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.resume();
            }
        }

        // Listeners get the event after the session's own handling above; the fallbacks below run
        // only if none claims it.
        if (dispatchInternalEvent(event, extra)) {
            return true;
        } else {
            if (event == DataEvents.InternalEvent.EVENT_NEW_METADATA) {
                playbackStateTracker.handleMetadata(event, extra);
            } else if (event == DataEvents.InternalEvent.REQUEST_SEEK) {
                // With duration 120000, a request of 60000 seeks, 120000 moves to the next item,
                // and -1 is ignored; a duration below 1 or an ad item ignores every request.
                long seekPosition = extra.getLong("seekPosition");
                long duration = mediaPlayer.getDuration();
                if (currentPlayable == null || duration < 1 || currentPlayable.isAd()) {
                    return false;
                }
                if (duration > 0 && seekPosition >= 0) {
                    if (seekPosition < duration) {
                        mediaPlayer.seekTo(seekPosition);
                    } else {
                        playNextItemInPlaylist();
                    }
                }
            } else if (event == DataEvents.InternalEvent.REQUEST_GO_LIVE) {
                // Going live re-prepares the stream through playNextBlock, and only when the
                // player reports ready.
                if (currentPlayable != null && !currentPlayable.isVod() && mediaPlayer.isReady()) {
                    playNextBlock();
                }
            }
            return false;
        }
    }

    /**
     * Acts only on VAST ads; non-VPAID ones hand their VAST to vastHandler, which later supplies
     * the click-through URL for taps.
     */
    private void publishAdStreamInfo() {
        if (currentPlayable.isVastAd()) {
            if (!currentPlayable.isVpaidAd()) {
                vastHandler.setVast(currentPlayable.getVast());
            }
            String adID = currentPlayable.getVast().getAdID();
            JSONArray companionAds = currentPlayable.getVast().getCompanionAds();

            String companionStr = "[]";
            if (companionAds != null) {
                companionStr = companionAds.toString();
            }

            Bundle bundle = new Bundle();
            if (adID != null) {
                bundle.putString("adid", adID);
            }

            // A pod event goes out only for the first ad of a run: at index 0 it is "preroll", and
            // any ad following content is "postroll".
            if (playlistIndex == 0 || !playlist.get(playlistIndex - 1).isAd()) {
                Bundle adSlotExtra = new Bundle();
                if (playlistIndex == 0) {
                    adSlotExtra.putString("type", "preroll");
                } else {
                    adSlotExtra.putString("type", "postroll");
                }

                ArrayList<Integer> adDurList = new ArrayList<Integer>();
                int totalDur = 0;
                // Counts consecutive ads from here, numbering them from 1 in "adseq"; for [ad 15,
                // ad 30, content] at index 0 this gives numOfAds 2, totalDur 45, durations [15,
                // 30] and adseq 1 and 2.
                for (int i = playlistIndex; i < playlist.size(); i++) {
                    if (playlist.get(i).isAd()) {
                        adDurList.add(playlist.get(i).getAdDuration());
                        playlist.get(i).getExtraInfo().putInt("adseq", i - playlistIndex + 1);
                        totalDur += playlist.get(i).getAdDuration();
                    } else {
                        break;
                    }
                }

                adSlotExtra.putInt("numOfAds", adDurList.size());
                adSlotExtra.putInt("totalDur", totalDur);
                adSlotExtra.putBoolean("clientside", true);
                adSlotExtra.putIntegerArrayList("durations", adDurList);
                AnvtLog.d("pod","Pod extra is "+adSlotExtra);
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED, adSlotExtra);
            }

            // Companions default to "[]" when the VAST has none; "seq" reads the "adseq" set when
            // the pod started, so the second ad above reports 2.
            bundle.putString("companions", companionStr);
            bundle.putBoolean("clientside", true);
            bundle.putInt("seq", currentPlayable.getExtraInfo().getInt("adseq"));
            bundle.putInt("dur", currentPlayable.getAdDuration());

            HashMap<String, ArrayList<String>> vastTrackers = currentPlayable.getVast().getTrackers();

            // A VAST ad without a clickthrough entry gets no clickThroughURL.
            ArrayList<String> clickThroughVastTracker = vastTrackers.get("clickthrough");
            if (clickThroughVastTracker != null && clickThroughVastTracker.size() > 0) {
                bundle.putString("clickThroughURL", clickThroughVastTracker.get(0));
            }


            // Click-tracking URLs are added only when the list exists and is not empty.
            ArrayList<String> clickTrackingvastTracker = vastTrackers.get("clicktracking");

            if (clickTrackingvastTracker != null) {

                if (clickTrackingvastTracker.size() > 0) {
                    bundle.putStringArrayList("clickTrackingURL", clickTrackingvastTracker);
                }
            }


            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED, bundle);
        }
    }

    /**
     * Receives DFP ad callbacks: ad play pauses content through the session's pause, ad pause
     * resumes it, and ad stop stops content while keeping the rest of the playlist.
     */
    private class AdPlaybackHandler implements AdPlayer.AdPlaybackListener {

        @Override
        public void onAdLoad(Playable playable) {
            // The ad goes after any run of ads starting at the current index, or at 0 before
            // playback. After a fresh load of [content], index 0 holds content, giving [ad,
            // content]; the check below leaves the index at -1 and the advance plays the ad.
            if (playlist == null || playlist.isEmpty()) return;

            int index = Math.max(playlistIndex, 0);

            while (index < playlist.size() && playlist.get(index).isAd()) index++;

            if (playable != null) {
                // The ad takes the requested item's playback options, which VIDEO_PREPARED reads
                // for its mute choice.
                playable.setJalvilixPlaybackOptions(requestedPlayable.getJalvilixPlaybackOptions());
                playlist.add(index, playable);
            }

            // When no entry follows the current index, it steps back one so the advance replays
            // the current entry instead of completing the playlist.
            if (playlistIndex + 1 >= playlist.size()) playlistIndex--;  // no playlist item after a DFP ad

            playNextItemInPlaylist();
        }

        @Override
        public void onAdPlay() {
            pause();
        }

        @Override
        public void onAdPause() {
            resume();
        }

        @Override
        public void onAdStop() {
            stopVideo(false);
        }
    }
}
