package com.jalvilix.androidsdk.player;

/**
 * Base class holding the open/closed state of a player
 */
public abstract class BasePlayer
{
    protected enum PlayerState
    {
        READY,
        CLOSED
    }

    /**
     * Starts READY. close() moves it to CLOSED, and nothing here moves it back.
     */
    protected PlayerState state = PlayerState.READY;

    /*
     * Resets the player in preparation for a new Playable to be loaded
     */
    protected abstract void reset( );

    protected void onStart( )
    {

    }

    protected void onStop( )
    {
    }

    /**
     * Marks the player as closed.
     * It shouldn't be reused afterwards.
     */
    protected void close( )
    {
        state = PlayerState.CLOSED;
    }

    protected boolean isClosed( )
    {
        return state == PlayerState.CLOSED;
    }
}
