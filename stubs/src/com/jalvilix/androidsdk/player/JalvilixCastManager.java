// Stand-in for the Jalvilix Cast manager and its receiver device (a device, not rebuilt). A tap on
// the cast button connects to a plain receiver (CHROMECAST_CONNECTED) or disconnects from it
// (CHROMECAST_DISCONNECTED). A signed "verify" message opens a session with a new token
// (CHROMECAST_DEVICE_SESSION_ESTABLISHED). A loaded item plays on the receiver's clock from the
// playhead of its (decrypted) custom data. The receiver answers later, on the main thread.
package com.jalvilix.androidsdk.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;

import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.google.android.gms.cast.MediaInfo;

import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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

    /**
     * The item starts at the playhead of its custom data, which is encrypted with the session
     * token when it comes as "encrypted".
     */
    public boolean load(MediaInfo info) {
        synchronized (this) {
            if (!connected || sessionToken == null) {
                return false;
            }
            media = info;
            positionMs = startPosition(info.getCustomData());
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

    /**
     * Before an item is loaded, the position is only kept for the next load's payload.
     */
    public synchronized boolean seekTo(long ms) {
        positionMs = ms;
        if (media == null) {
            return false;
        }
        playingSinceMs = SystemClock.uptimeMillis();
        return true;
    }

    private long startPosition(JSONObject customData) {
        try {
            if (customData.has("encrypted")) {
                byte[] data = Base64.decode(customData.getString("encrypted"), Base64.NO_WRAP);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(sessionToken.getBytes("UTF-8")), "AES"),
                        new IvParameterSpec(data, 0, 16));
                customData = new JSONObject(new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8"));
            }
            return customData.optLong("playhead");
        } catch (Exception e) {
            return 0;
        }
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
