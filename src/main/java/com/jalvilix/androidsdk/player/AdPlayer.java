/*
 * Bridges the IMA ad SDK to the app's own video player, so ads play in the same player as content.
 * requestAds builds an IMA request from the configured ad tag. The loaded AdsManager is then
 * started, and the IMA SDK drives playback through the inner VideoAdPlayer, which forwards play,
 * pause, stop and load to the AdPlaybackListener. SDK video events come back through onVideoEvent
 * and are relayed to the IMA callbacks and progress. An ad-end VIDEO_ENDED event is published at
 * most once per request, guarded by contentEnded. The shared AdsManager and progress are cleared
 * on the main looper.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdPlayer extends BasePlayer implements JalvilixGlobals.JalvilixVideoEventListener
{
    private static final String LOG_TAG = AdPlayer.class.getSimpleName( );

    /**
     * Kept in fields so close can unregister the same handler instances it registered in the
     * constructor.
     */
    private AdsLoadedHandler adsLoadedHandler = new AdsLoadedHandler( );
    private AdErrorHandler adErrorHandler = new AdErrorHandler( );
    private AdsLoader adsLoader;
    private AdsManager adsManager;
    private AdDisplayContainer displayContainer;
    /**
     * Set from ad playhead events in onVideoEvent, read by getAdProgress and cleared when the ads
     * manager is released.
     */
    private VideoProgressUpdate progressUpdate;
    /**
     * Filled by IMA through addCallback and walked by onVideoEvent to report ad play, pause,
     * resume, end and error.
     */
    private ArrayList<VideoAdPlayer.VideoAdPlayerCallback> callbacks = new ArrayList<>( );
    private AdPlaybackListener listener;

    /**
     * A flag to guarantee that JalvilixGlobals.VideoEvent.VIDEO_ENDED event will be sent only once.
     */
    private AtomicBoolean contentEnded = new AtomicBoolean( false );

    private FrameLayout adContainer;

    /**
     * Listener interface to listen on ad playback events.
     */
    public interface AdPlaybackListener
    {
        void onAdPlay( );
        void onAdPause( );
        void onAdStop( );
        void onAdLoad( Playable playable );
    }

    /**
     * Wires the loader's loaded and error handlers and attaches a VideoAdPlayerImpl and the given
     * view to a new display container. The same container is then reused for every later request.
     */
    public AdPlayer( Context context, AdPlaybackListener playback, FrameLayout adContainer )
    {
        listener = playback;
        this.adContainer = adContainer;

        // Create the requester that allows us to request ads.
        ImaSdkFactory.getInstance( );
        adsLoader = ImaSdkFactory.getInstance(  ).createAdsLoader( context );

        // Add ad loaded listener
        adsLoader.addAdsLoadedListener( adsLoadedHandler );

        // Add ad error listener
        adsLoader.addAdErrorListener( adErrorHandler );

        // Create an AdDisplayContainer. Use the factory to create the display container, and register
        // the player.
        displayContainer = ImaSdkFactory.getInstance(  ).createAdDisplayContainer( );
        displayContainer.setPlayer( new VideoAdPlayerImpl( ) );
        displayContainer.setAdContainer( adContainer );
    }

    public void requestAds( )
    {
        // After close the loader and container are null, so a request at that point is only
        // logged.
        if ( isClosed( ) )
        {
            AnvtLog.e( LOG_TAG, getClass( ) + " is called after being closed." );
        }
        else
        {
            // Create the ad request.
            String adTagUrl = JalvilixConfig.getInstance().dfp.getDFPClientParam( JalvilixConfig.DFPClientParam.adTagUrl );
            // With no ad tag configured, the ad-end event is published at once, so the caller can
            // go on to content without any ads.
            if ( null == adTagUrl || adTagUrl.isEmpty( ) )
            {
                // Clearing the flag re-arms notifyAdEnded for this request, even when the previous
                // request already published its end.
                contentEnded.set( false );
                notifyAdEnded( );
            }
            else
            {
                contentEnded.set( false );

                // The old manager is destroyed later on the main looper, not before this request
                // is sent.
                releaseAdsManager( );

                AdsRequest request = ImaSdkFactory.getInstance( ).createAdsRequest( );
                request.setAdTagUrl( JalvilixConfig.getInstance().dfp.getDFPClientParam( JalvilixConfig.DFPClientParam.adTagUrl ) );
                request.setAdDisplayContainer( displayContainer );
                adsLoader.requestAds( request );
            }
        }
    }

    /**
     * compareAndSet lets only the first caller per request publish. A CONTENT_RESUME_REQUESTED
     * followed by an ad error sends one VIDEO_ENDED, not two.
     */
    private void notifyAdEnded( )
    {
        if ( contentEnded.compareAndSet( false, true ) )
        {
            Bundle bundle = new Bundle( );
            bundle.putBoolean( "curIsAd", true );
            JalvilixSDK.publishVideoEvent( JalvilixGlobals.VideoEvent.VIDEO_ENDED, bundle );
        }
    }

    private void releaseAdsManager( )
    {
        // Posts the work instead of running it, so callers on any thread return before the manager
        // is destroyed.
        new Handler( Looper.getMainLooper( ) ).post( new Runnable( )
        {
            @Override
            public void run( )
            {
                if ( adsManager != null )
                {
                    adsManager.destroy( );
                    adsManager = null;
                }
                progressUpdate = null;
            }
        } );
    }

    @Override
    protected void reset( )
    {

    }

    @Override
    public void close( )
    {
        // Marks the player closed first, so requestAds refuses further use.
        super.close( );

        // Remove ad loaded listener
        adsLoader.removeAdsLoadedListener( adsLoadedHandler );

        // Remove ad error listener
        adsLoader.removeAdErrorListener( adErrorHandler );

        displayContainer.setPlayer( null );
        displayContainer.setAdContainer( null );

        adContainer.removeAllViewsInLayout( );

        // A fresh empty list drops every IMA callback, so later events notify no one.
        callbacks = new ArrayList<>( );
        listener = null;

        adsLoadedHandler = null;
        adErrorHandler = null;
        adsLoader = null;
        displayContainer = null;
        adContainer = null;

        // Runs last because the posted task reads only adsManager and progressUpdate, not the
        // fields nulled above.
        releaseAdsManager( );
    }

    /**
     * Translates SDK video events into IMA callbacks, only while the dfp plugin is active.
     * Bundle.getBoolean gives false for a missing "curIsAd" key, so such events count as content.
     * Only a VIDEO_ENDED event without "isStopped" can return true.
     */
    @Override
    public boolean onVideoEvent( JalvilixGlobals.VideoEvent event, final Bundle extra )
    {
        boolean ended = false;

        if ( JalvilixConfig.getInstance( ).plugin.isActive( JalvilixConfig.Plugin.dfp ) )
        {
            if ( event == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD )
            {
                if ( extra.getBoolean( "curIsAd" ) )
                {
                    // For example, position 12000 and duration 30000 give IMA a 12 s of 30 s
                    // update.
                    progressUpdate = new VideoProgressUpdate( extra.getLong( "position" ), extra.getLong( "duration" ) );
                }
                else
                {
                    // Content playhead events clear progress, so getAdProgress reports
                    // VIDEO_TIME_NOT_READY while content plays.
                    progressUpdate = null;
                }
            }
            else if ( event == JalvilixGlobals.VideoEvent.VIDEO_ENDED )
            {
                if ( !extra.getBoolean( "isStopped" ) )
                {
                    // Both branches use the callbacks list or the loader, so they run on the main
                    // looper.
                    new Handler( Looper.getMainLooper( ) ).post( new Runnable( )
                    {
                        @Override
                        public void run( )
                        {
                            if ( extra.getBoolean( "curIsAd" ) )
                            {
                                for ( VideoAdPlayer.VideoAdPlayerCallback callback : callbacks )
                                {
                                    callback.onEnded( );
                                }
                            }
                            else if ( adsLoader != null )
                            {
                                // Tells IMA the content finished, which lets it schedule any
                                // post-roll ads.
                                adsLoader.contentComplete( );
                            }
                        }
                    } );
                    // Returns true only while no ad-end has been published for the current
                    // request. contentEnded is read now, before the posted task runs.
                    ended = !contentEnded.get( );
                }
                else
                {
                    // A stopped playback tears down the ads manager; releaseAdsManager posts once
                    // more, so the destroy happens two main-loop turns later.
                    new Handler( Looper.getMainLooper( ) ).post( new Runnable( )
                    {
                        @Override
                        public void run( )
                        {
                            releaseAdsManager( );
                        }
                    } );
                }
            }
            else if ( event == JalvilixGlobals.VideoEvent.VIDEO_STARTED )
            {
                if ( extra.getBoolean( "curIsAd" ) )
                {
                    for ( VideoAdPlayer.VideoAdPlayerCallback callback : callbacks )
                    {
                        callback.onPlay( );
                    }
                }
            }
            else if ( event == JalvilixGlobals.VideoEvent.VIDEO_PAUSED )
            {
                if ( extra.getBoolean( "curIsAd" ) )
                {
                    for ( VideoAdPlayer.VideoAdPlayerCallback callback : callbacks )
                    {
                        callback.onPause( );
                    }
                }
            }
            else if ( event == JalvilixGlobals.VideoEvent.VIDEO_RESUMED )
            {
                if ( extra.getBoolean( "curIsAd" ) )
                {
                    for ( VideoAdPlayer.VideoAdPlayerCallback callback : callbacks )
                    {
                        callback.onResume( );
                    }
                }
            }
            else if ( event == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR )
            {
                if ( extra.getBoolean( "curIsAd" ) )
                {
                    for ( VideoAdPlayer.VideoAdPlayerCallback callback : callbacks )
                    {
                        callback.onError( );
                    }
                }
            }
        }

        return ended;
    }

    /**
     * Keeps the manager IMA returns, attaches a new event handler and the shared error handler,
     * then initialises it. The manager's LOADED event starts playback.
     */
    private class AdsLoadedHandler implements AdsLoader.AdsLoadedListener
    {
        @Override
        public void onAdsManagerLoaded( AdsManagerLoadedEvent adsManagerLoadedEvent )
        {
            adsManager = adsManagerLoadedEvent.getAdsManager( );
            adsManager.addAdEventListener( new AdEventHandler( ) );
            adsManager.addAdErrorListener( adErrorHandler );
            adsManager.init( );
        }
    }

    private class AdEventHandler implements AdEvent.AdEventListener
    {
        @Override
        public void onAdEvent( final AdEvent adEvent )
        {
            switch ( adEvent.getType( ) )
            {
                // Ads start as soon as the manager reports them loaded, with no extra step from
                // the caller.
                case LOADED:
                    adsManager.start( );
                    break;
                // IMA asking for content to resume counts as the end of the ad break.
                case CONTENT_RESUME_REQUESTED:
                    notifyAdEnded( );
                    break;
                case ALL_ADS_COMPLETED:
                    releaseAdsManager( );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Any ad error stops ad playback in the listener and publishes the ad-end event, so content
     * can continue.
     */
    private class AdErrorHandler implements AdErrorEvent.AdErrorListener
    {
        @Override
        public void onAdError( AdErrorEvent adErrorEvent )
        {
            if ( listener != null )
            {
                listener.onAdStop( );
            }
            notifyAdEnded( );
        }
    }
    
    /**
     * IMA drives this object to play ads. Every call is forwarded to the listener, and a null
     * listener after close turns the call into nothing.
     */
    private class VideoAdPlayerImpl implements VideoAdPlayer {
        @Override
        public void playAd( )
        {
            if ( listener != null )
            {
                listener.onAdPlay( );
            }
        }

        @Override
        public void loadAd( String url )
        {
            // Takes the type from the URI path after its last dot, ignoring the query; a path of
            // /ads/clip.mp4 gives "mp4". With no dot, lastIndexOf returns -1 and the whole path is
            // used.
            String ext = Uri.parse( url ).getPath( );
            ext = ext.substring( ext.lastIndexOf( "." ) + 1 );
            Playable clip = Playable.createNew( url, ext, true, JalvilixPlaybackOptions.getInstance() );
            // When Playable.createNew yields null, the listener is never told and nothing loads.
            if ( clip != null )
            {
                clip.setAd( true );
                if ( listener != null )
                {
                    listener.onAdLoad( clip );
                }
            }
        }

        @Override
        public void stopAd( )
        {
            if ( listener != null )
            {
                listener.onAdStop( );
            }
        }

        @Override
        public void pauseAd( )
        {
            if ( listener != null )
            {
                listener.onAdPause( );
            }
        }

        @Override
        public void resumeAd( )
        {
            // The listener cannot tell a resume from a first play; both arrive as onAdPlay.
            playAd( );
        }

        @Override
        public void addCallback( VideoAdPlayerCallback videoAdPlayerCallback )
        {
            callbacks.add( videoAdPlayerCallback );
        }

        @Override
        public void removeCallback( VideoAdPlayerCallback videoAdPlayerCallback )
        {
            callbacks.remove( videoAdPlayerCallback );
        }

        @Override
        public VideoProgressUpdate getAdProgress( )
        {
            // A zero or negative duration counts as not ready; position 5000 with duration 0
            // returns VIDEO_TIME_NOT_READY.
            return (progressUpdate != null && !( progressUpdate.getDuration( ) <= 0.0F ))
                    ? progressUpdate : VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }
    }
}
