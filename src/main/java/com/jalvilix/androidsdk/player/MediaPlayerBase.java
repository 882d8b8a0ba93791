package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.player.callbacks.PlayerCallbacks;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.AnvtLog;

/**
 * Abstract base class which tracks the playback state of
 * the Media Player and provides a periodic event thread
 */
public abstract class MediaPlayerBase extends BasePlayer
{
    public enum PlaybackState
    {
        IDLE,
        ERROR,
        PREPARING,
        PREPARED,
        STARTED,
        STOPPED,
        PLAYBACK_COMPLETE,
        PAUSED
    }

    private static final String LOG_TAG = MediaPlayerBase.class.getSimpleName( );

    /**
     * Playback state, kept apart from BasePlayer's open/closed state. It is null until the first
     * setState, and isActive treats null as inactive. The event thread reads it too.
     */
    protected MediaPlayerBase.PlaybackState state;

    protected Thread thread;

    /**
     * Loop flag for the event thread. close() clears it to end the loop.
     */
    protected volatile boolean running;
    protected boolean ready;
    protected long startTime;
    protected boolean buffering;
    protected boolean seeking;
    protected float volume = 0.9f;

    /**
     * Returns the player state
     *
     * @return the current state of the player
     */
    protected PlaybackState getState( )
    {
        return state;
    }

    /**
     * Set Playable state
     */
    protected void setState( PlaybackState newState, String info )
    {
        // Logged before the assignment, so the message shows old -> new.
        AnvtLog.d( LOG_TAG, "Set state: " + state + " -> " + newState + "\t " + info );
        state = newState;
    }

    /**
     * Returns the player's ready status
     *
     * @return ready state
     */
    public boolean isReady( )
    {
        // A closed player logs an error and reports false instead of throwing.
        boolean status2Return = false;
        if ( isClosed( ) )
        {
            AnvtLog.e( LOG_TAG, getClass( ) + " is called after being closed." );
        }
        else
        {
            status2Return = ready;
        }
        return status2Return;
    }

    /**
     * Returns if the player is in an error state
     *
     * @return true if the current state is an error state
     */
    protected boolean isError( )
    {

        return state == PlaybackState.ERROR;
    }

    /**
     * Check if the current state is being prepared or ready
     *
     * @return true if currently in an active state
     */
    protected boolean isActive( )
    {
        boolean status2Return = false;
        if ( isClosed( ) )
        {
            AnvtLog.e( LOG_TAG, getClass( ) + " is called after being closed." );
        }
        else
        {
            // PREPARING counts as active even though nothing is playable yet.
            status2Return = ( state != null && ( state == PlaybackState.PREPARING || state == PlaybackState.PREPARED || state == PlaybackState.STARTED ) );
        }

        return status2Return;
    }

    /**
     * Returns the duration of loaded video
     *
     * @return duration of the media in ms
     */
    public abstract long getDuration( );

    /**
     * Set the volume of the player
     *
     * @param dB the amount between <0.0 and 1.0>, where 1.0 is full volume
     *
     * @return true if sucessfully set the volume
     */
    public abstract boolean setVolume( float dB );

    /**
     * Seeks to the specified time position.
     *
     * @param milliseconds the time in milliseconds to start from.
     *
     * @return success of operation
     */
    public abstract boolean seekTo( long milliseconds );

    /**
     * Initialize the player for a new asset to be played
     *
     * @param asset the "Playable" to play
     *
     * @return true if successfully prepared
     */
    public abstract boolean prepare( Playable asset );

    /**
     * Check connectivity of the player.
     *
     * @return true if connected.
     */
    public abstract boolean isConnected( );

    /**
     * Pauses playback
     *
     * @return true if pausing was successful
     */
    public abstract boolean pause( );

    /**
     * Is the player buffering?
     *
     * @return true if buffering
     */
    public abstract boolean isBuffering( );

    /**
     * Start or resume playback
     *
     * @return true if resuming was successful
     */
    public abstract boolean resume( );

    /**
     * Is the player finished?
     *
     * @return true if finished
     */
    public abstract boolean isFinished( );

    /**
     * Is the player playing?
     *
     * @return true if playing
     */
    public abstract boolean isPlaying2( );

    /**
     * Get the playhead of the current playing video
     *
     * @return the playhead in ms
     */
    protected abstract long getPlayhead( );

    protected abstract void publishPlayhead( );

    /**
     * Returns the player callbacks object
     *
     * @return a player callbacks object
     */
    public abstract PlayerCallbacks getCallbacks( );

    /**
     * Resets the MediaPlayer: shuts down the thread, then calls reset()
     */
    @Override
    protected synchronized void close( )
    {
        // Cleared before the join so the thread exits at its next check, within about one 200 ms
        // sleep.
        running = false;
        try
        {
            if ( null != thread )
            {
                // Waits at most 1000 ms. If the thread has not stopped by then, close carries on
                // anyway.
                thread.join( 1000 ); //Do not wait forever.
            }
        }
        catch ( InterruptedException ex )
        {
            ex.printStackTrace( );
        }

        // reset must run before super.close. Once the player is CLOSED, reset only logs an error
        // and leaves the fields unchanged.
        reset( );
        super.close( );
    }

    /**
     * Resets the MediaPlayer to its uninitialized state.
     */
    @Override
    protected void reset( )
    {
        // close() calls this before marking the player closed, so this branch is reached only by a
        // later call.
        if ( isClosed( ) )
        {
            AnvtLog.e( LOG_TAG, getClass( ) + " is called after being closed." );
        }
        else
        {
            setState( PlaybackState.IDLE, "resetComp" );
            ready = false;
            buffering = false;
            seeking = false;
        }
    }

    /**
     * Starts a background thread that periodically publishes
     * the current playhead while started, prepared or paused.
     */
    protected void startEventThread( )
    {
        // Set before the thread starts, so the loop does not exit on its first check.
        running = true;
        startTime = 0;

        //Thread properties
        Runnable r = new java.lang.Runnable( )
        {
            // Counts idle ticks so the waiting message is logged once every 100 ticks. At 200 ms
            // per tick that is about every 20 s.
            int ncnt = 0;

            public void run( )
            {
                while ( running )
                {
                    try
                    {
                        // Tick period of 200 ms, so the playhead is published about five times per
                        // second.
                        Thread.sleep( 200 );
                    }
                    catch ( InterruptedException ex )
                    {
                    }

                    // Rechecked after sleeping, so a close() during the sleep does not publish one
                    // more playhead.
                    if ( running == false )
                    {
                        AnvtLog.d( LOG_TAG, "Stopping periodic event handler." );
                        break;
                    }

                    // only publish progress during relevant playback states
                    if ( state == PlaybackState.STARTED
                            || state == PlaybackState.PREPARED
                            || state == PlaybackState.PAUSED )
                    {
                        // The subclass decides what, if anything, is actually published in each of
                        // these states.
                        publishPlayhead( );
                    }
                    else
                    {
                        if ( ncnt % 100 == 0 )
                        {
                            AnvtLog.d( LOG_TAG, "Waiting in state: " + state );
                        }
                        ncnt++;
                    }
                }

                AnvtLog.d( LOG_TAG, "Stopped periodic event handler." );
            }
        };

        // Start thread
        thread = new Thread( r );
        thread.setName( "MediaPlayerAbstraction" );
        thread.start( );
    }
}
