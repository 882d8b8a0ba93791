/*
 * Plays an asset on a cast receiver by sending castManager a MediaInfo whose custom data is built
 * from the asset's upload_id, the config's anvack and the current playhead, optionally encrypted.
 * Transport and status calls defer to castManager. Pause and resume also set local state and
 * publish SDK events. The constructor starts the base class's 200 ms thread, which calls
 * publishPlayhead for the STARTED, PREPARED and PAUSED states.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.DataEvents;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.UtilitiyChromecastFunctions;
import com.google.android.gms.cast.MediaInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Media player that runs playback on a cast receiver through JalvilixCastManager. Cast state changes
 * arrive through onStateChange and are copied into this player's playback state.
 */
public class ChromecastPlayer extends MediaPlayerBase implements JalvilixCastManager.CastEventListener
{

    private static final String LOG_TAG = ChromecastPlayer.class.getSimpleName( );

    private final JalvilixCastManager castManager;
    /**
     * When null, prepare sends the payload as plain JSON. Once set, it sends it encrypted.
     */
    private String encryptionKey = null;

    public ChromecastPlayer( JalvilixCastManager castManager )
    {
        this.castManager = castManager;

        // Started at construction, so playhead polling runs for the player's whole life until
        // close stops it.
        startEventThread( );
    }

    public void setEncryptionKey( String encryptionKey )
    {
        this.encryptionKey = encryptionKey;
    }

    /**
     * Duration, connection, seek, volume and status queries carry no local copy and always ask the
     * cast manager.
     */
    @Override
    public long getDuration( )
    {
        return castManager.getDuration( );
    }

    @Override
    public boolean isConnected( )
    {
        return castManager.isConnected( );
    }

    @Override
    public boolean pause( )
    {
        // State and events change before the cast call, so a failed castManager.pause still leaves
        // the player PAUSED.
        setState( PlaybackState.PAUSED, "pauseVideo()" );
        JalvilixSDK.publishVideoEvent( JalvilixGlobals.VideoEvent.VIDEO_PAUSED, null);
        JalvilixSDK.publishInternalEvent( DataEvents.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null );
        return castManager.pause( );
    }

    @Override
    public boolean prepare( Playable asset )
    {
        // Ends in PREPARED or IDLE depending on whether castManager.load accepts the media.
        setState( PlaybackState.PREPARING, "prepareVideo()" );
        boolean isSuccess   = false;

        JSONObject customData = new JSONObject();
        if ( null == encryptionKey )
        {
            // Casting the playhead to int keeps its millisecond value in the payload as the start
            // offset.
            customData = UtilitiyChromecastFunctions.getChromecastCustomPayload( JalvilixConfig.getInstance().anvack, asset.getExtraInfo().getString( "upload_id" ), (int)getPlayhead());
        }
        else
        {

            String tempData = UtilitiyChromecastFunctions.getChromecastCustomPayload( JalvilixConfig.getInstance().anvack, encryptionKey, asset.getExtraInfo().getString( "upload_id" ), (int)getPlayhead());

            try
            {
                // The encrypted payload string goes under a single "encrypted" key of an otherwise
                // empty object.
                customData.put("encrypted", tempData);
            }
            catch ( JSONException e )
            {
                // On a JSON error the receiver gets an empty custom data object.
                e.printStackTrace( );
            }
        }

        MediaInfo.Builder builder = null;

        String strStaticUrl = "http://127.0.0.1/index.html";

        builder = new MediaInfo.Builder( strStaticUrl );

        // VOD assets load as buffered streams, anything else as live.
        if ( asset.isVod( ) )
        {
            builder.setStreamType( MediaInfo.STREAM_TYPE_BUFFERED );
        }
        else
        {
            builder.setStreamType( MediaInfo.STREAM_TYPE_LIVE );
        }

        // The HLS playlist MIME type is sent for every asset.
        builder.setContentType("application/x-mpegurl");

        builder.setCustomData( customData );

        MediaInfo mediaInfo = builder.build( );

        if ( castManager.load( mediaInfo ) )
        {
            isSuccess = true;

            setState( PlaybackState.PREPARED, "prepareVideo()" );
        }
        else
        {
            setState( PlaybackState.IDLE, "prepareVideo()" );
        }
        return isSuccess;
    }

    @Override
    public boolean resume( )
    {
        // As with pause, the state and events do not wait on castManager.resume succeeding.
        setState( PlaybackState.STARTED, "resumeVideo()" );
        JalvilixSDK.publishVideoEvent( JalvilixGlobals.VideoEvent.VIDEO_RESUMED, null);
        JalvilixSDK.publishInternalEvent( DataEvents.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null );
        return castManager.resume( );
    }

    @Override
    public boolean seekTo( long milliseconds )
    {
        return castManager.seekTo(milliseconds);
    }

    @Override
    public boolean setVolume( float vol )
    {

        return castManager.setVolume(vol);
    }

    @Override
    public boolean isPlaying2( )
    {
        return castManager.isPlaying();
    }

    @Override
    public boolean isBuffering( )
    {
        return castManager.isBuffering();
    }

    @Override
    public boolean isFinished( )
    {
        return castManager.isFinished();
    }

    @Override
    protected long getPlayhead( )
    {

        return castManager.getPlayhead();
    }

    @Override
    protected void publishPlayhead( )
    {
        // Publishes only while STARTED, though the polling thread also calls this in PREPARED and
        // PAUSED. "curIsAd" is never set, so AdPlayer treats these updates as content and clears
        // its ad progress.
        if ( state == PlaybackState.STARTED )
        {
            Bundle bundle = new Bundle( );
            bundle.putLong("ts", getPlayhead());
            bundle.putLong("position", getPlayhead());
            bundle.putLong("duration", getDuration());

            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD, bundle);
        }
    }

    @Override
    public com.jalvilix.androidsdk.player.callbacks.PlayerCallbacks getCallbacks( )
    {
        // This player gives no callbacks object, so callers must handle null.
        return null;
    }

    @Override
    public void onStateChange( MediaPlayerBase.PlaybackState state, String info )
    {
        // Copies the cast manager's reported state straight into this player's state.
        setState( state, info );
        if ( state == PlaybackState.ERROR )
        {
        }
    }
}
