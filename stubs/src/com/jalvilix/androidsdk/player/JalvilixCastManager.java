// Stand-in for the Jalvilix Cast manager and its receiver device (a device, not rebuilt). A tap on
// the cast button connects to a plain receiver (CHROMECAST_CONNECTED) or disconnects from it
// (CHROMECAST_DISCONNECTED). A signed "verify" message opens a session with a new token
// (CHROMECAST_DEVICE_SESSION_ESTABLISHED). A loaded item plays on the receiver's clock. The
// receiver answers later, on the main thread.
package com.jalvilix.androidsdk.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.google.android.gms.cast.MediaInfo;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class JalvilixCastManager extends BasePlayer {

    public interface CastEventListener {
        void onStateChange(MediaPlayerBase.PlaybackState state, String info);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CastEventListener listener;
    private boolean connected;
    private String sessionToken;
    private MediaInfo media;
    private boolean playing;
    private long positionMs;
    private long playingSinceMs;
    private float volume = 1.0f;

    public JalvilixCastManager(View castButton) {
        castButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setConnected(!connected);
            }
        });
    }

    private void setConnected(boolean connect) {
        synchronized (this) {
            connected = connect;
            sessionToken = null;
            media = null;
            playing = false;
        }
        JalvilixSDK.publishVideoEvent(connect ? JalvilixGlobals.VideoEvent.CHROMECAST_CONNECTED
                : JalvilixGlobals.VideoEvent.CHROMECAST_DISCONNECTED, null);
    }

    public void setCastEventListener(CastEventListener listener) {
        this.listener = listener;
    }

    private void report(final MediaPlayerBase.PlaybackState state, final String info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStateChange(state, info);
                }
            }
        });
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public boolean sendMessage(String message) {
        String token;
        synchronized (this) {
            if (!connected) {
                return false;
            }
            try {
                JSONObject json = new JSONObject(message);
                if (!"verify".equals(json.optString("type")) || json.optString("anvack").isEmpty() || json.optString("signature").isEmpty()) {
                    return true;
                }
            } catch (JSONException e) {
                return true;
            }
            sessionToken = UUID.randomUUID().toString();
            token = sessionToken;
        }
        final Bundle bundle = new Bundle();
        bundle.putString("token", token);
        handler.post(new Runnable() {
            @Override
            public void run() {
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED, bundle);
            }
        });
        return true;
    }

    public boolean load(MediaInfo info) {
        synchronized (this) {
            if (!connected || sessionToken == null) {
                return false;
            }
            media = info;
            positionMs = 0;
            playing = true;
            playingSinceMs = SystemClock.uptimeMillis();
        }
        report(MediaPlayerBase.PlaybackState.STARTED, "load");
        return true;
    }

    public boolean pause() {
        synchronized (this) {
            if (media == null) {
                return false;
            }
            positionMs = getPlayhead();
            playing = false;
        }
        report(MediaPlayerBase.PlaybackState.PAUSED, "pause");
        return true;
    }

    public boolean resume() {
        synchronized (this) {
            if (media == null) {
                return false;
            }
            playing = true;
            playingSinceMs = SystemClock.uptimeMillis();
        }
        report(MediaPlayerBase.PlaybackState.STARTED, "resume");
        return true;
    }

    public synchronized boolean seekTo(long ms) {
        if (media == null) {
            return false;
        }
        positionMs = ms;
        playingSinceMs = SystemClock.uptimeMillis();
        return true;
    }

    public synchronized boolean setVolume(float volume) {
        this.volume = volume;
        return connected;
    }

    public synchronized long getPlayhead() {
        return playing ? positionMs + SystemClock.uptimeMillis() - playingSinceMs : positionMs;
    }

    /**
     * The receiver is not told the length of the stream.
     */
    public long getDuration() {
        return 0;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public boolean isBuffering() {
        return false;
    }

    public boolean isFinished() {
        return false;
    }

    @Override
    protected void reset() {
    }
}
