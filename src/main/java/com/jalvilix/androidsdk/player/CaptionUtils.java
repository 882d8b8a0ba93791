package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.util.JalvilixNetwork;

/**
 * External closed captions.
 */
public class CaptionUtils {

    /**
     * Fetches the caption file of the item in the background and keeps its text.
     */
    public static class CaptionLoader {

        private static volatile String captions;

        public static void load(final String url) {
            captions = null;
            if (url == null) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    captions = JalvilixNetwork.wgetText(url, 1);
                }
            }).start();
        }
    }
}
