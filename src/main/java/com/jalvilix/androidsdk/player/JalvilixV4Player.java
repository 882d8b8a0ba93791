/*
 * Wraps a PlayerWrapper as a MediaPlayerBase and translates its callbacks into SDK video and
 * internal events. prepare resets state and, for advanced VOD, fetches an HLS master and media
 * playlist to build an ad-aware PlayerCallbacks. It then prepares the wrapper on a worker thread
 * with a renderer builder chosen by stream format. Wrapper state changes drive onPrepared and
 * onCompletion, and errors pass through handleException into reportError. In-stream ad signals
 * arrive either as GEOB ID3 frames or through VastEventListener, and both end in
 * handleVastSegment, which fetches per-break vast info and publishes ad pod and ad start events.
 * publishPlayhead turns successive positions into buffering and stall detection and promotes
 * PREPARED to STARTED.
 */
package com.jalvilix.androidsdk.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.View;

import com.jalvilix.androidsdk.data.DataEvents;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.mediaplayer.TrackGroups;
import com.jalvilix.androidsdk.mediaplayer.audio.AudioOutput;
import com.jalvilix.androidsdk.mediaplayer.codec.DecoderInitException;
import com.jalvilix.androidsdk.mediaplayer.format.TrackFormat;
import com.jalvilix.androidsdk.mediaplayer.metadata.id3.GeobFrame;
import com.jalvilix.androidsdk.mediaplayer.metadata.id3.Id3Frame;
import com.jalvilix.androidsdk.mediaplayer.metadata.id3.PrivFrame;
import com.jalvilix.androidsdk.mediaplayer.wrapper.DashRendererBuilder;
import com.jalvilix.androidsdk.mediaplayer.wrapper.DrmCallback;
import com.jalvilix.androidsdk.mediaplayer.wrapper.ExtractorRendererBuilder;
import com.jalvilix.androidsdk.mediaplayer.wrapper.HlsRendererBuilder;
import com.jalvilix.androidsdk.mediaplayer.wrapper.PlayerWrapper;
import com.jalvilix.androidsdk.player.hls.HlsStreamListener;
import com.jalvilix.androidsdk.player.hls.MasterPlaylistParser;
import com.jalvilix.androidsdk.player.hls.MediaPlaylistParser;
import com.jalvilix.androidsdk.player.hls.PlayerCallbacks;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilityFunctions;
import com.jalvilix.androidsdk.util.VastAd;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.jalvilix.androidsdk.player.MediaPlayerBase.PlaybackState.*;

/**
 * Drives a PlayerWrapper and publishes its events through JalvilixSDK, tracking its playback state in state.
 * Public methods log and do nothing once closed.
 */
public class JalvilixV4Player extends MediaPlayerBase {

    /**
     * Owned by this object; close releases it and sets it to null, so methods that may run after
     * close check it before use.
     */
    private PlayerWrapper mediaPlayer;
    private JalvilixSurfaceView surfaceView;
    /**
     * Consecutive unchanged playhead samples in STARTED or PREPARED allowed before publishPlayhead
     * reports error -4; the check is strictly greater, so the 201st flat sample trips it.
     */
    private static final int STALL_LIMIT = 200;
    private static final String LOG_TAG = "AnvatoV4Player";
    // Last requested vast meta url and the vast info loaded from it
    private String vastMetaUrl = "";
    private JSONArray vastInfoArray = new JSONArray();
    /**
     * Weak so this player does not keep the context alive; once the context is collected, get()
     * returns null and that null is what the renderer builders receive.
     */
    private WeakReference<Context> contextRef;
    /**
     * Counts consecutive flat playhead samples for the buffering heuristic in publishPlayhead;
     * reaching 5 starts buffering and sets it back to 0.
     */
    private int stuckTicks = 0;
    /**
     * Non-null only after loadMasterPlaylist succeeds; while set, seekTo goes through it in
     * seconds, GEOB stream info is skipped and VastEventListener publishes the playhead.
     */
    private PlayerCallbacks hlsPlaylist;
    /**
     * -1 means no pending seek; otherwise a position in milliseconds that seekTo could not apply
     * yet.
     */
    private long pendingSeekMs = -1;
    /**
     * Holds the last vast segment JSON passed to handleVastSegment, the prestart marker after
     * resetAdState, or an empty object after a chapter starts; classifySegment reads it to decide
     * whether a pod start event is due.
     */
    private JSONObject adInfo;
    /**
     * Last stream type seen in GEOB stream info; reset sets "unknown", so the first stream info
     * after prepare always counts as a change.
     */
    private String streamType;
    /**
     * -1 makes getDuration ask the wrapper; any other value is returned by getDuration as is.
     */
    private long cachedDurationMs;
    /**
     * reset sets -1 and the GEOB path increments before use, so the first cue-less ad pod is
     * published with index 0.
     */
    private int adPodCount;
    /**
     * Flat samples counted toward STALL_LIMIT; unlike stuckTicks it keeps counting while buffering
     * and resets only when the position moves.
     */
    private int stallCount;
    /**
     * Assigned by prepare after reset has run; metadata frames are dropped while it is null.
     */
    private Playable currentPlayable;

    protected JalvilixV4Player(Context ctx, final JalvilixSurfaceView view) {
        // Each construction installs a new process-wide default cookie handler, replacing any
        // handler set before it, so cookies from java.net HTTP connections are kept in memory.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
        this.contextRef = new WeakReference<>(ctx);
        surfaceView = view;
        adInfo = new JSONObject();
        startEventThread();

        // The four listeners are attached once here; close removes three of them before release,
        // while the PlayerEventListener stays attached.
        mediaPlayer = new PlayerWrapper();
        mediaPlayer.addListener(new PlayerEventListener());
        mediaPlayer.setMetadataListener(new MetadataListener());
        mediaPlayer.setInfoListener(new BitrateListener());
        mediaPlayer.setInternalErrorListener(new PlayerErrorListener());

        // View changes must run on the main thread, and the constructor may run elsewhere, so
        // making the view visible is posted to the main looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
            }
        });

        // From here on every surface create or destroy on the view is forwarded to the wrapper
        // through SurfaceListener.
        surfaceView.setSurfaceChangeListener(new SurfaceListener());
    }

    /**
     * Each wrapper error becomes an error code equal to its ErrorType ordinal and goes through
     * handleException, so reordering ErrorType changes the err_what values published with
     * VIDEO_PLAYBACK_ERROR.
     */
    public class PlayerErrorListener implements PlayerWrapper.InternalErrorListener {

        @Override
        public void onRendererInitError(Exception e) {
            handleException(e, ErrorType.RENDERER_INIT_ERROR.ordinal());
        }

        @Override
        public void onAudioTrackInitError(AudioOutput.InitializationException e) {
            handleException(e, ErrorType.AUDIO_TRACK_INIT_ERROR.ordinal());
        }

        @Override
        public void onAudioTrackWriteError(AudioOutput.WriteException e) {
            handleException(e, ErrorType.AUDIO_TRACK_WRITE_ERROR.ordinal());
        }

        /**
         * Decoder initialization is reported by the wrapper but produces no event here.
         */
        @Override
        public void onDecoderInitialized(int trackType, long initializedTimestampMs,
                                         long initializationDurationMs) {
        }

        @Override
        public void onDecoderInitError(DecoderInitException e) {
            handleException(e, ErrorType.DECODER_INIT_ERROR.ordinal());
        }

        @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onCryptoError(MediaCodec.CryptoException e) {
            handleException(e, ErrorType.CRYPTO_ERROR.ordinal());
        }

        /**
         * handleException drops this one unless the state is PREPARING, so load errors during
         * playback are not reported.
         */
        @Override
        public void onLoadError(int sourceId, IOException e) {
            handleException(e, ErrorType.LOAD_ERROR.ordinal());
        }

        @Override
        public void onDrmSessionError(Exception e) {
            handleException(e, ErrorType.DRM_SESSION_ERROR.ordinal());
        }
    }

    /**
     * Three of its callbacks publish BIT_RATE_CHANGE with only a "bitrate" key taken from the
     * format; a null format publishes nothing, and the other callbacks do nothing.
     */
    private class BitrateListener implements PlayerWrapper.InfoListener {

        @Override
        public void onBitrateChanged(TrackFormat format, int trackType, long mediaTimeMs) {
            if (format != null) {
                AnvtLog.d("malv", "Bitrate is " + format.bitrate + " from onVideoFormbatEnabled");
                Bundle b = new Bundle();
                b.putInt("bitrate", format.bitrate);
                JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.BIT_RATE_CHANGE, b);

            }
        }

        @Override
        public void onUpstreamFormatChanged(TrackFormat format, int trackType, long mediaTimeMs) {
        }

        @Override
        public void onDataSourceOpened(int type, long opened) {

        }

        @Override
        public void onPlaybackProgress(int type, long downloaded, long loaded) {

        }

        /**
         * Same bundle as onBitrateChanged: a single "bitrate" int from the track format.
         */
        @Override
        public void onVideoTrackChanged(int sourceId, long mediaStartTimeMs, int trackType, int formatId, TrackFormat format, long trackSelectionData, long mediaChunkStartTimeMs) {
            if (format != null) {
                Bundle b = new Bundle();

                b.putInt("bitrate", format.bitrate);

                JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.BIT_RATE_CHANGE, b);
            }
        }

        @Override
        public void onVideoTrackChangedDetailed(int sourceId, long mediaStartTimeMs, int trackType, int formatId, TrackFormat format, long trackSelectionData, long mediaChunkStartTimeMs, long mediaChunkEndTimeMs, long loadTimeMs) {
            if (format != null) {
                Bundle b = new Bundle();

                b.putInt("bitrate", format.bitrate);

                JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.BIT_RATE_CHANGE, b);
            }
        }

        @Override
        public void onSegmentLoaded(String segmentUrl, long segmentDurationMs, long byteLength) {

        }

        @Override
        public void onTrackSelected(int type, TrackGroups trackGroups) {

        }
    }

    /**
     * Maps the wrapper's numeric playback states onto this class's state machine; onCompletion and
     * onPrepared hold the state checks.
     */
    private class PlayerEventListener implements PlayerWrapper.Listener {

        /**
         * Errors reach this class through PlayerErrorListener instead; this callback is left
         * empty.
         */
        @Override
        public void onPlayerException(Exception e) {
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (isClosed()) {
                AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            } else {
                // Width and height go out in pixels as reported by the wrapper; rotation and pixel
                // ratio are not published.
                Bundle bndl = new Bundle();
                bndl.putInt("width", width);
                bndl.putInt("height", height);
                AnvtLog.d(LOG_TAG, "VideoSizeTest:: VIDEOVIEW_SIZE_CHANGED: " + width + " | " + height);
                JalvilixSDK.publishVideoEvent(VideoEvent.VIDEOVIEW_SIZE_CHANGED, bndl);
            }
        }

        @Override
        public void onPlaybackStateChanged(boolean playWhenReady, int playbackState) {
            // Only these three values are acted on; any other playback state is ignored.
            switch (playbackState) {
                case 5: // ended
                    onCompletion();
                    break;
                case 3: // buffering
                    setBuffering(true);
                    break;
                case 4: // ready
                    // The first ready signal while PREPARING completes preparation; any later
                    // ready signal goes to setBuffering(false).
                    if (state == PlaybackState.PREPARING) {
                        onPrepared();
                    } else {
                        setBuffering(false);
                    }
                    break;
            }
        }
    }

    /**
     * Keeps the wrapper's output surface in step with the view's surface lifecycle.
     */
    private class SurfaceListener implements JalvilixSurfaceView.SurfaceChangeListener {

        @Override
        public void onSurfaceHolderChanged(SurfaceHolder surfaceHolder) {
            if (isClosed()) {
                AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
            } else {
                // A null holder means the surface went away, so the wrapper is detached; otherwise
                // the surface is read from surfaceView's own holder rather than from the argument.
                if (surfaceHolder == null) {
                    mediaPlayer.clearSurface();
                } else {
                    mediaPlayer.setSurface(surfaceView.getHolder().getSurface());
                }
            }
        }
    }

    /**
     * Turns ID3 frames into events: PRIV frames are forwarded raw, and GEOB frames carry JSON
     * stream info and ad cues or, when not JSON, are forwarded raw too.
     */
    private class MetadataListener implements PlayerWrapper.Id3MetadataListener {

        @Override
        public void onMetadataReceived(List<Id3Frame> metadata) {
            // Frames that arrive before prepare has assigned currentPlayable are dropped; this
            // also keeps streamType, which reset sets inside prepare, from being read before it
            // has a value.
            if (isClosed()) {
                AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
                return;
            } else if (currentPlayable == null) {
                return;
            }

            for (Id3Frame frame: metadata) {
                // PRIV payloads are forwarded as bytes along with the wrapper's current position
                // in milliseconds, with no parsing here.
                if (frame.id.equalsIgnoreCase("PRIV")) {
                    PrivFrame privFrame = (PrivFrame) frame;

                    if (mediaPlayer != null) {
                        Bundle b = new Bundle();
                        b.putByteArray("metadata", privFrame.data.getBytes());
                        b.putLong("timestamp", mediaPlayer.getCurrentPosition());
                        JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.EVENT_NEW_METADATA, b);
                    }

                } else if (frame.id.equalsIgnoreCase("GEOB")) {

                    if (hlsPlaylist != null) {
                        // Jalvilix metadata events are ignored while hlsPlaylist drives the stream
                        continue;
                    }

                    GeobFrame geobFrame = (GeobFrame) frame;

                    try {
                        // A GEOB payload that is not valid JSON lands in the JSONException catch
                        // below and is forwarded raw as EVENT_NEW_METADATA, the same way as a PRIV
                        // frame.
                        JSONObject segInfo = new JSONObject(new String(geobFrame.data));
                        AnvtLog.d(LOG_TAG, "Segment Info: " + segInfo);

                        if (segInfo.has("jalvilixStreamInfo")) {

                            // A stream info with no type counts as "master", that is, content.
                            String nextStreamType = segInfo.getJSONObject("jalvilixStreamInfo").optString("type", "master");

                            // The ad flag is updated on every stream info, while the events below
                            // fire only when the type differs from the previous one.
                            currentPlayable.setAd(nextStreamType.equalsIgnoreCase("ad"));
                            // For example, streamType "master" followed by "ad" publishes the ad
                            // events once; a second "ad" segment publishes nothing because the
                            // type did not change.
                            if (!streamType.equalsIgnoreCase(nextStreamType)) {
                                if (nextStreamType.equalsIgnoreCase("master")) {
                                    AnvtLog.d(LOG_TAG, "Content started.");
                                    JalvilixSDK.publishVideoEvent(VideoEvent.STREAMINFO_CONTENT_STARTED, new Bundle());
                                } else if (nextStreamType.equalsIgnoreCase("slate")) {
                                    AnvtLog.d(LOG_TAG, "Slate started.");
                                    JalvilixSDK.publishVideoEvent(VideoEvent.STREAMINFO_SLATE_STARTED, new Bundle());
                                } else if (nextStreamType.equalsIgnoreCase("ad") && !segInfo.has("jalvilixStreamCue")) {

                                    // Ad without a stream cue: pod and ad start events carry placeholder details
                                    adPodCount++;

                                    Bundle podBundle;
                                    podBundle = new Bundle();
                                    podBundle.putString("type", "");
                                    podBundle.putInt("totalDur", -1);
                                    podBundle.putInt("numOfAds", 1);
                                    podBundle.putInt("adPodIndex", adPodCount);
                                    podBundle.putBoolean("clientside", false);
                                    ArrayList<Integer> durations = new ArrayList<>();
                                    durations.add(-1);
                                    JalvilixSDK.publishVideoEvent(VideoEvent.STREAMINFO_ADPOD_STARTED, podBundle);

                                    Bundle bundle = new Bundle();
                                    bundle.putInt("dur", -1);
                                    bundle.putInt("podDuration", -1);
                                    bundle.putInt("numAds", 1);
                                    bundle.putString("companions", "");
                                    bundle.putBoolean("clientside", false);
                                    bundle.putString("type", "");
                                    bundle.putString("adid", "");

                                    JalvilixSDK.publishVideoEvent(VideoEvent.STREAMINFO_AD_STARTED, bundle);
                                    AnvtLog.d(LOG_TAG, "Instream ad started. ");
                                    AnvtLog.d(LOG_TAG, "Ad pod bundle" + podBundle);
                                    AnvtLog.d(LOG_TAG, "Ad bundle" + bundle);
                                }
                            }

                            // Updated even when no event fired, for example for an "ad" type that
                            // carries a stream cue, whose events come from the cue handling below.
                            streamType = nextStreamType;
                        }


                        // The cue holds base64-encoded JSON under "json"; once decoded it takes
                        // the same handleVastSegment path as VastEventListener.onVastAdStarted.
                        if (segInfo.has("jalvilixStreamCue")) {
                            String base64data = segInfo.getJSONObject("jalvilixStreamCue").optString("json");
                            if (base64data == null) {
                                AnvtLog.e(LOG_TAG, "Jalvilix JSON cannot be obtained.");
                                return;
                            }

                            byte[] payload = Base64.decode(base64data.getBytes(), Base64.DEFAULT);
                            if (payload == null) {
                                AnvtLog.e(LOG_TAG, "Jalvilix JSON cannot be decoded.");
                                return;
                            }

                            JSONObject vastStr = new JSONObject(new String(payload));
                            handleVastSegment(vastStr);
                        }
                    } catch (JSONException e) {

                        if (mediaPlayer != null) {
                            Bundle b = new Bundle();
                            b.putByteArray("metadata", geobFrame.data);
                            b.putLong("timestamp", mediaPlayer.getCurrentPosition());
                            JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.EVENT_NEW_METADATA, b);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ordinals are the published error codes, 0 for DECODER_INIT_ERROR through 6 for
     * AUDIO_TRACK_WRITE_ERROR; the stall error in publishPlayhead uses -4, outside this range.
     */
    public enum ErrorType {
        DECODER_INIT_ERROR, RENDERER_INIT_ERROR, CRYPTO_ERROR, LOAD_ERROR, DRM_SESSION_ERROR, AUDIO_TRACK_INIT_ERROR, AUDIO_TRACK_WRITE_ERROR
    }

    /**
     * Null unless loadMasterPlaylist built a playlist for the current playable.
     */
    @Override
    public PlayerCallbacks getCallbacks() {
        return hlsPlaylist;
    }

    /**
     * Returns 0 when closed, without a wrapper or before prepare has set currentPlayable. It
     * returns cachedDurationMs when set, either the playlist duration or the last vast position.
     * Otherwise it asks the wrapper only in states that have a duration, and returns 0 if the
     * wrapper throws IllegalStateException.
     */
    @Override
    public long getDuration() {
        long duration = 0;
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
        } else if (mediaPlayer == null || currentPlayable == null) {
            duration = 0;
        } else if (cachedDurationMs != -1) {
           duration = cachedDurationMs;
        } else {
            try {
                if (EnumSet.of(PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETE).contains(state)) {
                    duration = mediaPlayer.getDuration();
                }
            } catch (IllegalStateException e) {
                duration = 0;
            }
        }
        return duration;
    }

    /**
     * isBuffering runs first, so an active playback is stopped, VIDEO_ENDED with isStopped is
     * published and ad state is reset before super.close. The surface is then detached and three
     * listeners removed before release, and hiding the view is posted to the main thread.
     */
    @Override
    protected void close() {
        isBuffering();
        super.close();
        if (mediaPlayer != null) {
            mediaPlayer.clearSurface();
            mediaPlayer.setSurface(null);
            mediaPlayer.cancel();
            mediaPlayer.setMetadataListener(null);
            mediaPlayer.setInfoListener(null);
            mediaPlayer.setInternalErrorListener(null);
            mediaPlayer.release();
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    surfaceView.invalidate();
                    surfaceView.setVisibility(View.INVISIBLE);
                }
            });
        }

        mediaPlayer = null;
    }

    /**
     * Clears per-stream state before a new prepare; called from prepare, which runs resetAdState
     * right after it.
     */
    @Override
    protected void reset() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
        } else {
            // cachedDurationMs -1 makes getDuration ask the wrapper again. adPodCount -1 and
            // streamType "unknown" restart the GEOB ad numbering and change detection. Dropping
            // hlsPlaylist sends seeks and playheads back to the wrapper until a new playlist
            // loads.
            stallCount = 0;
            vastInfoArray = null;
            cachedDurationMs = -1;
            adPodCount = -1;
            streamType = "unknown";
            hlsPlaylist = null;
            super.reset();
        }
    }

    /**
     * Sets the volume to 0 without touching the volume field, so isFinished can restore the earlier
     * volume.
     */
    @Override
    public boolean isConnected() {
        boolean result = false;
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
        } else {
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(0.0F);
                    // true only when the wrapper accepted the volume; without a wrapper nothing is
                    // muted.
                    result = true;
                }
            } catch (IllegalStateException e) {
                AnvtLog.e(LOG_TAG, "mute has failed: " + e);
            }
        }
        return result;
    }

    /**
     * Accepted in STARTED and PAUSED alike, so pausing an already paused player still publishes
     * VIDEO_PAUSED again.
     */
    @Override
    public synchronized boolean pause() {
        boolean result = false;
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
        } else if (mediaPlayer != null) {
            if (EnumSet.of(STARTED, PAUSED).contains(state)) {
                // playWhenReady is cleared only if the wrapper reports it is playing; the state
                // still becomes PAUSED either way.
                if (mediaPlayer.getPlayerControl().isPlaying()) {
                    mediaPlayer.setPlayWhenReady(false);
                }
                ready = true;
                setState(PAUSED, "pauseVideo()");
                JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_PAUSED, null);
                JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
                result = true;
            } else {
                AnvtLog.e(LOG_TAG, "Pause video has failed for the current state: " + state);
            }
        }
        return result;
    }

    /**
     * Returns true once the URL check passes and playback has been started; startPlayback's own
     * result is not used here.
     */
    @Override
    public synchronized boolean prepare(Playable in) {
        boolean result = false;
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
        } else {
            // resetAdState runs after reset, so adInfo ends up as the prestart marker and
            // vastInfoArray as an empty array whatever reset left in them.
            reset();
            resetAdState();

            URL u = in.getCurrentPlayURL();
            if (u.toString() == null) {
                AnvtLog.e(LOG_TAG, "Invalid Play URL");
            } else {

                // Advanced VOD fetches the master and media playlists on the calling thread before
                // playback starts; if either fetch fails, hlsPlaylist stays null and playback goes
                // ahead without it.
                if (JalvilixConfig.getInstance().video.isAdvancedVodExperienceEnabled && in.isJalvilixVOD()) {
                    loadMasterPlaylist(u.toString());
                }

                // Set before startPlayback, which reads the URL and format from it.
                currentPlayable = in;
                startPlayback();
                result = true;
            }
        }
        return result;
    }

    @Override
    public synchronized boolean resume() {
        boolean result = false;
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
        } else if (mediaPlayer != null) {
            // Only PAUSED can resume; any other state just logs, and nothing is published.
            if (state == PAUSED) {
                mediaPlayer.setPlayWhenReady(true);
                setState(STARTED, "resumeVideo()");
                JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_RESUMED, null);
                JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
                result = true;
            } else {
                AnvtLog.e(LOG_TAG, "Resume video has failed for the current state: " + state);
            }
        }
        return result;
    }

    /**
     * Position is in milliseconds. pendingSeekMs is set before the state check, so a seek
     * requested before preparation is replayed later by isPlaying2 or onPrepared. With a playlist
     * the seek goes through it in seconds: 90500 ms becomes 90.5. The pending value is cleared
     * only on success.
     */
    @Override
    public boolean seekTo(long s) {
        boolean result = false;
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
        } else if (mediaPlayer != null) {

            pendingSeekMs = s;
            try {
                if (EnumSet.of(PREPARED,STARTED,PAUSED).contains(state)) {
                    if (hlsPlaylist != null) {
                        hlsPlaylist.seekTo(s / 1000.0);
                    } else {
                        mediaPlayer.seekTo(s);
                    }
                    pendingSeekMs = -1;
                    result = true;
                } else {
                    AnvtLog.e(LOG_TAG, "Seek video has failed. state: " + state);
                }
            } catch (IllegalStateException e) {
                // seek failed, result stays false
            }
        }
        return result;
    }

    /**
     * The volume is kept in the volume field even without a player; isFinished restores it.
     */
    @Override
    public boolean setVolume(float v) {
        boolean result = false;
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
        } else {
            volume = v;
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(v);
                result = true;
            }
        }
        return result;
    }

    /**
     * Sets playWhenReady in PREPARED, STARTED or PAUSED without changing the state;
     * publishPlayhead later moves PREPARED to STARTED.
     */
    @Override
    public synchronized boolean isPlaying2() {
        boolean result = false;
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
        } else if (mediaPlayer != null) {
            if (EnumSet.of(PREPARED, STARTED, PAUSED).contains(state)) {
                mediaPlayer.setPlayWhenReady(true);
                // A pending seek is applied after a black screen event, but pendingSeekMs is not
                // cleared here; only seekTo and onPrepared clear it, and publishPlayhead keeps the
                // state at PREPARED while it is set.
                if (pendingSeekMs != -1) {
                    JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.SHOW_BLACK_SCREEN, new Bundle());
                    mediaPlayer.seekTo(pendingSeekMs);
                }
                ready = false;
                result = true;
            } else {
                AnvtLog.e(LOG_TAG, "Start video has failed for the current state: " + state);
            }
        }
        return result;
    }

    /**
     * Stops the wrapper in the listed active states and publishes VIDEO_ENDED with isStopped true,
     * which tells it apart from onCompletion's VIDEO_ENDED with no bundle; it also resets ad
     * state. In any other state it only logs.
     */
    @Override
    public synchronized boolean isBuffering() {
        boolean result = false;
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
        } else if (mediaPlayer != null) {
            if (EnumSet.of(PREPARING, PREPARED, STARTED, PAUSED, ERROR ).contains(state)) {
                mediaPlayer.stop();
                setState(STOPPED, "stopVideo()");
                Bundle b = new Bundle();
                b.putBoolean("isStopped",true);
                JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_ENDED, b);
                JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
                resetAdState();
                result = true;
            } else {
                AnvtLog.d(LOG_TAG, "Stop is ignored. Current state: " + state);
            }
        }
        return result;
    }

    /**
     * Reapplies the volume field; setVolume stores it even without a wrapper, and the mute in
     * isConnected leaves it untouched, so this restores the earlier level.
     */
    @Override
    public boolean isFinished() {
        boolean result = false;
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
        } else {
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(volume);
                    result = true;
                }
            } catch (IllegalStateException e) {
                AnvtLog.e(LOG_TAG, "unmute has failed: " + e);
            }
        }
        return result;
    }

    /**
     * 0 without a wrapper; -1 when the wrapper throws IllegalStateException, which publishPlayhead
     * treats as a sample to skip.
     */
    @Override
    protected long getPlayhead() {
        long ret;
        if (mediaPlayer == null) {
            ret = 0;
        } else {
            try {
                ret = mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                ret = -1;
            }
        }
        return ret;
    }

    /**
     * Compares each position with the previous one, kept in startTime, to detect buffering and
     * stalls. It then feeds the playlist, promotes PREPARED to STARTED and publishes the playhead.
     */
    @Override
    protected void publishPlayhead() {
        try {
            long tick = getPlayhead();
            if (tick != -1) {

                // startTime 0 marks that there is no previous sample, so the first sample is only
                // recorded; a real position of 0 also counts as no previous sample, so samples
                // stuck at 0 never count as flat.
                if (startTime == 0) {
                    startTime = tick;
                    stuckTicks = 0;
                } else {

                    // A sample is flat only when it is not seeking, not buffering, in STARTED or
                    // PREPARED, and equal to the previous one. Any other sample resets stuckTicks,
                    // and it ends buffering with VIDEO_BUFFERING_COMPLETED when the position moved
                    // or a seek is under way.
                    if (seeking || startTime != tick || buffering || (state != STARTED && state != PREPARED)) {
                        if (buffering && startTime != tick || (buffering && seeking)) {
                            stuckTicks = 0;
                            buffering = false;
                            JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
                        } else {
                            stuckTicks = 0;
                        }
                    } else {
                        // For example, positions 5000, 5000, 5000, 5000, 5000, 5000: the five
                        // repeats after the first raise stuckTicks to 5 and publish
                        // VIDEO_BUFFERING_STARTED; buffering then stays set until the position
                        // moves.
                        stuckTicks++;
                        if (stuckTicks >= 5) {
                            buffering = true;
                            stuckTicks = 0;
                            JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_BUFFERING_STARTED, new Bundle());
                        }
                    }

                    // stallCount ignores buffering, so it keeps counting through a buffering
                    // period and resets only when the position changes; at 201 flat samples
                    // reportError(-4) ends the sample before startTime is updated.
                    if (seeking || (state != STARTED && state != PREPARED) || startTime != tick) {
                        if (startTime != tick && stallCount > 0) {
                            AnvtLog.e(LOG_TAG, "Err count reset");
                            stallCount = 0;
                        }
                    } else {
                        stallCount++;
                        if (stallCount > STALL_LIMIT) {
                            reportError("Stalled too long", -4);
                            return;
                        }
                    }
                    // Saved for the next sample's comparison.
                    startTime = tick;
                }

                // The playlist takes seconds, so 61500 ms is passed as 61.5.
                if (hlsPlaylist != null) {
                    hlsPlaylist.updatePlayhead(tick / 1000.0);
                }
                long ts = getPlayhead();
                // PREPARED becomes STARTED once the position reaches 40 and no seek is pending; a
                // pending seek keeps the state at PREPARED.
                if (state == PREPARED && ts >= 40) {
                    if (pendingSeekMs < 0) {
                        setState(STARTED, "startVideo()");
                        Bundle b = new Bundle();
                        b.putLong("ts", ts);
                        JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
                    }
                } else if (state == STARTED && !buffering && hlsPlaylist == null) {
                    Bundle b = new Bundle();
                    b.putLong("ts", tick);
                    b.putLong("position", tick);
                    b.putLong("duration", mediaPlayer.getDuration());
                    JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_PLAYHEAD, b);
                }

            }
        } catch (IllegalStateException e) {
            // The update may run just after the player was stopped or released
            AnvtLog.e(LOG_TAG, "Video playing is in illegal state. Update just after stop??? (This is not critical): " + e.getMessage());
        }
    }

    /**
     * PREPARING is set on the calling thread before the worker starts. The worker checks isClosed
     * again because close can run before it does. It prepares with playWhenReady false, so
     * playback waits for isPlaying2. The surface is cleared here and attached in onPrepared. A
     * format other than M3U8, MP4 or DASH sets no renderer builder.
     */
    private synchronized boolean startPlayback() {
        boolean result = false;
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
        } else {
            // URL and format are read on the calling thread and captured as finals, so the worker
            // uses the values from this call.
            final String playUrl = currentPlayable.getCurrentPlayURL().toString();

            final Playable.StreamFormat format = currentPlayable.getFormat();
            if (format == null || format == Playable.StreamFormat.NULL) {
                AnvtLog.e(LOG_TAG, "Unsupported video format at " + playUrl);
            } else {
                setState(PREPARING, "startPrep");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {


                            if (isClosed()) {
                                AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
                            } else {
                                Uri uri = Uri.parse(playUrl);

                                AnvtLog.d(LOG_TAG, "lastRequestedPlayURL: " + playUrl);

                                surfaceView.requestFocus();

                                mediaPlayer.clearSurface();
                                mediaPlayer.setSurface(null);

                                if (format == Playable.StreamFormat.M3U8) {
                                    mediaPlayer.setRendererBuilder(new HlsRendererBuilder(contextRef.get(), JalvilixNetwork.proxyServerUserAgent, uri.toString()));
                                } else if (format == Playable.StreamFormat.MP4) {
                                    mediaPlayer.setRendererBuilder(new ExtractorRendererBuilder(contextRef.get(), JalvilixNetwork.proxyServerUserAgent, uri));
                                } else if (format == Playable.StreamFormat.DASH) {
                                    mediaPlayer.setRendererBuilder(new DashRendererBuilder(contextRef.get(), JalvilixNetwork.proxyServerUserAgent, uri.toString(), new DrmCallback(null)));
                                }

                                mediaPlayer.prepare();
                                mediaPlayer.setPlayWhenReady(false);
                            }
                        } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
                            e.printStackTrace();
                            handleException(e, ErrorType.RENDERER_INIT_ERROR.ordinal());
                        }
                    }
                }).start();
                result = true;
            }
        }
        return result;
    }



    /**
     * The prestart marker makes classifySegment return PRE_START, so the next vast ad publishes a
     * pod start. Clearing vastMetaUrl makes the next non-empty meta url be fetched rather than
     * reused.
     */
    protected void resetAdState() {
        adInfo = new JSONObject();
        try {
            adInfo.put("prestart", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        vastMetaUrl = "";
        vastInfoArray = new JSONArray();
    }

    /**
     * Runs on the first ready signal while PREPARING; a ready signal in any other state ends up in
     * the warning branch.
     */
    private void onPrepared() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
        } else {
            if (state != PREPARING) {
                AnvtLog.w(LOG_TAG, "MediaPlayerAbstraction::onPrepared() but state is not MediaPlayerState.PREPARING! It was " + state);
            } else {
                setState(PREPARED, "onPrepared()");

                // Only positive pending seeks are replayed here; the state is PREPARED now, so
                // seekTo succeeds and clears the value, while a pending 0 is left for isPlaying2.
                if (pendingSeekMs > 0) {
                    seekTo(pendingSeekMs);
                    pendingSeekMs = -1;
                }

                // An invalid surface drops the state back to IDLE
                SurfaceHolder sh = surfaceView.getHolder();
                if (sh == null || sh.getSurface() == null || !sh.getSurface().isValid()) {
                    setState(IDLE, "onPrepared()");
                    AnvtLog.e(LOG_TAG, "MediaPlayerAbstraction::onPrepared() failed due to invalid SurfaceHolder");
                    return;
                }

                // The surface is attached only now; startPlayback cleared it before preparing the
                // wrapper.
                mediaPlayer.setSurface(surfaceView.getHolder().getSurface());

                // Published only after the surface check passes; the IDLE path publishes nothing.
                JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_PREPARED, null);

            }
        }
    }

    /**
     * Only STARTED moves to PLAYBACK_COMPLETE; an end reached in PAUSED or PREPARED logs a warning
     * and publishes no VIDEO_ENDED.
     */
    private void onCompletion() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
        } else {
            if (state == ERROR) {
                AnvtLog.e(LOG_TAG, "On completion is ignored since we are in ERROR state.");
                return;
            } else if (state != STARTED) {
                AnvtLog.w(LOG_TAG, "VideoManager::onCompletion() but state is not MediaPlayerState.STARTED! It was " + state);
            } else {
                setState(PLAYBACK_COMPLETE, "onCompletion()");
                AnvtLog.i(LOG_TAG, "Stream ended: ");
                JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_ENDED, null);
                JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
            }
        }
    }

    /**
     * Blocking chain: fetch the master playlist with a 10000 timeout, take one variant URL, fetch
     * that media playlist and wrap it in PlayerCallbacks with a VastEventListener. Any failure
     * leaves hlsPlaylist unchanged and returns false. The duration is cached in milliseconds, for
     * example 1800.25 s becomes 1800250.
     */
    private boolean loadMasterPlaylist (String mUrl){
        boolean result = false;
        String m3u8str = JalvilixAsyncUtil.asyncWget(mUrl, 10000);
        if (m3u8str == null) {
            AnvtLog.e(LOG_TAG, "Unable to get master m3u8: " + mUrl);
        } else {
            MasterPlaylistParser par = new MasterPlaylistParser();
            par.parse(mUrl, m3u8str);
            String m3u8Url = par.getVariantUrl();
            if (m3u8Url != null) {
                String m3u8str2 = JalvilixAsyncUtil.asyncWget(m3u8Url, 10000);
                if (m3u8str2 != null) {
                    MediaPlaylistParser par2 = new MediaPlaylistParser();
                    HlsStreamListener i = new VastEventListener();
                    hlsPlaylist = new PlayerCallbacks(par2.parse(m3u8str2), i);
                    cachedDurationMs = (long)(hlsPlaylist.getDuration()*1000);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Receives playlist-driven events: ad and chapter callbacks toggle the playable's ad flag,
     * vast ad starts go through handleVastSegment, and playhead updates publish VIDEO_PLAYHEAD.
     */
    public class VastEventListener implements HlsStreamListener {

        @Override
        public void onVastPositionSet(double seconds) {
            // Seconds to milliseconds, 12.5 becomes 12500, and this replaces what getDuration
            // returns.
            cachedDurationMs = (long)(seconds * 1000);
        }

        @Override
        public void onVastAdStarted(Map<String, String> vastInfo, int podIndex, int numAds, double contentTs, double totalDuration, String type, double[] durations, int adIndex, double adDuration) {

            AnvtLog.d("ANVHLS", "Vast ad started. podInx:" + podIndex + " numAds:" + numAds + " contentTs:" + contentTs + " totDur: " + totalDuration + " type:" + type + " adIndex:" + adIndex + " adDur:" + adDuration );
            Set<String> s = vastInfo.keySet();
            for (String key: s) {
                AnvtLog.d("ANVHLS", "\t" + key + "-> " + vastInfo.get(key));
            }

            // Only vast info carrying a base64 "json" entry produces events; other entries are
            // only logged.
            if (s.contains("json")) {
                String base64data = vastInfo.get("json");

                byte[] payload = Base64.decode(base64data.getBytes(), Base64.DEFAULT);
                if (payload == null) {
                    AnvtLog.e(LOG_TAG, "Vast json cannot be decoded.");
                    return;
                }

                String vastStr = new String(payload);
                JSONObject vastJSON;
                try {
                    vastJSON = new JSONObject(vastStr);
                    // Playlist values are added to the decoded JSON; handleVastSegment prefers the
                    // real* keys over the JSON's own ones, and "type" here overwrites the decoded
                    // type, so classifySegment sees the playlist's type.
                    vastJSON.put("contentTS", contentTs);
                    vastJSON.put("adPodIndex", podIndex);
                    vastJSON.put("type", type);
                    vastJSON.put("realNumAds", numAds);
                    vastJSON.put("pod_duration", totalDuration);

                    JSONArray realDurs = new JSONArray();
                    for (int i = 0; i < durations.length; i++) {
                        realDurs.put(durations[i]);
                    }
                    vastJSON.put("realDurations",realDurs);

                    // handleVastSegment adds 1 to realAdIndex for the published seq.
                    vastJSON.put("realAdIndex", adIndex);
                    vastJSON.put("duration", adDuration);

                    vastJSON.put("pod_duration", totalDuration);

                } catch (JSONException ex){
                    AnvtLog.e(LOG_TAG, "Unable to cast vast str to json");
                    return;
                }

                handleVastSegment(vastJSON);
            }

        }

        /**
         * Only logs; for example, durations {15.0, 30.0} are formatted as "[15.00 | 30.00 ]". Pod
         * start events come from handleVastSegment.
         */
        @Override
        public void onAdPodStarted(int adPodIndex, int numAds, double totalDuration, double[] durations, String adPodTYpe) {
            String adDursStr = "[";
            for (int i = 0; i < durations.length; i++) {
                adDursStr += String.format(Locale.ENGLISH, "%.2f ", durations[i]);
                if (i < durations.length-1) {
                    adDursStr += "| ";
                }
            }
            adDursStr += "]";
            AnvtLog.d("ANVHLS", "AdPodStarted: AdPodIndex:" + adPodIndex + " numAds:" + numAds + " type: " + adPodTYpe + " adPodDuration: " + totalDuration + " durations:" + adDursStr);
        }

        /**
         * Only the ad flag changes here; ad events come from onVastAdStarted.
         */
        @Override
        public void onAdStarted(int index, double duration, JSONObject adInfo) {
            currentPlayable.setAd(true);
            AnvtLog.d("ANVHLS", "AdStarted: " + index + "  dur:" + duration + " adInfo: " + adInfo);
        }

        @Override
        public void onAdEnded(int index) {
            AnvtLog.d("ANVHLS", "Ad ended. " + index);
            currentPlayable.setAd(false);
        }

        @Override
        public void onAdPodEnded() {
            AnvtLog.d("ANVHLS", "AdPod ended");
        }

        /**
         * Duration and start are truncated to ints for publishStreamBlock, so 59.9 becomes 59.
         */
        @Override
        public void onChapterStarted(int index, double duration, double startTS) {
            currentPlayable.setAd(false);
            AnvtLog.d("ANVHLS", "Chapter started: index:" + index + " dur:" + duration);
            publishStreamBlock(index, (int)duration, (int)startTS);
            // An empty adInfo classifies as CONTENT, so the next vast ad publishes a pod start,
            // and the cleared vastMetaUrl forces its vast info to be fetched again.
            adInfo = new JSONObject();
            vastMetaUrl = "";
        }

        @Override
        public void onChapterEnded(int index, boolean graceful) {
            AnvtLog.d("ANVHLS", "Chapter ended: block "+index+" isGraceful: "+graceful);
        }

        /**
         * Seeks the wrapper directly in milliseconds rather than through hlsPlaylist.seekTo, so
         * 42.5 becomes 42500; EVENT_SEEK_STARTED carries only the block indexes.
         */
        @Override
        public void onSeekRequested(double destTS, int currBlock, int destBlock) {
            AnvtLog.d("ANVHLS", "Player needs to seek to " + destTS + " from: " + currBlock + " to " + destBlock);
            Bundle b = new Bundle();
            b.putInt("fromBlockIndex",currBlock);
            b.putInt("toBlockIndex",destBlock);
            JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.EVENT_SEEK_STARTED, b);
            mediaPlayer.seekTo((long)(destTS * 1000));
        }

        /**
         * Only the ad start times are published; the durations are just printed, and the loop
         * reads durs by ats's length, so durs must be at least as long.
         */
        @Override
        public void onAdListReceived(double[] durs, double[] ats) {
            System.out.println("Ad List: ");
            for (int i = 0; i < ats.length; i++) {
                System.out.println("\t " + ats[i] + "\t " + durs[i]);
            }
            Bundle b = new Bundle();
            b.putDoubleArray("adlist",ats);
            JalvilixSDK.publishVideoEvent(VideoEvent.STREAMINFO_ADPOD_LIST, b);
        }

        /**
         * Relative seconds become milliseconds for both ts and position, for example 75.25 becomes
         * 75250; ots carries the original time the same way.
         */
        @Override
        public void onPlayheadUpdated(double relativeTime, double duration, double originalTime, int currBlockIndex, int currAdIndex) {
            long ts = (long)(relativeTime * 1000);
            Bundle b = new Bundle();
            b.putLong("ts", ts);
            b.putLong("ots", (long)(originalTime * 1000));
            b.putLong("position", ts);
            b.putLong("duration", (long)(duration*1000));
            JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_PLAYHEAD, b);
        }
    }

    /**
     * Outcome of classifySegment; only VAST_AD changes behaviour, by suppressing a repeated pod
     * start.
     */
    private enum SegmentType {
        VAST_AD,
        IN_STREAM_AD,
        CONTENT,
        PRE_START
    }

    /**
     * Publishes a playlist chapter as STREAMINFO_CONTENT_STARTED with block data; the GEOB path
     * publishes the same event with an empty bundle.
     */
    private void publishStreamBlock(int block, int dur, int startTime) {
        Bundle b = new Bundle();
        b.putInt("blockdur", dur);
        b.putInt("block", block);
        b.putInt("blockStartTime", startTime);
        JalvilixSDK.publishVideoEvent(VideoEvent.STREAMINFO_CONTENT_STARTED, b);
    }

    /**
     * The prestart flag wins. Otherwise a preroll, midroll or postroll with a "sequence" key is
     * VAST_AD, for example {"type":"midroll","sequence":2}, and without that key it is
     * IN_STREAM_AD. Anything else, including {}, is CONTENT.
     */
    private SegmentType classifySegment(JSONObject ad) {
        SegmentType rval = SegmentType.CONTENT;
        if (ad.optBoolean("prestart",false)) {
            rval = SegmentType.PRE_START;
        } else {
            String type = ad.optString("type", "content");
            AnvtLog.d(LOG_TAG, "state check: type:" + type + " vastJSON: " + ad);
            if (type.equalsIgnoreCase("midroll") || type.equalsIgnoreCase("postroll") || type.equalsIgnoreCase("preroll")) {
                if (ad.has("sequence")) {
                    rval = SegmentType.VAST_AD;
                } else {
                    rval = SegmentType.IN_STREAM_AD;
                }
            }
        }
        return rval;
    }

    /**
     * Loads vast info for the segment's meta url, fires break-level tracking, then, for a non-zero
     * sequence, publishes the incoming vast ad, an optional pod start and the ad start.
     */
    private void handleVastSegment(JSONObject vastJSON) {

        // Tracking from the last vast entry fires whenever loadVastInfo is not a cache hit: after
        // a fresh fetch, and each time an empty url reuses the info already loaded.
        if (!loadVastInfo(vastJSON.optString("vast_meta_url")) && vastInfoArray != null) {
            try {
                // An empty array makes this getJSONObject(-1) throw, which the catch below logs.
                JSONObject obj = vastInfoArray.getJSONObject(vastInfoArray.length() - 1);
                JSONArray arr = obj.optJSONArray("tracking");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject trackObj = arr.getJSONObject(i);
                        // Entries without a type are skipped, and only videoView and breakStart
                        // produce events.
                        if (trackObj.optString("type", null) != null) {
                            String type = trackObj.optString("type");
                            if (type.equalsIgnoreCase("videoView")) {
                                Bundle b = new Bundle();
                                b.putString("type", trackObj.getString("type"));
                                b.putString("url", trackObj.getString("url"));
                                JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.EVENT_SMART_XML, b);
                            } else if (type.equalsIgnoreCase("breakStart")) {
                                Bundle b = new Bundle();
                                b.putString("url", trackObj.getString("url"));
                                b.putString("reason", "AdBreak-slot impression");
                                JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.EVENT_PING_REQUEST, b);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                AnvtLog.e(LOG_TAG, "SmartXML parsing has failed. Reason");
            }
        }

        // sequence is a 1-based index into vastInfoArray, so sequence 3 reads element 2; a missing
        // or 0 sequence publishes no ad events at all.
        int sequence = vastJSON.optInt("sequence");
        JSONObject vastInfo = new JSONObject();
        if (sequence != 0) {

            try {
                // A failed lookup leaves vastInfo as an empty object, and the events below are
                // still published with empty ad fields.
                vastInfo = vastInfoArray.getJSONObject(sequence - 1);
            } catch (JSONException e) {
                e.printStackTrace();
                AnvtLog.d(LOG_TAG, "Unable to obtain vast info for ad, sequence " + vastJSON.optInt("sequence"));
            }

            try {
                vastInfo.put("duration", vastJSON.optInt("duration"));
            } catch (JSONException e) {
                e.printStackTrace();
                AnvtLog.d(LOG_TAG, "Unable to obtain duration info for ad, sequence " + vastJSON.optInt("sequence"));
            }

            Bundle b = new Bundle();
            // The ad id is hashed with md5hash for EVENT_INCOMING_VAST_AD, while
            // STREAMINFO_AD_STARTED below carries the raw ad_id.
            b.putString("adid", UtilityFunctions.md5hash(vastInfo.optString("ad_id")));
            b.putString("adTitle", vastInfo.optString("ad_title"));
            b.putString("vast", vastInfo.toString());

            JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.EVENT_INCOMING_VAST_AD, b);

            // A pod start event is published unless the previous segment was already a vast ad
            if (classifySegment(adInfo) != SegmentType.VAST_AD) {
                Bundle podBundle;
                podBundle = new Bundle();
                podBundle.putString("type", vastJSON.optString("type"));
                podBundle.putInt("totalDur", vastJSON.optInt("pod_duration"));
                // realNumAds from the playlist takes precedence over the JSON's ad_count;
                // realDurations replaces durations in the same way below.
                podBundle.putInt("numOfAds", vastJSON.optInt("realNumAds",vastJSON.optInt("ad_count")));

                if (vastJSON.has("adPodIndex")) {
                    podBundle.putInt("adPodIndex", vastJSON.optInt("adPodIndex"));
                }

                if (vastJSON.has("contentTS")) {
                    podBundle.putDouble("contentTS", vastJSON.optDouble("contentTS"));
                }

                podBundle.putBoolean("clientside", false);
                ArrayList<Integer> durations = new ArrayList<>();

                JSONArray jsonDurs = vastJSON.optJSONArray("durations");
                if (vastJSON.has("realDurations")) {
                    jsonDurs = vastJSON.optJSONArray("realDurations");
                }

                if (jsonDurs != null) {
                    for (int i = 0; i < jsonDurs.length(); i++) {
                        durations.add(jsonDurs.optInt(i));
                    }
                    podBundle.putIntegerArrayList("durations", durations);
                }

                JalvilixSDK.publishVideoEvent(VideoEvent.STREAMINFO_ADPOD_STARTED, podBundle);
            }

            // Stored after classification, so the next ad sees this one. For example, a midroll
            // with sequence 1 after prestart publishes a pod start, and the following sequence 2
            // does not.
            adInfo = vastJSON;
            Bundle bundle = new Bundle();
            try {
                // Only the first clickthrough URL is kept; a JSONException leaves the bundle
                // without click keys and the ad start is still published.
                VastAd progressTracker = new VastAd(vastInfo);
                HashMap<String, ArrayList<String>> trackerUrls = progressTracker.getTrackers();
                if (trackerUrls.get("clickthrough") != null) {
                    bundle.putString("clickThroughURL", progressTracker.getTrackers().get("clickthrough").get(0));
                }

                ArrayList<String> clicktracking = trackerUrls.get("clicktracking");
                if (clicktracking != null && clicktracking.size() > 0) {
                    bundle.putStringArrayList("clickTrackingURL", clicktracking);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A playlist realAdIndex gets 1 added, so 0 becomes 1; a cue-only sequence is used as
            // is, so 2 stays 2.
            int seq = vastJSON.optInt("realAdIndex", vastJSON.optInt("sequence"));
            if (vastJSON.has("realAdIndex")) {
                seq++;
            }
            bundle.putInt("seq", seq);

            bundle.putInt("dur", vastJSON.optInt("duration"));
            bundle.putInt("podDuration", vastJSON.optInt("pod_duration"));
            bundle.putInt("numAds", vastJSON.optInt("realNumAds", vastJSON.optInt("ad_count")));
            bundle.putString("companions", vastInfo.optString("companions"));
            bundle.putBoolean("clientside", false);

            bundle.putString("type", vastJSON.optString("type"));
            bundle.putString("adid", vastInfo.optString("ad_id"));
            JalvilixSDK.publishVideoEvent(VideoEvent.STREAMINFO_AD_STARTED, bundle);
        }
    }

    /**
     * Returns true only when the same url was requested before and an array exists; both other
     * branches return false.
     */
    private boolean loadVastInfo(String vastMetaUrl) {

        boolean cache_hit = false;
        // An empty url with info already loaded keeps the array, and the false result makes
        // handleVastSegment replay the last entry's tracking.
        if (vastMetaUrl.equalsIgnoreCase("") && vastInfoArray.length() != 0) {
            // Empty url: keep the vast info already loaded
        } else if ( this.vastMetaUrl.equalsIgnoreCase(vastMetaUrl) && vastInfoArray != null) {
            AnvtLog.d(LOG_TAG, "Using old vast info");
            cache_hit = true;
        } else {
            this.vastMetaUrl = vastMetaUrl;
            // Blocking fetch with a 5000 timeout; a null or unparsable response leaves an empty
            // array, and the url is remembered first, so requesting the same url again counts as a
            // cache hit on that empty array.
            String response = JalvilixAsyncUtil.asyncWget(vastMetaUrl, 5000);
            if (response != null) {
                try {
                    vastInfoArray = new JSONArray(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    vastInfoArray = new JSONArray();
                }
            } else {
                vastInfoArray = new JSONArray();
            }
        }

        return cache_hit;
    }

    /**
     * LOAD_ERROR outside PREPARING is dropped; every other error is reported with the exception
     * message, which may be null.
     */
    private void handleException(Exception e, int errCode) {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, this.getClass() + " is called after being closed.");
        } else {
            if (errCode == ErrorType.LOAD_ERROR.ordinal() && state != PREPARING) {
                // Ignore
            } else {
                reportError(e.getMessage(), errCode);
            }

        }
    }

    /**
     * Only the first error counts: it sets ERROR, stops the wrapper and publishes
     * VIDEO_PLAYBACK_ERROR with err_extra -1 and canRetry true. Later errors are only logged until
     * the state leaves ERROR.
     */
    private void reportError(String message, int what) {
        if (state == ERROR) {
            AnvtLog.e(LOG_TAG, "Ignoring error as we are already in error state!");
        } else {
            setState(ERROR, "onError() ");

            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }

            Bundle b = new Bundle();
            b.putInt("err_what", what);
            b.putInt("err_extra", -1);
            b.putString("message", message);
            b.putBoolean("canRetry", true);
            JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_PLAYBACK_ERROR, b);
        }
    }

    private void setBuffering(boolean b) {
    }

}
