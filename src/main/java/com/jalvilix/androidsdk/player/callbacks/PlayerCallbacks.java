package com.jalvilix.androidsdk.player.callbacks;

/**
 * Callbacks a player keeps for the stream it plays, with the whole seconds of content played.
 */
public class PlayerCallbacks {

    /**
     * Whole seconds of continuous playback counted by the video session.
     */
    public long playedSeconds = 0;
}
