package com.jalvilix.androidsdk.integration;

/**
 * Playback options handed to each playlist item.
 */
public class JalvilixPlaybackOptions {

    private static JalvilixPlaybackOptions instance;

    public VideoInfo videoInfo = new VideoInfo();

    public static class VideoInfo {
        /**
         * When true, the item starts muted.
         */
        public boolean isMute = false;
    }

    public static synchronized JalvilixPlaybackOptions getInstance() {
        if (instance == null) {
            instance = new JalvilixPlaybackOptions();
        }
        return instance;
    }
}
