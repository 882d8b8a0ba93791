// Stand-in for the Jalvilix media pipeline (renderer/codec, not rebuilt): the audio output's errors.
package com.jalvilix.androidsdk.mediaplayer.audio;

public class AudioOutput {

    public static class InitializationException extends Exception {
        public InitializationException(String message) {
            super(message);
        }
    }

    public static class WriteException extends Exception {
        public WriteException(String message) {
            super(message);
        }
    }
}
