// Stand-in for the Jalvilix media pipeline (the HLS/DASH/MP4 renderers and codecs, not rebuilt):
// a player over android.media.MediaPlayer with the pipeline's listener calls; the stream URL goes
// through the server setting. States: 3 buffering, 4 ready, 5 ended.
package com.jalvilix.androidsdk.mediaplayer.wrapper;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import com.jalvilix.androidsdk.mediaplayer.TrackGroups;
import com.jalvilix.androidsdk.mediaplayer.audio.AudioOutput;
import com.jalvilix.androidsdk.mediaplayer.codec.DecoderInitException;
import com.jalvilix.androidsdk.mediaplayer.format.TrackFormat;
import com.jalvilix.androidsdk.mediaplayer.metadata.id3.Id3Frame;
import com.valteno.android.networking.WDTServerSetting;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerWrapper {

    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    public interface RendererBuilder {
        Context getContext();
        String getUserAgent();
        Uri getUri();
    }

    public interface Listener {
        void onPlayerException(Exception e);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
        void onPlaybackStateChanged(boolean playWhenReady, int playbackState);
    }

    public interface InfoListener {
        void onBitrateChanged(TrackFormat format, int trackType, long mediaTimeMs);
        void onUpstreamFormatChanged(TrackFormat format, int trackType, long mediaTimeMs);
        void onDataSourceOpened(int type, long opened);
        void onPlaybackProgress(int type, long downloaded, long loaded);
        void onVideoTrackChanged(int sourceId, long mediaStartTimeMs, int trackType, int formatId, TrackFormat format, long trackSelectionData, long mediaChunkStartTimeMs);
        void onVideoTrackChangedDetailed(int sourceId, long mediaStartTimeMs, int trackType, int formatId, TrackFormat format, long trackSelectionData, long mediaChunkStartTimeMs, long mediaChunkEndTimeMs, long loadTimeMs);
        void onSegmentLoaded(String segmentUrl, long segmentDurationMs, long byteLength);
        void onTrackSelected(int type, TrackGroups trackGroups);
    }

    public interface InternalErrorListener {
        void onRendererInitError(Exception e);
        void onAudioTrackInitError(AudioOutput.InitializationException e);
        void onAudioTrackWriteError(AudioOutput.WriteException e);
        void onDecoderInitialized(int trackType, long initializedTimestampMs, long initializationDurationMs);
        void onDecoderInitError(DecoderInitException e);
        void onCryptoError(MediaCodec.CryptoException e);
        void onLoadError(int sourceId, IOException e);
        void onDrmSessionError(Exception e);
    }

    public interface Id3MetadataListener {
        void onMetadataReceived(List<Id3Frame> metadata);
    }

    public class PlayerControl {
        public boolean isPlaying() {
            synchronized (PlayerWrapper.this) {
                return prepared && mediaPlayer.isPlaying();
            }
        }
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final PlayerControl playerControl = new PlayerControl();
    private Id3MetadataListener metadataListener;
    private InfoListener infoListener;
    private InternalErrorListener internalErrorListener;
    private RendererBuilder rendererBuilder;
    private boolean playWhenReady;
    private boolean prepared;
    private boolean released;

    public PlayerWrapper() {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                synchronized (PlayerWrapper.this) {
                    prepared = true;
                    if (playWhenReady) {
                        mp.start();
                    }
                }
                notifyState(STATE_READY);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                notifyState(STATE_ENDED);
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                for (Listener listener : listeners) {
                    listener.onVideoSizeChanged(width, height, 0, 1.0f);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                IOException e = new IOException("MediaPlayer error " + what + "/" + extra);
                if (internalErrorListener != null) {
                    internalErrorListener.onLoadError(0, e);
                }
                for (Listener listener : listeners) {
                    listener.onPlayerException(e);
                }
                return true;
            }
        });
    }

    private void notifyState(int state) {
        for (Listener listener : listeners) {
            listener.onPlaybackStateChanged(playWhenReady, state);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        metadataListener = listener;
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void setRendererBuilder(RendererBuilder builder) {
        rendererBuilder = builder;
    }

    /**
     * Opens the builder's stream and prepares it in the background; a stream that cannot be
     * opened is reported as a load error.
     */
    public void prepare() {
        IOException error = null;
        synchronized (this) {
            if (released || rendererBuilder == null) {
                return;
            }
            prepared = false;
            try {
                mediaPlayer.reset();
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", rendererBuilder.getUserAgent());
                Uri uri = Uri.parse(WDTServerSetting.rewrite(rendererBuilder.getUri().toString()));
                mediaPlayer.setDataSource(rendererBuilder.getContext(), uri, headers);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                error = e;
            } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
                error = new IOException(e);
            }
        }
        if (error != null) {
            if (internalErrorListener != null) {
                internalErrorListener.onLoadError(0, error);
            }
        } else {
            notifyState(STATE_BUFFERING);
        }
    }

    public synchronized void setPlayWhenReady(boolean play) {
        playWhenReady = play;
        if (prepared) {
            if (play && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            } else if (!play && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    public synchronized void seekTo(long positionMs) {
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    public synchronized long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public synchronized long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public synchronized void setVolume(float volume) {
        if (!released) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public synchronized void setSurface(Surface surface) {
        if (!released) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void clearSurface() {
        setSurface(null);
    }

    public synchronized void stop() {
        if (prepared) {
            mediaPlayer.stop();
            prepared = false;
        }
    }

    /**
     * Drops a preparation in progress.
     */
    public synchronized void cancel() {
        if (!released) {
            mediaPlayer.reset();
            prepared = false;
        }
    }

    public synchronized void release() {
        if (!released) {
            released = true;
            prepared = false;
            mediaPlayer.release();
        }
    }
}
